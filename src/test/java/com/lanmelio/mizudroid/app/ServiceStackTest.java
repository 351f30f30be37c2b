package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.KamailioServer;
import app.tunnel.StackTest;
import app.tunnel.WebPhoneApi;

/**
 * The shared harness of the tests that reach a PhoneService from outside: Kamailio with the test
 * users, the service with the default settings, far-end stacks of other accounts, and the event
 * lines the stacks queue.
 */
public abstract class ServiceStackTest {
    static final KamailioServer server = new KamailioServer();
    final List<String> events = new ArrayList<>();
    final List<WebPhoneApi> farEnds = new ArrayList<>();
    Application app;
    PhoneService service;

    @BeforeClass
    public static void startServer() throws Exception {
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void defaultSettingsAndService() {
        app = RuntimeEnvironment.getApplication();
        AppCore.settingsMap = new HashMap<>();
        Settings.initializeSettings(app, false);
        synchronized (AppCore.pendingMessages) {
            AppCore.pendingMessages.clear();
        }
        service = Robolectric.buildService(PhoneService.class).get();
        PhoneService.instance = service;
        PhoneService.callSessionActive = false;
        AppCore.getInstance().setFlag(false);
    }

    @After
    public void stopStacks() {
        if (service.sipStack != null && !farEnds.contains(service.sipStack)) farEnds.add(service.sipStack);
        for (WebPhoneApi p : farEnds) p.shutdown(false);
        for (WebPhoneApi p : farEnds) p.waitForEngine();
        PhoneService.instance = null;
        PhoneService.callSessionActive = false;
    }

    void account(String user) {
        AppCore core = AppCore.getInstance();
        core.setSetting("serveraddress_user", KamailioServer.HOST);
        core.setSetting("sipusername", user);
        core.setSetting("password", "secret" + user);
        SettingsCache.refresh("test");
    }

    /** A registered stack of the account user, outside the service. */
    WebPhoneApi farEnd(String user) throws InterruptedException {
        account(user);
        WebPhoneApi p = new WebPhoneApi(app, null);
        farEnds.add(p);
        assertTrue(p.start());
        await("STATUS,-1,Registered.," + user);
        return p;
    }

    /** The service's own stack, registered as 1001. */
    void serviceRegistered() throws InterruptedException {
        account("1001");
        service.restartSipStack();
        await("STATUS,-1,Registered.,1001");
    }

    /** Waits up to 10 s for a queued event line containing all the parts; returns it. */
    String await(String... parts) throws InterruptedException {
        return StackTest.awaitEvent(events, parts);
    }
}
