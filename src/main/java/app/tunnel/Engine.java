package app.tunnel;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import app.calllog.AppCore;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The VoIP engine. Its static side holds the build/provisioning configuration that the app
 * reads (defaults below; ConfigDefaults overwrites some of them) and the clock, format and log
 * helpers shared by all engine parts. Its instances are the engine session.
 */
public class Engine {

    // ---- configuration (static side) ----
    // Build and provisioning values. An empty string or 0 means "not set by this build"; the
    // values that ConfigDefaults.applyDefaults() writes start with the same value here, except
    // its hidden ("encrypted__") ones, which start empty.

    // build identity (ConfigDefaults)
    public static String appName = "AcmePhone";
    public static String appTitle = "AcmePhone";
    public static String buildName = "publicdemoeditonbuild_android";
    public static int editionId = 1;
    public static String buildKey = "r3fTyoiJ5R7VcG9c";
    public static String packageName = "com.acmetel.acmephone.app";
    public static String buildDate = "6/13/2022 18:00:35";
    public static String compileDate = "6/13/2022 18:00:35";
    public static String releaseDate = "6/13/2022 18:00:35";
    public static String buildHash = "f5054f03f05299921ae4697855fc1ec0";
    public static int buildNumber = 3098;
    public static String websiteUrl = "https://www.acmetel.example";
    public static String supportUrl = "https://www.facebook.com/acmetel";
    public static String serverAddressHint = "VoIP server address (domain or IP:port)";

    // brand, product and platform ids (0: none)
    public static int brandId = 0;
    public static int productId = 0;
    public static int productCode = 0;
    public static int productKey = 0;
    public static int providerId = 0;
    public static int platformId = 0;
    public static int platformCode = 0;
    public static int distributorId = 0;
    public static int buildType = 0;
    public static int customBuildId = 0;
    public static int startAction = 0;
    public static int colorTheme = 0;
    public static int splashMode = 0;
    public static int jsBridgeLevel = 0;
    public static boolean customBuildEnabled = false;
    public static boolean isCustomBuild = false;
    public static boolean customBranding = false;
    public static boolean brandedBuild = false;
    public static boolean providerMode = false;
    public static boolean devMode = false;
    public static boolean devTest = false;
    public static boolean devTestEnabled = false;

    // licence and paid features: locked and unpaid
    public static String licenseKey = "";
    public static String registrationKey = "";
    public static int licenseLevel = 0;
    public static boolean paidFeaturesLocked = true;
    public static boolean paidVersion = false;
    public static boolean proVersion = false;
    public static String expiryDate = "12/12/2021 11:11:11";
    public static String proUrlShort = "";
    public static String proUrlLong = "";
    public static String decryptKey = "";

    // provider URIs and their overrides
    public static String accountUriOverride = "";
    public static String appNameOverride = "";
    public static String balanceUriOverride = "";
    public static String callbackUriOverride = "";
    public static String companyNameOverride = "";
    public static String newUserRegUriOverride = "";
    public static String p2pUriOverride = "";
    public static String providerUriOverride = "";
    public static String ratingUriOverride = "";
    public static String rechargeUriOverride = "";
    public static String smsUriOverride = "";
    public static String logoOverride = "";
    public static String accessNumber = "";
    public static String callbackAccessNumber = "";
    public static String voicemailNumber = "";
    public static String aboutUrl = "";
    public static String helpUrl = "";
    public static String licenseUrl = "";
    public static String supportPageUri = "";
    public static String supportMail = "";
    public static String supportEmail = "";
    public static String supportEmailSubject = "";
    public static String supportChatNumber = "";
    public static String forgotPasswordUrl = "";
    public static String httpBasicAuthUrl = "";
    public static String httpBasicAuthUser = "";
    public static String customUrl = "";
    public static String customUrlTitle = "";
    public static String ccWebViewUrlIncoming = "";
    public static String ccWebViewUrlOutgoing = "";
    public static String topDomain = "";
    public static String crashLogFile = "";

    // texts shown by the screens
    public static String headerText = "";
    public static String footerText = "";
    public static String logoText = "";
    public static String advertisementText = "";
    public static String messagePopupText = "";
    public static String serverLabel = "";
    public static String usernameCaption = "";

    // extra menus and social links
    public static String extraMenuTxt = "";
    public static String extraMenuUrl = "";
    public static String extraMenuTxt1 = "";
    public static String extraMenuUrl1 = "";
    public static String extraMenuTxt2 = "";
    public static String extraMenuUrl2 = "";
    public static String extraMenuTxt3 = "";
    public static String extraMenuUrl3 = "";
    public static String extraMenuTxt4 = "";
    public static String extraMenuUrl4 = "";
    public static String extraMenuTxt5 = "";
    public static String extraMenuUrl5 = "";
    public static String followUrl = "";
    public static String socialTitle1 = "";
    public static String socialUrl1 = "";
    public static String socialTitle2 = "";
    public static String socialUrl2 = "";
    public static String socialTitle3 = "";
    public static String socialUrl3 = "";

    // transfer names (settings transfername1..10)
    public static String transferName1 = "";
    public static String transferName2 = "";
    public static String transferName3 = "";
    public static String transferName4 = "";
    public static String transferName5 = "";
    public static String transferName6 = "";
    public static String transferName7 = "";
    public static String transferName8 = "";
    public static String transferName9 = "";
    public static String transferName10 = "";

    // new-user signup and verification
    public static boolean allowNewUser = false;
    public static boolean newUserRegistration = false;
    public static int autoCreateCount = 0;
    public static int autoGenPassword = 0;
    public static int passwordGenMode = 0;
    public static int passwordMode = 0;
    public static int signupMode = 0;
    public static int forceUniqueNewUsername = 0;
    public static String accountTypeUri = "";
    public static String didListUri = "";
    public static String countryListUri = "";
    public static String newUserCountryListUri = "";
    public static String formFieldsUri = "";
    public static String newUserFormFieldsUri = "";
    public static String signupApiUri = "";
    public static String sippyApiUri = "";
    public static String secondSignupUri = "";
    public static String smsVerifyUri = "";
    public static String lockPhoneUri = "";
    public static String lockPhoneNumberUri = "";
    public static String pinRequestTemplate = "";
    public static String loginTemplate = "";
    public static String pictureEmail = "";
    public static String pictureEmailText = "";
    public static String pictureMailAddress = "";
    public static String pictureMailBody = "";

    // uploads and file transfer
    public static String uploadUrl = "";
    public static String uploadUrlFallback = "";
    public static int uploadAddressMode = 0;
    public static String uploadAddressFrom = "";
    public static String uploadAddressTo = "";
    public static String profilePictureUploadUri = "";
    public static String ftpLogin = "";
    public static boolean fileTransfer = false;
    public static boolean fileTransferEnabled = false;

    // feature modes. Text messaging keeps the settings' -1 "auto guess" value (0 and 2 would
    // switch chat off); the settings whose option lists start with -1 "Auto/Default" start there.
    public static int textMessagingMode = -1;
    public static int messagingMode = -1;
    public static int dialPolicy = -1;
    public static int chatSupport = -1;
    public static int chatMode = 0;
    public static int externalChatMode = 0;
    public static int offlineChatMode = -1;
    public static int runServiceMode = -1;
    public static int operationMode = -1;
    public static int fineTuneMode = -1;
    public static int recentContactsMode = -1;
    public static int localContactListMode = -1;
    public static int normalizeNumberMode = -1;
    public static int autoStopOnPush = -1;
    public static int defaultAutoStop = -1;
    public static int tunnelingMode = 0;
    public static int tunnelMode = 0;
    public static int displayNotificationMode = 0;
    public static int useStunMode = 0;
    public static int themeIndex = 0;
    public static int useVoipMode = 0;
    public static int dialerIntegrationMode = 0;
    public static int storeCallHistoryMode = 0;
    public static int wifiOnlyMode = 0;
    public static int scheduledWakeupMode = 0;
    public static int enablePresenceMode = 0;
    public static int enableBlfMode = 0;
    public static int enablePushDefault = -1;
    public static int autoRestartMode = 0;
    public static int askForWhitelistMode = 0;
    public static int removeFromTaskMode = 0;
    public static int alwaysAllowLowCodecMode = 0;
    public static int sortContactsMode = 0;
    public static int filterContactsMode = 0;
    public static int syncContactsMode = 0;
    public static int backExitMode = 0;
    public static int editBeforeCallMode = 0;
    public static int quickAccessList = 0;
    public static int closeCallTimeout = 0;
    public static int countryCodeMode = 0;
    public static int dtmfEnabled = 0;
    public static int featureLevel = 0;
    public static int level = 0;
    public static int menuLevel = 0;
    public static int settingsLevel = 0;
    public static int settingsMode = 0;
    public static int userSettingsLevel = 0;
    public static int profileLevel = 0;
    public static int profileHeaderMode = 0;
    public static int presenceLevel = 0;
    public static int passwordDisplayLevel = 0;
    public static int passwordMask = 0;
    public static int showPasswordMode = 0;
    public static int loginPageMode = 0;
    public static int loginPhoneMode = 0;
    public static int qrLoginMode = 0;
    public static int forgotPasswordMode = 0;
    public static int inviteMode = 0;
    public static int receiverMode = 0;
    public static int sendLogMode = 0;
    public static int serverAddressMode = 0;
    public static int upperServerMode = 0;
    public static int unlockSlider = 0;
    public static int lineCount = 0;
    public static boolean loginPageEnabled = false;
    public static boolean loginFirst = false;
    public static boolean showServerOnLogin = false;
    public static boolean showCountryPrefix = false;
    public static boolean showTheme = false;
    public static boolean showPushWarnings = false;
    public static boolean countryPrefixEnabled = false;
    public static boolean requireCountryPrefix = false;
    public static boolean simpleMode = false;
    public static boolean hideSettingsList = false;
    public static boolean hideActionBarIcon = false;
    public static boolean hideIconFlag = false;
    public static boolean hideBrandName = false;
    public static boolean brandNameInLabels = false;
    public static boolean replaceSipLabel = false;
    public static boolean replaceSipWithAppName = false;
    public static boolean serverHidden = false;
    public static boolean useUpperServer = false;
    public static boolean upperServerEnabled = false;
    public static boolean warnOnDomainAddress = false;
    public static boolean startWithOs = false;
    public static boolean killOnExit = false;
    public static boolean forceForeground = false;
    public static boolean trackRinging = false;
    public static boolean udpPermissionCheck = false;
    public static boolean nativeCallReceiverEnabled = false;
    public static boolean ignoreApiPush = false;
    public static boolean enableOnFirstCall = false;

    // engine build defaults (ConfigDefaults)
    public static int startupMode = 0;
    public static boolean startMinimized = false;
    public static int defaultAccount = 0;
    public static int defaultCodec = -1;
    public static int serviceMode = 1;
    public static int networkMode = 1;
    public static int reconnectMode = 2;
    public static boolean debugEnabled = false;
    public static boolean tunnelEnabled = true;
    public static int tunnelPort = 9912;
    public static int serverListFormat = 9;
    public static String serverList = "";
    public static int httpPort = 80;
    public static int serverCount = 21;
    public static String tunnelSecret = "";
    public static String mediaHostList = "";
    public static int jitterSize = 10;
    public static int audioMode = 4;
    public static boolean bluetoothFix = true;
    public static boolean speakerOnMute = false;
    public static boolean separateVolumes = false;
    public static boolean detectCallLoad = false;
    public static int serviceStopMode = 4;
    public static int powerSaveMode = 0;
    public static int bluetoothMode = 2;
    public static int repeatCount = 50;
    public static int conferenceMode = 0;
    public static int ipv6Mode = 2311;
    public static int errorCorrection = 10;
    public static int errorBitrate = 24;
    public static int errorIpv6Mode = 2311;
    public static int errorCorrectionLevel = 11;
    public static boolean dtmfBuffered = false;
    public static int udpPingTimeout = -1;
    public static boolean udpPingUsesUpnp = false;
    public static boolean upnpMandatory = true;
    public static int callMode = 2;
    public static int maxCalls = -1;
    public static boolean showNotifications = true;
    public static boolean limitedUserMode = false;
    public static int equalizerMode = -1;

    // network and NAT
    // The NAT check (WorkerThread) asks this server instead of its built-in public ones.
    public static String customStunServer = "127.0.0.1";
    public static String customStunServer2 = "";
    public static int natDetectMode = 0;
    public static int natTraversal = 0;
    public static int upnpMode = 0;
    public static boolean useWidePortRangeGlobal = false;
    public static String uriPrefix = "";

    // push (FCM)
    public static int pushState = 0;
    public static String fcmToken = "";
    public static String fcmGateway = "";
    public static String fcmClientId = "";
    public static String fcmPackageName = "";

    // run-time state shared by the app and the engine
    public static long fcmWakeTime = 0;
    public static long lastWakeup = 0;
    public static long lastUnlockTime = 0;
    public static boolean networkSwitched = false;
    public static boolean nativeCallVisible = false;
    public static String pendingCommand = "";
    public static boolean busy = false;
    public static boolean callActive = false;
    public static int uncaughtHandlerMode = 0;
    public static int uploadCounter = 0;
    public static int stopCode = 0;
    public static boolean terminating = false;
    public static boolean fullStopFlag = false;
    public static boolean serverAddressChanged = false;


    // ---- clock, format and log helpers ----

    /** Milliseconds since boot (SystemClock.elapsedRealtime), the clock every engine timer uses. */
    public static long nowMillis() {
        return SystemClock.elapsedRealtime();
    }

    // Other names of nowMillis, still read by Call, PhoneService, Settings, TabAct, Accounts,
    // Filters and RewriteRules.
    public static long now() { return nowMillis(); }
    public static long getTickCount() { return nowMillis(); }
    public static long currentTime() { return nowMillis(); }
    public static long getCurrentTime() { return nowMillis(); }
    public static long getTimeMillis() { return nowMillis(); }
    public static long getTimestamp() { return nowMillis(); }
    public static long getSystemMillis() { return nowMillis(); }
    public static long elapsedMillis() { return nowMillis(); }

    /** Sleeps ms milliseconds; false when the thread was interrupted. */
    public static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static String intToString(int value) {
        return Integer.toString(value);
    }

    public static String longToString(long value) {
        return Long.toString(value);
    }

    public static String boolToString(boolean value) {
        return value ? "true" : "false";
    }

    public static String boolText(boolean value) { return boolToString(value); }

    /** Parses a decimal integer (surrounding spaces allowed); def when the text is not one. */
    public static int toInt(String text, int def) {
        if (text == null) return def;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String formatNumber(long value) {
        return longToString(value);
    }

    /** A duration in milliseconds as text: "850 msec", "12 sec", "7 min". */
    public static String formatDuration(long ms) {
        if (ms < 10000 && ms > -10000) return longToString(ms) + " msec";
        if (ms < 600000 && ms > -600000) return longToString(ms / 1000) + " sec";
        return longToString(ms / 60000) + " min";
    }

    /** Today's date as yyyyMMdd (local time), as put into upload names and URLs. */
    public static String dateString() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** The time of day as HHmmss (local time). */
    public static String timeString() {
        return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
    }

    /** Date and time as yyyyMMdd_HHmmss (local time). */
    public static String dateTimeString() {
        return dateString() + "_" + timeString();
    }

    public static String stackTraceToString(Throwable e) {
        if (e == null) return "";
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Latin-1 text of len bytes of data from off (one char per byte). */
    public static String bytesToString(byte[] data, int off, int len) {
        return new String(data, off, len, StandardCharsets.ISO_8859_1);
    }

    /** The bytes of a Latin-1 text (one byte per char). */
    public static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** Sets a JVM system property; false when it could not be set. */
    public static boolean setSystemProperty(String key, String value) {
        try {
            System.setProperty(key, value);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Name of a push state (the values of the "enablepush" setting) for the log. */
    public static String pushStateName(int state) {
        switch (state) {
            case -1: return "auto";
            case 0: return "no";
            case 1: return "yes auto";
            case 2: return "yes direct";
            case 3: return "yes gateway";
            default: return intToString(state);
        }
    }

    /** Name of a MediaRecorder/MediaPlayer error code ("what") for the log. */
    public static String errorName(int what) {
        switch (what) {
            case 1: return "unknown error";
            case 100: return "server died";
            default: return intToString(what);
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.US).startsWith("windows");
    }

    /** A desktop Linux (Android reports "Linux" too, with its own java.vendor). */
    public static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase(Locale.US).startsWith("linux")
                && !System.getProperty("java.vendor", "").startsWith("The Android Project");
    }

    /** When the app was first installed (milliseconds since 1970), 0 when unknown. */
    public static long getInstallTime() {
        try {
            Context c = AppCore.getInstance().getAppContext();
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).firstInstallTime;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** The video settings (videoWidth, videoHeight, sendChatOnEnter) of the engine. */
    public static Engine getVideoSettings() {
        return getInstance();
    }

    /** A call is up on the engine's lines (its audio is in use). */
    public static boolean isAudioBusy() {
        Engine e = instance;
        return e != null && e.isCallRunning();
    }

    /** An incoming call is ringing. */
    public static boolean isCallPending() {
        Engine e = instance;
        return e != null && e.isRinging();
    }

    public static boolean isBusy() {
        return busy || callActive || isAudioBusy() || isCallPending();
    }

    /** Incoming calls reach the app through the push gateway (push state 3 in effect). */
    public static boolean isPushOnly() {
        Engine e = instance;
        return e != null && e.getEffectivePushState() == 3;
    }

    /** The running engine session, else the holder that logs and keeps settings until one starts. */
    public static Engine getInstance() {
        Engine e = instance;
        if (e != null) return e;
        synchronized (Engine.class) {
            if (holder == null) holder = new Engine();
            return holder;
        }
    }

    /** Logs a message from a place where no engine instance may be usable (catch blocks). */
    public static void logFatal(String msg) {
        try {
            getInstance().log(1, "ERROR, " + msg, false);
        } catch (Throwable e) {
            android.util.Log.e("AJVoIP", msg);
        }
    }

    /** Records an uncaught exception: logged, and appended to crashLogFile when one is set. */
    public static void reportException(String msg) {
        logFatal(msg);
        String name = crashLogFile;
        if (name == null || name.length() < 1) return;
        try {
            Engine e = getInstance();
            File f = new File(name);
            if (!f.isAbsolute() && e.context != null) f = new File(e.context.getFilesDir(), name);
            FileWriter w = new FileWriter(f, true);
            try {
                w.write(dateTimeString() + " " + msg + "\r\n");
            } finally {
                w.close();
            }
        } catch (Throwable e) {
            android.util.Log.e("AJVoIP", "crash log write failed " + e);
        }
    }


    // ---- logger and settings holder of the engine parts ----

    /** The running engine session; its constructor sets it. */
    public static Engine instance = null;
    private static Engine holder = null;

    public Context context = null;
    /** Messages above this level are dropped; levels 0 and 1 always pass. */
    public int logLevel = 1;

    /** A holder without a session: it logs and keeps settings (see getInstance). */
    protected Engine() {
    }

    /** Writes one line to the app log (AppCore), or to the Android log when that fails. */
    public void log(int level, String msg, boolean unused) {
        if (level > 1 && level > logLevel) return;
        try {
            AppCore.getInstance().log(level, msg);
        } catch (Throwable e) {
            android.util.Log.v("AJVoIP", msg);
        }
    }

    public void log(int level, String msg) {
        log(level, msg, false);
    }

    /** Logs an exception caught at the place named by where; the stack trace from level 5. */
    public void logException(int level, String where, Throwable t) {
        if (level > 1 && level > logLevel) return;
        String msg = "ERROR, catch on " + where + ": " + t;
        if (logLevel >= 5) msg += "\r\n" + stackTraceToString(t);
        log(level, msg, false);
    }

    /** Level at which the engine parts log their routine events (uploads, downloads). */
    public int eventLogLevel = 3;

    /** Last checkpoint of each engine thread, by thread id (where a stuck thread stands). */
    public final Map<Long, String> threadCheckpoints = new ConcurrentHashMap<Long, String>();

    /** Called first by each engine thread: names the thread and records it. */
    public void registerThread(String name) {
        Thread t = Thread.currentThread();
        try {
            t.setName(name);
        } catch (Throwable e) {
        }
        threadCheckpoints.put(t.getId(), name);
        if (logLevel >= 6) log(6, "EVENT, thread started: " + name, false);
    }

    /** Records where the current thread is, with the time. */
    public void checkpoint(String where) {
        threadCheckpoints.put(Thread.currentThread().getId(), where + " @" + longToString(nowMillis()));
    }

    // settings: kept in the app's settings store (AppCore)

    public int getIntSetting(String name, int def) {
        try {
            return AppCore.getInstance().getIntSetting(name, def, false);
        } catch (Throwable e) {
            logException(3, "getIntSetting " + name, e);
            return def;
        }
    }

    public void putIntSetting(String name, int value) {
        try {
            AppCore.getInstance().setSetting(name, intToString(value));
        } catch (Throwable e) {
            logException(3, "putIntSetting " + name, e);
        }
    }

    /** The local account's user name ("sipusername"), "" when none. */
    public String getLocalUserId() {
        try {
            String u = AppCore.getInstance().getSetting("sipusername", false);
            return u == null ? "" : u;
        } catch (Throwable e) {
            return "";
        }
    }

    /** A text setting of the app's settings store, def when it is not set. */
    public String getSetting(String name, String def) {
        try {
            String v = AppCore.getInstance().getSetting(name, false);
            return v == null || v.length() < 1 ? def : v;
        } catch (Throwable e) {
            return def;
        }
    }

    // video settings (0: the camera's own size)
    public int videoWidth = 0;
    public int videoHeight = 0;
    public boolean sendChatOnEnter = false;

    // settings of the connection (ConfigDefaults.applyDefaults writes them)
    public int transportMode = 0;
    public int encryptionMode = 0;
    public boolean tunnelActive = false;
    public int connectionMode = 0;
    public int retryMode = 0;
    public int fallbackMode = 0;
    public String primaryAddress = "";
    public String primaryUser = "";
    public String primaryPassword = "";
    public String primaryAlias = "";
    public String primaryOptions = "";
    public int primaryVersion = 0;
    public int primaryConnectTimeout = 0;
    public int primaryRegisterInterval = 0;
    public int primaryRangeStart = 0;
    public int primaryRangeEnd = 0;
    public int primaryPort = 0;
    public int primaryKeyBits = 0;
    public String primaryModulus = "";
    public String primaryExponent = "";
    public int hostListMode = 0;
    public String hostList = "";
    public String baseHostList = "";
    public int clientNumber = 0;
    public String clientTag = "";
    public String secondaryAddress = "";
    public String secondaryUser = "";
    public String secondaryPassword = "";
    public String secondaryAlias = "";
    public int secondaryVersion = 0;
    public int secondaryConnectTimeout = 0;
    public int secondaryRegisterInterval = 0;
    public int secondaryRangeStart = 0;
    public int secondaryRangeEnd = 0;
    public int secondaryPort = 0;
    public int secondaryKeyBits = 0;
    public String secondaryModulus = "";
    public String secondaryExponent = "";
    public int probeCount = 0;
    public int webPort = 0;
    public int tlsPort = 0;
    public int portRangeStart = 0;
    public int portRangeEnd = 0;
    public boolean autoReconnect = false;

    // native audio (Mediaench): 0 off; the project ships no native library
    public int useNativeAudio = 0;
    public int useNativeAudioTurnedOffAt = 0;

    public static boolean isMediaenchEnabled() {
        return getInstance().useNativeAudio != 0;
    }

    /** Time (nowMillis) of the last change of the call history records. */
    public long callRecordStamp = 0;

    /** A random whole number from min to max, both included. */
    public int randomInRange(int min, int max) {
        if (max <= min) return min;
        return min + random.nextInt(max - min + 1);
    }

    public final Random random = new Random();

    /**
     * Decoder of the hidden "encrypted__N__" constants. It decodes nothing: the values stay
     * hidden, and the text is returned as given.
     */
    public String decodeString(String text, String key, int mode) {
        return text;
    }

    /** DNS lookup threads running (DnsThread). */
    public int dnsThreads = 0;

    // downloads (FtpDownloadThread)
    public String pathSeparator = File.separator;
    public String ftpDownloadUrl = "";
    public int provisioningLevel = 0;
    public String serverAddress = "";
    /** Nonzero: the next download goes into memoryDownloadData instead of a file. */
    public int memoryDownload = 0;
    public String memoryDownloadData = "";

    // audio parts (AudioQueue, VoiceActivityDetector, AEC)
    public boolean shuttingDown = false;
    /** Packets an audio queue may hold before it drops. */
    public int queueLimit = 30;
    /** Average processing time of each audio queue type (see AudioQueue.typeName); -1 unknown. */
    public int[] queueStats = null;
    private final java.util.Set<String> reported = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    /** Logs an audio diagnostic the first time it is seen. */
    public void reportOnce(String what) {
        if (reported.add(what)) log(3, "WARNING, audio report: " + what, false);
    }

    /** Levels of the sent (level*) and received (recv*) audio, summed by VoiceActivityDetector. */
    public long levelSum = 0;
    public int levelCount = 0;
    public int levelMax = 0;
    public boolean levelFlag = false;
    public long recvSum = 0;
    public int recvCount = 0;
    public int recvMax = 0;
    public boolean recvFlag = false;
    public int activeChannels = 0;
    public int pendingCount = 0;

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public int aecFrameLength = 1920;
    public int aecBufferCount = 3;
    public final Object aecInitLock = new Object();
    public long aecInitStart = 0;
    public String aecDescription = "";
    public boolean aecDisabled = false;
    public int aecInstanceCounter = 0;
    public long aecPauseUntil = 0;
    public int aecState = 0;
    public int pauseMode = 0;
    public int audioErrorCount = 0;
    public long lastPlaybackTime = 0;

    public int getBuildNumber() {
        return buildNumber;
    }

    // engine session (instance side)

    /** The SIP client of this session (PhoneApi.start sets it). */
    public PhoneApi phoneApi = null;
    public WebPhoneApi webPhoneApi = null;
    /** Id of the thread that started the session. */
    public long threadId = 0;
    /** nowMillis of the SIP client's start, of the last dial, of the last user action (call, answer, hangup). */
    public long startTime = 0;
    public long dialTime = 0;
    public long lastUserActionTime = 0;
    /** nowMillis of the last chat or file activity (0: none yet). */
    public long lastActivityTime = 0;
    /** nowMillis of the last successful registration. */
    public long lastRegisterTime = 0;
    public boolean registeredOnce = false;
    /** Registration failures in a row (largest of the accounts). */
    public int failCount = 0;
    /** Calls on the lines. */
    public int activeCalls = 0;
    public int activeCount = 0;
    /** Cleared to end the SIP loop before a stop. */
    public boolean keepRunning = true;
    public boolean audioEnabled = true;
    /** Note stored with the next call log entry. */
    public String callNote = "";
    /** Summary of the last call (the "last call details" menu). */
    public String lastCallDetails = "";
    /** Transport of the server and of the proxy (the settings' "transport"); 12 and 23 carry no push. */
    public int transportType = -1;
    public int proxyTransportType = -1;
    public boolean pushApiCalled = false;
    /** Bluetooth audio: 8 and above on, 4 off, 10 kept on. */
    public int bluetoothState = 4;
    /** Ringtone state, stopped by the call screen. */
    public int ringState = 0;
    public boolean ringStopped = false;
    public int ringVolume = 0;
    public long ringUntilMillis = 0;
    boolean idle = false;
    public final Map<String, String> notes = new ConcurrentHashMap<String, String>();

    /** A new engine session: it becomes the running instance. */
    public Engine(Context context, WebPhoneApi api) {
        this.context = context;
        this.webPhoneApi = api;
        this.threadId = Thread.currentThread().getId();
        try {
            logLevel = AppCore.getInstance().getIntSetting("loglevel", logLevel, false);
        } catch (Throwable e) {
        }
        instance = this;
    }

    public void setPhoneApi(PhoneApi api) {
        phoneApi = api;
    }

    LineManager lines() {
        PhoneApi p = phoneApi;
        return p == null ? null : p.lineManager;
    }

    /** The SIP client runs. */
    public boolean isActive() {
        LineManager lm = lines();
        return lm != null && lm.running && keepRunning;
    }

    public boolean isReady() {
        return isActive();
    }

    public boolean isRegistered() {
        LineManager lm = lines();
        return lm != null && lm.running && lm.isRegistered();
    }

    public boolean isConnected() {
        return isRegistered();
    }

    /** The stack runs and may register (not turned off by unregister). */
    public boolean isEnabled() {
        return isActive() && phoneApi.registrationEnabled;
    }

    /** The SIP user of the first account, else the settings' one. */
    public String getUsername() {
        LineManager lm = lines();
        if (lm != null && lm.accounts.size() > 0) return lm.accounts.get(0).user;
        return getLocalUserId();
    }

    public int getRegisterFailCount() {
        LineManager lm = lines();
        int n = 0;
        if (lm != null) for (LineManager.Account a : lm.accounts) n = Math.max(n, a.failCount);
        return n;
    }

    /**
     * Why the stack should be restarted: 2 the network changed, 1 an account has not been
     * registered for 10 minutes, 0 no reason.
     */
    public int restartReason() {
        if (networkSwitched) return 2;
        LineManager lm = lines();
        if (lm != null)
            for (LineManager.Account a : lm.accounts)
                if (a.enabled && !a.registered && a.failCount > 0 && registeredOnce && nowMillis() - lastRegisterTime > 600000) return 1;
        return 0;
    }

    /** An incoming call rings (not ignored). */
    public boolean isRinging() {
        LineManager lm = lines();
        if (lm == null) return false;
        synchronized (lm) {
            for (Line l : lm.lines.values()) if (l.state == Line.INCOMING && !l.ignored) return true;
        }
        return false;
    }

    public boolean isCallRunning() {
        LineManager lm = lines();
        return lm != null && lm.getCallCount() > 0;
    }

    public boolean isSpeakerOn() {
        return phoneApi != null && phoneApi.speakerOn;
    }

    /** "Call duration: h:mm:ss" of a line's call (-1: the active line, else the last call). */
    public String getCallInfo(String line) {
        LineManager lm = lines();
        if (lm == null) return "";
        long ms;
        synchronized (lm) {
            Line l = lm.lines.get(toInt(line, -1) < 1 ? lm.activeLine : toInt(line, -1));
            ms = l != null ? l.duration() : phoneApi.lastCallDuration;
        }
        long s = ms / 1000;
        return String.format(Locale.US, "Call duration: %d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /** Voice recording on (1) or off (0). */
    public boolean setVoiceRecording(int on, int type, String file) {
        return phoneApi != null && phoneApi.setRtpHeaderExtension(on, type, file, -2);
    }

    /**
     * Runs the API commands "name[,parameter]", one a line (AppCore.callApi): call, hangup, accept,
     * reject, hold, unhold, dtmf, register, unregister (an "API_" prefix is allowed).
     */
    public void runCommand(String command) {
        PhoneApi p = phoneApi;
        if (p == null || command == null) return;
        if (command.indexOf('\n') >= 0) {
            for (String c : command.split("\r?\n")) if (c.trim().length() > 0) runCommand(c);
            return;
        }
        int comma = command.indexOf(',');
        String name = (comma < 0 ? command : command.substring(0, comma)).trim().toLowerCase(Locale.US);
        if (name.startsWith("api_")) name = name.substring(4);
        String param = comma < 0 ? "" : command.substring(comma + 1).trim();
        log(3, "EVENT,run command " + command, false);
        if (name.equals("call")) p.setMixLevel(-1, param, 0);
        else if (name.equals("hangup")) p.hangup(-1, "");
        else if (name.equals("accept")) p.acceptCall(-1, -1, 0, -2, -2);
        else if (name.equals("reject")) p.reject(-1);
        else if (name.equals("hold")) p.setHold(-1, true);
        else if (name.equals("unhold")) p.setHold(-1, false);
        else if (name.equals("dtmf")) p.sendDtmf(-1, param);
        else if (name.equals("register")) p.enableRegistration();
        else if (name.equals("unregister")) p.unregister(0);
        else log(2, "WARNING,unknown command " + command, false);
    }

    public boolean isIdle() {
        return idle;
    }

    /** Idle mode (screen off, no call): no keep-alives. Returns true when the mode changed. */
    public boolean setIdle(boolean enabled, int source, boolean fromApi) {
        if (idle == enabled) return false;
        idle = enabled;
        LineManager lm = lines();
        if (lm != null) lm.idle = enabled;
        if (logLevel >= 5) log(5, "EVENT,idle " + boolToString(enabled) + " (" + source + (fromApi ? " api)" : ")"), false);
        return true;
    }

    /**
     * The push state: the stored one (stored true), else the one in effect, or 23 when push is
     * asked for but cannot work (no token for the gateway).
     */
    public int getPushState(boolean stored) {
        if (stored) return pushState;
        int s = getEffectivePushState();
        if (pushState >= 1 && s < 3 && fcmClientId.length() < 1 && fcmToken.length() < 1) return 23;
        return s;
    }

    /** Push in effect: 3 (gateway) only with gateway and token, else 1; 0 off or on a transport without push. */
    public int getEffectivePushState() {
        int s = pushState;
        if (s < 0) return 0;
        if (transportType == 12 || transportType == 23 || proxyTransportType == 12 || proxyTransportType == 23) return 0;
        if (s == 3 && (fcmGateway.length() < 1 || (fcmClientId.length() < 1 && fcmToken.length() < 1))) return 1;
        return s;
    }

    public void setPushState(int state, int source) {
        if (logLevel >= 5) log(5, "EVENT,push state " + state + " from " + source, false);
        pushState = state;
    }

    public String getPackageName() {
        if (fcmPackageName.length() > 0) return fcmPackageName;
        try {
            return context == null ? "" : context.getPackageName();
        } catch (Throwable e) {
            return "";
        }
    }

    public void setNote(String name, String value) {
        notes.put(name, value);
        if (logLevel >= 5) log(5, "EVENT,note " + name + ": " + value, false);
    }

    public void logVerbose(String msg) {
        log(5, "EVENT," + msg, false);
    }

    /** Stops the SIP client (code 2: quickly). */
    public void stop(int code) {
        if (phoneApi != null) phoneApi.stopApi(code);
    }

    public void exit() {
        stop(0);
    }

    public void exitEx() {
        stop(2);
    }

    /** Logs a message with the exception that came with it (the stack trace from level 5). */
    public void log(int level, String msg, Throwable t) {
        logException(level, msg, t);
    }

    // Opus encoder configuration (OpusCodec). -1: no override, the codec's own choice.
    /** 1 lets the bandwidth float, 2 also the bitrate. */
    public int autoMode = 0;
    public int sampleRateOverride = -1;
    public int bitrateOverride = -1;
    public int expectedLossOverride = -1;
    public int complexityOverride = -1;
    /** In-band FEC (on here), DTX and VBR: 1 on, 0 off, -1 the codec's default (FEC off, DTX by dtxHint, VBR on). */
    public int fecMode = 1;
    public int dtxMode = -1;
    public int dtxHint = 0;
    public int vbrMode = -1;
    /** Opus packets decoded as lost or empty. */
    public int decodedPackets = 0;

    /**
     * How lossy the network is taken to be, from the "cfgnetworkspeed" setting: 0 slow (lower
     * bitrate, more loss expected), 1 normal, 2 fast or auto guess.
     */
    public int getPacketLossMode() {
        int speed = getIntSetting("cfgnetworkspeed", 0);
        if (speed == 1) return 0;
        if (speed == 2) return 1;
        return 2;
    }

    /**
     * The processing time the encoder may take, as a latency budget in ms from the "cfgcpuspeed"
     * setting (1 very slow .. 5 very high; auto guess counts as high): a faster CPU allows a higher
     * Opus complexity.
     */
    public int getLatencyMs() {
        switch (getIntSetting("cfgcpuspeed", 0)) {
            case 1: return 400;
            case 2: return 800;
            case 3: return 1400;
            case 5: return 3200;
            default: return 2400;
        }
    }

    // text helpers (SiprecRecording, HttpRequestTask)

    /** The text with every occurrence (all false: the first) of what replaced by with. */
    public String replaceText(String text, String what, String with, boolean all) {
        if (text == null || what == null || what.length() < 1) return text;
        if (with == null) with = "";
        if (all) return text.replace(what, with);
        int i = text.indexOf(what);
        return i < 0 ? text : text.substring(0, i) + with + text.substring(i + what.length());
    }

    public String replaceText(String text, String what, String with) {
        return replaceText(text, what, with, true);
    }

    /** Position of marker in text from index from (negative: 0), -1 when absent. */
    int find(String text, String marker, boolean ignoreCase, int from) {
        if (text == null || marker == null) return -1;
        if (ignoreCase) {
            text = text.toLowerCase(Locale.US);
            marker = marker.toLowerCase(Locale.US);
        }
        return text.indexOf(marker, Math.max(0, from));
    }

    /** The text before marker; the whole text when marker is absent. */
    public String substringBefore(String text, String marker, boolean ignoreCase, int from) {
        int i = find(text, marker, ignoreCase, from);
        return i < 0 ? (text == null ? "" : text) : text.substring(0, i);
    }

    /** The text after marker; "" when marker is absent. */
    public String substringAfter(String text, String marker, boolean ignoreCase, int from) {
        int i = find(text, marker, ignoreCase, from);
        return i < 0 ? "" : text.substring(i + marker.length());
    }

    /** The text between start and the next end after it (or to the end); "" when start is absent. */
    public String substringBetween(String text, String start, String end, boolean ignoreCase) {
        int i = find(text, start, ignoreCase, 0);
        if (i < 0) return "";
        i += start.length();
        int j = find(text, end, ignoreCase, i);
        return j < 0 ? text.substring(i) : text.substring(i, j);
    }

    /** Name of a line state (Line.IDLE .. Line.ENDED). */
    public String formatStatus(int state) {
        switch (state) {
            case Line.IDLE: return "Idle";
            case Line.CALLING: return "CallSetup";
            case Line.EARLY: return "Ringing";
            case Line.INCOMING: return "Incoming";
            case Line.CONNECTED: return "Speaking";
            case Line.ENDED: return "Finished";
            default: return intToString(state);
        }
    }
}
