/*
 * Shows a one-off page built from the intent extras "url", "title", "text" and "type". Text longer
 * than 5 characters is rendered as HTML in a scroll view; otherwise a WebView loads the URL, by
 * GET or by POST when it holds a "[POST]" marker. The type picks a single OK button or an
 * accept/decline pair; accept increments the startpage_disp_count setting, and decline also calls
 * closeWithResult. While PhoneService.chatVisible is set, onCreate, onRestart and onResume set
 * PhoneService.wifiOnly to true, and onPause, onStop and onDestroy set it to false. When
 * Engine.jsBridgeLevel is 50, each finished page's HTML goes through the HtmlViewer bridge, which
 * saves login and password values as SIP credentials only while the current page's host matches
 * the host first loaded.
 */
package com.lanmelio.mizudroid.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.tunnel.Engine;
import app.calllog.AppCore;

import sip.phone.app.R;

/**
 * Only the newest page is reachable through the static instance field, which the bridge and the
 * decline handler use to finish it.
 */
public class StartPage extends MyBaseActivity {

    public String url = "";
    public String title = "";
    public String contentText = "";
    /**
     * Stays -1 until onCreate. It becomes 0 for a missing or non-numeric type; 1 gives
     * accept/decline buttons, and 2 or any other value gives a single OK button.
     */
    public int pageType = -1;
    /**
     * When true, onCreate builds a full-screen page with no title that closes itself after 10 s.
     * In that mode the back key is swallowed, no close menu item is added, and the JavaScript
     * bridge is skipped.
     */
    public boolean modal = false;
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static StartPage instance = null;
    public WebView webView = null;
    public LinearLayout webLayout = null;
    public LinearLayout titleLayout = null;
    public TextView titleView = null;
    public ScrollView textLayout = null;
    public TextView textView = null;
    public Button acceptButton = null;
    public Button declineButton = null;
    /**
     * Host of the first URL loaded in onCreate (for POST, the part before the marker);
     * onPageStarted compares every later page against it.
     */
    private String startHost = null;
    /**
     * Volatile because onPageStarted writes it on the UI thread, while showHTML reads it on the
     * WebView's JavaScript bridge thread.
     */
    private volatile boolean pageTrusted = false;

    public StartPage() {
        new Handler();
    }

    // Setup everything to start
    @Override
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            StartPage.instance = this;

            PhoneService.createdAtMillis = Engine.nowMillis();

            // Without extras, the activity logs and closes at once. With extras, missing strings
            // become "" so the later length checks never meet null.
            Bundle b = getIntent().getExtras();
            if (b != null) {
                url = b.getString("url");
                if (url == null) url = "";
                title = b.getString("title");
                if (title == null) title = "";
                contentText = b.getString("text");
                if (contentText == null) contentText = "";
                String typeStr = b.getString("type");
                // Example: type "1" gives pageType 1; "abc" or a missing type gives 0 and logs a
                // warning.
                if (typeStr == null || !AppCore.isNumeric(typeStr)) {
                    AppCore.getInstance().log(2, "WARNING, startpage oncreate incorrect type: " + typeStr);
                    pageType = 0;
                } else pageType = AppCore.toInt(typeStr, 0);
            } else {
                AppCore.getInstance().log(2, "ERROR, startpage oncreate has no Intent extras");
                if (!isFinishing()) finish();
                return;
            }

            if (modal) {
                if(AppCore.getApiLevel() > 10) {
                    getActionBar().setTitle("");
                    getActionBar().setIcon(R.drawable.spacer);
                }
                // requestWindowFeature must run before setContentView, which comes later in this
                // branch.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                if(Build.VERSION.SDK_INT < 16) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else
                {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    getActionBar().hide();
                }

                AppCore.getInstance().initContext(this, "");
                setContentView(R.layout.start_page);
                AppCore.applyTheme(this);

                // The 10-second auto-close applies only to modal pages.
                new Handler().postDelayed(new Runnable() {public void run() {
                    try {
                        finish();
                    } catch (Throwable t) {
                        AppCore.getInstance().logException(2, "startpage create inner run", t);
                    }
                }}, 10000);

            } else {
                // The action bar icon is replaced by a spacer when the actionbar_hide_icon
                // resource reads "true" or Engine.hideIconFlag is set.
                if(AppCore.getApiLevel() > 10 && ((getResources().getString(R.string.actionbar_hide_icon) != null && getResources().getString(R.string.actionbar_hide_icon).equals("true")) || Engine.hideIconFlag))
                    if(Build.VERSION.SDK_INT > 10) getActionBar().setIcon(R.drawable.spacer);

                getWindow().setFeatureInt(Window.FEATURE_PROGRESS, -1);

                AppCore.getInstance().initContext(this, "");
                setContentView(R.layout.start_page);
                AppCore.applyTheme(this);

                setTitleColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));
                if(Build.VERSION.SDK_INT > 0 && Build.VERSION.SDK_INT < 11)
                {
                    View titleContainer = (View) getWindow().findViewById(android.R.id.title).getParent();
                }
            }

            // Ties wifiOnly to this page being shown; the lifecycle methods below clear and
            // restore it.
            if (PhoneService.chatVisible) PhoneService.wifiOnly = true;

            webView = (WebView) findViewById(R.id.sp_webview);
            webLayout = (LinearLayout) findViewById(R.id.sp_layout_webview);
            titleLayout = (LinearLayout) findViewById(R.id.sp_layout_title);
            titleView = (TextView) findViewById(R.id.sp_title);
            textLayout = (ScrollView) findViewById(R.id.sp_layout_text);
            textView = (TextView) findViewById(R.id.sp_text);
            acceptButton = (Button) findViewById(R.id.btn_sp_accept);
            AppCore.getInstance().styleLayout(this, acceptButton, 0);
            declineButton = (Button) findViewById(R.id.btn_sp_decline);
            AppCore.getInstance().styleLayout(this, declineButton, 0);

            if (title.length() > 0) {
                titleLayout.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
            // Any type other than 1, including 0 and 2, shows only an OK button.
            if (pageType == 2) {
                acceptButton.setText(R.string.btn_ok);
                declineButton.setVisibility(View.GONE);
            } else if (pageType == 1) {
                acceptButton.setText(R.string.btn_accept);
                declineButton.setText(R.string.btn_decline);
                declineButton.setVisibility(View.VISIBLE);
            } else
            {
                acceptButton.setText(R.string.btn_ok);
                declineButton.setVisibility(View.GONE);
            }
            acceptButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The count is read with a default of 0, so the first acceptance stores "1".
                    int counter = AppCore.getInstance().getIntSetting("startpage_disp_count", 0, false) + 1;
                    AppCore.getInstance().setSetting("startpage_disp_count", Integer.toString(counter));
                    if (!isFinishing()) finish();
                }
            });

            final Activity activity = this;
            declineButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // finish only schedules the close, so closeWithResult still runs afterwards
                    // with this activity as both arguments.
                    if (!isFinishing()) finish();
                    AppCore.getInstance().closeWithResult(StartPage.instance, "StartPage", StartPage.instance);
                }
            });

            // Text longer than 5 characters takes priority over the URL. It is shown as HTML, and
            // onCreate returns before the WebView is set up or the bridge is added.
            if (contentText.length() > 5) {
                webLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.VISIBLE);
                textView.setText(Html.fromHtml(contentText + "<br>"));
                return;
            } else {
                // With an empty URL and short text, neither layout's visibility is changed here,
                // so the layout file's settings stay.
                if (url != null && url.length() > 0) {
                    textLayout.setVisibility(View.GONE);
                    webLayout.setVisibility(View.VISIBLE);
                }

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Trust is recomputed for every navigation, including redirects and
                        // followed links. Only a host equal to startHost (case ignored) passes; a
                        // null host or a null startHost leaves the page untrusted.
                        String host = url != null ? Uri.parse(url).getHost() : null;
                        pageTrusted = host != null && host.equalsIgnoreCase(startHost);
                    }

                    /**
                     * Notify the host application that the current page has finished loading.
                     *
                     * @param view The webview initiating the callback.
                     * @param url The current page URL.
                     */
                    @Override
                    public void onPageFinished(android.webkit.WebView view, java.lang.String url) {
                        // At level 50, after each load, a script passes the markup inside the
                        // page's html element to HtmlViewer.showHTML.
                        if (Engine.jsBridgeLevel != 50)
                            return;
                        AppCore.getInstance().log(3, "EVENT, startpage onPageFinished url: " + url);
                        webView.loadUrl("javascript:window.HtmlViewer.showHTML('&lt;html&gt;'+document.getElementsByTagName('html')[0].innerHTML+'&lt;/html&gt;');");
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
                        // Each load error is logged and shown to the user as a short, vertically
                        // centred toast with the error text.
                        AppCore.getInstance().log(3, "ERROR, " + description + "; errorCode = " + errorCode + "; \n\r failingUrl = " + failingUrl);
                        Toast toast = Toast.makeText(activity, description, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                });

                if (url != null && url.length() > 0) {
                    if (!url.startsWith("http:") && !url.startsWith("https:"))
                        url = "http://" + url; // prefix with http
                    int p = url.indexOf("[POST]");
                    if (p > 0) {
                        String purl = url.substring(0, p).trim();
                        // Adding 6 skips the length of "[POST]".
                        String post = url.substring(p + 6);
                        if (post == null) post = "";
                        else post = post.trim();
                        AppCore.getInstance().log(4, "EVENT, startpage load url (POST): " + purl + "  \r\n(POST DATA): " + post);
                        startHost = Uri.parse(purl).getHost();
                        webView.postUrl(purl, post.getBytes());
                    } else {
                        AppCore.getInstance().log(4, "EVENT, startpage load url (GET): " + url);
                        startHost = Uri.parse(url).getHost();
                        webView.loadUrl(url);
                    }
                }
            }

            // Modal pages never receive the bridge.
            if (modal) return;

            // lets a login page pass its html to HtmlViewer, which saves the login and password to the settings
            if (Engine.jsBridgeLevel == 50) {
                AppCore.getInstance().log(4, "EVENT, startpage Javascript interface added");
                webView.addJavascriptInterface(new HtmlViewer(this), "HtmlViewer");
            }
        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "startpage oncreate", t);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try
        {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "startpage onConfigurationChanged", t);
        }
    }

    // Adds the close item to the options menu
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            if (modal) return true;
            // Item id 0 is the one onMenuItemSelected handles by finishing the page.
            menu.add(0, 0, 0, R.string.menu_close_browser).setIcon(null);
            return true;
        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "startpage onCreateOptionsMenu", t);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Clearing instance means the bridge and the decline handler no longer reach a
            // destroyed page.
            StartPage.instance = null;
            AppCore.getInstance().logEvent("EVENT, startpage destroyed", 5);

            if (PhoneService.chatVisible) PhoneService.wifiOnly = false;
            if (textView != null) textView.setText("");
            if (textLayout != null) textLayout.setVisibility(View.GONE);
            if (webLayout != null) webLayout.setVisibility(View.GONE);
        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "startpage destroy", t);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // In modal mode the back key is consumed, so the page closes only through its timer or
            // its buttons.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && modal) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "startpage onKeyDown", t);
        }
        return false;
    }

    // Tells the activity what action to take when a menu item is selected
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        try {
            switch (item.getItemId()) {
                case 0:
                    {
                        finish();
                        return true;
                    }
                default: {
                        return super.onMenuItemSelected(featureId, item);
                    }
            }
        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "startpage onMenuItemSelected", t);
        }
        return false;
    }

    public void onPause() {
        try
        {
            super.onPause();
            if (PhoneService.chatVisible) PhoneService.wifiOnly = false;
            AppCore.getInstance().logEvent("EVENT, startpage paused", 5);
        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "startpage pause", t);
        }
    }

    public void onRestart() {
        try
        {
            super.onRestart();
            if (PhoneService.chatVisible) PhoneService.wifiOnly = true;
            AppCore.getInstance().logEvent("EVENT, startpage restarted", 5);
        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "startpage restart", t);
        }
    }

    public void onResume() {
        try
        {
            super.onResume();
            // createdAtMillis is refreshed on every resume, just as in onCreate.
            PhoneService.createdAtMillis = Engine.nowMillis();
            if (PhoneService.chatVisible) PhoneService.wifiOnly = true;
            AppCore.getInstance().logEvent("EVENT, startpage resumed", 5);
        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "startpage resume", t);
        }
    }

    public void onStop() {
        try
        {
            super.onStop();
            if (PhoneService.chatVisible) PhoneService.wifiOnly = false;
            AppCore.getInstance().logEvent("EVENT, startpage stopped", 5);
        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "startpage stop", t);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Read into a local once, so a concurrent clear of PhoneService.instance cannot null it
        // between the check and the call.
        PhoneService service = PhoneService.instance;
        if (service != null) {
            service.handleTrimMemory(level, "startpage");
        }
    }

    public void onUserInteraction()
    {
        try {
            // Stamps the current time on every touch, key or trackball event delivered to this
            // activity.
            PhoneService.lastFlagTime = Engine.nowMillis();
        } catch (Throwable t) {
            AppCore.getInstance().logException(3, "startpage onUserInteraction", t);
        }
    }

    /**
     * Exposed to page script as window.HtmlViewer when the bridge level is 50.
     */
    public class HtmlViewer {
        public HtmlViewer(Context context) {
        }

        // for login application: get username and password from the html and store it to the settings
        @JavascriptInterface
        public void showHTML(String html) {
            try
            {
                AppCore.getInstance().log(3, "EVENT, startpage showHTML called");
                // The level and trust are checked again here because page script can call this
                // method at any time, not only through onPageFinished.
                if (Engine.jsBridgeLevel != 50)
                    return;
                if (!pageTrusted)
                    return;
                if (html != null && html.length() >= 2) {
                    if (Engine.jsBridgeLevel != 50)
                        return;
                    AppCore.getInstance().log(3, "EVENT, startpage showHTML content length: " + html.length());
                    // Both opening tags must appear after index 0. Example: "…<login> u1
                    // </login>…<password> p22 </password>" yields the login "u1" and the password
                    // "p22" after trimming.
                    if (html.indexOf("<login>") >= 1 && html.indexOf("<password>") >= 1) {
                        String login = "";
                        if (html.indexOf("<login>") > 0) {
                            login = html.substring(html.indexOf("<login>") + 7);
                            // Without a closing tag, the value runs to the end of the HTML.
                            if (login.indexOf("</login>") >= 0)
                                login = login.substring(0, login.indexOf("</login>"));
                        }
                        String password = "";
                        if (html.indexOf("<password>") > 0) {
                            password = html.substring(html.indexOf("<password>") + 10);
                            if (password.indexOf("</password>") >= 0)
                                password = password.substring(0, password.indexOf("</password>"));
                        }
                        if (login == null) login = "";
                        else login = login.trim();
                        if (password == null) password = "";
                        else password = password.trim();

                        AppCore.getInstance().log(3, "EVENT, startpage showHTML username " + login + ", password: ***");
                        // Each value must be longer than one character; only then are both saved
                        // and the page closed.
                        if (login.length() > 1 && password.length() > 1) {
                            AppCore.getInstance().setSetting("sipusername", login);
                            AppCore.getInstance().setSetting("password", password);

                            if (StartPage.instance != null) StartPage.instance.finish();
                        }
                    }
                }
            } catch (Throwable t) {
                AppCore.getInstance().logException(2, "startpage showHTML", t);
            }
        }
    }
}
