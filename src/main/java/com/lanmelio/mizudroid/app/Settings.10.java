package com.lanmelio.mizudroid.app;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;

import app.calllog.AppCore;
import app.tunnel.Engine;

public class Settings extends ListActivity
{
	public boolean pendingFlag;
	public boolean autoCreate = false;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //Handler for result back to GUI thread

	public Handler handler = null;

	
	@Override
	public void onNewIntent(Intent intent)
	{
		// Any failure is logged rather than allowed to crash the activity.
		try
		{
			super.onNewIntent(intent);
			AppCore.getInstance().log(5, "EVENT, settings onNewIntent");

			if (intent != null)
			{
				AppCore.getInstance().log(5, "EVENT, settings onNewIntent Flags: "+Integer.toString(intent.getFlags()));
			}

			if (intent != null)
			{
				if (intent.getClass() != null)
				{
					String startClass = intent.getClass().getSimpleName();
					AppCore.getInstance().log(5, "EVENT, settings onNewIntent Starter class: "+startClass);
				}
			}
		}
		catch(Throwable ex)
		{
			AppCore.getInstance().logException(2, "settings onNewIntent", ex);
		}
	}
	

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) //after user Allow or Deny
	{
		// Request codes not listed here are ignored.
		switch (requestCode)
		{
			case 13290: //read call log
			{
				try
				{
					// Android can deliver empty result arrays when the request is interrupted,
					// hence the length check; only the first permission of the request is
					// examined.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						AppCore.getInstance().onCallLogPermissionGranted(this);
					}
					else
					{
						AppCore.getInstance().log(2, "WARNING, settings dialerintegration ConnectionService: User denied permission read call log");
						AppCore.getInstance().onCallLogPermissionDenied();
					}
				}
				catch(Throwable ex)
				{
					AppCore.getInstance().logException(2, "settings onRequestPermissionsResult ConnectionService read call log", ex);
				}

				break;
			}
			case 15: //read phone state
			{
				try
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						AppCore.getInstance().log(2, "EVENT, settings User allowed permission for read phone state");
					}
					else
					{
						AppCore.getInstance().log(2, "ERROR, settings User denied permission for read phone state");
					}
				}
				catch(Throwable ex)
				{
					AppCore.getInstance().logException(2, "settings onRequestPermissionsResult read phone state", ex);
				}

				break;
			}

			case 16: //external storage
			{
				try
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						AppCore.getInstance().log(2, "EVENT, settings User allowed permission for external storage");
					}
					else
					{
						AppCore.getInstance().log(2, "ERROR, settings User denied permission for external storage");
					}
				}
				catch(Throwable ex)
				{
					AppCore.getInstance().logException(2, "settings onRequestPermissionsResult external storage", ex);
				}

				break;
			}

			case 190: //PERMISSION FOR CAMERA CALLBACK
			{
				try
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// Camera access is now granted, so the profile picture popup is reopened
						// with no bitmap.
						showProfilePicturePopup((Bitmap) null);
					}
					else
					{
                        AppCore.getInstance().log(2, "WARNING, Settings profile picture: User denied permission for camera");
					}
				}
				catch(Throwable ex)
				{
					AppCore.getInstance().logException(2, "settings onRequestPermissionsResult camera", ex);
				}

				break;
			}
		}
	}


	@Override
	public void onRestart()
	{
		try
		{
			super.onRestart();

			// The settings flag is raised only while chat is not showing.
			if (!PhoneService.chatVisible)
			{
				PhoneService.inSettings = true;
			}

			AppCore.getInstance().logMessage("EVENT, settings restarted", 5);
		}
		catch(Throwable ex)
		{
			AppCore.getInstance().logException(2, "settings restart", ex);
		}
	}

	@Override
	public void onStart()
	{
        super.onStart();
	}


	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

        PhoneService main = PhoneService.instance;
        // The service may not be running; then trimming is skipped.
        if (main!=null)
        {
            main.trimMemory(level, "settings");
        }
	}


	@Override
	public void onUserInteraction()
	{
		try
		{
			// Each touch or key press stores the current time as the latest user activity.
			PhoneService.lastFlagTime = Engine.getCurrentTime();
		}
		catch(Throwable ex)
		{
			AppCore.getInstance().logException(3, "settings onUserInteraction", ex);
		}
	}
	
	
	public void startPhoneActivity()
	{
		try
		{
            AppCore.getInstance().log(4, "EVENT, settings StartPhoneActivity called");

			Intent intent = new Intent(this, TabAct.class);
	    	intent.putExtra("tab", "phone");
	    	startActivity(intent);
		}
		catch(Throwable ex)
		{
			AppCore.getInstance().logException(2, "settings StartPhoneActivity", ex);
		}
	}

	
	public void startResultTimer()
	{  
		try
		{
			// Created on first call only; a no-argument Handler binds to the calling thread's
			// Looper, so the first call must come from a thread that has one, normally the UI
			// thread.
			if (handler==null)
			{
				handler = new Handler();
			}

			// Drop any pending run first so repeated calls leave at most one updateTimeTask
			// queued; each call restarts the 50 ms wait.
			handler.removeCallbacks(updateTimeTask);
			handler.postDelayed(updateTimeTask, 50L);
		}
		catch(Throwable ex)
		{
			AppCore.getInstance().logException(3, "settings StartResultTimer", ex);
		}
	}  


}
