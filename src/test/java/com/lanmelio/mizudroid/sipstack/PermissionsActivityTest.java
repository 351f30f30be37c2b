package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.tunnel.PermissionDenialHandler;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @After
    public void noHandler() {
        PermissionsActivity.denialHandler = null;
    }

    @Test
    public void aDeniedPermissionReachesTheDenialHandler() {
        final List<String> told = new ArrayList<String>();
        PermissionsActivity.denialHandler = new PermissionDenialHandler() {
            @Override
            public void onPermissionDenied() {
                told.add("denied");
            }
        };
        String[] camera = {Manifest.permission.CAMERA};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionsActivity.class).putExtra("permissions", camera);
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        assertEquals(6937, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(6937, camera, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, told.size());
        assertTrue(activity.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
