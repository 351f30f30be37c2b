package com.lanmelio.mizudroid.app;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

/**
 * Keeps the application context in a static field for code that has no Context of its own, such as
 * LogViewer.sendLog. It stays null until onCreate runs.
 */
public class MyApplication extends MultiDexApplication {
    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable e) {
            Log.e("AcmePhone","ERROR, catch global exception is: ",e);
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
            // From here on, uncaught exceptions are only written to logcat. Later activity
            // creations replace this handler again.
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
