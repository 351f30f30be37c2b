/*
 * Briefly wakes the screen with a dim wake lock while WakefulBroadcastReceiver starts
 * PhoneService, then drops that lock; startWakefulService keeps its own partial lock until
 * completeWakefulIntent is called.
 */
package com.lanmelio.mizudroid.app;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import sip.phone.app.R;

//! Starts PhoneService while holding a wake lock.
public class KeepBackgroundServiceReceiver extends WakefulBroadcastReceiver 
{     
	
    public PowerManager.WakeLock wakeLock = null;
    
    @Override
	public void onReceive(Context context, Intent intent) 
	{                
		try 
		{
			Log.v("MizuDroid", "KeepBackgroundServiceReceiver onReceive exec");
			 
			// Creates a lock only when none is left from before, tagged with the app name plus
			// "KeepBackground".
			if (wakeLock==null)
			{
	            String ProcName = MyApplication.appContext.getResources().getString(R.string.app_name)+"KeepBackground"; 
				
				PowerManager pMgr = (PowerManager) context.getSystemService(
						Context.POWER_SERVICE);
				wakeLock = pMgr.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
						PowerManager.SCREEN_DIM_WAKE_LOCK, ProcName); 
				wakeLock.acquire();
			}
			
			startWakefulService(context, new Intent(context, PhoneService.class));
			
			if (wakeLock!=null) wakeLock.release();	
			
		} 
		catch (Throwable e) 
		{
        	Log.e("MizuDroid", "KeepBackgroundServiceReceiver onReceive", e);
        }  
	 
		// Releases the lock if an exception skipped the earlier release; nulling lets the next
		// broadcast build a fresh lock.
		if (wakeLock!=null && wakeLock.isHeld()) wakeLock.release();
		wakeLock = null;
	} 

}
