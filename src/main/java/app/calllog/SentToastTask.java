/*
 * Shows the file-sent message as a long toast centred vertically over the file transfer activity.
 */
package app.calllog;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

import com.lanmelio.mizudroid.app.FileTransfer;

import sip.phone.app.R;

public class SentToastTask implements Runnable {
    public final FileTransfer transfer;

    public SentToastTask(FileTransfer transfer) {
        this.transfer = transfer;
    }

    public void run() {
        Activity context = transfer;
        // The message lookup sits outside the try, so only failures in creating or showing the
        // toast are caught and logged.
        String message = context.getResources().getString(R.string.filetransfer_sent);

        Toast toast;
        try {
            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "filetransfer ShowToast", e);
        }

    }
}
