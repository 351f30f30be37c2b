/*
 * Hosts a WebRTC web phone page in a WebView that fills the fragment and links it to the phone
 * API. onCreate and onCreateView record the instance in the static current and build the view;
 * onActivityCreated configures the WebView, loads the web phone url for the destination and
 * exposes a JavaScript bridge. onResume registers the fragment with the active WebPhoneApi so page
 * functions can be run through callWebphoneFunction, and onStop and onDestroy remove that
 * registration only while it still points at this fragment. Events from the page come back through
 * WebPhoneJsInterface, where a hangup removes the fragment after a delay.
 */
package app.tunnel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.lanmelio.mizudroid.app.PhoneService;

/**
 * Fragment showing a WebRTC video call in a web view
 */
public class VideoCallFragment extends Fragment {
    public VideoCallFragment() {
        new Handler();
    }

    /**
     * Called when the fragment is stopped.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            // The manager's link is cleared only if it still points here; a newer fragment may
            // have registered itself since.
            if (this.manager != null && this == this.manager.videoApi) {
                this.manager.videoApi = null;
                this.manager.fragmentId = 0;
                this.manager.activity = null;
            }
            Engine.getInstance().log(5, "EVENT, gvideo stopped", false);
        } catch (Throwable throwable) {
            Engine.getInstance().logException(2, "gvideo stop", throwable);
        }
    }

    /**
     * Method to call a webphone function
     *
     * @param function
     * @return True if the function was called, false otherwise.
     */
    public boolean callWebphoneFunction(String function) {
        try {
            // webView is null before onCreateView and after onDestroy.
            if (webView == null) {
                Engine.getInstance().log(2, "ERROR, call webphone function: " + function + "; webview is NULL", false);
                return false;
            }

            if (function == null || function.length() < 1) {
                Engine.getInstance().log(2, "ERROR, call webphone function, invalid function: " + function, false);
                return false;
            }

            // The function text runs as page script by loading a javascript: url, so "hangup()"
            // becomes "javascript:hangup()". The load is posted to the WebView's thread, so true
            // means queued, not run, and errors in the page are not reported back.
            final String script = "javascript:" + function;
            Engine.getInstance().log(2, "EVENT, call webphone function: " + script, false);
            this.webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        webView.loadUrl(script);
                    } catch (Throwable throwable) {
                        Engine.getInstance().logException(2, "gvideo call webphone function failed", throwable);
                    }
                }
            });
            return true;
        } catch (Throwable throwable) {
            Engine.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", throwable);
            return false;
        }
    }

    /**
     * Called when the activity's onCreate() method has returned.
     *
     * @param savedInstanceState
     */
    @JavascriptInterface
    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            Engine.getInstance().log(5, "EVENT, gvideo started", false);
            // The caller passes the target under the "destination" argument; without arguments it
            // stays empty.
            final Bundle extras = getArguments();
            if (extras != null) {
                //AjVoip wants to make a VIDEO call
                this.destination = extras.getString("destination", "");
            }

            // webphoneUrl is also what isWebphoneOrigin compares permission requests against, so
            // it is set before the page loads.
            this.webphoneUrl = getSession().getWebphoneUrl(this.destination, true);
            Engine.getInstance().log(2, "EVENT, AjVoip SDK Initiate WebRTC video call to: " + this.destination, false);
            Engine.getInstance().log(4, "EVENT, AjVoip SDK Initiate WebRTC video call with webphone url: " + this.webphoneUrl, false);

            // webView comes from onCreateView, which runs before this callback; if that failed,
            // this call throws and the rest of the setup is logged and skipped.
            this.webView.clearCache(true);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setSupportZoom(true);
            this.webView.getSettings().setBuiltInZoomControls(true);
            this.webView.getSettings().setAllowContentAccess(true);
            this.webView.getSettings().setAllowFileAccess(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Lets the page start media without a tap, so the call can begin as soon as it loads.
            this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            this.webView.getSettings().setSupportMultipleWindows(true);

            this.webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (consoleMessage == null) {
                        return false;
                    }
                    try {

                        // Page console output goes to the engine log at level 5, tagged ERROR for
                        // error messages and EVENT for all others. The source is cut to its last
                        // path segment, so a script at /js/phone.js logs as phone.js. Returning
                        // true marks the message handled; any exception gives false.
                        String msg = consoleMessage.message() != null ? consoleMessage.message() : "";
                        String sourceId = consoleMessage.sourceId() != null ? consoleMessage.sourceId() : "";
                        int line = consoleMessage.lineNumber();
                        ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
                        if (sourceId != null) {
                            int pos = sourceId.lastIndexOf("/");
                            if (pos > 0) {
                                sourceId = sourceId.substring(pos + 1);
                            }
                        }
                        if (messageLevel.equals(ConsoleMessage.MessageLevel.ERROR)) {
                            Engine.getInstance().log(5, "ERROR, " + msg + "; line: " + Integer.toString(line) + "; sourceId: " + sourceId + "; [RTCONSOLE]", false);
                        } else {
                            Engine.getInstance().log(5, "EVENT, " + msg + "; line: " + Integer.toString(line) + "; sourceId: " + sourceId + "; [RTCONSOLE]", false);
                        }
                        return true;
                    } catch (Throwable throwable) {
                        Engine.getInstance().logException(2, "gvideo onConsoleMessage", throwable);
                    }
                    return false;
                }

                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    try {
                        Log.v("MZTES", "gvideo onPermissionRequest called");
                        //Grant requested resources to the webphone page on the UI thread
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Resources are granted only to the page's own origin: scheme,
                                // host and port must match webphoneUrl, and anything else is
                                // denied and logged.
                                if (isWebphoneOrigin(request.getOrigin())) {
                                    request.grant(request.getResources());
                                } else {
                                    Engine.getInstance().log(2, "WARNING, gvideo permission request denied for origin: " + request.getOrigin(), false);
                                    request.deny();
                                }
                            }
                        });

                    } catch (Throwable throwable) {
                        Engine.getInstance().logException(2, "gvideo onPermissionRequest", throwable);
                    }
                }
            });

            if (this.webphoneUrl != null && this.webphoneUrl.length() > 0) {
                if (this.webphoneUrl.indexOf("http:") != 0 && this.webphoneUrl.indexOf("https:") != 0) {
                    this.webphoneUrl = "https://" + this.webphoneUrl;
                }
                //Start video call immediatly
                Engine.getInstance().log(4, "EVENT, gvideo load url (GET): " + this.webphoneUrl, false);
                this.webView.loadUrl(this.webphoneUrl);
            }
            Engine.getInstance().log(4, "EVENT, gvideo Javascript interface added", false);
            // Page script reaches WebPhoneJsInterface under the name AndroidWebphoneJsInterface
            // through its @JavascriptInterface methods.
            this.webView.addJavascriptInterface(new WebPhoneJsInterface(getActivity()), "AndroidWebphoneJsInterface");

        } catch (Throwable throwable) {
            Engine.getInstance().logException(2, "gvideo oncreate", throwable);
        }
    }

    /**
     * Called upon configuration change.
     *
     * @param config
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        try {
            super.onConfigurationChanged(config);
        } catch (Throwable throwable) {
            Engine.getInstance().logException(2, "gvideo onConfigurationChanged", throwable);
        }
    }

    /**
     * Called when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Destroying the WebView releases the page and its media; setting it to null makes
            // callWebphoneFunction refuse later calls.
            if (this.webView != null) {
                this.webView.destroy();
                this.webView = null;
            }
            // current is cleared only if no newer fragment has taken it.
            if (this == VideoCallFragment.current) {
                VideoCallFragment.current = null;
            }
            if (this.manager != null && this == this.manager.videoApi) {
                this.manager.videoApi = null;
                this.manager.fragmentId = 0;
                this.manager.activity = null;
            }
            Engine.getInstance().log(5, "EVENT, gvideo destroyed", false);
        } catch (Throwable throwable) {
            Engine.getInstance().logException(2, "gvideo destroy", throwable);
        }
    }

    /**
     * Called when the fragment is paused.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            Engine.getInstance().log(5, "EVENT, gvideo paused", false);
        } catch (Throwable throwable) {
            Engine.getInstance().logException(2, "gvideo pause", throwable);
        }
    }

    /**
     * Called when the fragment is resumed.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            // While shown, the fragment is the API's video side: its commands (hangup, stop...)
            // go to the web phone page; onStop and onDestroy clear this again.
            this.manager = PhoneService.instance != null && PhoneService.instance.sipStack != null ? PhoneService.instance.sipStack : WebPhoneApi.instance;
            if (this.manager != null) {
                this.manager.videoApi = this;
                // fragmentId and activity tell the manager where this fragment is hosted; both are
                // cleared together with videoApi.
                this.manager.fragmentId = getId();
                this.manager.activity = getActivity();
            }
            Engine.getInstance().log(5, "EVENT, gvideo resumed", false);
        } catch (Throwable throwable) {
            Engine.getInstance().logException(2, "gvideo resume", throwable);
        }
    }

    /**
     * Called when the fragment is created.
     *
     * @param savedState
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // current names the most recently created fragment; the delayed hangup removal acts on it,
        // not on the fragment whose page sent the event.
        VideoCallFragment.current = this;
        Engine.getInstance().log(5, "EVENT, gvideo created", false);
    }

    /**
     * Creates the layout holding the web view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            Engine.getInstance().log(3, "EVENT, gvideo onCreateView", false);
            VideoCallFragment.current = this;

            // A LinearLayout holding one WebView, both filling the parent; the WebView is rebuilt
            // each time the view is created.
            final LinearLayout ll = new LinearLayout(getActivity());
            this.webView = new WebView(getActivity());
            //Add final fitting layout parameters to fragment and webview
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ll.setLayoutParams(lp);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(llp);
            webView.setScrollContainer(false);
            ll.addView(this.webView);
            this.rootView = ll;
            return ll;

        } catch (Throwable throwable) {
            // On failure null is returned and the fragment has no view.
            Engine.getInstance().logException(3, "phone onCreateView", throwable);
        }
        return view;
    }

    /**
     * Checks whether the given origin is the origin of the webphone url.
     */
    private boolean isWebphoneOrigin(Uri origin) {
        // A missing url or origin counts as no match, so the permission is refused.
        if (origin == null || this.webphoneUrl == null || this.webphoneUrl.length() < 1) {
            return false;
        }
        Uri page = Uri.parse(this.webphoneUrl);
        String scheme = origin.getScheme();
        String host = origin.getHost();
        // Scheme and host compare case-insensitively; if the page url has no scheme or host,
        // nothing matches.
        return scheme != null && host != null
                && scheme.equalsIgnoreCase(page.getScheme())
                && host.equalsIgnoreCase(page.getHost())
                && portOf(origin) == portOf(page);
    }

    /**
     * Fills in the default port when the url has none: -1 becomes 80 for http and 443 for any
     * other scheme. So an https page and an origin that states port 443 match, while port 8443
     * does not.
     */
    private static int portOf(Uri uri) {
        int port = uri.getPort();
        if (port != -1) {
            return port;
        }
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
    }

    /**
     * Return AppSettings instance
     *
     * @return
     */
    public static AppSettings getSession() {
        // Settings are fetched from PhoneService on each call, not cached here.
        return PhoneService.getConfig();
    }

    /**
     * Functional JavaScript interface methods for fragment object.
     */
    public class WebPhoneJsInterface {
        /**
         * Constructor for WebPhoneJsInterface (sub) class
         */
        public WebPhoneJsInterface(Context context) {
            super();
        }

        @JavascriptInterface
        public void jstoandroidEvents(final String event) {
            // Called by page script on a WebView background thread, not the UI thread. Events
            // containing "CDR," are also logged at level 1. An event containing "[HANGUP]_" is not
            // forwarded but schedules, 8000 ms later, removal of the fragment in current; all
            // other events go to the settings' handleEvent.
            try {
                if (event == null || event.length() < 1) {
                    Engine.getInstance().log(3, "[JsToAdroid] WARNING, invalid notification: " + event, false);
                    return;
                }
                Engine.getInstance().log(3, "[JsToAdroid] " + event, false);
                if (event.indexOf("CDR,") >= 0) {
                    Engine.getInstance().log(1, event, false);
                }

                if (event.indexOf("[HANGUP]_") >= 0) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                if (VideoCallFragment.current == null) {
                                    return;
                                }
                                Fragment fragment = VideoCallFragment.current;
                                boolean bAttached = fragment.isAdded();
                                // Removal needs the fragment attached, not hidden, with a window
                                // token and VISIBLE; if onDestroy has already cleared current,
                                // nothing happens.
                                boolean bVisible = bAttached && !fragment.isHidden() && fragment.getView() != null && fragment.getView().getWindowToken() != null && fragment.getView().getVisibility() == View.VISIBLE;
                                if (bVisible) {
                                    Engine.getInstance().log(2, "EVENT, Gvideo remove fragment from timer", false);
                                    // The transaction goes through the activity of the fragment
                                    // that created this interface.
                                    androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                                    androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                                    ft.remove(VideoCallFragment.current);
                                    ft.commit();
                                }
                            } catch (Throwable throwable) {
                                Engine.getInstance().logException(2, "Gvideo remove fragment from timer", throwable);
                            }
                        }
                    }, 8000);

                } else {
                    //forward event notification
                    getSession().handleEvent(event);
                }
            } catch (Throwable throwable) {
                Engine.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", throwable);
            }
        }

        @JavascriptInterface
        public void jstoandroidPutToDebugLog(String levelStr, String msg) {
            try {
                // The level must be one character: "3" logs the message at level 3 with a [PTDBG]
                // suffix, while a non-digit such as "x" makes valueOf throw, which is logged as an
                // exception.
                if (msg == null || msg.length() < 1 || levelStr == null || levelStr.length() != 1) {
                    return;
                }
                int level = Integer.valueOf(levelStr);
                if (level < 0) {
                    level = 3;
                }
                Engine.getInstance().log(level, msg + "; [PTDBG]", false);

            } catch (Throwable throwable) {
                Engine.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", throwable);
            }
        }
    }

    public String destination = "";
    public String webphoneUrl = "";
    public WebView webView = null;
    /**
     * The API this fragment registered with in onResume, or null.
     */
    public WebPhoneApi manager = null;
    public View rootView = null;

    /**
     * Shared by all instances; set on create and cleared on destroy only by the fragment that
     * still holds it.
     */
    public static VideoCallFragment current = null;
}
