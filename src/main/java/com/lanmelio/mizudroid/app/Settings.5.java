package com.lanmelio.mizudroid.app;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.calllog.AppCore;
import app.tunnel.Engine;
import java.io.File;
import java.util.List;
import sip.phone.app.R;

public class Settings extends ListActivity {

	

	public File settingsFile;

	public Button cancelButton = null;
	public EditText passwordField = null;
	public TextView statusText = null;
	public Button actionButton = null;
	public boolean autoCreate = false;
	public BackgroundTask autoLoginTask = null;



	public static String pendingText = "";	
	public static String cachedAutoCUUsername = "";


	
	
	public String getParameter(String settingname) {
		int state = 1;
		try {
			if (settingname == null || settingname.length() < 1) {
				state = 2;
				AppCore.getInstance().logMessage("WARNING, Settings GetParameter no input param", 3);
				return "";
			}

			String ret = "";

			state = 30;
			if (AppCore.settingsMap != null) {
				synchronized (AppCore.settingsMap) {
					if (!AppCore.settingsMap.containsKey(settingname))
						return "";
					else {
						if (settingname.equals("password")) {
							return AppCore.getInstance().decrypt(AppCore.settingsMap.get(settingname).get(0), "34");
						} else {
							ret = AppCore.settingsMap.get(settingname).get(0);
						}
					}
				}
			}

			if (ret == null)
				ret = "";

			return ret;
		} catch (Throwable e) {
			AppCore.getInstance().log(3, new StringBuilder("Settings GetParameter (").append(Integer.toString(state)).append("), parameter: ").append(settingname).toString(), e);
		}

		return "";
	}


	public boolean saveParameter(String settingname, String value) {
		try {
			if (settingname == null || settingname.length() < 1) {
				AppCore.getInstance().logMessage("WARNING, Settings SaveParameter no input param", 3);
				return false;
			}

			if (AppCore.settingsMap == null) {
				AppCore.getInstance().logMessage("WARNING, Settings SaveParameter no settings", 2);
				return false;
			}

			synchronized (AppCore.settingsMap) {
				if (AppCore.settingsMap.containsKey(settingname)) {
					if (settingname.equals("password")) {
						AppCore.settingsMap.get(settingname).set(0, AppCore.getInstance().encrypt(value, "34"));
					} else {
						AppCore.settingsMap.get(settingname).set(0, value);
					}
				} else {
					List<String> newparam = buildValueList(value, "-1", "-1", "", "");

					AppCore.settingsMap.put(settingname, newparam);
				}
			}


			return true;
		} catch (Throwable e) {
			AppCore.getInstance().log(3, "Settings SaveParameter", e);
		}

		return false;
	}


	public void saveSettings(boolean silent) {
		int state = 0;
		try {
			PhoneService.initialized = true;

			if (autoCreate)
				return;

			AppCore.getInstance().log(3, "EVENT, settings OnSaveSettingsClicked");

			autoCreate = true;

			if (!Engine.simpleMode) {
				state = 2;
				String serveraddressname = getParameter("serveraddress_user");
				String serveraddressdisplayname = getResources().getString(getResStrId("sett_display_name_serveraddress_user"));
				if(getParameter("server_label") != null && getParameter("server_label").length()>0)
					serveraddressdisplayname = getParameter("server_label").trim();
				String serveraddresscomment = getResources().getString(getResStrId("sett_comment_serveraddress_user"));

				state = 3;
				if (serveraddressdisplayname.toLowerCase().indexOf("op code")>=0 || serveraddressdisplayname.toLowerCase().indexOf("operator code")>=0)
					serveraddresscomment = getResources().getString(R.string.sett_comment_serveraddress_user_operator);
				
				state = 4;
				if (serveraddressname.toLowerCase().equals("examplevoip")) {
					state = 5;
					serveraddressname = "voip.examplevoip.example";

					saveParameter("serveraddress_user", serveraddressname);
				}
			
				state = 6;
				String sipusername = getParameter("sipusername");
				String usernamedisplayname = getResources().getString(getResStrId("sett_display_name_sipusername"));
				String usernamecomment = getResources().getString(getResStrId("sett_comment_sipusername"));

				// only the simple mode checks that the login fields are filled in
				state = 16;
				if (Engine.httpBasicAuthUser!=null && Engine.httpBasicAuthUser.length()>0) sipusername = getParameter("httpbasicauth_usr");

			} else {	//simpleMode
				state = 15;
				String sipusername = getParameter("sipusername");
				String usernamedisplayname = getResources().getString(getResStrId("sett_display_name_sipusername"));
				String usernamecomment = getResources().getString(getResStrId("sett_comment_sipusername"));

				state = 16;
				if (Engine.httpBasicAuthUser!=null && Engine.httpBasicAuthUser.length()>0) sipusername = getParameter("httpbasicauth_usr");

				if (sipusername == null || sipusername.length() < 1) {
					if (!silent)
						AppCore.getInstance().showAlert(this, usernamedisplayname, getResources().getString(R.string.please_enter) + " " + usernamecomment, true);
					autoCreate = false;
					return;
				}

				state = 17;
				String password = getParameter("password");
				String passworddisplayname = getResources().getString(getResStrId("sett_display_name_password"));
				String passwordcomment = getResources().getString(getResStrId("sett_comment_password"));
				state = 18;
				if (Engine.httpBasicAuthUser!=null && Engine.httpBasicAuthUser.length()>0) password = getParameter("httpbasicauth_pwd");

				if (password == null || password.length() < 1) {
					state = 19;
					if (!silent)
						AppCore.getInstance().showAlert(this, passworddisplayname, getResources().getString(R.string.please_enter) + " " + passwordcomment, true);
					autoCreate = false;
					return;
				}
			}

			state = 21;

			if (Engine.httpBasicAuthUser!=null && Engine.httpBasicAuthUser.length()>0) {
				startHttpBasicAuth();
			} else {
				autoLoginTask = new BackgroundTask();
				autoLoginTask.settings = this;
				autoLoginTask.execute();
				
			}		
		
			
		} catch (Throwable e) {
			AppCore.getInstance().log(2, "settings OnSaveSettingsClicked (" + Integer.toString(state) + ")", e);
		}
	}


	public String getSettFormattedValue(String settname) {
		try {
			if (settname == null || settname.length() < 1) {
				AppCore.getInstance().log(2, "WARNING, _settings: GetSettFormattedValue settname is NULL");
				return "";
			}

			String ret = "";

			String type;
			String values;
			String keys;


			synchronized (AppCore.settingsMap) {
				if (!AppCore.settingsMap.containsKey(settname))
					return "";
				else {
					if (settname.equals("password") && AppCore.settingsMap.get(settname).get(0).indexOf("encrypted__") >= 0) {
						ret = AppCore.getInstance().decrypt(AppCore.settingsMap.get(settname).get(0), "34");
					} else {
						ret = AppCore.settingsMap.get(settname).get(0);
					}
				}

				type = AppCore.settingsMap.get(settname).get(1);
				keys = AppCore.settingsMap.get(settname).get(3);
				values = AppCore.settingsMap.get(settname).get(4);
			}

			if (ret != null) {
				if (settname.equals("password") && ret.length() > 0) ret = "*****";
				else if (settname.equals("loglevel")){
					if(ret.equals("1") || ret.equals("0")) ret = getResources().getString(R.string.sett_disabled);
					else	ret = getResources().getString(R.string.sett_enabled);
				} else if (settname.equals("dialerintegration")){
					if(ret.equals("-1") || ret.equals("0") || ret.equals("false")) ret = getResources().getString(R.string.sett_disabled);
					else	ret = getResources().getString(R.string.sett_enabled);
				}
				else if (type.equals("0")) {
					if (ret.equals("true") || ret.equals("2")) ret = getResources().getString(R.string.sett_enabled);
					else ret = getResources().getString(R.string.sett_disabled);
				} else if (type.equals("1")) {
					if (settname.equals("ringtimeout") || settname.equals("calltimeout")) {
						ret = ret.substring(0, ret.length() - 3);
					}
				} else if (type.equals("2")) {
					if (keys == null || keys.length() < 1 || values == null || values.length() < 1)
					{
						return "";
					}

					String[] keysarr = keys.split(",");
					String[] valuesarr = values.split(",");

					if (keysarr == null || keysarr.length < 1 || valuesarr == null || valuesarr.length < 1) return "";

					String disp = "";
					for (int j = 0; j < valuesarr.length; j++) {
						if (valuesarr[j].equals(ret)) {
							disp = keysarr[j];
							break;
						}
					}
					ret = disp;
				} else if (type.equals("3")) {
					if (keys == null || keys.length() < 1 || values == null || values.length() < 1)
					{
						return "";
					}

					String[] keysarr = keys.split(",");
					String[] valuesarr = values.split(",");

					if (keysarr == null || keysarr.length < 1 || valuesarr == null || valuesarr.length < 1) return "";

					String[] retarr;
					if (ret.indexOf(",") > 0) retarr = ret.split(",");
					else {
						retarr = new String[1];
						retarr[0] = ret;
					}

					if (retarr == null || retarr.length < 1) return "";

					String disp = "";
					for (int j = 0; j < retarr.length; j++) {
						for (int k = 0; k < valuesarr.length; k++) {
							if (valuesarr[k].equals(retarr[j])) {
								if (disp.length() > 0) disp += ", ";
								disp += keysarr[k];
							}
						}
					}

					ret = disp;
				} else if (type.equals("4")) {
					ret += "%";
				} else if (type.equals("5")) {
					ret = "";
				} else if (type.equals("6")) {
					ret = "";
				} else if (type.equals("7")) {
					ret = "";
				} else if (type.equals("8")) {
					if (settname.equals("aec_orig")) {
						if (keys == null || keys.length() < 1 || values == null || values.length() < 1)
						{
							return "";
						}

						String[] keysarr = keys.split(",");
						String[] valuesarr = values.split(",");

						if (keysarr == null || keysarr.length < 1 || valuesarr == null || valuesarr.length < 1) return "";

						String[] retarr;
						if (ret.indexOf(",") > 0) retarr = ret.split(",");
						else {
							retarr = new String[1];
							retarr[0] = ret;
						}

						if (retarr == null || retarr.length < 1) return "";

						String disp = "";
						for (int j = 0; j < retarr.length; j++) {
							for (int k = 0; k < valuesarr.length; k++) {
								if (valuesarr[k].equals(retarr[j])) {
									if (disp.length() > 0) disp += ", ";
									disp += keysarr[k];
								}
							}
						}

						ret = disp;
					} else if (settname.equals("serveraddress_user")) {
						if (Engine.upperServerEnabled && Engine.upperServerMode == 0)
						{
							ret = getParameter("upperserver");
						}
					} else ret = "";
				} else {
					ret = "";
				}
			}

			String show = "";
			if (ret != null && ret.length() > 0) {
				if (!settname.equals("callreceiver") && ret.indexOf("(")>0) ret = ret.substring(0, ret.indexOf("("));
				show = " [" + ret.trim() + "]";
			}

			return show;
		} catch (Throwable e) {
			AppCore.getInstance().log(2, "settings GetSettFormattedValue", e);
		}

		return "";
	}

	

	public String getAutoCUUsername() {
		try {
			if (cachedAutoCUUsername.length() > 3) {
				return cachedAutoCUUsername;
			}

			cachedAutoCUUsername = Engine.getInstance().getUsername();
			if (cachedAutoCUUsername == null) cachedAutoCUUsername = "";
		} catch (Throwable e) {
			AppCore.getInstance().log(3, "settings GetAutoCUUsername", e);
		}

		return cachedAutoCUUsername;
	}


	public String getAutoCUPassword() {
		try {
			String rnss = Integer.toString(AppCore.getInstance().randomInt(10000, 999999));
			rnss = AppCore.getInstance().hashUsername(getAutoCUUsername());

			if (12 > rnss.length()) return rnss.substring(0, rnss.length());
			else
				return rnss.substring(0, 12);
		} catch (Throwable e) {
			AppCore.getInstance().log(3, "settings GetAutoCUPassword", e);
		}

		return "";
	}

	public void parseQRcode(String qrcode) {
		try {
			if (qrcode == null || qrcode.trim().length() < 1 || qrcode.indexOf(":") < 1) {
				AppCore.getInstance().log(2, "ERROR, ParseQRcode invalid QRcode: " + qrcode);
				return;
			}

			qrcode = qrcode.replace("{", "");
			qrcode = qrcode.replace("}", "");
			qrcode = qrcode.replace("\"", "");
			String[] keyvals = qrcode.split(",");
			for (int kv = 0; kv < keyvals.length; kv++) {
				if (keyvals[kv] == null) continue;

				int comma = keyvals[kv].indexOf(":");
				if (comma >= 1) {
					String key = keyvals[kv].substring(0, comma);
					String value = keyvals[kv].substring(comma + 1);

					if (key != null && key.trim().length() >= 1 && value != null) {
						key = key.trim();
						value = value.trim();

						saveParameter("QRCODE_" + key, value);
						AppCore.getInstance().saveString("QRCODE_" + key, value);

						// known short keys map to setting names, others are saved as they are
						if (key.equals("user")) {
							key = "sipusername";
						} else if (key.equals("server")) {
							key = "serveraddress_user";
						} else if (key.equals("proxy")) {
							key = "proxyaddress";
						}

						if (key.length() > 0) {
							AppCore.getInstance().log(5, "ParseQRcode SaveParameter: " + key + "=" + value);
							saveParameter(key, value);
							AppCore.getInstance().saveString(key, value);
						}
					}
				}
			}

			showToast(getResources().getString(R.string.barcode_success));

			//trigger autologin

            Handler timerHandler = new Handler();
            timerHandler.postDelayed(new Runnable() {
                public void run() {
					try {
						if(getParameter("sipusername").length()>0 && getParameter("password").length()>0) {
							AppCore.getInstance().log(5, "ParseQRcode autologin because we have received login details");
							if(cancelButton!=null) cancelButton.performClick();
						}
					} catch (Throwable e) {
						AppCore.getInstance().log(2, "ParseQRcode timer inner run", e);
					}
                }
            }, 3000);//3 sec delay



		} catch (Throwable e) {
			AppCore.getInstance().log(2, "settings ParseQRcode", e);
		}
	}


	public void startTheService(boolean force) {
		try
		{
			if (PhoneService.chatVisible && !force) {
				AppCore.getInstance().log(5, "EVENT, Settings StartTheService no need to Start Service");
				return;
			}

			int param = getIntParameter("runservice", -1);

			Log.v("MZTEST","Settings StartTheService Start Service: " + Integer.toString(param));

			AppCore.getInstance().log(5, "EVENT, Settings StartTheService Start Service: " + Integer.toString(param));

			PhoneService.foregroundFallback = false;
			PhoneService.lastOopTime = Engine.getTimeMillis();

			Intent i = new Intent(this, PhoneService.class);
			i.putExtra("runsrv_param", Integer.toString(param));
			try {
				this.startService(i);
				AppCore.getInstance().saveBoolean("lastsrvstart_wasforeground", false);
			}catch (Throwable e){
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
					AppCore.getInstance().log(5, "EVENT, StartTheService failback to foreground service at settings");
					PhoneService.wakeCounter = 0;
					PhoneService.foregroundFallback = true;

					try {
						this.startForegroundService(i);
						AppCore.getInstance().saveBoolean("lastsrvstart_wasforeground", true);
					}catch (Throwable ef) {
						AppCore.getInstance().log(4, "StartTheService phoneservice foreground cannot be started from settings", e);
					}
				} else AppCore.getInstance().log(4, "StartTheService phoneservice cannot be started from settings", e);
			}

		} catch (Throwable e) {
			AppCore.getInstance().log(2, "settings StartTheService", e);
		}
	}
}
