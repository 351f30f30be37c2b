package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.calllog.AppCore;
import app.tunnel.Engine;
import app.tunnel.WebPhoneApi;

/**
 * Chat, presence and BLF between accounts registered on Kamailio. One app plays them all: it switches
 * account and stack (PhoneService.currentAccount, sipStack) and gets the engine's lines as its
 * timer would hand them over.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends ServiceStackTest {
    @Before
    public void presenceOn() {
        AppCore.context = app;
        AppCore.getInstance().setSetting("enablepresence", "1");
        AppCore.getInstance().presenceSubscriptions.clear();
        AppCore.pendingApiCalls = "";
        AppCore.pendingApiParams = "";
        Engine.pendingCommand = "";
        PhoneService.chatActive = false;
        PhoneService.indexByName.clear();
    }

    /** The app is now the one of account user. */
    void use(String user, WebPhoneApi stack) {
        PhoneService.currentAccount = user;
        service.sipStack = stack;
    }

    /** The line reaches PhoneService. */
    void deliver(String line) {
        service.onReceiveNotifications(new ArrayList<>(Arrays.asList(line)));
    }

    /** What PhoneService's timer does with the queued API calls: they reach the engine as commands. */
    void runApiCalls() {
        String[] calls = AppCore.pendingApiCalls.split("#[_]#"), params = AppCore.pendingApiParams.split("#[_]#");
        AppCore.pendingApiCalls = "";
        AppCore.pendingApiParams = "";
        for (int i = 0; i < calls.length; i++) AppCore.callApi(calls[i], i < params.length ? params[i] : "");
        String commands = Engine.pendingCommand;
        Engine.pendingCommand = "";
        PhoneService.getEngine().runCommand(commands);
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    ActivityController<Chat> openChat(String peer) {
        Intent i = new Intent(app, Chat.class).putExtra("action", "chat").putExtra("tofrom", peer)
            .putExtra("tofromname", peer).putExtra("date", "").putExtra("message", "");
        return Robolectric.buildActivity(Chat.class, i).setup();
    }

    static String lastText(List<List<String>> rows) {
        return rows.get(rows.size() - 1).get(2);
    }

    @Test
    public void chatMessageArrivesAtTheOtherAccountAndTheReplyComesBack() throws Exception {
        WebPhoneApi a = farEnd("1001"), b = farEnd("1002");
        use("1001", a);
        ActivityController<Chat> chat = openChat("1002");
        chat.get().messageInput.setText("hello 1002");
        chat.get().sendButton.performClick();
        String received = await("CHAT,-1,1001,hello 1002");
        deliver(await("CHATREPORT,-1,1002,2,"));
        assertEquals("2", Chat.messages.get(Chat.messages.size() - 1).get(4));
        chat.pause().stop().destroy();
        assertEquals("hello 1002", lastText(AppCore.readList("chata___1001___1002.txt")));

        // 1002: stored in its chat with 1001 as unread, shown when that chat opens; it replies.
        use("1002", b);
        deliver(received);
        assertEquals("hello 1002", lastText(AppCore.readList("chata___1002___1001.txt")));
        assertEquals(1, PhoneService.indexByName.get("1001").intValue());
        chat = openChat("1001");
        assertEquals("hello 1002", lastText(Chat.messages));
        assertNull(PhoneService.indexByName.get("1001"));
        chat.get().messageInput.setText("hi 1001");
        chat.get().sendButton.performClick();
        chat.pause().stop().destroy();

        // 1001, its chat with 1002 open: the reply is shown there and kept in the file.
        use("1001", a);
        chat = openChat("1002");
        deliver(await("CHAT,-1,1002,hi 1001"));
        assertEquals("hi 1001", lastText(Chat.messages));
        assertEquals("hi 1001", chat.get().chatRows.get(chat.get().chatRows.size() - 1).get("text"));
        chat.pause();
        List<List<String>> file = AppCore.readList("chata___1001___1002.txt");
        assertEquals("hello 1002", file.get(file.size() - 2).get(2));
        assertEquals("hi 1001", lastText(file));
    }

    @Test
    public void chatNotificationsOfTheDefaultsOpenTheChatOfTheirOwnSender() throws Exception {
        WebPhoneApi a = farEnd("1001"), b = farEnd("1002"), c = farEnd("1003");
        use("1001", a);
        for (WebPhoneApi from : new WebPhoneApi[] {b, c}) {
            String user = from == b ? "1002" : "1003";
            from.engine.sendChat(-1, "1001", "", "hi from " + user, -1);
            deliver(await("CHAT,-1," + user + ",hi from " + user));
            Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(23784985);
            Intent open = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(user, open.getStringExtra("tofrom"));
            Robolectric.buildActivity(Chat.class, open).setup().pause().stop().destroy();
        }
    }

    @Test
    public void presenceChangeOfOneAccountIsShownInTheOthersContactDetails() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        WebPhoneApi b = farEnd("1002"), a = farEnd("1001");
        use("1001", a);
        AppCore.contacts.put("7", new ArrayList<>(Arrays.asList("Bob", "1002", "2", "0", "0", "0", "0", "", "", "", "", "0")));
        Intent i = new Intent(app, ContactDetails.class).putExtra("contact_id", "7").putExtra("name", "Bob")
            .putExtra("is_contact", "true").putExtra("number", "1002");
        ActivityController<ContactDetails> details = Robolectric.buildActivity(ContactDetails.class, i).setup();
        waitFor(() -> AppCore.pendingApiCalls.contains("API_AddUser"));
        runApiCalls();

        // 1002 sets its presence to Away
        use("1002", b);
        AppCore.getInstance().setSetting("presencestatus", "Away");
        AppCore.getInstance().publishPresence("test");
        runApiCalls();

        use("1001", a);
        deliver(await("PRESENCE,1002,open,Away"));
        service.onTimerCycle();
        TextView status = details.get().findViewById(sip.phone.app.R.id.profile_status);
        waitFor(() -> "away".equals(status.getText().toString()));
        assertEquals("2", ContactDetails.presenceCode("1002"));
        AppCore.contacts.remove("7");
    }

    /** The BLF line of 1002 in that state reaches PhoneService, whose timer redraws the open screen. */
    void blfShown(String state, TextView hint) throws InterruptedException {
        deliver(await("BLF,1002," + state));
        service.onTimerCycle();
        waitFor(() -> state.equals(hint.getText().toString()));
    }

    @Test
    public void blfTurnedOnInContactDetailsShowsTheContactsCall() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        AppCore.getInstance().setSetting("enableblf", "1");
        WebPhoneApi b = farEnd("1002"), c = farEnd("1003"), a = farEnd("1001");
        use("1001", a);
        AppCore.contacts.put("7", new ArrayList<>(Arrays.asList("Bob", "1002", "2", "0", "0", "0", "0", "", "", "", "", "0")));
        Intent i = new Intent(app, ContactDetails.class).putExtra("contact_id", "7").putExtra("name", "Bob")
            .putExtra("is_contact", "true").putExtra("number", "1002");
        ContactDetails details = Robolectric.buildActivity(ContactDetails.class, i).setup().get();
        waitFor(() -> AppCore.pendingApiCalls.contains("API_AddUser"));
        RoboMenu menu = new RoboMenu(app);
        details.onPrepareOptionsMenu(menu);
        assertEquals(app.getString(sip.phone.app.R.string.menu_enable_blf), menu.findItem(8).getTitle().toString());
        shadowOf(details).clickMenuItem(8);
        runApiCalls();

        // 1003 calls 1002, 1002 answers, 1003 hangs up: each state reaches the screen.
        TextView hint = details.findViewById(sip.phone.app.R.id.hint_blf);
        blfShown("terminated", hint);
        assertTrue(c.makeCall(-1, "1002", 0));
        blfShown("early", hint);
        assertTrue(b.acceptCall(-1));
        blfShown("confirmed", hint);
        assertTrue(c.hangup(-1, ""));
        blfShown("terminated", hint);
        AppCore.contacts.remove("7");
    }
}
