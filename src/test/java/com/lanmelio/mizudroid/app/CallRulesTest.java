package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import app.calllog.AppCore;
import app.tunnel.WebPhoneApi;

/**
 * The stored call filters, number rewrite rules and blocked contacts at work: the running
 * PhoneService's stack (account 1001) and a far-end stack (1002) on Kamailio.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest extends ServiceStackTest {
    WebPhoneApi far;

    @Before
    public void registeredStacks() throws Exception {
        PhoneService.chatVisible = true;
        PhoneService.indexByName.clear();
        far = farEnd("1002");
        serviceRegistered();
    }

    @After
    public void forgetTheContact() {
        PhoneService.chatVisible = false;
        AppCore.contacts.remove("7");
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
