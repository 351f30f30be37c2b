package app.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {
    AppCore core;

    @Before
    public void setUp() {
        AppCore.initContext(RuntimeEnvironment.getApplication());
        core = AppCore.getInstance();
        AppCore.settingsMap.clear();
        AppCore.accountList.clear();
    }

    @Test
    public void settingsAndEncodedPasswordGoThroughTheFileAndItsBackup() {
        // a loaded store (a first run's defaults): one not loaded yet is not written
        com.lanmelio.mizudroid.app.Settings.initializeSettings(RuntimeEnvironment.getApplication(), true);
        core.setSetting("sipusername", "alice");
        // the settings list editor puts the password in plain
        AppCore.settingsMap.put("password", new ArrayList<>(Arrays.asList("s3cret", "1", "20", "", "")));
        core.setSetting("serveraddress_user", "127.0.0.1");
        core.setSetting("registerinterval", "300");
        core.setSetting("log", "true");
        assertTrue(AppCore.saveSettings("testsettings"));
        String text = AppCore.readFile("testsettings");
        assertTrue(text.contains("encrypted__"));
        assertFalse(text.contains("s3cret"));

        AppCore.settingsMap.clear();
        assertTrue(AppCore.readSettingsFile("testsettings"));
        assertEquals("alice", core.getSetting("sipusername"));
        assertEquals("s3cret", core.getSetting("password"));
        assertEquals(300, core.getIntSetting("registerinterval", 0, false));

        // without the file the backup serves
        AppCore.deleteFile("testsettings");
        AppCore.settingsMap.clear();
        assertTrue(AppCore.readSettingsFile("testsettings"));
        assertEquals("s3cret", core.getSetting("password"));
    }

    @Test
    public void passwordEncodingRoundTripsAndLeavesOtherTextAlone() {
        String enc = AppCore.encrypt("p\u00e4ss,word", "34");
        assertTrue(enc.startsWith("encrypted__"));
        assertEquals(enc, AppCore.encrypt(enc, "34"));
        assertEquals("p\u00e4ss,word", AppCore.decrypt(enc, "34"));
        assertEquals("plain", AppCore.decrypt("plain", "34"));
        assertEquals("encrypted__3__abc", AppCore.decrypt("encrypted__3__abc", "34"));
        core.setSetting("password", "pw");
        assertTrue(core.getSetting("password", true).startsWith("encrypted__"));
        assertEquals("pw", core.getSetting("password"));
    }

    @Test
    public void accountsAreSavedAndReadBack() {
        AppCore.addAccount("1001", false, "softphonesettings_1_1001", "softphonecalllog", "pw1", "127.0.0.1", "one",
                true, "-1", "", "", "", "", "", "");
        AppCore.addAccount("1002", true, "softphonesettings_2_1002", "softphonecalllog", "pw2", "127.0.0.1", "two",
                true, "300", "proxy", "realm", "cid", "", "", "");
        assertTrue(AppCore.saveAccounts());
        assertFalse(AppCore.readFile("softphoneaccounts").contains("pw2"));

        AppCore.accountList.clear();
        assertEquals(2, AppCore.readAccounts());
        List<String> current = core.getCurrentAccount();
        assertEquals("1002", current.get(0));
        assertEquals("pw2", current.get(4));
        assertEquals("cid", current.get(11));
        assertEquals(15, current.size());
        assertEquals("softphonesettings_2_1002", core.getSettingsFile());
    }

    @Test
    public void aLoggedLineReachesTheLogFile() throws Exception {
        AppCore.logLevel = 5;
        AppCore.logToFile = true;
        core.log(2, "EVENT, appcore test line");
        for (int i = 0; i < 100 && !AppCore.readFile(AppCore.LOG_FILE).contains("appcore test line"); i++) Thread.sleep(50);
        assertTrue(core.readLogFile(AppCore.LOG_FILE).contains("EVENT, appcore test line"));
        assertTrue(core.closeLogFile().startsWith("log file closed"));
    }

    @Test
    public void levelOneLinesAreEventsForPhoneService() {
        AppCore.pendingMessages.clear();
        core.log(1, "STATUS,-1,Connecting...");
        core.log(3, "EVENT, not for the user");
        assertEquals(1, AppCore.pendingMessages.size());
        assertEquals("STATUS,-1,Connecting...", AppCore.pendingMessages.get(0));
    }
}
