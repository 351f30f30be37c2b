package com.lanmelio.mizudroid.app;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import app.calllog.DialpadFragment;
import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.calllog.WorkerThread;
import app.tunnel.WebPhoneApi;
import app.tunnel.Engine;
import app.tunnel.CrashReporter;

import sip.phone.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Background service whose onTimerCycle drives periodic work; the static fields are flags and data
 * read and written by the screens and by this timer.
 */
public class PhoneService extends Service
{
    public static boolean enabled = true;
    public static boolean dialpadRefreshPending;
    public static String currentAccount = "";
    public static boolean callActivityVisible;
    public static boolean chatActive;
    public static boolean bluetoothOn;
    public static boolean incomingPending;
    public static boolean loginPending;
    public static boolean sipStackRunning;
    public static boolean tabActivityVisible;
    public static boolean started;
    public static boolean updating;
    public static List<List<String>> callLog = new ArrayList<>();
    public static List<List<String>> loadedEntries = new ArrayList<>();
    public static boolean contactsSavePending;
    public static long speakerToggleTime;
    public static boolean callSessionActive;
    public static boolean closeCallPending;
    public static boolean roamingPaused;
    public static boolean roamingDisabled;
    public static boolean roamingSuspended;
    public static String callStatusText;
    public static String lastMessage;
    public static long lastMessageTime;
    public static boolean creditRequested;
    public static int creditCallCounter;
    public static int creditCallLimit;
    public static boolean entriesLoaded;
    public static boolean accountClearPending;
    public static boolean localContactsDirty;
    public static int saveAfterCallTicks;
    public static boolean splashDownloadEnabled;
    public static String lastNumber;
    public static PhoneService instance;
    public static long waitingMessageSince;
    public static long waitingCallSince;
    public static long serviceCheckTicks;
    public static boolean networkChanged;
    public static boolean cellularOnly;
    public static boolean callStateCheckPending;
    public static String lastError;
    public static boolean tabRefreshDisabled;
    public static boolean callLogEnabled;
    public static int pendingAction;
    public static boolean callbackSuppressed;
    public static boolean contactsDirty;
    public static String channelPrefix;
    public static String channelTitle;
    public static String channelDescription;
    public static String channelGroup;
    public static String pushCallNumber;
    public static long pushCallTime;
    public static long lastPushTime;
    public static long lastSyncTime;
    public static int firstStartState;
    public static long lastUpdateTime;
    public int statusIdleLimit = 25;
    public int retryCount = 0;
    public boolean initialized = false;
    public boolean destroyed = false;
    public String lastCaller = "";
    public boolean alarmWakeup = false;
    public boolean paused = false;
    public boolean muted = false;
    public boolean callIsOpen = false;
    public boolean stopping = false;
    public long closeCallStart = 0L;
    public String defaultStatus = "";
    public int defaultStatusCode = -5;
    public String pendingStatus = "";
    public String pendingStatusDetail = "";
    public int pendingStatusCode = -5;
    public int statusAge = 0;
    public String statusText = "";
    public String statusDetail = "";
    public int statusCode = -5;
    public boolean countProCall = false;
    public int creditResetMin = 0;
    public boolean firstRegister = true;
    public int expiresSeconds = 600;
    public long fastSaveSince = 0L;
    public int saveCheckTicks = 0;
    public int settingsTicks = 0;
    public int contactsTicks = 0;
    public int entriesTicks = 0;
    public int clearTicks = 0;
    public int localContactsTicks = 0;
    public int splashTicks = 0;
    public boolean splashPending = true;
    public boolean smsPolling = false;
    public int smsTicks = 0;
    public boolean stackReady = false;
    public WebPhoneApi sipStack = null;
    public WorkerThread worker = null;
    public int workerState = -1;
    public boolean registerCheckPending = false;
    public int registerTicks = 0;
    public int reconnectCount = 0;
    public int callCheckTicks = 0;
    public BroadcastReceiver receiver = null;
    public boolean receiverRegistered = false;
    public long lastAuthTime = 0L;
    public boolean restarting = false;
    public boolean powerSaving = false;
    public long serviceStartTime = 0L;
    public boolean serviceCheckPending = true;
    public int startAttempts = 0;
    public long lastStartTime = 0L;
    public long checkTicks = 0L;
    public boolean foregroundStarted = false;
    /**
     * 0 turns off the idle auto-exit check; 1 lets it exit even when runservice is set and
     * shortens the idle wait to 200 s.
     */
    public int autoStopOnPush = -1;
    public Handler handler = null;
    public long lastCallEnd = 0L;
    public long stackStartTime = 0L;
    public String callState = "";
    public String callInfo = "";
    public boolean ringingFirst = true;
    public boolean speakingFirst = true;
    public boolean timerRunning = false;
    public long callStartTime = 0L;
    public int durationTicks = 0;
    public String durationSuffix = "";
    public long lastRestartTime = 0L;
    /**
     * Minute multiplier for the registered-restart gap, which is backoff squared minutes; kept
     * between 1 and 30.
     */
    public long restartBackoff = 1L;
    public long restartCount = 0L;
    public long lastServiceCheck = 0L;
    public boolean wasRegistered = false;
    public int primaryPollTicks = 0;
    public int secondaryPollTicks = 0;

    /**
     * Runs once per timer tick; every "ticks" counter counts calls of this method, not seconds.
     * Any throwable ends the rest of the cycle and is only logged.
     */
    public void onTimerCycle() {
        try {
            long now = Engine.now();

            //--------------------------
            if(Engine.buildType == 73)
            {
                if(AppCore.getInstance().primaryPolling)
                {
                    // Polls on tick 0 and then every 601 ticks, because the counter wraps after
                    // 600. The secondary poll below uses 1201.
                    if(primaryPollTicks == 0) AppCore.getInstance().runPrimaryPoll();
                    primaryPollTicks ++;
                    if(primaryPollTicks > 600) primaryPollTicks = 0;
                }
                else
                {
                    if(AppCore.getInstance().secondaryPolling)
                    {
                        if(secondaryPollTicks == 0) AppCore.getInstance().runSecondaryPoll();
                        secondaryPollTicks ++;
                        if(secondaryPollTicks > 1200) secondaryPollTicks = 0;
                    }
                    if(AppCore.getInstance().updatePending)
                    {
                        // Flag cleared before applyUpdate so a throwing update is not retried on
                        // every tick.
                        AppCore.getInstance().updatePending = false;
                        AppCore.getInstance().applyUpdate();
                    }
                }
            }

            // ---------------------------
            if (autoStopOnPush != 0) {
                checkTicks++;

                // Auto-exit is evaluated every 101 ticks only.
                if (checkTicks > 100) {
                    checkTicks = 0;

                    int runsrv = AppCore.getInstance().getInt("runservice", -1);
                    int operationmode = AppCore.getInstance().getInt("operation_mode", -1);

                    // Exit needs a fully idle app: screen off, app inactive, no timeout, no call,
                    // engine not busy, and operation mode other than 2.
                    if (!isScreenOn() && !isAppActive() && getTimeoutValue() == -1 && !isInCall() && !Engine.isBusy() && operationmode != 2) {
                        if (runsrv == 0 || (runsrv < 1 && operationmode == 1) || autoStopOnPush == 1) {
                            if (AppCore.getInstance().isFlagSet("timer_checksrv")) {
                                // The idle wait is measured from the first qualifying check. Exit
                                // follows after 10 minutes, or after 200 s when autoStopOnPush is
                                // 1.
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
                // Tabs refresh every 6 ticks, and only when no call is active.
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

            // The stack is woken only on the screen-off to screen-on transition, not on every tick
            // with the screen on.
            if(powerSaving==true)
            {
                if(isScreenOn())
                {
                    powerSaving = false;
                    if(sipStack!=null) sipStack.wakeUp();
                }
            }
            else
            {
                if(isScreenOn()==false)
                {
                    powerSaving = true;
                }
            }

            // Channel creation waits until the tab screen is shown and the call screen is not. The
            // fields are cleared afterwards so this runs once per request.
            if(contactsDirty && !callActivityVisible && tabActivityVisible && !callbackSuppressed)
            {
                contactsDirty = false;
                createNotificationChannel(channelPrefix, channelTitle, channelDescription, channelGroup);
                channelPrefix = "";
                channelTitle = "";
                channelDescription = "";
                channelGroup = "";
            }

            // The counter advances only while callLogEnabled is set (short-circuit), so the
            // refresh fires on the 15th tick after enabling.
            if(callLogEnabled && ++pendingAction > 14)
            {
                pendingAction = 0;
                callLogEnabled = false;
                if(DialpadFragment.instance!=null) DialpadFragment.instance.refreshRecents();
                if (bluetoothOn && ContactDetails.instance!=null) ContactDetails.instance.refresh();
            }

            if((AppCore.pendingApiCalls != null && AppCore.pendingApiCalls.length()>0))
            {
                synchronized (AppCore.pendingApiCalls)
                {
                    // Calls and parameters are parallel lists joined by "#_#"; the regex "#[_]#"
                    // matches that literal. Both are cleared before dispatch so each batch runs
                    // once. A call with no matching parameter gets "".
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
               callCheckTicks++;
               if(callCheckTicks>20)
               {
                callStateCheckPending = false;
                callCheckTicks = 0;
                if(AppCore.sdkVersion() > 15 && callSessionActive && !isScreenOn())
                {
                    checkRoaming(currentAccount);
                }
               }
            }
            //-------------

            serviceCheckTicks++;
            if(serviceCheckTicks>600)
            {
              serviceCheckTicks = 0;
              AppCore.getInstance().periodicCheck();
            }

            // First check 30 s after service start, then retried every 30 s while in a call; once
            // out of a call it is one-shot.
            if(serviceCheckPending && (now-serviceStartTime)>30000 && (lastServiceCheck==0 || Engine.now()-lastServiceCheck>30000))
            {
                lastServiceCheck = Engine.now();
                if(isInCall()==false)
                {
                    serviceCheckPending = false;
                    if(foregroundStarted && AppCore.sdkVersion() >= 26)
                    {
                        // This is the exact negation of the foreground-start condition at the UDP
                        // permission block; keep the two in step. Only the password length is
                        // logged, not the password.
                        if(AppCore.getInstance().getInt("callreceiver", 1)==0 || !AppCore.getInstance().isAllowed(8) || AppCore.getInstance().getSetting("sipusername").length()<1 || AppCore.getInstance().getSetting("password").length()<1 || AppCore.getInstance().getInt("register",1)<1 || AppCore.getInstance().getInt("ever_registered", 1)<1)
                        {
                            stopIfNotNeeded("main timer, service not needed c: "+AppCore.getInstance().getSetting("callreceiver")+" b: "+Engine.boolToString(AppCore.getInstance().isAllowed(8))+" u: "+AppCore.getInstance().getSetting("sipusername")+" p: "+Engine.intToString(AppCore.getInstance().getSetting("password").length())+" r: "+AppCore.getInstance().getSetting("register") + " e: "+ AppCore.getInstance().getSetting("ever_registered"));
                        }
                    }
                }
            }

            //-------------push call TIMEOUT-----------
            if(pushCallTime > 0 && pushCallNumber!=null && pushCallNumber.length()>0 && (now-pushCallTime)>6*1000 )
            {
                // A push announced a call. Once 6 s pass, it is dropped quietly if a session
                // started, the stack is ringing, or 16 s have gone by. Otherwise one API call is
                // sent. pushCallTime -1 ends the wait either way.
                if(callSessionActive || (now-pushCallTime)>=16*1000 || (sipStack!=null && sipStack.getSession().isRinging()))
                {
                    pushCallTime = -1;
                    pushCallNumber = "";
                }
                else
                {
                    AppCore.getInstance().log(2, "ERROR, API_Call to "+pushCallNumber+" because FCM push received, bot no incoming INVITE received after register");

                    sendApiCall(-1, pushCallNumber, 0);

                    pushCallTime = -1;
                    pushCallNumber = "";
                }
            }
            //-------------waiting call / message TIMEOUT-----------
            if(waitingCallSince != 0 &&  (now-waitingCallSince)>7*1000)
            {
                // Same window shifted by one second (7 s / 17 s): ringing or a late tick clears
                // quietly, otherwise the error shows on the call screen, or failing that on the
                // tabs.
                if((now-waitingCallSince)>=17*1000 ||  (sipStack!=null && sipStack.getSession().isRinging()))
                {
                    waitingCallSince = 0;
                }
                else
                {
                    waitingCallSince = 0;
                    AppCore.getInstance().log(1, "ERROR, "+getResources().getString(R.string.err_waiting_call));
                    if(Call.instance!=null) Call.instance.showError("ERROR, "+getResources().getString(R.string.err_waiting_call));
                    else if(TabAct.instance!=null) TabAct.instance.showError("ERROR, "+getResources().getString(R.string.err_waiting_call));
                }
            }
            if(waitingMessageSince != 0 &&  (now-waitingMessageSince)>7*1000)
            {
                // Unlike the call wait, an active call session also cancels the message error.
                if((now-waitingMessageSince)>=17*1000 || callSessionActive ||  (sipStack!=null && sipStack.getSession().isRinging()))
                {
                    waitingMessageSince = 0;
                }
                else
                {
                    waitingMessageSince = 0;
                    AppCore.getInstance().log(1, "ERROR, "+getResources().getString(R.string.err_waiting_msg));
                    if(Call.instance!=null) Call.instance.showError("ERROR, "+getResources().getString(R.string.err_waiting_msg));
                    else if(TabAct.instance!=null) TabAct.instance.showError("ERROR, "+getResources().getString(R.string.err_waiting_msg));
                }
            }
            //---------------------------------------------

            if(networkChanged)
            {
                // Each flag is cleared before its handler runs, so a throwing handler is not
                // re-entered every tick.
                networkChanged = false;
                handleNetworkChange();
            }
            if(cellularOnly)
            {
                cellularOnly = false;
                handleCellularOnly();
            }

            //save sipuri cache
            if(SettingsCache.sipUriCacheSaved==false && (!isAppActive() || getCallState(5*1000)==-1))
            {
                if(isInCall()==false && Engine.isBusy()==false)
                {
                    SettingsCache.sipUriCacheSaved = true;
                    AppCore.getInstance().setSetting("sipuri_cache_called", "true");
                    AppCore.getInstance().saveSipUriCache();
                }
            }

            //protocolhandler next time
            if (AppCore.getInstance().pendingProtocolUri != null && AppCore.getInstance().pendingProtocolUri.length()>0 && getEngine().isReady())
            {
               if(DialpadFragment.instance!=null)
               {
                   AppCore.getInstance().log(4,"EVENT, ProtocolHandler handle 5");
                   DialpadFragment.instance.numberField.setText(AppCore.getInstance().pendingProtocolUri);
                   DialpadFragment.instance.dial(false);
               }
               AppCore.getInstance().pendingProtocolUri = "";
            }


           //UDP PERMISSION PROBLEM
           if(Engine.udpPermissionCheck && foregroundStarted==false && AppCore.sdkVersion() >= 26 && isInCall()==false && AppCore.getInstance().getInt("runservice", -1)!=0 && !AppCore.getInstance().isFlagSet("timer_foreground"))
           {
                if(AppCore.getInstance().getInt("callreceiver", 1)!=0 && AppCore.getInstance().getSetting("sipusername").length() >= 1 && AppCore.getInstance().getSetting("password").length() >= 1 && AppCore.getInstance().getInt("register", 1)>=1 && AppCore.getInstance().getInt("ever_registered", 1)>=1)
                {
                    startForegroundFor("udppermission");
                }
           }

           // wasRegistered holds the previous tick's state, so this fires only on a
           // registered-to-unregistered drop. It needs a network switch or more than 5 register
           // failures. Restarts are at least 10 minutes apart, capped at 2000 in total, and
           // skipped within 2 minutes of user action.
           if(wasRegistered && sipStack!=null && sipStack.isRegistered()==false && isInCall()==false && Engine.isBusy()== false && (Engine.networkSwitched || getEngine().getRegisterFailCount()>5) && isNetworkAvailable() && (lastRestartTime==0 || Engine.now()-lastRestartTime>10*60*1000) && restartCount<2000 && (getEngine().lastUserActionTime == 0 || Engine.now()-getEngine().lastUserActionTime>2*60*1000))
           {
               if(Engine.networkSwitched)
               {
                 AppCore.getInstance().logEvent("WARNING, restarting the sipstack on user switch on because network was changed  ("+Engine.intToString(getEngine().getRegisterFailCount())+" "+Engine.intToString(getEngine().failCount)+" "+Engine.longToString((Engine.now()-getEngine().lastRegisterTime)/1000)+")",3);
                 Engine.networkSwitched = false;
               }
               else
               {
                 AppCore.getInstance().logEvent("WARNING, restarting the sipstack on user switch on because register fail ("+Engine.intToString(getEngine().getRegisterFailCount())+" "+Engine.intToString(getEngine().failCount)+" "+Engine.longToString((Engine.now()-getEngine().lastRegisterTime)/1000)+")",3);
               }
               restartCount++;
               // This path ignores the backoff for its own gap but raises it for the
               // registered-restart path below.
               restartBackoff++;
               if(restartBackoff>30) restartBackoff = 30;
               lastRestartTime = Engine.now();
               getEngine().registeredOnce = false;
               // Requests go to the proxy when one is set, else to the server.
               String send_server = SettingsCache.proxyServer.length()<1?SettingsCache.server:SettingsCache.proxyServer;
               // The transport is closed only when isServer reports false for the domain and send
               // server. Errors are swallowed so the restart still proceeds.
               try{ if(sipStack.transport!=null && !sipStack.transport.isServer(SettingsCache.domain, send_server)) sipStack.transport.close(); }catch(Throwable t){}
               AppCore.getInstance().logEvent("EVENT, stopping sipstack d", 5);
               sipStack.stop(false);
               sipStack.release();
               sipStackRunning = false;
               AppCore.getInstance().logEvent("EVENT, starting sipstack c", 5);
               stackStartTime = 0;
               stackReady = false;
               sipStack = new WebPhoneApi(getApplicationContext(), instance);
               sipStack.start();
               sipStackRunning = true;
               AppCore.getInstance().onStackStarted(false);
           }

          if(dialpadRefreshPending)
          {
            dialpadRefreshPending = false;
            if(DialpadFragment.instance!=null) DialpadFragment.instance.refresh();
          }
          else
          {
           // Restart while registered when the stack reports a reason. This is limited to one per
           // minute at the outer gate and 2000 in total.
           if(sipStack!=null && sipStack.isRegistered()==true  && (sipStack.restartReason()>0) && (isNetworkAvailable() || getEngine().activeCalls>1) && (lastRestartTime==0 || Engine.now()-lastRestartTime>1*60*1000) && restartCount<2000)
           {
               int srr = sipStack.restartReason();
               // Backoff resets to 1 after 2 h quiet for a network change (reason 2), or after 24
               // h for any reason.
               if(restartBackoff>1 && ( (srr==2 && (lastRestartTime==0 || Engine.now()-lastRestartTime>2*60*60*1000)) || (lastRestartTime==0 || Engine.now()-lastRestartTime>24*60*60*1000)) ) restartBackoff = 1;

               // Gap is backoff² minutes: backoff 3 gives 9 min, the cap 30 gives 900 min (15 h).
               if((lastRestartTime==0 || Engine.now()-lastRestartTime>restartBackoff*1*60*1000*restartBackoff))
               {
                   String err;
                   if(srr==0) err = "no";
                   else if(srr==1) err = "not registered for a while";
                   else if(srr==2) err = "network changed";
                   else err = Engine.intToString(srr);
                   AppCore.getInstance().logEvent("WARNING, restarting the sipstack because "+err+" ("+Engine.intToString(getEngine().getRegisterFailCount())+" "+Engine.intToString(getEngine().failCount)+" "+Engine.longToString((Engine.now()-getEngine().lastRegisterTime)/1000)+")",3);
                   restartCount++;
                   restartBackoff++;
                   // Network-change restarts jump from 4 to 5 and stay there, so their gap settles
                   // at 25 minutes.
                   if(srr==2 && restartBackoff>3) restartBackoff = 5;
                   else if(restartBackoff>30) restartBackoff = 30;
                   lastRestartTime = Engine.now();
                   getEngine().registeredOnce = false;
                   String send_server = SettingsCache.proxyServer.length()<1?SettingsCache.server:SettingsCache.proxyServer;
                   try{ if(sipStack.transport!=null && !sipStack.transport.isServer(SettingsCache.domain, send_server)) sipStack.transport.close(); }catch(Throwable t){}
                   AppCore.getInstance().logEvent("EVENT, stopping sipstack e", 5);
                   sipStack.stop(false);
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

           // Must run after both restart checks so the drop test above compares against the prior
           // tick.
           if(sipStack!=null) wasRegistered = sipStack.isRegistered();

           if(Engine.pendingCommand.length()>0 && sipStack!=null)
           {
                 // Copied and cleared before running, so a command queued during the run is kept
                 // for the next tick.
                 String aa = Engine.pendingCommand;
                 Engine.pendingCommand = "";
                 getEngine().runCommand(aa);
           }

           localContactsTicks ++;
               if(localContactsTicks>3)
               {
                   localContactsTicks = 0;
                   if(localContactsDirty)
                   {
                       if(AppCore.localContacts != null) AppCore.saveLocalContacts("localcontacts.dat");
                       localContactsDirty = false;
                   }
               }

           settingsTicks++;
           contactsTicks++;
        // firstStartState < 0 means unresolved. It is read once from the setting, and a first
        // start saves settings once after tick 100.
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

           // Any positive value starts this countdown elsewhere; about 20 ticks later settings are
           // saved. Setting 0 cancels it.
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
               // For 30 s after fastSaveSince, settings can be saved once settingsTicks passes 50.
               // After that the threshold returns to 600.
               if(Engine.now()-fastSaveSince<30*1000) expiresSeconds = 50;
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
               // Checked every 11 ticks. settingsTicks counts since the last save and must exceed
               // expiresSeconds.
               if((settingsTicks>expiresSeconds && AppCore.settingsDirty && isInCall()==false && Engine.isBusy()==false))
               {
                   // Saving is held off while a recent call state 1 is shown with the app active,
                   // and for 3 s after a call ends.
                   if(!(getCallState(4*1000)==1 && isAppActive()) && Engine.now()-lastCallEnd>3*1000)
                   {
                       settingsTicks = 0;
                       saveAfterCallTicks = 0;
                       AppCore.getInstance().log(2, "EVENT, Save settings from timer");
                       WorkerThread.saveSettings = true;
                       AppCore.settingsDirty = false;
                   }
               }
           }

           if(contactsTicks>3)
           {
               contactsTicks = 0;
               // Contacts stay pending through a call and are saved by the worker once idle.
               if(contactsSavePending && isInCall()==false && Engine.isBusy()==false)
               {
                 WorkerThread.saveContacts = true;
                 contactsSavePending = false;
               }
           }

           if(entriesLoaded==false)
           {
               entriesTicks++;
               if(entriesTicks>600)
               {
                 entriesTicks = 0;
                 if(isInCall()==false && !(getCallState(4*1000)==1 && isAppActive()) && Engine.isBusy()==false)
                 {
                     // Marked loaded before loading, so an unreadable file is not retried.
                     // loadedEntries keeps its old list when canLoadEntries refuses.
                     entriesLoaded = true;
                     if(AppCore.canLoadEntries(AppCore.getInstance().entriesFile())) loadedEntries = AppCore.loadEntries(AppCore.getInstance().entriesFile());
                 }
               }
           }

           if(accountClearPending)
           {
               clearTicks++;
               // Tried every 601 ticks until the app is idle.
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

           // Ringing starts the timer only when ringing is tracked. Speaking resets callStartTime,
           // so the duration counts from answer even after ringing.
           if(Engine.trackRinging && callState.indexOf("Ringing") == 0)
           {
                if(ringingFirst)
                {
                    callStartTime = Engine.now();
                    ringingFirst = false;
                    timerRunning = true;
                }
           }
           if(callState.equals("Speaking"))
           {
                if(speakingFirst)
                {
                    callStartTime = Engine.now();
                    speakingFirst = false;
                    timerRunning = true;
                }
           }

           // Display refreshes every 3 ticks. 125 s elapsed shows 2 min 5 s.
           if(timerRunning && ++durationTicks>=3)
           {
                durationTicks = 0;

                if(alarmWakeup) durationSuffix = "";
                else durationSuffix = " "+getResources().getString(R.string.in_hold);

                int elapsed = (int) ((Engine.now()-callStartTime)/1000);

                int seconds = elapsed%60;
                int minutes = elapsed/60;

                if(Call.instance != null)
                       Call.instance.showDuration(minutes, seconds, durationSuffix);
           }

           // Flags reset at call end so the next call's first Ringing/Speaking starts a new timer.
           if(callState.equals("Call Finished") || callState.equals("Finished"))
           {
               timerRunning = false;
               ringingFirst = true;
               speakingFirst = true;
           }



          // Final duration as "Call duration: H:M:S" or "Call duration: N ...". "1:02:05" gives 62
          // minutes 5 seconds. The colon form needs two colons and the other form a space after
          // the number. callInfo is not cleared here, so this repeats each tick while it holds the
          // text.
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

               // Counts calls over 30 s only, capped at 25. countProCall is cleared so a call
               // counts once.
               if(countProCall && !Engine.proVersion && (minutes>0 || bold3>30))
               {
                   //increase procall counter only if call duration is bigger than 30sec
                   int pcc = AppCore.toInt(AppCore.getInstance().getSetting("proversioncallcount"),0);
                   if(pcc<25) pcc++;
                   AppCore.getInstance().setSetting("proversioncallcount", Integer.toString(pcc));
                   countProCall = false;
               }
          }

           if(speakerToggleTime!=0 && (Engine.now()-speakerToggleTime<10*1000) && Call.instance != null)
           {
                    if(sipStack!=null && sipStack.isSpeakerOn()) Call.instance.speakerLayout2.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
                    else Call.instance.speakerLayout2.setBackgroundColor(getResources().getColor(R.color.transparent));
           }


           // Capped at 10000 to avoid overflow. After statusIdleLimit ticks with no new status,
           // the default status is shown again.
           if(statusAge<10000) statusAge++;

           if(pendingStatus.length()>0)
           {
                  // An authentication message makes "Registered." (code -1) the fallback status.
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
                  // -5 marks "no pending status".
                  pendingStatusCode = -5;

           }
           else if(statusAge>statusIdleLimit)
           {
                  statusText = defaultStatus;
                  statusDetail = "STATUS";
                  statusCode = defaultStatusCode;
           }


           // Requests credit when the counter is 0. The counter wraps past creditCallLimit only if
           // creditResetMin exceeds 3; otherwise no later request follows.
           if(!creditRequested && creditCallCounter == 0 && SettingsCache.creditUri!=null && SettingsCache.creditUri.length()>0)
           {
               AppCore.getInstance().httpRequest(SettingsCache.creditUri, "", "", "", "","creditrequest");
           }
           creditCallCounter++;
           if(creditCallCounter > creditCallLimit && creditResetMin > 3) creditCallCounter = 0;

          boolean hasStatus = statusText.trim().length()>0 && statusDetail.trim().length()>0;
          try {
              // Strips bracketed parts: "Registered [x]" becomes "Registered". "[x] Ringing" keeps
              // the "[" at index 0, then loses everything up to "]", giving "Ringing".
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

          // First registration per service instance records ever_started, saves, and schedules the
          // connection check below.
          if(statusText.equals("Registered.") || statusText.equals("Registered"))
          {
                if(firstRegister)
                {
                    AppCore.getInstance().setSetting("ever_started", "true");
                    firstRegister = false;
                    WorkerThread.saveSettings = true;
                    AppCore.settingsDirty = false;

                    registerCheckPending = true;
                    onRegistered(false);
                    onFirstRegister();

                    AppCore.getInstance().log(5, "EVENT, on first register username: "+AppCore.getInstance().getSetting("sipusername"));
                }
              // Appended after the equality test above, which needs the bare text.
              statusText += callStatusText;
          }
          // After 551 ticks, a connected stack triggers onRegistered(true). Otherwise the counter
          // drops to 300, rechecking after about 250 more ticks.
          if(registerCheckPending && ++registerTicks > 550 && sipStackRunning)
          {
                if(sipStack!=null)
                {
                    if(sipStack.isConnected())
                    {
                        registerCheckPending = false;
                        registerTicks = 0;
                        onRegistered(true);
                    }
                    else
                    {
                        registerTicks = 300;
                    }
                }
          }

          // Credit (at index 0 or 1), Outband and Subscribe texts are not dispatched to screens.
          if(statusText.indexOf("Credit:")!=0 && statusText.indexOf("Credit:")!=1 && statusText.indexOf("Outband")<0 && statusText.indexOf("Subscribe")<0)
          {
            boolean cut = false;
            if( (statusText.toLowerCase().indexOf("authenticated successfully")>=0) || (statusText.toLowerCase().indexOf("authenticated.")>=0) )
            {
                // A repeat authentication message within 1200 ms is not shown again.
                if(lastAuthTime>0 && (now-lastAuthTime)<1200) cut = true;
                lastAuthTime = now;
            }
             if(!cut)
             {
              if(statusText.indexOf("Registered")>=0 && statusText.indexOf("Registered.")<0) statusText = statusText.replace("Registered", "Registered.");
              // Any text containing "hide" is shown as a single space.
              if(statusText.toLowerCase().indexOf("hide")>=0) statusText = " ";

              if(callActivityVisible && Call.instance!=null)
              {
                    // The call screen shows codes 1–99 and below -3 (e.g. -5); -1 "Registered" is
                    // not shown there.
                    if((statusCode>0 && statusCode<100) || statusCode<-3) Call.instance.showStatus(statusText, statusDetail);
              }

              if(tabActivityVisible && TabAct.instance!=null)
              {
                    TabAct.instance.showStatus(statusText, statusDetail);
              }
              else
              {
                  if(TabAct.instance != null) TabAct.instance.showStatus(statusText, statusDetail);
                  Boolean.toString(tabActivityVisible);
              }

              if(chatActive && Chat.instance!=null)
              {
                  Chat.instance.showStatus(statusText, statusDetail);
              }
             }
          }

          //--------------------------------- close call screen after timeout-----------

          if(closeCallPending)
          {
              // Timeout is in seconds, default 4 (4000 ms). Zero or negative closes at once.
              int ct = AppCore.getInstance().getInt("closecall_timeout", 4);
              if(ct>0) ct *= 1000;

              if( (Engine.now()-closeCallStart>ct) || ct<=0 )
              {
                 closeCallPending = false;
                 closeCallStart = 0;

                 // Closes only when the call is not open and no session is active.
                 if(!callIsOpen)
                 {
                     if(!callSessionActive && Call.instance!=null)
                     {
                       AppCore.getInstance().log(3, "EVENT, phoneservice CloseCall finishing call activity");
                       Call.instance.finishCall();
                     }
                 }
              }
          }

          //----------------------------------------------
          if(sipStackRunning)
          {
           if(!roamingPaused && !roamingDisabled && !roamingSuspended)
           {
            // Roaming is checked every tick in operation mode 2 while the call screen is hidden.
            if (!callActivityVisible && SettingsCache.operationMode.equals("2"))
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
              // SMS poll every 6001 ticks in background, 601 while the app is active.
              int sec = 6000;
              if(isAppActive()) sec = 600;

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
                  if(splashTicks>50)
                  {
                      splashTicks = 0;
                      if(isInCall()==false && Engine.isBusy()==false)
                      {
                          // One-shot download. downloadPending is set last so the URL and file are
                          // in place when the worker sees the flag.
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
     * Recalculates recents off the UI thread. Cancellation is checked before and after the work.
     * Errors are logged and "ok" is still returned.
     */
    public class RecalculateRecentsTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {}

        @Override
        public String doInBackground(String... params) {

            try{
            Thread.currentThread().setName("AsyncTask RecalculateRecents");
            CrashReporter.install();

            Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
            if (isCancelled()) return null;
            AppCore.getInstance().recalculateRecents(MyApplication.appContext, true, false);
            if (isCancelled()) return null;
            }catch(Throwable t) {AppCore.getInstance().logError(2,"phone RecalculateRecents doInBackground",t);}

            return "ok";
        }


        @Override
        public void onPostExecute(String result)
        {

        }
    }
}
