package com.lanmelio.mizudroid.app;

import sip.phone.app.R;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import app.calllog.AppCore;
import app.calllog.WorkerThread;
import app.tunnel.PhoneApi;
import app.tunnel.WebPhoneApi;
import app.tunnel.Engine;
import app.tunnel.CrashReporter;

import java.util.ArrayList;
import java.util.List;

public class PhoneService extends Service {
    public static boolean sipCallActive=false;
    public static boolean accountSaveRequested=false;
    static public boolean audioFocusHeld=false;
    public static boolean chatVisible=false;
    public static boolean proximityActive=false;
    public static boolean callActivityVisible =false;
    public static boolean chatActive=false;
    public static boolean contactDetailsVisible=false;
    public static boolean bluetoothOn = false;
    public static boolean historyVisible=false;
    public static boolean historyPopupVisible=false;
    public static boolean inSettings = false;
    public static boolean dialpadVisible=false;
    public static boolean callHeld = false;
    public static boolean tabActivityVisible = false;
    public static boolean autoAnswer = false;
    public static boolean contactsVisible=false;
    public static boolean accountsVisible=false;
    public static boolean messagesVisible=false;
    public static boolean chatInboxVisible = false;
    static public boolean bluetoothConnected=false;

    static public List<List<String>> callLog=new ArrayList<>();

    public static boolean callLogDirty=false;
    public static boolean callLogVisible=false;
    public static boolean callLogPopupVisible=false;
    public static boolean refreshPending=false;
    public static boolean shutdownInProgress=false;
    public static boolean phoneNotificationShown=false;
    static public String lastSipStatus="";
    public static boolean creditRefreshing=false;
    public static boolean creditRequested=false;
    public static boolean audioStarted=false;
    public static boolean blfEnabled=true;
    static boolean lowPowerMode=false;
    public static boolean initialized=false;
    public static boolean splashScreenEnabled=false;
    static public boolean callLongEnough=false;
    static public String creditRefreshError="";
    public static long lastSignal=0;
    public static PhoneService instance=null;
    /**
     * Values below 1 don't trigger a registration in callRegisterEx unless the register state is
     * already at least 2.
     */
    public static int pendingCallId =-5;
    public static boolean foregroundFallback=false;
    static public String channelVersion ="";
    public static boolean callLogEnabled=false;
    public static int pendingAction=0;
    public static boolean callConnected=false;
    public static boolean callbackSuppressedFlag =false;
    public static boolean dtmfPending=false;
    public static String channelPrefix ="";
    public static String channelTitle ="";
    public static String channelDescription ="";
    public static String channelGroup ="";
    static public long lastActiveMillis =0;
    static public long lastOnlineTime=0;
    static public long createdAtMillis =0;
    public static long lastRegisterTime2=0;

    public int pollIntervalSeconds =25;
    public boolean deviceReady=false;
    public boolean callHandled=false;
    public String statusText="";
    public boolean alarmWakeup=false;
    public boolean idleFlag=false;
    public boolean dozeEnabled =false;
    public boolean backgroundMode=false;
    public boolean callIsOpen =false;
    public boolean bluetoothEnabled =false;
    public long lastEventTime=0;
    public String lastStatus = "";
    public int lastAccountId=-5;
    public String lastCallerId="";
    public String lastCallerName="";
    public int lastCallId =-5;
    public String displayStatus="";
    public String displayStatusLabel="";
    public int displayLevel=-5;
    public int callState2 =0;
    public int expiresSeconds = 600;
    public int debugCount=0;
    public boolean autoReconnect=true;
    public boolean smsUriEnabled =false;
    public int eventCount=0;
    public boolean connected=false;

    public PhoneApi sipStack =null;
    public WorkerThread logSender=null;
    public int activeSessionId=-1;
    public boolean callSessionActive=false;
    public int callCounter=0;
    public String connectionStatus="";
    public int idleTicks =0;
    public int activeTicks =0;

    public BroadcastReceiver screenReceiver=null;

    public long lastRegisterTime=0;
    public long lastCheckTime2=0;
    public boolean autoStart=true;
    public long lastStartTime=0;
    public long lastStopTime=0;

    public boolean foregroundRequested=false;

    public Handler mainHandler=null;

    public long lastPingTime = 0;
    public long lastKeepAlive = 0;
    public PowerManager powerManager=null;
    public boolean screenOnCached=false;

    public int backoffLevel=0;
    public int backoffCount=0;

    public class RecalculateRecentsTask extends AsyncTask<String, Void, String>
    {

        @Override
        public void onPreExecute()
        {

        }

        @Override
        public String doInBackground(String... strings)
        {
            try {
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                CrashReporter.installHandler();

                Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
                // Cancellation is checked before and after the recalculation, and a cancelled task
                // yields null. "ok" is returned even when the recalculation threw.
                if (isCancelled()) return null;
                AppCore.getInstance().recalculateRecents(MyApplication.appContext,true, false);
                if (isCancelled()) return null;
            }
            catch (Throwable e)
            {
                AppCore.getInstance().logException(2,"phone RecalculateRecents doInBackground", e);
            }

            return "ok";
        }

        @Override
        public void onPostExecute(String result)
        {
        }

    }

    public void acceptPresenceRequest(String from, String to, String contact, String registrar)
    {
        try {
            // Works on the static instance rather than this, and returns at the first missing link
            // in the chain.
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

           WebPhoneApi engine = instance.sipStack.engine;
           // The sender is added only while the engine has a connection.
           if(engine!=null && engine.connection!=null) engine.addUser(from);

           // A contact is created only when "savetocontacts" is above 0, the two parties differ
           // and no contact with that number already exists. The `to` value becomes the contact
           // name.
           if(AppCore.getInstance().getIntSetting("savetocontacts",0,false)>0)
            {
                if(!to.equals(from))
                {
                    String name = Call.getContactNameFromNumber(from,false);

                    if(name==null || name.length()<1)
                    {
                        AppCore.getInstance().log(4, "EVENT, Create new contact on NEWUSER event: "+from+"; name: "+to);

                        // Saving a contact needs the tab activity, so without it the request ends
                        // here.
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

    public void callRegisterEx()
    {
        AppCore.trace();
        // Nothing is registered unless pendingCallId is 1 or more or the register state is at
        // least 2.
        if (pendingCallId < 1 && AppCore.getRegisterState() < 2) return;

        try {
            String lines = "";
            AppCore.trace();
            if (AppCore.accounts != null)
                for (int i = 0; i<AppCore.accounts.size(); i++)
                {
                    AppCore.trace();
                    List<String> acc = ((List<String>)AppCore.accounts.get(i));
                    if (acc != null && acc.size() >= 3)
                    {
                        // Accounts whose field 7 is "false" are skipped, and so are accounts with
                        // an empty user or domain.
                        if (!((String)acc.get(7)).equals("false"))
                        {
                            String name = (String)acc.get(5);
                            if (name == null) {
                                name = "";
                            }
                            String user = (String)acc.get(11);
                            String domain = (String)acc.get(4);
                            String interval = (String)acc.get(8);
                            String outboundproxy = (String)acc.get(9);
                            String transport = (String)acc.get(10);
                            String accountId = (String)acc.get(0);

                            if (outboundproxy == null) outboundproxy = "";
                            if (transport == null) transport = "";
                            if(accountId==null) accountId = "";

                            // An empty per-account interval falls back to the global
                            // "registerinterval" setting.
                            if(interval==null || interval.length()<1) interval = AppCore.getInstance().getSetting("registerinterval", false);
                            if (user!= null && user.length()>0 && domain != null && domain.length()>0) {
                                // Accounts are joined by ';' and fields by ',' in the order name,
                                // user, domain, interval, proxy, transport, id. Example:
                                // "a,1001,d,300,,udp,7;b,1002,d,300,,tcp,8".
                                if (lines.length()>0) lines = lines + ";";
                                lines = lines + name + "," + user + "," + domain + "," + interval + "," + outboundproxy + "," + transport+","+accountId;
                            }
                        }
                    }
                }
            if (lines != null && lines.length() > 0 && sipStack != null)
            {
                AppCore.getInstance().log(3, "EVENT, CallRegisterEx: API_RegisterEx exec GUI: " + lines);

                if (sipStack.engine != null) sipStack.engine.registerEx(lines);
                AppCore.trace();
            }
            else {
                AppCore.trace();
                AppCore.getInstance().log(3, "EVENT, API_RegisterEx NO accounts found");
            }
            AppCore.trace();
            // Reset even when no account qualified, so later calls return early until
            // pendingCallId is raised again or the register state reaches 2. An exception skips
            // this reset.
            pendingCallId=0;
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(4, "phoneservice CallRegisterEx",e);
        }
        AppCore.trace();
    }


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
            // From API 24, stopForeground(true) drops foreground state and its notification while
            // the service keeps running.
            if (Build.VERSION.SDK_INT >= 24)
            {
                stopForeground(true);
            }
            else {
                // Below API 24, the service is stopped and started again as a plain started
                // service to leave foreground state.
                try {
                    stopSelf();
                } catch (Throwable e) {
                }
                step=12;
                Intent intent=new Intent(MyApplication.appContext,PhoneService.class);
                try
                {
                    startService(intent);
                    // "lastsrvstart_wasforeground" records whether the most recent start used the
                    // foreground path.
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

    public void restartInForegroundMode(String caller) {
        try {
            stopSelf();
        }
        catch (Throwable e) {
        }

        try
        {
            // The fallback flag is set on every API level, including when a plain startService is
            // used.
            foregroundFallback=true;
            Intent intent=new Intent(MyApplication.appContext,PhoneService.class);
            // From API 26 a background start must go through startForegroundService. The started
            // service then has to call startForeground soon, or the system stops it.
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

    public void sendLog(String message) {  //SendLog
        AppCore.trace();
        int step=0;
        try {
            AppCore.getInstance().log(2, "EVENT, PhoneService SendLog exec");
            // If no worker is running, any old sender is asked to quit and a new worker is started
            // before the message is handed over.
            if (!WorkerThread.started) {
                try {
                    if (logSender != null) { WorkerThread.quitRequested = true; logSender = null; }
                } catch (Throwable e) {
                }
                logSender = null;
                AppCore.getInstance().log(2, "WARNING, PhoneService SendLog start WorkerThread because it is NOT running");
                new WorkerThread(instance, false).start();
            }
            step=4;
            // The text is stored before logUploadPending is raised, so the worker finds the
            // message once it sees the flag.
            WorkerThread.pendingLogText = message;
            step=5;
            WorkerThread.logUploadPending = true;
            step=6;
            AppCore.trace();
        }
        catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice SendLog (" + step + ")",e);
        }
    }

    public void hidePhoneNotifications() {
        try {
            AppCore.trace();
            phoneNotificationShown=false;
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
            AppCore.trace();
            // The id must match the one used when the phone notification was posted, or the cancel
            // does nothing.
            if (mNotificationManager != null) mNotificationManager.cancel(6812697);
            AppCore.trace();
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HidePhoneNotifications",e);
        }
    }

    public final void init() {
        try {
            AppCore.trace();
            AppCore.getInstance().prepare();
            // Records the id of the thread running init; onDestroy later sets this to -100.
            PhoneService.lastSignal = Thread.currentThread().getId();
            AppCore.getInstance().log(2, "EVENT, PhoneService Init exec");
            AppCore.getInstance();
            AppCore.initContext(MyApplication.appContext);AppCore.trace();

            if (AppCore.getInstance().getSetting("log", false).equals("true")) {
                String loglvl = AppCore.getInstance().getSetting("loglevel",false);
                // With logging on, the stored level is raised to at least 5 and written back: "3"
                // becomes 5, "7" stays 7, and an unparsable value falls back to 5.
                int nloglvl = AppCore.parseInt(loglvl,5);
                if(nloglvl<5) nloglvl=5;
                AppCore.getInstance().setSetting("loglevel", Integer.toString(nloglvl));
                AppCore.logLevel = nloglvl;
                AppCore.getInstance().setSetting("loglastusage", Long.toString(Engine.now()));
                AppCore.trace();
            }
            else {
                AppCore.trace();
                // With logging off the level is forced to 1 and any existing log file is deleted,
                // so nothing from an earlier logging session stays on the device.
                AppCore.getInstance().setSetting("loglevel", "1");
                AppCore.logLevel = 1;
                if (AppCore.fileExists("mizudroidlog.dat")) { AppCore.trace();AppCore.removeLogFile("mizudroidlog.dat","PhoneService.Init"); }
            }

            AppCore.serviceRunning = true;
            AppCore.trace();
            if(Engine.customBranding) {
                // A branding string counts as configured only when it is longer than 6 characters;
                // shorter values leave the feature off.
                if (getResources().getString(sip.phone.app.R.string.sms_uri_recieve) != null &&
                        getResources().getString(sip.phone.app.R.string.sms_uri_recieve).length() > 6) {
                    smsUriEnabled = true;
                }
                if (getResources().getString(sip.phone.app.R.string.splash_screen_uri) != null &&
                        getResources().getString(sip.phone.app.R.string.splash_screen_uri).length() > 6) {
                    splashScreenEnabled = true;
                }
            }
            AppCore.trace();
            if(AppCore.getInstance().getSetting("enableaudio",false).equals("false"))
            {
                getEngine().audioEnabled=false;
            }
            else
                getEngine().audioEnabled=true;

            AppCore.trace();
        }
        catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice Init",e);
        }
        // This reset runs even when the setup above threw, so each init leaves the call, display
        // and backoff state at the same starting values.
        initialized=true;
        creditRequested=false;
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
        callbackSuppressedFlag =false;
        dtmfPending=false;
        channelPrefix ="";
        channelTitle ="";
        channelDescription ="";
        channelGroup="";
        callConnected =false;

        AppCore.trace();
    }

    @SuppressLint("NewApi")
    public boolean isScreenOn() {
        try {
            // Below SDK 20, the screen counts as on only while a call or app-screen flag is set
            // and PowerManager does not report the screen off.
            if (AppCore.getSdkLevel() < 20) {
                if(proximityActive||callActivityVisible||chatActive||contactDetailsVisible||bluetoothOn||historyVisible||historyPopupVisible||
                        inSettings||callHeld||tabActivityVisible||autoAnswer||chatInboxVisible||dialpadVisible||contactsVisible||
                        accountsVisible||messagesVisible||Engine.callActive||bluetoothConnected||sipCallActive||accountSaveRequested)
                {
                    if (Build.VERSION.SDK_INT >= 7) {
                        if(powerManager==null) powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if(powerManager!=null && !powerManager.isScreenOn()) { screenOnCached=false; return false; }
                    }
                    // lastOnlineTime is stamped only on the change from off to on, not on every
                    // check while already on.
                    if(!screenOnCached) { lastOnlineTime=Engine.now(); screenOnCached=true; }
                    return true;
                }
                screenOnCached=false;
                return false;
            }
            else
            {
                int x = getScreenState();
                // A getScreenState result of 0 means off and a positive result means on. A
                // negative result, like any exception, falls through to the default of true.
                if(x==0) { screenOnCached=false; return false; }
                else if(x>0)
                {
                    if(!screenOnCached) { lastOnlineTime=Engine.now(); screenOnCached=true; }
                    return true;

                }
            }
        } catch (Throwable e)
        {
            AppCore.getInstance().logException(2, "phoneservice IsScreenOn",e);
        }
        // Default when the state can't be determined, so callers treat an unknown screen as on.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        try {
            AppCore.trace();
            AppCore.getInstance().logMessage("EVENT, PhoneService bind", 5);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice IBinder",e);
        }
        // Binding is not supported; clients can only start the service.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try {
            AppCore.trace();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice onConfigurationChanged",e);
        }
    }

    @Override
    public void onCreate() {
        try {
            AppCore.trace();
            super.onCreate();
            PhoneService.createdAtMillis =Engine.now();
            AppCore.getInstance().logMessage("EVENT, phoneservice onCreate", 5);
            chatVisible=true;
            // Makes this object the static instance that the other methods reach through.
            instance = this;
            PhoneService.lastSignal = Thread.currentThread().getId();
            AppCore.trace();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice onCreate",e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            lastCheckTime2=0;
            autoStart=true;
            AppCore.getInstance().logMessage("EVENT, phoneservice onDestroy", 5);
            if(sipStack!=null)
            {
                PhoneApi stack = sipStack;
                try {
                    if (stack.engine != null) stack.engine.mightStop();
                } catch (Throwable e) {
                    stack.log(2, "SIPStack API_MightStop");
                }
            }
            stopForeground(true);
            // While audioFocusHeld is set, the whole process is ended 2500 ms after destroy. The
            // flag is checked again inside the runnable, so clearing it within that delay cancels
            // the exit.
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

                if(AppCore.getInstance().isOptionEnabled(13))
                {
                    AppCore.getInstance().log(2,"EVENT, PhoneService, BackgroundService runservice, is enabled on exit");
                    // The restart broadcast is sent only when option 13 is enabled, "exitnotify"
                    // is true and "autorestart" is exactly 1.
                    if(AppCore.getInstance().getBoolSetting("exitnotify", false, false) && AppCore.getInstance().getIntSetting("autorestart", 0, false) == 1)
                    {
                        AppCore.getInstance().log(3,"EVENT, PhoneService onDestroy autorestart broadcast intent sent");
                        sendBroadcast(new Intent("com.background.alwaysrun.RestartPhoneService"));
                    }
                }
                else
                {
                    AppCore.getInstance().log(2,"EVENT, PhoneService, BackgroundService runservice, is disabled on exit");
                }
            }
            // The receiver is unregistered from the application context, so it must have been
            // registered there.
            if (screenReceiver != null) MyApplication.appContext.unregisterReceiver(screenReceiver);
            screenReceiver=null;
            try {
            // The sender is only asked to quit here, not waited for.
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
            // -100 marks that no live thread is recorded for the service.
            lastSignal=-100;
            connected=false;
            activeSessionId=-1;
            // Stops the repeating timer on the main handler so it no longer runs after destroy.
            mainHandler.removeCallbacks(mainTimerTask);
            lastPingTime = 0;
            lastKeepAlive = 0;
            AppCore.getInstance().logMessage("EVENT, phoneservice StopSipStack called ondestroy", 5);
            stopSipStack();
            WorkerThread.started=false;
            AppCore.getInstance().logMessage("EVENT, phoneservice ondestroy", 5);
            if(AppCore.settingsChanged)
            {
                AppCore.saveSettings(AppCore.getInstance().getSettings());
                AppCore.settingsChanged=false;
                AppCore.getInstance().logMessage("EVENT, PhoneService onDestroy Settings saved to file", 5);
            }
            if(callLogDirty)
            {
                // The old call log file is deleted first, so the saved file holds only the current
                // in-memory list.
                if(AppCore.fileExists(AppCore.getInstance().getCallLogPath()))
                {
                    AppCore.deleteFile(AppCore.getInstance().getCallLogPath());
                }
                AppCore.saveCallLog(callLog,AppCore.getInstance().getCallLogPath());
                callLogDirty=false;
                AppCore.getInstance().logMessage("EVENT, PhoneService onDestroy Call Log saved to file", 5);
            }
            removeMissedCallReminder();
            hidePhoneNotifications();
            AppCore.getInstance().release();
            AppCore logger = AppCore.getInstance();
            try {
                ContentResolver contentResolver = MyApplication.appContext.getContentResolver();
                if (contentResolver == null) {
                    logger.logMessage("ERROR, UnregisterContactdbChangeListener, can't get content resolver", 2);
                } else {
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
            AppCore.trace();
        }
        // Only clear the static reference if it still points to this object. A newer service
        // instance that has already registered itself stays reachable.
        if(instance == this) instance = null;
        else Log.e("DEVDEBUG", "PhoneService onDestroy multiple instances (WTF)");
        chatVisible=false;
    }

}
