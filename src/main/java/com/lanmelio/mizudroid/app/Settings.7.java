package com.lanmelio.mizudroid.app;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.calllog.AppCore;
import app.tunnel.Engine;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import sip.phone.app.R;

public class Settings extends ListActivity {
	
	public static String defaultSettingNames = "settobasefunctionality,username,transport,proxyaddress,callreceiver,displayname,theme,transport,ringtone,filters,autoanswer_forward,"+
				"runservice,enablepush,submenu_integrate,enablepresence,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";
	
	public static String compactSettingNames = "settobasefunctionality,callreceiver,displayname,theme,ringtone,filters,autoanswer_forward,runservice,enablepush,"+
				"submenu_integrate,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";
	
	public static String accountSettingKeys = "serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,textmessaging,transfertype,voicemailnum,callback_accessnumber,loglevel";
	
	public static Settings instance = null;
	public TextView statusText = null;
	public LinearLayout loginLayout = null;
	public TableRow headerRow = null;
	public String origin = "";
	public TextView titleView = null;
	
	public boolean canSwitchBasic = true;
	public int itemsPerPage = 20;
	public boolean basicLevel = true;
	public int  commentPage = 0;
	
	public final ArrayList<HashMap<String,Object>> rows = new ArrayList<HashMap<String,Object>>();
	public String advancedKeys = "serveraddress_user,sipusername,password,register,proxyaddress,accounts,dialerintegration,sipsettings,submenu_integrate,submenu_sipsettings,rejectonvoipbusy";
	public String localUserName = "";
	
	/**
	 * Appends one HashMap per visible setting to rows without clearing it first. Each map holds
	 * display_name, display_name_bold, comment, type (a drawable id) and usually sett_name. Any
	 * Throwable is logged at level 2 and swallowed, so rows can be left partly filled.
	 */
	public final void populatePage(String filter)
	{	
		try {
                // For product 73, a missing ipkom_authstate (default -1) opens SmsCodeVerify and
                // returns before any row is built.
                if (Engine.productId == 73){
                    int authstate = getIntParameter("ipkom_authstate", -1);
                    if (authstate < 0){
			Intent intent = new Intent(this, SmsCodeVerify.class);
                        intent.putExtra("scv_action", "ipkom_getpin");
                        startActivity(intent);
                        return;
                    }
                }
            
		String appName = getParameter("app_name");
		// A null filter counts as no filter. The filter is lowercased here because it is matched
		// against lowercased name, comment and localUserName.
		if (filter==null) filter = "";
		filter = filter.trim().toLowerCase();
		// A map with fewer than 20 entries is treated as not yet initialised and is rebuilt.
		if (AppCore.settingsMap == null || AppCore.settingsMap.size()<20){
			instance.createTempSettingsMap();
		}

		// Order matters: a level below 10 overrides the commentPage choice, so such users always
		// get accountSettingKeys.
		String settingNames = Settings.allSettingKeys;
		if (commentPage > 0) settingNames = basicSettingKeys;
		if (Engine.level < 10){
			settingNames = accountSettingKeys;
		}
		if (Engine.productId == 48){
			compactSettingNames = compactSettingNames + ",displaynotification";
		}

		boolean multipul_accounts = false; 
		if (AppCore.getAccountCount()>1) multipul_accounts = true;

		// itemsPerPage acts as the category id of the page being shown and is compared with each
		// row's category. Page 20 is the one that can show loginLayout.
		if (loginLayout != null && loginLayout.getVisibility()==View.VISIBLE && itemsPerPage != Integer.parseInt("20")){
			loginLayout.setVisibility(View.GONE);
			if (titleView!=null) titleView.setVisibility(View.VISIBLE);
			if (headerRow!=null) headerRow.setVisibility(View.VISIBLE);
		}
		
		if (Engine.loginFirst && itemsPerPage == Integer.parseInt("20") && !origin.equals("open_settings_direct") && !origin.equals("settings_my_profile")){
			if (titleView!=null) titleView.setVisibility(View.GONE);
			if (headerRow!=null) headerRow.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
		}

		if (origin.equals("settings_my_profile")){
			basicLevel = false;
			itemsPerPage=AppCore.parseIntOr("9", 9);
		}

		// These keys are hidden on branded builds below level 10.
		final List<String> advancedKeysList = Arrays.asList("hidemyidentity,use_fast_ice,use_stun,use_rport,register,forcereregister,registerinterval,keepaliveival,keepalive,natopenpackets,prack,capabilityrequest,setfinalcodec".split(","));

		// Splits the comma list by hand. For example, "a, b" yields "a" and then "b", because the
		// remainder is trimmed after each cut. With no comma left, indexOf gives -1 and the whole
		// remainder becomes the last id. A leading comma gives 0, so the remainder, comma
		// included, becomes one id that finds no map row.
		while (settingNames.length()>0){
			int index0 = settingNames.indexOf(",");
			if (index0<=0){
				if (settingNames.length()>0){
					index0 = settingNames.length();
				}
				else
					break;
			}

			String sett_id = settingNames.substring(0,index0);
			if (index0+1 < settingNames.length()){
				settingNames = settingNames.substring(index0+1);
				settingNames = settingNames.trim();
			}
			else{
				settingNames = "";
			}

			if (sett_id!=null && sett_id.length()>0){
				List<String> row = null;
				// Reads settingsMap under its own lock.
				synchronized(AppCore.settingsMap){
					row = AppCore.settingsMap.get(sett_id);
				}
				
				// Ids with no map row are skipped silently. A row holds the current value at 0,
				// the type at 1 and the numeric category at 2; a category that cannot be parsed
				// counts as 0.
				if (row!=null){
					String default_value = row.get(0);
					String type = row.get(1);
					int intCategory = AppCore.parseIntOr(row.get(2), 0);
					
					String name = getResources().getString(getResStrId("sett_display_name_"+sett_id));
					String comment  = getResources().getString(getResStrId("sett_comment_"+sett_id));
					String short_comment = getResources().getString(getResStrId("sett_comment_short_"+sett_id));
					
					if (Engine.brandedBuild && (sett_id.equals("creditrequest") || sett_id.equals("ratingrequest") || sett_id.equals("p2p") || 
							sett_id.equals("callback") || sett_id.equals("sms") || sett_id.equals("realm"))) continue;
					if ((Engine.productId == 53) && !(sett_id.equals("sipusername") || sett_id.equals("password")))  continue;
					// On page 20 the login variants of the short comments are used for sipusername
					// and password.
					if (itemsPerPage == AppCore.parseIntOr("20", 20)){
						if (sett_id.equals("sipusername"))
							short_comment = getResources().getString(R.string.sett_comment_short_sipusername2);
						else if (sett_id.equals("password"))
							short_comment = getResources().getString(R.string.sett_comment_short_password2);
					}

					if (sett_id.equals("theme") && getParameter("showtheme").equals("false")) continue;
						
					// in signup mode only the fields listed by DISPLAYSETT are shown
					if(Engine.registrationKey != null && Engine.registrationKey.length() > 3  && Engine.productId != 29 && (sett_id.equals("sipusername") || sett_id.equals("password")))
					{
						// In signup mode, sipusername and password are shown only when DISPLAYSETT
						// lists them, compared in lower case. "username" in that list also admits
						// sipusername. An empty or missing DISPLAYSETT hides both.
						String res = AppCore.getStoredValue(NewUserSignup.getRegUri(), "DISPLAYSETT");
						if(res!=null && res.length()>0)
						{
							res = res.toLowerCase();
							String[] showsettings = res.split(",");							

							if((sett_id.equals("sipusername") && !Arrays.asList(showsettings).contains("username") && !Arrays.asList(showsettings).contains("sipusername")) || 
									(sett_id.equals("password") && !Arrays.asList(showsettings).contains("password"))) continue;
						}
						else continue;						
					}
					
					// Set when the comment already carries the formatted value, so the value is
					// not appended a second time further down.
					boolean custom_cmt_set = false;
					if (Engine.brandedBuild && Engine.productId > 0){
						if (Engine.productId==45){
							if (sett_id.equals("serveraddress_user")){
								comment = getResources().getString(R.string.sett_comment_serveraddress_user_cryptphone) + getSettFormattedValue("serveraddress_user");
								short_comment = "";
								custom_cmt_set = true;
							}
						}
						else if (Engine.productId==46){
							if (sett_id.equals("serveraddress_user")){
								name = getResources().getString(R.string.sett_display_name_serveraddress_user_tunnel_autoprov);
								comment = getResources().getString(R.string.sett_comment_serveraddress_user_tunnel_autoprov_gmsdialer) + getSettFormattedValue("serveraddress_user");
								short_comment = "";
								custom_cmt_set = true;
							}
						}
						
						if (Engine.productId==15){
							if (sett_id.equals("log")){
								comment=getResources().getString(R.string.sett_comment_log_1)+ getSettFormattedValue("log");
								custom_cmt_set = true;
							}
						}
						else if (Engine.productId==27){
							if (sett_id.equals("submenu_voicequality")){
								name=getResources().getString(R.string.sett_display_name_submenu_media_2);
							}
							if (sett_id.equals("submenu_general"))
								name=getResources().getString(R.string.sett_display_name_submenu_general_2);
						}
						else if (Engine.productId==52){
							if (sett_id.equals("accessnumber")) name = "Direct Call";
							else if (sett_id.equals("accessnumbercalltype")) name = "Direct Call type";
							else if (sett_id.equals("sipusername")){
								comment="Acmecall username" + getSettFormattedValue("sipusername");
								custom_cmt_set = true;
							}
							else if (sett_id.equals("password")){
								comment="Acmecall password" + getSettFormattedValue("password");
								custom_cmt_set = true;
							}
						}
						else if (Engine.brandNameInLabels && advancedKeys.indexOf(sett_id) >= 0){
							
							name = name.replace("SIP", appName);
							comment = comment.replace("SIP", appName);
							short_comment = short_comment.replace("SIP", appName);
							name = name.replace("VoIP", appName);
							comment = comment.replace("VoIP", appName);
							short_comment = short_comment.replace("VoIP", appName);
						}
					}

					// Provider-level hiding applies after all label changes, so a renamed row can
					// still be dropped.
					if (AppCore.getProvider().isHidden(sett_id, false)) continue;
					if (sett_id.equals("submenu_profile") && Engine.profileLevel<1) continue;
					if (sett_id.equals("loglevel") && getParameter("log").equals("false")) continue;
					if (!Engine.devMode && (sett_id.equals("devtest") || sett_id.equals("settobasefunctionality"))) continue;
					if (sett_id.equals("submenu_video") && AppCore.getProvider().getProviderVersion((Context) this) <= -12000) continue;
					
					if (sett_id.equals("usetunneling")){
						if (Engine.brandedBuild)
							comment = getResources().getString(R.string.sett_comment_usetunneling) + getSettFormattedValue("usetunneling");
						else
							comment = getResources().getString(R.string.sett_comment_usetunneling_1) + getSettFormattedValue("usetunneling");
						custom_cmt_set = true;
					}
					// serveraddress_user is listed only for hosted PBX. A non-empty server_label
					// replaces its name, and a label mentioning an operator code switches its
					// comment.
					if (sett_id.equals("serveraddress_user")){
						if (!AppCore.getProvider().isHostedPbx()) continue;
						else{
							String serverAddressName = getParameter("server_label");
							if (serverAddressName!=null && serverAddressName.length() > 0) name = serverAddressName;
							
							if (name.toLowerCase().indexOf("op code")>=0 || name.toLowerCase().indexOf("operator code")>=0){
								comment = getResources().getString(R.string.sett_comment_serveraddress_user_operator) + getSettFormattedValue("serveraddress_user");
								short_comment = "";
								custom_cmt_set = true;
							}
						}							
					}

					// Branded builds not opened from the menu show only login fields on page 20.
					// With hosted PBX these are serveraddress_user, sipusername, password, and
					// accounts when more than one account exists. Otherwise only sipusername and
					// password are shown.
					if (Engine.brandedBuild && !origin.equals("frommenu") && ((itemsPerPage == AppCore.parseIntOr("20", 0) && 
							(( AppCore.getProvider().isHostedPbx() && !((sett_id.equals("accounts") && multipul_accounts) || 
										sett_id.equals("serveraddress_user") ||  sett_id.equals("sipusername") || sett_id.equals("password"))) 
									|| (!AppCore.getProvider().isHostedPbx() && !(sett_id.equals("sipusername") || sett_id.equals("password")) ))))) continue;
					
					// On a comment page only the login fields pass, and some of them get
					// login-specific labels below.
					if (commentPage > 0 && !(sett_id.equals("displayname") || sett_id.equals("username") || sett_id.equals("sipusername") || 
							sett_id.equals("serveraddress_user") || sett_id.equals("password") || sett_id.equals("transport") ||
							sett_id.equals("realm") || sett_id.equals("proxyaddress"))) continue;
										
					if (commentPage > 0){
						if (sett_id.equals("username")){
							name = getResources().getString(R.string.sett_display_name_username_login);
							comment = getResources().getString(R.string.sett_comment_username_login); 
						}
						else if (sett_id.equals("sipusername")){
							name = getResources().getString(R.string.sett_display_name_sipusername_login);
							comment = getResources().getString(R.string.sett_comment_short_sipusername_login); 
						}
						else if (sett_id.equals("proxyaddress")){
							name = getResources().getString(R.string.sett_display_name_proxyaddress_login);
						}
						else if (sett_id.equals("displayname")){
							comment = getResources().getString(R.string.sett_comment_displayname_login); 
						}	
						else if (sett_id.equals("realm")){
							comment = getResources().getString(R.string.sett_comment_realm_login); 
						}	
						
					}
					// valid setting types are "0".."8"; "-1" marks a setting that is never listed
					if (type!=null && type.length()>0 && (type.equals("0") || type.equals("1") || type.equals("2") || type.equals("3") || type.equals("4") || type.equals("5") || 
							 type.equals("6") || type.equals("7") || type.equals("8"))){

						// The accounts row appears only on page 20 with at least two accounts, or
						// on page 1.
						if (!(((!sett_id.equals("accounts") )
								|| (itemsPerPage == AppCore.parseIntOr("20", 0) && AppCore.getAccountCount()>=2 ) 
								|| (itemsPerPage == AppCore.parseIntOr("1", 0))))) continue;
						
						if (Engine.brandedBuild && Engine.level<10 && (advancedKeysList.indexOf(sett_id) >= 0)) continue;			

						// Spacer rows (type 6) never match a filter. A filter found in
						// localUserName lets every other row through.
						if (filter.length()>0){
							if (type.equals("6") ||  
								(localUserName.toLowerCase().indexOf(filter)<0 && name.toLowerCase().indexOf(filter)<0 && comment.toLowerCase().indexOf(filter)<0)) 
								continue;
						}
						else if (commentPage < 1){
							// Basic level always hides runservice and enablepush. On page 20 a row
							// needs a matching category, except accounts.
							if (basicLevel){
								if (sett_id.equals("runservice") || sett_id.equals("enablepush")) continue;
								if (itemsPerPage == AppCore.parseIntOr("20", 0) && !sett_id.equals("accounts")){
									if (intCategory != itemsPerPage) continue;
								}
								else if (itemsPerPage==AppCore.parseIntOr("5", 0)){ 
									if (sett_id.equals("dialerintegration") || sett_id.equals("integrateifwifionly") || sett_id.equals("nativefilterallow") || sett_id.equals("nativefilterblock")){
										//allow these
									}
									else
										continue;
								}
								else if (Engine.brandedBuild ? compactSettingNames.indexOf(sett_id) < 0 || sett_id.equals("accessnumber") : defaultSettingNames.indexOf(sett_id) < 0 || sett_id.equals("accessnumber")){									
										continue;
								}
								else if (sett_id.equals("accessnumbercalltype")){
									// The call-type row is pointless without an access number, so
									// it is hidden when none is set.
									String accessnumber = getParameter("accessnumber");
									if (accessnumber==null || accessnumber.length()<1) continue;
								}
							}
							else{
								if (sett_id.equals("callreceiver")) continue;
								if (itemsPerPage==AppCore.parseIntOr("9", 0)){
									// On page 9, displayname, email and presencestatus pass
									// regardless of category.
									if (intCategory != itemsPerPage && !sett_id.equals("displayname") && !sett_id.equals("email") && !sett_id.equals("presencestatus")) continue;
									if (sett_id.equals("displayname")){
										name = getResources().getString(R.string.name);
										comment=getResources().getString(R.string.sett_comment_displayname_login); 
									}
								}
								else{
									
									if (intCategory != itemsPerPage && !sett_id.equals("accounts")  && !sett_id.equals("ringtone")) continue;
								}								
							}
						}
											
						// ringtone is shown only on page 2, or on page 0 at basic level.
						if (sett_id.equals("ringtone") && (itemsPerPage != AppCore.parseIntOr("2", 0) && itemsPerPage != AppCore.parseIntOr("0", 0) || (itemsPerPage==AppCore.parseIntOr("0", 0) && !basicLevel))) continue;
						if (sett_id.equals("call_access")){
							String call_access = getResources().getString(R.string.call_access_list).trim();
							if  (call_access==null || call_access.length() <= 0) continue;
						}
						
						HashMap<String, Object> item = new HashMap<String, Object>();		

						// Branded product 15 gets no row at all for prack, usetunneling,
						// proxyaddress or username. Other branded products drop prack and
						// proxyaddress, and keep usetunneling only for product 26.
						if (!Engine.brandedBuild || Engine.productId != 15 || (!sett_id.equals("prack") && !sett_id.equals("usetunneling") && !sett_id.equals("proxyaddress") && !sett_id.equals("username"))){
							if (Engine.brandedBuild && (sett_id.equals("prack") || sett_id.equals("usetunneling") || sett_id.equals("proxyaddress"))){
								if (Engine.productId !=26 || !sett_id.equals("usetunneling")){
									if (sett_id.equals("usetunneling") && Engine.tunnelMode >= 0 && Engine.tunnelMode<=3){
										Integer.toString(Engine.tunnelMode);
									}
									continue;
								}
								item.put("display_name", name);
								item.put("display_name_bold", "");
							}
	
							if (basicLevel){
								item.put("display_name", name);
								item.put("display_name_bold", "");
							}
							else if (("").indexOf(sett_id) >= 0){
								item.put("display_name", "");
								item.put("display_name_bold", name);
							}
							else{
								item.put("display_name", name);
								item.put("display_name_bold", "");
							}
	
							// Type 1 rows with a value show that value in the comment, except the
							// three interval/timeout ids. With passwordMask below 1 the password
							// comment becomes a fixed mask, so the stored password is not
							// displayed.
							if (type.equals("1") && default_value.length()>0 && !sett_id.equals("registerinterval")  && !sett_id.equals("ringtimeout")  && !sett_id.equals("calltimeout")){
								if (sett_id.equals("password") && Engine.passwordMask <1)  
									comment = "*****";
								else{
									if (short_comment!= null && short_comment.length() > 0){
										if (!custom_cmt_set)
											short_comment = short_comment + getSettFormattedValue(sett_id);
										comment = (short_comment);
									}
									else{
										if (!custom_cmt_set) comment = comment + getSettFormattedValue(sett_id);
									}
								}
								item.put("comment", "" + comment);
							}
							else if (short_comment != null && short_comment.length() > 0){														
								if (!custom_cmt_set)
									short_comment = short_comment + getSettFormattedValue(sett_id);
								item.put("comment", "" + (short_comment));
							}
							else{ //use comment
								if (sett_id.equals("accounts") && AppCore.getAccountCount()>1){
									if (itemsPerPage == AppCore.parseIntOr("20", 0))
										comment = getResources().getString(R.string.active_account) + " " + getParameter("sipusername");
									else
										comment += "\n" + getResources().getString(R.string.active_account) + " " + getParameter("sipusername");

									// A '@' at position 0 also counts as absent, so the server
									// address is appended in that case too.
									if (AppCore.getProvider().isHostedPbx() && comment.indexOf("@")<1) comment = comment+"@"+getParameter("serveraddress_user");
								}
								else if (!custom_cmt_set) comment = comment + getSettFormattedValue(sett_id);
								item.put("comment", "" + (comment));
							}

							if (Engine.productId==26 && sett_id.equals("usetunneling")){
								comment = getResources().getString(R.string.sett_comment_usetunneling_2);
								item.put("comment", "" + (comment));
							}

							// Type 0 shows a checkbox drawn from the stored value "true"; type 6
							// is a spacer and every other valid type is a dropdown.
							if (type.equals("0")){
								if (default_value.equals("true") )
									item.put("type", R.drawable.checkbox_true);
								else
									item.put("type", R.drawable.checkbox_false);
							}
							if (type.equals("1") || type.equals("2") || type.equals("3") || type.equals("4") || type.equals("5") || type.equals("7") || type.equals("8")){
								item.put("type", R.drawable.dropdown);
							}

							if (type.equals("6")){
								item.put("type", R.drawable.spacer);
							}
	
							item.put("sett_name", sett_id);
							rows.add(item);						

							// The country prefix row is not a map setting. It is inserted directly
							// after password when enabled.
							if (Engine.showCountryPrefix && sett_id.equals("password")){
								HashMap<String, Object> item2 = new HashMap<String, Object>();
								item2.put("display_name", getResources().getString(R.string.sett_display_name_countryprefix));
								item2.put("display_name_bold", "");
								item2.put("comment", getResources().getString(R.string.sett_comment_countryprefix));								
								item2.put("type", R.drawable.dropdown);
								item2.put("sett_name", "countryprefix");
								rows.add(item2);
							}
							
						}
					}
					else{
						if (type != null && type.equals("-1")) continue;
						AppCore.getProvider().log(2, "ERROR, setting " + type + " is incorrectly defined in InitializeSettings");
					}
				}					
			}
		}
		
		// This row carries no sett_name key.
		if (Engine.brandedBuild && (Engine.productId > 0) && (origin==null || !origin.equals("frommenu")) && Engine.productId == 15){	
			HashMap<String, Object> item2 = new HashMap<String, Object>();						
			item2.put("display_name", "Register");
			item2.put("display_name_bold", "");
			item2.put("comment", "If you are new to Northwind");
			item2.put("type", R.drawable.dropdown);
			rows.add(item2);
		}

		// The navigation rows below are added only when no filter is active.
		if (filter.length()<1){
			boolean addEnterSettings = false;
			if (origin.equals("open_settings_direct")){
				HashMap<String, Object> item2 = new HashMap<String, Object>();
				item2.put("display_name", getResources().getString(R.string.sett_display_name_entersettings));
				item2.put("display_name_bold", "");
				item2.put("comment", getResources().getString(R.string.sett_comment_entersettings));								
				item2.put("type", R.drawable.spacer);
				rows.add(item2);
				addEnterSettings = true;
			}
			else if ((!(origin.equals("frommenu")|| origin.equals("open_settings_direct")) || getParameter("sipusername").length()<1 || getParameter("password").length()<1) && itemsPerPage == Integer.parseInt("20")){
				HashMap<String, Object> item2 = new HashMap<String, Object>();
				item2.put("display_name", getResources().getString(R.string.sett_display_name_advancedloginsettings));
				item2.put("display_name_bold", "");
				item2.put("comment", getResources().getString(R.string.sett_comment_advancedloginsettings));								
				item2.put("type", R.drawable.spacer);
				rows.add(item2);
			}
			else{
				addEnterSettings = true;
			}

			if (Engine.productId != 53){
				if ((!Engine.brandedBuild || origin.equals("frommenu") || (Engine.registrationKey != null && Engine.registrationKey.length() > 3))
						&& itemsPerPage == Integer.parseInt("20") && addEnterSettings){
					HashMap<String, Object> item2 = new HashMap<String, Object>();
					item2.put("display_name", getResources().getString(R.string.sett_display_name_entersettings));
					item2.put("display_name_bold", "");
					item2.put("comment", getResources().getString(R.string.sett_comment_entersettings));								
					item2.put("type", R.drawable.spacer);
					rows.add(item2);
				}
				
				// The advanced switch is offered only on page 0 at basic level for level 8 and
				// above, and never on a comment page.
				if (canSwitchBasic && basicLevel && itemsPerPage == Integer.parseInt("0") && Engine.level>7 && (commentPage<1)){ //make into advanced mode
					HashMap<String, Object> item = new HashMap<String, Object>();						

					item.put("display_name", getResources().getString(R.string.sett_display_name_advancedsettings));
					item.put("display_name_bold", "");
					item.put("comment", getResources().getString(R.string.sett_comment_advancedsettings));							

					item.put("type", R.drawable.spacer);
					rows.add(item);
				}

				if (!basicLevel && itemsPerPage == Integer.parseInt("0")){ //make into basic mode
					HashMap<String, Object> item = new HashMap<String, Object>();						

					item.put("display_name", getResources().getString(R.string.sett_display_name_basicsettings));
					item.put("display_name_bold", "");
					item.put("comment", getResources().getString(R.string.sett_comment_basicsettings));							

					item.put("type", R.drawable.spacer);
					rows.add(item);
				}
			}
			
			if (commentPage == 1 && itemsPerPage == Integer.parseInt("0")){
				HashMap<String, Object> item = new HashMap<String, Object>();						
				item.put("display_name", getResources().getString(R.string.sett_display_name_moresettings));
				item.put("display_name_bold", "");
				item.put("comment", getResources().getString(R.string.sett_comment_moresettings));							
				item.put("type", R.drawable.spacer);
				rows.add(item);				
			}										
		}
        }
        catch (Throwable e){
            AppCore.getProvider().log(2, "populate settings page", e);
        }		
	}


}
