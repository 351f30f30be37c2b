package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.calllog.AppCore;
import app.calllog.LogWriterThread;
import app.tunnel.VideoCallFragment;
import app.tunnel.WebPhoneApi;
import provider.ProviderServer;
import sip.phone.app.R;

/** The terms page, the in-app web sign-up, the log viewer and the web phone's video call, against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    ProviderServer provider;
    Application app;
    AppCore core;

    @Before
    public void startProvider() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppCore.settingsMap = new HashMap<>();
        Settings.initializeSettings(app, false);
        core = AppCore.getInstance();
        provider = new ProviderServer(new File(getClass().getResource("/kamailio/kamailio.cfg").toURI()));
        provider.start(0);
    }

    @After
    public void stopProvider() {
        provider.stop();
        PhoneService.instance = null;
        AppCore.logLevel = 1;
        LogWriterThread.viewRequested = LogWriterThread.emailRequested = false;
    }

    void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void termsAcceptedAreCountedDeclinedOnlyClose() {
        Intent terms = new Intent(app, StartPage.class).putExtra("url", provider.url("/terms")).putExtra("title", "Terms").putExtra("type", "1");
        StartPage page = Robolectric.buildActivity(StartPage.class, terms).setup().get();
        assertEquals(provider.url("/terms"), shadowOf(page.webView).getLastLoadedUrl());
        page.acceptButton.performClick();
        assertTrue(page.isFinishing());
        assertEquals(1, core.getIntSetting("startpage_disp_count", 0, false));

        StartPage again = Robolectric.buildActivity(StartPage.class, terms).setup().get();
        again.declineButton.performClick();
        assertTrue(again.isFinishing());
        assertEquals(1, core.getIntSetting("startpage_disp_count", 0, false));
    }

    @Test
    public void webSignupPageStoresItsFieldsAsSettings() throws Exception {
        Intent open = new Intent(app, InternalBrowser.class).putExtra("url", provider.url("/websignup")).putExtra("action", "action_newuser");
        InternalBrowser browser = Robolectric.buildActivity(InternalBrowser.class, open).setup().get();
        assertEquals(provider.url("/websignup"), shadowOf(browser.webView).getLastLoadedUrl());
        // the page the form leads to, as the WebView hands it to the JS bridge
        String result = get(provider.url("/websignup?username=erin&password=erinpw12"));
        shadowOf(browser.webView).getWebViewClient().onPageStarted(browser.webView, provider.url("/websignup?username=erin&password=erinpw12"), null);
        InternalBrowser.HtmlViewerInterface bridge = (InternalBrowser.HtmlViewerInterface) shadowOf(browser.webView).getJavascriptInterface("HtmlViewer");
        bridge.showHTML(result);
        assertEquals("1001", core.getSetting("sipusername"));
        assertEquals("secret1001", core.getSetting("password"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void pageOpenedWithoutAnActionFinishesLoading() {
        Intent open = new Intent(app, InternalBrowser.class).putExtra("url", provider.url("/forgotpassword")).putExtra("title", "Forgot password");
        InternalBrowser browser = Robolectric.buildActivity(InternalBrowser.class, open).setup().get();
        shadowOf(browser.webView).getWebViewClient().onPageFinished(browser.webView, provider.url("/forgotpassword"));
        assertEquals(provider.url("/forgotpassword"), shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void logViewerShowsALoggedLineAndSendLogOffersTheFile() throws Exception {
        AppCore.logLevel = 5;
        AppCore.logToFile = true;
        PhoneService.instance = Robolectric.buildService(PhoneService.class).get();
        core.setSetting("email", "me@example.com");
        LogViewer viewer = Robolectric.buildActivity(LogViewer.class).setup().get();
        core.closeLogFile();
        core.log(3, "EVENT, signup of erin done");
        await(() -> AppCore.readFile(AppCore.LOG_FILE).contains("signup of erin done"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await(() -> {
            core.log(5, "EVENT, tick");
            return viewer.textareaLog.getText().toString().contains("signup of erin done");
        });
        assertTrue(viewer.textareaLog.getText().toString().contains(" 1.0 (1)\r\n"));

        viewer.findViewById(R.id.sendlog).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(form.getChildCount() - 1)).setText("calls drop");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> {
            core.log(5, "EVENT, tick");
            return shadowOf(viewer).peekNextStartedActivity() != null;
        });
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        String attached = new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(attached.contains("signup of erin done"));
        assertTrue(attached.contains("Problem description: calls drop"));
    }

    @Test
    public void videoCallLoadsTheWebPhonePageWithTheNumber() throws Exception {
        core.setSetting("webphoneurl", provider.url("/webphone"));
        AjvoipVideotest screen = Robolectric.buildActivity(AjvoipVideotest.class).setup().get();
        screen.findViewById(R.id.btn_video_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VideoCallFragment video = screen.videoFragment;
        String page = shadowOf(video.webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(provider.url("/webphone?")) && page.contains("destination=4444"));
        assertTrue(get(page).contains("webphone_api"));

        // the API's commands go to the page while the call is shown; its events come back
        assertTrue(WebPhoneApi.instance.hangup(-1, ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:webphone_api.hangup()", shadowOf(video.webView).getLastLoadedUrl());
        VideoCallFragment.WebPhoneJsInterface js = (VideoCallFragment.WebPhoneJsInterface) shadowOf(video.webView).getJavascriptInterface("AndroidWebphoneJsInterface");
        synchronized (AppCore.pendingMessages) {
            AppCore.pendingMessages.clear();
        }
        js.jstoandroidEvents("STATUS,1,Finished,1001,4444");
        assertTrue(AppCore.pendingMessages.contains("STATUS,1,Finished,1001,4444"));
    }

    @Test
    public void videoCallTransfersToAnAddressThatIsNotANumber() throws Exception {
        core.setSetting("webphoneurl", provider.url("/webphone"));
        AjvoipVideotest screen = Robolectric.buildActivity(AjvoipVideotest.class).setup().get();
        screen.findViewById(R.id.btn_video_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the page gets the address as a script string
        assertTrue(WebPhoneApi.instance.transfer(-1, "alice"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:webphone_api.transfer('alice')", shadowOf(screen.videoFragment.webView).getLastLoadedUrl());
    }
}
