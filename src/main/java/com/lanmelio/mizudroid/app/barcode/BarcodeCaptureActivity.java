package com.lanmelio.mizudroid.app.barcode;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.lanmelio.mizudroid.app.MyBaseActivity;

import app.calllog.AppCore;

/**
 * The QR scanner of the QR login (Settings, request 989). A code that the detector found goes back
 * to the caller under the extra "Barcode" with CommonStatusCodes.SUCCESS; leaving without one
 * gives no data. The camera source and the detector that feed onBarcodeDetected come from Play
 * services' vision module on a device; they are not on this build's class path.
 */
public class BarcodeCaptureActivity extends MyBaseActivity {

    public void onBarcodeDetected(Barcode barcode) {
        try {
            AppCore.getInstance().log(4, "EVENT, barcode detected");
            Intent data = new Intent();
            data.putExtra("Barcode", barcode);
            setResult(CommonStatusCodes.SUCCESS, data);
            finish();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "barcode onBarcodeDetected", e);
        }
    }
}
