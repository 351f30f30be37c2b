/*
 * Asks the user for external storage read and write permission on behalf of the file transfer
 * activity. That activity receives the answer in its permission-result callback under request code
 * 10449.
 */
package app.calllog;

import androidx.core.app.ActivityCompat;

import com.lanmelio.mizudroid.app.FileTransfer;

public class StoragePermissionRequestTask implements Runnable {

    public final FileTransfer transfer;

    public StoragePermissionRequestTask(FileTransfer transfer) {
        this.transfer = transfer;
    }

    @Override
    public void run() {
        try {
            ActivityCompat.requestPermissions(transfer, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10449);
        } catch (Throwable e) {
            // A failure to issue the request is logged together with the request code.
            AppCore.getInstance().logException(2, "filetransfer request permission inner run: " + Integer.toString(10449), e);
        }
    }
}
