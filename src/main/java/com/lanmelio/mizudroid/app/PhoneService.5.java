package com.lanmelio.mizudroid.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.CrashReporter;
import app.tunnel.Engine;
import app.tunnel.WebPhoneApi;

import sip.phone.app.R;

import java.util.ArrayList;
import java.util.List;

public class PhoneService extends Service {
    public static int currentAudioCodec;
    public static String currentAccount = "";
    public static boolean callNotificationShown = false;
    public static boolean callActivityVisible = false, chatActive = false;
    public static boolean callHeld;
    public static boolean sipStackRunning = false;
    public static boolean tabActivityVisible = false, chatInboxVisible = false;
    public static boolean dndEnabled = false;
    public static boolean chatNotificationShown = false;
    public static String currentPeerUri = null;
    public static boolean creditRequested = false;
    public static int creditCallCounter = 0;
    public static boolean blfEnabled = false;
    public static PhoneService instance = null;
    public static boolean registrationInProgress = false;
    public static long lastRegisterTime2 = 0;
    public static long createdAtMillis = 0;
    /**
     * Code of the last isInteractive decision; see that method for the values.
     */
    public static int interactiveOop = 0;
    /**
     * Compared with SystemClock.elapsedRealtime; a start within 7 s of it is forced.
     */
    public static long lastOopTime = 0;
    public static Bitmap notificationIcon = null;
    public static int missedChatCount = 0;
    public static long lastActiveMillis;
    public int pollIntervalSeconds = 25;
    public boolean alarmWakeup = false, dozeEnabled = false;
    public boolean backgroundMode = false, callIsOpen = false, bluetoothEnabled = false;
    public String lastStatus = "";
    public boolean autoRestart = true;
    public long lastKeepAliveTime = 0;
    public int eventCount = 0;
    public boolean connected = false;
    public WebPhoneApi sipStack = null;
    public int activeSessionId = -1;
    public int pendingCount = 0;
    public BroadcastReceiver screenReceiver = null;
    public Handler mainHandler = null;
    public long lastPresenceTime = 0;
    public int cachedInteractiveState = -1;
    public long interactiveCacheTime = 0;
    public DisplayManager displayManager = null;
    public ActivityManager activityManager = null;
    public PowerManager powerManager = null;
    public boolean backoffActive = false;
    public List<String> pendingTags = null;
    public int notificationErrorCount = 0;

    /**
     * Recomputes recents off the main thread, checking for cancellation before and after the work.
     * It returns null only when cancelled; errors are logged and still return "ok".
     */
    public class RecalculateRecentsTask extends AsyncTask<String, Void, String> {
        public RecalculateRecentsTask() {}

        @Override
        public String doInBackground(String... params) {
            try {
                // Named so log lines and crash reports from this thread can be told apart.
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                CrashReporter.attachThread();
                Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
                if (isCancelled()) return null;
                AppCore.getInstance().recalculateRecents(MyApplication.appContext, true, false);
                if (isCancelled()) return null;
            } catch (Throwable e) {
                AppCore.getInstance().logError(2, "phone RecalculateRecents doInBackground", e);
            }
            return "ok";
        }

        @Override
        public void onPostExecute(String result) {}

        @Override
        public void onPreExecute() {}
    }

    /**
     * Unknown levels and IMPORTANCE_MAX become IMPORTANCE_HIGH, so the lights-and-vibration branch
     * applies. Every call also resets callNotificationShown, even below API 26.
     */
    @TargetApi(26)
    public static void createNotificationChannel2(int importance, boolean quiet) {
        if (importance != NotificationManager.IMPORTANCE_UNSPECIFIED  && importance != NotificationManager.IMPORTANCE_NONE && importance != NotificationManager.IMPORTANCE_MIN && importance != NotificationManager.IMPORTANCE_LOW && importance != NotificationManager.IMPORTANCE_DEFAULT && importance != NotificationManager.IMPORTANCE_HIGH && importance != NotificationManager.IMPORTANCE_MAX ) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }
        if (importance == NotificationManager.IMPORTANCE_MAX) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }

        try {
            callNotificationShown = false;
            // This check keeps older systems from touching NotificationChannel despite the
            // annotation.
            if (AppCore.getApiLevel() >= 26 ){ //Build.VERSION_CODES.O
                CharSequence name = getNotificationChannelName(quiet);
                String description = name.toString();
                AppCore.getInstance().log(5, "EVENT, CreateNotificationChannel named as: " + description);
                @SuppressLint("WrongConstant") NotificationChannel mChannel = new NotificationChannel(getNotificationChannelId(quiet), name, importance);
                mChannel.setDescription(description);
                mChannel.setImportance(importance);
                if (importance ==  NotificationManager.IMPORTANCE_HIGH) {
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.RED);
                    // Pattern in ms: wait 0, vibrate 1000, pause 500, vibrate 1000.
                    mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    mChannel.enableVibration(true);
                }
                if (importance ==  NotificationManager.IMPORTANCE_LOW) {
                    // A low-importance channel plays no sound.
                    mChannel.setSound(null,null);
                }
                NotificationManager notificationManager = MyApplication.appContext.getSystemService(NotificationManager.class);
                // Channel id and name depend on quiet, so quiet and normal notifications use
                // separate channels.
                notificationManager.createNotificationChannel(mChannel);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logError(2, "phoneservice CreateNotificationChannel", e);
        }
    }


    /**
     * Posts or replaces the single missed chat/SMS notification under id 23784985. With
     * displayNotification "0", or after more than 20 failures, it does nothing.
     */
    @SuppressLint("NewApi")
    public void putChatNotifications(String action, String from, String message) {
        // step tells in the error log how far the method got
        int step = 0;
        try {
            // The counter only grows, so after the 21st failure this instance posts no further
            // chat notifications.
            if (notificationErrorCount > 20) return;
            if (SettingsCache.displayNotification.equals("0")) return;

            AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications called");

            step = 1;
            createNotificationChannel2(NotificationManager.IMPORTANCE_MAX, false);

            if (notificationIcon == null) notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

            step = 2;
            String datestring = AppCore.formatDate(AppCore.currentTime());

            step = 3;
            String msgname = Call.getContactNameFromNumber(from, true);

            step = 4;
            NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationMgr != null) notificationMgr.cancel(23784985);

            step = 6;
            String act_action = "chat";
            // A null or empty action means "chat". Any action other than chat or sms leaves ticker
            // and text empty.
            if (action != null && action.length() > 0) {
                act_action = action;
            }

            String not_title = "";
            String not_text = "";
            String tofromname = "";
            // The sender line is built only for a single conversation. For example, name "Anna"
            // and number "123" give "Anna, 123"; a number equal to the name, ignoring case, is not
            // repeated.
            if (missedChatCount <= 1) {
                if (msgname == null) msgname = "";
                if (from == null) from = "";

                if (msgname.length() > 0) tofromname = msgname;
                if (from.length() > 0 && !from.equalsIgnoreCase(msgname)) {
                    if (tofromname.length() > 0) tofromname = tofromname + ", ";
                    tofromname = tofromname + from;
                }
            }

            String ticker = "";
            if (act_action.equalsIgnoreCase("chat")) {
                step = 7;
                ticker = this.getString(R.string.notification_missed_chat);
                not_text = this.getString(R.string.notification_missed_chat_text);
            } else if (act_action.trim().equalsIgnoreCase("sms")) {
                step = 8;
                ticker = this.getString(R.string.notification_missed_sms);
                not_text = this.getString(R.string.notification_missed_sms_text);
            }

            // A notification is already showing, so this one is aggregated: the count goes up, the
            // title shows it and the message body is dropped.
            if (chatNotificationShown) {
                step = 9;
                missedChatCount++;
                not_title = missedChatCount + " " + this.getString(R.string.notification_missed_new_messages);
                message = "";
            } else {
                not_title = not_text + " " + tofromname;
            }

            step = 10;
            Notification notification = null;
            long when = AppCore.currentTime();

            AppCore.getInstance().setSetting("hasmissedchatnot", "true");

            Intent notificationIntent = null;

            step = 11;
            // Starting from 0, the first and second messages open Chat for the sender. Once the
            // count passes 1, the inbox list opens instead.
            if (missedChatCount <= 1) {
                step = 20;
                notificationIntent = new Intent(this, Chat.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                notificationIntent.putExtra("action", act_action);
                notificationIntent.putExtra("tofrom", from);
                notificationIntent.putExtra("tofromname", Call.getContactNameFromNumber(from, true));
                notificationIntent.putExtra("message", "");
            } else {
                step = 22;
                notificationIntent = new Intent(this, ChatInboxList.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            }

            step = 23;
            PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, 0);

            if (Build.VERSION.SDK_INT >= 16) {
                AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel gte 16");

                step = 24;
                NotificationCompat.Builder n = new NotificationCompat.Builder(this, getNotificationChannelId(false));
                n.setContentTitle(not_title);
                n.setContentText(message);
                n.setAutoCancel(true);
                n.setChannelId(getNotificationChannelId(false));

                n.setWhen(System.currentTimeMillis());
                n.setSmallIcon(R.drawable.icon_not_missed_chat);

                n.setLargeIcon(notificationIcon);

                n.setContentIntent(contentIntent);
                n.setPriority(NotificationCompat.PRIORITY_HIGH);
                notification = n.build();
                step = 25;
            } else if (Build.VERSION.SDK_INT >= 11) {
                AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel gte 11");

                step = 26;
                // This builder shows the sender line as text, not the message.
                Notification.Builder nbuilder = new Notification.Builder(this).setContentTitle(not_title).setContentText(tofromname);
                nbuilder.setTicker(ticker);

                nbuilder.setSmallIcon(R.drawable.icon_not_missed_chat);

                nbuilder.setLargeIcon(notificationIcon);

                nbuilder.setContentIntent(contentIntent);

                notification = nbuilder.getNotification();
                step = 27;
            } else {
                AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel old");

                step = 28;
                notification = new Notification(R.drawable.icon_not_missed_chat, ticker, when);
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.chat_notification);
                contentView.setImageViewResource(R.id.image, R.drawable.icon_not_missed_chat);
                contentView.setTextViewText(R.id.text, not_title);
                contentView.setTextViewText(R.id.contact_info, tofromname);
                contentView.setTextViewText(R.id.date, datestring);
                notification.contentView = contentView;
                step = 29;
                notification.contentIntent = contentIntent;
                step = 30;
            }
            // Applied after whichever builder ran, so every branch gets auto-cancel and a red
            // light, 300 ms on and 1500 ms off.
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1500;

            step = 31;
            notificationMgr.notify(23784985, notification);

            step = 32;
            hidePhoneNotifications();

            // Set only after a successful post, so a failed post does not switch later messages to
            // the aggregated form.
            chatNotificationShown = true;

        } catch (Throwable e) {
            notificationErrorCount++;
            AppCore.getInstance().logError(3, "phoneservice PutChatNotifications (" + step + ")", e);
        }
    }



    /**
     * Returns 1 when the user is judged to be interacting, 0 when not and -1 when unknown.
     * interactiveOop records which check decided: 2 a display is off, 4 the app process is not in
     * the foreground, 7 or 9 the power manager says not interactive, 10 or 14 unknown. Any result,
     * -1 included, is reused for 2000 ms unless force is set.
     */
    public int isInteractive(boolean force) {
        // The SystemClock test rejects a stored stamp that lies ahead of elapsedRealtime, so the
        // state is probed again.
        if (!force && interactiveCacheTime != 0 && Engine.elapsedMillis() - interactiveCacheTime < 2000 && SystemClock.elapsedRealtime() - interactiveCacheTime >= 0) {
            return cachedInteractiveState;
        }
        int ret;
        // Every break out of this block keeps ret as it stands, which is 0 unless changed. Only an
        // exception falls through to the -1 below.
        check:
        {
            try {
                ret = 0;
                interactiveOop = 0;

                // 1 when every display is on, -1 when unknown
                int x1 = -1;
                if (Build.VERSION.SDK_INT >= 20) {
                    try {
                        if (displayManager == null) displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                        if (displayManager != null) {
                            // One display that is off gives 0 at once, even if others are on. An
                            // empty display list leaves x1 at -1.
                            for (Display display : displayManager.getDisplays()) {
                                if (display.getState() == Display.STATE_OFF) {
                                    interactiveOop = 2;//screen-off
                                    break check;
                                }
                                interactiveOop = 1;//screen-on
                                x1 = 1;
                            }
                        }
                    } catch (Throwable e) {
                        AppCore.getInstance().logError(3, "IsInteractiveInternCheckScreen", e);
                    }
                }

                // 1 when the app process is on the foreground, -1 when unknown
                int x2 = -1;
                String packageName = MyApplication.appContext.getPackageName();
                if (packageName != null && packageName.length() > 0) {
                    try {
                        if (activityManager == null) activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                        if (runningAppProcesses != null) {
                            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                                // A matching process that is not IMPORTANCE_FOREGROUND gives 0. No
                                // matching process leaves x2 at -1.
                                if (info.processName.equals(packageName)) {
                                    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                        interactiveOop = 3;//app-on-foreground
                                        x2 = 1;
                                        break;
                                    }
                                    interactiveOop = 4;//app-not-on-foreground
                                    break check;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        AppCore.getInstance().logError(3, "IsInteractiveInternisAppOnForegroundA", e);
                    }
                }

                // Only when both checks are positive is 1 returned without asking PowerManager;
                // otherwise PowerManager has the final say.
                if (x1 > 0 && x2 > 0) {
                    interactiveOop = 5;//screen-on-and-app-on-foreground
                } else {
                    if (Build.VERSION.SDK_INT >= 20 && powerManager == null) powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (Build.VERSION.SDK_INT >= 20 && powerManager != null) {
                        if (!powerManager.isInteractive()) {
                            interactiveOop = 7;//not-inter
                            break check;
                        }
                        interactiveOop = 6;//inter
                    } else {
                        // Reached below API 20, and also on API 20+ when the earlier lookup
                        // returned null. isScreenOn is the older call for the same question.
                        if (powerManager == null) powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (powerManager == null) {
                            interactiveOop = 14;//unknown
                            // Set before the break so this case returns -1 rather than the 0 set
                            // at the start.
                            ret = -1;
                            break check;
                        }
                        if (!powerManager.isScreenOn()) {
                            interactiveOop = 9;//not-inter
                            break check;
                        }
                        interactiveOop = 8;//inter
                    }
                }
                ret = 1;
                break check;
            } catch (Throwable e) {
                interactiveOop = 10;//unknown
                AppCore.getInstance().logError(3, "IsInteractive", e);
            }
            ret = -1;
        }

        // Cached per instance, although interactiveOop is static.
        cachedInteractiveState = ret;
        interactiveCacheTime = Engine.elapsedMillis();
        return cachedInteractiveState;
    }



    /**
     * The peer is preferred over the display name, both for display and for the pendingTags
     * lookup; when both are empty nothing happens. A visible activity is required, tried in the
     * order tab, chat, inbox, call; with none, the request is dropped.
     */
    public void presenceRequest(String peer, String displayname, String domain, String id) {
        try {
            String who = "";
            if (peer == null) peer = "";
            if (displayname == null) displayname = "";

            peer = peer.trim();
            displayname = displayname.trim();

            if (peer.length() < 1 && displayname.length() < 1) {
                AppCore.getInstance().log(2, "WARNING, PresenceRequest NO peer and displayname");
                return;
            }

            who = peer;
            if (who.length() < 1) who = displayname;

            if (pendingTags == null) pendingTags = new ArrayList<>();
            if (pendingTags.indexOf(who) > -1) {
                AppCore.getInstance().log(2, "EVENT, PresenceRequest skip because already requested from: " + who + "; name: " + displayname);
                return;
            }

            Activity act = null;

            if (tabActivityVisible && TabAct.instance != null) {
                act = TabAct.instance;
            } else if (chatActive && Chat.instance != null) {
                act = Chat.instance;
            } else if (chatInboxVisible && ChatInboxList.activeInstance != null) {
                act = ChatInboxList.activeInstance;
            } else if (callActivityVisible && Call.instance != null) {
                act = Call.instance;
            }

            if (act == null) {
                AppCore.getInstance().log(2, "WARNING, PresenceRequest no activity found");
                return;
            }

            AppCore.getInstance().log(5, "EVENT, PresenceRequest peer: " + who + " displayname: " + displayname);

            String title = act.getResources().getString(R.string.pres_req_title);
            String msg = act.getResources().getString(R.string.pres_req_msg);

            String text = who;
            // Example: who "alice" with name "Alice" shows only "alice"; with name "Bob" it shows
            // "alice - Bob", followed by the message.
            if (displayname.length() > 0 && !displayname.equalsIgnoreCase(who)) {
                text = text + " - " + displayname;
            }
            text = text + " " + msg;

            // Auto-accept skips the dialog, but it still runs only when an activity was found
            // above.
            if (AppCore.getInstance().getSettingInt("autoaccept_presreq", 0, false) == 1) {
                AppCore.getInstance().log(4, "EVENT, auto accept presence request: NEWUSER event: " + who + "; name: " + displayname);
                acceptPresenceRequest(who, displayname, domain, id);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adialog_presence_req, (ViewGroup) act.findViewById(R.id.root_layout));

            final TextView tv=(TextView)layout.findViewById(R.id.pres_req_msg);
            final CheckBox dontAsk = (CheckBox)layout.findViewById(R.id.pres_req_dontask);
            tv.setText(text);

            // The checkbox starts checked unless the user last allowed with it cleared.
            dontAsk.setChecked(AppCore.getInstance().getSettingBool("presenceaskchecked", true, false));

            builder.setView(layout);

            // Block only closes the dialog; nothing is sent or stored.
            builder.setNegativeButton(act.getResources().getString(R.string.btn_block), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            final String finalWho = who;
            final String finalDisplayname = displayname;
            builder.setPositiveButton(act.getResources().getString(R.string.btn_allow), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Allowing with the box checked turns on auto-accept for all later requests.
                    if (dontAsk.isChecked()) {
                        AppCore.getInstance().setSetting("autoaccept_presreq", "1");
                        AppCore.getInstance().setSetting("presenceaskchecked", "true");
                    } else AppCore.getInstance().setSetting("presenceaskchecked", "false");

                    AppCore.getInstance().log(4, "EVENT, user accepted presence request: NEWUSER event: " + finalWho + "; name: " + finalDisplayname);

                    acceptPresenceRequest(finalWho, finalDisplayname, domain, id);

                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.setTitle(title);

            alert.show();
        }
        catch (Throwable e) {
            AppCore.getInstance().logError(2, "phoneservice PresenceRequest", e);
        }
    }


    /**
     * Adds the X-Profile header only when profileHeaderMode is at least 1 and the stored picture
     * has 2 or more characters.
     */
    public void setProfileHeaders(int sessionId) {
        try {
            if (Engine.profileHeaderMode < 1) return;

            String profiledata = AppCore.getInstance().getSetting("profilepicture", false);
            if (profiledata == null || profiledata.length() < 2) return;

            sipStack.setSipHeader(sessionId, "X-Profile: " + profiledata);
        } catch (Throwable e) {
            AppCore.getInstance().logError(4, "phoneservice SetProfileHeaders", e);
        }
    }



    /**
     * Restarts the SIP stack when forced, when no registered stack exists, or within 7 s of
     * lastOopTime; otherwise it keeps the running stack. It never restarts while a call is in
     * progress. Errors are logged, not thrown.
     */
    public void startSipStackAndRegister(boolean force, String reason) {
        try {
            AppCore.getInstance().logEvent("EVENT, phoneservice StartSipStackAndRegister because " + reason + " (" + Engine.boolToString(force) + " / " + Engine.boolToString(isRegistered()) + " / " + Long.toString(SystemClock.elapsedRealtime() - lastOopTime) + ")", 5);

            currentAccount = SettingsCache.sipUsername;
            // An empty SIP username falls back to the server address user, and the credential
            // check below compares that value.
            if (currentAccount.length() < 1) currentAccount = SettingsCache.serverAddressUser;


            if (sipStack != null && isInCall()) {
                AppCore.getInstance().logEvent("EVENT, phoneservice SipStack started c, skip StartSipStackAndRegister because in call", 5);
                return;
            }

            boolean oSforce = force;

            // Example: lastOopTime 10000 and now 15000 elapsed ms give 5000 < 7000, so the start
            // is forced. lastOopTime is cleared below, so this applies once.
            if (!oSforce && lastOopTime != 0 && SystemClock.elapsedRealtime() - lastOopTime < 7 * 1000) {
                force = true;
            }

            // force stays as passed only when a stack exists and is registered; every other case
            // restarts.
            if (!force && sipStack != null && isRegistered()) {
            } else {
                force = true;
            }

            if (force) {
                init();

                autoRestart = true;
                lastKeepAliveTime = SystemClock.elapsedRealtime();
                activeSessionId = -1;
                lastOopTime = 0;

                if (sipStack != null) {

                    AppCore.prepareSipStack();
                    try {
                        // Runs before the shutdown, so the old engine can act on an unchanged
                        // server address and account.
                        if (sipStack.engine != null && !sipStack.engine.credentialsChanged(SettingsCache.serverAddressOrig, currentAccount)) {
                            AppCore.getInstance().logEvent("EVENT, credentials not changed " + SettingsCache.serverAddressOrig + " / " + currentAccount, 5);
                            sipStack.engine.onCredentialsUnchanged();
                        } else {
                            AppCore.getInstance().logEvent("EVENT, credentials changed " + SettingsCache.serverAddressOrig + " / " + currentAccount, 5);
                        }
                    } catch (Throwable e) {
                    }

                    AppCore.getInstance().logEvent("EVENT, stopping sipstack a", 5);
                    try {
                        sipStack.shutdown(true);
                    } catch (Throwable e) {
                    }
                    sipStackRunning = false;
                    try {
                        WebPhoneApi stack = sipStack;
                        try {
                            // Gives the old engine waitFor(2000) before the new stack is created;
                            // a failure here is only logged.
                            if (stack.engine != null) stack.engine.waitFor(2000);
                        } catch (Throwable e) {
                            stack.log(2, "SIPStack WaitFor");
                        }
                    } catch (Throwable e) { }
                    sipStackRunning = false;
                }
                lastPresenceTime = 0;
                connected = false;

                AppCore.getInstance().logEvent("EVENT, starting sipstack a", 5);
                // Created after the old stack is shut down. setProfileHeaders below reads
                // sipStack, so it must follow this line.
                sipStack = new WebPhoneApi(this.getApplicationContext(), instance);

                // -1 names no specific session.
                setProfileHeaders( -1);

                AppCore.prepareSipStack();
                sipStack.startEngine();
            } else {
                AppCore.getInstance().logEvent("EVENT, sipstack no need to (re)start", 5);
            }

            AppCore.getInstance().setSettingBool("isfirstrun", false);

            if (AppCore.getInstance().isReady()) {
                AppCore.getInstance().applyReady();
            } else {
                AppCore.getInstance().reportNotReady("ret " + Integer.toString(AppCore.lastReturnCode));
            }

            // Marked as running with pending cleared even when no restart happened.
            sipStackRunning = true;
            registrationInProgress = false;
            AppCore.getInstance().setPending(false);
            AppCore.getInstance().logEvent("EVENT, phoneservice SipStack started b, StartSipStackAndRegister exec", 5);

            if (sipStack != null && sipStack.engine != null) currentAudioCodec = sipStack.engine.getAudioCodec();

            // Registration is sent only after a (re)start; a registered stack that was left alone
            // is not re-registered.
            if (force) {
                this.sendRegisterEx();
            }
        }
        catch (Throwable e) {
            AppCore.getInstance().logError(3, "phoneservice SipStack start", e);
        }
    }


}
