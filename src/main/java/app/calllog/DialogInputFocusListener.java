/*
 * Focus listener that, whenever its view gains focus, sets the dialog window's soft input mode to
 * always visible so the keyboard shows.
 */
package app.calllog;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import com.lanmelio.mizudroid.app.LogViewer;

public class DialogInputFocusListener implements View.OnFocusChangeListener
{
    public final AlertDialog dialog;

    /**
     * The LogViewer argument is not kept; only the dialog is needed on focus gain.
     */
    public DialogInputFocusListener(LogViewer logViewer, AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
