package app.tunnel;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.sipstack.PermissionsActivity;

public class PermissionCancelListener implements DialogInterface.OnCancelListener {
  public final PermissionsActivity activity;
  public PermissionCancelListener(PermissionsActivity activity) { this.activity = activity; }
  
    /**
     * Cancelling the dialog counts as a denial.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
       PermissionsActivity.onPermissionsDenied(activity);
    }
}
