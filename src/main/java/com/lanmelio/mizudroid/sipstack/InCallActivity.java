/*
 * Runs during a call: it shows over the lock screen, wakes the display and keeps it on, and blanks
 * its content while the proximity sensor reports something near. onCreate registers the activity
 * for the default proximity sensor and onDestroy unregisters it. Between those two calls, every
 * reading passes through onSensorChanged, which switches the content's visibility and the
 * fullscreen flag. Errors in each callback are caught and logged, not thrown.
 */
package com.lanmelio.mizudroid.sipstack;

import sip.phone.app.R;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanmelio.mizudroid.app.MyBaseActivity;

import app.calllog.AppCore;

public class InCallActivity extends MyBaseActivity implements SensorEventListener {

	public SensorManager sensorManager;
	public Sensor proximitySensor;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try {
			super.onCreate(savedInstanceState);

			sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			sensorManager.registerListener(this,proximitySensor,SensorManager.SENSOR_DELAY_NORMAL);
			
			// API 27 provides setShowWhenLocked and setTurnScreenOn. Older versions get the same
			// effect through window flags.
			if (Build.VERSION.SDK_INT >= 27) {
			    setShowWhenLocked(true);
				KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				if (keyguardManager != null) {
					keyguardManager.requestDismissKeyguard(this, null);
				}
				setTurnScreenOn(true);
			} else {				
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}
			
			// Applied on every version, so the screen stays on for as long as this window is
			// visible.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			
		} catch (Exception e) {
			// An exception at any step skips the steps after it and is only logged.
			AppCore.getInstance().logError(2,"InCallActivity onCreate",e);
		}

	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Removes this listener from all sensors, so no readings arrive after destroy.
			sensorManager.unregisterListener(this);
		} catch (Exception e) {
			AppCore.getInstance().logError(2,"InCallActivity onDestroy",e);
		}
	}
	

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			ViewGroup group = (ViewGroup)window.getDecorView().findViewById(android.R.id.content);
			// The first child of the content frame is the activity's layout root, so hiding it
			// blanks the whole screen.
			View view = group.getChildAt(0);

			// values[0] is distance in cm. Above 4, or at the sensor's maximum range, counts as far,
			// so the content is shown. Otherwise the content is hidden and the window goes fullscreen.
			if(event.values[0] > 4.0 || event.values[0] >= event.sensor.getMaximumRange()){
				AppCore.getInstance().log(5,"EVENT,proximity on");
				params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				view.setVisibility(View.VISIBLE);
			}else{
				AppCore.getInstance().log(5,"EVENT,proximity off");
				params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				view.setVisibility(View.INVISIBLE);
			}
			// The window's attributes have to be written back for the fullscreen flag change to
			// apply.
			window.setAttributes(params);			

		} catch (Exception e) {
			AppCore.getInstance().logError(2,"InCallActivity onSensorChanged",e);
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	
}
