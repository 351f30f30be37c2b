/*
 * Dialog button handler whose click does nothing; its constructor ignores the LogViewer argument.
 */
package app.calllog;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.LogViewer;

public class NoopClickListener implements DialogInterface.OnClickListener
{

    public NoopClickListener(LogViewer logViewer)
    {
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {

    }

}
