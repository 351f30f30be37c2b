package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import sip.phone.app.R;
import app.calllog.AppCore;
import app.calllog.WorkerThread;
import app.tunnel.Engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Settings extends ListActivity
{
	public static boolean isFirstRun = false;
	public static String strtmp = "";
	public static String httprequest = "";
	public File imagefile;
	public String currentTitle;
	public boolean working;
	
	public EditText input = null;
	public EditText username = null;
	public EditText password = null;
	public TextView message = null;
	public Button btn_OK = null;
	public LinearLayout loginform = null;
	public TableRow headline = null;
	public String from = "";
	
	public boolean autocreate = false;
	public Spinner spCountry = null;
	public int listlimit = 20;
	public View listFooter = null;
	public final ArrayList<HashMap<String, Object>> list = new ArrayList<>();
	
	public String secret = "";
	public Bitmap mybitmap = null;
	public String lastusername = "";
	public String lastpassword = "";
	
	/**
	 * Row adapter that applies the app's row styling to every settings row it builds.
	 */
	public static class SettingsRowAdapter extends SimpleAdapter 
	{
	////////////////////////////////////////////////////////////////////////////////
	public SettingsRowAdapter(Context context, List<HashMap<String, Object>> items, int resource, String[] from, int[] to)
	{
		super(context,items,resource,from,to);
	}
	////////////////////////////////////////////////////////////////////////////////
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = null;
         
		try
		{
			v = super.getView(position, convertView, parent);
		
            // If the base adapter gives no view, the recycled view is handed back rather than
            // null.
            if ( v != null )    
            {
		         View contactLayout = v.findViewById(R.id.settings_row_layout);		   
				 AppCore.getInstance().styleLayout(Settings.instance,(LinearLayout) contactLayout,3);
            }
            else
            {
                if ( convertView != null ) 
                	return convertView;
            }
      	}
		catch(Throwable ex){AppCore.getInstance().logException(2, "settings SpecialAdapter getView", ex);}
		  
		return v;
	}
	////////////////////////////////////////////////////////////////////////////////
	}

	////////////////////////////////////////////////////////////////////////////////
	public int getIntParameter(String key,int defaultvalue)
	{
		// Reads a setting as an int. "true" or "yes" give 1 and "false" or "no" give 0, ignoring
		// case and spaces. Numbers, including negative ones, are parsed, so " -5 " gives -5. Any
		// other text, a missing or empty value, or an exception returns defaultvalue.
		try
		{
			String val = getParameter(key);
			if(val!=null && val.length()>0)
			{
				if(val.toLowerCase().trim().equals("true") || val.toLowerCase().trim().equals("yes"))
				{
					defaultvalue = 1;
				}
				else if(val.toLowerCase().trim().equals("false") || val.toLowerCase().trim().equals("no"))
				{
					defaultvalue = 0;
				}
				else 
				{
					if(AppCore.getInstance().isNumeric(val.toLowerCase().trim(), new char[] { '-' }))
					{
						defaultvalue = AppCore.getInstance().parseInt(val.toLowerCase().trim(), defaultvalue);
					}
				}
			}
		}
		catch(Throwable ex){AppCore.getInstance().logException(2, "Settings GetParameterInt ("+Integer.toString(0)+"), parameter: "+key, ex);}
		
		return defaultvalue;
	}
	
	public String getParameter(String key,String defaultvalue)
	{
		String str = getParameter(key);
		// A null and an empty value both fall back to defaultvalue.
		if(str==null)
			return defaultvalue;
		if(str.length()<1)
			return defaultvalue;
		return str;
	}
	////////////////////////////////////////////////////////////////////////////////
	public void createTempSettingsMap()
	{
		// Replaces the temp map with a fresh copy of settingsMap, so edits to the temp map never
		// touch the live map. The copy is made while holding the settingsMap lock.
		try
		{
			if(AppCore.settingsMapTemp!=null)
				AppCore.settingsMapTemp.clear();
			AppCore.settingsMapTemp = null;
			AppCore.settingsMapTemp = new HashMap<>();
			
			if(AppCore.settingsMap!=null && AppCore.settingsMap.size()>0)
			{
				synchronized (AppCore.settingsMap) 
				{
					AppCore.settingsMapTemp.putAll(AppCore.settingsMap);
				}
			}
			
		}
		catch(Throwable ex){AppCore.getInstance().logException(2, "settings CreateSettMapTemp", ex);}
	}
	////////////////////////////////////////////////////////////////////////////////

 	public void refreshList(int position)
	{
		refreshList(position,"");
	}
 	
 	public void refreshList(int position,String refilter)
	{
        try
        {
		SettingsRowAdapter adapter = new SettingsRowAdapter(this,
				list, R.layout.settings_row, new String []
				{ "display_name", "display_name_bold","comment", "type", "sett_name" }, new int []
				{ R.id.display_name, R.id.display_name_bold, R.id.comment, R.id.type, R.id.sett_name });

        // The list is emptied and attached before populatePage fills it. The adapter is then set
        // again so the view shows the new rows.
        list.clear();
		this.setListAdapter(adapter);

		populatePage(refilter);	//add elements
		
 		this.setListAdapter(adapter); 	//refresh display
 		
 		registerForContextMenu(getListView());
 		ListView lv = (ListView) getListView();
 		
 		// Only positions past the first few are scrolled to, and the row above the target is
 		// selected.
 		if(position>3)
 			lv.setSelection(position-1);
 		
 		lv.setTextFilterEnabled(false);
 		
 		if(listFooter!=null)
 		{
 			// The footer is shown only while the list uses its default limit of 20.
 			if(listlimit==20) //by default when list limited
 				listFooter.setVisibility(View.VISIBLE);
 			else
 				listFooter.setVisibility(View.GONE);
 		}
        }
        catch(Throwable ex){AppCore.getInstance().logException(2, "settings list refresh", ex);}
	}
	
	public void showProfilePicturePopup(Bitmap bm)
	{
		try
		{
			AppCore.getInstance().log(5,"EVENT, ProfilePicturePopup on click");
			mybitmap = bm;
			final Settings settings = this;

	        String title = getResources().getString(R.string.sett_display_name_profilepicture);
	        AlertDialog.Builder builder = new AlertDialog.Builder(settings);
	        builder.setCancelable(true);
	        
	    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(R.layout.adialog_profile_picture,(ViewGroup) findViewById(R.id.root_layout));
	 
	        final Button buttonload = (Button)layout.findViewById(R.id.btn_pic_load);
	        final Button buttontake = (Button)layout.findViewById(R.id.btn_pic_take);
	        final ImageView img_view = (ImageView)layout.findViewById(R.id.img_my_picture);
	        
	        if(mybitmap!=null)
	    		img_view.setImageBitmap(mybitmap);
	    	else
	    	{
	    		// With no bitmap passed in, the saved picture for the current SIP user is shown if
	    		// one exists.
	    		mybitmap = AppCore.loadPicture(AppCore.getInstance().getPictureName(settings.getParameter("sipusername")), false);
	    		if(mybitmap!=null)
	    			img_view.setImageBitmap(mybitmap);
	    	}
	        
	        builder.setView(layout);    
	      	      	
	        // OK saves the picture under the user's name, stores that name as "profilepicture",
	        // then queues an upload.
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
	        {
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
					try
					{
						AppCore.getInstance().log(5,"EVENT, ProfilePicturePopup ok onclick");
						if(mybitmap!=null)
						{
						    String fileName = AppCore.getInstance().getPictureName(settings.getParameter("sipusername"));
							AppCore.savePicture(settings.mybitmap, fileName);
						    
							AppCore.getInstance().setParameter("profilepicture",fileName);
							settings.saveParameter("profilepicture",fileName);
							
							//upload
							String str = Engine.profilePictureUploadUri.trim().toLowerCase().replace("sftp://", "").replace("ftps://", "").replace("ftp://", "");
					    	String username = "",password = "",server = "",remotepath="";
					  		int divpos = str.indexOf("@");
					  		// An '@' at index 0 or a missing '@' means there are no credentials
					  		// and the string is left as is.
					  		if(divpos>0)
					  		{
					  			String str1 = str.substring(0,divpos);
						    	str = str.substring(divpos+1);
						    	
						  		if(str==null) str="";
						  		
						  		str = str.trim();
						  		
						  		int div1 = str1.indexOf(":");
						  		if(div1>0)
						  		{
							  		username = str1.substring(0,div1).trim();
							  		password = str1.substring(div1+1).trim();
						  		}
						  		else
						  		{
							  		username = str1.trim();
						  		}
						  		
						  		if(username==null) username="";
						  		if(password==null) password="";
					  		}
					  		
					    	int div2 = str.indexOf("/");
					  		if(div2>0)
					  		{
						  		remotepath = str.substring(div2+1).trim();
						  		str = str.substring(0,div2);
						  		if(str==null) str="";
						  		str = str.trim();
					  		}
					  		
					    	String port = "";
							int div = str.indexOf(":");
						    if(div>0)
						    {
						    	server = str.substring(0,div);
						    	port = str.substring(div+1);
						    }
						    else
						    {
						    	server = str;
						    }
						    
						    if(port==null) port = "";
						    if(server==null) server = "";
						 				    
						    server = server.trim();   
						    port = port.trim();
						    
						    // The file name is appended to the remote folder, adding a '/' if
						    // needed: "pics" and "pics/" both give "pics/" + fileName. An empty
						    // folder gives just fileName.
						    remotepath=(remotepath.length()<1)?fileName:(((remotepath.lastIndexOf("/")<remotepath.length()-1)?remotepath+"/":remotepath)+fileName);
						    
						    // The upload is carried out by the worker thread, so one is started
						    // here if none is running.
						    if(!WorkerThread.started)
						    {
						    	AppCore.getInstance().log(5,"EVENT, ProfilePicturePopup start worker thread for ftp upload because it is not running");
						    	Thread thread;
						    	if(PhoneService.instance!=null)
						    	{
						    		PhoneService.instance.logSender = new WorkerThread(PhoneService.instance,true);
						    		thread = PhoneService.instance.logSender;
						    	}
						    	else
						    		thread = new WorkerThread(null,true);
						    	
						    	thread.start();
						    }
						    
						    WorkerThread.sftpHost = server;
						    // Port 21 is used unless the URI gives a numeric port.
						    WorkerThread.sftpPort = 21;
						    if(port!=null && port.length()>0)
						    {
						    	if(AppCore.isNumber(port))
						    		WorkerThread.sftpPort = AppCore.parseInt(port, WorkerThread.sftpPort);
						    }
						    
						    WorkerThread.sftpUser = username;
						    WorkerThread.sftpPassword = password;
						    WorkerThread.sftpRemoteName = remotepath;
						    WorkerThread.sftpContent = "";
						    WorkerThread.sftpType = "myprofilepic_upload";
						    WorkerThread.sftpLocalPath = fileName;
						    WorkerThread.sftpUrl = Engine.profilePictureUploadUri.trim();
						    // The pending flag is raised after every upload field above has been
						    // filled in.
						    WorkerThread.sftpUploadPending = true;
						    //end upload

						}
					}
					catch(Throwable ex){AppCore.getInstance().logException(2, "ProfilePicturePopup OK click", ex);}

					// The bitmap is cleared after OK whether or not saving and the upload
					// succeeded.
					mybitmap = null;
				}
	        });


	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	        {
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
					AppCore.getInstance().log(5,"EVENT, ProfilePicturePopup cancel onclick");
					mybitmap = null;
				}
	        });
	        
	       
	        final AlertDialog dialog = builder.create();
	        dialog.setTitle(title);
	        dialog.setIcon(R.drawable.dropdown);
	        dialog.show();
	        


	    	buttonload.setOnClickListener(new View.OnClickListener()
	        {
	        	public void onClick(View v)
		        {
	        		AppCore.getInstance().log(5,"EVENT, ProfilePicturePopup button load picture click");
					
		    		Intent intent = new Intent(Intent.ACTION_PICK);
		                    intent.setType("image/*");
		                    // Request code 456 identifies the gallery pick when its result comes
		                    // back.
		                    startActivityForResult(intent, 456);
		        	dialog.cancel();
		        }
	        });
	    	

	        
	        buttontake.setOnClickListener(new View.OnClickListener()
	        {
	        	public void onClick(View v)
		        {
	        		AppCore.getInstance().log(5,"EVENT, ProfilePicturePopup button take picture click");
					
	        		File file = null;
	        		try
	        		{
	        			File albumdir;
	        			try
	        			{
	        				// getExternalStoragePublicDirectory needs API level 8, so older
	        				// devices use the storage root.
	        				if(AppCore.getSdkVersion()>=8)
	        					albumdir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BAC/");
	        				else
	        					albumdir = Environment.getExternalStorageDirectory();
	        				
	        				if(!albumdir.exists())
	        					albumdir.mkdirs();
	        			}
	        			catch(Throwable ex)
	        			{
	        				AppCore.getInstance().logException(2, "settings getAlbumDir", ex);
	        				albumdir = null;
	        			}
	        			
	        			file = new File(albumdir.toString()+"/"+AppCore.getInstance().getPictureName(settings.getParameter("sipusername")));
	        		}
	        		catch(Throwable ex){AppCore.getInstance().logException(2, "settings CreateImageFile", ex);}
	        		
	        		settings.imagefile = file;
	        		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
	    			StrictMode.setVmPolicy(builder.build());
	        		
		    		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(settings.imagefile));
		    		// Request code 299 identifies the camera capture. The photo is written to
		    		// imagefile.
		    		startActivityForResult(intent, 299);
		    		

		    		dialog.cancel();
		        }
	        });
	        
		}
		catch(Throwable ex){AppCore.getInstance().logException(2, "settings ProfilePicturePopup", ex);}
	}
	
	public void reloadSettings(String from)
	{
		AppCore.reloadConfig();
	}
	
	/**
	 * Registers a new account by sending a GET to the "new_user_reg_uri" template with the
	 * placeholders filled in. Nothing happens when registration is off, the template has 4 or
	 * fewer characters, the screen was opened "frommenu", or the username is shorter than 2
	 * characters.
	 */
	public void autoCreateNewUser(String usern,String pass,String ph)
	{
		try
		{
	    	String site = getParameter("new_user_reg_uri");
	    	if(Engine.newUserRegistration && site!=null && site.length()>4)
	    	{	
	    		if(from!=null && from.equals("frommenu"))
	    			return;
	    		
				if(ph==null) ph="";
		    	
		    	ph = ph.trim();
		    	
		    	lastusername = usern;
		    	AppCore.getInstance().log(4,"EVENT, settings AutoCreateNewUser username: "+lastusername);
		    	if(lastusername==null || lastusername.length()<2)
		    	{
		    		AppCore.getInstance().log(2,"ERROR, settings AutoCreateNewUser can't get device id for username");
		    		return;
		    	}
				
				lastpassword = pass;
				
		    	String currency = Engine.distributorId==51?spCountry.getSelectedItem().toString():"";
		    	
					String encodedusername = URLEncoder.encode(lastusername);
					String encodedpassword = URLEncoder.encode(lastpassword);
					// Bracketed placeholders must be replaced before the bare ones. Otherwise
					// "[USERNAME]" would become "[bob]".
					site = site.replace("[USERNAME]", encodedusername);
					site = site.replace("USERNAME", encodedusername);
					site = site.replace("[PASSWORD]", encodedpassword);
					site = site.replace("PASSWORD", encodedpassword);
					site = site.replace("[MAIL]", "");
					site = site.replace("MAIL", "");
					
					// NAME is replaced only after USERNAME is gone. Done the other way round,
					// "USERNAME" would turn into "USER" followed by the name.
					site = site.replace("[NAME]", URLEncoder.encode(lastusername));
					site = site.replace("NAME",URLEncoder.encode(lastusername)); 
					site = site.replace("[PHONE]", URLEncoder.encode(ph));
					site = site.replace("PHONE", URLEncoder.encode(ph));
					site = site.replace("[ADDRESS]", URLEncoder.encode(""));
					site = site.replace("ADDRESS", URLEncoder.encode("")); 
					site = site.replace("COUNTRY", URLEncoder.encode(currency));
					site = site.replace("BIRTHDAY", URLEncoder.encode(""));
					site = site.replace("GENDER", URLEncoder.encode(""));
					site = site.replace("FORGOTPASSWORDQUESTION", URLEncoder.encode("")); 
					site = site.replace("FORGOTPASSWORDANSWER", URLEncoder.encode("")); 
					
					site = site.replace("CURRENCY", "");
				
	            httprequest = site;
	            //the password is masked in the log
	            String logrequest = (encodedpassword!=null && encodedpassword.length()>0) ? httprequest.replace(encodedpassword, "***") : httprequest;
	            AppCore.getInstance().log(4,"EVENT, settings AutoCreateNewUser httprequest: "+logrequest);
	            
	            // Runs the request off the UI thread and posts the response text to the thread
	            // handler.
	            class CreateUser extends Thread 
	            {
	            public void run()
	            { 
	            	AppCore.getInstance().log(4,"EVENT, settings AutoCreateNewUser initiate request");
	    		  // f records the last step reached, and it is logged if the request fails.
	    		  int f = 0;
	    		  BufferedReader d = null;
	    		  HttpURLConnection urlc = null;
	    		  try
	    	        {
	    			  setName("SttingsCreateUserHttp");
		    		  httprequest = httprequest.trim();
		    	  	  // A single leading '*' is stripped from the URL before it is used.
		    	  	  if(httprequest.indexOf("*")==0) 
		    	  		  httprequest = httprequest.substring(1); //strip leading '*'
	    			  f = 3;
	    			  URL url = new URL(httprequest);
	    			  f = 4;
	    			  urlc = (HttpURLConnection) url.openConnection(); // Open
	    			  f = 5;
	    			  // The connect timeout is 15 s and the read timeout is 25 s.
	    			  urlc.setConnectTimeout(15000); // Timeout 15 seconds.
	    				urlc.setReadTimeout(25000);
	    			  f = 6;
	    			  urlc.setDefaultUseCaches(false);
	    			  urlc.setUseCaches(false);
	    			  f = 8;
	    			  urlc.setAllowUserInteraction(false); // No interaction with the user
	    			  f = 9;
	    			  urlc.setInstanceFollowRedirects(true);
	    			  f = 10;
	    			  urlc.setDoOutput(false);
	    			  urlc.setDoInput(true);
	    			  f = 12;
	    			  urlc.setRequestMethod("GET");
	    			  f = 13;
	    			  urlc.getResponseCode();
	    			  f = 15;

	    				urlc.connect();
	    				f = 16;
	    				d = new BufferedReader(new InputStreamReader(urlc.getInputStream())); 

	    				f = 21;
	    				StringBuffer res = new StringBuffer("");

	    				String str;
	    				String nl = System.getProperty("line.separator");
	    				int cnt = 0;
	    				f = 22;
	    				// Reading stops after 1,000,000 lines. Empty lines are dropped from the
	    				// result.
	    				int maxlines = 1000000;
	    				while ((str = d.readLine()) != null )
	    				{	
	    					if(++cnt>maxlines) //avoid infinite loop
	    					{	
	    						f = 23;
	    						AppCore.getInstance().log(5,"EVENT,AutoCreateNewUser max read exceeded");
	    						break;
	    					}
	    					
	    					if(str.length()>0)
	    						res.append(str + nl);
	    					
	    					f = 24;
	    				}
	    	            
	    	            try
	    	            {
	    	            	try
	    	            	{
	    	            		d.close(); 
	    	            		// Fields are set to null once closed, so the cleanup below skips
	    	            		// them.
	    	            		d = null;
	    	            	}
	    	            	catch(Throwable ex){}
	    	                urlc.disconnect(); 
	    	                urlc = null;
	    	            }
	    	            catch(Throwable ex){}
	    	            
	    	            String result = res.toString();
	    				if(result == null) result="";

	       				AppCore.getInstance().log(4,"EVENT, AutoCreateNewUser request result: "+result);	

	    				Message msgObj = new Message();
		    		   	Bundle b = new Bundle();
		    		   	// The handler receives what=0 with action "autocreateuser", plus the
		    		   	// result and the credentials used.
		    		   	msgObj.what = 0;
		    		   	b.putString("action", "autocreateuser");
						b.putString("result", result);
						b.putString("username", lastusername);
						b.putString("password", lastpassword);
						
						msgObj.setData(b);
						getThreadHandler().sendMessage(msgObj); 
	    			  
						// The credentials are cleared only after the bundle has captured them.
						lastusername = "";
						lastpassword = "";

	    			} 
	    			catch(Throwable ex)
	    			{
	    				AppCore.getInstance().logException(2, "AutoCreateNewUser CreateUser HTTP request ("+Integer.toString(f)+")", ex);
	    			}
	    			// This cleanup runs after both success and failure.
	    			try 
	    			{ 
	    				if(d!=null) d.close(); 
	    				d=null;
	    			}
	    			catch(Throwable ex){}
	    			
	    	     	try 
	    	     	{ 
	    	     		if(urlc!=null) urlc.disconnect(); 
	    	     	}
	    	     	catch(Throwable ex){}
	            } 
	            }
	            
	            CreateUser user1 = new CreateUser();
			    user1.start();
			}
	    	
		}
		catch(Throwable ex){AppCore.getInstance().logException(3, "settings AutoCreateNewUser", ex);}
	}

}
