/*
 * Shows a list screen of speed dial rows backed by the shared speedDialEntries list, and keeps
 * PhoneService flags in step with the screen's lifecycle. onCreate sets up the layout and theme
 * and publishes the static instance. onResume rebuilds the list adapter through
 * createSpeedDialList, and onPause swaps in an adapter over the cleared list so nothing stays
 * shown while the screen is away. Lifecycle methods set PhoneService.hasPermissions true while the
 * screen is visible and false otherwise, and onCreate and onResume stamp
 * PhoneService.createdAtMillis. A tap on a row's edit control finds that row's position and opens
 * an edit dialog for it, while menus defer to a parent activity when there is one.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.calllog.AppCore;
import app.tunnel.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sip.phone.app.R;

public class SpeedDial extends ListActivity {

    /**
     * Points at the live screen from onCreate until onDestroy so other code can reach it; it is
     * null whenever no screen exists.
     */
    public static SpeedDial instance = null;
    /**
     * Rows for the adapter, each map keyed by "digit", "name" and "phone" to fill the row's three
     * text views. Every adapter built here wraps this same list, so clearing it empties what the
     * list shows.
     */
    public final ArrayList<HashMap<String, Object>> speedDialEntries = new ArrayList<>();

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        // Every step sits in one try, so a failure in theming or layout styling is logged at level
        // 2 instead of crashing the screen; any steps after the failing one are skipped.
        try {
            super.onCreate(savedInstanceState);
            PhoneService.createdAtMillis = Engine.nowMillis();
            AppCore.getLogger().registerActivity(this);
            AppCore.getLogger().initContext(this,"");
            setContentView(R.layout.speed_dial_list);
            AppCore.applyTheme(this);
            instance = this;

            TextView emptyview = (TextView)findViewById(R.id.speed_dial_empty);

            LinearLayout layout_edit = (LinearLayout)findViewById(R.id.layout_edit);
            AppCore.getLogger().styleLayout(this, layout_edit, 0);

            LinearLayout layout_message = (LinearLayout)findViewById(R.id.speeddial_layout_1);
            AppCore.getLogger().styleLayout(this, layout_message, 0);
        }
        catch (Throwable ex)
        {
            AppCore.getLogger().logError(2, "speeddial onCreate", ex);
        }
    }
	
   @Override
   public void onDestroy()
   {
       try {
	 	 super.onDestroy();
         instance = null; 
   		 // hasPermissions is set true in onRestart, onResume and createSpeedDialList, and
   		 // false in onPause, onStop and onDestroy.
   		 PhoneService.hasPermissions = false;
		 AppCore.getLogger().logEvent("EVENT, speeddial destroyed", 5);
       }
       catch (Throwable ex)
       {
            AppCore.getLogger().logError(2, "speeddial onDestroy", ex);
       }
   }

   public void onRestart()
   {
      try {
	      super.onRestart();
	      PhoneService.hasPermissions = true;
		  AppCore.getLogger().logEvent("EVENT, speeddial restarted", 5);
      }
      catch (Throwable ex)
      {
            AppCore.getLogger().logError(2, "speeddial onRestart", ex);
      }
   }
   
   
	@Override
	public void onResume()
	{
	   try {	  
		  super.onResume(); 
		  PhoneService.hasPermissions = true;
          PhoneService.createdAtMillis = Engine.nowMillis();
		  
		  AppCore.getLogger().logEvent("EVENT, speeddial resumed", 5);

		  // The adapter is rebuilt on every resume because onPause replaced it with one over the
		  // cleared list.
		  createSpeedDialList();
	   }
	   catch (Throwable ex)
	   {
		   AppCore.getLogger().logError(2, "speeddial resume", ex);
	   }
	}   
    
    @Override
    public void onStop() 
    {
       try {
           super.onStop();
           PhoneService.hasPermissions = false;

		   AppCore.getLogger().logEvent("EVENT, speeddial stopped", 5);
       }
       catch (Throwable ex)
       {
            AppCore.getLogger().logError(2, "speeddial stop", ex);
       }
    }
 


    @Override
    public void onPause()
    {
       try {
           super.onPause();
		   PhoneService.hasPermissions = false;
		   AppCore.getLogger().logEvent("EVENT, speeddial paused", 5);

           //clear speed dial list
           SpeedDialAdapter emptylist = new SpeedDialAdapter(this, speedDialEntries, R.layout.speed_dial_row, new String[] { "digit", "name","phone" }, new int[] { R.id.digit, R.id.name, R.id.phone });
           speedDialEntries.clear();
           setListAdapter(emptylist);
           
		   AppCore.getLogger().logEvent("EVENT, speeddial destroyed", 5);
       }
       catch (Throwable ex)
       {
            AppCore.getLogger().logError(2, "speeddial destroy", ex);
       }
    }

 
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // PhoneService.instance may be null when no service object exists, so trimming is
        // forwarded only when it does, tagged with this screen's name.
        PhoneService ps = PhoneService.instance;
        if (ps != null) {
            ps.handleTrimMemory(level, "speeddial");
        }
    }

    public void onConfigurationChanged(Configuration config)
    {
       try {  
    	  super.onConfigurationChanged(config);
       }
       catch (Throwable ex)
       {
           AppCore.getLogger().logError(2, "speeddial onConfigurationChanged", ex);
       }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {  
       // When hosted inside a parent activity the parent builds the menu; on its own the screen
       // returns true with whatever the menu already holds.
       if (getParent()!=null) return getParent().onCreateOptionsMenu(menu);
       else return true;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item)
    { 
       try {
    	   // Item selection also goes to the parent when there is one, otherwise to the default
    	   // handling; if either throws, false reports the item as unhandled.
    	   if (getParent()!=null) return getParent().onMenuItemSelected(featureId, item);
    	    else return super.onMenuItemSelected(featureId, item);
       }
       catch (Throwable ex)
       {
	            AppCore.getLogger().logError(3, "speeddial onMenuItemSelected", ex);
	        return false;
       }
    }

    public void onListItemClick(ListView listView, View view, int position, long id)
	{
		try {
	        super.onListItemClick(listView, view, position, id);

            AppCore.getLogger().log(4, "EVENT, speeddial onListItemClick");
		}
		catch (Throwable ex)
		{
	        AppCore.getLogger().logError(3,"speeddial onListItemClick",ex);
		}
	}


    //***********************************************************************************************

    public void EditSpeedDialOnClick(View v) {
        try {

            // The clicked control is taken to sit directly inside the row view, so its parent is
            // the row. getPositionForView maps that row to its adapter position, which becomes the
            // index passed to the edit dialog.
            ListView list = getListView();
            View row = (View)v.getParent();
            int position = list.getPositionForView(row);
            editSpeedDialEntry(position);
        } catch (Throwable ex) {
            AppCore.getLogger().logError(2, "speeddial EditSpeedDialOnClick", ex);
        }
    }

    public void createSpeedDialList() {
        try {
            PhoneService.hasPermissions = true;
            AppCore.getLogger().logEvent("EVENT, speeddial created", 5);

            // Keys in the from array pair in order with the view ids: "digit" fills R.id.digit,
            // "name" fills R.id.name and "phone" fills R.id.phone.
            SpeedDialAdapter adapter = new SpeedDialAdapter(this, speedDialEntries, R.layout.speed_dial_row, new String[]{"digit", "name", "phone"}, new int[]{R.id.digit, R.id.name, R.id.phone});

            setListAdapter(adapter);
            // The list is registered for long-press context menus and text filtering is turned
            // off, so typing does not narrow the rows.
            registerForContextMenu(getListView());
            getListView().setTextFilterEnabled(false);
        }
        catch (Throwable ex)
        {
            AppCore.getLogger().logError(2, "speeddial CreateSpeedDialList", ex);
        }
    }


    public static class SpeedDialAdapter extends SimpleAdapter
    {
        public SpeedDialAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
        }
    }



    public void editSpeedDialEntry(int index) {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);

            String dtext = "";
            dtext = dtext.replace("#", "#" + Integer.toString(index));

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            // The dialog body comes from the adialog_speed_dial layout, and its message text and
            // the name and number fields are looked up in that inflated view, not in the activity.
            View img = inflater.inflate(R.layout.adialog_speed_dial, (ViewGroup) findViewById(R.id.root_layout));


            TextView text = (TextView) img.findViewById(R.id.speed_dial_msg);
            EditText ename = (EditText) img.findViewById(R.id.speed_dial_name);
            EditText enumber = (EditText) img.findViewById(R.id.speed_dial_number);

            text.setText(dtext);

            builder.setView(img);

            // The builder was made cancelable, so Back dismisses the dialog; it shows a blank
            // title with the dropdown drawable as its icon.
            AlertDialog logdial = builder.create();
            logdial.setTitle("");
            logdial.setIcon(R.drawable.dropdown);
            logdial.show();


        } catch (Throwable ex) {
            AppCore.getLogger().logError(2, "speeddial EditSpeedDialEntry", ex);
        }
    }




    @Override
    public void onUserInteraction() {
        try {
            // Any touch or key on this screen records the time in PhoneService.lastFlagTime as the
            // latest user activity.
            PhoneService.lastFlagTime = Engine.nowMillis();
        } catch (Throwable ex) {
            AppCore.getLogger().logError(3, "speeddial onUserInteraction", ex);
        }
    }



}
