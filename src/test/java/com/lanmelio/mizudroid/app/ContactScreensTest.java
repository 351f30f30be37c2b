package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.calllog.AppCore;
import app.calllog.CallLogFragment;
import app.calllog.ContactsFragment;
import app.calllog.SettingsCache;
import sip.phone.app.R;

/** The contact, chat inbox and call-log screens on the app's own data (no SIP server). */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {
    Application app;

    @Before
    public void savedAccount() {
        app = RuntimeEnvironment.getApplication();
        AppCore.context = app;
        AppCore.settingsMap = new HashMap<>();
        AppCore.contacts.clear();
        PhoneService.callLog = new ArrayList<>();
        PhoneService.lastPushMessage = "";
        PhoneService.chatActive = false;
        PhoneService.indexByName.clear();
        TabAct.isOtherApp = false;
        Settings.initializeSettings(app, false);
        AppCore.getInstance().setSetting("sipusername", "1001");
        AppCore.getInstance().setSetting("password", "secret");
        AppCore.getInstance().setSetting("usevoip", "7");
        SettingsCache.refresh("test");
        PhoneService.currentAccount = "1001";
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void noService() {
        PhoneService.instance = null;
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Intent started(android.app.Activity act, Class<?> screen) {
        Intent i;
        while ((i = shadowOf(act).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        return null;
    }

    TabAct tab(int index) {
        TabAct act = Robolectric.buildActivity(TabAct.class).setup().get();
        act.tabHost.setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return act;
    }

    @Test
    public void contactAddedIsListedOpenedInDetailsAndCalledFromThere() throws Exception {
        Intent add = new Intent(app, AddEditContact.class).putExtra("action", "add").putExtra("numbertoadd", "");
        AddEditContact editor = Robolectric.buildActivity(AddEditContact.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.contactname)).setText("Carol");
        ((EditText) editor.findViewById(R.id.phone_0)).setText("1003");
        editor.findViewById(R.id.contact_save).performClick();
        assertTrue(editor.isFinishing());
        assertTrue(PhoneService.contactsSavePending);

        TabAct act = tab(1);
        ListView list = ContactsFragment.instance.getListView();
        assertEquals("Carol", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
        list.performItemClick(null, 0, 0);
        Intent open = started(act, ContactDetails.class);
        assertNotNull(open);

        ContactDetails details = Robolectric.buildActivity(ContactDetails.class, open).setup().get();
        TextView number = details.findViewById(R.id.data_call);
        waitFor(() -> "1003".equals(number.getText().toString()));
        assertEquals("Carol", ((TextView) details.findViewById(R.id.name)).getText().toString());
        details.findViewById(R.id.layout_call).performClick();
        Intent call = started(details, Call.class);
        assertNotNull(call);
        assertEquals("1003", call.getStringExtra("number"));
    }

    @Test
    public void callLogEntryOpensInCallLogDetailsAndIsCalledBack() throws Exception {
        PhoneService.callLog.add(new ArrayList<>(Arrays.asList("Dave", "5550101", Long.toString(System.currentTimeMillis()), "2", "00:00", "", "")));
        TabAct act = tab(2);
        CallLogFragment.instance.getListView().performItemClick(null, 0, 0);
        Intent open = started(act, CallLogDetails.class);
        assertNotNull(open);

        CallLogDetails details = Robolectric.buildActivity(CallLogDetails.class, open).setup().get();
        assertEquals("Dave", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("5550101", ((TextView) details.findViewById(R.id.number)).getText().toString());
        assertEquals(app.getString(R.string.log_missed_call), ((TextView) details.findViewById(R.id.type)).getText().toString());
        details.findViewById(R.id.layout_call).performClick();
        Intent call = started(details, Call.class);
        assertNotNull(call);
        assertEquals("5550101", call.getStringExtra("number"));
    }

    @Test
    public void inboxListsBothPeersWithTheirUnreadCounts() throws Exception {
        PhoneService service = Robolectric.buildService(PhoneService.class).get();
        PhoneService.instance = service;
        service.onReceiveNotifications(new ArrayList<>(Arrays.asList("CHAT,-1,1002,first", "CHAT,-1,1002,second", "CHAT,-1,1003,hello")));

        ChatInboxList inbox = Robolectric.buildActivity(ChatInboxList.class).setup().get();
        waitFor(() -> inbox.getListAdapter() != null && inbox.getListAdapter().getCount() == 2);
        Map<String, String> unread = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            Map<?, ?> row = (Map<?, ?>) inbox.getListAdapter().getItem(i);
            unread.put((String) row.get("peer_number"), (String) row.get("new_msg_count"));
        }
        String label = app.getString(R.string.new_msg);
        assertEquals("(2 " + label + ")", unread.get("1002"));
        assertEquals("(1 " + label + ")", unread.get("1003"));

        int row1002 = ChatInboxList.inboxFileNames.indexOf("chata___1001___1002.txt");
        inbox.getListView().performItemClick(null, row1002, 0);
        Intent chat = started(inbox, Chat.class);
        assertEquals("chat", chat.getStringExtra("action"));
        assertEquals("1002", chat.getStringExtra("tofrom"));
        assertNull(PhoneService.indexByName.get("1002"));
    }

    @Test
    public void inboxReturnedToWhileReadingListsEachPeerOnceAndOpensThePeerOfEitherFileName() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        app.openFileOutput("chata___1001___1002.txt", 0).close();
        app.openFileOutput("chata___1003___1001.txt", 0).close();
        ActivityController<ChatInboxList> screen = Robolectric.buildActivity(ChatInboxList.class).setup();
        screen.pause().resume(); // back before the first read of the files has finished
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        ChatInboxList inbox = screen.get();
        assertEquals(2, inbox.getListAdapter().getCount());
        inbox.getListView().performItemClick(null, ChatInboxList.inboxFileNames.indexOf("chata___1003___1001.txt"), 0);
        assertEquals("1003", started(inbox, Chat.class).getStringExtra("tofrom"));
    }

    /** The device's contacts: data rows in one table, a raw contact's id being its contact's id. */
    public static class DeviceContacts extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id TEXT, raw_contact_id TEXT, mimetype TEXT, data1 TEXT, data2 TEXT)");
            return true;
        }

        String where(Uri uri, String selection) {
            List<String> path = uri.getPathSegments();
            String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
            if (path.contains("phones")) where += " AND mimetype='" + Phone.CONTENT_ITEM_TYPE + "'";
            return path.get(path.size() - 1).matches("\\d+") ? where + " AND _id=" + path.get(path.size() - 1) : where;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.getPathSegments().get(0).equals("raw_contacts")) return db.query("data", projection, where(uri, selection), args, null, null, order);
            MatrixCursor raw = new MatrixCursor(projection);
            raw.addRow(new Object[]{args[0]});
            return raw;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            String raw = uri.getPathSegments().get(0).equals("raw_contacts") ? uri.getPathSegments().get(1) : values.getAsString("raw_contact_id");
            values.put("raw_contact_id", raw);
            values.put("contact_id", raw);
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("data", values, where(uri, selection), args);
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return db.delete("data", where(uri, selection), args);
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        String rows(String contact, String mimetype) {
            try (Cursor c = db.query("data", new String[]{"data1"}, "contact_id=? AND mimetype=?", new String[]{contact, mimetype}, null, null, "data1")) {
                StringBuilder values = new StringBuilder();
                while (c.moveToNext()) values.append(values.length() > 0 ? "," : "").append(c.getString(0));
                return values.toString();
            }
        }
    }

    @Test
    public void deviceContactEditedKeepsItsNamesakeAndLosesTheRemovedNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContacts device = Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        for (String contact : new String[]{"1", "2"}) {
            ContentValues name = new ContentValues();
            name.put("raw_contact_id", contact);
            name.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
            name.put("data1", "Ann");
            device.insert(Uri.parse("content://com.android.contacts/data"), name);
            ContentValues phone = new ContentValues(name);
            phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            phone.put("data1", "55500" + contact);
            phone.put("data2", "2");
            device.insert(Uri.parse("content://com.android.contacts/data"), phone);
        }

        Intent edit = new Intent(app, AddEditContact.class).putExtra("action", "edit").putExtra("id", "1").putExtra("name", "Ann").putExtra("numbertoadd", "");
        AddEditContact editor = Robolectric.buildActivity(AddEditContact.class, edit).setup().get();
        assertEquals("555001", ((EditText) editor.findViewById(R.id.phone_0)).getText().toString());
        ((EditText) editor.findViewById(R.id.contactname)).setText("Anna");
        editor.findViewById(R.id.remove_nr_field_0).performClick();
        editor.findViewById(R.id.add_nr_field).performClick();
        ((EditText) editor.findViewById(R.id.phone_0)).setText("555009");
        editor.findViewById(R.id.contact_save).performClick();

        assertTrue(editor.isFinishing());
        assertEquals("Anna", device.rows("1", StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("555009", device.rows("1", Phone.CONTENT_ITEM_TYPE));
        assertEquals("Ann", device.rows("2", StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("555002", device.rows("2", Phone.CONTENT_ITEM_TYPE));
    }
}
