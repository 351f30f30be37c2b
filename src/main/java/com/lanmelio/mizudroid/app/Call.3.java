package com.lanmelio.mizudroid.app;

import sip.phone.app.R;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.Engine;
import app.tunnel.PhoneApi;

/**
 * Screen for a single call: keyguard and screen-on handling at creation, the options menu built
 * from call state, and proximity-driven screen dimming. Handlers catch all Throwables and log them
 * rather than let the activity crash.
 */
public class Call extends MyBaseActivity implements SensorEventListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaPlayer.OnErrorListener, View.OnClickListener, View.OnLongClickListener

{
	public String destinations="";
	public boolean activeCall=false;
	public static String callDirection="";
	public static String remoteNumber="";
	public static String remoteName="";

	/**
	 * Set near the end of onCreate, after the views are looked up, even if that lookup failed.
	 */
	static public Call instance;

	public TextView statusText;
	public TextView calleeNameView;
	public TextView timeText;


	/**
	 * Static, so it is shared by every Call instance. Menu item 7 clears it before adding video.
	 */
	public static boolean recordingActive;

	public TableLayout callTable=null; 
	public TableLayout buttonTable=null; 

	public Button hangupButton=null;
	public Button acceptButton=null;
	public Button rejectButton=null;
	public ImageButton muteButton=null;
	public ImageButton speakerButton=null;
	public ImageButton holdButton=null;
	public ImageButton numpadButton=null;
	public ImageButton transferButton=null;

	public long lastBackPressTime=0L;
	public int defHeaderBgColor=0;
	public boolean ringStopPending=false;
	public LinearLayout callControlsLayout=null;

	/**
	 * Used as the proximity threshold: a reading below this counts as near.
	 */
	public float minVolume = 1.0f;
	/**
	 * Holds a saved window brightness; 100 means nothing is saved. The far branch restores only
	 * when the value is below 99.
	 */
	public float maxVolume = 100.0f;
	public boolean proximityActive = false;
	/**
	 * Counts far readings. Once above 30 it jumps to 40, which is past the 35 cutoff, so sensor
	 * handling then stops for this activity.
	 */
	public int proximityCount = 0;
	public FrameLayout backgroundFrame = null;


	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		try
		{
			AppCore.getInstance().log("ERROR, videocamera onError " + Engine.errorName(what)+" "+Integer.toString(extra),5);
			return;
		}
		catch (Throwable tr)
		{
			AppCore.getInstance().log(2, "videocamera MediaRecorder onError" , tr);
			return;
		}
	}


	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) 
	{
		// Step marker put into every log message, so a logged failure shows which stage of
		// onCreate threw.
		int iii=115;
		try
		{
			super.onCreate(savedInstanceState);

			PhoneService.createdAtMillis=Engine.nowMillis();
		    AppCore.getInstance().log(4, "EVENT, call onCreate called");
			AppCore.getInstance().log(3, "EVENT, call onCreate set closeCallAtivity to FALSE");

			// Cleared on every creation so a finish flag left from an earlier call does not close
			// this screen.
			PhoneService.callFinishedFlag = false;


			iii=117;

			try
			{

			    // From API 27 the window flags are deprecated in favour of setShowWhenLocked and
			    // setTurnScreenOn. Both are applied, and the flags sit in their own try so a
			    // failure there does not skip the newer calls.
			    if (Build.VERSION.SDK_INT >= 27)
				{
	 			    iii=120;
					if (PhoneService.getSettings().keyguardUnlock)
					{
			 			    iii=121;
						AppCore.getInstance().log(4, "EVENT, unlock 1");
						try{
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
						}catch (Throwable tr){AppCore.getInstance().log(3, "call onCreateInneraa1 "+Integer.toString(iii), tr);}

						setShowWhenLocked(true);  
			 			iii=122;
						KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
						if (keyguardManager!=null)
						{
				 			iii=123;
							keyguardManager.requestDismissKeyguard (this, null);
						}
						else
						{
							AppCore.getInstance().log(4, "EVENT, no keyguard service acquired");
						}
					}
					else
					{
						AppCore.getInstance().log(4, "EVENT, unlock 2");
					}
		 			iii=124;
					try{   getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);   }catch (Throwable tr){AppCore.getInstance().log(3, "call onCreateInneraa2 "+Integer.toString(iii), tr);}

					setTurnScreenOn(true);


				} 
				else
				if (Build.VERSION.SDK_INT>4)
				{
		 			iii=130;
					if (PhoneService.getSettings().keyguardUnlock)
					{
						AppCore.getInstance().log(4, "EVENT, unlock 3");
			 			iii=131;
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					}
					else
					{
						AppCore.getInstance().log(4, "EVENT, unlock 4");
					}
		 			iii=132;
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				}
			}
			catch (Throwable tr)
			{
				AppCore.getInstance().log(3, "call onCreateInnerb "+Integer.toString(iii), tr);
			}

			iii=1;

			// Modes 4 and up keep the screen on. onSensorChanged only dims in modes 3 and below,
			// so the two never act together.
			if ( PhoneService.getSettings().screenMode>=4 )
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			iii=2;
			AppCore.getInstance().attach(this);
			iii=3;


			if (Build.VERSION.SDK_INT >= 24)
	        {
				getWindow().setSustainedPerformanceMode(true);
	        }

			iii=3;
		}
		catch (Throwable tr)
		{
			AppCore.getInstance().log(3, "call onCreate config window "+Integer.toString(iii), tr);
		}

		try
		{
			// If the layout fails, return at once: every view lookup below depends on it.
			setContentView(sip.phone.app.R.layout.call);
		}
		catch (Throwable tr)
		{
			AppCore.getInstance().log(3, "call onCreate "+Integer.toString(iii) , tr);
			return;
		}
		iii=4;


		try 
		{
			AppCore.getInstance().setContext((Context) this,"");
			LinearLayout hci=(LinearLayout)this.findViewById(sip.phone.app.R.id.header_call_info);
			try{ if (Build.VERSION.SDK_INT>=11)
				{
				Drawable drawable=hci.getBackground();
				// Only a plain colour background is recorded; otherwise defHeaderBgColor stays 0.
				if (drawable instanceof ColorDrawable)
				{
					ColorDrawable cd=(ColorDrawable)drawable;
					defHeaderBgColor=cd.getColor();
				}
			} } catch (Throwable tr) { AppCore.getInstance().log(2, "call create set header background color" , tr); }
				
			
			try
			{
				
				AppCore.init(this); 
				iii=5;
				
				AppCore.getInstance().register(this);
				iii=6;
				statusText = (TextView) this.findViewById(sip.phone.app.R.id.status);
				this.calleeNameView = (TextView) this.findViewById(sip.phone.app.R.id.calledcaller);
				this.timeText = (TextView) this.findViewById(sip.phone.app.R.id.time);
				iii=7;
				
			}
			catch (Throwable tr)
			{
				AppCore.getInstance().log(3, "call onCreateInnerc "+Integer.toString(iii), tr);
			}

			
			Call.instance=this;    
			initializeNumpad();


			logStep("onCreate");

			return;

		   
		} 
		catch (Throwable tr1) {
			AppCore.getInstance().log(3, "call onCreate "+Integer.toString(iii) , tr1);
		} 

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		try
		{
			// Ids must match those added in onPrepareOptionsMenu. Any exception returns false,
			// leaving the selection unhandled.
			switch (item.getItemId())
			{
			case 0:
				startConference("");
				return true;
			case 1:
				transferCall("");
				return true;
			case 2:
				showNumpad();
				return true;
			case 3:
				setMute(-5);
				return true;
			case 4:
				toggleHold();
				return true;
			case 5:
				toggleSpeaker();
				return true;
			case 6:
				toggleBluetooth();
				return true;
			case 7:
				try
				{
					if (recordingActive)
					{
						recordingActive=false;
						resetVideo();
					}
					addVideo(8);
				}
				catch (Throwable tr) { AppCore.getInstance().log(2, "call AddVideo" , tr); }
				return true;
			case 8:
				openChat(remoteNumber, remoteName);
				return true;
			case 9:
				acceptCall();
				return true;
			case 10:
				rejectCall();
				return true;
			case 11:
				ignoreCall();
				return true;
			case 12:
				forwardCall("");
				return true;
			case 13:
				// DevTest entry: consumed with no action.
				return true;
			case 14:
				hangup();
				return true;
			case 15:
				setMute(3);
				return true;
			case 16:
				// Menu 16 toggles on activeCall, the same flag that picks its label in
				// onPrepareOptionsMenu.
				if (activeCall) stopRecording();
				else startRecording();
				return true;
			case 17:
				startMultilineCall("");
				return true;
			// preset transfer targets from the transfername1..10 settings
			case 21:
				transferToPreset(1, "");
				return true;
			case 22:
				transferToPreset(2, "");
				return true;
			case 23:
				transferToPreset(3, "");
				return true;
			case 24:
				transferToPreset(4, "");
				return true;
			case 25:
				transferToPreset(5, "");
				return true;
			case 26:
				transferToPreset(6, "");
				return true;
			case 27:
				transferToPreset(7, "");
				return true;
			case 28:
				transferToPreset(8, "");
				return true;
			case 29:
				transferToPreset(9, "");
				return true;
			case 30:
				transferToPreset(10, "");
				return true;
			default:
				return super.onMenuItemSelected(featureId, item);
			}
		}
		catch (Throwable tr) { AppCore.getInstance().log(3, "call onMenuItemSelected" , tr); return false; }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		try
		{
		    super.onPrepareOptionsMenu(menu);
			// Rebuilt from scratch on every call because items depend on the current call state.
			menu.clear();
			AppCore.getInstance().log(3, "EVENT, call onPrepareOptionsMenu called");

		    // Stops ringing once per pending request; the flag is cleared before acting so it is
		    // not repeated.
		    if ((ringStopPending) &&(PhoneService.instance!=null) && (PhoneService.instance.sipStack!=null) )
			{
				ringStopPending=false;
				AppCore.getInstance().log(3, "EVENT, call onPrepareOptionsMenu API_StopRing called");
				PhoneApi api = PhoneService.instance.sipStack.sessionStarted;
				if (api!=null && api.engine!=null)
				{
					if (api.engine.ringLevel>=5) api.log(5,"EVENT,API_StopRing");
					api.engine.ringState=0;
					api.engine.ringStopped=true;
					// A ring volume below 1 is raised to 254 before the 6000 ms window is set.
					if (api.engine.ringVolume<1) api.engine.ringVolume=254;
					// elapsedRealtime is monotonic, so wall-clock changes do not stretch or cut
					// this window. Example: now 50000 gives 56000.
					api.engine.ringUntilMillis=SystemClock.elapsedRealtime()+6000;
				}
			}
	
		    MenuItem mi=menu.add(0, 14, 0, sip.phone.app.R.string.menu_hangup); mi.setIcon(null);
		    if (Engine.devTestEnabled)
		    {
				menu.add(0, 13, 0, "DevTest").setIcon(null);
		    }

			// Accept, reject, ignore and forward appear only for an unconnected incoming call. The
			// direction string must match exactly as spelled.
			if (!PhoneService.callConnected) 	{ 	if (Call.callDirection.equals("incomming"))	{

				menu.add(0, 11, 0, sip.phone.app.R.string.menu_ignore).setIcon(null);
				menu.add(0, 12, 0, sip.phone.app.R.string.menu_forward).setIcon(null);
				menu.add(0, 9, 0, sip.phone.app.R.string.menu_accept).setIcon(null);
				menu.add(0, 10, 0, sip.phone.app.R.string.menu_reject).setIcon(null);

			} }

			if (PhoneService.callConnected) 	{

				menu.add(0, 2, 0, sip.phone.app.R.string.menu_numpad).setIcon(null);
				menu.add(0, 8, 0, sip.phone.app.R.string.menu_chat).setIcon(null);
				if (Engine.lineCount>0)
				{
					// Named presets replace the generic transfer item; it is shown only when all
					// ten names are blank after trimming.
					if ((AppCore.getInstance().getStringSetting("transfername1",false).trim().length()>0) ||
  					    (AppCore.getInstance().getStringSetting("transfername2",false).trim().length()>0) ||
					    (AppCore.getInstance().getStringSetting("transfername3",false).trim().length()>0) ||
					    (AppCore.getInstance().getStringSetting("transfername4",false).trim().length()>0) ||
					    (AppCore.getInstance().getStringSetting("transfername5",false).trim().length()>0) ||
					    (AppCore.getInstance().getStringSetting("transfername6",false).trim().length()>0) ||
					    (AppCore.getInstance().getStringSetting("transfername7",false).trim().length()>0) ||
					    (AppCore.getInstance().getStringSetting("transfername8",false).trim().length()>0) ||
					    (AppCore.getInstance().getStringSetting("transfername9",false).trim().length()>0) ||
											 (AppCore.getInstance().getStringSetting("transfername10",false).trim().length()>0) )
					{
						if (AppCore.getInstance().getStringSetting("transfername1",false).trim().length()>0)
						{
					    	mi=menu.add(0, 21, 0, AppCore.getInstance().getStringSetting("transfername1",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getStringSetting("transfername2",false).trim().length()>0)
						{
							mi=menu.add(0, 22, 0, AppCore.getInstance().getStringSetting("transfername2",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getStringSetting("transfername3",false).trim().length()>0)
						{
							mi=menu.add(0, 23, 0, AppCore.getInstance().getStringSetting("transfername3",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getStringSetting("transfername4",false).trim().length()>0)
						{
							mi=menu.add(0, 24, 0, AppCore.getInstance().getStringSetting("transfername4",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getStringSetting("transfername5",false).trim().length()>0)
						{
							mi=menu.add(0, 25, 0, AppCore.getInstance().getStringSetting("transfername5",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getStringSetting("transfername6",false).trim().length()>0)
						{
							mi=menu.add(0, 26, 0, AppCore.getInstance().getStringSetting("transfername6",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getStringSetting("transfername7",false).trim().length()>0)
						{
							mi=menu.add(0, 27, 0, AppCore.getInstance().getStringSetting("transfername7",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getStringSetting("transfername8",false).trim().length()>0)
						{
							mi=menu.add(0, 28, 0, AppCore.getInstance().getStringSetting("transfername8",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getStringSetting("transfername9",false).trim().length()>0)
						{
							mi=menu.add(0, 29, 0, AppCore.getInstance().getStringSetting("transfername9",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getStringSetting("transfername10",false).trim().length()>0)
						{
							mi=menu.add(0, 30, 0, AppCore.getInstance().getStringSetting("transfername10",false)); mi.setIcon(null);
						}
					}
					else
					{
						mi=menu.add(0, 1, 0, sip.phone.app.R.string.menu_transfer); mi.setIcon(null);
					}
				}
				if (Engine.lineCount>0) menu.add(0, 4, 0, sip.phone.app.R.string.menu_hold).setIcon(null);
				if ((callControlsLayout.getVisibility()!=View.VISIBLE) && (Engine.lineCount>0)) menu.add(0, 3, 0, sip.phone.app.R.string.menu_mute).setIcon(null);
				if (Engine.lineCount>0) menu.add(0, 15, 0, sip.phone.app.R.string.menu_mute_all).setIcon(null);
				if (Engine.lineCount>0) menu.add(0, 5, 0, sip.phone.app.R.string.menu_speaker).setIcon(null);
				// Bluetooth and conference appear only when lineCount is 1 or above 5.
				if (Engine.lineCount>5 || Engine.lineCount==1) menu.add(0, 6, 0, sip.phone.app.R.string.menu_bluetooth).setIcon(null);
				if (Engine.lineCount>5 || Engine.lineCount==1) menu.add(0, 0, 0, sip.phone.app.R.string.menu_conference).setIcon(null);
				
			}
			
			if (Engine.lineCount>0)
			{
				// Call recording items are offered only when Android voice recording is off.
				if (!SettingsCache.androidVoiceRecording){
					if (activeCall)
					{
						menu.add(0, 16, 0, sip.phone.app.R.string.menu_stop_record_call).setIcon(null);
					}
					else
					{
						menu.add(0, 16, 0, sip.phone.app.R.string.menu_record_call).setIcon(null);
					}
				}
				menu.add(0, 17, 0, sip.phone.app.R.string.menu_multilinecall).setIcon(null);
			}
			
			return true;
		}
		catch (Throwable tr) { AppCore.getInstance().log(3, "call onPrepareOptionsMenu" , tr); return false; }
	}


	@Override
	@SuppressLint("NewApi")
	public void onResume() 
	{
		try
		{
			super.onResume();

			
			// Reset so a back press before pausing does not pair with one after resuming.
			lastBackPressTime=0;
			PhoneService.callActivityVisible = true;
			PhoneService.createdAtMillis = Engine.nowMillis();
	  	  	AppCore.getInstance().log("EVENT, call resumed",5);

			PhoneService.callLongEnough=false;

			
			// hide status bar
			if (Build.VERSION.SDK_INT > 15) {
					if (PhoneService.instance!=null) PhoneService.instance.hidePhoneNotifications();
		        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
	
		} 
		catch (Throwable tr) { AppCore.getInstance().log(2, "call onResume" , tr); }
		
	}

	@Override
	public void onSensorChanged(final SensorEvent se)
	{
		try
		{
	        // Acts only in screen modes 3 and below, with proximity mode 1 and a running SIP
	        // stack.
	        if ( PhoneService.getSettings().screenMode<=3 && PhoneService.getSettings().proximityMode==1 && PhoneService.instance!=null && PhoneService.instance.sipStack!=null &&  PhoneService.instance.sipStack.onExit()>=1) 
	        {
	        	// After the 31st far reading proximityCount is 40, so every later event returns
	        	// here.
	        	if (proximityCount>35) return;
	        	
	            if (backgroundFrame==null) 
	            {
	                backgroundFrame = (FrameLayout) findViewById(sip.phone.app.R.id.call_main);
	            }
	            
	            float gap = (se.values[0] >= 0 && se.values[0] < minVolume ? -1 : (se.values[0] == minVolume ? 0 : 1));

	            boolean prevProximityActive = proximityActive;

	            /* simple proximity sensors are binary */
	            if (se.values[0] < minVolume) 
	            {
	    	   	    AppCore.getInstance().log(5, "EVENT,proximity off; value: " + String.valueOf(se.values[0]));
	            	
	            	backgroundFrame.setVisibility(View.INVISIBLE);
					try{
						WindowManager.LayoutParams attrs = getWindow().getAttributes();
						attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
						getWindow().setAttributes(attrs);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
					}
					catch (Throwable tr) { AppCore.getInstance().log(2, "call HideStatusBar" , tr); }
					
	           		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	           		// Brightness is saved into maxVolume only when it is negative; with its
	           		// starting value of 100 no save happens.
	           		if (maxVolume<0)
	           		{
	                	getWindow().setAttributes(layoutParams);
	                	maxVolume=layoutParams.screenBrightness;
		            }
	                layoutParams.screenBrightness = 0.1f;
	                
	                getWindow().setAttributes(layoutParams);
	                PhoneService.getSettings().setProximityState(1);
	            } 
	            else 
	            {
	            	proximityCount++;
	            	if (proximityCount>30) proximityCount=40;
	    	   	    AppCore.getInstance().log(5, "EVENT,proximity on; value: " + String.valueOf(se.values[0]));
	            	
	            	// Far: show the view again and accept touches.
	            	backgroundFrame.setVisibility(View.VISIBLE);
					try{
				   	  AppCore.getInstance().log(5, "EVENT, call ShowStatusBar");
						WindowManager.LayoutParams attrs = getWindow().getAttributes();
						attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
						getWindow().setAttributes(attrs);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
					}
					catch (Throwable tr) { AppCore.getInstance().log(2, "call ShowStatusBar" , tr); }
	            	
		            if (maxVolume<99)
		            {
		           		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		                // A saved value in (0, 1] is restored. Anything else becomes -1.0, which
		                // hands brightness back to the system.
		                if (maxVolume>0 && maxVolume<=1) layoutParams.screenBrightness = maxVolume;
		                else layoutParams.screenBrightness = -1.0f;

		                getWindow().setAttributes(layoutParams);
		            	// Back to 100 so the next far reading does not restore again.
		            	maxVolume=100.0f;
		            }
	                PhoneService.getSettings().setProximityState(2);
	            }
	        }

		}
		catch (Throwable tr) { AppCore.getInstance().log(2, "call onSensorChanged" , tr); }

    }

}
