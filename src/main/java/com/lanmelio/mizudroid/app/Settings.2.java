package com.lanmelio.mizudroid.app;

import sip.phone.app.R;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.calllog.AppCore;
import app.calllog.StatusBarHeightTask;
import app.tunnel.Engine;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Settings extends ListActivity 
{	
	public static Settings instance = null;	
	// page to open on the next create, negative when none is pending
	public static int lastStatusCode = -5;
	public static boolean loginClickPending = false;
	public ProgressDialog progressDialog;
	public String textValue;
	public EditText firstInput = null;
	public EditText secondInput = null;
	public EditText thirdInput = null;
	public LinearLayout loginLayout = null;
	public String origin = "";
	public boolean autoCreate = false;
	public TextView titleView=null;
	public EditText extraEdit = null;
	public LinearLayout searchLayout = null;
	public boolean canSwitchBasic = true;
	// id of the settings page currently shown
	public int itemsPerPage = 20;
	public View footerView = null;
	public BackgroundTask autoLoginTask = null;
	public boolean basicLevel = true;
	public int commentPage=0;
	public boolean adapterReady=false;
	public SettingsRowAdapter adapter=null;
	
    public final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
    
    public static class SettingsRowAdapter extends SimpleAdapter
    {
		public SettingsRowAdapter(Context context, List<HashMap<String, Object>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			View row =null;
        	try {
        		// The theme is applied to every row each time it is bound, so recycled rows get it
        		// again. If the base view is null, convertView is returned instead.
        		row = super.getView(position, convertView, parent);
        		if (row!=null) {
    				LinearLayout r_sett = (LinearLayout)row.findViewById(sip.phone.app.R.id.settings_row_layout);
    				AppCore.getInstance().applyTheme(instance, r_sett, 3);
        		}
        		else if (convertView!=null) return convertView;
        		
        	} catch (Throwable e) { AppCore.getInstance().log(2, "settings SpecialAdapter getView", e); }
        	return row;
        }
    }
    
    public void showMainSettings() {
    	try {
			itemsPerPage = AppCore.decodeInt("0", 0);
			refreshList(0,"");
			
			String name_title = this.getResources().getString(sip.phone.app.R.string.settings_title);
			titleView.setText(name_title);
			
    	} catch (Throwable e) { AppCore.getInstance().log(2, "settings ShowSettings", e); }
    }
    
    /** Called when the activity is first created. */
   @Override
    public void onCreate(Bundle icicle) {	   
        try {
            super.onCreate(icicle);
        	PhoneService.networkReady = false;
            AppCore.checkpoint();

    		AppCore.getInstance().init();
            PhoneService.lastSignal = Thread.currentThread().getId();
           	AppCore.getInstance().setActivity(this);

            AppCore.checkpoint();
            
           	instance = this;

            Bundle extras = getIntent().getExtras();
			String fcm_action = "";
			String fcm_peer = "";
            if (extras != null) {
                origin = extras.getString("startedfrom");
				fcm_action = extras.getString("fcmaction");
				fcm_peer = extras.getString("fcmpeer");
            }

			 boolean start_register = (fcm_action != null && fcm_action.equals("startandregister"));

			if (start_register)
			{
            	AppCore.checkpoint();

				PhoneService.registrationInProgress = true;
				initializeSettings(this, false);

				if (fcm_peer != null && fcm_peer.length() > 0)
					PhoneService.apiCallTarget = fcm_peer.trim();

				// finish() does not return, so the rest of onCreate still runs on this path: the
				// service starts and the layout is set as well.
				finish();
            	AppCore.checkpoint();
			}

			PhoneService.initialize();
 
            startTheService(false);

            AppCore.checkpoint();
            
            String extra = "";
        	if (!"frommenu".equals(origin)) extra = "settings_not_frommenu";
        	
        	AppCore.getInstance().onScreenCreated(this,extra);
        	
        	// A pending page is used once. It is reset to -5 so a later create opens the default
        	// page.
        	if (lastStatusCode>=0) {
        		itemsPerPage = lastStatusCode;
        		lastStatusCode = -5;
        	}

            setContentView(sip.phone.app.R.layout.settings_list);
            
            AppCore core = AppCore.getInstance();
            try {
            	new Handler().postDelayed(new StatusBarHeightTask(core, this), 1800L);
            } catch (Throwable e) { core.log(2, "commongui GetStatusBarHeight", e); }

			// The task posted above runs only after 1800 ms, so this reset always happens before
			// it.
			core.setValue("statusbarheight", "0");

            titleView = (TextView) findViewById(sip.phone.app.R.id.settings_title);
        	String name_title = this.getResources().getString(sip.phone.app.R.string.loading);
        	titleView.setText(name_title);
			
			AppCore.checkpoint();
        	
            int res2 = AppCore.readAccounts();
        	AppCore.getInstance().log(2, "EVENT, settings onCreate ReadAccounts: "+Integer.toString(res2));
            
        	AppCore.getInstance().logEvent("EVENT, settings created", 5);                      
            AppCore.checkpoint();
        } catch (Throwable e) 
        { AppCore.getInstance().log(2, "create settings", e); }
    }
    
    @Override
    public void onDestroy() { 
        try {
        	AppCore.checkpoint();
        	
            super.onDestroy();
        
            // Cleared only if it still points here, so a newer Settings created before this one's
            // destroy keeps its reference.
            if (instance==this) instance = null;
            
            commentPage = 0;
            
            if (autoLoginTask!=null) {
            	AppCore.checkpoint();
            	// Detaches the task from this activity. The task is cancelled only when the
            	// activity is really finishing.
            	autoLoginTask.settings = null;
            	if (isFinishing())	autoLoginTask.cancel(false);
            }

        	AppCore.checkpoint();

        	AppCore.getInstance().logEvent("EVENT, settings destroyed", 5);
        	
        	adapterReady = false;
        	
            if (PhoneService.chatVisible) {
            	PhoneService.inSettings = false;
            }
            
        	AppCore.checkpoint();

			autoCreate = false;            

            AppCore.checkpoint();

            hideNotifications();
            
            AppCore.checkpoint();

			if (progressDialog!=null) {            
				AppCore.checkpoint();
				progressDialog.dismiss();
			}
			
            AppCore.checkpoint();
            
        } catch (Throwable e) { AppCore.getInstance().log(2, "settings destroy", e); }
        
        // Done outside the try so both references are dropped even if an earlier step throws.
        footerView = null;
        
        adapter = null;

       	AppCore.checkpoint();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	try {
    		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                // Only the first event of a held back key is handled. Repeats fall through to the
                // default handling.
                if(event.getRepeatCount() == 0) {                	
                	
                	long currentTime = Engine.getCurrentTime();
                	long waitingStartTime = AppCore.lastBackKeyTime;
                	// Stored on every back press, so the next press on the top page can tell
                	// whether it came within 3000 ms.
                	AppCore.lastBackKeyTime = currentTime;
    				                
                	int max = AppCore.decodeInt("20", 0);
                	if (itemsPerPage==max) {           		
                		int selectedItem = -1;                		
               			// Checked in order, first match wins. Receiver mode or callreceiver "0"
               			// exits. A second press within 3000 ms exits, e.g. presses at t and
               			// t+2500. Stored login data saves instead of leaving. Otherwise the screen
               			// just finishes.
               			if (Engine.receiverMode==1 || getParameter("callreceiver").equals("0")) selectedItem = 5;
               			else if (waitingStartTime>0 && (currentTime-waitingStartTime<3000)) selectedItem = 3;
               			else if (Engine.allowNewUser && getParameter("sipusername").length()>0 && getParameter("password").length()>0) selectedItem = 10;
               			else if (getParameter("sipusername").length()>0 && getParameter("password").length()>0 && getParameter("serveraddress_user").length()>0) selectedItem = 10;
                		
                		switch(selectedItem) {
                			case 3:
                				AppCore.getInstance().log(2, "EVENT, settings Exit App on back key");
                				finish();
                				break;
                    		case 5:
                    			AppCore.getInstance().log(5, "EVENT, settings onKeyDown back button exit");
                    			finish();
                    			break;                    
                    		case 10:                    			
                    			this.showToast(this.getResources().getString(sip.phone.app.R.string.oe_hint));
                    			AppCore.getInstance().log(5, "EVENT, settings onKeyDown back key OnSaveSettingsClicked have login data");
                    			onSaveSettingsClicked(false);
                    			break;
                    		default:  
                    			finish();
                    		   break;
                    	}
                	}
                	else {
                		AppCore.getInstance().log(5, "EVENT, settings onKeyDown back settings submenu");
                		// Each submenu maps to its parent page. Page "0" goes to the top page, and
                		// its comment page is reset.
                		if (itemsPerPage==AppCore.decodeInt("0", 0)) {
                			itemsPerPage = AppCore.decodeInt("20", 0);
                			commentPage = 0;
                			refreshList(0,"");
                			
                			String name_title = this.getResources().getString(sip.phone.app.R.string.settings_title_login);
                			titleView.setText(name_title);
                		}
                		else if (itemsPerPage==AppCore.decodeInt("1", 0) || itemsPerPage==AppCore.decodeInt("2", 0) || itemsPerPage==AppCore.decodeInt("3", 0)
								|| itemsPerPage==AppCore.decodeInt("4", 0) || itemsPerPage==AppCore.decodeInt("9", 0)) {
                			itemsPerPage = AppCore.decodeInt("0", 0);
                			refreshList(0,"");
                			
                			String name_title = this.getResources().getString(sip.phone.app.R.string.settings_title);
                			titleView.setText(name_title);
                		}
                		else if (itemsPerPage==AppCore.decodeInt("5", 0)) {    
                			if (basicLevel)	showMainSettings();
                			else {
                				itemsPerPage = AppCore.decodeInt("4", 0);
	                			refreshList(0,"");
	                			
	                			String name_title = this.getResources().getString(sip.phone.app.R.string.settings_title);
	                			name_title += " - "+this.getResources().getString(sip.phone.app.R.string.sett_display_name_submenu_general);
	                			titleView.setText(name_title);
                			}
                		}
                		else if (itemsPerPage==AppCore.decodeInt("8", 0)) {                			
                			itemsPerPage = AppCore.decodeInt("2", 0);
                			refreshList(0,"");
                			
                			String name_title = this.getResources().getString(sip.phone.app.R.string.settings_title);
                			name_title += " - "+this.getResources().getString(sip.phone.app.R.string.sett_display_name_submenu_media);
                			titleView.setText(name_title);
                		}
                		else if (itemsPerPage==6) {                			
                			itemsPerPage = AppCore.decodeInt("0", 0);
                			refreshList(0,"");
                			
                			String name_title = this.getResources().getString(sip.phone.app.R.string.settings_title);
                			titleView.setText(name_title);
                		}
                		
                	}
                	// A back press on any page not listed above is still consumed and leaves the
                	// page unchanged.
                	return true;
                } 
            }  

            return super.onKeyDown(keyCode, event);
    	} catch (Throwable e) { AppCore.getInstance().log(2, "settings onKeyDown", e);return false; }
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	
		try {
			int id = item.getItemId();

			if (id == sip.phone.app.R.id.new_user) {
				onNewUserClicked();
				return true;
			}
			if (id == sip.phone.app.R.id.savesettings) {
				AppCore.getInstance().log(5, "EVENT, settings menu save onclick");
				onSaveSettingsClicked(false);
				return true;
			}

			// Ids 4 to 9 are the plain items added in onPrepareOptionsMenu. The inflated resource
			// ids are checked first.
			switch (id) {
				case 4:
					toggleBasicAdvanced();
					break;
				case 5:/* Show Help */
					AppCore.getInstance().showHelp(this);
					break;
				case 6:
					showMainSettings();
					break;
				case 7: try {
					// Full app exit only once a registration has ever happened. Otherwise the
					// screen closes and the service is stopped.
					if (getIntParameter("ever_registered", 0) > 0 || AppCore.getInstance().getIntValue("ever_registered", 0, false) > 0) {
						AppCore.getInstance().exitApp(this, false);
					} else {
						finish();
						stopService(new Intent(this, PhoneService.class));
					}
				} catch (Throwable e) {AppCore.getInstance().log(2, "settings Exit", e);}
					break;
				case 8:
					toggleSearch();
					break;
				case 9:
					forgotPasswordAction();
					break;

				default:
					return super.onMenuItemSelected(featureId, item);
			}
			return true;
		}
		catch (Throwable e) { AppCore.getInstance().log(2, "settings onMenuItemSelected", e);return false; }
    }
    
    @Override
    public void onPause() {
        try {
        	AppCore.checkpoint();
            super.onPause();
            
            if (PhoneService.chatVisible) PhoneService.inSettings = false;
            
            AppCore.checkpoint();

            // The new adapter wraps the same rows list. Clearing it before setListAdapter leaves
            // the list empty while paused.
            SettingsRowAdapter emptyAdapter = new SettingsRowAdapter(this, rows, sip.phone.app.R.layout.settings_row,
            				new String[] {"display_name", "display_name_bold", "comment", "type", "sett_name"},
                            new int[] {sip.phone.app.R.id.display_name, sip.phone.app.R.id.display_name_bold, sip.phone.app.R.id.comment, sip.phone.app.R.id.type, sip.phone.app.R.id.sett_name});

            AppCore.checkpoint();

            rows.clear();
            
            AppCore.checkpoint();
            setListAdapter(emptyAdapter);
            
            AppCore.checkpoint();
            
            if (footerView!=null) {            	
            	AppCore.checkpoint();
            	getListView().removeFooterView(footerView);
            }
            
            AppCore.checkpoint();
            
            AppCore.getInstance().logEvent("EVENT, settings paused", 5);
            
        } catch (Throwable e) { AppCore.getInstance().log(2, "settings pause", e); }
        
        AppCore.checkpoint();
    }
	   
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
        	AppCore.checkpoint();
        	// The menu is rebuilt on every prepare, so old items are removed first to avoid
        	// duplicates.
        	menu.clear();
        	
            MenuInflater mi = getMenuInflater();
            
            AppCore.checkpoint();

			// The new-user entry needs both the feature flag and a registration URI longer than 4
			// characters. It never appears when opened from the menu.
			if (Engine.allowNewUser && (origin==null || !origin.equals("frommenu"))) {
				String new_user_reg_uri = getParameter("new_user_reg_uri");				
				if (new_user_reg_uri!=null && new_user_reg_uri.length()>4) mi.inflate(sip.phone.app.R.menu.menu_new_user, menu);
			}
            
            AppCore.checkpoint();
            mi.inflate(sip.phone.app.R.menu.menu_settings, menu);
            
            AppCore.checkpoint();
         
            // Brand 53 never gets the show-settings or basic/advanced items.
            if (Engine.brandId!=53) {
	            
	            if (itemsPerPage==AppCore.decodeInt("20", 0)) {
	            	if (Engine.featureLevel>7) {
	            		MenuItem menuAbout;
		            	menuAbout = menu.add(0, 6, 0, sip.phone.app.R.string.menu_showsettings);
		    			menuAbout.setIcon(null);
	            	}
	            }
	            else {
	            	
	            	if (canSwitchBasic) {
	            		String menu_title;
	            		if (basicLevel) menu_title = getResources().getString(sip.phone.app.R.string.menu_switchtoadvanced);
	            		else menu_title = getResources().getString(sip.phone.app.R.string.menu_switchtobasic);
	            		
	            		if (Engine.featureLevel>7) {
		            		MenuItem menuAbout;
			            	menuAbout = menu.add(0, 4, 0, menu_title);
			    			menuAbout.setIcon(null);
	            		}
	            	}
	            }
            }
	            
            AppCore.checkpoint();
        	
        	String menu_title = getResources().getString(sip.phone.app.R.string.search_sett_show);
        	// The title follows the search bar's current visibility, so the item works as a
        	// toggle.
        	if (searchLayout!=null && searchLayout.getVisibility() == View.VISIBLE) menu_title = getResources().getString(sip.phone.app.R.string.search_sett_hide);
				
			// Hidden while the login layout is visible, in forgot-password mode 2, or when the URL
			// has 3 characters or fewer.
			if ((loginLayout==null || loginLayout.getVisibility() != View.VISIBLE) && Engine.forgotPasswordMode != 2 && Engine.forgotPasswordUrl!=null && Engine.forgotPasswordUrl.length()>3) {
				MenuItem menuAbout;
    	    	menuAbout = menu.add(0, 9, 0, sip.phone.app.R.string.menu_forgotpassword);
    			menuAbout.setIcon(null);
			}

        	MenuItem menuAbout;
        	menuAbout = menu.add(0, 8, 0, menu_title);
			menuAbout.setIcon(null);

			menuAbout = menu.add(0, 7, 0, sip.phone.app.R.string.menu_exit);
			menuAbout.setIcon(null);
			
        	menuAbout = menu.add(0, 5, 0, sip.phone.app.R.string.menu_help);
			menuAbout.setIcon(null);

        	AppCore.checkpoint();
            
        } catch (Throwable e) { AppCore.getInstance().log(2, "settings onCreateOptionsMenu", e); }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onResume() {
    	try {
    		super.onResume();

            PhoneService.createdAtMillis = Engine.getCurrentTime();
    		AppCore.getInstance().visible = true;

			if (extraEdit!=null) extraEdit.setText("");

     		AppCore.checkpoint();
    		// Settings are rebuilt only when the list is not shown, e.g. after onPause emptied it.
    		if (!getListView().isShown()) {
	    		AppCore.checkpoint();
	    		startSetting();
    		}
    		
    		// Brand 51 never auto-creates a user, whatever the count.
    		if (Engine.autoCreateCount>0 && Engine.brandId != 51) {
				String username = getAutoCUUsername();
				String password = getAutoCUPassword();
    			autoCreateNewUser(username,password,"");
    		}
            
    		AppCore.checkpoint();
    		AppCore.getInstance().logEvent("EVENT, settings resumed", 5);

			// The popup appears only if it was never shown, the app ran more than once, and
			// runservice is below 1. Absence reads as -1, so it counts.
			if (getIntParameter("service_popup_display_count", 0)<1 && AppCore.getRunCount()>1 && getIntParameter("runservice", -1)<1) {
				AppCore.getInstance().showServicePopup();
			}
    		
        } catch (Throwable e) { AppCore.getInstance().log(2, "settings resume", e); }
    }
    
    @Override
    public void onStop() {
    	try {
    		AppCore.checkpoint();
    		
    		super.onStop();

            if (PhoneService.chatVisible) {
            	PhoneService.inSettings = false;
            }
            
            // A pending login click does not carry over once the screen is stopped.
            loginClickPending = false;
            
    		AppCore.getInstance().logEvent("EVENT, settings stopped", 5);
    		
    		AppCore.checkpoint();
    		
        } catch (Throwable e) { AppCore.getInstance().log(2, "settings stop", e); }
    }
	
	public void toggleBasicAdvanced() {
		try {
    		String newbasic="";
    		if (basicLevel) {    			
    				// The advanced-settings message is shown only on the first switch to advanced.
    				// The flag is then stored as false.
    				if (AppCore.getInstance().getBoolValue("isfirstadvancedsettopen", true)) {
						String advs_msg = AppCore.getInstance().formatText(this.getResources().getString(sip.phone.app.R.string.popup_advsett_msg));
						String advs_title = getResources().getString(sip.phone.app.R.string.sett_display_name_advancedsettings);
						AppCore.getInstance().showMessage(this, advs_title, advs_msg, false);
						AppCore.getInstance().setBoolValue("isfirstadvancedsettopen", false);
    				}

        		basicLevel = false;
        		refreshList(0,"");
        		newbasic="false";
    		}
    		else {
        		basicLevel = true;
        		// Leaving advanced mode while on page "2" drops back to page "0".
        		if (itemsPerPage == AppCore.decodeInt("2", 0)) itemsPerPage = AppCore.decodeInt("0", 0);
            	refreshList(0,"");
            	newbasic="true";
    		}
    		
    		// Stored as the text "true" or "false", not as a boolean.
    		saveParameter("settlevelbasic", newbasic);
			
		} catch (Throwable e) { AppCore.getInstance().log(2, "settings SwitchBetweenBasicAdvanced", e); }
	}
    
    public void showCommentPage(int num) {
    	try {
			itemsPerPage = AppCore.decodeInt("0", 0);
			// Comment pages use page "0" with a non-zero commentPage. onDestroy and the back key
			// reset it to 0.
			commentPage = num;
			refreshList(0,"");
			
			String name_title = this.getResources().getString(sip.phone.app.R.string.sett_comment_page_title);
			titleView.setText(name_title);
			
    	} catch (Throwable e) { AppCore.getInstance().log(2, "settings ShowSettings", e); }
    }
	
	/**
	 * Needs Settings.instance to be set, because the content resolver is taken from it. Returns
	 * null if the row, the file or the decode fails, and the cursor is closed on that path too.
	 */
	public static Bitmap getPictureFromUri(Uri uri) {
		Cursor cursor = null;
		 try {
			    String[] projection = {MediaStore.Images.Media.DATA};
			    cursor = Settings.instance.getContentResolver().query(uri, projection,null, null,null);

			    cursor.moveToFirst();
			    int column_index = cursor.getColumnIndex(projection[0]);
			    String fileURL = cursor.getString(column_index);
			    cursor.close();
			    cursor = null;

			     BitmapFactory.Options bfo = new BitmapFactory.Options();
				 // Each side is decoded at a quarter of its size, so about 1/16 of the pixels. A
				 // 4000x3000 photo becomes 1000x750.
				 bfo.inSampleSize = 4;
			     Bitmap b = BitmapFactory.decodeFile(fileURL,bfo);

			     if (b!=null) {
		    		 Bitmap sourceBitmap = b;
		
		    		 // crop the centre square before scaling
		    		 Bitmap resultBitmap = null;
		    		 // Takes the largest centred square. For 1000x750 the x offset is 500-375 =
		    		 // 125, giving a 750x750 square from x=125.
		    		 if (sourceBitmap.getWidth()>= sourceBitmap.getHeight()){
		
		    		   resultBitmap = Bitmap.createBitmap(
		    		     sourceBitmap, 
		    		     sourceBitmap.getWidth()/2 - sourceBitmap.getHeight()/2,
		    		     0,
		    		     sourceBitmap.getHeight(), 
		    		     sourceBitmap.getHeight()
		    		     );
		    		  }else{
	
		    		    resultBitmap = Bitmap.createBitmap(
		    		      sourceBitmap,
		    		      0, 
		    		      sourceBitmap.getHeight()/2 - sourceBitmap.getWidth()/2,
		    		      sourceBitmap.getWidth(),
		    		      sourceBitmap.getWidth()
		    		      );
		    		 }
	
			         // Always 288x288, with filtering off. 750x750 shrinks by about 2.6 per side.
			         return Bitmap.createScaledBitmap(resultBitmap , 288, 288, false);
			     }
			     else AppCore.getInstance().log(2, "ERROR, settings GetpictureFromUri bitmap is NULL");
		 
	        } catch (Throwable e) { 
	        	AppCore.getInstance().log(2, "settings GetPictureFromUri", e);  
	        	try { if (cursor!=null) cursor.close(); } catch (Throwable e2) {}
	        }
			
			return null;
	}
	
	public static List<String> buildValueList(String item0, String item1, String item2, String item3, String item4) {
		// Entries 0 to 4 carry the five values with null turned into an empty string.
		List<String> valueList = new ArrayList<String>(Arrays.asList(item0, item1, item2, item3, item4));
		
		if (item0==null) item0 = "";
		if (item1==null) item1 = "";
		if (item2==null) item2 = "";
		if (item3==null) item3 = "";
		if (item4==null) item4 = "";
		
		valueList.add(0, item0);
		valueList.add(1, item1);
		valueList.add(2, item2);
		valueList.add(3, item3);
		valueList.add(4, item4);

		return valueList;
	}
	
	public static void openSettings(Context context) {
		// Always opens with false as the second argument.
		Settings.initializeSettings(context, false);
	}

}
