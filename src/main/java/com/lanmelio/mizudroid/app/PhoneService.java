/*
 * Runs the softphone's long-lived Android service. It owns the SIP stack wrapper (sipStack), a
 * self-rescheduling main-thread timer, and the status, missed-call, chat and incoming-call
 * notifications. Engine events arrive as text lines in AppCore.pendingMessages; mainTimerTask
 * moves them to pendingEvents, and onReceiveNotifications and processNotification turn them into
 * call-log rows, call-screen updates, presence changes and pending status labels, which
 * onTimerCycle shows and persists on later ticks. onStartCommand sets needSipStackStart and starts
 * the timer, and the timer's next tick calls startSipStackAndRegister; onDestroy removes the
 * timer, stops the stack and saves settings and the call log. Most state lives in static fields
 * shared with the screens (Call, TabAct, Chat and others), and instance points at the running
 * service so static helpers such as getEngine and isRegistered can reach its stack.
 */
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
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.media.RingtoneManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.app.NotificationChannel;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.calllog.WorkerThread;
import app.tunnel.AppSettings;
import app.tunnel.Engine;
import app.tunnel.CrashReporter;
import app.tunnel.WebPhoneApi;
import app.tunnel.PhoneApi;
import app.calllog.DialpadFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;

public class PhoneService extends Service
{

	/**
	 * Background job that rebuilds the recent-calls data through AppCore.recalculateRecents;
	 * addToCallLog starts a new one after each logged call. It returns "ok" even when the
	 * recalculation throws, because that error is only logged.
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
				// Naming the pool thread and installing the crash handler come before any work, so
				// logs and crash reports from this thread can be told apart.
				Thread.currentThread().setName("AsyncTask RecalculateRecents");
				CrashReporter.installHandler();
				Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
				// Cancellation is checked before and after the single recalculation step; a task
				// cancelled while that step runs still finishes the step.
				if (isCancelled())
					return null;

				AppCore.getInstance().recalculateRecents(MyApplication.appContext, true, false);

				if (isCancelled())
					return null;
			} catch (Throwable e)
			{
				AppCore.getInstance().logError(2, "phone RecalculateRecents doInBackground", e);
			}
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
	public static boolean enabled = true;
	public static int notificationId;
	public static int globalsetting_loglevel = 2;
	public static boolean appStarted;
	public static boolean appVisible;
	public static boolean appClosing;
	public static String lastErrorText = "";
	public static boolean dialerVisible;
	public static boolean contactsVisible;
	public static boolean historyVisible;
	public static boolean callVisible;
	public static boolean incomingVisible;
	public static boolean keypadVisible;
	public static boolean aboutVisible;
	public static boolean accountsVisible;
	/**
	 * While true, mainTimerTask skips all of its work and rechecks every 200 ms, so no stack
	 * start, event handling or timer cycle runs while settings are open; resetFlags clears it.
	 */
	public static boolean inSettings;
	/**
	 * onTimerCycle clears this flag on its next tick and calls handleNetworkChange.
	 */
	public static boolean networkChanged;
	public static boolean wifiConnected;
	public static boolean mobileConnected;
	/**
	 * The last roaming state seen by checkRoaming; only a change is logged.
	 */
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
	public static HashMap<String, String> presenceStates;
	public static HashMap<String, String> displayNames;
	/**
	 * Staging list filled by mainTimerTask from AppCore.pendingMessages under that list's lock and
	 * handed to onReceiveNotifications; the static initializer creates it.
	 */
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
	/**
	 * Set when an incoming call is accepted, rejected or ignored from a notification, or answered
	 * by the divert setting. The CDR branch of processNotification reads it to log the call as
	 * answered ("1") rather than missed ("2"), then clears it.
	 */
	public static boolean callAnswered;
	public static String lastMessageText;
	public static boolean messagePending;
	public static int unreadMessages;
	public static int volumeLevel;
	public static boolean earpieceMode;
	public static boolean allowVideo;
	public static boolean videoActive;
	public static boolean allowChat;
	/**
	 * When true at the deferred start-up tick, the log worker is not restarted and the flag is
	 * cleared, so exactly one start is skipped.
	 */
	public static boolean skipoop;
	public static int missedCalls;
	public static boolean callWaiting;
	public static boolean callTransferring;
	public static String transferTarget;
	public static long registerStatusTime;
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
	/**
	 * Suffix added to both notification channel ids; the static initializer sets it to "1".
	 */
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
	/**
	 * Start request: onStartCommand sets it and the next mainTimerTask tick consumes it by calling
	 * startSipStackAndRegister, unless a stack was started less than 2 s earlier.
	 */
	public static boolean needSipStackStart;
	/**
	 * Time of the last user activity or switch to the active state; mainTimerTask skips a tick
	 * within 100 ms of it.
	 */
	public static long lastactivity;
	public static long lastScreenOnTime;
	public static long lastScreenOffTime;
	public static long lastIdleTime;
	public static int oomPriority;
	public static long oomPriorityTime;
	public static Bitmap contactPhoto;
	public static int callNotificationId;
	public static int foregroundNotificationId;
	public static long lastForegroundTime;
	public static long foregroundCounter;
	public int IDCounter = 0;
	public int controlerror = 0;
	public boolean settings_run = true;
	public int idleInterval = 600;
	public long lastTickTime = 0;
	public int callCount = 0;
	public int registerAttempts = 0;
	public int registerFailures = 0;
	public int networkErrors = 0;
	public int reconnectCount = 0;
	public int globalsetting_peripheralstimeout = 0;
	public boolean reinitsipstackneeded = false;
	public int timertick = 0;
	public boolean connected = false;
	public int CallId = -1;
	public boolean onhold = false;
	public int callwaitinglist = 0;
	public String ringingcallerid = "";
	public boolean screenon = false;
	public boolean inpowersaveonce = false;
	public long inpowersaveoncetime = 0;
	public int autostartcounter = 0;
	public long lastautostarttime = 0;
	public long autostoptime = 0;
	public boolean backgroundservice_requested = false;
	/**
	 * Becomes true once, on the first tick more than 3 s after the first tick, when the timer
	 * starts the log worker, the main services and the contact observer; it stays true for the
	 * life of the instance.
	 */
	public boolean mainthreadtasksenabled = false;
	/**
	 * Wall time of the first timer tick; the 3 s start-up delay is measured from it.
	 */
	public long timeFirstTick = 0;
	/**
	 * Copied from timeFirstTick. While it is still 0, a tick also refreshes the status, which in
	 * practice happens on the first tick only.
	 */
	public long timestamp = 0;
	/**
	 * Self-rescheduling loop on mainHandler; every path posts this Runnable again. The delay
	 * is 100 ms normally, 200 ms while suppressed or in settings, 600 ms while idle, and 2000 ms
	 * after an exception.
	 */
	public Runnable mainTimerTask = new Runnable()
	{
		// Delay for the next post. Each run sets it before posting, so its value from the previous
		// run never carries over.
		public int delay = 100;

		@Override
		public void run()
		{
			try
			{

				// firstRunLogged, settingsRunLogged and sipStackNullLogged are log-once flags.
				// startMainTimer sets them back to true, so each timer restart logs these events
				// again.
				if (firstRunLogged)
				{
					firstRunLogged = false;
					AppCore.getInstance().logEvent("EVENT, phoneservice timer first run", 5);
				}

				if (timestamp == 0)
				{
					AppCore.getInstance().refreshStatus(false);
				}

				// Every tenth tick refreshes the status: about once a second at the 100 ms delay,
				// and every 6 s at the idle 600 ms delay.
				lastKeepAlive++;
				if ((lastKeepAlive % 10) == 0)
				{
					Long.toString(lastKeepAlive);
					AppCore.getInstance().refreshStatus(false);
				}

				// The first tick records its time so that the deferred start-up work below can
				// wait 3 s from it.
				if (timeFirstTick == 0)
				{
					timeFirstTick = Engine.nowMillis();
					timestamp = timeFirstTick;
				}

				if (inSettings)
				{
					if (settingsRunLogged)
					{
						settingsRunLogged = false;
						AppCore.getInstance().logEvent("EVENT, phoneservice timer ret run because in settings", 5);
					}
					// A tap recorded while settings are open is dropped here, so it cannot
					// suppress a tick after the user leaves them.
					lastCallTapTime = 0;
					delay = 200;
					mainHandler.postDelayed(this, delay);
					return;
				}
				// Skips the tick while a call button was tapped less than 150 ms ago or user
				// activity less than 100 ms ago, unless a stack start is pending. The ">= 0" parts
				// make a clock that moved backwards count as outside the window. Because
				// lastCallTapTime is zeroed below, a tap suppresses at most one tick.
				// For example, with lastCallTapTime = now - 120, this tick is skipped and the
				// next runs normally.
				if (!needSipStackStart && ((lastCallTapTime != 0 && Engine.nowMillis() - lastCallTapTime < 150 && Engine.nowMillis() - lastCallTapTime >= 0) || (lastactivity != 0 && Engine.nowMillis() - lastactivity < 100 && Engine.nowMillis() - lastactivity >= 0)))
				{
					// settingsRunLogged is shared with the in-settings log and cleared after a stack
					// start. Only the first of these reasons is ever logged.
					if (settingsRunLogged)
					{
						settingsRunLogged = false;
						String rr = "EVENT, phoneservice timer ret run because unknown";
						if (lastCallTapTime != 0 && Engine.nowMillis() - lastCallTapTime < 150 && Engine.nowMillis() - lastCallTapTime >= 0)
							rr = "EVENT, phoneservice timer ret run because supress";
						else if (lastactivity != 0 && Engine.nowMillis() - lastactivity < 100 && Engine.nowMillis() - lastactivity >= 0)
							rr = "EVENT, phoneservice timer ret run because useractivity";
						AppCore.getInstance().logEvent(rr, 5);
					}
					lastCallTapTime = 0;
					delay = 200;
					mainHandler.postDelayed(this, delay);
					return;
				}

				// The size is read without the lock only as a cheap pre-check. Messages are copied
				// and cleared under the lock, so onReceiveNotifications runs without blocking
				// producers. If handling throws, pendingEvents is not cleared, and those entries
				// are handled again with newer ones on a later tick.
				if (AppCore.pendingMessages.size() > 0)
				{
					synchronized (AppCore.pendingMessages)
					{

						for (int i = 0; i < AppCore.pendingMessages.size(); i++)
						{
							// New messages are appended, so entries left from a failed earlier
							// handling stay ahead of the new ones.
							pendingEvents.add(AppCore.pendingMessages.get(i));
						}
						AppCore.pendingMessages.clear();
					}

					if (pendingEvents.size() > 0)
					{
						onReceiveNotifications(pendingEvents);
						pendingEvents.clear();
					}
				}


				if (needSipStackStart)
				{
					// A start requested less than 2000 ms after the last one, while a stack
					// exists, is dropped rather than delayed. needSipStackStart is cleared below
					// either way, so the request is consumed.
					if (stackStartTime != 0 && Engine.nowMillis() - stackStartTime < 2000 && Engine.nowMillis() - stackStartTime >= 0 && sipStack != null)
					{
						AppCore.getInstance().logEvent("EVENT, skip starting sipstack because recently started", 5);
						needSipStackStart = false;
					}

					// Checked again because the recent-start test above may have cleared the
					// request.
					if (needSipStackStart)
					{
						traceStep("PhoneService mMainTimerTask_4 start sipstack");
						AppCore.getInstance().logEvent("EVENT, starting sipstack", 5);
						// The "phoneservicestart" reason only labels the log line. With force
						// false, startSipStackAndRegister still restarts when no stack exists or
						// the stack is not registered.
						startSipStackAndRegister(false, "phoneservicestart");
						settingsRunLogged = false;
						sipStackNullLogged = false;
						// Marks this start so that a request within the next 2 s is dropped; the
						// register-loss restarts in onTimerCycle set it back to 0.
						stackStartTime = Engine.nowMillis();
					}

					traceStep("PhoneService mMainTimerTask_5");

					needSipStackStart = false;
				}
				else
				{
					// Without a start request and without a stack, this state is logged, but only
					// when AppCore.lastChangeTime is unset, more than 3 hours (10800000 ms) old,
					// or in the future.
					if (sipStack == null)
					{
						if (AppCore.getInstance().lastChangeTime == 0 || !(Engine.nowMillis() - AppCore.getInstance().lastChangeTime < 10800000 && Engine.nowMillis() - AppCore.getInstance().lastChangeTime >= 0))
							AppCore.getInstance().logEvent("EVENT, needsipstackstart is false while sipStack is null", 5);
					}
					else if (sipStackNullLogged)
					{
						// Cleared after the first start as well, so this line is written only when
						// a stack already exists before this timer has started one.
						sipStackNullLogged = false;
						AppCore.getInstance().logEvent("EVENT, sipstack is not null on first start", 5);
					}

				}

				// Only acts between 1.2 s and 12 s after activityWatchStart was set. For example, a
				// check at 1300 ms shows the notification and clears the watch. After 12 s nothing
				// happens and activityWatchStart stays set. incomingCallerName must be non-null, which
				// the static initializer ensures.
				if (activityWatchStart != 0 && Engine.nowMillis() - activityWatchStart > 1200 && Engine.nowMillis() - activityWatchStart < 12000)
				{
					if (incomingCallerName.length() > 0)
					{
						// Clearing the watch first limits this fallback to one notification per
						// watched call.
						activityWatchStart = 0;
						lastLaunchTime = Engine.nowMillis();
						AppCore.getInstance().log(5, "EVENT, call activity was not started. displaying notification instead");
						// Posts the same full-screen incoming-call notification that
						// processNotification uses when the screen state calls for it.
						sendNotification("Incoming call from " + incomingCallerName, incomingCallerName);
						incomingCallerName = "";
					}
				}


				// onTimerCycle runs on every tick that gets this far, so its tick counters count
				// 100 ms ticks, or 600 ms ticks while the stack is idle.
				onTimerCycle();

				// Each tick starts from the active 100 ms delay; only the idle branch below raises
				// it.
				delay = 100;
				if (!mainthreadtasksenabled)
				{
					// Deferred start-up work runs once, on the first tick more than 3 s after the
					// first tick.
					if (Engine.nowMillis() - timeFirstTick > 3000)
					{
						traceStep("PhoneService mMainTimerTask_6");
						mainthreadtasksenabled = true;

						if (!skipoop)
						{
							traceStep("PhoneService mMainTimerTask_7");
							try
							{
								// Any earlier log worker is shut down before the new one is
								// created, so only the worker made here stays referenced.
								if (logSender != null)
								{
									logSender.shutdown();
									logSender = null;

								}
							}
							catch (Throwable e) { };

							logSender = null;
							// The worker receives the service instance; sendLog and onTimerCycle
							// pass it work through static WorkerThread fields.
							logSender = new WorkerThread(instance, false);
							traceStep("PhoneService mMainTimerTask_8");
							logSender.start();
							traceStep("PhoneService mMainTimerTask_9");
						}
						else
						{
							traceStep("PhoneService mMainTimerTask_10");
							skipoop = false;
						}

						AppCore.getInstance().initMainServices();

						// The contact observer is registered only when READ_CONTACTS is granted.
						// Otherwise only a log line is written, and because mainthreadtasksenabled
						// is now true, this tick never tries again.
						if (ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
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

				// The stack is switched to active while the screen is on and evaluateWakeup
				// (through getTimeoutValue) gives other than -1, or while a call is active. It
				// goes idle when neither holds and no audio is busy. When neither branch applies,
				// the idle state is left unchanged.
				if (sipStack != null)
				{
					if ((isScreenOn() && getTimeoutValue() != -1) || isInCall())
					{
						// setIdle's result only decides whether the switch is logged, together
						// with the screen, wakeup, call and isInteractive branch codes.
						if (sipStack.setIdle(false))
						{
							lastactivity = Engine.nowMillis();
							AppCore.getInstance().log(5, "EVENT, switching active because screen: " + (isScreenOn() ? "true" : "false") + " usr: " + Engine.longToString(getTimeoutValue()) + " act " + Engine.formatDuration(Engine.nowMillis() - lastactivity) + " incall: " + (isInCall() ? "true" : "false") + " interactiveoop: " + Engine.longToString(interactiveOop) + " idleoop: " + Engine.longToString(idleOopCount) + " / " + Engine.longToString(interactiveOopCount));
						}
					}
					else if ((!isScreenOn() || getTimeoutValue() == -1) && !isInCall() && !Engine.isAudioBusy())
					{

						if (sipStack.setIdle(true))
						{
							AppCore.getInstance().log(5, "EVENT, switching idle because screen: " + (isScreenOn() ? "true" : "false") + " usr: " + Engine.longToString(getTimeoutValue()) + " act " + Engine.formatDuration(Engine.nowMillis() - lastactivity) + " incall: " + (isInCall() ? "true" : "false") + " interactiveoop: " + Engine.longToString(interactiveOop) + " idleoop: " + Engine.longToString(idleOopCount) + " / " + Engine.longToString(interactiveOopCount));
						}
						// Idle ticks repeat every 600 ms instead of every 100 ms.
						delay = 600;

						enabled = true;

						// After 501 idle ticks, about five minutes at 600 ms, the auto-stop check
						// runs. Active ticks do not reset idleTicks.
						idleTicks++;
						if (idleTicks > 500)
						{
							idleTicks = 0;

							// The service may stop itself only when autoStopOnPush is set, the
							// service is marked started (chatVisible), no call is open, the screen
							// is off and evaluateWakeup reports idle. It also needs
							// "stopsrv_timer", an operation_mode other than 2, feature 7 off, and
							// one of: autoStopOnPush 1, runservice 0, or runservice unset with
							// operation_mode 1.
							if (autoStopOnPush != 0 && chatVisible && !callIsOpen && !isScreenOn() && getTimeoutValue() == -1)
							{
								int runservicevalue = AppCore.getInstance().getIntSetting("runservice", -1);
								int operation_mode = AppCore.getInstance().getIntSetting("operation_mode", -1);

								if (AppCore.getInstance().getBoolSetting("stopsrv_timer", false) && operation_mode != 2 && (autoStopOnPush == 1 || runservicevalue == 0 || (runservicevalue < 1 && operation_mode == 1)) && !AppCore.getInstance().isFeatureOn(7))
								{
									AppCore.getInstance().log(2, "EVENT, Stop Service, because FCM is working and background service is not neededx");
									AppCore.getInstance().requestAction(MyApplication.getAppContext(), "StopServiceFromTimer", (Activity) null);
								}
							}
						}
					}

					// 0 and 1 are sentinels, and 1 marks the value as handled. It acts only when
					// lastPresenceTime lies in the past 90 s and no audio or call is active. The
					// value is set to 1 before the work, so it runs once even if the start throws.
					if (lastPresenceTime != 0 && lastPresenceTime != 1 && lastPresenceTime < Engine.nowMillis() && lastPresenceTime > Engine.nowMillis() - 90000 && !Engine.isAudioBusy() && !isInCall())
					{
						lastPresenceTime = 1;
						// processNotification sets lastPresenceTime 11 s ahead on a registration
						// while presence is enabled. This refresh therefore runs on the first tick
						// after that moment, and not at all if no tick arrives within 90 s.
						if (!registrationInProgress)
						{
							// A presence restart uses force false, then reports the registration
							// to AppCore and marks the presence selector as registered.
							startSipStackAndRegister(false, "presence");
							AppCore.getInstance().onRegistered();
							AppCore.getInstance().onRegisteredUpdate();
							if (TabAct.instance != null)
								TabAct.instance.SetSelectedPresence("", "registered_event");
						}
					}
				}

				// The normal path posts once, at the end. onDestroy ends the loop by removing this
				// runnable from mainHandler.
				if (mainHandler != null)
					mainHandler.postDelayed(this, delay);


			}
			catch (Throwable e)
			{
				AppCore.getInstance().logError(2, "phoneservice on timer run", e);
				// After an exception the loop continues, slowed to 2 s, so a tick that keeps
				// failing does not spin.
				delay = 2000;
				try
				{
					if (mainHandler != null)
						mainHandler.postDelayed(this, delay);
				}
				catch (Throwable e1) { }
			}

		}
	};

	public int lastScreenState = -1;
	public long lastScreenCheckTime = 0;
	/**
	 * displayManager, activityManager and powerManager are fetched lazily by isInteractive,
	 * isScreenOn, onStartCommand and listenForDozeMode, then kept for later calls.
	 */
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
	public int recentsUpdateCount = 0;
	public int recentsRequestCount = 0;
	public int recentsPendingCount = 0;
	/**
	 * Starting values for static state. A static initializer runs once per class load, so values
	 * left by an earlier service instance in the same process persist unless resetFlags or init
	 * clears them.
	 */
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
		// onCreate and onStartCommand set instance; onDestroy clears it only while it still points
		// at the service being destroyed.
		instance = null;
		activityWatchStart = 0;
		lastLaunchTime = 0;
		incomingCallerName = "";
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
		needSipStackStart = false;
		lastCallTapTime = 0;
		lastactivity = 0;
		lastScreenOnTime = 0;
		lastScreenOffTime = 0;
		lastIdleTime = 0;
		idleOopCount = 0;
		interactiveOopCount = 0;
		interactiveOop = 0;
		lastOopTime = 0;
		oomPriority = -1;
		oomPriorityTime = 0;
		contactPhoto = null;
		callNotificationId = 1;
		foregroundNotificationId = -1;
		lastForegroundTime = 0;
		foregroundCounter = 1;
	}

    public static boolean sipCallActive=false;
    public static boolean accountSaveRequested=false;
    static public boolean audioFocusHeld=false;
    /**
     * Serves as the "service started" marker: onCreate and onStartCommand set it, onDestroy clears
     * it, and onStartCommand logs it as "started". The auto-stop checks and the alarm-start path
     * read it.
     */
    public static boolean chatVisible=false;
    public static boolean proximityActive=false;
    /**
     * Like tabActivityVisible, chatActive, chatInboxVisible and contactDetailsVisible, this flag
     * decides which visible screen presenceRequest, the POPUP handler and the status display
     * address.
     */
    public static boolean callActivityVisible =false;
    public static boolean chatActive=false;
    public static boolean contactDetailsVisible=false;
    public static boolean bluetoothOn = false;
    public static boolean historyPopupVisible=false;
    public static boolean dialpadVisible=false;
    public static boolean callHeld = false;
    public static boolean tabActivityVisible = false;
    public static boolean autoAnswer = false;
    public static boolean messagesVisible=false;
    public static boolean chatInboxVisible = false;
    /**
     * Set whenever the in-memory call log changes; saveState and onDestroy write callLog to its
     * file and clear the flag.
     */
    public static boolean callLogDirty=false;
    public static boolean callLogVisible=false;
    public static boolean callLogPopupVisible=false;
    public static boolean refreshPending=false;
    public static boolean shutdownInProgress=false;
    /**
     * True after putPhoneNotifications posts the status notification; hidePhoneNotifications sets
     * it back to false.
     */
    public static boolean phoneNotificationShown=false;
    static public boolean lastSipStatus=false;
    public static boolean creditRefreshing=false;
    public static boolean creditRequested=false;
    /**
     * Used by addToCallLog as a once-flag: the first logged call loads the saved call log before
     * adding to it. init clears it again.
     */
    public static boolean audioStarted=false;
    public static boolean blfEnabled=true;
    static boolean lowPowerMode=false;
    public static boolean initialized=false;
    /**
     * Set once a logged call lasts more than 10 s. From then on, each addToCallLog also registers
     * the call through AppCore.registerLongCall, until init clears the flag.
     */
    static public boolean callLongEnough=false;
    static public String creditRefreshError="";
    /**
     * Id of the thread that last ran onCreate or init; onDestroy sets it to -100.
     */
    public static long lastSignal=0;
    /**
     * callRegisterEx runs only while this is at least 1 or AppCore's register state is at least 2,
     * and sets it to 0 once it has run; it starts at -5.
     */
    public static int pendingCallId =-5;

    /**
     * Asks the next onStartCommand to go foreground at once; restartInForegroundMode sets it
     * before starting the service again.
     */
    public static boolean foregroundFallback=false;
    /**
     * addToCallLog sets callLogEnabled; onTimerCycle then counts pendingAction up to 15 ticks
     * before refreshing the dial pad's recents and clearing both.
     */
    public static boolean callLogEnabled=false;
    public static int pendingAction=0;
    public static boolean dtmfPending=false;
    /**
     * These four hold the extension, label and call-me label of the last NEWUSER event;
     * onTimerCycle passes them to presenceRequest and then empties them.
     */
    public static String channelPrefix ="";
    public static String channelTitle ="";
    public static String channelDescription ="";
    public static String channelGroup ="";
    /**
     * With notifyInterval, this spaces the stack restarts that handleTrimMemory makes on low
     * memory.
     */
    static public long lastActiveMillis =0;
    /**
     * Set by isScreenOn when it sees the screen turn on; evaluateWakeup treats it as an activity
     * mark.
     */
    static public long lastOnlineTime=0;
    /**
     * Set in onCreate; getUptimeSeconds counts from it.
     */
    static public long createdAtMillis =0;
    /**
     * mainTimerTask skips one tick within 150 ms of this time and then clears it.
     */
    public static long lastCallTapTime=0;
    public boolean deviceReady=false;
    public boolean callHandled=false;
    public String statusText="";
    public boolean alarmWakeup=false;
    public boolean idleFlag=false;
    public boolean dozeEnabled =false;
    public boolean backgroundMode=false;
    /**
     * While true, the close-call timeout in onTimerCycle leaves the call screen open; init sets it
     * false.
     */
    public boolean callIsOpen =false;
    public boolean bluetoothEnabled =false;
    public long lastEventTime=0;
    public String lastStatus = "";
    public String lastCallerId="";
    public String lastCallerName="";
    public int lastCallId =-5;
    public String displayStatus="";
    public String displayStatusLabel="";
    public int callState2 =0;
    /**
     * Threshold for onTimerCycle's timed settings save, compared with the settingsTicks tick
     * count: 600 normally, 50 for 30 s after fastSaveSince is set.
     */
    public int expiresSeconds = 600;
    public int debugCount=0;
    public boolean autoReconnect=true;
    public int eventCount=0;
    /**
     * Log worker started by mainTimerTask 3 s after the first tick; onDestroy and sendLog ask the
     * current one to quit through WorkerThread.quitRequested.
     */
    public WorkerThread logSender=null;
    public int callCounter=0;
    public String connectionStatus="";
    /**
     * idleTicks counts idle timer ticks toward the auto-stop check. activeTicks rises on each new
     * ringing or setup event and falls on each disconnect; a Speaking event with activeTicks under
     * 2 switches the call screen from its incoming layout to its in-call layout.
     */
    public int idleTicks =0;
    public int activeTicks =0;
    /**
     * Screen on/off receiver that listenForDozeMode registers on the application context;
     * onDestroy unregisters it.
     */
    public BroadcastReceiver screenReceiver=null;
    public long lastRegisterTime=0;
    /**
     * Set by onStartCommand; onTimerCycle waits 30 s after it before its one-time foreground
     * check.
     */
    public long lastCheckTime2=0;
    public boolean autoStart=true;
    public long lastStopTime=0;
    /**
     * True while this instance has asked to run in the foreground; the screen receiver and
     * onTimerCycle read it to decide whether to leave or enter foreground.
     */
    public boolean foregroundRequested=false;
    /**
     * Handler bound to the thread that first calls startMainTimer; mainTimerTask always runs
     * through it.
     */
    public Handler mainHandler=null;
    public long lastPingTime = 0;
    /**
     * Tick counter behind the status refresh on every tenth tick; onDestroy zeroes it.
     */
    public long lastKeepAlive = 0;
    /**
     * The last answer of isScreenOn, kept only so that lastOnlineTime is stamped on an off-to-on
     * change.
     */
    public boolean screenOnCached=false;
    public int backoffLevel=0;
    public int backoffCount=0;
    /**
     * The running service, or null; the static helpers reach the stack through it.
     */
    public static PhoneService instance;

    public static String currentPeerUri;
    public static String smsVerificationCode;
    /**
     * Codec read from the engine after each start and when a call first starts speaking.
     */
    public static int currentAudioCodec;
    /**
     * Start time for the next call-log row. addToCallLog uses it when positive, otherwise the
     * current time, and then zeroes it.
     */
    public static long callStartTime2;
    /**
     * Set after each stack start and cleared on each shutdown; onTimerCycle's roaming and register
     * checks need it to be true.
     */
    public static boolean sipStackRunning = false;
    /**
     * True while the missed-call notification is posted; a finished call then does not repost the
     * status notification.
     */
    public static boolean callNotificationActive=false;
    /**
     * Counts ticks since the last balance request; a request is sent while it is 0.
     */
    public static int creditCallCounter;
    public static boolean presenceShown = false;
    public static boolean callNotificationShown = false;
    /**
     * In-memory call history, newest first. Rows hold name, number, time, type, duration text,
     * recording file and account label at indices 0 to 6.
     */
    public static List<List<String>> callLog = new ArrayList<List<String>>();

    /**
     * Decoded once from R.drawable.icon and shared as the large icon of every notification.
     */
    public static Bitmap notificationIcon = null;

    /**
     * The last value saveCanWakeup wrote; it starts at 0.
     */
    public static int canWakeupState;
    /**
     * While true, the presence refresh in mainTimerTask is skipped; startSipStackAndRegister
     * clears it.
     */
    public static boolean registrationInProgress = false;
    public int missedCallCount = 0;
    public int lastAccountId=-5;

    public int displayLevel=-5;

    public boolean alarmActive=false;
    public boolean autoRestart=true;
    public long lastKeepAliveTime=0;
    public int answerCount=0;
	/**
	 * The current stack wrapper, or null. Every start path creates a new WebPhoneApi after
	 * shutting the old one down, and stopSipStack sets it to null.
	 */
	public WebPhoneApi sipStack = null;
	public int retryCount = 0;
    /**
     * Set when the screen turns off while a call is ringing. addToCallLog restarts the service in
     * foreground after the call and clears it, as startForegroundNotification also does.
     */
    public boolean deferForeground=false;
    /**
     * True when onStartCommand went foreground because of runservice 2 or a non-interactive first
     * start; the screen-on handler then keeps foreground.
     */
    public boolean displayBright=false;
    /**
     * 0 means no presence refresh is scheduled, 1 means the last one was done, and any other value
     * is the time after which mainTimerTask refreshes the registration.
     */
    public long lastPresenceTime=0;
    public boolean firstRunLogged=true;
    public boolean settingsRunLogged=true;
    public boolean sipStackNullLogged=true;
    /**
     * Counts failures of putCallNotifications; past 20 the method returns at once.
     */
    public int callNotificationErrors=0;
    /**
     * Recent-contact rows: name, number, time, type, four-digit time bucket and contact lookup
     * result. addToCallLog updates the list only while it is non-empty.
     */
    public static List<List<String>> recentContacts = new ArrayList<>();
    /**
     * Name for a call-log row when the line's cached details have none; addToCallLog turns null
     * into "".
     */
    public static String defaultCallName;
    /**
     * True from a Ringing, CallSetup or Starting call event until Call Finished or Finished; it
     * governs the status notification and several timeouts.
     */
    public static boolean callSessionActive;
    /**
     * addToCallLog clears unknownNumbersSynced and records lastUnknownNumber each time it appends
     * a number to unknownNumbers.
     */
    public static boolean unknownNumbersSynced;
    public static String lastUnknownNumber;
    public static String unknownNumbers = ""; //comma separated numbers that are not in the contacts

    /**
     * When set while Android voice recording is off, addToCallLog turns stack recording off after
     * the call and clears this flag.
     */
    public static boolean temporaryVoiceRecording;
    public static boolean recentsRecalculated;
    public static long longCallHoldStartTime;
    public static long longCallLastWatchdogTime;
    public static int interactiveState;
    public int contactsSaveTicks = 0;
    /**
     * The latest recents recalculation; each logged call replaces it with a new task and does not
     * cancel the old one.
     */
    public RecalculateRecentsTask recentsTask = null;
    public int phoneNotificationErrors = 0;
    public static String currentAccount = "";
    public static boolean dndEnabled = false;
    public static boolean chatNotificationShown = false;
    /**
     * Branch code of the last isInteractive decision, logged with idle switches: 1 or 2 for
     * display on or off, 3 or 4 for app in foreground or not, 5 for both on, 6 to 9 for the power
     * manager answers, 10 and 14 for unknown.
     */
    public static int interactiveOop = 0;

    /**
     * When this was set less than 7 s ago, startSipStackAndRegister forces a restart and then
     * clears it.
     */
    public static long lastOopTime = 0;

    /**
     * Count shown in the chat notification title after the first message; hideChatNotifications
     * resets it to 1.
     */
    public static int missedChatCount = 0;
    public int pendingCount = 0;
    /**
     * isInteractive's result and the time it was computed, reused for 2 s.
     */
    public int cachedInteractiveState = -1;
    public long interactiveCacheTime = 0;
    public boolean backoffActive = false;
    /**
     * presenceRequest skips a peer that is already in this list.
     */
    public List<String> pendingTags = null;
    /**
     * Counts failures of putChatNotifications; past 20 the method returns at once.
     */
    public int notificationErrorCount = 0;
	public static String lastNotification;
	// ***************************************************************************************************
	//   static variables that can outlive the phone service instance

    public static boolean accountsScreenOpen;

    public static boolean wifiOnly;
	/**
	 * True while a call is speaking; setup and finish events clear it. isBusy includes it.
	 */
	public static boolean callInProgress;
    public static boolean videoEnabled;
    public static boolean callTransferVisible;
    public static boolean recordingOn;
    public static int wakeCounter;
    public static boolean hasPermissions;
    public static boolean debugMode;
    public static boolean contactsObserved;
    public static long lastWakeTime;
    public static long lastFlagTime;
    public static long lastStateChangeTime;
    public static long lastIdleCheckTime;
    /**
     * Branch codes of the last evaluateWakeup, logged with idle switches.
     */
    public static int idleOopCount;
    public static int interactiveOopCount;
    /**
     * Multiplier for handleTrimMemory's restart spacing; it grows by one per restart.
     */
    public static long notifyInterval;

    // ***************************************************************************************************
	//   instance variables that belong to the phone service instance

	public int pollIntervalSeconds=25;

	public int activeCallCount=0;
	public int errorCount=0;
	/**
	 * The last push state read by checkFcmIsWorking. While it is negative an unforced check reads
	 * again, and startSipStackAndRegister resets it to -1.
	 */
	public int activeSessionId=-1;

    public static boolean startupPending = true;
    public static boolean serviceRunning;
    public static boolean settingsVisible;
    /**
     * While true, incoming calls are ignored so that the WebRTC phone handles them.
     */
    public static boolean webRtcRunning;
    public static long lastCallStart;
    public static boolean callEverConnected;
    public static boolean callFinishedFlag;
    /**
     * Keeps the Call Finished event from reposting the status notification.
     */
    public static boolean suppressAccountRefresh;
    /**
     * Credit text appended to "Registered." in the status line; it starts with a space.
     */
    public static String callStatusText = "";
    public static String lastCallInfo;
    public static String callDirection;
    public static String pendingMessage;
    public static boolean statusDirty;
    public static int batteryLevel;
    /**
     * activityWatchStart, lastLaunchTime and incomingCallerName form the launch watch.
     * processNotification sets them when it starts the Call activity, and mainTimerTask posts a
     * notification if the watch is still set 1.2 to 12 s later. lastLaunchTime also spaces out
     * launches.
     */
    public static long activityWatchStart;
    public static long lastLaunchTime;
    public static String incomingCallerName;
    public static boolean incomingCallActive;
    public static long lastIgnoreTime;
    /**
     * Set when a notification button was pressed before the ringing event arrived; the next
     * incoming ringing event applies the request and clears all three.
     */
    public static boolean acceptRequested;
    public static boolean rejectRequested;
    public static boolean ignoreRequested;
    public static String lastStatusMessage;
    /**
     * Set when a PRESENCE or BLF event changed a state; onTimerCycle redraws an open contact
     * screen and clears it.
     */
    public static boolean contactsDirty;
    /**
     * A NEWUSER event is waiting for onTimerCycle to hand it to presenceRequest.
     */
    public static boolean newUserReceived;
    public static int lineIndex;
    public static String apiCallTarget;
    public static long apiCallStart;
    /**
     * Per-line details from ringing events: 0 number, 1 direction, 2 created time, 3 connect time,
     * 4 disconnect time, 5 empty, 6 call id, 7 and 8 "true", 9 name. addToCallLog removes the
     * line's entry.
     */
    public static HashMap<Integer, List<String>> callDetailsCache;

    public static long lastCheckTime;
    public static long lastSyncTime;
    public static long lastActivityTime;
    public int checkInterval = 25;
    public int tickCount = 0;
    public String remoteNumber = "";
    public boolean pendingAfterCallUpdate = false;
    public boolean pendingAfterCallCleanup = false;
    public boolean pendingAfterCallRefresh = false;
    public boolean pendingAfterCallReset = false;
    /**
     * True from an incoming ringing event until Speaking or Finished; a Finished event while still
     * ringing and unanswered closes the call screen.
     */
    public boolean incomingRinging = false;
    /**
     * Marks the next CDR as belonging to an incoming call.
     */
    public boolean incomingCallPending = false;
    public long callFinishedTime = 0L;
    public String lastCommand = "";
    public boolean firstRun = true;
    public int refreshSeconds = 600;
    public int retryCounter = 0;
    public int wakeCount = 0;
    public int pingCount = 0;
    public static boolean reconnectAllowed = true;
    public boolean reconnecting = false;
    /**
     * Space-free copy of the first ringing event's text, compared with later events to skip an
     * incoming call already handled; Speaking and finish events clear it.
     */
    public String callerId = "";
    public int networkType = 0;
    /**
     * lastCdrKey and lastCdrTime drop a CDR repeated within 3 s.
     */
    public String lastCdrKey = "";
    /**
     * Call id of the last handled ringing event; a repeat with the same id is only logged.
     */
    public String lastRingingId = "";
    public int lastNetworkState = 0;
    public BroadcastReceiver networkReceiver = null;
    public boolean receiverRegistered = false;
    public long lastNetworkChange = 0L;
    public int lastBatteryState = -1;
    public Handler handler = null;
    public long lastCdrTime = 0L;
    /**
     * notificationType and callState are parsed anew for each event by processNotification;
     * onTimerCycle reads callState for the call duration display.
     */
    public String notificationType = "";
    public String callState = "";
    public long timerCycle = 1L;
    public long lastTimerRun = 0L;
    public boolean stopping = false;
    public boolean stateFlag = false;
    /**
     * When closeCallPending was set; the close-call timeout is measured from it.
     */
    public long closeCallStart = 0L;
    /**
     * onTimerCycle consumes this flag by refreshing the dial pad's recents.
     */
    public static boolean dialpadRefreshPending;
    public static boolean incomingPending;
    public static boolean loginPending;
    public static boolean started;
    public static boolean updating;
    public static List<List<String>> loadedEntries = new ArrayList<>();
    /**
     * onTimerCycle hands a pending contact save to the worker outside calls, then clears it.
     */
    public static boolean contactsSavePending;
    /**
     * For 10 s after this time, onTimerCycle colours the speaker button from the stack's speaker
     * state.
     */
    public static long speakerToggleTime;
    /**
     * Set on the Finished event; onTimerCycle closes the call screen after closecall_timeout.
     */
    public static boolean closeCallPending;
    /**
     * Any of these three flags stops the roaming check in onTimerCycle.
     */
    public static boolean roamingPaused;
    public static boolean roamingDisabled;
    public static boolean roamingSuspended;
    public static String lastMessage;
    public static long lastMessageTime;
    public static int creditCallLimit;
    /**
     * False until onTimerCycle has loaded the entries file once.
     */
    public static boolean entriesLoaded;
    /**
     * onTimerCycle clears the account after 601 ticks outside calls and then resets this flag.
     */
    public static boolean accountClearPending;
    /**
     * onTimerCycle saves local contacts every 4 ticks while this is set.
     */
    public static boolean localContactsDirty;
    /**
     * Once above 0, onTimerCycle counts it up and saves settings at 21.
     */
    public static int saveAfterCallTicks;
    /**
     * Set by init when a splash image URI resource exists; onTimerCycle then queues one download.
     */
    public static boolean splashDownloadEnabled;
    public static String lastNumber;
    /**
     * Start of the wait for an expected message or call; onTimerCycle shows an error if nothing
     * arrives within 7 to 17 s.
     */
    public static long waitingMessageSince;
    public static long waitingCallSince;
    public static long serviceCheckTicks;
    /**
     * onTimerCycle consumes this flag by hiding chat notifications.
     */
    public static boolean cellularOnly;
    /**
     * onTimerCycle checks roaming 21 ticks after this is set.
     */
    public static boolean callStateCheckPending;
    public static String lastError;
    /**
     * While true, the tab refresh every 6 ticks is skipped.
     */
    public static boolean tabRefreshDisabled;
    /**
     * While true, NEWUSER requests are not shown.
     */
    public static boolean callbackSuppressed;
    /**
     * A call announced by push: onTimerCycle calls the number back if no session or ringing
     * follows within 6 to 16 s.
     */
    public static String pushCallNumber;
    public static long pushCallTime;
    public static long lastPushTime;
    /**
     * -1 until onTimerCycle reads the first-start state, then 1 or 0; 1 triggers one settings
     * save.
     */
    public static int firstStartState = -1;
    public static long lastUpdateTime;
    /**
     * Ticks without a new label before onTimerCycle shows the default status.
     */
    public int statusIdleLimit = 25;
    public boolean destroyed = false;
    public String lastCaller = "";
    public boolean paused = false;
    public boolean muted = false;
    /**
     * defaultStatus is shown when no label is pending; pendingStatus and its detail and code wait
     * for the next tick; statusText, statusDetail and statusCode are what the screens get.
     */
    public String defaultStatus = "";
    public int defaultStatusCode = -5;
    public String pendingStatus = "";
    public String pendingStatusDetail = "";
    public int pendingStatusCode = -5;
    public int statusAge = 0;
    public String statusDetail = "";
    public int statusCode = -5;
    /**
     * When true, the next finished call of over 30 s raises "proversioncallcount".
     */
    public boolean countProCall = false;
    public int creditResetMin = 0;
    /**
     * True until the first registration of this instance, which triggers one settings save and the
     * push check.
     */
    public boolean firstRegister = true;
    /**
     * For 30 s after this time, settings are saved with the short 50-tick threshold.
     */
    public long fastSaveSince = 0L;
    public int saveCheckTicks = 0;
    public int settingsTicks = 0;
    public int contactsTicks = 0;
    public int entriesTicks = 0;
    public int clearTicks = 0;
    public int localContactsTicks = 0;
    public int splashTicks = 0;
    /**
     * True until the splash download has been queued.
     */
    public boolean splashPending = true;
    /**
     * Set by init when an SMS receive URI resource exists; onTimerCycle then polls it.
     */
    public boolean smsPolling = false;
    public int smsTicks = 0;
    /**
     * Cleared on each register-loss restart in onTimerCycle.
     */
    public boolean stackReady = false;
    public int workerState = -1;
    /**
     * Set on the first registration; onTimerCycle runs the forced push check after 551 ticks.
     */
    public boolean registerCheckPending = false;
    public int registerTicks = 0;
    public int callCheckTicks = 0;
    public BroadcastReceiver receiver = null;
    public long lastAuthTime = 0L;
    public boolean restarting = false;
    /**
     * Follows the screen: set when it turns off, cleared when it turns on, and the clearing also
     * switches the stack to active.
     */
    public boolean powerSaving = false;
    /**
     * True until onTimerCycle has made its one foreground check 30 s after onStartCommand.
     */
    public boolean serviceCheckPending = true;
    /**
     * Tick counter behind the tab refresh every 6 ticks.
     */
    public int startAttempts = 0;
    /**
     * Tick counter behind the auto-exit check every 101 ticks.
     */
    public long checkTicks = 0L;
    /**
     * Read from "autostoponpush" when the timer starts; 0 disables every auto-stop and auto-exit
     * path, and 1 shortens the exit wait to 200 s.
     */
    public int autoStopOnPush = -1;

    /**
     * Timed settings saves wait until more than 3 s after this time.
     */
    public static long lastHangupTime = 0L;
    /**
     * Time of the last timer-driven stack start; a new request within 2 s of it is dropped.
     */
    public long stackStartTime = 0L;
    /**
     * A "Call duration: ..." text here stops the running clock and shows the final duration.
     */
    public String callInfo = "";
    public boolean ringingFirst = true;
    public boolean speakingFirst = true;
    /**
     * While true, onTimerCycle updates the call duration every 3 ticks.
     */
    public boolean timerRunning = false;
    public int durationTicks = 0;
    public String durationSuffix = "";
    /**
     * Time of the last register-loss restart; both restart paths in onTimerCycle space their
     * restarts from it.
     */
    public long lastRestartTime = 0L;
    /**
     * Backoff factor for the second restart path: the wait is restartBackoff squared minutes, with
     * a cap of 30.
     */
    public long restartBackoff = 1L;

    /**
     * Counts register-loss restarts; after 2000 no more are made.
     */
    public long restartCount = 0L;
    public long lastServiceCheck = 0L;
    /**
     * The stack's registration state on the previous tick; a change to unregistered can trigger a
     * restart.
     */
    public boolean wasRegistered = false;
    public int primaryPollTicks = 0;
    public int secondaryPollTicks = 0;

    // flags and data that the other screens share through this class
    public static boolean activityVisible;
    public static boolean autoRegister;
    public static String deviceToken = "";
    public static boolean saveContactPending;
    public static boolean shortcutHandled;
    public static boolean missedCallsShown;
    public static int foregroundRetries;
    public static int logVerbosity;
    public static long accountsResumedAt;
    public static long lastResumeTime;
    public static boolean newUserRegOpened;
    public static boolean notification1_shown;
    public static boolean dialog_shown;
    public static String lastPushMessage = "";
    public static String channelSuffix = "";
    public static List<List<String>> contactGroups = new ArrayList<>();
    public static HashMap<String, Integer> indexByName = new HashMap<>();
    public static HashMap<String, Integer> priorityByName = new HashMap<>();
    public static long voipChosenAtMillis;
    public static long lastStackTime;
    public static long ringStartTime;
    public static boolean callIgnored;
    public static boolean callActivityClosed;
    public static boolean recordingStateChanged;
    public static boolean networkReady;
    public static boolean restartPending;
    public static boolean settingsDiscarded;
    public static boolean settingsOpenedWhileRunning;
    public int callScreenState = 0;
    public boolean micEnabled = true;
    public boolean audioEnabled = true;

	/**
	 * Uses the running stack's handler if one exists. Otherwise it lazily creates the shared
	 * WebPhoneApi instance. The values in effect are read anew from the settings on each call.
	 */
	public static AppSettings getConfig()
	{
		AppSettings config;
		if (instance != null && instance.sipStack != null)
			config = instance.sipStack.getPushHandler();
		else
		{
			if (WebPhoneApi.instance == null)
				WebPhoneApi.instance = new WebPhoneApi();

			config = WebPhoneApi.instance.getPushHandler();
		}
		config.load();
		return config;
	}

	/**
	 * Returns the engine's network quality: 0 when there is no service or stack, and 1 when the
	 * engine is missing or throws.
	 */
	public static int getNetworkQuality()
	{
		try
		{
			if (instance == null || instance.sipStack == null)
				return 0;

			WebPhoneApi stack = instance.sipStack;
			int retval = 1;
			try
			{
				if (stack.engine != null && stack.engine.engine != null)
					retval = stack.engine.engine.getNetworkQuality();
			}
			catch (Throwable e) { stack.logError(2, "SIPStack IsOnline"); }

			return retval;
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logError(4, "phoneservice GetNetworkQuality", e);
		}
		return 1;
	}

	/**
	 * Returns the engine's own answer. A throwing engine counts as online, while no service or no
	 * stack counts as offline.
	 */
	public static boolean isOnline()
	{
		try
		{
			if (instance == null || instance.sipStack == null)
				return false;

			WebPhoneApi stack = instance.sipStack;
			boolean retval = false;
			try
			{
				if (stack.engine != null && stack.engine.engine != null)
				{
					Engine engine = stack.engine.engine;
					if (engine != null)
						retval = engine.isOnline();
				}
			}
			catch (Throwable e)
			{
				stack.logError(2, "SIPStack IsOnline");
				// An engine error counts as online, so a failing check does not report the device
				// as offline.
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
	 * Builds "<package>.frg" for the foreground (quiet) channel or "<package>.gen" for the general
	 * one, followed by "." and channelVersion; for example, package "a.b" gives "a.b.gen.1". A
	 * missing package name becomes "com.invalid", and an error gives the fixed "softphone.frg" or
	 * "softphone.gen". createNotificationChannel and every notification builder use this id, so
	 * notifications always land on the channel that was created.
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

			// A new channelVersion gives new channel ids; Android treats each new id as a new
			// channel, whose settings start from what createNotificationChannel sets.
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
	 * Builds the app name, a space and the foreground or general channel string from resources,
	 * then trims it. With no app name only the resource string is used, and a result under two
	 * characters becomes "Softphone".
	 */
	public static String getNotificationChannelName(boolean isforeground)
	{
		String retstr = "SoftPhone";

		try
		{
			if (SettingsCache.appName != null && SettingsCache.appName.length() > 0)
				retstr = SettingsCache.appName + " ";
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

    /**
     * Adds the peer to the engine's user list when the engine has a connection. With
     * "savetocontacts" above 0, it also saves the peer as a new contact through TabAct when the
     * number has no contact name yet. presenceRequest passes the peer, the display name, and the
     * domain and id.
     */
    public void acceptPresenceRequest(String from, String to, String contact, String registrar)
    {
        try {
            if (instance == null) {
                AppCore.getInstance().log(2,"ERROR, AcceptPresenceRequest PhoneService.instance is NULL");
                return;
            }

            if (instance.sipStack == null) {
                AppCore.getInstance().log(2,"ERROR, AcceptPresenceRequest PhoneService.instance.sipStack is NULL");
                return;
            }
            if (instance.sipStack.engine == null) {
                AppCore.getInstance().log(2,"ERROR, AcceptPresenceRequest PhoneService.instance.sipStack.phone is NULL");
                return;
            }

           PhoneApi engine = instance.sipStack.engine;
           if(engine!=null && engine.connection!=null) engine.addUser(from);

           if(AppCore.getInstance().getIntSetting("savetocontacts",0,false)>0)
            {
                // No contact is created when the display name equals the number.
                if(!to.equals(from))
                {
                    String name = Call.getContactNameFromNumber(from,false);

                    if(name==null || name.length()<1)
                    {
                        AppCore.getInstance().log(4, "EVENT, Create new contact on NEWUSER event: "+from+"; name: "+to);

                        // Without a TabAct screen the contact is not saved, and nothing retries
                        // later.
                        if(TabAct.instance==null)
                        {
                            AppCore.getInstance().log(2,"ERROR,PresenceRequest save contact TabAct instance is NULL");
                            return;
                        }
                        TabAct.instance.saveNewContactWithName(from, to, contact, registrar);
                    }
                }
           }
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(2, "phoneservice AcceptPresenceRequest",e);
        }

    }

    /**
     * Sends every enabled account to the engine in one registerEx call. Each account becomes
     * "name,user,domain,interval,proxy,transport,id", and the accounts are joined with ";".
     * startSipStackAndRegister calls it after each forced start.
     */
    public void callRegisterEx()
    {
        AppCore.checkpoint();
        // Runs only when pendingCallId is at least 1 or AppCore's register state is at least 2.
        if (pendingCallId < 1 && AppCore.getRegisterState() < 2) return;

        try {
            String lines = "";
            AppCore.checkpoint();
            if (AppCore.accountList != null)
                for (int i = 0; i<AppCore.accountList.size(); i++)
                {
                    AppCore.checkpoint();
                    // An account is skipped when index 7 is "false"; the other fields come from
                    // indices 0, 5, 6, 8, 9 and 10.
                    List<String> acc = ((List<String>)AppCore.accountList.get(i));
                    if (acc != null && acc.size() >= 3)
                    {
                        if (!((String)acc.get(7)).equals("false"))
                        {
                            String name = (String)acc.get(6);
                            if (name == null) {
                                name = "";
                            }
                            String user = (String)acc.get(0);
                            String domain = (String)acc.get(5);
                            String interval = (String)acc.get(8);
                            String outboundproxy = (String)acc.get(9);
                            String transport = (String)acc.get(10);
                            // The id field repeats the user name at index 0.
                            String accountId = (String)acc.get(0);

                            if (outboundproxy == null) outboundproxy = "";
                            if (transport == null) transport = "";
                            if(accountId==null) accountId = "";

                            // An account without its own interval uses the global
                            // "registerinterval" setting.
                            if(interval==null || interval.length()<1) interval = AppCore.getInstance().getSetting("registerinterval", false);
                            if (user!= null && user.length()>0 && domain != null && domain.length()>0) {
                                // Example: name "Home", user "100", domain "d" and no interval,
                                // proxy or transport give "Home,100,d,<registerinterval>,,,100"; a
                                // second account adds ";" and its own line.
                                if (lines.length()>0) lines = lines + ";";
                                lines = lines + name + "," + user + "," + domain + "," + interval + "," + outboundproxy + "," + transport+","+accountId;
                            }
                        }
                    }
                }
            // When no account has both a user and a domain, nothing is sent and only a log line is
            // written; pendingCallId is still set to 0.
            if (lines != null && lines.length() > 0 && sipStack != null)
            {
                AppCore.getInstance().log(3, "EVENT, CallRegisterEx: API_RegisterEx exec GUI: " + lines);

                if (sipStack.engine != null) sipStack.engine.registerEx(lines);
                AppCore.checkpoint();
            }
            else {
                AppCore.checkpoint();
                AppCore.getInstance().log(3, "EVENT, API_RegisterEx NO accounts found");
            }
            AppCore.checkpoint();
            pendingCallId=0;
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(4, "phoneservice CallRegisterEx",e);
        }
        AppCore.checkpoint();
    }

    /**
     * Drops foreground mode and records that the last start was not in foreground. On API 24 and
     * later, stopForeground(true) also removes the notification; older versions stop the service
     * and start it again as a plain service. Both fallback flags are cleared first, so the next
     * onStartCommand does not go foreground again.
     */
    public void removeFromForeground(String caller)
    {
        // step tells in the error log how far the method got
        int step=0;
        try
        {
            foregroundFallback=false;
            foregroundRequested=false;

            AppCore.getInstance().log(3,"EVENT, Service RemoveFromForeground from "+caller);
            step=2;
            if (Build.VERSION.SDK_INT >= 24)
            {
                stopForeground(true);
            }
            else {
                try {
                    // A failure to stop is ignored, and the restart below still runs.
                    stopSelf();
                } catch (Throwable e) {
                }
                step=12;
                Intent intent=new Intent(MyApplication.appContext,PhoneService.class);
                try
                {
                    startService(intent);
                    AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", false);
                } catch (Throwable e) {
                    step=17;
                    if (Build.VERSION.SDK_INT >= 26) {
                        step=20;
                        AppCore.getInstance().log(2,"EVENT, RemoveFromForeground failback to foreground service at: "+caller);
                        foregroundFallback=true;
                        step=21;
                        foregroundRequested=true;
                        startForegroundService(intent);
                        AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", true);
                    }
                    else {
                        step=23;
                        AppCore.getInstance().logException(4, "phoneservice RemoveFromForeground Inner ("+Integer.toString(23)+"): "+caller,e);
                    }
                }
            }
        }
        catch (Throwable e) {
            AppCore.getInstance().logException(4, "phoneservice RemoveFromForeground ("+step+")",e);
        }
    }

    /**
     * Stops the service and starts it again, with startForegroundService on API 26 and later.
     * foregroundFallback makes the next onStartCommand call startForegroundNotification at once,
     * which Android requires soon after startForegroundService.
     */
    public void restartInForegroundMode(String caller) {
        try {
            stopSelf();
        }
        catch (Throwable e) {
        }

        try
        {
            // Set before the start call, so it is already in place when onStartCommand runs.
            foregroundFallback=true;
            Intent intent=new Intent(MyApplication.appContext,PhoneService.class);
            if (Build.VERSION.SDK_INT >= 26)
            {
                AppCore.getInstance().log(2,"EVENT, RestartInForegroundMode: startForegroundService exec from: "+caller);
                startForegroundService(intent);
                AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", true);

            }
            else {
                AppCore.getInstance().log(2,"EVENT, RestartInForegroundMode: startService exec from: "+caller);
                startService(intent);
                AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", false);
            }


        } catch (Throwable e) {
            AppCore.getInstance().logException(4, "phoneservice RestartInForegroundMode",e);
        }
    }

    /**
     * Queues a log upload for the log worker. A stopped worker is replaced by a new one, then the
     * text and the upload flag go into WorkerThread's static fields, where the worker picks them
     * up.
     */
    public void sendLog(String message) {  //SendLog
        AppCore.checkpoint();
        int step=0;
        try {
            AppCore.getInstance().log(2, "EVENT, PhoneService SendLog exec");
            if (!WorkerThread.started) {
                try {
                    // The old worker is asked to quit through the static flag and dropped; the new
                    // worker started below is not stored in logSender.
                    if (logSender != null) { WorkerThread.quitRequested = true; logSender = null; }
                } catch (Throwable e) {
                }
                logSender = null;
                AppCore.getInstance().log(2, "WARNING, PhoneService SendLog start WorkerThread because it is NOT running");
                new WorkerThread(instance, false).start();
            }
            step=4;
            WorkerThread.pendingLogText = message;
            step=5;
            WorkerThread.logUploadPending = true;
            step=6;
            AppCore.checkpoint();
        }
        catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice SendLog (" + step + ")",e);
        }
    }

    /**
     * Cancels the status notification under the id that putPhoneNotifications posts with; the
     * missed-call and chat paths call it before showing their own notification.
     */
    public void hidePhoneNotifications() {
        try {
            AppCore.checkpoint();
            phoneNotificationShown=false;
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
            AppCore.checkpoint();
            if (mNotificationManager != null) mNotificationManager.cancel(6812697);
            AppCore.checkpoint();
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HidePhoneNotifications",e);
        }
    }

    /**
     * Prepares AppCore and logging, then resets this instance's call, status and display fields;
     * startSipStackAndRegister calls it before each forced start. The field resets after the try
     * run even when preparation throws.
     */
    public final void init() {
        try {
            AppCore.checkpoint();
            AppCore.getInstance().prepare();
            PhoneService.lastSignal = Thread.currentThread().getId();
            AppCore.getInstance().log(2, "EVENT, PhoneService Init exec");
            AppCore.getInstance();
            AppCore.initContext(MyApplication.appContext);AppCore.checkpoint();

            // With logging on, the level is raised to at least 5 (a stored "3" becomes 5) and the
            // time of last use is saved. With logging off, the level becomes 1 and any existing
            // log file is removed.
            if (AppCore.getInstance().getSetting("log", false).equals("true")) {
                String loglvl = AppCore.getInstance().getSetting("loglevel",false);
                int nloglvl = AppCore.toInt(loglvl,5);
                if(nloglvl<5) nloglvl=5;
                AppCore.getInstance().setSetting("loglevel", Integer.toString(nloglvl));
                AppCore.logLevel = nloglvl;
                AppCore.getInstance().setSetting("loglastusage", Long.toString(Engine.nowMillis()));
                AppCore.checkpoint();
            }
            else {
                AppCore.checkpoint();
                AppCore.getInstance().setSetting("loglevel", "1");
                AppCore.logLevel = 1;
                if (AppCore.fileExists("mizudroidlog.dat")) { AppCore.checkpoint();AppCore.removeLogFile("mizudroidlog.dat","PhoneService.Init"); }
            }

            AppCore.serviceRunning = true;
            AppCore.checkpoint();
            // With custom branding, SMS polling and the splash download are turned on when their
            // URI resources are longer than 6 characters; onTimerCycle then does the polling and
            // the download.
            if(Engine.customBranding) {
                if (getResources().getString(sip.phone.app.R.string.sms_uri_recieve) != null &&
                        getResources().getString(sip.phone.app.R.string.sms_uri_recieve).length() > 6) {
                    smsPolling = true;
                }
                if (getResources().getString(sip.phone.app.R.string.splash_screen_uri) != null &&
                        getResources().getString(sip.phone.app.R.string.splash_screen_uri).length() > 6) {
                    splashDownloadEnabled = true;
                }
            }
            AppCore.checkpoint();
            // Audio is off only for the exact setting "false".
            if(AppCore.getInstance().getSetting("enableaudio",false).equals("false"))
            {
                getEngine().audioEnabled=false;
            }
            else
                getEngine().audioEnabled=true;

            AppCore.checkpoint();
        }
        catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice Init",e);
        }
        initialized=true;
        creditRequested=false;
        // With alarmWakeup true, the call duration line in onTimerCycle shows no on-hold suffix.
        this.alarmWakeup=true;
        this.idleFlag=true;
        this.dozeEnabled =true;
        this.backgroundMode=true;
        this.callIsOpen =false;
        this.bluetoothEnabled =false;
        callLogVisible=false;
        callLogPopupVisible=false;
        refreshPending =false;
        shutdownInProgress =false;
        audioStarted=false;
        blfEnabled=true;
        lowPowerMode=false;
        // callState2 starts at 1; a registered event raises it to at least 4.
        this.callState2=1;
        lastCallerId="";
        lastCallerName="";
        lastCallId =-5;
        displayStatus="";
        displayStatusLabel="";
        this.displayLevel=-5;
        lastStatus = "";
        lastAccountId=-5;
        debugCount=0;
        this.autoReconnect=true;
        this.deviceReady=false;
        this.callHandled=false;
        this.connected=false;
        callLongEnough=false;
        this.callSessionActive =false;
        this.callCounter=0;
        this.idleTicks=0;
        this.activeTicks=0;
        this.lastRegisterTime=0;
        this.lastStopTime=0;
        this.lastStartTime=0;
        AppCore.getInstance().activateNativeLog=true;
        AppCore.getInstance().activateAndroidLog=true;
        AppCore.getInstance().OnAppStart=true;
        this.backoffLevel=0;
        this.backoffCount=0;
        callLogEnabled=false;
        pendingAction=0;
        callbackSuppressed =false;
        dtmfPending=false;
        channelPrefix ="";
        channelTitle ="";
        channelDescription ="";
        channelGroup="";
        callConnected =false;

        AppCore.checkpoint();
    }

    /**
     * Tells whether the screen counts as on. Below API 20, the screen counts as off unless one of
     * the app's screen or call flags is set and the power manager agrees; from API 20
     * isInteractive decides. An error or an unknown isInteractive answer counts as on, and the
     * first "on" after an "off" stamps lastOnlineTime.
     */
    @SuppressLint("NewApi")
    public boolean isScreenOn() {
        try {
            if (AppCore.getApiLevel() < 20) {
                if(proximityActive||callActivityVisible||chatActive||contactDetailsVisible||bluetoothOn||historyVisible||historyPopupVisible||
                        inSettings||callHeld||tabActivityVisible||autoAnswer||chatInboxVisible||dialpadVisible||contactsVisible||
                        accountsVisible||messagesVisible||Engine.callActive||bluetoothConnected||sipCallActive||accountSaveRequested)
                {
                    if (Build.VERSION.SDK_INT >= 7) {
                        if(powerManager==null) powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if(powerManager!=null && !powerManager.isScreenOn()) { screenOnCached=false; return false; }
                    }
                    if(!screenOnCached) { lastOnlineTime=Engine.nowMillis(); screenOnCached=true; }
                    return true;
                }
                screenOnCached=false;
                return false;
            }
            else
            {
                int x = isInteractive(false);
                // An isInteractive result of 0 means off and a positive result means on. A
                // negative result, like any exception, falls through to the default of true.
                if(x==0) { screenOnCached=false; return false; }
                else if(x>0)
                {
                    if(!screenOnCached) { lastOnlineTime=Engine.nowMillis(); screenOnCached=true; }
                    return true;

                }
            }
        } catch (Throwable e)
        {
            AppCore.getInstance().logException(2, "phoneservice IsScreenOn",e);
        }
        return true;
    }

    /**
     * Returns null, so the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        try {
            AppCore.checkpoint();
            AppCore.getInstance().log(5, "EVENT, PhoneService bind");
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice IBinder",e);
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try {
            AppCore.checkpoint();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice onConfigurationChanged",e);
        }
    }

    /**
     * Records the creation time, marks the service as started and publishes this instance for the
     * static helpers; the stack and the timer wait for onStartCommand.
     */
    @Override
    public void onCreate() {
        try {
            AppCore.checkpoint();
            super.onCreate();
            PhoneService.createdAtMillis =Engine.nowMillis();
            AppCore.getInstance().log(5, "EVENT, phoneservice onCreate");
            chatVisible=true;
            instance = this;
            PhoneService.lastSignal = Thread.currentThread().getId();
            AppCore.checkpoint();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice onCreate",e);
        }
    }

    /**
     * Shuts the service down in order: engine settings saved, foreground dropped, then either a
     * delayed process exit or an optional restart broadcast, receivers and worker stopped, timer
     * removed, stack stopped, and settings and the call log saved.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            lastCheckTime2=0;
            autoStart=true;
            AppCore.getInstance().log(5, "EVENT, phoneservice onDestroy");
            if(sipStack!=null)
            {
                WebPhoneApi stack = sipStack;
                try {
                    // The engine saves with saveSettings(0) here; stopSipStack later calls
                    // saveSettings(1) on the same engine.
                    if (stack.engine != null) stack.engine.saveSettings(0);
                } catch (Throwable e) {
                    stack.logError(2, "SIPStack API_MightStop");
                }
            }
            stopForeground(true);
            // While audioFocusHeld, the whole process exits 2.5 s later unless something clears
            // the flag first; the runnable checks the flag again at that time.
            if(audioFocusHeld)
            {
                AppCore.getInstance().log(2,"EVENT, App exit, WILL KILL main process");

                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if(audioFocusHeld) {
                            audioFocusHeld = false;
                            AppCore.getInstance().log(2,"EVENT, PhoneService HandleExit App exit, KILL main process");
                            System.exit(0);
                        }
                    }
                };
                handler.postDelayed(r, 2500);
            }
            else {

                // With feature 13 on, "exitnotify" set and "autorestart" 1, the restart broadcast
                // goes to RestartPhoneService.
                if(AppCore.getInstance().isFeatureOn(13))
                {
                    AppCore.getInstance().log(2,"EVENT, PhoneService, BackgroundService runservice, is enabled on exit");
                    if(AppCore.getInstance().getBoolSetting("exitnotify", false, false) && AppCore.getInstance().getIntSetting("autorestart", 0, false) == 1)
                    {
                        AppCore.getInstance().log(3,"EVENT, PhoneService onDestroy autorestart broadcast intent sent");
                        sendBroadcast(new Intent("com.background.alwaysrun.RestartPhoneService").setClass(this, RestartPhoneService.class));
                    }
                }
                else
                {
                    AppCore.getInstance().log(2,"EVENT, PhoneService, BackgroundService runservice, is disabled on exit");
                }
            }
            if (screenReceiver != null) MyApplication.appContext.unregisterReceiver(screenReceiver);
            screenReceiver=null;
            try {
            // The worker is asked to quit through the static flag.
            if(logSender!=null) { WorkerThread.quitRequested=true; logSender=null; }
            } catch(Throwable e){}

            lastCallerId="";
            lastCallerName="";
            lastCallId =-5;
            displayStatus="";
            displayStatusLabel="";
            displayLevel=-5;
            lastStatus="";
            lastAccountId=-5;
            lastSignal=-100;
            connected=false;
            activeSessionId=-1;
            // Removing the pending runnable ends mainTimerTask's loop, because each run reposts
            // itself only through this handler.
            if (mainHandler != null) mainHandler.removeCallbacks(mainTimerTask);
            lastPingTime = 0;
            lastKeepAlive = 0;
            AppCore.getInstance().log(5, "EVENT, phoneservice StopSipStack called ondestroy");
            // With a stack present, stopSipStack runs saveState, which writes settings and the
            // call log and clears their flags, so the save blocks below only find work when no
            // stack existed.
            stopSipStack();
            WorkerThread.started=false;
            AppCore.getInstance().log(5, "EVENT, phoneservice ondestroy");
            if(AppCore.settingsChanged)
            {
                AppCore.saveSettings(AppCore.getInstance().getSettingsFile());
                AppCore.settingsChanged=false;
                AppCore.getInstance().log(5, "EVENT, PhoneService onDestroy Settings saved to file");
            }
            if(callLogDirty)
            {
                if(AppCore.fileExists(AppCore.getInstance().getCallLogFileName()))
                {
                    // The old file is deleted before the whole list is written anew.
                    AppCore.deleteFile(AppCore.getInstance().getCallLogFileName());
                }
                AppCore.writeList(callLog,AppCore.getInstance().getCallLogFileName());
                callLogDirty=false;
                AppCore.getInstance().log(5, "EVENT, PhoneService onDestroy Call Log saved to file");
            }
            hideCallNotifications();
            hidePhoneNotifications();
            AppCore.getInstance().release();
            AppCore logger = AppCore.getInstance();
            try {
                ContentResolver contentResolver = MyApplication.appContext.getContentResolver();
                if (contentResolver == null) {
                    logger.log(2, "ERROR, UnregisterContactdbChangeListener, can't get content resolver");
                } else {
                    // Removes the contact observer that mainTimerTask registered.
                    contentResolver.unregisterContentObserver(logger.contactObserver);
                }
            } catch (Throwable e) {
                AppCore.getInstance().logException(2, "CommonGUI UnregisterContactdbChangeListener", e);
            }
            if(AppCore.getInstance().backgroundWorker!=null) AppCore.getInstance().backgroundWorker.stop();
            AppCore.serviceRunning =false;

        }
        catch (Throwable e) {
            String msg = e.getMessage();
            AppCore.checkpoint();
        }
        // Another service instance may already have replaced instance; only this service clears
        // its own reference.
        if(instance == this) instance = null;
        else Log.e("DEVDEBUG", "PhoneService onDestroy multiple instances (WTF)");
        chatVisible=false;
    }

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
            // started by KeepBackgroundServiceReceiver.startWakefulService: let its wake lock go
            // (the call does nothing for an intent without the receiver's wake lock id)
            if (intent != null) KeepBackgroundServiceReceiver.completeWakefulIntent(intent);

            AppCore.checkpoint();

            // tempWakeup marks an alarm start for maintenance, signalled by the extra "start_sip"
            // with the value "tempwakeup".
            boolean tempWakeup = false;
            int runservice = -5;

            lastCheckTime2 = Engine.nowMillis();
            autoStart = true;

            String childProcess = "";

            // The first launch time is stored only once; a stored value shorter than 2 characters
            // counts as unset.
            String tmp3 = AppCore.getInstance().getSetting("firstlaunch_timestamp", false);
            if (tmp3.length() < 2)
                AppCore.getInstance().setSetting("firstlaunch_timestamp", Long.toString(AppCore.now()));

            // is it restart by OS?
            if (intent == null) { // started by the OS after the service was killed
                AppCore.getInstance().log(2, "EVENT, onStartCommand: Service killed and started by OS, starting SipStack");
                needSipStackStart = true;
            } else {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    childProcess = extras.getString("start_sip");
                    if (childProcess != null && childProcess.equals("tempwakeup")) tempWakeup = true; else tempWakeup = false;

                    String srvtext = extras.getString("runsrv_param");
                    if (srvtext != null && AppCore.isNumeric(srvtext)) {
                        runservice = AppCore.toInt(srvtext,-5);
                    }
                }
            }
            needSipStackStart = true; //always initialize sipstack
            AppCore.checkpoint();

            // Reset on each start; the checks below set it again when this start goes foreground.
            foregroundRequested = false;
 
            // -5 means no "runsrv_param" extra was supplied. The stored setting is used instead, and
            // it falls back to -1 when unset.
            if (runservice < -3)
                runservice = AppCore.getInstance().getIntSetting("runservice", -1,false);

            AppCore.getInstance().logEvent("EVENT, phoneservice onStartCommand flags: " + Integer.toString(flags) + "; startId: " + Integer.toString(startId) +
                    "; from: " + childProcess + "; runservice: " + Integer.toString(runservice) + "; started: " + Engine.boolToString(chatVisible) +
                    "; hasoldinstance: " + Engine.boolToString(instance!=null),3);
            Log.v("MZTEST", "EVENT, phoneservice onStartCommand flags: " + Integer.toString(flags) + "; startId: " + Integer.toString(startId) + "; runservice: " + Integer.toString(runservice));

            if (powerManager==null)
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            boolean keepInForeground = false;
            displayBright=false;

            // Goes foreground at once when restartInForegroundMode asked for it
            // (foregroundFallback) or the engine forces it; the fallback flag is consumed here.
            if (!foregroundRequested && (foregroundFallback || Engine.forceForeground)) {
                keepInForeground = true;
                AppCore.getInstance().log(2, "EVENT, phoneservive onStartCommand run as foreground service: exec from: ListenForDozeMode");
                startForegroundNotification();
                foregroundRequested = true;
                foregroundFallback = false;
            }

            // Otherwise goes foreground when runservice is 2, or on API 26 and later when
            // "servicestart1" was never stored and the device is not interactive. displayBright
            // then keeps the service in foreground on the next screen-on.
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
                // Only API 26 to 28, with runservice 1 or auto without a stored "servicestart2",
                // reach listenForDozeMode; every other case is logged and skipped.
                AppCore.getInstance().log(5, "EVENT, init listen for doze/idle/screen on/off events");
                listenForDozeMode();
            }
            // "scheduledwakeup" defaults to on; when it is off, alarm starts get no special
            // handling.
            boolean tmp = AppCore.getInstance().getIntSetting("scheduledwakeup", 1,false) > 0;
            if (!tmp) {
                AppCore.getInstance().log(3, "WARNING, PhoneService scheduledwakeup is disabled");
            } else {
                if (AppCore.getInstance().isFeatureOn(4) || !AppCore.getInstance().isFeatureOn(0)) {
                    tmp = AppCore.getInstance().isFeatureOn(5);
                }

                // An alarm start returns early if a call is running, or if both push and the
                // background service are off; in those cases this start does not reach
                // startMainTimer.
                if (tempWakeup) {
                    if (chatVisible && getEngine().isCallRunning()) {
                        AppCore.getInstance().log(2,
                                "EVENT, onStartCommand: ignore Service start by alarm, because already running");
                        return START_STICKY;
                    }
                    if (!AppCore.getInstance().isFeatureOn(6) && !AppCore.getInstance().isFeatureOn(0)) {
                        if (!chatVisible) {
                            AppCore.getInstance().log(2, "EVENT, onStartCommand: ignore Service start by alarm, both FCM and background Service are disabled");
                            AppCore.getInstance().notifyUser(MyApplication.appContext,"Service started by alarm",(Activity) null);
                        }
                        return START_STICKY;
                    }

                    // With the screen off, a check 60 s later logs and notifies that the
                    // maintenance finished if the screen is still off.
                    if (!isScreenOn()) {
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

            AppCore.checkpoint(); lastStep=1;

            chatVisible = true;
            instance = this;
            // callCounter starts just past pollIntervalSeconds: 26 with the default 25.
            callCounter = pollIntervalSeconds+1;

            AppCore.checkpoint(); lastStep=8;

            CrashReporter.installHandler();

            chatVisible = true;

            AppCore.checkpoint();
            // startMainTimer removes any pending run first, so repeated start commands keep a
            // single timer loop.
            startMainTimer();
            AppCore.checkpoint();
        } catch (Throwable x) {
            AppCore.getInstance().logError(3, "phoneservice start - onStartCommand (" + lastStep + ") ", x);
        }

        AppCore.checkpoint();
        // START_STICKY on every path: Android restarts a killed service with a null intent, which
        // the intent == null branch above handles.
        if (Build.VERSION.SDK_INT<=4) {
            AppCore.checkpoint();
            return START_STICKY;
        } else {
            AppCore.checkpoint();
            return START_STICKY;
        }
    }

    //-----------------------------------------------------------------------------------------
    public void listenForDozeMode() {
        // Registers only on API 23 to 28. It replaces any earlier screen receiver with one that
        // moves the service into foreground when the screen turns off during a call, and out of
        // foreground when the screen turns on.
        try {
            if (Build.VERSION.SDK_INT < 23) return;
            if (Build.VERSION.SDK_INT >= 29) return;

            AppCore.getInstance().log(2, "EVENT, ListenForDozeMode exec");

            // ask the keep-alive receiver to keep the service running
            if (AppCore.getInstance().isFeatureOn(12) && AppCore.getInstance().getBoolSetting("exitnotify",false,false) && AppCore.getInstance().getIntSetting("autorestart",0,false)==1) {
                // With feature 12 on, "exitnotify" set and "autorestart" 1,
                // KeepBackgroundServiceReceiver is also pinged.
                AppCore.getInstance().log(3, "EVENT, PhoneService ListenForDozeMode start KeepBackgroundServiceReceiver");
                Intent intent = new Intent("com.background.alwaysrun.KeepBackgroundServiceReceiver").setClass(this, KeepBackgroundServiceReceiver.class);
                sendBroadcast(intent);
            }

            if (powerManager==null)
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // The old receiver is unregistered first, so only one stays registered.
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
                            // When the screen turns off during calls (or with more than one active
                            // engine session) and the service is not in foreground, it restarts in
                            // foreground now. While a call rings, the restart is deferred through
                            // deferForeground, which addToCallLog consumes after the call.
                            if (!foregroundRequested && instance != null && (instance.hasCalls() || PhoneService.getEngine().activeCount > 1)) {
                                //  create notification -> start service as foreground
                                if (!getEngine().isRinging()) {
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

                            // displayBright means onStartCommand chose foreground for this start,
                            // so screen-on leaves foreground in place.
                            if (displayBright) {
                                AppCore.getInstance().log(2, "EVENT, ListenForDozeMode ignore SCREEN_ON beacuse keepInForeground is true");

                            } else if (foregroundRequested && AppCore.getInstance().getIntSetting("runservice", 0,false) != 2) {// if foreground service
                                // Otherwise a foreground service leaves foreground on screen-on,
                                // unless runservice is 2.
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

                // Registered on the application context; onDestroy unregisters it there too.
                MyApplication.appContext.registerReceiver(screenReceiver, new IntentFilter(theFilter));
            }

        } catch (Throwable x) {
            AppCore.getInstance().logError(4, "phoneservice ListenForDozeMode idle", x);
        }
    }

    //-----------------------------------------------------------------------------------------
    // opens as foreground service
    public final void startForegroundNotification() {
        // Posts the ongoing foreground notification and calls startForeground. It uses the quiet
        // low-importance channel, opens TabAct on a tap and, from API 23, adds a turn-off action
        // that opens TabAct with "unreg_and_exit". processNotification also calls it on
        // disconnect, incoming ringing and speaking events.
        try {

            // This call fulfils any deferred foreground request.
            deferForeground = false;
            AppCore.getInstance().log(2, "EVENT, CreateNotificationChannel exec from: " + "MyStartForegroundService");
            createNotificationChannel(NotificationManager.IMPORTANCE_LOW, true);

            int NOTIFY_ID=992679;
            AppCore.getInstance().log(3, "EVENT, phoneservice MyStartForegroundService called");

            // prepare notification content
            if (notificationIcon==null)
                notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

            String contentTitle = SettingsCache.appName;
            String contentText = getResources().getString(R.string.nottext_frg);
            long nowtime = AppCore.now();

            PendingIntent contentIntent;
            contentIntent = PendingIntent.getActivity(PhoneService.this, 0,
                    new Intent(PhoneService.this, TabAct.class), PendingIntent.FLAG_IMMUTABLE);

            Intent dontStartIntent;
            // Its own request code keeps this PendingIntent apart from the content intent, which
            // also targets TabAct; extras alone do not make PendingIntents differ.
            int dontStartId = 65379;
            dontStartIntent = new Intent(this, TabAct.class);
            dontStartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dontStartIntent.putExtra("notification_action", "unreg_and_exit");
            dontStartIntent.putExtra("tab", "phone");
            dontStartIntent.putExtra("app_started_by", "done");
            PendingIntent dontStartPendIntent = PendingIntent.getActivity(this, dontStartId, dontStartIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            callNotificationShown=false;

            // build notification
            Notification notification = null;
            NotificationCompat.Builder builder=null;

            builder = new NotificationCompat.Builder(PhoneService.this, getNotificationChannelId(true));
            NotificationCompat.BigTextStyle ns = new NotificationCompat.BigTextStyle();
            ns.setBigContentTitle(contentTitle);
            ns.bigText(contentText);
            builder.setStyle(ns);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setChannelId(getNotificationChannelId(true));
            builder.setSound((Uri) null);

            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.icon);
            builder.setPriority(Notification.PRIORITY_LOW);
            if (Build.VERSION.SDK_INT>=23)
                builder.addAction(-1000, getResources().getString(R.string.btn_turn_off), dontStartPendIntent);
            builder.setContentIntent(contentIntent);

            notification = builder.build();

            // startForeground fulfils the promise that startForegroundService makes on API 26 and
            // later.
            startForeground(NOTIFY_ID, notification);

            AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", true);

        } catch (Throwable x) {
            AppCore.getInstance().logError(2, "phoneservice MyStartForegroundService", x);
        }
    }

    // -------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	public void putCallNotifications() {
        // Posts the missed-call notification built from the missed rows of callLog, opening TabAct
        // on the call history tab. addToCallLog calls it for each missed call, and
        // hideCallNotifications cancels the same id.
        int lastgoodstep = 0;
		try {
			// After 21 failed attempts this method stops doing anything. Nothing here resets
			// callNotificationErrors.
			if (callNotificationErrors>20) return;

            // Display setting "0" means never: any missed-call notification is removed and nothing
            // is posted.
            if (SettingsCache.displayNotification.equals("0")) {
                hideCallNotifications();
                return;
            }

            lastgoodstep++;
            createNotificationChannel(NotificationManager.IMPORTANCE_MAX, false);

            if (notificationIcon==null)
                notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            lastgoodstep++;

			// The count is rebuilt from callLog on every call, so it covers all missed rows
			// currently kept, not only new ones.
			missedCallCount=0;
            String number = "";
            String name = "";
            long time=0;
            // Each call log entry holds name, number, time and type at indices 0 to 3. Type "2"
            // counts as missed. The last missed entry supplies the name, number and time shown. An
            // entry with fewer than four fields throws and counts toward callNotificationErrors.
            for (int i=0; i<callLog.size(); i++) {
                if (callLog.get(i).get(3).equals("2")) {
                    name = callLog.get(i).get(0);
                    number = callLog.get(i).get(1);
                    time= AppCore.parseLong(callLog.get(i).get(2),0);
                    missedCallCount++;
                }
            }
			lastgoodstep++;

			// With no missed calls nothing changes, and an existing notification stays.
			if (missedCallCount<=0) 
				return;

            AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications called");
            lastgoodstep++;

            // The status notification and any earlier missed-call notification are removed first.
            hidePhoneNotifications();
            callNotificationActive=true;
			lastgoodstep++;
			
			// Get the notification manager serive.
		    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    if (nm != null) 
		    	nm.cancel(78230426);
            lastgoodstep++;

			// Set the icon, scrolling text and timestamp
		    String text2 = getString(R.string.notification_missed_call);
		    long when = AppCore.now();
		    String text3 = "";
            String text4 = "";
            lastgoodstep++;
		    // Several missed calls show "N" plus the missed-calls text and "..."; a single one
		    // shows "name - number", or only the number when the name is empty or equal to it.
		    if (missedCallCount>1) {
                lastgoodstep=8;
		    	text3 = missedCallCount + " " + getString(R.string.notification_missed_calls_text);
		    	text4 = "...";
		    } else {
                lastgoodstep=9;
		    	text3 = getString(R.string.notification_missed_call_text);
                text4 = number;
                if (name!=null && name.length()>0 && !name.equals(number))
                    text4=name + " - " + number;
		    }

            lastgoodstep=10;

            // "hasmissedcallnot" records that the notification is up; hideCallNotifications sets
            // it back to "false".
            AppCore.getInstance().setSetting("hasmissedcallnot", "true");

		    // The PendingIntent to launch our activity if the user selects this notification
		    Intent intent = new Intent(this,
                    TabAct.class); 
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("tab","callhistory");

		    lastgoodstep=20;

            PendingIntent contentIntent = 
		    	PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		    Notification notification = null;
		    lastgoodstep++;

		    if (Build.VERSION.SDK_INT>=16) {
                AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel gte 16");
                lastgoodstep=22;


                NotificationCompat.Builder builder = new NotificationCompat.Builder(PhoneService.this, getNotificationChannelId(false));
                builder.setContentTitle(text3);
                builder.setContentText(text4);
                builder.setAutoCancel(true);
                builder.setChannelId(getNotificationChannelId(false));
                builder.setWhen(System.currentTimeMillis());
                builder.setSmallIcon(R.drawable.icon_not_missed_call);
                builder.setLargeIcon(notificationIcon);
                builder.setContentIntent(contentIntent);
                builder.setPriority(Notification.PRIORITY_HIGH);

                notification = builder.build();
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

            // Lights and auto-cancel apply on every API path.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

            notification.ledARGB = Color.RED;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1500;

            lastgoodstep=29;
  		    // Send the notification.
		    nm.notify(78230426, notification);
		}
        catch (Throwable x) {
            callNotificationErrors++;
            AppCore.getInstance().logError(3, "phoneservice PutCallNotifications (" + lastgoodstep + ")", x);
		}
    }

    //-----------------------------------------------------------------------------------------
    public void restartSipStack() {
        // Replaces the running stack with a new one. The old engine is disconnected only when the
        // server or user changed; the old stack is then shut down and waited for, and a fresh
        // WebPhoneApi is started. Unlike startSipStackAndRegister, this does not run init or
        // callRegisterEx; handleTrimMemory uses it.
        try {
            autoRestart=true;
            lastKeepAliveTime= Engine.nowMillis();
            AppCore.getInstance().logEvent("EVENT, phoneservice SipStack ReStart", 5);

            AppCore.checkpoint();

            if (sipStack != null) {
                // disconnect the engine if the server changed

                AppCore.checkpoint();
                // The current engine is told to stop running before the shutdown.
                getEngine().keepRunning = false;
                String u = SettingsCache.sipUsername;
                // An empty SIP user name falls back to the user part of the server address, the
                // same rule onTimerCycle uses.
                if (u.length() < 1)
                    u = SettingsCache.serverAddressUser;
                try {
                    if (sipStack.engine != null) {
                        if (!sipStack.engine.isSameServer(SettingsCache.serverAddressOrig, u))
                            sipStack.engine.disconnect();
                    }
                } catch (Throwable x) { }

                AppCore.checkpoint();
                AppCore.getInstance().logEvent("EVENT, stopping sipstack b", 5);
                try {
                    sipStack.shutdown(true);
                } catch (Throwable x) { }

                AppCore.checkpoint();

                // A false result is only logged; the new stack starts either way.
                boolean bret = sipStack.waitForEngine();
                if (!bret) {
                    AppCore.getInstance().logEvent("EVENT, phoneservice waitforsipstack ret false", 5);
                }

                AppCore.checkpoint();

                sipStack = null;
                sipStackRunning = false;
            }

            AppCore.checkpoint();
            AppCore.getInstance().logEvent("EVENT, starting sipstack b", 5);

            lastPresenceTime = 0;
            connected = false;

            sipStack = new WebPhoneApi(getApplicationContext(), PhoneService.instance);
            AppCore.checkpoint();

            sipStack.start();

            AppCore.checkpoint();

            sipStackRunning = true;
            // The registered state is cleared; registration events from the new stack set it
            // again.
            AppCore.getInstance().setRegistered((false));
            AppCore.checkpoint();

            AppCore.getInstance().logEvent("EVENT, phoneservice SipStack ReStarted", 5);

			// save audio codec
			if (sipStack != null && sipStack.engine!=null) {
                AppCore.checkpoint();
                currentAudioCodec = sipStack.engine.getAudioCodec();
            }
            AppCore.checkpoint();
        } catch (Throwable x) {
            AppCore.getInstance().logError(3, "phoneservice RestartSipStack", x);
        }
    }

    //-----------------------------------------------------------------------------------------
    public void saveCanWakeup() {
        // Stores "canwakeup" as 0, 1 or 2: 1 when feature 11 or 0 is on, 2 when the presence
        // status contains "dnd" (which wins), otherwise 0. It writes only when the value differs
        // from canWakeupState, which starts at 0, so a 0 is first written only after another value
        // was stored.
        int canWakeup=0;
        try {
            if (AppCore.getInstance().isFeatureOn(11) || AppCore.getInstance().isFeatureOn(0))
                canWakeup = 1;
            String presence = AppCore.getInstance().getSetting("presencestatus",false).toLowerCase();
            if (presence.indexOf("dnd")>=0)
                canWakeup = 2;
            if (canWakeup== canWakeupState) return;

            AppCore.getInstance().putInt("canwakeup", canWakeup);
            canWakeupState=canWakeup;
        } catch (Throwable x) {
            AppCore.getInstance().logError(4, "phoneservice SaveCanWakeup", x);
        }
    }

    //---------------------------------------------------------------------------------------
    public void startMainTimer() {
        // Creates the handler on first use and starts mainTimerTask 1 ms from now. Removing any
        // pending run first keeps a single loop when this is called again. The log-once flags are
        // reset so each start logs the first run again, and autoStopOnPush is reread from
        // settings.
        AppCore.checkpoint();
        try {
            lastPingTime=0;
            if (mainHandler==null)
                mainHandler=new Handler();

            autoStopOnPush=AppCore.getInstance().getIntSetting("autostoponpush", Engine.defaultAutoStop, false);

            firstRunLogged=true;
            settingsRunLogged=true;
            sipStackNullLogged=true;
            AppCore.checkpoint();
            mainHandler.removeCallbacks(mainTimerTask);
            AppCore.checkpoint();
            mainHandler.postDelayed(mainTimerTask, 1);
            AppCore.checkpoint();
            AppCore.getInstance().log(3, "EVENT,phoneservice started main timer");
            AppCore.checkpoint();

        } catch (Throwable x) {
            AppCore.getInstance().logError(3, "phoneservice StartMainTimer", x);
        }
    }

    /**
     * Saves state, hides the status notification, lets the engine save with saveSettings(1), shuts
     * the stack down and drops it. Each step has its own catch, so a failed save does not keep the
     * stack running. Without a stack it does nothing.
     */
    public void stopSipStack() {
        try{AppCore.checkpoint();
            if(sipStack!=null)
            {
                try{
                    AppCore.checkpoint();
                    AppCore.checkpoint();
                    saveState();
                    AppCore.checkpoint();
                    hidePhoneNotifications();
                    AppCore.checkpoint();
                    AppCore.getInstance().logEvent("EVENT, phoneservice StopSipStack API_SaveSettings", 4);
                    WebPhoneApi stack = sipStack;
                    try {
                        if (stack.engine != null) {
                            stack.engine.saveSettings(1);
                        }
                    }
                    catch(Throwable ex) {
                        stack.logError(2, "SIPStack SaveSettings");
                    }
                    AppCore.checkpoint();
                }
                catch(Throwable ex) {
                    AppCore.getInstance().log(2, "phoneservice StopSipStack a", ex);
                }

                try{
                    AppCore.getInstance().logEvent("EVENT, stopping sipstack c", 5);
                    sipStack.shutdown(true);
                    AppCore.checkpoint();
                }
                catch(Throwable ex) {
                    AppCore.getInstance().log(2, "phoneservice StopSipStack b", ex);
                }
                sipStack=null;

                initialized=true;

                sipStackRunning=false;
            }

            AppCore.checkpoint();
        }
        catch(Throwable ex){
            AppCore.getInstance().log(2,"phoneservice StopSipStack", ex);
        }
    }

    /**
     * Posts the incoming-call notification: a full-screen intent to the Call screen, plus Accept
     * and Reject actions from API 23. mainTimerTask uses it when the Call activity did not come
     * up, and hideIncomingCallNotifications cancels the same id.
     */
    public final void sendNotification(String contactNameNumber, String from) {
        int filter = 0;
        try{
            AppCore.getInstance().logEvent("EVENT, PhoneService SendNotification: "+from, 5);

            createNotificationChannel(NotificationManager.IMPORTANCE_MAX, false);
            String channelId = getNotificationChannelId(false);

            Intent mainIntent = new Intent(MyApplication.appContext,Call.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.putExtra("app_started_by","call");
            mainIntent.putExtra("number",from);
            mainIntent.putExtra("type","incomming");

            callNotificationShown = false;

            // Request codes 0, 99 and 999 keep the three PendingIntents apart; they target the
            // same class, and extras alone do not make PendingIntents differ.
            PendingIntent pendingMainIntent = PendingIntent.getActivity(MyApplication.appContext, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Intent answerIntent = new Intent(MyApplication.appContext,Call.class);
            answerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            answerIntent.putExtra("notification_action","accept_call");
            answerIntent.putExtra("tab","phone");
            answerIntent.putExtra("app_started_by","call");
            answerIntent.putExtra("number",from);
            answerIntent.putExtra("type","incomming");

            PendingIntent pendingIntentAnswerIntent = PendingIntent.getActivity(MyApplication.appContext, 99, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent rejectIntent = new Intent(MyApplication.appContext,Call.class);
            rejectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            rejectIntent.putExtra("notification_action","reject_call");
            rejectIntent.putExtra("tab","phone");
            rejectIntent.putExtra("app_started_by","call");
            rejectIntent.putExtra("number",from);
            rejectIntent.putExtra("type","incomming");

            PendingIntent pendingIntentRejectIntent = PendingIntent.getActivity(MyApplication.appContext, 999, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(MyApplication.appContext,channelId);

            mBuilder.setSmallIcon(R.drawable.icon);

            int defaults=Notification.DEFAULT_LIGHTS;
            // An OR with all bits gives -1, the value of Notification.DEFAULT_ALL, so the sound,
            // vibration and light defaults all apply.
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
            // The full-screen intent lets Android open the call screen directly where the device
            // allows it.
            mBuilder.setFullScreenIntent(pendingMainIntent, true);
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
                    // With policy access granted, calls from any sender pass Do Not Disturb; the
                    // other priority categories and the message senders stay as they were.
                    if (mNotifyMgr.isNotificationPolicyAccessGranted()) {

                        NotificationManager.Policy current = mNotifyMgr.getNotificationPolicy();
                        NotificationManager.Policy policy = new NotificationManager.Policy(current.priorityCategories | NotificationManager.Policy.PRIORITY_CATEGORY_CALLS, NotificationManager.Policy.PRIORITY_SENDERS_ANY, current.priorityMessageSenders);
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
     * Records a finished call. processNotification calls it on each CDR with type "2" for an
     * unanswered incoming call under a second, "1" for other incoming calls and "0" otherwise. It
     * updates recentContacts, callLog and unknownNumbers, posts the missed-call notification for
     * type "2", and starts a recents recalculation. A row needs a non-empty number and a
     * single-character storeCallHistory other than "3".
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
            // A foreground restart deferred while the call rang is done now that the call is over.
            if (deferForeground) {
                restartInForegroundMode("from Call Finished");
                deferForeground = false;
            }
            if (temporaryVoiceRecording && !SettingsCache.androidVoiceRecording) {
                if (sipStack == null) {
                    AppCore.getInstance().log(2, "ERROR, phoneservice AddToCallLog disable temporary voicerec: sipstack is NULL");
                } else {
                    sipStack.getSession().setVoiceRecording(0, 0, "");
                    temporaryVoiceRecording = false;
                }
            }
            // Set before the early returns, so onTimerCycle refreshes the dial pad's recents 15
            // ticks later even when nothing is logged.
            callLogEnabled = true;
            if (SettingsCache.storeCallHistory == null || SettingsCache.storeCallHistory.length() != 1 || SettingsCache.storeCallHistory.equals("3")) {
                return;
            }
            // For platform id 73, logging is left to AppCore, which is only flagged here.
            if (Engine.platformId == 73) {
                AppCore.getInstance().callLogPending = true;
                return;
            }
            List<String> details = callDetailsCache != null && callId > 0 ? callDetailsCache.get(callId) : null;
            // The line's cached details supply the name at index 9 when present; the entry is then
            // removed so the line number can be reused.
            name = details != null && details.get(9) != null && details.get(9).length() > 0 ? details.get(9) : defaultName;
            try {
                if (callDetailsCache != null) {
                    callDetailsCache.remove(callId);
                }
            } catch (Throwable ex) {
                AppCore.getInstance().log(3, "phoneservice AddToCallLog inner EP", ex);
            }
            AppCore.getInstance().updateStatistic("successfulcalls", 0, false);
            AppCore.getInstance().logEvent("EVENT, phoneservice CDR added; AddToCallLog(); number: " + number + "; name: " + name
                    + "; type: " + type + "; recording filename: " + recordingFile + "; duration: " + duration, 5);
            // An empty number stops here, after the statistics and the log line, so no row is
            // written.
            if (number == null || number.length() <= 0) {
                return;
            }
            if (callStartTime2 > 0) {
                callTime = callStartTime2;
            } else {
                callTime = AppCore.now();
            }
            callStartTime2 = 0;
            // The duration is in seconds; more than 10 sets callLongEnough, which stays set until
            // init clears it.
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
                // The duration becomes "mm:ss": 125 s gives "02:05", 0 s gives "00:00" and 700 s
                // gives "11:40"; minutes over 99 are written in full.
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

            List<String> account = AppCore.getInstance().getCurrentAccount();
            String accountName;
            // The account label is the account's display name at index 6, or its user name when
            // that is empty.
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
                // Example: with accounts "100@a" and "200@b", the user parts are distinct, so the
                // label "100@a" is shortened to "100"; with "100@a" and "100@b" the domain stays.
                if (accountName.indexOf("@") > 0) {
                    ArrayList<String> users = new ArrayList<>();
                    if (AppCore.accountList != null) {
                        for (int i = 0; i < AppCore.accountList.size(); i++) {
                            String user = AppCore.accountList.get(i).get(0);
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

            // The contact lookup result is stored in the recents row, as "-1" when nothing is
            // found.
            String contactId = Call.getContactNameFromNumber(number);
            if (contactId == null || contactId.trim().length() < 1) {
                contactId = "-1";
            }

            if (recentContacts != null && recentContacts.size() > 0) {
                ArrayList<String> entry = new ArrayList<>();
                String entryName = name != null && name.length() >= 1 ? name : number;
                // reduce the current time to its leading four digits
                long now = AppCore.now();
                // A value of at most 9999 keeps the default 1000. For example, 1234567890123 has
                // 13 digits and is divided by 1000000000, giving 1234.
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
                // An earlier row for the same number (case-insensitive) is removed, so each number
                // appears once, newest first.
                for (int i = 0; i < recentContacts.size(); i++) {
                    if (recentContacts.get(i) != null && recentContacts.get(i).size() >= 3 && recentContacts.get(i).get(1).equalsIgnoreCase(number)) {
                        recentContacts.remove(i);
                        break;
                    }
                }
                entry.add(0, entryName);
                entry.add(1, number);
                entry.add(2, Long.toString(callTime));
                entry.add(3, callType);
                entry.add(4, Long.toString(timeBucket));
                entry.add(5, contactId);
                recentContacts.add(0, entry);
                AppCore.getInstance().saveRecentContacts();
            }

            // storeCallHistory "0" and "1" keep a full history; other accepted values only update
            // the recents.
            if (SettingsCache.storeCallHistory.equals("0") || SettingsCache.storeCallHistory.equals("1")) {
                ArrayList<String> entry = new ArrayList<>();
                if (name == null || name.length() < 1) {
                    // A missing name is looked up again; the number is stored as the name when
                    // none is found.
                    name = Call.getContactNameFromNumber(number, false);
                }
                entry.add(0, name == null || name.length() < 1 ? number : name);
                entry.add(1, number);
                entry.add(2, Long.toString(callTime));
                entry.add(3, callType);
                entry.add(4, durationText);
                entry.add(5, recording);
                entry.add(6, accountName);
                // The saved log is loaded first (once, as the call log tab does), so that the new
                // row joins it rather than being replaced by it.
                if (!audioStarted && AppCore.hasSavedCallLog(this)) callLog = AppCore.loadCallLog(this);
                audioStarted = true;
                callLog.add(0, entry);
                // When the log exceeds 1500 rows it is cut back to 500, dropping the oldest rows;
                // between 500 and 1500 rows it simply grows.
                if (callLog.size() > 1500) {
                    while (callLog.size() > 500) {
                        callLog.remove(callLog.size() - 1);
                    }
                }
                callLogDirty = true;
                WorkerThread.requestFullLog = true;
                AppCore.getInstance().setSetting("recalc_search_ct", "true");
            }

            // A number without a contact is added once to the comma-separated unknownNumbers list.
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

            if (callType.equals("2")) {
                putCallNotifications();
            }
            recentsTask = null;
            // The previous recalculation is not cancelled; both may run.
            recentsTask = new RecalculateRecentsTask();
            recentsTask.execute("");
            recentsRecalculated = true;
            if (callLongEnough) {
                AppCore.getInstance().registerLongCall(Call.getContactNameFromNumber(number));
            }
            AppCore.getInstance().log(5, "EVENT,phoneservice AddToCallLog finished");
        } catch (Throwable ex) {
            AppCore.getInstance().log(3, "phoneservice AddToCallLog", ex);
        }
    }

    /**
     * Posts or removes the ongoing status notification for the account number1. It opens the Call
     * screen during a call session and TabAct otherwise, and its text tells whether the engine is
     * registered. The Call Finished, Speaking and registered events call it, and
     * hidePhoneNotifications cancels the same id.
     */
    @SuppressLint("NewApi")
    public void putPhoneNotifications(final String number1) {

        AppCore.checkpoint();
        int step=0;

        try{

            // Once more than 20 attempts have thrown, further calls do nothing. phoneNotificationErrors is
            // only ever increased.
            if(phoneNotificationErrors>20) return;

            AppCore.checkpoint();

            // The status notification is posted while a call session is active ("On calls"),
            // or always with "Always" ("2"); "Never" ("0") removes it and nothing else runs.
            if(callSessionActive && !SettingsCache.displayNotification.equals("0") || SettingsCache.displayNotification.equals("2")){
                createNotificationChannel(NotificationManager.IMPORTANCE_MAX, false);

                AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications called");
            }
            else
            {
                step=1;
                AppCore.checkpoint();
                hidePhoneNotifications();
                return;
            }

            step=2;
            AppCore.checkpoint();
            if(TabAct.instance!=null)
            {
                TabAct.instance.setEncryptIcon();
            }

            step=4;
            if(notificationIcon==null) {
                AppCore.checkpoint();
                notificationIcon=BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            }

            step=5;
            AppCore.checkpoint();
            String ns = NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
            // The previous notification is cancelled before the new one is posted under the same
            // id.
            if(mNotificationManager!=null)
                mNotificationManager.cancel(6812697);



            step=6;
            AppCore.checkpoint();
            CharSequence tickerText = SettingsCache.appName;
            long when = AppCore.now();

            step=7;
            AppCore.checkpoint();
            // The title is the app name, the phone label and the number; platform id 52 shows the
            // app name with " - No#" instead.
            String msg = SettingsCache.appName+" " + getResources().getString(R.string.notification_phone1)+" "+number1;
            if((Engine.platformId==52))
            {
                msg = SettingsCache.appName+" - No#";
            }

            step=8;
            AppCore.checkpoint();
            Intent intent;
            if(callSessionActive)
            {AppCore.checkpoint();
                step=9;
                intent = new Intent(this, Call.class);
            }
            else
            {AppCore.checkpoint();
                step=10;
                intent = new Intent(this, TabAct.class);
            }


            step=11;
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("tab","phone");

            step=20;
            AppCore.checkpoint();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 2,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            step=21;

            Notification notification = null;

            AppCore.checkpoint();
            String registrationStatus = getResources().getString(R.string.notification_phone2);
            if(getEngine().isRegistered())
            {
                registrationStatus+=" (Registered.)";
            }

            AppCore.checkpoint();
            if(Build.VERSION.SDK_INT >= 16 /*Build.VERSION_CODES.JELLY_BEAN*/){
                AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 16");

                step=22;
                AppCore.checkpoint();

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
                AppCore.checkpoint();
                step=23;
            }
            else if(Build.VERSION.SDK_INT >= 11 /*Build.VERSION_CODES.HONEYCOMB*/){
                AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 11");

                step=24;
                //deprecated for apilevel 16+:
                AppCore.checkpoint();
                notification = new Notification.Builder(this).setContentTitle(msg)
                        .setContentText(registrationStatus).setTicker(tickerText)
                        .setSmallIcon(R.drawable.icon).setLargeIcon(notificationIcon)
                        .setContentIntent(contentIntent).getNotification();
                AppCore.checkpoint();
                step=25;
            }
            else{
                AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel old");
                AppCore.checkpoint();
                step=26;
                notification = new Notification(R.drawable.icon, tickerText, when);

                AppCore.checkpoint();
                RemoteViews view = new RemoteViews(this.getPackageName(),R.layout.phone_notification);

                Bitmap bmp;

                if(getEngine().isRegistered())
                {
                    AppCore.checkpoint();
                    step=27;
                    bmp=AppCore.getNotificationIcon();
                }
                else
                {
                    AppCore.checkpoint();
                    step=28;
                    try {
                        if (AppCore.unregisteredIcon == null) {
                            AppCore.unregisteredIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(MyApplication.appContext.getResources(),
                                    R.drawable.icon_notregistered), 32, 32, true);
                        }
                    } catch (Throwable iconEx) {
                        AppCore.getInstance().log(2, "commongui IconMediumBitmapNotregistered", iconEx);
                    }
                    bmp=AppCore.unregisteredIcon;
                }

                view.setImageViewBitmap(R.id.image, bmp);


                AppCore.checkpoint();
                step=29;
                view.setTextViewText(R.id.text1,msg);

                step=19;
                String regText=getResources().getString(R.string.notification_phone2);
                view.setTextViewText(R.id.text2,regText);
                step=20;
                notification.contentView = view;
                step=30;
                AppCore.checkpoint();
                notification.contentIntent = contentIntent;
                step=31;
            }

            AppCore.checkpoint();
            // FLAG_NO_CLEAR keeps the user from swiping it away; only hidePhoneNotifications
            // removes it.
            notification.flags|=Notification.FLAG_NO_CLEAR;
            step=32;

            mNotificationManager.notify(6812697, notification);
            step=39;
            phoneNotificationShown=true;

            step=33;

            AppCore.checkpoint();
        }
        catch(Throwable ex) {
            phoneNotificationErrors++;
            AppCore.getInstance().log(3, "phoneservice PutPhoneNotifications ("+step+")", ex);
        }

        AppCore.checkpoint();
    }

    /**
     * Creates or updates one of the two channels: quiet true uses the foreground channel's id and
     * name, false the general ones. Unknown importance values become HIGH, and MAX is lowered to
     * HIGH. HIGH channels get red lights and vibration, LOW channels get no sound, and below API
     * 26 nothing is created.
     */
    @TargetApi(26)
    public static void createNotificationChannel(int importance, boolean quiet) {
        if (importance != NotificationManager.IMPORTANCE_UNSPECIFIED  && importance != NotificationManager.IMPORTANCE_NONE && importance != NotificationManager.IMPORTANCE_MIN && importance != NotificationManager.IMPORTANCE_LOW && importance != NotificationManager.IMPORTANCE_DEFAULT && importance != NotificationManager.IMPORTANCE_HIGH && importance != NotificationManager.IMPORTANCE_MAX ) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }
        if (importance == NotificationManager.IMPORTANCE_MAX) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }

        try {
            callNotificationShown = false;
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
                    // Pattern: wait 0 ms, vibrate 1 s, pause 0.5 s, vibrate 1 s.
                    mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    mChannel.enableVibration(true);
                }
                if (importance ==  NotificationManager.IMPORTANCE_LOW) {
                    mChannel.setSound(null,null);
                }
                NotificationManager notificationManager = MyApplication.appContext.getSystemService(NotificationManager.class);
                // Android keeps most settings of an existing channel, such as its importance, so
                // calling this again for the same id mainly refreshes the name and description.
                notificationManager.createNotificationChannel(mChannel);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logError(2, "phoneservice CreateNotificationChannel", e);
        }
    }

    /**
     * Posts the missed chat or SMS notification. The first message while none is shown names the
     * sender and opens Chat with that peer. Each further message while it is shown increments
     * missedChatCount and shows "N new messages" without the text, and from a count of 2 the
     * notification opens ChatInboxList. Display setting "0" disables it, and after 20 failures it
     * returns at once.
     */
    @SuppressLint("NewApi")
    public void putChatNotifications(String action, String from, String message) {
        // step tells in the error log how far the method got
        int step = 0;
        try {
            if (notificationErrorCount > 20) return;
            if (SettingsCache.displayNotification.equals("0")) return;

            AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications called");

            step = 1;
            createNotificationChannel(NotificationManager.IMPORTANCE_MAX, false);

            if (notificationIcon == null) notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

            step = 2;
            String datestring = AppCore.formatDate(AppCore.now());

            step = 3;
            String msgname = Call.getContactNameFromNumber(from, true);

            step = 4;
            NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationMgr != null) notificationMgr.cancel(23784985);

            step = 6;
            String act_action = "chat";
            if (action != null && action.length() > 0) {
                act_action = action;
            }

            String not_title = "";
            String not_text = "";
            String tofromname = "";
            // The sender label is "name, number", or whichever of the two is known; for example,
            // name "Home" and from "123" give "Home, 123".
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

            // Trace after hideChatNotifications (count 1): the first message is not yet shown, so
            // the title is "<text> Home, 123" and the intent opens Chat. The second message raises
            // the count to 2, titles "2 <new messages>" and opens ChatInboxList.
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
            long when = AppCore.now();

            AppCore.getInstance().setSetting("hasmissedchatnot", "true");

            Intent notificationIntent = null;

            step = 11;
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
            PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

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
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1500;

            step = 31;
            notificationMgr.notify(23784985, notification);

            step = 32;
            // The status notification is removed once the chat notification is up.
            hidePhoneNotifications();

            chatNotificationShown = true;

        } catch (Throwable e) {
            notificationErrorCount++;
            AppCore.getInstance().logError(3, "phoneservice PutChatNotifications (" + step + ")", e);
        }
    }

    /**
     * Returns 1 when the device counts as interactive, 0 when it does not, and -1 when unknown,
     * reusing the answer for 2 s unless force is true. The checks run in order: any display off
     * gives 0; the app's process found but not in the foreground gives 0; screen on and app in
     * foreground gives 1; otherwise the power manager decides. interactiveOop records which check
     * decided.
     */
    public int isInteractive(boolean force) {
        if (!force && interactiveCacheTime != 0 && Engine.nowMillis() - interactiveCacheTime < 2000 && SystemClock.elapsedRealtime() - interactiveCacheTime >= 0) {
            return cachedInteractiveState;
        }
        int ret;
        // Each check leaves the labelled block with "break check" and keeps ret, which is still 0
        // for the off cases.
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
                            // x1 becomes 1 only if at least one display exists and none of them is
                            // off.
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
                            // Only the first process with the app's package name counts.
                            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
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
                        // Without a power manager on this path the answer is unknown, -1.
                        if (powerManager == null) powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (powerManager == null) {
                            interactiveOop = 14;//unknown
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
            // Reached only after an exception, giving -1.
            ret = -1;
        }

        cachedInteractiveState = ret;
        interactiveCacheTime = Engine.nowMillis();
        return cachedInteractiveState;
    }

    /**
     * Handles a NEWUSER presence request passed on by onTimerCycle. With "autoaccept_presreq" 1 it
     * accepts at once; otherwise it shows an Allow/Block dialog on the first visible screen among
     * TabAct, Chat, ChatInboxList and Call. Block only closes the dialog, and Allow with "don't
     * ask" checked turns on auto-accept for later requests.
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
            // The peer identifies the request, or the display name when no peer is given.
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

            // With no visible screen the request is dropped; onTimerCycle only calls this while
            // TabAct is visible.
            if (act == null) {
                AppCore.getInstance().log(2, "WARNING, PresenceRequest no activity found");
                return;
            }

            AppCore.getInstance().log(5, "EVENT, PresenceRequest peer: " + who + " displayname: " + displayname);

            String title = act.getResources().getString(R.string.pres_req_title);
            String msg = act.getResources().getString(R.string.pres_req_msg);

            String text = who;
            if (displayname.length() > 0 && !displayname.equalsIgnoreCase(who)) {
                text = text + " - " + displayname;
            }
            text = text + " " + msg;

            if (AppCore.getInstance().getIntSetting("autoaccept_presreq", 0, false) == 1) {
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

            // The checkbox starts from the last choice and is checked by default.
            dontAsk.setChecked(AppCore.getInstance().getBoolSetting("presenceaskchecked", true, false));

            builder.setView(layout);

            builder.setNegativeButton(act.getResources().getString(R.string.btn_block), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            final String finalWho = who;
            final String finalDisplayname = displayname;
            builder.setPositiveButton(act.getResources().getString(R.string.btn_allow), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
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
     * Adds "X-Profile" with the stored "profilepicture" value to the session when profile headers
     * are enabled and the value has at least 2 characters; callers pass -1 when no line exists
     * yet.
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

    /** Hands the push token to the SIP stack where push is used; "Auto" (-1) asks for 1. */
    public void setPushToken() {
        if (sipStack == null || !AppCore.getInstance().isFcmUsed()) return;
        int state = AppCore.getInstance().getIntSetting("enablepush", -1, false);
        boolean set = sipStack.setPushNotifications(state < 1 ? 1 : state, Engine.fcmToken, "", Engine.fcmGateway);
        // pushNotificationState becomes the engine's push state on success and -1 otherwise; the
        // registered event logs from it.
        AppCore.pushNotificationState = set ? Engine.pushState : -1;
    }

    /**
     * Starts or restarts the stack, but does nothing during a call. A restart is forced when
     * asked, when lastOopTime is under 7 s old, or when no registered stack exists. A forced run
     * calls init, shuts the old stack down, waits up to 2 s, starts a new one and then sends the
     * accounts through callRegisterEx. An unforced run with a registered stack only refreshes the
     * ready state.
     */
    public void startSipStackAndRegister(boolean force, String reason) {
        try {
            AppCore.getInstance().logEvent("EVENT, phoneservice StartSipStackAndRegister because " + reason + " (" + Engine.boolToString(force) + " / " + Engine.boolToString(isRegistered()) + " / " + Long.toString(SystemClock.elapsedRealtime() - lastOopTime) + ")", 5);

            // currentAccount is the SIP user name, or the user part of the server address; the
            // status notification and the chat report file names use it.
            currentAccount = SettingsCache.sipUsername;
            if (currentAccount.length() < 1) currentAccount = SettingsCache.serverAddressUser;


            if (sipStack != null && isInCall()) {
                AppCore.getInstance().logEvent("EVENT, phoneservice SipStack started c, skip StartSipStackAndRegister because in call", 5);
                return;
            }

            boolean oSforce = force;

            if (!oSforce && lastOopTime != 0 && SystemClock.elapsedRealtime() - lastOopTime < 7 * 1000) {
                force = true;
            }

            // From here on, force is true unless an unforced call found a registered stack.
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
                        // An engine whose credentials did not change is told so before the
                        // shutdown.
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
                            // Waits up to 2000 ms for the old engine.
                            if (stack.engine != null) stack.engine.waitFor(2000);
                        } catch (Throwable e) {
                            stack.logError(2, "SIPStack WaitFor");
                        }
                    } catch (Throwable e) { }
                    sipStackRunning = false;
                }
                lastPresenceTime = 0;
                connected = false;

                AppCore.getInstance().logEvent("EVENT, starting sipstack a", 5);
                sipStack = new WebPhoneApi(this.getApplicationContext(), instance);

                // -1 is used because no call line exists yet.
                setProfileHeaders( -1);

                AppCore.prepareSipStack();
                sipStack.start();
            } else {
                AppCore.getInstance().logEvent("EVENT, sipstack no need to (re)start", 5);
            }

            AppCore.getInstance().setBoolSetting("isfirstrun", false);

            if (AppCore.getInstance().isReady()) {
                AppCore.getInstance().applyReady();
            } else {
                AppCore.getInstance().reportNotReady("ret " + Integer.toString(AppCore.lastReturnCode));
            }

            sipStackRunning = true;
            // Clearing registrationInProgress allows the timer's presence refresh again.
            registrationInProgress = false;
            AppCore.getInstance().setPending(false);
            AppCore.getInstance().logEvent("EVENT, phoneservice SipStack started b, StartSipStackAndRegister exec", 5);

            if (sipStack != null && sipStack.engine != null) currentAudioCodec = sipStack.engine.getAudioCodec();

            if (force) {
                this.callRegisterEx();
            }
        }
        catch (Throwable e) {
            AppCore.getInstance().logError(3, "phoneservice SipStack start", e);
        }
    }

	// restarts the sip stack on low memory, at most once per growing interval
	public void handleTrimMemory(int level, String source) {
        try {
            // Needs low or critical memory, no calls and no pending call. The required gap since
            // the last restart is notifyInterval times 5 minutes, and notifyInterval grows by one
            // per restart, starting at 0, so the first restart needs no gap.
            if ((level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL)
                    && (lastActiveMillis == 0 || (Engine.nowMillis() - lastActiveMillis) > notifyInterval * (5 * 60 * 1000L))
                    && !hasCalls() && !Engine.isCallPending()) {
                lastActiveMillis = SystemClock.elapsedRealtime();
                notifyInterval++;
                AppCore.getInstance().log(2,"WARNING, Restarting SipStack because TRIM_MEMORY_RUNNING_LOW received from: "+source);
                restartSipStack();
            }
        } catch (Throwable e) {
            AppCore.getInstance().log(4, "phoneservice TrimMemory", e);
        }
	}

	public void onIdle() {
	    
	}

	/**
	 * Before a screen starts the service (Settings): while no service runs, the flags that an
	 * earlier run left behind are cleared; a running service keeps them.
	 */
	public static void initialize() {
		if (instance == null) resetFlags();
	}

	/**
	 * Clears the screen, call and mode flags that outlive a service instance; initialize calls it
	 * only when no service is running.
	 */
	public static void resetFlags() {
		videoEnabled=false;
		sipCallActive=false;
		callActivityVisible=false;
		callLogPopupVisible=false;
		contactDetailsVisible=false;
		callLogVisible=false;
		dndEnabled=false;
		autoAnswer=false;
		bluetoothOn=false;
		recordingOn=false;
		
		chatVisible=false;
		chatInboxVisible=false;
		chatActive=false;	

		sipStackRunning=false;

		dtmfPending=false; 		
		tabActivityVisible=false;
    	proximityActive=false;
    	hasPermissions=false;
    	debugMode=false;
    	
    	inSettings=false;

    	contactsObserved=false;

    	
    	wifiOnly=false;
    	accountsScreenOpen =false;

    	bluetoothConnected=false;
    	callInProgress=false;

    	accountSaveRequested=false;

    	callTransferVisible=false;
	}

	/**
	 * Decides from the recent activity marks whether the device counts as active within difference
	 * ms: 1 for active, -1 for idle, 0 for undecided. The first mark found recent decides. Both a
	 * cached and a fresh isInteractive contradicting a verdict turns it into 0, while an undecided
	 * result returns isInteractive's answer instead. getTimeoutValue calls it with 17000, and the
	 * timer treats -1 as idle.
	 */
	@SuppressLint("NewApi")
	public int evaluateWakeup(long difference) {		
		int result=-1;

		if (lastOnlineTime!=0 && (Engine.nowMillis() - lastOnlineTime)>=0 && (SystemClock.elapsedRealtime()-lastOnlineTime)<difference) {
			idleOopCount=1;
			result=1;
		}
		else if (lastIdleCheckTime!=0 && (Engine.nowMillis() - lastIdleCheckTime)>=0 && (SystemClock.elapsedRealtime()-lastIdleCheckTime)<difference) {
			idleOopCount=2;
			result=1;
		}
		else {
			// With both lastFlagTime and lastStateChangeTime set: an old flag with a recent state
			// change gives code 3 and -1, a recent flag with an old state change gives 1, and any
			// other combination gives 0.
			if (lastFlagTime!=0 && lastStateChangeTime!=0 && (Engine.nowMillis() - lastFlagTime)>=0 && (SystemClock.elapsedRealtime()-lastStateChangeTime)>=0) {
				if ((SystemClock.elapsedRealtime()-lastFlagTime)>difference && (SystemClock.elapsedRealtime()-lastStateChangeTime)<difference) {
					idleOopCount=3;
				} else if ((SystemClock.elapsedRealtime()-lastFlagTime)<difference && (SystemClock.elapsedRealtime()-lastStateChangeTime)>difference) {
					idleOopCount=4;
					result=1;
				} else {
					idleOopCount=5;
					result=0;
				}
			} else if (lastFlagTime!=0 && (Engine.nowMillis() - lastFlagTime)>=0) {
				// With only lastFlagTime set, a flag within difference gives 1; an older one
				// leaves -1.
				if ((SystemClock.elapsedRealtime()-lastFlagTime)<=difference) {
					idleOopCount=7;
					result=1;
				} else {
					idleOopCount=6;
				}
			}	else if (lastStateChangeTime!=0 && (Engine.nowMillis() - lastStateChangeTime)>=0) {
				// With only lastStateChangeTime set, a change at least difference ago gives 1; a
				// more recent one leaves -1.
				if ((SystemClock.elapsedRealtime()-lastStateChangeTime)>=difference) {
					idleOopCount=9;
					result=1;
				} else {
					idleOopCount=8;
				}
			} else {
				// No marks at all is undecided.
				result=0;
			}
		}
		
		// A positive or negative verdict is overridden to 0 when both isInteractive calls
		// disagree with it. interactiveOopCount then shows 11 or 12, and stays 0 otherwise.
		if (result>0) {
			interactiveOopCount=0;
			if (isInteractive(false)==0 && isInteractive(true)==0) {
				interactiveOopCount=11;
				result=0;
			}
		} else if (result<0) {
			interactiveOopCount=0;
			if (isInteractive(false)==1 && isInteractive(true)==1) {
				interactiveOopCount=12;
				result=0;
			}
		} else {
			// An undecided result is not returned as 0. isInteractive(false) is returned
			// directly instead.
			idleOopCount=10;
			return isInteractive(false);
		}
		
		return result;
	}

	public void startProgram(String message) {
        AppCore.startProgram();
	}

    /**
     * Asks the stack for its push state when push is used and no state has been read yet, or when
     * forced. A result of 23 means push is not working, and "isfcmworking" becomes "false" while
     * the stack is active; any other value stores "true". The first registration calls it
     * unforced, and onTimerCycle calls it forced 551 ticks later.
     */
    public void checkFcmIsWorking(boolean restoreOutboundFlag) {
    	try {
	        if (AppCore.getInstance().isFcmUsed() && (activeSessionId<0 || restoreOutboundFlag)) {
	            if (sipStack==null) {
	                AppCore.getInstance().log(2,"ERROR, CheckFcmIsWorking sipStack is NULL");
	                return;
	            }
	            activeSessionId=sipStack.getPushState(false);
	            if (activeSessionId==23) {
	                AppCore.getInstance().log(2,"EVENT, API_GetPushNotificationsEx fcm returned 23, it is NOT working so enable background service (forced="+Boolean.toString(restoreOutboundFlag)+")");
                    if (sipStack.isActive()) {
                        AppCore.getInstance().setSetting("isfcmworking", "false");
                        if (Engine.showPushWarnings && restoreOutboundFlag) {
                            AppCore.getInstance().log(2,"WARNING, API_GetPushNotificationsEx fcm returned 23, NOT working");
                        }
                    }
	            } else {
	                AppCore.getInstance().setSetting("isfcmworking", "true");
                    AppCore.getInstance().log(2,"EVENT, API_GetPushNotificationsEx returned: "+Integer.toString(activeSessionId)+", and it is working well (forced="+Boolean.toString(restoreOutboundFlag)+")");
	            }

	        }
    	} catch (Throwable e) {
            AppCore.getInstance().log(2,"phoneservice CheckFcmIsWorking", e);
    	}
	}

    /**
     * Splits each queued event text at ",NEOL \r\n" and feeds each part to processNotification. A
     * text with at most one separator is passed whole, because processNotification cuts at the
     * first separator itself.
     */
    public void onReceiveNotifications(ArrayList<String> notifyList) {
    	try {
    		notifyList.size();
    		for(int i=0; i<notifyList.size(); i++) {
    			String notify=notifyList.get(i);
    			if (notify==null) notify="";
    			notify=notify.trim();

		        if (notify.length()==0 || notify.indexOf(",NEOL \r\n")==notify.lastIndexOf(",NEOL \r\n") || notify.indexOf(",NEOL \r\n")==notify.lastIndexOf(",NEOL \r\n")) {
		        	processNotification(notify);
		        } else {
		        	String[] multi=notify.split(",NEOL \r\n");
		        	if (multi!=null) {
		        		for(int j=0; j<multi.length; j++) {
		        			// Empty parts from the split are passed on too; processNotification
		        			// returns at once for them.
		        			if (multi[j]!=null) processNotification(multi[j]);
		        		}
		        	}
		        }
    		}
    		
	    } catch (Throwable e) {
	        AppCore.getInstance().log(2, "phoneservice on ReceiveNotifications", e);   		
	    }
    }

    // rewrites the number prefix with the "from,to;from,to" rules of the parameter string
    public String applyParameterRules (String phonenumber) {
    	try {    		
    		// getParameter supplies the rules as "from,to;from,to".
    		String parameter = getParameter();

    		if (parameter==null || parameter.length()<1) return phonenumber;
    		
    		String result=phonenumber;
    		String from="";
    		String to="";
    		String rule,rest;

            rest=parameter;
            // Rules apply in order to the running result, so a later rule sees the earlier
            // rewrites. Example: rules "9,0;01,1" turn "912" into "012" and then into "12".
            while (rest.length()>0) {
                int ix=rest.indexOf(";");
                if (ix>0) {
                    rule=rest.substring(0,ix).trim();
                    rest=rest.substring(ix+1);
                } else {
                    rule=rest;
                    rest="";
                }
                // A rule needs exactly one comma; others are skipped. An empty "from" matches
                // every number, so its "to" is prepended.
                if (rule!=null && rule.length()>=1 &&  rule.indexOf(",")>=0 && rule.indexOf(",")==rule.lastIndexOf(",")) {
                    from=rule.substring(0,rule.indexOf(",")).trim();
                    to=rule.substring(rule.indexOf(",")+1).trim();
                    if (from != null && to != null && result.indexOf(from) == 0) {
                        result = to + result.substring(from.length());
                    }
                }
            }
	
    		if (result!=null) return result;
    		
    	} catch (Throwable e) {
    		AppCore.getInstance().log(3,"phoneservice GetParameter",e);
    	}
    	
    	return phonenumber;		
    }	

    /**
     * Routes an incoming text. "[PRESENCE,account,status,..." updates presence. Other messages are
     * dropped for blocked senders or when textMessaging is 0 or 1; image transfers go to the
     * worker thread, and plain text goes to handleChatReceived. processNotification calls this for
     * CHAT events.
     */
    public void onChatReceived(String fromAddress, String message) {
        try {
            int ix=message.indexOf("[PRESENCE,");
            if (ix>=0) {
                // 10 is the length of "[PRESENCE,"; for example, "[PRESENCE,100,online,x" gives
                // account "100" and presence "online".
                message=message.substring(ix+10);
                ix=message.indexOf(",");
                if (ix>0) {
                    String account = message.substring(0, ix).trim();
                    String presence=message.substring(ix+1).trim();
                    ix=presence.indexOf(",");
                    if (ix>0) presence=presence.substring(0,ix);
                    presence = presence.trim();

                    AppCore.getInstance().updatePresence(account,presence);
                }

            } else {
                // Any arriving message ends the waiting-message timeout that onTimerCycle checks.
                waitingMessageSince = 0;

                String name = Call.getContactNameFromNumber(fromAddress);

                if (name != null && name.length() > 0 && AppCore.getInstance().isBlocked(name)) {
                    AppCore.getInstance().log(4, "EVENT, chat message dropped because blocked contact: " + fromAddress);
                    return;
                }

                if (SettingsCache.textMessaging == 0 || SettingsCache.textMessaging == 1) {
                    AppCore.getInstance().log(4, "ERROR, OnChatReceived message dropped because chat is disabled by user(textmessaging = " + Integer.toString(SettingsCache.textMessaging) + ")");
                } else {
                    if (Chat.isImageTransfer(message)) {
                        // The worker thread picks up these static fields.
                        WorkerThread.chatImageSender = fromAddress;
                        WorkerThread.chatImageMessage = message;
                        WorkerThread.chatImagePending = true;
                    } else {
                        handleChatReceived(fromAddress, message);
                    }
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().log(3,"phoneservice OnChatReceived",e);
        }
    }

	/**
	 * Beeps, removes a "GROUP:source:" prefix, then shows the text in the open Chat screen when it
	 * comes from that screen's peer. Otherwise it posts a chat notification and saves the message
	 * as missed.
	 */
	public void handleChatReceived(String fromAddress, String message) {
        try {
            // A 150 ms beep on the notification stream; the generator is released after the beep.
            final ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneGen.release();
                }
            }, 300);

            try {
                // For example, "GROUP:room:hello" becomes "hello".
                int ix=message.indexOf("GROUP:");
                if (ix>=0) {
                    ix=ix+6;
                    message=message.substring(ix).trim();
                    ix=message.indexOf(":");
                    if (ix>0) {
                        String source=message.substring(0,ix).trim();
                        message=message.substring(ix+1).trim();
                    }
                }
            } catch (Throwable e) {
                AppCore.getInstance().log(3,"phoneservice HandleChatReceived inner",e);
            }

            String dest="";
            if (chatActive) {
                if (Chat.instance!=null) {
                    try {
                        if (Chat.instance.toNumberInput != null)
                            dest = Chat.instance.toNumberInput.getText().toString().trim();
                    } catch (Throwable e) {
                        AppCore.getInstance().log(3, "phoneservice OnChatReceived inner", e);
                    }
                    if (dest==null) dest="";
                    // The message belongs to the open chat when the sender equals Chat.destination
                    // or the number typed in the chat's field.
                    if ( Chat.destination.equals(fromAddress) ||  dest.equals(fromAddress)){
                        Chat.instance.showIncomingChat(message);
                    } else {
                        putChatNotifications("chat", fromAddress, message);
                        String name = Call.getContactNameFromNumber(fromAddress, true);
                        Chat.saveMissedIncomingChat("chat", fromAddress, name, message, "");
                    }
                }
            }
            else {
                putChatNotifications("chat", fromAddress, message);
                String name = Call.getContactNameFromNumber(fromAddress, true);
                Chat.saveMissedIncomingChat("chat", fromAddress, name, message, "");
            }

            // Outside a call session the log is flushed.
            if (!callSessionActive) {
                AppCore.getInstance().flushLog();
            }


        } catch (Throwable e) {
            AppCore.getInstance().log(3,"phoneservice HandleChatReceived",e);
        }
    }

    /**
     * Parses the newest call-log row's "mm:ss" duration into seconds: "02:05" gives 125, "61:40"
     * gives 3700. Returns 0 without a row or a usable text, and -1 on an error.
     */
    public static long getLastCallDuration() {
        try {
	    	if (callLog==null || callLog.size()<1) return 0;

	    	String duration_str = callLog.get(0).get(4);

	    	if (duration_str==null || duration_str.length()<3 || !(duration_str.indexOf(":")>=1)) return 0;
	    	
	    	String mins = duration_str.substring(0,duration_str.indexOf(":"));
	    	String secs = duration_str.substring(duration_str.indexOf(":")+1);
	    	
	    	long duration=0;
	    	duration = AppCore.parseLong(mins, 0);
	    	if (duration>0) duration*=60;
	    	duration += AppCore.parseLong(secs, 0);
	    			    	
	    	return duration;
	    	
		} catch (Throwable e) {
			AppCore.getInstance().log(3,"phoneservice GetLastCallDuration",e);
		}
		return -1;
	}

    /**
     * Translates text through the engine for the ten listed languages; any other language returns
     * the text unchanged. A final "." is removed before translation and not added back.
     */
    public static String translateText(String text) {
    	try {
    		if (text==null || text.length()<1) return text;
    		
    		int lang=0;
            switch (SettingsCache.language) {
                case "de":
                    lang = 4;
                    break;
                case "es":
                    lang = 6;
                    break;
                case "it":
                    lang = 5;
                    break;
                case "hu":
                    lang = 2;
                    break;
                case "ro":
                    lang = 3;
                    break;
                case "ru":
                    lang = 1;
                    break;
                case "jp":
                    lang = 9;
                    break;
                case "pt":
                    lang = 8;
                    break;
                case "tr":
                    lang = 7;
                    break;
                case "fr":
                    lang = 10;
                    break;
            }
            if (lang<1) return text;

            if (text.lastIndexOf(".")==text.length()-1) return getEngine().translate(text.substring(0,text.length()-1), lang);
            else return getEngine().translate(text, lang);


    	} catch (Throwable e) {
			AppCore.getInstance().log(4,"phoneservice TranslateGUI",e);
		}
    	
    	return text;
    }    

	public String getAppName() {
		String appName="";
		
		try {
			PackageManager packageManager = getApplicationContext( ).getPackageManager(); 
			ApplicationInfo applicationInformation = packageManager.getApplicationInfo(this.getPackageName( ), 0); 
			String label = (String) (applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : "");
			if (label!=null) appName=label;
		}
		catch (Throwable e ) {
			AppCore.getInstance().log(5,"EVENT, phoneservice GetAppName",e);
		}

		return appName;
	}

	/**
	 * Returns the running stack's session engine, or the shared Engine instance when there is no
	 * service or no stack, so callers always get an engine.
	 */
	public static Engine getEngine() {
		if ((instance!=null) && (instance.sipStack!=null)) {		
			return instance.sipStack.getSession();
		}
		else return Engine.getInstance(); 
	}	

    /**
     * Places a call through the stack. When the stack is missing or inactive, it is replaced and
     * the call is made 500 ms later on a handler, giving the new stack time to start; otherwise
     * the call is made at once. onTimerCycle's push-call timeout uses it.
     */
    public void initiateApiCall(final int account, final String destination, final int videoCall) {
        try {

            if (sipStack == null || !sipStack.isActive()) {
                AppCore.getInstance().log(5,"EVENT, InitiateApiCall restart SipStack");

                if (sipStack != null) {
                    AppCore.getInstance().log(5,"EVENT, stopping sipstack f");
                    sipStack.shutdown(false);
                }
                sipStack = null;
                sipStackRunning = false;


                AppCore.getInstance().log(5,"EVENT, starting sipstack e");
                lastPresenceTime = 0;
                connected=false;
                sipStack = new WebPhoneApi(getApplicationContext(), instance);

                sipStack.start();
                sipStackRunning = true;

                AppCore.getInstance().refreshStatus(false);

                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppCore.getInstance().log(5,"EVENT, InitiateApiCall after SipStack restart");
                            setProfileHeaders(account);
                            sipStack.makeCall(account, destination, videoCall);
                        } catch (Throwable e) {
                            AppCore.getInstance().log(2,"InitiateApiCallRun",e);
                        }
                    }
                }, 500);

            } else {
                setProfileHeaders(account);
                sipStack.makeCall(account, destination, videoCall);
            }

        } catch (Throwable e) {
            AppCore.getInstance().log(4,"phoneservice InitiateApiCall",e);
        }

    }

    /**
     * Parses one engine event line, shaped "TYPE,line,state,fields...", possibly prefixed by
     * "WPNOTIFICATION," or "[...]". Several independent sections first look for their own markers
     * (SERVERCONTACTS, BLF, ANSWER, chat reports, NEWUSER, PRESENCE). Then the type, line and
     * state are cut off, and CDR, STATUS and CHAT events update calls, the call log and the
     * screens. Finally the state becomes a pending status label that onTimerCycle shows.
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

                // statusText, an instance field, carries the text between the sections, which cut
                // it down step by step.
                statusText = text.trim();

                // While loading, a "Connecting..." status is logged when registration is on and
                // the engine is not registered.
                if (statusText.indexOf("Loading application") >= 0
                        && !AppCore.getInstance().getSetting("register").equals("0")
                        && !getEngine().isRegistered()) {
                    AppCore.getInstance().log(1, "STATUS,-1,Connecting...");
                }

                if (statusText.indexOf("SERVERCONTACTS") >= 0) {
                    // Any text containing "error" ends processing of this event.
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
                    contactsDirty=true;
                }

            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice ProcessNotifications BLF", e);
            }

            int level=0;

            try {
                // ANSWER counts only when it appears within the first 30 characters.
                if (statusText.indexOf("ANSWER") >= 0 && statusText.indexOf("ANSWER") < 30) {

                    AppCore.getInstance().log(4, "EVENT, answer received: " + statusText);

                    level=1;

                    notificationType = "ANSWER";

                    // Example: "ANSWER,1,RESULT:ok,REQUEST:get,EOFANSWER" queues the answer "ok"
                    // paired with the request "get".
                    int i = statusText.indexOf("ANSWER,");
                    if (i > 0) statusText = statusText.substring(i + 7).trim();

                    level=2;
                    i = statusText.indexOf("RESULT:");
                    if (i > 0) statusText = statusText.substring(i + 7).trim();

                    i = statusText.indexOf("REQUEST:");
                    level=3;
                    if (i > 0) {
                        String reqpart = statusText.substring(i + 8).trim();
                        level=4;

                        statusText = statusText.substring(0, i).trim();
                        level=5;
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
                            if (AppCore.pendingAnswers == null) AppCore.pendingAnswers = "";
                            if (AppCore.pendingRequests == null) AppCore.pendingRequests = "";

                            // Each event adds one entry to both strings, so answers and requests
                            // stay paired by position.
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
                // Fields: 1 numeric, 2 the sender, 3 the state; state 1 shows "<sender>
                // composing..." in the open chat.
                int tocon = cc[1] != null && AppCore.isNumeric(cc[1].trim()) ? AppCore.toInt(cc[1].trim(), 0) : 0;

                if (cc[2] != null) fromcon = cc[2].trim();

                int status = cc[3] != null && AppCore.isNumeric(cc[3].trim()) ? AppCore.toInt(cc[3].trim(), tocon) : 0;

                if (status == 1 && chatActive && Chat.instance != null) {
                    String name = fromcon + " " + getResources().getString(sip.phone.app.R.string.composing) + "...";
                    AppCore.getInstance().log(3, "EVENT, " + name);
                    Chat.instance.displayStatus(name, "EVENT");
                }

                level=56;
            }

            if (statusText.indexOf("CHATREPORT") >= 0) {
                String cc[] = statusText.split(",");

                // Fields: 2 the peer, 3 the new delivery state, 6 the message id. The newest
                // message whose unescaped id starts with that id (ignoring case) gets the state at
                // index 4, either in the open chat or in the peer's stored file
                // "chata___<account>___<peer>.txt".
                if (cc != null && cc.length > 6) {
                    String fromcon = cc[2];
                    String oper = cc[3];
                    String chatid = cc[6];
                    String filename = "chata___" + currentAccount + "___" + fromcon.trim() + ".txt";

                    if (fromcon.length() > 0 && oper != null && oper.length() > 0 && chatid != null && chatid.length() > 0) {
                        chatid = chatid.toLowerCase();

                        if (chatActive && Chat.destination != null && Chat.destination.equalsIgnoreCase(fromcon) && Chat.messages != null && Chat.messages.size() > 0) {
                            for (int x = Chat.messages.size() - 1; x >= 0; --x) {
                                String hid = Chat.messages.get(x).get(2);
                                if (hid != null && hid.length() >= 1 && AppCore.getInstance().unescape(hid).toLowerCase().indexOf(chatid) == 0) {
                                    Chat.messages.get(x).set(4, oper);

                                    if (chatActive && Chat.instance != null && Chat.destination != null && Chat.destination.equalsIgnoreCase(fromcon)) Chat.instance.refreshList();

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

                                        if (chatActive && Chat.instance != null && Chat.destination != null && Chat.destination.equalsIgnoreCase(fromcon)) {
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
                // After the version number come the extension, label and call-me label; they are
                // stored for onTimerCycle, which passes them to presenceRequest on a later tick
                // while TabAct is visible.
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

                    channelPrefix = exten;
                    channelTitle = label;
                    channelDescription = callmelabel;
                    newUserReceived = true;
                }

            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice ProcessNotifications presence NEWUSER ("+Integer.toString(level)+") ", e);
            }

            try {
                // After the type come the number and then a status in the third field or, when
                // that is empty, in the second; the lowercased status goes to AppCore, and a
                // change marks contacts for redraw.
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

                    if (changed) {
                        contactsDirty=true;
                    }

                    level=71;
                }

            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice ProcessNotifications presence ("+Integer.toString(level)+") ", e);
            }

            try {
                notificationType = "";
                callState = "";

                level=81;

                // Trace: "STATUS,1,Ringing,100,2,..." gives the type "STATUS"; then the line "1"
                // is dropped and the state "Ringing" is cut off, leaving "100,2,..." in
                // statusText.
                if (statusText.charAt(0) == '[') {
                    int i = statusText.indexOf("]");
                    if (i > 0) statusText = statusText.substring(i + 1, statusText.length()).trim();
                }

                level=82;

                // A text without a comma is an EVENT.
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

                // Types not in this list end processing here.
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

                // GROUP field 3 holds the conference peers, which the open call screen shows in
                // place of a single party.
                if (notificationType.equals("GROUP") && statusText.toLowerCase().indexOf("error") < 0) {
                    try {
                        String[] cparts = statusText.split(",");

                        if (cparts != null && cparts.length > 2) {
                            String peers = cparts[2];
                            if (peers != null && peers.length() > 0 && callActivityVisible && Call.instance != null) {
                                AppCore.getInstance().log(2, "EVENT, Group conference update peers to: " + peers);

                                if (Call.instance.otherPartyNumber != null) {
                                    Call.instance.otherPartyNumber.setText(peers);
                                }
                                if (Call.instance.otherPartyName != null) {
                                    Call.instance.otherPartyName.setText(peers);
                                }
                                if (Call.instance.contactNameView != null) {
                                    Call.instance.contactNameView.setText("");
                                    Call.instance.contactNameView.setVisibility(View.GONE);
                                }
                                if (Call.instance.accountText != null) {
                                    Call.instance.accountText.setText("");
                                    Call.instance.accountText.setVisibility(View.GONE);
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

                if (notificationType.equals("VREC")) {
                    // VREC field 4 is the recording file, stored in the newest call-log row.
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
                            WorkerThread.requestFullLog = true;
                        }
                    }
                }

                if (notificationType.equals("CREDIT")) {
                    level=88;
                    creditRequested = true;
                    String m = statusText;
                    // For provider id 59, "12.50 x Currency=USD" is shown as "12.50 USD".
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
                    // space-and-parentheses wrapping of the rating text below.
                    callStatusText = " "+m;
                } else if (notificationType.equals("RATING")) {
                    Call.callStatusText = " (" + statusText.trim() + ")";
                } else if (notificationType.equals("REGISTER")) {
                } else {
                    notificationType.equals("MWI");
                }

                level=89;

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

                // A state like "Ringing (x)" becomes "Ringing".
                i = callState.indexOf("(");
                if (i > 0) {
                    level=93;
                    callState = callState.substring(0, i).trim();
                }

                level=94;

                // Events without a state or without further fields end here.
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
                if (notificationType.equals("CDR")) {
                    level=110;

                    AppCore.getInstance().log(5, "EVENT, phoneservice CDR received: " + text);
                    if (text.indexOf(",") > 0) {

                        level=112;

                        // CDR fields come from the full text: 1 the line, 2 the remote URI, 7 the
                        // duration in ms, 9 a message logged as status, 10 a key for repeat
                        // detection.
                        String[] cparts = text.split(",");

                        level=113;

                        String cdrKey = "";
                        if (cparts.length > 10) cdrKey = cparts[10];
                        if (cdrKey == null) cdrKey = "";

                        AppCore.getInstance().log(1, "EVENT, " + cparts[9]);

                        String remoteuri = cparts[2].trim();
                        if (remoteuri == null) remoteuri = "";
                        // shouldStripDomain removes "@domain" when the own user name has no "@".
                        if (shouldStripDomain() && remoteuri.indexOf("@") > 0) {
                            remoteuri = remoteuri.substring(0, remoteuri.indexOf("@"));
                        }

                        level=114;

                        // The same key within 3 s is dropped as a repeat.
                        if (lastCdrTime != 0 && (Engine.nowMillis() - lastCdrTime) < 3000 && lastCdrKey.length() > 0 && cdrKey.length() > 0 && cdrKey.equalsIgnoreCase(lastCdrKey)) {
                            AppCore.getInstance().log(4, "EVENT, skip CDR, because it's same as the last one: " + cdrKey);
                            return;
                        }

                        lastCdrTime = Engine.nowMillis();

                        String row = cparts[7];
                        lastCdrKey = cdrKey;

                        // Milliseconds round to seconds: 1499 gives 1 and 499 gives 0.
                        long callSeconds = (AppCore.toInt(cparts[7], 0) + 500) / 1000;

                        if (incomingCallActive) {
                            if (callActivityVisible && Call.instance != null && sipStack != null) {
                                String info = sipStack.getSession().getCallInfo("-1");
                                if (info != null && info.length() > 0) Call.instance.DisplayStatus(info, "EVENT");
                            }
                        }

                        int lineId = AppCore.toInt(cparts[1], -1);

                        // incomingCallPending marks the call as incoming; an unanswered one under
                        // a second is logged as missed ("2").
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

                        // Calls over 45 s count as successful in the settings.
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

                // Video markers are looked for anywhere in the raw text.
                if (text.indexOf("VIDEO_REMOTE") >= 0) {
                    if (Call.instance != null) {
                        level=150;
                        Call.instance.startVideo();
                    }
                }

                if (text.indexOf("VIDEO_CLOSE") >= 0 || text.indexOf("VIDEO,STOP") >= 0) {
                    if (Call.instance != null) {
                        level=151;
                        Call.instance.stopVideo();
                    }
                }

                if (notificationType.equals("STATUS")) {

                    // CallConnect stamps the connect time at index 3 of the line's
                    // callDetailsCache entry and refreshes the line buttons.
                    if (callState.equals("CallConnect"))
                    {
                        callConnected = true;
                        connected = true;

                        String[] parts = statusText.split(",");

                        int lineid = -1;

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
                            if (callDetailsCache != null && callDetailsCache.get(lineid) != null && callDetailsCache.get(lineid).size() > 5) {
                                callDetailsCache.get(lineid).set(3, Long.toString(AppCore.now()));
                            }

                            if (Call.instance != null) Call.instance.updateLineButtons(lineid, false);
                        }

                        AppCore.getInstance().onLineStateChanged();
                    }

                    // CallDisconnect stamps index 4, restores the in-call layout if the incoming
                    // one was showing, hides the call functions when no call remains, and reposts
                    // the foreground notification.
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

                        if (activeTicks > 0) activeTicks--;

                        AppCore.getInstance().onLineStateChanged();


                        callConnected = false;
                        connected = false;

                        if (callActivityVisible && Call.instance != null && Call.instance.hangupLayout != null && Call.instance.incomingLayout != null && Call.instance.callfunctionsLayout != null
                                && Call.instance.incomingLayout.getVisibility() == View.VISIBLE) {
                            Call.instance.hangupLayout.setVisibility(View.VISIBLE);
                            Call.instance.incomingLayout.setVisibility(View.GONE);
                            Call.instance.callfunctionsLayout.setVisibility(View.VISIBLE);
                        }

                        if (lineid < 1) {
                            AppCore.getInstance().log(2, "ERROR, ProcessNotifications, CallDisconnect: invalid line");
                        } else {
                            if (callDetailsCache != null && callDetailsCache.get(lineid) != null && callDetailsCache.get(lineid).size() > 5) {
                                callDetailsCache.get(lineid).set(4, Long.toString(AppCore.now()));
                            }

                            if (Call.instance != null) Call.instance.updateLineButtons(lineid, false);
                        }

                        if (callActivityVisible && Call.instance != null && Call.instance.getNrOfActiveCalls() < 1
                                && Call.instance.callfunctionsLayout != null && Call.instance.callfunctionsLayout.getVisibility() == View.VISIBLE) {
                            Call.instance.callfunctionsLayout.setVisibility(View.INVISIBLE);
                        }

                        startForegroundNotification();
                    }

                    // "Call Finished" ends the session, shows the close button on the call screen
                    // and reposts the status notification, unless that is suppressed or a
                    // missed-call notification is up.
                    if (callState.equals("Call Finished"))
                    {
                        level=152;

                        callFinishedFlag=true;
                        this.callFinishedTime=Engine.nowMillis();

                        AppCore.getInstance().log(2, "EVENT, Phoneservice on call finished, closeCallAtivity set to TRUE");

                        level=153;

                        if (Call.instance != null && Call.instance.hangupButton!=null) {
                            Call.instance.hangupButton.setImageResource(sip.phone.app.R.drawable.btn_close_txt);
                            Call.instance.onCallerHangup();
                        }

                        // hangupPressedCount is raised to at least 1 and never lowered here.
                        if (Call.hangupPressedCount < 1) Call.hangupPressedCount = 1;


                        try {
                            if (Call.instance != null && Call.instance.sensorManager!=null) Call.instance.sensorManager.unregisterListener(Call.instance);
                            Call.instance.sensorManager=null;
                        }catch (final Throwable e) {  }

                        level=154;

                        callSessionActive = false;
                        callInProgress = false;

                        if (!suppressAccountRefresh && !callNotificationActive) putPhoneNotifications(currentAccount);
                        lastCallInfo = "";
                        creditCallCounter = 11950;
                        callerId = "";
                        callHandled = false;

                        level=155;
                    }

                    // "Finished" means the last line ended. The screen of an unanswered incoming
                    // call closes at once; others close after closecall_timeout through
                    // closeCallPending.
                    if (callState.equals("Finished"))
                    {
                        if (this.incomingRinging && !callAnswered) {
                            level=160;
                            if (Call.instance != null)
                                Call.instance.finish();
                        }


                        callSessionActive = false;
                        callInProgress = false;
                        // the last line has ended: the call screen closes after its timeout
                        closeCallPending = true;
                        closeCallStart = Engine.nowMillis();

                        this.incomingRinging = false;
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



                    // For Ringing and CallSetup, the fields after the state hold: index 0 the
                    // peer, 2 the direction ("2" for incoming), 3 the name, 4 the call id, 11 a
                    // video flag.
                    if (callState.equals("Ringing") || callState.equals("CallSetup"))
                    {

                        // info is the raw text without spaces; an incoming event whose info equals
                        // callerId is not handled again.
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

                        String callId = parts.length > 4 ? parts[4] : "";


                        // A repeated event with the same call id is only logged, and Ringing is
                        // shown again on the call screen.
                        if (this.lastRingingId != null && this.lastRingingId.length() > 0 && this.lastRingingId.equals(callId)) {
                            AppCore.getInstance().log(2, "EVENT, " + callState + " already handled for: " + callId);
                            if (callState.equals("Ringing") && Call.instance != null) {
                                Call.instance.DisplayStatus("Ringing", "STATUS");
                            }
                            return;
                        }

                        this.lastRingingId = callId;

                        this.activeTicks++;

                        callStartTime = Engine.nowMillis();

                        if (parts[0] == null)
                            parts[0] = "";

                        level=163;

                        remoteNumber = parts[0].trim();

                        AppCore.getInstance().setCurrentPeer(remoteNumber);

                        // The line's details start with connect and disconnect times of "-1";
                        // CallConnect and CallDisconnect fill them, and addToCallLog reads the
                        // name.
                        if (lineid>0 && remoteNumber != null && remoteNumber.length() > 0) {
                            String name = parts.length > 3 ? parts[3] : "";
                            if (name == null) name = "";
                            name = name.trim();

                            if (name.length() < 1 || name.equals(remoteNumber)) name = Call.getContactNameFromNumber(remoteNumber, true);

                            if (callDetailsCache == null) callDetailsCache = new HashMap<Integer, List<String>>();
                            List<String> list = new ArrayList<String>();
                            list.add(0, remoteNumber);
                            list.add(1, parts[2]);
                            list.add(2, Long.toString(AppCore.now()));
                            list.add(3, "-1");
                            list.add(4, "-1");
                            list.add(5, "");
                            list.add(6, callId);
                            list.add(7, "true");
                            list.add(8, "true");
                            list.add(9, name);
                            callDetailsCache.put(lineid, list);

                            if (Call.instance != null) Call.instance.updateLineButtons(lineid, false);
                        }

                        callSessionActive = true;
                        callInProgress = false;
                        callEverConnected = false;

                        if (Engine.providerId == 59) AppCore.getInstance().log(2, "EVENT, nativecall received is enabled: "+Boolean.toString(Engine.nativeCallReceiverEnabled));

                        String direction = parts[2];

                        level=164;

                        callDirection = "outgoing";

                        // Incoming calls pass these steps in order: WebRTC, notification requests,
                        // blocked caller, rewrite rules, disabled incoming calls, the divert
                        // setting, video recall, and then the call screen.
                        if (direction != null && direction.equals("2") && !info.equals(callerId)) {

                            callDirection = "incomming";

                            if (callSessionActive && Call.instance != null && Call.instance.incomingLayout != null && Call.instance.incomingLayout.getVisibility() == View.GONE && Call.instance.hangupLayout != null && Call.instance.callfunctionsLayout != null) {
                                Call.instance.hangupLayout.setVisibility(View.GONE);
                                Call.instance.incomingLayout.setVisibility(View.VISIBLE);
                                Call.instance.callfunctionsLayout.setVisibility(View.GONE);
                            }

                            if (sipStack == null) {
                                if (AppCore.getInstance().stackStopTime == 0 || (Engine.nowMillis() - AppCore.getInstance().stackStopTime) >= (3 * 60 * 60 * 1000) || (Engine.nowMillis() - AppCore.getInstance().stackStopTime) < 0)
                                    AppCore.getInstance().log(2, "ERROR,phoneservice process incoming call, SipStack is NULL, probably not started");
                            }

                            if (webRtcRunning) {
                                AppCore.getInstance().log(4,
                                        "call ignored because WebRTC webphone is running and handling calls: " + remoteNumber);
                                sipStack.ignoreCall(-1);
                                return;
                            }

                            lastIgnoreTime=0;

                            // A button pressed on the notification before this event is applied
                            // now; all three requests are cleared below either way.
                            if (acceptRequested) {
                                AppCore.getInstance().log(4, "call accepted because user clicked on notification: " + remoteNumber);

                                callAnswered = true;
                                sipStack.acceptCall(-1);
                                if (Call.instance != null) Call.instance.acceptCall();
                            } else if (rejectRequested) {
                                AppCore.getInstance().log(4, "call rejected because user clicked on notification: " + remoteNumber);

                                callAnswered = true;
                                sipStack.rejectCall(-1);

                                if (TabAct.instance != null) TabAct.instance.finish();
                                if (Call.instance != null) {
                                    AppCore.getInstance().log(3, "EVENT, call finishing activity due to reject from notification");
                                    Call.instance.finish();
                                }
                            } else if (ignoreRequested) {
                                AppCore.getInstance().log(4, "call ignored because user clicked on notification: " + remoteNumber);

                                callAnswered = true;
                                sipStack.ignoreCall(-1);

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

                            String peername = AppCore.normalizeNumber(remoteNumber);

                            // A blocked caller is hung up.
                            if (peername != null && peername.length() > 0 && AppCore.getInstance().isBlocked(Call.getContactNameFromNumber(peername))) {
                                incomingCallActive=false;

                                level=169;

                                sipStack.hangup(-1,"Blocked caller");

                                AppCore.getInstance().log(4, "call dropped because blocked contact: " + remoteNumber);
                                return;
                            }

                            // The incoming rewrite rules: a Reject or Ignore rule ends here, the others
                            // rewrite the number the call screen and notification show.
                            String[] rewritten = AppCore.getInstance().applyRewriteRules(remoteNumber, true);
                            if (rewritten[1].equals("9") || rewritten[1].equals("6")) {
                                incomingCallActive=false;
                                if (rewritten[1].equals("9")) sipStack.rejectCall(-1);
                                else sipStack.ignoreCall(-1);
                                AppCore.getInstance().log(4, "call refused by rewrite rule (" + rewritten[1] + "): " + remoteNumber);
                                return;
                            }
                            remoteNumber = rewritten[0];

                            level=170;

                            if (AppCore.getInstance().getIntSetting("callreceiver", 1) == 0) {
                                incomingCallActive=false;

                                level=171;

                                sipStack.hangup(-1,"Incoming calls disabled");

                                AppCore.getInstance().log(4, "call dropped because incoming calls are disabled: " + remoteNumber);
                                return;
                            }

                            // The call divert setting: Forward (2) sends the call on to the
                            // callforwardonbusy number (302), Transfer (5) answers it and transfers it
                            // there (REFER), Ignore (3) and Reject (4) end here as a rewrite rule's do,
                            // and Answer (1) answers it before the call screen starts.
                            int divert = AppCore.getInstance().getIntSetting("autoanswer_forward", 0);
                            String forwardTo = AppCore.getInstance().getSetting("callforwardonbusy").trim();
                            // Each divert option counts as handled only when the stack calls it
                            // makes return true; otherwise the call continues as a normal incoming
                            // call.
                            if (divert == 2 && forwardTo.length() > 0 && sipStack.engine != null && sipStack.engine.forwardCall(-1, forwardTo)
                                    || divert == 5 && forwardTo.length() > 0 && sipStack.acceptCall(-1) && sipStack.transfer(-1, forwardTo)
                                    || divert == 3 && sipStack.ignoreCall(-1) || divert == 4 && sipStack.rejectCall(-1)) {
                                incomingCallActive=false;
                                AppCore.getInstance().log(4, "call diverted (" + divert + ") to " + forwardTo + " by the call divert setting: " + remoteNumber);
                                return;
                            }
                            if (divert == 1) {
                                callAnswered = true;
                                sipStack.acceptCall(-1);
                            }

                            level=172;

                            AppCore.getInstance().log(4, "EVENT, phoneservice ProcessNotifications received incoming call, starting Call activity");

                            // When "callbackonincomingvideo" is not 0 and video is enabled, an
                            // incoming video call (stack ready, or index 11 is "1") is hung up
                            // with "X-Autorecall: yes" and called back as video from TabAct; the
                            // call screen closes 700 ms later.
                            if (AppCore.getInstance().getIntSetting("callbackonincomingvideo", -1) != 0) {
                                level=173;
                                boolean dsa = AppCore.getInstance().isVideoEnabled();

                                if (dsa) {
                                    level=174;

                                    if (sipStack == null) {
                                        if (AppCore.getInstance().stackStopTime == 0 || (Engine.nowMillis() - AppCore.getInstance().stackStopTime) >= (3 * 60 * 60 * 1000) || (Engine.nowMillis() - AppCore.getInstance().stackStopTime) < 0)
                                            AppCore.getInstance().log(2, "WARNING,sipstack is null on incoming video call");
                                    } else {
                                        boolean isVideo = sipStack.isReady();

                                        AppCore.getInstance().log(2, "EVENT, Incoming call, isvideocall: " + Boolean.toString(isVideo));

                                        String[] prts = statusText.split(",");
                                        if (isVideo || (prts != null && prts.length > 11 && prts[11] != null && prts[11].equals("1"))) {
                                            AppCore.getInstance().log(2, "EVENT, Incoming call, recall with video");

                                            level=175;
                                            sipStack.setSipHeader(-1, "X-Autorecall: yes");

                                            level=176;
                                            sipStack.hangup(-1, "recall with video");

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


                            // While the call screen already shows more than one call, it is not
                            // launched again.
                            if (callActivityVisible && callDetailsCache != null && Call.instance != null && Call.instance.getNrOfActiveCalls() > 1) {
                                AppCore.getInstance().log(5, "EVENT, call activity already started " + remoteNumber);
                            } else {

                                // screenLocked: 1 below Android Q; 2 within 10 s of an unlock; 3
                                // when interactive with the keyguard shown and the device locked;
                                // 0 when not interactive with the keyguard state unknown and the
                                // device unlocked; -1 otherwise.
                                int screenLocked;

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    screenLocked = 1;
                                } else if (Engine.lastUnlockTime != 0 && (Engine.nowMillis() - Engine.lastUnlockTime) < 10000 && (Engine.nowMillis() - Engine.lastUnlockTime) >= 0) {
                                    screenLocked = 2;
                                } else if (isInteractive(false) == 1 && getKeyguardState() == 1 && getLockState() == 1) {
                                    screenLocked = 3;
                                } else if (isInteractive(false) != 1 && getKeyguardState() == -1 && getLockState() == 0) {
                                    screenLocked = 0;
                                } else {
                                    screenLocked = -1;
                                }


                                // A 0 posts the full-screen notification unless a launch happened
                                // in the last 10 s; every other case starts the Call activity
                                // directly.
                                if (screenLocked == 0 && (lastLaunchTime == 0 || (Engine.nowMillis() - lastLaunchTime) > 10000 || (Engine.nowMillis() - lastLaunchTime) < 0)) {
                                    AppCore.getInstance().log(5, "EVENT, launch call activity notification " + remoteNumber + " " + Engine.boolToString(callActivityVisible) + " " + Engine.intToString(screenLocked) + " " + Engine.boolToString(isInteractive(false) == 1) + "/" + Engine.intToString(getKeyguardState()) + "/" + Engine.intToString(getLockState()));
                                    lastLaunchTime = Engine.nowMillis();

                                    sendNotification("Incoming call from " + remoteNumber, remoteNumber);
                                } else {
                                    AppCore.getInstance().log(5, "EVENT, launch call activity intent " + remoteNumber + " " + Engine.boolToString(callActivityVisible) + " " + Engine.intToString(screenLocked) + " " + Engine.boolToString(isInteractive(false) == 1) + "/" + Engine.intToString(getKeyguardState()) + "/" + Engine.intToString(getLockState()));
                                    Intent intent2 = new Intent(getApplicationContext(), Call.class);
                                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent2.putExtra("number", remoteNumber);
                                    intent2.putExtra("type", "incomming");

                                    // For 0 or -1, with no launch in the last 20 s, the watch is
                                    // armed: mainTimerTask posts the notification if
                                    // activityWatchStart is still set 1.2 s later.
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

                            // Below API 16 the status notification is posted 100 ms later.
                            if (AppCore.getApiLevel() < 16) {
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            if (AppCore.getApiLevel() < 16) {
                                                PhoneService.this.putPhoneNotifications(currentAccount);
                                            }
                                        } catch (final Throwable e) {
                                        }
                                    }
                                }, 100);
                            }
                        }

                        level=182;

                        // callerId keeps the first event's text for the repeat test above.
                        if (this.callerId == null || this.callerId.length() < 1) {
                            this.callerId = info;
                        }
                    }

                    level=184;

                    // "Starting call" opens an outgoing call session.
                    if (callState.equals("Starting call")) {

                        callSessionActive = true;
                        callInProgress = false;
                        callEverConnected = false;

                        level=185;

                        if (AppCore.getApiLevel() < 16) {
                            putPhoneNotifications(currentAccount);
                        }

                        incomingCallActive=true;
                    }

                    level=186;

                    // Speaking means the call is connected. A ringing incoming call switches back
                    // to the foreground notification, and the first Speaking of a call posts the
                    // status notification and reads the codec.
                    if (callState.equals("Speaking")) {

                        incomingCallActive=true;

                        alarmActive = true;


                        if (incomingRinging) {
                            incomingRinging=false;
                            startForegroundNotification();
                        }


                        callInProgress = true;
                        callEverConnected = true;
                        callerId = "";

                        level=188;

                        if (!callHandled && sipStack != null && sipStack.engine != null) {
                            callHandled=true;
                            putPhoneNotifications(currentAccount);

                            currentAudioCodec = sipStack.engine.getAudioCodec();
                        }

                        if (activeTicks < 2 && Call.instance != null && Call.instance.incomingLayout != null && Call.instance.incomingLayout.getVisibility() == View.VISIBLE && Call.instance.hangupLayout != null && Call.instance.callfunctionsLayout != null) {
                            Call.instance.hangupLayout.setVisibility(View.VISIBLE);
                            Call.instance.incomingLayout.setVisibility(View.GONE);
                            Call.instance.callfunctionsLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // A registered event (not "unregistered") sets the push token, reposts the
                    // status notification, schedules the presence refresh 11 s ahead and, the
                    // first time, marks the device ready.
                    if (callState.toLowerCase().indexOf("registered") >= 0 && callState.toLowerCase().indexOf("unregistered") < 0) {
                        setPushToken();
                        putPhoneNotifications(currentAccount);
                        if (AppCore.pushNotificationState < 0)
                            AppCore.getInstance().log(2, "WARNING, FCM MyFirebase push notifications were NOT set");
                        else if (AppCore.pushNotificationState == 0)
                            AppCore.getInstance().log(2, "EVENT, FCM MyFirebase push notifications were DISABLED");
                        else
                            AppCore.getInstance().log(2, "EVENT, FCM MyFirebase push notifications were ENABLED");

                        if (apiCallTarget != null && apiCallTarget.length() > 0) apiCallStart=Engine.nowMillis();

                        // Only set from 0, so a pending refresh is not pushed back and a completed
                        // one (1) is not repeated; the start paths reset it to 0.
                        if (lastPresenceTime == 0 && AppCore.getInstance().isPresenceEnabled())
                            lastPresenceTime = Engine.nowMillis() + 11000;

                        if (AppCore.getInstance().getIntSetting("ever_registered", 0) < 1) AppCore.getInstance().setSetting("ever_registered", "1");

                        if (!Engine.isPushOnly() && isBusy()) {
                            AppCore.getInstance().onRegistered();
                        }

                        if (callState2<4) callState2=4;


                        if (!deviceReady && sipStack != null && sipStack.engine != null) {
                            level=198;

                            deviceReady=true;

                            currentAudioCodec = sipStack.engine.getAudioCodec();
                        }
                    }

                    // Unregistered, with presence enabled, shows Offline.
                    if (callState.toLowerCase().indexOf("unregistered") >= 0 && AppCore.getInstance().isPresenceEnabled()) {
                        if (TabAct.instance != null) TabAct.instance.SetSelectedPresence("Offline", "unregistered_event");
                    }
                } else if (notificationType.equals("CHAT")) {
                    level=199;
                    // For CHAT, the state field is the sender and the rest is the message.
                    onChatReceived(callState, statusText);
                }
            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice status processing inner ("+Integer.toString(level)+") ", e);
            }

            try {

                // Only the state is kept for the labels below; the fields after it (the peer's
                // number, the account's user) are no label.
                statusText = callState;

                level=200;

                // A "[ep..." suffix is cut from the state.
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

                    // The label is the state with its first letter capitalised, so "registering"
                    // becomes "Registering"; a state starting with a digit gives no label.
                    if (!Character.isDigit(status.charAt(0))) {
                        level=205;
                        String label = status.substring(0, 1).toUpperCase() + status.substring(1);

                        if (notificationType.equals("STATUS")) {
                            level=206;

                            // "Deletable" and any label containing "Chat" leave pendingStatus as
                            // it was. pendingStatusCode keeps its old value when field 1 is not
                            // numeric, while other types set it to -5.
                            if (label.equals("Deletable") || label.indexOf("Chat") >= 0) {

                            } else {
                                pendingStatus = label;
                                pendingStatusDetail = notificationType;

                                String info[] = text.split(",");
                                if (info != null && info.length > 1 && AppCore.isNumeric(info[1])) {
                                    pendingStatusCode = AppCore.toInt(info[1], -5);
                                }
                            }
                        } else {
                            level=207;
                            pendingStatus = label;
                            pendingStatusDetail = notificationType;

                            String info[] = text.split(",");
                            if (info != null && info.length > 1 && AppCore.isNumeric(info[1])) {
                                pendingStatusCode = AppCore.toInt(info[1], -5);
                            } else pendingStatusCode = -5;
                        }
                    }

                    level=208;

                }

                // POPUP text is shown on every visible screen; with none visible, TabAct's status
                // line is used.
                if (notificationType.equals("POPUP")) {
                    level=210;

                    boolean shown=false;

                    if (PhoneService.callActivityVisible && Call.instance != null) {
                        Call.instance.showToast(statusText);
                        shown=true;
                    }
                    if (PhoneService.tabActivityVisible && TabAct.instance != null) {
                        TabAct.instance.showPopup(statusText);
                        shown=true;
                    }
                    if (PhoneService.chatActive && Chat.instance != null) {
                        Chat.instance.showToast(statusText);
                        shown=true;
                    }
                    if (PhoneService.contactDetailsVisible && ContactDetails.instance != null) {
                        ContactDetails.instance.showToast(statusText);
                        shown=true;
                    }
                    if (callLogPopupVisible && CallLogDetails.activeInstance != null) {
                        CallLogDetails.activeInstance.showToast(statusText);
                        shown=true;
                    }

                    level=211;
                    if (shown)
                        AppCore.getInstance().log(5, "EVENT, popup displayed");
                    else {
                        AppCore.getInstance().log(5, "EVENT, popup NOT displayed, try to diaplay as notification");
                        if (TabAct.instance != null) TabAct.instance.DisplayStatus(statusText, "EVENT");
                    }
                }



                level=213;

                // Log upload results arrive as events and are shown as alerts on TabAct.
                if (statusText.equals("FTP Upload Successful")) {
                    if (TabAct.instance != null) {
                        level=214;
                        TabAct.instance.showAlert(getResources().getString(sip.phone.app.R.string.send_logs_msg), getResources().getString(sip.phone.app.R.string.menu_send_log), false);
                    }
                }
                if (statusText.equals("FTP login failed.") || statusText.equals("FTP Log upload failed")) {
                    if (TabAct.instance != null) {
                        level=215;
                        TabAct.instance.showAlert(getResources().getString(sip.phone.app.R.string.send_logs_msg_failed), getResources().getString(sip.phone.app.R.string.menu_send_log), true);
                    }
                }
            } catch (final Throwable e) {
                AppCore.getInstance().log(2, "phoneservice status processing ("+Integer.toString(level)+") ", e);
            }

        } catch (final Throwable e) {
            AppCore.getInstance().log(2, "phoneservice ProcessNotifications", e);
        }
    }

    public String getParameter() {
        try {
            List list;
            synchronized (AppCore.settingsMap) {
                AppCore.getInstance();
                list = AppCore.settingsMap.get("filters");
            }
            // The value is the Filters screen's "orig1,orig2;repl1,repl2"; the rules go out as
            // "orig1,repl1;orig2,repl2". A missing "filters" entry throws, and the catch below
            // turns that into "", so callers never see an exception.
            String[] halves = ((String) list.get(0)).split(";", 2), from = halves[0].split(","), to = halves.length > 1 ? halves[1].split(",") : new String[0];
            // Example: "9,00;0,+" gives "9,0;00,+"; originals without a matching replacement are
            // dropped.
            String rules = "";
            for (int i = 0; i < from.length && i < to.length; i++) rules += (i > 0 ? ";" : "") + from[i].trim() + "," + to[i].trim();
            return rules;
        } catch (Throwable ex) {
            AppCore.getInstance().logException(3, "phoneservice GetParameter", ex);
            return "";
        }
    }

    /**
     * Cancels the missed-call notification that putCallNotifications posts and clears the flags
     * that record it; onDestroy calls it.
     */
    public void hideCallNotifications() {
        try {
            callNotificationActive = false;
            AppCore.getInstance().setSetting("hasmissedcallnot", "false");
            NotificationManager systemService = (NotificationManager) getSystemService("notification");
            if (systemService != null) {
                systemService.cancel(78230426);
            }
        } catch (Throwable ex) {
            AppCore.getInstance().logException(3, "phoneservice HideCallNotifications", ex);
        }
    }

    /**
     * Cancels the chat notification and resets missedChatCount to 1, so the next message starts a
     * new single-sender notification.
     */
    public void hideChatNotifications() {
        try {
            AppCore.getInstance().log(4, "EVENT, HideChatNotifications exec");
            chatNotificationShown = false;
            AppCore.getInstance().setSetting("hasmissedchatnot", "false");
            missedChatCount = 1;
            NotificationManager systemService = (NotificationManager) getSystemService("notification");
            if (systemService != null) {
                systemService.cancel(23784985);
            }
        } catch (Throwable ex) {
            AppCore.getInstance().logException(3, "phoneservice HideChatNotifications", ex);
        }
    }

    public void hideFcmNotifications() {
        try {
            NotificationManager systemService = (NotificationManager) getSystemService("notification");
            if (systemService != null) {
                systemService.cancel(590794);
            }
        } catch (Throwable ex) {
            AppCore.getInstance().logException(3, "phoneservice HideFCMNotifications", ex);
        }
    }

    /**
     * Cancels the incoming-call notification that sendNotification posts.
     */
    public void hideIncomingCallNotifications() {
        try {
            NotificationManager systemService = (NotificationManager) getSystemService("notification");
            if (systemService != null) {
                systemService.cancel(590795);
            }
        } catch (Throwable ex) {
            AppCore.getInstance().logException(3, "phoneservice HideIncomingCallNotifications", ex);
        }
    }

    // True while any screen or activity state keeps the service in use
    public boolean isBusy() {
        return proximityActive || callActivityVisible || chatActive || contactDetailsVisible || bluetoothOn || callLogVisible
                || callLogPopupVisible || inSettings || tabActivityVisible || autoAnswer || chatInboxVisible || accountsScreenOpen
                || callHeld || dndEnabled || dtmfPending || wifiOnly || contactsObserved
                || Engine.busy || bluetoothConnected || sipCallActive || callInProgress || accountSaveRequested || recordingOn || videoEnabled;
    }

    /**
     * True when the stack reports at least one connected call; false without a stack.
     */
    public boolean hasCalls() {
        WebPhoneApi webPhoneApi = sipStack;
        if (webPhoneApi == null) {
            return false;
        }
        return webPhoneApi.getConnectedCallCount() > 0;
    }

    public int getInteractiveCode() {
        return isInteractive(false);
    }

    /**
     * True when the stack's call state is at least 1; false without a stack.
     */
    public boolean isInCall() {
        WebPhoneApi webPhoneApi = sipStack;
        if (webPhoneApi == null) {
            return false;
        }
        return webPhoneApi.getCallState() >= 1;
    }

    /**
     * Android's memory callback; handleTrimMemory decides whether to restart the stack.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        handleTrimMemory(level, "phoneservice");
    }

    /**
     * Periodic work of the main timer, run once per tick (100 ms, or 600 ms while idle). Counters
     * spread slower jobs over the ticks: auto-exit, tab refresh, deferred saves, polling, restarts
     * of a stack that lost registration, the call duration display, and moving pendingStatus into
     * the status lines of the visible screens. Most jobs first check call and busy state, so saves
     * and restarts wait for calls to end.
     */
    public void onTimerCycle() {
        try {
            long now = Engine.nowMillis();

            //--------------------------
            if(Engine.buildType == 73)
            {
                // For build type 73: primary polling calls webphoneAutoprov on tick 0 of each
                // 601-tick cycle; otherwise secondary polling saves the contact name cache every
                // 1201 ticks, and a pending update is applied.
                if(AppCore.getInstance().primaryPolling)
                {
                    if(primaryPollTicks == 0) AppCore.getInstance().webphoneAutoprov();
                    primaryPollTicks ++;
                    if(primaryPollTicks > 600) primaryPollTicks = 0;
                }
                else
                {
                    if(AppCore.getInstance().secondaryPolling)
                    {
                        if(secondaryPollTicks == 0) AppCore.getInstance().saveContactNameCache();
                        secondaryPollTicks ++;
                        if(secondaryPollTicks > 1200) secondaryPollTicks = 0;
                    }
                    if(AppCore.getInstance().updatePending)
                    {
                        AppCore.getInstance().updatePending = false;
                        AppCore.getInstance().applyUpdate();
                    }
                }
            }

            // ---------------------------
            if (autoStopOnPush != 0) {
                // Every 101 ticks (about 10 s while active) the auto-exit check runs. It needs the
                // screen off, nothing busy, idle per evaluateWakeup, no call, and an
                // operation_mode other than 2.
                checkTicks++;

                if (checkTicks > 100) {
                    checkTicks = 0;

                    int runsrv = AppCore.getInstance().getIntSetting("runservice", -1);
                    int operationmode = AppCore.getInstance().getIntSetting("operation_mode", -1);

                    if (!isScreenOn() && !isBusy() && getTimeoutValue() == -1 && !isInCall() && !Engine.isBusy() && operationmode != 2) {
                        if (runsrv == 0 || (runsrv < 1 && operationmode == 1) || autoStopOnPush == 1) {
                            if (AppCore.getInstance().getBoolSetting("timer_checksrv", false)) {
                                // The first qualifying check starts the clock; the app exits once
                                // 10 minutes have passed, or 200 s with autoStopOnPush 1. init
                                // resets lastStartTime.
                                if (lastStartTime == 0)
                                    lastStartTime = now;
                                else {
                                    if (now - lastStartTime > 10 * 60000 || (autoStopOnPush == 1 && now - lastStartTime > 200000)) {
                                        AppCore.getInstance().log(2, "EVENT, Exiting app and stopping background service, because FCM is working and no activity detected");
                                        AppCore.getInstance().exitApp(this, "main_timer", null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // ---------------------------

            if(!tabRefreshDisabled)
            {
                // The tabs refresh every 6 ticks when no call is active and the engine is not
                // busy.
                startAttempts ++;
                if(startAttempts>5)
                {
                    startAttempts = 0;
                    if((TabAct.instance != null && isInCall()==false && Engine.isBusy()==false))
                    {
                        TabAct.instance.refreshTabs();
                    }
                }
            }

            // When the screen comes back on, the stack is switched to active at once, without
            // waiting for mainTimerTask's idle check.
            if(powerSaving==true)
            {
                if(isScreenOn())
                {
                    powerSaving = false;
                    if(sipStack!=null) sipStack.setIdle(false);
                }
            }
            else
            {
                if(isScreenOn()==false)
                {
                    powerSaving = true;
                }
            }

            // A NEWUSER request waits until TabAct is visible and the call screen is not.
            if(newUserReceived && !callActivityVisible && tabActivityVisible && !callbackSuppressed)
            {
                newUserReceived = false;
                presenceRequest(channelPrefix, channelTitle, channelDescription, channelGroup);
                channelPrefix = "";
                channelTitle = "";
                channelDescription = "";
                channelGroup = "";
            }

            // Runs 15 ticks after a call was logged.
            if(callLogEnabled && ++pendingAction > 14)
            {
                pendingAction = 0;
                callLogEnabled = false;
                if(DialpadFragment.instance!=null) DialpadFragment.instance.refreshRecents();
                if (bluetoothOn && ContactDetails.instance!=null) ContactDetails.instance.populateData();
            }

            // A PRESENCE or BLF line that changed a state redraws an open contact screen.
            if(contactsDirty)
            {
                contactsDirty = false;
                if (bluetoothOn && ContactDetails.instance!=null) ContactDetails.instance.populateData();
            }

            if((AppCore.pendingApiCalls != null && AppCore.pendingApiCalls.length()>0))
            {
                // Queued API calls and their parameters are split on "#[_]#" side by side; a call
                // without a matching parameter gets "".
                synchronized (AppCore.pendingApiCalls)
                {
                    String[] parts = AppCore.pendingApiCalls.split("#[_]#");
                    String[] parts2 = AppCore.pendingApiParams.split("#[_]#");
                    AppCore.pendingApiCalls = "";
                    AppCore.pendingApiParams = "";
                    for(int i=0; i<parts.length;i++)
                    {
                        if(parts[i]!=null) AppCore.callApi(parts[i],(parts2!=null && parts2.length>i && parts2[i]!=null)?parts2[i]:"");
                    }
                }
            }

            if(callStateCheckPending)
            {
               // 21 ticks after a state check was requested, roaming is checked during a call with
               // the screen off on API 16 and later.
               callCheckTicks++;
               if(callCheckTicks>20)
               {
                callStateCheckPending = false;
                callCheckTicks = 0;
                if(AppCore.getApiLevel() > 15 && callSessionActive && !isScreenOn())
                {
                    checkRoaming(currentAccount);
                }
               }
            }
            //-------------

            serviceCheckTicks++;
            // periodicCheck runs every 601 ticks.
            if(serviceCheckTicks>600)
            {
              serviceCheckTicks = 0;
              AppCore.getInstance().periodicCheck();
            }

            // Once per start, 30 s after onStartCommand and outside a call, a foreground service
            // on API 26 and later leaves foreground when it cannot receive calls: incoming calls
            // off, feature 8 off, no user or password, registration off, or never registered.
            if(serviceCheckPending && (now-lastCheckTime2)>30000 && (lastServiceCheck==0 || Engine.nowMillis()-lastServiceCheck>30000))
            {
                lastServiceCheck = Engine.nowMillis();
                if(isInCall()==false)
                {
                    serviceCheckPending = false;
                    if(foregroundRequested && AppCore.getApiLevel() >= 26)
                    {
                        if(AppCore.getInstance().getIntSetting("callreceiver", 1)==0 || !AppCore.getInstance().isFeatureOn(8) || AppCore.getInstance().getSetting("sipusername").length()<1 || AppCore.getInstance().getSetting("password").length()<1 || AppCore.getInstance().getIntSetting("register",1)<1 || AppCore.getInstance().getIntSetting("ever_registered", 1)<1)
                        {
                            removeFromForeground("main timer, service not needed c: "+AppCore.getInstance().getSetting("callreceiver")+" b: "+Engine.boolToString(AppCore.getInstance().isFeatureOn(8))+" u: "+AppCore.getInstance().getSetting("sipusername")+" p: "+Engine.intToString(AppCore.getInstance().getSetting("password").length())+" r: "+AppCore.getInstance().getSetting("register") + " e: "+ AppCore.getInstance().getSetting("ever_registered"));
                        }
                    }
                }
            }

            //-------------push call TIMEOUT-----------
            if(pushCallTime > 0 && pushCallNumber!=null && pushCallNumber.length()>0 && (now-pushCallTime)>6*1000 )
            {
                // A push announced a call from pushCallNumber. If after 6 s no session started and
                // nothing rings, the number is called back through initiateApiCall. After 16 s, or
                // once a session or ringing starts, the push call is dropped.
                if(callSessionActive || (now-pushCallTime)>=16*1000 || (sipStack!=null && sipStack.getSession().isRinging()))
                {
                    pushCallTime = -1;
                    pushCallNumber = "";
                }
                else
                {
                    AppCore.getInstance().log(2, "ERROR, API_Call to "+pushCallNumber+" because FCM push received, bot no incoming INVITE received after register");

                    initiateApiCall(-1, pushCallNumber, 0);

                    pushCallTime = -1;
                    pushCallNumber = "";
                }
            }
            //-------------waiting call / message TIMEOUT-----------
            if(waitingCallSince != 0 &&  (now-waitingCallSince)>7*1000)
            {
                // Between 7 and 17 s without ringing, an error is shown on the call screen or on
                // TabAct; later, or once ringing starts, the wait is dropped silently.
                if((now-waitingCallSince)>=17*1000 ||  (sipStack!=null && sipStack.getSession().isRinging()))
                {
                    waitingCallSince = 0;
                }
                else
                {
                    waitingCallSince = 0;
                    AppCore.getInstance().log(1, "ERROR, "+getResources().getString(R.string.err_waiting_call));
                    if(Call.instance!=null) Call.instance.showToast("ERROR, "+getResources().getString(R.string.err_waiting_call));
                    else if(TabAct.instance!=null) TabAct.instance.showError("ERROR, "+getResources().getString(R.string.err_waiting_call));
                }
            }
            if(waitingMessageSince != 0 &&  (now-waitingMessageSince)>7*1000)
            {
                // The same wait for a message; a call session also ends it, and onChatReceived
                // clears waitingMessageSince when any message arrives.
                if((now-waitingMessageSince)>=17*1000 || callSessionActive ||  (sipStack!=null && sipStack.getSession().isRinging()))
                {
                    waitingMessageSince = 0;
                }
                else
                {
                    waitingMessageSince = 0;
                    AppCore.getInstance().log(1, "ERROR, "+getResources().getString(R.string.err_waiting_msg));
                    if(Call.instance!=null) Call.instance.showToast("ERROR, "+getResources().getString(R.string.err_waiting_msg));
                    else if(TabAct.instance!=null) TabAct.instance.showError("ERROR, "+getResources().getString(R.string.err_waiting_msg));
                }
            }
            //---------------------------------------------

            if(networkChanged)
            {
                networkChanged = false;
                handleNetworkChange();
            }
            if(cellularOnly)
            {
                // cellularOnly is consumed by hiding the chat notifications.
                cellularOnly = false;
                hideChatNotifications();
            }

            //save sipuri cache
            if(SettingsCache.sipuriCacheCalled==false && (!isBusy() || evaluateWakeup(5*1000)==-1))
            {
                // The SIP URI cache is saved once (recorded as "sipuri_cache_called") when the
                // screens are not busy or the device counts as idle, and only outside calls.
                if(isInCall()==false && Engine.isBusy()==false)
                {
                    SettingsCache.sipuriCacheCalled = true;
                    AppCore.getInstance().setSetting("sipuri_cache_called", "true");
                    AppCore.getInstance().saveSipUriCache();
                }
            }

            //protocolhandler next time
            if (AppCore.getInstance().pendingProtocolUri != null && AppCore.getInstance().pendingProtocolUri.length()>0 && getEngine().isActive())
            {
               // A protocol link received earlier is dialled from the dial pad once the engine is
               // active; it is cleared even when no dial pad exists.
               if(DialpadFragment.instance!=null)
               {
                   AppCore.getInstance().log(4,"EVENT, ProtocolHandler handle 5");
                   DialpadFragment.instance.numberField.setText(AppCore.getInstance().pendingProtocolUri);
                   DialpadFragment.instance.startCall(false);
               }
               AppCore.getInstance().pendingProtocolUri = "";
            }


           //UDP PERMISSION PROBLEM
           if(Engine.udpPermissionCheck && foregroundRequested==false && AppCore.getApiLevel() >= 26 && isInCall()==false && AppCore.getInstance().getIntSetting("runservice", -1)!=0 && !AppCore.getInstance().getBoolSetting("timer_foreground", false))
           {
                // With a UDP permission check requested on API 26 and later, a service outside
                // foreground that can receive calls restarts in foreground; runservice 0 and
                // "timer_foreground" prevent this.
                if(AppCore.getInstance().getIntSetting("callreceiver", 1)!=0 && AppCore.getInstance().getSetting("sipusername").length() >= 1 && AppCore.getInstance().getSetting("password").length() >= 1 && AppCore.getInstance().getIntSetting("register", 1)>=1 && AppCore.getInstance().getIntSetting("ever_registered", 1)>=1)
                {
                    restartInForegroundMode("udppermission");
                }
           }

           // Register-loss restart. It needs all of these: the stack was registered on the last
           // tick and is not now, no call and no busy engine, the network changed or more than 5
           // registrations failed, the network is up, more than 10 minutes since the last restart,
           // fewer than 2000 restarts, and no user action in the last 2 minutes.
           if(wasRegistered && sipStack!=null && sipStack.getSession().isRegistered()==false && isInCall()==false && Engine.isBusy()== false && (Engine.networkSwitched || getEngine().getRegisterFailCount()>5) && isNetworkAvailable() && (lastRestartTime==0 || Engine.nowMillis()-lastRestartTime>10*60*1000) && restartCount<2000 && (getEngine().lastUserActionTime == 0 || Engine.nowMillis()-getEngine().lastUserActionTime>2*60*1000))
           {
               if(Engine.networkSwitched)
               {
                 AppCore.getInstance().logEvent("WARNING, restarting the sipstack on user switch on because network was changed  ("+Engine.intToString(getEngine().getRegisterFailCount())+" "+Engine.intToString(getEngine().failCount)+" "+Engine.longToString((Engine.nowMillis()-getEngine().lastRegisterTime)/1000)+")",3);
                 Engine.networkSwitched = false;
               }
               else
               {
                 AppCore.getInstance().logEvent("WARNING, restarting the sipstack on user switch on because register fail ("+Engine.intToString(getEngine().getRegisterFailCount())+" "+Engine.intToString(getEngine().failCount)+" "+Engine.longToString((Engine.nowMillis()-getEngine().lastRegisterTime)/1000)+")",3);
               }
               restartCount++;
               restartBackoff++;
               if(restartBackoff>30) restartBackoff = 30;
               lastRestartTime = Engine.nowMillis();
               getEngine().registeredOnce = false;
               // An empty SIP username falls back to the user part of the server address.
               String send_user = SettingsCache.sipUsername.length()<1?SettingsCache.serverAddressUser:SettingsCache.sipUsername;
               // The engine is disconnected only when the server or user changed since it
               // connected. Errors are swallowed so the restart still proceeds.
               try{ if(sipStack.engine!=null && !sipStack.engine.isSameServer(SettingsCache.serverAddressOrig, send_user)) sipStack.engine.disconnect(); }catch(Throwable t){}
               AppCore.getInstance().logEvent("EVENT, stopping sipstack d", 5);
               sipStack.shutdown(false);
               sipStackRunning = false;
               AppCore.getInstance().logEvent("EVENT, starting sipstack c", 5);
               stackStartTime = 0;
               stackReady = false;
               // The old stack is shut down but not waited for before the new one starts.
               sipStack = new WebPhoneApi(getApplicationContext(), instance);
               sipStack.start();
               sipStackRunning = true;
               AppCore.getInstance().onStackStarted(false);
           }

          if(dialpadRefreshPending)
          {
            dialpadRefreshPending = false;
            if(DialpadFragment.instance!=null) DialpadFragment.instance.refreshRecents();
          }
          else
          {
           // Second restart path: the stack is registered but reports a restart reason (1 for not
           // registered for a while, 2 for network changed), the network is up or more than one
           // call is active, and at least 1 minute has passed since the last restart.
           if(sipStack!=null && sipStack.getSession().isRegistered()==true  && (sipStack.getSession().restartReason()>0) && (isNetworkAvailable() || getEngine().activeCalls>1) && (lastRestartTime==0 || Engine.nowMillis()-lastRestartTime>1*60*1000) && restartCount<2000)
           {
               int restartCode = sipStack.getSession().restartReason();
               // The backoff goes back to 1 after 2 hours for reason 2, or after 24 hours for any
               // reason.
               if(restartBackoff>1 && ( (restartCode==2 && (lastRestartTime==0 || Engine.nowMillis()-lastRestartTime>2*60*60*1000)) || (lastRestartTime==0 || Engine.nowMillis()-lastRestartTime>24*60*60*1000)) ) restartBackoff = 1;

               // The wait is restartBackoff squared minutes. From a backoff of 1: the first
               // restart runs at once, then waits of 4, 9 and 16 minutes follow. For reason 2 the
               // backoff jumps to 5 after 3, giving 25 minutes; other reasons stop at 30, or 900
               // minutes.
               if((lastRestartTime==0 || Engine.nowMillis()-lastRestartTime>restartBackoff*1*60*1000*restartBackoff))
               {
                   String err;
                   if(restartCode==0) err = "no";
                   else if(restartCode==1) err = "not registered for a while";
                   else if(restartCode==2) err = "network changed";
                   else err = Engine.intToString(restartCode);
                   AppCore.getInstance().logEvent("WARNING, restarting the sipstack because "+err+" ("+Engine.intToString(getEngine().getRegisterFailCount())+" "+Engine.intToString(getEngine().failCount)+" "+Engine.longToString((Engine.nowMillis()-getEngine().lastRegisterTime)/1000)+")",3);
                   restartCount++;
                   restartBackoff++;
                   if(restartCode==2 && restartBackoff>3) restartBackoff = 5;
                   else if(restartBackoff>30) restartBackoff = 30;
                   lastRestartTime = Engine.nowMillis();
                   getEngine().registeredOnce = false;
                   String send_user = SettingsCache.sipUsername.length()<1?SettingsCache.serverAddressUser:SettingsCache.sipUsername;
                   try{ if(sipStack.engine!=null && !sipStack.engine.isSameServer(SettingsCache.serverAddressOrig, send_user)) sipStack.engine.disconnect(); }catch(Throwable t){}
                   AppCore.getInstance().logEvent("EVENT, stopping sipstack e", 5);
                   sipStack.shutdown(false);
                   sipStack = null;
                   sipStackRunning = false;
                   AppCore.getInstance().logEvent("EVENT, starting sipstack d", 5);
                   stackStartTime = 0;
                   stackReady = false;
                   sipStack = new WebPhoneApi(getApplicationContext(), instance);
                   sipStack.start();
                   sipStackRunning = true;
                   AppCore.getInstance().onStackStarted(false);
               }
           }
          }

           // wasRegistered carries this tick's state into the next tick's register-loss check.
           if(sipStack!=null) wasRegistered = sipStack.getSession().isRegistered();

           // The pending command is taken and cleared before it runs, so it runs only once.
           if(Engine.pendingCommand.length()>0 && sipStack!=null)
           {
                 String aa = Engine.pendingCommand;
                 Engine.pendingCommand = "";
                 getEngine().runCommand(aa);
           }

           // Local contacts are saved every 4 ticks while marked dirty.
           localContactsTicks ++;
               if(localContactsTicks>3)
               {
                   localContactsTicks = 0;
                   if(localContactsDirty)
                   {
                       if(AppCore.contacts != null) AppCore.saveLocalContacts("localcontacts.dat");
                       localContactsDirty = false;
                   }
               }

           settingsTicks++;
           contactsTicks++;
        // After 101 ticks the first-start state is read once; when it is not yet "true", settings
        // are saved once and the first start is recorded.
        if(settingsTicks>100) //first time
        {
            if(firstStartState < 0)
            {
                if(!SettingsCache.firstStart.equals("true")) firstStartState = 1;
                else firstStartState = 0;
            }

            if(firstStartState>0)
            {
                firstStartState = 0;
                SettingsCache.firstStart = "true";
                AppCore.getInstance().setSetting("isfirststart", "true");
                saveAfterCallTicks = 0;
                AppCore.getInstance().log(2, "EVENT, Save settings first time");
                WorkerThread.saveSettings = true;
                AppCore.settingsDirty = false;
            }
        }

           // Once another part sets it above 0, the after-call save runs 20 ticks later.
           if(saveAfterCallTicks>0) //after call
           {
                saveAfterCallTicks++;
               if(saveAfterCallTicks>20)
               {
                   saveAfterCallTicks = 0;
                   AppCore.getInstance().log(2, "EVENT, Save settings after call");
                   WorkerThread.saveSettings = true;
                   AppCore.settingsDirty = false;
               }
           }

           if(fastSaveSince>0)
           {
               // Settings are saved with the short 50-tick threshold for 30 s after fastSaveSince,
               // then the threshold returns to 600.
               if(Engine.nowMillis()-fastSaveSince<30*1000) expiresSeconds = 50;
               else
               {
                   fastSaveSince = 0;
                   expiresSeconds = 10*60;
               }
           }

           saveCheckTicks++;
           if(saveCheckTicks>10)
           {
               saveCheckTicks = 0;
               // Every 11 ticks, dirty settings are saved when settingsTicks exceeds
               // expiresSeconds, no call or busy engine is present, the device is not both active
               // and busy, and the last hangup was more than 3 s ago.
               if((settingsTicks>expiresSeconds && AppCore.settingsDirty && isInCall()==false && Engine.isBusy()==false))
               {
                   if(!(evaluateWakeup(4*1000)==1 && isBusy()) && Engine.nowMillis()-lastHangupTime>3*1000)
                   {
                       settingsTicks = 0;
                       saveAfterCallTicks = 0;
                       AppCore.getInstance().log(2, "EVENT, Save settings from timer");
                       WorkerThread.saveSettings = true;
                       AppCore.settingsDirty = false;
                   }
               }
           }

           // Every 4 ticks, outside calls, a pending contact save is handed to the worker.
           if(contactsTicks>3)
           {
               contactsTicks = 0;
               if(contactsSavePending && isInCall()==false && Engine.isBusy()==false)
               {
                 WorkerThread.saveContacts = true;
                 contactsSavePending = false;
               }
           }

           // The entries file is loaded once, about 601 ticks after start and outside activity.
           if(entriesLoaded==false)
           {
               entriesTicks++;
               if(entriesTicks>600)
               {
                 entriesTicks = 0;
                 if(isInCall()==false && !(evaluateWakeup(4*1000)==1 && isBusy()) && Engine.isBusy()==false)
                 {
                     entriesLoaded = true;
                     if(AppCore.fileExists(AppCore.getInstance().entriesFile())) loadedEntries = AppCore.readList(AppCore.getInstance().entriesFile());
                 }
               }
           }

           // A pending account clear runs after 601 ticks, outside calls.
           if(accountClearPending)
           {
               clearTicks++;
               if((clearTicks>60*10))
               {
                 clearTicks = 0;
                 if(isInCall()==false && getTimeoutValue()!=1 && Engine.isBusy()==false)
                 {
                     accountClearPending = false;
                     AppCore.getInstance().setAccount("");
                 }
               }
           }

           // The duration clock starts at the first Ringing (when ringing is tracked) and restarts
           // at the first Speaking, so it measures the connected part.
           if(Engine.trackRinging && callState.indexOf("Ringing") == 0)
           {
                if(ringingFirst)
                {
                    callStartTime = Engine.nowMillis();
                    ringingFirst = false;
                    timerRunning = true;
                }
           }
           if(callState.equals("Speaking"))
           {
                if(speakingFirst)
                {
                    callStartTime = Engine.nowMillis();
                    speakingFirst = false;
                    timerRunning = true;
                }
           }

           // Every 3 ticks the elapsed time goes to the call screen, for example 125 s as 2
           // minutes 5 seconds, with the on-hold text unless alarmWakeup is set.
           if(timerRunning && ++durationTicks>=3)
           {
                durationTicks = 0;

                if(alarmWakeup) durationSuffix = "";
                else durationSuffix = " "+getResources().getString(R.string.in_hold);

                int elapsed = (int) ((Engine.nowMillis()-callStartTime)/1000);

                int seconds = elapsed%60;
                int minutes = elapsed/60;

                if(Call.instance != null)
                       Call.instance.showDuration(minutes, seconds, durationSuffix);
           }

           // A finished call stops the clock and re-arms both starts.
           if(callState.equals("Call Finished") || callState.equals("Finished"))
           {
               timerRunning = false;
               ringingFirst = true;
               speakingFirst = true;
           }



          // A "Call duration: ..." text stops the running clock and shows the final duration:
          // "1:02:03" gives 62 minutes 3 seconds, and a text without ":" such as "45 sec" gives 45
          // seconds.
          if(callInfo.indexOf(":")>0 && callInfo.contains("Call duration") && callInfo.substring(0, callInfo.indexOf(":")).trim().equals("Call duration"))
          {
               timerRunning = false;

                durationSuffix = getResources().getString(R.string.call_duration)+ " ";

                String s0 = callInfo.substring(callInfo.indexOf(":")+1, callInfo.length()).trim();

                int bold1 = 0;
                int bold2 = 0;
                int bold3 = 0;

                if(s0.indexOf(":") < 0)
                {
                    String sec = s0.substring(0, s0.indexOf(" ")).trim();
                    bold3 = AppCore.toInt(sec,0);
                }
                else
                {
                    String min = s0.substring(0, s0.indexOf(":")).trim();
                    String s1 = s0.substring(s0.indexOf(":")+1, s0.length()).trim();
                    bold1 = AppCore.toInt(min,0);

                    String min2 = s1.substring(0, s1.indexOf(":")).trim();
                    String s2 = s1.substring(s1.indexOf(":")+1, s1.length()).trim();
                    bold2 = AppCore.toInt(min2,0);

                    String sec = s2.substring(0, s2.length()).trim();
                    bold3 = AppCore.toInt(sec,0);
                }

                //minutes: bold1*60 + bold2
                //seconds: bold3

                int minutes = bold1*60 + bold2;

               if(Call.instance != null)
                  Call.instance.showDuration(minutes, bold3, durationSuffix);

               // A call of more than 30 s, or of at least a minute, raises "proversioncallcount"
               // once per countProCall, up to 25.
               if(countProCall && !Engine.proVersion && (minutes>0 || bold3>30))
               {
                   //increase procall counter only if call duration is bigger than 30sec
                   int pcc = AppCore.toInt(AppCore.getInstance().getSetting("proversioncallcount"),0);
                   if(pcc<25) pcc++;
                   AppCore.getInstance().setSetting("proversioncallcount", Integer.toString(pcc));
                   countProCall = false;
               }
          }

           // For 10 s after a toggle, the speaker button follows the stack's speaker state.
           if(speakerToggleTime!=0 && (Engine.nowMillis()-speakerToggleTime<10*1000) && Call.instance != null)
           {
                    if(sipStack!=null && sipStack.getSession().isSpeakerOn()) Call.instance.speakerLayout2.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
                    else Call.instance.speakerLayout2.setBackgroundColor(getResources().getColor(R.color.transparent));
           }


           if(statusAge<10000) statusAge++;

           // A pending label becomes the shown status and restarts statusAge; an authentication
           // success also makes "Registered." the default.
           if(pendingStatus.length()>0)
           {
                  if( (pendingStatus.toLowerCase().indexOf("authenticated successfully")>=0) || (pendingStatus.toLowerCase().indexOf("authenticated.")>=0) )
                  {
                      defaultStatus = "Registered.";
                      defaultStatusCode = -1;
                  }

                  statusText = pendingStatus;
                  statusDetail = pendingStatusDetail;
                  statusCode = pendingStatusCode;
                  statusAge = 0;
                  pendingStatus = "";
                  pendingStatusDetail = "";
                  pendingStatusCode = -5;

           }
           else if(statusAge>statusIdleLimit)
           {
                  // After statusIdleLimit ticks (25) without a new label, the default status is
                  // shown.
                  statusText = defaultStatus;
                  statusDetail = "STATUS";
                  statusCode = defaultStatusCode;
           }


           // A balance request is sent while the counter is 0 and a balance URI exists, until a
           // CREDIT answer sets creditRequested.
           if(!creditRequested && creditCallCounter == 0 && SettingsCache.balanceUri!=null && SettingsCache.balanceUri.length()>0)
           {
               AppCore.getInstance().httpRequest(SettingsCache.balanceUri, "", "", "", "","creditrequest");
           }
           creditCallCounter++;
           if(creditCallCounter > creditCallLimit && creditResetMin > 3) creditCallCounter = 0;

          boolean hasStatus = statusText.trim().length()>0 && statusDetail.trim().length()>0;
          try {
              // Bracketed parts are cut: "Registering [x]" becomes "Registering", and "[x] Idle"
              // becomes "Idle".
              int bracketindex = statusText.indexOf("[");
              if (bracketindex > 0) {
                  statusText = statusText.substring(0, bracketindex);
              }
              statusText = statusText.trim();
              bracketindex = statusText.indexOf("]");
              if (bracketindex > 0) {
                  statusText = statusText.substring(bracketindex + 1);
              }
              statusText = statusText.trim();

              if (hasStatus && statusText.trim().length() >= 1) {
                  statusDetail.trim().length();
              }
          } catch(Throwable e){AppCore.getInstance().logError(3, "PhoneService OnTimerCycle parse displayed status", e);}

          if(statusText.equals("Registered.") || statusText.equals("Registered"))
          {
                // The first registration of this instance saves settings, schedules the forced
                // push check and stores the wakeup state.
                if(firstRegister)
                {
                    AppCore.getInstance().setSetting("ever_started", "true");
                    firstRegister = false;
                    WorkerThread.saveSettings = true;
                    AppCore.settingsDirty = false;

                    registerCheckPending = true;
                    checkFcmIsWorking(false);
                    saveCanWakeup();

                    AppCore.getInstance().log(5, "EVENT, on first register username: "+AppCore.getInstance().getSetting("sipusername"));
                }
              // The credit text is appended to "Registered.".
              statusText += callStatusText;
          }
          // After 551 ticks, a connected stack triggers checkFcmIsWorking(true). Otherwise the counter
          // drops to 300, rechecking after about 250 more ticks.
          if(registerCheckPending && ++registerTicks > 550 && sipStackRunning)
          {
                if(sipStack!=null)
                {
                    if(sipStack.getSession().isRegistered())
                    {
                        registerCheckPending = false;
                        registerTicks = 0;
                        checkFcmIsWorking(true);
                    }
                    else
                    {
                        registerTicks = 300;
                    }
                }
          }

          // Texts starting with "Credit:" (at the first or second character), and texts containing
          // "Outband" or "Subscribe", are not shown.
          if(statusText.indexOf("Credit:")!=0 && statusText.indexOf("Credit:")!=1 && statusText.indexOf("Outband")<0 && statusText.indexOf("Subscribe")<0)
          {
            boolean cut = false;
            if( (statusText.toLowerCase().indexOf("authenticated successfully")>=0) || (statusText.toLowerCase().indexOf("authenticated.")>=0) )
            {
                // An authentication message within 1.2 s of the previous one is not shown again.
                if(lastAuthTime>0 && (now-lastAuthTime)<1200) cut = true;
                lastAuthTime = now;
            }
             if(!cut)
             {
              if(statusText.indexOf("Registered")>=0 && statusText.indexOf("Registered.")<0) statusText = statusText.replace("Registered", "Registered.");
              if(statusText.toLowerCase().indexOf("hide")>=0) statusText = " ";

              if(callActivityVisible && Call.instance!=null)
              {
                    // The call screen shows only codes from 1 to 99 or below -3; -5 is the default
                    // code.
                    if((statusCode>0 && statusCode<100) || statusCode<-3) Call.instance.DisplayStatus(statusText, statusDetail);
              }

              if(tabActivityVisible && TabAct.instance!=null)
              {
                    TabAct.instance.DisplayStatus(statusText, statusDetail);
              }
              else
              {
                  // TabAct gets the status whether or not it is visible.
                  if(TabAct.instance != null) TabAct.instance.DisplayStatus(statusText, statusDetail);
                  Boolean.toString(tabActivityVisible);
              }

              if(chatActive && Chat.instance!=null)
              {
                  Chat.instance.displayStatus(statusText, statusDetail);
              }
             }
          }

          //--------------------------------- close call screen after timeout-----------

          if(closeCallPending)
          {
              // closecall_timeout is in seconds (default 4); 0 or less closes at once.
              int ct = AppCore.getInstance().getIntSetting("closecall_timeout", 4);
              if(ct>0) ct *= 1000;

              if( (Engine.nowMillis()-closeCallStart>ct) || ct<=0 )
              {
                 closeCallPending = false;
                 closeCallStart = 0;

                 // An open call (callIsOpen) or a new session keeps the call screen open.
                 if(!callIsOpen)
                 {
                     if(!callSessionActive && Call.instance!=null)
                     {
                       AppCore.getInstance().log(3, "EVENT, phoneservice CloseCall finishing call activity");
                       Call.instance.CloseCall();
                     }
                 }
              }
          }

          //----------------------------------------------
          if(sipStackRunning)
          {
           if(!roamingPaused && !roamingDisabled && !roamingSuspended)
           {
            // With operation_mode 2, roaming is checked on every tick while the call screen is not
            // showing.
            if (!callActivityVisible && AppCore.getInstance().getIntSetting("operation_mode", -1) == 2)
            {
                String registeredip = (currentAccount != null && currentAccount.length()>0)?currentAccount:"";
                checkRoaming(registeredip);
            }
           }
          }

          //-------------------sms timeout------------------------------
          if(smsPolling)
          {
              smsTicks++;
              // SMS polling runs every 6001 ticks, or every 601 ticks while the screens are busy,
              // and only outside calls.
              int sec = 6000;
              if(isBusy()) sec = 600;

              if(smsTicks>sec && isInCall()==false)
              {
                  smsTicks = 0;
                  AppCore.getInstance().httpRequest(getResources().getString(R.string.sms_uri_recieve), "", "", "", "","recieve_sms");
              }
          }
          //--------------------splash screen download-----------------------------
          if(splashDownloadEnabled)
          {
           if(splashPending)
           {
               splashTicks++;
                  // The splash image download is queued once, 51 ticks in and outside calls.
                  if(splashTicks>50)
                  {
                      splashTicks = 0;
                      if(isInCall()==false && Engine.isBusy()==false)
                      {
                          splashPending = false;
                          WorkerThread.downloadUrl = getResources().getString(R.string.splash_screen_uri).trim();
                          WorkerThread.downloadFile = "splashscreen.jpg";
                          WorkerThread.downloadPending = true;
                      }
                  }
            }
          }
          //--------------------------------------------------------

        }
        catch(Throwable e)
        {
            AppCore.getInstance().logError(2, "phoneservice OnTimerCycle", e);
        }
    }

    /**
     * evaluateWakeup with a 17 s window; the timer's idle checks treat -1 as idle.
     */
    public int getTimeoutValue() {
        return evaluateWakeup(17000L);
    }

	public boolean isAllowed() {
		return true;
	}

    public void traceStep(String txt)
    {
        AppCore.checkpoint();
    }

    /**
     * False without a running service or stack, so the shared engine's state is never consulted
     * here.
     */
    public static boolean isRegistered() {
        if (instance == null || instance.sipStack == null) return false;
        return getEngine().isRegistered();
    }

    // seconds since the service was created, 0 before that
    public static long getUptimeSeconds() {
        if (createdAtMillis == 0) return 0;
        return (Engine.nowMillis() - createdAtMillis) / 1000;
    }

    // 1 when the keyguard is shown, 0 when not, -1 when unknown
    public int getKeyguardState() {
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null) return -1;
            return km.isKeyguardLocked() ? 1 : 0;
        } catch (Throwable e) {
            AppCore.getInstance().logError(3, "phoneservice GetKeyguardState", e);
        }
        return -1;
    }

    // 1 when the device is locked (a PIN, pattern or password is needed), else 0
    public int getLockState() {
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // Below API 22 the answer is always 0.
            if (km != null && Build.VERSION.SDK_INT >= 22 && km.isDeviceLocked()) return 1;
        } catch (Throwable e) {
            AppCore.getInstance().logError(3, "phoneservice GetLockState", e);
        }
        return 0;
    }

    // true while the device has a connected network; an unknown state counts as connected
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            AppCore.getInstance().logError(3, "phoneservice IsNetworkAvailable", e);
        }
        return true;
    }

    // lets the running stack check its connection on the new network
    public void handleNetworkChange() {
        try {
            AppCore.getInstance().log(3, "EVENT, phoneservice network changed");
            if (sipStack != null) sipStack.checkConnection();
        } catch (Throwable e) {
            AppCore.getInstance().logError(3, "phoneservice HandleNetworkChange", e);
        }
    }

    // keeps the roaming flag in step with the mobile network of the device
    public void checkRoaming(String account) {
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            boolean isRoaming = tm != null && tm.isNetworkRoaming();
            if (isRoaming != roaming) {
                roaming = isRoaming;
                AppCore.getInstance().log(3, "EVENT, phoneservice roaming: " + Engine.boolToString(isRoaming) + "; account: " + account);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logError(4, "phoneservice CheckRoaming", e);
        }
    }

    // call log peers are kept without "@domain" unless the own account is a full sip uri
    public boolean shouldStripDomain() {
        return SettingsCache.sipUsername == null || SettingsCache.sipUsername.indexOf("@") < 0;
    }

    // saves changed settings and the call log before the stack goes down
    public void saveState() {
        try {
            if (AppCore.settingsChanged) {
                AppCore.saveSettings(AppCore.getInstance().getSettingsFile());
                AppCore.settingsChanged = false;
            }
            if (callLogDirty) {
                // The old file is deleted before the list is written, so the file holds exactly
                // the current callLog.
                if (AppCore.fileExists(AppCore.getInstance().getCallLogFileName())) AppCore.deleteFile(AppCore.getInstance().getCallLogFileName());
                AppCore.writeList(callLog, AppCore.getInstance().getCallLogFileName());
                callLogDirty = false;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice SaveState", e);
        }
    }

}
