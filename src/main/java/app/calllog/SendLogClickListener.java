/*
 * Handles the send button of a log-sending dialog by saving a plausible email address as a setting
 * and requiring a non-empty message. It appends the crash log when present, stores the text in
 * LogViewer.problemDescription and sets LogWriterThread.emailRequested, which the writer thread
 * acts on by closing the log file and messaging LogViewer. Any exception is logged at level 3 and
 * the dialog stays open.
 */
package app.calllog;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.tunnel.Engine;

import com.lanmelio.mizudroid.app.LogViewer;

import sip.phone.app.R;

public class SendLogClickListener implements View.OnClickListener
{

    public final EditText emailField;
    public final EditText messageField;
    public final AlertDialog dialog;
    public final LogViewer logViewer;

    public SendLogClickListener(LogViewer logViewer, EditText emailField, EditText messageField, AlertDialog dialog)
    {
        this.logViewer = logViewer;
        this.emailField = emailField;
        this.messageField = messageField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            String email, msg;

            email = emailField.getText().toString().trim();
            if ( (emailField.getVisibility() == View.VISIBLE) && email != null && email.length()>0 && email.length()>5 && email.contains("@") && email.contains(".")  )
                AppCore.getInstance().setSetting("email", email);

            msg = messageField.getText().toString().trim();

            // An empty message shows a centered long toast and returns with the dialog still open.
            if (msg == null || msg.length()<1)
            {
                Toast toast = Toast.makeText(LogViewer.instance, logViewer.getResources().getString(R.string.err_msg_26), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                return;
            }

            if (AppCore.fileExists(Engine.crashLogFile))
            {
                String crashlog = AppCore.readFile(Engine.crashLogFile);
                // A crash log of three or more characters is appended under a 'wpcrashlog:'
                // header.
                if (crashlog != null && crashlog.length()>2)
                {
                    msg += "\r\n\r\nwpcrashlog:\r\n"+crashlog+"\r\n\r\n";
                }
            }

            LogViewer.problemDescription = "";
            if (msg != null)
                LogViewer.problemDescription = msg;

            LogWriterThread.emailRequested = true;

            dialog.dismiss();
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(3,"set onclick for view eeehkkkkkkkkk", e);
        }

    }
}
