package com.lanmelio.mizudroid.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import c.f.e.f_2;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.Engine;
import app.tunnel.WebPhoneApi;
import app.tunnel.CrashReporter;
import sip.phone.app.R;

import java.util.ArrayList;
import java.util.List;

public class PhoneService extends Service {
    /**
     * Set in onStartCommand. Static code and the screen receiver read this rather than a direct
     * service reference.
     */
    public static PhoneService instance;

    public static String currentPeerUri;
    public static String lastStatus2;
    public static int currentAudioCodec;
    public static boolean chatActive;
    public static long callStartTime2;
    public static boolean sipStackRunning = false;
    public static boolean callNotificationActive=false;
    public static int creditCallCounter;
    public static String channelVersion;
    public static boolean chatVisible = false;
    public static boolean presenceShown = false;
    public static boolean callNotificationShown = false;
    public static boolean everythingSet;
    /**
     * Each inner list is one call: name, number, time and type.
     */
    public static List<List<String>> callLog = new ArrayList<List<String>>();
    /**
     * Decoded once and shared by all notifications.
     */
    public static Bitmap notificationIcon = null;
    public static int canWakeupState;
    public static boolean foregroundFallback=false;
    public static boolean registrationInProgress = false;
    public int pollIntervalSeconds = 25;
    public int missedCallCount = 0;
    public boolean callHandled = false;
    public String statusText="";
    public boolean alarmWakeup=false;
    public boolean dozeEnabled=false;
	public boolean backgroundMode = false;
    public boolean callIsOpen=false;
    public boolean bluetoothEnabled=false;
    public String lastStatus = "";
    /**
     * -5 means no account has been seen yet.
     */
    public int lastAccountId=-5;
    public String lastCallerId="";
    public String lastCallerName="";
    public int callCounter=0;
    public static boolean enabled=true;
    public String displayStatus="";
    public String displayStatusLabel="";
    /**
     * -5 means no display level has been set yet.
     */
    public int displayLevel=-5;
    public boolean alarmActive=false;
    public boolean autoRestart=true;
    public int expiresSeconds=600;
    public long lastKeepAliveTime=0;
    public int answerCount=0;
    public boolean connected = false;
	public WebPhoneApi sipStack = null;
	public int retryCount = 0;
    public BroadcastReceiver screenReceiver=null;
    public boolean deferForeground=false;
    public boolean displayBright=false;
    public long lastCheckTime2=0;
    public boolean autoStart=true;
    public static long lastActiveMillis;
    public boolean foregroundRequested = false;
    /**
     * -1 until startMainTimer reads the setting.
     */
    public int autoStopOnPush=-1;
    public Handler mainHandler=null;
    public long lastPingTime=0;
    public long lastPresenceTime=0;
    public boolean firstRunLogged=true;
    public boolean settingsRunLogged=true;
    public boolean sipStackNullLogged=true;
    public PowerManager powerManager=null;
    public int errorCount2=0;


    //-----------------------------------------------------------------------------------------
	/*
     * Called by Android to start the service.
     * We want this to be kept running by the system.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int lastStep = 0;
        try {
            super.onStartCommand(intent, flags, startId);

            AppCore.logStep();

            boolean tempWakeup = false;
            int runservice = -5;

            lastCheckTime2 = Engine.getSystemMillis();
            autoStart = true;

            String childProcess = "";

            String tmp3 = AppCore.getInstance().getStringSetting("firstlaunch_timestamp", false);
            if (tmp3.length() < 2)
                AppCore.getInstance().putString("firstlaunch_timestamp", Long.toString(AppCore.nowMillis()));

            // is it restart by OS?
            if (intent == null) { // started by the OS after the service was killed
                AppCore.getInstance().log(2, "EVENT, onStartCommand: Service killed and started by OS, starting SipStack");
                everythingSet = true;
            } else {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    childProcess = extras.getString("start_sip");
                    if (childProcess != null && childProcess.equals("tempwakeup")) tempWakeup = true; else tempWakeup = false;

                    String srvtext = extras.getString("runservice");
                    if (srvtext != null && AppCore.isNumeric(srvtext)) {
                        runservice = AppCore.parseIntOr(srvtext,-5);
                    }
                }
            }
            everythingSet = true; //always initialize sipstack
            AppCore.logStep();

            // Reset before both foreground checks so either one may request the foreground for
            // this start.
            foregroundRequested = false;
 
            // -5 means no "runservice" extra was supplied. The stored setting is used instead, and
            // it falls back to -1 when unset.
            if (runservice < -3)
                runservice = AppCore.getInstance().getIntSetting("runservice", -1,false);

            AppCore.getInstance().logEvent("EVENT, phoneservice onStartCommand flags: " + Integer.toString(flags) + "; startId: " + Integer.toString(startId) +
                    "; from: " + childProcess + "; runservice: " + Integer.toString(runservice) + "; started: " + Engine.boolText(chatVisible) +
                    "; hasoldinstance: " + Engine.boolText(instance!=null),3);
            Log.v("MZTEST", "EVENT, phoneservice onStartCommand flags: " + Integer.toString(flags) + "; startId: " + Integer.toString(startId) + "; runservice: " + Integer.toString(runservice));

            if (powerManager==null)
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            boolean keepInForeground = false;
            displayBright=false;

            // foregroundFallback is consumed here. It is cleared so the next start does not go
            // foreground because of it again.
            if (!foregroundRequested && (foregroundFallback || Engine.forceForeground)) {
                keepInForeground = true;
                AppCore.getInstance().log(2, "EVENT, phoneservive onStartCommand run as foreground service: exec from: ListenForDozeMode");
                startForegroundNotification();
                foregroundRequested = true;
                foregroundFallback = false;
            }

            // Foreground is forced when the setting is 2, or on API 26+ when the device screen is
            // off and "servicestart1" was never stored. displayBright marks this case so the
            // SCREEN_ON receiver leaves the service in the foreground.
            if (!keepInForeground && (runservice == 2 || (Build.VERSION.SDK_INT >= 26 && !AppCore.getInstance().hasSetting("servicestart1", false) && !powerManager.isInteractive()))) {
                keepInForeground = true;
                AppCore.getInstance().log(2, "EVENT, phoneservive onStartCommand run as foreground service");
                startForegroundNotification();
                foregroundRequested = true;
                foregroundFallback = false;
                displayBright=true;
            }

            if (!keepInForeground) {
                AppCore.getInstance().log(2, "EVENT, phoneservive onStartCommand run as background service");
            }

            if (runservice==0) AppCore.getInstance().log(2, "EVENT, running as service when runservice is 0");

            // if running service even in background
            if (runservice == 2)
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: always running in foreground by setting");
            else if (runservice == 0)
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: no service is needed");
            else if (Build.VERSION.SDK_INT < 26) // older than Oreo
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: API level less then Oreo");
            else if (Build.VERSION.SDK_INT >= 29) // Q or newer
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: API level higer then Q");
            else if (runservice < 0 && AppCore.getInstance().hasSetting("servicestart2", false))
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: runservice is auto and FCM is working");
            else {
                AppCore.getInstance().log(5, "EVENT, init listen for doze/idle/screen on/off events");
                listenForDozeMode();
            }
            boolean tmp = AppCore.getInstance().getIntSetting("scheduledwakeup", 1,false) > 0;
            if (!tmp) {
                AppCore.getInstance().log(3, "WARNING, PhoneService scheduledwakeup is disabled");
            } else {
                if (AppCore.getInstance().isFeatureOn(4) || !AppCore.getInstance().isBackgroundAllowed()) {
                    tmp = AppCore.getInstance().isFeatureOn(5);
                }

                // An alarm-triggered start returns early in these branches. It then skips setting
                // instance, chatVisible and the main timer, and still returns START_STICKY.
                if (tempWakeup) {
                    if (chatVisible && getEngine().isCallRunning()) {
                        AppCore.getInstance().log(2,
                                "EVENT, onStartCommand: ignore Service start by alarm, because already running");
                        return START_STICKY;
                    }
                    if (!AppCore.getInstance().isFeatureOn(6) && !AppCore.getInstance().isBackgroundAllowed()) {
                        if (!chatVisible) {
                            AppCore.getInstance().log(2, "EVENT, onStartCommand: ignore Service start by alarm, both FCM and background Service are disabled");
                            AppCore.getInstance().notifyUser(MyApplication.appContext,"Service started by alarm",(Activity) null);
                        }
                        return START_STICKY;
                    }

                    if (!isScreenOn()) {
                        // The one-minute (60000 ms) check only logs and notifies when the screen
                        // is still off. It does not stop the service.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!PhoneService.this.isScreenOn()) {
                                        AppCore.getInstance().log(2, "EVENT, onStartCommand: stop service because maintenance finished");
                                        AppCore.getInstance().notifyUser(MyApplication.appContext, "Service started by alarm maintenance finished", (Activity) null);
                                    }
                                } catch (Throwable x) {
                                    AppCore.getInstance().logError(2, "onStartCommand: stop service handler", x);
                                }
                            }
                        }, 60000);
                    }

                    AppCore.getInstance().log(2, "EVENT, onStartCommand: start service for ReRegister maintenance");
                }
            }

            AppCore.logStep(); lastStep=1;

            chatVisible = true;
            instance = this;
            // One past the poll interval, so 26 with the default of 25.
            callCounter = pollIntervalSeconds+1;

            AppCore.logStep(); lastStep=8;

            CrashReporter.installHandler();

            chatVisible = true;

            AppCore.logStep();
            startMainTimer();
            AppCore.logStep();
        } catch (Throwable x) {
            // lastStep shows how far the start got. 0 means before the flag checks, 1 means after
            // them, and 8 means after instance was set.
            AppCore.getInstance().logError(3, "phoneservice start - onStartCommand (" + lastStep + ") ", x);
        }

        // Both branches return START_STICKY, even after a caught failure, so the system always
        // restarts the service after killing it.
        AppCore.logStep();
        if (Build.VERSION.SDK_INT<=4) {
            AppCore.logStep();
            return START_STICKY;
        } else {
            AppCore.logStep();
            return START_STICKY;
        }
    }

    //-----------------------------------------------------------------------------------------
    public void listenForDozeMode() {
        try {
            // Runs only on API 23 to 28. Outside that range the method returns without registering
            // anything.
            if (Build.VERSION.SDK_INT < 23) return;
            if (Build.VERSION.SDK_INT >= 29) return;

            AppCore.getInstance().log(2, "EVENT, ListenForDozeMode exec");

            // ask the keep-alive receiver to keep the service running
            if (AppCore.getInstance().isFeatureOn(12) && AppCore.getInstance().getBooleanSetting("exitnotify",false,false) && AppCore.getInstance().getIntSetting("autorestart",0,false)==1) {
                AppCore.getInstance().log(3, "EVENT, PhoneService ListenForDozeMode start KeepBackgroundServiceReceiver");
                Intent intent = new Intent("com.background.alwaysrun.KeepBackgroundServiceReceiver");
                sendBroadcast(intent);
            }

            if (powerManager==null)
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // Any earlier receiver is unregistered first so that only one screen receiver is ever
            // registered. It must be unregistered on the same application context it was
            // registered on.
            if (screenReceiver != null) {
                MyApplication.appContext.unregisterReceiver(screenReceiver);
            }
            screenReceiver = null;

            screenReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent == null) return;
                    try {
                        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                            // Go foreground on screen off only if not already foreground and there
                            // is an active SIP call or more than one engine activity. While a call
                            // is ringing, deferForeground is set instead of calling
                            // restartInForegroundMode here.
                            if (!foregroundRequested && instance != null && (instance.hasActiveSipCalls() || PhoneService.getEngine().activeCount > 1)) {
                                //  create notification -> start service as foreground
                                if (!instance.isCallRinging()) {
                                    AppCore.getInstance().log(2, "EVENT, ListenForDozeMode received SCREEN_OFF broadcast: start foreground service");
                                    restartInForegroundMode("ListenForDozeMode SCREEN_OFF");
                                } else {
                                    AppCore.getInstance().log(2, "EVENT, ListenForDozeMode received SCREEN_OFF broadcast: start foreground service LATER from timer, after call ends");
                                    deferForeground = true;
                                }
                            } else {
                                AppCore.getInstance().log(2, "EVENT, ListenForDozeMode no action needed on SCREEN_OFF; isforeground: " + Boolean.toString(foregroundRequested));
                            }

                        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                            // A service forced into the foreground by onStartCommand must stay
                            // there, so screen on is ignored for it.
                            if (displayBright) {
                                AppCore.getInstance().log(2, "EVENT, ListenForDozeMode ignore SCREEN_ON beacuse keepInForeground is true");

                            } else if (foregroundRequested && AppCore.getInstance().getIntSetting("runservice", 0,false) != 2) {// if foreground service
                                AppCore.getInstance().log(2, "EVENT, ListenForDozeMode received SCREEN_ON broadcast: stop foreground service, start service normally");
                                removeFromForeground("ListenForDozeMode SCREEN_ON");
                            } else {
                                AppCore.getInstance().log(2, "EVENT, ListenForDozeMode no action needed on SCREEN_ON; isforeground: " + Boolean.toString(foregroundRequested) + "; runservice: " + Integer.toString(AppCore.getInstance().getIntSetting("runservice", -1,false)));
                            }

                        } else {
                            AppCore.getInstance().log(2, "EVENT, Unknown ListenForDozeMode intent action received a " + intent.getAction());
                        }
                    } catch (Throwable x) {
                        AppCore.getInstance().logError(4, "phoneservice ListenForDozeMode screen on-off onReceive", x);
                    }
                }
            };

            if (screenReceiver != null) {
                final IntentFilter theFilter = new IntentFilter();
                /** System Defined Broadcast */
                theFilter.addAction(Intent.ACTION_SCREEN_ON);
                theFilter.addAction(Intent.ACTION_SCREEN_OFF);

                // SCREEN_ON and SCREEN_OFF are delivered only to receivers registered at run time,
                // not to receivers declared in the manifest.
                MyApplication.appContext.registerReceiver(screenReceiver, new IntentFilter(theFilter));
            }

        } catch (Throwable x) {
            AppCore.getInstance().logError(4, "phoneservice ListenForDozeMode idle", x);
        }
    }

    //-----------------------------------------------------------------------------------------
    // opens as foreground service
    public final void startForegroundNotification() {
        try {

            // The deferred foreground request is being fulfilled now, so the flag is cleared.
            deferForeground = false;
            AppCore.getInstance().log(2, "EVENT, CreateNotificationChannel exec from: " + "MyStartForegroundService");
            // The channel must exist before the notification is posted on API 26 and newer.
            createNotificationChannel2(2, true);

            int NOTIFY_ID=992679;
            AppCore.getInstance().log(3, "EVENT, phoneservice MyStartForegroundService called");

            // prepare notification content
            if (notificationIcon==null)
                notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

            String contentTitle = SettingsCache.appName;
            String contentText = getResources().getString(R.string.nottext_frg);
            long nowtime = AppCore.nowMillis();

            PendingIntent contentIntent;
            contentIntent = PendingIntent.getActivity(PhoneService.this, 0,
                    new Intent(PhoneService.this, TabAct.class), 0);

            Intent dontStartIntent;
            // This request code differs from the content intent's 0, so the two PendingIntents do
            // not replace each other. FLAG_UPDATE_CURRENT refreshes the extras on reuse.
            int dontStartId = 65379;
            dontStartIntent = new Intent(this, TabAct.class);
            dontStartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dontStartIntent.putExtra("notification_action", "unreg_and_exit");
            dontStartIntent.putExtra("tab", "phone");
            dontStartIntent.putExtra("app_started_by", "done");
            PendingIntent dontStartPendIntent = PendingIntent.getActivity(this, dontStartId, dontStartIntent, PendingIntent.FLAG_UPDATE_CURRENT );

            callNotificationShown=false;

            // build notification
            Notification notification = null;
            f_2 builder=null;

            builder = new f_2(PhoneService.this, getNotificationChannelId(true));
            c.f.e.e_2 ns = new c.f.e.e_2();
            ns.b = f_2.c(contentTitle);
            ns.a(contentText);
            builder.a(ns);
            builder.I = getNotificationChannelId(true);
            builder.a((Uri) null);

            builder.O.when = System.currentTimeMillis();
            builder.O.icon = R.drawable.icon;
            builder.l = Notification.PRIORITY_LOW;
            // The turn-off action button is added only on API 23 and newer.
            if (Build.VERSION.SDK_INT>=23)
                builder.a(-1000, getResources().getString(R.string.btn_turn_off), dontStartPendIntent);
            builder.f = contentIntent;

            notification = builder.a();

            startForeground(NOTIFY_ID, notification);

            // Records that the last start ran in the foreground.
            AppCore.getInstance().putBoolean("lastsrvstart_wasforeground", true);

        } catch (Throwable x) {
            AppCore.getInstance().logError(2, "phoneservice MyStartForegroundService", x);
        }
    }

    // -------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	public void putCallNotifications() {
        int lastgoodstep = 0;
		try {
			// After 21 failed attempts this method stops doing anything. Nothing here resets
			// errorCount2.
			if (errorCount2>20) return;

            if (SettingsCache.notificationsMode.equals("0")) {
                clearCallNotifications();
                return;
            }

            lastgoodstep++;
            createNotificationChannel2(5, false);

            if (notificationIcon==null)
                notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            lastgoodstep++;

			missedCallCount=0;
            String number = "";
            String name = "";
            long time=0;
            // Each call log entry holds name, number, time and type at indices 0 to 3. Type "2"
            // counts as missed. The last missed entry supplies the name, number and time shown. An
            // entry with fewer than four fields throws and counts toward errorCount2.
            for (int i=0; i<callLog.size(); i++) {
                if (callLog.get(i).get(3).equals("2")) {
                    name = callLog.get(i).get(0);
                    number = callLog.get(i).get(1);
                    time= AppCore.parseLong(callLog.get(i).get(2),0);
                    missedCallCount++;
                }
            }
			lastgoodstep++;

			if (missedCallCount<=0) 
				return;

            AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications called");
            lastgoodstep++;

            hidePhoneNotifications();
            callNotificationActive=true;
			lastgoodstep++;
			
			// Get the notification manager serive.
		    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    // The same id is cancelled here and used by notify below, so at most one missed-call
		    // notification exists at a time.
		    if (nm != null) 
		    	nm.cancel(78230426);
            lastgoodstep++;

			// Set the icon, scrolling text and timestamp
		    String text2 = getString(R.string.notification_missed_call);
		    long when = AppCore.nowMillis();
		    String text3 = "";
            String text4 = "";
            lastgoodstep++;
		    // Several missed calls show a count, for example "3 " plus the text, and "..." instead
		    // of a number.
		    if (missedCallCount>1) {
                lastgoodstep=8;
		    	text3 = missedCallCount + " " + getString(R.string.notification_missed_calls_text);
		    	text4 = "...";
		    } else {
                lastgoodstep=9;
		    	text3 = getString(R.string.notification_missed_call_text);
                text4 = number;
                // The name is prefixed only when it is present and differs from the number, giving
                // "name - number".
                if (name!=null && name.length()>0 && !name.equals(number))
                    text4=name + " - " + number;
		    }

            lastgoodstep=10;

            AppCore.getInstance().putString("hasmissedcallnot", "true");

		    // The PendingIntent to launch our activity if the user selects this notification
		    Intent intent = new Intent(this,
                    TabAct.class); 
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("tab","callhistory");

		    lastgoodstep=20;

            PendingIntent contentIntent = 
		    	PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		    Notification notification = null;
		    lastgoodstep++;

		    if (Build.VERSION.SDK_INT>=16) {
                AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel gte 16");
                lastgoodstep=22;


                f_2 builder = new f_2(PhoneService.this, getNotificationChannelId(false));
                builder.b(text3);
                builder.a(text4);
                builder.a(16, true);
                builder.I = getNotificationChannelId(false);
                builder.O.when = System.currentTimeMillis();
                builder.O.icon = R.drawable.icon_not_missed_call;
                builder.a(notificationIcon);
                builder.f = contentIntent;
                builder.l = Notification.PRIORITY_HIGH;

                notification = builder.a();
                lastgoodstep++;

            } else if (Build.VERSION.SDK_INT>=11) {
                AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel gte 11");
                lastgoodstep=24;

		    	notification = new Notification.Builder(this)
		    		.setContentTitle(text3)
		    		.setContentText(text4)
		    		.setTicker(text2)
		    		.setSmallIcon(R.drawable.icon_not_missed_call)
		    		.setLargeIcon(notificationIcon)
		    		.setContentIntent(contentIntent).getNotification();
		    	lastgoodstep++;
		        
		    } else {
                AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel old");
                lastgoodstep=26;
	        	// On the oldest API levels the notification is built by hand with a custom layout
	        	// that includes the call date.
	        	notification = new Notification(R.drawable.icon_not_missed_call, text2, when);
	        	
				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.call_notification);

	        	contentView.setImageViewResource(R.id.image, R.drawable.icon_not_missed_call);
	            contentView.setTextViewText(R.id.text, text3);
	            contentView.setTextViewText(R.id.contact_info, text4);
	            contentView.setTextViewText(R.id.date, AppCore.formatDate(time));
	            notification.contentView = contentView;
	        	lastgoodstep++;

	            notification.contentIntent = contentIntent;
	        	lastgoodstep++;
		    }

            // FLAG_AUTO_CANCEL removes the notification when tapped. The LED blinks red, 300 ms on
            // and 1500 ms off.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

            notification.ledARGB = Color.RED;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1500;

            lastgoodstep=29;
  		    // Send the notification.
		    nm.notify(78230426, notification);
		}
        catch (Throwable x) {
            errorCount2++;
            AppCore.getInstance().logError(3, "phoneservice PutCallNotifications (" + lastgoodstep + ")", x);
		}
    }

    //-----------------------------------------------------------------------------------------
    public void restartSipStack() {
        try {
            autoRestart=true;
            lastKeepAliveTime= Engine.getSystemMillis();
            AppCore.getInstance().logEvent("EVENT, phoneservice SipStack ReStart", 5);

            AppCore.logStep();

            if (sipStack != null) {
                // disconnect the engine if the server changed

                AppCore.logStep();
                // Stop the engine's run loop before shutting the old stack down.
                getEngine().keepRunning = false;
                String u = SettingsCache.sipUsername;
                // When the SIP username is empty, the user part of the server address is compared
                // instead.
                if (u.length() < 1)
                    u = SettingsCache.serverAddressUser;
                // Each shutdown step swallows its own errors, so the old stack is always dropped
                // and a new one is always started.
                try {
                    if (sipStack.engine != null) {
                        // The engine is disconnected only when the server or user changed since it
                        // connected.
                        if (!sipStack.engine.isSameServer(SettingsCache.serverAddressOrig, u))
                            sipStack.engine.disconnect();
                    }
                } catch (Throwable x) { }

                AppCore.logStep();
                AppCore.getInstance().logEvent("EVENT, stopping sipstack b", 5);
                try {
                    sipStack.shutdown(true);
                } catch (Throwable x) { }

                AppCore.logStep();

                // A false result is only logged. The old stack is still discarded.
                boolean bret = sipStack.waitForEngine();
                if (!bret) {
                    AppCore.getInstance().logEvent("EVENT, phoneservice waitforsipstack ret false", 5);
                }

                AppCore.logStep();

                sipStack = null;
                sipStackRunning = false;
            }

            AppCore.logStep();
            AppCore.getInstance().logEvent("EVENT, starting sipstack b", 5);

            // Presence and connection state are reset because the new stack starts unconnected.
            lastPresenceTime = 0;
            connected = false;

            // The stack is given the static instance, which onStartCommand sets, rather than this
            // object.
            sipStack = new WebPhoneApi(getApplicationContext(), PhoneService.instance);
            AppCore.logStep();

            sipStack.startEngine();

            AppCore.logStep();

            sipStackRunning = true;
            // A freshly started stack is not registered yet.
            AppCore.getInstance().setRegistered((false));
            AppCore.logStep();

            AppCore.getInstance().logEvent("EVENT, phoneservice SipStack ReStarted", 5);

			// save audio codec
			if (sipStack != null && sipStack.engine!=null) {
                AppCore.logStep();
                currentAudioCodec = sipStack.engine.getAudioCodec();
            }
            AppCore.logStep();
        } catch (Throwable x) {
            AppCore.getInstance().logError(3, "phoneservice RestartSipStack", x);
        }
    }


    //-----------------------------------------------------------------------------------------
    public void saveCanWakeup() {
        // 0 means no wakeup, and 1 means feature 11 or background work is allowed. 2 means the
        // presence status contains "dnd", which overrides 1.
        int canWakeup=0;
        try {
            if (AppCore.getInstance().isFeatureOn(11) || AppCore.getInstance().isBackgroundAllowed())
                canWakeup = 1;
            String presence = AppCore.getInstance().getStringSetting("presencestatus",false).toLowerCase();
            if (presence.indexOf("dnd")>=0)
                canWakeup = 2;
            // Stored only when the value changes. canWakeupState starts at 0, so a first result of
            // 0 is never written.
            if (canWakeup== canWakeupState) return;

            AppCore.getInstance().putInt("canwakeup", canWakeup);
            canWakeupState=canWakeup;
        } catch (Throwable x) {
            AppCore.getInstance().logError(4, "phoneservice SaveCanWakeup", x);
        }
    }

    //---------------------------------------------------------------------------------------
    public void startMainTimer() {
        AppCore.logStep();
        try {
            lastPingTime=0;
            // The handler is bound to the looper of the thread that first calls this method.
            if (mainHandler==null)
                mainHandler=new Handler();

            // Holds -1 until the stored value, or Engine.defaultAutoStop, is read here.
            autoStopOnPush=AppCore.getInstance().getIntSetting("autostoponpush", Engine.defaultAutoStop, false);

            firstRunLogged=true;
            settingsRunLogged=true;
            sipStackNullLogged=true;
            AppCore.logStep();
            // Any pending tick is removed first so repeated starts do not run parallel timer
            // loops.
            mainHandler.removeCallbacks(mainTimerTask);
            AppCore.logStep();
            // The first tick runs after 1 ms.
            mainHandler.postDelayed(mainTimerTask, 1);
            AppCore.logStep();
            AppCore.getInstance().log(3, "EVENT,phoneservice started main timer");
            AppCore.logStep();

        } catch (Throwable x) {
            AppCore.getInstance().logError(3, "phoneservice StartMainTimer", x);
        }
    }

	//-----------------------------------------------------------------------------------------
	public class RecalculateRecentsTask extends AsyncTask<String, String, String> {
		@Override 
		protected void onPreExecute() {
		}
	    
		@Override
		protected String doInBackground(String... files) {
			try {
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                // The crash handler is installed on this worker thread as well.
                CrashReporter.installHandler();
                Log.v("ASYNCTASK", "RecalculateRecents doInBackground");

                // Cancellation is checked before and after the refresh, because a single refresh
                // call cannot be interrupted midway.
                if (isCancelled()) return null;

                AppCore.getInstance().refreshRecents(MyApplication.appContext,true,false);

                if (isCancelled()) return null;
			} catch (Throwable x) {
                AppCore.getInstance().logError(2, "phone RecalculateRecents doInBackground", x);
			}

			// "ok" is returned even when the refresh threw, because the error is only logged.
			return "ok";
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    }
	}

}
