/*
 * Lists the current account's chat and SMS conversations, one row per conversation file found in
 * the app's files directory. Each resume builds a fresh SpecialAdapter over the shared rows list
 * and runs PopulateTask, whose background call to populateList scans the file names, resolves
 * display names through the contact name cache and swaps the new rows in on the UI thread.
 * SpecialAdapter then styles each row and sets a contact photo or a default icon. The static
 * inboxFileNames and inboxTypes lists stay index-aligned with the rows, so a click at a position
 * finds its file and type at that same index. When no conversation exists the list hands off to
 * startNewChat(true), and the options menu can delete every listed file.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.CrashReporter;
import app.tunnel.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sip.phone.app.R;

public class ChatInboxList extends ListActivity {
    /**
     * Set in onCreate and cleared in onDestroy; SpecialAdapter.getView passes it to styleLayout as
     * the context for styling each row.
     */
    public static ChatInboxList activeInstance;
    /**
     * Names that passed populateList's filter, rebuilt on every scan; their order is the row
     * order, which onListItemClick relies on.
     */
    public static List<String> inboxFileNames;
    /**
     * Holds "sms" or "chat" for the file at the same index in inboxFileNames.
     */
    public static List<String> inboxTypes;
    public SpecialAdapter adapter=null;
    public TextView emptyView =null;
    public Button newMessageButton =null;
    /**
     * Written by startNewChat and read by startChatActivity, so a launch through startChatActivity
     * carries whatever the last startNewChat chose, or "" if it never ran.
     */
    public String chatAction ="";
    /**
     * Final so that every adapter built in createList shares this one list; rows are replaced in
     * place and never by assigning a new list.
     */
    public final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();


    public void showClearHistoryAlert()
    {
    	try
        {
            // The list is null before the first scan and empty when no conversation file matched;
            // either way only a toast is shown and no dialog opens.
            if(ChatInboxList.inboxFileNames==null || ChatInboxList.inboxFileNames.size()<=0)
            {
            	String msg = getResources().getString(R.string.err_msg_24);
            	try
                {
                    Toast toast = Toast.makeText(this,msg,Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
                    toast.show();
                }
                catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist ShowToast",ex0);}
            	
            	return;
            }

            final String title = getResources().getString(R.string.menu_chat_clear_history);
            final String msg = getResources().getString(R.string.delete_all_chat_alert);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                	AppCore.getInstance().log(5, "EVENT, smsinboxlist ClearAllHistory ok onclick");

                    // Deletes each file from the last scan before the list is rebuilt.
                    for(int q=0; q<ChatInboxList.inboxFileNames.size(); q++)
                    AppCore.deleteFile(ChatInboxList.inboxFileNames.get(q));

                    try
                    {
                        // Clearing the rows and re-setting the adapter empties the screen first;
                        // populateList then rescans synchronously on this UI thread, where
                        // runOnUiThread runs its block at once, so the rows show whatever files
                        // remain.
                        ChatInboxList.this.rows.clear();
                        ChatInboxList.this.setListAdapter(ChatInboxList.this.adapter);

                        ChatInboxList.this.populateList();
                        ChatInboxList.this.setListAdapter(ChatInboxList.this.adapter);
                        ChatInboxList.this.registerForContextMenu(ChatInboxList.this.getListView());
                        ChatInboxList.this.getListView().setTextFilterEnabled(true);
                    }
                    catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist list refresh",ex0);}
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                	AppCore.getInstance().log(5, "EVENT, smsinboxlist ClearAllHistory cancel onclick");
                    dialog.cancel();
                }
            });

            // The title and icon are set on the built dialog rather than on the builder.
            final AlertDialog MyAlert = builder.create();
            MyAlert.setTitle(title);
            MyAlert.setIcon( R.drawable.icon_warning);
            MyAlert.show();
        }
        catch(Throwable ex0){AppCore.getInstance().logException(3,"smsinboxlist ClearHistoryAlert",ex0);}
    }

	/**
	 * This runs on every resume. It builds a new adapter over the shared rows and reads the files
	 * for them off the UI thread.
	 */
	public void createList() {
        try {
        	PhoneService.chatInboxVisible = true;

            AppCore.getInstance().logEvent("EVENT, smsinboxlist created", 5);

        	// Binds the four row keys that populateList puts into each map to the row layout's
        	// views, in the same order.
        	adapter = new SpecialAdapter(this, rows, R.layout.chat_inbox_row,
        			new String[] {"name", "peer_number", "new_msg_count", "msg_type"},
        			new int[] {R.id.name, R.id.peer_number, R.id.new_msg_count, R.id.msg_type});

        	// An AsyncTask instance can execute only once, so each call creates its own.
        	PopulateTask pt = new PopulateTask();
            pt.execute("");

            AppCore.getInstance().logEvent("EVENT, smsinboxlist created FINISHED", 5);
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist CreateSmsInboxList",ex0);}
    }


    public class PopulateTask extends AsyncTask<String, Integer, String>
    {
        @Override
        public void onPreExecute()
        {
        }
        @Override
        public String doInBackground( final String ... params )
        {
            try{
                // Naming the thread makes this task recognisable in logs and thread dumps.
                Thread.currentThread().setName("AsyncTask CreateSmsInboxList");
                Log.v("ASYNCTASK", "PopulateTask doInBackground");

                CrashReporter.installHandler();

                // A cancelled task skips the scan; AsyncTask then calls onCancelled instead of
                // onPostExecute.
                if(isCancelled())return null;

                // populateList catches its own errors and returns "no"; the "ok" returned by the
                // catch below keeps an unexpected failure out of the new-chat path.
                return ChatInboxList.this.populateList();
            }
            catch(Throwable ex0){ AppCore.getInstance().logException(2,"smsinboxlist PopulateTask doInBackground",ex0); return "ok";}
        }
        @Override
        public void onPostExecute( final String res)
        {
        	try
        	{
        		Log.v("ASYNCTASK", "PopulateTask onPostExecute");

        		// "no" means the directory could not be read or the account has no conversation,
        		// so the list hands off to startNewChat(true), which finishes this activity after
        		// launching.
        		if(res!=null && res.equals("no"))
                {
                    ChatInboxList.this.emptyView.setText("");
                    ChatInboxList.this.startNewChat(true);
                }

                // Runs in every case, so the adapter, context menu and text filter are set up even
                // when the rows stay empty.
                ChatInboxList.this.setListAdapter(ChatInboxList.this.adapter);
                ChatInboxList.this.registerForContextMenu(ChatInboxList.this.getListView());
                ChatInboxList.this.getListView().setTextFilterEnabled(true);

                AppCore.getInstance().log(5, "EVENT, smsinboxlist PopulateTask list populated");
        	}
        	catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist PopulateTask onPostExecute", ex0);}
        }
    }

    public final String populateList()
    {
        try
        {
            AppCore.getInstance().logEvent("EVENT, smsinboxlist populateList START", 5);

            // list() returns bare names, or null when the directory cannot be read; null skips
            // straight to returning "no".
            final String[] localSmsFileNames=this.getFilesDir().list();

            if(localSmsFileNames != null)
            {
                // Fresh lists on each scan keep a rescan from appending to the previous entries.
                ChatInboxList.inboxFileNames = new ArrayList<String>();
                ChatInboxList.inboxTypes = new ArrayList<String>();

                for(int i=0; i<localSmsFileNames.length;i++)
                {
                     // A name qualifies when it contains one of the two prefixes and contains the
                     // current account after position 0; for account "me", "smsa___me___42.txt"
                     // passes while a name beginning with "me" fails the position test.
                     if(localSmsFileNames[i] != null && localSmsFileNames[i].length()>0 && ( localSmsFileNames[i].indexOf("chata___")>=0 || localSmsFileNames[i].indexOf("smsa___")>=0 ) && localSmsFileNames[i].indexOf(PhoneService.currentAccount)>0)
                         ChatInboxList.inboxFileNames.add(localSmsFileNames[i]);
                }

                 if(ChatInboxList.inboxFileNames == null) return "no";
                 // Zero matches falls through to the "no" return at the end.
                 final int size = ChatInboxList.inboxFileNames.size();
                 if (size > 0)
                 {
                     if(ChatInboxList.inboxFileNames == null) return "no";

                     String peerNum;
                     String tofromname;

                     final String[] numbers = new String[size];

                     for(int i=0; i<numbers.length; i++)
                     {
                     // Strips ".txt", then the prefix while recording the type, then the account
                     // on either side; "smsa___me___42.txt" gives "smsa___me___42", then "me___42"
                     // with type "sms", then "42". Adding the types here keeps inboxTypes aligned
                     // with numbers.
                     numbers[i] = inboxFileNames.get(i).replace(".txt", "");
                     if(numbers[i].indexOf("smsa___")>=0) { numbers[i] = numbers[i].replace("smsa___", ""); ChatInboxList.inboxTypes.add("sms"); }
                     if(numbers[i].indexOf("chata___")>=0) { numbers[i] = numbers[i].replace("chata___", ""); ChatInboxList.inboxTypes.add("chat"); }
                     numbers[i] = numbers[i].replace(PhoneService.currentAccount+"___", "");
                     numbers[i] = numbers[i].replace("___"+PhoneService.currentAccount, "");
                     }

                     boolean contactcacheChanged = false;

                     // The name cache is loaded lazily before the first lookup.
                     if(AppCore.contactNameCache==null)
                         AppCore.getInstance().loadContactNameCache();

                     final ArrayList<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();

                     for(int i=0;i<numbers.length;i++)
                     {
                         // Cache values may take the form "name_*_id"; this method keeps only the
                         // text before the marker, while SpecialAdapter.getView uses the id after
                         // it for the photo.
                         String pstr = AppCore.contactNameCache.get(numbers[i]);
                         if(pstr==null || pstr.length()<1)
                         {
                        	 // On a cache miss the contacts are asked; a found name is cached as
                        	 // "Name - " and flagged for saving. A miss caches nothing, so the
                        	 // lookup repeats on every scan.
                        	 tofromname = Call.getContactNameFromNumber(numbers[i], true);

                             if(tofromname!=null && tofromname.length()>0)
                             {
                                 pstr = tofromname + " - ";
                                 if(numbers[i]!=null && numbers[i].length()>0 && pstr!=null && pstr.length()>0)
                                 {
                                     AppCore.contactNameCache.put(numbers[i],pstr);
                                     contactcacheChanged = true;
                                 }
                             }
                             else pstr = "";
                         }
                         else
                         {
                             // For example "Ann_*_17" becomes "Ann"; a marker at position 0 leaves
                             // the value whole.
                             if(pstr.indexOf("_*_")>0)
                                pstr = pstr.substring(0,pstr.indexOf("_*_"));
                         }

                         peerNum = numbers[i];
                         // A name that contains the number itself is dropped, e.g. "Desk 42" for
                         // number "42", so the number is not shown twice.
                         if(pstr!=null && pstr.indexOf(peerNum)>=0)
                        	 pstr="";

                         // Appends the separator when it is missing, e.g. "Ann" becomes "Ann - ",
                         // while "Ann - " stays as it is.
                         if(pstr!=null && pstr.length()>0 && pstr.indexOf(" - ")<1)
                             pstr = pstr+" - ";
                         if(pstr==null) pstr = "";

                         final HashMap<String, Object> map = new HashMap<String, Object>();
                         // SMS rows take their unread count from priorityByName and chat rows from
                         // indexByName; a count of 3 gives "(3 " plus the new_msg string plus ")",
                         // and an absent or zero count gives "".
                         if(ChatInboxList.inboxTypes.get(i).equals("sms"))
                         {
                             String smscnt = "";
                             if(PhoneService.priorityByName.get(numbers[i]) != null && PhoneService.priorityByName.get(numbers[i])>0)
                                 smscnt = "("+Integer.toString(PhoneService.priorityByName.get(numbers[i]))+" " + getResources().getString(R.string.new_msg) + ")";
                             map.put("name", pstr);
                             map.put("peer_number", numbers[i]);
                             map.put("new_msg_count", "" + smscnt);
                             map.put("msg_type", getResources().getString(R.string.msg_type_sms));
                         }
                         else
                         {
                             String chatcnt = "";
                             if(PhoneService.indexByName.get(numbers[i]) != null && PhoneService.indexByName.get(numbers[i])>0)
                                 chatcnt = "("+Integer.toString(PhoneService.indexByName.get(numbers[i]))+" " + getResources().getString(R.string.new_msg) + ")";
                             map.put("name", pstr);
                             map.put("peer_number", numbers[i]);
                             map.put("new_msg_count", "" + chatcnt);
                             map.put("msg_type", getResources().getString(R.string.msg_type_chat));
                         }

                         // Maps collect in this local list so the shown rows change only in the
                         // UI-thread block below.
                         found.add(map);
                     }

                     // The shown rows change on the UI thread only, all at once, so a run that
                     // overlaps an earlier one replaces its rows instead of adding to them.
                     runOnUiThread(new Runnable() { public void run() {
                         rows.clear();
                         rows.addAll(found);
                         if(getListAdapter() instanceof SpecialAdapter) ((SpecialAdapter)getListAdapter()).notifyDataSetChanged();
                     }});

                     // The cache is saved once per scan, and only when new names were added.
                     if(contactcacheChanged)
                     AppCore.getInstance().saveContactNameCache();

                     // Returning here skips the FINISHED log, which therefore appears only on the
                     // paths that return "no".
                     return "ok";
                 }
            }

            AppCore.getInstance().logEvent("EVENT, smsinboxlist populateList FINISHED", 5);
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist populateList", ex0);}
        return "no";
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        try
        {
            // The single menu item gets id 0, which onMenuItemSelected matches.
            menu.add(0, 0, 0, R.string.menu_chat_clear_history).setIcon(null);
        }
        catch(Throwable ex0){AppCore.getInstance().logException(3,"smsinboxlist onCreateOptionsMenu",ex0);}
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        try
        {
            switch (item.getItemId())
            {
                case 0: //menu
                    this.showClearHistoryAlert();
                    break;
                // Any other item falls through to the default handling.
                default:
                    return super.onMenuItemSelected(featureId, item);
            }
            return true;
        }
        catch(Throwable ex0){AppCore.getInstance().logException(3,"smsinboxlist onMenuItemSelected",ex0);}
        // An exception in the handler reports the item as not handled.
        return false;
    }


    /**
     * Lets SimpleAdapter bind the row text, then styles the row and sets the contact image, with
     * lookups throttled through AppCore.photoLookupTimes.
     */
    public static class SpecialAdapter extends SimpleAdapter
    {
        /**
         * Constructor
         *
         * @param context
         *            The context where the View associated with this SimpleAdapter is running
         * @param data
         *            A List of Maps. Each entry in the List corresponds to one row in the list. The
         *            Maps contain the data for each row, and should include all the entries specified
         *            in "from"
         * @param resource
         *            Resource identifier of a view layout that defines the views for this list
         *            item. The layout file should include at least those named views defined in "to"
         * @param from
         *            A list of column names that will be added to the Map associated with each
         *            item.
         * @param to
         *            The views that should display column in the "from" parameter. These should all be
         *            TextViews. The first N views in this list are given the values of the first N columns
         *            in the from parameter.
         */
        public SpecialAdapter(final Context context, final List<HashMap<String, Object>> data, final int resource,
                final String[] from, final int[] to) {

            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            try
            {
                // SimpleAdapter has already bound the from/to values here, so the peer_number view
                // holds the number read back below.
                final View view = super.getView(position, convertView, parent);

                LinearLayout l1 = null;

                if(view!=null)
                {
                    l1 = (LinearLayout)view.findViewById(R.id.chat_inbox_row_layout);
                	AppCore.getInstance().styleLayout(ChatInboxList.activeInstance, l1, 3);
                }

                // Check to ensure that the view retrieved is valid
                if (view  == null)
                {
                	AppCore.getInstance().log(2,"ERROR, chatinboxlist SpecialAdapter getView, view is NULL");
                    return null;
                }

                final ImageView SpecialImageView = (ImageView) view.findViewById(R.id.chatinbox_ct_img);

                TextView t1 = (TextView)view.findViewById(R.id.peer_number);

                String name = "";
                String val = "";

                if(t1!=null)
                {
                	// The number is read back from the bound TextView rather than from the data
                	// list.
                	val = t1.getText().toString();
                	if(val == null) val = "";
                }

                boolean found=false;

                if(val.length()>0)
                {
                    if(AppCore.contactNameCache!=null)
                    {
                	    String t = AppCore.contactNameCache.get(val);
                	    // The text after "_*_" serves as a contact id, so "Ann_*_17" gives "17"; a
                	    // missing or leading marker falls back to
                	    // Call.getContactNameFromNumber(val). With no cache loaded, name stays "".
                	    if(t==null || t.length()<1 || t.indexOf("_*_")<1)
                	            name = Call.getContactNameFromNumber(val);
                	    else
                	            name = t.substring(t.indexOf("_*_")+3);
                    }
                    
        		    if (name == null) name = "";
        		    // A blank result becomes "-1", which the numeric test below rejects, so such
        		    // rows get the default icon.
        		    if (name.trim().length() < 1) name = "-1";
        		    else name = name.trim();
                }

                // Only a name that parses to zero or more is treated as a contact id and looked up
                // for a photo.
                if(AppCore.notEmpty(name) && AppCore.parseLong(name,-1L)>=0)
        		{
        		    if(AppCore.photoLookupTimes == null) AppCore.photoLookupTimes = new HashMap<String,Long>();
                        
                    long now = AppCore.now();

        		    // photoLookupTimes stores the time of a failed lookup per id. Within 30 days
        		    // (2,592,000,000 ms) there is no retry; an older or non-positive stamp is
        		    // removed so that the next getView retries. This call still draws the default
        		    // icon.
        		    if(AppCore.photoLookupTimes.containsKey(name)) //az id hashben benne van mar
                    {
                        long last=AppCore.photoLookupTimes.get(name);
                        if(last>0 && now-last<=30L*24*60*60*1000) //kb 30 napja
                        { //tul hamar lett volna megint probalkoznunk -> rajzunk default
                        }
                        else
                        {
                            AppCore.photoLookupTimes.remove(name);
                            AppCore.photoCacheChanged=true;
                        }
                    }
                    else
                    {
        		        // With no stamp the photo URI is queried; a hit sets the image, and a miss
        		        // records the current time to start the 30-day wait.
        		        Uri uri = AppCore.getInstance().getContactPhotoUri(AppCore.parseLong(name, -1L));
                        if (uri != null)
                        {
                            SpecialImageView.setImageURI(uri);
                    		found=true;
                        }
                        else
                        {
                            AppCore.photoLookupTimes.put(name,now);
                            AppCore.photoCacheChanged=true;
                        }
                    }
                }
        		     
        		//itt rajzolunk default ikont mindig ha nem talaltunk picture-t a contactnak
        		if(!found)
        		{

                    // The default icon follows the theme reported for TabAct.instance.
                    if(AppCore.getInstance().isDarkTheme(TabAct.instance))
        			    SpecialImageView.setImageResource(R.drawable.default_contact_img_black);
        			else
        			    SpecialImageView.setImageResource(R.drawable.default_contact_img_white);
        		}
                return view;
            }
            catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist SpecialAdapter getView",ex0);}
            // After an exception no view is returned for the row.
            return null;
        }
    };

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
    	try
    	{
    	    super.onListItemClick(l, v, position, id);

            AppCore.getInstance().log(4, "EVENT, smsinboxlist onListItemClick");

            // The peer number is what populateList shows: the file name without its prefix and
            // the account, e.g. "chata___acct___1234.txt" and "chata___1234___acct.txt" give "1234".
            // position indexes inboxFileNames directly.
            String peerNum = ChatInboxList.inboxFileNames.get(position).replace(".txt", "").replace("smsa___", "").replace("chata___", "");
            peerNum = peerNum.replace(PhoneService.currentAccount+"___", "").replace("___"+PhoneService.currentAccount, "");
            // Opening a conversation drops its unread count, so the next scan shows none for that
            // peer.
            if(ChatInboxList.inboxTypes.get(position).equals("sms"))
            {
               if(PhoneService.priorityByName.get(peerNum) != null )
                PhoneService.priorityByName.remove(peerNum);
            }
            if(ChatInboxList.inboxTypes.get(position).equals("chat"))
            {
               if(PhoneService.indexByName.get(peerNum) != null )
                 PhoneService.indexByName.remove(peerNum);
            }
    		
    		Intent chatIntent = new Intent(this, Chat.class);
            // Passes the stored file type, "sms" or "chat", as the action, unlike startNewChat,
            // which derives the action from settings; the number also fills tofromname.
            chatIntent.putExtra("action", ChatInboxList.inboxTypes.get(position));
            chatIntent.putExtra("tofrom", peerNum);
            chatIntent.putExtra("tofromname", peerNum);
            chatIntent.putExtra("message", "");
   		    startActivity(chatIntent);  		
    	}
    	catch(Throwable ex0){AppCore.getInstance().logException(3,"smsinboxlist onListItemClick",ex0);}

    }

    @Override
    public void onRestart()
    {
        try
        {
            super.onRestart();
            // Sets the same inbox-visible flag that onResume sets.
            PhoneService.chatInboxVisible = true;
            AppCore.getInstance().logEvent("EVENT, smsinboxlist restarted", 5);
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist onRestart",ex0);}
    }

    @Override
    public void onResume()
    {
      	try
        {
      		super.onResume();

            // Records the resume time in PhoneService.createdAtMillis.
            PhoneService.createdAtMillis = Engine.nowMillis();
            PhoneService.chatInboxVisible = true;

            AppCore.getInstance().logEvent("EVENT, smsinboxlist resumed", 5);

            // Rebuilding on every resume lets the rows reflect files that changed while the screen
            // was away.
            createList();
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist resume",ex0);}
    }

    @Override
    public void onPause()
    {
       	try
        {
             super.onPause();

            PhoneService.chatInboxVisible = true;

            AppCore.getInstance().logEvent("EVENT, smsinboxlist paused", 5);

            // The rows are emptied on pause, so the list stays blank until the next resume's scan
            // fills it.
            rows.clear();
            setListAdapter(adapter);

            AppCore.getInstance().logEvent("EVENT, smsinboxlist destroyed", 5);
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist destroy",ex0);}
    }

    @Override
    public void onStop()
    {
       	try
        {
            super.onStop();
            PhoneService.chatInboxVisible = true;
            AppCore.getInstance().logEvent("EVENT, smsinboxlist stopped", 5);
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist stop",ex0);}
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy()
    {
       	try
        {
            super.onDestroy();
            // Cleared so that getView no longer receives this finished activity as its styling
            // context.
            ChatInboxList.activeInstance = null;
            PhoneService.chatInboxVisible = false;
            AppCore.getInstance().logEvent("EVENT, smsinboxlist destroyed", 5);
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist onDestroy",ex0);}
    }

    @Override
    public void onConfigurationChanged( final Configuration newConfig )
    {
    	try
        {
    	super.onConfigurationChanged( newConfig);
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist onConfigurationChanged",ex0);}
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        try
        {
        	super.onCreate(savedInstanceState);
            
        	AppCore.getInstance().registerActivity(this);

            AppCore.getInstance().initContext(this,"");
            
            setContentView(R.layout.chat_inbox_list);    
            
        	AppCore.applyTheme(this);
        	
        	AppCore.getInstance().applyTheme(this);

            this.emptyView = (TextView) findViewById(R.id.sms_list_empty);

    		// Must be set before any row is drawn, because SpecialAdapter.getView styles rows with
    		// it.
    		ChatInboxList.activeInstance = this;
    		
    		PhoneService.missedChatCount = 1;

            newMessageButton = (Button) findViewById(R.id.new_message);
            
          	AppCore.getInstance().styleLayout(this, newMessageButton, 0);
            
            // The button calls startNewChat(false), which keeps this list open underneath the new
            // chat.
            newMessageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                	AppCore.getInstance().log(5, "EVENT, smsinboxlist onCreate newmessage onclick");
                    ChatInboxList.this.startNewChat(false);
                }
            });
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist onCreate",ex0);}
    }


    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // The memory signal is forwarded only when the service instance exists.
        if(PhoneService.instance!= null) PhoneService.instance.handleTrimMemory(level,"smsinboxlist");
    }


    @Override
    public void onUserInteraction()
    {
        try
        {
        	// Each touch or key press updates PhoneService.lastFlagTime.
        	PhoneService.lastFlagTime = Engine.nowMillis();
        }
        catch(Throwable ex0){AppCore.getInstance().logException(3,"smsinboxlist onUserInteraction",ex0);}
    }

    public void startChatActivity(String tofrom, String message, boolean finishAfter)
    {
        try
        {
          	AppCore.getInstance().log(4, "EVENT, smsinboxlist StartChatActivity");

            Intent chatIntent = new Intent(this, Chat.class);
            // chatAction is set by startNewChat, which calls this method after choosing it.
            chatIntent.putExtra("action", chatAction);
            chatIntent.putExtra("tofrom", tofrom);
            chatIntent.putExtra("tofromname", tofrom);
            chatIntent.putExtra("message", message);

            ChatInboxList.this.startActivity(chatIntent);

            // With finishAfter true this list closes once the chat is launched.
            if(finishAfter) finish();
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"smsinboxlist StartChatActivity",ex0);}
    }

    public void startNewChat(boolean finish)
    {
        try
        {
            // A negative setting decides by smsUri: a value shorter than 3 characters counts as
            // unset and gives "voipchat"; otherwise the native SMS app opens the inbox and the
            // return skips startChatActivity.
            if (SettingsCache.textMessaging < 0)
            {
                if (SettingsCache.smsUri == null || SettingsCache.smsUri.length() < 3)
                    chatAction = "voipchat";
                else //native sms app
                {
                	AppCore.getInstance().openSmsApp(ChatInboxList.this, "inbox", "", "", finish);
                    return;
                }
            }
            else
            {
                // Settings 3, 4 and 5 map to "apisms", "nativesms" and "voipsms"; every other
                // non-negative value gives "voipchat".
                if (SettingsCache.textMessaging == 3) chatAction = "apisms";
                else if (SettingsCache.textMessaging == 4) chatAction = "nativesms";
                else if (SettingsCache.textMessaging == 5) chatAction = "voipsms";
                else chatAction = "voipchat";
            }

            // The chat opens with no recipient and no message.
            startChatActivity("", "", finish);
        }
        catch(Throwable ex0){AppCore.getInstance().logException(2,"phone StartChat",ex0);}
	}
  }
