package app.calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.lanmelio.mizudroid.app.Call;
import com.lanmelio.mizudroid.app.Chat;
import com.lanmelio.mizudroid.app.ChatInboxList;
import com.lanmelio.mizudroid.app.PhoneService;
import com.lanmelio.mizudroid.app.TabAct;

import sip.phone.app.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The "phone" tab of TabAct: the number field, the dial keys and the recent calls. Other screens
 * reach it through instance to fill the number field, to place a call from it or to use the
 * provider services (P2P, callback, access numbers) for a number.
 */
public class DialpadFragment extends ListFragment {

    public static DialpadFragment instance = null;

    public EditText numberField = null;

    /**
     * The recent calls as shown, newest first. Each entry starts with name, number, call time and
     * type, as in PhoneService.recentContacts and PhoneService.callLog.
     */
    public final List<List<String>> recents = new ArrayList<List<String>>();
    public final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

    public static final int MAX_RECENTS = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View v = inflater.inflate(R.layout.dialpad, container, false);
            numberField = (EditText) v.findViewById(R.id.dialpad_number);

            // The keys append their character to the number field.
            int[] keys = new int[]{R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9, R.id.btnast, R.id.btndiez};
            final String chars = "0123456789*#";
            for (int i = 0; i < keys.length; i++) {
                View key = v.findViewById(keys[i]);
                if (key == null) continue;
                final String c = chars.substring(i, i + 1);
                key.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        numberField.append(c);
                    }
                });
            }

            View dial = v.findViewById(R.id.btn_dial);
            if (dial != null) dial.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startCall(false);
                }
            });

            // Backspace deletes the last character; a long press clears the field.
            View backspace = v.findViewById(R.id.btn_backspace);
            if (backspace != null) {
                backspace.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        int len = numberField.length();
                        if (len > 0) numberField.getText().delete(len - 1, len);
                    }
                });
                backspace.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        numberField.setText("");
                        return true;
                    }
                });
            }
            return v;
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone onCreateView", e);
        }
        return null;
    }

    /**
     * Marks the dialpad visible, takes the number that ContactDetails or CallLogDetails left in
     * TabAct.cachedTitle and shows the recent calls.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            instance = this;
            PhoneService.proximityActive = true;
            if (TabAct.cachedTitle != null && TabAct.cachedTitle.length() > 0) {
                putReceivedPhoneNumber(TabAct.cachedTitle, false);
                TabAct.cachedTitle = "";
            }
            refreshRecents();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone onResume", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PhoneService.proximityActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
        PhoneService.proximityActive = false;
    }

    public String getNumber() {
        if (numberField == null) return "";
        return numberField.getText().toString().trim();
    }

    /**
     * Puts a number into the number field and shows the phone tab; with call true it is dialled
     * at once.
     */
    public void putReceivedPhoneNumber(String number, boolean call) {
        try {
            if (number == null || numberField == null) return;
            AppCore.getInstance().log(4, "EVENT, phone PutReceivedPhoneNumber: " + number);
            numberField.setText(number.trim());
            numberField.setSelection(numberField.length());
            if (TabAct.instance != null && TabAct.instance.tabHost != null) TabAct.instance.tabHost.setCurrentTab(0);
            if (call) startCall(false);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone PutReceivedPhoneNumber", e);
        }
    }

    /**
     * Calls the number of the number field: the Call screen places it as an outgoing call, unless
     * the usevoip setting (0) sends it to the device dialer. videocall asks TabAct for a video call.
     */
    public void startCall(boolean videocall) {
        try {
            String number = getNumber();
            AppCore.getInstance().log(3, "EVENT, phone StartCall: " + number);
            if (number.length() < 1) {
                showToast(getResources().getString(R.string.err_msg_15));
                return;
            }
            if (videocall) {
                if (TabAct.instance != null) TabAct.instance.startVideoCall(number);
                return;
            }
            if (SettingsCache.useVoip <= 0) {
                AppCore.getInstance().dialNative(number, getActivity());
                return;
            }
            Intent i = new Intent(getActivity(), Call.class);
            i.putExtra("number", number);
            i.putExtra("type", "outgoing");
            i.putExtra("isvideocall", "false");
            startActivity(i);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone StartCall", e);
        }
    }

    /**
     * Opens a conversation with number (the number field when empty) in the Chat screen, with the
     * message type of the textmessaging setting.
     */
    public void openChat(String number, String name) {
        try {
            if (number == null || number.trim().length() < 1) number = getNumber();
            if (name == null) name = "";
            String action = "voipchat";
            if (SettingsCache.textMessaging == 3) action = "apisms";
            else if (SettingsCache.textMessaging == 4) action = "nativesms";
            else if (SettingsCache.textMessaging == 5) action = "voipsms";
            AppCore.getInstance().log(4, "EVENT, phone OpenChat " + action + " with: " + number);

            Intent i = new Intent(getActivity(), Chat.class);
            i.putExtra("action", action);
            i.putExtra("tofrom", number.trim());
            i.putExtra("tofromname", name);
            i.putExtra("message", "");
            startActivity(i);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone OpenChat", e);
        }
    }

    /**
     * Phone-to-phone call: the provider's p2p page (p2p_uri) connects the user's phone with number.
     */
    public void dialP2p(String number) {
        try {
            providerCallDialog(SettingsCache.p2pUri, number, getResources().getString(R.string.menu_p2p), getActivity());
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone P2P", e);
        }
    }

    /**
     * Callback: the provider's callback page (callback_uri) calls the user's phone and connects it
     * with number. Without a page, a native call to the callback access number asks for the callback.
     */
    public void dialCallback(String number, Activity activity) {
        try {
            if (SettingsCache.callbackUri == null || SettingsCache.callbackUri.length() <= 4) {
                String access = AppCore.getInstance().getSetting("callback_accessnumber", false);
                if (access != null && access.trim().length() > 0)
                    AppCore.getInstance().dialNative(access.trim(), activity);
                else
                    AppCore.getInstance().log(2, "ERROR, phone Callback: no callback uri or access number");
                return;
            }
            providerCallDialog(SettingsCache.callbackUri, number, getResources().getString(R.string.menu_callback), activity);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone Callback", e);
        }
    }

    /**
     * Asks for the user's own phone number (kept in last_callback_nr) and requests the provider
     * page uri, in which [USERNAME] and [PASSWORD] stand for the account, [PHONE] for the user's
     * phone and [NUMBER] for the number to call. The first line of the answer is shown.
     */
    public void providerCallDialog(final String uri, String number, String title, final Activity activity) {
        try {
            if (uri == null || uri.length() <= 4 || activity == null) return;
            if (number == null || number.trim().length() < 1) number = getNumber();
            final String destination = number.trim();

            final EditText phoneInput = new EditText(activity);
            phoneInput.setText(AppCore.getInstance().getSetting("last_callback_nr", false));

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title + (destination.length() > 0 ? ": " + destination : ""));
            builder.setMessage(getResources().getString(R.string.phone_number));
            builder.setView(phoneInput);
            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    final String phone = phoneInput.getText().toString().trim();
                    AppCore.getInstance().setSetting("last_callback_nr", phone);
                    final String url = uri.replace("[USERNAME]", URLEncoder.encode(AppCore.getInstance().getSetting("sipusername", false)))
                            .replace("[PASSWORD]", URLEncoder.encode(AppCore.getInstance().getSetting("password", false)))
                            .replace("[PHONE]", URLEncoder.encode(phone))
                            .replace("[NUMBER]", URLEncoder.encode(destination));
                    new Thread() {
                        public void run() {
                            String answer = "";
                            HttpURLConnection conn = null;
                            BufferedReader reader = null;
                            try {
                                conn = (HttpURLConnection) new URL(url).openConnection();
                                conn.setConnectTimeout(15000);
                                conn.setReadTimeout(15000);
                                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                answer = reader.readLine();
                            } catch (Throwable e) {
                                AppCore.getInstance().logException(2, "phone ProviderCall request", e);
                                answer = e.getMessage();
                            } finally {
                                try {
                                    if (reader != null) reader.close();
                                } catch (Throwable e) {
                                }
                                if (conn != null) conn.disconnect();
                            }
                            final String text = answer == null ? "" : answer.trim();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (text.length() > 0) showToast(text);
                                }
                            });
                        }
                    }.start();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone ProviderCallDialog", e);
        }
    }

    /**
     * Dials the number of the number field natively through an access number (call_access_list
     * and accessnumber settings); with several access numbers the user picks one.
     */
    public void showAccessNumbers() {
        try {
            final List<String> numbers = new ArrayList<String>();
            String all = SettingsCache.callAccessList + "," + SettingsCache.accessNumber;
            String[] parts = all.split("[,;]");
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i].trim();
                if (p.length() > 0 && !numbers.contains(p)) numbers.add(p);
            }
            if (numbers.size() < 1) {
                AppCore.getInstance().log(2, "ERROR, phone CallAccess: no access number");
                return;
            }
            if (numbers.size() == 1) {
                dialAccessNumber(numbers.get(0));
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.menu_callaccess));
            builder.setItems(numbers.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialAccessNumber(numbers.get(item));
                }
            });
            builder.create().show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone CallAccess", e);
        }
    }

    public void dialAccessNumber(String access) {
        String number = getNumber();
        AppCore.getInstance().dialNative(number.length() > 0 ? access + "[#]" + number : access, getActivity());
    }

    public void openRecharge() {
        try {
            AppCore.getInstance().openUrl(getActivity(), SettingsCache.rechargeUri);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone Recharge", e);
        }
    }

    public void unregister() {
        try {
            AppCore.getInstance().log(3, "EVENT, phone Unregister");
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
                PhoneService.instance.sipStack.unregister();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone Unregister", e);
        }
    }

    /**
     * The ways to reach the number of the number field: call, video call, chat and the provider
     * services that are set up (P2P, callback, access numbers), in a list to pick from.
     */
    public void showDialpadMenu() {
        try {
            if (getActivity() == null) return;
            final List<Integer> ids = new ArrayList<Integer>();
            ids.add(R.string.menu_call);
            if (AppCore.getInstance().isVideoEnabled()) ids.add(R.string.menu_videocall);
            ids.add(R.string.menu_chat);
            if (SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 4) ids.add(R.string.menu_p2p);
            if ((SettingsCache.callbackUri != null && SettingsCache.callbackUri.length() > 4) || AppCore.getInstance().getSetting("callback_accessnumber", false).length() > 0)
                ids.add(R.string.menu_callback);
            if ((SettingsCache.accessNumber + SettingsCache.callAccessList).trim().length() > 0) ids.add(R.string.menu_callaccess);
            String[] items = new String[ids.size()];
            for (int i = 0; i < items.length; i++) items[i] = getResources().getString(ids.get(i));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getNumber().length() > 0 ? getNumber() : getResources().getString(R.string.phone_number));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    int id = ids.get(item);
                    if (id == R.string.menu_call) startCall(false);
                    else if (id == R.string.menu_videocall) startCall(true);
                    else if (id == R.string.menu_chat) openChat("", "");
                    else if (id == R.string.menu_p2p) dialP2p("");
                    else if (id == R.string.menu_callback) dialCallback("", getActivity());
                    else if (id == R.string.menu_callaccess) showAccessNumbers();
                }
            });
            builder.create().show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone DialpadMenu", e);
        }
    }

    /**
     * Calls the voicemail number of the voicemail setting.
     */
    public void callVoicemail() {
        String number = AppCore.getInstance().getSetting("voicemail", false);
        if (number == null || number.trim().length() < 1) {
            AppCore.getInstance().log(2, "ERROR, phone Voicemail: no voicemail number");
            return;
        }
        putReceivedPhoneNumber(number, true);
    }

    /**
     * Runs once the contacts and audio permissions are granted: the contacts and recent calls can
     * now be read.
     */
    public void onPermissionsGranted() {
        try {
            AppCore.getInstance().log(4, "EVENT, phone permissions granted");
            if (ContactsFragment.instance != null) ContactsFragment.instance.reloadContacts();
            refreshRecents();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone PermissionsGranted", e);
        }
    }

    /**
     * Shows the conversations kept in PhoneService.chatHistory, then goes on as onPermissionsGranted.
     */
    public void restoreChats() {
        try {
            if (PhoneService.chatHistory != null) PhoneService.chatHistory.clear();
            startActivity(new Intent(getActivity(), ChatInboxList.class));
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone RestoreChats", e);
        }
        onPermissionsGranted();
    }

    /**
     * A recent call tapped: its number goes into the number field.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position >= 0 && position < recents.size())
            putReceivedPhoneNumber(recents.get(position).get(1), false);
    }

    /**
     * The redial button of a recent call (TabAct.RecentMenuClickHandle); position -1 takes the row
     * of the button.
     */
    public void onRecentMenuClick(View v, int position) {
        try {
            if (position < 0) position = getListView().getPositionForView(v);
            if (position < 0 || position >= recents.size()) return;
            putReceivedPhoneNumber(recents.get(position).get(1), true);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone RecentMenuClick", e);
        }
    }

    /**
     * Rebuilds the recent calls from PhoneService.recentContacts, or from the call log while that
     * is empty: one row per number, newest first. The recentcontacts setting 0 hides them.
     */
    public void refreshRecents() {
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        refreshRecents();
                    }
                });
                return;
            }
            if (getActivity() == null || getView() == null) return;

            recents.clear();
            rows.clear();
            List<List<String>> source = PhoneService.recentContacts;
            if (source == null || source.size() < 1) source = PhoneService.callLog;
            List<String> numbers = new ArrayList<String>();
            if (AppCore.getInstance().getIntSetting("recentcontacts", -1, false) != 0 && source != null) {
                for (int i = 0; i < source.size() && recents.size() < MAX_RECENTS; i++) {
                    List<String> entry = source.get(i);
                    if (entry == null || entry.size() < 4 || entry.get(1) == null || entry.get(1).length() < 1) continue;
                    if (numbers.contains(entry.get(1))) continue;
                    numbers.add(entry.get(1));
                    recents.add(entry);

                    String name = entry.get(0) != null && entry.get(0).length() > 0 ? entry.get(0) : entry.get(1);
                    String type = entry.get(3) != null ? entry.get(3) : "";
                    HashMap<String, Object> row = new HashMap<String, Object>();
                    row.put("call_type", type.equals("0") ? R.drawable.icon_call_outgoing : (type.equals("1") ? R.drawable.icon_call_incoming : R.drawable.icon_call_missed));
                    row.put("name", name);
                    row.put("number", name.equals(entry.get(1)) ? "" : entry.get(1));
                    row.put("date", AppCore.formatDateTime(AppCore.parseLong(entry.get(2), 0L)));
                    rows.add(row);
                }
            }
            setListAdapter(new SimpleAdapter(getActivity(), rows, R.layout.dialpad_recent_row,
                    new String[]{"call_type", "name", "number", "date"},
                    new int[]{R.id.call_type, R.id.name, R.id.number, R.id.date}));
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone RefreshRecents", e);
        }
    }

    public void showToast(String text) {
        try {
            Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone ShowToast", e);
        }
    }
}
