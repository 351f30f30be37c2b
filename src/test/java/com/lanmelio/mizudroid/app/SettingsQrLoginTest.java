package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.vision.barcode.Barcode;
import com.lanmelio.mizudroid.app.barcode.BarcodeCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

import app.calllog.AppCore;

@RunWith(RobolectricTestRunner.class)
public class SettingsQrLoginTest {

    @Test
    public void aScannedQrCodeFillsTheLoginSettings() {
        AppCore.settingsMap = new HashMap<>();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("startedfrom", "frommenu");
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        settings.footerButton.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(989, scan.requestCode);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
        Barcode code = new Barcode();
        code.displayValue = "{\"user\":\"1002\",\"server\":\"127.0.0.1:5070\"}";
        scanner.onBarcodeDetected(code);
        assertTrue(scanner.isFinishing());
        shadowOf(settings).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertEquals("1002", settings.getParameter("sipusername"));
        assertEquals("127.0.0.1:5070", settings.getParameter("serveraddress_user"));
    }
}
