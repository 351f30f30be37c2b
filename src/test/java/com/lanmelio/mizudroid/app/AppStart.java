package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.calllog.AppCore;
import app.tunnel.KamailioServer;
import provider.ProviderServer;

/**
 * The start: what the host does for the app, and no more. Kamailio runs on loopback with the
 * test users, the provider stand-in runs, and the launcher activity of the manifest is created
 * with the real Application class; the main looper runs for a while and the visible texts of the
 * screen are printed. README: mvn -B -ntp test -Dtest=AppStart#start [-Dstart.account=1001]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final KamailioServer kamailio = new KamailioServer();
    static ProviderServer provider;

    @BeforeClass
    public static void startHosts() throws Exception {
        kamailio.start();
        provider = new ProviderServer(new File(AppStart.class.getResource("/kamailio/kamailio.cfg").toURI()));
        provider.start(0);
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        provider.stop();
        kamailio.stop();
    }

    /** The start command: a first run, or with -Dstart.account=USER a run with that account saved. */
    @Test
    public void start() throws Exception {
        String account = System.getProperty("start.account", "");
        List<String> screen = run(account);
        System.out.println(String.join("\n", screen));
    }

    @Test
    public void acc() throws Exception {
        System.out.println(String.join("\n", run("1001")));
    }

    List<String> run(String account) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (account.length() > 0) saveAccount(app, account);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity act = Robolectric.buildActivity(launcher, launch).setup().get();
        act = runLooper(act, 10000);
        List<String> texts = new ArrayList<>();
        texts.add("== " + act.getClass().getSimpleName() + " ==");
        visibleTexts(act.getWindow().getDecorView(), texts);
        return texts;
    }

    /** An account saved as the app saves its settings, on the test server; then a new process: nothing loaded. */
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

    /** Runs the main looper for a while in real time; follows the screen when it starts another and finishes. */
    Activity runLooper(Activity act, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (act.isFinishing()) {
                Intent next = shadowOf(act).getNextStartedActivity();
                if (next == null) break;
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                act = Robolectric.buildActivity(c, next).setup().get();
            }
        }
        return act;
    }

    static void visibleTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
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
