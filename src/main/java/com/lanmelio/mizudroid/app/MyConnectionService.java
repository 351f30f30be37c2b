package com.lanmelio.mizudroid.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import app.calllog.AppCore;

import sip.phone.app.R;

/**
 * The Telecom side of dialer integration. Once the app's phone account is registered
 * (registerPhoneAccount) and the user has enabled it in the phone account settings
 * (EnablePhoneAccountListener), the system dialer can place a call with this app: the number goes
 * to the Call screen as a VoIP call and the system's own connection is cancelled, as
 * NativeCallReceiver does with an intercepted native call.
 */
public class MyConnectionService extends ConnectionService {

    public static PhoneAccountHandle getAccountHandle(Context ctx) {
        return new PhoneAccountHandle(new ComponentName(ctx, MyConnectionService.class), "voip");
    }

    /** Registers the app as a call provider with Telecom (API 23 on); false when that fails. */
    public static boolean registerPhoneAccount(Context ctx) {
        if (Build.VERSION.SDK_INT < 23) return false;
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            PhoneAccount account = PhoneAccount.builder(getAccountHandle(ctx), ctx.getResources().getString(R.string.app_name))
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                    .build();
            tm.registerPhoneAccount(account);
            AppCore.getInstance().log(3, "EVENT, connectionservice phone account registered");
            return true;
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "connectionservice RegisterPhoneAccount", e);
        }
        return false;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        try {
            String number = request.getAddress() == null ? null : request.getAddress().getSchemeSpecificPart();
            AppCore.getInstance().log(3, "EVENT, connectionservice outgoing call to " + number);
            if (number != null && number.trim().length() > 0) {
                Intent i = new Intent(this, Call.class);
                i.putExtra("number", number.trim());
                i.putExtra("type", "outgoing");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "connectionservice CreateOutgoingConnection", e);
        }
        return Connection.createCanceledConnection();
    }
}
