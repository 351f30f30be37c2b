package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.calllog.AppCore;
import app.tunnel.Engine;
import app.tunnel.KamailioServer;
import app.tunnel.WebPhoneApi;
import provider.ProviderServer;

/** Sign-up, SMS code and PIN login against the provider stand-in; the new account registers on Kamailio. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    static final KamailioServer kamailio = new KamailioServer();
    ProviderServer provider;
    Application app;
    AppCore core;

    @BeforeClass
    public static void startSip() throws Exception {
        kamailio.start();
    }

    @AfterClass
    public static void stopSip() throws Exception {
        kamailio.stop();
    }

    @Before
    public void startProvider() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppCore.settingsMap = new HashMap<>();
        Settings.initializeSettings(app, false);
        core = AppCore.getInstance();
        provider = new ProviderServer(new File(getClass().getResource("/kamailio/kamailio.cfg").toURI()));
        provider.start(0);
        core.setSetting("new_user_reg_uri", provider.url("/signup?username=USERNAME&password=PASSWORD&phone=PHONE"));
        Engine.secondSignupUri = provider.url("/verify?userid=USERID&username=USERNAME&code=SMSCODE");
        Engine.pinRequestTemplate = provider.url("/pin?phone=PHONE");
        Engine.loginTemplate = provider.url("/login?phone=PHONE&pin=PINCODE");
    }

    @After
    public void stopProvider() {
        provider.stop();
        Engine.secondSignupUri = Engine.pinRequestTemplate = Engine.loginTemplate = "";
    }

    void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The stand-in's last SMS to the phone, delivered by the SMS Retriever. */
    void receiveSms(String phone) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, provider.lastSms(phone));
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the sign-up form and returns the code screen that the reply opens. */
    SmsCodeVerify signUp(String user, String phone) throws Exception {
        NewUserSignup form = Robolectric.buildActivity(NewUserSignup.class).setup().get();
        form.usernameField.setText(user);
        form.passwordField.setText(user + "pw1");
        form.phoneField.setText(phone);
        form.privacyCheckBox.setChecked(true);
        form.findViewById(sip.phone.app.R.id.create).performClick();
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertTrue(form.isFinishing());
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(SmsCodeVerify.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SmsCodeVerify.class, next).setup().get();
    }

    @Test
    public void newUserIsVerifiedByTheSmsCodeAndItsAccountRegisters() throws Exception {
        SmsCodeVerify verify = signUp("alice", "+3612345");
        receiveSms("+3612345");
        assertTrue(verify.smsCodeField.getText().toString().matches("[0-9]{6}"));
        verify.sendSmsCodeButton.performClick();
        await(verify::isFinishing);
        assertEquals("1001", core.getSetting("sipusername"));
        assertEquals("secret1001", core.getSetting("password"));

        WebPhoneApi phone = new WebPhoneApi(app, null);
        assertTrue(phone.start());
        try {
            await(() -> phone.getSession().isRegistered());
        } finally {
            phone.shutdown(false);
            phone.waitForEngine();
        }
    }

    @Test
    public void aReplyWithoutCredentialsKeepsTheTypedOnes() throws Exception {
        Engine.secondSignupUri = "";
        NewUserSignup form = Robolectric.buildActivity(NewUserSignup.class).setup().get();
        form.usernameField.setText("carol");
        form.passwordField.setText("carolpw1");
        form.phoneField.setText("+3611111");
        form.privacyCheckBox.setChecked(true);
        form.findViewById(sip.phone.app.R.id.create).performClick();
        await(form::isFinishing);
        assertEquals("carol", core.getSetting("sipusername"));
        assertEquals("carolpw1", core.getSetting("password"));
    }

    @Test
    public void aWrongCodeIsRefusedAndReported() throws Exception {
        SmsCodeVerify verify = signUp("bob", "+3667890");
        verify.smsCodeField.setText("x12345");
        verify.sendSmsCodeButton.performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("wrong verification code"));
        assertFalse(verify.isFinishing());
        assertEquals("", core.getSetting("sipusername"));
    }

    @Test
    public void pinLoginFillsTheServerAndTheCredentials() throws Exception {
        provider.addCustomer("ann", "annpw123", "+3655555", "Ann Lee", "ann@example.com");
        Intent intent = new Intent(app, SmsCodeVerify.class).putExtra("scv_action", "ipkom_getpin");
        SmsCodeVerify login = Robolectric.buildActivity(SmsCodeVerify.class, intent).setup().get();
        login.phoneField.setText("+3655555");
        login.getPinButton.performClick();
        await(() -> provider.lastSms("+3655555").length() > 0);
        receiveSms("+3655555");
        login.loginButton.performClick();
        await(login::isFinishing);
        assertEquals("127.0.0.1:5070", core.getSetting("serveraddress_user"));
        assertEquals("1001", core.getSetting("sipusername"));
        assertEquals("secret1001", core.getSetting("password"));
        assertEquals("Ann Lee", core.getSetting("displayname"));
    }
}
