/*
 * Base activity that replaces the default uncaught-exception handler on every onCreate. The new
 * handler logs the message and stack trace under the tag "Alert" and forwards them to
 * MyApplication.previousHandler rather than to the handler it replaced. Exceptions from
 * super.onCreate or from saving state are logged instead of thrown.
 */
package com.lanmelio.mizudroid.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import app.tunnel.Engine;

public class MyBaseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	try{
    		super.onCreate(savedInstanceState);

    		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
    		    @Override
    		        public void uncaughtException(Thread thread, Throwable e) {
    		            Log.e("Alert","Global Exception Found " + e.getMessage() + " " + Engine.stackTraceToString(e));
    		            if (MyApplication.previousHandler != null) MyApplication.previousHandler.uncaughtException(thread, e);
    		        }
    		    });
    	}
    	catch (Throwable ex) {Log.e("EXCEPTION","ACTIVITY onCreate", ex); }
    }

  @Override
  public void onSaveInstanceState(Bundle outState) {
	  try{
		    super.onSaveInstanceState(outState);
	  }
	  catch (Throwable ex) {Log.e("EXCEPTION","ACTIVITY onSaveInstanceState", ex); }
  }
    
}
