package app.calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.tunnel.Engine;

import com.lanmelio.mizudroid.app.Call;
import com.lanmelio.mizudroid.app.Chat;
import com.lanmelio.mizudroid.app.Exiter;
import com.lanmelio.mizudroid.app.InternalBrowser;
import com.lanmelio.mizudroid.app.LogViewer;
import com.lanmelio.mizudroid.app.MyApplication;
import com.lanmelio.mizudroid.app.MyConnectionService;
import com.lanmelio.mizudroid.app.NativeCallReceiver;
import com.lanmelio.mizudroid.app.NewUserSignup;
import com.lanmelio.mizudroid.app.PhoneService;
import com.lanmelio.mizudroid.app.Settings;
import com.lanmelio.mizudroid.app.TabAct;
import com.lanmelio.mizudroid.app.WebrtcBrowser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import sip.phone.app.R;

/**
 * The app-wide helper ("CommonGUI" in the logs): the settings store and its files, the accounts,
 * the phonebook and caches, the debug log, the queues between the engine and PhoneService, and the
 * screen helpers the activities call. A few members are still reached under a second name (getLogger,
 * logEvent, logError, log with a Throwable): one-line members that hand over to the one that does
 * the work.
 *
 * Files without a path live in the app's files directory. Settings, accounts, call logs, chat
 * histories and caches are lists of rows: one row a line, fields separated by a tab, with
 * backslash, tab and line breaks escaped.
 */
public class AppCore {

    public static AppCore instance = null;
    public static Context context = null;

    public static synchronized AppCore getInstance() {
        if (instance == null) instance = new AppCore();
        return instance;
    }

    public static AppCore getLogger() { return getInstance(); }

    public Context getAppContext() {
        return context != null ? context : MyApplication.appContext;
    }

    static Context ctx() { return getInstance().getAppContext(); }

    // ------------------------------------------------------------------------------------------
    // Settings store. An entry is name -> [value, type, page, labels, values]; the list is locked
    // on the map object itself.

    public static Map<String, List<String>> settingsMap = new HashMap<>();
    public static Map<String, List<String>> settingsMapTemp = new HashMap<>();
    public static boolean settingsDirty = false;
    public static boolean settingsChanged = false;
    public static boolean initialized = false;
    public static boolean resetting = false;

    /** Marker of a value written by encrypt. */
    public static final String ENCODED_MARK = "encrypted__";
    static final String DEFAULT_SETTINGS_FILE = "softphonesettings";
    static final String DEFAULT_CALLLOG_FILE = "softphonecalllog";
    static final String ACCOUNTS_FILE = "softphoneaccounts";

    /** The value of a setting, "" when unknown. The password comes back decoded unless raw. */
    public String getSetting(String name, boolean raw) {
        String v = null;
        Map<String, List<String>> map = settingsMap;
        if (map != null && name != null) {
            synchronized (map) {
                List<String> e = map.get(name);
                if (e != null && e.size() > 0) v = e.get(0);
            }
        }
        if (v == null) synchronized (early) { if (earlyFor == map) v = early.get(name); }
        if (v == null) return "";
        return !raw && name.equals("password") ? decrypt(v, "34") : v;
    }

    /**
     * Values of unknown names set before the store is loaded (fewer than five entries, as Settings
     * and TabAct test it). Kept in the map they would make a first run look loaded and skip the
     * defaults, so they go in once the file or the defaults are there. They belong to that store
     * (earlyFor), not to one put in its place.
     */
    static final Map<String, String> early = new HashMap<>();
    static Map<String, List<String>> earlyFor = null;

    /** Puts the values set before the load into a loaded store, where it has no entry for them. */
    static void putEarly(Map<String, List<String>> map) {
        synchronized (early) {
            if (earlyFor != map) early.clear();
            if (early.isEmpty() || map.size() < 5) return;
            for (Map.Entry<String, String> v : early.entrySet())
                if (!map.containsKey(v.getKey())) map.put(v.getKey(), new ArrayList<>(Arrays.asList(v.getValue(), "-1", "-1", "", "")));
            early.clear();
        }
    }

    /**
     * Stores the value, creating an internal entry for an unknown name (held back until the store
     * is loaded). The password is stored encoded. Returns false only without a store.
     */
    public boolean setSetting(String name, String value) {
        Map<String, List<String>> map = settingsMap;
        if (map == null || name == null) return false;
        if (value == null) value = "";
        if (name.equals("password")) value = encrypt(value, "34");
        synchronized (map) {
            putEarly(map);
            List<String> e = map.get(name);
            if ((e == null || e.isEmpty()) && map.size() < 5) synchronized (early) { earlyFor = map; early.put(name, value); }
            else if (e == null || e.isEmpty()) map.put(name, new ArrayList<>(Arrays.asList(value, "-1", "-1", "", "")));
            else if (value.equals(e.get(0))) return true;
            else e.set(0, value);
        }
        settingsDirty = true;
        settingsChanged = true;
        return true;
    }

    /** "true"/"yes" count as 1 and "false"/"no" as 0; anything else not numeric gives def. */
    public int getIntSetting(String name, int def, boolean raw) {
        String v = getSetting(name, raw).trim().toLowerCase(Locale.ROOT);
        if (v.equals("true") || v.equals("yes")) return 1;
        if (v.equals("false") || v.equals("no")) return 0;
        return toInt(v, def);
    }

    public boolean getBoolSetting(String name, boolean def, boolean raw) {
        String v = getSetting(name, raw).trim().toLowerCase(Locale.ROOT);
        if (v.equals("true") || v.equals("1") || v.equals("yes")) return true;
        if (v.equals("false") || v.equals("0") || v.equals("no")) return false;
        return def;
    }

    public void setBoolSetting(String name, boolean value) { setSetting(name, Boolean.toString(value)); }
    /** Also kept in the preferences that MyFirebaseMessagingService reads (canwakeup) before any settings load. */
    public void putInt(String name, int value) {
        setSetting(name, Integer.toString(value));
        try {
            getAppContext().getSharedPreferences("com.lanmelio.mizudroid.app.MY_DEF_PREFS", Context.MODE_PRIVATE).edit().putInt(name, value).apply();
        } catch (Throwable e) { logException(4, "commongui putInt " + name, e); }
    }
    public boolean hasSetting(String name, boolean raw) { return getSetting(name, raw).length() > 0; }

    public String getSetting(String name) { return getSetting(name, false); }
    public int getIntSetting(String name, int def) { return getIntSetting(name, def, false); }
    public boolean getBoolSetting(String name, boolean def) { return getBoolSetting(name, def, false); }

    /** Adds one to a counter setting; an unset counter starts from start. */
    public void updateStatistic(String name, int start, boolean raw) {
        setSetting(name, Integer.toString(getIntSetting(name, start, raw) + 1));
    }

    /**
     * Data encoding of the stored password: the text XORed with the key, in Base64, behind the
     * marker. A value that already carries the marker is left as it is, so encoding twice is
     * harmless.
     */
    public static String encrypt(String value, String key) {
        if (value == null || value.length() == 0 || value.startsWith(ENCODED_MARK)) return value;
        byte[] b = xor(value.getBytes(StandardCharsets.UTF_8), key);
        return ENCODED_MARK + Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt. Values without the marker (entered plain) come back as they are, and so
     * does anything that is not Base64 after the marker, such as the code's hidden constants.
     */
    public static String decrypt(String value, String key) {
        if (value == null || !value.startsWith(ENCODED_MARK)) return value;
        String data = value.substring(ENCODED_MARK.length());
        if (data.length() % 4 != 0 || !data.matches("[A-Za-z0-9+/]*={0,2}")) return value;
        try {
            byte[] b = Base64.decode(data, Base64.NO_WRAP);
            return new String(xor(b, key), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    static byte[] xor(byte[] b, String key) {
        byte[] k = (key == null || key.length() == 0 ? "0" : key).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) b[i] ^= k[i % k.length];
        return b;
    }

    /** The server's hidden values stay hidden: nothing is decoded, the text comes back as given. */
    public String decryptSetting(String value, String key) { return value; }

    // ------------------------------------------------------------------------------------------
    // Settings files: the active account's file (with a "_backup" copy), per-account files.

    /** Reads a settings file into the store; the backup serves when the file is missing or short. */
    public static boolean readSettingsFile(String name) {
        List<List<String>> rows = readList(name);
        if (rows.size() < 5 && fileExists(name + "_backup")) rows = readList(name + "_backup");
        if (rows.isEmpty()) return false;
        if (settingsMap == null) settingsMap = new HashMap<>();
        Map<String, List<String>> map = settingsMap;
        synchronized (map) {
            for (List<String> row : rows) {
                if (row.size() >= 2) map.put(row.get(0), new ArrayList<>(row.subList(1, row.size())));
            }
        }
        getInstance().log(3, "EVENT, settings read from " + name + ": " + rows.size());
        // the push token that MyFirebaseMessagingService.onNewToken cached comes back
        String token = getInstance().getSetting("fcm_token_cached", false);
        if (token.length() > 0) {
            Engine.fcmToken = token;
            if (!pushTokens.contains(token)) pushTokens.add(token);
        }
        return true;
    }

    /**
     * Writes the store: first the backup, then the file, so one complete copy always exists. A
     * password entered plain is written encoded.
     */
    public static boolean saveSettings(String name) {
        Map<String, List<String>> map = settingsMap;
        // a store not loaded yet is not written: the file would stand for settings on a first run
        if (map == null || name == null || name.length() == 0 || !isValidSettings()) return false;
        List<List<String>> rows = new ArrayList<>();
        synchronized (map) {
            putEarly(map);
            for (Map.Entry<String, List<String>> e : map.entrySet()) {
                List<String> row = new ArrayList<>();
                row.add(e.getKey());
                if (e.getValue() != null) row.addAll(e.getValue());
                if (row.size() > 1 && e.getKey().equals("password")) row.set(1, encrypt(row.get(1), "34"));
                rows.add(row);
            }
        }
        boolean ok = writeList(rows, name + "_backup") && writeList(rows, name);
        getInstance().log(3, "EVENT, settings saved to " + name + ": " + Boolean.toString(ok));
        return ok;
    }

    public static boolean isValidSettings() { return settingsMap != null && settingsMap.size() >= 5; }

    /** Puts the loaded settings to work: the log level and SettingsCache. */
    public static void applySettings() {
        AppCore core = getInstance();
        if (core.getSetting("log").equals("true")) logLevel = Math.max(5, core.getIntSetting("loglevel", 5, false));
        SettingsCache.refresh("applySettings");
    }

    public static void applySettings(String name) {
        getInstance().log(4, "EVENT, settings applied from " + name);
        applySettings();
    }

    public static void reloadConfig() {
        readSettingsFile(getInstance().getSettingsFile());
        applySettings();
    }


    /** The active account's settings file; the default one without accounts. */
    public String getSettingsFile() {
        List<String> a = getCurrentAccount();
        return a != null && a.size() > 2 && a.get(2) != null && a.get(2).length() > 0 ? a.get(2) : DEFAULT_SETTINGS_FILE;
    }


    /** Empties the store and its file, then fills the defaults again. */
    public void resetSettings(Activity a) {
        resetting = true;
        try {
            String file = getSettingsFile();
            synchronized (settingsMap) { settingsMap.clear(); }
            deleteFile(file);
            deleteFile(file + "_backup");
            Settings.initializeSettings(a, true);
            saveSettings(file);
        } catch (Throwable t) {
            logException(2, "commongui ResetSettings", t);
        }
        resetting = false;
    }

    public String readRawResource(int id) {
        try {
            InputStream in = getAppContext().getResources().openRawResource(id);
            try { return new String(readAll(in), StandardCharsets.UTF_8); } finally { in.close(); }
        } catch (Throwable t) {
            log(3, "ERROR, commongui ReadRawResource", t);
            return "";
        }
    }

    // ------------------------------------------------------------------------------------------
    // Accounts: 15 slots each: 0 user, 1 active, 2 settings file, 3 call-log file, 4 password,
    // 5 server, 6 friendly name, 7 enabled, 8 register interval, 9 proxy, 10 realm, 11 caller id,
    // 12-14 spare. The password is kept plain in memory and encoded in the file.

    public static final List<List<String>> accountList = new ArrayList<>();

    public static void addAccount(String user, boolean active, String settingsFile, String callLogFile, String password,
                                  String server, String name, boolean enabled, String regInterval, String proxy,
                                  String realm, String callerId, String s12, String s13, String s14) {
        List<String> a = new ArrayList<>(Arrays.asList(user, Boolean.toString(active), settingsFile, callLogFile, password,
                server, name, Boolean.toString(enabled), regInterval, proxy, realm, callerId, s12, s13, s14));
        for (int i = 0; i < a.size(); i++) if (a.get(i) == null) a.set(i, "");
        synchronized (accountList) { accountList.add(a); }
    }

    /** Overwrites the account of the same user, or adds it. */
    public static void saveAccount(String user, boolean active, String settingsFile, String callLogFile, String password,
                                   String server, String name, boolean enabled, String regInterval, String proxy,
                                   String realm, String callerId, String s12, String s13, String s14) {
        synchronized (accountList) {
            for (int i = 0; i < accountList.size(); i++) {
                if (accountList.get(i).get(0).equals(user)) {
                    accountList.remove(i);
                    break;
                }
            }
            addAccount(user, active, settingsFile, callLogFile, password, server, name, enabled, regInterval, proxy, realm, callerId, s12, s13, s14);
        }
    }

    public static boolean saveAccounts() {
        List<List<String>> rows = new ArrayList<>();
        synchronized (accountList) {
            for (List<String> a : accountList) {
                List<String> row = new ArrayList<>(a);
                if (row.size() > 4) row.set(4, encrypt(row.get(4), "34"));
                rows.add(row);
            }
        }
        return writeList(rows, ACCOUNTS_FILE);
    }

    static boolean accountsRead = false;

    /** Replaces the account list with the file's; returns the number of accounts. */
    public static int readAccounts() {
        List<List<String>> rows = readList(ACCOUNTS_FILE);
        synchronized (accountList) {
            accountsRead = true;
            accountList.clear();
            for (List<String> row : rows) {
                while (row.size() < 15) row.add("");
                row.set(4, decrypt(row.get(4), "34"));
                accountList.add(row);
            }
            return accountList.size();
        }
    }

    /** The saved accounts are read on first use, before any account's file is looked up. */
    static void ensureAccounts() {
        if (accountsRead) return;
        accountsRead = true;
        if (accountList.isEmpty()) readAccounts();
    }

    public static int getAccountCount() {
        ensureAccounts();
        return accountList.size();
    }

    /** The first account marked active, or null. */
    public List<String> getCurrentAccount() {
        ensureAccounts();
        synchronized (accountList) {
            for (List<String> a : accountList) if (a.size() > 1 && "true".equals(a.get(1))) return a;
        }
        return null;
    }

    public String getServerAddress() { return getSetting("serveraddress_user"); }

    /** The server address without port or path. */
    public String getServerDomain() {
        String s = getServerAddress().trim();
        if (s.indexOf("://") >= 0) s = s.substring(s.indexOf("://") + 3);
        for (String sep : new String[]{"/", ":", ";"}) if (s.indexOf(sep) > 0) s = s.substring(0, s.indexOf(sep));
        return s;
    }

    public static void updateServer(String server) {
        if (server != null && server.length() > 0) getInstance().setSetting("serveraddress_orig", server);
    }

    public static boolean isOfflineServer(String server) { return server == null || server.trim().length() == 0; }

    public boolean isConfigured() { return getSetting("sipusername").length() > 0 && getServerAddress().length() > 0; }

    /** The server is typed by the user unless the provider fixes an upper server. */
    public boolean isServerInputEnabled() { return getSetting("upperserver").length() == 0; }

    public String getDefaultUsername() { return getSetting("sipusername"); }

    public void setDefaultDisplayName() { setSetting("displayname", getSetting("sipusername")); }

    public String getCallLogFileName() {
        List<String> a = getCurrentAccount();
        return a != null && a.size() > 3 && a.get(3) != null && a.get(3).length() > 0 ? a.get(3) : DEFAULT_CALLLOG_FILE;
    }


    // ------------------------------------------------------------------------------------------
    // Call log, chat histories and other row files.

    public static List<List<String>> loadCallLog(Context c) { return readList(getInstance().getCallLogFileName()); }
    public static boolean hasSavedCallLog(Context c) { return fileExists(getInstance().getCallLogFileName()); }
    public static boolean deleteCallLog(Context c) { return deleteFile(getInstance().getCallLogFileName()); }

    static File file(String name) {
        if (name.startsWith("/")) return new File(name);
        Context c = ctx();
        return c != null ? new File(c.getFilesDir(), name) : new File(name);
    }

    public static boolean fileExists(String name) { return name != null && name.length() > 0 && file(name).exists(); }

    public static boolean deleteFile(String name) { return fileExists(name) && file(name).delete(); }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static String readFile(String name) {
        if (!fileExists(name)) return "";
        try (InputStream in = new FileInputStream(file(name))) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            getInstance().log(2, "ERROR, commongui ReadFile " + name, t);
            return "";
        }
    }

    /** Rows of a list file; an empty list when the file is missing or unreadable. */
    public static List<List<String>> readList(String name) {
        List<List<String>> rows = new ArrayList<>();
        if (!fileExists(name)) return rows;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file(name)), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                List<String> row = new ArrayList<>();
                for (String f : line.split("\t", -1)) row.add(unescapeField(f));
                rows.add(row);
            }
        } catch (Throwable t) {
            getInstance().log(2, "ERROR, commongui ReadList " + name, t);
        }
        return rows;
    }

    /** Writes the rows to a temporary file and renames it over the old one. */
    public static boolean writeList(List<List<String>> rows, String name) {
        if (name == null || name.length() == 0) return false;
        File f = file(name);
        File tmp = new File(f.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            if (rows != null) {
                for (List<String> row : new ArrayList<>(rows)) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; row != null && i < row.size(); i++) {
                        if (i > 0) sb.append('\t');
                        sb.append(escapeField(row.get(i)));
                    }
                    w.write(sb.append('\n').toString());
                }
            }
        } catch (Throwable t) {
            getInstance().log(2, "ERROR, commongui WriteList " + name, t);
            tmp.delete();
            return false;
        }
        return tmp.renameTo(f);
    }

    static String escapeField(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String unescapeField(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else sb.append(c);
        }
        return sb.toString();
    }

    /** Text kept in the escaped form of the list files, made plain. */
    public String unescape(String s) { return s == null ? "" : unescapeField(s); }

    /** Saves a picture as PNG; returns the file name, "" when it failed. */
    public static String saveBitmap(Bitmap bmp, String name) {
        if (bmp == null || name == null || name.length() == 0) return "";
        try (OutputStream out = new FileOutputStream(file(name))) {
            return bmp.compress(Bitmap.CompressFormat.PNG, 100, out) ? name : "";
        } catch (Throwable t) {
            getInstance().log(2, "ERROR, commongui SaveBitmap " + name, t);
            return "";
        }
    }

    /** A saved picture, scaled down to about 256 pixels wide when small is set; null if missing. */
    public static Bitmap loadBitmap(String name, boolean small) {
        if (!fileExists(name)) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            if (small) {
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file(name).getPath(), o);
                o.inSampleSize = Math.max(1, o.outWidth / 256);
                o.inJustDecodeBounds = false;
            }
            return BitmapFactory.decodeFile(file(name).getPath(), o);
        } catch (Throwable t) {
            getInstance().log(2, "ERROR, commongui LoadBitmap " + name, t);
            return null;
        }
    }

    public String getPictureName(String user) { return "profile_" + hash(user == null ? "" : user) + ".png"; }

    // ------------------------------------------------------------------------------------------
    // Phonebook and caches.

    /** The app's own phonebook: key -> [name, numbers, types, ...] (12 slots). */
    public static final Map<String, List<String>> contacts = new LinkedHashMap<>();
    /** Number (or SIP URI) lookups, as "number#_#name". */
    public static List<String> phonebook = new ArrayList<>();
    /** SIP URI -> name, filled by addSipuri. */
    public static final Map<String, String> sipUriCache = new HashMap<>();
    public static Map<String, String> contactNameCache = null;
    public static Map<String, Long> photoLookupTimes = null;
    public static boolean photoCacheChanged = false;
    public ContentObserver contactObserver = null;
    public ContentObserver callLogObserver = null;

    static final String LOCAL_CONTACTS_FILE = "localcontacts.dat";
    static final String SIPURI_CACHE_FILE = "sipuricache.dat";
    static final String NAME_CACHE_FILE = "contactnamecache.dat";
    static final String PHOTO_CACHE_FILE = "contactphotocache.dat";
    static final String RECENTS_FILE = "recentcontacts.dat";

    public static boolean saveLocalContacts(String name) {
        List<List<String>> rows = new ArrayList<>();
        synchronized (contacts) {
            for (Map.Entry<String, List<String>> e : contacts.entrySet()) {
                List<String> row = new ArrayList<>();
                row.add(e.getKey());
                row.addAll(e.getValue());
                rows.add(row);
            }
        }
        return writeList(rows, name);
    }

    static void loadLocalContacts() {
        List<List<String>> rows = readList(LOCAL_CONTACTS_FILE);
        synchronized (contacts) {
            for (List<String> row : rows) if (row.size() > 1) contacts.put(row.get(0), new ArrayList<>(row.subList(1, row.size())));
        }
    }

    /** The app keeps its own phonebook when it may not read the device contacts. */
    public boolean useOwnContacts() {
        Context c = getAppContext();
        return c != null && c.checkCallingOrSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED;
    }


    /** Rebuilds the lookup list from the own phonebook, the SIP URI cache and the server contacts. */
    public void loadPhonebook() {
        List<String> pb = new ArrayList<>();
        synchronized (contacts) {
            for (List<String> e : contacts.values()) {
                if (e.size() < 2) continue;
                for (String n : e.get(1).split(",")) if (n.trim().length() > 0) pb.add(n.trim() + "#_#" + e.get(0));
            }
        }
        if (sipUriCache.isEmpty()) for (List<String> row : readList(SIPURI_CACHE_FILE)) if (row.size() > 1) sipUriCache.put(row.get(0), row.get(1));
        synchronized (sipUriCache) {
            for (Map.Entry<String, String> e : sipUriCache.entrySet()) pb.add(e.getKey() + "#_#" + e.getValue());
        }
        // server contacts: "number,name" entries separated by ";"
        for (String entry : getSetting("servercontacts").split(";")) {
            String[] f = entry.split(",", 2);
            if (f.length == 2 && f[0].trim().length() > 0) pb.add(f[0].trim() + "#_#" + f[1].trim());
        }
        phonebook = pb;
    }

    public void addSipuri(String uri, String name) {
        if (uri == null || uri.length() == 0) return;
        synchronized (sipUriCache) { sipUriCache.put(uri, name == null ? "" : name); }
        phonebook.add(uri + "#_#" + name);
    }

    public void saveSipUriCache() {
        List<List<String>> rows = new ArrayList<>();
        synchronized (sipUriCache) {
            for (Map.Entry<String, String> e : sipUriCache.entrySet()) rows.add(Arrays.asList(e.getKey(), e.getValue()));
        }
        writeList(rows, SIPURI_CACHE_FILE);
    }

    /** "SERVERCONTACTS,number,name;number,name..." from the engine goes into the phonebook. */
    public void handleServerContacts(String text, String from) {
        int i = text.indexOf("SERVERCONTACTS");
        String list = text.substring(i + "SERVERCONTACTS".length());
        if (list.startsWith(",")) list = list.substring(1);
        setSetting("servercontacts", list.trim());
        loadPhonebook();
        log(4, "EVENT, server contacts received (" + from + ")");
    }

    /** Number -> "name - " or "name_*_id" of the chat screens, with the photo lookup times. */
    public void loadContactNameCache() {
        Map<String, String> names = new HashMap<>();
        for (List<String> row : readList(NAME_CACHE_FILE)) if (row.size() > 1) names.put(row.get(0), row.get(1));
        contactNameCache = names;
        Map<String, Long> times = new HashMap<>();
        for (List<String> row : readList(PHOTO_CACHE_FILE)) if (row.size() > 1) times.put(row.get(0), parseLong(row.get(1), 0L));
        photoLookupTimes = times;
    }

    public void saveContactNameCache() {
        List<List<String>> rows = new ArrayList<>();
        Map<String, String> names = contactNameCache;
        if (names != null) {
            synchronized (names) {
                for (Map.Entry<String, String> e : names.entrySet()) rows.add(Arrays.asList(e.getKey(), e.getValue()));
            }
            writeList(rows, NAME_CACHE_FILE);
        }
        Map<String, Long> times = photoLookupTimes;
        if (times != null && photoCacheChanged) {
            rows = new ArrayList<>();
            synchronized (times) {
                for (Map.Entry<String, Long> e : times.entrySet()) rows.add(Arrays.asList(e.getKey(), Long.toString(e.getValue())));
            }
            if (writeList(rows, PHOTO_CACHE_FILE)) photoCacheChanged = false;
        }
    }

    /** After a permission change the contact lookups are built again on next use. */
    public void refreshCucs() {
        phonebook = new ArrayList<>();
        contactNameCache = null;
    }


    /** Device contacts change: the lookups are rebuilt on next use. */
    public void RegisterContactObserver() {
        try {
            if (contactObserver == null) {
                contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        phonebook = new ArrayList<>();
                        contactNameCache = null;
                    }
                };
            }
            getAppContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
        } catch (Throwable t) {
            logException(2, "CommonGUI RegisterContactdbChangeListener", t);
        }
    }

    /** Native calls change: the recent contacts are rebuilt. */
    public void registerCallLogObserver(Activity a) {
        try {
            if (callLogObserver != null) return;
            callLogObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    recalculateRecents(getAppContext(), true, false);
                }
            };
            a.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
        } catch (Throwable t) {
            logException(3, "CommonGUI RegisterCallLogObserver", t);
        }
    }

    /**
     * Rebuilds PhoneService.recentContacts from the call log: one row per number, newest first,
     * {name, number, time, type, time bucket, contact id}.
     */
    public void recalculateRecents(Context c, boolean fromLog, boolean save) {
        List<List<String>> recents = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (List<String> row : new ArrayList<>(PhoneService.callLog)) {
            if (row == null || row.size() < 4 || seen.contains(row.get(1).toLowerCase(Locale.ROOT))) continue;
            seen.add(row.get(1).toLowerCase(Locale.ROOT));
            long bucket = parseLong(row.get(2), 0L);
            while (bucket > 9999) bucket /= 10;
            String id = Call.getContactNameFromNumber(row.get(1));
            recents.add(new ArrayList<>(Arrays.asList(row.get(0), row.get(1), row.get(2), row.get(3), Long.toString(bucket),
                    id == null || id.length() == 0 ? "-1" : id)));
        }
        PhoneService.recentContacts = recents;
        if (save) saveRecentContacts();
    }


    public void saveRecentContacts() { writeList(PhoneService.recentContacts, RECENTS_FILE); }
    public String entriesFile() { return RECENTS_FILE; }

    /** Advanced number-rewrite rules, with the stored codes turned back into list positions. */
    public List<List<String>> loadRewriteRules() {
        List<List<String>> rules = new ArrayList<>();
        String all = getSetting("numrewriterulesadv");
        if (all.length() == 0) return rules;
        for (String r : all.split("_L_")) {
            List<String> rule = new ArrayList<>(Arrays.asList(r.split("_P_", -1)));
            if (rule.size() != 9) continue;
            int apply = toInt(rule.get(2), 1);
            if (apply >= 10 && apply <= 12) rule.set(2, Integer.toString(apply - 7));
            int action = toInt(rule.get(5), 3);
            if (action >= 10 && action <= 14) rule.set(5, Integer.toString(action - 5));
            rules.add(rule);
        }
        return rules;
    }

    /**
     * The number after the rewrite rules of its direction (call types 0, 2, 3, 5 are outgoing, 1,
     * 2, 4, 5 incoming), and the code of the last matching call action (5 auto answer, 6 ignore,
     * 7 forward, 8 transfer, 9 reject), "" when none. A rule with stop set ends the list.
     */
    public String[] applyRewriteRules(String number, boolean incoming) {
        String action = "";
        if (number == null) number = "";
        for (List<String> r : loadRewriteRules()) {
            int type = toInt(r.get(1), 0), apply = toInt(r.get(2), 1), act = toInt(r.get(5), 3);
            String v = r.get(3), from = r.get(6), to = r.get(7);
            if (!(incoming ? type == 1 || type == 2 || type == 4 || type == 5 : type != 1 && type != 4)) continue;
            if (number.length() < toInt(r.get(4), 0)) continue;
            boolean match = apply == 0 || apply == 1 && number.startsWith(v) || apply == 2 && number.endsWith(v)
                    || apply == 3 && number.contains(v) || apply == 4 && number.equals(v)
                    || apply == 5 && !number.contains(v) || apply == 6 && !number.startsWith(v);
            if (!match) continue;
            if (act == 2) { from = to; to = ""; }
            if ((act == 0 || act == 2) && from.length() > 0 && number.contains(from)) {
                int i = number.indexOf(from);
                number = number.substring(0, i) + to + number.substring(i + from.length());
            }
            else if (act == 1) number = to;
            else if (act == 3) number = to + number;
            else if (act == 4) number = number + to;
            else if (act >= 5) action = Integer.toString(act);
            if (r.get(8).equals("1")) break;
        }
        return new String[]{number, action};
    }

    // ------------------------------------------------------------------------------------------
    // Android contacts provider, and the per-contact states kept in settings.

    static String[][] query(Uri uri, String[] cols, String sel, String[] args) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = ctx().getContentResolver().query(uri, cols, sel, args, null)) {
            while (c != null && c.moveToNext()) {
                String[] r = new String[cols.length];
                for (int i = 0; i < cols.length; i++) r[i] = c.getString(i) == null ? "" : c.getString(i);
                rows.add(r);
            }
        } catch (Throwable t) {
            getInstance().log(3, "ERROR, commongui contacts query", t);
        }
        return rows.toArray(new String[0][]);
    }

    /** {number, type, data id} of a contact; from the own phonebook in SIP mode. */
    public static String[][] getPhoneEntries(String id) {
        List<String> own = id == null ? null : contacts.get(id);
        if (own != null && own.size() > 2) {
            String[] n = own.get(1).split(","), t = own.get(2).split(",", -1);
            List<String[]> rows = new ArrayList<>();
            for (int i = 0; i < n.length; i++) {
                String type = i < t.length ? t[i] : "";
                if (n[i].length() > 0 && type.length() > 0) rows.add(new String[]{n[i], type, ""});
            }
            return rows.toArray(new String[0][]);
        }
        return query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.Data._ID},
                ContactsContract.Data.CONTACT_ID + "=?", new String[]{id});
    }

    /** {SIP URI, data id}; SIP URIs are stored as IM entries (SIP-typed ones count too). */
    public static String[][] getSipuriEntries(String id) {
        List<String> own = id == null ? null : contacts.get(id);
        if (own != null && own.size() > 2) {
            String[] n = own.get(1).split(","), t = own.get(2).split(",", -1);
            List<String[]> rows = new ArrayList<>();
            for (int i = 0; i < n.length; i++) if (n[i].length() > 0 && (i >= t.length || t[i].length() == 0)) rows.add(new String[]{n[i], ""});
            return rows.toArray(new String[0][]);
        }
        String[][] im = query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1, ContactsContract.Data._ID},
                ContactsContract.Data.CONTACT_ID + "=? AND (" + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?)",
                new String[]{id, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE});
        return im;
    }

    public static String[][] getContactPhones(String id) {
        String[][] e = getPhoneEntries(id);
        String[][] r = new String[e.length][];
        for (int i = 0; i < e.length; i++) r[i] = new String[]{e[i][0], e[i][1]};
        return r;
    }

    public static String[][] getContactSipAddresses(String id) {
        String[][] e = getSipuriEntries(id);
        String[][] r = new String[e.length][];
        for (int i = 0; i < e.length; i++) r[i] = new String[]{e[i][0], "0"};
        return r;
    }

    public List<String> getContactEmails(Context c, String id) {
        List<String> list = new ArrayList<>();
        for (String[] r : query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.Data.CONTACT_ID + "=?", new String[]{id})) list.add(r[0]);
        return list;
    }

    public Uri getContactPhotoUri(long id) {
        if (id < 0) return null;
        String[][] r = query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.PHOTO_URI},
                ContactsContract.Contacts._ID + "=?", new String[]{Long.toString(id)});
        return r.length > 0 && r[0][0].length() > 0 ? Uri.parse(r[0][0]) : null;
    }

    public Bitmap loadContactImage(long id) {
        try {
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(getAppContext().getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
            if (in == null) return null;
            try { return BitmapFactory.decodeStream(in); } finally { in.close(); }
        } catch (Throwable t) {
            log(3, "ERROR, commongui LoadContactImage", t);
            return null;
        }
    }

    /** Removes a contact from the own phonebook in SIP mode, else from the device contacts. */
    public static boolean deleteContact(Context c, String id) {
        if (contacts.remove(id) != null) return saveLocalContacts(LOCAL_CONTACTS_FILE);
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
            return c.getContentResolver().delete(uri, null, null) > 0;
        } catch (Throwable t) {
            getInstance().log(2, "ERROR, commongui DeleteContact", t);
            return false;
        }
    }

    public void editNativeContact(Context c, String id) {
        Intent i = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
        startActivity(c, i);
    }

    public boolean isFavorite(String id) {
        String[][] r = query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.STARRED},
                ContactsContract.Contacts._ID + "=?", new String[]{id});
        return r.length > 0 && r[0][0].equals("1");
    }

    public void setFavorite(String id, boolean on) {
        try {
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Contacts.STARRED, on ? 1 : 0);
            getAppContext().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, v, ContactsContract.Contacts._ID + "=?", new String[]{id});
        } catch (Throwable t) {
            log(2, "ERROR, commongui SetFavorite", t);
        }
    }

    static boolean inList(String list, String item) { return ("," + list + ",").indexOf("," + item + ",") >= 0; }

    void setInList(String key, String item, boolean on) {
        if (item == null || item.length() == 0 || inList(getSetting(key), item) == on) return;
        String list = getSetting(key);
        if (on) list = list.length() > 0 ? list + "," + item : item;
        else list = ("," + list + ",").replace("," + item + ",", ",").replaceAll("^,|,$", "");
        setSetting(key, list);
    }

    public boolean isBlocked(String id) { return id != null && id.length() > 0 && inList(getSetting("blocked_contacts"), id); }
    public void block(String id) { setInList("blocked_contacts", id, true); }
    public void unblock(String id) { setInList("blocked_contacts", id, false); }

    public boolean isBlfEnabled() { return getIntSetting("enableblf", 0, false) > 0; }
    public boolean isBlfOn(String key) { return key != null && inList(getSetting("blf_list"), key); }
    public void enableBlf(String key) { setInList("blf_list", key, true); }
    public void disableBlf(String key) { setInList("blf_list", key, false); }

    /** "BLF,<key>,<state>": the last state of each watched key. */
    public final Map<String, String> blfStates = new HashMap<>();

    public void handleBlfNotification(String text, String from) {
        String[] f = text.substring(text.indexOf("BLF,") + 4).split(",");
        if (f.length >= 2) synchronized (blfStates) { blfStates.put(f[0].trim(), f[1].trim()); }
        log(5, "EVENT, " + from + ": " + text);
    }

    // ------------------------------------------------------------------------------------------
    // Presence. Requests to the engine go through the API queue that PhoneService drains.

    public final Map<String, String> presence = new HashMap<>();
    public final List<String> presenceSubscriptions = new ArrayList<>();
    public String currentPeer = "";

    public boolean isPresenceEnabled() { return getIntSetting("enablepresence", 0, false) > 0; }

    /** Stores a peer's state; true when it changed. */
    public boolean updatePresence(String number, String state) {
        if (number == null) return false;
        synchronized (presence) {
            String old = presence.put(number, state == null ? "" : state);
            return old == null || !old.equals(state);
        }
    }

    public void subscribePresence(String uri) {
        if (uri == null || uri.length() == 0 || !isPresenceEnabled()) return;
        synchronized (presenceSubscriptions) {
            if (presenceSubscriptions.contains(uri)) return;
            presenceSubscriptions.add(uri);
        }
        queueApiCall("API_AddUser", uri);
    }

    public void subscribeNumbers(String numbers, String from) {
        log(5, "EVENT, subscribe presence from " + from);
        for (String n : numbers.split(",")) if (n.trim().length() > 0) subscribePresence(n.trim());
    }

    public void publishPresence(String from) {
        if (!isPresenceEnabled()) return;
        log(4, "EVENT, publish presence (" + from + "): " + getSetting("presencestatus"));
        queueApiCall("API_SetPresenceStatus", getSetting("presencestatus"));
    }

    public void setCurrentPeer(String peer) { currentPeer = peer == null ? "" : peer; }

    // ------------------------------------------------------------------------------------------
    // Queues between the engine, the screens and PhoneService. pendingMessages holds the event
    // lines ("STATUS,...", "CHAT,...", also every level-1 log line) that PhoneService's timer
    // drains; API calls and their parameters are "#_#"-joined strings; answers and the requests
    // they answer are paired the same way.

    public static final List<String> pendingMessages = new ArrayList<>();
    public static String pendingApiCalls = "";
    public static String pendingApiParams = "";
    public static String pendingAnswers = "";
    public static String pendingRequests = "";
    public static final List<String> debugLog = new ArrayList<>();

    public static void queueApiCall(String name, String params) {
        synchronized (pendingMessages) {
            pendingApiCalls = pendingApiCalls.length() > 0 ? pendingApiCalls + "#_#" + name : name;
            pendingApiParams = pendingApiParams.length() > 0 ? pendingApiParams + "#_#" + params : params;
        }
    }

    /** Hands a queued API call to the engine's command line ("name,params", one a line). */
    public static void callApi(String name, String params) {
        getInstance().log(4, "EVENT, api call " + name + ": " + params);
        String cmd = name + "," + params;
        Engine.pendingCommand = Engine.pendingCommand.length() > 0 ? Engine.pendingCommand + "\r\n" + cmd : cmd;
    }

    // ------------------------------------------------------------------------------------------
    // Log. Lines up to logLevel go to logcat and, through LogWriterThread's queue, to
    // mizudroidlog.dat (only when logLevel is above 1 and file logging is on). Level 1 lines are
    // also events for the user and go to pendingMessages.

    public static int logLevel = 1;
    public static boolean logToFile = true;
    public static final String LOG_FILE = "mizudroidlog.dat";
    static final long LOG_FILE_LIMIT = 20L * 1024 * 1024;
    public long logFileSize = 0;
    public LogWriterThread logWriter = null;
    Writer logOut = null;
    String logOutName = null;
    public boolean activateNativeLog = false;
    public boolean activateAndroidLog = true;
    public boolean OnAppStart = false;

    static final SimpleDateFormat LOG_TIME = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT);

    public void log(int level, String text) {
        if (text == null) return;
        if (level <= 1) {
            synchronized (pendingMessages) { pendingMessages.add(text); }
        }
        if (level > logLevel) return;
        if (activateAndroidLog) Log.println(level <= 2 ? Log.WARN : Log.DEBUG, "PhoneApp", text);
        // Queued even while file logging is off: the writer takes the hand-over requests
        // (LogViewer, upload) from each entry, then drops it.
        if (logLevel > 1) {
            String line;
            synchronized (LOG_TIME) { line = LOG_TIME.format(new Date()) + " " + level + " " + text; }
            LogEntry le = new LogEntry();
            le.level = level;
            le.message = line;
            logWriter().enqueue(le);
        }
    }

    synchronized LogWriterThread logWriter() {
        if (logWriter == null || logWriter.finished || !logWriter.isAlive()) {
            logWriter = new LogWriterThread(this);
            logWriter.start();
        }
        return logWriter;
    }

    public void logException(int level, String text, Throwable t) {
        String s = "ERROR, " + text + ": " + t;
        if (logLevel >= 5 && t != null) s += "\r\n" + Log.getStackTraceString(t);
        log(level, s);
    }

    public void logEvent(String text, int level) { log(level, text); }
    public void log(int level, String text, Throwable t) { logException(level, text, t); }
    public void logError(int level, String text, Throwable t) { logException(level, text, t); }

    /** Progress marks: at level 6 and above the calling place is logged. */
    public static void checkpoint() {
        if (logLevel >= 6) getInstance().log(6, "TRACE, " + new Throwable().getStackTrace()[1]);
    }

    /** Appends a line to a file; called by LogWriterThread, which keeps the log file open. */
    public synchronized boolean writeToFile(String text, String name) {
        try {
            if (logOut == null || !name.equals(logOutName)) {
                closeLogFile();
                if (file(name).length() > LOG_FILE_LIMIT) file(name).delete();
                logOut = new OutputStreamWriter(new FileOutputStream(file(name), true), StandardCharsets.UTF_8);
                logOutName = name;
                logFileSize = file(name).length();
            }
            logOut.write(text);
            logOut.write("\r\n");
            logOut.flush();
            logFileSize += text.length() + 2;
            if (logFileSize > LOG_FILE_LIMIT) closeLogFile();
            return true;
        } catch (Throwable t) {
            Log.e("PhoneApp", "commongui WriteToFile " + name, t);
            return false;
        }
    }

    /** Closes the open log file; the returned text tells what happened. */
    public synchronized String closeLogFile() {
        if (logOut == null) return "log file already closed, size: " + logFileSize;
        try {
            logOut.close();
            return "log file closed, size: " + logFileSize;
        } catch (Throwable t) {
            return "log file close failed: " + t;
        } finally {
            logOut = null;
            logOutName = null;
        }
    }

    public static void flushLog() {
        AppCore core = getInstance();
        synchronized (core) {
            try {
                if (core.logOut != null) core.logOut.flush();
            } catch (Throwable t) {
                Log.e("PhoneApp", "commongui FlushLog", t);
            }
        }
    }

    public String readLogFile(String name) {
        flushLog();
        return readFile(name);
    }

    public static void removeLogFile(String name, String from) {
        getInstance().closeLogFile();
        deleteFile(name);
        getInstance().logFileSize = 0;
        Log.i("PhoneApp", "log file removed, called from: " + from);
    }

    /** Device and app details for support mails. */
    public static String getSystemInfo(String title, int level) {
        AppCore core = getInstance();
        return title + "App: " + Engine.appName + " " + core.getVersionName() + " (" + core.getVersionCode() + ")\r\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\r\nAndroid: " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\r\nUser: " + core.getSetting("sipusername") + "@" + core.getServerAddress()
                + "\r\nLog level: " + logLevel;
    }

    // ------------------------------------------------------------------------------------------
    // Small helpers: clocks, parsing, text.

    public static long now() { return System.currentTimeMillis(); }

    public static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    public static String formatDateTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    /** Whole days since the time given in milliseconds. */
    public long daysSince(long time) { return (now() - time) / (24L * 60 * 60 * 1000); }

    public static long getInstallDate() {
        try {
            return ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0).firstInstallTime;
        } catch (Throwable t) {
            return parseLong(getInstance().getSetting("appinstalltime"), now());
        }
    }

    public static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    public static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Throwable t) {
            return def;
        }
    }


    /** Digits with an optional leading minus. */
    public static boolean isNumeric(String s) { return s != null && s.trim().matches("-?[0-9]+"); }
    public static boolean notEmpty(String s) { return s != null && s.trim().length() > 0; }

    /** Digits, or one of the extra characters. */
    public boolean isNumeric(String s, char[] extra) {
        if (s == null || s.length() == 0) return false;
        for (char c : s.toCharArray()) if (!Character.isDigit(c) && new String(extra).indexOf(c) < 0) return false;
        return true;
    }

    /** Digits and the usual phone-number signs "+*#()-. ", plus the extra characters. */
    public boolean isPhoneNumber(String s, char[] extra) {
        if (s == null || s.trim().length() == 0) return false;
        for (char c : s.trim().toCharArray()) if (!Character.isDigit(c) && "+*#()-. ".indexOf(c) < 0 && new String(extra).indexOf(c) < 0) return false;
        return true;
    }

    public static boolean isDialChar(String c) { return c != null && c.length() == 1 && "0123456789*#+,".indexOf(c) >= 0; }

    public boolean listContains(String s, List<String> list) {
        if (s == null || list == null) return false;
        for (String e : list) if (s.equalsIgnoreCase(e)) return true;
        return false;
    }

    /** A phone number without spaces, dashes, dots and brackets; SIP URIs stay as they are. */
    public static String normalizeNumber(String n) {
        if (n == null) return "";
        n = n.trim();
        return n.indexOf('@') >= 0 ? n : n.replaceAll("[\\s\\-().]", "");
    }

    /** Letters, digits and ".-_+@*#", at least one character. */
    public static boolean isValidUsername(String s) { return s != null && s.matches("[\\p{L}0-9.\\-_+@*#]+"); }

    /** Drops line breaks, tabs and the list separators "," ";"; level 2 and up also "_". */
    public static String cleanString(String s, int level) {
        if (s == null) return "";
        s = s.replaceAll("[\\r\\n\\t,;]", "");
        return level >= 2 ? s.replace("_", "") : s;
    }

    public static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Throwable t) {
            return Integer.toHexString((s == null ? "" : s).hashCode());
        }
    }

    public String encode(String s) { return Base64.encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP); }
    public int randomInt(int min, int max) { return min + new Random().nextInt(Math.max(1, max - min + 1)); }

    static long lastId = 0;

    /** An id larger than every earlier one. */
    public static synchronized long newId() {
        lastId = Math.max(lastId + 1, now());
        return lastId;
    }

    /** The value after key in a reply such as "{result_code:0,message:done}"; "" when absent. */
    public static String extractField(String text, String key) {
        if (text == null || key == null) return "";
        String t = text.replace("\"", "");
        int i = t.indexOf(key);
        if (i < 0) return "";
        String v = t.substring(i + key.length());
        // A key given without its separator ("sip_username") skips it.
        if (v.startsWith(":") || v.startsWith("=")) v = v.substring(1);
        for (char end : new char[]{',', ';', '\r', '\n', '}', '&'}) if (v.indexOf(end) >= 0) v = v.substring(0, v.indexOf(end));
        return v.trim();
    }

    public String getStringParam(String text, String key) {
        String v = extractField(text, key + ":");
        return v.length() > 0 ? v : extractField(text, key + "=");
    }

    /** "KEY=value" options written into a provider URI; "" when absent. */
    public static String getConfigValue(String uri, String key) {
        if (uri == null) return "";
        int i = uri.indexOf(key + "=");
        if (i < 0) return "";
        String v = uri.substring(i + key.length() + 1);
        int end = v.indexOf('&');
        return end >= 0 ? v.substring(0, end) : v;
    }


    /** Resource id of a view by its name, 0 when there is none. */
    public static int getResourceId(String name) {
        try {
            return R.id.class.getField(name).getInt(null);
        } catch (Throwable t) {
            return 0;
        }
    }

    public static int getApiLevel() { return Build.VERSION.SDK_INT; }

    PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
        return getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
    }

    public String getVersionName() {
        try {
            return packageInfo().versionName;
        } catch (Throwable t) {
            return "";
        }
    }

    public int getVersionCode() {
        try {
            return packageInfo().versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** After an app update the stored code version is brought up to date. */
    public void checkSubVersion(Activity a) {
        int stored = getIntSetting("code_version", -1, false), now = getVersionCode();
        if (stored != now) {
            log(2, "EVENT, app version changed from " + stored + " to " + now);
            setSetting("code_version", Integer.toString(now));
        }
    }

    /** The device's IPv4 address, "" without network. */
    public static String getClientIp(boolean v4only) {
        try {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements(); ) {
                for (Enumeration<InetAddress> a = e.nextElement().getInetAddresses(); a.hasMoreElements(); ) {
                    InetAddress ip = a.nextElement();
                    if (!ip.isLoopbackAddress() && (!v4only || ip instanceof Inet4Address)) return ip.getHostAddress();
                }
            }
        } catch (Throwable t) {
            getInstance().log(3, "ERROR, commongui GetClientIp", t);
        }
        return "";
    }

    public static boolean isWifiConnected(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * After a call of more than 10 s: a peer with no contact id is kept as the number that TabAct
     * offers to save as a contact.
     */
    public void registerLongCall(String contactId) {
        if (contactId == null || contactId.length() < 1) PhoneService.deviceToken = PhoneService.lastUnknownNumber;
    }

    /**
     * The WiFi signal in hundredths of dBm (-6500 for -65 dBm), 0 when not on WiFi. Video is
     * offered only above -12000.
     */
    public int getSignalLevel(Context c) {
        try {
            if (!isWifiConnected(c)) return 0;
            WifiInfo wi = ((WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            return wi == null ? 0 : wi.getRssi() * 100;
        } catch (Throwable t) {
            return 0;
        }
    }


    // ------------------------------------------------------------------------------------------
    // Feature, service and licence checks.

    /** Features a provider hides are listed in the "hiddenfeatures" setting. */
    public boolean isHidden(String name, boolean def) { return name != null && inList(getSetting("hiddenfeatures"), name); }

    public boolean isVideoEnabled() { return !isHidden("video", false); }
    public boolean isHostedPbx() { return Engine.providerMode; }

    /** Push (FCM) is used: enablepush on, or automatic with a push token present. */
    public boolean isFcmUsed() {
        int p = getIntSetting("enablepush", -1, false);
        return p > 0 || (p < 0 && pushTokens.size() > 0);
    }


    /**
     * The background service runs: runservice on (1, or 2 in the foreground), or automatic while
     * push is not used. The number only tells the calling place apart.
     */
    public boolean isFeatureOn(int where) {
        int r = getIntSetting("runservice", -1, false);
        return r > 0 || (r < 0 && !isFcmUsed());
    }


    /** Start with the system: the "startwithos" setting, 1 on and 0 off. */
    public int getStartState() { return getBoolSetting("startwithos", true, false) ? 1 : 0; }
    public static boolean isBootEnabled(int state) { return state > 0; }

    /** Paid features stay locked: no licence level is granted. */
    public static int getProLevel(String key) { return 0; }

    /** A value above 0 means the feature is locked (always, in this build). */
    public static int checkFeatureAccess(String feature) { return 1; }

    /** No demo accounts are configured in this build. */
    public boolean isDemoUser(boolean check) { return false; }
    public void updateDemoUser() { log(3, "EVENT, demo user update skipped"); }

    /** Username rules of the signup screens: the lenient ones. */
    public boolean isStrictUsername() { return false; }
    public boolean isVerbose() { return false; }
    public boolean isUniqueUsernameRequired() { return false; }
    public boolean requiresSipUri() { return false; }

    /** Auto-provisioning ("webphoneautoprov") records when it last ran. */
    public void webphoneAutoprov() {
        if (getIntSetting("webphoneautoprov", 0, false) > 0) setSetting("lastautoprov", Long.toString(now()));
    }

    // ------------------------------------------------------------------------------------------
    // Engine and service state that PhoneService reports and reads.

    public static boolean serviceRunning = false;
    public static int registerState = 0;
    public static int lastReturnCode = 0;
    public static int pushNotificationState = 0;
    public static long lastFcmTime = 0;
    public static long lastBackKeyTime = 0;
    public static long lastBackPressTime = 0;
    public static Bitmap unregisteredIcon = null;
    public static final List<String> pushTokens = new ArrayList<>();
    public static final List<List<String>> providerList = new ArrayList<>();
    /** Custom menu items {title, action "dial"/"link", data}. */
    public static final List<List<String>> customMenus = new ArrayList<>();

    public boolean visible = false;
    public boolean updatePending = false;
    public boolean primaryPolling = false;
    public boolean secondaryPolling = false;
    public boolean callLogPending = false;
    public boolean registrationPending = false;
    public boolean nativeCallActive = false;
    public boolean onHold = false;
    public long stackStopTime = 0;
    public long stackStartTime = 0;
    public long lastChangeTime = 0;
    public long lastWarningTime = 0;
    public long lastEventTime = 0;
    public String pendingProtocolUri = "";
    public String pendingCallNumber = "";
    public Thread backgroundWorker = null;

    public static int getRegisterState() { return registerState; }

    public void setRegistered(boolean on) { registerState = on ? 2 : 0; }

    public void onRegistered() {
        registerState = 2;
        if (getIntSetting("ever_registered", 0, false) < 1) setSetting("ever_registered", "1");
    }

    public void onRegisteredUpdate() { publishPresence("registered"); }

    public void onStackStarted(boolean restart) {
        stackStartTime = now();
        registerState = 1;
        log(4, "EVENT, sip stack started");
    }

    public void onLineStateChanged() { lastChangeTime = now(); }
    public void setPending(boolean on) { registrationPending = on; }
    public void setFlag(boolean on) { nativeCallActive = on; }
    public void setHold(boolean on) { onHold = on; }

    public boolean isReady() {
        PhoneService ps = PhoneService.instance;
        return ps != null && ps.sipStack != null && ps.sipStack.isReady();
    }

    public void applyReady() { log(4, "EVENT, sip stack ready"); }
    public void reportNotReady(String why) { log(2, "ERROR, sip stack not ready: " + why); }
    /**
     * Called by PhoneService's timer about once a second: the status line falls back to the
     * account's registration, "Registered." while the stack is registered (PhoneService shows
     * defaultStatus once no newer status came for statusIdleLimit ticks).
     */
    public void refreshStatus(boolean force) {
        log(5, "EVENT, status refresh");
        PhoneService ps = PhoneService.instance;
        if (ps == null) return;
        if (ps.sipStack != null && ps.sipStack.getSession().isRegistered()) {
            ps.defaultStatus = "Registered.";
            ps.defaultStatusCode = -1;
        } else if (ps.defaultStatusCode == -1) {
            ps.defaultStatus = "";
            ps.defaultStatusCode = -5;
        }
    }

    /** Called before the engine starts: SettingsCache must hold the current settings. */
    public static void prepareSipStack() { SettingsCache.refresh("prepareSipStack"); }
    public static void refreshState() { SettingsCache.refresh("refreshState"); }

    public void setAccount(String name) { PhoneService.currentAccount = name == null ? "" : name; }

    public static boolean isRecentlyLaunchedFromFcm() {
        return lastFcmTime > 0 && SystemClock.elapsedRealtime() - lastFcmTime < 60000;
    }

    public boolean hasPendingUpdate(boolean check) { return updatePending; }

    /** A pending update is a changed configuration: it is read again and put to work. */
    public void applyUpdate() {
        updatePending = false;
        reloadConfig();
    }

    /** Housekeeping of the service timer: caches and the log reach their files. */
    public void periodicCheck() {
        if (photoCacheChanged) saveContactNameCache();
        flushLog();
    }

    /** PhoneService start: the app context, then the saved phonebook and caches. */
    public void prepare() {
        if (context == null) context = MyApplication.appContext;
    }

    public static void initContext(Context c) {
        if (c != null) context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    public void initMainServices() {
        loadLocalContacts();
        loadPhonebook();
        if (contactNameCache == null) loadContactNameCache();
    }

    /** PhoneService stop: the caches and the log are written. */
    public void release() {
        saveContactNameCache();
        saveSipUriCache();
        flushLog();
    }

    /** First start of the main screen. */
    public void initialize(Activity a) {
        initContext(a);
        updateStatistic("runcount", 0, false);
        checkDialerIntegration();
    }

    public static int getRunCount() { return getInstance().getIntSetting("runcount", 0, false); }

    /** The dial receiver runs only while dialer integration is on. */
    public void checkDialerIntegration() {
        try {
            boolean on = getIntSetting("dialerintegration", 0, false) > 0;
            getAppContext().getPackageManager().setComponentEnabledSetting(new ComponentName(getAppContext(), NativeCallReceiver.class),
                    on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            // the Telecom side: the system dialer can offer the app's phone account
            if (on) MyConnectionService.registerPhoneAccount(getAppContext());
        } catch (Throwable t) {
            logException(3, "commongui CheckDialerIntegration", t);
        }
    }

    /**
     * Read call log granted (Settings): with dialer integration on, the phone account is
     * registered and the user is asked to enable it in the phone's account settings; Back there
     * turns the integration off.
     */
    public void onCallLogPermissionGranted(Activity a) {
        checkDialerIntegration();
        if (a == null || getIntSetting("dialerintegration", 0, false) <= 0) return;
        try {
            AlertDialog dialog = new AlertDialog.Builder(a)
                    .setMessage(a.getResources().getString(R.string.enable_phone_account))
                    .setPositiveButton(a.getResources().getString(R.string.btn_ok), new EnablePhoneAccountListener(this, a))
                    .create();
            dialog.setOnKeyListener(new DialerIntegrationKeyListener(this, dialog));
            dialog.show();
        } catch (Throwable t) {
            logException(3, "commongui CSPermissionGranted", t);
        }
    }

    public void onCallLogPermissionDenied() {
        setSetting("dialerintegration", "0");
        checkDialerIntegration();
    }

    public void requestPhoneNumber() {
        try {
            String n = ((TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            if (n != null && n.length() > 0) setSetting("login_phone", n);
        } catch (Throwable t) {
            log(3, "ERROR, commongui RequestPhoneNumber", t);
        }
    }

    /** The dialing prefix of the SIM's country, from countrycode_array ("ISO,name,prefix"). */
    public static String getCountryPrefix() {
        try {
            String iso = ((TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            for (String e : ctx().getResources().getStringArray(R.array.countrycode_array)) {
                String[] f = e.split(",");
                if (f.length >= 3 && iso != null && f[0].trim().equalsIgnoreCase(iso)) return f[2].trim();
            }
        } catch (Throwable t) {
            getInstance().log(3, "ERROR, commongui GetCountryPrefix", t);
        }
        return "";
    }

    public static void initCountryPrefix() {
        String p = getCountryPrefix();
        if (p.length() > 0) {
            getInstance().setSetting("countryprefix", p);
            SettingsCache.countryPrefix = p;
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP requests. The reply goes back as an event (credit, rating) or to the signup screen.

    /**
     * GET of the URI ("[POST]" followed by a body makes it a POST) after its placeholders are
     * filled: [USERNAME] [PASSWORD] [NUMBER] [MESSAGE]. Runs on its own thread.
     */
    public void httpRequest(String uri, String password, String user, String number, String message, final String action) {
        if (uri == null || uri.trim().length() < 3) return;
        String u = uri.trim();
        String dest = number != null && number.length() > 0 ? number : user;
        u = u.replace("[USERNAME]", urlEncode(getSetting("sipusername"))).replace("[PASSWORD]", urlEncode(getSetting("password")))
                .replace("[NUMBER]", urlEncode(dest)).replace("[MESSAGE]", urlEncode(message));
        final String target = u;
        new Thread("HttpRequest " + action) {
            public void run() {
                String reply = httpGet(target);
                log(4, "EVENT, http reply (" + action + "): " + reply);
                if (action.equals("creditrequest")) log(1, "CREDIT," + reply);
                else if (action.equals("ratingrequest")) log(1, "RATING," + reply);
                else if (NewUserSignup.instance != null) {
                    final NewUserSignup s = NewUserSignup.instance;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() { s.httpResponseHandler(reply, action); }
                    });
                }
            }
        }.start();
    }

    static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    static String httpGet(String uri) {
        HttpURLConnection c = null;
        try {
            String body = null;
            if (uri.indexOf("[POST]") > 0) {
                body = uri.substring(uri.indexOf("[POST]") + 6);
                uri = uri.substring(0, uri.indexOf("[POST]"));
            }
            c = (HttpURLConnection) new URL(uri).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "text/xml");
                try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) return "";
            try { return new String(readAll(in), StandardCharsets.UTF_8); } finally { in.close(); }
        } catch (Throwable t) {
            getInstance().log(2, "ERROR, commongui HttpRequest", t);
            return "";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public void sendRatingRequest(String uri, String password, String user, String number, String message, String from) {
        httpRequest(uri, password, user, number, message, "ratingrequest");
    }

    public void sendApiSms(String uri, String password, String user, String number, String message, String from) {
        httpRequest(uri, password, user, number, message, "apisms");
    }

    // ------------------------------------------------------------------------------------------
    // Screens: the current activity, language, theme and styling.

    public Activity currentActivity = null;

    /** The screen in front; its context serves the files and services. */
    public void registerActivity(Activity a) {
        currentActivity = a;
        initContext(a);
        int rot = getIntSetting("screenrotation", 0, false);
        if (rot == 1) a.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (rot == 2) a.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public void registerActivity(Activity a, String from) { registerActivity(a); }

    /** The language setting ("en", "de"...) applied to the context's resources. */
    public void initContext(Context c, String from) {
        initContext(c);
        String lang = getSetting("language").trim();
        if (lang.length() == 0) return;
        try {
            Configuration conf = c.getResources().getConfiguration();
            conf.setLocale(new Locale(lang));
            c.getResources().updateConfiguration(conf, c.getResources().getDisplayMetrics());
        } catch (Throwable t) {
            log(3, "ERROR, commongui ApplyLanguage", t);
        }
    }


    /** The theme's background on the screen, after setContentView. */
    public static void applyTheme(Activity a) {
        try {
            a.getWindow().getDecorView().setBackgroundColor(Color.parseColor(getInstance().getBackgroundColor(a)));
        } catch (Throwable t) {
            getInstance().log(3, "ERROR, commongui ApplyTheme", t);
        }
    }


    /**
     * Theme setting: 0 Default, 1 Light, then Green, Red, Yellow, Magenta each dark and light,
     * 10-19 extra, 20 Black, 21 Blue2, 22 iPhone, 23 MZ, 24 Droid, 25 Custom.
     */
    public int getTheme() { return getIntSetting("theme", 0, false); }

    public boolean isDarkTheme(Context c) {
        int t = getTheme();
        return !(t < 10 && t % 2 == 1) && t != 22;
    }

    public boolean useDarkIcons(Context c) { return !isDarkTheme(c); }

    public String getAccentColor(Context c) {
        switch (getTheme() < 10 ? getTheme() / 2 : 0) {
            case 1: return "#43A047";
            case 2: return "#E53935";
            case 3: return "#F9A825";
            case 4: return "#D81B60";
            default: return "#1E88E5";
        }
    }

    public String getBackgroundColor(Context c) { return isDarkTheme(c) ? "#000000" : "#FFFFFF"; }
    public String getDefaultTextColor(Context c) { return isDarkTheme(c) ? "#FFFFFF" : "#000000"; }
    public String getButtonColor(Context c) { return isDarkTheme(c) ? "#303030" : "#E0E0E0"; }

    /**
     * Colours of a view by kind: 0 button, 1 background, 2 bar, 3 list row (text only). The
     * texts inside get the theme's text colour.
     */
    public void styleLayout(Context c, View v, int kind) {
        if (v == null) return;
        try {
            if (kind == 0 || kind == 2) v.setBackgroundColor(Color.parseColor(getButtonColor(c)));
            else if (kind == 1) v.setBackgroundColor(Color.parseColor(getBackgroundColor(c)));
            setTextColor(v, Color.parseColor(getDefaultTextColor(c)));
        } catch (Throwable t) {
            log(3, "ERROR, commongui StyleView", t);
        }
    }

    static void setTextColor(View v, int color) {
        if (v instanceof TextView) ((TextView) v).setTextColor(color);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) setTextColor(((ViewGroup) v).getChildAt(i), color);
    }


    public void focusInput(Activity a, EditText e, String from) {
        if (e == null) return;
        e.requestFocus();
        InputMethodManager im = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Calls use the voice stream's volume keys. */
    public void prepareAudio() {
        if (currentActivity != null) currentActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    public static void prepareProximity() { getInstance().log(5, "EVENT, proximity sensor in use"); }

    // ------------------------------------------------------------------------------------------
    // Messages, links, calls and leaving the app.

    static void startActivity(Context c, Intent i) {
        try {
            if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Throwable t) {
            getInstance().log(2, "ERROR, commongui StartActivity " + i, t);
        }
    }

    public void showAlert(Context c, String text, String title, boolean modal) {
        try {
            new AlertDialog.Builder(c).setTitle(title).setMessage(text).setCancelable(!modal)
                    .setPositiveButton(android.R.string.ok, null).show();
        } catch (Throwable t) {
            log(2, "ERROR, commongui ShowAlert", t);
        }
    }


    /** Resource texts keep line breaks as "\\n". */
    public String formatText(String s) { return s == null ? "" : s.replace("\\n", "\n"); }

    public static void toast(final Context c, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try { Toast.makeText(c, text, Toast.LENGTH_LONG).show(); } catch (Throwable t) { Log.e("PhoneApp", "toast", t); }
            }
        });
    }

    public void notifyUser(Context c, String text, Activity a) {
        log(2, "EVENT, " + text);
        toast(a != null ? a : c, text);
    }

    public void onPermissionsDenied(Activity a) { toast(a, "Some functions need the permissions that were denied"); }

    /** Help: the help URL when set, else the built-in help text, from which the log viewer sends the log. */
    public void showHelp(final Activity a) {
        if (SettingsCache.helpUrl.length() > 3) openUrl(a, SettingsCache.helpUrl);
        else try {
            new AlertDialog.Builder(a).setTitle(Engine.appName).setMessage(SettingsCache.helpText)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.menu_send_log, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { startActivity(a, new Intent(a, LogViewer.class)); }
                    }).show();
        } catch (Throwable t) {
            log(2, "ERROR, commongui ShowHelp", t);
        }
    }

    public void showProVersion(Activity a) { showAlert(a, "This version has no paid features.", Engine.appName, false); }

    /** The rating question; either answer is remembered so it is not asked again soon. */
    public void showRateDialog(final Activity a) {
        setSetting("lastratedate", Long.toString(now()));
        try {
            new AlertDialog.Builder(a).setTitle(Engine.appName).setMessage("Do you like this app? Please rate it.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            setSetting("wasrated", "1");
                            openUrl(a, "market://details?id=" + a.getPackageName());
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        } catch (Throwable t) {
            log(2, "ERROR, commongui ShowRateDialog", t);
        }
    }

    public void showServicePopup() {
        updateStatistic("service_popup_display_count", 0, false);
        if (currentActivity != null) showAlert(currentActivity, "Incoming calls can arrive only while the background service runs.", Engine.appName, false);
    }

    public void openUrl(Context c, String url) {
        if (url == null || url.trim().length() == 0) return;
        startActivity(c, new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
    }

    public void openUrl(Context c, String url, String title, String extra) { openWebPage(c, url, title, extra); }

    /** The in-app browser; with the action "action_newuser" it stores the settings the sign-up page hands back. */
    public void openWebPage(Context c, String url, String title, String extra) {
        if (url == null || url.trim().length() == 0) return;
        Intent i = new Intent(c, InternalBrowser.class);
        i.putExtra("url", url.trim());
        i.putExtra("title", title == null ? "" : title);
        i.putExtra("action", extra == null ? "" : extra);
        startActivity(c, i);
    }


    /** Opens the SMS app at the number with the text; the screen closes when finish is set. */
    public void openSmsApp(Activity a, String from, String number, String text, boolean finish) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + (number == null ? "" : number)));
        if (text != null && text.length() > 0) i.putExtra("sms_body", text);
        startActivity(a, i);
        if (finish) a.finish();
    }


    public static String getChatAction(String number) {
        return SettingsCache.smsUri.length() > 2 && number != null && number.matches("^[0-9+ ]{6,20}$") ? "apisms" : "chat";
    }

    public void startTabChat(Context c, String number) {
        Intent i = new Intent(c, Chat.class);
        i.putExtra("action", "chat");
        i.putExtra("tofrom", number);
        i.putExtra("message", "");
        startActivity(c, i);
    }

    /** A native (GSM) call; "[#]" in the number becomes a dialing pause. */
    public void dialNative(String number, Context c) {
        if (number == null || number.length() == 0) return;
        Uri uri = Uri.parse("tel:" + Uri.encode(number.replace("[#]", ",")));
        try {
            Intent i = new Intent(Intent.ACTION_CALL, uri);
            if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Throwable t) {
            startActivity(c, new Intent(Intent.ACTION_DIAL, uri));
        }
    }

    /**
     * A video call runs in the WebRTC web phone page (the engine refuses video in makeCall); the
     * page's address comes from the "webphoneurl" setting.
     */
    public void startVideoCall(Context c, String number) {
        String url = PhoneService.getConfig().getWebphoneUrl(number, true);
        if (url.length() < 1) {
            notifyUser(c, "Video calls need the web phone page (webphoneurl)", null);
            return;
        }
        Intent i = new Intent(c, WebrtcBrowser.class);
        i.putExtra("url", url);
        i.putExtra("title", number);
        startActivity(c, i);
    }


    public void startPhoneService(Context c, String from) {
        log(4, "EVENT, start phone service from " + from);
        try {
            c.startService(new Intent(c, PhoneService.class));
        } catch (Throwable t) {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(new Intent(c, PhoneService.class));
        }
    }

    /** Brings the app's main screen up, from the service. */
    public static void startProgram() { startActivity(ctx(), new Intent(ctx(), TabAct.class)); }

    public void requestAction(Context c, String action, Activity a) {
        log(3, "EVENT, request action " + action);
        if (action.indexOf("StopService") >= 0) c.stopService(new Intent(c, PhoneService.class));
    }

    /** Pins the launcher shortcut once. */
    public void addHomeShortcut(Activity a) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                ShortcutManager sm = a.getSystemService(ShortcutManager.class);
                Intent launch = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
                if (sm != null && launch != null && sm.isRequestPinShortcutSupported())
                    sm.requestPinShortcut(new ShortcutInfo.Builder(a, "home").setShortLabel(Engine.appName)
                            .setIcon(Icon.createWithResource(a, a.getApplicationInfo().icon)).setIntent(launch).build(), null);
            }
            setBoolSetting("autoaddshortcuttohome", false);
        } catch (Throwable t) {
            log(2, "ERROR, commongui AddHomeShortcut", t);
        }
    }

    /** Asks to leave the app out of battery optimisation. */
    public void askForWhiteList(Activity a) {
        try {
            if (Build.VERSION.SDK_INT >= 23 && !((PowerManager) a.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(a.getPackageName()))
                a.startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + a.getPackageName())));
        } catch (Throwable t) {
            log(2, "ERROR, commongui AskForWhiteList", t);
        }
    }

    public static Bitmap getNotificationIcon() {
        try {
            return BitmapFactory.decodeResource(ctx().getResources(), ctx().getApplicationInfo().icon);
        } catch (Throwable t) {
            return null;
        }
    }

    public void handleBackKey(Activity a, boolean force) { a.onBackPressed(); }

    public void closeWithResult(Activity a, String from, Activity b) {
        a.setResult(Activity.RESULT_OK);
        a.finish();
    }

    /** Leaving the settings with nothing behind them closes the app. */
    public void exitSettings(Activity a, String from, Activity b) {
        log(3, "EVENT, exit settings: " + from);
        if (TabAct.instance == null) exitApp(a, from, b);
    }

    /** Saves what changed, stops the service and closes the screens. */
    public void exitApp(Context c, String from, Activity a) {
        log(2, "EVENT, exit app from " + from);
        if (settingsChanged) saveSettings(getSettingsFile());
        release();
        try {
            c.stopService(new Intent(c, PhoneService.class));
        } catch (Throwable t) {
            log(3, "ERROR, commongui ExitApp stop service", t);
        }
        if (a != null) a.finish();
        if (c instanceof Activity) ((Activity) c).finish();
        if (TabAct.instance != null) TabAct.instance.finish();
        // Exiter clears the task, so no other screen of the app stays behind
        if (c instanceof Activity) startActivity(c, new Intent(c, Exiter.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public void exitApp(Context c, boolean force) { exitApp(c, "exitapp", null); }
}
