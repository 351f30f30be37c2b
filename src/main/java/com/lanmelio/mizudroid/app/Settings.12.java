package com.lanmelio.mizudroid.app;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import app.calllog.AppCore;
import app.tunnel.Engine;
import app.tunnel.CrashReporter;

import sip.phone.app.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class Settings extends ListActivity
{
	/**
	 * Shared by the row adapter and SaveTask to reach the live activity.
	 */
	public static Settings instance = null;

	public static String pendingText = "";

	public File settingsFile;
	public ProgressDialog progressDialog;
	public String savedUsername;
	public boolean saveFinished;

	public EditText editPrimary=null;

	public EditText passwordField=null;
	public LinearLayout loginLayout=null;
	public TableRow headerRow=null;
	public boolean autoCreate=false;

	public TextView titleView=null;
	public LinearLayout bottomLayout=null;
	public EditText extraEdit=null;
	public View footerView=null;

	/**
	 * Comma-separated setting keys, with no spaces.
	 */
	public String accountSettingKeys = "serveraddress_user,sipusername,password,register,proxyaddress,accounts,dialerintegration,sipsettings,submenu_integrate,submenu_sipsettings,rejectonvoipbusy";

	/**
	 * Shows the license key dialog. Any failure while building it is logged and no dialog appears.
	 */
	public void upgradeToProVersion()
	{
		try
		{
			String dialogTitle=getResources().getString(R.string.menu_proversion);
			AlertDialog.Builder builder =new AlertDialog.Builder(this);

	        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

	        View layout = inflater.inflate(R.layout.adialog_proversion, (ViewGroup) findViewById(R.id.root_layout));

	        TextView textC=(TextView)layout.findViewById(R.id.dialog_message);
	        EditText keyTextEdit=(EditText) layout.findViewById(R.id.pro_key);
	        String tempstr="";
	        String contentText;
	        // A level below 2 selects the early license text and hint.
	        int lt = AppCore.getProLevel(tempstr);
	        if(lt<2)
	        {
	        	contentText=getResources().getString(R.string.early_proversion_content_text);
		    	keyTextEdit.setHint(R.string.early_hint_license);
	        }
	        else
	        {
	        	contentText=getResources().getString(R.string.proversion_content_text);
		    	keyTextEdit.setHint(R.string.hint_license);
	        }

	        String purlshort=Engine.proUrlShort;
	        String purllong=Engine.proUrlLong;
	        // Only values that begin with the prefix are decrypted, with the prefix stripped
	        // first; any other value is used as it is.
	        if(purlshort!=null && purlshort.indexOf("encrypted__3__")==0) purlshort=PhoneService.getInstance().decrypt(purlshort.replace("encrypted__3__", ""));
	        if(purllong!=null && purllong.indexOf("encrypted__3__")==0) purllong=PhoneService.getInstance().decrypt(purllong.replace("encrypted__3__", ""));

	    	textC.setText(contentText.replace("[PURL_SHORT]", purlshort).replace("[PURL_LONG]", purllong));
	    	Linkify.addLinks(textC, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	        Button upgradeBtn =(Button)layout.findViewById(R.id.btn_upgrade);
    		AppCore.getInstance().styleButton(this, upgradeBtn);

	        Button cancelBtn =(Button)layout.findViewById(R.id.btn_cancel);
    		AppCore.getInstance().styleButton(this, cancelBtn);

	        builder.setView(layout);
	        final AlertDialog dialog = builder.create();

	        dialog.setTitle(dialogTitle);
	        dialog.setIcon(R.drawable.dropdown);

	        dialog.show();

			// Listeners are attached after show(). The buttons belong to the inflated layout, so
			// they already exist.
			upgradeBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppCore.getInstance().log(5, "EVENT, settings UpgradeToProVersion upgrade");

					String keytext=keyTextEdit.getText().toString();
					// An empty key keeps the dialog open and shows an error.
					if(keytext==null || keytext.length()<1)
					{
						showToast(""+getResources().getString(R.string.err_msg_20));
						return;
					}

					Engine.licenseKey=keytext;

					// The level is queried again after the key has been set.
					if(AppCore.getProLevel(tempstr)<2) showToast(getResources().getString(R.string.early_toast_license));
			    	else showToast(getResources().getString(R.string.toast_license));

					Settings.this.saveSettings(false);

					dialog.cancel();
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.cancel();
				}
			});
		}
		catch (Throwable e)
		{
    		AppCore.getInstance().log(2, "settings UpdateToProVersion", e);
        }
	}

	public static class SettingsRowAdapter extends SimpleAdapter
	{
		public SettingsRowAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = null;
			try
			{
				// If the superclass returns no view, the recycled view is returned unstyled.
				v = super.getView(position, convertView, parent);
				if(v!=null)
				{
					LinearLayout layout = (LinearLayout) v.findViewById(R.id.settings_row_layout);
			        // Styling uses the static instance, so the adapter depends on a Settings
			        // activity having set it.
			        AppCore.getInstance().styleLayout(instance, layout, 3);
				}
				else if(convertView!=null) return convertView;
			}
			catch(Throwable e)
			{
				AppCore.getInstance().log(2, "settings SpecialAdapter getView", e);
			}
			return v;
		}
	}

	/**
	 * Fetches a URL and posts the body to the thread handler as message 0, with keys "result" and
	 * "action". An optional single header is sent only when both its name and value are non-empty.
	 */
	public class HttpRequestThread extends Thread
	{
		public String url="";
		public String action="";
		public String hs_name="";
		public String hs_value="";

		@Override
		public void run() 
		{
	    	HttpURLConnection conn=null;
	    	HttpsURLConnection sconn=null;
	    	BufferedReader rd=null;
	    	// progress marker reported in the error log
	    	int part=0;

			// The HTTPS branch is taken when "https:" appears anywhere in the URL, not only at its
			// start.
			if(url.indexOf("https:")>=0)
	    	{
				this.setName("SettingsHttpsRequest");
				AppCore.getInstance().log(2, "EVENT, settings HttpRequest secure https: "+url);

				part=2;

				try
				{
					URL urlObject = new URL(url);
		    		part=3;
					sconn = (HttpsURLConnection) urlObject.openConnection();

		    		part=4;
					// The HTTPS branch waits 20 s to connect and 40 s to read. The HTTP branch
					// waits 12 s and 25 s.
					sconn.setConnectTimeout(20000);
		    		part=5;
					sconn.setReadTimeout(40000);
		    		part=6;

					if(hs_name!=null && hs_name.length()>0)
						if(hs_value!=null && hs_value.length()>0) sconn.setRequestProperty(hs_name, hs_value);

		    		part=7;
					sconn.connect();

		    		part=8;
			        rd = new BufferedReader(new InputStreamReader(sconn.getInputStream()));
		    		part=9;

					StringBuffer response = new StringBuffer(""); 
					String line ="";
					String NL = System.getProperty("line.separator");
		    		part=10;
					while ((line = rd.readLine()) != null)
						{
						response.append(line+NL);
						}
		    		part=11;
					rd.close();
					rd=null;

					sconn.disconnect();
					sconn=null;
		    		part=13;

					Message m = new Message();
		    		part=14;
					Bundle b = new Bundle();
		    		part=15;
					m.what = 0;
		    		part=16;
					b.putString("result", response.toString());
		    		part=17;
					b.putString("action", action);
					m.setData(b);
		    		part=18;
					getThreadHandler().sendMessage(m);
				}
				catch (Throwable e)
				{
					AppCore.getInstance().log(3, "WorkerThread HttpsRequest ("+part+") "+url, e);

					try
					{
						Message m = new Message();
						Bundle b = new Bundle();
						m.what = 0;
						// Failures are reported under "requestresponse", not "result", so a
						// handler reading "result" gets nothing. The HTTP branch sends no message
						// at all on failure.
						b.putString("requestresponse", "ERROR, HttpsRequest exception");
						b.putString("action", action);
						m.setData(b);
						getThreadHandler().sendMessage(m);
					}
					catch (Throwable f)	{/*we want to avoid crashing in this secondary exception handling*/}
				}

				// On success the reader and connection were already closed and set to null, so
				// this cleanup only acts after an exception.
				try {if (rd != null) rd.close();} catch (Throwable f) {}
				try {if (sconn != null) sconn.disconnect();} catch (Throwable f) {}
	    	}
	    	else
	    	{
	    		part=0;
				try
				{
					this.setName("SettingsHttpRequest");
					AppCore.getInstance().log(3, "EVENT, settings HttpRequest = "+url);

		    		part=3;
					URL urlObject = new URL(url);
		    		part=4;
					conn = (HttpURLConnection) urlObject.openConnection();

		    		part=5;
					conn.setConnectTimeout(12000);
					conn.setReadTimeout(25000);

		    		part=6;

					if(hs_name!=null && hs_name.length()>0)
						if(hs_value!=null && hs_value.length()>0) conn.setRequestProperty(hs_name, hs_value);

					conn.setDefaultUseCaches(false);
					conn.setUseCaches(false);
			  		part=8;
			  		conn.setAllowUserInteraction(false);

			  		part=9;
			  		conn.setInstanceFollowRedirects(true);

					part=10;
					conn.setDoOutput(false);
			    	conn.setDoInput(true);
			    	part=12;
			    	conn.setRequestMethod("GET");
					part=13;
    				// getResponseCode already sends the request and opens the connection, so the
    				// later connect() has no further effect.
    				conn.getResponseCode();

					part=15;
					conn.connect();

		    		part=16;
					rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    		part=21;
					StringBuffer response = new StringBuffer(""); 
					String line ="";
					String NL = System.getProperty("line.separator");
		    		part=22;
					int lineNum=0;
					// This branch drops empty lines and stops after 1,000,000 lines. The HTTPS
					// branch keeps every line with no limit.
					while ((line = rd.readLine()) != null)
						{
						lineNum++;
						if(lineNum>1000000) 
						{
							part=23;
							AppCore.getInstance().log(5, "EVENT, settings HttpRequest max read exceeded");
							break;
						}
						else if(line.length()>0) response.append(line+NL);
			    		part=24;
						}
					try { rd.close(); rd=null; } catch (Throwable f) {}
					try { conn.disconnect(); conn=null; } catch (Throwable f) {}

		    		part=26;
		    		AppCore.getInstance().log(4, "EVENT, settings HttpRequest result: "+response.toString());

					Message m = new Message();
					Bundle b = new Bundle();
					m.what = 0;
					b.putString("action", action);
					b.putString("result", response.toString());
					m.setData(b);
					getThreadHandler().sendMessage(m);
				}
				catch (Throwable e)
				{
					AppCore.getInstance().log(2, "settings HttpRequest ("+part+") "+url, e);
				}

				try {if (rd != null) rd.close();} catch (Throwable f) {}
				try {if (conn != null) conn.disconnect();} catch (Throwable f) {}
	    	}
		}
	}

	public static class SaveTask extends AsyncTask<Void, Void, String>
	{
		public Settings activity = null;

		/**
		 * The constructor is private, so only Settings can create the task and set its activity.
		 */
		private SaveTask() {}

		@Override
		public String doInBackground(Void... params)
		{
			int part=0;
			try
			{
				Thread.currentThread().setName("AsyncTask SaveTask");
				CrashReporter.installHandler();
				Log.v("ASYNCTASK", "SaveTask doInBackground");
				// With no activity the task saves nothing and returns "".
				if(activity!=null)
				{
					activity.prepareSave();
					part=1;
					activity.saveToStorage();
					part=8;
					// A running service no longer needs the restart it had queued, because the
					// settings were just saved.
					if(PhoneService.serviceStarted) PhoneService.restartPending=false;
					part=9;
					// Reads through the static Settings.instance rather than the task's own
					// activity.
					activity.savedUsername=Settings.instance.getSetting("sipusername");
				}
			}
			catch(Throwable e)
			{
				AppCore.getInstance().log(2, "settings OnSaveSettingsClicked doInBackground ("+part+")", e);
			}
			return "";
		}

		@Override
		public void onPostExecute(String result)
		{
			int part=10;
			try
			{
				Log.v("ASYNCTASK", "SaveTask onPostExecute");
				if(activity==null) return;
				activity.finishSave();
				part=11;
				PhoneService.settingsChanged=true;
				// Shows only the text after the first comma, so "ERROR, name taken" becomes "name
				// taken". With no comma, indexOf gives -1 and the whole result is shown.
				if(result!=null && result.length()>0 && result.toLowerCase().indexOf("error")>=0)
				{
					part=1;
					activity.autoCreate=false;
					part=2;
					// On error the activity stays open and its progress dialog is dismissed. On
					// success the activity finishes instead.
					if(Settings.instance!=null && Settings.instance.progressDialog!=null) Settings.instance.progressDialog.dismiss();
					part=3;
					activity.showToast(result.substring(result.indexOf(",")+1).trim());
					return;
				}
				part=5;
				activity.saveFinished=true;
				part=9;
				activity.finish();
				AppCore.getInstance().log(4, "EVENT, settings SaveTask finishing activity");
			}
			catch(Throwable e)
			{
				AppCore.getInstance().log(2, "settings OnSaveSettingsClicked onPostExecute ("+part+")", e);
			}
		}

		@Override
		public void onPreExecute()
		{
			int part=0;
			try
			{
				Log.v("ASYNCTASK", "SaveTask onPreExecute");
				TextView title=(TextView)Settings.instance.findViewById(R.id.settings_title);
				if(Settings.instance!=null && Settings.instance.progressDialog!=null)
				{
					// Any open dialog is replaced by a "saving" dialog while the task runs.
					Settings.instance.progressDialog.dismiss();
					part=1;
					title.setText(activity.getResources().getString(R.string.saving));
					Settings.instance.progressDialog=ProgressDialog.show(activity, "", activity.getResources().getString(R.string.saving));
				}
			}
			catch(Throwable e)
			{
				AppCore.getInstance().log(2, "settings OnSaveSettingsClicked onPreExecute ("+part+")", e);
			}
		}
	}
}
