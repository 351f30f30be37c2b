package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.calllog.AppCore;
import app.tunnel.Engine;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoginTest {

    @After
    public void defaultLoginSwitches() {
        Engine.loginPageMode = 1;
        Engine.loginPageEnabled = true;
        Engine.showServerOnLogin = false;
    }

    @Test
    public void loginPageSavesServerUserAndPasswordToTheSettingsFile() throws Exception {
        AppCore.settingsMap = new HashMap<>();
        Engine.loginPageMode = 1;
        Engine.loginPageEnabled = true;
        Engine.showServerOnLogin = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("startedfrom", "appstart");
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        assertEquals(View.VISIBLE, settings.loginLayout.getVisibility());

        settings.editPrimary.setText("127.0.0.1");
        settings.usernameField.setText("1001");
        settings.passwordField.setText("secret");
        settings.loginSaveButton.performClick();
        settings.autoLoginTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        String file = AppCore.getInstance().getSettingsFile();
        assertTrue(AppCore.fileExists(file));
        AppCore.settingsMap = new HashMap<>();
        AppCore.readSettingsFile(file);
        assertEquals("127.0.0.1", AppCore.settingsMap.get("serveraddress_user").get(0));
        assertEquals("1001", AppCore.settingsMap.get("sipusername").get(0));
        assertEquals("secret", AppCore.getInstance().decrypt(AppCore.settingsMap.get("password").get(0), "34"));
        assertTrue(settings.isFinishing());
    }
}
