package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.chooser.ChooserTarget;

import org.junit.After;
import org.junit.Before;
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
import app.calllog.ContactsFragment;
import app.calllog.SettingsCache;

/** Boot, restart, the dialer's re-dial, the missed-call notification and the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    Application app;

    @Before
    public void savedAccount() {
        app = RuntimeEnvironment.getApplication();
        AppCore.settingsMap = new HashMap<>();
        Settings.initializeSettings(app, false);
        AppCore.getInstance().setSetting("sipusername", "1001");
        AppCore.getInstance().setSetting("password", "secret1001");
        AppCore.getInstance().setSetting("runservice", "1");
        AppCore.getInstance().setFlag(false);
        PhoneService.callLog = new ArrayList<>();
    }

    @After
    public void nativeFlagOff() {
        AppCore.getInstance().setFlag(false);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedService() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** The settings are saved and the store is empty, as after a reboot. */
    private void reboot() {
        AppCore.saveSettings(AppCore.getInstance().getSettingsFile());
        AppCore.settingsMap = new HashMap<>();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    @Test
    public void bootWithSavedCredentialsStartsThePhoneService() {
        AppCore.getInstance().setSetting("startwithos", "true");
        reboot();
        assertEquals(PhoneService.class.getName(), startedService());
    }

    @Test
    public void bootWithoutPasswordStartsNothing() {
        AppCore.getInstance().setSetting("startwithos", "true");
        AppCore.getInstance().setSetting("password", "");
        reboot();
        assertNull(startedService());
    }

    @Test
    public void restartBroadcastOfTheStoppedServiceStartsItAgain() {
        app.sendBroadcast(new Intent("com.background.alwaysrun.RestartPhoneService").setClass(app, RestartPhoneService.class));
        idle();
        assertEquals(PhoneService.class.getName(), startedService());
    }

    @Test
    public void dozeKeepAliveBroadcastStartsTheService() {
        app.sendBroadcast(new Intent("com.background.alwaysrun.KeepBackgroundServiceReceiver").setClass(app, KeepBackgroundServiceReceiver.class));
        idle();
        assertEquals(PhoneService.class.getName(), startedService());
    }

    @Test
    public void nativeRedialOfAnInterceptedNumberIsLetThrough() {
        AppCore.getInstance().setSetting("dialerintegration", "0");
        Intent dial = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234");
        app.sendOrderedBroadcast(dial, null);
        idle();
        Intent redial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, redial.getAction());
        assertEquals("tel:5551234", redial.getDataString());
        // the re-dial comes back as a new outgoing call: it must not be caught again
        app.sendOrderedBroadcast(new Intent(dial), null);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missedCallNotificationOfTheDefaultsOpensTheCallLogTab() {
        AppCore.getInstance().setSetting("storecallhistory", "0");
        SettingsCache.refresh("test");
        PhoneService service = Robolectric.buildService(PhoneService.class).get();
        service.addToCallLog("5551234", "2", "", 0, -1);

        Notification missed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(78230426);
        assertNotNull(missed);
        Intent open = shadowOf(missed.contentIntent).getSavedIntent();
        TabAct tabs = Robolectric.buildActivity(TabAct.class, open).setup().get();
        idle();
        assertEquals("callog", tabs.tabHost.getCurrentTabTag());
    }

    @Test
    public void shareTargetCallsThatContact() {
        ContactsFragment.contactEntries = new ArrayList<>(Arrays.asList("Alice Example[ID_]7"));
        ContactsFragment.extraFields.put("7", "5551234");
        DirectShareService share = Robolectric.buildService(DirectShareService.class).create().get();
        List<ChooserTarget> targets = share.onGetChooserTargets(new ComponentName(app, TabAct.class), new IntentFilter(Intent.ACTION_SEND));
        assertEquals(1, targets.size());
        ChooserTarget alice = targets.get(0);

        // the share sheet starts the target's activity with the shared text and the target's extras
        Intent chosen = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you")
                .setComponent(alice.getComponentName()).putExtras(alice.getIntentExtras());
        TabAct tabs = Robolectric.buildActivity(TabAct.class, chosen).setup().get();
        idle();
        Intent call = null;
        for (Intent i; (i = shadowOf(tabs).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(Call.class.getName())) call = i;
        assertNotNull(call);
        assertEquals("5551234", call.getStringExtra("number"));
        assertEquals("outgoing", call.getStringExtra("type"));
    }
}
