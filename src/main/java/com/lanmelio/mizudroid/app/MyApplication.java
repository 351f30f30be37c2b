/*
 * Keeps a static application context for code that has no Context of its own, and installs a
 * process-wide handler for uncaught exceptions. That handler logs the exception to logcat and then
 * passes it to whichever handler was installed before. appContext stays null until onCreate runs.
 */
package com.lanmelio.mizudroid.app;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {
    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Shared with the handlers installed by MyBaseActivity and MyBaseFragmentActivity, which also
     * forward to it.
     */
    static Thread.UncaughtExceptionHandler previousHandler;

    public Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable e) {
            Log.e("AcmePhone","ERROR, catch global exception is: ",e);
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        }
    };


    @Override
    public void onCreate() {

        try {
            super.onCreate();
        }catch (Throwable ex) {
            Log.e("AcmePhone","ERROR, catch on on create 1: ",ex);
        }

        try {
            Thread.UncaughtExceptionHandler default_handler = Thread.getDefaultUncaughtExceptionHandler();
            // Without this check, a repeated call could store this handler as its own predecessor,
            // and uncaughtException would then call itself without end.
            if (default_handler != uncaughtHandler) {
                previousHandler = default_handler;
            }
            // From here on, uncaught exceptions are written to logcat and then passed on to the
            // previously installed handler. Later activity
            // creations replace this handler with their own, which pass it on too.
            Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        }catch (Throwable ex) {
            Log.e("AcmePhone","ERROR, catch on on create 2: ",ex);
        }

        try {
            appContext = getApplicationContext();
        }catch (Throwable ex) {
            Log.e("AcmePhone","ERROR, catch on on create 3: ",ex);
        }

    }

}
