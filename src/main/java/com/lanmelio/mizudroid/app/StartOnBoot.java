/*
 * Handles the boot-completed broadcast by deciding, from AppCore's shared settings map and feature
 * state, whether to launch PhoneService, and then starting it. The checks run in a fixed order:
 * the boot start state, a feature or FCM flag, the "startwithos" setting, and finally a non-empty
 * SIP username and password. If any check fails, the receiver returns quietly. On API 26+ the
 * service is started in the foreground, and a 15-second timer later asks the running PhoneService
 * instance to leave the foreground; older releases use a plain start. A second timer may stop the
 * service after 30 seconds, and parseIntOrDefault turns setting strings into numbers for these
 * checks.
 */
package com.lanmelio.mizudroid.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import app.calllog.AppCore;

public class StartOnBoot extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final Intent serviceIntent;
        // Records how far onReceive got, so the catch log names the failing stage; for example,
        // "(4)" means reading the credentials threw.
        int step = 0;
        try {
            // Any other action falls through with nothing done; a null action throws here and is
            // logged by the outer catch with step 0.
            if ((intent.getAction()).equals(Intent.ACTION_BOOT_COMPLETED))
            {
                Log.v("Test", "EVENT, startonboot runservice signal received, starting phone service");
                Log.v("AKOSDEBUG", "EVENT, startonboot runservice signal received, starting phone service");
                AppCore.getInstance().logEvent("EVENT, startonboot runservice signal received, starting phone service", 3);

                step = 1;
                if (AppCore.isBootEnabled(AppCore.getInstance().getStartState()))
                {
                    step = 2;
                    // Settings are loaded first because every later check reads
                    // AppCore.settingsMap.
                    Settings.initializeSettings(context, false);
                    Log.v("AKOSDEBUG", "EVENT, startonboot runservice read settings");
                    AppCore.getInstance().logEvent("EVENT, startonboot runservice read settings", 3);
                    step = 3;
                    // If the map is still null, the whole start block is skipped; otherwise it is
                    // locked, so code that also synchronizes on the map waits until the checks and
                    // the start are done.
                    if (AppCore.settingsMap != null)
                    synchronized (AppCore.settingsMap)
                    {
                        // Leaves only when feature 14 is off and FCM is not used; either one being
                        // on lets the start continue.
                        if((!AppCore.getInstance().isFeatureOn(14) && !AppCore.getInstance().isFcmUsed())) return;
                        if (AppCore.settingsMap != null && AppCore.settingsMap.get("startwithos") != null) {
                            // Only the first value of the setting's list is read; any text other
                            // than "false" (case ignored) leaves the boot start enabled.
                            String startWithOs = AppCore.settingsMap.get("startwithos").get(0);
                            if (startWithOs != null && startWithOs.equalsIgnoreCase("false")) {
                                Log.v("AKOSDEBUG", "EVENT, startonboot skip because disabled by startwithos");
                                AppCore.getInstance().logEvent("EVENT, startonboot skip because disabled by startwithos", 3);
                                Log.v("Test", "EVENT, startonboot skip because disabled by startwithos");
                                return;
                            }
                        }

                        Log.v("AKOSDEBUG", "EVENT, startonboot runservice enabled, so try to start it");
                        AppCore.getInstance().logEvent("EVENT, startonboot runservice enabled, so try to start it", 3);

                        step = 4;
                        // Both keys are read without a null guard, so an exception here reaches
                        // the outer catch and is logged as step 4, and no service starts.
                        String username = AppCore.settingsMap.get("sipusername").get(0);
                        String password = AppCore.settingsMap.get("password").get(0);

                        Log.v("AKOSDEBUG", "EVENT, startonboot runservice username: " + username);
                        AppCore.getInstance().logEvent("EVENT, startonboot runservice username: " + username, 3);

                        step = 5;
                        // Both credentials must be non-empty; an account with only one of them set
                        // is treated as absent and nothing starts.
                        if (username == null || username.length() <= 0 || password == null || password.length() <= 0)
                            return;
                        Log.v("AKOSDEBUG", "EVENT, startonboot runservice SIP account found, starting service");
                        AppCore.getInstance().logEvent("EVENT, startonboot runservice SIP account found, starting service", 3);

                        step = 6;
                        // Marks a registration as pending before the start call; the flag is left
                        // unchanged when the SIP stack is already running.
                        if (!PhoneService.sipStackRunning) PhoneService.registrationInProgress = true;
                        serviceIntent = new Intent(context, PhoneService.class);
                        step = 10;
                        // From Android 8.0, startService from the background is refused, so
                        // startForegroundService is used; that requires the service to call
                        // startForeground soon after it starts.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            AppCore.getInstance().logEvent("EVENT, startonboot startService in foreground", 3);
                            Log.v("AKOSDEBUG", "EVENT, startonboot startService in foreground");
                            step = 11;
                            PhoneService.wakeCounter = 0;
                            PhoneService.foregroundFallback = true;
                            context.startForegroundService(serviceIntent);
                            // The handler binds to the main looper that onReceive runs on. After
                            // 15 s, the service leaves the foreground unless runservice parses to
                            // 2, the screen is off, or no PhoneService instance exists; an
                            // unparsable runservice gives -1 and does not block.
                            new Handler().postDelayed(new Runnable() {public void run() {
                                try {
                                    if (parseIntOrDefault(AppCore.settingsMap.get("runservice").get(0), -1) == 2)
                                        return;

                                    // do not close foreground service if screen is off
                                    final PowerManager powerManager = (PowerManager) MyApplication.appContext.getSystemService(Context.POWER_SERVICE);
                                    if (!powerManager.isInteractive()) {
                                        Log.v("AKOSDEBUG", "EVENT, startonboot handlerStopForeground, skip because screen is off");
                                        AppCore.getInstance().log(2, "EVENT, startonboot handlerStopForeground, skip because screen is off");
                                        return;
                                    }
                                    if(PhoneService.instance == null) {
                                        Log.v("AKOSDEBUG", "ERROR, startonboot handlerStopForeground, skip stop foreground service, because PhoneService instance is NULL");
                                        AppCore.getInstance().log(2, "ERROR, startonboot handlerStopForeground, skip stop foreground service, because PhoneService instance is NULL");
                                        return;
                                    }
                                    Log.v("AKOSDEBUG", "EVENT, startonboot handlerStopForeground, stop foreground service, move to backround");
                                    AppCore.getInstance().log(2, "EVENT, startonboot handlerStopForeground, stop foreground service, move to backround");
                                    PhoneService.instance.removeFromForeground("startonboot handlerStopForeground");
                                } catch (Throwable t) {
                                    Log.v("AKOSDEBUG", "ERROR, startonboot handlerStopForeground inner run", t);
                                    AppCore.getInstance().logException(2, "startonboot handlerStopForeground inner run", t);
                                }
                            }}, 15000);
                        } else {
                            AppCore.getInstance().logEvent("EVENT, startonboot startService in background", 3);
                            Log.v("AKOSDEBUG", "EVENT, startonboot startService in background");
                            step = 12;
                            PhoneService.foregroundFallback = false;
                            context.startService(serviceIntent);
                        }

                        // if fcm is used and background is disabled then close it after 30 sec
                        if (!AppCore.getInstance().isFeatureOn(15) && AppCore.getInstance().isFcmUsed())
                            new Handler().postDelayed(new Runnable() {public void run() {
                                try {
                                    context.stopService(serviceIntent);
                                    Log.v("AKOSDEBUG", "EVENT, startonboot Stop service after 30 sec because FCM is used, NOT background service");
                                    AppCore.getInstance().log(2, "EVENT, startonboot Stop service after 30 sec because FCM is used, NOT background service");
                                } catch (Throwable t) {
                                    Log.v("AKOSDEBUG", "ERROR, startonboot handlerStopService inner run", t);
                                    AppCore.getInstance().logException(2, "startonboot handlerStopService inner run", t);
                                }
                            }}, 30000);
                        // Marks that the start and its timers were set up; a later exception is
                        // logged as step 13.
                        step = 13;
                    }
                }
            }
        } catch (Throwable t) {
            Log.v("AKOSDEBUG", "ERROR, startonboot runservice onreceive (" + Integer.toString(step) + ")", t);
            AppCore.getInstance().logException(2, "startonboot runservice onreceive (" + Integer.toString(step) + ")", t);
        }
    }

    /**
     * Trims the input, then parses it as an int; if parsing fails, the first character maps
     * boolean-like words to 0 or 1. Null, empty or blank input gives defaultValue.
     */
    public static int parseIntOrDefault(String s, int defaultValue) {
        try {
            if (s == null || s.length() < 1) return defaultValue;
            // The trimmed string is also what the catch inspects, so " true" is judged by its 't'.
            s = s.trim();
            if (s.length() < 1) return defaultValue;
            return Integer.valueOf(s);
        } catch (Throwable e) {
            // Examples: "false" or "no" gives 0, "true" or "yes" gives 1, "1.5" fails parsing but
            // starts with '1' and gives 1, and "abc" gives defaultValue.
            if (s.charAt(0) == 'f' || s.charAt(0) == 'n' || s.charAt(0) == '0') return 0;
            if (s.charAt(0) == 't' || s.charAt(0) == 'y' || s.charAt(0) == '1') return 1;
        }
        return defaultValue;
    }
}
