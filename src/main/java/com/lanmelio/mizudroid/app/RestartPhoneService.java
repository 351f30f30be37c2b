/*
 * Does not look at the intent, so the action plays no part: each delivery writes one warning and
 * makes one startService call, and any error from that call is logged rather than thrown.
 */
package com.lanmelio.mizudroid.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.calllog.AppCore;

/**
 * Starts PhoneService again on any broadcast it receives, after logging a warning to AppCore and
 * logcat.
 */
public class RestartPhoneService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AppCore.getInstance().log(2,"WARNING, RestartPhoneService onReceive: "+ RestartPhoneService.class.getSimpleName() + ": Service Stops!");
            Log.v("MZTEST", "WARNING, RestartPhoneService onReceive: "+ RestartPhoneService.class.getSimpleName() + ": Service Stops!");

            // startService on a service that is already running creates no second instance; it
            // only delivers another start command.
            context.startService(new Intent(context, PhoneService.class));
        }
        catch(Throwable e){AppCore.getInstance().log(2,"RestartPhoneService onReceive",e);}

    }

}
