package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.lanmelio.mizudroid.app.barcode.BarcodeCaptureActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.calllog.AppCore;
import app.tunnel.Engine;
import app.tunnel.KamailioServer;
import provider.ProviderServer;
import sip.phone.app.R;

/**
 * The start of the app as its host does it, and no more: Kamailio runs on loopback with the test
 * users, the provider stand-in runs (the app's provider addresses point at it), and the launcher
 * of the manifest (MAIN/LAUNCHER) is created with the real Application class. The main looper
 * then runs for a while in real time; the services the app starts are created as the system
 * would, and when the screen finishes after starting another, that one is shown. At the end the
 * visible texts of the screen are printed.
 *
 *   mvn -B -ntp test -Dtest=AppStartTest#start                       a first run: the login page
 *   mvn -B -ntp test -Dtest=AppStartTest#start -Dstart.account=1001  with a saved account
 *                                   (1001-1003, or USER:PASSWORD): the tabs and "Registered."
 * -Dstart.seconds=N runs the looper for N seconds (default 8).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static final KamailioServer kamailio = new KamailioServer();
    static ProviderServer provider;
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    int starts;

    @BeforeClass
    public static void startHosts() throws Exception {
        kamailio.start();
        provider = new ProviderServer(new File(AppStartTest.class.getResource("/kamailio/kamailio.cfg").toURI()));
        provider.start(0);
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        provider.stop();
        kamailio.stop();
    }

    /** The start command; in the suite a first run (no -Dstart.account). */
    @Test
    public void start() throws Exception {
        String account = System.getProperty("start.account", "");
        List<String> screen = run(account, 1000L * Integer.parseInt(System.getProperty("start.seconds", "8")), null);
        System.out.println("---- the screen" + (account.length() > 0 ? " with account " + account : " on a first run") + " ----");
        System.out.println(String.join("\n", screen));
        if (account.length() > 0) assertTabsAndRegistered(screen);
        else assertLoginPage(screen);
    }

    @Test
    public void savedAccountShowsTheTabsAndRegistered() throws Exception {
        assertTabsAndRegistered(run("1002", 30000, "Registered."));
    }

    @Test
    public void loggingInOnTheFirstRunsLoginPageRegisters() throws Exception {
        assertLoginPage(run("", 5000, "Log in"));
        Settings login = Settings.instance;
        // the QR button, in the list's footer under the login fields
        assertEquals(1, login.getListView().getFooterViewsCount());
        scrollToEnd(login);
        assertTrue(onScreen(login.footerButton));
        login.footerButton.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(989, scan.requestCode);
        login.editPrimary.setText(KamailioServer.HOST);
        login.usernameField.setText("1003");
        login.passwordField.setText("secret1003");
        login.loginSaveButton.performClick();
        assertTabsAndRegistered(run(login, 30000, "Registered."));
        // the first run's defaults went into the settings file with the login
        assertTrue(("\n" + AppCore.readFile(AppCore.getInstance().getSettingsFile())).contains("\ncodec\t-1\t3\t2\t"));
    }

    /**
     * The settings job from TabAct's menu: the pages list their rows by name; codecs and a yes/no
     * changed on the media page are saved, shown again when Settings opens anew, and the
     * restarted engine offers the codecs.
     */
    @Test
    public void settingsChangedFromTheMenuAreSavedShownAgainAndReadByTheEngine() throws Exception {
        run("1001", 30000, "Registered.");
        Settings settings = mediaPage(true);
        saveCodecs(settings, codecDialog(settings), R.id.pcmu, R.id.gsm);
        List<String[]> offered = PhoneService.instance.sipStack.engine.lineManager.codecs;
        assertEquals("PCMU/8000", offered.get(0)[1]);
        assertEquals("GSM/8000", offered.get(1)[1]);
        assertEquals(2, offered.size());
        assertTrue(("\n" + AppCore.readFile(AppCore.getInstance().getSettingsFile())).contains("\ncodec\t1,3\t"));

        settings = mediaPage(false);
        assertEquals("Codec setting [PCMU, GSM]", row(settings, "codec").get("comment"));
        assertEquals("Sendrtponmuted setting [Enabled]", row(settings, "sendrtponmuted").get("comment"));
        Dialog codecs = codecDialog(settings);
        assertTicked(codecs, true, R.id.pcmu, R.id.gsm);
        // both unticked, and PCMA and SPEEX ticked instead: they are kept and shown
        saveCodecs(settings, codecs, R.id.pcmu, R.id.gsm, R.id.pcma, R.id.speex);
        codecs = codecDialog(mediaPage(false));
        assertTicked(codecs, true, R.id.pcma, R.id.speex);
        assertTicked(codecs, false, R.id.pcmu, R.id.gsm);
    }

    /** The codec row's dialog. */
    static Dialog codecDialog(Settings settings) {
        click(settings, "codec");
        return ShadowDialog.getLatestDialog();
    }

    /** Each of the codec dialog's boxes is shown ticked, or is not. */
    static void assertTicked(Dialog codecs, boolean ticked, int... boxes) {
        for (int box : boxes) {
            CheckBox b = codecs.findViewById(box);
            assertEquals(ticked, b.isShown() && b.isChecked());
        }
    }

    /**
     * In the codec dialog the boxes are tapped, then OK; the sendrtponmuted row is tapped too, the
     * page is left and the app runs until it has registered again.
     */
    void saveCodecs(Settings settings, Dialog codecs, int... boxes) throws Exception {
        for (int box : boxes) codecs.findViewById(box).performClick();
        codecs.findViewById(R.id.btn_codec_ok).performClick();
        click(settings, "sendrtponmuted");
        settings.cancelButton.performClick();
        settings.autoLoginTask.get(10, TimeUnit.SECONDS);
        assertTabsAndRegistered(run(settings, 30000, "Registered."));
    }

    /** TabAct's menu Settings, then the rows "Enter settings", "Advanced settings" (a first time) and "Media". */
    Settings mediaPage(boolean basic) throws Exception {
        shadowOf(TabAct.instance).clickMenuItem(9);
        Settings settings = (Settings) open(shadowOf(TabAct.instance).getNextStartedActivity());
        // the first page: its rows, and the Save/Cancel footer at their end
        scrollToEnd(settings);
        assertTrue(settings.getListView().getChildCount() > 2 && onScreen(settings.cancelButton));
        click(settings, settings.getString(R.string.sett_display_name_entersettings));
        if (basic) click(settings, settings.getString(R.string.sett_display_name_advancedsettings));
        assertEquals("Media", row(settings, "submenu_media").get("display_name"));
        click(settings, "submenu_media");
        return settings;
    }

    /** The settings list scrolled to its last row, the footer, and laid out. */
    static void scrollToEnd(Settings settings) {
        settings.getListView().setSelection(settings.getListView().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The view is shown whole within the screen. */
    static boolean onScreen(View v) {
        Rect r = new Rect();
        return v.isShown() && v.getGlobalVisibleRect(r) && r.height() == v.getHeight() && r.height() > 0;
    }

    /** The list row of a setting key or shown name. */
    static Map<?, ?> row(Settings settings, String name) {
        for (int i = 0; i < settings.getListAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) settings.getListAdapter().getItem(i);
            if (name.equals(row.get("sett_name")) || name.equals(row.get("display_name"))) return row;
        }
        throw new AssertionError(name + " is not listed");
    }

    /** A tap on that row, as the list hands it on. */
    static void click(Settings settings, String name) {
        ListAdapter a = settings.getListAdapter();
        int i = 0;
        while (a.getItem(i) != row(settings, name)) i++;
        settings.onListItemClick(settings.getListView(), a.getView(i, null, settings.getListView()), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchingAccountsRegistersTheChosenUserWithItsOwnSettings() throws Exception {
        // accounts 1001 and 1003 added in Accounts, each with its own settings file; 1003 is active
        Application app = RuntimeEnvironment.getApplication();
        for (String user : new String[]{"1001", "1003"}) {
            for (List<String> a : AppCore.accountList) a.set(1, "false");
            AppCore.addAccount(user, true, "softphonesettings_1_" + user, "softphonecalllog", "secret" + user, KamailioServer.HOST, user, true, "-1", "", "", "", "", "", "");
            saveAccount(app, user);
        }
        AppCore.saveAccounts();
        assertTabsAndRegistered(run("", 30000, "Registered."));
        TabAct tabs = TabAct.instance;
        RoboMenu menu = new RoboMenu(tabs);
        tabs.onPrepareOptionsMenu(menu);
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(45));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        for (int i = 0; i < 30 && !PhoneService.isRegistered(); i++) run(tabs, 1000, null);
        assertTabsAndRegistered(screen(tabs));
        assertTrue(screen(tabs).contains("1001"));
        assertEquals("1001", AppCore.getInstance().getSetting("sipusername"));
        for (String user : new String[]{"1001", "1003"})
            assertTrue(AppCore.readList("softphonesettings_1_" + user).stream().anyMatch(r -> r.get(0).equals("sipusername") && r.get(1).equals(user)));
        // the old user is no longer registered: a MESSAGE to 1003 fails at the server
        AppCore.pendingMessages.clear();
        PhoneService.instance.sipStack.engine.sendChat(-1, "1003", "", "ping", -1);
        String report = "";
        for (int i = 0; i < 100 && !report.startsWith("CHATREPORT"); i++) {
            Thread.sleep(100);
            synchronized (AppCore.pendingMessages) {
                for (String e : AppCore.pendingMessages) if (e.startsWith("CHATREPORT")) report = e;
            }
        }
        assertTrue(report, report.startsWith("CHATREPORT,-1,1003,4,404,"));
    }

    @Test
    public void signingUpOnTheFirstRunsLoginPageRegistersTheNewAccount() throws Exception {
        assertLoginPage(run("", 5000, "Log in"));
        Settings login = Settings.instance;
        // the in-app sign-up form ("*"), as a provider's build sets it
        AppCore.getInstance().setSetting("new_user_reg_uri", "*" + provider.url("/signup?username=USERNAME&password=PASSWORD&phone=PHONE"));
        RoboMenu menu = new RoboMenu(login);
        login.onPrepareOptionsMenu(menu);
        login.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.new_user));
        NewUserSignup form = (NewUserSignup) open(shadowOf(login).getNextStartedActivity());
        form.usernameField.setText("carol");
        form.passwordField.setText("carolpw1");
        form.phoneField.setText("+3698765");
        form.privacyCheckBox.setChecked(true);
        form.findViewById(R.id.create).performClick();
        run(form, 10000, "Phone number verification");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, provider.lastSms("+3698765")));
        shadowOf(Looper.getMainLooper()).idle();
        SmsCodeVerify.instance.sendSmsCodeButton.performClick();
        assertTabsAndRegistered(run(login, 30000, "Registered."));
    }

    @Test
    public void forgotPasswordOpensTheProvidersPageInTheAppsBrowser() throws Exception {
        assertLoginPage(run("", 5000, "Log in"));
        Settings.instance.statusText.performClick();
        Intent page = shadowOf(Settings.instance).getNextStartedActivity();
        assertEquals(InternalBrowser.class.getName(), page.getComponent().getClassName());
        assertEquals(provider.url("/forgotpassword"), page.getStringExtra("url"));
        assertEquals("Forgot password", page.getStringExtra("title"));
    }

    static void assertLoginPage(List<String> screen) {
        assertEquals("== Settings ==", screen.get(0));
        assertTrue(screen.toString(), screen.contains("[Username]") && screen.contains("[Password]") && screen.contains("Log in"));
    }

    static void assertTabsAndRegistered(List<String> screen) {
        assertEquals("== TabAct ==", screen.get(0));
        assertTrue(screen.toString(), screen.contains("Tabs: [phone] contacts callog") && screen.contains("Registered."));
    }

    @After
    public void stopApp() {
        PhoneService ps = PhoneService.instance;
        if (ps != null && ps.sipStack != null) {
            ps.sipStack.shutdown(false);
            ps.sipStack.waitForEngine();
        }
        for (ActivityController<? extends Activity> a : activities) {
            try { a.pause().stop().destroy(); } catch (Throwable e) { }
        }
        for (ServiceController<? extends Service> s : services.values()) {
            try { s.destroy(); } catch (Throwable e) { }
        }
        PhoneService.instance = null;
        TabAct.instance = null;
        AppCore.context = null;
        AppCore.settingsMap = new HashMap<>();
        AppCore.accountList.clear();
        Engine.newUserRegUriOverride = Engine.secondSignupUri = Engine.pinRequestTemplate = Engine.loginTemplate = Engine.forgotPasswordUrl = "";
    }

    /**
     * Starts the app (with an account saved first, when one is given), runs it for a while (or
     * until the screen shows the text until) and returns what the screen shows.
     */
    List<String> run(String account, long millis, String until) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Engine.newUserRegUriOverride = provider.url("/signup?username=USERNAME&password=PASSWORD&phone=PHONE");
        Engine.secondSignupUri = provider.url("/verify?userid=USERID&username=USERNAME&code=SMSCODE");
        Engine.pinRequestTemplate = provider.url("/pin?phone=PHONE");
        Engine.loginTemplate = provider.url("/login?phone=PHONE&pin=PINCODE");
        Engine.forgotPasswordUrl = provider.url("/forgotpassword");
        // a new process: nothing loaded, and the files are this run's
        AppCore.context = null;
        AppCore.settingsMap = new HashMap<>();
        if (account.length() > 0) saveAccount(app, account);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return run(open(launch), millis, until);
    }

    List<String> run(Activity act, long millis, String until) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (act.isFinishing()) {
                Intent next; // the next screen of the app (a permission request is the system's)
                do next = shadowOf(act).getNextStartedActivity(); while (next != null && next.getComponent() == null);
                if (next == null) break;
                act = open(next);
            }
            if (until != null && screen(act).contains(until)) break;
        }
        return screen(act);
    }

    /** What the screen shows: the activity's name, the visible texts, and those of a dialog on it. */
    static List<String> screen(Activity act) throws Exception {
        List<String> texts = new ArrayList<>();
        texts.add("== " + act.getClass().getSimpleName() + " ==");
        visibleTexts(act.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("== dialog ==");
            visibleTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /**
     * An account saved as the app saves its settings (server, user, password into the settings
     * file); then, as in a new process, nothing is loaded until the app reads its file.
     */
    static void saveAccount(Application app, String account) {
        String[] up = (account + ":secret" + account).split(":");
        Settings.initializeSettings(app, false);
        AppCore core = AppCore.getInstance();
        core.setSetting("serveraddress_user", KamailioServer.HOST);
        core.setSetting("sipusername", up[0]);
        core.setSetting("password", up[1]);
        AppCore.saveSettings(core.getSettingsFile());
        AppCore.settingsMap = new HashMap<>();
    }

    Activity open(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> a = Robolectric.buildActivity(c, intent).setup();
        activities.add(a);
        return a.get();
    }

    /** The system's part: a service the app starts is created once, and handed each start's intent. */
    void startServices() throws Exception {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> s = services.get(i.getComponent().getClassName());
            if (s == null) {
                Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                services.put(c.getName(), s = Robolectric.buildService(c, i).create());
            }
            s.withIntent(i).startCommand(0, ++starts);
        }
    }

    /** The texts of the shown views: a TextView's text, an empty field's hint in [], the tabs by tag with the current one in []. */
    static void visibleTexts(View v, List<String> out) throws Exception {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TabHost) {
            TabHost tabs = (TabHost) v;
            // Robolectric's TabHost keeps its tabs in its shadow
            Field specs = ShadowTabHost.class.getDeclaredField("tabSpecs");
            specs.setAccessible(true);
            StringBuilder line = new StringBuilder("Tabs:");
            for (Object spec : (List<?>) specs.get(Shadow.extract(tabs))) {
                String tag = ((TabHost.TabSpec) spec).getTag();
                line.append(' ').append(tag.equals(tabs.getCurrentTabTag()) ? "[" + tag + "]" : tag);
            }
            out.add(line.toString());
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (v instanceof EditText && t.length() == 0 && ((EditText) v).getHint() != null) t = "[" + ((EditText) v).getHint() + "]";
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) visibleTexts(g.getChildAt(i), out);
        }
    }
}
