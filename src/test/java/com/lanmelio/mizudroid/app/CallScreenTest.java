package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import app.calllog.AppCore;
import app.calllog.CallLogFragment;
import app.calllog.DialpadFragment;
import app.tunnel.AudioRouter;
import app.tunnel.KamailioServer;
import app.tunnel.PhoneApi;
import app.tunnel.WebPhoneApi;
import sip.phone.app.R;

/**
 * The call screen and the call state, from the launcher with account 1001 as AppStartTest starts
 * it; the far ends are other accounts of Kamailio driven by a second stack of the app, whose event
 * lines go to the test instead of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    final AppStartTest app = new AppStartTest();
    final List<WebPhoneApi> farEnds = new ArrayList<>();
    final List<String> farEvents = Collections.synchronizedList(new ArrayList<>());
    final List<String> ownEvents = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void startHosts() throws Exception {
        AppStartTest.startHosts();
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        AppStartTest.stopHosts();
    }

    @After
    public void stopAll() {
        for (WebPhoneApi p : farEnds) p.shutdown(false);
        for (WebPhoneApi p : farEnds) p.waitForEngine();
        app.stopApp();
    }

    /** A stack of account user; the app's own account settings are kept. */
    WebPhoneApi farEnd(String user) {
        AppCore core = AppCore.getInstance();
        String[] names = {"serveraddress_user", "sipusername", "password"}, values = {KamailioServer.HOST, user, "secret" + user};
        for (int i = 0; i < 3; i++) {
            String own = core.getSetting(names[i]);
            core.setSetting(names[i], values[i]);
            values[i] = own;
        }
        WebPhoneApi p = new WebPhoneApi(RuntimeEnvironment.getApplication(), null);
        farEnds.add(p);
        assertTrue(p.start());
        p.engine.lineManager.events = farEvents::add;
        for (int i = 0; i < 3; i++) core.setSetting(names[i], values[i]);
        return p;
    }

    /** The launcher with account 1001, registered; the app's own event lines are also kept. */
    TabAct launcher() throws Exception {
        AudioRouter.instance = null; // a new process: the audio router is made on first use
        assertTrue(app.run("1001", 30000, "Registered.").contains("Registered."));
        AppCore.getInstance().setSetting("closecall_timeout", "1");
        Consumer<String> toApp = PhoneService.instance.sipStack.engine.lineManager.events;
        PhoneService.instance.sipStack.engine.lineManager.events = line -> { ownEvents.add(line); toApp.accept(line); };
        return TabAct.instance;
    }

    /** The app runs (up to 15 s) until one of the lines has all the parts; the line. */
    String await(List<String> lines, String... parts) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            synchronized (lines) {
                for (String l : lines) if (Arrays.stream(parts).allMatch(l::contains)) return l;
            }
            run(1);
        }
        fail("no line with " + Arrays.toString(parts) + " in " + lines);
        return null;
    }

    /** The app runs for millis as the host runs it, staying on the screen it is on. */
    void run(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
            app.startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static int line(String event) {
        return Integer.parseInt(event.split(",")[1]);
    }

    /** The call screen the app started. */
    Call callScreen(Activity from) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i == null) i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(Call.class.getName())) return (Call) app.open(i);
            run(1);
        }
        fail("no call screen");
        return null;
    }

    /** The options menu that "more" opens, as the call screen prepares it. */
    static RoboMenu more(Call call) {
        call.moreButton.performClick();
        RoboMenu menu = new RoboMenu(call);
        call.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** "more", then the menu item; it is offered. */
    void choose(Call call, int item) throws Exception {
        MenuItem mi = more(call).findItem(item);
        assertNotNull("menu item " + item, mi);
        assertTrue(call.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mi));
        run(500);
    }

    static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /** From the dial pad to 1002, which answers (the call log file holds the rows saved); the connected call screen. */
    Call connectedOutgoingCall(List<List<String>> saved) throws Exception {
        WebPhoneApi far = farEnd("1002");
        TabAct tabs = launcher();
        AppCore.writeList(saved, AppCore.getInstance().getCallLogFileName());
        DialpadFragment.instance.numberField.setText("1002");
        DialpadFragment.instance.getView().findViewById(R.id.btn_dial).performClick();
        Call call = callScreen(tabs);
        assertTrue(far.acceptCall(line(await(farEvents, ",Ringing,1001,"))));
        assertTrue(app.run(call, 15000, "Speaking").contains("Speaking"));
        return call;
    }

    @Test
    public void wrongPasswordShowsTheRegisterFailureOnTheLauncher() throws Exception {
        List<String> screen = app.run("1001:wrong", 30000, "Register Failed");
        assertEquals("== TabAct ==", screen.get(0));
        assertTrue(screen.toString(), screen.contains("Register Failed"));
    }

    @Test
    public void outgoingCallIsHungUpWithoutNoAnswerClosesAndStaysInTheLog() throws Exception {
        Call call = connectedOutgoingCall(Arrays.asList(Arrays.asList("Bob", "5559876", "1000", "0", "00:42", "", "")));
        assertTrue(PhoneService.callConnected);
        run(2500);
        assertTrue(call.timeText.getText().toString(), call.timeText.getText().toString().matches(" ?0:0[1-9]"));

        call.hangupButton.performClick();
        assertTrue(await(ownEvents, ",Call Finished (").contains("(User Hung Up)"));
        run(5000);
        assertTrue(call.isFinishing());
        assertFalse(PhoneService.callConnected);

        TabAct.instance.tabHost.setCurrentTab(2);
        run(1000);
        assertEquals(2, CallLogFragment.instance.getListView().getAdapter().getCount());
        List<String> row = PhoneService.callLog.get(0);
        assertEquals("1002", row.get(1));
        assertTrue(row.get(4), row.get(4).matches("00:0[1-9]"));
        assertEquals(2, AppCore.readList(AppCore.getInstance().getCallLogFileName()).size());
    }

    @Test
    public void incomingCallHungUpByTheFarEndClosesTheScreen() throws Exception {
        WebPhoneApi far = farEnd("1002");
        TabAct tabs = launcher();
        assertTrue(far.makeCall(-1, "1001", 0));
        Call call = callScreen(tabs);
        await(ownEvents, ",Ringing,1002,");
        call.findViewById(R.id.accept).performClick();
        String connected = await(farEvents, ",CallConnect,");
        assertTrue(far.hangup(line(connected)));
        await(ownEvents, ",Call Finished (Remote hangup)");
        run(5000);
        assertTrue(call.isFinishing());
    }

    @Test
    public void incomingCallRingsTheChosenRingtoneUntilAcceptedOrTouchedAndNotWithPlayringNo() throws Exception {
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), tone), new ShadowMediaPlayer.MediaInfo(30000, 0));
        WebPhoneApi far = farEnd("1002");
        TabAct tabs = launcher();
        AppCore.getInstance().setSetting("ringtone", tone.toString()); // as the ringtone picker saves it
        PhoneApi api = PhoneService.instance.sipStack.engine;

        assertTrue(far.makeCall(-1, "1001", 0));
        Call call = callScreen(tabs);
        await(ownEvents, ",Ringing,1002,");
        run(500);
        assertTrue(api.ringPlayer.isPlaying() && api.ringPlayer.isLooping());
        call.findViewById(R.id.accept).performClick();
        String connected = await(farEvents, ",CallConnect,");
        run(500);
        assertNull(api.ringPlayer);
        assertTrue(far.hangup(line(connected)));
        run(5000);

        ownEvents.clear();
        assertTrue(far.makeCall(-1, "1001", 0));
        call = callScreen(tabs);
        await(ownEvents, ",Ringing,1002,");
        run(500);
        assertTrue(api.ringPlayer.isPlaying());
        call.onUserInteraction();
        more(call);
        run(500);
        assertNull(api.ringPlayer);
        assertTrue(far.hangup(-1));
        await(ownEvents, ",Call Finished (");

        AppCore.getInstance().setSetting("playring", "0");
        ownEvents.clear();
        assertTrue(far.makeCall(-1, "1001", 0));
        await(ownEvents, ",Ringing,1002,");
        run(500);
        assertNull(api.ringPlayer);
    }

    @Test
    public void connectedCallShowsWorkingFunctionButtonsAndTheMenuOffersRecordAndMultiline() throws Exception {
        Call call = connectedOutgoingCall(new ArrayList<>());
        // the most used first (the default usage): numpad, speaker, mute, hold, then "more"
        for (View b : new View[] {call.numpadButton, call.speakerLayout, call.muteLayout, call.holdLayout, call.moreButton}) {
            assertTrue(b.getParent() == call.callfunctionsLayout && b.isShown());
        }
        for (int item : new int[] {16, 17, 1, 4}) assertNotNull(more(call).findItem(item)); // record, multiline, transfer, hold

        call.muteLayout.performClick();
        assertFalse(PhoneService.instance.idleFlag);
        call.speakerLayout.performClick();
        assertTrue(PhoneService.instance.sipStack.getSession().isSpeakerOn());
        int level = AppCore.logLevel;
        AppCore.logLevel = 3;
        choose(call, 6); // Bluetooth, with no headset here
        AppCore.logLevel = level;
        assertTrue(ShadowLog.getLogsForTag("PhoneApp").stream().anyMatch(l -> l.msg.equals("WARNING,no bluetooth headset")));
        assertFalse(audio().isBluetoothScoOn());
        call.holdLayout.performClick();
        await(farEvents, ",Remote hold,1001");
    }

    @Test
    public void moreMenuStartsAConferenceWithATypedNumberAndSwitchesAHeadsetOnAndOff() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf(audio()).setIsBluetoothScoAvailableOffCall(true);
        Call call = connectedOutgoingCall(new ArrayList<>());
        WebPhoneApi third = farEnd("1003");

        choose(call, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.number_conference)).setText("1003");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(third.acceptCall(line(await(farEvents, ",Ringing,1001,1003"))));
        await(ownEvents, "GROUP,", ",2,1002 / 1003");

        choose(call, 6);
        assertTrue(audio().isBluetoothScoOn());
        choose(call, 6);
        assertFalse(audio().isBluetoothScoOn());
    }

    @Test
    public void secondCallRingingKeepsTheDurationOnOneClockAndItsEndLeavesTheScreenOpen() throws Exception {
        Call call = connectedOutgoingCall(new ArrayList<>());
        WebPhoneApi third = farEnd("1003");
        assertTrue(third.makeCall(-1, "1001", 0));
        await(ownEvents, ",Ringing,1003,");
        run(1500);
        assertTrue(call.timeText.getText().toString(), call.timeText.getText().toString().matches(" ?0:0\\d"));
        assertTrue(third.hangup(1));
        await(ownEvents, ",Call Finished (");
        run(5000);
        assertFalse(call.isFinishing());
    }
}
