package com.lanmelio.mizudroid.app;

import sip.phone.app.R;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.calllog.WorkerThread;
import app.tunnel.AppSettings;
import app.tunnel.Engine;
import app.tunnel.CrashReporter;
import app.tunnel.WebPhoneApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhoneService extends Service
{

	/**
	 * Refreshes AppCore data off the main thread. Cancellation is checked before and after the
	 * refresh.
	 */
	public class RecalculateRecentsTask extends AsyncTask
	{
		public RecalculateRecentsTask()
		{
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Object doInBackground(Object... arg0)
		{
			try
			{
				// Named so the thread can be told apart in logs and crash reports.
				Thread.currentThread().setName("AsyncTask RecalculateRecents");
				// Installs the crash handler on this worker thread.
				CrashReporter.installHandler();
				Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
				if (isCancelled())
					return null;

				AppCore.getInstance().refresh(MyApplication.appContext, true, false);

				if (isCancelled())
					return null;
			} catch (Throwable e)
			{
				AppCore.getInstance().logError(2, "phone RecalculateRecents doInBackground", e);
			}
			// Returned even after a caught exception; onPostExecute ignores the result.
			return "ok";
		}

		@Override
		protected void onPostExecute(Object arg0)
		{
		}
	}

	public static boolean serviceStarted;
	public static boolean serviceStopping;
	public static boolean serviceDestroyed;
	public static int wakecounter;
	public static boolean enabled = true;
	public static int notificationId;
	public static int globalsetting_loglevel = 2;
	public static boolean appStarted;
	public static boolean appVisible;
	public static boolean appClosing;
	public static String lastErrorText = "";
	public static boolean dialerVisible;
	public static boolean chatvisible;
	public static boolean contactsVisible;
	public static boolean historyVisible;
	public static boolean callVisible;
	public static boolean incomingVisible;
	public static boolean keypadVisible;
	public static boolean aboutVisible;
	public static boolean accountsVisible;
	public static boolean inSettings;
	public static boolean networkChanged;
	public static boolean wifiConnected;
	public static boolean mobileConnected;
	public static boolean roaming;
	public static boolean audioFocusLost;
	public static boolean speakerOn;
	public static boolean microphoneMuted;
	public static boolean callOnHold;
	public static boolean headsetPlugged;
	public static boolean bluetoothConnected;
	public static boolean proximityNear;
	public static boolean screenLocked;
	public static boolean ringing;
	public static boolean vibrating;
	public static boolean recording;
	public static List<List<String>> callHistory = new ArrayList<>();
	public static List<List<String>> chatHistory = new ArrayList<>();
	public static List<List<String>> contactList = new ArrayList<>();
	public static String lastDialedNumber;
	public static boolean historyLoaded;
	public static HashMap<String, Integer> unreadCounts;
	public static HashMap<String, Integer> presenceStates;
	public static HashMap<String, String> displayNames;
	public static ArrayList<String> pendingEvents;
	public static long lastNetworkChangeTime;
	public static boolean pushRegistered;
	public static boolean pushReceived;
	public static boolean fcmAvailable;
	public static boolean batteryOptimized;
	public static boolean dozeMode;
	public static boolean powerSaveMode;
	public static boolean backgroundRestricted;
	public static boolean autostartDone;
	public static String pushToken;
	public static String pushServer;
	public static String lastCallNumber;
	public static String lastCallName;
	public static long lastCallTime;
	public static boolean showNotifications;
	public static String callerNumber;
	public static String callerName;
	public static boolean callAnswered;
	public static String lastMessageText;
	public static boolean messagePending;
	public static int unreadMessages;
	public static int volumeLevel;
	public static boolean earpieceMode;
	public static boolean allowVideo;
	public static boolean videoActive;
	public static boolean allowChat;
	public static boolean skipoop;
	public static int missedCalls;
	public static boolean callWaiting;
	public static boolean callTransferring;
	public static String transferTarget;
	public static long registerStatusTime;
	public static PhoneService instance;
	public static long activitywatch;
	public static long last_activity;
	public static String incomingcallername;
	public static int lastCallState;
	public static boolean playRingtone;
	public static boolean playVibration;
	public static long callStartTime;
	public static long callConnectTime;
	public static long callEndTime;
	public static boolean callConnected;
	public static boolean callEnded;
	public static boolean callRejected;
	public static boolean callMissed;
	public static boolean callFailed;
	public static boolean callEncrypted;
	public static boolean callRecorded;
	public static String channelVersion;
	public static String lastUri;
	public static boolean permissionsRequested;
	public static boolean permissionsGranted;
	public static boolean overlayPermission;
	public static int permissionRequestCount;
	public static boolean batteryDialogShown;
	public static boolean autostartDialogShown;
	public static boolean overlayDialogShown;
	public static String registeredUser;
	public static String registeredDomain;
	public static String registeredServer;
	public static String registeredProxy;
	public static int registeredAccountId;
	public static String registeredStatus;
	public static long lastRegisterAttemptTime;
	public static HashMap<Integer, List<String>> accountEvents;
	public static boolean needsipstackstart2;
	public static long lastregistertime2;
	public static long lastactivity;
	public static long lastScreenOnTime;
	public static long lastScreenOffTime;
	public static long lastIdleTime;
	public static int idleoop;
	public static int interactiveoop2;
	public static int interactiveoop;
	public static long lastOopTime;
	public static int oomPriority;
	public static long oomPriorityTime;
	public static Bitmap contactPhoto;
	public static int callNotificationId;
	public static int foregroundNotificationId;
	public static long lastForegroundTime;
	public static long foregroundCounter;

	public int iPollIntervalSeconds = 25;
	public int missedcallcount = 0;
	public boolean deviceready = false;
	public boolean callhandled = false;
	public String StatusText = "";
	public boolean alarmwakeup = false;
	public boolean idleflag = false;
	public boolean dozestatus = false;
	public boolean backgroundmodeflag = false;
	public boolean callisopen = false;
	public boolean bluetoothstatus = false;
	public long closecalltime = 0;
	public String laststatus = "";
	public int lastaccountid = -5;
	public String lastcallerid = "";
	public String lastcallername = "";
	public int lastcallid = -5;
	public int IDCounter = 0;
	public String displaystatus = "";
	public String displaystatuslabel = "";
	public int displaylevel = -5;
	public boolean alarmactive = false;
	public int controlerror = 0;
	public boolean settings_run = true;
	public int idleInterval = 600;
	public long lastTickTime = 0;
	public int callstate2 = 0;
	public int callCount = 0;
	public int registerAttempts = 0;
	public int registerFailures = 0;
	public int networkErrors = 0;
	public int reconnectCount = 0;
	public int globalsetting_peripheralstimeout = 0;
	public boolean autoreconnect = true;
	public boolean reinitsipstackneeded = false;
	public int timertick = 0;
	public String callerid = "";
	public boolean connected = false;
	public WebPhoneApi mSipStack = null;
	public WorkerThread LogSenderThread = null;
	public int CallId = -1;
	public boolean onhold = false;
	public int callwaitinglist = 0;
	public String connection_status = "";
	public String ringingcallerid = "";
	public int idlecounter2 = 0;
	public int activecounter2 = 0;
	public int call_counter = 0;
	public BroadcastReceiver mReceiver = null;
	public boolean deferforegroundrequested = false;
	public long lastregistertime = 0;
	public boolean screenon = false;
	public boolean inpowersaveonce = false;
	public long inpowersaveoncetime = 0;
	public boolean autostart = true;
	public int autostartcounter = 0;
	public long lastautostarttime = 0;
	public long autostoptime = 0;
	public boolean backgroundservice_requested = false;
	public int stopservice_based_on_fcm_registration = -1;
	public Handler mMainTimerHandler = null;
	public long timeStackStarted = 0;
	public boolean mainthreadtasksenabled = false;
	public long timeFirstTick = 0;
	public long timestamp = 0;
	public long lastkeepalive = 0;
	public long lastpresencetime = 0;
	public boolean settings_run3 = true;
	public boolean settings_run_e = true;
	public boolean settings_run_sn = true;

	/**
	 * Self-rescheduling loop on mMainTimerHandler; every path posts this Runnable again. The delay
	 * is 100 ms normally, 200 ms while suppressed or in settings, 600 ms while idle, and 2000 ms
	 * after an exception.
	 */
	public Runnable mMainTimerTask = new Runnable()
	{
		public int delay = 100;

		@Override
		public void run()
		{
			try
			{

				if (settings_run3)
				{
					settings_run3 = false;
					AppCore.getInstance().logEvent("EVENT, phoneservice timer first run", 5);
				}

				// timestamp is set on the first tick below, so this only fires before that.
				if (timestamp == 0)
				{
					refreshStatus();
				}

				// Counts ticks, not time. Every 10th tick is about 1 s when active, or about 6 s
				// at the 600 ms idle delay.
				lastkeepalive++;
				if ((lastkeepalive % 10) == 0)
				{
					Long.toString(lastkeepalive);
					refreshStatus();
				}

				if (timeFirstTick == 0)
				{
					timeFirstTick = Engine.nowMillis();
					timestamp = timeFirstTick;
				}

				// While settings are open, all work is skipped and the loop polls every 200 ms.
				if (inSettings)
				{
					if (settings_run_e)
					{
						settings_run_e = false;
						AppCore.getInstance().logEvent("EVENT, phoneservice timer ret run because in settings", 5);
					}
					lastregistertime2 = 0;
					delay = 200;
					mMainTimerHandler.postDelayed(this, delay);
					return;
				}
				// Skips the tick while a registration happened less than 150 ms ago or user
				// activity less than 100 ms ago, unless a stack start is pending. The ">= 0" parts
				// make a clock that moved backwards count as outside the window. Because
				// lastregistertime2 is zeroed below, a registration suppresses at most one tick.
				// For example, with lastregistertime2 = now - 120, this tick is skipped and the
				// next runs normally.
				if (!needsipstackstart2 && ((lastregistertime2 != 0 && Engine.nowMillis() - lastregistertime2 < 150 && Engine.nowMillis() - lastregistertime2 >= 0) || (lastactivity != 0 && Engine.nowMillis() - lastactivity < 100 && Engine.nowMillis() - lastactivity >= 0)))
				{
					// settings_run_e is shared with the in-settings log and cleared after a stack
					// start. Only the first of these reasons is ever logged.
					if (settings_run_e)
					{
						settings_run_e = false;
						String rr = "EVENT, phoneservice timer ret run because unknown";
						if (lastregistertime2 != 0 && Engine.nowMillis() - lastregistertime2 < 150 && Engine.nowMillis() - lastregistertime2 >= 0)
							rr = "EVENT, phoneservice timer ret run because supress";
						else if (lastactivity != 0 && Engine.nowMillis() - lastactivity < 100 && Engine.nowMillis() - lastactivity >= 0)
							rr = "EVENT, phoneservice timer ret run because useractivity";
						AppCore.getInstance().logEvent(rr, 5);
					}
					lastregistertime2 = 0;
					delay = 200;
					mMainTimerHandler.postDelayed(this, delay);
					return;
				}

				// The size is read without the lock only as a cheap pre-check. Messages are copied
				// and cleared under the lock, so handlePendingEvents runs without blocking
				// producers. If handling throws, pendingEvents is not cleared, and those entries
				// are handled again with newer ones on a later tick.
				if (AppCore.pendingMessages.size() > 0)
				{
					synchronized (AppCore.pendingMessages)
					{

						for (int i = 0; i < AppCore.pendingMessages.size(); i++)
						{
							pendingEvents.add(AppCore.pendingMessages.get(i));
						}
						AppCore.pendingMessages.clear();
					}

					if (pendingEvents.size() > 0)
					{
						handlePendingEvents(pendingEvents);
						pendingEvents.clear();
					}
				}


				if (needsipstackstart2)
				{
					// A start requested less than 2000 ms after the last one, while a stack
					// exists, is dropped rather than delayed. needsipstackstart2 is cleared below
					// either way, so the request is consumed.
					if (timeStackStarted != 0 && Engine.nowMillis() - timeStackStarted < 2000 && Engine.nowMillis() - timeStackStarted >= 0 && mSipStack != null)
					{
						AppCore.getInstance().logEvent("EVENT, skip starting sipstack because recently started", 5);
						needsipstackstart2 = false;
					}

					if (needsipstackstart2)
					{
						traceStep("PhoneService mMainTimerTask_4 start sipstack");
						AppCore.getInstance().logEvent("EVENT, starting sipstack", 5);
						startSipStackAndRegister(false, "phoneservicestart");
						// A start counts as the first run, so the later one-shot logs are
						// suppressed.
						settings_run_e = false;
						settings_run_sn = false;
						timeStackStarted = Engine.nowMillis();
					}

					traceStep("PhoneService mMainTimerTask_5");

					needsipstackstart2 = false;
				}
				else
				{
					if (mSipStack == null)
					{
						// 10800000 ms is 3 hours. The message repeats every tick while the stack
						// is null and no change happened in that window.
						if (AppCore.getInstance().lastChangeTime == 0 || !(Engine.nowMillis() - AppCore.getInstance().lastChangeTime < 10800000 && Engine.nowMillis() - AppCore.getInstance().lastChangeTime >= 0))
							AppCore.getInstance().logEvent("EVENT, needsipstackstart is false while sipStack is null", 5);
					}
					else if (settings_run_sn)
					{
						settings_run_sn = false;
						AppCore.getInstance().logEvent("EVENT, sipstack is not null on first start", 5);
					}

				}

				// Only acts between 1.2 s and 12 s after activitywatch was set. For example, a
				// check at 1300 ms shows the notification and clears the watch. After 12 s nothing
				// happens and activitywatch stays set. incomingcallername must be non-null, which
				// the static initializer ensures.
				if (activitywatch != 0 && Engine.nowMillis() - activitywatch > 1200 && Engine.nowMillis() - activitywatch < 12000)
				{
					if (incomingcallername.length() > 0)
					{
						activitywatch = 0;
						last_activity = Engine.nowMillis();
						AppCore.getInstance().log(5, "EVENT, call activity was not started. displaying notification instead");
						showCallNotification(PhoneService.this, getForegroundChannelId(), "Incoming call from " + incomingcallername);
						incomingcallername = "";
					}
				}


				onTimerCycle();

				// Reset every tick; the idle branch may raise it to 600.
				delay = 100;
				// Runs exactly once, on the first tick more than 3000 ms after the first tick.
				// Once mainthreadtasksenabled is true this block never runs again. A contacts
				// permission granted later therefore does not register the observer here.
				if (!mainthreadtasksenabled)
				{
					if (Engine.nowMillis() - timeFirstTick > 3000)
					{
						traceStep("PhoneService mMainTimerTask_6");
						mainthreadtasksenabled = true;

						// skipoop suppresses starting the worker thread once and then resets
						// itself.
						if (!skipoop)
						{
							traceStep("PhoneService mMainTimerTask_7");
							try
							{
								// Any earlier worker is shut down before a new one is created.
								// Errors from shutdown are ignored so the restart still happens.
								if (LogSenderThread != null)
								{
									LogSenderThread.shutdown();
									LogSenderThread = null;

								}
							}
							catch (Throwable e) { };

							LogSenderThread = null;
							// Uses the static instance, which is null until assigned elsewhere.
							LogSenderThread = new WorkerThread(instance, false);
							traceStep("PhoneService mMainTimerTask_8");
							LogSenderThread.start();
							traceStep("PhoneService mMainTimerTask_9");
						}
						else
						{
							traceStep("PhoneService mMainTimerTask_10");
							skipoop = false;
						}

						AppCore.getInstance().initMainServices();

						if (c.f.f.a.a(MyApplication.getAppContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
						{
							AppCore.getInstance().RegisterContactObserver();
							traceStep("PhoneService mMainTimerTask_11");
						}
						else
						{
							AppCore.getInstance().log(4, "EVENT, phoneservice MainTimerTask: skip Contact DB change listener registration, because permission not yet granted");
						}

					}

				}

				if (mSipStack != null)
				{
					if ((isScreenOn() && getTimeoutValue() != -1) || isInCall())
					{
						if (mSipStack.setIdle(false))
						{
							// Set before the log line, so the logged activity age is about zero.
							lastactivity = Engine.nowMillis();
							AppCore.getInstance().log(5, "EVENT, switching active because screen: " + (isScreenOn() ? "true" : "false") + " usr: " + Engine.formatNumber(getTimeoutValue()) + " act " + Engine.formatDuration(Engine.nowMillis() - lastactivity) + " incall: " + (isInCall() ? "true" : "false") + " interactiveoop: " + Engine.formatNumber(interactiveoop) + " idleoop: " + Engine.formatNumber(idleoop) + " / " + Engine.formatNumber(interactiveoop2));
						}
					}
					else if ((!isScreenOn() || getTimeoutValue() == -1) && !isInCall() && !Engine.isAudioBusy())
					{

						if (mSipStack.setIdle(true))
						{
							AppCore.getInstance().log(5, "EVENT, switching idle because screen: " + (isScreenOn() ? "true" : "false") + " usr: " + Engine.formatNumber(getTimeoutValue()) + " act " + Engine.formatDuration(Engine.nowMillis() - lastactivity) + " incall: " + (isInCall() ? "true" : "false") + " interactiveoop: " + Engine.formatNumber(interactiveoop) + " idleoop: " + Engine.formatNumber(idleoop) + " / " + Engine.formatNumber(interactiveoop2));
						}
						delay = 600;

						enabled = true;

						// Counts idle ticks only. At 600 ms per tick, 501 ticks is about 300 s
						// between stop-service checks.
						idlecounter2++;
						if (idlecounter2 > 500)
						{
							idlecounter2 = 0;

							if (stopservice_based_on_fcm_registration != 0 && chatvisible && !isCallOpen() && !isScreenOn() && getTimeoutValue() == -1)
							{
								int runservicevalue = AppCore.getInstance().getIntSetting("runservice", -1);
								int operation_mode = AppCore.getInstance().getIntSetting("operation_mode", -1);

								// The service stops only when "stopsrv_timer" is set and
								// operation_mode is not 2. One of the following must also hold:
								// the FCM flag is 1, runservice is 0, or runservice is below 1
								// with operation_mode 1.
								if (AppCore.getInstance().isSettingSet("stopsrv_timer") && operation_mode != 2 && (stopservice_based_on_fcm_registration == 1 || runservicevalue == 0 || (runservicevalue < 1 && operation_mode == 1)) && !AppCore.getInstance().isFeatureEnabled(7))
								{
									AppCore.getInstance().log(2, "EVENT, Stop Service, because FCM is working and background service is not neededx");
									AppCore.getInstance().requestAction(MyApplication.getAppContext(), "StopServiceFromTimer", (Activity) null);
								}
							}
						}
					}

					// 0 and 1 are sentinels, and 1 marks the value as handled. It acts only when
					// lastpresencetime lies in the past 90 s and no audio or call is active. The
					// value is set to 1 before the work, so it runs once even if the start throws.
					if (lastpresencetime != 0 && lastpresencetime != 1 && lastpresencetime < Engine.nowMillis() && lastpresencetime > Engine.nowMillis() - 90000 && !Engine.isAudioBusy() && !isInCall())
					{
						lastpresencetime = 1;
						if (!isStackReady(PhoneService.this))
						{
							startSipStack(PhoneService.this, true);
							AppCore.getInstance().onRegistered();
							AppCore.getInstance().onRegisteredUpdate();
							if (TabAct.instance != null)
								TabAct.instance.setSelectedPresence("", "registered_event");
						}
					}
				}

				// If the handler has been cleared, the loop ends here.
				if (mMainTimerHandler != null)
					mMainTimerHandler.postDelayed(this, delay);


			}
			catch (Throwable e)
			{
				AppCore.getInstance().logError(2, "phoneservice on timer run", e);
				// Backs off after an exception. The repost is guarded so a failure there cannot
				// escape the Runnable.
				delay = 2000;
				try
				{
					if (mMainTimerHandler != null)
						mMainTimerHandler.postDelayed(this, delay);
				}
				catch (Throwable e1) { }
			}

		}
	};

	public int lastScreenState = -1;
	public long lastScreenCheckTime = 0;
	public DisplayManager displayManager = null;
	public ActivityManager activityManager = null;
	public PowerManager powerManager = null;
	public boolean wakeLockHeld = false;
	public long wakeLockTime = 0;
	public String lastAction = "";
	public String lastIntentAction = "";
	public String lastNotificationText = "";
	public boolean firstStart = true;
	public boolean firstBind = true;
	public boolean foregroundStarted = false;
	public long foregroundStartTime = 0;
	public int startCommandCount = 0;
	public String lastStartReason = "";
	public long lastStartTime = 0;
	public long sessionCounter = 1;
	public long lastBindTime = 0;
	public long lastUnbindTime = 0;
	public boolean bound = false;
	public int bindCount = 0;
	public int unbindCount = 0;
	public List<String> recentEntries = null;
	public RecalculateRecentsTask recalculateRecentsTask = null;
	public int recentsUpdateCount = 0;
	public int recentsRequestCount = 0;
	public int recentsPendingCount = 0;

	static
	{
		new ArrayList<>();
		lastDialedNumber = "";
		historyLoaded = false;
		unreadCounts = new HashMap<>();
		presenceStates = new HashMap<>();
		displayNames = new HashMap<>();
		pendingEvents = new ArrayList<>();
		lastNetworkChangeTime = 0;
		pushRegistered = false;
		pushReceived = false;
		fcmAvailable = false;
		batteryOptimized = false;
		dozeMode = false;
		powerSaveMode = false;
		backgroundRestricted = false;
		autostartDone = false;
		pushToken = "";
		pushServer = "";
		lastCallNumber = "";
		lastCallName = "";
		lastCallTime = 0;
		showNotifications = true;
		callerNumber = "";
		callerName = "";
		callAnswered = false;
		lastMessageText = "";
		messagePending = false;
		unreadMessages = 0;
		volumeLevel = 100;
		earpieceMode = false;
		allowVideo = true;
		videoActive = false;
		allowChat = true;
		skipoop = false;
		missedCalls = 0;
		callWaiting = false;
		callTransferring = false;
		transferTarget = "";
		registerStatusTime = -100;
		instance = null;
		activitywatch = 0;
		last_activity = 0;
		incomingcallername = "";
		lastCallState = -1;
		playRingtone = true;
		playVibration = true;
		callStartTime = 0;
		callConnectTime = 0;
		callEndTime = 0;
		callConnected = false;
		callEnded = false;
		callRejected = false;
		callMissed = false;
		callFailed = false;
		callEncrypted = false;
		callRecorded = false;
		// Appended to every notification channel ID. Android keeps channel settings per ID, so
		// changing this value creates new channels.
		channelVersion = "1";
		lastUri = "";
		permissionsRequested = false;
		permissionsGranted = false;
		overlayPermission = false;
		permissionRequestCount = 0;
		batteryDialogShown = false;
		autostartDialogShown = false;
		overlayDialogShown = false;
		registeredUser = "";
		registeredDomain = "";
		registeredServer = "";
		registeredProxy = "";
		registeredAccountId = -1;
		registeredStatus = "";
		lastRegisterAttemptTime = -1;
		accountEvents = new HashMap<>();
		needsipstackstart2 = false;
		lastregistertime2 = 0;
		lastactivity = 0;
		lastScreenOnTime = 0;
		lastScreenOffTime = 0;
		lastIdleTime = 0;
		idleoop = 0;
		interactiveoop2 = 0;
		interactiveoop = 0;
		lastOopTime = 0;
		oomPriority = -1;
		oomPriorityTime = 0;
		contactPhoto = null;
		callNotificationId = 1;
		foregroundNotificationId = -1;
		lastForegroundTime = 0;
		foregroundCounter = 1;
	}

	/**
	 * Uses the running stack's handler if one exists. Otherwise it lazily creates the shared
	 * WebPhoneApi instance.
	 */
	public static AppSettings getSipSettings()
	{
		if (instance != null && instance.mSipStack != null)
			return instance.mSipStack.getPushHandler();
		else
		{
			if (WebPhoneApi.instance == null)
				WebPhoneApi.instance = new WebPhoneApi();

			return WebPhoneApi.instance.getPushHandler();
		}
	}


	/**
	 * Returns 0 when there is no stack. It returns 1 when the engine is missing or fails, and
	 * otherwise the engine's own value.
	 */
	public static int getNetworkQuality()
	{
		try
		{
			if (instance == null || instance.mSipStack == null)
				return 0;

			WebPhoneApi stack = instance.mSipStack;
			int retval = 1;
			try
			{
				if (stack.sipEngine != null && stack.sipEngine.audioEngine != null)
					retval = stack.sipEngine.audioEngine.getNetworkQuality();
			}
			catch (Throwable e) { stack.log(2, "SIPStack IsOnline"); }

			return retval;
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logError(4, "phoneservice GetNetworkQuality", e);
		}
		return 1;
	}

	/**
	 * Returns false when there is no stack or no engine. It returns true if querying the engine
	 * throws.
	 */
	public static boolean isOnline()
	{
		try
		{
			if (instance == null || instance.mSipStack == null)
				return false;

			WebPhoneApi stack = instance.mSipStack;
			boolean retval = false;
			try
			{
				if (stack.sipEngine != null && stack.sipEngine.audioEngine != null)
				{
					Engine engine = stack.sipEngine.audioEngine;
					if (engine != null)
						retval = engine.isOnline();
				}
			}
			catch (Throwable e)
			{
				stack.log(2, "SIPStack IsOnline");
				retval = true;
			}

			return retval;
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logError(4, "phoneservice IsOnline", e);
		}
		return false;
	}


	/**
	 * For example, package "com.example.app" gives "com.example.app.frg.1" for foreground and
	 * "com.example.app.gen.1" otherwise. Package names under 2 characters become "com.invalid". On
	 * failure the unversioned "softphone.frg" or "softphone.gen" is used.
	 */
	public static String getNotificationChannelId(boolean isforeground)
	{
		String retstr = "softphone.frg";

		try
		{
			String applicationName = MyApplication.appContext.getPackageName();

			if (applicationName == null || applicationName.length() < 2)
			{
				AppCore.getInstance().log(2, "ERROR, phoneservice GetNotChannelId invalid package name 1");
				applicationName = "com.invalid";
			}

			if (isforeground)
				retstr = applicationName + ".frg";
			else
				retstr = applicationName + ".gen";

			if (retstr != null && retstr.length() > 0 && channelVersion != null && channelVersion.length() > 0)
				retstr += "." + channelVersion;

			if (retstr == null || retstr.length() < 1)
			{
				AppCore.getInstance().log(2, "ERROR, phoneservice GetNotChannelId could not find proper channel ID; isforeground: " + Boolean.toString(isforeground));
				retstr = "softphone.frg";
				if (!isforeground)
					retstr = "softphone.gen";
			}

		}
		catch (Throwable e)
		{
			AppCore.getInstance().logError(2, "phoneservice GetNotChannelId", e);
			retstr = "softphone.frg";
			if (!isforeground)
				retstr = "softphone.gen";
		}

		return retstr;
	}


	/**
	 * Joins the configured app name and the localized channel name, then trims. For example,
	 * "Dialer" and "Service" give "Dialer Service". A result under 2 characters falls back to a
	 * default.
	 */
	public static String getNotificationChannelName(boolean isforeground)
	{
		String retstr = "SoftPhone";

		try
		{
			if (SettingsCache.globalsetting_appname != null && SettingsCache.globalsetting_appname.length() > 0)
				retstr = SettingsCache.globalsetting_appname + " ";
			else
				retstr = "";

			String name;
			if (isforeground)
				name = MyApplication.appContext.getResources().getString(sip.phone.app.R.string.not_channel_name_foreground);
			else
				name = MyApplication.appContext.getResources().getString(sip.phone.app.R.string.not_channel_name);

			if (name != null && name.length() > 0)
				retstr += name;

			retstr = retstr.trim();

			if (retstr.length() < 2)
				retstr = "Softphone";
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logError(2, "phoneservice GetNotChannelName", e);
			retstr = "SoftPhone";
		}

		return retstr;
	}


}
