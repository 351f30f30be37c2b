/*
 * Runs two account flows on one screen: checking an SMS code for a new signup, and a phone-number
 * PIN login that pulls the account settings. Button handlers fill URL templates with the typed
 * values and start an HttpRequestThread, which does a GET or POST in the background. It sends the
 * response body, tagged with an action name, to the static verifyHandler. The handler parses the
 * answer and writes account settings through AppCore and the open Settings screen, then finishes
 * the activity. The static instance field links the handler to the live screen, and the lifecycle
 * methods switch PhoneService.accountSaveRequested on and off.
 */
package com.lanmelio.mizudroid.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import app.calllog.AppCore;
import app.tunnel.Engine;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import sip.phone.app.R;

public class SmsCodeVerify extends MyBaseActivity
{
	/**
	 * Set in onCreate and cleared in onDestroy. The static handler reaches the progress bar, the
	 * toast and the credentials passed in through this field; getUsername and getPassword return
	 * empty strings while it is null.
	 */
	public static SmsCodeVerify instance = null;
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * first initializes this class. Each message carries an "action" naming the request and an
	 * "answer" holding the response body or the error text, and only one of the three action
	 * branches below matches.
	 */
	public static Handler verifyHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
	      try
	      {    
	    	  // The progress bar is hidden before any parsing, so it disappears on success, on
	    	  // failure and on a missing bundle alike.
	    	  if(instance!=null && instance.progressLayout!=null)
	    		  instance.progressLayout.setVisibility(View.GONE);
	    	  
	    		Bundle b = msg.getData();
	    		if (b == null)
	    		{
	    			AppCore.getInstance().log(3, "ERROR, smscodeverify VerifyThreadHandler Bundle is NULL");
	    			return;
	    		}	    	  
	          
				String action = b.getString("action");
	            String result = b.getString("answer");
	            
				if (action.equals("ipkom_getpin"))
				{
		            // Failure messages from HttpRequestThread carry the exception text as the answer,
		            // so every action takes its failure branch and shows it.
		            if (result==null) result="";
		            // Removing the quotes turns a body like {"result_code":"0"} into
		            // {result_code:0}, which matches the "key:" form passed to extractField.
		            result = result.replace("\"", "");
		            String result2 = result.toLowerCase();
		            
		            // Success needs result_code to be exactly "0". The exception text sent by
		            // HttpRequestThread has no result_code, so it fails here too.
		            if (result.length()<1 || !AppCore.extractField(result, "result_code:").equals("0") )
					{
		            	// The message falls back from the error field to the whole body, and then
		            	// to a fixed text when fewer than 2 characters remain.
		            	String error = AppCore.extractField(result, "error:");
		            	if (error==null || error.trim().length()<1) error = result;
		            	if (error==null || error.length()<2) error = "Failed to get PIN"; 
		            	
					    AppCore.getInstance().log(2, "ERROR, getpin failed: "+ result);
						AppCore.getInstance().log(1, "ERROR," + error);
						if (error!=null) instance.showToast(error);
						return;
					}
		            
					// A successful PIN request only sets the auth state to "0". The
					// ipkom_getconfig branch is the only place that sets it to "1".
					AppCore.getInstance().setSetting("ipkom_authstate", "0");
					if (Settings.instance != null)
						Settings.instance.saveParameter("ipkom_authstate", "0");
					
				}
				
				if (action.equals("ipkom_getconfig"))
				{
		            if (result==null) result="";
		            result = result.replace("\"", "");
		            String result2 = result.toLowerCase();
					String error = AppCore.extractField(result, "error:");
		            
		            // The answer fails when it is empty, when its error field reads "true", or
		            // when it is the exception text that both request paths send.
		            if (result.length()<1 || error.equals("true") || result.startsWith("ERROR, smscodeverify "))
					{
		            	error = AppCore.extractField(result, "msg:");
		            	if (error==null || error.trim().length()<1) error = result;
		            	if (error==null || error.length()<2) error = "Failed to get Login details"; 
		            	
					    AppCore.getInstance().log(2, "ERROR, getconfig failed: "+ result);
					    Log.v("MZDBG", "ERROR, getconfig failed: "+ result);
						AppCore.getInstance().log(1, "ERROR," + error);
						if (error!=null) instance.showToast(error);
						return;
					}
		            
					// Each field below is stored only when it is non-empty, so a field missing
					// from the answer leaves the earlier setting unchanged.
					String tmpval1 = AppCore.extractField(result, "sipserver:");
					String tmpval2 = AppCore.extractField(result, "sipusername:");
					String tmpval3 = AppCore.extractField(result, "sippassword:");
					String tmpval4 = AppCore.extractField(result, "sipport:");
					
					String ipbxurl = AppCore.extractField(result, "ipbxurl:");
					String extension = AppCore.extractField(result, "extension:");
					String apiusername = AppCore.extractField(result, "apiusername:");
					String apipassword = AppCore.extractField(result, "apipassword:");
					String token = AppCore.extractField(result, "token:");
					String fullname = AppCore.extractField(result, "name:");
					String lastname = AppCore.extractField(result, "lastname:");
					String email = AppCore.extractField(result, "email:");
					
					// Name and last name are joined with one space: "Ann" and "Lee" give "Ann
					// Lee", and a last name alone gives "Lee".
					if (fullname.length()<=0) fullname="";
					if (lastname.length()>0)
					{
						if (fullname.length()>0) fullname+=" ";
						fullname+=lastname;
					}
					
					if (tmpval1.length()>0)
					{
						if (tmpval4.length()>0)
						{
							// A colon is added unless the server already ends with one, so
							// "sip.host.net" with port "5080" becomes "sip.host.net:5080", and
							// "host:" becomes "host:5080".
							if (tmpval1.indexOf(":")<tmpval1.length()-1) tmpval1 += ":";		
							tmpval1 += tmpval4;
						}
						// Each value goes into AppCore and, while the Settings screen exists, into
						// its parameters as well, so both stores hold the same value.
						AppCore.getInstance().setSetting("serveraddress_user", tmpval1);
						if (Settings.instance != null) Settings.instance.saveParameter("serveraddress_user", tmpval1);
					}
					if (tmpval2.length()>0)
					{
						AppCore.getInstance().setSetting("sipusername", tmpval2);
						if (Settings.instance != null) Settings.instance.saveParameter("sipusername", tmpval2);
					}					
					if (tmpval3.length()>0)
					{
						AppCore.getInstance().setSetting("password", tmpval3);
						if (Settings.instance != null) Settings.instance.saveParameter("password", tmpval3);
					}		
					
					if (ipbxurl.length()>0)
					{
						AppCore.getInstance().setSetting("ipkom_ipbxurl", ipbxurl);
						if (Settings.instance != null) Settings.instance.saveParameter("ipkom_ipbxurl", ipbxurl);
					}		
					if (extension.length()>0)
					{
						AppCore.getInstance().setSetting("ipkom_extension", extension);
						if (Settings.instance != null) Settings.instance.saveParameter("ipkom_extension", extension);
					}		
					if (apiusername.length()>0)
					{
						AppCore.getInstance().setSetting("ipkom_apiusername", apiusername);
						if (Settings.instance != null) Settings.instance.saveParameter("ipkom_apiusername", apiusername);
					}		
					if (apipassword.length()>0)
					{
						AppCore.getInstance().setSetting("ipkom_apipassword", apipassword);
						if (Settings.instance != null) Settings.instance.saveParameter("ipkom_apipassword", apipassword);
					}		
					if (token.length()>0)
					{
						AppCore.getInstance().setSetting("ipkom_token", token);
						if (Settings.instance != null) Settings.instance.saveParameter("ipkom_token", token);
					}		
					if (fullname.length()>0)
					{
						AppCore.getInstance().setSetting("displayname", fullname);
						if (Settings.instance != null) Settings.instance.saveParameter("displayname", fullname);
					}		
					if (email.length()>0)
					{
						AppCore.getInstance().setSetting("email", email);
						if (Settings.instance != null) Settings.instance.saveParameter("email", email);
					}		
					

					// The verify screen closes before the credential check, so it closes even when
					// the login below cannot go ahead.
					if (instance!=null && !instance.isFinishing()) 
					{
						instance.finish();
					}
					
					
					// AppCore gets auth state "1" in every case. The Settings copy and the
					// cancel-button click, which the log records as the automatic login, happen
					// only when server, username and password are all non-empty.
					AppCore.getInstance().setSetting("ipkom_authstate", "1");
					if(AppCore.getInstance().getSetting("serveraddress_user").length()>0 && AppCore.getInstance().getSetting("sipusername").length()>0 && AppCore.getInstance().getSetting("password").length()>0)
					{
						if (Settings.instance != null) Settings.instance.saveParameter("ipkom_authstate", "1");
						if (Settings.instance != null && Settings.instance.cancelButton!=null) Settings.instance.cancelButton.performClick();
						AppCore.getInstance().log(2, "EVENT, ipkom_getconfig config received successfully, automatically login");						
					} else
					{
						AppCore.getInstance().log(2, "WARNING, ipkom_getconfig cannot login, because credentials are missing; retrieve config unsuccessfull");
					}
				}
				
				
	            if (action.equals("verifysmscode"))
	            {
		            if (result==null) result="";
		            result = result.replace("\"", "");
		            String result2 = result.toLowerCase();
		            // This branch takes all of its rules from config values attached to the second
		            // signup URI: ERRORSTRING, SUCCESSSTRING and the begin/end markers for each
		            // field.
		            String tempurl = NewUserSignup.getSecondUri();
			        String errorstring = AppCore.getConfigValue(tempurl, "ERRORSTRING");
					if (errorstring==null) errorstring="";
					errorstring = errorstring.toLowerCase();
		            
		            // The text shown on failure is tried in order from the message field, the msg
		            // field, and then the whole body.
		            String error = AppCore.extractField(result, "message:");
		            if (error==null || error.length()<1) error = AppCore.extractField(result, "msg:");
		            if (error==null || error.trim().length()<1) error = result;
		            // The checks ignore case because both sides are lowercased. With ERRORSTRING
		            // "Invalid", a body containing "INVALID code" fails, and so does any body
		            // containing "error".
		            if (result.length()<1 || result2.indexOf("error")>=0 || (errorstring.length()>0 && result2.indexOf(errorstring)>=0))
		            {
			            AppCore.getInstance().log(2, "ERROR, SMS verification failed: "+ result);
			            AppCore.getInstance().log(1, "ERROR,"+error);
						if (error!=null) instance.showToast(error);
						return;		            	
		            }

		            
		            // The errorstring variable is reused for SUCCESSSTRING. When it is configured,
		            // the body must contain it, and when it is empty no success check is made.
		            errorstring = AppCore.getConfigValue(tempurl, "SUCCESSSTRING");
					if (errorstring==null) errorstring="";
					errorstring = errorstring.toLowerCase();
			        if (errorstring.length()>0)
					{
						if (result2.indexOf(errorstring)<0)
						{
							AppCore.getInstance().log(1, "ERROR,"+error);
							AppCore.getInstance().log(2, "ERROR, smscodeverify failed, does not contain SUCCESSSTRING"+ result);
							if (error!=null) instance.showToast(error);
							return;
						}
						AppCore.getInstance().log(1, "EVENT,"+error);
						AppCore.getInstance().log(2, "EVENT, smscodeverify SUCCEDED");
					}
					
					
					// Each field is the text between the first begin marker and the next end
					// marker after it. Begin "<u>" and end "</u>" on "x<u>42</u>y" give "42". A
					// field is skipped unless both markers are configured and found in that order.
					String useridbegin = AppCore.getConfigValue(tempurl, "USERID_BEGIN");
					String useridend = AppCore.getConfigValue(tempurl, "USERID_END");
					
					String usernamebegin = AppCore.getConfigValue(tempurl, "USERNAME_BEGIN");
					String usernameend = AppCore.getConfigValue(tempurl, "USERNAME_END");
					
					String passwordbegin = AppCore.getConfigValue(tempurl, "PASSWORD_BEGIN");
					String passwordend = AppCore.getConfigValue(tempurl, "PASSWORD_END");
					
					String calleridbegin = AppCore.getConfigValue(tempurl, "CALLERID_BEGIN");
					String calleridend = AppCore.getConfigValue(tempurl, "CALLERID_END");
					
					String namebegin = AppCore.getConfigValue(tempurl, "NAME_BEGIN");
					String nameend = AppCore.getConfigValue(tempurl, "NAME_END");
					
					String emailbegin = AppCore.getConfigValue(tempurl, "EMAIL_BEGIN");
					String emailend = AppCore.getConfigValue(tempurl, "EMAIL_END");
					
					// These start as the credentials the activity was opened with, or empty
					// strings when no screen is alive. Markers and answer fields below may replace
					// them.
					String usernameold = getUsername(instance);
					String passwordold = getPassword(instance);
					String newusername = usernameold;
					String newpassword = passwordold;
					
					if (emailbegin.length()>0 && emailend.length()>0 && result.indexOf(emailbegin)>=0 && result.indexOf(emailend, result.indexOf(emailbegin)+emailbegin.length())>=0)
					{
						String newemail = result.substring(result.indexOf(emailbegin)+emailbegin.length(),result.indexOf(emailend, result.indexOf(emailbegin)+emailbegin.length()));
						AppCore.getInstance().setSetting("email", newemail);		                    		
						AppCore.getInstance().log(2, "EVENT,smscodeverify VerifyThreadHandler NEW email saved: "+newemail);
					}
					
					if (namebegin.length()>0 && nameend.length()>0 && result.indexOf(namebegin)>=0 && result.indexOf(nameend, result.indexOf(namebegin)+namebegin.length())>=0)
					{
						String newname = result.substring(result.indexOf(namebegin)+namebegin.length(),result.indexOf(nameend, result.indexOf(namebegin)+namebegin.length()));
						AppCore.getInstance().setSetting("name", newname);		                    		
						AppCore.getInstance().log(2, "EVENT,smscodeverify VerifyThreadHandler NEW name saved: "+newname);
					}
					
					// The caller ID found between its markers is stored under the "username"
					// setting, while the SIP user name goes to "sipusername".
					if (calleridbegin.length()>0 && calleridend.length()>0 && result.indexOf(calleridbegin)>=0 && result.indexOf(calleridend, result.indexOf(calleridbegin)+calleridbegin.length())>=0)
					{
						String newcallerid = result.substring(result.indexOf(calleridbegin)+calleridbegin.length(),result.indexOf(calleridend, result.indexOf(calleridbegin)+calleridbegin.length()));
						AppCore.getInstance().setSetting("username", newcallerid);		                    		
						AppCore.getInstance().log(2, "EVENT,smscodeverify VerifyThreadHandler NEW callerid saved: "+newcallerid);
					}
					
					if (useridbegin.length()>0 && useridend.length()>0 && result.indexOf(useridbegin)>=0 && result.indexOf(useridend, result.indexOf(useridbegin)+useridbegin.length())>=0)
					{
						String newuserid = result.substring(result.indexOf(useridbegin)+useridbegin.length(),result.indexOf(useridend, result.indexOf(useridbegin)+useridbegin.length()));
						AppCore.getInstance().setSetting("userid", newuserid);		                    		
						AppCore.getInstance().log(2, "EVENT,smscodeverify VerifyThreadHandler NEW userid saved: "+newuserid);
					}

					if (usernamebegin.length()>0 && usernameend.length()>0 && result.indexOf(usernamebegin)>=0 && result.indexOf(usernameend, result.indexOf(usernamebegin)+usernamebegin.length())>=0)
					{
						newusername = result.substring(result.indexOf(usernamebegin)+usernamebegin.length(),result.indexOf(usernameend, result.indexOf(usernamebegin)+usernamebegin.length()));
						AppCore.getInstance().setSetting("sipusername", newusername);		                    		
						AppCore.getInstance().log(2, "EVENT,smscodeverify VerifyThreadHandler NEW username saved: "+newusername);
					}
					
					// Set only when the password is built from the verification code, which is the
					// last fallback below. It makes the new password appear in an alert once the
					// screen has closed.
					boolean broadcast_required = false;
					// The password is chosen from the first source that is present: the configured
					// markers, then a "userdata:" payload, then the password passed in, and
					// finally the mode-based value built from the code.
					if (passwordbegin.length()>0 && passwordend.length()>0 && result.indexOf(passwordbegin)>=0 && result.indexOf(passwordend, result.indexOf(passwordbegin)+passwordbegin.length())>=0)
					{
						newpassword = result.substring(result.indexOf(passwordbegin)+passwordbegin.length(),result.indexOf(passwordend, result.indexOf(passwordbegin)+passwordbegin.length()));
						AppCore.getInstance().setSetting("password", newpassword);		                    		
						AppCore.getInstance().log(2, "EVENT,smscodeverify VerifyThreadHandler NEW password saved");				
					}
		            else if (result.indexOf("userdata:")>=0)
		            {
		            	// Adding 9 skips the characters of "userdata:", so everything after that
		            	// prefix, trimmed, is the encrypted password.
		            	String data = result.substring(result.indexOf("userdata:")+9, result.length());
		            	data = data.trim();
		            	// The key for the payload is itself obtained by decrypting a fixed string
		            	// with Engine.decryptKey. The payload is then decrypted with that key.
		            	String key = AppCore.getInstance().decryptSetting(Engine.decryptKey, "gYa8n1Ps6naH8gXqqxkc8_3bgK2smr");
		                newpassword = AppCore.getInstance().decryptSetting(data, key);				
						AppCore.getInstance().setSetting("password", newpassword);
						AppCore.getInstance().setSetting("sipusername", newusername);		                    		
		                
						AppCore.getInstance().log(2, "EVENT,smscodeverify VerifyThreadHandler OLD password saved");
		            }
		            else
		            {
		            	// A password passed in from the opening screen is kept as it is, and the
		            	// current user name is written back alongside it.
		            	if (passwordold.length()>0)		            		
		            	{
							AppCore.getInstance().setSetting("password", passwordold);		                    		
							AppCore.getInstance().setSetting("sipusername", newusername);		                    		
							AppCore.getInstance().log(2, "EVENT,smscodeverify VerifyThreadHandler password saved; username: "+getUsername(instance));							
		            	}
		            	else
		            	{
		            		// In this branch the old password is empty. Mode 0 therefore gives
		            		// "755" followed by the PIN (PIN 1234 gives 7551234), and modes below
		            		// 0 or above 1 store an empty string. PhoneService.smsVerificationCode holds
		            		// the code set when the verify button was pressed.
		            		if(Engine.passwordMode==0)  //append "755" and the verification pin to the password
		            			newpassword = getPassword(instance) + "755" + PhoneService.smsVerificationCode;
		            		else if(Engine.passwordMode==1)  //set the verification pin as the password
				            	newpassword = PhoneService.smsVerificationCode;		
		            		else if(Engine.passwordMode>1)  //keep client entered password
		            			newpassword = getPassword(instance);
		            		
							AppCore.getInstance().setSetting("password", newpassword);
							AppCore.getInstance().setSetting("sipusername", newusername);		                    		
							AppCore.getInstance().log(2, "EVENT,smscodeverify VerifyThreadHandler NEW password saved; username: "+getUsername(instance));				            		
							broadcast_required = true;						
		            	}
		            }
		            
		            
		            // The first non-empty field among sip_username, sipusername and username
		            // overrides any user name found above, including one taken from the markers.
		            String tmp = AppCore.extractField(result, "sip_username");
		            if (tmp==null || tmp.length()<1) tmp = AppCore.extractField(result, "sipusername");
		            if (tmp==null || tmp.length()<1) tmp = AppCore.extractField(result, "username");
		            if (tmp!=null && tmp.length()>0) newusername = tmp;
		            if (newusername!=null && newusername.length()>0)
		            {                    	               	
		                AppCore.getInstance().setSetting("sipusername", newusername);		                    		
		                AppCore.getInstance().log(2, "EVENT,smscodeverify VerifyThreadHandler NEW username saved(autoguessed): "+newusername);
		            }
		            
		            
		            // The password follows the same rule: sip_password, then sippassword, then
		            // password, and the first non-empty one wins over every earlier source.
		            String tmp2 = AppCore.extractField(result, "sip_password");
		            if (tmp2==null || tmp2.length()<1) tmp2 = AppCore.extractField(result, "sippassword");
		            if (tmp2==null || tmp2.length()<1) tmp2 = AppCore.extractField(result, "password");
		            if (tmp2!=null && tmp2.length()>0) newpassword = tmp2;
		            if (newpassword!=null && newpassword.length()>0)
		            {                    	               	
		                AppCore.getInstance().setSetting("password", newpassword);		                    		
		                AppCore.getInstance().log(2, "EVENT,smscodeverify VerifyThreadHandler NEW password saved(autoguessed): "+newusername);
		            }
		            // The new account's server comes with the answer, as in the PIN login (ipkom_getconfig).
		            String server = AppCore.extractField(result, "sipserver:"), port = AppCore.extractField(result, "sipport:");
		            if (server.length()>0) AppCore.getInstance().setSetting("serveraddress_user", port.length()>0 ? server+":"+port : server);
		            
		            
	            	// closeNewUser is called only while PhoneService reports a call in progress
	            	// and the signup screen is still open.
	            	if (PhoneService.callInProgress && NewUserSignup.instance!=null)
	                	NewUserSignup.instance.closeNewUser();
		            
	        		if (instance!=null && !instance.isFinishing()) 
	        		{
	        			instance.finish();
	        		}

	        		// The alert needs the Settings screen as its context, so the follow-up steps
	        		// run only while that screen exists and a user name and password are stored.
	        		if (AppCore.getInstance().getSetting("sipusername").length()>0 && AppCore.getInstance().getSetting("password").length()>0 && Settings.instance != null)
	        		{
	        			if (Settings.instance != null && Settings.instance.cancelButton!=null) Settings.instance.cancelButton.performClick();		 
	        			
			            if (broadcast_required)
			            {
			            	AppCore.getInstance().showAlert(Settings.instance, Settings.instance.getResources().getString(R.string.sms_verification_pwdmsg)+": "+AppCore.getInstance().getSetting("password"), Settings.instance.getResources().getString(R.string.password), false);
			            }
		            	
	        		}
	            }

	      } catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify threadHandler", t); }
		} //handleMessage
	}; //Handler
 
	/**
	 * username, password, userId and action are filled from the intent extras in onCreate and
	 * replaced with "" when missing. The layout and button fields below are looked up only in
	 * ipkom_getpin mode and stay null otherwise.
	 */
	public EditText smsCodeField = null;
	public Button sendSmsCodeButton = null;
	public String username = "";
	public String password = "";
	public String userId = "";
	public String action = "";
	public RelativeLayout progressLayout = null;
	public TextView titleView = null;
	public TextView labelView = null;
	public LinearLayout smsCodeFieldLayout = null;
	public LinearLayout loginLayout = null;
	public LinearLayout phoneLayout = null;
	public LinearLayout getPinLayout = null;
	public Button getPinButton = null;
	public Button loginButton = null;
	public EditText phoneField = null;
	
	/**
	 * Called by HttpRequestThread before each HTTPS request. It replaces the process-wide default
	 * socket factory of HttpsURLConnection, so connections opened later anywhere in the process
	 * use it too. A failure is only logged and the request goes ahead.
	 */
	public static void TrustEveryone()
	{       
	    try{
	        // Install a TLS context that uses the platform's default certificate validation
	        SSLContext sc = SSLContext.getInstance("TLS");
	        // Passing null for the key managers means no client certificate is offered.
	        sc.init(null, null, new SecureRandom());
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        
	       } catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify TrustEveryone", t); }

	}


	/**
	 * Starts the SMS Retriever and only logs its outcome. Nothing here waits for it or reads its
	 * result.
	 */
	public void listenForSms()
	{
	      try{
			// The client is built from this activity. Both listeners run on the main thread and do
			// nothing beyond logging.
			SmsRetrieverClient mClient = SmsRetriever.getClient(this);
			Task<Void> task = mClient.startSmsRetriever();
			AppCore.getInstance().log(2, "EVENT, smscodeverify ListenForSMS exec");
			task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Void>() {
			    @Override
			    public void onSuccess(Void aVoid) {
			    	AppCore.getInstance().log(2, "EVENT, smscodeverify ListenForSMS OnSuccessListener succeded");
			    }
			});
			task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new OnFailureListener() {
			    @Override
			    public void onFailure(Exception e) {
			    	AppCore.getInstance().log(2, "smscodeverify ListenForSMS OnFailureListener returned:", e);
			    }
			});
	      } catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify ListenForSMS", t); }
	}
	
	   @Override
	    public void onCreate(Bundle savedInstanceState)
	    {
		 try{
		    super.onCreate(savedInstanceState);
			// The instance is published first, so a handler message arriving during setup can
			// already reach this screen.
			instance = this;
			PhoneService.accountSaveRequested = true;
			AppCore.getInstance().registerActivity(this);
				
		    AppCore.getInstance().initContext(this, "");
	        setContentView(R.layout.sms_code_verify);
			AppCore.applyTheme(this);
	        
	    	AppCore.getInstance().registerActivity(this);		
	    	

	        Bundle extras = getIntent().getExtras();
	        username = extras.getString("username");
	        password = extras.getString("password");
	        userId = extras.getString("smsverify_userid");
	        action = extras.getString("scv_action");
	        
	        if(username==null) username = "";
	        if(password==null) password = "";
	        if(userId==null) userId = "";
	        if(action==null) action = "";

			AppCore.getInstance().log(5, "EVENT, smscodeverify created, username: "+username+"; userID: "+userId);
	        
	        smsCodeField = (EditText)findViewById(R.id.sms_code_field);
	        sendSmsCodeButton = (Button)findViewById(R.id.btn_send_sms_code);
	        AppCore.getInstance().styleLayout(this, sendSmsCodeButton, 0);
	        
			Button cancelButton = (Button)findViewById(R.id.cancel);
			AppCore.getInstance().styleLayout(this, cancelButton, 0);

	        progressLayout = (RelativeLayout) findViewById(R.id.pbar_smsver_layout);
	        if (progressLayout!=null) progressLayout.setVisibility(View.GONE);

	        sendSmsCodeButton.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	  try{
						String code = smsCodeField.getText().toString();						
						if (code == null) code = ""; 
						// The code must be between 2 and 10 characters long. "12345" is accepted
						// and "1" shows the error toast.
						if (code.length() < 2 || code.length() > 10) {
							showToast(getResources().getString(R.string.sms_verification_error1));
						} else {
						
							AppCore.getInstance().log(2, "EVENT, smscodeverify VerifyPhonenumber code is: " + code);
							// The raw code is kept in PhoneService so that the password-mode
							// fallback in the handler can build the password from it.
							PhoneService.smsVerificationCode = code;
							
							String emailString = URLEncoder.encode(code);
							String usernameString = URLEncoder.encode(username);
							String passwordString = URLEncoder.encode(password);
							
							// With no user ID extra, the URL-encoded user name stands in for
							// USERID.
							if (userId==null || userId.length()<1)
							{
								userId = usernameString;
							}
							
							String tempurl = NewUserSignup.getSecondUri();
							// A template that starts with "*" loses that marker before its
							// placeholders are replaced.
							if (tempurl.trim().indexOf("*") == 0)
								tempurl = tempurl.substring(1);

							// Each replace is literal and acts on every occurrence of the
							// placeholder in the template.
							tempurl = tempurl.replace("USERNAME", usernameString);
							tempurl = tempurl.replace("PASSWORD", passwordString);
							tempurl = tempurl.replace("SMSCODE", emailString);
							tempurl = tempurl.replace("DEVICEID", PhoneService.getEngine().getDeviceId());
							tempurl = tempurl.replace("USERID", userId);
							
							// The progress bar stays visible until verifyHandler receives either
							// the response or the failure message.
							if (progressLayout!=null) progressLayout.setVisibility(View.VISIBLE);
							
							HttpRequestThread t = new HttpRequestThread();
							t.url = tempurl;
							t.action = "verifysmscode";
							t.start();

							// Only the part before "?" is logged, so the values substituted into
							// the query string stay out of the log.
							AppCore.getInstance().log(4, "EVENT, VerifyPhonenumber uri: "+stripQuery(tempurl));
						}
						
	            	  } catch(Throwable t2){ AppCore.getInstance().log(2, "smscodeverify VerifyPhonenumber", t2); }
	        		AppCore.getInstance().log(5, "EVENT, smscodeverify onCreate create onclick");
	            }
	        });
	        
			cancelButton.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	SmsCodeVerify.this.finish();
					AppCore.getInstance().log(5, "EVENT, smscodeverify onCreate cancel onclick");
	            }
	        });
			
			
			// PIN mode reuses the same layout. It starts with only the phone field and the Get PIN
			// button, and the code field and Login button appear after a PIN request.
			if (action.length()>0 && action.equals("ipkom_getpin"))
			{
		        titleView = (TextView) findViewById(R.id.scv_title);
		        labelView = (TextView) findViewById(R.id.scv_label);
		        smsCodeFieldLayout = (LinearLayout) findViewById(R.id.sms_code_field_layout);
		        loginLayout = (LinearLayout) findViewById(R.id.scvlogin_layout);
		        phoneLayout = (LinearLayout) findViewById(R.id.scvphone_layout);
		        getPinLayout = (LinearLayout) findViewById(R.id.scvgetpin_layout);
		        LinearLayout footerLayout = (LinearLayout) findViewById(R.id.scv_footer_layout);
		        getPinButton = (Button) findViewById(R.id.btn_getpin);
				loginButton = (Button)findViewById(R.id.btn_scvlogin);
				
			    phoneField = (EditText)findViewById(R.id.scvphone);
			    
			    titleView.setText(R.string.scvtitle);
			    labelView.setText(R.string.scvlabel);
		        
			    smsCodeFieldLayout.setVisibility(View.GONE);
			    loginLayout.setVisibility(View.GONE);
				footerLayout.setVisibility(View.GONE);
			    
			    phoneLayout.setVisibility(View.VISIBLE);
			    getPinLayout.setVisibility(View.VISIBLE);
			    
				// The last phone number used is filled in, read from the stored ipkom_phone
				// setting.
				if (AppCore.getInstance().getSetting("ipkom_phone", false).length()>0)
				{
					phoneField.setText(AppCore.getInstance().getSetting("ipkom_phone", false));
				}

				
				getPinButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						try
						{
							AppCore.getInstance().log(2, "EVENT, smscodeverify GetPin exec");
							
							String phone = phoneField.getText().toString().trim();
							// The number must be 3 to 25 characters made only of digits and "+".
							// "+12345" passes, while "12-34" and "12 34" fail.
							if (phone==null || phone.length()<1 || !phone.matches("^[0-9+]{3,25}$"))
							{ 
								showToast(getResources().getString(R.string.err_msg_15));
								return;
							}
							
							//GetPin							
							String tempurl = Engine.pinRequestTemplate;
							if (tempurl.trim().indexOf("*") == 0)
								tempurl = tempurl.substring(1);

							tempurl = tempurl.replace("PHONE", phone);

							// The phone is saved in both stores before the request so that the
							// Login button can fill PHONE from it later.
							if (Settings.instance != null) Settings.instance.saveParameter("ipkom_phone", phone);
							AppCore.getInstance().setSetting("ipkom_phone", phone);
							
							HttpRequestThread t = new HttpRequestThread();
							t.url = tempurl;
							// This is the activity's action field, "ipkom_getpin", so the answer
							// is routed to the PIN branch of the handler.
							t.action = action;
							t.start();

							smsCodeFieldLayout.setVisibility(View.VISIBLE);
						    loginLayout.setVisibility(View.VISIBLE);
						    
						    listenForSms();
						}
						catch (Throwable t2)
						{
							AppCore.getInstance().log(2, "smscodeverify GetPin", t2);
						}
					}
				});					

				
				loginButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						try
						{
							AppCore.getInstance().log(2, "EVENT, smscodeverify Login exec");
							
							String pincode = smsCodeField.getText().toString();				
							if (pincode == null) pincode = ""; 
							// The PIN must be 2 to 10 characters long, the same limit as the code
							// check in verify mode.
							if (pincode.length() < 2 || pincode.length() > 10) {
								showToast(getResources().getString(R.string.sms_verification_error2));
								return;
							}
							
							AppCore.getInstance().log(2, "EVENT, smscodeverify Login pin code is: " + pincode);
							
							String tempurl = Engine.loginTemplate;
							if (tempurl.trim().indexOf("*") == 0)
								tempurl = tempurl.substring(1);

							// PHONE comes from the saved ipkom_phone setting, with the Settings
							// screen's parameter as the fallback.
							String phone = AppCore.getInstance().getSetting("ipkom_phone", false);
							tempurl = tempurl.replace("PHONE", (phone==null || phone.length()<2 && Settings.instance != null) ? Settings.instance.getParameter("ipkom_phone") : phone);
							tempurl = tempurl.replace("PINCODE", pincode);
														
							HttpRequestThread t = new HttpRequestThread();
							t.url = tempurl;
							// The answer to this request is handled by the ipkom_getconfig branch,
							// which stores the account and finishes the screen.
							t.action = "ipkom_getconfig";
							t.start();
						}
						catch (Throwable t2)
						{
							AppCore.getInstance().log(2, "smscodeverify Login", t2);
						}
					}
				});				
			}
			else
			{
				// In signup-verify mode, listening for the SMS starts as soon as the screen is
				// created.
				listenForSms();
			}
			
	     } catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify create", t); }
	    }
	   
	   
		/**
		 * Both getters accept a null instance and return "", which the handler relies on once the
		 * screen has been destroyed.
		 */
		public static String getUsername(SmsCodeVerify instance)
		{
			return instance != null ? instance.username : "";
		}
		
		public static String getPassword(SmsCodeVerify instance)
		{
			return instance != null ? instance.password : "";
		}

		private static String stripQuery(String uri)
		{
			if (uri == null) return "";
			int q = uri.indexOf('?');
			return q >= 0 ? uri.substring(0, q) : uri;
		}
	   
		public void showToast(String text)
		{
			try{
				Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			} catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify ShowToast", t); }
		}
		
	    @Override
	    public void onConfigurationChanged(Configuration newConfig)
	    {
	     try{
	        super.onConfigurationChanged(newConfig);
	     } catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify onConfigurationChanged", t); }
	    }
	    
		@Override
		public void onDestroy()
		{
		  try{
			super.onDestroy();
			// Clearing the instance makes getUsername and getPassword return "" for any answer
			// that arrives later.
			instance = null;
			if (progressLayout!=null) progressLayout.setVisibility(View.GONE);

			// accountSaveRequested is true from create, restart and resume, and false after pause,
			// stop and destroy.
			PhoneService.accountSaveRequested = false;

			AppCore.getInstance().logEvent("EVENT, smscodeverify destroyed", 5);
		  } catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify onDestroy", t); }
		}

		@Override
		public void onPause()
		{
		  try{
			super.onPause();
			PhoneService.accountSaveRequested = false;
			AppCore.getInstance().logEvent("EVENT, smscodeverify paused", 5);
		  } catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify onPause", t); }
		}

		@Override
		public void onRestart()
		{
		  try{
			super.onRestart();
			PhoneService.accountSaveRequested = true;
			AppCore.getInstance().logEvent("EVENT, smscodeverify restarted", 5);
		  } catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify onRestart", t); }
		}

		@Override
		public void onResume()
		{
		  try{
			super.onResume();
			PhoneService.accountSaveRequested = true;
			AppCore.getInstance().logEvent("EVENT, smscodeverify resumed", 5);
		  } catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify onResume", t); }
		}

		@Override
		public void onStop()
		{
		  try{
			super.onStop();
			PhoneService.accountSaveRequested = false;
			AppCore.getInstance().logEvent("EVENT, smscodeverify stopped", 5);
		  } catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify onStop", t); }
		}

		@Override
		public void onTrimMemory(int level)
		{		
			super.onTrimMemory(level);
			// The trim level is forwarded only while PhoneService has a running instance.
			if (PhoneService.instance!=null) PhoneService.instance.handleTrimMemory(level, "smscodeverify");
		}

		@Override
		public void onUserInteraction()
		{
		 try{
			// Every touch or key event records the current time in PhoneService.lastFlagTime.
			PhoneService.lastFlagTime = Engine.nowMillis();
		 } catch(Throwable t){ AppCore.getInstance().log(3, "smscodeverify onUserInteraction", t); }
		}

	   
	/**
	 * Set url and action before calling start(). run() takes the HTTPS path when "https:" appears
	 * anywhere in the lowercased URL, and the plain path otherwise. errCode records the last step
	 * reached and appears in the failure log.
	 */
	public class HttpRequestThread extends Thread 
	{ 
		public String url = "";
		public String action = "";
		public void run()
		{ 
		    int errCode = 5;
			String tempurl = url;
			String action2 = action;

			String line;
			BufferedReader reader = null;
			if (tempurl.toLowerCase().indexOf("https:")>=0)
			{
			  HttpsURLConnection conn = null;
		      try{
		    	this.setName("SMSCodeVerifyHttps"); 
		        TrustEveryone();
		        
	            //GET/POST
	            errCode = 2;
	            // A POSTDATA value longer than 2 characters switches the request to POST, and the
	            // query string is then cut from the URL.
	            String postdata = AppCore.getConfigValue(tempurl, "POSTDATA");      		      
		        
	    		URL urlx;
				if (postdata!=null && postdata.length()>2)
				{					
					if (tempurl.indexOf("?")>0) tempurl = tempurl.substring(0, tempurl.indexOf("?"));  // strip the query string for POST requests
					AppCore.getInstance().log(1, "EVENT, smscodeverify HttpRequest secure POST URI: "+tempurl);
					urlx = new URL(tempurl);
				} else
				{
					AppCore.getInstance().log(1, "EVENT, smscodeverify HttpRequest secure GET URI: "+stripQuery(tempurl));
					urlx = new URL(tempurl);
				}
  		      
	    		errCode = 3;
		        conn = (HttpsURLConnection)urlx.openConnection();

	    		errCode = 4;
	            // CONTENTTYPE is looked up on the url field as given, not on the URL with its
	            // query cut off.
	            String contenttype = AppCore.getConfigValue(url, "CONTENTTYPE");      		                  
	    		if (contenttype!=null && contenttype.length()>0)
	    		{
	    			conn.setRequestProperty("Content-Type", contenttype);
	    		}

	    		errCode = 5;

	    		if (postdata!=null && postdata.length()>2)
				{	    			
	      	        conn.setRequestMethod("POST");
	      	        
	      	        // The body is sent as UTF-8 bytes. A write failure is only logged, and the
	      	        // request still goes on to read the response.
	      	        byte postDataBytes[] = postdata.getBytes("UTF-8");
	        		errCode = 10;
	      	        
				    OutputStream outputStream2 = conn.getOutputStream();
		            errCode = 11;
			        DataOutputStream wr = null;
				    AppCore.getInstance().log(2, "EVENT,smscodeverify HttpRequest secure set method POST with data length: "+postDataBytes.length);
						
			        errCode = 12;
			        if (outputStream2 == null)
					    {
						  AppCore.getInstance().log(2, "ERROR,smscodeverify HttpRequest secure add POST data OutputStream is NULL");  
				    	} else
					    {
				  	      errCode = 14;
					      try{
					        wr = new DataOutputStream(outputStream2);
						  	  errCode = 15;
					          wr.write(postDataBytes);
				          } catch(Throwable t){ AppCore.getInstance().log(2, "smscodeverify HttpRequest secure prepare POST data", t); }
						}

			        errCode = 17;
			        if (wr!=null) 
			        {
						wr.flush();
						wr.close();
					}

					if (outputStream2!=null) outputStream2.close();			      												
			    } else
	    		{
	    			//GET
	      	        errCode = 21;
	      	        conn.setRequestMethod("GET");
				    AppCore.getInstance().log(2, "EVENT,smscodeverify HttpRequest secure set method GET");
	    		}
	    		
       		    errCode = 22;
	    		int timeoutValue = 12000;  // 12s
       		    conn.setConnectTimeout(timeoutValue);

                errCode = 23;	    		
	    		conn.setReadTimeout(25000);  // 25 s

	    		errCode = 31;
				conn.connect();
				Log.v( "Test", "smscodeverify HttpRequest Response Code : "+ conn.getResponseCode());
						
				AppCore.getInstance().log(2, "EVENT,smscodeverify HttpRequest Response Code : "+ conn.getResponseCode());
				
				errCode = 32;
				reader = null;
				// HttpURLConnection throws from getInputStream on an error status such as 404.
				// Those cases end in the catch block, which sends the fixed error text.
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        		errCode = 33;

        		int i=0;
			    StringBuffer result = new StringBuffer("");
			    
				String newline = System.getProperty("line.separator");	        		
			      
        		errCode = 34;
                String answer = "";
			    // Empty lines are dropped and each kept line ends with the platform line
			    // separator, so "a", "", "b" give "a", separator, "b", separator.
			    while ((line = reader.readLine()) != null)
			    {
			    	if (++i > 1000000)  // at most 1000000 lines
			    	{
	        			errCode = 36;
	                    AppCore.getInstance().log(5,"EVENT, smscodeverify HttpRequest secure max read exceeded");
	        			break;
			    	}
			    	
        			errCode = 35;
			    	if (line.length()>0) result.append(line + newline);
			    }
			      
        		errCode = 40;
			    String resultstr = result.toString();
			    reader.close();
	        	reader = null;
			    
			    conn.disconnect();
			    conn = null;
        		errCode = 41;
			    
			    // The raw body is also kept in Settings.lastSavedValue.
			    synchronized(Settings.lastSavedValue)
			    {
			    	Settings.lastSavedValue = resultstr;
			    }
			    
    			answer = resultstr;
			    AppCore.getInstance().log(4,"EVENT, smscodeverify HttpRequest secure answer length: "+answer.length());
			    
			    
    			errCode = 42;
		        Message msg = new Message();
		        Bundle b = new Bundle();
		        msg.what = 0;
		        // The handler reads only "action" and "answer". The "result" key is set only on
		        // this path.
		        b.putString("action", action2);
		        b.putString("result", resultstr);
		        b.putString("answer", answer);
		        
		        errCode = 45;
		        msg.setData(b);        
    			errCode = 46;
				verifyHandler.sendMessage(msg); 
		        
		      } catch(Throwable t)
		      { 
		    	 // Only the part of the URL before "?" is logged with the step code.
		    	 AppCore.getInstance().log(3, "smscodeverify HttpRequest secure ("+Integer.toString(errCode)+") "+stripQuery(url), t);
		         Log.e("MizuDroid", "smscodeverify HttpRequest secure ("+Integer.toString(errCode)+") "+stripQuery(url), t);
		         try{
		    	        Message msg = new Message();
				        Bundle b = new Bundle();
				        msg.what = 0;
				        // The error text is the answer, so the handler shows it as the failure.
				        b.putString("answer", "ERROR, smscodeverify CreateUserHttps exception");
				        b.putString("action", action2);
				        msg.setData(b);
				        
				        verifyHandler.sendMessage(msg); 
	
		         }catch (Throwable e1){}
		      }
		      
	    	  // Runs after both success and failure. On success conn is already null, so nothing
	    	  // is done.
	    	  try{ 
	    		  if (conn != null) conn.disconnect();
	    	  }catch (Throwable e2){}
	    	  
			}  
			else
			{
			      // The plain path follows the same steps and uses the same timeouts, and also
			      // turns off caching and follows redirects.
			      errCode = 100;
				  HttpURLConnection conn = null;
			      try{
			    	this.setName("SMSCodeVerifyHttp"); 
		    		errCode = 102;
			        
		            //GET/POST
		            String postdata = AppCore.getConfigValue(tempurl, "POSTDATA");      		      
			        
		    		URL urlx;
					if (postdata!=null && postdata.length()>2)
					{						
						if (tempurl.indexOf("?")>0) tempurl = tempurl.substring(0, tempurl.indexOf("?"));  // strip the query string for POST requests
						AppCore.getInstance().log(2, "EVENT, smscodeverify HttpRequest POST URI: "+tempurl);
						urlx = new URL(tempurl);
					} else
					{
						AppCore.getInstance().log(2, "EVENT, smscodeverify HttpRequest GET URI: "+stripQuery(tempurl));
						urlx = new URL(tempurl);
					}
	  		      
		    		errCode = 103;
			        conn = (HttpURLConnection)urlx.openConnection();
			        
		    		errCode = 104;
		            String contenttype = AppCore.getConfigValue(url, "CONTENTTYPE");      		                  
		    		if (contenttype!=null && contenttype.length()>0)
		    		{
		        		errCode = 105;

		    			conn.setRequestProperty("Content-Type", contenttype);
		    		}
	    		
	        		errCode = 106;
		    		conn.setConnectTimeout(12000);  // 12 s
		    		conn.setReadTimeout(25000);  // 25 s
		    		
	        		errCode = 107;

	        		conn.setDefaultUseCaches(false);
		    		conn.setUseCaches(false);
		    		
	        		errCode = 110;
		            conn.setAllowUserInteraction(false);

	        		errCode = 111;
			        conn.setInstanceFollowRedirects(true);

	        		errCode = 112;
		    		conn.setDoOutput(false);
		    		conn.setDoInput(true);

	        		errCode = 113;

		    		if (postdata!=null && postdata.length()>2)
					{	    			
	    				errCode = 114;
	        	        conn.setRequestMethod("POST");
	        	        
	        	        byte postDataBytes[] = postdata.getBytes("UTF-8");
			      	        
	        	        errCode = 115;
					    OutputStream outputStream2 = conn.getOutputStream();
				        DataOutputStream wr = null;
	        	        errCode = 116;
					    AppCore.getInstance().log(2, "EVENT,smscodeverify HttpRequest set method POST with data length: "+postDataBytes.length);
						
				        if (outputStream2 == null)
						    {
		        	        errCode = 117;
							  AppCore.getInstance().log(2, "ERROR,smscodeverify HttpPostRequest add data OutputStream is NULL");  
					    	} else
						    {
		        		  	      errCode = 121;
					        try{
					        	wr = new DataOutputStream(outputStream2);
							      wr.write(postDataBytes);
							} catch(Throwable ttx){ AppCore.getInstance().log(2, "smscodeverify HttpPostRequest prepare data", ttx); }
							}
					    
		        		errCode = 122;
				        if (wr!=null) 
				        {
							wr.flush();
							wr.close();
						}

						if (outputStream2!=null) outputStream2.close();			      												
			    	
					} else
			    	{
						//GET
		      	        errCode = 124;
		      	        conn.setRequestMethod("GET");
			    		AppCore.getInstance().log(2, "EVENT,smscodeverify HttpRequest set method GET");
			    	}

		    		
					errCode = 125;
				    conn.getResponseCode(); 
				    
					errCode = 126;
					conn.connect();
							
	        		errCode = 131;
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				    
				    
	        		errCode = 134;
	        		int i=0;
				    StringBuffer result = new StringBuffer("");	
				    
					String newline = System.getProperty("line.separator");	        		
	        		errCode = 135;
				    while ((line = reader.readLine()) != null)
				    {
				    	if (++i > 1000000)  // at most 1000000 lines
				    	{
	    				    errCode = 136;
		                    AppCore.getInstance().log(5,"EVENT, smscodeverify HttpRequest max read exceeded");
		        			break;
				    	}
				    	
				    	// Lines are collected the same way as on the HTTPS path, so both paths
				    	// give the handler the same text format.
				    	if (line.length()>0) result.append(line + newline);
				    }			    	
				    
				    // Errors while closing are ignored, because the body has already been read in
				    // full.
				    try{
					   		 reader.close();
					   		 reader = null;
				    } catch(Throwable tx){}
				    	
				    try{
    					  conn.disconnect();
					   		conn = null;
				    } catch(Throwable tx){}
  			      
		    		errCode = 138;
				    // This path leaves out the "result" key, and the handler does not need it.
				    synchronized(Settings.lastSavedValue)
				    {
				    	Settings.lastSavedValue = result.toString();
				    }

    		        errCode = 139;		      
		    		AppCore.getInstance().log(4,"EVENT, smscodeverify HttpRequest answer length: "+ result.length());
				    
	       			errCode = 140;
			        Message msg = new Message();
			        Bundle b = new Bundle();
			        msg.what = 0;
			        b.putString("action", action2);
			        b.putString("answer", result.toString());
			        
			        errCode = 143;
			        msg.setData(b);        
			        verifyHandler.sendMessage(msg); 
				      
			      } catch(Throwable t2)
			      { 
			    	 AppCore.getInstance().log(3,"smscodeverify HttpRequest ("+Integer.toString(errCode)+") "+stripQuery(url), t2);
			         try{
			    	        Message msg = new Message();
					        Bundle b = new Bundle();
					        msg.what = 0;
					        b.putString("answer", "ERROR, smscodeverify CreateUserHttp exception");
					        b.putString("action", action2);
					        msg.setData(b);
					        
					        verifyHandler.sendMessage(msg); 
			
			         }catch (Throwable e101){}
			      }
			      
		    	  try{ 
		  			 if (conn != null) conn.disconnect();
		    	  }catch (Throwable e2){}	    		
			}  

			  // The reader is closed here when an exception skipped the normal close; after a
			  // successful read it is already null.
			  try{ 
		    	if (reader!=null) reader.close();
			  }catch (Throwable e2){} 	    		
		} //run
	
	}

}
