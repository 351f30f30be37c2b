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
    public static boolean allowNewUser = true;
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
    public static boolean fileTransfer = true;
    public static boolean fileTransferEnabled = true;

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
    public static int displayNotificationMode = 1; // "On calls": missed-call and chat notifications, and the status during calls
    public static int useStunMode = 0;
    public static int themeIndex = 0;
    public static int useVoipMode = 3; // VoIP on a network of medium quality or better, as SettingsCache.useVoip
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
    public static int featureLevel = 8;
    public static int level = 10;
    public static int menuLevel = 1;
    public static int settingsLevel = 7;
    public static int settingsMode = 0;
    public static int userSettingsLevel = 0;
    public static int profileLevel = 1;
    public static int profileHeaderMode = 0;
    public static int presenceLevel = 1;
    public static int passwordDisplayLevel = 0;
    public static int passwordMask = 0;
    public static int showPasswordMode = 0;
    public static int loginPageMode = 1;
    public static int loginPhoneMode = 0;
    public static int qrLoginMode = 2;
    public static int forgotPasswordMode = 0;
    public static int inviteMode = 0;
    public static int receiverMode = 0;
    public static int sendLogMode = 0;
    public static int serverAddressMode = 0;
    public static int upperServerMode = 0;
    public static int unlockSlider = 0;
    public static int lineCount = 0;
    public static boolean loginPageEnabled = true;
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

    /** Parses a decimal integer (surrounding spaces allowed); def when the text is not one. */
    public static int toInt(String text, int def) {
        if (text == null) return def;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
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

    /** The hidden "encrypted__3__" values (the pro URLs): not decoded either (decodeString). */
    public String decrypt(String text) {
        return decodeString(text, decryptKey, 3);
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
        new ConfigDefaults(this).applyDefaults();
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

    public boolean isRegistered() {
        LineManager lm = lines();
        return lm != null && lm.running && lm.isRegistered();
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
     * reject, hold, unhold, dtmf, register, unregister, adduser (presence of a number),
     * setpresencestatus, subscribeblf (an "API_" prefix is allowed).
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
        else if (name.equals("adduser")) p.subscribePresence(param);
        else if (name.equals("setpresencestatus")) p.publishPresence(param);
        else if (name.equals("subscribeblf")) p.subscribeBlf(param);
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

    // ==== network parts: network check, DNS, NAT check, uploads, async tasks ====

    // ---- network check (InetCheckThread) ----

    /** Ends the network check (stopParts sets it). */
    public volatile boolean stopFlag = false;
    /** Cuts the network check's current wait short (a network came or went); the check clears it. */
    public volatile boolean wakeSignal = false;
    /** Spreads the checks of many clients: a random first delay and interval. */
    public boolean fastStart = false;
    /** A network is connected (Android's state, kept up to date by the network check). */
    public volatile boolean netAvailable = false;
    /** nowMillis of the last probe, 0 before the first. */
    public volatile long lastCheckTime = 0;
    /** What the last probe found (see probeNetwork), -1 before the first. */
    public volatile int lastProbeState = -1;
    /** 1 the network check registered again, 2 the network changed; the check moves both to 3. */
    public volatile int retryState = 0;
    /** The network came back (or changed) since the last tryConnect. */
    public volatile boolean netRestored = false;
    /** Mobile data is preferred: no registration retry after a good probe (InetCheckThread.needsCheck). */
    public boolean preferCell = false;
    /** The local address of the route towards the SIP server, from the last probe. */
    public volatile String localIp = "";
    public InetCheckThread netCheck = null;
    Object networkCallback = null;
    /** The session stops or has stopped (the engine parts end their work). */
    public volatile boolean stopping = false;
    public volatile boolean terminated = false;
    /** The SIP stack runs, or is starting (HttpRequestTask restarts it on a server address change). */
    public boolean stackRunning = false;
    public boolean stackStarting = false;

    /** Starts the network check of this session unless it runs (PhoneApi.start, after the stack started). */
    public synchronized void startNetworkCheck() {
        // A stack (re)start takes the new network in.
        networkSwitched = false;
        stopFlag = false;
        stopping = false;
        terminated = false;
        stackRunning = true;
        netAvailable = isNetworkConnected();
        watchNetwork();
        if (netCheck != null && netCheck.isAlive()) return;
        netCheck = new InetCheckThread(this);
        netCheck.setDaemon(true);
        netCheck.start();
    }

    /** The session stops (PhoneApi.stopApi): the network check ends, the parts see stopping. */
    public synchronized void stopParts() {
        stopFlag = true;
        stopping = true;
        terminated = true;
        stackRunning = false;
        try {
            if (networkCallback != null && context != null)
                ((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback((android.net.ConnectivityManager.NetworkCallback) networkCallback);
        } catch (Throwable e) {
            logException(4, "network callback", e);
        }
        networkCallback = null;
    }

    /** Follows Android's default network: netAvailable, and a wake-up of the check on each change. */
    void watchNetwork() {
        if (networkCallback != null || context == null || getSdkVersion() < 24) return;
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.ConnectivityManager.NetworkCallback cb = new android.net.ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(android.net.Network network) {
                    if (!netAvailable) netRestored = true;
                    netAvailable = true;
                    wakeSignal = true;
                }

                @Override
                public void onLost(android.net.Network network) {
                    netAvailable = isNetworkConnected();
                    wakeSignal = true;
                }
            };
            cm.registerDefaultNetworkCallback(cb);
            networkCallback = cb;
        } catch (Throwable e) {
            logException(4, "network callback", e);
        }
    }

    android.net.NetworkInfo activeNetwork() {
        if (context == null) return null;
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Android reports a connected network (true where it cannot tell). */
    public boolean isNetworkConnected() {
        try {
            if (context == null || context.getSystemService(Context.CONNECTIVITY_SERVICE) == null) return true;
            android.net.NetworkInfo info = activeNetwork();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            return true;
        }
    }

    /** The network is metered and Android's data saver restricts the app in the background. */
    public boolean isLimited() {
        try {
            if (context == null || getSdkVersion() < 24) return false;
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null && cm.isActiveNetworkMetered() && cm.getRestrictBackgroundStatus() == android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The SIP server the probe looks for: the first account's proxy or domain, else serverAddress. */
    String probeTarget() {
        LineManager lm = lines();
        if (lm != null && lm.accounts.size() > 0) {
            LineManager.Account a = lm.accounts.get(0);
            return a.proxy.length() > 0 ? a.proxy : a.domain;
        }
        return serverAddress;
    }

    /** The local address of the route towards host[:port] (no packet is sent); "" when there is none. */
    public String localAddressTowards(String hostPort) {
        if (hostPort == null || hostPort.trim().length() < 1) return "";
        java.net.DatagramSocket s = null;
        try {
            s = new java.net.DatagramSocket();
            s.connect(LineManager.address(hostPort));
            String ip = addressToString(s.getLocalAddress());
            return ip.equals("0.0.0.0") || ip.equals("::") ? "" : ip;
        } catch (Throwable e) {
            if (logLevel >= 5) log(5, "EVENT,no route to " + hostPort + ": " + e, false);
            return "";
        } finally {
            if (s != null) s.close();
        }
    }

    /** The first address of an up network interface other than loopback, else "". */
    public static String interfaceAddress() {
        try {
            for (java.net.NetworkInterface n : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!n.isUp() || n.isLoopback()) continue;
                for (java.net.InetAddress a : java.util.Collections.list(n.getInetAddresses()))
                    if (a instanceof java.net.Inet4Address) return a.getHostAddress();
            }
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * Probes the network (InetCheckThread): 2 a network with a route to the SIP server (or any
     * network when no server is set), 1 a network without that route, 0 no network. A local
     * address other than the last probe's means the network changed: networkSwitched is set (the
     * service restarts the stack on it). A good probe after a bad one means the network came back.
     * retry: tryConnect follows a good probe. force: probe even when the last probe is under a
     * second old.
     */
    public int probeNetwork(boolean force, boolean retry) {
        if (!force && lastCheckTime != 0 && nowMillis() - lastCheckTime < 1000 && lastProbeState >= 0) return lastProbeState;
        int state;
        String ip = "";
        netAvailable = isNetworkConnected();
        if (!netAvailable) {
            state = 0;
        } else {
            String target = probeTarget();
            ip = target.trim().length() > 0 ? localAddressTowards(target) : interfaceAddress();
            state = ip.length() > 0 || target.trim().length() < 1 ? 2 : 1;
        }
        if (ip.length() > 0) {
            if (localIp.length() > 0 && !localIp.equals(ip)) {
                log(2, "EVENT,network changed: local address " + localIp + " is now " + ip, false);
                networkSwitched = true;
                netRestored = true;
                retryState = 2;
            }
            localIp = ip;
        }
        if (state == 2 && (lastProbeState == 0 || lastProbeState == 1)) netRestored = true;
        lastProbeState = state;
        lastCheckTime = nowMillis();
        if (logLevel >= 5) log(5, "EVENT,network probe: " + state + " " + ip, false);
        if (retry && state == 2) tryConnect(false);
        return state;
    }

    /**
     * When the network came back (or changed), registers again at once the accounts that lost
     * their registration, instead of at their next retry (first: the first round, which probes
     * before). True when a registration was started.
     */
    public boolean tryConnect(boolean first) {
        if (first) probeNetwork(true, false);
        PhoneApi p = phoneApi;
        LineManager lm = lines();
        if (p == null || lm == null || !lm.running || !netAvailable || !netRestored || !p.registrationEnabled || stopFlag) return false;
        netRestored = false;
        boolean lost = false;
        synchronized (lm) {
            for (LineManager.Account a : lm.accounts) if (a.enabled && !a.registered && !a.registering) lost = true;
        }
        if (!lost) return false;
        log(3, "EVENT,network check: registering again", false);
        retryState = 1;
        p.checkConnection();
        return true;
    }

    /**
     * How good the network is for calls (the "usevoip" choices): 2 Wi-Fi or wired, 1 another
     * (mobile) network, 0 one without a route to the server or under data saver, -1 none.
     */
    public int getNetworkQuality() {
        if (!isNetworkConnected()) return -1;
        if (lastProbeState == 1 || isLimited()) return 0;
        try {
            android.net.NetworkInfo info = activeNetwork();
            if (info == null || info.getType() == android.net.ConnectivityManager.TYPE_WIFI || info.getType() == android.net.ConnectivityManager.TYPE_ETHERNET) return 2;
        } catch (Throwable e) {
        }
        return 1;
    }

    /** A network is connected and the last probe (if any) found a route to the server. */
    public boolean isOnline() {
        return isNetworkConnected() && lastProbeState != 0 && lastProbeState != 1;
    }

    // ---- DNS (DnsThread, HttpRequestTask's lookups, the NAT check) ----

    /** 0 the system's resolver, else the engine's own DNS queries (to dnsServer). */
    public int dnsMode = 0;
    /** DNS server "host[:port]" of the engine's own queries; "" the network's (Android's, else /etc/resolv.conf). */
    public String dnsServer = "";
    /** Addresses found, by host (cachedAddress); SRV answers under "srv:" + host. */
    public final Map<String, String> dnsCache = new ConcurrentHashMap<String, String>();
    public int pendingALookups = 0;
    public int pendingSrvLookups = 0;
    public int pendingLocalIpLookups = 0;
    /** ",host," of the host re-resolutions (HttpRequestTask 45) still pending. */
    public String pendingGLookups = "";
    /** "kind+thread+host;" of the lookups running (HttpRequestTask). */
    public String runningLookups = "";
    /** "host," of the hosts re-resolved to an address. */
    public String resolvedHosts = "";
    public String lastAHost = "";
    public String lastAResult = "";
    public int aResultReady = 0;
    public String lastSrvHost = "";
    public String lastSrvResult = "";
    public int srvResultReady = 0;
    public String localIpFromGoogle = "";
    public int restartCount = 0;
    public long lastRestartTime = 0;
    /** 6: the server address changed. */
    public int pendingAction = 0;

    public String resolveHost(String host) {
        return resolveHost(host, false, true, 0);
    }

    public String resolveHost(String host, boolean fresh, int mode) {
        return resolveHost(host, fresh, true, mode);
    }

    /**
     * The address of host (a "host:port" loses its port) from the system's resolver, an IPv4 one
     * first; "" when it has none. fresh skips the cache, store keeps the answer in it. mode only
     * names the caller in the log.
     */
    public String resolveHost(String host, boolean fresh, boolean store, int mode) {
        String h = hostOf(host);
        if (h.length() < 1 || isValidIp(h)) return h;
        String c = dnsCache.get(h);
        if (!fresh && c != null) return c;
        try {
            java.net.InetAddress[] all = java.net.InetAddress.getAllByName(h);
            String ip = "";
            for (java.net.InetAddress a : all) if (ip.length() < 1 && a instanceof java.net.Inet4Address) ip = addressToString(a);
            if (ip.length() < 1 && all.length > 0) ip = addressToString(all[0]);
            if (store && ip.length() > 0) dnsCache.put(h, ip);
            if (logLevel >= 5) log(5, "EVENT,dns " + h + ": " + ip + " (" + mode + ")", false);
            return ip;
        } catch (Throwable e) {
            log(3, "WARNING,dns lookup failed for " + h + ": " + e, false);
            return "";
        }
    }

    /** resolveHost by the engine's own DNS query (dnsMode) to dnsServer. */
    public String resolveHostAlt(String host, boolean fresh, int mode) {
        String h = hostOf(host);
        if (h.length() < 1 || isValidIp(h)) return h;
        String c = dnsCache.get(h);
        if (!fresh && c != null) return c;
        try {
            java.util.List<String> r = dnsQuery(h, 1);
            if (r.size() < 1) return "";
            dnsCache.put(h, r.get(0));
            return r.get(0);
        } catch (Throwable e) {
            log(3, "WARNING,dns query failed for " + h + ": " + e, false);
            return "";
        }
    }

    /** A lookup with options (lookupOptions): 1 skips the cache. store keeps the answer. */
    public String resolveHostExtended(String host, int mode, int options, boolean store) {
        if (dnsMode != 0) return resolveHostAlt(host, (options & 1) != 0, mode);
        return resolveHost(host, (options & 1) != 0, store, mode);
    }

    /** The lookup options of a task's extra: "forced" skips the cache (1). */
    public int lookupOptions(String extra) {
        return extra != null && extra.indexOf("forced") >= 0 ? 1 : 0;
    }

    /** The cached address of host, "" when none (resolve: look it up then). */
    public String cachedAddress(String host, boolean resolve) {
        String c = dnsCache.get(hostOf(host));
        if (c != null) return c;
        return resolve ? resolveHost(host) : "";
    }

    /**
     * The SIP server of domain by its DNS SRV record (_sip._udp): "target:port" of the record with
     * the lowest priority and then the highest weight; "" when there is none. fresh skips the cache.
     */
    public String resolveSrv(String domain, boolean fresh, int mode) {
        String h = hostOf(domain);
        if (h.length() < 1 || isValidIp(h)) return "";
        String c = dnsCache.get("srv:" + h);
        if (!fresh && c != null) return c;
        try {
            String best = "";
            int bp = Integer.MAX_VALUE, bw = -1;
            for (String r : dnsQuery("_sip._udp." + h, 33)) {
                String[] f = r.split(" ");
                int p = toInt(f[0], 65535), w = toInt(f[1], 0);
                if (f[3].length() < 1 || f[3].equals(".")) continue;
                if (p < bp || (p == bp && w > bw)) {
                    bp = p;
                    bw = w;
                    best = f[3] + ":" + f[2];
                }
            }
            dnsCache.put("srv:" + h, best);
            if (logLevel >= 5) log(5, "EVENT,dns srv " + h + ": " + best + " (" + mode + ")", false);
            return best;
        } catch (Throwable e) {
            log(3, "WARNING,dns srv lookup failed for " + h + ": " + e, false);
            return "";
        }
    }

    /** The DNS server of the engine's own queries: dnsServer, else the network's; "" none. */
    String dnsServerAddress() {
        if (dnsServer.length() > 0) return dnsServer;
        try {
            if (context != null && getSdkVersion() >= 23) {
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
                if (lp != null && lp.getDnsServers().size() > 0) return addressToString(lp.getDnsServers().get(0));
            }
        } catch (Throwable e) {
        }
        try {
            for (String l : java.nio.file.Files.readAllLines(new File("/etc/resolv.conf").toPath())) {
                String[] f = l.trim().split("\\s+");
                if (f.length > 1 && f[0].equals("nameserver")) return f[1].indexOf(':') >= 0 ? "[" + f[1] + "]" : f[1];
            }
        } catch (Throwable e) {
        }
        return "";
    }

    /** Asks the DNS server for name's records of type (1 A: "ip"; 33 SRV: "priority weight port target"). */
    public java.util.List<String> dnsQuery(String name, int type) throws Exception {
        String server = dnsServerAddress();
        if (server.length() < 1) throw new java.io.IOException("no DNS server");
        java.net.InetSocketAddress to = new java.net.InetSocketAddress(java.net.InetAddress.getByName(hostOf(server)), portOf(server, 53));
        java.io.ByteArrayOutputStream q = new java.io.ByteArrayOutputStream();
        int id = random.nextInt(65536);
        q.write(id >> 8);
        q.write(id);
        q.write(new byte[] {1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            if (label.length() < 1) continue;
            byte[] b = stringToBytes(label);
            q.write(b.length);
            q.write(b);
        }
        q.write(new byte[] {0, 0, (byte) type, 0, 1});
        byte[] req = q.toByteArray();
        java.net.DatagramSocket s = new java.net.DatagramSocket();
        try {
            s.setSoTimeout(2000);
            byte[] buf = new byte[4096];
            for (int tries = 0; tries < 2; tries++) {
                s.send(new java.net.DatagramPacket(req, req.length, to));
                java.net.DatagramPacket p = new java.net.DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                } catch (java.net.SocketTimeoutException e) {
                    continue;
                }
                if (p.getLength() >= 12 && ((buf[0] & 255) << 8 | (buf[1] & 255)) == id) return dnsAnswers(buf, p.getLength(), type);
            }
        } finally {
            s.close();
        }
        throw new java.net.SocketTimeoutException("no DNS answer from " + server);
    }

    static int u16(byte[] m, int i) {
        return (m[i] & 255) << 8 | (m[i + 1] & 255);
    }

    /** The answers of type in a DNS message (see dnsQuery). */
    static java.util.List<String> dnsAnswers(byte[] m, int len, int type) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        int[] pos = {12};
        int questions = u16(m, 4), answers = u16(m, 6);
        for (int i = 0; i < questions; i++) {
            dnsName(m, pos);
            pos[0] += 4;
        }
        for (int i = 0; i < answers && pos[0] < len; i++) {
            dnsName(m, pos);
            if (pos[0] + 10 > len) break;
            int t = u16(m, pos[0]), rdlen = u16(m, pos[0] + 8), rd = pos[0] + 10;
            if (rd + rdlen > len) break;
            if (t == type && type == 1 && rdlen == 4) out.add((m[rd] & 255) + "." + (m[rd + 1] & 255) + "." + (m[rd + 2] & 255) + "." + (m[rd + 3] & 255));
            if (t == type && type == 33 && rdlen > 6) out.add(u16(m, rd) + " " + u16(m, rd + 2) + " " + u16(m, rd + 4) + " " + dnsName(m, new int[] {rd + 6}));
            pos[0] = rd + rdlen;
        }
        return out;
    }

    /** A (possibly compressed) name at pos[0]; pos[0] moves past it. */
    static String dnsName(byte[] m, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int p = pos[0];
        boolean jumped = false;
        for (int guard = 0; p < m.length && guard < 128; guard++) {
            int l = m[p] & 255;
            if (l == 0) {
                p++;
                break;
            }
            if ((l & 0xC0) == 0xC0) {
                if (!jumped) pos[0] = p + 2;
                jumped = true;
                p = (l & 0x3F) << 8 | (m[p + 1] & 255);
                continue;
            }
            if (sb.length() > 0) sb.append('.');
            sb.append(bytesToString(m, p + 1, Math.min(l, m.length - p - 1)));
            p += l + 1;
        }
        if (!jumped) pos[0] = p;
        return sb.toString();
    }

    /**
     * Applies the settings' "checksrvrecords" to the accounts without proxy whose domain is a
     * name (PhoneApi.start): -1 auto (as 2 when the domain has no port), 0 no lookup, 1 the
     * domain's A record is checked (DnsThread), 2 the SIP SRV record's target becomes the proxy,
     * 3 the same only when the domain has no address, 4 the SRV record and the A record check.
     */
    public void lookupServers(LineManager lm) {
        int mode = getIntSetting("checksrvrecords", -1);
        for (LineManager.Account a : lm.accounts) {
            String h = hostOf(a.domain);
            if (mode == 0 || a.proxy.length() > 0 || h.indexOf('.') < 0 || isValidIp(h)) continue;
            if (mode == -1 && portOf(a.domain, -1) > 0) continue;
            if (mode == 1 || mode == 4) new DnsThread(this, h).start();
            if (mode == 1 || (mode == 3 && resolveHost(h).length() > 0)) continue;
            HttpRequestTask t = new HttpRequestTask(this, 7, h);
            try {
                t.join(6000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (t.resultText.length() > 1) {
                a.proxy = t.resultText;
                log(3, "EVENT,dns srv: " + a.domain + " is served by " + a.proxy, false);
            }
        }
    }

    /** host is the server of an account or the settings' server. */
    public boolean isServerHost(String host) {
        String h = hostOf(host);
        LineManager lm = lines();
        if (lm != null)
            for (LineManager.Account a : lm.accounts)
                if (h.equalsIgnoreCase(hostOf(a.domain)) || h.equalsIgnoreCase(hostOf(a.proxy))) return true;
        return h.length() > 0 && h.equalsIgnoreCase(hostOf(serverAddress));
    }

    /** A new address of a server host: cached for the next lookups. */
    public void updateServerAddress(String host, String address, boolean announce) {
        dnsCache.put(hostOf(host), address);
        if (announce) log(3, "EVENT,server " + host + " is now at " + address, false);
    }

    /** Forgets what was learned of the addresses (the DNS cache and the NAT check's public address). */
    public void resetConnections() {
        dnsCache.clear();
        publicAddress = "";
        publicPort = 0;
        natMatch = 0;
    }

    /** The local address of the outgoing route (towards the SIP server; no packet is sent). */
    public String localAddressFromGoogle() {
        String ip = localAddressTowards(probeTarget());
        return ip.length() > 0 ? ip : interfaceAddress();
    }

    /** This device's address: the last probe's, else the SIP stack's, else an interface's. */
    public String getLocalIp() {
        if (localIp.length() > 0) return localIp;
        LineManager lm = lines();
        if (lm != null && !lm.localHost.equals("127.0.0.1")) return lm.localHost;
        String ip = interfaceAddress();
        return ip.length() > 0 ? ip : "127.0.0.1";
    }

    // ---- addresses ----

    /** The host of "sip:user@host:port;params", "host:port" or "[v6]:port". */
    public String hostOf(String address) {
        if (address == null) return "";
        String h = address.trim();
        if (h.startsWith("sip:") || h.startsWith("sips:")) h = h.substring(h.indexOf(':') + 1);
        if (h.indexOf('@') >= 0) h = h.substring(h.lastIndexOf('@') + 1);
        h = h.split("[;/?]")[0];
        if (h.startsWith("[")) return h.indexOf(']') > 0 ? h.substring(1, h.indexOf(']')) : h.substring(1);
        if (h.indexOf(':') == h.lastIndexOf(':') && h.indexOf(':') >= 0) h = h.substring(0, h.indexOf(':'));
        return h;
    }

    /** The port of an address as hostOf reads it, def without one. */
    public int portOf(String address, int def) {
        if (address == null) return def;
        String h = address.trim();
        if (h.startsWith("sip:") || h.startsWith("sips:")) h = h.substring(h.indexOf(':') + 1);
        if (h.indexOf('@') >= 0) h = h.substring(h.lastIndexOf('@') + 1);
        h = h.split("[;/?]")[0];
        if (h.startsWith("[")) h = h.indexOf("]:") > 0 ? h.substring(h.indexOf("]:") + 1) : "";
        else if (h.indexOf(':') != h.lastIndexOf(':')) return def;
        int c = h.indexOf(':');
        return c < 0 ? def : toInt(h.substring(c + 1), def);
    }

    /** "host:port", "[v6]:port" for an IPv6 address. */
    public String formatHostPort(String host, int port) {
        String h = host == null ? "" : host;
        return (h.indexOf(':') >= 0 && !h.startsWith("[") ? "[" + h + "]" : h) + ":" + port;
    }

    /** An IPv4 or IPv6 address in text (no name). */
    public boolean isValidIp(String text) {
        if (text == null || text.length() < 2) return false;
        String t = text.trim();
        if (t.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            for (String p : t.split("\\.")) if (toInt(p, 256) > 255) return false;
            return true;
        }
        return t.replaceAll("[^:]", "").length() >= 2 && t.matches("\\[?[0-9A-Fa-f:.]+(%\\w+)?\\]?");
    }

    public String addressToString(java.net.InetAddress address) {
        if (address == null) return "";
        String a = address.getHostAddress();
        return a.startsWith("/") ? a.substring(1) : a;
    }

    /** An address as the NAT check reads it: trimmed, without brackets or a leading "/". */
    public String normalizeAddress(String address, int mode, boolean keepPort) {
        String a = address == null ? "" : address.trim();
        if (a.startsWith("/")) a = a.substring(1);
        if (a.startsWith("[") && a.indexOf(']') > 0) a = a.substring(1, a.indexOf(']'));
        return a;
    }

    java.net.InetAddress literal(String ip) {
        try {
            return isValidIp(ip) ? java.net.InetAddress.getByName(normalizeAddress(ip, 0, false)) : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /** A private, loopback or link-local address. */
    public boolean isLocalAddress(String ip) {
        java.net.InetAddress a = literal(ip);
        return a != null && (a.isSiteLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress());
    }

    /** An address no peer can be reached at: any-local, multicast or broadcast. */
    public boolean isBlockedAddress(String ip) {
        java.net.InetAddress a = literal(ip);
        return a == null || a.isAnyLocalAddress() || a.isMulticastAddress() || "255.255.255.255".equals(ip.trim());
    }

    /** The addresses (and "address:port") known to be this client's. */
    public final java.util.Set<String> knownAddresses = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    public void addKnownAddress(String address) {
        if (address != null && address.length() > 0) knownAddresses.add(address);
    }

    // ---- NAT check (app.tunnel.WorkerThread) ----

    public WorkerThread natCheckThread = null;
    /** elapsedRealtime of the NAT check's start; 1 when it ended. */
    public long natCheckStartTime = 0;
    /** 1 running, 2 done, 3 no port could be bound. */
    public int natCheckState = 0;
    public boolean natCheckFailed = false;
    public boolean accessDenied = false;
    /** Ports: random even media ports, the SIP port, the last bound, the NAT check's. */
    public boolean randomMediaPort = false;
    public boolean useWidePortRange = false;
    public int localPort = 0;
    public int lastBoundPort = 0;
    public int savedNatPort = 0;
    public int lastMediaPort = 0;
    public int bindingPort = 0;
    public int natPort = 0;
    /** The NAT server node ("" its name from the server domain). */
    public String stunNode = "";
    public String serverDomain = "";
    public long lastReceiveTime = 0;
    public int receiveFailCount = 0;
    /** The public address and port the NAT server saw. */
    public String publicAddress = "";
    public int publicPort = 0;
    public String externalAddress = "";
    public int externalPort = 0;
    public String savedExternalAddress = "";
    public int savedExternalPort = 0;
    /** 0 the NAT changes the port or is not stable, 1 stable, 2 stable as seen by two servers. */
    public int natMatch = 0;
    /** The latest version the NAT server tells of, and when to look again. */
    public int latestVersionYear = 0;
    public int latestVersionMonth = 0;
    public long versionCheckTime = 0;
    /** The native library (UPnP, echo canceller) and how long to wait for it. */
    public com.lanmelio.mizudroid.sipstack.Mediaench mediaench = null;
    public int mediaenchWaitMs = 2500;

    /** The version token of the NAT server's answer, as given (it is not decoded here). */
    public String decodeVersion(String token) {
        return token;
    }

    /** A value of the build's configuration table by its number; this build has none: def. */
    public int getConfigInt(int id, int def) {
        return def;
    }

    /** A setting by its number: 5343 the SIP server address; "" for the others. */
    public String getSetting(int id) {
        if (id != 5343) return "";
        String s = probeTarget();
        return s.length() > 0 ? s : getSetting("serveraddress_user", "");
    }

    /** How long a server session may stay silent: the registration interval, in ms. */
    public long getBaseTimeout() {
        return getIntSetting("registerinterval", 120) * 1000L;
    }

    // ---- events, files and text ----

    /** Hands an event line ("VREC,...", "SERVERCONTACTS:...") to the app, as the SIP stack's lines go. */
    public void sendEvent(String line) {
        PhoneApi p = phoneApi;
        if (p != null) {
            p.onEvent(line);
            return;
        }
        synchronized (AppCore.pendingMessages) {
            AppCore.pendingMessages.add(line);
        }
    }

    /** Shows the state of a file transfer: logged and told as "EVENT,-1,text,file". */
    public void showFileStatus(String text, String file, boolean ok) {
        log(ok ? eventLogLevel : 2, (ok ? "EVENT, " : "WARNING, ") + text + " " + file, false);
        sendEvent("EVENT,-1," + escapeField(text) + "," + escapeField(file));
    }

    /** A text fit for one field of an event line: commas and line breaks become spaces. */
    public String escapeField(String text) {
        return text == null ? "" : text.replace(',', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    /** The text before the first (first false: the last) marker; the whole text without one. */
    public String cutAt(String text, String marker, boolean first) {
        if (text == null || marker == null) return text;
        int i = first ? text.indexOf(marker) : text.lastIndexOf(marker);
        return i < 0 ? text : text.substring(0, i);
    }

    /** The name of a file without its folders. */
    public String fileNameOf(String path) {
        if (path == null) return "";
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** The name a file is uploaded under: without folders, other characters than letters, digits, ".", "_", "-" as "_". */
    public String toUploadFileName(String path) {
        return fileNameOf(path).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The path with its extension (if any) replaced by ext. */
    public String withExtension(String path, String ext) {
        String name = fileNameOf(path);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? path.substring(0, path.length() - name.length() + dot) : path;
        return base + "." + ext;
    }

    File file(String path) {
        File f = new File(path);
        if (!f.isAbsolute() && context != null) f = new File(context.getFilesDir(), path);
        return f;
    }

    public boolean fileExists(String path) {
        return path != null && path.length() > 0 && file(path).exists();
    }

    /** Size in bytes, -1 when the file is missing. */
    public long fileSize(String path) {
        File f = file(path);
        return f.exists() ? f.length() : -1;
    }

    public boolean deleteFile(String path) {
        return path != null && path.length() > 0 && file(path).delete();
    }

    /** Waits (at most maxMs) until the file exists and its size has stopped growing (a recording is closed). */
    public boolean waitForFile(String path, long maxMs) {
        long end = System.currentTimeMillis() + maxMs, last = -2;
        while (System.currentTimeMillis() < end && !stopping) {
            long size = fileSize(path);
            if (size >= 0 && size == last) return true;
            last = size;
            if (!sleep(300)) break;
        }
        return fileSize(path) >= 0;
    }

    /** The file currently written by an async task, and ",name," of those waiting. */
    public HttpRequestTask currentFileTask = null;
    public String pendingFiles = "";

    public boolean writeTextFile(String text, String path, boolean append) {
        try {
            FileWriter w = new FileWriter(file(path), append);
            try {
                w.write(text);
            } finally {
                w.close();
            }
            return true;
        } catch (Throwable e) {
            logException(2, "write file " + path, e);
            return false;
        }
    }

    /** Writes len bytes of data (len 0 or below: all) to the file. */
    public boolean writeBinaryFile(byte[] data, int len, String path) {
        try {
            java.io.FileOutputStream o = new java.io.FileOutputStream(file(path));
            try {
                o.write(data, 0, len > 0 && len <= data.length ? len : data.length);
            } finally {
                o.close();
            }
            return true;
        } catch (Throwable e) {
            logException(2, "write file " + path, e);
            return false;
        }
    }

    /**
     * A downloaded settings file (FtpDownloadThread, post-processing 1): each "name=value" line
     * becomes a setting.
     */
    public int processDownload(boolean fromMemory, String path) {
        int n = 0;
        try {
            String text = fromMemory ? memoryDownloadData : new String(java.nio.file.Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
            for (String l : text.split("\r?\n")) {
                int eq = l.indexOf('=');
                if (eq < 1 || l.trim().startsWith("#")) continue;
                if (AppCore.getInstance().setSetting(l.substring(0, eq).trim(), l.substring(eq + 1).trim())) n++;
            }
            log(eventLogLevel, "EVENT, settings from download: " + n, false);
        } catch (Throwable e) {
            logException(2, "process download " + path, e);
        }
        return n;
    }

    // ---- uploads (FileUploader) ----

    /** Upload bookkeeping: when pendingUploads last changed. */
    public static class UploadConfig {
        public long pendingUploadsTime = 0;
    }

    public final UploadConfig config = new UploadConfig();
    /** 1: a failed upload is kept in pendingUploads ("name,path,") for a later try; 2 also files kept. */
    public int retryPendingUploads = 0;
    public String pendingUploads = "";
    public long uploadStartTime = 0;
    /** The HTTP upload address ("" the static uploadUrl); FILENAME, DATE, CALLID... are filled in. */
    public String httpUploadUrl = "";
    /** 1 and 2 a fixed length (2 always, 1 from 5 MB), 3 chunked from 5 MB, 4 always chunked, 0 neither. */
    public int httpUploadMode = 0;
    /** https.protocols of the uploads ("" the default TLSv1.2). */
    public String tlsProtocols = "";
    public int keepFilesSetting = 0;
    public String lastUploadFile = "";

    /** Brings the security provider of Google Play services up to date (older TLS stacks). */
    public void prepareHttps() {
        try {
            if (context != null) com.google.android.gms.security.ProviderInstaller.installIfNeeded(context);
        } catch (Throwable e) {
            logException(4, "prepare https", e);
        }
    }

    // ---- HTTP requests, contacts, licence (HttpRequestTask) ----

    /** The contacts whose presence on the server is asked ("a,b,c"), the answer, and the split. */
    public String contactListRaw = "";
    public String contactListAnswer = "";
    public boolean contactCheckEnabled = false;
    public String existingContacts = "";
    public String newContacts = "";
    public boolean ringtoneMuted = false;

    /** The answer of an HTTP(S) request: GET, or POST of body when there is one; "" on failure. */
    public String httpRequest(String url, String body) {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            if (body != null && body.length() > 0) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                java.io.OutputStream o = c.getOutputStream();
                o.write(body.getBytes(StandardCharsets.UTF_8));
                o.close();
            }
            java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            if (in == null) return "";
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (Throwable e) {
            logException(3, "http request " + url, e);
            return "";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** The server's answer on contactListRaw ("name:...,"): which contacts it knows. */
    public String apiRequest(String url) {
        return httpRequest(url, contactListRaw);
    }

    /** The licence cannot be checked by this build: the paid features stay locked. */
    public void checkLicense(String host) {
        paidFeaturesLocked = true;
        log(2, "WARNING,license check is not available: paid features stay locked", false);
    }

    /** A licence key typed by the user is not taken: the paid features stay locked. */
    public void inputLicenseKey(String key) {
        paidFeaturesLocked = true;
        log(2, "WARNING,license keys are not accepted by this build", false);
    }

    /** Shows the licence state: the paid features are locked. */
    public void showErrorDisplay() {
        log(2, "WARNING,license: paid features are locked", false);
    }

    /** No location service is set up in this build: the check only logs. */
    public void checkGeo(boolean force) {
        log(4, "EVENT,geo check: no service configured", false);
    }

    /** The transport is UDP: no TLS certificate is needed. */
    public void downloadTlsCert(boolean force) {
        log(4, "EVENT,tls certificate: not needed, the transport is UDP", false);
    }

    /** The device's audio output: sample rate and frames per buffer, "rate,frames". */
    public String getAudioConfig() {
        String r = "";
        try {
            android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            r = am.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) + "," + am.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            log(4, "EVENT,audio config " + r, false);
        } catch (Throwable e) {
            logException(4, "audio config", e);
        }
        return r;
    }

    // ---- video through ffmpeg / ffplay (HttpRequestTask 31-42; desktop systems, Android has no such tools) ----

    /** The video endpoint of the call whose video is sent or played; null without one. */
    public VideoEndpoint videoPhone = null;
    public Process ffmpegProcess = null;
    public Process ffplayProcess = null;
    public java.io.BufferedReader ffmpegReader = null;
    public java.io.BufferedReader ffmpegErrReader = null;
    public java.io.BufferedReader ffplayReader = null;
    public java.io.BufferedReader ffplayErrReader = null;
    public boolean ffmpegQuitSent = false;
    public boolean ffplayQuitSent = false;
    public boolean ffmpegRunning = false;
    public boolean ffplayRunning = false;
    /** Command templates instead of the built-in ones ("" the built-in). */
    public String ffmpegCameraCmd = "";
    public String ffmpegDesktopCmd = "";
    public String ffplayDeviceCmd = "";
    public String ffplaySdpCmd = "";
    /** Recording 3 camera, 4 desktop; playing 2 the stream, 5 a device. */
    public int videoRecordMode = 3;
    public int videoPlayMode = 2;
    /** 3: an external module sends and plays (only the notifications are made). */
    public int videoMethod = 0;
    public int videoModuleMode = 0;
    /** 1: the video comes from movie.mkv instead of a device. */
    public int videoFromFile = 0;
    public String videoDeviceName = "";
    public String videoTargetIp = "127.0.0.1";
    public int videoTargetPort = 0;
    public int videoRtpPort = 0;
    public int videoBasePort = 0;
    public int videoPlayPort = 0;
    public String videoTag = "";
    public String videoDevices = "";
    /** The video codecs (ids, see codecName) of the sent and received video. */
    public int sendCodecSetting = -1020;
    public int receiveCodecSetting = -1020;
    /** H264 profile without fmtp: 7 baseline, 8 main, other high. */
    public int h264ProfileMode = 0;
    public String h264Profile = "";
    public String h264PixelFormat = "";
    public String h264Level = "";
    public String h264Extra = "";
    public String profileOverride = "";
    public String pixelFormatOverride = "";
    public String levelOverride = "";
    /** Folder of the tools and of the SDP files. */
    public String workDir = System.getProperty("user.dir", ".");
    public String sdpFileName = "video_play.sdp";

    public boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.US).startsWith("mac");
    }

    /** The RTP name of a video codec id. */
    public String codecName(int codec) {
        switch (codec) {
            case -1020: return "H264";
            case -1021: return "MP4V-ES";
            case -1022: return "H263-1998";
            case -1023: return "H261";
            case -1024: return "theora";
            case -1025: return "VP8";
            case -1027: return "MPV";
            case -1028: return "VP9";
            case -1029: return "H265";
            default: return intToString(codec);
        }
    }

    /** The codec id of a codec setting (H264 for an unknown one). */
    public int getCodec(int setting) {
        return setting <= -1020 && setting >= -1029 ? setting : -1020;
    }

    /** The payload type of the setting's codec in the video endpoint's SDP, else 96. */
    public int getPayload(int setting) {
        String name = codecName(getCodec(setting)).toLowerCase(Locale.US) + "/";
        if (videoPhone != null)
            for (String l : videoPhone.mediaInfo.sdp.split("\r?\n"))
                if (l.startsWith("a=rtpmap:") && l.toLowerCase(Locale.US).indexOf(" " + name) > 0) return toInt(l.substring(9, l.indexOf(' ')), 96);
        return 96;
    }

    /** The value of "a=name:payload ..." in the endpoint's SDP ("" none). */
    String sdpAttribute(VideoEndpoint vp, String name, int payload) {
        if (vp == null) return "";
        for (String l : vp.mediaInfo.sdp.split("\r?\n"))
            if (l.startsWith("a=" + name + ":" + payload + " ")) return l.substring(l.indexOf(' ') + 1).trim();
        return "";
    }

    /** The fmtp parameters of payload (one SDP is kept: the flag changes nothing). */
    public String getFmtp(VideoEndpoint vp, int payload, boolean local) {
        return sdpAttribute(vp, "fmtp", payload);
    }

    String fmtpParameter(VideoEndpoint vp, int payload, String name) {
        for (String p : getFmtp(vp, payload, false).split(";"))
            if (p.trim().toLowerCase(Locale.US).startsWith(name + "=")) return p.substring(p.indexOf('=') + 1).trim();
        return "";
    }

    public String getPacketizationMode(VideoEndpoint vp, int payload) {
        return fmtpParameter(vp, payload, "packetization-mode");
    }

    /** The fmtp parameters other than profile-level-id and packetization-mode. */
    public String getFmtpExtra(VideoEndpoint vp, int payload) {
        StringBuilder sb = new StringBuilder();
        for (String p : getFmtp(vp, payload, false).split(";")) {
            String t = p.trim();
            if (t.length() < 1 || t.startsWith("profile-level-id") || t.startsWith("packetization-mode")) continue;
            sb.append(sb.length() > 0 ? ";" : "").append(t);
        }
        return sb.toString();
    }

    /** Bandwidth limit of the endpoint's SDP (b=AS, kbit/s), 0 none. */
    public int getBandwidth(VideoEndpoint vp, int payload) {
        if (vp == null) return 0;
        for (String l : vp.mediaInfo.sdp.split("\r?\n")) if (l.startsWith("b=AS:")) return toInt(l.substring(5), 0);
        return 0;
    }

    /** Frame rate of the endpoint's SDP (a=framerate), 0 none. */
    public int getFps(VideoEndpoint vp, int payload) {
        if (vp == null) return 0;
        for (String l : vp.mediaInfo.sdp.split("\r?\n")) if (l.startsWith("a=framerate:")) return (int) Double.parseDouble("0" + l.substring(12).trim().replaceAll("[^0-9.]", ""));
        return 0;
    }

    /** The resolution tier: the "video_quality" setting (0 auto, 4 low .. 12 extra). */
    public int getResolutionLevel(VideoEndpoint vp) {
        return getIntSetting("video_quality", 0);
    }

    /** Reads an H264 profile-level-id into h264Profile, h264PixelFormat, h264Level; false without one. */
    public boolean parseH264Fmtp(String fmtp) {
        String id = "";
        for (String p : (fmtp == null ? "" : fmtp).split(";"))
            if (p.trim().startsWith("profile-level-id=")) id = p.substring(p.indexOf('=') + 1).trim();
        if (id.length() != 6) return false;
        try {
            int profile = Integer.parseInt(id.substring(0, 2), 16), level = Integer.parseInt(id.substring(4, 6), 16);
            h264Profile = profile == 66 ? "baseline" : profile == 77 ? "main" : profile == 88 ? "extended" : "high";
            h264PixelFormat = profile == 122 ? "yuv422p" : profile == 244 ? "yuv444p" : "yuv420p";
            h264Level = (level / 10) + "." + (level % 10);
            h264Extra = "";
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Path of ffmpeg (else ffplay): in workDir, else on the PATH, else the bare name. */
    public String getToolPath(boolean ffmpeg) {
        String name = (ffmpeg ? "ffmpeg" : "ffplay") + (isWindows() ? ".exe" : "");
        java.util.List<String> dirs = new java.util.ArrayList<String>();
        dirs.add(workDir);
        dirs.addAll(java.util.Arrays.asList(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)));
        for (String d : dirs) {
            File f = new File(d, name);
            if (d.length() > 0 && f.isFile()) return f.getAbsolutePath();
        }
        return name;
    }

    /** A command line split into its words; "quoted words" stay one (without the quotes). */
    public String[] splitCommand(String command) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        StringBuilder w = new StringBuilder();
        boolean quoted = false, any = false;
        for (char ch : command.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (any) out.add(w.toString());
                w.setLength(0);
                any = false;
            } else {
                w.append(ch);
                any = true;
            }
        }
        if (any) out.add(w.toString());
        return out.toArray(new String[0]);
    }

    /** Writes the SDP ffplay receives the video by (workDir/sdpFileName); the text, "" on failure. */
    public String createSdp(VideoEndpoint vp, int type, String ip, String name) {
        int pt = getPayload(receiveCodecSetting);
        String host = ip != null && ip.length() > 0 ? ip : videoTargetIp;
        String fmtp = getFmtp(vp != null ? vp : videoPhone, pt, false);
        String sdp = "v=0\r\no=- 0 0 IN IP4 " + host + "\r\ns=" + name + "\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=video " + videoPlayPort + " RTP/AVP " + pt
                + "\r\na=rtpmap:" + pt + " " + codecName(getCodec(receiveCodecSetting)) + "/90000\r\n" + (fmtp.length() > 0 ? "a=fmtp:" + pt + " " + fmtp + "\r\n" : "");
        return writeTextFile(sdp, workDir + pathSeparator + sdpFileName, false) ? sdp : "";
    }

    /** The video devices, one a line (refresh: list them again). */
    public String getVideoDevices(int type, boolean refresh) {
        if (refresh || videoDevices.length() < 1) refreshVideoDevices();
        return videoDevices;
    }

    /** Lists the cameras ("camera <id>", one a line). */
    public void refreshVideoDevices() {
        StringBuilder sb = new StringBuilder();
        try {
            if (context != null && getSdkVersion() >= 21) {
                android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                for (String id : cm.getCameraIdList()) sb.append("camera ").append(id).append("\r\n");
            }
        } catch (Throwable e) {
            logException(4, "video devices", e);
        }
        videoDevices = sb.toString();
    }

    // ---- screens ----

    /** Voice mail messages waiting (message-summary), shown as a menu when above 0. */
    public int voicemailCount = 0;

    /** A random password of letters and digits, min to max characters long. */
    public String generatePassword(int min, int max) {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        java.security.SecureRandom r = new java.security.SecureRandom();
        int len = max > min ? min + r.nextInt(max - min + 1) : min;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }

    /** An id of this device: Android's ANDROID_ID, else one made once and kept in the settings ("deviceid"). */
    public String getDeviceId() {
        try {
            String id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (id != null && id.length() > 0) return id;
        } catch (Throwable e) {
        }
        String id = getSetting("deviceid", "");
        if (id.length() < 1) {
            id = java.util.UUID.randomUUID().toString().replace("-", "");
            try {
                AppCore.getInstance().setSetting("deviceid", id);
            } catch (Throwable e) {
            }
        }
        return id;
    }

    /** The SIP server of the first account, else the settings' server. */
    public String getDefaultServer(int unused) {
        LineManager lm = lines();
        if (lm != null && lm.accounts.size() > 0) return lm.accounts.get(0).domain;
        String s = getSetting("serveraddress_user", "");
        return s.length() > 0 ? s : getSetting("serveraddress_orig", "");
    }

    /** The engine holds no translations of its status texts: the text is given back as it is. */
    public String translate(String text, int language) {
        return text;
    }
}
