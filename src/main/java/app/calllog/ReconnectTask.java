/*
 * Restores a saved registration setting. If the register setting is "0" and TabAct.savedRegister
 * holds a value other than "0", that value is written back. savedRegister is then cleared, so a
 * later run has nothing to restore unless it is set again. Failures are logged.
 */
package app.calllog;

import com.lanmelio.mizudroid.app.TabAct;

public class ReconnectTask implements Runnable {

    @Override
    public void run() {
        try {

            if (AppCore.getInstance().getSetting("register", false).equals("0")
                    && TabAct.savedRegister != null && TabAct.savedRegister.length() > 0 && !TabAct.savedRegister.equals("0")) {
                AppCore.getInstance().setSetting("register", TabAct.savedRegister);
                TabAct.savedRegister = "";
            }

        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone ReconnectTask inner run", e);
        }
    }

    public ReconnectTask(PhoneTab.ReconnectTimerTask task) {}
}
