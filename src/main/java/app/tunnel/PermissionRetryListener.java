package app.tunnel;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.sipstack.PermissionsActivity;

public class PermissionRetryListener implements DialogInterface.OnClickListener {
    public final PermissionsActivity activity;
    public PermissionRetryListener(PermissionsActivity activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Only the positive button asks again for the permissions still outstanding; any other
      // button counts as a denial.
      if (which == DialogInterface.BUTTON_POSITIVE) { //retry
       activity.requestPermissions(activity.getPermissionsToRequest(activity.permissions),6937);
      } else {
       PermissionsActivity.onPermissionsDenied(activity);
      }
    }
}
