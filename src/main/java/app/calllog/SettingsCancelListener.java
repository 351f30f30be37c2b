/*
 * Dialog button handler that simply cancels the dialog, with no logging or setting change.
 */
package app.calllog;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.Settings;

public class SettingsCancelListener implements DialogInterface.OnClickListener {
    public SettingsCancelListener (Settings settings) {}

    public void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
    }
}
