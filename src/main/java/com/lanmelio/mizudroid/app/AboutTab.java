/*
 * Shows the page configured in Engine.aboutUrl inside a WebView that has JavaScript and zoom
 * controls turned on, and reports failed loads as a log entry plus a toast. When the activity is
 * hosted inside a parent activity, its options menu is delegated to that parent, and Back presses
 * are passed to AppCore's back handling. Lifecycle callbacks write timestamps and flags into
 * static PhoneService fields. Each callback wraps its body in a try/catch that logs any Throwable
 * through AppCore, so no error reaches the framework.
 */
package com.lanmelio.mizudroid.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.calllog.AppCore;
import app.tunnel.Engine;

import sip.phone.app.R;

/**
 * Shows the page at Engine.aboutUrl in a WebView. While this screen is in front it keeps
 * PhoneService.debugMode on: onResume and onRestart set it, and onPause, onStop and onDestroy
 * clear it.
 */
public class AboutTab extends MyBaseActivity {

    /**
     * The address actually loaded, after the scheme has been added; it stays empty when
     * Engine.aboutUrl is null or empty, and then nothing is loaded.
     */
    public String url = "";
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance exists.
     */
    public static AboutTab activeInstance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
            activeInstance = this;
			// createdAtMillis is stamped here and again on every resume.
			PhoneService.createdAtMillis = Engine.nowMillis();
			AppCore.getInstance().initContext(this,"");
		    setContentView(R.layout.about_tab);

			AppCore.applyTheme(this);
			// At creation debugMode depends on chatVisible; onResume, which follows, sets it
			// unconditionally.
			if (PhoneService.chatVisible) PhoneService.debugMode = true;
		    
	        WebView browser = (WebView)findViewById(R.id.abouttab_webview);
	        browser.getSettings().setJavaScriptEnabled(true);
	        browser.getSettings().setSupportZoom(true);
            browser.getSettings().setBuiltInZoomControls(true);
	        
	        url = Engine.aboutUrl;
	        if (url!=null && url.length()>0)
	        {
	        	if (url.indexOf("http:")!=0 && url.indexOf("https:")!=0) url ="http://" + url;
	        	browser.loadUrl(url);
	        	AppCore.getInstance().log(3, "EVENT, abouttab load url: " + url);
	        }

            final AboutTab activity = this;
            // Installing any WebViewClient keeps link navigation inside this WebView. This one
            // adds only error handling: each failure is logged at level 3, and its description is
            // shown as a short toast centred vertically.
            browser.setWebViewClient(new WebViewClient() {

                // This is the older overload that takes an integer error code, hence the
                // deprecation suppression.
                @SuppressWarnings("deprecation")
                @Override
                public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
                {
                    AppCore.getInstance().log(3, "ERROR, " + description + "; errorCode = " + errorCode + "; \n\r failingUrl = " + failingUrl);

                    Toast toast = Toast.makeText(activity,description, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            });
		}
    	catch(Throwable e) {
    		AppCore.getInstance().logException(2, "abouttab oncreate", e);
    	}
	}

	
    
    @Override
    public void onStop() {
    	try {
	    	super.onStop();
            PhoneService.debugMode = false;
	    	AppCore.getInstance().log(5,"EVENT, abouttab stopped");
    	}
    	catch(Throwable e) {
    		AppCore.getInstance().logException(2, "abouttab stop", e);
    	}
    }
    
    @Override
    public void onPause() {
    	try {
	    	super.onPause();
            PhoneService.debugMode = false;
	    	AppCore.getInstance().log(5,"EVENT, abouttab paused");
    	}
    	catch(Throwable e) {
    		AppCore.getInstance().logException(2, "abouttab pause", e);
    	}
    }

    @Override
    public void onResume() {
    	try {
	    	super.onResume();
            PhoneService.createdAtMillis = Engine.nowMillis();
	    	PhoneService.debugMode = true;
	    	AppCore.getInstance().log(5,"EVENT, abouttab resumed");
    	}
    	catch(Throwable e) {
    		AppCore.getInstance().logException(2, "abouttab resume", e);
    	}
    }
    
    @Override
    public void onRestart() {
    	try {
	    	super.onRestart();
            PhoneService.debugMode = true;
	    	AppCore.getInstance().log(5,"EVENT, abouttab restarted");
    	}
    	catch(Throwable e) {
    		AppCore.getInstance().logException(2, "abouttab restart", e);
    	}
    }
    
    @Override
    public void onDestroy() {
    	try {
	    	super.onDestroy();
	        activeInstance = null;
            AppCore.getInstance().log(5,"EVENT, abouttab destroyed");
            PhoneService.debugMode = false;
    	}
    	catch(Throwable e) {
    		AppCore.getInstance().logException(2, "abouttab destroy", e);
    	}
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
        	super.onConfigurationChanged(newConfig);
        }
		catch(Throwable e) {
	    	AppCore.getInstance().logException(2, "abouttab onConfigurationChanged", e);
		}
    }
    
    @Override
    public void onUserInteraction () {
    	try {
		    // Every touch, key or trackball event delivered to this screen refreshes lastFlagTime.
		    PhoneService.lastFlagTime = Engine.nowMillis();
    	}
    	catch(Throwable e) {
    		AppCore.getInstance().logException(3, "abouttab onUserInteraction", e);
		}
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	try {
	        // Inside a parent activity, the parent handles the selection. Standalone, the default
	        // handling applies.
	        if (this.getParent() != null) return this.getParent().onMenuItemSelected(featureId, item);
	        return super.onMenuItemSelected(featureId, item);
    	}
    	catch(Throwable e) {
    		AppCore.getInstance().logException(2, "abouttab onMenuItemSelected", e);
    		return false;
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The parent builds the options menu when there is one; otherwise true is returned with an
		// empty menu.
		if (this.getParent() != null) return this.getParent().onCreateOptionsMenu(menu);
        return true;
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Only the first Back press is logged and forwarded, not auto-repeats, and only when
			// TabAct.instance exists. super.onKeyDown still runs afterwards in every case.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
	        {
	    		AppCore.getInstance().log(5, "EVENT, abouttab onKeyDown KEYCODE_BACK");
	    		if (TabAct.instance!=null) AppCore.getInstance().handleBackKey(TabAct.instance, false);
	        }
			return super.onKeyDown(keyCode, event);
		}
    	catch(Throwable e) {
    		AppCore.getInstance().logException(2, "abouttab onKeyDown", e);
    		return false;
    	}
	}

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        PhoneService service = PhoneService.instance;

        // Memory-trim requests are forwarded to the running PhoneService with the tag "abouttab"
        // and are skipped when no service instance exists.
        if (service != null)    service.handleTrimMemory(level,"abouttab");
    }

}
