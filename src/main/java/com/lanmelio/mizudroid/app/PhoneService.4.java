package com.lanmelio.mizudroid.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import sip.phone.app.R;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.Engine;
import app.tunnel.ThreadSetup;
import app.tunnel.WebPhoneApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Android service holding the SIP stack, the call log, recent contacts and the phone
 * notifications. Most state is static, so it is shared with the activities and outlives any one
 * instance.
 */
public class PhoneService extends Service {

    public static boolean callNotificationShown;
    public static boolean enabled;
    public static boolean chatActive;
    public static boolean callHeld;
    public static boolean sipStackRunning;
    public static List<List<String>> recentContacts = new ArrayList<>();
    public static List<List<String>> callLog = new ArrayList<>();
    public static String defaultCallName;
    public static boolean callLogDirty;
    public static boolean callSessionActive;
    public static boolean phoneNotificationShown;
    public static long callStartTime2; //overrides the call log time when set
    public static boolean unknownNumbersSynced;
    public static String lastUnknownNumber;
    public static String unknownNumbers; //comma separated numbers that are not in the contacts
    public static boolean creditRequested;
    public static int creditCallCounter;
    public static boolean blfEnabled;
    public static boolean initialized;
    public static boolean callLongEnough; //set once a call lasted longer than 10 seconds
    public static String lastStatusText;
    public static boolean callLogEnabled=false; //did we add anything to the call log?
    public static boolean temporaryVoiceRecording;
    public static boolean recentsRecalculated;
    public static HashMap<Integer,List<String>> callDetailsCache; // call details by call id; index 9 holds the display name
    public static long longCallHoldStartTime;
    public static long longCallLastWatchdogTime;
    public static int interactiveState;
    public static Bitmap notificationIcon;
    public static long createdAtMillis;

    public int pollIntervalSeconds = 25;
    public String statusText = "";
    public boolean dozeEnabled = false;
    public boolean backgroundMode = false;
    public boolean callIsOpen = false;
    public String lastCallerId = "";
    public String displayStatus = "";
    public int expiresSeconds = 600;
    public int contactsSaveTicks = 0;
    public WebPhoneApi sipStack = null;
    public int activeSessionId = -1;
    public boolean deferForeground = false;
    public boolean autoStart = true;
    public Handler mainHandler = null;
    public RecalculateRecentsTask recentsTask = null;
    public int errorCount3 = 0;

    /**
     * Recalculates recent contacts off the main thread. It returns null only when cancelled before
     * or after the work. Errors are logged and still return "ok".
     */
    public class RecalculateRecentsTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            try {
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                ThreadSetup.init();
                Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
                if (isCancelled()) {
                    return null;
                }
                AppCore.getInstance().recalculateRecents(MyApplication.appContext, true, false);
                if (isCancelled()) {
                    return null;
                }
            } catch (Throwable ex) {
                AppCore.getInstance().log(2, "phone RecalculateRecents doInBackground", ex);
            }
            return "ok";
        }

        @Override
        public void onPostExecute(String result) {}

        @Override
        public void onPreExecute() {}
    }

    /**
     * Stops the stack in this order: save state, hide notifications, save stack settings, then
     * shut down. Each stage catches its own errors, so a failed save still reaches shutdown. Does
     * nothing when no stack exists.
     */
    public void stopSipStack() {
        try{AppCore.trace();
            if(sipStack!=null)
            {
                try{
                    AppCore.trace();
                    AppCore.trace();
                    saveState();
                    AppCore.trace();
                    hidePhoneNotifications();
                    AppCore.trace();
                    AppCore.getInstance().logEvent("EVENT, phoneservice StopSipStack API_SaveSettings", 4);
                    // Kept in a local so the catch below can still log through the same stack.
                    WebPhoneApi stack = sipStack;
                    try {
                        if (stack.phoneApi != null) {
                            stack.phoneApi.saveSettings(1);
                        }
                    }
                    catch(Throwable ex) {
                        stack.logError(2, "SIPStack SaveSettings");
                    }
                    AppCore.trace();
                }
                catch(Throwable ex) {
                    AppCore.getInstance().log(2, "phoneservice StopSipStack a", ex);
                }

                try{
                    AppCore.getInstance().logEvent("EVENT, stopping sipstack c", 5);
                    sipStack.shutdown(true);
                    AppCore.trace();
                }
                catch(Throwable ex) {
                    AppCore.getInstance().log(2, "phoneservice StopSipStack b", ex);
                }
                // Cleared even when shutdown threw, so a later stop call is a no-op.
                sipStack=null;

                initialized=true;

                sipStackRunning=false;
            }

            AppCore.trace();
        }
        catch(Throwable ex){
            AppCore.getInstance().log(2,"phoneservice StopSipStack", ex);
        }
    }


    /**
     * Posts the incoming-call notification under the fixed id 590795. Each post replaces the
     * previous one. Exceptions are logged and swallowed.
     */
    public final void sendNotification(String contactNameNumber, String from) {
        int filter = 0;
        try{
            AppCore.getInstance().logEvent("EVENT, PhoneService SendNotification: "+from, 5);

            createNotificationChannel2(5, false);
            String channelId = getNotificationChannelId(false);

            Intent mainIntent = new Intent(MyApplication.appContext,Call.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.putExtra("app_started_by","call");
            // The number extra is taken from statusText, not from the method arguments, in all
            // three intents.
            mainIntent.putExtra("number",statusText);
            mainIntent.putExtra("type","incomming");

            callNotificationShown = false;

            // The three PendingIntents target the same activity and differ only in extras. Extras
            // do not make PendingIntents distinct, so each needs its own request code (0, 99,
            // 999). With a shared code, FLAG_UPDATE_CURRENT would overwrite one action's extras
            // with another's.
            PendingIntent pendingMainIntent = PendingIntent.getActivity(MyApplication.appContext, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Intent answerIntent = new Intent(MyApplication.appContext,Call.class);
            answerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            answerIntent.putExtra("notification_action","accept_call");
            answerIntent.putExtra("tab","phone");
            answerIntent.putExtra("app_started_by","call");
            answerIntent.putExtra("number",statusText);
            answerIntent.putExtra("type","incomming");

            PendingIntent pendingIntentAnswerIntent = PendingIntent.getActivity(MyApplication.appContext, 99, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent rejectIntent = new Intent(MyApplication.appContext,Call.class);
            rejectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            rejectIntent.putExtra("notification_action","reject_call");
            rejectIntent.putExtra("tab","phone");
            rejectIntent.putExtra("app_started_by","call");
            rejectIntent.putExtra("number",statusText);
            rejectIntent.putExtra("type","incomming");

            PendingIntent pendingIntentRejectIntent = PendingIntent.getActivity(MyApplication.appContext, 999, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(MyApplication.appContext,channelId);

            mBuilder.setSmallIcon(R.drawable.icon);

            int defaults=Notification.DEFAULT_LIGHTS;
            // OR-ing with 0xFFFFFFFF sets every bit, so defaults is -1, which equals
            // Notification.DEFAULT_ALL. DEFAULT_LIGHTS above has no effect on the result.
            defaults=defaults | 0xFFFFFFFF;
            mBuilder.setDefaults(defaults);


            mBuilder.setContentTitle(contactNameNumber);
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
            mBuilder.setOngoing(true);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setContentText(from);
            mBuilder.setChannelId(channelId);
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(alarmSound);

            mBuilder.setContentIntent(pendingMainIntent);
            mBuilder.setFullScreenIntent(pendingMainIntent, true);
            // Accept and reject buttons are added only on API 23 and later.
            if(Build.VERSION.SDK_INT >= 23 /*Build.VERSION_CODES.M*/)
            {
                mBuilder.addAction(-1000, getResources().getString(R.string.btn_accept), pendingIntentAnswerIntent);
                mBuilder.addAction(-1000, getResources().getString(R.string.menu_reject), pendingIntentRejectIntent);
            }

            Notification mNotification = mBuilder.build();
            mNotification.flags|=Notification.FLAG_AUTO_CANCEL;

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if(Build.VERSION.SDK_INT >= 23 /*Build.VERSION_CODES.M*/)
            {
                try {
                    // The policy change is attempted only when policy access has been granted. A
                    // failure here is logged, and the notification is still posted.
                    if (mNotifyMgr.isNotificationPolicyAccessGranted()) {

                        NotificationManager.Policy policy = new NotificationManager.Policy(0, 0, 0);
                        mNotifyMgr.setNotificationPolicy(policy);
                    }
                }
                catch (Throwable ex) {
                    AppCore.getInstance().log(5, "catch on ERROR, PhoneService SendNotification set notification Policy ("+Integer.toString(filter)+")", ex);
                }
            }

            mNotifyMgr.notify(590795, mNotification);

            AppCore.getInstance().logEvent("EVENT, PhoneService SendNotification: notification posted", 5);
        }
        catch(Throwable ex){
            AppCore.getInstance().log(5,"catch on ERROR, PhoneService SendNotification ("+filter+")", ex);
        }
    }

    /**
     * Records a finished call in recent contacts, the call log and the unknown-number list, then
     * starts a background recalculation. The foreground restart, the temporary recording stop and
     * setting callLogEnabled all happen before any early return. They therefore run even when
     * nothing is recorded.
     */
    public void addToCallLog(String number, String type, String recordingFile, long duration, int callId) {
        String callType = type;
        String recording = recordingFile;
        String name;
        long callTime;
        try {
            if (defaultCallName == null) {
                defaultCallName = "";
            }
            String defaultName = defaultCallName;
            if (deferForeground) {
                restartInForegroundMode("from Call Finished");
                deferForeground = false;
            }
            if (temporaryVoiceRecording && !SettingsCache.permanentVoiceRecording) {
                if (sipStack == null) {
                    AppCore.getInstance().log(2, "ERROR, phoneservice AddToCallLog disable temporary voicerec: sipstack is NULL");
                } else {
                    sipStack.setVoiceRecording(0, 0, "");
                    temporaryVoiceRecording = false;
                }
            }
            callLogEnabled = true;
            // callLogMode must be exactly one character and not "3", or no entry is written.
            if (SettingsCache.callLogMode == null || SettingsCache.callLogMode.length() != 1 || SettingsCache.callLogMode.equals("3")) {
                return;
            }
            // On this platform the entry is only flagged as pending and nothing is written here.
            if (Engine.platformId == 73) {
                AppCore.getInstance().callLogPending = true;
                return;
            }
            // The cache is consulted only for positive call ids. An empty display name at index 9
            // falls back to defaultCallName.
            List<String> details = callDetailsCache != null && callId > 0 ? callDetailsCache.get(callId) : null;
            name = details != null && details.get(9) != null && details.get(9).length() > 0 ? details.get(9) : defaultName;
            try {
                if (callDetailsCache != null) {
                    // The cached details are used once and then dropped. This happens even if the
                    // number check below returns early.
                    callDetailsCache.remove(callId);
                }
            } catch (Throwable ex) {
                AppCore.getInstance().log(3, "phoneservice AddToCallLog inner EP", ex);
            }
            AppCore.getInstance().updateStatistic("successfulcalls", 0, false);
            AppCore.getInstance().logEvent("EVENT, phoneservice CDR added; AddToCallLog(); number: " + number + "; name: " + name
                    + "; type: " + type + "; recording filename: " + recordingFile + "; duration: " + duration, 5);
            // An empty or null number ends here, after the statistic was counted, but before
            // callStartTime2 is cleared.
            if (number == null || number.length() <= 0) {
                return;
            }
            if (callStartTime2 > 0) {
                callTime = callStartTime2;
            } else {
                callTime = AppCore.getNowMillis();
            }
            // callStartTime2 applies to one call only.
            callStartTime2 = 0;
            if (duration > 10) {
                callLongEnough = true;
            }
        } catch (Throwable ex) {
            AppCore.getInstance().log(3, "phoneservice AddToCallLog", ex);
            return;
        }

        String durationText = "";
        try {
            try {
                // Formats the duration as mm:ss. For example, 5 gives "00:05", 75 gives "01:15"
                // and 605 gives "10:05". Minutes are not capped, so 6000 gives "100:00".
                long minutes = duration / 60;
                long seconds = duration % 60;
                durationText = minutes < 10 ? "0" : "";
                if (minutes == 0) {
                    durationText = durationText + "0:";
                } else {
                    durationText = durationText + Long.toString(minutes) + ":";
                }
                if (seconds < 10) {
                    durationText = durationText + "0";
                }
                durationText = durationText + Long.toString(seconds);
            } catch (Throwable ex) {
                AppCore.getInstance().log(3, "phoneservice AddToCallLog calc duration", ex);
            }
            if (type == null) {
                callType = "";
            }
            if (recordingFile == null) {
                recording = "";
            }

            // In an account entry, index 0 is the username and index 6 the display name. An empty
            // display name falls back to the username.
            List<String> account = AppCore.getInstance().getCurrentAccount();
            String accountName;
            if (account != null && account.size() > 0 && account.get(0) != null && account.get(0).length() > 0) {
                accountName = account.get(6);
                if (accountName == null) {
                    accountName = "";
                }
                String username = account.get(0);
                if (username == null) {
                    username = "";
                }
                if (accountName.length() <= 0) {
                    accountName = username.length() > 0 ? username : "";
                }
                // indexOf > 0 requires text before '@'. A name starting with '@' is left whole.
                if (accountName.indexOf("@") > 0) {
                    ArrayList<String> users = new ArrayList<>();
                    if (AppCore.accounts != null) {
                        for (int i = 0; i < AppCore.accounts.size(); i++) {
                            String user = AppCore.accounts.get(i).get(0);
                            if (user != null && user.length() > 0) {
                                if (user.indexOf("@") > 0) {
                                    user = user.substring(0, user.indexOf("@"));
                                }
                                users.add(user);
                            }
                        }
                    }
                    // the domain is dropped only while the user parts of all accounts are unique
                    if (users.size() > 0 && new HashSet<>(users).size() == users.size()) {
                        accountName = accountName.substring(0, accountName.indexOf("@"));
                    }
                }
            } else {
                accountName = "";
            }

            String contactId = Call.getContactId(number);
            // "-1" marks a number with no matching contact. It is checked again below for the
            // unknown-number list.
            if (contactId == null || contactId.trim().length() < 1) {
                contactId = "-1";
            }

            // Recent contacts are updated only when the list already has entries. An empty or null
            // list is left as it is.
            if (recentContacts != null && recentContacts.size() > 0) {
                ArrayList<String> entry = new ArrayList<>();
                String entryName = name != null && name.length() >= 1 ? name : number;
                // reduce the current time to its leading four digits
                long now = AppCore.getNowMillis();
                long timeBucket = 1000;
                if (now > 999999999999L) {
                    timeBucket = now / 1000000000L;
                } else if (now > 99999999999L) {
                    timeBucket = now / 100000000L;
                } else if (now > 9999999999L) {
                    timeBucket = now / 10000000L;
                } else if (now > 999999999L) {
                    timeBucket = now / 1000000L;
                } else if (now > 99999999L) {
                    timeBucket = now / 100000L;
                } else if (now > 9999999L) {
                    timeBucket = now / 10000L;
                } else if (now > 999999L) {
                    timeBucket = now / 1000L;
                } else if (now > 99999L) {
                    timeBucket = now / 100L;
                } else if (now > 9999L) {
                    timeBucket = now / 10L;
                }
                // Removes at most one earlier entry with the same number, compared
                // case-insensitively. Together with the insert at index 0, the newest call comes
                // first.
                for (int i = 0; i < recentContacts.size(); i++) {
                    if (recentContacts.get(i) != null && recentContacts.size() >= 3 && recentContacts.get(i).get(1).equalsIgnoreCase(number)) {
                        recentContacts.remove(i);
                        break;
                    }
                }
                // Recent entry layout: name, number, call time, type, time bucket, contact id.
                entry.add(0, entryName);
                entry.add(1, number);
                entry.add(2, Long.toString(callTime));
                entry.add(3, callType);
                entry.add(4, Long.toString(timeBucket));
                entry.add(5, contactId);
                recentContacts.add(0, entry);
                AppCore.getInstance().saveRecentContacts();
            }

            // Only modes "0" and "1" write the full call log. Other accepted modes update just the
            // recent contacts.
            if (SettingsCache.callLogMode.equals("0") || SettingsCache.callLogMode.equals("1")) {
                ArrayList<String> entry = new ArrayList<>();
                if (name == null || name.length() < 1) {
                    name = Call.getContactName(number, false);
                }
                // Call log layout: display name (falling back to the number), number, call time,
                // type, mm:ss duration, recording file, account name.
                entry.add(0, name == null || name.length() < 1 ? number : name);
                entry.add(1, number);
                entry.add(2, Long.toString(callTime));
                entry.add(3, callType);
                entry.add(4, durationText);
                entry.add(5, recording);
                entry.add(6, accountName);
                callLog.add(0, entry);
                // The log grows to 1501 entries and is then cut to the newest 500. Trimming
                // therefore happens rarely rather than on every call.
                if (callLog.size() > 1500) {
                    while (callLog.size() > 500) {
                        callLog.remove(callLog.size() - 1);
                    }
                }
                callLogDirty = true;
                AppCore.getInstance().setFlag("recalc_search_ct", "true");
            }

            // Numbers without a contact are appended once to the comma-separated unknownNumbers,
            // compared case-insensitively. Adding one marks the list unsynced.
            if (contactId.trim().length() < 1 || contactId.equals("-1")) {
                String[] numbers;
                if (unknownNumbers != null && unknownNumbers.length() > 0) {
                    numbers = unknownNumbers.split(",");
                } else {
                    numbers = null;
                }
                boolean found = false;
                if (numbers != null) {
                    for (int i = 0; i < numbers.length; i++) {
                        if (numbers[i].equalsIgnoreCase(number)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    if (unknownNumbers.length() <= 0) {
                        unknownNumbers = number;
                    } else {
                        unknownNumbers = unknownNumbers + "," + number;
                    }
                    unknownNumbersSynced = false;
                    lastUnknownNumber = number;
                }
            }

            // Only type "2" triggers the outgoing-call handling.
            if (callType.equals("2")) {
                handleOutgoingCall();
            }
            // A new task is started for every recorded call. The previous reference is dropped
            // without cancelling it.
            recentsTask = null;
            recentsTask = new RecalculateRecentsTask();
            recentsTask.execute("");
            recentsRecalculated = true;
            if (callLongEnough) {
                AppCore.getInstance().registerLongCall(Call.getContactId(number));
            }
            AppCore.getInstance().log(5, "EVENT,phoneservice AddToCallLog finished");
        } catch (Throwable ex) {
            AppCore.getInstance().log(3, "phoneservice AddToCallLog", ex);
        }
    }

    @SuppressLint("NewApi")
    public void putPhoneNotifications(final String number1) {

        AppCore.trace();
        // step only labels the last point reached, for the failure log. The values are not in
        // execution order, and 19 and 20 are reused in the oldest branch.
        int step=0;

        try{

            // Once more than 20 attempts have thrown, further calls do nothing. errorCount3 is
            // only ever increased.
            if(errorCount3>20) return;

            AppCore.trace();

            // The status notification is posted while a call session is active, or when
            // displayNotification is anything other than "0", "1" or "2". Otherwise it is removed
            // and nothing else runs.
            if(callSessionActive || !SettingsCache.displayNotification.equals("0") && !SettingsCache.displayNotification.equals("1") && !SettingsCache.displayNotification.equals("2")){
                createNotificationChannel2(5, false);

                AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications called");
            }
            else
            {
                step=1;
                AppCore.trace();
                hidePhoneNotifications();
                return;
            }

            step=2;
            AppCore.trace();
            if(TabAct.instance!=null)
            {
                TabAct.instance.updateEncryptionIcon();
            }

            step=4;
            if(notificationIcon==null) {
                AppCore.trace();
                notificationIcon=BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            }

            step=5;
            AppCore.trace();
            String ns = NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
            // Cancelling the old status notification first means it is rebuilt from scratch on
            // each call.
            if(mNotificationManager!=null)
                mNotificationManager.cancel(6812697);



            step=6;
            AppCore.trace();
            CharSequence tickerText = SettingsCache.appName;
            long when = AppCore.getNowMillis();

            step=7;
            AppCore.trace();
            String msg = SettingsCache.appName+" " + getResources().getString(R.string.notification_phone1)+" "+number1;
            // On this platform the number is left out of the title.
            if((Engine.platformId==52))
            {
                msg = SettingsCache.appName+" - No#";
            }

            step=8;
            AppCore.trace();
            Intent intent;
            // During a call, tapping opens the call screen; otherwise it opens the tab activity.
            if(callSessionActive)
            {AppCore.trace();
                step=9;
                intent = new Intent(this, Call.class);
            }
            else
            {AppCore.trace();
                step=10;
                intent = new Intent(this, TabAct.class);
            }


            step=11;
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("tab","phone");

            step=20;
            AppCore.trace();
            // Request code 2 keeps this PendingIntent apart from the incoming-call ones, which use
            // 0, 99 and 999.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 2,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            step=21;

            Notification notification = null;

            AppCore.trace();
            String registrationStatus = getResources().getString(R.string.notification_phone2);
            if(getEngine().isRegistered())
            {
                registrationStatus+=" (Registered.)";
            }

            AppCore.trace();
            // Three build paths: NotificationCompat from API 16, Notification.Builder from API 11,
            // and a hand-built RemoteViews layout below that.
            if(Build.VERSION.SDK_INT >= 16 /*Build.VERSION_CODES.JELLY_BEAN*/){
                AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 16");

                step=22;
                AppCore.trace();

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getNotificationChannelId(false));
                builder.setContentTitle(msg);
                builder.setContentText(registrationStatus);
                builder.setAutoCancel(true);
                builder.setChannelId(getNotificationChannelId(false));
                builder.setWhen(System.currentTimeMillis());
                builder.setSmallIcon(R.drawable.icon);
                builder.setLargeIcon(notificationIcon);

                builder.setContentIntent(contentIntent);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);

                notification = builder.build();
                AppCore.trace();
                step=23;
            }
            else if(Build.VERSION.SDK_INT >= 11 /*Build.VERSION_CODES.HONEYCOMB*/){
                AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 11");

                step=24;
                //deprecated for apilevel 16+:
                AppCore.trace();
                notification = new Notification.Builder(this).setContentTitle(msg)
                        .setContentText(registrationStatus).setTicker(tickerText)
                        .setSmallIcon(R.drawable.icon).setLargeIcon(notificationIcon)
                        .setContentIntent(contentIntent).getNotification();
                AppCore.trace();
                step=25;
            }
            else{
                AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel old");
                AppCore.trace();
                step=26;
                notification = new Notification(R.drawable.icon, tickerText, when);

                AppCore.trace();
                RemoteViews view = new RemoteViews(this.getPackageName(),R.layout.phone_notification);

                Bitmap bmp;

                if(getEngine().isRegistered())
                {
                    AppCore.trace();
                    step=27;
                    bmp=AppCore.getRegisteredIcon();
                }
                else
                {
                    AppCore.trace();
                    step=28;
                    try {
                        if (AppCore.unregisteredIcon == null) {
                            // Created once, scaled to 32x32, and cached in a static for later
                            // calls.
                            AppCore.unregisteredIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(MyApplication.appContext.getResources(),
                                    R.drawable.icon_notregistered), 32, 32, true);
                        }
                    } catch (Throwable iconEx) {
                        AppCore.getInstance().log(2, "commongui IconMediumBitmapNotregistered", iconEx);
                    }
                    bmp=AppCore.unregisteredIcon;
                }

                view.setImageViewBitmap(R.id.image, bmp);


                AppCore.trace();
                step=29;
                view.setTextViewText(R.id.text1,msg);

                step=19;
                String regText=getResources().getString(R.string.notification_phone2);
                view.setTextViewText(R.id.text2,regText);
                step=20;
                notification.contentView = view;
                step=30;
                AppCore.trace();
                notification.contentIntent = contentIntent;
                step=31;
            }

            AppCore.trace();
            // FLAG_NO_CLEAR keeps the user from clearing the status notification.
            notification.flags|=Notification.FLAG_NO_CLEAR;
            step=32;

            // Same id as the cancel above, so only one status notification exists at a time.
            mNotificationManager.notify(6812697, notification);
            step=39;
            phoneNotificationShown=true;

            step=33;

            AppCore.trace();
        }
        catch(Throwable ex) {
            errorCount3++;
            AppCore.getInstance().log(3, "phoneservice PutPhoneNotifications ("+step+")", ex);
        }

        AppCore.trace();
    }

}
