/*
 * Shows the app's log file in a text view and lets the user mail a copy of it to the support
 * address. onCreate stores the activity in the static instance field and, after 250 ms, turns off
 * AppCore.logToFile and sets LogWriterThread.viewRequested. Messages posted to logfileHandler then
 * choose the next step by their "calledfrom" value: populateData for "ACTION_ViewLog" or sendLog
 * for "ACTION_SendEmail". Both paths, and the handler's fallback when no activity exists, set
 * AppCore.logToFile back to true. The send button opens SendLogAndDescription, whose positive
 * button is handled by SendLogClickListener.
 */
package com.lanmelio.mizudroid.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calllog.CancelClickListener;
import app.calllog.DialogFocusKeyboardListener;
import app.calllog.DialogInputFocusListener;
import app.calllog.NoopClickListener;
import app.calllog.SendLogClickListener;
import app.calllog.SettingsCache;
import app.calllog.AppCore;
import app.calllog.LogWriterThread;
import app.tunnel.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import sip.phone.app.R;

public class LogViewer extends MyBaseActivity {

	/**
	 * Assigned in onCreate; populateData logs an error and returns while this is still null.
	 */
	public TextView textareaLog = null;
	/**
	 * Set in onCreate and cleared in onDestroy, so the static handler reaches a live activity or,
	 * when this is null, only logs the problem.
	 */
	public static LogViewer instance = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that initializes this class, so
	 * handleMessage runs on that thread.
	 */
	public static Handler logfileHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
                Bundle bundle = msg.getData();
                if (bundle == null) {
                	Log.e("AcmePhone","LogViewer CloseLogfileHandlerView Bundle is NULL");
                	return;
                }
                
                // A missing "calledfrom" makes calledFrom null, and the equals call below then
                // throws; the outer catch only logs it. Any value other than the two checked here
                // is ignored.
                String calledFrom = bundle.getString("calledfrom");
                Log.v("AcmePhone","LogViewer CloseLogfileHandlerView calledFrom: "+calledFrom +"; close log file message: "+bundle.getString("logfileclosed_msg")); 
                
                if (calledFrom.equals("ACTION_ViewLog")){
                	if (instance!=null){
                		instance.populateData();
                	}else{
                		// The view path will not reach populateData, which normally turns file
                		// logging back on, so it is turned back on here.
                		AppCore.logToFile = true;
                		Log.e("AcmePhone","ERROR, LogViewer CloseLogfileHandlerView PopulateData LogViewer.instance is NULL");
                		AppCore.getInstance().log(2,"ERROR, LogViewer CloseLogfileHandlerView PopulateData LogViewer.instance is NULL");  
                	}
                }else if (calledFrom.equals("ACTION_SendEmail")){
                	if (instance != null){
                		// Makes sure sendLog gets an empty description rather than null.
                		if (LogViewer.problemDescription==null) LogViewer.problemDescription = "";
                		LogViewer.instance.sendLog(LogViewer.problemDescription);
                	}else{
                		AppCore.logToFile = true;
                		Log.e("AcmePhone","ERROR, LogViewer CloseLogfileHandlerView SendLogOpenEmailClient LogViewer.instance is NULL");
                		AppCore.getInstance().log(2,"ERROR, LogViewer CloseLogfileHandlerView SendLogOpenEmailClient LogViewer.instance is NULL");             		
                	}
                }
			} catch (Throwable ex) {
            	Log.e("AcmePhone","CloseLogfileHandler",ex); 
            }            
		}
	};

	
	/**
	 * The annotation applies to this field. The ACTION_SendEmail branch of logfileHandler reads
	 * the static description and passes it to sendLog.
	 */
	@SuppressLint("NewApi")
	public static String problemDescription = "";
	/**
	 * Copies the log into a new file in the external cache directory and appends a text block with
	 * the description and system info. It then opens an email chooser with that copy attached.
	 * Every failure is logged rather than thrown, and file logging is turned back on whichever
	 * path is taken.
	 */
	public void sendLog(String message){
		FileChannel src = null;
		FileChannel dst = null;
		File logFile;
		try
		{
			try
			{
				AppCore.getInstance().log(2,"EVENT, logviewer send log manually, user onclick");
	    		if (AppCore.fileExists("mizudroidlog.dat")){

	    			String mailtext = "Problem description: "+message+"\r\n\r\n"+
	                                  AppCore.getSystemInfo("",-2)+"\r\n\r\n";
	    			mailtext+=  "##############################################\r\n\r\n";
	    			
	                logFile = MyApplication.appContext.getFileStreamPath("mizudroidlog.dat");
	                long size = logFile.length();
	                
	                // createTempFile picks a unique name such as androidlog<digits>.dat and
	                // creates the file, so each send writes a separate copy.
	                File bkFile = File.createTempFile("androidlog", ".dat", MyApplication.appContext.getExternalCacheDir());
		             if(!bkFile.getParentFile().exists())
		            	bkFile.getParentFile().mkdirs();
	                if(!bkFile.exists())
	                	bkFile.createNewFile();
	                
	     		    src = (new FileInputStream(logFile)).getChannel();
	     		    dst = (new FileOutputStream(bkFile)).getChannel();
	     		    // Copies src.size() bytes into the start of the copy. For example, a
	     		    // 1,000-byte log fills bytes 0 to 999, and the text written below starts at
	     		    // offset 1000.
	     		    dst.transferFrom(src, 0, src.size());
	     		    
	     		   // A failure to add the extra info is only logged, so the mail is still offered. It
	     		   // goes after the copied log (transferFrom leaves the position at 0).
	     		   try
	     		   {
	     		    // getBytes uses the platform's default charset.
	     		    dst.write(ByteBuffer.wrap(mailtext.getBytes()), src.size());
	     		   }catch (Throwable ex) {
	   	        	AppCore.getInstance().logException(2,"logviewer SendLogOpenEmailClient AddLogAditionalInfo FAILED", ex);
	   	        }   
	     		   
		     		// Closes and nulls both channels before the mail client is started, so the
		     		// attachment is complete on disk and the second close block further down skips
		     		// them.
		     		try {
		     			if ( src != null ) src.close();
		     			src = null;
		     		}catch (Throwable ex){
		     		}
		     		try {
		     			if ( dst != null ) dst.close();
		     			dst = null;
		     		}catch (Throwable ex){
		     		}
						     		
	    			String text = "Attached you can find the android logs."+
	                "\n\nProblem description: "+message;

	    			// allow passing a file:// uri to the mail client
	        		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(); 
	        		// A policy built with no options replaces the VM policy of the whole process,
	        		// so it applies to everything that runs after this call and not only to this
	        		// intent.
	        		StrictMode.setVmPolicy(builder.build());
	        		
					Intent i = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type restricts the chooser to apps that accept email-type
					// sends.
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { Engine.supportEmail});
					i.putExtra(Intent.EXTRA_SUBJECT, Engine.supportEmailSubject);
					i.putExtra(Intent.EXTRA_TEXT, text);
					i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bkFile));

					try {
						i = Intent.createChooser(i, "Send email to support");
						startActivity(i);
					} catch (ActivityNotFoundException ex) {
						Toast toast = Toast.makeText(instance, "There are no email clients installed.", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
						AppCore.getInstance().log(2,"ERROR, logviewer send log manually, There are no email clients installed.");
					}
	    		}else{		
	    	        try {
	    	        	AppCore.getInstance().log(2,"ERROR, logviewer send log manually: Cannot find log file");
	    	        	Toast toast = Toast.makeText(instance, "Cannot find log file", Toast.LENGTH_LONG);
	    	        	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    	        	toast.show();
	    	        }catch (Throwable ex) {
	    	        	AppCore.getInstance().logException(2,"logviewer send log button", ex);
	    	        } 
	    		}
			}catch (Throwable ex) {
	        	AppCore.getInstance().logException(2,"logviewer send log button", ex);
	        }

     		// Reached with a channel still open only when an exception came before the first close
     		// block; after a normal run both are already null.
     		try {
     			if ( src != null ) src.close();
     		}catch (Throwable ex){
     		}
     		try {
	     		if ( dst != null ) dst.close();     		
     		}catch (Throwable ex){
     		}
     		
     		// Turns file logging back on even when the send failed.
     		AppCore.logToFile = true;	
			
			// When Engine.startAction is 59, onCreate did not load the log for display, so the
			// activity closes once the send has run.
			if (Engine.startAction==59) {
				if (!LogViewer.this.isFinishing()) {
					LogViewer.this.finish();
				}
			}			
		}catch (Throwable ex) {
        	AppCore.getInstance().logException(2,"logviewer SendLogOpenEmailClient", ex);
        	AppCore.logToFile = true;
        } 
	}
		
	/**
	 * Fills the text view with the log file: it trims long logs, puts any crash log in front, adds
	 * a brand and version header, and optionally swaps brand names. Every exception is logged and
	 * leaves the current text as it is.
	 */
	public void populateData() {
		try {
			if (textareaLog == null) {
				AppCore.getInstance().log(2,"ERROR, logviewer PopulateData mTextareaLog is NULL");
				return;
			}
	        
			// Reading the log ends the pause that began in onCreate's delayed task, so file
			// logging is turned back on right after the read.
			logText = AppCore.getInstance().readLogFile("mizudroidlog.dat");
			AppCore.logToFile = true;

			if (logText==null) logText = "ERROR, log file content is NULL"; 
			// A log made only of whitespace is treated as empty.
			if (logText.trim().length()==0) logText = "ERROR, log file content length is 0";

			if(logText.length()>250000){ //display the first 200 and the last 250K characters only
				// Example: a 300,000-character log keeps characters 0 to 199, the marker, and
				// characters 50,000 to 299,999. The 49,800 characters in between are dropped.
				logText = logText.substring(0,200) + "\r\n Log was trimmed for display" + logText.substring(logText.length()-250000);
			}

			//prepend the crash log if it exists
			String wpcrashlog = "";
			// The crash log is added after trimming, so it is always shown in full.
			if (AppCore.fileExists(Engine.crashLogFile))
			{
				wpcrashlog = AppCore.readFile(Engine.crashLogFile);
			}
	    			
			if(wpcrashlog!=null && wpcrashlog.length()>0){
				logText = "\r\n"+"\r\n"+"wpcrashlog:\r\n" + wpcrashlog + "\r\n\r\n" + logText;		
			}
			
			// The header is added last so it becomes the first line of the view.
			logText = "Brandname: "+SettingsCache.appName+ " "+ AppCore.getInstance().getVersionName()+" ("+ Integer.toString(AppCore.getInstance().getVersionCode()) +")"+"\r\n" +"\r\n"+ logText;
			
			if (Engine.hideBrandName && logText!=null && logText.length()>0)
			{
				//All brandnames in the log file are replaced to generic name
				logText = logText.replace("acmevoice","altnova");
				// Order matters: "acmevoice" is replaced before the bare "acme" so that it becomes
				// "altnova" rather than "altnovavoice". The replacements are case-sensitive, so a
				// capitalised "Acme" that is not part of "AcmePhone" is left as it is.
				logText = logText.replace("acmephone","altnovaphone");
				logText = logText.replace("AcmePhone","NovaPhone");
				logText = logText.replace("acme","altnova");
			}	
	        
	        // The text is set once, after every change has been made.
	        textareaLog.setText(logText);

		} catch (Throwable ex) {
        	AppCore.getInstance().logException(2,"logviewer PopulateData", ex);
        }            
	}
	
    /**
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		try {
	        super.onConfigurationChanged(newConfig);
		}catch (Throwable ex) {
        	AppCore.getInstance().logException(2,"logviewer onConfigurationChanged", ex);
        } 
    }
    
    /**
     * Holds the text last built by populateData; onDestroy clears it.
     */
    public String logText = "";
	
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);

			// Set first so that handler messages arriving after creation find this activity.
			instance = this;
			AppCore.getInstance().registerActivity(this);
			AppCore.getInstance().initContext(this,"");		
			setContentView(R.layout.logviewer);		
			AppCore.applyTheme(this);
			AppCore.getInstance().registerActivity(this);
				
			AppCore.getInstance().logEvent("EVENT, logviewer created",5);
			
			textareaLog =  (TextView) findViewById(R.id.textarealog);
			textareaLog.setText("");	
			LinearLayout ll = (LinearLayout) findViewById(R.id.layout_sendlog);
			// The send-log row is made visible only when Engine.sendLogMode is positive; otherwise
			// it keeps the visibility set in the layout.
			if ( Engine.sendLogMode>0 ) ll.setVisibility(View.VISIBLE);
			Button sendlogbut =  (Button) findViewById(R.id.sendlog);
			
			sendlogbut.setOnClickListener(new View.OnClickListener() {   
				public void onClick(View v) {
					
					LogViewer.this.SendLogAndDescription();			
				}
			});	
			
			// A placeholder that stays until populateData replaces it.
			textareaLog.setText(getResources().getString(R.string.opening));
            
			// When startAction is 59, the log is never requested, so the view keeps the
			// placeholder while the send button stays wired.
			if (Engine.startAction==59) return;
			
			// ask the log writer to hand over the log file for display
            Handler handler = new Handler();
            // After 250 ms, file logging is paused and the log writer's view flag is set.
            // populateData, or the handler's fallback when there is no instance, turns logging
            // back on.
            handler.postDelayed(new Runnable() {
				public void run() {
					try {		
			            AppCore.logToFile = false;
			            LogWriterThread.viewRequested = true;						
					} catch (Throwable ex) {
			        	AppCore.getInstance().logException(2,"logviewer handlerOpenLog oncreate", ex);
			        }            
				}
			}, 250);			
			
		} catch (Throwable ex) {
        	AppCore.getInstance().logException(2,"create logviewer", ex);
        }        
    }	

	@Override
	public void onDestroy() {
		try {
	        super.onDestroy();
	        // Clearing the static reference makes later handler messages take their logging
	        // fallback instead of calling into this finished activity.
	        instance = null;
	        logText = "";
		}catch (Throwable ex) {
        	AppCore.getInstance().logException(2,"logviewer onDestroy", ex);
        }
	}
	
	@Override
	public void onRestart() {
		try {
	       super.onRestart();
		}catch (Throwable ex) {
        	AppCore.getInstance().logException(2,"logviewer onRestart", ex);
        } 
	}	

	@Override
	public void onResume() {
		try {
	        super.onResume();
		}catch (Throwable ex) {
        	AppCore.getInstance().logException(2,"logviewer onResume", ex);
        }

	}

	@Override
	public void onPause() {
		try {
	       super.onPause();			
		}catch (Throwable ex) {
        	AppCore.getInstance().logException(2,"logviewer onPause", ex);
        }
	}

	@Override
	public void onStop() {
		try {
	        super.onStop();
		}catch (Throwable ex) {
        	AppCore.getInstance().logException(2,"logviewer onStop", ex);
        }
	}
	
	@Override
	public void onTrimMemory(int level) {
	       super.onTrimMemory(level);
	       // Passes the trim level on only while the phone service exists; unlike the other
	       // callbacks, this one is not wrapped in a try block.
	       if(PhoneService.instance!=null)
	    	   PhoneService.instance.handleTrimMemory(level,"logviewer");	       
	}   	
	
	@Override	
	public void onUserInteraction() {
		try {
			// Records the time of each touch or key press on this screen in
			// PhoneService.lastFlagTime.
			PhoneService.lastFlagTime = Engine.nowMillis();
		}catch (Throwable ex) {
        	AppCore.getInstance().logException(3,"logviewer onUserInteraction", ex);
        } 
	}	  

	/**
	 * Builds the send-log dialog in code. It shows an email address field only when the "email"
	 * setting is null or empty, and always shows a field for the problem description.
	 */
	public void SendLogAndDescription(){
		try{
		final String service = AppCore.getInstance().getSetting("email",false);
		String title = getResources().getString(R.string.menu_send_log);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(LogViewer.this);
		TextView warn_line1 = new TextView(LogViewer.this);
		TextView warn_line2 = new TextView(LogViewer.this);
		final EditText editText_userid = new EditText(LogViewer.this);
		final EditText editText_onlinelog = new EditText(LogViewer.this);
		LinearLayout ll = new LinearLayout(LogViewer.this); 
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		ll.setLayoutParams(layoutParams);  
		ll.setOrientation(LinearLayout.VERTICAL); 
		warn_line1.setLayoutParams(layoutParams);
		warn_line2.setLayoutParams(layoutParams);
		editText_userid.setLayoutParams(layoutParams);
		editText_onlinelog.setLayoutParams(layoutParams);
		editText_userid.setSingleLine();
		ll.setPadding(10,0,10,0);
		warn_line2.setPadding(0,10,0,0);
		warn_line1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		warn_line2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		boolean userid = false;
		// ask for an e-mail address only when none is configured
		if (service==null || service.length()<=0 ){
			ll.addView(warn_line1);
			ll.addView(editText_userid);
			userid = true;
		}
		ll.addView(warn_line2);
		ll.addView(editText_onlinelog);
		builder.setView(ll);
		warn_line1.setText(getResources().getString(R.string.sett_comment_email));
		warn_line2.setText(getResources().getString(R.string.msg_send_log));
		builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new CancelClickListener(LogViewer.this));    				
		// A placeholder listener is used here because getButton returns a button only after show.
		// It is replaced below, and a listener set directly on the button keeps the dialog from
		// closing on its own when that button is clicked.
		builder.setPositiveButton(getResources().getString(R.string.btn_continue),new NoopClickListener(LogViewer.this));		
		final AlertDialog alert = builder.create();
	    alert.setTitle(title);
	    alert.setIcon(R.drawable.dropdown);
	    alert.show(); 
		
		Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
	    button.setOnClickListener(new SendLogClickListener(this,editText_userid,editText_onlinelog,alert));
		
	    // The focus listener goes on the first input field shown: the address field when it is
	    // present, otherwise the description field.
	    if (userid)
	    	editText_userid.setOnFocusChangeListener(new DialogInputFocusListener(this, alert)); 
	    else
	    	editText_onlinelog.setOnFocusChangeListener(new DialogFocusKeyboardListener(this,alert));

		} catch (Throwable ex) {
        	AppCore.getInstance().logException(2,"CommonGUI SendLogAndDescription", ex);
        }
	}

}
