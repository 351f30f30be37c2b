package com.lanmelio.mizudroid.app;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.calllog.AppCore;
import app.tunnel.Engine;
import app.tunnel.WebPhoneApi;
import app.tunnel.CrashReporter;
import java.util.List;
import sip.phone.app.R;

/**
 * Call screen activity. Most call state is held in static fields so that the static CallAsyncTask
 * and other classes can read and reset it without holding an activity reference.
 */
public class Call extends MyBaseActivity implements SensorEventListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaPlayer.OnErrorListener, View.OnClickListener, View.OnLongClickListener {
	/**
	 * Read by CallAsyncTask.onPostExecute, which returns early when it is null, so the contact
	 * lookup never touches a missing screen.
	 */
	public static Call instance = null;
	public static String remoteNumber = "";
	public static String remoteName = "";
	public String destinations = "";
	public static String callDirection = "";
	public static String callId = "";
	public static int callCount = 0;
	public static int activeCallId = -1;
	public static String callStatusText = "";

	public static boolean recordingActive = false;
	public static boolean videoReady = false;

	public String dtmfDigits = "";

	public RelativeLayout rootLayout;

	public TextView statusText;

	public boolean activeCall = false;

	public static CallAsyncTask contactDetailsTask;

	public TableLayout callTable = null;
	public TableLayout buttonTable = null;
	public Button acceptButton = null;
	public ImageButton answerButton = null;
	public ImageButton hangupButton3 = null;
	public ImageButton key3Button = null;
	public ImageButton bluetoothButton = null;
	public ImageButton key7Button = null;
	public ImageButton chatButton2 = null;
	public ImageButton keyStarButton = null;
	public TableRow activeRow = null;
	public TableRow activeRow2 = null;
	public TableRow callFunctionsLayout = null;
	public TableRow endRow = null;
	public LinearLayout mainLayout = null;
	public TextView accountText = null;

	public int callCount2 = 0;

	public boolean ringStopPending = false;

	public LinearLayout muteLayout = null;
	public LinearLayout muteLayout2 = null;
	public TextView calleeNameView;
	public ImageButton chatButton = null;
	public ImageView avatarView = null;
	public ImageView avatarImage = null;

	public TextView dtmfDisplay = null;
	public EditText dtmfInput = null;

	public String pendingNumber = "";

	public LocalSocket localSocket;
	public LocalServerSocket localServerSocket;

	public boolean transferPending;

	/**
	 * The phase value is written into the exception log so a failure can be traced to the step
	 * that threw.
	 */
	public void onPause() {
		int phase = 0;
		try
		{
			super.onPause();
			PhoneService.callActivityVisible = false;

			AppCore.getInstance().logEvent("EVENT, call paused",5);

			phase = 1;
			// Video is torn down on pause only while startVideo has set recordingActive and
			// stopVideo has not cleared it.
			if (recordingActive)
			{
				pauseVideo();
			}

			phase = 4;
			PhoneService.recentsPending = true;
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "call onPause (" + phase + ")", ex);
		}
	}


	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 139:
	        	try{
		        	// For request 139, a granted result starts voice recording straight away. A
		        	// denial only shows the voicerec_err toast.
		        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        		AppCore.getInstance().logMessage(2, "EVENT, call User allowed permission for external storage");
		        		startRecording();
		        	} else{
		        		AppCore.getInstance().logMessage(2, "ERROR, call User denied permission for external storage");
		        		showToast(getResources().getString(R.string.voicerec_err));
		        	}
	        	}
	    		catch (Throwable ex)
	    		{
	    			AppCore.getInstance().logException(2, "call onRequestPermissionsResult external storage", ex);
	    		}
	        break;
	        
	        case 5437:
	        	try{
	    			// For request 5437, a granted result places a video call to pendingNumber.
	    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						AppCore.getInstance().startVideoCall(this, pendingNumber);
	    			}else{
	    				pendingNumber = "";
	    				AppCore.getInstance().logMessage(2,"WARNING, call VideoCallWebrtc User denied permission for video call");
	    				return; 
	    			}
	        	}
	    		catch (Throwable ex)
	    		{
	    			AppCore.getInstance().logException(2, "call onRequestPermissionsResult for video call", ex);
	    		}
	    		finally
	    		{
	    			// The finally block also runs on the denied path's return, so pendingNumber is
	    			// always empty after a 5437 result.
	    			pendingNumber = "";
	    		}
	    	break;
	    }
	}

	
	
	public void onRestart() {
		try {
			super.onRestart();
			PhoneService.callActivityVisible = true;

			AppCore.getInstance().logEvent("EVENT, call restarted",5);

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call onRestart",ex);
		}
	}

	
	@Override
	public void onStop() {
		try{
			super.onStop();
			PhoneService.callActivityVisible = false;
			AppCore.getInstance().logEvent("EVENT, call stopped",5);
			// Leaving the screen resets the static call counter.
			callCount = 0;
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call onStop",ex);
		}
	}
	
	
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if(PhoneService.instance!=null)PhoneService.instance.trimMemory(level, "call");
	}
	
	
	public void onUserInteraction(){
		try{
			// The timestamp is refreshed on every interaction. The log line below is written only
			// the first time, because ringStopPending is never cleared here.
			PhoneService.lastFlagTime = Engine.now();

			if(!ringStopPending){
				ringStopPending = true;
				AppCore.getInstance().logMessage(5, "EVENT, call onUserInteraction");
			}
		} catch (Throwable ex) {
			AppCore.getInstance().logException(3, "call onUserInteraction",ex);
		}
	}
	

	public void RejectCall()
	{
		try
		{
			if (activeRow!=null) activeRow.setVisibility(View.VISIBLE);
			if (activeRow2!=null) activeRow2.setVisibility(View.GONE);
			if (callFunctionsLayout!=null) callFunctionsLayout.setVisibility(View.INVISIBLE);
			if (endRow!=null) endRow.setVisibility(View.GONE);
			// The call is flagged as answered before the stack is asked to reject it.
			PhoneService.callAnswered = true;
			if (PhoneService.instance != null && PhoneService.instance.sipStack!=null)
			{		
				// With no non-negative activeCallId, -2 is passed to rejectCall instead.
				if(activeCallId<0)PhoneService.instance.sipStack.rejectCall(-2);	
				else PhoneService.instance.sipStack.rejectCall(activeCallId);
			}

			callCount = 1;
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(3, "call RejectCall", ex);
		}
	}

	
	public void ResetCallPage()
	{
		try
		{
			// The log line is written only when a number was set, so repeated resets of an empty
			// page stay quiet.
			if(remoteNumber.length()>0)AppCore.getInstance().logEvent("EVENT, call resetcallpage",5);
			remoteNumber = "";
			callDirection = "";
			callId = "";
			dtmfDigits = "";
			remoteName = "";
			destinations = "";
			callStatusText = "";
			dtmfInput.setText("");

			if (contactDetailsTask!=null)
			{
				// The lookup task is cancelled only when the activity is finishing. cancel(false)
				// does not interrupt it, but its isCancelled checks end doInBackground early.
				if(isFinishing())contactDetailsTask.cancel(false);
			}
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "call ResetCallPage", ex);
		}
		
		// This runs outside the try, so the flag is cleared even if an earlier step throws.
		recordingActive = false;
	}


	public void toggleNumpad()
	{
		try {						
			AppCore.getInstance().logEvent("EVENT, " + getResources().getString(R.string.send_dtmf),1);
			
			// The numpad view is looked up on first use and then reused.
			if (callTable == null) callTable = (TableLayout) findViewById(R.id.numpad_call);
	    		
			if (callTable.getVisibility() == View.GONE)
			{
				mainLayout.setVisibility(View.GONE); //hide buttons
				buttonTable.setVisibility(View.GONE);
		        
				//show keypad
				callTable.setVisibility(View.VISIBLE);

				dtmfDisplay.setText("");
	        		
			} else //hide keypad, show buttons
			{
				if (PhoneService.instance!=null && PhoneService.instance.isSpeaking()) AppCore.getInstance().logMessage(1, "STATUS," + Integer.toString(PhoneService.channelImportance)+",Speaking");

				String ccurl = getCCWebviewUrl();

				// When the keypad is hidden, the button set that comes back depends on the webview
				// URL. A non-empty URL restores buttonTable, otherwise mainLayout.
				if(ccurl.length()>0)buttonTable.setVisibility(View.VISIBLE);
				else mainLayout.setVisibility(View.VISIBLE);
			    
				//hide keypad 
				callTable.setVisibility(View.GONE);
			}
			
			// Counted on both show and hide.
			countCallFunctionClick(5);
			
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call ShowHideNumpad",ex);
		}
	}


    public void toggleSpeaker()
    {
        try {
        	if(PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
        	{
	        	// dozeEnabled holds the opposite of the speaker state. It is passed before it is
	        	// flipped. For example, true turns the speaker on, becomes false, and logs
	        	// speaker_on.
	        	PhoneService.instance.sipStack.setSpeakerMode(PhoneService.instance.dozeEnabled);
        		PhoneService.instance.dozeEnabled = !PhoneService.instance.dozeEnabled;
        		if(PhoneService.instance.dozeEnabled)
	        	{
	        		AppCore.getInstance().logEvent("EVENT, "+getResources().getString(R.string.speaker_off),1);
					muteLayout2.setBackgroundColor(getResources().getColor(R.color.transparent));
	        	}
	        	else
	        	{
	        		AppCore.getInstance().logEvent("EVENT, "+getResources().getString(R.string.speaker_on),1);
					muteLayout2.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
	        	}
          	
        		countCallFunctionClick(4);
        	}
			
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call Speaker",ex);
		}
    }

 
	  

	 /**
	  * Fills the name, contact id and photo for remoteNumber off the UI thread, then updates the
	  * static Call.instance views.
	  */
	 public static class CallAsyncTask extends AsyncTask<Context, Void, Object> {
		public Bitmap contactBitmap = null;
		
	     @Override
	     public Object doInBackground(Context... params) {
	    	 try{
	    		Thread.currentThread().setName("AsyncTask GetContactDetailsTask");
	    		CrashReporter.installHandler();
	    		
	    		Log.v("ASYNCTASK", "GetContactDetailsTask doInBackground");
	    		 
	    		// Each lookup is followed by a cancellation check. A cancelled task returns null,
	    		// and AsyncTask then skips onPostExecute.
	    		if (isCancelled())return null;
	    		
				// Only empty fields are filled, so a name or id supplied by the caller is kept.
				if (remoteName==null || remoteName.length()<=0)remoteName = getContactNameFromNumber(remoteNumber, true);

		    	if (isCancelled()) return null;
		    	
				if (callId==null || callId.length()<=0) {
					callId = getContactIdFromNumber(remoteNumber);
				}
				
		    	if (isCancelled()) return null;
		    	
				//get contact image
				
				if (callId!=null && callId.length()>0)
				{
					contactBitmap = AppCore.getInstance().loadContactImage(AppCore.parseId(callId, 0));
				}
				
				if (isCancelled()) return null;
				
			 } catch (Throwable ex) {
				 AppCore.getInstance().logException(2, "contactdetails GetContactsThread",ex);
			 }

			 // "ok" is returned even after an exception, so onPostExecute still runs and shows the
			 // number with default images.
			 return "ok";
	    }

	    @Override
	    public void onPostExecute(Object result) {
	    	String infoText = "";
	    	
			 try
			 {
				Log.v("ASYNCTASK", "GetContactDetailsTask onPostExecute: "+remoteNumber);
				
				String accountstr = (String) result;
				if (accountstr==null || instance==null)return;
				
				// The account suffix is added only when more than one account exists. Otherwise it
				// is empty.
				if (AppCore.accountCount()>1)
				{
					accountstr = AppCore.getInstance().getAccountList().get(6);
					if (accountstr==null)accountstr = "";
					if(accountstr.length()>0)
					{
						if (instance!=null)accountstr = "\n["+instance.getResources().getString(R.string.callpage_account)+": "+accountstr+"]";
						else accountstr = "\n["+accountstr+"]";
					}
				}else accountstr = "";

				// With no active calls and no number there is nothing to show.
				if (instance!= null && instance.getNrOfActiveCalls()<1) {
					if (remoteNumber == null || remoteNumber.length() < 1)
						return;
				}
				
				if (remoteName==null)remoteName = remoteNumber;

				// A name that differs from the number shows both, for example "Office (1234)".
				// Otherwise the number is shown alone.
				if (!remoteNumber.equals(remoteName))instance.calleeNameView.setText(remoteName + " ("+remoteNumber+")" + accountstr);
				else instance.calleeNameView.setText(remoteNumber + accountstr);
				
			  	ImageView contactImage = (ImageView) instance.findViewById(R.id.contact_image);
			  	
			  	if (callId!=null && callId.length()>0 && contactBitmap!=null)
				{
			  		contactImage.setImageBitmap(contactBitmap);
			  		AppCore.getInstance().logEvent("EVENT, call contact image id retrieved",4);
				}
				else
				{
			  		if (AppCore.getInstance().isDarkTheme(instance))
			  		{
			  			contactImage.setImageResource(R.drawable.default_contact_img_black);
			  		}
			  		else
			  		{
			  			contactImage.setImageResource(R.drawable.default_contact_img_white);
			  		}
			  		AppCore.getInstance().logEvent("EVENT, call contact image id not found",4);
			  	}
				
				if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
				{
					String s = "";
					// The direction string must match "incomming" exactly as spelled here, or the
					// display lines are never read.
					if(callDirection.equals("incomming"))
					{
						// display lines of the incoming call as reported by the SIP stack
						WebPhoneApi sipStack = PhoneService.instance.sipStack;
						try
						{
							if (sipStack.callManager!=null) s = sipStack.callManager.getIncomingDisplay(activeCallId);
							else s = "";
						}
						catch (Throwable ex)
						{
							sipStack.log(2, "SIPStack GetIncomingDisplay");
							s = "";
						}
					}
				
					if (s!=null && s.length()>1)
					{
						String[] parts = s.split("\r\n");
						if (parts!=null && parts.length>0)
						{
							// The loop keeps overwriting infoText, so the last line that is
							// neither the number nor a sip: URI wins.
							for(int i = 0; i<parts.length; i++)
							{
								if (parts[i]!=null && !parts[i].equalsIgnoreCase(remoteNumber) && parts[i].toLowerCase().indexOf("sip:")<0)
								{
									infoText = parts[i];
								}
							}
						}
					}
	
					TextView textView1 = (TextView) instance.findViewById(R.id.otherparty_number);				
					TextView textView2 = (TextView) instance.findViewById(R.id.otherparty_name);
					TextView textView3 = (TextView) instance.findViewById(R.id.otherparty_name_fromcontacts);
				
					textView1.setText(remoteNumber);
				
					// The number is stripped from the info text before it is shown. If nothing is
					// left, textView2 keeps its previous state.
					if (infoText!=null && infoText.length()>1 && !remoteNumber.equalsIgnoreCase(infoText) && remoteNumber.indexOf(infoText)<0)
					{
						infoText = infoText.replace(remoteNumber, "").trim();
						if (infoText!=null && infoText.length()>0)
						{
							textView2.setVisibility(View.VISIBLE);
							textView2.setText(infoText);
						}
					}else if (!remoteNumber.equalsIgnoreCase(remoteName) && remoteNumber.indexOf(remoteName)<0) {
						remoteName = remoteName.replace(remoteNumber, "").trim();
						if(remoteName!=null && remoteName.length()>0)
						{
							textView2.setVisibility(View.VISIBLE);
						    textView2.setText(remoteName);
						}
					}
					else
					{
						textView2.setText("");
						textView2.setVisibility(View.GONE);
					}
				
					// The contact name is shown in brackets only when both it and the info text
					// exist and neither contains the other.
					if (infoText!=null && infoText.length()>1 && remoteName!=null && remoteName.length()>0 && !remoteNumber.equalsIgnoreCase(remoteName) && !remoteName.equalsIgnoreCase(infoText) && remoteName.indexOf(infoText)<0 && infoText.indexOf(remoteName)<0)
					{
						textView3.setVisibility(View.VISIBLE);
						textView3.setText("("+remoteName+")");
					}
					else
					{
						textView3.setText("");
						textView3.setVisibility(View.GONE);
					}
				}
	
				// Cleared after display so the next run looks the name and id up again.
				remoteName = "";
				callId = "";
			    
				
				if (PhoneService.instance!=null && PhoneService.instance.callerId!=null && PhoneService.instance.callerId.length()>0)
				{
					String[] parts = PhoneService.instance.callerId.split(",");
					if (parts!=null || parts.length>3)
					{
						if (parts[5]!=null && parts[5].equals("2") && AppCore.accountCount()>1)
						{
							String account = parts[4];
							if (account!=null && account.length()>0)
							{
								AppCore core = AppCore.getInstance();
								String activeAcc;
								try
								{
									List<String> accounts = core.getAccountList();
									if (accounts!=null && accounts.size()>=1) activeAcc = accounts.get(0);
									else activeAcc = core.getSetting("sipusername", false);
								}
								catch (Throwable ex)
								{
									AppCore.getInstance().logException(2, "CommonGUI GetActiveAccUsername", ex);
									activeAcc = core.getSetting("sipusername", false);
								}
								// The account line is shown only when the call's account differs
								// from the active one. The active account is the first list entry,
								// or the sipusername setting as a fallback.
								if (!account.equals(activeAcc))
								{
									if (instance!=null && instance.accountText!=null && AppCore.contactList!=null && AppCore.contactList.size()>1)
									{
										for(int l=0;l<AppCore.contactList.size();l++){
											
											if(AppCore.contactList.get(l)==null)continue;
											
											if (AppCore.contactList.get(l).get(0).equals(account))
											{
												String ext = AppCore.contactList.get(l).get(6);
												// When column 6 is empty, the label falls back to
												// column 0 "@" column 5.
												if (ext==null || ext.length()<1)ext = (String)AppCore.contactList.get(l).get(0) + "@" + (String)AppCore.contactList.get(l).get(5);
												instance.accountText.setVisibility(View.VISIBLE);
												instance.accountText.setText(ext);
												break;
										    }
										 }
									}
								}
							}
						}
					}
				}
				
	
			 } catch (Throwable ex) {
				 AppCore.getInstance().logException(2, "contactdetails onPostExecute",ex);
			 }
	     }
	  }




	public void startRecording()
	{
		try
		{
			if(PhoneService.instance==null){
				AppCore.getInstance().logMessage(2, "ERROR, call StartRecording PhoneService instance is NULL");
				return;
			}
			if (PhoneService.instance.sipStack == null) {
				AppCore.getInstance().logMessage(2, "ERROR, call StartRecording sipstack instance is NULL");
				return;
			}

			// Start and stop both return without touching activeCall when the service or stack is
			// missing.
			activeCall  = true;
			PhoneService.instance.sipStack.sendMessage(1, 0, "");
			// Set after the stack message, so the service sees the change only once the request
			// has been sent.
			PhoneService.recordingStateChanged = true;
			showToast(getResources().getString(R.string.voicerec_enabled)+"...");
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call StartRecording",ex);
		}
    }
	
	public void stopRecording()
    {
    	try{
			if(PhoneService.instance==null){
				AppCore.getInstance().logMessage(2, "ERROR, call StopRecording PhoneService instance is NULL");
				return;
			}
			if (PhoneService.instance.sipStack == null) {
				AppCore.getInstance().logMessage(2, "ERROR, call StopRecording sipstack instance is NULL");
				return;
			}

			activeCall  = false;
    		PhoneService.instance.sipStack.sendMessage(0, 0, "");
			PhoneService.recordingStateChanged = true;
    		showToast(getResources().getString(R.string.voicerec_stop)+"...");
    	} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call StopRecording",ex);
		}
    }


	//VIDEO

	@Override
	public void surfaceChanged(SurfaceHolder holder, int f,int w, int h) {
		try{
			if (transferPending)
			{
			}
  		}
		catch (Throwable ex) {
			AppCore.getInstance().logException(2, "videocamera surfaceChanged", ex);
		}
	}

	@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

	
	public void pauseVideo()
    {
    	try{		
	    	AppCore.getInstance().logEvent("EVENT, videocamera onPause",5);
	    	
	    	// Sockets are closed only once video is ready. Close errors are caught here, so the
	    	// layout reset and the speaker reset below still run.
	    	if(videoReady)
			{
		    	try {
		    		if(localServerSocket!=null)localServerSocket.close();
		    		if(localSocket!=null)localSocket.close();
				} catch (Throwable ex) {
					AppCore.getInstance().logException(2, "ERROR, videocamera onPause",ex);
				}
	    	}
			
			rootLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			
			// Leaving video always forces speaker mode off.
			if(PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setSpeakerMode(false);
    	 } catch (Throwable ex) {
			AppCore.getInstance().logException(2, "videocamera onPause",ex);
		}
    }
  
    
    public void startVideo()
    {
    	try{
			AppCore.getInstance().logMessage(5, "EVENT, video VideoStartPlayback");
    		recordingActive = true;
    	} catch (Throwable ex) {
			 AppCore.getInstance().logException(2, "videocamera VideoStartRec",ex);
		}
    }
    
    
    public void stopVideo()
    {
    	try{
			AppCore.getInstance().logMessage(5, "EVENT, video VideoStop");
    		// The flag is cleared before pauseVideo, so a later onPause does not pause again.
    		recordingActive = false;
    		pauseVideo();
    	} catch (Throwable ex) {
 			 AppCore.getInstance().logException(2, "videocamera VideoStop",ex);
 		}
     }

}
