package app.calllog;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * Timers of the phone tab (DialpadFragment).
 */
public class PhoneTab {

    /**
     * Runs ReconnectTask on the main thread: once a disconnect from the menu (TabAct, which keeps
     * the "register" setting in savedRegister and sets it to "0") is done, the setting comes back,
     * so that the next start registers again.
     */
    public static class ReconnectTimerTask extends TimerTask {
        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new ReconnectTask(this));
        }
    }
}
