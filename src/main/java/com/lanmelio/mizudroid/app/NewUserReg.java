/*
 * Collects the details for a new account and turns them into one GET registration request. The
 * request URL comes from the "new_user_reg_uri" setting, with its placeholder words replaced by
 * the entered values. onCreate shows only the form rows whose placeholders appear in that
 * template, or asks AppCore to fetch the form fields when a form-fields URI is configured, and
 * pre-fills username and password where it can. createAccount validates the fields into static
 * strings, builds the URL, saves some settings and starts a RegistrationRequestThread. That thread
 * reads the response off the UI thread and posts a Message to the static threadHandler, which can
 * open SmsCodeVerify and then finishes the activity through the static instance, so instance must
 * be set before any request completes.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.calllog.AppCore;
import app.calllog.WorkerThread;
import app.calllog.UserRegPhotoListener;
import app.tunnel.Engine;

import sip.phone.app.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The account values and the handler are static, so threadHandler and hidePassword can reach them
 * without an activity reference; the values persist between openings of the screen until
 * createAccount overwrites them.
 */
public class NewUserReg extends MyBaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy; threadHandler calls startActivity and finish on
	 * it, so a message handled after onDestroy throws and ends up in the handler's catch-and-log
	 * block.
	 */
	public static NewUserReg instance;
	
	
	/**
	 * Filled by createAccount from the trimmed form text; username, password and email stay raw,
	 * while the fields from fullName to forgotPasswordAnswer are replaced by their URL-encoded
	 * form before the URL is built.
	 */
	public static String username = "";
	/**
	 * Besides being sent and saved, this value drives hidePassword, so it must hold the entered
	 * password before any request URI is logged.
	 */
	public static String password = "";
	public static String email = "";
	public static String fullName = "";
	public static String phoneNumber = "";
	public static String address = "";
	public static String country = "";
	public static String birthday = "";
	public static String gender = "";
	public static String forgotPasswordQuestion = "";
	public static String forgotPasswordAnswer = "";
    /**
     * The final registration URL after every placeholder has been replaced; it is written to the
     * log only through hidePassword.
     */
    public static String newUserRegUri = "";
	
	/**
	 * Bound in onCreate after setContentView; createAccount reads all eleven, so it must not run
	 * before onCreate has bound them or its catch swallows a NullPointerException.
	 */
	public EditText usernameField = null;
	public EditText passwordField = null;
	public EditText emailField = null;
	public EditText fullNameField = null;
	public EditText phoneNumberField = null;
	public EditText addressField = null;
	public EditText countryField = null;
	public EditText birthdayField = null;
	public EditText genderField = null;
	public EditText forgotPasswordQuestionField = null;
	public EditText forgotPasswordAnswerField = null;

	/**
	 * The visibility of each row decides whether createAccount validates that value; rows left
	 * hidden are read but not checked.
	 */
	public LinearLayout usernameLabelLayout = null;
	public LinearLayout usernameLayout = null;
	public LinearLayout passwordLabelLayout = null;
	public LinearLayout passwordLayout = null;
	/**
	 * When visible, either of these overrides phoneNumber and makes it mandatory; the spinner is
	 * read second, so it wins if both are visible.
	 */
	public EditText customDidField = null;
	public Spinner customDidSpinner = null;
	public LinearLayout emailLabelLayout = null;
	public LinearLayout emailLayout = null;
	public LinearLayout fullNameLabelLayout = null;
	public LinearLayout fullNameLayout = null;
	public LinearLayout phoneNumberLabelLayout = null;
	public LinearLayout phoneNumberLayout = null;
	public LinearLayout addressLabelLayout = null;
	public LinearLayout addressLayout = null;
	public LinearLayout pictureLabelLayout = null;
	public LinearLayout pictureLayout = null;
	public LinearLayout countryLabelLayout = null;
	public LinearLayout countryLayout = null;
	public LinearLayout birthdayLabelLayout = null;
	public LinearLayout birthdayLayout = null;
	public LinearLayout genderLabelLayout = null;
	public LinearLayout genderLayout = null;
	public LinearLayout forgotPasswordQuestionLabelLayout = null;
	public LinearLayout forgotPasswordQuestionLayout = null;
	public LinearLayout forgotPasswordAnswerLabelLayout = null;
	public LinearLayout forgotPasswordAnswerLayout = null;

	/**
	 * Shown only when the privacy_policy_uri resource is non-empty, and then createAccount refuses
	 * to continue until the box is checked.
	 */
	public LinearLayout privacyPolicyLayout = null;
	public CheckBox privacyPolicyCheckBox = null;

	public List<String> choiceLabels = null;
	public List<String> choiceValues = null;

	
	/**
	 * Set to true only by the premium button in showAccountTypeDialog; nothing in this class
	 * resets it to false.
	 */
	public boolean premiumSelected;

	/**
	 * Shown while the country list loads in onCreate; the delayed runnable dismisses it and sets
	 * it back to null.
	 */
	public ProgressDialog progressDialog = null;

	/**
	 * Sent as the mail attachment in onActivityResult, so it has to be assigned before result 199
	 * arrives; otherwise getAbsolutePath throws and the error is only logged.
	 */
	public File pictureFile;	
	
	
	/**
	 * Runs one GET request per instance; the caller sets requestUri and action before start(), and
	 * the outcome reaches threadHandler as a Message whose bundle carries the same action.
	 */
	public class RegistrationRequestThread extends Thread
	{
		/**
		 * Chooses the branch below: any URI containing "https:", in any letter case, goes through
		 * HttpsURLConnection.
		 */
		public String requestUri = "";
		/**
		 * Copied into the result bundle; threadHandler finishes the activity only for
		 * "finishactivity".
		 */
		public String action = "";

		@Override
        public void run()
		{

			// step records how far the request got and is written into the exception log, so for
			// example 8 means connect() succeeded and reading the body failed.
			BufferedReader bufferedReader = null;
			int step = 0;
			
			// The test looks for "https:" anywhere in the lowercased string, not only at the
			// start.
			if(requestUri.toLowerCase().indexOf("https:")>=0)
			{
			 
				HttpsURLConnection conn = null;
				
				try	{
                    this.setName("CreateUserHttps");
 
                    AppCore.getInstance().log(2, "EVENT, newuser HttpRequest secure https: "+hidePassword(requestUri));
	
                    // Replaces the process-wide default SSL socket factory before each HTTPS
                    // request, so every HttpsURLConnection created afterwards uses it.
                    setupSsl();

                    step = 2;
                    URL url = new URL(requestUri);
                    step = 3;
                    conn = (HttpsURLConnection)url.openConnection();
                    step = 4;
					// Timeouts are 12 seconds to connect and 25 seconds between reads.
					conn.setConnectTimeout(12000);
					step = 5;
					conn.setReadTimeout(25000);
					step = 7;
					conn.connect();
					step = 8;

					// The body is decoded with the platform default charset.
					bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					step = 9;
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    String NL = System.getProperty("line.separator");
					// cnt caps the body at 1,000,000 lines; past that, step becomes 23 and reading
					// stops, keeping what was read so far.
					int cnt=0;
					step = 10;
					while ((line = bufferedReader.readLine()) != null) {
						cnt++; if(cnt>1000000) {step = 23; AppCore.getInstance().log(5, "EVENT, newuser CreateUserHttp max read exceeded"); break;}
						// Empty lines are dropped and each kept line gets the platform line
						// separator, so a body "OK", "", "id=5" becomes "OK\nid=5\n" on Android.
						if(line.length()>0)
                            sb.append(line + NL);
                    }
					step = 11;
					// The reader is nulled after closing so the finally block does not close it a
					// second time.
					bufferedReader.close(); bufferedReader = null;
                    conn.disconnect();
                    step = 13;
                	                    
                    // threadHandler never checks msg.what; it works only from the bundle.
                    Message msg = new Message();
            	    Bundle b = new Bundle();
                    msg.what = 0;
                	b.putString( "action",action);                	
                	b.putString( "result",sb.toString());

                    step = 17;
                    // When SMS verification is configured (URI longer than 3 characters), the
                    // whole response body of the registration request goes to the handler as
                    // smsverify_answer, and the handler then opens SmsCodeVerify.
                    if ("finishactivity".equals(action) && Engine.smsVerifyUri != null && Engine.smsVerifyUri.length() > 3) {
                        // Set only for the account-creating request; lockphonenumber requests
                        // never trigger SMS verification.
                        b.putString("smsverify_answer", sb.toString());
                        b.putString("start_smsverify", "true");
                    }
                	msg.setData(b);

                	threadHandler.sendMessage(msg);

				}
                catch(Throwable e){
                    try
                    {
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        msg.what = 0;
                        b.putString("result", "ERROR, newuser CreateUserHttp exception");
                        b.putString("action",action);
                        msg.setData(b);
                        threadHandler.sendMessage(msg);

                    }
                    catch(Throwable e2n){}	   	
                    AppCore.getInstance().log(3, "newuser CreateUserHttp ("+Integer.toString(step)+") "+hidePassword(requestUri), e);
                }
                finally
                {
                    // Runs on success and failure alike; after a normal read the reader is already
                    // null here, so only the connection is touched.
                    try
                    {
                        if (conn != null) {
                            conn.disconnect();
                        }
                        
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                        

                    } catch (Throwable e) {}
                    
                }


				
			}
			else
			{
			
			 
				// Same request over plain HTTP, with cache, redirect and method settings made
				// explicit.
				HttpURLConnection conn = null;
				
				try
				{
					this.setName("CreateUserHttp");
					
					// The URI is masked before logging because it carries the password
					// placeholder's value.
					AppCore.getInstance().log(3, "EVENT, userRegRequesUri = "+hidePassword(requestUri));
					
					step = 3;
                    URL url = new URL(requestUri);
                    step = 4;
                    conn = (HttpURLConnection)url.openConnection();
                    step = 5;
					conn.setConnectTimeout(12000);
					conn.setReadTimeout(25000);
					step = 6;
					// Caches are turned off so a repeated registration always reaches the server.
					conn.setDefaultUseCaches(false);
					conn.setUseCaches(false);
					
					step = 8;
                    conn.setAllowUserInteraction(false);
                    step = 9;
                    // HttpURLConnection follows redirects only within the same protocol, so a
                    // redirect from http to https is not followed.
                    conn.setInstanceFollowRedirects(true);
                    step = 10;
                    conn.setDoOutput(false);
                    conn.setDoInput(true);
                    step = 12;
                    conn.setRequestMethod("GET");
                    step = 13;
                    // getResponseCode already sends the request, so the connect() that follows has
                    // no further effect; for a status of 400 or higher getInputStream below throws
                    // an IOException.
                    conn.getResponseCode();
                    
                    step = 15;
                    conn.connect();
                    

					step = 16;
					// Same line cap and empty-line filtering as the HTTPS branch.
					bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuffer sb = new StringBuffer("");
					String line = "";
					String NL = System.getProperty("line.separator");
					int cnt=0;
					while ((line = bufferedReader.readLine()) != null) {
						cnt++; if(cnt>1000000) {step = 23; AppCore.getInstance().log(5, "EVENT,userRegRequesUri max read exceeded"); break;}
						if(line.length()>0)
							sb.append(line + NL);
					}
					try { bufferedReader.close(); bufferedReader = null; } catch (Throwable t) {}
					conn.disconnect();	
					
					// Only the plain HTTP branch stores the response in Settings.lastSavedValue. The
					// HTTPS branch passes it as "result" in the bundle instead.
					synchronized (Settings.lastSavedValue)
					{
						Settings.lastSavedValue = sb.toString();
					}		
	                        
             	    // The whole response body goes to the log at level 4 without masking.
             	    AppCore.getInstance().log(4, "EVENT, NewUserReg request result: "+sb.toString());

		            Message msg = new Message();
            	    Bundle b = new Bundle();            	    
                    msg.what = 0;
                    b.putString("action", action);
                    // The SMS-verify answer is the full response body, as in the HTTPS branch, but
                    // here no "result" key is added.
                    if ("finishactivity".equals(action) && Engine.smsVerifyUri != null && Engine.smsVerifyUri.length() > 3) {
                        b.putString("smsverify_answer", sb.toString());
                        b.putString("start_smsverify", "true");
                    }
                	msg.setData(b);
                	threadHandler.sendMessage(msg);
                	
				}
				catch(Throwable e){AppCore.getInstance().log(2, "newusereg CreateUser HTTP request ("+Integer.toString(step)+")", e);}
                finally
                {
                	
                    try
                    {
                        if (conn != null) {
                            conn.disconnect();
                        }
                        
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch (Throwable t) {}
                    
                }
							
				
	        }
			
		}
		
	}


	// hides the entered password in request uris before they are logged
	static String hidePassword(String text)
	{
		// With an empty or null password there is nothing to mask and the text comes back
		// unchanged.
		if (text == null || password == null || password.length() < 1)
			return text;
		// Both the raw and the URLEncoder form are masked, since the URL holds the encoded one:
		// password "p w&1" appears as "p+w%261" and both spellings become "****".
		return text.replace(password, "****").replace(URLEncoder.encode(password), "****");
	}
	
	
	/**
	 * Builds a TLS context with default key managers and default randomness and installs its
	 * factory as the default for later HttpsURLConnections; if this fails it is only logged and
	 * the previous default factory stays in place.
	 */
	public static void setupSsl() {
        try{

	    SSLContext sc = SSLContext.getInstance("TLS");
	    
	    // default trust managers: the server certificate is validated
	    sc.init(null, null, new SecureRandom());
	    
	    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	    
	    
	    
	    }catch (Throwable e) {AppCore.getInstance().log(2, "newuser TrustEveryone", e);}
	 
	 }	


	/**
	 * Called from onResume for brand 53, so the dialog reappears on every resume; each button
	 * closes it and requests Engine.accountTypeUri with COUNT replaced by 1 for standard or 3 for
	 * premium.
	 */
	public void showAccountTypeDialog()
	{  
	  
		try
		{
			 String message = getResources().getString(R.string.choose_account_type_title);
			 
			 
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);

			 AlertDialog dialog = null;
			 
		     LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			 final View layout = inflater.inflate(R.layout.adialog_account_type,  (ViewGroup) findViewById(R.id.root_layout));
		     
		     // Both buttons get the app's common styling before their text is set.
		     Button btnstandard = (Button) layout.findViewById(R.id.btn_standard);
			 AppCore.getInstance().styleLayout(this, btnstandard, 0);
		     Button btnpremium = (Button) layout.findViewById(R.id.btn_premium);
			 AppCore.getInstance().styleLayout(this, btnpremium, 0);
			 
		     btnstandard.setText(R.string.btn_account_type_standard);
			 btnpremium.setText(R.string.btn_account_type_premium);			 
			 

			 builder.setView(layout);
			 
			 
			 dialog = builder.create();
			 dialog.setTitle(message);
			 dialog.setIcon(R.drawable.dropdown);
		     
		     
		     dialog.show();
		     // Set after show(); touching outside no longer closes the dialog, but the back key
		     // still cancels it.
		     dialog.setCanceledOnTouchOutside(false);
			     		     
		     // A final copy is needed so the anonymous listeners below can cancel the dialog.
		     final AlertDialog mydialog = dialog; 

		     
		     btnstandard.setOnClickListener(new View.OnClickListener() {
		    	 public void onClick(View v) {
     	                try
					    {

					    	mydialog.cancel();
					        
					    	AppCore.getInstance().log(5, "EVENT, newusereg ChooseAccountType standard onclick");
					    	
					    	// The response is handled by AppCore under the tag "newuserdid"; for
					    	// example a URI ending "?count=COUNT" becomes "?count=1".
					    	String url = Engine.accountTypeUri.replace("COUNT", "1");
		                	AppCore.getInstance().httpRequest(url,"","","","","newuserdid");

					    }
					    catch(Throwable t){AppCore.getInstance().logException(3, "set onclick for view 31", t);}
		             }
		         });

		     btnpremium.setOnClickListener(new View.OnClickListener() {
		    	 public void onClick(View v) {
     	                try
					    {
					    	// Recorded before the dialog closes, so the flag is already true when
					    	// the premium request is sent.
					    	premiumSelected = true;

     	                	mydialog.cancel();

     	                	AppCore.getInstance().log(5, "EVENT, newusereg ChooseAccountType premium onclick");
					    	
		                	String url = Engine.accountTypeUri.replace("COUNT", "3");
		                	AppCore.getInstance().httpRequest(url,"","","","","newuserdid");

					    }
					    catch(Throwable t){AppCore.getInstance().logException(3, "set onclick for view fr", t);}
		             }
		         });

			    
		     
		} catch (Throwable t) {AppCore.getInstance().log(2, "newusereg ChooseAccountType", t);} 	
		
	}

	
	/**
	 * Shows a long toast centred vertically; any failure is logged rather than thrown to the
	 * caller.
	 */
	public void showToast(String toastmessage)
	{
		try
		{
		        Toast toast = Toast.makeText(NewUserReg.this, toastmessage, Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); 
		        toast.show();
		} catch (Throwable t) {AppCore.getInstance().log(2, "newusereg ShowToast", t);} 
	}
	
 
	/**
	 * Runs on the UI thread when Create is pressed; every failed check shows a toast and returns,
	 * so settings are saved and requests started only after all visible fields pass.
	 */
	public void createAccount()
	{
		try
		{
				
				// The thrown exception lands in this method's own catch at the bottom and is
				// logged at level 2, so nothing is sent.
				if(Engine.newUserFormFieldsUri!=null && Engine.newUserFormFieldsUri.length()>0)
				{
					// with back-end form fields the creation is aborted here
					throw new NullPointerException();
				}			
				
				
				// All inputs are trimmed, so leading or trailing spaces never count toward the
				// length checks below.
				username = usernameField.getText().toString().trim();
				password = passwordField.getText().toString().trim();
				email = emailField.getText().toString().trim();
				fullName = fullNameField.getText().toString().trim();
				phoneNumber = phoneNumberField.getText().toString().trim();
				address = addressField.getText().toString().trim();
				country = countryField.getText().toString().trim();
				birthday = birthdayField.getText().toString().trim();
				gender = genderField.getText().toString().trim();
				forgotPasswordQuestion = forgotPasswordQuestionField.getText().toString().trim();
				forgotPasswordAnswer = forgotPasswordAnswerField.getText().toString().trim();
				
				if(customDidField.getVisibility()==View.VISIBLE)
					phoneNumber = customDidField.getText().toString().trim();		

				if(customDidSpinner.getVisibility()==View.VISIBLE)
					phoneNumber = customDidSpinner.getSelectedItem().toString().trim();		

				
				 
				// The minimum length is 1, or 3 in verbose mode, but the pattern below still
				// demands at least 2 characters, so "a" passes this check and fails the pattern.
				int usernameminlength=1;
				if(AppCore.getInstance().isVerbose()) usernameminlength=3;
				if(usernameLayout.getVisibility()==View.VISIBLE)
				{
 					if (username == null || username.length() < 1) {
						showToast(getResources().getString(R.string.err_msg_4));
						return;
					} else if (username.length() < usernameminlength) {
						showToast(getResources().getString(R.string.err_msg_9)
								+ " " + Integer.toString(4));
						return;
					}
					
		           // Allows letters, digits, '*', '.', '_' and '-', 2 to 120 characters;
		           // "john.doe_1" passes, "john doe" fails on the space.
		           if(!username.matches("^[A-Za-z0-9*._-]{2,120}$"))
		           {
						showToast(getResources().getString(R.string.err_msg_10));
						return;
		           }
		        }
				 
				// The password is checked only when its row is visible and must then be at least 4
				// characters after trimming.
				if(passwordLayout.getVisibility()==View.VISIBLE)
				{
					if (password == null || password.length() < 1) {
						showToast(getResources().getString(R.string.err_msg_5));
						return;
					} else if (password.length() < 4) {
						showToast(getResources().getString(R.string.err_msg_11)
								+ " " + Integer.toString(4));
						return;
					}
				}
				
                // A visible custom number must be 3 to 25 digits or '+' signs: "+4930123" passes,
                // "030-123" fails on the hyphen.
                if( (customDidField.getVisibility()==View.VISIBLE) || (customDidSpinner.getVisibility()==View.VISIBLE))
                {
                	if (phoneNumber == null || phoneNumber.length() < 1 || !(phoneNumber.matches("^[0-9+]{3,25}$"))) 
                	{
						showToast(getResources().getString(R.string.err_msg_15));
						return;		
	                }
			    }

				
				// Email is optional: an empty value skips the check, while a non-empty one needs a
				// local part, an '@', a domain and a final label of at least two letters.
				if(emailLayout.getVisibility()==View.VISIBLE  && email!=null && email.length()>=1)
				{
					if(!email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
		           {
						showToast(getResources().getString(R.string.err_msg_8));
						return;
		           }
			    }
				
				if(fullNameLayout.getVisibility()==View.VISIBLE)
				{
					if (fullName == null)
						fullName="";
			    }
				
				 
				// An invalid optional phone number is blanked instead of rejected, so "12-34"
				// becomes "" and may then be replaced by the SIM number below.
				if(phoneNumberLayout.getVisibility()==View.VISIBLE && (phoneNumber== null || phoneNumber.length()<1 || !(phoneNumber.matches("^[0-9+]{3,25}$"))))
					phoneNumber="";

				// Falls back to the SIM line number only when more than one character is
				// available, with '-' and '+' already removed by getSimNumber.
				if(getSimNumber().length()>1 && (phoneNumber== null || phoneNumber.length()<1)) //set simnumber
                {
					phoneNumber = getSimNumber();
                }

				
				// Address is optional; a non-empty one must be at most 240 characters of letters,
				// digits, spaces and . , ; -, otherwise err_msg_16 is shown.
				if(addressLayout.getVisibility()==View.VISIBLE)
				{
					if(address!=null && address.length()>0)
					{
						if(address.length()>240) {showToast(getResources().getString(R.string.err_msg_16));return;}

		                boolean isvalid=true;
		                for(int i = 0;i< address.length();i++)
		                {
		                   if(!Character.isDigit(address.charAt(i)) && !Character.isLetter(address.charAt(i)) && address.charAt(i) != ' ' && address.charAt(i) != '.' && address.charAt(i) != ',' && address.charAt(i) != ';' && address.charAt(i) != '-') {isvalid=false;isvalid=false;break;}
		                }

		                if(!isvalid) {showToast(getResources().getString(R.string.err_msg_16));return;}
						
						
						// Words are joined with a literal "%20" that survives the encoding step
						// further down: "12 Main St" becomes "12%20Main%20St".
						String adresscopy[] = address.split(" ");
						for(int i=0; i< adresscopy.length;i++) adresscopy[i] = adresscopy[i].trim();
						address = adresscopy[0];
						int i=1;
						while (i< adresscopy.length)
						{
							address = address +"%20"+adresscopy[i].trim();
							i++;
						}
					}
					else address="";
				}
					
				 
				if(countryLayout.getVisibility()==View.VISIBLE)
				{
					if (country == null)
						country="";
			    }
				
				if(birthdayLayout.getVisibility()==View.VISIBLE)
				{
					if (birthday == null)
						birthday="";
			   }
				
				if(genderLayout.getVisibility()==View.VISIBLE)
				{
					if (gender == null)
						gender="";
			   }
	
				
				if(forgotPasswordQuestionLayout.getVisibility()==View.VISIBLE)
				{
					if (forgotPasswordQuestion == null)
						forgotPasswordQuestion="";
			   }
			 
				if(forgotPasswordAnswerLayout.getVisibility()==View.VISIBLE)
				{
					if (forgotPasswordAnswer == null)
						forgotPasswordAnswer="";
			   }

				// The consent check comes last, so the format errors above are reported first.
				if(privacyPolicyLayout.getVisibility()==View.VISIBLE)
				{
					if(!privacyPolicyCheckBox.isChecked())
					{
						showToast(getResources().getString(R.string.err_msg_privacy_policy));
						return;
					}
			   }

                
                String regrequrl = AppCore.getInstance().getSetting("new_user_reg_uri");
                
                if(regrequrl.trim().indexOf("*")==0)
                	regrequrl=regrequrl.substring(1);
	

                
   			    // From here on fullName, phoneNumber, address, country, birthday, gender and both
   			    // forgot-password fields hold URL-encoded text. Anything below that reads them,
   			    // such as the lock URI and the mail subject, gets the encoded form.
   			    fullName = URLEncoder.encode(fullName);
			    phoneNumber = URLEncoder.encode(phoneNumber);
   			    // URLEncoder turns the earlier "%20" into "%2520", and the replace puts it back:
   			    // "12%20Main" becomes "12%2520Main" and then "12%20Main" again.
   			    address = URLEncoder.encode(address).replace("%2520", "%20");
			    country = URLEncoder.encode(country);
   			    birthday = URLEncoder.encode(birthday);
			    gender = URLEncoder.encode(gender);
			    forgotPasswordQuestion = URLEncoder.encode(forgotPasswordQuestion);
			    forgotPasswordAnswer = URLEncoder.encode(forgotPasswordAnswer);
			    
			    // The encoded username, password and email go into locals, so the statics keep the
			    // raw text used for settings and for SmsCodeVerify.
			    String usernameParam = URLEncoder.encode(username);
			    String passwordParam = URLEncoder.encode(password);
			    String emailParam = URLEncoder.encode(email);

			    
                // Bracketed forms are replaced first so no brackets are left over, and the
                // FORGOTPASSWORD words before PASSWORD, because "FORGOTPASSWORDQUESTION" contains
                // "PASSWORD"; likewise USERNAME is handled before NAME.
                regrequrl = regrequrl.replace("[USERNAME]",usernameParam);
                regrequrl = regrequrl.replace("USERNAME",usernameParam);
                regrequrl = regrequrl.replace("FORGOTPASSWORDQUESTION",forgotPasswordQuestion);
                regrequrl = regrequrl.replace("FORGOTPASSWORDANSWER",forgotPasswordAnswer);
                regrequrl = regrequrl.replace("[PASSWORD]",passwordParam);
                regrequrl = regrequrl.replace("PASSWORD",passwordParam);
                regrequrl = regrequrl.replace("[MAIL]",emailParam);
                regrequrl = regrequrl.replace("MAIL",emailParam);
                regrequrl = regrequrl.replace("[NAME]",fullName);
                regrequrl = regrequrl.replace("NAME",fullName);
                regrequrl = regrequrl.replace("[PHONE]",phoneNumber);
                regrequrl = regrequrl.replace("PHONE",phoneNumber);
                regrequrl = regrequrl.replace("[ADDRESS]",address);
                regrequrl = regrequrl.replace("ADDRESS",address);
                regrequrl = regrequrl.replace("COUNTRY",country);
                regrequrl = regrequrl.replace("BIRTHDAY",birthday);
                regrequrl = regrequrl.replace("GENDER",gender);
                // DEVICEID is filled from the engine's device id, not from any form field.
                regrequrl = regrequrl.replace("DEVICEID",PhoneService.getEngine().getDeviceId());
                newUserRegUri = regrequrl;

                // Email is saved raw; the display name is decoded back from the encoded fullName,
                // so "Ann Lee" becomes "Ann+Lee" in the URL and "Ann Lee" in the setting.
                if(email!=null && email.length()>0)  AppCore.getInstance().setSetting("email",email);
                if(fullName!=null && fullName.length()>0)  AppCore.getInstance().setSetting("displayname",URLDecoder.decode(fullName));
                
                // Credentials are stored only without an SMS-verify URI; otherwise username and
                // password are handed to SmsCodeVerify by threadHandler.
                if(Engine.smsVerifyUri==null || Engine.smsVerifyUri.length()<3)
                {
	                if(username!=null && username.length()>0)  AppCore.getInstance().setSetting("sipusername",username);
	                if(password!=null && password.length()>0)  AppCore.getInstance().setSetting("password",password);
                }

                
				// Brand 57 skips the template URL and posts an XML method call built from username
				// and password instead, then returns without starting a thread, a lock request or
				// the result timer.
				if(Engine.brandId==57) //sippy
                {
		            // htmlEncode escapes characters such as '<' and '&', so a password "a<b" is
		            // sent as "a&lt;b" inside the XML.
		            String uri = Engine.sippyApiUri+ "<?xml version=\"1.0\"?><methodCall><methodName>createAccount</methodName><params><param><value><struct><member><name>username</name><value><string>USERNAME</string></value></member><member><name>web_password</name><value><string>PASSWORD</string></value></member><member><name>authname</name><value><string>USERNAME</string></value></member><member><name>voip_password</name><value><string>PASSWORD</string></value></member><member><name>i_tariff</name><value><int>Nill</int></value></member></struct></value></param></params></methodCall>"
		            		.replace("USERNAME",TextUtils.htmlEncode(username)).replace("PASSWORD",TextUtils.htmlEncode(password));
            	    AppCore.getInstance().log(4, "EVENT, NewUserReg uri sippy: "+Engine.sippyApiUri);

					AppCore.getInstance().httpRequest(uri,"","","","","newuser_sippy");

                	return;
                }					
				
                // The request runs on its own thread, so createAccount returns at once; the
                // outcome arrives later through threadHandler.
                RegistrationRequestThread newreg = new RegistrationRequestThread();
                newreg.requestUri = newUserRegUri;
                newreg.action="finishactivity";

                newreg.start();
                
                
                // The lock request gets the already URL-encoded phone number and runs in parallel
                // with the registration; its action "lockphonenumber" never finishes the activity.
                if(Engine.lockPhoneNumberUri!=null && Engine.lockPhoneNumberUri.length()>3 && phoneNumber!=null && phoneNumber.length()>0)
                {
	                String lockuri = Engine.lockPhoneNumberUri.replace("[PHONE]",phoneNumber);
	                lockuri = lockuri.replace("PHONE",phoneNumber);

	                RegistrationRequestThread lockphonenr = new RegistrationRequestThread();
	                lockphonenr.requestUri = lockuri;
	                lockphonenr.action="lockphonenumber";
	                lockphonenr.start();
                }                
                
                // Starts the result timer of the settings screen only when that screen exists.
                if(Settings.instance!=null)
                	Settings.instance.startResultTimer();
                
        
                
        	    // Logged after both threads have been started, with the password masked.
        	    AppCore.getInstance().log(4, "EVENT, NewUserReg uri: "+hidePassword(newUserRegUri));
			    
		} catch (Throwable t) {AppCore.getInstance().log(2, "newusereg create", t);} 	
		
	}
	

	 /**
	  * Returns the device's line number without '-' or '+', for example "+49-30-1234" becomes
	  * "49301234", or "" when there is no telephony service, no number or an exception.
	  */
	 public String getSimNumber()
     {
             try
             {
                    TelephonyManager telephonyManager = ((TelephonyManager) NewUserReg.this.getSystemService(Context.TELEPHONY_SERVICE));
                    if(telephonyManager==null) return "";
                    
                    String phoneNr = telephonyManager.getLine1Number();
                    
                    if(phoneNr==null) phoneNr="";
                    
                    if(phoneNr.length()>0)
                             return phoneNr.trim().replace("-","").replace("+", "");
             }
             catch(Throwable tr) {AppCore.getInstance().log(2, "newusereg GetSimNumber", tr);}
             return "";
     }
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 199 is the request code this method reacts to; other codes and cancelled results are
		// ignored.
		if (requestCode == 199 && resultCode == RESULT_OK)
		{
			try
			{
			 BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
			 
			 // The body is Engine.pictureMailBody followed by the raw username, and the subject
			 // joins username and phoneNumber, which is already URL-encoded if createAccount ran.
			 String addbody = Engine.pictureMailBody+username;
			 
			 	String message = "";
			    Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);  
			    mailIntent.setType("message/rfc822") ; 
			    mailIntent .putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Engine.pictureMailAddress});  
			    mailIntent .putExtra(android.content.Intent.EXTRA_SUBJECT, username+" - "+phoneNumber);  
			    mailIntent .putExtra(android.content.Intent.EXTRA_TEXT, message+addbody);  

		        // The picture travels as a file Uri in EXTRA_STREAM.
		        mailIntent.putExtra (android.content.Intent.EXTRA_STREAM, Uri.fromFile(pictureFile));
			     
			     try  
			     {   
			    	 
			            // the user can choose the email client  
			        startActivity(Intent.createChooser(mailIntent, "Send mail...")); 
			     }   
			     catch (ActivityNotFoundException ex)  
			     {   
			    	 showToast("There are no email clients installed."); 
						AppCore.getInstance().log(2, "ERROR, newusereg onActivityResult There are no email clients installed.");
			     }  
			} catch (Throwable t) {AppCore.getInstance().log(2, "newusereg onActivityResult", t);} 	
			

		}
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		try
		{
			// Only forwards the change to the base class; any exception is logged.
			super.onConfigurationChanged(newConfig);
		} catch (Throwable t) {AppCore.getInstance().log(2, "newusereg onConfigurationChanged", t);} 			
	}	
	

	/**
	 * Created by the no-argument Handler constructor during class initialisation, so it delivers
	 * messages on the looper of the thread that first loaded this class.
	 */
	public static Handler threadHandler = new Handler() 
	{
    	
    	@Override
         public void handleMessage(Message msg) 
    	{
    		try
    		{
                
                 Bundle b = msg.getData();
                 if(b==null){
                	 AppCore.getInstance().log(3, "ERROR, newusereg threadHandler Bundle is NULL");
                	 return;
                 }
                 
                 String action = b.getString("action");

                String smsverify_answer = b.getString("smsverify_answer");
                String start_smsverify = b.getString("start_smsverify");

                // SMS verification is started before finish() so the new screen is launched from
                // the still-alive activity, carrying the raw username, password and server answer.
                if (start_smsverify != null && start_smsverify.equals("true")) {
                    Intent smsverifyintent = new Intent(instance, SmsCodeVerify.class);
                    smsverifyintent.putExtra("username", username);
                    smsverifyintent.putExtra("password", password);
                    smsverifyintent.putExtra("smsverify_answer", smsverify_answer);
                    instance.startActivity(smsverifyintent);

                }



                    // Every "finishactivity" message closes the screen, including the error
                    // message posted by the HTTPS branch.
                    if (action !=null && action.equals("finishactivity"))
                    {
                      instance.finish();
                      
                    }

 	            
         	} catch (Throwable t) {
                    AppCore.getInstance().log(2, "newusereg threadHandler", t);
                }
        		
         }

	};		
	



	/**
	 * Builds the form: binds the views, decides which rows are visible, pre-fills username,
	 * password and email, and wires the Create, Cancel and Picture buttons.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        try
        {
                
                super.onCreate(savedInstanceState);

                // Set first so threadHandler and other code can reach this activity as soon as it
                // exists.
                instance = this;
                
                PhoneService.activityVisible = true;

                AppCore.getInstance().registerActivity(this);
                
                AppCore.getInstance().initContext(this,"");
                
                
    		    setContentView(R.layout.new_user_reg);

				AppCore.applyTheme(this);
				AppCore.getInstance().applyTheme(this);
				AppCore.getInstance().log(5, "EVENT, newusereg created");

                PhoneService.newUserRegOpened = true;
                
                // Starts the app's worker thread once if no other screen has started it yet.
                if(!WorkerThread.started)
                {
                        WorkerThread wthread = new WorkerThread(null,true);
                       	wthread.start();
                }

                
                TextView usernameLabel = (TextView) findViewById(R.id.username_label);
                TextView passwordLabel = (TextView) findViewById(R.id.password_label);
                TextView customdidLabel = (TextView) findViewById(R.id.customdid_label);
                TextView emailLabel = (TextView) findViewById(R.id.email_label);
                TextView fullnameLabel = (TextView) findViewById(R.id.full_name_label);
                TextView phonenumberLabel = (TextView) findViewById(R.id.phone_number_label);
                TextView addressLabel = (TextView) findViewById(R.id.address_label);
                TextView pictureLabel = (TextView) findViewById(R.id.picture_label);
                TextView countryLabel = (TextView) findViewById(R.id.country_label);
                TextView birthdayLabel = (TextView) findViewById(R.id.birthday_label);
                TextView genderLabel = (TextView) findViewById(R.id.gender_label);
                TextView forgotPasswordQuestionLabel = (TextView) findViewById(R.id.forgotpasswordquestion_label);
                TextView forgotPasswordAnswerLabel = (TextView) findViewById(R.id.forgotpasswordanswer_label);

                privacyPolicyCheckBox = (CheckBox) findViewById(R.id.privacy_policy);

                usernameLabelLayout = (LinearLayout) findViewById(R.id.layout_username_label);
                usernameLayout = (LinearLayout) findViewById(R.id.layout_username);
                passwordLabelLayout = (LinearLayout) findViewById(R.id.layout_password_label);
                passwordLayout = (LinearLayout) findViewById(R.id.layout_password);
                LinearLayout customdidLabelLayout = (LinearLayout) findViewById(R.id.layout_customdid_label);
                customDidField = (EditText) findViewById(R.id.customdid);
                customDidSpinner = (Spinner) findViewById(R.id.customdid_spinner);
                emailLabelLayout = (LinearLayout) findViewById(R.id.layout_email_label);
                emailLayout = (LinearLayout) findViewById(R.id.layout_email);
                fullNameLabelLayout = (LinearLayout) findViewById(R.id.layout_fullname_label);
                fullNameLayout = (LinearLayout) findViewById(R.id.layout_fullname);
                phoneNumberLabelLayout = (LinearLayout) findViewById(R.id.layout_phonenr_label);
                phoneNumberLayout = (LinearLayout) findViewById(R.id.layout_phonenr);
                addressLabelLayout = (LinearLayout) findViewById(R.id.layout_address_label);
                addressLayout = (LinearLayout) findViewById(R.id.layout_address);
                pictureLabelLayout = (LinearLayout) findViewById(R.id.layout_picture_label);
                pictureLayout = (LinearLayout) findViewById(R.id.layout_picture);
                countryLabelLayout = (LinearLayout) findViewById(R.id.layout_country_label);
                countryLayout = (LinearLayout) findViewById(R.id.layout_country);
                birthdayLabelLayout = (LinearLayout) findViewById(R.id.layout_birthday_label);
                birthdayLayout = (LinearLayout) findViewById(R.id.layout_birthday);
                genderLabelLayout = (LinearLayout) findViewById(R.id.layout_gender_label);
                genderLayout = (LinearLayout) findViewById(R.id.layout_gender);
                forgotPasswordQuestionLabelLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordquestion_label);
                forgotPasswordQuestionLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordquestion);
                forgotPasswordAnswerLabelLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordanswer_label);
                forgotPasswordAnswerLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordanswer);

                privacyPolicyLayout = (LinearLayout) findViewById(R.id.layout_privacy_policy);

                LinearLayout form_content_layout = (LinearLayout) findViewById(R.id.form_content_layout);



                // The same template createAccount fills in later; here it only decides which rows
                // to show.
                String regrequrl = AppCore.getInstance().getSetting("new_user_reg_uri");
                
				// With a back-end form the template rows are not used; if a country-list URI
				// longer than 4 characters exists, it is requested first and the form fields 3.5
				// seconds later.
				if(Engine.newUserFormFieldsUri!=null && Engine.newUserFormFieldsUri.length()>0)
				{
					if(Engine.newUserCountryListUri!=null && Engine.newUserCountryListUri.length()>4)
					{
			              
						progressDialog = ProgressDialog.show(NewUserReg.this, "",getResources().getString(R.string.loading));
						
						AppCore.getInstance().httpRequest(Engine.newUserCountryListUri,"","","","","get_new_user_countrylist");
		                
		                Handler h = new Handler();
						h.postDelayed(new Runnable() 
						{
				             public void run () 
				             {
			     	                try
			     			    	{
            					    	// The delay orders the two requests: the form-fields
            					    	// request only starts 3500 ms after the country-list
            					    	// request, and the progress dialog closes at that point.
            					    	AppCore.getInstance().httpRequest(Engine.newUserFormFieldsUri,"","","","","get_new_user_form_fields");

			     			    		if(progressDialog!=null)
			     			    		{
			     			    			progressDialog.dismiss();
			     			    			progressDialog = null;
			     			    		}
			     			    		
								    } catch (Throwable t) {AppCore.getInstance().log(2, "newuser create inner run", t);} 
				             }
				       }, 3500); 
					}
					else
					{
              	    	AppCore.getInstance().httpRequest(Engine.newUserFormFieldsUri,"","","","","get_new_user_form_fields");
					}
				}
                else  //building the form based on new-user-reg-uri from settings
                {

										// Brand 57 always shows the username, password and
										// full-name rows, whatever the template contains.
										if(Engine.brandId==57) //sippy
										{
                       usernameLabelLayout.setVisibility(View.VISIBLE);
                       usernameLayout.setVisibility(View.VISIBLE);
															
                       passwordLabelLayout.setVisibility(View.VISIBLE);
                       passwordLayout.setVisibility(View.VISIBLE);
	
                       fullNameLabelLayout.setVisibility(View.VISIBLE);
                       fullNameLayout.setVisibility(View.VISIBLE);
											 }
                	
	                if (regrequrl != null && regrequrl.length() > 0) {
	                        // Plain substring checks: "PASSWORD" is also found inside
	                        // "FORGOTPASSWORDQUESTION", so that placeholder alone shows the
	                        // password row as well.
	                        if(regrequrl.indexOf("USERNAME")>=0)  {usernameLabelLayout.setVisibility(View.VISIBLE);usernameLayout.setVisibility(View.VISIBLE);}
	                        if(regrequrl.indexOf("PASSWORD")>=0)  {passwordLabelLayout.setVisibility(View.VISIBLE);passwordLayout.setVisibility(View.VISIBLE);}
	                        if(regrequrl.indexOf("MAIL")>=0)        {emailLabelLayout.setVisibility(View.VISIBLE);emailLayout.setVisibility(View.VISIBLE);}
	                        // The '=' prefix keeps "USERNAME" from showing the name row:
	                        // "u=USERNAME&n=NAME" shows both rows, "u=USERNAME" only the username
	                        // row.
	                        if(regrequrl.indexOf("=NAME")>=0)     {fullNameLabelLayout.setVisibility(View.VISIBLE);fullNameLayout.setVisibility(View.VISIBLE);}
	                        if(regrequrl.indexOf("PHONE")>=0)   {phoneNumberLabelLayout.setVisibility(View.VISIBLE);phoneNumberLayout.setVisibility(View.VISIBLE);}
	                        // A readable SIM number hides the phone row even when the template has
	                        // PHONE, and createAccount then fills phoneNumber from the SIM.
	                        if(getSimNumber().length()>1)   {phoneNumberLabelLayout.setVisibility(View.GONE);phoneNumberLayout.setVisibility(View.GONE);}
	                        if(regrequrl.indexOf("ADDRESS")>=0)     {addressLabelLayout.setVisibility(View.VISIBLE);addressLayout.setVisibility(View.VISIBLE);}
	                        if(regrequrl.indexOf("COUNTRY")>=0)   {countryLabelLayout.setVisibility(View.VISIBLE);countryLayout.setVisibility(View.VISIBLE);}
	                        if(regrequrl.indexOf("BIRTHDAY")>=0)     {birthdayLabelLayout.setVisibility(View.VISIBLE);birthdayLayout.setVisibility(View.VISIBLE);}
	                        if(regrequrl.indexOf("GENDER")>=0)    {genderLabelLayout.setVisibility(View.VISIBLE);genderLayout.setVisibility(View.VISIBLE);}
	                        if(regrequrl.indexOf("FORGOTPASSWORDQUESTION")>=0)     {forgotPasswordQuestionLabelLayout.setVisibility(View.VISIBLE);forgotPasswordQuestionLayout.setVisibility(View.VISIBLE);}
	                        if(regrequrl.indexOf("FORGOTPASSWORDANSWER")>=0)     {forgotPasswordAnswerLabelLayout.setVisibility(View.VISIBLE);forgotPasswordAnswerLayout.setVisibility(View.VISIBLE);}

	                        if (Engine.accountTypeUri != null) {Engine.accountTypeUri.length();}
	                        // The picture row appears only when a picture mail address longer than
	                        // 2 characters is configured.
	                        if (Engine.pictureMailAddress != null && Engine.pictureMailAddress.length() > 2) {pictureLabelLayout.setVisibility(View.VISIBLE);pictureLayout.setVisibility(View.VISIBLE);}
	
	                }
                }

                // A non-empty policy URI makes the consent row visible and its label a clickable
                // link.
                String privacyPolicyUrl = getResources().getString(R.string.privacy_policy_uri).trim();
                if(privacyPolicyUrl!=null && privacyPolicyUrl.length()>0)
                {
                    privacyPolicyLayout.setVisibility(View.VISIBLE);
                    
                	// The label becomes an HTML anchor, and LinkMovementMethod is needed so
                	// tapping it opens the link.
                	String link = "<a href=\""+privacyPolicyUrl+"\">"+getResources().getString(R.string.privacy_policy)+"</a>";
					((TextView)findViewById(R.id.privacy_policy_label)).setMovementMethod(LinkMovementMethod.getInstance());
					((TextView)findViewById(R.id.privacy_policy_label)).setText(Html.fromHtml(link));
               }
                
                             
                Button buttonCreate  = (Button) findViewById(R.id.create);
				AppCore.getInstance().styleLayout(this, buttonCreate, 0);
				
                Button buttonCancel  = (Button) findViewById(R.id.cancel);
				AppCore.getInstance().styleLayout(this, buttonCancel, 0);
                
                Button buttonTakePicture  = (Button) findViewById(R.id.picture);
				AppCore.getInstance().styleLayout(this, buttonTakePicture, 0);
                   
                // A leading '*' marks the labels of required fields.
                customdidLabel.setText("*"+ getResources().getString(R.string.customdid));

               	passwordLabel.setText("*"+ getResources().getString(R.string.password));
                emailLabel.setText(getResources().getString(R.string.email));
                fullnameLabel.setText(getResources().getString(R.string.full_name));
                phonenumberLabel.setText(getResources().getString(R.string.phone_number));
                addressLabel.setText(getResources().getString(R.string.address));
                pictureLabel.setText(getResources().getString(R.string.picture));
                countryLabel.setText(getResources().getString(R.string.country));
                birthdayLabel.setText(getResources().getString(R.string.birthday));
                genderLabel.setText(getResources().getString(R.string.gender));
                forgotPasswordQuestionLabel.setText(getResources().getString(R.string.forgotpasswordquestion));
                forgotPasswordAnswerLabel.setText(getResources().getString(R.string.forgotpasswordanswer));
			            

                    // Bound here, after the visibility logic, because createAccount and the
                    // pre-fill code below read them.
                    this.usernameField = (EditText) findViewById(R.id.username);
                    this.passwordField = (EditText) findViewById(R.id.password);
                    this.emailField = (EditText) findViewById(R.id.email);
                    this.fullNameField = (EditText) findViewById(R.id.full_name);
                    this.phoneNumberField = (EditText) findViewById(R.id.phone_number);
                    this.addressField = (EditText) findViewById(R.id.address);
                    this.countryField = (EditText) findViewById(R.id.country);
                    this.birthdayField = (EditText) findViewById(R.id.birthday);
                    this.genderField = (EditText) findViewById(R.id.gender);
                    this.forgotPasswordQuestionField = (EditText) findViewById(R.id.forgotpasswordquestion);
                    this.forgotPasswordAnswerField = (EditText) findViewById(R.id.forgotpasswordanswer);

				// With SMS verification the username row asks for a phone number instead.
				if(Engine.smsVerifyUri!=null && Engine.smsVerifyUri.length()>0)
				{
					usernameLabel.setText("*"+ getResources().getString(R.string.newuser_label_number));
					usernameField.setHint (getResources().getString(R.string.newuser_hint_number));
				}
				else
				{
					usernameLabel.setText("*"+ getResources().getString(R.string.username));
				}
				
				// A SIM number longer than one character is pre-filled as the username but stays
				// editable unless forceUniqueNewUsername locks it below.
				String simnumber = getSimNumber();
				if(simnumber.length()>1)
				{
					usernameField.setText(simnumber);

				}
				
				// Brand 29 pre-fills a default username and hides the password label and field
				// while keeping their space in the layout.
				if(Engine.brandId == 29)
				{
				  usernameField.setText(AppCore.getInstance().getDefaultUsername()); 
				  passwordLabel.setVisibility(View.INVISIBLE);
				  passwordField.setVisibility(View.INVISIBLE);
				}
				
				// Mode 1 locks the username only when a SIM number was found; without one the
				// field stays editable.
				if (Engine.forceUniqueNewUsername==1)
				{
					
					if(simnumber.length()>0)
					{
						AppCore.getInstance().log(3, "EVENT,newusereg onCreate (forceuniquenewusername = 1) SIM number found and set: "+simnumber);

						usernameField.setText(simnumber);
	
						usernameField.setEnabled(false);
						usernameField.setKeyListener(null);
						usernameField.setFocusable(false);
						usernameField.setFocusableInTouchMode(false);
				
					}
					
				}
				else if (Engine.forceUniqueNewUsername==2)
				{
					// Mode 2 falls back to the device id when there is no SIM number and locks the
					// field in every case, even if it is still empty.
					TelephonyManager telephonyManager;
					
					if(simnumber.length()<1)
					{
	                    try{
		                    telephonyManager = (TelephonyManager) NewUserReg.this.getSystemService(Context.TELEPHONY_SERVICE);
							if(telephonyManager!=null)
								simnumber = telephonyManager.getDeviceId();
							
							if(simnumber!=null  && simnumber.length()>0)
								usernameField.setText(simnumber);

	                    } catch (Throwable tt) {
	                        // A failure to read the device id, such as a missing permission, is
	                        // logged at level 5 and the field is still locked.
	                        AppCore.getInstance().logException(5, "predefuser getDeviceId", tt);
	                    }
						
					}
					
					AppCore.getInstance().log(3, "EVENT,newusereg onCreate (forceuniquenewusername = 2) SIM number found and set: "+simnumber);

					usernameField.setEnabled(false);
					usernameField.setKeyListener(null);
					usernameField.setFocusable(false);
					usernameField.setFocusableInTouchMode(false);

				}
				
				
				if(Engine.autoGenPassword>0)
				{
					
					// The field is filled with the engine's generatePassword(11, 14) result, and
					// the value itself is not logged.
					String genpassword = PhoneService.getEngine().generatePassword(11, 14);
	            	AppCore.getInstance().log(4, "EVENT, newusereg autogenpassword");
	    			passwordField.setText(genpassword);
					
				    // A setting of 2 or more also stops the user from editing the generated
				    // password.
				    if(Engine.autoGenPassword>1)
				    {
						passwordField.setEnabled(false);
						passwordField.setFocusable(false);
				    }
				    
				    // With SMS verification configured, the generated password is displayed
				    // masked.
				    if(Engine.smsVerifyUri!=null && Engine.smsVerifyUri.length()>3)
				    	passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				
				// A previously saved email is pre-filled; createAccount saves it again on success.
				if(AppCore.getInstance().getSetting("email")!=null && AppCore.getInstance().getSetting("email").length()>0)
					emailField.setText(AppCore.getInstance().getSetting("email"));



					buttonCreate.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AppCore.getInstance().log(5, "EVENT, newusereg onCreate create onclick");

							// Validation and URL building run on the UI thread here, while the
							// network call runs on a RegistrationRequestThread.
							createAccount();
						}
					});


					buttonCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								// For brand 56, Cancel also closes the open settings screen.
								if (Engine.brandId == 56 && Settings.instance != null)
									Settings.instance.finish();

								NewUserReg.this.finish();

								AppCore.getInstance().log(5, "EVENT, newusereg onCreate cancel onclick");
							} catch (Throwable t) {
								AppCore.getInstance().logException(3, "set onclick for view gg61", t);
							}
						}
					});

	                
	                buttonTakePicture.setOnClickListener(new View.OnClickListener() {

	                    	@Override
	                        public void onClick(View v) {
	                    		try
	                    		{
	                    			AlertDialog.Builder builder = new AlertDialog.Builder(NewUserReg.this);
	                    			// The dialog cannot be dismissed by touching outside, and its
	                    			// OK button is handled by UserRegPhotoListener.
	                    			builder.setMessage(getResources().getString(R.string.picture_msg))
	                    			       .setCancelable(false)
	                    			       .setPositiveButton(getResources().getString(R.string.btn_ok),new UserRegPhotoListener(NewUserReg.this));
	                    			
	                    			AlertDialog alert = builder.create();
	                    			alert.setTitle(getResources().getString(R.string.picture));
	                    			alert.setIcon(R.drawable.dropdown);
	                    			alert.show();
	                    		} catch (Throwable t) {AppCore.getInstance().log(2, "newusereg TakePicture", t);}
	                    	}
	                    });

				
        } catch (Throwable t) {AppCore.getInstance().log(2, "newusereg create", t);}
        
        
        
    }
	
	@Override
    public void onDestroy(){
    	try
    	{
  		     super.onDestroy();
  		     
  		     // Once this is null, a late threadHandler message fails inside its try block and is
  		     // only logged.
  		     instance = null;
  		     
			 PhoneService.activityVisible = false;

			 AppCore.getInstance().logEvent("EVENT, newusereg destroyed", 5);
    	} catch (Throwable t) {AppCore.getInstance().log(2, "newusereg onDestroy", t);} 
	}	
	
	@Override
	public void onUserInteraction()
    {
		try
		{
			// Records the time of each touch or key event on this screen.
			PhoneService.lastFlagTime = Engine.nowMillis();
				
	    } catch (Throwable t) {AppCore.getInstance().log(3, "newusereg onUserInteraction", t);} 
    }         		
	
	@Override
    public void onPause(){
    	try
    	{
			 super.onPause();
			 
			 // Together with onResume, onRestart and onStop, this keeps
			 // PhoneService.activityVisible in step with the screen's visibility.
			 PhoneService.activityVisible = false;
			 
  			 AppCore.getInstance().logEvent("EVENT, newusereg paused", 5);

    	} catch (Throwable t) {AppCore.getInstance().log(2, "newusereg onPause", t);} 
	}	
	
	@Override
    public void onRestart(){
    	try
    	{
			 super.onRestart();
			 
			 PhoneService.activityVisible = true;
			 
  			 AppCore.getInstance().logEvent("EVENT, newusereg restarted", 5);

    	} catch (Throwable t) {AppCore.getInstance().log(2, "newusereg onRestart", t);} 
	}	
	
	@Override
    public void onResume(){
    	try
    	{
			 super.onResume();
			 
			 PhoneService.activityVisible = true;
			 
			 PhoneService.lastResumeTime = Engine.nowMillis();

			 PhoneService.lastResumeTime = SystemClock.elapsedRealtime();

  			 AppCore.getInstance().logEvent("EVENT, newusereg resumed", 5);
  			 
  		   	// Brand 53 shows the account-type dialog on every resume, including the first one
  		   	// right after onCreate.
  		   	if(Engine.brandId==53)
  		   	{
  			    	showAccountTypeDialog();
  		   	}
  			 
    	} catch (Throwable t) {AppCore.getInstance().log(2, "newusereg onResume", t);} 
	}	
	
	@Override
    public void onStop(){
    	try
    	{
			 super.onStop();
			 
			 PhoneService.activityVisible = false;
			 
  			 AppCore.getInstance().logEvent("EVENT, newusereg stopped", 5);

    	} catch (Throwable t) {AppCore.getInstance().log(2, "newusereg onStop", t);} 
	}	
	
    @Override
    public void onTrimMemory(int level) 
    {
		super.onTrimMemory(level);
    	
    	// Memory-trim events are passed to the phone service only while it is running, tagged with
    	// this screen's name.
    	if(PhoneService.instance!=null)
    	  PhoneService.instance.handleTrimMemory(level, "newusereg");
    }	
	
}
