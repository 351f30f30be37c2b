package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.KamailioServer;
import app.tunnel.WebPhoneApi;

/**
 * The stored call filters, number rewrite rules and blocked contacts at work: the running
 * PhoneService's stack (account 1001) and a far-end stack (1002) on Kamailio.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    static final KamailioServer server = new KamailioServer();
    final List<String> events = new ArrayList<>();
    Application app;
    PhoneService service;
    WebPhoneApi far;

    @BeforeClass
    public static void startServer() throws Exception {
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void registeredStacks() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppCore.settingsMap = new HashMap<>();
        Settings.initializeSettings(app, false);
        synchronized (AppCore.pendingMessages) {
            AppCore.pendingMessages.clear();
        }
        service = Robolectric.buildService(PhoneService.class).get();
        PhoneService.instance = service;
        PhoneService.chatVisible = true;
        PhoneService.indexByName.clear();
        AppCore.getInstance().setFlag(false);
        account("1002");
        far = new WebPhoneApi(app, null);
        assertTrue(far.start());
        await("STATUS,-1,Registered.,1002");
        account("1001");
        service.restartSipStack();
        await("STATUS,-1,Registered.,1001");
    }

    @After
    public void stopStacks() {
        for (WebPhoneApi p : new WebPhoneApi[] {service.sipStack, far}) if (p != null) p.shutdown(false);
        for (WebPhoneApi p : new WebPhoneApi[] {service.sipStack, far}) if (p != null) p.waitForEngine();
        PhoneService.instance = null;
        PhoneService.chatVisible = false;
        AppCore.contacts.remove("7");
        PhoneService.callSessionActive = false;
    }

    void account(String user) {
        AppCore core = AppCore.getInstance();
        core.setSetting("serveraddress_user", KamailioServer.HOST);
        core.setSetting("sipusername", user);
        core.setSetting("password", "secret" + user);
        SettingsCache.refresh("test");
    }

    /** Waits up to 10 s for a queued event line containing all the parts; returns it. */
    String await(String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (AppCore.pendingMessages) {
                events.addAll(AppCore.pendingMessages);
                AppCore.pendingMessages.clear();
            }
            for (String e : events) {
                boolean all = true;
                for (String p : parts) all &= e.contains(p);
                if (all) {
                    events.remove(e);
                    return e;
                }
            }
            Thread.sleep(20);
        }
        fail("no event with " + String.join(" ", parts) + " in " + events);
        return null;
    }

    /** The call screen of an outgoing call to number; 1002 must ring. */
    void dialReaches1002(String number) throws InterruptedException {
        Intent call = new Intent(app, Call.class).putExtra("number", number).putExtra("type", "outgoing").putExtra("isvideocall", "false");
        Robolectric.buildActivity(Call.class, call).setup();
        await("STATUS,1,Ringing,1001,1002,2,");
    }

    /** 1002 calls 1001 and the ringing line reaches the service; 1002's call must end unanswered. */
    void incomingCallIsRefused() throws InterruptedException {
        assertTrue(far.makeCall(-1, "1001", 0));
        String ringing = await("STATUS,1,Ringing,1002,1001,2,");
        service.onReceiveNotifications(new ArrayList<>(Arrays.asList(ringing)));
        await("Call Finished", ",1001");
    }

    @Test
    public void filterRewritesTheDialedNumber() throws Exception {
        AppCore.getInstance().setSetting("filters", "0,9;+,100");
        dialReaches1002("92");
    }

    @Test
    public void outgoingRewriteRuleChangesTheNumberThatReachesTheServer() throws Exception {
        // Outgoing, begins with 55, min length 0, Remove 55
        AppCore.getInstance().setSetting("numrewriterulesadv", "strip_P_0_P_1_P_55_P_0_P_2_P__P_55_P_0");
        dialReaches1002("551002");
    }

    @Test
    public void incomingRejectRuleRefusesTheCall() throws Exception {
        // Incoming, begins with 1002, min length 0, Reject (stored as 14)
        AppCore.getInstance().setSetting("numrewriterulesadv", "no1002_P_1_P_1_P_1002_P_0_P_14_P__P__P_0");
        incomingCallIsRefused();
    }

    @Test
    public void blockedContactsCallAndMessageAreRefused() throws Exception {
        AppCore.contacts.put("7", new ArrayList<>(Arrays.asList("Bob", "1002", "2", "0", "0", "0", "0", "", "", "", "", "0")));
        AppCore.getInstance().block("7");
        incomingCallIsRefused();
        PhoneService.currentAccount = "1001";
        assertTrue(far.dial(-1, "1001", "", "hello"));
        service.onReceiveNotifications(new ArrayList<>(Arrays.asList(await("CHAT,-1,1002,hello"))));
        assertNull(PhoneService.indexByName.get("1002"));
    }
}
