package com.lanmelio.mizudroid.sipstack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

import app.calllog.AppCore;
import app.tunnel.PermissionCancelListener;
import app.tunnel.PermissionDenialHandler;
import app.tunnel.PermissionDismissListener;
import app.tunnel.PermissionExitListener;
import app.tunnel.PermissionRetryListener;

import sip.phone.app.R;

/**
 * Asks for the permissions named in the extra "permissions" that are not granted yet (request
 * 6937). When all are granted it finishes with RESULT_OK. After a denial a dialog tells of it:
 * while the system may still ask, Retry asks again (PermissionRetryListener) and any other answer
 * is a denial; once it may not, the only answer is a denial (PermissionExitListener). A denial
 * (onPermissionsDenied) finishes with RESULT_CANCELED and hands the names still denied to
 * denialHandler.
 */
public class PermissionsActivity extends Activity {

    /** Told of a denial; set by whoever starts this screen. */
    public static PermissionDenialHandler denialHandler = null;

    public String[] permissions = new String[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String[] wanted = getIntent().getStringArrayExtra("permissions");
            if (wanted != null) permissions = wanted;
            String[] missing = getPermissionsToRequest(permissions);
            if (missing.length < 1) {
                setResult(RESULT_OK);
                finish();
            } else {
                requestPermissions(missing, 6937);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "permissions onCreate", e);
        }
    }

    /** The ones among wanted that are not granted (none before Android 6). */
    public String[] getPermissionsToRequest(String[] wanted) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String p : wanted) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        return missing.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] asked, int[] grantResults) {
        if (requestCode != 6937) return;
        try {
            ArrayList<String> denied = new ArrayList<String>();
            boolean mayAskAgain = false;
            for (int i = 0; i < asked.length && i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(asked[i]);
                    mayAskAgain |= shouldShowRequestPermissionRationale(asked[i]);
                }
            }
            if (denied.isEmpty()) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            AppCore.getInstance().log(2, "WARNING, permissions denied: " + denied);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (mayAskAgain) {
                builder.setMessage(R.string.perm_denied_retry)
                        .setPositiveButton(R.string.btn_retry, new PermissionRetryListener(this))
                        .setNegativeButton(R.string.btn_cancel, new PermissionRetryListener(this))
                        .setOnCancelListener(new PermissionCancelListener(this));
            } else {
                builder.setMessage(R.string.perm_denied_settings)
                        .setPositiveButton(android.R.string.ok, new PermissionExitListener(this))
                        .setOnCancelListener(new PermissionDismissListener(this));
            }
            builder.show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "permissions onRequestPermissionsResult", e);
        }
    }

    public static void onPermissionsDenied(PermissionsActivity activity) {
        try {
            ArrayList<String> denied = new ArrayList<String>(Arrays.asList(activity.getPermissionsToRequest(activity.permissions)));
            activity.setResult(RESULT_CANCELED);
            activity.finish();
            PermissionDenialHandler handler = denialHandler;
            if (handler != null) {
                handler.showDenied(activity.getApplicationContext(), denied);
                handler.onPermissionDenied();
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "permissions onPermissionsDenied", e);
        }
    }
}
