/*
 * Hosts a WebView that either shows a splash screen that closes itself after ten seconds or opens
 * a URL from the launching intent, by GET or by POST when the URL carries a body marker. For the
 * "action_newuser" action, each finished page hands its full HTML through the "HtmlViewer" script
 * bridge to showHTML. showHTML passes it on to handleNewUserPage only while the page host matches
 * the host first loaded. handleNewUserPage reads wp_ hidden inputs and wp_ text into AppCore
 * settings with help from handleNewUserParam, and closes the activity once a username and a
 * password longer than one character are stored. Lifecycle callbacks keep PhoneService visibility
 * and timing fields current.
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
import android.widget.Toast;

import app.calllog.AppCore;
import app.tunnel.Engine;

import sip.phone.app.R;

public class InternalBrowser extends MyBaseActivity
{

	public String url = ""; 
	/**
	 * Comes from the "action" extra; only "action_newuser" turns on page capture and the script
	 * bridge.
	 */
	public String action = "";
	/**
	 * True only when the "issplashscreen" extra equals "true"; it hides the bars, blocks the back
	 * key and the menu, and schedules the self-close.
	 */
	public boolean isSplashScreen = false;
	/**
	 * Host of the first loaded URL, taken without any POST body; it stays null until onCreate
	 * loads something.
	 */
	private String startHost = null;
	/**
	 * Written by onPageStarted on the UI thread and read by showHTML on the bridge thread, hence
	 * volatile; it is true only while the current page host equals startHost, ignoring case.
	 */
	private volatile boolean pageTrusted = false;
    public WebView webView = null;
	/**
	 * Holds the last created instance and is cleared in onDestroy; handleNewUserPage finishes it
	 * once credentials are stored.
	 */
	public static InternalBrowser current=null;
	
	
	/**
	 * Makes two passes over the page split at newlines. Example: the line <input type="hidden"
	 * id="wp_sipusername" value="Alice"> is lowercased and requoted to <input type='hidden'
	 * id='wp_sipusername' value='alice', so the setting sipusername becomes "alice". Values read
	 * in this pass are lowercased too.
	 */
	public void handleNewUserPage(String html)
	{
		try {
			// A page whose first "wp_" sits before index 2, or that has none, is ignored outright.
			if (html == null || html.indexOf("wp_")<2 ) return;
            String[] lines = html.split("\n");
        	if (lines==null || lines.length<1) return;
        	for (int i=0; i<lines.length; i++)
        	{
        		//store hidden input parameters in config
        		if (lines[i] != null)
        		{
        			lines[i] = lines[i].toLowerCase();
    				int paraminput = lines[i].indexOf("<input");
    				int ccounter = 0;
    				
    				// Each round cuts the line to the next "<input", takes the tag text up to ">",
    				// and continues after it; at most 100 tags are read per line.
    				while(paraminput >= 0) 
    				{
    				    ccounter++;
    					if (ccounter>100) break;

    					lines[i] = lines[i].substring(paraminput); //from <input to the end

    					String tmp = "";
    					int indexparam = lines[i].indexOf(">");
    					if (indexparam>0)
    					{
    						tmp = lines[i].substring(0,indexparam);  //up to the > sign
    						lines[i] = lines[i].substring(indexparam); //from the > sign to the end
    					}
    					else 
    					{
    						// With no ">" the line is cut forward by 15 characters, or to its last
    						// two, so the same "<input" is not found again.
    						if (lines[i].length()<15) paraminput = lines[i].length()-2;
    						else paraminput = 15;      //skip ahead even if no > was found
    						lines[i] = lines[i].substring(paraminput);
    					}

    					if (tmp != null)
    					{
    						tmp = tmp.replace("\"", "'");
    						indexparam = tmp.indexOf("id='wp_");
    						// All three tokens need an index above 0, which holds inside a tag
    						// because the tag text starts with "<input".
    						if (tmp.indexOf("type='hidden'")>0 && indexparam>0 && tmp.indexOf("value='")>0)
    						{
    							String key = tmp.substring(indexparam+7);
    							key = key.substring(0, key.indexOf("'"));
    							
    							String value = tmp.substring(tmp.indexOf("value='")+7);
    							value = value.substring(0, value.indexOf("'"));
    							
    	        				// Keys starting with "serveraddress" are never stored, and a
    	        				// password value is masked in the log.
    	        				if (key!=null && key.length()>0 && key.trim().indexOf("serveraddress")!=0 && value!=null) {AppCore.getInstance().log(2, "_settings: Newuser found input setting parameter: "+key.trim()+" = "+(key.trim().equals("password") ? "***" : value.trim())); AppCore.getInstance().setSetting(key.trim(), value.trim());};
    							
    						}
    					}
	        			
	        			//search for the next parameter in the current line
	    				paraminput = lines[i].indexOf("<input");
	        		}
        		}
        	}

        	
        	// The second pass splits the original text again, since the first pass overwrote its
        	// lines. The flag goes to 1 on a line with "<script" and back to 0 on a line with
        	// "</script", so the lines between are skipped; a line holding both counts as outside.
        	int insidescript=0;
            lines = html.split("\n");
        	if (lines==null || lines.length<1) return;
        	for (int i=0; i<lines.length; i++)
        	{
        		if (lines[i] != null)
        		{
        			if (lines[i].toLowerCase().indexOf("<script")>=0) insidescript=1;
        			if (lines[i].toLowerCase().indexOf("</script")>=0) insidescript=0;

        			// Lines holding "<input" were read by the first pass and are skipped here.
        			if (insidescript!=1 && lines[i].indexOf("wp_")>=0 && lines[i].toLowerCase().indexOf("<input")<0)
        			{
	        			//search parameters in the current line, starting from the last one
	        			int paraminput = lines[i].lastIndexOf("wp_");
	        			
	        			// Works back from the last "wp_", so each suffix ends where the next
	        			// parameter begins. Example: "wp_username=bob wp_password=x" yields
	        			// "password=x", then "username=bob ".
	        			while(paraminput >= 0) 
	        			{
		        		    String temp = lines[i].substring(paraminput + 3); //from wp_ to the end
		        		    lines[i] = lines[i].substring(0, paraminput); //left part, up to this wp_
		        		    if (temp != null && temp.length() >= 1) handleNewUserParam(temp);
		        		    else break;

	        				//search for the next parameter in the current line
	        				paraminput = lines[i].lastIndexOf("wp_");
	        			}
        			}
        		}
        	}

        	
        	// Either pass may have stored these; handleNewUserParam maps "username" to
        	// "sipusername".
        	String serveruser = AppCore.getInstance().getSetting("sipusername", false);
        	String serverpass = AppCore.getInstance().getSetting("password", false);
        	if (serveruser.length()>1 && serverpass.length()>1)
		    {
		        //account credentials received
        		AppCore.getInstance().log(3, "EVENT, internalbrowser HandleNewUserResult found: username "+serveruser+", password: ***");
        		
        		// Closing the browser ends the signup flow once both credentials are present.
        		if (current!=null) current.finish();
        		
		    }
        	
		} catch (Throwable e) {
			AppCore.getInstance().logException(2, "internalbrowser HandleNewUserResult", e);
		}
	
	}
	
	
    /**
     * Splits one fragment that follows "wp_" into a key and a value and stores it. Example:
     * "username: 'bob'," gives key "username" and value " 'bob',", which is trimmed, cut at the
     * comma and unquoted to "bob", then saved as sipusername.
     */
    public void handleNewUserParam(String str_param)
    {
        try 
        {
        	String key="",value="";

        	if (str_param == null || str_param.length() < 3) return;

        	int indextemp = 0;
        	indextemp = str_param.indexOf(":");
        	
        	// A colon at index 0, or no colon, falls through to the "=" form. Text with neither
        	// leaves the key empty, so nothing is stored.
        	if (indextemp>0) //wp_username: 'content'
        	{
        		key = str_param.substring(0, indextemp);
        		value = str_param.substring(indextemp+1);
        		// If the part before the colon holds "=", the "=" form wins and the text after the
        		// colon is dropped; for example "a=b: c" gives key "a" and value "b".
        		indextemp = key.indexOf("=");
        		if (indextemp>0)
        		{
	        		value = key.substring(indextemp+1);
	        		key  = key.substring(0, indextemp);
        		}
        		
        	}
        	else
        	{
        		indextemp = str_param.indexOf("=");
        		if (indextemp>0) //wp_username=content
        		{
            		key = str_param.substring(0, indextemp);
            		value = str_param.substring(indextemp+1);
        		}
        	}
        	

        	
        	if (key == null) key=new String("");
        	if (value==null) value=new String("");

        	key = key.toLowerCase();
        	key = key.trim();
        	value = value.trim();

        	
        	if (key.trim().indexOf("serveraddress")==0) return; //wp_serveraddress
        	
        	//cut the value at } ] ; and ,
        	indextemp = value.indexOf("}");
        	// Each cut applies only when its delimiter is past index 0, so a value that starts
        	// with one is kept whole. The cuts run in order: }, ], ;, then comma.
        	if (indextemp>0)
        	{
        		value = value.substring(0, indextemp);
        	}

        	indextemp = value.indexOf("]");
        	if (indextemp>0)
        	{
        		value = value.substring(0, indextemp);
        	}
        	
        	indextemp = value.indexOf(";");
        	if (indextemp>0)
        	{
        		value = value.substring(0, indextemp);
        	}
        	
        	indextemp = value.indexOf(",");
        	if (indextemp>0)
        	{
        		value = value.substring(0, indextemp);
        	}
        	//remove '
        	value = value.replace("'", "");
        	//remove "
        	value = value.replace("\"", "");
        	
    		// The log line shows the key before the rename to sipusername.
    		if (key.length()>0) {AppCore.getInstance().log(2, "_settings: Newuser found setting parameter: "+key+" = "+(key.equals("password") ? "***" : value)); if (key.equals("username")) key = "sipusername"; AppCore.getInstance().setSetting(key, value);}

    		//indicator that new user is received
    		if (key.equals("signup_display") && value.length()>0)
    		{
    			// A non-empty signup_display value is stored like any other setting and also shown
    			// as a long, vertically centered toast.
    			AppCore.getInstance().log(2, "EVENT, NewUserSignup display message: "+value);
		    	try {
	    			final Toast toast = Toast.makeText(InternalBrowser.this, value, Toast.LENGTH_LONG);
	    		    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    		    toast.show();
	    		} catch (Throwable e) {
	    			AppCore.getInstance().logException(2, "internalbrowser ShowToast", e);
	    		} 
    		}        	
        } 
        catch (Throwable e) 
        {
        	AppCore.getInstance().logException(2, "internalbrowser NUFindSingleParam", e);
        }
    }	

	
    @SuppressLint("NewApi")
	@Override
	@JavascriptInterface
    public void onCreate(Bundle savedInstanceState) 
    {
    	try {
			
        super.onCreate(savedInstanceState);

        // Set early so handleNewUserPage can close this instance.
        current = this;
        
        PhoneService.createdAtMillis=Engine.nowMillis();
        
        
        // Without extras, url and action stay "" and no splash is shown.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle!=null)
        {
        	url = bundle.getString("url");
        	bundle.getString("title");
        	action = bundle.getString("action");
        	
    		String issplashscreen = bundle.getString("issplashscreen");
    		
        	if (issplashscreen!=null && issplashscreen.equals("true")) isSplashScreen = true;
        }        
        

		if (isSplashScreen==true)
		{
			    // Window features must be requested before setContentView, which both branches
			    // call later.
			    requestWindowFeature(Window.FEATURE_NO_TITLE);            //must be called before any setContentView!!!

			if (AppCore.getApiLevel()>10 && getActionBar()!=null) 
			{
				getActionBar().setTitle("");
				getActionBar().setIcon(R.drawable.spacer);
			}
			
			
			// Below API 16 fullscreen uses the window flag; from 16 on, the system UI flag hides
			// the status bar and the action bar is hidden as well.
			if(Build.VERSION.SDK_INT<16) 
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else
			{
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);     //hides the statusbar 
		    	if (getActionBar()!=null) getActionBar().hide(); 
			}
			
            AppCore.getInstance().initContext(this, "");
            setContentView(R.layout.internal_browser); //splashscreen
            AppCore.applyTheme(this); 

			//close the splash screen after 10 seconds
			final Handler handler = new Handler();
			// The splash finishes after 10000 ms, whatever page it shows.
			handler.postDelayed(new Runnable() {
			  @Override
			  public void run() {
				  try {
					finish();
				} catch (Throwable e) {
					AppCore.getInstance().logException(2, "internalbrowser create inner run", e);
				}
			  }
			}, 10000);
		}
		else
		{
    		if (AppCore.getApiLevel()>10 && (getResources().getString(R.string.actionbar_hide_icon)!=null && getResources().getString(R.string.actionbar_hide_icon).equals("true") || Engine.hideActionBarIcon) && Build.VERSION.SDK_INT>10) getActionBar().setIcon(R.drawable.spacer);

    		// Requested before setContentView, as window features require.
    		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
	        
            AppCore.getInstance().initContext(this, "");
            setContentView(R.layout.internal_browser); //real browser
            AppCore.applyTheme(this); 
            
    		setTitleColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));
    		
    		
    		final int version = Build.VERSION.SDK_INT;
    		if (version > 0 && version < 11) 
    		{
    		 View titleBar = (View) getWindow().findViewById(android.R.id.title).getParent();
    		}
		}
		
        
        
		// activityVisible is changed only while chatVisible is set; each lifecycle method below
		// keeps this rule.
		if (PhoneService.chatVisible==true) 
			PhoneService.activityVisible = true;
    	
        
        webView = (WebView) findViewById(R.id.browser_webview);
        
        
        WebSettings webSettings = webView.getSettings();      
        webSettings.setJavaScriptEnabled(true);  
        webView.getSettings().setSupportZoom(true);          
        webView.getSettings().setBuiltInZoomControls(true);  
        
        final Activity activity = this;
        // This client sets the host flag on page start, captures the page on finish, and reports
        // load errors.
        webView.setWebViewClient(new WebViewClient() 
        {
            @Override
            public void onPageStarted(WebView view, String startedUrl, Bitmap favicon)
            {
                super.onPageStarted(view, startedUrl, favicon);
                String host = startedUrl != null ? Uri.parse(startedUrl).getHost() : null;
                // A null or different host clears the flag, so after a redirect to another site
                // showHTML ignores that page.
                pageTrusted = host != null && host.equalsIgnoreCase(startHost);
            }

            @Override
        	public void onPageFinished(WebView view, String finishedUrl) 
            {
        		if ("action_newuser".equals(action))
        		{
    				AppCore.getInstance().log(3, "EVENT, internalbrowser onPageFinished url: " + finishedUrl);
    				
        		    // Runs script in the page that passes the whole document HTML to the bridge
        		    // registered as "HtmlViewer".
        		    webView.loadUrl("javascript:window.HtmlViewer.showHTML" + //it is called HtmlViewer
        		            "('&lt;html&gt;'+document.getElementsByTagName('html')[0].innerHTML+'&lt;/html&gt;');");	
        		}
            }    
        	
        	
            @Override     
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
            {
        		// Load errors are logged with code and URL and shown as a short, centered toast.
        		AppCore.getInstance().log(3, "ERROR, "+description+"; errorCode = "+Integer.toString(errorCode, 10)+"; \n\r failingUrl = "+failingUrl);
        		Toast toast = Toast.makeText(activity, description, Toast.LENGTH_SHORT);
        		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        		toast.show();
            }   
            
        });  

       
        
        if (url!=null && url.length()>0)
        {
        	//check url starting schema
        	if (url.indexOf("http:")!=0 && url.indexOf("https:")!=0) url = "http://" + url;
        	
            int post = url.indexOf("[POST]");
            int postdata = url.indexOf("POSTDATA");
            
            if (post>0 || postdata>0)
            {
            	String posturl = "";
            	String paramstring = "";
            	
            	if (post>0)
            	{
            		posturl = url.substring(0, post).trim(); 
            		paramstring = url.substring(post+6); 
            	}
            	else
            		if (postdata>0)
                	{
                		posturl = url.substring(0, postdata).trim(); 
                		paramstring = url.substring(postdata+8); 
                	}
            		
            	if (paramstring!=null) paramstring = paramstring.trim();
            	
				AppCore.getInstance().log(4, "EVENT, internalbrowser load url (POST): " + posturl + "  \r\n(POST DATA): " + paramstring);
				
            	startHost = Uri.parse(posturl).getHost();
            	// getBytes() encodes the body in the platform default charset.
            	webView.postUrl(posturl, paramstring.getBytes());
            }
            else
            {
				AppCore.getInstance().log(4, "EVENT, internalbrowser load url (GET): " + url);
				// startHost must be set before loading, because onPageStarted compares each page
				// against it.
				startHost = Uri.parse(url).getHost();
	        	webView.loadUrl(url);
            }
        }
        
        
        // The splash returns before the bridge is set up.
        if (isSplashScreen==true) 
        {
        	return;
        }
        
        if (action.equals("action_newuser"))
        {        
			AppCore.getInstance().log(4, "EVENT, internalbrowser Javascript interface added");
        	// Page script can then reach showHTML as window.HtmlViewer.showHTML.
        	webView.addJavascriptInterface(new HtmlViewerInterface(this), "HtmlViewer");	
        }
        
    	} 
		catch (Throwable e) {
			AppCore.getInstance().logException(2, "internalbrowser oncreate", e);
		} 
    }
    
    
    final Handler mHandler=new Handler();
    


    /**
     * Target of the HtmlViewer bridge; showHTML is its only method callable from page script.
     */
    public class HtmlViewerInterface 
    {     
    	public HtmlViewerInterface(Context c) 
    	{         
    	}            
    	
    	/**
    	 * WebView calls bridge methods on a background thread, not the UI thread. Input under two
    	 * characters, pages whose host did not match startHost, and any action other than
    	 * action_newuser are ignored.
    	 */
    	@JavascriptInterface  
    	public void showHTML(String html)
    	{          
        	try 
        	{
        		AppCore.getInstance().log(3, "EVENT, internalbrowser showHTML called");
        		
        		if (html==null || html.length()<2) return;
        		if (!pageTrusted) return;
        		
        		if (action.equals("action_newuser"))
        		{
					AppCore.getInstance().log(3, "EVENT, internalbrowser showHTML content length: " + html.length());
        			handleNewUserPage(html);
        		}
        	}
        	catch (Throwable e) 
        	{
                AppCore.getInstance().logException(2, "internalbrowser showHTML", e);
            }
        	
    	} 
    
    }
    
    
    @SuppressLint("NewApi")
	@Override
    public void onPause() 
    {
    	try {
			super.onPause();
			if (PhoneService.chatVisible==true) 
				PhoneService.activityVisible = false;
			AppCore.getInstance().log(5, "EVENT, internalbrowser paused");
		} catch (Throwable e) {
		   	AppCore.getInstance().logException(2, "internalbrowser pause", e);
		}		
        
    }

    
    @SuppressLint("NewApi")
	@Override
    public void onResume() 
    {    
    	try {
			super.onResume();

			if (PhoneService.chatVisible==true) 
				PhoneService.activityVisible = true;
		    // Resume refreshes createdAtMillis, as onCreate does.
		    PhoneService.createdAtMillis=Engine.nowMillis();
			AppCore.getInstance().log(5, "EVENT, internalbrowser resumed");
		} 
    	catch (Throwable e) 
    	{
            AppCore.getInstance().logException(2, "internalbrowser resume", e);
        }
    }
   
    
    @SuppressLint("NewApi")
	@Override
    public void onStop() 
    {
    	try {
			super.onStop();
			if (PhoneService.chatVisible==true) 
				PhoneService.activityVisible = false;
			AppCore.getInstance().log(5, "EVENT, internalbrowser stopped");
		} catch (Throwable e) {
			AppCore.getInstance().logException(2, "internalbrowser stop", e);
		}
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onDestroy() 
    {
    	try {
			super.onDestroy();
			current=null;
			AppCore.getInstance().log(5, "EVENT, internalbrowser destroyed");
			if (PhoneService.chatVisible==true) 
				PhoneService.activityVisible = false;
		} catch (Throwable e) {
			AppCore.getInstance().logException(2, "internalbrowser destroy", e);
		}		
    }

    
    @SuppressLint("NewApi")
   	@Override
    public void onRestart() 
    {
		try {
			super.onRestart();
			if (PhoneService.chatVisible==true) 
				PhoneService.activityVisible = true;
			AppCore.getInstance().log(5, "EVENT, internalbrowser restarted");
		} catch (Throwable e) {
			AppCore.getInstance().logException(2, "internalbrowser restart", e);
		}
    }


    @SuppressLint("NewApi")
    @Override
	public void onConfigurationChanged(Configuration conf) 
	{
		try 
		{
			super.onConfigurationChanged(conf);
		} 
		catch (Throwable e) {
			AppCore.getInstance().logException(2, "internalbrowser onConfigurationChanged", e);
		} 	
	}
    

    @SuppressLint("NewApi")
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		try {
			// Consumes the back key on the splash, so only the timer closes it.
			if (keyCode == KeyEvent.KEYCODE_BACK && isSplashScreen==true) return true; //the splash screen can't be left with the back key
	        return super.onKeyDown(keyCode, event);
	        
		} catch (Throwable e) {
			AppCore.getInstance().logException(2, "internalbrowser onKeyDown", e);
		} 
        
        // Reached only after a caught exception, reporting the key as not handled.
        return false;
    }

    
    @SuppressLint("NewApi")
	@Override
    public void onUserInteraction()
    {
		try 
		{
			// Each touch or key press records the time in PhoneService.lastFlagTime.
			PhoneService.lastFlagTime=Engine.nowMillis();
		}
		catch (Throwable e) 
		{
               AppCore.getInstance().logException(3, "internalbrowser onUserInteraction", e);
        } 	
    }     
    
    
    @Override
	public void onTrimMemory(int level) 
    {
    	super.onTrimMemory(level);
    	PhoneService tmpsrv = PhoneService.instance;
    	// Forwarded only when a service instance exists, tagged with this screen's name.
    	if (tmpsrv!=null) tmpsrv.handleTrimMemory(level, "internalbrowser");
    }    
    

	/**
	 * Item id of the single close entry in the options menu.
	 */
	private final static int CLOSE_ID = 0;
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	try 
    	{
    		// The splash shows an empty menu.
    		if (isSplashScreen==true) return true;

    		menu.add(Menu.NONE, CLOSE_ID, Menu.NONE, R.string.menu_close_browser).setIcon(null);

    		return true;
    		
    	} 
    	catch (Throwable e) {
    		AppCore.getInstance().logException(2, "internalbrowser onCreateOptionsMenu", e);
    		return false;
    	}	
    }

    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {        
		try 
		{
			// Other item ids fall to the default handling.
			switch (item.getItemId()) 
			{
	            case CLOSE_ID:
	            	finish(); 
	                return true;
	            default:
	                return super.onMenuItemSelected(featureId, item);
	        }
		} 
		catch (Throwable e) {
			AppCore.getInstance().logException(2, "internalbrowser onMenuItemSelected", e);
			return false;
		}  

	}   
    
}
