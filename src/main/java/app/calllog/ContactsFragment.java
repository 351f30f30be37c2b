package app.calllog;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.lanmelio.mizudroid.app.AddEditContact;
import com.lanmelio.mizudroid.app.Chat;
import com.lanmelio.mizudroid.app.ContactDetails;
import com.lanmelio.mizudroid.app.MyApplication;
import com.lanmelio.mizudroid.app.PhoneService;

import sip.phone.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The "contacts" tab of TabAct. It lists the app's own phonebook (AppCore.pendingContacts) when
 * AppCore.isSipMode() says so, else the Android contacts. A tap opens ContactDetails, or, while
 * PhoneService.lastPushMessage names a reason, lets the user pick one number of the contact for
 * that reason (PickNumberClickListener). A long press offers to delete the contact.
 */
public class ContactsFragment extends ListFragment {

    public static ContactsFragment instance = null;

    /**
     * One "Name[ID_]id" entry per listed contact (DirectShareService).
     */
    public static List<String> contactEntries = new ArrayList<String>();

    /**
     * Contact id to its first (mobile) number (ContactDetails).
     */
    public static Map<String, String> extraFields = new HashMap<String, String>();

    /**
     * The listed contacts as {id, name, numbers separated by ","}, in display order.
     */
    public final List<String[]> contacts = new ArrayList<String[]>();
    public final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

    public ContactDeleteTask loadTask = null;

    /**
     * Reloads the list in the background after a contact was deleted.
     */
    public class ContactDeleteTask extends AsyncTask<String, Void, List<String[]>> {
        public ContactsFragment fragment = null;

        @Override
        public List<String[]> doInBackground(String... params) {
            try {
                Thread.currentThread().setName("AsyncTask ContactDeleteTask");
                return loadContacts(MyApplication.appContext);
            } catch (Throwable e) {
                AppCore.getInstance().logException(2, "contactlist ContactDeleteTask doInBackground", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(List<String[]> result) {
            if (fragment != null && result != null) fragment.showContacts(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return inflater.inflate(R.layout.contacts_list, container, false);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactlist onCreateView", e);
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                if (position < 0 || position >= contacts.size()) return false;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.menu_delete_contact));
                builder.setMessage(contacts.get(position)[1] + "\n" + getResources().getString(R.string.delete_contact_alert));
                builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DeleteContactConfirmListener(ContactsFragment.this, contacts.get(position)[0]));
                builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DeleteContactCancelListener(ContactsFragment.this));
                builder.create().show();
                return true;
            }
        });
    }

    /**
     * Marks the contact list visible and reloads it, so contacts added meanwhile appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        PhoneService.contactDetailsVisible = true;
        reloadContacts();
    }

    @Override
    public void onPause() {
        super.onPause();
        PhoneService.contactDetailsVisible = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) loadTask.fragment = null;
        if (instance == this) instance = null;
        PhoneService.contactDetailsVisible = false;
    }

    public void reloadContacts() {
        try {
            if (getActivity() == null) return;
            showContacts(loadContacts(getActivity()));
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactlist ReloadContacts", e);
        }
    }

    /**
     * Reads the contacts from the source the settings choose, then applies the filtercontacts
     * (1: only contacts with a number) and sortcontacts (0: first name, 1: last name) settings.
     */
    public static List<String[]> loadContacts(Context ctx) {
        List<String[]> list = new ArrayList<String[]>();
        if (AppCore.getInstance().useOwnContacts()) {
            if (AppCore.contacts != null) {
                for (Map.Entry<String, List<String>> entry : AppCore.contacts.entrySet()) {
                    List<String> c = entry.getValue();
                    if (c == null || c.size() < 2) continue;
                    list.add(new String[]{entry.getKey(), c.get(0) == null ? "" : c.get(0), c.get(1) == null ? "" : c.get(1)});
                }
            }
        } else {
            list.addAll(readDeviceContacts(ctx));
        }

        if (AppCore.getInstance().getIntSetting("filtercontacts", 0, false) == 1) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i)[2].length() < 1) list.remove(i);
            }
        }

        final boolean byLastName = AppCore.getInstance().getIntSetting("sortcontacts", 0, false) == 1;
        Collections.sort(list, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                String na = a[1].trim();
                String nb = b[1].trim();
                if (byLastName) {
                    na = na.substring(na.lastIndexOf(' ') + 1) + " " + na;
                    nb = nb.substring(nb.lastIndexOf(' ') + 1) + " " + nb;
                }
                return na.compareToIgnoreCase(nb);
            }
        });
        return list;
    }

    /**
     * The Android contacts as {id, name, numbers}.
     */
    public static List<String[]> readDeviceContacts(Context ctx) {
        Map<String, String[]> byId = new LinkedHashMap<String, String[]>();
        ContentResolver cr = ctx.getContentResolver();
        Cursor cur = null;
        try {
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            while (cur != null && cur.moveToNext()) {
                String id = cur.getString(0);
                String name = cur.getString(1);
                byId.put(id, new String[]{id, name == null ? "" : name, ""});
            }
            if (cur != null) cur.close();

            cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            while (cur != null && cur.moveToNext()) {
                String[] c = byId.get(cur.getString(0));
                String number = cur.getString(1);
                if (c == null || number == null || number.trim().length() < 1) continue;
                c[2] = c[2].length() > 0 ? c[2] + "," + number.trim() : number.trim();
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactlist ReadDeviceContacts", e);
        } finally {
            if (cur != null) cur.close();
        }
        return new ArrayList<String[]>(byId.values());
    }

    /**
     * Shows the given contacts and refreshes contactEntries and extraFields from them.
     */
    public void showContacts(List<String[]> list) {
        try {
            if (getActivity() == null) return;
            contacts.clear();
            contacts.addAll(list);
            rows.clear();
            List<String> entries = new ArrayList<String>();
            for (int i = 0; i < contacts.size(); i++) {
                String[] c = contacts.get(i);
                String first = c[2].indexOf(",") >= 0 ? c[2].substring(0, c[2].indexOf(",")) : c[2];
                HashMap<String, Object> row = new HashMap<String, Object>();
                row.put("name", c[1].length() > 0 ? c[1] : first);
                row.put("number", first);
                rows.add(row);
                entries.add(c[1] + "[ID_]" + c[0]);
                extraFields.put(c[0], first);
            }
            contactEntries = entries;
            setListAdapter(new SimpleAdapter(getActivity(), rows, R.layout.contacts_row,
                    new String[]{"name", "number"}, new int[]{R.id.name, R.id.number}));
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactlist ShowContacts", e);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            if (position < 0 || position >= contacts.size()) return;
            String[] c = contacts.get(position);
            String[] numbers = c[2].length() > 0 ? c[2].split(",") : new String[0];
            AppCore.getInstance().log(4, "EVENT, contactlist onListItemClick: " + c[1]);

            if (PhoneService.lastPushMessage != null && PhoneService.lastPushMessage.length() > 0 && numbers.length > 0) {
                // a number is picked for a reason (chat, transfer, conference ...)
                PickNumberClickListener listener = new PickNumberClickListener(this, numbers, c[1]);
                if (numbers.length == 1) {
                    listener.onClick(null, 0);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(c[1]);
                builder.setItems(numbers, listener);
                builder.create().show();
                return;
            }

            Intent i = new Intent(getActivity(), ContactDetails.class);
            i.putExtra("contact_id", c[0]);
            i.putExtra("id", c[0]);
            i.putExtra("name", c[1]);
            i.putExtra("is_contact", "true");
            i.putExtra("number", numbers.length > 0 ? numbers[0] : "");
            startActivity(i);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactlist onListItemClick", e);
        }
    }

    public void addContact() {
        try {
            Intent i = new Intent(getActivity(), AddEditContact.class);
            i.putExtra("action", "add");
            i.putExtra("numbertoadd", "");
            startActivity(i);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactlist AddContact", e);
        }
    }

    /**
     * With the app's own phonebook, adds the Android contacts it does not hold yet (by name) to
     * it, then reloads the list.
     */
    public void syncContacts() {
        try {
            AppCore.getInstance().log(3, "EVENT, contactlist SyncContacts");
            if (AppCore.getInstance().useOwnContacts() && AppCore.contacts != null && getActivity() != null) {
                List<String> names = new ArrayList<String>();
                long max = 0;
                for (Map.Entry<String, List<String>> entry : AppCore.contacts.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().size() > 0) names.add(entry.getValue().get(0));
                    max = Math.max(max, AppCore.parseLong(entry.getKey(), -1));
                }
                List<String[]> device = readDeviceContacts(getActivity());
                for (int i = 0; i < device.size(); i++) {
                    String[] c = device.get(i);
                    if (c[2].length() < 1 || names.contains(c[1])) continue;
                    // the same layout as AddEditContact writes: name, numbers, types, then the flags
                    ArrayList<String> one = new ArrayList<String>();
                    one.add(c[1]);
                    one.add(c[2]);
                    one.add(c[2].replaceAll("[^,]+", "2"));
                    for (int j = 3; j <= 6; j++) one.add("0");
                    for (int j = 7; j <= 10; j++) one.add("");
                    one.add("0");
                    AppCore.contacts.put(Long.toString(++max), one);
                    names.add(c[1]);
                    // PhoneService's timer hands the save to the WorkerThread
                    PhoneService.contactsSavePending = true;
                }
            }
            reloadContacts();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactlist SyncContacts", e);
        }
    }

    public void sortContacts() {
        choiceDialog(R.string.menu_sort_contacts, "sortcontacts", new String[]{getResources().getString(R.string.first_name), getResources().getString(R.string.last_name)});
    }

    public void filterContacts() {
        choiceDialog(R.string.menu_filter_contacts, "filtercontacts", new String[]{getResources().getString(R.string.call_log_all), getResources().getString(R.string.phone_number)});
    }

    /**
     * Lets the user choose the value of an integer setting from items and reloads the list.
     */
    public void choiceDialog(int title, final String setting, String[] items) {
        try {
            int selected = AppCore.getInstance().getIntSetting(setting, 0, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(title));
            builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    AppCore.getInstance().setSetting(setting, Integer.toString(item));
                    reloadContacts();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactlist " + setting, e);
        }
    }

    /**
     * Opens the Chat screen with number for a messaging reason (chat, sms, apisms, nativesms,
     * voipsms, voipchat); "chatsms" leaves the message type to the dialpad's openChat.
     */
    public void openMessaging(String reason, String name, String number) {
        try {
            AppCore.getInstance().log(4, "EVENT, contactlist OpenMessaging " + reason + " with: " + number);
            if (reason == null || reason.equals("chatsms")) {
                if (DialpadFragment.instance != null) DialpadFragment.instance.openChat(number, name);
                return;
            }
            Intent i = new Intent(getActivity(), Chat.class);
            i.putExtra("action", reason);
            i.putExtra("tofrom", number);
            i.putExtra("tofromname", name);
            i.putExtra("message", "");
            startActivity(i);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactlist OpenMessaging", e);
        }
    }

    public void showToast(String text) {
        try {
            Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactlist ShowToast", e);
        }
    }
}
