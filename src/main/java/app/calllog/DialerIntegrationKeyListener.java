/*
 * Key handler for the dialer-integration dialog: pressing Back turns integration off in the
 * AppCore settings. If the Settings screen exists, it also saves the change in that screen's
 * parameters. It then dismisses the dialog.
 */
package app.calllog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.lanmelio.mizudroid.app.Settings;

public class DialerIntegrationKeyListener implements DialogInterface.OnKeyListener {

    public final AppCore core;
    public final AlertDialog dialog;

    public DialerIntegrationKeyListener(AppCore core, AlertDialog dialog) {
        this.core = core;
        this.dialog = dialog;
    }

    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppCore.getInstance().log(2, "WARNING, dialerintegration CSPermissionGranted user skipped enabling dialer integration in Phone account settings");
            core.setSetting("dialerintegration", "0");
            Settings settings = Settings.instance;
            if (settings!=null) settings.saveParameter("dialerintegration", "0");
            dialog.dismiss();
        }
        // Returns true for every key, so no key event reaches the dialog's default handling,
        // including Back's own cancel.
        return true;
    }
}
