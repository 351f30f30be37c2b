package com.lanmelio.mizudroid.app;

import sip.phone.app.R;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import voip.client.core.engine.BackgroundThreads;
import app.tunnel.Engine;
import app.tunnel.WebPhoneApi;
import app.calllog.AppCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static fields are shared state that Call, Chat, TabAct and this service read and set; instance
 * fields belong to the running service.
 */
public class PhoneService extends Service {
    public static int currentAudioCodec;
    public static boolean startupPending = true;
    public static String currentAccount = "";
    public static boolean serviceRunning;
    public static boolean callActivityVisible;
    public static boolean chatActive;
    public static boolean contactDetailsVisible;
    public static boolean settingsVisible;
    public static boolean callLogPopupVisible;
    public static boolean contactsVisible;
    public static boolean tabActivityVisible;
    public static boolean webRtcRunning;
    public static List<List<String>> callLog = new ArrayList<>();
    public static boolean callLogDirty;
    public static long lastCallStart;
    public static boolean callAnswered;
    public static boolean callSessionActive;
    public static boolean callInProgress;
    public static boolean callEverConnected;
    public static boolean callFinishedFlag;
    public static boolean callNotificationActive;
    public static boolean suppressAccountRefresh;
    public static String callStatusText;
    public static String lastCallInfo;
    public static String callDirection;
    public static long callStartTime;
    public static String pendingMessage;
    public static boolean creditRequested;
    public static int creditCallCounter;
    public static boolean statusDirty;
    public static int batteryLevel;
    public static long activityWatchStart;
    public static long lastLaunchTime;
    public static String incomingCallerName;
    public static boolean incomingCallActive;
    public static long lastIgnoreTime;
    public static boolean acceptRequested;
    public static boolean rejectRequested;
    public static boolean ignoreRequested;
    public static String lastStatusMessage;
    public static boolean contactsDirty;
    public static boolean callConnected;
    public static boolean newUserReceived;
    public static String channelVersion;
    public static String channelPrefix;
    public static String channelTitle;
    public static String channelDescription;
    public static int lineIndex;
    public static String apiCallTarget;
    public static long apiCallStart;
    /**
     * Keyed by line id; each value uses the 10-entry layout built in the Ringing handler.
     */
    public static HashMap<Integer, List<String>> callDetailsCache;
    public static long lastCheckTime;
    public static long lastSyncTime;
    public static int retryCount;
    public static long lastActivityTime;
    public int checkInterval = 25;
    public int tickCount = 0;
    public boolean deviceReady = false;
    public boolean callHandled = false;
    public String remoteNumber = "";
    public boolean pendingAfterCallUpdate = false;
    public boolean pendingAfterCallCleanup = false;
    public boolean pendingAfterCallRefresh = false;
    public boolean pendingAfterCallReset = false;
    public boolean incomingRinging = false;
    public boolean incomingCallPending = false;
    public long callFinishedTime = 0L;
    public String lastStatusText = "";
    /**
     * -5 means no line; processNotification uses the same default when field 1 is not numeric.
     */
    public int lastStatusLine = -5;
    public String lastEventText = "";
    public String lastEventType = "";
    public int lastEventLine = -5;
    public String lastCommand = "";
    public boolean alarmActive = false;
    public int callState2 = 0;
    public boolean firstRun = true;
    public int refreshSeconds = 600;
    public int retryCounter = 0;
    public int errorCount = 0;
    public int restartCount = 0;
    public int wakeCount = 0;
    public int pingCount = 0;
    public boolean allowReconnect = true;
    public boolean reconnecting = false;
    public int reconnectCount = 0;
    public String callerId = "";
    public WebPhoneApi sipStack = null;
    public int networkType = 0;
    public String lastCdrKey = "";
    public String lastRingingId = "";
    public int activeTicks = 0;
    public int lastNetworkState = 0;
    public BroadcastReceiver networkReceiver = null;
    public boolean receiverRegistered = false;
    public long lastNetworkChange = 0L;
    public long lastKeepAlive = 0L;
    public int lastBatteryState = -1;
    public Handler handler = null;
    public long lastPresenceTime = 0L;
    public long lastCdrTime = 0L;
    public String notificationType = "";
    public String callState = "";
    public String statusText = "";
    public long timerCycle = 1L;
    public long lastTimerRun = 0L;
    public boolean stopping = false;

    /**
     * Recalculates the recent calls off the UI thread. Cancellation is checked before and after
     * the work. It returns null when cancelled, and "ok" otherwise, even after a logged exception.
     */
    public class RecalculateRecentsTask extends AsyncTask<String, Void, String> {
        public RecalculateRecentsTask() {}

        @Override
        public String doInBackground(String... params) {
            try {
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                BackgroundThreads.prepare();
                Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
                if (isCancelled()) {
                    return null;
                }
                AppCore.getInstance().recalculateRecents(MyApplication.appContext, true, false);
                if (isCancelled()) {
                    return null;
                }
            } catch (Throwable e) {
                AppCore.getInstance().log(2, "phone RecalculateRecents doInBackground", e);
            }
            return "ok";
        }

        @Override
        public void onPostExecute(String result) {}

        @Override
        public void onPreExecute() {}
    }

    /**
     * Parses one engine notification line and updates call, chat, presence and UI state from it.
     * The usual shape is TYPE,line,state,rest. For example, "STATUS,2,Speaking" gives
     * notificationType "STATUS", drops the line field "2", and leaves callState and statusText
     * both "Speaking". Any early return ends processing of the whole notification, not just the
     * current section.
     */
    public void processNotification(String text) {
        try {
            if (text == null) {
                return;
            }

            try {
                if (text.length() < 1) {
                    return;
                }

                if (text.indexOf("WPNOTIFICATION,") >= 0) {
                    text = text.replace("WPNOTIFICATION,", "").trim();
                }

                if (text.indexOf(",NEOL \r\n") > 0) {
                    text = text.substring(0, text.indexOf(",NEOL \r\n"));
                }

                // statusText is the working copy, and each section below cuts pieces off it. text
                // keeps the unmodified line for logging and for reading the line id from field 1.
                // Sections run in order on the same statusText, so a section sees whatever the
                // earlier sections left.
                statusText = text.trim();

                if (statusText.indexOf("Loading application") >= 0
                        && !AppCore.getInstance().getSetting("register").equals("0")
                        && !getEngine().isConnected()) {
                    AppCore.getInstance().log(1, "STATUS,-1,Connecting...");
                }

                // An "error" anywhere in the text, in any letter case, ends processing of the
                // whole notification, not only this section.
                if (statusText.indexOf("SERVERCONTACTS") >= 0) {
                    if (statusText.toLowerCase().indexOf("error") >= 0) {
                        AppCore.getInstance().log(2, "ERROR, phoneservice: " + statusText);
                        return;
                    }

                    AppCore.getInstance().handleServerContacts(statusText, "servercontacts");
                }

            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice ProcessNotifications servercontacts", e);
            }

            try {
                if (statusText.indexOf("BLF,") >= 0) {
                    if (statusText.toLowerCase().indexOf("error") >= 0) {
                        AppCore.getInstance().log(2, "ERROR, phoneservice: " + statusText);
                        return;
                    }

                    AppCore.getInstance().handleBlfNotification(statusText, "blfnotification");
                }

            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice ProcessNotifications BLF", e);
            }

            // level records the last step reached, so each catch log shows where parsing stopped.
            // The same values (60 to 64) repeat in the NEWUSER and PRESENCE sections; the log
            // message tells them apart.
            int level=0;

            try {
                // Only an "ANSWER" within the first 30 characters counts, so the word appearing
                // later in a payload does not start this section. Worked example:
                // "ANSWER,RESULT:ok,REQUEST:getx,EOFANSWER" queues the answer "ok" and the request
                // "getx". A marker found at index 0 is left in place because every test below uses
                // "> 0".
                if (statusText.indexOf("ANSWER") >= 0 && statusText.indexOf("ANSWER") < 30) {

                    AppCore.getInstance().log(4, "EVENT, answer received: " + statusText);

                    level=1;

                    notificationType = "ANSWER";

                    int i = statusText.indexOf("ANSWER,");
                    if (i > 0) statusText = statusText.substring(i + 7).trim();

                    level=2;
                    i = statusText.indexOf("RESULT:");
                    if (i > 0) statusText = statusText.substring(i + 7).trim();

                    // The answer is queued only when a REQUEST: part follows it. The +7 and +8
                    // offsets skip "RESULT:" and "REQUEST:" exactly.
                    i = statusText.indexOf("REQUEST:");
                    level=3;
                    if (i > 0) {
                        String reqpart = statusText.substring(i + 8).trim();
                        level=4;

                        statusText = statusText.substring(0, i).trim();
                        level=5;
                        // Drops a single trailing comma that was left between the answer and the
                        // request part.
                        if (statusText.charAt(statusText.length() - 1) == ',') {
                            level=6;
                            statusText = statusText.substring(0, statusText.length() - 1);
                        }

                        level=7;
                        i = reqpart.indexOf(",EOFANSWER");
                        if (i > 0) {
                            level=8;
                            reqpart = reqpart.substring(0, i).trim();
                        }

                        level=9;
                        // answers and requests are queued, separated by #[_]#
                        synchronized (AppCore.pendingAnswers) {
                            // Entry k of pendingAnswers pairs with entry k of pendingRequests, so
                            // both strings must always be appended together inside this lock.
                            // Appending to only one of them shifts every later pair.
                            if (AppCore.pendingAnswers == null) AppCore.pendingAnswers = "";
                            if (AppCore.pendingRequests == null) AppCore.pendingRequests = "";

                            if (AppCore.pendingAnswers.length() > 0) AppCore.pendingAnswers = AppCore.pendingAnswers + "#[_]#";
                            if (AppCore.pendingRequests.length() > 0) AppCore.pendingRequests = AppCore.pendingRequests + "#[_]#";

                            AppCore.pendingAnswers = AppCore.pendingAnswers + statusText;
                            AppCore.pendingRequests = AppCore.pendingRequests + reqpart;
                            level=40;
                        }
                    }
                }

            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice ProcessNotifications req answer ("+Integer.toString(level)+") ", e);
            }

            // Expected fields are CHATCOMPOSING,n,sender,status. For example,
            // "CHATCOMPOSING,1,1001,1" shows "1001 composing..." when a chat screen is open. Only
            // status 1 produces output.
            if (statusText.indexOf("CHATCOMPOSING") >= 0) {
                if (statusText.toLowerCase().indexOf("error") >= 0) {
                    AppCore.getInstance().log(2, "ERROR, phoneservice CHATCOMPOSING: " + statusText);
                    return;
                }

                String cc[] = statusText.split(",");

                if (cc == null || cc.length < 4) {
                    AppCore.getInstance().log(2, "ERROR, phoneservice CHATCOMPOSING_2: " + statusText);
                    return;
                }

                String fromcon = "";
                int tocon = cc[1] != null && AppCore.isNumeric(cc[1].trim()) ? AppCore.toInt(cc[1].trim(), 0) : 0;

                if (cc[2] != null) fromcon = cc[2].trim();

                int status = cc[3] != null && AppCore.isNumeric(cc[3].trim()) ? AppCore.toInt(cc[3].trim(), tocon) : 0;

                if (status == 1 && chatActive && Chat.instance != null) {
                    String name = fromcon + " " + getResources().getString(sip.phone.app.R.string.composing) + "...";
                    AppCore.getInstance().log(3, "EVENT, " + name);
                    Chat.instance.showStatus(name, "EVENT");
                }

                level=56;
            }

            // Needs at least 7 fields: the peer in field 2, the delivery state in field 3 and the
            // message id in field 6. The state goes into column 4 of the newest message whose
            // unescaped column 2 starts with the id, compared case-insensitively. The search runs
            // from newest to oldest and stops at the first match.
            if (statusText.indexOf("CHATREPORT") >= 0) {
                String cc[] = statusText.split(",");

                if (cc != null && cc.length > 6) {
                    String fromcon = cc[2];
                    String oper = cc[3];
                    String chatid = cc[6];
                    String filename = "chata___" + currentAccount + "___" + fromcon.trim() + ".txt";

                    if (fromcon.length() > 0 && oper != null && oper.length() > 0 && chatid != null && chatid.length() > 0) {
                        chatid = chatid.toLowerCase();

                        // When a chat with this peer is open and has messages, only the in-memory
                        // list is updated here. Otherwise the stored history file for this account
                        // and peer is rewritten.
                        if (chatActive && Chat.currentPeer != null && Chat.currentPeer.equalsIgnoreCase(fromcon) && Chat.messages != null && Chat.messages.size() > 0) {
                            for (int x = Chat.messages.size() - 1; x >= 0; --x) {
                                String hid = Chat.messages.get(x).get(2);
                                if (hid != null && hid.length() >= 1 && AppCore.getInstance().unescape(hid).toLowerCase().indexOf(chatid) == 0) {
                                    Chat.messages.get(x).set(4, oper);

                                    if (chatActive && Chat.instance != null && Chat.currentPeer != null && Chat.currentPeer.equalsIgnoreCase(fromcon)) Chat.instance.refreshList();

                                    break;
                                }
                            }
                        }
                        else if (AppCore.fileExists(filename)) {
                            List<List<String>> mylistofchats = AppCore.readList(filename);
                            if (mylistofchats != null && mylistofchats.size() > 0) {
                                for (int x = mylistofchats.size() - 1; x >= 0; --x) {
                                    String hid = mylistofchats.get(x).get(2);
                                    if (hid != null && hid.length() >= 1 && AppCore.getInstance().unescape(hid).toLowerCase().indexOf(chatid) == 0) {
                                        mylistofchats.get(x).set(4, oper);

                                        AppCore.writeList(mylistofchats, filename);

                                        // This can still be the open chat, if its in-memory list
                                        // was empty; the view is then reloaded from the rewritten
                                        // file.
                                        if (chatActive && Chat.instance != null && Chat.currentPeer != null && Chat.currentPeer.equalsIgnoreCase(fromcon)) {
                                            Chat.messages = AppCore.readList(filename);
                                            Chat.instance.refreshList();
                                        }

                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            try {
                // Only handled when presence is enabled. The fields after the first comma are
                // version, prefix, then an optional title and description. For example,
                // "NEWUSER,2,100,Title" gives version "2", prefix "100", title "Title" and
                // description "". Fewer than two fields ends processing of the notification.
                if (statusText.indexOf("NEWUSER") >= 0 && AppCore.getInstance().isPresenceEnabled()) {
                    level=60;

                    if (statusText.toLowerCase().indexOf("error") >= 0) {
                        AppCore.getInstance().log(2, "ERROR, phoneservice NEWUSER: " + statusText);
                        return;
                    }

                    level=61;

                    String cc = "";
                    int i = statusText.indexOf(",");

                    level=62;

                    if (i > 0) {
                        cc = statusText.substring(i + 1, statusText.length()).trim();
                    }

                    level=63;

                    String parts[] = cc.split(",");
                    if (parts == null || parts.length < 2) {
                        AppCore.getInstance().log(2, "ERROR, phoneservice NEWUSER_2: " + statusText);
                        return;
                    }

                    level=64;

                    String versionnumber = parts[0];
                    String exten = parts[1];
                    String label = parts.length > 2 ? parts[2] : "";
                    String callmelabel = parts.length > 3 ? parts[3] : "";

                    channelVersion = versionnumber;
                    channelPrefix = exten;
                    channelTitle = label;
                    channelDescription = callmelabel;
                    newUserReceived = true;
                }

            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice ProcessNotifications presence NEWUSER ("+Integer.toString(level)+") ", e);
            }

            try {
                // The number is in field 0. The status comes from field 2, or from field 1 when
                // field 2 is absent or empty, and is lowercased. For example,
                // "PRESENCE,1001,x,Online" gives "online" and "PRESENCE,1001,Away" gives "away".
                if (statusText.indexOf("PRESENCE") >= 0 && AppCore.getInstance().isPresenceEnabled()) {
                    level=60;

                    if (statusText.toLowerCase().indexOf("error") >= 0) {
                        AppCore.getInstance().log(2, "ERROR, phoneservice presence: " + statusText);
                        return;
                    }

                    level=61;

                    String cc = "";
                    int i = statusText.indexOf(",");

                    level=62;

                    if (i > 0) {
                        cc = statusText.substring(i + 1, statusText.length()).trim();
                    }

                    level=63;

                    String parts[] = cc.split(",");
                    if (parts == null || parts.length < 2) {
                        AppCore.getInstance().log(2, "ERROR, phoneservice presence_2: " + statusText);
                        return;
                    }

                    level=64;

                    String pnumber = parts[0];
                    String pstatus = "";
                    if (parts.length > 2) pstatus = parts[2];
                    if ((pstatus == null || pstatus.length() < 1) && parts[1] != null && parts[1].length() > 0) pstatus = parts[1];

                    pstatus = pstatus.toLowerCase();

                    level=67;

                    boolean changed = AppCore.getInstance().updatePresence(pnumber, pstatus);

                    level=68;

                    // Contacts are marked dirty only when updatePresence reports a change, not on
                    // every presence line.
                    if (changed) {
                        contactsDirty=true;
                    }

                    level=71;
                }

            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice ProcessNotifications presence ("+Integer.toString(level)+") ", e);
            }

            try {
                // These are reset for every notification, so values from the previous one cannot
                // leak into the checks below.
                notificationType = "";
                callState = "";

                level=81;

                // Drops a leading "[...]" prefix before the type field is read.
                if (statusText.charAt(0) == '[') {
                    int i = statusText.indexOf("]");
                    if (i > 0) statusText = statusText.substring(i + 1, statusText.length()).trim();
                }

                level=82;

                // The type is the text before the first comma. A line with no comma is treated as
                // EVENT, with the whole text as its payload.
                int i = statusText.indexOf(",");
                if (i > 0) {
                    level=84;
                    notificationType = statusText.substring(0, i).trim();
                    statusText = statusText.substring(i + 1, statusText.length()).trim();
                } else {
                    level=85;
                    notificationType = "EVENT";
                }

                level=86;

                // Only these types go further. Anything else is logged as unknown and ends
                // processing, so a new notification type must be added to this list.
                if (notificationType.equals("STATUS") || notificationType.equals("CDR") ||
                        notificationType.equals("CHAT") || notificationType.equals("SUBSCRIBE") || notificationType.equals("NOTIFY") ||
                        notificationType.equals("EVENT") || notificationType.equals("ERROR") || notificationType.equals("WARNING") || notificationType.equals("POPUP") ||
                        notificationType.equals("CREDIT") || notificationType.equals("REGISTER") || notificationType.equals("RATING") || notificationType.equals("MWI") ||
                        notificationType.equals("START") || notificationType.equals("STOP") || notificationType.equals("ANSWER") || notificationType.equals("PRESENCE") ||
                        notificationType.equals("VREC") || notificationType.equals("SERVERCONTACTS") || notificationType.equals("NEWUSER") || notificationType.equals("INFO") ||
                        notificationType.equals("CHATREPORT") || notificationType.equals("LINE") ||
                        notificationType.equals("CHATCOMPOSING") || notificationType.equals("GROUP") || notificationType.equals("SERVERCONTACTS")
                        ) {
                } else {
                    AppCore.getInstance().log(5, "WARNING, unknown notification a: " + text);
                    return;
                }

                level=87;

                // Field 2 holds the conference peer list. It replaces the call screen title and
                // name, hides the detail and extra rows, and sets a conference avatar that matches
                // the dark or light icon setting.
                if (notificationType.equals("GROUP") && statusText.toLowerCase().indexOf("error") < 0) {
                    try {
                        String[] cparts = statusText.split(",");

                        if (cparts != null && cparts.length > 2) {
                            String peers = cparts[2];
                            if (peers != null && peers.length() > 0 && callActivityVisible && Call.instance != null) {
                                AppCore.getInstance().log(2, "EVENT, Group conference update peers to: " + peers);

                                if (Call.instance.titleView != null) {
                                    Call.instance.titleView.setText(peers);
                                }
                                if (Call.instance.nameView != null) {
                                    Call.instance.nameView.setText(peers);
                                }
                                if (Call.instance.detailView != null) {
                                    Call.instance.detailView.setText("");
                                    Call.instance.detailView.setVisibility(View.GONE);
                                }
                                if (Call.instance.extraView != null) {
                                    Call.instance.extraView.setText("");
                                    Call.instance.extraView.setVisibility(View.GONE);
                                }
                                if (Call.instance.avatarView != null) {
                                    if (AppCore.getInstance().useDarkIcons(Call.instance)) Call.instance.avatarView.setImageResource(sip.phone.app.R.drawable.default_contact_conf_black);
                                    else Call.instance.avatarView.setImageResource(sip.phone.app.R.drawable.default_contact_conf_white);
                                }
                            }
                        }
                    } catch (final Throwable e3) {
                        AppCore.getInstance().log(2, "phoneservice ProcessNotifications handle group conference", e3);
                    }
                }

                // Field 3 is the recording file name. It is written into column 5 of the first
                // call log row only when the log is non-empty and the name is non-blank.
                if (notificationType.equals("VREC")) {
                    String[] cparts = statusText.split(",");

                    if (cparts == null || cparts.length < 4) {
                        AppCore.getInstance().log(2, "ERROR, ProcessNotifications invalid call recording notification: " + statusText);
                    } else {
                        String vrec = cparts[3];
                        if (vrec == null) vrec = "";
                        vrec = vrec.trim();

                        AppCore.getInstance().log(2, "EVENT, ProcessNotifications received call recording filename: " + vrec);

                        if (callLog != null && callLog.size() > 0 && vrec.length() > 0) {
                            callLog.get(0).set(5, vrec);

                            callLogDirty = true;
                        }
                    }
                }

                if (notificationType.equals("CREDIT")) {
                    level=88;
                    creditRequested = true;
                    String m = statusText;
                    // Reformatting applies only when providerId is 59. For m = "12.50 left
                    // Currency=EUR", the value is "12.50" and the currency is " EUR", giving
                    // "12.50 EUR". Without "Currency=", m becomes just the first word.
                    if (Engine.providerId == 59) {
                        if (m == null) m = "";
                        m = m.trim();

                        int x = m.indexOf(" ");
                        if (x > 0) {
                            String value = m.substring(0, x).trim();

                            String currency = "";

                            int y = m.indexOf("Currency=");
                            if (y > 0) {
                                currency = m.substring(y+9);
                                if (currency == null) currency = "";
                                currency = currency.trim();
                                if (currency.length()>0) currency = " "+currency;
                            }

                            if (value != null && value.length() > 0) {
                                m = value+currency;
                            }
                        }
                    }

                    // The leading space is part of the stored text, as is the
                    // space-and-parentheses wrapping of ratingText below.
                    callStatusText = " "+m;
                } else if (notificationType.equals("RATING")) {
                    Call.ratingText = " (" + statusText.trim() + ")";
                } else if (notificationType.equals("REGISTER")) {
                } else {
                    notificationType.equals("MWI");
                }

                level=89;

                // Drops the line-number field, so the next field is the call state.
                i = statusText.indexOf(",");
                if (i > 0) statusText = statusText.substring(i + 1, statusText.length()).trim();

                level=90;

                i = statusText.indexOf(",");
                if (i > 0) {
                    level=91;
                    callState = statusText.substring(0, i).trim();
                    statusText = statusText.substring(i + 1, statusText.length()).trim();
                } else {
                    callState = statusText;
                }

                level=92;

                // Keeps only the text before "(". For example, "Ringing (2)" becomes "Ringing".
                i = callState.indexOf("(");
                if (i > 0) {
                    level=93;
                    callState = callState.substring(0, i).trim();
                }

                level=94;

                // An empty state or an empty remainder ends processing. When no fields follow the
                // state, statusText equals callState, so it is not empty.
                if (callState.length() < 1) {
                    AppCore.getInstance().log(5, "WARNING, unknown notification b: " + text);
                    return;
                }

                if (statusText.length() < 1) {
                    AppCore.getInstance().log(5, "WARNING, unknown notification c: " + text);
                    return;
                }

                level=95;
            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice ProcessNotifications more processing ("+Integer.toString(level)+") ", e);
            }

            try {
                // CDR fields are read from the raw text. Field 1 is the line id, 2 the remote URI,
                // 7 the duration in ms, 9 is logged, and 10 is the key used to detect duplicates.
                // Fewer than 10 fields throws here and is logged with level 113 before anything is
                // stored.
                if (notificationType.equals("CDR")) {
                    level=110;

                    AppCore.getInstance().logDetail("EVENT, phoneservice CDR received: " + text, 5);
                    if (text.indexOf(",") > 0) {

                        level=112;

                        String[] cparts = text.split(",");

                        level=113;

                        String tst = "";
                        if (cparts.length > 10) tst = cparts[10];
                        if (tst == null) tst = "";

                        AppCore.getInstance().logDetail("EVENT, " + cparts[9], 1);

                        String remoteuri = cparts[2].trim();
                        if (remoteuri == null) remoteuri = "";
                        if (shouldStripDomain() && remoteuri.indexOf("@") > 0) {
                            remoteuri = remoteuri.substring(0, remoteuri.indexOf("@"));
                        }

                        level=114;

                        // A CDR with the same key as the previous one within 3000 ms is dropped,
                        // and processing ends. The time and key are only updated for CDRs that are
                        // kept.
                        if (lastCdrTime != 0 && (Engine.nowMillis() - lastCdrTime) < 3000 && lastCdrKey.length() > 0 && tst.length() > 0 && tst.equalsIgnoreCase(lastCdrKey)) {
                            AppCore.getInstance().log(4, "EVENT, skip CDR, because it's same as the last one: " + tst);
                            return;
                        }

                        lastCdrTime = Engine.nowMillis();

                        String row = cparts[7];
                        lastCdrKey = tst;

                        // Rounds ms to the nearest second: 1499 gives 1 and 1500 gives 2.
                        long callSeconds = (AppCore.toInt(cparts[7], 0) + 500) / 1000;

                        if (incomingCallActive) {
                            if (callActivityVisible && Call.instance != null && sipStack != null) {
                                String info = sipStack.getCallInfo("-1");
                                if (info != null && info.length() > 0) Call.instance.showStatus(info, "EVENT");
                            }
                        }

                        int lineId = AppCore.toInt(cparts[1], -1);

                        // For a call flagged as incoming by the Ringing handler, the log type is
                        // "2" when it was not answered and lasted under 1 s, otherwise "1". Every
                        // other call is logged as "0". The flag is cleared so the next CDR is not
                        // treated as incoming.
                        if (this.incomingCallPending) {
                            level=115;
                            this.incomingCallPending=false;
                            if (!callAnswered && callSeconds < 1) {
                                level=116;
                                addToCallLog(remoteuri, "2", getEngine().callNote, callSeconds, lineId);
                            } else {
                                level=117;
                                addToCallLog(remoteuri, "1", getEngine().callNote, callSeconds, lineId);
                            }
                            callAnswered = false;
                            level=118;
                        } else {
                            level=119;
                            addToCallLog(remoteuri, "0", getEngine().callNote, callSeconds, lineId);
                        }

                        remoteNumber = "";
                        getEngine().callNote = "";

                        level=120;

                        // Only calls longer than 45 s count as successful; exactly 45 s does not.
                        if (callSeconds > 45) {
                            level=121;
                            int nr = AppCore.getInstance().getIntSetting("successfulcalls", 0);
                            nr = nr + 1;
                            AppCore.getInstance().setSetting("successfulcalls", Integer.toString(nr));
                            AppCore.getInstance().setSetting("lastcallsucceded", "true");
                        }
                        else
                            AppCore.getInstance().setSetting("lastcallsucceded", "false");

                        level=122;
                    }
                }
            }catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice CDR and save to call history ("+Integer.toString(level)+") ", e);
            }

            try {

                // Video markers are matched anywhere in the raw text, whatever the notification
                // type.
                if (text.indexOf("VIDEO_REMOTE") >= 0) {
                    if (Call.instance != null) {
                        level=150;
                        Call.instance.showRemoteVideo();
                    }
                }

                if (text.indexOf("VIDEO_CLOSE") >= 0 || text.indexOf("VIDEO,STOP") >= 0) {
                    if (Call.instance != null) {
                        level=151;
                        Call.instance.closeVideo();
                    }
                }

                if (notificationType.equals("STATUS")) {

                    if (callState.equals("CallConnect"))
                    {

                        String[] parts = statusText.split(",");

                        int lineid = -1;

                        // The line id is field 1 of the raw text. Ids below 1 are rejected.
                        try {
                            String cparts1[] = text.split(",");
                            if (cparts1 != null && cparts1.length > 1 && AppCore.isNumeric(cparts1[1]))
                                lineid = AppCore.toInt(cparts1[1], -1);

                        } catch (final Throwable e) {
                            AppCore.getInstance().log(2, "ERROR, ProcessNotifications, get current line CallConnect" + text, e);
                        }

                        if (lineid < 1) {
                            AppCore.getInstance().log(2, "ERROR, ProcessNotifications, CallConnect: invalid line");
                        } else {
                            // Index 3 of a line entry holds the connect timestamp and index 4 the
                            // disconnect timestamp (see the layout at 931). The size check keeps
                            // both indexes in range.
                            if (callDetailsCache != null && callDetailsCache.get(lineid) != null && callDetailsCache.get(lineid).size() > 5) {
                                callDetailsCache.get(lineid).set(3, Long.toString(AppCore.timestamp()));
                            }

                            if (Call.instance != null) Call.instance.updateLine(lineid, false);
                        }

                        AppCore.getInstance().onLineStateChanged();
                    }

                    if (callState.equals("CallDisconnect")) {


                        String[] parts = statusText.split(",");

                        int lineid = -1;

                        try {
                            String cparts1[] = text.split(",");
                            if (cparts1 != null && cparts1.length > 1 && AppCore.isNumeric(cparts1[1]))
                                lineid = AppCore.toInt(cparts1[1], -1);

                        } catch (final Throwable e) {
                            AppCore.getInstance().log(2, "ERROR, ProcessNotifications, get current line CallDisconnect" + text, e);
                        }

                        // activeTicks counts lines set up by Ringing or CallSetup and never goes
                        // below 0.
                        if (activeTicks > 0) activeTicks--;

                        AppCore.getInstance().onLineStateChanged();


                        callConnected = false;

                        // If the incoming controls are still showing when a line drops, the screen
                        // switches back to the in-call controls.
                        if (callActivityVisible && Call.instance != null && Call.instance.callControls != null && Call.instance.incomingControls != null && Call.instance.extraControls != null
                                && Call.instance.incomingControls.getVisibility() == View.VISIBLE) {
                            Call.instance.callControls.setVisibility(View.VISIBLE);
                            Call.instance.incomingControls.setVisibility(View.GONE);
                            Call.instance.extraControls.setVisibility(View.VISIBLE);
                        }

                        if (lineid < 1) {
                            AppCore.getInstance().log(2, "ERROR, ProcessNotifications, CallDisconnect: invalid line");
                        } else {
                            if (callDetailsCache != null && callDetailsCache.get(lineid) != null && callDetailsCache.get(lineid).size() > 5) {
                                callDetailsCache.get(lineid).set(4, Long.toString(AppCore.timestamp()));
                            }

                            if (Call.instance != null) Call.instance.updateLine(lineid, false);
                        }

                        // The extra controls are hidden once no lines remain.
                        if (callActivityVisible && Call.instance != null && Call.instance.getLineCount() < 1
                                && Call.instance.extraControls != null && Call.instance.extraControls.getVisibility() == View.VISIBLE) {
                            Call.instance.extraControls.setVisibility(View.INVISIBLE);
                        }

                        startForegroundNotification();
                    }

                    if (callState.equals("Call Finished"))
                    {
                        level=152;

                        callFinishedFlag=true;
                        this.callFinishedTime=Engine.nowMillis();

                        AppCore.getInstance().log(2, "EVENT, Phoneservice on call finished, closeCallAtivity set to TRUE");

                        level=153;

                        if (Call.instance != null && Call.instance.hangupButton!=null) {
                            Call.instance.hangupButton.setImageResource(sip.phone.app.R.drawable.btn_close_txt);
                            Call.instance.onCallFinished();
                        }

                        // finishState is raised to at least 1 and never lowered here.
                        if (Call.finishState < 1) Call.finishState = 1;


                        try {
                            if (Call.instance != null && Call.instance.sensorManager!=null) Call.instance.sensorManager.unregisterListener(Call.instance);
                            Call.instance.sensorManager=null;
                        }catch (final Throwable e) {  }

                        level=154;

                        callSessionActive = false;
                        callInProgress = false;

                        // The account status refresh is skipped while it is suppressed or while
                        // the call notification is active.
                        if (!suppressAccountRefresh && !callNotificationActive) updateAccountStatus(currentAccount);
                        lastCallInfo = "";
                        creditCallCounter = 11950;
                        callerId = "";
                        callHandled = false;

                        level=155;
                    }

                    if (callState.equals("Finished"))
                    {
                        // Closes the call screen only when an incoming call rang and was never
                        // answered.
                        if (this.incomingRinging && !callAnswered) {
                            level=160;
                            if (Call.instance != null)
                                Call.instance.closeActivity();
                        }


                        callSessionActive = false;
                        callInProgress = false;

                        this.incomingRinging = false;
                        // All four after-call flags are raised together, and the per-call fields
                        // are cleared for the next call.
                        pendingAfterCallUpdate = true;
                        pendingAfterCallCleanup = true;
                        pendingAfterCallRefresh = true;
                        pendingAfterCallReset = true;
                        lastCallStart = 0;
                        lastCallInfo = "";
                        callerId = "";
                        callHandled = false;
                        batteryLevel=1;

                        level=161;
                    }



                    // Fields after the state are: number [0], direction [2], display name [3],
                    // call id [4] and a video flag [11]. For example,
                    // "STATUS,1,Ringing,1001,0,2,Front desk,c7" is an incoming call from 1001 with
                    // id "c7".
                    if (callState.equals("Ringing") || callState.equals("CallSetup"))
                    {

                        // The raw text without spaces is kept as callerId, so the same ringing
                        // line does not run the incoming branch twice.
                        String info = text.replace(" ", "");

                        incomingCallActive=true;
                        apiCallStart=-1;
                        apiCallTarget="";

                        String[] parts = statusText.split(",");

                        if (parts == null || parts.length < 3) {
                            AppCore.getInstance().log(3, "EVENT, ProcessNotifications, skip ringing event, because not enough parameters: " + statusText);
                            return;
                        }

                        int lineid = -1;

                        try {
                            String cparts1[] = text.split(",");
                            if (cparts1 != null && cparts1.length > 1 && AppCore.isNumeric(cparts1[1]))
                                lineid = AppCore.toInt(cparts1[1], -1);

                        } catch (final Throwable e) {
                            AppCore.getInstance().log(2, "ERROR, ProcessNotifications, get current line" + text, e);
                        }



                        lineIndex=lineid;

                        String callId = parts[4];


                        // Each call id is handled once. A repeated Ringing only refreshes the
                        // status text and ends processing.
                        if (this.lastRingingId != null && this.lastRingingId.length() > 0 && this.lastRingingId.equals(callId)) {
                            AppCore.getInstance().log(2, "EVENT, " + callState + " already handled for: " + callId);
                            if (callState.equals("Ringing") && Call.instance != null) {
                                Call.instance.showStatus("Ringing", "STATUS");
                            }
                            return;
                        }

                        this.lastRingingId = callId;

                        this.activeTicks++;

                        callStartTime = AppCore.timestamp();

                        if (parts[0] == null)
                            parts[0] = "";

                        level=163;

                        remoteNumber = parts[0].trim();

                        AppCore.getInstance().setCurrentPeer(remoteNumber);

                        if (lineid>0 && remoteNumber != null && remoteNumber.length() > 0) {
                            String name = parts[3];
                            if (name == null) name = "";
                            name = name.trim();

                            if (name.length() < 1 || name.equals(remoteNumber)) name = Call.getContactNameFromNumber(remoteNumber, true);

                            if (callDetailsCache == null) callDetailsCache = new HashMap<Integer, List<String>>();
                            // Line entry layout: 0 number, 1 direction, 2 start timestamp, 3
                            // connect timestamp (-1 until connected), 4 end timestamp (-1), 5
                            // empty, 6 call id, 7 and 8 "true", 9 display name.
                            List<String> list = new ArrayList<String>();
                            list.add(0, remoteNumber);
                            list.add(1, parts[2]);
                            list.add(2, Long.toString(AppCore.timestamp()));
                            list.add(3, "-1");
                            list.add(4, "-1");
                            list.add(5, "");
                            list.add(6, callId);
                            list.add(7, "true");
                            list.add(8, "true");
                            list.add(9, name);
                            callDetailsCache.put(lineid, list);

                            if (Call.instance != null) Call.instance.updateLine(lineid, false);
                        }

                        callSessionActive = true;
                        callInProgress = false;
                        callEverConnected = false;

                        if (Engine.providerId == 59) AppCore.getInstance().log(2, "EVENT, nativecall received is enabled: "+Boolean.toString(Engine.nativeCallReceiverEnabled));

                        String direction = parts[2];

                        level=164;

                        callDirection = "outgoing";

                        // Direction "2" is treated as incoming. The steps below keep this order:
                        // WebRTC check, notification action, block list, the incoming-calls
                        // setting, video recall, ringing state, then the UI.
                        if (direction != null && direction.equals("2") && !info.equals(callerId)) {

                            callDirection = "incomming";

                            if (callSessionActive && Call.instance != null && Call.instance.incomingControls != null && Call.instance.incomingControls.getVisibility() == View.GONE && Call.instance.callControls != null && Call.instance.extraControls != null) {
                                Call.instance.callControls.setVisibility(View.GONE);
                                Call.instance.incomingControls.setVisibility(View.VISIBLE);
                                Call.instance.extraControls.setVisibility(View.GONE);
                            }

                            // The missing-stack error is logged only when the stack was never
                            // stopped, was stopped at least 3 h (10,800,000 ms) ago, or the clock
                            // went backwards.
                            if (sipStack == null) {
                                if (AppCore.getInstance().stackStopTime == 0 || (Engine.nowMillis() - AppCore.getInstance().stackStopTime) >= (3 * 60 * 60 * 1000) || (Engine.nowMillis() - AppCore.getInstance().stackStopTime) < 0)
                                    AppCore.getInstance().log(2, "ERROR,phoneservice process incoming call, SipStack is NULL, probably not started");
                            }

                            if (webRtcRunning) {
                                AppCore.getInstance().log(4,
                                        "call ignored because WebRTC webphone is running and handling calls: " + remoteNumber);
                                sipStack.ignore(-1);
                                return;
                            }

                            lastIgnoreTime=0;

                            // Accept takes priority over reject, and reject over ignore. All three
                            // requests are cleared below, so they apply only to this call.
                            if (acceptRequested) {
                                AppCore.getInstance().log(4, "call accepted because user clicked on notification: " + remoteNumber);

                                callAnswered = true;
                                sipStack.accept(-1);
                                if (Call.instance != null) Call.instance.answer();
                            } else if (rejectRequested) {
                                AppCore.getInstance().log(4, "call rejected because user clicked on notification: " + remoteNumber);

                                callAnswered = true;
                                sipStack.reject(-1);

                                if (TabAct.instance != null) TabAct.instance.finish();
                                if (Call.instance != null) {
                                    AppCore.getInstance().log(3, "EVENT, call finishing activity due to reject from notification");
                                    Call.instance.finish();
                                }
                            } else if (ignoreRequested) {
                                AppCore.getInstance().log(4, "call ignored because user clicked on notification: " + remoteNumber);

                                callAnswered = true;
                                sipStack.ignore(-1);

                                if (TabAct.instance != null) TabAct.instance.finish();
                                if (Call.instance != null) {
                                    AppCore.getInstance().log(3, "EVENT, call finishing activity due to ignore from notification");
                                    Call.instance.finish();
                                }
                            }

                            acceptRequested = false;
                            rejectRequested = false;
                            ignoreRequested = false;


                            startForegroundNotification();


                            level=168;

                            String peername = Call.normalizeNumber(remoteNumber);

                            // A blocked caller, or calls with the callreceiver setting at 0, are
                            // dropped with a reason and end processing before any UI starts.
                            if (peername != null && peername.length() > 0 && AppCore.getInstance().isBlocked(peername)) {
                                incomingCallActive=false;

                                level=169;

                                sipStack.drop(-1,"Blocked caller");

                                AppCore.getInstance().log(4, "call dropped because blocked contact: " + remoteNumber);
                                return;
                            }

                            level=170;

                            if (AppCore.getInstance().getIntSetting("callreceiver", 1) == 0) {
                                incomingCallActive=false;

                                level=171;

                                sipStack.drop(-1,"Incoming calls disabled");

                                AppCore.getInstance().log(4, "call dropped because incoming calls are disabled: " + remoteNumber);
                                return;
                            }

                            level=172;

                            AppCore.getInstance().log(4, "EVENT, phoneservice ProcessNotifications received incoming call, starting Call activity");

                            // The default of -1 means recall is on unless the setting is exactly
                            // 0.
                            if (AppCore.getInstance().getIntSetting("callbackonincomingvideo", -1) != 0) {
                                level=173;
                                boolean dsa = AppCore.getInstance().isVideoEnabled();

                                if (dsa) {
                                    level=174;

                                    if (sipStack == null) {
                                        if (AppCore.getInstance().stackStopTime == 0 || (Engine.nowMillis() - AppCore.getInstance().stackStopTime) >= (3 * 60 * 60 * 1000) || (Engine.nowMillis() - AppCore.getInstance().stackStopTime) < 0)
                                            AppCore.getInstance().log(2, "WARNING,sipstack is null on incoming video call");
                                    } else {
                                        boolean isVideo = sipStack.isVideoCall();

                                        AppCore.getInstance().log(2, "EVENT, Incoming call, isvideocall: " + Boolean.toString(isVideo));

                                        String[] prts = statusText.split(",");
                                        // A video call, or field 11 equal to "1", is dropped with
                                        // an X-Autorecall header and called back as a video call.
                                        // The call screen closes after 700 ms. There is no return
                                        // here, so the ringing steps below still run.
                                        if (isVideo || (prts != null && prts.length > 11 && prts[11] != null && prts[11].equals("1"))) {
                                            AppCore.getInstance().log(2, "EVENT, Incoming call, recall with video");

                                            level=175;
                                            sipStack.addHeader(-1, "X-Autorecall: yes");

                                            level=176;
                                            sipStack.drop(-1, "recall with video");

                                            level=177;
                                            Handler h = new Handler();
                                            h.postDelayed(new Runnable() {
                                                public void run() {
                                                    try {
                                                        if (Call.instance != null && !Call.instance.isFinishing()) {
                                                            AppCore.getInstance().log(3, "EVENT, call finishing activity due to incoming video call handling");
                                                            Call.instance.finish();
                                                        }
                                                    } catch (final Throwable e) {
                                                        AppCore.getInstance().log(2, "phoneservice closecall handler inner run", e);
                                                    }
                                                }
                                            }, 700);

                                            if (TabAct.instance != null)
                                                TabAct.instance.startVideoCall(prts[0]);
                                            else
                                                AppCore.getInstance().log(2, "ERROR, Incoming call, recall with video TabAct instance is NULL");
                                        }
                                    }
                                }
                            }

                            level=178;

                            this.incomingRinging=true;

                            this.incomingCallPending=true;
                            callSessionActive = true;
                            callInProgress = false;
                            callEverConnected = false;

                            level=179;

                            setProfileHeaders(lineid);


                            AppCore.getInstance().setSetting("redial", remoteNumber);
                            AppCore.getInstance().setSetting("lastincalltime", Long.toString(Engine.nowMillis()));


                            // The call screen is not launched again when it is already visible
                            // with more than one line.
                            if (callActivityVisible && callDetailsCache != null && Call.instance != null && Call.instance.getLineCount() > 1) {
                                AppCore.getInstance().log(5, "EVENT, call activity already started " + remoteNumber);
                            } else {

                                int screenLocked;

                                // Screen state used below: 1 for below Android 10, 2 for unlocked
                                // within the last 10 s, 3 for interactive with keyguard and lock
                                // both at 1, 0 for not interactive with keyguard -1 and lock 0,
                                // and -1 for anything else.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    screenLocked = 1;
                                } else if (Engine.lastUnlockTime != 0 && (Engine.nowMillis() - Engine.lastUnlockTime) < 10000 && (Engine.nowMillis() - Engine.lastUnlockTime) >= 0) {
                                    screenLocked = 2;
                                } else if (isInteractive() && getKeyguardState() == 1 && getLockState() == 1) {
                                    screenLocked = 3;
                                } else if (!isInteractive() && getKeyguardState() == -1 && getLockState() == 0) {
                                    screenLocked = 0;
                                } else {
                                    screenLocked = -1;
                                }


                                // A full-screen notification is used only in state 0, at most once
                                // per 10 s. Every other case starts the Call activity directly. A
                                // negative elapsed time, meaning the clock moved back, counts as
                                // expired.
                                if (screenLocked == 0 && (lastLaunchTime == 0 || (Engine.nowMillis() - lastLaunchTime) > 10000 || (Engine.nowMillis() - lastLaunchTime) < 0)) {
                                    AppCore.getInstance().log(5, "EVENT, launch call activity notification " + remoteNumber + " " + Engine.boolToString(callActivityVisible) + " " + Engine.intToString(screenLocked) + " " + Engine.boolToString(isInteractive()) + "/" + Engine.intToString(getKeyguardState()) + "/" + Engine.intToString(getLockState()));
                                    lastLaunchTime = Engine.nowMillis();

                                    showIncomingCallNotification(getIncomingNotificationTarget(), "Incoming call from " + remoteNumber);
                                } else {
                                    AppCore.getInstance().log(5, "EVENT, launch call activity intent " + remoteNumber + " " + Engine.boolToString(callActivityVisible) + " " + Engine.intToString(screenLocked) + " " + Engine.boolToString(isInteractive()) + "/" + Engine.intToString(getKeyguardState()) + "/" + Engine.intToString(getLockState()));
                                    Intent intent2 = new Intent(getApplicationContext(), Call.class);
                                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent2.putExtra("number", remoteNumber);
                                    intent2.putExtra("type", "incomming");

                                    // In states 0 or below, with no launch in the last 20 s, the
                                    // launch is timed and the caller is recorded for the activity
                                    // watch.
                                    if (screenLocked < 1 && (lastLaunchTime == 0 || (Engine.nowMillis() - lastLaunchTime) > 20000 || (Engine.nowMillis() - lastLaunchTime) < 0)) {
                                        lastLaunchTime = 0;
                                        incomingCallerName = remoteNumber;

                                        activityWatchStart = Engine.nowMillis();
                                        AppCore.getInstance().log(5, "EVENT, will watch for activity intent");
                                    }


                                    level=180;

                                    if (callActivityVisible)
                                        intent2.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                                    getApplication().startActivity(intent2);
                                }
                            }

                            level=181;

                            // On API levels below 16, the account status is refreshed 100 ms later
                            // on this thread's Looper.
                            if (AppCore.getApiLevel() < 16) {
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            if (AppCore.getApiLevel() < 16) {
                                                PhoneService.this.updateAccountStatus(currentAccount);
                                            }
                                        } catch (final Throwable e) {
                                        }
                                    }
                                }, 100);
                            }
                        }

                        level=182;

                        if (this.callerId == null || this.callerId.length() < 1) {
                            this.callerId = info;
                        }
                    }

                    level=184;

                    if (callState.equals("Starting call")) {

                        callSessionActive = true;
                        callInProgress = false;
                        callEverConnected = false;

                        level=185;

                        if (AppCore.getApiLevel() < 16) {
                            updateAccountStatus(currentAccount);
                        }

                        incomingCallActive=true;
                    }

                    level=186;

                    if (callState.equals("Speaking")) {

                        incomingCallActive=true;

                        alarmActive = true;


                        // Leaving the ringing state refreshes the foreground notification once.
                        if (incomingRinging) {
                            incomingRinging=false;
                            startForegroundNotification();
                        }


                        callInProgress = true;
                        callEverConnected = true;
                        callerId = "";

                        level=188;

                        // callHandled limits the codec read to once per call; it is reset when the
                        // call finishes.
                        if (!callHandled && sipStack != null && sipStack.engine != null) {
                            callHandled=true;

                            currentAudioCodec = sipStack.engine.getAudioCodec();
                        }

                        // The screen switches to the in-call controls only while fewer than 2
                        // lines are active.
                        if (activeTicks < 2 && Call.instance != null && Call.instance.incomingControls != null && Call.instance.incomingControls.getVisibility() == View.VISIBLE && Call.instance.callControls != null && Call.instance.extraControls != null) {
                            Call.instance.callControls.setVisibility(View.VISIBLE);
                            Call.instance.incomingControls.setVisibility(View.GONE);
                            Call.instance.extraControls.setVisibility(View.VISIBLE);
                        }
                    }

                    // "unregistered" contains "registered", so it has to be excluded explicitly.
                    if (callState.toLowerCase().indexOf("registered") >= 0 && callState.toLowerCase().indexOf("unregistered") < 0) {
                        if (AppCore.pushNotificationState < 0)
                            AppCore.getInstance().log(2, "WARNING, FCM MyFirebase push notifications were NOT set");
                        else if (AppCore.pushNotificationState == 0)
                            AppCore.getInstance().log(2, "EVENT, FCM MyFirebase push notifications were DISABLED");
                        else
                            AppCore.getInstance().log(2, "EVENT, FCM MyFirebase push notifications were ENABLED");

                        if (apiCallTarget != null && apiCallTarget.length() > 0) apiCallStart=Engine.nowMillis();

                        // The first presence update is scheduled 11 s after the first
                        // registration.
                        if (lastPresenceTime == 0 && AppCore.getInstance().isPresenceEnabled())
                            lastPresenceTime = Engine.nowMillis() + 11000;

                        if (AppCore.getInstance().getIntSetting("ever_registered", 0) < 1) AppCore.getInstance().setSetting("ever_registered", "1");

                        if (!Engine.isPushOnly() && !isInBackground()) {
                            AppCore.getInstance().onRegistered();
                        }

                        // callState2 is raised to at least 4 and never lowered here.
                        if (callState2<4) callState2=4;


                        if (!deviceReady && sipStack != null && sipStack.engine != null) {
                            level=198;

                            deviceReady=true;

                            currentAudioCodec = sipStack.engine.getAudioCodec();
                        }
                    }

                    if (callState.toLowerCase().indexOf("unregistered") >= 0 && AppCore.getInstance().isPresenceEnabled()) {
                        if (TabAct.instance != null) TabAct.instance.setStatus("Offline", "unregistered_event");
                    }
                } else if (notificationType.equals("CHAT")) {
                    level=199;
                    handleChatMessage(callState, statusText);
                }
            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice status processing inner ("+Integer.toString(level)+") ", e);
            }

            try {

                // If the remainder still holds fields, only the state is kept for the labels
                // below.
                if (statusText.indexOf(",") > 0) statusText = callState;

                level=200;

                // For example, "Registered [ep...]" is cut down to "Registered".
                int i = callState.indexOf("[ep");
                if (i > 0) {
                    level=201;
                    statusText = callState = callState.substring(0, i).trim();
                }

                if (notificationType.equals("EVENT") || notificationType.equals("ERROR") || notificationType.equals("WARNING") || notificationType.equals("STATUS")) {
                    level=202;
                    String status;
                    int q = statusText.indexOf("(");
                    if (q > 0) {
                        level=203;
                        status = statusText.substring(0, q).trim();
                    } else {
                        status = statusText;
                    }

                    status.equals("Speaking");

                    level=204;

                    // States starting with a digit set no label. The first letter is capitalised,
                    // so "speaking" becomes "Speaking".
                    if (!Character.isDigit(status.charAt(0))) {
                        level=205;
                        String label = status.substring(0, 1).toUpperCase() + status.substring(1);

                        if (notificationType.equals("STATUS")) {
                            level=206;

                            // "Deletable" and any label containing "Chat" leave lastStatusText as
                            // it was. lastStatusLine keeps its old value when field 1 is not
                            // numeric, while lastEventLine falls back to -5.
                            if (label.equals("Deletable") || label.indexOf("Chat") >= 0) {

                            } else {
                                lastStatusText = label;

                                String info[] = text.split(",");
                                if (info != null && info.length > 1 && AppCore.isNumeric(info[1])) {
                                    lastStatusLine = AppCore.toInt(info[1], -5);
                                }
                            }
                        } else {
                            level=207;
                            lastEventText = label;
                            lastEventType = notificationType;

                            String info[] = text.split(",");
                            if (info != null && info.length > 1 && AppCore.isNumeric(info[1])) {
                                lastEventLine = AppCore.toInt(info[1], -5);
                            } else lastEventLine = -5;
                        }
                    }

                    level=208;

                }

                // The popup is shown on every visible screen that has an instance. If none showed
                // it, it goes to TabAct as a notification.
                if (notificationType.equals("POPUP")) {
                    level=210;

                    boolean shown=false;

                    if (PhoneService.callActivityVisible && Call.instance != null) {
                        Call.instance.showPopup(statusText);
                        shown=true;
                    }
                    if (PhoneService.tabActivityVisible && TabAct.instance != null) {
                        TabAct.instance.showPopup(statusText);
                        shown=true;
                    }
                    if (PhoneService.chatActive && Chat.instance != null) {
                        Chat.instance.showPopup(statusText);
                        shown=true;
                    }
                    if (PhoneService.contactDetailsVisible && ContactDetails.instance != null) {
                        ContactDetails.instance.showPopup(statusText);
                        shown=true;
                    }
                    if (callLogPopupVisible && CallLogDetails.instance != null) {
                        CallLogDetails.instance.showPopup(statusText);
                        shown=true;
                    }

                    level=211;
                    if (shown)
                        AppCore.getInstance().log(5, "EVENT, popup displayed");
                    else {
                        AppCore.getInstance().log(5, "EVENT, popup NOT displayed, try to diaplay as notification");
                        if (TabAct.instance != null) TabAct.instance.showNotification(statusText, "EVENT");
                    }
                }



                level=213;

                // Only these exact messages open the log-upload dialog; the failure messages pass
                // true.
                if (statusText.equals("FTP Upload Successful")) {
                    if (TabAct.instance != null) {
                        level=214;
                        TabAct.instance.showDialog(getResources().getString(sip.phone.app.R.string.menu_send_log), getResources().getString(sip.phone.app.R.string.send_logs_msg), false);
                    }
                }
                if (statusText.equals("FTP login failed.") || statusText.equals("FTP Log upload failed")) {
                    if (TabAct.instance != null) {
                        level=215;
                        TabAct.instance.showDialog(getResources().getString(sip.phone.app.R.string.menu_send_log), getResources().getString(sip.phone.app.R.string.send_logs_msg_failed), true);
                    }
                }
            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice status processing ("+Integer.toString(level)+") ", e);
            }

        } catch (final Throwable e) {
            // Last-resort catch. Sections without their own try, such as CHATCOMPOSING and
            // CHATREPORT, land here, so one exception there ends the whole notification. This
            // method never throws to its caller.
            AppCore.getInstance().log(2, "phoneservice ProcessNotifications", e);
        }
    }
}
