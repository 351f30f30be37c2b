/*
 * Receives SMS Retriever broadcasts. On a successful read it pulls the verification code out of
 * the message text and puts it into the code field of the open SmsCodeVerify screen, but only
 * while an account save is pending. Timeouts are logged, and any other status is ignored.
 */
package com.lanmelio.mizudroid.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import app.calllog.AppCore;

public class MySMSBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            // Only SUCCESS and TIMEOUT are handled; any other status code falls through with no
            // action.
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    if ( message == null ) message = "";
                    AppCore.getInstance().log(2, "WARNING, MySMSBroadcastReceiver SUCCESS");

                    // The code is the first word after the first colon, so "Code: 1234" followed
                    // by the app hash line gives "1234". A colon at position 0, or no colon, leaves
                    // the field untouched.
                    if ( message.indexOf(":")>0 )
                    {
                        message = message.substring( message.indexOf(":") + 1 );
                        if ( message == null ) message = "";
                        message = message.trim();
                        if (message.length() > 0) message = message.split("\\s+")[0];
                        // The field is filled only while an account save is requested and the
                        // verify screen exists and is not finishing. Otherwise the extracted code
                        // is discarded.
                        if (PhoneService.accountSaveRequested && SmsCodeVerify.instance != null && SmsCodeVerify.instance.smsCodeField != null && !SmsCodeVerify.instance.isFinishing()) {
                            SmsCodeVerify.instance.smsCodeField.setText(message);
                        }
                    }
                    break;
                case CommonStatusCodes.TIMEOUT:
                    AppCore.getInstance().log(2, "WARNING, MySMSBroadcastReceiver TIMEOUT");
                    break;
            }
        }
    }
}
