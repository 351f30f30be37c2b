package com.lanmelio.mizudroid.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import app.calllog.AppCore;
import app.calllog.FileSendTask;
import app.calllog.SentToastTask;
import app.calllog.StoragePermissionRequestTask;

import sip.phone.app.R;

/**
 * Sends a file to a peer. The destination comes from the extra "destination" or is typed in; the
 * button opens the system file picker, and the picked file goes to the stack's client as a file
 * message (FileSendTask, on a worker thread), which uploads it and sends the peer its link (see
 * PhoneApi.sendMessage), after which a toast tells
 * that it was sent (SentToastTask). Before Android 13 the storage permission is asked for first
 * (StoragePermissionRequestTask, request 10449).
 */
public class FileTransfer extends MyBaseActivity {

    public static final int PICK_FILE = 10450;

    public EditText destinationField = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppCore.getInstance().initContext(this, "");
            setContentView(R.layout.file_transfer);
            AppCore.applyTheme(this);

            destinationField = (EditText) findViewById(R.id.filetransfer_destination);
            String destination = getIntent().getStringExtra("destination");
            if (destination != null) destinationField.setText(destination.trim());

            findViewById(R.id.filetransfer_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickFile();
                }
            });
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "filetransfer onCreate", e);
        }
    }

    /**
     * Opens the file picker once there is a destination (else the field gets the focus). Before
     * Android 13 the storage permission is asked for first; its grant opens the picker.
     */
    public void pickFile() {
        try {
            if (destinationField.getText().toString().trim().length() < 1) {
                destinationField.requestFocus();
                return;
            }
            if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(new StoragePermissionRequestTask(this));
                return;
            }
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i, PICK_FILE);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "filetransfer PickFile", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 10449) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) pickFile();
        else AppCore.getInstance().log(2, "WARNING, filetransfer storage permission denied");
    }

    /** A picked file is sent to the destination: its path for a file, else its URI. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode != PICK_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
            Uri uri = data.getData();
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
            sendFile(destinationField.getText().toString().trim(), path);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "filetransfer onActivityResult", e);
        }
    }

    public void sendFile(final String destination, final String path) {
        AppCore.getInstance().log(3, "EVENT, filetransfer send " + path + " to " + destination);
        new Thread(new Runnable() {
            @Override
            public void run() {
                new FileSendTask(FileTransfer.this, destination, path).run();
                runOnUiThread(new SentToastTask(FileTransfer.this));
            }
        }).start();
    }
}
