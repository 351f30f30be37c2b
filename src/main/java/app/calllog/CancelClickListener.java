/*
 * Dialog button handler that cancels its dialog; the constructor ignores its LogViewer argument
 * and stores nothing.
 */
package app.calllog;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.LogViewer;

public class CancelClickListener implements DialogInterface.OnClickListener
{
    public CancelClickListener(LogViewer logViewer)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }


}
