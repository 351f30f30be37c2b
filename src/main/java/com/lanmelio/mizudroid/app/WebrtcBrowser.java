/*
 * Hosts a web-based WebRTC phone page in a WebView and keeps the app's shared phone state in step
 * with it. onCreate sets the static PhoneService flags, configures the WebView, loads the URL
 * passed in the intent extras and registers a JsBridge that the page calls back into. Page events
 * go through jstoandroidEvents, which tracks inCall and schedules delayed closes on the activity's
 * handler. callWebphone runs script in the page on the view's thread. destroyWebView tears the
 * view down after asking the page to stop, and onDestroy clears the flags and restarts the SIP
 * stack through PhoneService so native calling resumes.
 */
package com.lanmelio.mizudroid.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.calllog.AppCore;
import app.tunnel.Engine;

import sip.phone.app.R;

public class WebrtcBrowser extends MyBaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy; closeWebView uses it to reach the UI thread, so it
     * is null whenever no browser activity exists.
     */
    public static WebrtcBrowser activeInstance = null;
    public String url = "";
    /**
     * Set to null by destroyWebView; callWebphone and destroyWebView test for null to detect a
     * view that has already been torn down.
     */
    public WebView webView = null;
    public LinearLayout webContainer = null;
    /**
     * Created with the activity, so its delayed runnables run on the main thread;
     * jstoandroidEvents cancels every pending runnable on it when the user interacts outside a
     * call.
     */
    public Handler handler = new Handler();
    /**
     * Becomes true when the page reports Ringing or Speaking and false on a hangup event;
     * closeWebView refuses to close while it is true.
     */
    public boolean inCall = false;

    @Override
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Stamps the shared creation time before anything else; onResume refreshes it only
            // while chat is visible.
            PhoneService.createdAtMillis = Engine.nowMillis();
            AppCore.getInstance().logEvent("EVENT, webrtcbrowser started", 5);

            activeInstance = this;
            PhoneService.webRtcRunning = true; // the page handles the calls now
            Bundle bundle = getIntent().getExtras();
            // Without extras, url stays "" and the load step below is skipped. getString may also
            // yield null, which that step checks for too.
            if (bundle != null) {
                url = bundle.getString("url");
                String title = bundle.getString("title");
            }


            if (Build.VERSION.SDK_INT > 10) {
                // The icon is replaced by a spacer when the resource string is "true" or the
                // engine flag is set; the inner SDK check repeats the outer one.
                if ((getResources().getString(R.string.actionbar_hide_icon) != null && getResources().getString(R.string.actionbar_hide_icon).equals("true")) || Engine.hideActionBarIcon) {
                    if (Build.VERSION.SDK_INT > 10) {
                        getActionBar().setIcon(R.drawable.spacer);
                    }
                }
            }

            getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
            AppCore.getInstance().initContext(this, "");

            setContentView(R.layout.webrtc_browser);

            setTitleColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));

            if (Build.VERSION.SDK_INT < 11 && Build.VERSION.SDK_INT > 0) {
                int textViewId = android.R.id.title;
                final View tv = (View) getWindow().findViewById(textViewId).getParent();
            }

            // dtmfPending follows visibility while chat is shown: true here and in onRestart and
            // onResume, false in onPause, onStop and onDestroy.
            if (PhoneService.chatVisible) {
                PhoneService.dtmfPending = true;
            }

            webView = (WebView) findViewById(R.id.webrtc_browser_webview);
            webContainer = (LinearLayout) findViewById(R.id.webrtc_browser_container);

            // Clearing the cache on every creation makes the page load fresh rather than from
            // earlier cached resources.
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Lets the page start audio and video without a user tap, which a call page needs to
            // play media on its own.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.getSettings().setSupportMultipleWindows(true);
            // Extends ChromeClient, so the blank video poster is kept while page console output
            // and permission requests are also handled here.
            webView.setWebChromeClient(new ChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage res) {

                    // Returning false reports the message as not handled.
                    if (res == null) return false;
                    try {
                        String s="",sourceid="";
                        if(res.message()!=null)
                            s = res.message();
                        if(res.sourceId()!=null)
                            sourceid = res.sourceId();
                        int l = res.lineNumber();
                        ConsoleMessage.MessageLevel ml = res.messageLevel();
                        if(sourceid!=null) {
                            int p = sourceid.lastIndexOf("/");
                            if (p>0) sourceid=sourceid.substring(p+1);
                        }
                        // ERROR-level messages get an ERROR prefix and all other levels EVENT;
                        // both are logged at level 5 with the RTCONSOLE tag, and returning true
                        // marks the message handled.
                        if(ml.equals(ConsoleMessage.MessageLevel.ERROR))
                            AppCore.getInstance().log(5, "ERROR, " + s + "; line: " + Integer.toString(l) + "; sourceId: " + sourceid + "; [RTCONSOLE]");
                        else
                            AppCore.getInstance().log(5, "EVENT, " + s + "; line: " + Integer.toString(l) + "; sourceId: " + sourceid + "; [RTCONSOLE]");
                        return true;
                    } catch (Throwable ex) {
                        AppCore.getInstance().log(2, "webrtcbrowser onConsoleMessage", ex);
                    }
                    return false;
                }

                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    try {
                        Log.v("MZTEST", "webrtcbrowser onPermissionRequest called");
                        // The grant runs on the UI thread and hands the page every resource it
                        // asked for, such as camera or microphone, without prompting.
                        WebrtcBrowser.this.runOnUiThread(new Runnable() {
                            public void run() {
                                request.grant(request.getResources());
                            }
                        });
                    } catch (Throwable ex) {
                        AppCore.getInstance().log(2, "webrtcbrowser onPermissionRequest", ex);
                    }
                }
            });

            if (url != null && url.length() > 0) {
                if (url.indexOf("http:") != 0 && url.indexOf("https:") != 0)
                    url = "http://" + url;
                AppCore.getInstance().log(4,"EVENT, webrtcbrowser load url (GET): " + url);
                webView.loadUrl(url);
            }

            AppCore.getInstance().log(4,"EVENT, webrtcbrowser Javascript interface added");
            // The bridge is registered after loadUrl is issued; its @JavascriptInterface methods
            // become callable from page script as AndroidWebphoneJsInterface.
            webView.addJavascriptInterface(new JsBridge(this), "AndroidWebphoneJsInterface");

        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser oncreate", ex);
        }
    }

    /**
     * The default poster is a 10 by 10 ARGB_8888 bitmap, whose pixels start fully transparent, so
     * no placeholder image appears over video elements.
     */
    public class ChromeClient extends WebChromeClient {
        @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The constructor ignores its Context; all methods work on the enclosing activity's fields.
     */
    public class JsBridge {

        public JsBridge(Context c) {
        }

        /**
         * While inCall it only logs a warning. Otherwise it posts to the active instance's UI
         * thread, which destroys the view and finishes unless the activity is already finishing.
         */
        public void closeWebView() {
            try {
                if(!inCall) {
                    if (WebrtcBrowser.activeInstance != null) {
                        WebrtcBrowser.activeInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!WebrtcBrowser.this.isFinishing()) {
                                        destroyWebView("Hangup");
                                        finish();
                                    }
                                } catch (Throwable ex) {
                                    AppCore.getInstance().log(2, "webrtcbrowser handler close webview inner MainThread", ex);
                                }
                            }
                        });
                    }
                }
                else
                {
                    AppCore.getInstance().log(2,"WARNING, webrtcbrowser do NOT close webphone webview because we are still in call");
                }
            } catch (Throwable ex) {
                AppCore.getInstance().log(2, "webrtcbrowser handler close webview", ex);
            }
        }

        @JavascriptInterface
        public void jstoandroidEvents(final String text) {
            try {

                // Null or empty notifications are logged and dropped before any matching.
                if(text==null || text.length()<1)
                {
                    AppCore.getInstance().log(3,"[JsToAdroid] WARNING, invalid notification: "+text);
                    return;
                }
                AppCore.getInstance().log(3,"[JsToAdroid] "+text);

                // CDR lines are also logged at level 1, and processing then continues with the
                // same text.
                if(text.indexOf("CDR,")>=0)
                {
                    AppCore.getInstance().log(1,text);
                }

                // Plain substring matches, so any text containing these words marks a call as
                // active.
                if(text.indexOf("Ringing")>=0 || text.indexOf("Speaking")>=0){
                    inCall = true;
                }

                // after a hangup the webview is closed with a delay, unless a new call starts meanwhile
                if (text.indexOf("[HANGUP]_") >= 0) {
                    // Clearing inCall here is what lets the delayed close below succeed, unless a
                    // later Ringing or Speaking sets it again first.
                    inCall = false;

                    // Closes after 25000 ms (25 s); closeWebView checks inCall when it runs, so a
                    // new call started within that window keeps the page open.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                closeWebView();
                            } catch (Throwable ex) {
                                AppCore.getInstance().log(2, "CloseWebViewRun", ex);
                            }
                        }
                    }, 25000);

                    // Hangup events return here, so they never reach handleEvent.
                    return;
                }

                if (text.indexOf("[USERINTERACTION]_") >= 0) {

                    // Outside a call, every pending close, including a 25 s hangup close, is
                    // cancelled and replaced by one 5 s later, so interaction after a call
                    // shortens the wait. During a call the text falls through to handleEvent.
                    if(!inCall){
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                closeWebView();
                            }
                        }, 5000);
                        return;
                    }
                }

                // Everything that did not return earlier is forwarded to the config's event
                // handler.
                PhoneService.getConfig().handleEvent(text);

                return;
            } catch (Throwable ex) {
                AppCore.getInstance().log(2, "webrtcbrowser MyJavaScriptInterface jstoandroidEvents", ex);
            }
        }

        @JavascriptInterface
        public void jstoandroidPutToDebugLog(String level, String text) {
            try {

                // Level must be exactly one character, e.g. "4" logs at level 4; a non-digit makes
                // Integer.valueOf throw, which the catch below logs.
                if(text==null || text.length()<1 || level==null || level.length()!=1)
                {
                    return;
                }

                int l = Integer.valueOf(level);
                if(l<0) l=3;

                // The text is tagged PTDBG so page debug lines can be told apart in the engine
                // log.
                Engine.getInstance().log(l,text+"; [PTDBG]",false);

                return;
            } catch (Throwable ex) {
                Engine.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", ex);
            }
        }
    }



    /**
     * Returns true as soon as the script is posted, not when it has run. With no view it returns
     * false and logs an error, except for the stop call that teardown can trigger after the view
     * is gone.
     */
    public boolean callWebphone(String function) {
        try {
            if (webView == null)
            {
                if(!function.equals("webphone_api.stop()"))
                {
                    AppCore.getInstance().log(2,"ERROR, call webphone function: "+function+"; webview is NULL");
                }
                return false;
            }

            if(function!=null && function.length()>=1) {
                // The "javascript:" prefix makes loadUrl run the text in the current page, e.g.
                // "webphone_api.hangup()" becomes "javascript:webphone_api.hangup()".
                final String function2 = "javascript:" + function;
                AppCore.getInstance().log(2,"EVENT, call webphone function: "+function2);

                // Posting defers the call to the view's thread; the view may be destroyed by then,
                // hence the second null check inside.
                webView.post(new Runnable() {
                    public void run() {
                        try {
                            if (webView == null) {
                                if(function2.equals("javascript:webphone_api.stop()"))
                                    return;
                                AppCore.getInstance().log(2,"WARNING, webrtcbrowser call webphone function failed, because webview is not running: "+function2);
                                return;
                            }

                            webView.loadUrl(function2);

                        } catch (Throwable ex) {
                            AppCore.getInstance().log(2, "webrtcbrowser call webphone function failed", ex);
                        }
                    }
                });
                return true;
            }
            else
            {
                AppCore.getInstance().log(2,"ERROR, call webphone function, invalid function: "+function);
                return false;
            }
        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser CallWebphoneAPI", ex);
        }
        return false;
    }

    /**
     * Repeated calls are harmless: the container is emptied each time, and once webView is null
     * the method logs and returns.
     */
    public void destroyWebView(String source) {
        try {

            AppCore.getInstance().log(2,"EVENT, DestroyWebView called from: "+source);

            if(webContainer!=null)
                webContainer.removeAllViews();

            if (webView == null) {
                AppCore.getInstance().log(2,"EVENT, DestroyWebView already destroyed: "+source);
                return;
            }

            // Clears all web storage held for web content, such as DOM storage, which
            // setDomStorageEnabled allowed above.
            WebStorage.getInstance().deleteAllData();

            // The view is held in a final local because the field is nulled right after; the
            // callback runs only once the page has answered the stop call, and then blanks and
            // destroys the view.
            final WebView stoppedView = webView;
            stoppedView.evaluateJavascript("webphone_api.stop()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    try {
                        stoppedView.loadUrl("about:blank");
                        stoppedView.destroy();
                    } catch (Throwable ex) {
                        AppCore.getInstance().log(2, "webrtcbrowser DestroyWebView release", ex);
                    }
                }
            });

            // Nulled before the callback fires, so callWebphone and later destroyWebView calls
            // treat the view as already gone.
            webView = null;

            AppCore.getInstance().log(2,"EVENT, DestroyWebView called from: "+source + "; finished sucessfully");

        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser DestroyWebView", ex);
        }

        // Repeated outside the try so the field is cleared even when teardown throws.
        webView = null;
    }


    @Override
    public void onUserInteraction() {
        try {
            // Every touch or key in this activity refreshes the shared lastFlagTime.
            PhoneService.lastFlagTime = Engine.nowMillis();
        } catch (Throwable ex) {
            AppCore.getInstance().log(3,"webrtcbrowser onUserInteraction",ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {

            super.onConfigurationChanged(newConfig);

        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser onConfigurationChanged", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {

            // Item id 0 is what onMenuItemSelected matches to close the browser.
            MenuItem item = menu.add(0, 0, 0, R.string.menu_close_browser);
            item.setIcon(null);

        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser onCreateOptionsMenu", ex);
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        try {

            // Flags are cleared first, then the view is destroyed; this is a no-op if the menu or
            // closeWebView already did it.
            super.onDestroy();
            activeInstance = null;
            PhoneService.webRtcRunning = false;
            AppCore.getInstance().logEvent("EVENT, webrtcbrowser destroyed", 5);

            destroyWebView("onDestroy");

            if (PhoneService.chatVisible) {
                PhoneService.dtmfPending = false;
            }

            AppCore.getInstance().logEvent("EVENT, webrtcbrowser destroyed Start SipStack", 5);
            // lastEventTime is reset to 0 before the SIP stack is restarted with the "webrtcdone"
            // source, handing calls back from the page to the native stack.
            AppCore.getInstance().lastEventTime=0;
            PhoneService.instance.startSipStackAndRegister(false, "webrtcdone");


        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser destroy", ex);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // A first back press, not a key repeat, asks the page to hang up; the default back
            // handling still runs afterwards.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {

                callWebphone("webphone_api.hangup()");

            }
            return super.onKeyDown(keyCode, event);
        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser onKeyDown", ex);
        }
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        try {
            switch (item.getItemId()) {
                case 0:
                    // The view is destroyed before finish, so the destroyWebView call in onDestroy
                    // later returns early.
                    destroyWebView("Menu");
                    finish();
                    return true;
                default:
                    return super.onMenuItemSelected(featureId, item);
            }
        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser onMenuItemSelected", ex);
        }

        return false;
    }

    @Override
    public void onPause() {
        try {

            super.onPause();
            // dtmfPending is cleared when the page leaves the foreground, matching onStop.
            if (PhoneService.chatVisible) {
                PhoneService.dtmfPending = false;
            }
            AppCore.getInstance().logEvent("EVENT, webrtcbrowser paused", 5);

        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser pause", ex);
        }
    }

    @Override
    public void onRestart() {
        try {
            super.onRestart();
            if (PhoneService.chatVisible) {
                PhoneService.dtmfPending = true;
            }
            AppCore.getInstance().logEvent("EVENT, webrtcbrowser restarted", 5);

        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser restart", ex);
        }
    }

    @Override
    public void onResume() {
        try {

            super.onResume();

            if (PhoneService.chatVisible) {
                PhoneService.dtmfPending = true;
                // The creation time is refreshed only while chat is visible, alongside
                // dtmfPending.
                PhoneService.createdAtMillis = Engine.nowMillis();
            }
            AppCore.getInstance().logEvent("EVENT, webrtcbrowser resumed", 5);

        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser resume", ex);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            if (PhoneService.chatVisible) {
                PhoneService.dtmfPending = false;
            }
            AppCore.getInstance().logEvent("EVENT, webrtcbrowser stopped", 5);

        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "webrtcbrowser stop", ex);
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Trim-memory events go to the phone service with "webrtcbrowser" as the source tag, once
        // it exists.
        if (PhoneService.instance != null)
            PhoneService.instance.handleTrimMemory(level, "webrtcbrowser");
    }
}
