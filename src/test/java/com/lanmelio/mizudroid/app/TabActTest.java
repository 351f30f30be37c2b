package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.calllog.AppCore;
import app.calllog.CallLogFragment;
import app.calllog.CallLogOptionsListener;
import app.calllog.ContactsFragment;
import app.calllog.DialpadFragment;
import app.tunnel.WebPhoneApi;
import sip.phone.app.R;

@RunWith(RobolectricTestRunner.class)
public class TabActTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        AppStartTest.startHosts();
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        AppStartTest.stopHosts();
    }

    @Before
    public void noSettingsNoCallsNoContacts() {
        AppCore.settingsMap = new HashMap<>();
        AppCore.contacts.clear();
        PhoneService.callLog = new ArrayList<>();
        TabAct.isOtherApp = false;
    }

    private void saveAccount() {
        Settings.initializeSettings(RuntimeEnvironment.getApplication(), false);
        AppCore.getInstance().setSetting("sipusername", "1001");
        AppCore.getInstance().setSetting("password", "secret");
    }

    private TabAct launch() {
        TabAct act = Robolectric.buildActivity(TabAct.class).setup().get();
        idle(0);
        return act;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent started(TabAct act, Class<?> screen) {
        Intent i;
        while ((i = shadowOf(act).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    @Test
    public void firstRunWithoutSettingsOpensSettings() {
        TabAct act = Robolectric.buildActivity(TabAct.class).create().get();
        Intent settings = started(act, Settings.class);
        assertNotNull(settings);
        assertEquals("appstart", settings.getStringExtra("startedfrom"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void savedAccountShowsTheThreeTabs() {
        saveAccount();
        TabAct act = launch();
        assertFalse(act.isFinishing());
        // Robolectric's TabHost keeps the tab specs but puts no indicator into the TabWidget
        for (String tab : new String[]{"phone", "contacts", "callog"}) assertNotNull(shadowOf(act.tabHost).getSpecByTag(tab));
        assertEquals("phone", act.tabHost.getCurrentTabTag());
        assertNotNull(DialpadFragment.instance);
        assertEquals(null, started(act, Settings.class));
    }

    @Test
    public void typedNumberAndCallStartTheCallScreenForAnOutgoingCall() {
        saveAccount();
        TabAct act = launch();
        View pad = DialpadFragment.instance.getView();
        pad.findViewById(R.id.btn5).performClick();
        pad.findViewById(R.id.btn0).performClick();
        pad.findViewById(R.id.btn1).performClick();
        pad.findViewById(R.id.btn_dial).performClick();
        Intent call = started(act, Call.class);
        assertNotNull(call);
        assertEquals("501", call.getStringExtra("number"));
        assertEquals("outgoing", call.getStringExtra("type"));
    }

    @Test
    public void coldStartWithASipLinkOrAnotherAppsCallPutsTheNumberInTheDialPad() {
        saveAccount();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sip:1002@127.0.0.1:5070"));
        Intent otherApp = new Intent().putExtra("control", "otherapp").putExtra("action", "call").putExtra("number", "1003");
        for (Intent start : new Intent[]{link, otherApp}) {
            DialpadFragment.instance = null; // a new process: TabAct was not running
            Robolectric.buildActivity(TabAct.class, start).setup();
            idle(0);
            assertEquals(start == link ? "1002" : "1003", DialpadFragment.instance.getNumber());
        }
    }

    @Test
    public void linkWithAccountSettingsAddsTheAccountOnlyWhenTheUserAgrees() {
        saveAccount();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("webphone:?username=1002&password=secret1002&serveraddress=127.0.0.1:5070"));
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            Robolectric.buildActivity(TabAct.class, link).setup();
            idle(0);
            assertEquals("1001", AppCore.getInstance().getSetting("sipusername", false));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
            idle(0);
        }
        assertEquals("1002", AppCore.getInstance().getSetting("sipusername", false));
        assertEquals("secret1002", AppCore.getInstance().getSetting("password", false));
    }

    @Test
    public void aShortcutStartAfterAnotherAppsStartShowsTheTabs() {
        saveAccount();
        Robolectric.buildActivity(TabAct.class, new Intent().putExtra("control", "otherapp").putExtra("action", "call").putExtra("number", "1003")).setup();
        idle(0);
        Intent shortcut = new Intent(Intent.ACTION_CREATE_SHORTCUT).putExtra("shortcut_action", "call").putExtra("shortcut_destination", "1004");
        TabAct act = Robolectric.buildActivity(TabAct.class, shortcut).setup().get();
        idle(0);
        assertNotNull(act.findViewById(R.id.status_container));
        assertNotNull(shadowOf(act.tabHost).getSpecByTag("phone"));
    }

    @Test
    public void phoneTabMenuCallsAndChatsWithTheTypedNumber() {
        saveAccount();
        TabAct act = launch();
        DialpadFragment.instance.numberField.setText("1002");
        RoboMenu menu = new RoboMenu(act);
        act.onPrepareOptionsMenu(menu);
        MenuItem call = menu.findItem(19), chat = menu.findItem(1);
        assertNotNull(call);
        assertNotNull(chat);
        act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chat);
        assertEquals("1002", started(act, Chat.class).getStringExtra("tofrom"));
        act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, call);
        assertEquals("1002", started(act, Call.class).getStringExtra("number"));
    }

    @Test
    public void contactAddedToTheOwnPhonebookAppearsInTheContactsTab() {
        saveAccount();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        AppCore.contacts.put("1", new ArrayList<>(Arrays.asList("Alice Example", "5551234", "2", "0", "0", "0", "0", "", "", "", "", "0")));
        TabAct act = launch();
        act.tabHost.setCurrentTab(1);
        idle(0);
        ListAdapter list = ContactsFragment.instance.getListView().getAdapter();
        assertEquals(1, list.getCount());
        assertEquals("Alice Example", ((Map<?, ?>) list.getItem(0)).get("name"));
        assertTrue(ContactsFragment.contactEntries.contains("Alice Example[ID_]1"));
    }

    @Test
    public void callLogEntryIsShownAndDeletedForGood() {
        saveAccount();
        List<String> entry = new ArrayList<>(Arrays.asList("Bob", "5559876", Long.toString(System.currentTimeMillis()), "1", "00:42", "", ""));
        PhoneService.callLog.add(entry);
        CallLogFragment log = deleteTheOneRowShown("5559876");
        assertEquals(0, PhoneService.callLog.size());
        assertEquals(0, log.getListView().getAdapter().getCount());
    }

    /** Opens the call log tab, which shows one row, and deletes that row from its options menu. */
    CallLogFragment deleteTheOneRowShown(String number) {
        TabAct act = launch();
        act.tabHost.setCurrentTab(2);
        idle(200);
        CallLogFragment log = CallLogFragment.instance;
        assertEquals(1, log.getListView().getAdapter().getCount());
        CharSequence[] items = {act.getString(R.string.calllog_save_to_ct), act.getString(R.string.calllog_delete)};
        new CallLogOptionsListener(log, items, number, 0).onClick(null, 1);
        return log;
    }

    @Test
    public void callLogOfOneNumberDeletesTheEntryShown() {
        saveAccount();
        String now = Long.toString(System.currentTimeMillis());
        PhoneService.callLog.add(new ArrayList<>(Arrays.asList("Bob", "5559876", now, "1", "00:42", "", "")));
        PhoneService.callLog.add(new ArrayList<>(Arrays.asList("Carol", "5551111", now, "0", "01:05", "", "")));
        PhoneService.channelSuffix = "5551111"; // as ContactDetails sets it to show one contact's calls
        try {
            deleteTheOneRowShown("5551111");
            assertEquals(1, PhoneService.callLog.size());
            assertEquals("Bob", PhoneService.callLog.get(0).get(0));
        } finally {
            PhoneService.channelSuffix = "";
        }
    }

    /** The menu's Voicemail item (33), if offered. */
    static MenuItem voicemailItem(TabAct act) {
        RoboMenu menu = new RoboMenu(act);
        act.onPrepareOptionsMenu(menu);
        return menu.findItem(33);
    }

    /** A message summary for 1001 (RFC 3842), sent to its stack as the voicemail server sends it; it is answered 200. */
    static void messageSummary(String body) throws Exception {
        int port = PhoneService.instance.sipStack.engine.lineManager.localPort;
        try (DatagramSocket s = new DatagramSocket()) {
            String id = Long.toString(System.nanoTime());
            String req = "NOTIFY sip:1001@127.0.0.1:" + port + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort() + ";branch=z9hG4bK" + id
                + "\r\nFrom: <sip:voicemail@127.0.0.1>;tag=" + id + "\r\nTo: <sip:1001@127.0.0.1>\r\nCall-ID: " + id + "\r\nCSeq: 1 NOTIFY\r\nEvent: message-summary"
                + "\r\nContent-Type: application/simple-message-summary\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
            s.send(new DatagramPacket(req.getBytes(), req.length(), InetAddress.getLoopbackAddress(), port));
            s.setSoTimeout(5000);
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            s.receive(answer);
            assertTrue(new String(answer.getData(), 0, answer.getLength()).startsWith("SIP/2.0 200"));
        }
    }

    @Test
    public void voicemailIsOfferedWhileMessagesWaitAndCallsTheVoicemailNumber() throws Exception {
        CallScreenTest calls = new CallScreenTest();
        int level = AppCore.logLevel;
        try {
            WebPhoneApi far = calls.farEnd("1002");
            TabAct act = calls.launcher();
            assertNull(voicemailItem(act));
            messageSummary("Messages-Waiting: yes\r\nMessage-Account: sip:1001@127.0.0.1\r\nVoice-Message: 2/0 (0/0)\r\n");
            calls.run(500);

            AppCore.logLevel = 2;
            act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, voicemailItem(act)); // no voicemail number set
            assertTrue(ShadowLog.getLogsForTag("PhoneApp").stream().anyMatch(l -> l.msg.endsWith("no voicemail number")));
            AppCore.getInstance().setSetting("voicemail", "1002");
            act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, voicemailItem(act));
            Call call = calls.callScreen(act);
            assertTrue(far.acceptCall(CallScreenTest.line(calls.await(calls.farEvents, ",Ringing,1001,"))));
            assertTrue(calls.app.run(call, 15000, "Speaking").contains("Speaking"));

            messageSummary("Messages-Waiting: no\r\nMessage-Account: sip:1001@127.0.0.1\r\nVoice-Message: 0/2 (0/0)\r\n");
            calls.run(500);
            assertNull(voicemailItem(act));
        } finally {
            AppCore.logLevel = level;
            calls.stopAll();
        }
    }
}
