/*
 * Fragment-activity counterpart of MyBaseActivity: on every onCreate it installs the same kind of
 * logging handler, which forwards to MyApplication.previousHandler. Exceptions from super.onCreate
 * and onSaveInstanceState are logged instead of thrown.
 */
package com.lanmelio.mizudroid.app;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.tunnel.Engine;

public class MyBaseFragmentActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{			
	        super.onCreate(savedInstanceState);
       	    // Records the creation time before the handler is installed, so a failure while
       	    // installing it still leaves the timestamp set.
       	    PhoneService.createdAtMillis = Engine.nowMillis();

    		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
    		    @Override
    		        public void uncaughtException(Thread thread, Throwable e) {
    		            Log.e("Alert","MyBaseFragmentActivity Global Exception Found " + e.getMessage() + " " + Engine.stackTraceToString(e));
    		            if (MyApplication.previousHandler != null) MyApplication.previousHandler.uncaughtException(thread, e);
    		        }
    		    });
		}
    	catch (Throwable ex) {Log.e("EXCEPTION","FRAGMENTACTIVITY onCreate", ex); }
	}
	
  @Override
  public void onSaveInstanceState(Bundle outState) {
	  try{
		    super.onSaveInstanceState(outState);
	  }
	  catch (Throwable ex) {Log.e("EXCEPTION","FRAGMENTACTIVITY onSaveInstanceState", ex); }
  }  
	
}
