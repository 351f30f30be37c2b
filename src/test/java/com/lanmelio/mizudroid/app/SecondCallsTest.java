package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.KamailioServer;
import app.tunnel.WebPhoneApi;

/**
 * A second call of the running PhoneService's stack (account 1001) with two far-end stacks
 * (1002, 1003) on Kamailio: multiline hold and switch, conference with a typed number, and the
 * call divert setting.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondCallsTest {
    static final KamailioServer server = new KamailioServer();
    final List<String> events = new ArrayList<>();
    Application app;
    PhoneService service;
    WebPhoneApi far2, far3;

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
        AppCore.getInstance().setFlag(false);
        far2 = farEnd("1002");
        far3 = farEnd("1003");
        account("1001");
        service.restartSipStack();
        await("STATUS,-1,Registered.,1001");
    }

    @After
    public void stopStacks() {
        for (WebPhoneApi p : new WebPhoneApi[] {service.sipStack, far2, far3}) if (p != null) p.shutdown(false);
        for (WebPhoneApi p : new WebPhoneApi[] {service.sipStack, far2, far3}) if (p != null) p.waitForEngine();
        PhoneService.instance = null;
    }

    void account(String user) {
        AppCore core = AppCore.getInstance();
        core.setSetting("serveraddress_user", KamailioServer.HOST);
        core.setSetting("sipusername", user);
        core.setSetting("password", "secret" + user);
        SettingsCache.refresh("test");
    }

    WebPhoneApi farEnd(String user) throws InterruptedException {
        account(user);
        WebPhoneApi p = new WebPhoneApi(app, null);
        assertTrue(p.start());
        await("STATUS,-1,Registered.," + user);
        return p;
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

    /** Waits up to 10 s for the far end's call (its line 1) to be in that state, e.g. "Remote hold". */
    void farSees(WebPhoneApi far, String state) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!state.equals(far.engine.getStatus(1, 0)) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(state, far.engine.getStatus(1, 0));
    }

    /** The call screen's call to 1002, answered there. */
    Call callWith1002() throws InterruptedException {
        Intent intent = new Intent(app, Call.class).putExtra("number", "1002").putExtra("type", "outgoing").putExtra("isvideocall", "false");
        Call call = Robolectric.buildActivity(Call.class, intent).setup().get();
        await("STATUS,1,Ringing,1001,1002");
        assertTrue(far2.acceptCall(1));
        farSees(far2, "Speaking");
        return call;
    }

    /** OK on the dialog the call screen shows; 1003 rings and answers. */
    void okAnd1003Answers() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await("STATUS,1,Ringing,1001,1003");
        assertTrue(far3.acceptCall(1));
    }

    @Test
    public void secondLineHoldsTheFirstAndTheLineButtonsSwitch() throws Exception {
        Call call = callWith1002();
        call.showNewMultilineCallDialog("1003");
        okAnd1003Answers();
        farSees(far3, "Speaking");
        farSees(far2, "Remote hold");
        call.onLineClicked(1);
        farSees(far2, "Speaking");
        farSees(far3, "Remote hold");
    }

    @Test
    public void conferenceWithATypedNumberCallsItAndJoinsBoth() throws Exception {
        Call call = callWith1002();
        call.showConferenceDialog("1003");
        okAnd1003Answers();
        await("GROUP,", ",2,1002 / 1003");
        farSees(far2, "Speaking");
    }

    @Test
    public void forwardSettingSendsTheIncomingCallOn() throws Exception {
        AppCore.getInstance().setSetting("autoanswer_forward", "2");
        AppCore.getInstance().setSetting("callforwardonbusy", "1003");
        assertTrue(far2.makeCall(-1, "1001", 0));
        service.onReceiveNotifications(new ArrayList<>(Arrays.asList(await("STATUS,1,Ringing,1002,1001,2,"))));
        await("STATUS,1,Ringing,1002,1003");
        service.onReceiveNotifications(new ArrayList<>(Arrays.asList(await("STATUS,1,Finished,1002"))));
    }
}
