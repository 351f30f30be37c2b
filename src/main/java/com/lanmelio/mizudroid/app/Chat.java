/*
 * Runs one conversation screen for either SIP chat or SMS. The peer is held in the static
 * destination, and the chat kind is chosen from the launching intent's action. createChatList
 * loads the history file for the current account and peer into the static messages list, wires the
 * inputs and buttons, and builds the row adapter; populateList and refreshList turn messages into
 * rows, while addMessage, sendMessage and showIncomingChat append to it and set historyDirty.
 * onPause writes the whole list back to that file and drops it, so the next onResume reloads from
 * disk. Outgoing text goes through sendAction to sendSms or the SIP stack's dial, and
 * comma-separated recipients become group sends; pictures are scaled, confirmed in a dialog,
 * queued on WorkerThread's static upload fields, and sent as a link.
 */
package com.lanmelio.mizudroid.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.calllog.AppCore;
import app.calllog.ChatClearHistoryCancelListener;
import app.calllog.ChatClearHistoryListener;
import app.calllog.DialpadFragment;
import app.calllog.SettingsCache;
import app.calllog.WorkerThread;
import app.tunnel.Engine;
import app.tunnel.WebPhoneApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sip.phone.app.R;

/**********************************************************************************************************************/
public class Chat extends ListActivity{

    /**
     * Set in onCreate and cleared in onDestroy. The static getPictureFromUri, the row adapter's
     * click handlers and several delayed runnables reach the activity through it, so it is null
     * whenever no chat screen exists.
     */
    public static Chat instance = null;

    public TextView statusView = null;
    public TextView titleView = null;
    public EditText messageInput = null;
    public TableRow pickContactRow = null;
    public EditText toNumberInput = null;
    public ImageButton pickContactButton = null;
    public ImageButton sendButton = null;
    public TextView charCountView = null;
    public ImageButton cameraShotButton = null;

    /**
     * The last status text shown in the header. It is kept across calls because displayStatus
     * leaves it unchanged when the new text is "Initialized", which lets the previous real status
     * stay visible.
     */
    public static String status = "";
    /**
     * Severity tag of the status, such as "STATUS", "EVENT", "WARNING" or "ERROR". displayStatus
     * uses it to pick the text color when the status text itself matches none of the named states.
     */
    public static String statusType = "";

    /**
     * The conversation peer (number or SIP address). Being static, it outlives the activity.
     * onPause and createChatList use it to pick the history file, and onDestroy leaves it set, so
     * the next onCreate copies it into previousDestination.
     */
    public static String destination = "";
    public static String destinationName = "";
    /**
     * Holds the peer that was active before onCreate or onNewIntent replaced destination from new
     * intent extras.
     */
    public static String previousDestination = "";
    /**
     * Message text carried in by the launching intent, already stripped of tags. onCreate shows it
     * once through createChatList and then empties it, so the rebuild on the next onResume does
     * not add it again.
     */
    public static String pendingMessage = "";
    /**
     * Date string from the launching intent, passed to addMessage for the carried-in message. When
     * it is empty, addMessage stamps the current time instead.
     */
    public static String messageDate = "";
    /**
     * History of the open conversation. Each entry is a list of strings: 0 the peer, 1 the display
     * name, 2 the text, 3 the date, 4 a status code ("2" and "4" get icons), and sometimes 5 the
     * sender's own date. onPause sets it to null after saving.
     */
    public static List<List<String>> messages;
    /**
     * Marks the in-memory history as changed. addMessage and the camera button set it, and onPause
     * writes the file only while it is true.
     */
    public static boolean historyDirty = false;

    /**
     * ARGB color of the header row when its background is a ColorDrawable, otherwise 0.
     * displayStatus treats -1, which is opaque white (0xFFFFFFFF), as a light header and uses grey
     * status text.
     */
    public int headerBackgroundColor = 0;

    /**
     * "chat" when the intent action is "chat" or "voipchat", otherwise "sms". It selects the
     * history file prefix, the send route and the visibility of the character counter.
     */
    public String chatType = "";
    /**
     * Raw action from the intent. sendSms may overwrite a plain "sms" with a concrete route name,
     * which later sends then reuse.
     */
    public String intentAction = "";
    /**
     * Localized prefix for the title bar. The peer and any group members are appended after " - ",
     * for example "Chat - 555,777".
     */
    public String msgTypeLabel = "";
    /**
     * Set after a send is handed to sendAction.
     */
    public boolean messageSent = false;

    /**
     * Result of the single-argument contact lookup for the peer. Together with contactName, it
     * must be non-empty for the contact-details menu item to appear.
     */
    public String contactId = "";
    public String contactName = "";

    /**
     * Created once per createChatList over chatRows. refreshList only rebinds this same adapter
     * after refilling the rows.
     */
    public ChatRowAdapter chatAdapter = null;

    /**
     * True from createChatList until onPause. onResume therefore refreshes only right after
     * onCreate; after any pause it rebuilds the screen, because onPause has discarded messages.
     */
    public boolean chatActive = false;
    /**
     * False until the first message is sent or received. While it is false, a send to a comma list
     * first gives each recipient a notice naming the others. addToGroupChat notifies members only
     * when it is true.
     */
    public boolean groupChatActive = false;
    /**
     * Comma list of display names passed as the group name to every dial call. addToGroupChat
     * seeds it with destinationName before the first added member.
     */
    public String groupChatNames = "";
    /**
     * Comma list of peers added through addToGroupChat. It is appended to the title after the main
     * destination.
     */
    public String groupMembers = "";

    /**
     * Row data for the list. Each map has the keys name, text, date and sent_status, matching the
     * adapter's from-array. populateList fills it, and the list shows whatever it holds.
     */
    public final ArrayList<HashMap<String, Object>> chatRows = new ArrayList<HashMap<String, Object>>();

    /**
     * Request codes for gallery and camera results, checked in onActivityResult. LAYOUT_WIDTH is
     * the size, in pixels, that the longer side of a picture is scaled to.
     */
    private static final int REQ_LOAD_PICTURE = 3299;
    private static final int REQ_TAKE_PICTURE = 3244;
    private static final int LAYOUT_WIDTH = 1024;

    /**
     * File the camera app is told to write to. It is set just before the capture intent starts and
     * read back when REQ_TAKE_PICTURE returns.
     */
    public File cameraFile;
    /**
     * Cached base name shared by the camera file and the saved PNG. Both popup buttons reset it to
     * empty, so the next picture gets a fresh name.
     */
    public String picName = "";

    /**
     * Created on the first send and released in onDestroy.
     */
    private ToneGenerator toneG = null;
    /**
     * The watchers are kept so that createChatList, which runs on each resume and new intent, can
     * remove the previous one before adding a new one. Otherwise each title update and typing
     * notice would fire several times.
     */
    private TextWatcher toNumberWatcher = null;
    private TextWatcher messageWatcher = null;

    /**
     * Last text and type drawn by displayStatus. A repeat call with the same pair returns without
     * redrawing.
     */
    public String lastStatus = "";
    public String lastStatusType = "";

    /**************************************************************************************************************************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Registration gets its own try block, so a failure here is logged and the layout setup
        // below still runs.
        try {
            super.onCreate(savedInstanceState);
            // The service's creation timestamp is refreshed here and again in onResume.
            PhoneService.createdAtMillis = Engine.nowMillis();
            instance = this;
            AppCore.getInstance().registerActivity(this);
        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat create config window", e);
        }

        try {
            // The rest of onCreate is one block: any exception skips every later step, and the
            // screen is left partly wired.
            AppCore.getInstance().initContext(this, "");

            setContentView(R.layout.chat_list);

            TableRow chatRowHeader = (TableRow)findViewById(R.id.chat_row_header);
            try {
                // ColorDrawable.getColor exists only from API 11. On older devices, or with a
                // non-color background, headerBackgroundColor stays 0.
                if (Build.VERSION.SDK_INT >= 11) {
                    Drawable d = chatRowHeader.getBackground();
                    if (d instanceof ColorDrawable) headerBackgroundColor = ((ColorDrawable) d).getColor();
                }
            } catch (Throwable e) {
                AppCore.getInstance().log(2,"chat create set header background color", e);
            }
            AppCore.applyTheme(this);
            AppCore.getInstance().applyTheme(this);

            // Shared flag telling the service that a chat screen is in front. It is set true here,
            // in onResume and in onRestart, and false in onPause, onStop and onDestroy.
            PhoneService.chatActive = true;

            // Opening the screen resets the service's missed-chat counter to 1 and hides any chat
            // notification that is showing.
            PhoneService.missedChatCount = 1;
            if (PhoneService.chatNotificationShown && PhoneService.instance != null) {
                PhoneService.instance.hideChatNotifications();
            }

            statusView = (TextView) this.findViewById(R.id.status);
            titleView = (TextView) this.findViewById(R.id.title);
            messageInput = (EditText) this.findViewById(R.id.message);
            pickContactRow = (TableRow) this.findViewById(R.id.layout_pick_ct);
            toNumberInput = (EditText) this.findViewById(R.id.to_number);
            pickContactButton = (ImageButton) this.findViewById(R.id.pick_contact);
            AppCore.getInstance().styleLayout(this, pickContactButton, 0);
            ScrollView msgScroll = (ScrollView)this.findViewById(R.id.msg_scroll);
            sendButton = (ImageButton) this.findViewById(R.id.send);
            charCountView = (TextView) this.findViewById(R.id.char_count);
            cameraShotButton = (ImageButton) this.findViewById(R.id.chat_camera_shot);

            // The camera button is removed when the "picture" feature is configured as hidden.
            if (AppCore.getInstance().isHidden("picture", false)) cameraShotButton.setVisibility(View.GONE);

            //customize style
            if(AppCore.getInstance().getIntSetting("theme", 0, false) == 22){
                // The resource color int is turned into a hex string with "#" added and parsed
                // back into a color int.
                toNumberInput.setTextColor(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(this, R.color.text_color_white_22))));
                toNumberInput.setHintTextColor(Color.parseColor("#cccccc"));
                pickContactButton.setImageResource(R.drawable.btn_add_contact_txt_grey);
            }
            // Brand-specific colors for the recipient field and the message box, keyed by
            // Engine.brandId.
            if(Engine.brandId == 49){
                toNumberInput.setTextColor(getResources().getColor(R.color.text_color_theme_13));
            }
            if(Engine.brandId==26){
                messageInput.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            // Multi-line text input with sentence capitalization and auto-correct. The
            // send-on-enter option below depends on the keyboard's done or enter action.
            messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            messageInput.setHintTextColor(Color.parseColor("#FF565656"));

            previousDestination = destination;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intentAction = extras.getString("action");
                // Expects the intent to carry an "action" extra; when it is absent, equals throws
                // here and the outer catch logs it, skipping the rest of the setup.
                chatType = intentAction.equals("chat") || intentAction.equals("voipchat") ? "chat" : "sms";
                destination = extras.getString("tofrom");
                destinationName = extras.getString("tofromname");
                messageDate = extras.getString("date");
                pendingMessage = extras.getString("message");
                // The non-greedy pattern removes each tag separately, for example "<b>hi</b> there
                // " becomes "hi there".
                pendingMessage = pendingMessage.replaceAll("\\<.*?>", "").trim();
            }

            // Copies the current status from TabAct and shows the loading text while the list is
            // built. It then redraws the saved status; displayStatus dedupes only against the last
            // drawn pair, so the restore is not skipped.
            status = TabAct.statusText;
            statusType = TabAct.statusType;
            displayStatus(getResources().getString(R.string.loading), "EVENT");
            // destinationName is passed as the display name, which createChatList replaces with a
            // contact lookup when it is null or equal to the number.
            createChatList(destinationName, messageDate, pendingMessage);
            pendingMessage = "";
            displayStatus(status, statusType);

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat create initialize", e);
        }
    }

    /**************************************************************************************************************************************************************************************************************/

    /**
     * This method will be invoked when a menu option is selected.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Item ids match those added in onPrepareOptionsMenu. Id 0 only finishes the activity, and
        // ids not listed fall through to the superclass.
        try {
            switch (item.getItemId()) {

                case 0:
                    finish();
                    return true;

                case 1:
                    clearHistory();
                    return true;

                case 2:
                    openFileTransfer();
                    return true;

                case 3:
                    // Calling needs the dialpad fragment and its number field. The number is
                    // copied into that field and the fragment starts the call.
                    if (DialpadFragment.instance!=null && DialpadFragment.instance.numberField!=null) {
                        String newNumber = toNumberInput.getText().toString();
                        int len = newNumber!=null ? newNumber.length() : 0;
                        // The typed recipient is used only when no destination is set, for example
                        // destination "" and field " 555 " give "555"; otherwise destination wins.
                        String callTo = (len>0 && (destination==null || destination.length()<1)) ? newNumber.trim() : destination;
                        AppCore.getInstance().log(2,"EVENT, Call from chat page menu: " + callTo);
                        DialpadFragment.instance.numberField.setText(callTo);
                        String newTitle = msgTypeLabel + " - " + callTo;
                        if (groupMembers!=null && groupMembers.length()>0) newTitle += "," + groupMembers;
                        titleView.setText(newTitle);
                        populatePresence(callTo);
                        DialpadFragment.instance.startCall(false);
                    }
                    return true;

                case 4:
                    // Menu items 4 and 7 reuse the existing button handlers by simulating a click,
                    // so menu and button behave the same.
                    if (pickContactButton!=null) pickContactButton.performClick();
                    return true;

                case 5:
                    openContactDetails();
                    return true;

                case 6:
                    showContactGroupChatPopup();
                    return true;

                case 7:
                    if (cameraShotButton!=null) cameraShotButton.performClick();
                    return true;

                case 8:
                    pickContactToSend();
                    return true;

            }
        }
        catch (Throwable e) {
            AppCore.getInstance().log(3,"chat onMenuItemSelected", e);
            return false;
        }
        // Ids not matched by the switch go to the superclass. Exceptions return false after
        // logging.
        return super.onMenuItemSelected(featureId, item);
    }

    /*************************************************************************************************************************************************************************/

    @Override
    public void onPause() {
        try {
            super.onPause();
            chatActive = false;
            PhoneService.chatActive = false;

            // Empties the rows and rebinds before saving, so the list shows nothing while paused.
            // createChatList rebuilds the rows on resume.
            chatRows.clear();
            setListAdapter(chatAdapter);

            // The file is chosen by destination, or by the typed recipient when no destination is
            // set, and must match the name createChatList reads.
            String dest = destination;
            try {
                if (dest==null || dest.length()<1) {
                    if (toNumberInput!=null) dest = toNumberInput.getText().toString();
                }
            } catch(Throwable e1) {
                AppCore.getInstance().log(3,"chat onpause inner", e1);
            }
            if (dest==null) dest = "";
            dest = dest.trim();

            String outboxFile = "";
            if (chatType.equals("sms")) {
                outboxFile = historyFileName("smsa", dest);
            } else {
                outboxFile = historyFileName("chata", dest);
            }

            // Saves only when something changed, a peer is known and there is history. The old
            // file is deleted and the whole list rewritten. messages is then set to null, so the
            // next createChatList reads the file again.
            if (historyDirty && dest.length()>0 && messages != null && messages.size() > 0){
                if (AppCore.fileExists(outboxFile)) AppCore.deleteFile(outboxFile);
                AppCore.writeList(messages, outboxFile);
                if (messages != null) messages.clear();
                messages = null;
            }
            AppCore.getInstance().log(5, "EVENT, chat paused");

        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat onPause", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    @Override
    public void onStop() {
        try {
            super.onStop();
            // Only clears the service flag and logs; state is saved in onPause, which Android
            // calls before onStop.
            PhoneService.chatActive = false;
            AppCore.getInstance().log(5, "EVENT, chat stopped");

        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat onStop",e);
            return;
        }
    }

    /*************************************************************************************************************************************************************************/

    @Override
    public void onResume() {
        try {
            super.onResume();
            PhoneService.chatActive = true;
            PhoneService.createdAtMillis = Engine.nowMillis();
            AppCore.getInstance().log(5, "EVENT, chat resumed");

            // chatActive is true only between createChatList and the next onPause. So the first
            // resume after onCreate just refreshes, and any later resume rebuilds from the history
            // file.
            if (!chatActive) {
                createChatList(destinationName, messageDate, pendingMessage);
            } else {
                refreshList();
            }

        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat onResume", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    @Override
    public void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            // Android pauses a resumed activity before delivering a new intent, so onPause has
            // already saved the old peer's history under the old destination before it is replaced
            // here.
            previousDestination = destination;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                intentAction = extras.getString("action");
                // Same extras handling as onCreate, except the message and date go straight to
                // createChatList instead of through pendingMessage.
                chatType = intentAction.equals("chat") || intentAction.equals("voipchat") ? "chat" : "sms";
                destination = extras.getString("tofrom");
                String newDestinationName = extras.getString("tofromname");
                String date = extras.getString("date");
                String message = extras.getString("message");

                // Opening the conversation clears that sender's unread counter, held in
                // priorityByName for SMS and indexByName for chat. saveMissedIncomingChat
                // increments the same counters.
                if(destination!=null && destination.length() > 0) {
                    if(chatType.equals("sms") && PhoneService.priorityByName.get(destination)!=null){
                        PhoneService.priorityByName.remove(destination);
                    }else if(chatType.equals("chat") && PhoneService.indexByName.get(destination)!=null){
                        PhoneService.indexByName.remove(destination);
                    }
                }

                String name = newDestinationName;
                // A missing name, or one that equals the number, is replaced with the contact name
                // found for the number.
                if (destination != null && destination.length() > 0 && (newDestinationName == null || destination.equals(newDestinationName))) {
                    name = Call.getContactNameFromNumber(destination, true);
                }
                previousDestination.equals(destination);
                createChatList(name, date, message);
            }
        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat onNewIntent", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat onConfigurationChanged", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Clears per-screen group and contact state and releases the tone generator. The
            // static destination, status and history stay as they are for the next instance.
            instance = null;
            contactId = "";
            contactName = "";
            groupChatActive = false;
            groupChatNames = "";
            groupMembers = "";
            if (toNumberInput!=null) toNumberInput.setText("");
            if (toneG != null) {
                toneG.release();
                toneG = null;
            }

            PhoneService.chatActive = false;
            AppCore.getInstance().log(5, "EVENT, chat destroyed");
        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat onDestroy", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    @Override
    public void onRestart() {
        try {
            super.onRestart();
            PhoneService.chatActive = true;
            AppCore.getInstance().log(5, "EVENT, chat restarted");
        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat onRestart", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    @Override
    public void onUserInteraction() {
        try {
            // Records the time of the latest touch or key so the service can tell how recently the
            // user was active.
            PhoneService.lastFlagTime = Engine.nowMillis();
        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat onUserInteraction",e);
        }
    }

    /*************************************************************************************************************************************************************************/

    @Override
    public void onTrimMemory(int level) {
        // Memory-trim events are forwarded to the service with the source tag "chat".
        super.onTrimMemory(level);
        PhoneService service = PhoneService.instance;
        if (service != null) {
            service.handleTrimMemory(level, "chat");
        }
    }

    /*************************************************************************************************************************************************************************/

    @Override

    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            super.onPrepareOptionsMenu(menu);
            // The menu is rebuilt from scratch on every open, so items appear or vanish as the
            // recipient field, history and contact data change. The third argument of add sets the
            // sort order.
            menu.clear();
            AppCore.getInstance().log(3,"EVENT, chat onPrepareOptionsMenu called");

            // "Pick contact" is offered only while the pick-contact row is visible.
            if(pickContactRow!=null && pickContactRow.getVisibility()==View.VISIBLE) {
                menu.add(0, 4, 10, R.string.menu_pick_ct).setIcon(null);
            }
            // "Call" needs either a destination or non-empty typed text.
            if((destination!=null && destination.length() > 0) || (toNumberInput!=null && toNumberInput.getText().toString()!=null && toNumberInput.getText().toString().length() > 0)) {
                menu.add(0, 3, 20, R.string.menu_call).setIcon(null);
            }
            // File transfer and send-image items need Engine.fileTransferEnabled.
            if(Engine.fileTransferEnabled){
                menu.add(0, 2, 30, R.string.menu_filetransfer).setIcon(null);
                menu.add(0, 7, 35, R.string.menu_sendimage).setIcon(null);
            }
            // "Clear history" needs a loaded, non-empty history.
            if(messages!=null && messages.size() > 0) {
                menu.add(0, 1, 40, R.string.menu_chat_clear_history).setIcon(null);
            }
            if (contactId!=null && contactId.length()>0 && contactName!=null && contactName.length()>0) {
                menu.add(0, 5, 50, R.string.menu_contact_details).setIcon(null);
            }

            menu.add(0, 6, 60, R.string.menu_groupchat).setIcon(null);

            menu.add(0, 8, 80, R.string.menu_sendcontact).setIcon(null);

        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat onPrepareOptionsMenu", e);
            return false;
        }
        return true;
    }

    /*************************************************************************************************************************************************************************/

    public void sendMessage(long timeOut) {

        try {
            // Sends the text in the message box to the typed recipient. timeOut only delays the
            // SIP send of a chat message: 0 sends at once, 9000 from the picture popup sends nine
            // seconds later. The local history entry is added immediately in both cases.
            String messageText = messageInput.getText().toString();
            final String to = toNumberInput.getText().toString().trim();
            // An empty recipient shows the SMS or chat error toast and stops before any tone or
            // send.
            if (to==null || to.length()<1) {
                String err = chatType.equals("sms") ? getResources().getString(R.string.err_msg_15) :  getResources().getString(R.string.err_msg_16) ;
                showToast(err);
                return;
            }

            // The tone plays for every send attempt with a recipient, even when the text is empty.
            // Volume 100 is the top of ToneGenerator's 0 to 100 range, and the beep lasts 150 ms.
            if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneG.startTone(ToneGenerator.TONE_PROP_BEEP, 150);

            //empty message text can not be sent
            if (messageText!=null && messageText.length()>0) {

                // For SMS the input is cleared before sendAction, because sendSms may open another
                // activity.
                if(chatType.equals("sms")){
                    messageInput.setText("");
                    sendAction(to, messageText);
                    messageSent = true;
                    // Resets the service's credit-call counter to 11950 after every SMS send.
                    PhoneService.creditCallCounter=11950;
                } else{
                    String content = messageText;
                    // Image links get a prefix of the own SIP user name and the localized transfer
                    // label before sending. The local history keeps the bare link, which the row
                    // adapter uses to find the picture.
                    if(isImageTransfer(messageText)){
                        content = AppCore.getInstance().getSetting("sipusername", false) + " " + getResources().getString(R.string.fitransfer_chat) + ": " + messageText;
                    }
                    // A chat message goes out only while the service and its SIP stack exist. If
                    // not, the text is still cleared and added to the history as sent.
                    if (timeOut < 1) {
                        if(PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                            sendAction(to, content);
                        }
                    } else {
                        final String messageToSend = content;

                        // new Handler() binds to the calling thread's looper; this method is
                        // reached from UI callbacks, so the delayed send runs on the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    if(PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                                        sendAction(to, messageToSend);
                                    }

                                } catch (Throwable e1) {
                                    AppCore.getInstance().log(2, "chat SendMessage inner run delayed", e1);
                                }
                            }
                        }, timeOut);

                    }
                    messageInput.setText("");
                    messageSent = true;
                }

                if (messageSent) {
                    // addMessage stores the static destination as the peer whatever dest is
                    // passed, and the localized "me" string as the name.
                    addMessage(PhoneService.currentAccount, getResources().getString(R.string.me), "", messageText);
                } else {
                    addMessage(PhoneService.currentAccount, getResources().getString(R.string.me), "", messageText);
                }
                refreshList();
            }

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat SendMessage", e);
        }

    }
    /**************************************************************************************************************************************************************************************************************/

    public void refreshList() {
        // step records how far the refresh got, so a logged exception shows which call failed.
        int step = 1;
        try {
            // Rows are cleared and the empty adapter bound before populateList refills them, and
            // then rebound. This keeps the list from showing stale rows while it is rebuilt.
            chatRows.clear();
            step++; //2
            setListAdapter(chatAdapter);
            step++; //3
            populateList();
            step++; //4
            setListAdapter(chatAdapter);
            step++; //5
            registerForContextMenu(getListView());
            step++; //6
            ListView listView = getListView();
            step++; //7
            // Jumps to the newest message, which is the last entry in messages.
            listView.setSelection(messages.size()-1);
            step++; //8
            listView.setTextFilterEnabled(false);
        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat RefreshList (" + step + ")", e);
        }
    }

    /**************************************************************************************************************************************************************************************************************/

    public void populateList() {

        // Turns each history entry into a row map. The first HTML anchor in the text is reduced to
        // its visible text, and the status code becomes an icon resource. step records the field
        // being read when an entry has fewer fields than expected.
        int step = 0;
        try {

            if (messages == null) return;
            step = 1;

            for (int ii = 0; ii < messages.size(); ii++) {

                HashMap<String, Object> item = new HashMap<String, Object>();
                String messageValue;

                step = 2;
                messageValue = messages.get(ii).get(2);
                // Only the first "<a" and the first "/a>" are used, for example "see <a
                // href='x'>site</a> now" gives "see site now". Text with "<a" but no closing "/a>"
                // is shown unchanged.
                if (messageValue.indexOf("<a")>=0) {
                    String browserTag = "";

                    int tagPos1 = messageValue.indexOf("<a");
                    if(tagPos1 >= 0) {
                        step = 3;
                        String tmp1 = messageValue.substring(0, tagPos1);
                        if(tmp1 == null) tmp1 = "";
                        int tagPos2 = messageValue.indexOf("/a>");
                        if(tagPos2 > 0) {
                            step = 4;
                            String tmp2 = messageValue.substring(tagPos2+3);
                            if(tmp2 == null) tmp2 = "";
                            browserTag = messageValue.substring(tagPos1, tagPos2+3);
                            if(browserTag != null && browserTag.length() > 3){
                                // Single quotes become double quotes before Html.fromHtml parses
                                // the anchor. Joining the result with + uses its toString, so only
                                // the anchor text is kept and the link markup is dropped.
                                browserTag = browserTag.replace("'", "\"");
                                Spanned sp = Html.fromHtml(browserTag);
                                messageValue = tmp1 + sp + tmp2;
                            }
                        }
                    }
                }

                step = 6;
                item.put("name", messages.get(ii).get(1) + ": ");
                step = 7;
                item.put("text", messageValue + "");
                step = 8;
                item.put("date", messages.get(ii).get(3) + "");

                step = 9;
                // Status "2" shows the green icon, "4" the black icon, and anything else,
                // including the "0" that addMessage writes, shows a blank spacer. SimpleAdapter
                // sets an Integer value on an ImageView as an image resource.
                item.put("sent_status", messages.get(ii).get(4).equals("2") ? R.drawable.icon_chat_status_green : messages.get(ii).get(4).equals("4") ? R.drawable.icon_chat_status_black : R.drawable.spacer);

                step = 15;
                chatRows.add(item);

            }
        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat populateList (" + step + ")", e);
        }
    }

    /**************************************************************************************************************************************************************************************************************/

    public void createChatList(String dest, String date, String message) {

        try {

            // Builds the whole screen for the current destination: it clears its unread counter,
            // resolves and caches the display name, loads the history file, sets title and focus,
            // replaces the listeners, and builds the adapter. The dest parameter is the display
            // name, not the peer.
            chatActive = true;

            if(destination!=null && destination.length() > 0) {
                if(chatType.equals("sms") && PhoneService.priorityByName.get(destination)!=null){
                    PhoneService.priorityByName.remove(destination);
                }else if(chatType.equals("chat") && PhoneService.indexByName.get(destination)!=null){
                    PhoneService.indexByName.remove(destination);
                }
            }

            // Messages sent by SMS show a live character count; chat hides it.
            if (chatType.equals("chat")) {
                charCountView.setVisibility(View.GONE);
            } else {
                charCountView.setVisibility(View.VISIBLE);
            }

            // A missing display name, or one equal to the number, is replaced with the looked-up
            // contact name.
            if (destination != null && destination.length()>0 && (dest==null || destination.equals(dest))) {
                dest = Call.getContactNameFromNumber(destination, true);
            }
            // Caches the name in AppCore.contactNameCache as "name_*_id", loading the cache first
            // if needed. The id is the single-argument lookup result when it is numeric, else
            // "-1"; for example "Ann" with "42" gives "Ann_*_42". The cache is saved after each
            // update.
            if (destination != null && destination.length()>0 && dest != null && dest.length()>0) {
                if(AppCore.contactNameCache == null) AppCore.getInstance().loadContactNameCache();
                String sType = Call.getContactNameFromNumber(destination);
                if (sType==null || sType.length() < 1 || !AppCore.isNumeric(sType)) sType = "-1";
                AppCore.contactNameCache.put(destination, dest + "_*_" + sType);
                AppCore.getInstance().saveContactNameCache();
            }
            if (destination != null && destination.length()>0) {
                // Both are stored so onPrepareOptionsMenu can offer contact details and
                // openContactDetails can pass them on.
                contactId = Call.getContactNameFromNumber(destination);
                contactName = Call.getContactNameFromNumber(destination, false);
            }
            // Starts empty. It is replaced by the file's contents when a history file exists;
            // otherwise the pick-contact row is shown so a recipient can be chosen.
            messages = new ArrayList<List<String>>();

            if (chatType.equals("sms")) {
                msgTypeLabel = getResources().getString(R.string.msg_type_sms);
                if (!AppCore.fileExists(historyFileName("smsa", destination))) {
                    pickContactRow.setVisibility(View.VISIBLE);
                } else {
                    messages = AppCore.readList(historyFileName("smsa", destination));
                }
            } else {
                msgTypeLabel = getResources().getString(R.string.msg_type_chat);
                if (!AppCore.fileExists(historyFileName("chata", destination))) {
                    pickContactRow.setVisibility(View.VISIBLE);
                } else {
                    messages = AppCore.readList(historyFileName("chata", destination));
                }
            }

            // A comma after the first character of the recipient field means a group, which also
            // keeps the pick-contact row visible.
            if (toNumberInput!=null && toNumberInput.getText().toString()!=null && toNumberInput.getText().toString().indexOf(",") > 0) {
                pickContactRow.setVisibility(View.VISIBLE);
            }

            // A message carried in by an intent is added as coming from the peer, with its own
            // date when given.
            if (message != null && message.length()>0) {
                addMessage(destination, dest, date, message);
            }

            // With a known peer, the recipient field is filled only when empty, so a typed group
            // list is kept, and focus goes to the message box. Without a peer, focus goes to the
            // recipient field and the title shows only the type label.
            if (destination != null && destination.length() > 0) {
                String newNumber = toNumberInput.getText().toString();
                int len = newNumber!=null ? newNumber.trim().length() : 0;
                if (len<1) toNumberInput.setText(destination + "");
                messageInput.setFocusable(true);  //this will set the FocusableInTouchMode
                messageInput.requestFocus();
                String newTitle = msgTypeLabel + " - " + destination;
                if (groupMembers!=null && groupMembers.length()>0) newTitle += "," + groupMembers;
                titleView.setText(newTitle);
                populatePresence(destination);
            } else {
                toNumberInput.setFocusable(true);  //this will set the FocusableInTouchMode
                toNumberInput.requestFocus();
                titleView.setText(msgTypeLabel);
            }

            // Focus is requested for both inputs now and again after 150 ms through the static
            // instance, with the message box always last in each pair.
            AppCore.getInstance().focusInput(this, toNumberInput, "ChatStart 1");
            AppCore.getInstance().focusInput(this, messageInput, "ChatStart 2");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppCore.getInstance().focusInput(instance, toNumberInput, "ChatStart from timer 1");
                        AppCore.getInstance().focusInput(instance, messageInput, "ChatStart from timer 2");
                    } catch(Throwable e1) {
                        AppCore.getInstance().log(2, "phone StartDialpadPage inner run", e1);
                    }
                }
            }, 150);

            AppCore.getInstance().log(5, "EVENT, chat created");

            // createChatList runs on every resume and new intent. The old watcher is removed
            // first, so only one title watcher is ever attached.
            if (toNumberWatcher != null) toNumberInput.removeTextChangedListener(toNumberWatcher);
            toNumberInput.addTextChangedListener(toNumberWatcher = new TextWatcher(){
                public void afterTextChanged (Editable s){}
                public void	beforeTextChanged(CharSequence s, int start, int count, int after){}
                // Each edit of the recipient redraws the title as label, typed text and group
                // members, for example "SMS - 555,777", and reloads the presence icon for the
                // typed text.
                public void	onTextChanged(CharSequence s, int start, int before, int count){
                    String text = "";
                    if (s!=null) text = s.toString();
                    String newTitle = "";
                    int len = text != null ? text.length() : 0;
                    if(len<1) {
                        newTitle = msgTypeLabel;
                    } else {
                        newTitle = msgTypeLabel + " - " + text;
                        if (groupMembers!=null && groupMembers.length()>0) {
                            newTitle = newTitle + "," + groupMembers;
                        }
                    }
                    titleView.setText(newTitle);
                    populatePresence(text);
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        AppCore.getInstance().log(5,"EVENT, chat CreateChatList send onclick");
                        sendMessage(0);
                    } catch (Throwable tt) {
                        AppCore.getInstance().logException(3, "set onclick for view fszzzzzzzz", tt);
                    }
                }
            });

            // historyDirty is set before the picture flow starts, so the history is saved at the
            // next pause even if no picture is sent.
            cameraShotButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        AppCore.getInstance().log(5,"EVENT, chat CreateChatList camera shot onclick");
                        historyDirty = true;
                        cameraShot();
                    } catch (Throwable tt) {
                        AppCore.getInstance().logException(3, "set onclick for view vvvvvvvdq1", tt);
                    }
                }
            });

            pickContactButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        AppCore.getInstance().log(5,"EVENT, chat CreateChatList pick onclick");

                        // Closes the inbox list if it is showing, then this screen, and opens the
                        // contacts tab. The chat type is stored first in the service's
                        // lastSipStatus and lastPushMessage flags.
                        if (PhoneService.chatInboxVisible && ChatInboxList.activeInstance!=null) {
                            ListActivity inbox = (ListActivity)ChatInboxList.activeInstance;
                            try {
                                inbox.finish();
                            } catch (Throwable e1) {
                                AppCore.getInstance().log(3, "smsinboxlist CloseChatInboxList", e1);
                            }
                        }
                        finish();

                        String type = chatType;
                        // A null, empty or one-letter type falls back to "chat".
                        if (type == null || type.length() < 2) type = "chat";
                        PhoneService.lastSipStatus = true;
                        PhoneService.lastPushMessage = type;
                        Intent intent = new Intent(instance, TabAct.class);
                        intent.putExtra("tab", "contacts");
                        startActivity(intent);
                    } catch (Throwable tt) {
                        AppCore.getInstance().logException(3, "set onclick for view aaagggtt77uu", tt);
                    }
                }
            });

            // Replaces any earlier message watcher, for the same reason as the title watcher. Each
            // new watcher starts with lastTypingTime at 0, so its first keystroke always sends a
            // composing notice.
            if (messageWatcher != null) messageInput.removeTextChangedListener(messageWatcher);
            messageInput.addTextChangedListener(messageWatcher = new TextWatcher() {
                private long lastTypingTime = 0;
                public void afterTextChanged(Editable s) {
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s!=null){
                        // The counter shows the trimmed length, so leading and trailing spaces are
                        // not counted.
                        int len = s.toString().trim().length();
                        if(len >= 0){
                            charCountView.setText(Integer.toString(len));
                            String dest = destination;
                            // Composing notices go to destination, or to the typed recipient when
                            // no destination is set, and need the SIP stack to be running.
                            if (dest==null || dest.length()<1) {
                                if (toNumberInput!=null) dest = toNumberInput.getText().toString();
                            }
                            if (dest!=null && dest.length() > 0) {
                                if (PhoneService.instance!=null && PhoneService.instance.sipStack != null) {
                                    // notify the other side about typing at most every 10 seconds
                                    if (lastTypingTime == 0 || Engine.nowMillis() - lastTypingTime > 10000) {
                                        lastTypingTime = Engine.nowMillis();
                                        WebPhoneApi webApi = PhoneService.instance.sipStack;
                                        if (webApi != null) webApi.sendChatIsComposing(-1, dest.trim());
                                    }
                                }
                            }
                        }
                    }
                }
            });

            //add listener for "done" event also, this happens for soft-keyboard, when pressing done key (without it: user must press hard-key to send message)
            if (AppCore.getInstance().getBoolSetting("sendchatonenter", false, false)) {
                messageInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // Sends on the keyboard's done action or on an enter key-down. Returning
                        // false leaves the event to the default handling as well.
                        if (actionId == EditorInfo.IME_ACTION_DONE || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                            AppCore.getInstance().log(5,"EVENT, chat send onclick from softkeyboard enter");
                            sendMessage(0);
                        }
                        return false;
                    }
                });
            }

            // Now create a simple adapter and pass it off to be displayed.
            // There are certain TextViews that have to be populated to the data in the Adapter, this is a list of those views.
            chatAdapter = new ChatRowAdapter(this,chatRows,R.layout.chat_row,
                    new String[]{"name", "text", "date", "sent_status", "chat_picture"},
                    new int[]{R.id.name, R.id.one_meg_text, R.id.date, R.id.sent_status, R.id.chat_picture});

            // Rows are filled before the adapter is bound, so the first layout already shows the
            // history.
            populateList();

            // now focus on the newly added message
            ListView listView= getListView();
            // ALWAYS_SCROLL keeps the list at the bottom whenever rows are added.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            setListAdapter(chatAdapter);
            registerForContextMenu(getListView());
            listView.setSelection(messages.size()-1);            //this allways scroll to last message
            listView.setTextFilterEnabled(false);

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat CreateChatList", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    public void cameraShot() {

        try {
            // The picture dialog opens only when camera, read-storage and write-storage are all
            // granted. Otherwise the permissions are requested with code 590, which
            // onRequestPermissionsResult handles.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                showCameraShotPopup(null);
            } else {
                // When Android asks for a rationale, a centered toast explains the need and the
                // request follows three seconds later, so the toast is shown before the system
                // dialog.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast toast = Toast.makeText(this, SettingsCache.appName + " needs permission to take your picture", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                    // delay the request a bit so that the toast is visible first
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                ActivityCompat.requestPermissions(Chat.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 590);
                            } catch (Throwable e1) {
                                AppCore.getInstance().log(2,"cgat request permission inner run: " + Integer.toString(590), e1);
                            }
                        }
                    }, 3000);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 590);
                }
            }
        } catch (Throwable e){
            AppCore.getInstance().log(2,"chat CameraShot", e);
        }
    }

    /***************************** ****************************** ****************************** ****************************** */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 590: {
                try {
                    // Only the first result, the camera permission, decides whether the picture
                    // dialog opens; the storage results are not checked.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        showCameraShotPopup(null);
                    } else {
                        AppCore.getInstance().log(2, "WARNING, Chat camera shot: User denied permission for camera");
                    }
                } catch (Throwable e) {
                    AppCore.getInstance().log(2,"settings onRequestPermissionsResult camera", e);
                }
            }
        }
    }

    /*************************************************************************************************************************************************************************/

    public String getPicName() {

        try {
            // The name is the hash of the SIP user name, "_" and the current millis. It is cached,
            // so the camera file and the PNG saved after confirmation share one base name until a
            // popup button resets picName. "unnamed" is returned only when hashing throws.
            if (picName != null && picName.length() > 0) {
                return picName;
            } else {
                picName = AppCore.hash(AppCore.getInstance().getSetting("sipusername", false) + "_" + Engine.nowMillis());
                return picName;
            }
        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat GetPicName", e);
        }
        return "unnamed";
    }

    /*************************************************************************************************************************************************************************/

    public File createImageFile() {

        try {
            File albumF;
            File imageF = null;

            try {
                // From API 8 the file goes into a "BAC" folder under the public Pictures
                // directory, otherwise into the root of external storage. The folder is created
                // when missing.
                if (AppCore.getApiLevel() >= 8) {
                    albumF = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BAC/");
                } else {
                    albumF = Environment.getExternalStorageDirectory();
                }
                if (!albumF.exists())
                    albumF.mkdirs();
            } catch (Throwable e) {
                AppCore.getInstance().log(2,"chat getAlbumDir", e);
                // If the directory step throws, albumF is null, the next statement throws, and the
                // method returns null.
                albumF = null;
            }

            imageF = new File(albumF.toString() + "/" + getPicName());
            return imageF;
        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat CreateImageFile", e);
        }
        return null;
    }

    /*************************************************************************************************************************************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        try {

            Bitmap bmp = null;

            // Result of pickContactToSend. The chosen contact is added to the message box as text
            // for the user to send; nothing is sent here.
            if (requestCode == 28339) {
                if (resultCode == RESULT_OK && intent != null) {
                    String selectedNumber = intent.getStringExtra("ct_number");
                    String selectedName = intent.getStringExtra("ct_name");
                    AppCore.getInstance().log(5, "EVENT, chat onActivityResult send contact = " + selectedName + "; " + selectedNumber);

                    String ct = "";
                    if (selectedName != null && selectedName.length() > 0) ct = selectedName + ": ";
                    if (selectedNumber == null) selectedNumber = "";
                    // Plus signs, spaces, parentheses and dashes are removed only for the check.
                    // "+1 (555) 123-4567" becomes "15551234567", which is numeric and longer than
                    // 7 digits, so the number is appended exactly as chosen.
                    String tmp2 = selectedNumber.replace("+", "").replace(" ", "").replace("(", "").replace(")", "").replace("-", "");
                    if (AppCore.isNumeric(tmp2) && tmp2.length() > 7) {
                        ct += selectedNumber;
                    } else {
                        // The domain comes from serveraddress_user, then serveraddress_orig, then the
                        // engine default server. "sip:" is added only together with the domain.
                        // Nothing is added when the entry already has "@" or no domain is found.
                        String sipDomain = AppCore.getInstance().getSetting("serveraddress_user", false);
                        if (sipDomain==null || sipDomain.length()<1) sipDomain = AppCore.getInstance().getSetting("serveraddress_orig", false);
                        if (sipDomain==null || sipDomain.length()<1) sipDomain = Engine.getInstance().getDefaultServer(123321);
                        if (selectedNumber.indexOf("@") < 0 && sipDomain != null && sipDomain.length() > 0) {
                            selectedNumber += "@" + sipDomain;
                            if (selectedNumber.indexOf("sip:") < 0) selectedNumber = "sip:" + selectedNumber;
                        }
                        ct += selectedNumber;
                    }
                    // The result is "Name: number", or just the number or SIP address when there
                    // is no name, appended after any text already typed.
                    messageInput.append(ct);
                }
                if (resultCode == RESULT_CANCELED) {
                    AppCore.getInstance().log(5, "EVENT, Call onActivityResult send contact canceled");
                }

                // Resets the flags that pickContactToSend set before opening the contacts tab.
                PhoneService.lastSipStatus = false;
                PhoneService.lastPushMessage = "";
            }

            //----------------- groupchat
            if (requestCode == 58645) {
                if (resultCode == RESULT_OK && intent != null) {
                    String selectedNumber = intent.getStringExtra("groupchat_number");
                    String selectedName = intent.getStringExtra("groupchat_name");
                    AppCore.getInstance().log(5, "EVENT, chat onActivityResult groupchat_number = " + selectedNumber);
                    if (selectedNumber != null && selectedNumber.length() > 0) {
                        addToGroupChat(selectedNumber, selectedName);
                    }
                }
                if (resultCode == RESULT_CANCELED) {
                    AppCore.getInstance().log(5, "EVENT, Call onActivityResult groupchat_number canceled");
                }

                PhoneService.lastSipStatus = false;
                PhoneService.lastPushMessage = "";
            }

            //----------------- gallery picture
            if (requestCode == REQ_LOAD_PICTURE && resultCode == RESULT_OK) {
                if (null == intent) {
                    // Display an error
                    AppCore.getInstance().log(2,"ERROR, chat onActivityResult LOAD_PICTURE data is NULL");
                    String errText = getResources().getString(R.string.err_msg_no_img);
                    showToast(errText);
                    return;
                } else if (null == intent.getData()) {
                    // Display an error
                    AppCore.getInstance().log(2,"ERROR, chat onActivityResult LOAD_PICTURE data.getData() is NULL");
                    String errText = getResources().getString(R.string.err_msg_no_img);
                    showToast(errText);
                    return;
                }

                bmp = getPictureFromUri(intent.getData(), LAYOUT_WIDTH);

                //----------------- camera picture
            } else if (requestCode == REQ_TAKE_PICTURE && resultCode == RESULT_OK) {
                // Camera result: the full-size file written by the camera app is decoded, and its
                // longer side is scaled to LAYOUT_WIDTH. For example, 4000x3000 gives ratio
                // 3.90625 and 1024x768, and 3000x4000 gives 768x1024.
                Bitmap rawBitmap = BitmapFactory.decodeFile(cameraFile.getAbsolutePath());

                if (null == rawBitmap) {
                    AppCore.getInstance().log(2,"ERROR, chat GetpictureFromUri bitmap is NULL");
                    return;
                }
                int width = rawBitmap.getWidth();
                int height = rawBitmap.getHeight();
                Log.v("Pictures", "chat onActivityResult: picture width and height are " + width + "--" + height);
                if (width > height) {
                    // landscape
                    float ratio = (float) width / LAYOUT_WIDTH;
                    width = LAYOUT_WIDTH;
                    height = (int) (height / ratio);
                } else if (height > width) {
                    // portrait
                    float ratio = (float) height / LAYOUT_WIDTH;
                    width = (int) (width / ratio);
                    height = LAYOUT_WIDTH;
                } else {
                    // square
                    height = LAYOUT_WIDTH;
                    width = LAYOUT_WIDTH;
                }
                bmp = Bitmap.createScaledBitmap(rawBitmap, width, height, false);
            } else {
                // Every other case returns here, including the contact and group results handled
                // above, so only a loaded picture reaches the popup.
                return;
            }

            // Reopens the picture dialog, now with the scaled preview, so OK can save and send it.
            showCameraShotPopup(bmp);

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat onActivityResult", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    public static Bitmap getPictureFromUri(Uri uri, int maxWidth) {

        // Resolves the picked URI to a file path through the MediaStore DATA column, decodes it at
        // a quarter of its size, then scales the longer side to maxWidth. It is static but uses
        // instance for the content resolver, so it needs a live chat screen.
        Cursor cursor = null;
        try {

            String[] filePathColumn = { MediaStore.Images.Media.DATA};
            cursor = instance.getContentResolver().query(uri, filePathColumn, null, null, null);
            // Reads the path from the first row of the query. The cursor is closed at once, or in
            // the catch block when a step throws.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            cursor = null;

            Bitmap rawBitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4; //reduce the size to about 1/inSampleSize of the original size: e.g. 3872 x2592 ---> 968 x 648
            rawBitmap = BitmapFactory.decodeFile(picturePath, options);

            if (null == rawBitmap) {
                AppCore.getInstance().log(2,"ERROR, chat GetpictureFromUri bitmap is NULL");
                return null;
            }

            int width = rawBitmap.getWidth();
            int height = rawBitmap.getHeight();
            Log.v("Pictures", "Width and height are " + width + "--" + height);

            // Same scaling as the camera path. For example, a quarter-size 968x648 image with
            // maxWidth 1024 gives ratio 0.9453 and 1024x685, so smaller images are enlarged.
            if (width > height) {
                // landscape
                float ratio = (float) width / maxWidth;
                width = maxWidth;
                height = (int) (height / ratio);
            } else if (height > width) {
                // portrait
                float ratio = (float) height / maxWidth;
                width = (int) (width / ratio);
                height = maxWidth;
            } else {
                // square
                height = maxWidth;
                width = maxWidth;
            }

            return Bitmap.createScaledBitmap(rawBitmap, width, height, false);

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat GetPictureFromUri", e);
            if(cursor!=null)try{cursor.close();}catch(Throwable e1){}
        }
        return null;
    }

    /**************************************************************************************************************************************************************************************************************/

    public void addMessage(String dest, String name, String date, String message) {

        // Appends one entry to messages; step records progress for the error log. The date
        // defaults to now, and the name falls back to the contact name of dest. The stored peer is
        // always the static destination, and the status is always "0".
        int step = 0;
        try {

            // The history is marked changed even when the message is null and nothing is added.
            historyDirty = true;

            if (message == null) {
                AppCore.getInstance().log(3, "ERROR, Chat AddMessage message is empty (null)");
                return;
            }

            step = 1;
            if(date==null || date.trim().length()<=0) date = AppCore.formatDate(AppCore.now());

            step = 2;
            // dest is used only to look up a name when none is given or when the name equals dest.
            // A null dest with no name throws here, and the catch logs it.
            if((name==null || name.trim().length()<=0 || dest.equals(name)) && dest!=null && dest.length()>0) {
                name = Call.getContactNameFromNumber(dest, true);
            }
            if(name==null) name = "";

            step = 4;
            // A null destination becomes "", so the stored peer field is never null.
            if(destination==null) destination = "";
            step = 5;
            ArrayList<String> item = new ArrayList<String>();
            item.add(0, destination);
            step = 8;
            item.add(1, name);
            step = 9;
            item.add(2, message);
            step = 10;
            item.add(3, date);
            step = 11;
            item.add(4, "0");      //0=unused, 1=sent, 2=delivered, 3=read, 4=failed
            step = 12;
            if(messages==null) messages = new ArrayList<List<String>>();
            step = 13;
            messages.add(item);

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat AddMessage (" + step + ")", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    public static void saveMissedIncomingChat(String chatType, final String fromDest, String fromDestName, String incomingMessage, String messageDate) {

        // Stores an incoming message for a sender whose conversation is not open, without any
        // activity. It appends to that sender's history file, or starts a new one, rewrites the
        // file, and raises the sender's unread counter.
        try {

            // Tags are stripped and the text trimmed with the same pattern onCreate uses.
            incomingMessage = incomingMessage.replaceAll("\\<.*?>", "").trim();

            List<List<String>> missedHistory = new ArrayList<List<String>>();
            String box = "";

            // An existing file for this type and sender is loaded first, so the new entry goes
            // after the earlier history.
            if (chatType.equals("sms") && AppCore.fileExists(historyFileName("smsa", fromDest))) {
                box = historyFileName("smsa", fromDest);
                missedHistory = AppCore.readList(box);
            } else if (chatType.equals("chat") && AppCore.fileExists(historyFileName("chata", fromDest))) {
                box = historyFileName("chata", fromDest);
                missedHistory = AppCore.readList(box);
            }

            // Index 3 holds the local receipt time, and the sender's own date goes into an extra
            // sixth field, index 5, which populateList does not read.
            String date = AppCore.formatDate(AppCore.now());
            if (fromDestName==null || fromDestName.trim().length()<=0 || fromDest.equals(fromDestName)) {
                fromDestName = Call.getContactNameFromNumber(fromDest, true);
            }

            ArrayList<String> messages = new ArrayList<>();
            messages.add(0, fromDest);
            messages.add(1, fromDestName);
            messages.add(2, incomingMessage);
            messages.add(3, date);
            messages.add(4, "0");      //0=unused, 1=sent, 2=delivered, 3=read, 4=failed
            messages.add(5, messageDate);

            missedHistory.add(messages);

            // The file is deleted and rewritten whole. A type other than "sms" or "chat" writes
            // nothing and changes no counter.
            if (chatType.equals("sms")) {
                if (AppCore.fileExists(historyFileName("smsa", fromDest))) {
                    AppCore.deleteFile(historyFileName("smsa", fromDest));
                }
                box = historyFileName("smsa", fromDest);
                AppCore.writeList(missedHistory, box);
            } else if (chatType.equals("chat")) {
                if (AppCore.fileExists(historyFileName("chata", fromDest))) {
                    AppCore.deleteFile(historyFileName("chata", fromDest));
                }
                box = historyFileName("chata", fromDest);
                AppCore.writeList(missedHistory, box);
            }

            if (chatType.equals("sms")) {
                // The unread counter goes up by one from any positive value, for example 3 becomes
                // 4; a missing or non-positive value starts at 1. Opening the conversation removes
                // the entry again.
                if(PhoneService.priorityByName.get(fromDest)!=null && PhoneService.priorityByName.get(fromDest).intValue() > 0){
                    PhoneService.priorityByName.put(fromDest, PhoneService.priorityByName.get(fromDest).intValue() + 1);
                }else{
                    PhoneService.priorityByName.put(fromDest, 1);
                }
            } else if (chatType.equals("chat")) {
                if(PhoneService.indexByName.get(fromDest)!=null && PhoneService.indexByName.get(fromDest).intValue() > 0){
                    PhoneService.indexByName.put(fromDest, PhoneService.indexByName.get(fromDest).intValue() + 1);
                }else{
                    PhoneService.indexByName.put(fromDest, 1);
                }
            }

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat SaveMissedIncomingChat", e);
        }
    }
    /*************************************************************************************************************************************************************************/

    private static String historyFileName(String prefix, String dest) {
        // Builds the history file name from type prefix, current account and peer, separated by
        // "___". Slashes and backslashes become underscores: prefix "smsa", account "acc" and peer
        // "a/b" give "smsa___acc___a_b.txt". A different current account therefore reads a
        // different history.
        String name = prefix + "___" + PhoneService.currentAccount + "___" + dest + ".txt";
        return name.replace('/', '_').replace('\\', '_');
    }

    /*************************************************************************************************************************************************************************/

    public static boolean isImageTransfer(String message) {

        try {
            if (message != null && message.indexOf("http") >= 0 ) {
                if (message.indexOf("mvweb") > 0 || message.indexOf("filetransfer") > 0) {
                    if (message.indexOf("filestorage") > 0 || message.indexOf("filetransfer") > 0) return true;
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat IsImageTransfer", e);
        }
        return false;
    }

    /*************************************************************************************************************************************************************************/

    public static class ChatRowAdapter extends SimpleAdapter {

        /**
         * Binds chat rows with SimpleAdapter. getView then styles each row, links its text, and
         * turns picture-transfer links into an in-row preview when the file exists locally.
         */
        public ChatRowAdapter(Context context, List<HashMap<String, Object>> data, int layoutId, String[] from, int[] to) {
            super (context, data, layoutId, from, to);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {

            try {
                View v = super.getView(position, convertView, parent);
                if (v != null) {

                    //apply theme
                    LinearLayout layout = (LinearLayout) v.findViewById(R.id.chat_row_layout);
                    // styleLayout is given the static chat instance, so rows are themed only while
                    // a chat screen exists.
                    AppCore.getInstance().styleLayout(instance, layout, 3);

                    if (layout != null) {

                        TextView textView = (TextView) v.findViewById(R.id.one_meg_text);
                        final ImageView imageView = (ImageView) v.findViewById(R.id.chat_picture);

                        if (textView != null) {

                            // Linkify.ALL makes web addresses, e-mail addresses, phone numbers and
                            // map addresses in the text clickable.
                            Linkify.addLinks(textView, Linkify.ALL);

                            if (imageView != null) {
                                imageView.setOnClickListener(new View.OnClickListener() {

                                    private long lastClickTime = 0;

                                    public void onClick(View v) {
                                        try {
                                            // Clicks less than one second after the previous one
                                            // are ignored. The position is found from the image's
                                            // parent view and used as an index into the static
                                            // messages list.
                                            if (AppCore.now() - lastClickTime < 1000) return;
                                            lastClickTime = AppCore.now();
                                            AppCore.getInstance().log(5,"EVENT, chat ChatImageClickHandle onclick");
                                            ListView listView = instance.getListView();
                                            int positionView = listView.getPositionForView((View) v.getParent());
                                            if (positionView>=0 && positionView < messages.size()) {
                                                String messageValue = messages.get(positionView).get(2);
                                                if (messageValue!=null && (messageValue.toLowerCase().indexOf("http:")>=0 || messageValue.toLowerCase().indexOf("https:")>=0) ) {
                                                    int tagPos1 = messageValue.toLowerCase().indexOf("http:");
                                                    if(tagPos1 < 0) tagPos1 = messageValue.toLowerCase().indexOf("https:");
                                                    String url = messageValue.substring(tagPos1);
                                                    if(url == null) url = "";
                                                    int tagPos2 = url.indexOf(" ");
                                                    if(tagPos2 > 0) url = url.substring(0, tagPos2);
                                                    if (url!=null && url.trim().length()>=5) {
                                                        AppCore.getInstance().log(5,"EVENT, chat ChatImageClickHandle onclick, open url: " + url);
                                                        AppCore.getInstance().openUrl(instance, url);
                                                    }
                                                }
                                            }

                                        } catch (Throwable e) {
                                            AppCore.getInstance().log(2,"chat SpecialAdapter ChatImageClickHandle", e);
                                        }
                                    }
                                });

                                String messageValue = textView.getText().toString();
                                if(messageValue != null && isImageTransfer(messageValue) && messageValue.indexOf("/") > 0){
                                    String url = messageValue.substring(messageValue.lastIndexOf("/")+1);
                                    if(url != null && url.indexOf(".png") > 0){
                                        url = url.trim();
                                        if(AppCore.fileExists(url)){
                                            Bitmap bitmap = AppCore.loadBitmap(url, true);
                                            if(bitmap != null){
                                                imageView.setVisibility(View.VISIBLE);
                                                imageView.setImageBitmap(bitmap);
                                                textView.setText(url);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The view is returned with its theming, links and any preview applied; if a step
                // throws, the error is logged and null is returned.
                return v;

            } catch (Throwable e) {
                AppCore.getInstance().log(2,"chat SpecialAdapter getView", e);
            }
            return null;
        }
    }

    /*************************************************************************************************************************************************************************/

    public void sendVoipSms(String destination) {
        try {
            // Opens the system SMS screen with only the address filled in; the message text is not
            // passed.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", destination, null));
            startActivity(viewIntent);
        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat SendVoIPSMS", e);
        }
    }

    /**************************************************************************************************************************************************************************************************************/

    public void sendAction(String to, String message) {
        try {


            // SMS: spaces are removed from the whole address, and doubled commas are collapsed,
            // for a single recipient only. A list is split on the raw text and each part trimmed.
            // For "111,222,333", while no group message has been sent yet, 111 first gets
            // "[notice: 222,333]" and then the message.
            if (chatType.equals("sms")) {

                AppCore.getInstance().log(5,"EVENT, SMS SendMessage to: " + to + "; message: " + message);
                String tmp2 = to.trim().replace(" ", "").replace(",,", ",");
                if (to.indexOf(",") > 0) {
                    String[] dests = to.split(",");
                    for (int ii = 0; ii < dests.length; ii++) {
                        if (dests[ii] != null && dests[ii].trim().length() >= 1) {

                            if (!groupChatActive) {
                                String sent = "";
                                for (int i2 = 0; i2 < dests.length; i2++) {
                                    if (dests[i2] != null && dests[i2].trim().length() >= 1 && !dests[i2].equalsIgnoreCase(dests[ii])) {
                                        if (sent.length() > 0) sent += ",";
                                        sent += dests[i2];
                                    }
                                }
                                String txt = "[" + getResources().getString(R.string.gc_message) + ": " + sent + "]";
                                sendSms(dests[ii].trim(), txt);
                            }

                            // Each listed recipient gets the message itself, after the notice when
                            // one was due.
                            sendSms(dests[ii].trim(), message);
                        }
                    }
                } else {
                    sendSms(tmp2, message);
                }
                messageSent = true;

            } else {

                AppCore.getInstance().log(5,"EVENT, chat SendMessage to: " + to + "; groupname: " + groupChatNames + "; message: " + message);
                // Chat: with a comma list and no group message sent yet, each member first gets a
                // notice over SIP listing the others. The message then goes once to the whole
                // comma list, passed as a single destination together with groupChatNames.
                String tmp2 = to.replace(" ", "").replace(",,", ",");
                if (tmp2.indexOf(",") > 0) {
                    if (!groupChatActive) {
                        String[] dests = tmp2.split(",");
                        for (int ii = 0; ii < dests.length; ii++) {
                            String txt = "";
                            if (dests[ii] != null && dests[ii].trim().length() >= 1 && !groupChatActive) {
                                String sent = "";
                                for (int i2 = 0; i2 < dests.length; i2++) {
                                    if (dests[i2] != null && dests[i2].trim().length() >= 1 && !dests[i2].equalsIgnoreCase(dests[ii])) {
                                        if (sent.length() > 0) sent += ",";
                                        sent += dests[i2];
                                    }
                                }
                                txt = "[" + getResources().getString(R.string.gc_message) + ": " + sent + "]";
                                if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                                    AppCore.getInstance().log(5,"EVENT, SendMessage API_SendChat to: " + tmp2 + "; message: " + message);
                                    PhoneService.instance.sipStack.dial(1, dests[ii].trim(), groupChatNames, txt);
                                }
                            }
                        }
                    }
                }
                if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                    PhoneService.instance.sipStack.dial(1, tmp2.trim(), groupChatNames, message);
                }
                messageSent = true;

            }
            // After the first send through either route, the group notices are not sent again
            // until onDestroy resets the flag.
            groupChatActive = true;

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat SendAction", e);
        }

    }

    /*************************************************************************************************************************************************************************/

    public void sendSms(String destination, String messageText) {
        // Routed by intentAction. "apisms" uses the HTTP SMS API when smsUri is longer than 3
        // characters, else the system SMS screen. "nativesms" and "voipsms" open the system SMS
        // screen. Plain "sms" (inbox, notification) takes the route textmessaging chooses.
        try {
            // A plain "sms" action is resolved once from SettingsCache.textMessaging and written
            // back into intentAction, so every later send on this screen uses the same route.
            if (intentAction.equals("sms")) intentAction = SettingsCache.textMessaging == 4 ? "nativesms" : SettingsCache.textMessaging == 5 ? "voipsms" : "apisms";
            if (intentAction.equals("apisms")){
                if (SettingsCache.smsUri != null && SettingsCache.smsUri.length() > 3) {
                    // Passes the current account as sender, the recipient, the text and the source
                    // tag "Chat" to AppCore's HTTP SMS sender.
                    AppCore.getInstance().sendApiSms(SettingsCache.smsUri, "", PhoneService.currentAccount, destination, messageText, "Chat");
                } else {
                    sendVoipSms(destination);
                }
            } else if (intentAction.equals("nativesms")){
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", destination, null));
                startActivity(i);
            } else if (intentAction.equals("voipsms")){
                sendVoipSms(destination);
            }
        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat SendSMS", e);
        }
    }

    /**************************************************************************************************************************************************************************************************************/

    public void showIncomingChat(String message) {
        try {
            // Shows a message received for the open conversation and relays it to the other
            // recipients of a group. Tags are stripped but the text is not trimmed.
            message = message.replaceAll("\\<.*?>", "");

            // With no destination yet, the typed recipient becomes the destination; otherwise the
            // title and presence are redrawn for the current one.
            if (destination == null || destination.length() < 1) {
                try {
                    if (toNumberInput!=null) {
                        String to = toNumberInput.getText().toString().trim();
                        if (to!=null && to.length()>0) destination = to;
                    }
                } catch(Throwable e1) {
                    AppCore.getInstance().log(2,"chat ShowIncommingChat inner", e1);
                }
            } else {
                String newTitle = msgTypeLabel + " - " + destination;
                if (groupMembers!=null && groupMembers.length()>0) newTitle += "," + groupMembers;
                titleView.setText(newTitle);
                populatePresence(destination);
            }
            // Receiving counts as group activity, so later sends skip the group notice.
            groupChatActive = true;

            // The empty name makes addMessage use the contact name of the destination.
            addMessage(destination, "", "", message);
            refreshList();

            String to = toNumberInput.getText().toString();
            // Each listed recipient other than the sender gets the message, by SMS or SIP
            // depending on the chat type. For example, field "111,222" with destination "111"
            // sends it on to 222. The comparison uses the untrimmed part, so " 111" still counts
            // as another recipient.
            if (to != null && to.indexOf(",") > 0) {
                String[] dests = to.split(",");
                for (int ii = 0; ii < dests.length; ii++) {
                    if (dests[ii] != null && dests[ii].trim().length() >= 1) {
                        if (!dests[ii].equals(destination)) {
                            if (chatType.equals("sms")) {
                                sendSms(dests[ii].trim(), message);
                            } else {
                                if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                                    PhoneService.instance.sipStack.dial(1, dests[ii].trim(), groupChatNames, message);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat ShowIncommingChat", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    public void displayStatus(String newStatus, String type) {

        try {
            if (statusView != null) {

                if (newStatus != null && type != null) {

                    // A call with the same text and type as the last one returns without
                    // redrawing.
                    if (lastStatus != null && lastStatus.equals(newStatus) && lastStatusType != null && lastStatusType.equals(type)){
                        //ignore repaints with the same text
                    } else {

                        lastStatus = newStatus;
                        lastStatusType = type;
                        statusType = type;
                        // keep the previous status if the new one is only "Initialized"
                        if (!newStatus.equals("Initialized")) status = newStatus;

                        String tmp = status;
                        // Texts starting with "Call duration: " or "Registered. Credit: "
                        // translate only that prefix and keep the value after it. Any other text
                        // is translated whole.
                        if (tmp.toLowerCase().indexOf("call duration:") >= 0) {
                            tmp = tmp.replace("Call duration: ", PhoneService.translateText("Call duration: "));
                        } else if (tmp.toLowerCase().indexOf("registered. credit:") >= 0 ||
                                tmp.toLowerCase().indexOf("registered credit:") >= 0) {
                            tmp = tmp.replace("Registered. Credit: ", PhoneService.translateText("Registered. Credit: "));
                        } else {
                            tmp = PhoneService.translateText(tmp);
                        }

                        statusView.setText(tmp);

                        //override STATUS color
                        if (status.equals("Registered") || status.equals("Registered.") || status.equals("InProgress") ||
                                status.equals("Ringing") || status.equals("InCall") || status.equals("Speaking") ||
                                status.equals("MidCall") || status.indexOf("Speaking")>=0 || status.equals("Chat") || status.indexOf("Registered")>=0) {
                            statusView.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));
                        } else if (Engine.brandId != 58 && status.toLowerCase().indexOf("success")>=0) {
                            statusView.setTextColor(Color.parseColor("#4EC200"));  //green
                        } else if (statusType.equals("STATUS") || statusType.equals("EVENT")) {
                            if (headerBackgroundColor == -1) {
                                statusView.setTextColor(Color.parseColor("#888888"));
                            } else {
                                statusView.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                            if (Engine.brandId != 58) return;
                            statusView.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));
                        } else if (statusType.equals("WARNING")) {
                            statusView.setTextColor(Color.parseColor("#D28F00"));
                        } else if (statusType.equals("ERROR") || status.indexOf("Register Failed")>=0 || status.indexOf("Not registered")>=0) {
                            statusView.setTextColor(Color.parseColor("#FF0000"));
                        }
                    }
                }
            }

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat DisplayStatus", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    public void clearHistory() {

        try {
            // The file is chosen from the typed recipient, not from destination, so both must
            // match for the open history to be the one cleared.
            String to = toNumberInput.getText().toString().trim();
            if (to!=null && to.length()>0) {

                String history = chatType.equals("sms") ? historyFileName("smsa", to) : historyFileName("chata", to);
                showClearHistoryAlert(history);
            }

        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat ClearHistory", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    public void populatePresence(final String destination) {

        // Shows the peer's presence as a colored icon, only when presence is enabled and the icon
        // view exists. Any text after "_#_" in the code is dropped, for example "5_#_x" gives "5".
        try {
            // do not do presence if option is off
            if (!AppCore.getInstance().isPresenceEnabled()) return;

            ImageView presence = (ImageView) this.findViewById(R.id.presence_chatlist);
            if (presence == null) return;

            String alias = ContactDetails.presenceCode(destination);
            if (alias!=null && alias.indexOf("_#_")>=0) {
                alias = alias.substring(0,alias.indexOf("_#_"));
            }
            if (alias!=null && alias.length() >= 1) {
                // Codes 0 to 5 map to grey, white, yellow, orange, red and green. Any other code,
                // or none, shows a blank spacer.
                if (alias.equals("0")) {
                    presence.setImageResource(R.drawable.presence_grey);
                    return;
                } else if (alias.equals("1")) {
                    presence.setImageResource(R.drawable.presence_white);
                    return;
                } else if (alias.equals("2")) {
                    presence.setImageResource(R.drawable.presence_yellow);
                    return;
                } else if (alias.equals("3")) {
                    presence.setImageResource(R.drawable.presence_orange);
                    return;
                } else if (alias.equals("4")) {
                    presence.setImageResource(R.drawable.presence_red);
                    return;
                } else if (alias.equals("5")) {
                    presence.setImageResource(R.drawable.presence_green);
                    return;
                }
            }
            presence.setImageResource(R.drawable.spacer);

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat PopulatePresence", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    public void showCameraShotPopup(final Bitmap theImage) {

        // Opens the send-picture dialog, with a preview when theImage is given. Its buttons start
        // the gallery or the camera, and both return through onActivityResult, which reopens this
        // dialog with the picture. OK then saves, queues the upload and sends the link.
        try {
            AppCore.getInstance().log(5,"EVENT, CameraShotPopup on click");
            String title = getResources().getString(R.string.chat_sendimg_title);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.adialog_chat_picture, (ViewGroup) this.findViewById(R.id.root_layout));

            Button loadPicButton = (Button) layout.findViewById(R.id.btn_load_pic_chat);
            Button takePicButton = (Button) layout.findViewById(R.id.btn_take_pic_chat);

            final ImageView myPicture = (ImageView) layout.findViewById(R.id.img_chat_my_picture);

            if (theImage != null) {
                myPicture.setImageBitmap(theImage);
            }

            builder.setView(layout);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    try {
                        AppCore.getInstance().log(5,"EVENT, CameraShotPopup ok onclick");
                        if (theImage != null) {
                            //1. save picture to file system: local file picName
                            String filename = AppCore.saveBitmap(theImage, getPicName() + ".png");
                            if(filename == null || filename.length() < 1){
                                AppCore.getInstance().log(2, "ERROR, CameraShotPopup send picture invalid filename, probabaly could not be saved to local filesystem");
                                return;
                            } else {
                                AppCore.getInstance().log(3,"EVENT, CameraShotPopup filename: " + filename);
                            }

                            //2. upload picture: picName
                            String sip = AppCore.getInstance().getSetting("sipusername", false);
                            String pwd = AppCore.getInstance().getSetting("password", false);
                            String sipServer = AppCore.getInstance().getSetting("serveraddress_user", false);
                            if (sip == null) sip = "";
                            if (pwd == null) pwd = "";
                            if (sipServer == null) sipServer = "";
                            // The remote folder name is the hash of the encoded mix of SIP user,
                            // password, server, the current destination and a fixed suffix. The
                            // same account and peer always map to the same folder.
                            String ftDirName = sip + "" + pwd + "" + sipServer + "" + destination + "YOUR_FOLDER_SALT";
                            ftDirName = AppCore.hash(AppCore.getInstance().encode(ftDirName));
                            // Engine.ftpLogin is read as "user:password@host:port". For example,
                            // "u:p@h:22" gives user "u", password "p", host "h" and port "22". A
                            // string without ":" or "@" throws here, and the catch logs it.
                            String helper = Engine.ftpLogin;
                            String sftpUser = helper.substring(0, helper.indexOf(":"));
                            String sftpPassword = helper.substring(helper.indexOf(":")+1, helper.indexOf("@"));
                            String host = helper.substring(helper.indexOf("@")+1, helper.lastIndexOf(":"));
                            String port = helper.substring(helper.lastIndexOf(":")+1);

                            WorkerThread.sftpHost = host;
                            // Port 21 is used unless the parsed port is numeric.
                            WorkerThread.sftpPort = 21;
                            if(port != null && port.length() > 0 && AppCore.isNumeric(port)){
                                WorkerThread.sftpPort = AppCore.toInt(port, WorkerThread.sftpPort);
                            }
                            WorkerThread.sftpUser = sftpUser;
                            WorkerThread.sftpPassword = sftpPassword;
                            WorkerThread.sftpRemoteName = ftDirName + "/" + filename;
                            WorkerThread.sftpContent = "";
                            WorkerThread.sftpType = "chat_send_image";
                            WorkerThread.sftpLocalPath = filename;
                            // The upload is only queued: the static fields describe the file and
                            // the pending flag is raised. The upload is done outside this class.
                            WorkerThread.sftpUploadPending = true;

                            String uri = Engine.uploadUrl;
                            if (uri.length() < 1) uri = Engine.uploadUrlFallback;
                            // With address mode -1 or 1 and both addresses set, the from-address
                            // inside the upload URL is replaced by the to-address.
                            if ((Engine.uploadAddressMode == -1 || Engine.uploadAddressMode == 1) && Engine.uploadAddressFrom != null && Engine.uploadAddressFrom.length() > 0 && Engine.uploadAddressTo != null && Engine.uploadAddressTo.length() > 0 && uri.indexOf(Engine.uploadAddressFrom) >= 0) {
                                uri = uri.replace(Engine.uploadAddressFrom, Engine.uploadAddressTo); //use different address for sending file
                            }
                            if (uri.length() > 0 && uri.charAt(uri.length() - 1) != '/' && uri.charAt(uri.length() - 1) != '\\') {
                                uri += "/";
                            }

                            String sent = uri + ftDirName + "/" + filename;
                            String message = sent;
                            AppCore.getInstance().log(4,"EVENT, chat SendImage dest: " + destination + ", file: " + filename + ", path: " + sent);
                            messageInput.setText(message);
                            // The link goes into the message box and is sent with a nine-second
                            // delay for chat. For SMS it is sent at once.
                            sendMessage(9000);

                        }
                    } catch (Throwable e) {
                        AppCore.getInstance().log(2,"CameraShotPopup OK click", e);
                    }
                    // Resets the cached name after OK, whether or not the send succeeded.
                    picName = "";
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppCore.getInstance().log(5,"EVENT, CameraShotPopup cancel onclick");
                    picName = "";
                }
            });

            // The button listeners are set after the dialog is created so that each can cancel
            // this same dialog once its activity has started.
            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setIcon(R.drawable.dropdown);
            dialog.show();

            loadPicButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        AppCore.getInstance().log(5,"EVENT, CameraShotPopup button load picture click");
                        // Opens an image picker; its result comes back as REQ_LOAD_PICTURE.
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQ_LOAD_PICTURE);
                        dialog.cancel();
                    } catch (Throwable tt) {
                        AppCore.getInstance().logException(3, "set onclick for view cccrghjgw33333", tt);
                    }
                }
            });

            takePicButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        AppCore.getInstance().log(5,"EVENT, CameraShotPopup button take picture click");
                        // Creates the target file and starts the camera with REQ_TAKE_PICTURE. The
                        // path is kept in cameraFile for onActivityResult.
                        cameraFile = createImageFile();
                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());
                        Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                        startActivityForResult(i, REQ_TAKE_PICTURE);
                        dialog.cancel();
                    } catch (Throwable tt) {
                        AppCore.getInstance().logException(3, "set onclick for view aaakllllll", tt);
                    }
                }
            });

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat CameraShotPopup", e);
        }
    }

    /**************************************************************************************************************************************************************************/

    public void showClearHistoryAlert(String outboxFile) {

        try {

            // Asks for confirmation before deleting. The dialog cannot be dismissed by back or
            // outside taps; the listeners receive this activity and the history file path.
            String title = getResources().getString(R.string.menu_chat_clear_history);
            String s = getResources().getString(R.string.delete_chat_alert);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(s);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new ChatClearHistoryListener(this, outboxFile));
            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new ChatClearHistoryCancelListener(this));

            AlertDialog alert = builder.create();
            alert.setTitle(title);
            alert.setIcon(R.drawable.icon_warning);
            alert.show();

        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat ClearHistoryAlert", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    public void addToGroupChat(String destination, String name) {

        try {

            // Adds one member to the group. It extends groupMembers, the title, groupChatNames and
            // the recipient field, and informs the existing members over SIP when a chat group is
            // already active.
            if (destination == null || destination.trim().length() < 1) {
                AppCore.getInstance().log(2,"ERROR, chat: AddToGroupChat invalid destination: " + destination);
                return;
            }

            String dest = destination;
            if (name == null || name.trim().length() < 1) {
                // When no name is given, the contact name for the number is used.
                name = Call.getContactNameFromNumber(dest, true);
            }
            if (groupMembers == null) groupMembers = "";
            if (groupMembers.length()>0) groupMembers += ",";
            groupMembers += destination;

            // The title uses the static Chat.destination, because the parameter hides it, and adds
            // every member, for example "Chat - 111,222".
            String newTitle = msgTypeLabel + " - " + Chat.destination;
            if (groupMembers!=null && groupMembers.length()>0) newTitle += "," + groupMembers;
            titleView.setText(newTitle);

            String to = toNumberInput.getText().toString();
            if (to == null) to = "";
            to = to.trim();

            if (groupChatNames == null) groupChatNames = "";
            // The first added member is preceded by destinationName. For example, destinationName
            // "Ann" and member "Bob" give "Ann,Bob", and then "Cy" gives "Ann,Bob,Cy".
            if (groupChatNames.length() > 0) {
                groupChatNames += ",";
            } else if (destinationName!=null && destinationName.length()>0) {
                groupChatNames += destinationName + ",";
            }
            groupChatNames += name;

            // Only in an active chat group: each current recipient is told that the new member
            // joined. The new member then gets a notice listing the current recipients.
            if (groupChatActive && chatType.equals("chat")) {
                to = to.replace(" ","").replace(",,",",");
                String[] dests = to.split(",");
                for (int ii =0; ii<dests.length; ii++) {
                    if (dests[ii] != null && dests[ii].trim().length() >= 1) {

                        String message = destination + " " + getResources().getString(R.string.gc_message2);
                        if(PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                            PhoneService.instance.sipStack.dial(1, dests[ii].trim(), groupChatNames, message);
                        }
                    }
                }
                String txt = "[" + getResources().getString(R.string.gc_message) + ": " + to + "]";
                if(PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                    PhoneService.instance.sipStack.dial(1, destination, groupChatNames, txt);
                }
            }

            // The recipient field is extended, for example "111" with "222" becomes "111,222", and
            // the pick-contact row is shown for the group.
            if (to.length() > 0) to += ",";
            to += destination;

            toNumberInput.setText(to);
            if (pickContactRow.getVisibility() == View.GONE) pickContactRow.setVisibility(View.VISIBLE);

            AppCore.getInstance().log(2,"EVENT, chat: AddToGroupChat: " + destination);

        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat AddToGroupChat", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    public void showContactGroupChatPopup() {

        try {

            AppCore.getInstance().log(2,"EVENT, ContactGroupChatPopup onclick");
            String title = getResources().getString(R.string.menu_groupchat);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.adialog_groupchat, (ViewGroup) this.findViewById(R.id.root_layout));

            final EditText numberField = (EditText) layout.findViewById(R.id.number_grchat);
            ImageButton pickButton = (ImageButton) layout.findViewById(R.id.grchat_pick_contact);

            builder.setView(layout);

            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // A non-empty, trimmed number is added with an empty name, so addToGroupChat
                    // looks the name up. An empty field shows the recipient error toast.
                    String number = numberField.getText().toString();
                    if (number == null) number = "";
                    AppCore.getInstance().log(5,"EVENT, ContactGroupChatPopup ok onclick, number: " + number);

                    if(number.trim().length() > 0){
                        addToGroupChat(number.trim(), "");
                    }else{
                        showToast(getResources().getString(R.string.err_msg_15));
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppCore.getInstance().log(5,"EVENT, ContactGroupChatPopup cancel onclick");
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setIcon(R.drawable.btn_add_contact_txt);
            dialog.show();
            // When the empty number field gets focus, the soft keyboard is forced open.
            numberField.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View v, boolean focus) {
                    if(focus){
                        if(numberField.getText()==null || numberField.getText().toString().trim().length() <= 0) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                }
            });

            pickButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        // Picking from contacts replaces manual entry: the contacts tab opens for
                        // result 58645 and this dialog closes.
                        pickGroupChatContact();
                        dialog.cancel();
                    } catch (Throwable tt) {
                        AppCore.getInstance().logException(3, "set onclick for view bdsxvvvvv", tt);
                    }
                }
            });

        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat ContactGroupChatPopup", e);
        }
    }

    /**************************************************************************************************************************************************************************************************************/

    public void openFileTransfer() {

        try {

            // The trimmed recipient is passed as the "destination" extra only when non-empty.
            String numberTo = toNumberInput.getText().toString();
            if (numberTo == null) numberTo = "";
            numberTo = numberTo.trim();
            Intent i = new Intent(this, FileTransfer.class);
            if (numberTo.length() > 0) i.putExtra("destination", numberTo);
            startActivity(i);

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat FileTransfer", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    public void showToast(String toastMessage) {

        try {

            // Long, vertically centered toast used for input errors.
            Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

        } catch (Throwable e) {
            AppCore.getInstance().log(2,"chat ShowToast", e);
        }
    }

    /*************************************************************************************************************************************************************************/

    public void openContactDetails() {

        // Passes the contact id, name and number found for the peer to the details screen.
        AppCore.getInstance().log(4,"EVENT, chat start activity ContactDetails");
        Intent callIntent = new Intent(this, ContactDetails.class);
        callIntent.putExtra("contact_id", contactId);
        callIntent.putExtra("is_contact", "true");
        callIntent.putExtra("name", contactName);
        callIntent.putExtra("number", destination);
        startActivity(callIntent);
    }

    /**************************************************************************************************************************************************************************************************************/

    public void pickGroupChatContact() {

        try {
            AppCore.getInstance().log(5,"EVENT, chat PickCtGroupChat onclick");
            // The flags mark the contacts tab's pick as a group-member choice. onActivityResult
            // clears them when result 58645 comes back.
            PhoneService.lastSipStatus = true;
            PhoneService.lastPushMessage = "group_chatsms";
            Intent intent = new Intent(instance, TabAct.class);
            intent.putExtra("tab", "contacts");
            startActivityForResult(intent, 58645);

        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat PickCtGroupChat", e);
        }
    }

    /**************************************************************************************************************************************************************************************************************/

    public void pickContactToSend() {

        try {
            AppCore.getInstance().log(5,"EVENT, chat PickCtSendCt onclick");
            // The flags mark the contacts tab's pick as a contact to paste into the message.
            // onActivityResult clears them when result 28339 comes back.
            PhoneService.lastSipStatus = true;
            PhoneService.lastPushMessage = "chatsms_sendcontact";
            Intent intent = new Intent(instance, TabAct.class);
            intent.putExtra("tab", "contacts");
            startActivityForResult(intent, 28339);

        } catch (Throwable e) {
            AppCore.getInstance().log(3,"chat PickCtSendCt", e);
        }
    }

    /**************************************************************************************************************************************************************************/

}
