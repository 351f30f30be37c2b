package com.lanmelio.mizudroid.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import lib.voip.client.common.AppConfig;
import app.calllog.AppCore;
import app.calllog.ArrayResourceIds;
import lib.voip.client.common.StringResourceIds;
import app.tunnel.Engine;
import lib.voip.client.engine.Base64Encoder;
import java.lang.reflect.Field;
import java.net.URLDecoder;

public class Settings extends ListActivity {

	public static Settings instance = null;

	public EditText edittext1 = null;
	public EditText usernameField = null;
	public EditText passwordField = null;
	public EditText editThird = null;
	public TextView infoText = null;
	public Handler handler = null;
    public BackgroundTask autoLoginTask = null;

	public static String pendingText = "";

	@SuppressLint("HandlerLeak") public Handler getThreadHandler() {
		
		try {

			// One handler is created and then reused for every later call.
			if (handler != null)
				return handler;
			
		    Looper l = Looper.myLooper();
		    
		    // A thread without a Looper gets one prepared so that creating the Handler does not
		    // fail.
		    if (l==null) Looper.prepare();
		 
		    handler = new Handler() 
	        {
	        	public void handleMessage (Message msg)      {            
	        		
	        		try {
		        		Bundle bundle = msg.getData();
		
		        		if(bundle==null){
		        			AppCore.getInstance().log(Log.DEBUG, "ERROR, settings threadHandler Bundle is NULL");
		        			return;
		        		}		        			
		        		String response = bundle.getString("result");
		        		String action = bundle.getString("action");
		
		        		// A message needs a bundle, an action and a non-empty result; any missing
		        		// part is logged and dropped.
		        		if(action==null || action.length()<1){
		        			AppCore.getInstance().log(2, "ERROR, settings threadHandler action is NULL");
		        			return;
		        		}		        			

		            	if(response==null || response.length()<1){
		        			AppCore.getInstance().log(2, "ERROR, settings threadHandler response is NULL");
		            		return;
		            	}
		
					
		            	// Long responses are logged in 500-character pieces; 1200 characters give
		            	// lines of 500, 500 and 200.
		            	if(response.length()>500){
		            		String tmpstr = response;
		            		while(tmpstr.length()>500){
		            			AppCore.getInstance().log(2, "EVENT, settings HttpRequest response: "+tmpstr.substring(0, 500));
		            			tmpstr = tmpstr.substring(500);
		            		}
		            		AppCore.getInstance().log(2, "EVENT, settings HttpRequest response: "+tmpstr);
		            	}else{
		            		AppCore.getInstance().log(2, "EVENT, settings HttpRequest response: "+ response);
		            	}

		            	
		            	if(action.equals("autocreateuser")){

		            		String username = bundle.getString("username");
		            		String password = bundle.getString("password");

		            		AppCore.getInstance().log(3,"EVENT, AutoCreateNewUser hanling result");
		            		// indexOf must be above 0, so "exec completed" at the very start of
		            		// the response does not count as success.
		            		if(response.indexOf("exec completed")>0){
		            			
		            			instance.showToast("OK");

		            		}else{
		            			
			                    response = response.replace("<HTML>", "").replace("<html>", "").replace("<BODY>", "").replace("<body>", "").replace("<B>", "").replace("<b>", "").replace("</HTML>", "").replace("</html>", "").replace("</BODY>", "").replace("</body>", "").replace("</B>", "").replace("</b>", "").replace("200 OK", "OK").replace("200OK", "OK");
			                    
			                    instance.showToast(response);
			                    
			                }
		            		
		            		
		            		// This is taken after the tag stripping above, so it tests the cleaned
		            		// text when the response was not a plain success.
		            		String lcresponse=response.toLowerCase();
		            		
	                        // Credentials are kept when the username already exists, or when none
	                        // of "error", "failed" or "not allowed" appear.
	                        if( (lcresponse.indexOf("username")>0 &&  lcresponse.indexOf("already exists")>0) || 
	                        	(lcresponse.indexOf("error")<0 &&  lcresponse.indexOf("failed")<0 && lcresponse.indexOf("not allowed")<0)){
		            		  
	                            instance.saveParameter("sipusername", username);
	                            instance.saveParameter("password", password);
	                            
	                            // The visible fields are filled only when this settings level or
	                            // mode shows them.
	                            if(Engine.userSettingsLevel>0 || Engine.settingsMode<7){
	                                instance.usernameField.setText(username);
	                            	instance.passwordField.setText(password);
	                            }
	                            
		            		}
		                    
		            	
		            	}else if(action.equals("httpbasicauth")){

		            		if(response.length()<1) return;
		            		// For brand 54 a response containing "error" is not rejected here and
		            		// still goes on to parsing.
		            		if(response.toLowerCase().indexOf("error")>=0 && Engine.brandId!=54){
		            			AppCore.getInstance().log(2, "ERROR, settings HttpRequest response: "+ response);
		            			return;
		        			}

		            		AppCore.getInstance().log(2, "EVENT, settings HttpRequest httpbasicauth response: "+ response);

		            		if(Engine.brandId==54){
			            		
			            		String localusername="";
			            		String password="";

			            		response = response.replace("\"", "");
			            		int p = response.indexOf("phones:");
			            		if(p>0){
				            		// String.replace matches literally, so only double quotes are
				            		// known to be gone before the keys are searched.
				            		String tmpstr = response.substring(p).replace("\\[", "").replace("\\]", "").replace("\\{", "").replace("\\}", "");
				        			
				            		// both keys are searched in the whole "phones:" section
				            		p = tmpstr.indexOf("name:");
				            		if(p>0){
				            			// A value runs from just after its key up to the next
				            			// comma, so "phones:[{name:101,secret:abc,..." gives "101"
				            			// and "abc". A value with no comma after it makes
				            			// substring throw, which the outer catch logs.
				            			String field = tmpstr.substring(p+5);
				            			p = field.indexOf(",");
				            			localusername = field.substring(0, p).trim();
				            		}
				            		p = tmpstr.indexOf("secret:");
				            		if(p>0){
				            			String field = tmpstr.substring(p+7);
				            			p = field.indexOf(",");
				            			password = field.substring(0, p).trim();
				            		}
				            		
			            		}

			            		// Both values must be non-empty before anything is saved;
			            		// otherwise the toast reports the failure and no login starts.
			            		if(localusername==null || localusername.length()<1 || password==null || password.length()<1){
			 	            		AppCore.getInstance().log(1, "ERROR, settings httpbasicauth invalid username: "+localusername+"; or password length: "+(password==null ? 0 : password.length()));
			 	            		instance.showToast("ERROR, Unable to retrieve Username or Password");
			 	            		return;
			            		}
			            		
			                    instance.saveParameter("sipusername", localusername);
			                    instance.saveParameter("password", password);
			                    
					   		    // Saving the credentials first means the login task started here
					   		    // can read them back.
					   		    instance.autoLoginTask = new BackgroundTask();
		           	            instance.autoLoginTask.settings = instance;
		           	            instance.autoLoginTask.execute();

		           	            AppCore.getInstance().log(2, "EVENT, settings httpbasicauth sucessfully retrieved: username: "+localusername+"; and password: ***");
	
		            		}
		            		
		            	}
		        		
	        		}catch(Throwable e){
	        			AppCore.getInstance().logError(2, "settings newusereg threadHandler", e);
	        		}
	              
	             
	        }};
		    
		    if (l==null) Looper.prepare();
			    
		} catch (Throwable e){
			AppCore.getInstance().logError(2, "settings threadHandlerEx", e);
		}	

        return handler;
	}


	public void restartService(String caller){
		

        try{

            final String vl = getParameter("runservice");
		    AppCore.getInstance().log(2,"EVENT, settings restart PhoneService, because runservice value changed to("+caller+"): "+vl);
		    
		    Looper l = Looper.myLooper();
		    if (l==null) Looper.prepare();
			
			Intent ent = new Intent(this, PhoneService.class);
		    stopService(ent);
		    
		    Handler mHandler;
            mHandler = new Handler();
            // The service is started again 300 ms after the stop, on this thread's Looper.
            mHandler.postDelayed(new Runnable() {
            	 public void run() {
            		 try {
          				  startTheService(true);
            		 } catch (Throwable e) {
    					AppCore.getInstance().logError(2, "settings ReStartTheService inner run, start service", e);
            		 }
            	 }
            }, 300);
            
            // On a thread that had no Looper, loop() blocks here to run the delayed start.
            if (l==null) Looper.loop();
            
            
        }catch(Throwable e){
			AppCore.getInstance().logError(2, "settings ReStartTheService", e);
		}
	}
	    
	public void hideNotifications(){
		
		try{

			AppCore.getInstance().log(3,"EVENT, settings HideSettingsNotifications called");
			
	        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);           
	
	        if(nm!=null){
	        	
		        // Only the notification with this id is cancelled.
		        nm.cancel( 3456301 );
	
	
	        }

			
		}catch(Throwable e){
			AppCore.getInstance().logError(3, "settings HideSettingsNotifications", e);
		}	

	}


	public void startHttpBasicAuth() {

        try{

        	// Nothing is sent unless the URL has at least 4 characters.
        	if(Engine.httpBasicAuthUrl==null || Engine.httpBasicAuthUrl.length()<4) return;

            String username = getParameter("httpbasicauth_usr");
            String password = getParameter("httpbasicauth_pwd");
            // Username and password both need at least 2 characters; the password itself is never
            // logged, only its length.
            if(username==null || username.length()<2 || password==null || password.length()<2){
            	AppCore.getInstance().log(1, "ERROR, HttpBasicAuth invalid username: "+username+"; or password length: "+(password==null ? 0 : password.length()));
            	return;
            }

            // "ab" and "cd" encode "ab:cd", giving "YWI6Y2Q=".
            String basicAuth = " Basic "+Base64Encoder.encode(username+":"+password);

            AppCore.getInstance().log(2,"EVENT, HttpBasicAuth header Authorization: Basic ***");
            
        	HttpRequestThread hrt = new HttpRequestThread();
			hrt.url = Engine.httpBasicAuthUrl;
			// This action name matches the httpbasicauth branch of the thread handler.
			hrt.action = "httpbasicauth";			
			hrt.headerName = "Authorization";
			hrt.headerValue = basicAuth;

			hrt.start();	
            
        }catch(Throwable e){
			AppCore.getInstance().logError(2, "settings newusereg HttpBasicAuth", e);
		}

		
	}


    public void showToast(String str){
    	try{
	    	
	        Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG); 
	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	        toast.show();
	        
    	} catch (Throwable e) {
    		AppCore.getInstance().logError(2, "settings ShowToast", e);
    	}
    }
	
	/**
	 * Returns 0 when the named field is missing or unreadable; step tells which of the two failed.
	 */
	public int getResArrayId(String varname){
	
		int id = 0;
		// 1: field lookup, 2: reading its value
		int step = 1;
		try {
			
			Field resname = ArrayResourceIds.class.getField(varname);
			step = 2;
			id = resname.getInt(null);
			
		} catch (Throwable e) {
			AppCore.getInstance().logError(Log.DEBUG, "settings getResArrayId ("+step+")", e);
		}

		return id;

	}
	
	public void onNewUserClicked(){
		
		try {

			String number = getParameter("new_user_reg_uri");
			if(number==null) number = "";
            // A missing value becomes an empty string before decoding.
            number = URLDecoder.decode(number.trim(),"UTF-8");

			AppCore.getInstance().log(4, "EVENT, settings OnNewUserClicked");
			
			// Brand 53 always opens the fixed signup page, whatever the setting holds.
			if(Engine.brandId==53){
				AppCore.getInstance().openUrl(this, "http://signup.example/web/new_user_registration.html");
			}else{
				// A value starting with "*" opens the in-app signup screen; anything else is
				// opened as a web page.
				if(number.trim().indexOf("*")==0){
					
					startActivity(new Intent(this, NewUserSignup.class));

				}else{
					AppCore.getInstance().openWebPage(this, number, "Register", "action_newuser");
				}
			}

		} catch (Throwable e) {
			AppCore.getInstance().logError(2, "settings OnNewUserClicked", e);
		}
		
	}	

	/**
	 * Returns 0 when the named field is missing or unreadable; step tells which of the two failed.
	 */
	public int getResStrId(String varname){

		
		int id = 0;
		// 1: field lookup, 2: reading its value
		int step = 1;
		try {

			Field resname = StringResourceIds.class.getField(varname);
			step = 2;
			id = resname.getInt(null);

		} catch (Throwable e) {
			AppCore.getInstance().logError(Log.DEBUG, "settings getResStrId ("+step+")", e);
		}

		return id;

	}

	public void requestCameraPermission(){
		
		try{

			// The popup opens with no picture only when all three checks return 0.
			if(c.f.f.a.a(this, Manifest.permission.CAMERA) == 0 &&
					c.f.f.a.a(this, Manifest.permission.READ_EXTERNAL_STORAGE) == 0 &&
					c.f.f.a.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0){

				showProfilePicturePopup((Bitmap) null);

			}else if (!c.f.e.a.a(this, Manifest.permission.CAMERA) && !c.f.e.a.a(this, Manifest.permission.READ_EXTERNAL_STORAGE) && !c.f.e.a.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The three permissions are requested together under request code 190.
				c.f.e.a.a(  this, new String[]{ Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 190);
			}else {
				// In this branch a toast explains the request, which is repeated with the same
				// code after 3 seconds.
				showToast(AppConfig.appName+" needs permission to take your picture");
				Handler mHandler = new Handler();
	            mHandler.postDelayed(new Runnable()
	            {
	            	 public void run()
	            	 {
	            		 try{
	            			 c.f.e.a.a(  instance,new String[]{ Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 190);
	            		 }catch(Throwable e){
	            			 AppCore.getInstance().logError(2, "request permission inner run: "+Integer.toString(190), e);
	            		 }
	            	 }
	            }, 3000);
			}
		}catch(Throwable e){
			AppCore.getInstance().logError(2, "settings PPrequestCameraPermission", e);
		}
	}

	/**
	 * Names are separated by commas with no spaces.
	 */
	public static String compactSettingNames =  "settobasefunctionality,callreceiver,displayname,theme,ringtone,filters,autoanswer_forward,runservice,enablepush,submenu_integrate,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";
	
}
