/*
 * Opens the system screen where the user enables the app's phone account for dialer integration,
 * then cancels the dialog whether or not that screen could be opened.
 */
package app.calllog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

public class EnablePhoneAccountListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public EnablePhoneAccountListener(AppCore core, Activity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        AppCore.getInstance().log(2, "EVENT, Settings CSPermissionGranted opening Phone account settings to enable integration");
        try {
            Intent intent;
            // Samsung devices are sent to an explicit telecom settings activity; every other maker
            // gets the generic change-phone-accounts action.
            if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                intent = new Intent();
                intent.setComponent(new ComponentName("com.android.server.telecom",
                        "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
            } else {
                intent = new Intent("android.telecom.action.CHANGE_PHONE_ACCOUNTS");
            }
            activity.startActivity(intent);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "commongui dialerintegration EnablePhoneAccount", e);
        }
        dialog.cancel();
    }
}
