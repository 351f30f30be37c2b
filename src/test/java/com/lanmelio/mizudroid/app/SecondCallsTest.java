package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.calllog.AppCore;
import app.tunnel.WebPhoneApi;

/**
 * A second call of the running PhoneService's stack (account 1001) with two far-end stacks
 * (1002, 1003) on Kamailio: multiline hold and switch, conference with a typed number, and the
 * call divert setting.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondCallsTest extends ServiceStackTest {
    WebPhoneApi far2, far3;

    @Before
    public void registeredStacks() throws Exception {
        far2 = farEnd("1002");
        far3 = farEnd("1003");
        serviceRegistered();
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

    /** 1002 calls 1001 with the call divert setting at value; the service takes the call's Ringing line. */
    void divertedCall(String value) throws InterruptedException {
        AppCore.getInstance().setSetting("autoanswer_forward", value);
        assertTrue(far2.makeCall(-1, "1001", 0));
        service.onReceiveNotifications(new ArrayList<>(Arrays.asList(await("STATUS,1,Ringing,1002,1001,2,"))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The calls of every stack end; their event lines and the screens started are dropped. */
    void endCalls() throws InterruptedException {
        for (WebPhoneApi p : new WebPhoneApi[] {far2, far3, service.sipStack}) for (int line = 1; line < 4; line++) p.hangup(line);
        Thread.sleep(1500);
        events.clear();
        synchronized (AppCore.pendingMessages) {
            AppCore.pendingMessages.clear();
        }
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    @Test
    public void callDivertSettingAnswersForwardsTransfersIgnoresOrRejects() throws Exception {
        AppCore.getInstance().setSetting("callforwardonbusy", "1003");
        divertedCall("1"); // Answer: the call screen shows the call answered
        farSees(far2, "Speaking");
        assertEquals(Call.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        endCalls();

        divertedCall("2"); // Forward
        await("STATUS,1,Ringing,1002,1003");
        endCalls();

        divertedCall("5"); // Transfer: 1002 is referred to 1003
        await("STATUS,1,Ringing,1002,1003");
        endCalls();

        divertedCall("3"); // Ignore
        Thread.sleep(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        farSees(far2, "Ringing");
        endCalls();

        divertedCall("4"); // Reject
        await("Call Finished (486 Busy Here),1001");
    }
}
