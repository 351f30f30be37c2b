/*
 * Logs one line and finishes at once in onCreate, so starting it shows no screen; any exception
 * there is only logged.
 */
package com.lanmelio.mizudroid.app;

import android.app.Activity;
import android.os.Bundle;

import app.calllog.AppCore;

public class Exiter extends Activity
{
	@Override
    public void onCreate(final Bundle savedInstanceState)
    {
		try
        {
        	super.onCreate(savedInstanceState);

            AppCore.getInstance().log(2, "EVENT, Exiter onCreate and finish");

            finish();
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"create Exiter",ex0);}
    }
}
