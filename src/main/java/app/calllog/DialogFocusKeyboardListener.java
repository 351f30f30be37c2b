/*
 * When the watched view gains focus, this forces the soft keyboard to stay visible for the given
 * dialog's window. Losing focus changes nothing, and the LogViewer argument goes unused.
 */
package app.calllog;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import com.lanmelio.mizudroid.app.LogViewer;

public class DialogFocusKeyboardListener implements View.OnFocusChangeListener
{
    public final AlertDialog dialog;

    public DialogFocusKeyboardListener(LogViewer logViewer, AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
