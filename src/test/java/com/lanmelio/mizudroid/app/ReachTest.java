package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import app.calllog.AppCore;
import app.tunnel.Engine;
import sip.phone.app.R;

/** The screens reached from the launcher the way a user reaches them: menus, dialogs, the first run. */
@RunWith(RobolectricTestRunner.class)
public class ReachTest {

    @Before
    public void noSettings() {
        AppCore.settingsMap = new HashMap<>();
        PhoneService.callLog = new ArrayList<>();
        TabAct.isOtherApp = false;
    }

    @After
    public void noSignup() {
        Engine.newUserRegUriOverride = "";
    }

    private TabAct tabsWithAccount(String... settings) {
        Settings.initializeSettings(RuntimeEnvironment.getApplication(), false);
        AppCore.getInstance().setSetting("sipusername", "1001");
        AppCore.getInstance().setSetting("password", "secret");
        for (int i = 0; i < settings.length; i += 2) AppCore.getInstance().setSetting(settings[i], settings[i + 1]);
        TabAct act = Robolectric.buildActivity(TabAct.class).setup().get();
        idle();
        return act;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item must be in the menu the screen shows; then it is selected. */
    private void pick(Activity act, int id) {
        RoboMenu menu = new RoboMenu(act);
        act.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertNotNull("no menu item " + id, item);
        act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    private Intent started(Activity act, Class<?> screen) {
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        return null;
    }

    @Test
    public void settingsItemOpensTheSettings() {
        TabAct act = tabsWithAccount();
        pick(act, 9);
        assertEquals("frommenu", started(act, Settings.class).getStringExtra("startedfrom"));
    }

    @Test
    public void helpOpensTheLogViewerToSendTheLog() {
        TabAct act = tabsWithAccount();
        pick(act, 16);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNotNull(started(act, LogViewer.class));
    }

    @Test
    public void videoCallItemOpensTheWebPhonePageForTheNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TabAct act = tabsWithAccount("webphoneurl", "http://127.0.0.1/webphone");
        pick(act, 20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.number_videocall)).setText("1002");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://127.0.0.1/webphone?destination=1002&video=true", started(act, WebrtcBrowser.class).getStringExtra("url"));
    }

    @Test
    public void missedChatsOpenTheChatInbox() {
        TabAct act = tabsWithAccount("hasmissedchatnot", "true");
        assertNotNull(started(act, ChatInboxList.class));
    }

    @Test
    public void exitItemClosesEveryScreen() {
        TabAct act = tabsWithAccount();
        pick(act, 6);
        assertTrue((started(act, Exiter.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void firstRunSignupOpensTheInAppBrowser() {
        Engine.newUserRegUriOverride = "http://127.0.0.1/signup";
        TabAct first = Robolectric.buildActivity(TabAct.class).create().get();
        Settings settings = Robolectric.buildActivity(Settings.class, started(first, Settings.class)).setup().get();
        idle();
        pick(settings, R.id.new_user);
        assertEquals("action_newuser", started(settings, InternalBrowser.class).getStringExtra("action"));
    }
}
