package app.tunnel;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.sipstack.PermissionsActivity;

public class PermissionExitListener implements DialogInterface.OnClickListener {
  public final PermissionsActivity activity;
  public PermissionExitListener(PermissionsActivity activity) { this.activity = activity; }

  /**
   * Any button counts as a denial.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    PermissionsActivity.onPermissionsDenied(activity);
  }
}
