package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.Engine;
import app.tunnel.WebPhoneApi;

/**
 * The running PhoneService's stack (account 1001) against Kamailio, reached from outside: the
 * service's start command, a push message as the push server would deliver it, the dialer's
 * outgoing-call broadcast, the call screen of an outgoing call and the incoming-call
 * notification's Accept.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndDialerTest extends ServiceStackTest {
    WebPhoneApi caller;

    @Before
    public void savedAccount() {
        account("1001");
        AppCore.getInstance().setSetting("dtmfmode", "4");
        SettingsCache.refresh("test");
        PhoneService.chatVisible = true;
    }

    @After
    public void noPushCall() {
        PhoneService.chatVisible = false;
        PhoneService.pushCallTime = 0;
        PhoneService.pushCallNumber = "";
    }

    @Test
    public void startCommandStartsTheSipStackFromTheTimerAndRegisters() throws Exception {
        service = Robolectric.buildService(PhoneService.class, new Intent(app, PhoneService.class)).create().startCommand(0, 1).get();
        assertEquals(null, service.sipStack);
        long end = System.currentTimeMillis() + 10000;
        while (!PhoneService.isRegistered() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull(service.sipStack);
        assertTrue(PhoneService.isRegistered());
    }

    @Test
    public void callPushMakesTheServiceRegisterAndWaitForTheInvite() throws Exception {
        Bundle data = new Bundle();
        data.putString("ntype", "0");
        data.putString("nfrom", "1002");
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(data));
        await("STATUS,-1,Registered.,1001");
        assertEquals("1002", PhoneService.pushCallNumber);
        assertTrue(PhoneService.pushCallTime > 0);
    }

    /** The engine's line reaches PhoneService. */
    void deliver(String line) {
        service.onReceiveNotifications(new ArrayList<>(List.of(line)));
    }

    Notification status() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(6812697);
    }

    @Test
    public void registeringHandsThePushTokenToTheRegisterAndAlwaysShowsTheStatus() throws Exception {
        AppCore.getInstance().setSetting("displaynotification", "2");
        AppCore.getInstance().setSetting("enablepush", "1");
        SettingsCache.refresh("test");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-4711");
        Engine.fcmGateway = "https://127.0.0.1/push";
        AppCore.logLevel = 5;
        try {
            service.restartSipStack();
            deliver(await("STATUS,-1,Registered.,1001"));
            boolean carried = false;
            long end = System.currentTimeMillis() + 10000;
            while (!carried && System.currentTimeMillis() < end) {
                for (ShadowLog.LogItem l : ShadowLog.getLogs()) carried |= l.msg.contains("REGISTER sip:") && l.msg.contains("pn-prid=push-token-4711");
                Thread.sleep(50);
            }
            assertTrue(carried);
        } finally {
            AppCore.logLevel = 1;
            Engine.fcmGateway = "";
            Engine.fcmToken = "";
            Engine.fcmClientId = "";
            Engine.pushState = 0;
        }
        Intent open = shadowOf(status().contentIntent).getSavedIntent();
        assertEquals(TabAct.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void connectedCallShowsTheOngoingNotificationOfTheDefaults() throws Exception {
        caller = farEnd("1002");
        account("1001");
        service.restartSipStack();
        deliver(await("STATUS,-1,Registered.,1001"));
        assertEquals(null, status());

        assertTrue(service.sipStack.makeCall(-1, "1002", 0));
        deliver(await("STATUS,1,CallSetup,1002"));
        await("STATUS,1,Ringing,1001");
        assertTrue(caller.acceptCall(1));
        deliver(await("STATUS,1,Speaking,1002"));
        Intent open = shadowOf(status().contentIntent).getSavedIntent();
        assertEquals(Call.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void interceptedOutgoingNumberReachesTheCallScreenAsVoipCall() throws Exception {
        service.restartSipStack();
        await("STATUS,-1,Registered.,1001");
        AppCore.getInstance().setSetting("dialerintegration", "2");
        AppCore.getInstance().setSetting("usevoip", "7");
        SettingsCache.refresh("test");

        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "1002"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeCall.class.getName(), chooser.getComponent().getClassName());

        NativeCall nativeCall = Robolectric.buildActivity(NativeCall.class, chooser).setup().get();
        Intent call = shadowOf(nativeCall).getNextStartedActivity();
        assertEquals(Call.class.getName(), call.getComponent().getClassName());
        assertEquals("1002", call.getStringExtra("number"));
        assertEquals("outgoing", call.getStringExtra("type"));
    }

    @Test
    public void callScreenForAnOutgoingCallDialsTheNumber() throws Exception {
        caller = farEnd("1002");
        serviceRegistered();

        Intent call = new Intent(app, Call.class).putExtra("number", "1002").putExtra("type", "outgoing").putExtra("isvideocall", "false");
        Robolectric.buildActivity(Call.class, call).setup();
        await("STATUS,1,Ringing,1001,1002,2,");
    }

    @Test
    public void acceptOnTheIncomingCallNotificationAnswersTheCall() throws Exception {
        caller = farEnd("1002");
        serviceRegistered();
        assertTrue(caller.makeCall(-1, "1001", 0));
        await("STATUS,1,Ringing,1002,1001,2,");

        service.sendNotification("Incoming call from 1002", "1002");
        Notification incoming = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(590795);
        Intent accept = shadowOf(incoming.actions[0].actionIntent).getSavedIntent();
        assertEquals("accept_call", accept.getStringExtra("notification_action"));
        Robolectric.buildActivity(Call.class, accept).setup();
        await("STATUS,1,CallConnect,1001");
        await("STATUS,1,CallConnect,1002");
    }
}
