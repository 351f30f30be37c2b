package app.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmelio.mizudroid.app.TabAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PhoneTabTest {

    @Test
    public void theReconnectTimerGivesBackTheRegisterSettingOnce() {
        AppCore.settingsMap = new HashMap<>();
        AppCore.getInstance().setSetting("register", "0");
        TabAct.savedRegister = "2";

        new PhoneTab.ReconnectTimerTask().run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2", AppCore.getInstance().getSetting("register", false));
        assertEquals("", TabAct.savedRegister);
    }
}
