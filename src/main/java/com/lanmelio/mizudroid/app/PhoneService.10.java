package com.lanmelio.mizudroid.app;
import android.app.Service;
import android.os.AsyncTask;
import android.util.Log;
import app.calllog.AppCore;
import app.tunnel.CrashReporter;

public class PhoneService extends Service {

    public static boolean dndEnabled;

    public static boolean callActivityVisible;
    public boolean backgroundMode = false;
    public int lastAccountId = -5;
    public boolean autoRestart = true;

    public int getTimeoutValue() {
        return resolveTimeout(17000L);
    }

	public boolean isAllowed() {
		return true;
	}

    private class RecalculateRecentsTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... vals) {
            try {
                // The executor reuses its threads, so this name stays on the thread for later
                // tasks that run there.
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                CrashReporter.installHandler();

                Log.v("ASYNCTASK", "RecalculateRecents doInBackground");

                // A cancelled task returns null; otherwise the task returns "ok", even after a
                // failure.
                if (isCancelled()) return null;

                AppCore.getInstance().recalculateRecents(MyApplication.appContext, true, false);

                if (isCancelled()) return null;

            } catch (Throwable t) {
                // Any Throwable is logged here rather than thrown out of the background thread.
                AppCore.getInstance().log(2, "phone RecalculateRecents doInBackground", t);
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
        }

    }

}
