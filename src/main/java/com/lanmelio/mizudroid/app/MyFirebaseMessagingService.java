/*
 * Handles Firebase Cloud Messaging data pushes and token refreshes for the phone app.
 * onMessageReceived hands each push to handleMessage, which reads the ntype, nfrom and nmsg fields
 * and checks the FCM-disabled setting and the stored canwakeup preference. Depending on those, it
 * re-registers or restarts the already running SIP service, rejects the current Call, posts a
 * notification through showNotification, or calls wakeUp. wakeUp either launches the Settings
 * activity or falls back to a notification. State is shared through static fields of PhoneService,
 * Engine and AppCore, such as the push-call number and time, the last wakeup time and the cached
 * push token.
 */
package com.lanmelio.mizudroid.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.calllog.AppCore;
import app.tunnel.Engine;

import java.util.Map;

import sip.phone.app.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Decoded from R.drawable.icon on the first showNotification call and then reused by later
     * calls on this service instance.
     */
    public Bitmap largeIcon = null;

    /**
     * Builds one high-priority call-category notification that opens TabAct and posts it under ID
     * 590794. ntype "0" is treated as a call and gets Accept and Reject actions on API 23 and up.
     * ntype "1" is treated as a message, and any other value gets no app_started_by extra on the
     * content intent. Any exception is logged and the notification is dropped.
     */
    public final void showNotification(String title, String messageBody, String ntype) {
        try
        {
            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService SendNotification: " + messageBody);

            PhoneService.createNotificationChannel(NotificationManager.IMPORTANCE_MAX, false);
            String channelid = PhoneService.getNotificationChannelId(false);

            if(largeIcon==null)largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

            AppCore.getInstance();
            String fcm_reason = "";
            // Example: ntype "0" gives fcm_reason "fcm_call" and stamps the wakeup time. ntype "3"
            // leaves fcm_reason empty, so the content intent carries no app_started_by extra.
            if ( ntype.equals("0") ) {
                Engine.lastWakeup = Engine.nowMillis();
                fcm_reason = "fcm_call";
            } else if ( ntype.equals("1") ) {
                fcm_reason = "fcm_message";
            }

            Intent intent = new Intent(this, TabAct.class );
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (fcm_reason.length()>0) intent.putExtra("app_started_by", fcm_reason);
            // Request codes 0, 99 and 999 keep the three PendingIntents apart. PendingIntent
            // matching ignores extras, so with a shared code FLAG_UPDATE_CURRENT would let the
            // last intent's extras overwrite the others.
            PendingIntent pendingIntent = PendingIntent.getActivity( this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            PhoneService.callNotificationShown=false;
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


            //accept button
            Intent intent2Accept = new Intent(this, TabAct.class );
            intent2Accept.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2Accept.putExtra("notification_action", "accept_call");
            intent2Accept.putExtra("tab", "phone");
            intent2Accept.putExtra("app_started_by", fcm_reason);
            PendingIntent pendingIntentAccept = PendingIntent.getActivity(this, 99, intent2Accept, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

            //reject button
            Intent intent2Decline = new Intent(this, TabAct.class );
            intent2Decline.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2Decline.putExtra("notification_action", "reject_call");
            intent2Decline.putExtra("tab", "phone");
            intent2Decline.putExtra("app_started_by", fcm_reason);
            PendingIntent pendingIntentDecline = PendingIntent.getActivity(this, 999, intent2Decline, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelid);
            notificationBuilder.setSmallIcon(R.drawable.icon);
            notificationBuilder.setColor(Color.WHITE);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            notificationBuilder.setCategory(Notification.CATEGORY_CALL);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setContentText(messageBody);
            notificationBuilder.setChannelId(channelid);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(defaultSoundUri);
            // The same PendingIntent serves as the full-screen intent and the tap intent, so both
            // open TabAct with the same extras.
            notificationBuilder.setFullScreenIntent(pendingIntent, true);

            notificationBuilder.setContentIntent(pendingIntent);

            // Only call pushes get answer buttons, and only on API 23 or higher.
            if ( fcm_reason.equals("fcm_call") ) {
                Engine.lastWakeup = Engine.nowMillis();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    notificationBuilder.addAction(-1000, getResources().getString(R.string.btn_accept), pendingIntentAccept );
                    notificationBuilder.addAction(-1000, getResources().getString(R.string.menu_reject), pendingIntentDecline );
                }
            }
            Notification notification = notificationBuilder.build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // When the app holds Do Not Disturb policy access, calls are added to the priority
            // categories and allowed from any sender. The existing categories and message-sender
            // setting are kept, so the call notification can break through DND. A failure here is
            // logged and does not stop the notification.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
                try
                {
                    if ( notificationManager.isNotificationPolicyAccessGranted() )
                    {
                        NotificationManager.Policy current = notificationManager.getNotificationPolicy();
                        notificationManager.setNotificationPolicy( new NotificationManager.Policy( current.priorityCategories | NotificationManager.Policy.PRIORITY_CATEGORY_CALLS, NotificationManager.Policy.PRIORITY_SENDERS_ANY, current.priorityMessageSenders ) );
                    }
                }
                catch (Throwable ex)
                {
                    Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService SendNotification set notification Policy (" + Integer.toString(0) + ")", ex);
                }
            }
            // Below API 29 the service is promoted to the foreground with this notification.
            // notify then uses the same ID 590794, so both refer to a single notification rather
            // than two.
            if ( android.os.Build.VERSION.SDK_INT < 29 )startForeground(590794, notification);
            AppCore.getInstance().setBoolSetting( "lastsrvstart_wasforeground", true );
            notificationManager.notify(590794, notification);

            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService SendNotification: notification posted");
        }
        catch (Throwable ex)
        {
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService SendNotification ("+ Integer.toString(0) + ")", ex);
        }
    }

    /**
     * Routes one push. Pushes are dropped when FCM is disabled in settings, when canwakeup is 2
     * (DND) or 0, or when ntype is 3 (display only). If the service is already running, it
     * re-registers instead. Otherwise it rejects a call for ntype 2, shows a notification for
     * ntype 1, and calls wakeUp for everything else. If the check of the disabled flag throws, the
     * push is still processed.
     */
    public void handleMessage(RemoteMessage remoteMessage)
    {
        // dbgstep records the last step reached so that the final catch can log where processing
        // stopped.
        int dbgstep = 0;
        try {
            if (AppCore.getInstance().getBoolSetting("fcm_isdisabled_flag", false)) {
                Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived dismiss because FCM is disabled");
                return;
            }
        } catch (Throwable ex) {
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService onMessageReceived dismiss", ex);
        }
        String thread_id = "-1";
        try{ thread_id = Long.toString (Thread.currentThread().getId()); }catch( Throwable ie ){}
        String thread_name = "";
        try{ thread_name = Thread.currentThread().getName(); }catch( Throwable ie ){}

        try
        {
            dbgstep = 1;
            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived, Thread ID: " + thread_id + "; Thread Name: " + thread_name);

            dbgstep = 3;
            AppCore.lastFcmTime = SystemClock.elapsedRealtime();

            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived b");
            Map<String, String> message = null;
            String ntype = "";
            String from = "";
            String nmsg = "";
            // A missing ntype defaults to "0" (call) only when the push has data. A push with no
            // data keeps ntype "", so it matches none of the typed branches and reaches the plain
            // wakeUp at the end.
            if( remoteMessage != null && remoteMessage.getData() != null && remoteMessage.getData().size() > 0 )
            {
                dbgstep = 31;
                message = remoteMessage.getData();
                dbgstep = 32;
                if (message != null)
                {
                    dbgstep = 33;
                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived message: " + message.toString());
                    ntype = message.get("ntype");
                    from = message.get("nfrom");
                    nmsg = message.get("nmsg");
                    dbgstep = 44;
                    if (ntype == null) ntype = "0";
                    if (from == null) from = "";
                    if (nmsg == null) nmsg = "";
                }
            }
            String canwakeup = "-1";
            try
            {
                SharedPreferences prefs = MyApplication.appContext.getSharedPreferences("com.lanmelio.mizudroid.app.MY_DEF_PREFS", Context.MODE_PRIVATE);
                if ( prefs == null )Log.e("Test", "ERROR, FCM MyFirebaseMessagingService onMessageReceived preferences is NULL");
                // The stored int is compared as text; a missing key gives "-1", which passes every
                // check here. If anything in this block throws, the error is logged and routing
                // continues as if no filter applied.
                canwakeup = Integer.toString(prefs.getInt("canwakeup", -1));
                if ( canwakeup.equals("2") ) //DND enabled
                {
                    // In DND a call push is not woken up, but when the service is running the
                    // caller is still written to the call log.
                    if ( PhoneService.chatVisible && PhoneService.instance != null && ntype.equals("0") ) {
                        PhoneService.instance.addToCallLog( from, "1", "", 0, -1 );
                    }
                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived skip app wakeup, because presence status is DND: " + canwakeup);
                    return;
                }
                if ( canwakeup.equals("0") ) //fcm and background service disabled
                {
                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived skip app wakeup, because FCM and background service is disabled: " + canwakeup);
                    return;
                }
                if ( ntype.equals("3") )
                {
                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived just display notification message");
                    showNotification(getAppName(), nmsg, ntype);
                    return;
                }
            }
            catch (Throwable ex)
            {
                Log.e("Test", "catch on ERROR, MyFirebaseMessagingService onMessageReceived canwakeup inner (" + Integer.toString(dbgstep) + ")", ex);
            }

            // chatVisible together with a live instance is taken to mean the service is running.
            // In that case the push only refreshes SIP registration and never reaches the
            // notification or wakeUp paths below.
            if ( PhoneService.chatVisible && PhoneService.instance != null ) //service is running
            {
                dbgstep = 4;
                Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived nothing to do, because app(service) is already running");

                if (PhoneService.instance==null || PhoneService.instance.sipStack==null || !PhoneService.callSessionActive ) {
                    // A call push waits for its INVITE: the service's timer calls the pushing
                    // peer back when none rings within 6 s of the push.
                    if (ntype.equals("0") && from.length() > 0) {
                        PhoneService.pushCallNumber = from;
                        PhoneService.pushCallTime = Engine.nowMillis();
                    }
                    if (PhoneService.instance == null) {
                        dbgstep = 7;
                        Log.e("Test", "ERROR, FCM MyFirebaseMessagingService onMessageReceived PhoneService.instance is NULL");
                    } else if ( PhoneService.instance.sipStack == null || PhoneService.instance.sipStack.shouldResetBeforeCall() ) {
                        dbgstep = 16;
                        PhoneService.instance.restartSipStack();
                    } else {
                        dbgstep = 18;
                        Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived API_Register exec GUI");
                        if (PhoneService.instance.sipStack.videoApi != null) PhoneService.instance.sipStack.sendVideoCommand("register", "");
                        // With no engine, registration cannot be re-enabled and the push ends
                        // here.
                        if (PhoneService.instance.sipStack.engine==null) return;
                        PhoneService.instance.sipStack.engine.enableRegistration();
                    }
                }
                else Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived skip SipStack restart, because we already received the call");
                return;
            }
            // This is reached only when the service is not running, so a cancel push rejects a
            // Call instance that exists without the service.
            if ( ntype.equals("2") )  //cancel ongoing call
            {
                Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived cancel call action");
                if ( Call.instance != null )
                {
                    Call.instance.RejectCall();
                }
                return;
            }
            dbgstep = 30;
            // Example: data {ntype:"1", nmsg:"hi"} with the service stopped and canwakeup 1 shows
            // a message notification with body "hi". Data with ntype "0" calls wakeUp with code
            // "2", and an empty push calls wakeUp with code "4".
            if ( message != null && message.size() > 0 ) //notification
            {
                if ( ntype.equals("1") ) {
                    dbgstep = 45;
                    showNotification(getAppName(), nmsg, ntype);
                }else {
                    dbgstep = 47;
                    wakeUp("phone", "2", ntype, from, nmsg);
                }
            } else { //service is not running
                dbgstep = 51;
                wakeUp("phone", "4", "","", "");
            }
        }
        catch (Throwable ex)
        {
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService onMessageReceived ("+ Integer.toString(dbgstep) + ")", ex);
        }

    }

    /**
     * Brings the app up for a push. When versionCode is below 4500,
     * special_fcm_notification_handling is positive and the screen is on, it only shows a
     * notification. On API 29 and up it always shows a notification instead. Otherwise it starts
     * the Settings activity in a new task with the peer number and a "startandregister" action.
     * The code argument is used only in log lines.
     */
    public void wakeUp(String activity, String code, String ntype, String from, String nmsg) {
        int dbgstep = 1;
        try
        {
            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp (" + code + ")");
            // This stays 0 if the package lookup fails, which makes the below-4500 branch apply.
            int iMajorVersion = 0;
            try {
                PackageManager manager = MyApplication.appContext.getPackageManager();
                if( manager != null )
                {
                    PackageInfo info = manager.getPackageInfo(MyApplication.appContext.getPackageName(), 0);
                    if( info != null ) {
                        iMajorVersion = info.versionCode;
                    }
                }
            } catch (Throwable ex2) {
                AppCore.getInstance().log( 2, " FCM MyFirebaseMessagingService onMessageReceived WakeUp inner version", ex2 );
            }
            dbgstep = 3;
            if ( iMajorVersion < 4500 )
            {
                int specialHandling = AppCore.getInstance().getIntSetting("special_fcm_notification_handling", 0, false);
                if ( specialHandling > 0 )
                {
                    short screenNotOff = 1; //the screen counts as on if the check fails
                    try{ PowerManager myPM = (PowerManager)MyApplication.appContext.getSystemService(Context.POWER_SERVICE); if (myPM==null || !myPM.isScreenOn())screenNotOff = 0; }catch (Throwable ex2){ Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService IsDeviceLocked", ex2); }
                    if ( screenNotOff != 0 )
                    {
                        Log.v("Test","EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp : just send notification, because screenn is on");
                        showNotification(getAppName(), nmsg, ntype);
                        return;
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                Log.v("Test","EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp : send notification, because android 10 and cannot start activity");
                showNotification(getAppName(), nmsg, ntype);
                return;
            }

            // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from a service
            // context, not from an activity.
            Intent intent = new Intent(this, Settings.class);
            dbgstep = 4;
            if( activity != null && activity.length() > 0 )intent.putExtra("tab", activity);
            dbgstep = 5;
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.putExtra("fcmaction", "startandregister");
            intent.putExtra("fcmpeer", from);
            intent.putExtra("startedfrom", "");
            intent.putExtra("app_started_by", "fcm");
            PhoneService.callNotificationShown=false;
            // The wakeup time is stamped just before the launch. The notification path stamps it
            // in showNotification instead, and only for call pushes.
            Engine.lastWakeup = Engine.nowMillis();
            dbgstep = 6;
            startActivity(intent);
            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp (" + code + ") AFTER startActivity");
        }
        catch (Throwable ex)
        {
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService WakeUp ("+ Integer.toString(dbgstep) + ")", ex);
        }
    }

    /**
     * Returns the application label from the package manager, or "" if the lookup fails or gives
     * null. The result is used as the notification title.
     */
    public String getAppName()
    {
        String appname = "";
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            if (applicationInfo != null) appname = (String) packageManager.getApplicationLabel(applicationInfo);
            if (appname == null) appname = "";
        } catch (Throwable ex) {Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService GetAppName", ex); }
        return appname;
    }

    /**
     * Wraps handleMessage so that no exception escapes to the messaging framework.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try {
            handleMessage(remoteMessage);
        } catch (Throwable ex) {
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService onMessageReceivedEx", ex );
        }
    }

    @Override
    public void onNewToken(String s) {
        try {
            if( s != null && s.length()>0 )
            {
                Engine.fcmToken = s;
                if (!AppCore.pushTokens.contains(s)) AppCore.pushTokens.add(s);
                AppCore.getInstance().setSetting("fcm_token_cached", Engine.fcmToken);
                if (PhoneService.instance != null) PhoneService.instance.setPushToken();
            }
            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onNewToken new token received");
        }catch( Throwable ex ){Log.e("Test", "FCM MyFirebaseMessagingService onNewToken", ex);}
    }
}
