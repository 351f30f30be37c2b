/*
 * Lets the user view, add, edit and remove pairs of original and replacement values. The pairs are
 * kept as a single "filters" setting of the form "orig1,orig2;repl1,repl2". onCreate reads that
 * setting into the parallel arrays origVals and replaceVals, populateFilters copies them into
 * filterList rows, and FilterAdapter shows those rows. Every change is made to the arrays first,
 * and refreshList then rebuilds the rows from them. The setting is written back only in onDestroy,
 * which also runs when the activity finishes itself to open RewriteRules.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.util.StringUtil;
import app.calllog.AppCore;
import app.tunnel.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sip.phone.app.R;

/**
 * While PhoneService.chatVisible is set, the lifecycle callbacks toggle PhoneService.callHeld:
 * true on create, restart and resume, and false on pause, stop and destroy.
 */
public class Filters extends ListActivity
{
  
  /**
   * Set in onCreate and cleared in onDestroy. The rules link listener, the dialog toasts and
   * FilterAdapter all reach the activity through it.
   */
  public static Filters instance;
  /**
   * Parallel with replaceVals, so index i of both arrays is one filter, and every change rewrites
   * both together. It stays null until the setting has both halves or the first filter is added.
   */
  public String origVals[] = null;
  public String replaceVals[] = null;

  /**
   * Rows built from the arrays, with keys that match the adapter's from-columns. Adapters are
   * recreated, but each one wraps this same list, so it is cleared before every rebuild.
   */
  public final ArrayList<HashMap<String, Object>> filterList = new ArrayList<HashMap<String, Object>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		String origStr="";
		try
		{
			super.onCreate(savedInstanceState);
			AppCore.getLogger().registerActivity(this);
			AppCore.getLogger().initContext(this, "");

			setContentView(R.layout.filters_list);

		    AppCore.applyTheme(this);
		    AppCore.getLogger().registerActivity(this);
			AppCore.getLogger().logEvent("EVENT, filters created",5);

		    // Must be set before the listeners below can run, since the link listener stops on
		    // null.
		    instance = this;

		    ImageButton add_button=(ImageButton)findViewById(R.id.add_filter);
		    TextView rules_link=(TextView)findViewById(R.id.link_to_rewrite_rules);
		    if (rules_link!=null)
		    {
			    rules_link.setPaintFlags(rules_link.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			    rules_link.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v)
					{
					    try
					    {
					    	AppCore.getLogger().log(5, "EVENT, filters open advanced rewrite rules onclick");

							if (instance==null)
							{
								AppCore.getLogger().log(5, "ERROR, filters open advanced rewrite rules instance is NULL");
								return;
							}

							Intent intentMain = new Intent(instance,RewriteRules.class);
							Filters.this.startActivity(intentMain);
									
							// Finishing leads to onDestroy, which saves the current filters before
							// RewriteRules takes over.
							if (!isFinishing()) finish();
						}
						catch (Throwable e)
						{
							AppCore.getLogger().logException(2, "filters open advanced rewrite rules",e);
						}
					}
			    });
		    }
		    
		    add_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
			    	AppCore.getLogger().log(5, "EVENT, filters onCreate addfilter onclick");
			    	showAddEditDialog("add", -1);
				}
		    });

		    // The live Settings activity is preferred as the source, the same way onDestroy
		    // prefers it when saving.
		    String filter;
		    if (Settings.instance!=null)
		      filter = Settings.instance.getParameter("filters");
		    else
		      filter = AppCore.getLogger().getSetting("filters",false);
		    
		    String replaceStr="";
		    if (filter!=null && filter.length()>0)
		    {
		      // Splits at the first semicolon only, so for "a,b;x,y" origStr is "a,b" and
		      // replaceStr is "x,y". A value without a semicolon is logged and leaves both halves
		      // empty, so no filters load.
		      int pos=filter.indexOf(";");
		      if (pos>=0)
			  {
		        origStr=filter.substring(0, pos).trim();
		        replaceStr=filter.substring(pos+1).trim();
			  }
		      else
		      {
		    	  AppCore.getLogger().log(2, "ERROR, filters start invalid value: "+filter);
		      }
		    }
		    
		    // Both halves must be non-empty. Each half is split on commas, and the pieces are
		    // matched by index.
		    if (origStr!=null && origStr.length()>0 && replaceStr!=null && replaceStr.length()>0)
		    {
				origVals = origStr.split(",");
				replaceVals = replaceStr.split(",");
		    } 

		    // The adapter wraps filterList by reference, so rows added by populateFilters
		    // afterwards still appear once the adapter is set.
		    FilterAdapter adapter = new FilterAdapter(Filters.this,
		    		filterList,
		    		R.layout.filters_row,
			    new String[]{"filter_origval","filter_replaceval"},
			    new int[]{R.id.filter_origval,R.id.filter_replaceval});

			populateFilters();

		    ListView list = getListView();

		    setListAdapter(adapter);
		    
		    registerForContextMenu(getListView());

		    list.setTextFilterEnabled(false);

		    if (PhoneService.chatVisible) PhoneService.callHeld=true;
		}
		catch (Throwable e)
		{
			AppCore.getLogger().logException(2, "create filters",e);
		}
	}

	/**
	 * Handles the remove button in a row, finding the row through the button's parent view. It
	 * blanks the chosen entry, then copies the non-empty entries into arrays one shorter. For
	 * [a,b,c] and position 1, the array becomes [a,"",c] and then [a,c].
	 */
	public void RemoveFilterClickHandle(View view)
	{
		try
		{
			ListView list = getListView();
			int position = list.getPositionForView((View)view.getParent());
		
			origVals[position]="";
			replaceVals[position]="";

			String[] params_tmp = origVals;
			String[] paramvals_tmp = replaceVals;
			origVals=new String[params_tmp.length-1];
			replaceVals=new String[paramvals_tmp.length-1];
			int t=0;
			for (int i=0;i<params_tmp.length;i++)
			{
				// t is bounded by the new length, so the copy cannot run past the shorter arrays
				// even if more than one entry is empty.
				if (t<origVals.length && params_tmp[i].length()>0)
				{
					origVals[t]=params_tmp[i];
					replaceVals[t]=paramvals_tmp[i];
				    t++;
				}
			}

			refreshList(0);
		}
		catch (Throwable e) 
		{
			AppCore.getLogger().logException(2, "filters RemoveFilterClickHandle",e);
		}
	}

	/**
	 * Appends one row per origVals index, with the replacement at the same index. It does not
	 * clear filterList, so callers that rebuild must clear it first. Returns without change while
	 * either array is null.
	 */
	public final void populateFilters()
	{
		try
		{
			if (origVals==null || replaceVals==null) return;

			for (int i=0;i<origVals.length;i++)
			{
		    	 HashMap<String, Object> row=new HashMap<String, Object>();
		    	 row.put("filter_origval",origVals[i]);
		    	 row.put("filter_replaceval",replaceVals[i]);
		    	 
		    	 filterList.add(row);
			}
		}
		catch (Throwable e)
		{
			AppCore.getLogger().logException(2, "populate filters page",e);
		}
	}

	/**
	 * Rebuilds every row from the arrays and binds a fresh adapter over filterList. pos is the row
	 * just edited; when it is above 3 the list moves to pos-1, so editing row 5 selects row 4.
	 * Adds pass -1 and removals pass 0, and neither moves the list.
	 */
	public void refreshList(int pos)
	{
		try
		{
		    FilterAdapter adapter = new FilterAdapter(Filters.this, filterList, R.layout.filters_row,
				    new String[]{"filter_origval","filter_replaceval"},
				    new int[]{R.id.filter_origval,R.id.filter_replaceval});

			// Clearing first keeps populateFilters from appending duplicates of the existing rows.
			filterList.clear();
		    setListAdapter(adapter);

			populateFilters();

		    setListAdapter(adapter);

		    registerForContextMenu(getListView());

		    ListView list = getListView();
		    
		    if (pos>3) list.setSelection(pos-1);
		    list.setTextFilterEnabled(false);
		}
		catch (Throwable e)
		{
			AppCore.getLogger().logException(2, "filters list refresh",e);
		}
	}
	
	/**
	 * In "add" mode the dialog appends a new pair; in "edit" mode it prefills and overwrites the
	 * pair at position. Any other mode returns before a dialog is built. The OK handler changes
	 * the arrays and then calls refreshList.
	 */
	public void showAddEditDialog(final String mode, final int position)
	{
		try
		{

		    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		    dialog.setCancelable(true);
		    
		    String title;
		    if (mode.equals("edit")) title=getResources().getString(R.string.dialog_title_edit_filter);
		    else if (mode.equals("add")) title=getResources().getString(R.string.dialog_title_add_filter);
		    else return;
		    
		    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.adialog_filter,(ViewGroup)findViewById(R.id.root_layout));

		    final EditText origEdit = (EditText)layout.findViewById(R.id.origval);
		    final EditText replaceEdit = (EditText)layout.findViewById(R.id.replaceval);
		    
		    if (mode.equals("edit"))
		    {
		    	if (position>=0)
		    	{
		    		origEdit.setText(origVals[position]);
		    		replaceEdit.setText(replaceVals[position]);
		    	}
		    }

		    dialog.setView(layout);
		    dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		    {
		      public void onClick(DialogInterface d,int which)
		      {
		    	  AppCore.getLogger().log(5, "EVENT, filters AddEditFilter ok onclick");
		    	  
		    	  String val=StringUtil.textOf(origEdit);
		    	  String val2=StringUtil.textOf(replaceEdit);
		    	  if (val==null || val2==null) return;
		    	  
		    	  // An empty original and an empty replacement each get their own toast and leave
		    	  // the arrays unchanged.
		    	  if (val.length()<=0)
		    	  {
					Toast toast = Toast.makeText(Filters.instance, getResources().getString(R.string.filter_toast), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
		    		return;
		    	  }
		    	  if (val2.length()<=0)
		    	  {
					Toast toast = Toast.makeText(Filters.instance, getResources().getString(R.string.filter_toast2), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
		    		return;
		    	  }
		    	  
			      // Commas and semicolons are rejected because they separate entries in the saved
			      // setting; "a,b" stored as one original would reload as two filters.
			      if (val.indexOf(",")>=0 || val.indexOf(";")>=0 || val2.indexOf(",")>=0 || val2.indexOf(";")>=0)
				  {
					Toast toast = Toast.makeText(Filters.instance, getResources().getString(R.string.filter_toast3), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					return;
				  }
			      
			      
			      // An edit with a negative position falls through to the add branch and appends
			      // instead.
			      if (mode.equals("edit") && position>=0)
			      {
						origVals[position]=val;
						replaceVals[position]=val2;
			      }
			      else
			      {
			    	// Adding grows both arrays by one, copying the old pairs and putting the new
			    	// one last. With no filters yet, both arrays become length 1.
			    	if (origVals==null || origVals.length<=0)
			    	{
			    		origVals = new String[1];
			    		replaceVals = new String[1];
			    	}
					else
					{
						String[] prevOrig = origVals;
						String[] prevReplace = replaceVals;
						origVals = new String[prevOrig.length+1];
						replaceVals = new String[prevReplace.length+1];
					    for (int i=0;i<prevOrig.length;i++)
					    {
					      origVals[i]=prevOrig[i];
					      replaceVals[i]=prevReplace[i];
					    }
			    	}
			    	origVals[origVals.length-1]=val;
			    	replaceVals[replaceVals.length-1]=val2;
			      }

			      refreshList(position);             
		      }
		    });
		    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface d,int which)
		      {
		    	  StringUtil.logDialogClick(d, 5, "EVENT, filters AddEditFilter cancel onclick");
		      }
		    });
		    
		    AlertDialog dialog2=dialog.create();
		    dialog2.setTitle(title);
		    dialog2.setIcon(R.drawable.dropdown);
		    dialog2.show();
	    }
	    catch (Throwable e)
	    {
	        AppCore.getLogger().logException(2, "filters AddEditFilter",e);
	    }
	}
 
	@Override
	public void onConfigurationChanged(Configuration conf) 
	{
		try
		{
			  super.onConfigurationChanged(conf);
		}
		catch (Throwable e)
		{
			AppCore.getLogger().logException(2, "filters onConfigurationChanged",e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		try
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_filters, menu);

			super.onCreateOptionsMenu(menu);
			return true;
		}
		catch (Throwable e)
		{
			AppCore.getLogger().logException(2, "filters onCreateOptionsMenu",e);
		}
		return false;
	}
	
	@Override
	public void onDestroy()
	{
		try
		{
			super.onDestroy();
			instance = null;
			AppCore.getLogger().logEvent("EVENT, filters destroyed",5);
		    if (PhoneService.chatVisible) PhoneService.callHeld=false;

			FilterAdapter adapter = new FilterAdapter(Filters.this,
			    		filterList,
				    R.layout.filters_row,
				    new String[]{"filter_origval","filter_replaceval"},
				    new int[]{R.id.filter_origval,R.id.filter_replaceval});
			    
			// Empties the rows and binds an empty adapter before saving; what gets written comes
			// from the arrays, not the rows.
			filterList.clear();
		    setListAdapter(adapter);
			

		    // If nothing was loaded or added, the setting is left as it was.
		    if (origVals==null || replaceVals==null) return;

		    String vals="";
		    String vals2="";

		    for (int i=0;i<origVals.length;i++)
		    {
				// Pairs with a null on either side are skipped. The rest are joined with commas in
				// the same order in both strings.
				if (origVals[i]==null || origVals[i].length()<0 || replaceVals[i]==null) continue;
		      if (vals.length()>0)
		      {
		    	  vals=vals+",";
		    	  vals2=vals2+",";
		      }
		      vals=vals+origVals[i];
		      vals2=vals2+replaceVals[i];
		    }
		    
		    // For origVals [a,b] and replaceVals [x,y] this gives "a,b;x,y". If every pair was
		    // removed, the empty string is saved, which onCreate reads back as no filters.
		    String set="";
		    if (vals.length()>0)
		      set=vals+";"+vals2;
		    
		    if (Settings.instance!=null)
		      Settings.instance.saveParameter("filters", set);
		    else
		      AppCore.getLogger().setSetting("filters", set);
		}
		catch (Throwable e)
		{
			AppCore.getLogger().logException(2, "filters destroy",e);
		}
	}

	@Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
		try
		{
	        super.onListItemClick(l, v, position, id);
	        
	        showAddEditDialog("edit", position);
	        AppCore.getLogger().log(5, "EVENT, filters onListItemClick");
          }
          catch (Throwable e)
          {
  		    AppCore.getLogger().logException(2, "filters list onclick",e);
          }
    }  


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		try
		{
		    switch (item.getItemId())
		    {
		      // The same add action as the add button.
		      case R.id.add_filter:
		    	  showAddEditDialog("add", -1);
		      return true;

		      default:
		    	return super.onMenuItemSelected(featureId, item);
		    }
		}
		catch (Throwable e)
		{
			AppCore.getLogger().logException(2, "filters onMenuItemSelected",e);
		}
		return false;
	}

	@Override
	public void onPause()
	{
		try
		{
			super.onPause();

		    if (PhoneService.chatVisible) PhoneService.callHeld=false;
			AppCore.getLogger().logEvent("EVENT, filters paused",5);
		}
		catch (Throwable e)
		{
			AppCore.getLogger().logException(2, "filters pause",e);
		}
	}

	@Override
	public void onRestart()
	{
		try
		{
			super.onRestart();

		    if (PhoneService.chatVisible) PhoneService.callHeld=true;
			AppCore.getLogger().logEvent("EVENT, filters restarted",5);
		}
		catch (Throwable e)
		{
			AppCore.getLogger().logException(2, "filters restart",e);
		}
	}
	
    @Override
    public void onResume() 
    {  
    	try
    	{
    		super.onResume();

    	    if (PhoneService.chatVisible) PhoneService.callHeld=true;
		    AppCore.getLogger().logEvent("EVENT, filters resumed",5);
    	}
		catch (Throwable e)
		{
			AppCore.getLogger().logException(2, "filters resume",e);
		}
    }
    
    @Override
    public void onStop()
    {
    	try
    	{
    		super.onStop();

    	    if (PhoneService.chatVisible) PhoneService.callHeld=false;
		    AppCore.getLogger().logEvent("EVENT, filters stopped",5);
    	}
		catch (Throwable e)
		{
			AppCore.getLogger().logException(2, "filters stop",e);
		}
    }

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Passes memory pressure to the running PhoneService, tagged with this screen's name
		// string.
		PhoneService service = PhoneService.instance;
		if (service != null)
			service.handleTrimMemory(level, "flters");
	}

	@Override
    public void onUserInteraction()
    {
		try
		{
			// Records the time of the last touch or key in PhoneService.lastFlagTime.
			PhoneService.lastFlagTime=Engine.nowMillis(); 
		}
		catch (Throwable e)
		{
	      AppCore.getLogger().logException(3, "filters onUserInteraction",e);
		}
    }

	/**
	 * A SimpleAdapter that binds the two text columns as usual and then styles each row's layout
	 * through the logger.
	 */
	public static class FilterAdapter extends SimpleAdapter
	{
	    public FilterAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to) 
		{
			super(context, data, resource, from, to); 
	    }

		@Override
	     public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				View v = super.getView(position, convertView, parent);

				if(v != null)
			    {
					LinearLayout layout = (LinearLayout)v.findViewById(R.id.filters_row_layout);	
			    	// Row views may be reused through convertView, so the styling is applied on
			    	// every call.
			    	AppCore.getLogger().styleLayout(Filters.instance, layout, 3);
		    	}

		    	return v;
			}
		    catch(Throwable e)
			{
				AppCore.getLogger().logException(2, "filters SpecialAdapter getView",e);
			}
			// On any failure the row view returned is null.
			return null;
	     }

	}
}
