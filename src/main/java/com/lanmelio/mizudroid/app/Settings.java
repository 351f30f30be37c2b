package com.lanmelio.mizudroid.app;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import app.calllog.AppCore;
import app.tunnel.Engine;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import sip.phone.app.R;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import app.calllog.StatusBarHeightTask;
import java.util.Arrays;
import app.calllog.SettingsCache;
import app.util.StringUtil;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ListView;
import app.calllog.WorkerThread;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import android.util.Log;
import android.Manifest;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;
import android.util.Base64;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.view.inputmethod.InputMethodManager;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.common.api.CommonStatusCodes;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.text.InputType;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.calllog.CreateAccountClickListener;
import app.calllog.ProviderHelpClickListener;
import app.calllog.SettingsCancelListener;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import com.lanmelio.mizudroid.app.barcode.BarcodeCaptureActivity;
import android.os.AsyncTask;
import android.text.util.Linkify;
import app.tunnel.CrashReporter;

/**
 * Settings list activity. Its static members hold the defaults table and the one live instance
 * used to read and save parameters.
 * List screen for editing settings. Rows map to keys in AppCore.settingsMap, and each tap opens
 * the editor for that setting's type; edits go back into settingsMap, some directly into
 * parameters or preferences.
 */
public class Settings extends ListActivity {


    public Button loginSaveButton = null;
    public Button cancelButton = null;
    public EditText editPrimary = null;
    public EditText usernameField = null;
    public EditText passwordField = null;
    public EditText confirmField = null;
    public TextView statusText = null;
    public TextView advancedLoginView = null;
    public Button actionButton = null;
    public LinearLayout loginLayout = null;
    public TableRow headerRow = null;
    public String origin = "";
    public boolean autoCreate = false;
    public TextView titleView = null;
    public Spinner countrySpinner = null;
    public LinearLayout bottomLayout = null;
    public Button footerButton = null;
    public EditText extraEdit = null;
    public LinearLayout searchLayout = null;

    public boolean canSwitchBasic = true;
    public boolean busy;
    public ProgressDialog progressDialog;
    public View footerView = null;

    public boolean basicLevel = true;
    public int commentPage = 0;

    public boolean adapterReady = false;
    public SettingsRowAdapter adapter = null;

    public boolean countryListReady = false;
    public String[] countryList = null;

    public final ArrayList<HashMap<String, Object>> settingRows = new ArrayList<>();

    public File pictureFile;
    public String selectedKey;
    public boolean pictureLoaded = false;
    public Bitmap profileBitmap = null;

    public Handler updateHandler = null;
    public int updateTicks = 0;
    public String editedName = "";
    public String editedValue = "";
    public Handler uiHandler = null;

    public static String advancedSettingKeys = "";
    public static String optionalSettingKeys = "";

    /**
     * Built once when the class loads, so later assignments to advancedSettingKeys or
     * optionalSettingKeys do not change it. Any text placed in them must end with a comma to keep
     * the list comma-separated.
     */
    public final static String allSettingKeys = "settobasefunctionality,accounts,advancedloginsettings2,operation_mode,usevoip,fine_tune,serveraddress_user,sipusername,password,submenu_general,submenu_sipsettings,submenu_media,submenu_calldivert,submenu_profile,usetunneling,transport,proxyaddress,realm,callreceiver,autoanswer_forward," + advancedSettingKeys +
                                      "hidemyidentity,use_fast_ice,use_stun,fstunserver,use_rport,register,forcereregister,registerinterval,acceptsrvexpire,enablepresence,enableblf,keepaliveival," +
                                      "natopenpackets,ringtimeout,calltimeout,dtmfmode,textmessaging,offlinechat,prack,sendearlymedia,sendrtponmuted,defmute,changesptoring," +
                                      "signalingport,rtpport,capabilityrequest,customsipheader,checksrvrecords,devtest,filters,numrewriterulesadv,techprefix,callforwardonbusy,rejectonvoipbusy,rejectonphonebusy," +
                                      "rejectphoneonvoipbusy,voicemail,callback_accessnumber,accessnumber,transfertype,transfwithreplace,automute,autohold,holdtypeonhold,enabledirectcalls,normalizenumber,honordatasaver," +
                                      "honorairplan,honordnd,exclude_favorites,ringincall,beeponconnect,vibrate,keypadfeedback,cpualwayspartiallock,forcewifi,wifionly,keepdeviceawakeincall,unlockphone,closecall_timeout,proximitysensor," + optionalSettingKeys +
                                      "ringtone,theme,profilepicture,displayname,email,info,presencestatus,share_location,profilestatustext,username,displaynotification,screenrotation,savetocontacts,local_contact_list," +
                                      "extraoption,androidvoicerecording,keepcallhistory,sendchatonenter,editbeforecall,recentcontacts,log,loglevel,playring,playdisc,cfgvideo,callbackonincomingvideo,video_bandwidth,androidspeaker," +
                                      "video_width,video_height,use_h263,use_h264,use_vp8,use_vp9,cfgcpuspeed,cfgnetworkspeed,submenu_video,codec,prefcodec,alwaysallowlowcodec,setfinalcodec,disablewbforpstn,aec_orig,denoise_orig,agc_orig,plc_orig,silencesupress," +
                                      "hardwaremedia,volumein,volumeout,mediaencryption,setqos,codecframecount,doublesendrtp,jittersize,allowspeedup,audiobufferlength,speakerphoneoutput,audiorecorder,audioplayer,speakerphoneplayer,incomingcallalert," +
                                      "autousebluetooth,speakermode,focusaudio,useroutingapi,runservice,enablepush,scheduledwakeup,autorestart,autostoponpush,backexit,removefromtask,killonexit,reset_settings";

    public String orderedSettingKeys = "serveraddress_user,proxyaddress,transport,displayname,username,sipusername,password,realm,settobasefunctionality,accounts,operation_mode,fine_tune," +
                                       "submenu_general,submenu_sipsettings,submenu_media,submenu_calldivert,submenu_profile,usetunneling,callreceiver,autoanswer_forward,submenu_integrate," +
                                       "hidemyidentity,use_fast_ice,use_stun,use_rport,register,forcereregister,registerinterval,acceptsrvexpire,enablepresence,enableblf,keepaliveival," +
                                       "natopenpackets,ringtimeout,calltimeout,dtmfmode,textmessaging,offlinechat,prack,sendearlymedia,sendrtponmuted,defmute,changesptoring," +
                                       "signalingport,rtpport,capabilityrequest,customsipheader,checksrvrecords,devtest,filters,numrewriterulesadv,techprefix,callforwardonbusy,rejectonvoipbusy,rejectonphonebusy," +
                                       "rejectphoneonvoipbusy,voicemail,callback_accessnumber,accessnumber,transfertype,transfwithreplace,automute,autohold,holdtypeonhold,enabledirectcalls,normalizenumber,honordatasaver," +
                                       "honorairplan,honordnd,exclude_favorites,ringincall,beeponconnect,vibrate,keypadfeedback,cpualwayspartiallock,forcewifi,wifionly,keepdeviceawakeincall,unlockphone,closecall_timeout,proximitysensor," +
                                       "ringtone,theme,profilepicture,email,info,presencestatus,share_location,displaynotification,screenrotation,savetocontacts,local_contact_list," +
                                       "extraoption,androidvoicerecording,keepcallhistory,sendchatonenter,editbeforecall,recentcontacts,log,loglevel,playring,playdisc,cfgvideo,callbackonincomingvideo,video_bandwidth,androidspeaker," +
                                       "video_width,video_height,use_h263,use_h264,use_vp8,use_vp9,cfgcpuspeed,cfgnetworkspeed,submenu_video,codec,prefcodec,alwaysallowlowcodec,setfinalcodec,disablewbforpstn,aec_orig,denoise_orig,agc_orig,plc_orig,silencesupress," +
                                       "hardwaremedia,volumein,volumeout,mediaencryption,setqos,codecframecount,doublesendrtp,jittersize,audiobufferlength,speakerphoneoutput,audiorecorder,audioplayer,speakerphoneplayer,incomingcallalert," +
                                       "autousebluetooth,speakermode,focusaudio,useroutingapi,runservice,enablepush,scheduledwakeup,autorestart,autostoponpush,backexit,removefromtask,killonexit,reset_settings";

    public static String accountSettingKeys = "serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,textmessaging,transfertype,voicemail,callback_accessnumber,loglevel";
    public static boolean loginClickPending = false;
    public static String lastSavedValue = "";
    public static String requestUrl = "";
    public static boolean settingsVisible = true;
    public static String pendingNotice = "";

    // polls until a registration result arrives (or about 20 seconds pass), then shows it
    public Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            updateTicks++;
            try {
                synchronized (lastSavedValue) {
                    // Each tick is 200 ms, so 100 ticks gives about 20 seconds of polling. After
                    // that the value is shown even if it is still empty, and showNewUserRegResult
                    // ignores an empty value.
                    if (updateTicks < 100 && (lastSavedValue == null || lastSavedValue.length() < 1)) {
                        updateHandler.postDelayed(this, 200L);
                    } else {
                        showNewUserRegResult(lastSavedValue);
                        // Cleared after showing so a later run of this task does not show the same
                        // result again.
                        lastSavedValue = "";
                    }
                }
            } catch (Throwable ex) {
                AppCore.getInstance().log(2, "settings mUpdateTimeTask", ex);
            }
        }
    };



    /**
     * The checks run in a fixed order: the paid flag, then the account name, then the license
     * level, then auliansw2. The first match decides the result, and any exception returns false.
     */
    public static boolean isPaid()
    {
        int step = 0; // progress marker reported in the error log
        try {
            if (Engine.paidVersion)
                return true;

            String user = "";
            // The value held by the open screen comes first; the stored setting is used only when
            // that one is missing or blank.
            if (instance != null)
                user = instance.getParameter("serveraddress_user");
            if (user==null || user.trim().length()<1)
                user = AppCore.getInstance().getSetting("serveraddress_user", false);

            // If both lookups give null, this line throws and the catch returns false.
            if (user.toLowerCase().indexOf("vendor.example") >= 0 || user.toLowerCase().equals("vendor"))
                return true;

            // Only licenseLevel exactly 3 falls through to the auliansw2 check.
            if (Engine.licenseLevel < 3) {
                AppCore.getInstance().log(5, "EVENT, lccccc aaaa ret false");
                return false;
            } else if (Engine.licenseLevel > 3) {
                AppCore.getInstance().log(5, "EVENT, lccccc aaaa ret true");
                return true;
            }
            String auliansw = "";
            if (instance != null)
                auliansw = instance.getParameter("auliansw2");
            if (auliansw==null || auliansw.trim().length()<1)
                auliansw = AppCore.getInstance().getSetting("auliansw2",false);
            if (auliansw!=null)
            {
                step = 1;
                // Only the exact string "1" counts; any other value ends with false.
                if (auliansw.equals("1"))
                {
                    step = 3;
                    AppCore.getInstance().log(5, "EVENT, lccccc aaaa ret true 2");
                    return true;
                }
            }
            step = 4;
            AppCore.getInstance().log(5, "EVENT, lccccc aaaa ret false 2");
        } catch (Throwable ex) {
            AppCore.getInstance().log(3, "settings IsPaid (" + step + ")", ex);
        }
        return false;
    }

    public void forgotPasswordAction() {
        try {
            AppCore.getInstance().log(5, "EVENT, settings StartSetting forgot password onclick");

            Resources res = getResources();
            AppCore.getInstance().openUrl(instance, Engine.forgotPasswordUrl, res.getString(R.string.forgotpassword), "");
        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "settings ForgotPwdAction", ex);
        }
    }

    /**
     * Pulls the text after "message:", or after "msg:" if that is absent, and shows it as a toast.
     * Nothing is shown for an empty result.
     */
    public void showNewUserRegResult(String res) {
        try {

            if (res==null || res.length()<1)
               return;

            // Suppressed during a call, while a dialog is up, or while the service is exiting, so
            // the toast cannot cover those.
            if (PhoneService.callSessionActive || PhoneService.dialog_shown || PhoneService.shutdownInProgress)
                return;

            // Quotes are removed before the key lookup, so quoted keys such as "message": are
            // matched as message:.
            String rr = res.replace("\"","");

            String msg = AppCore.extractField(rr, "message:");
            if (msg==null || msg.length()<1)
                msg = AppCore.extractField(rr, "msg:");
            if (msg==null || msg.length()<=0)
                return;

            showToast(msg);
        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "settings ShowNewUserRegResult", ex);
        }
    }

    public void populateCountryList() {
        try {
            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.spinner_center);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            countrySpinner.setAdapter(adapter1);

            Resources res = MyApplication.appContext.getResources();
            String[] countryCodeList = res.getStringArray(R.array.countrycode_array);
            countryList = countryCodeList;

            if (countryCodeList == null || countryCodeList.length < 1) {
                countrySpinner.setVisibility(View.GONE);
                AppCore.getInstance().log(2, "ERROR, settings PopulateCountrylist no available countries");
                return;
            }
            String locale = MyApplication.appContext.getResources().getConfiguration().locale.getCountry();
            // Without a two-letter country code this returns before any names are added. The
            // spinner then stays empty and no selection listener is attached.
            if (locale == null || locale.length() != 2) {
                AppCore.getInstance().log(2, "ERROR, settings PopulateCountrylist locale is NULL");
                return;
            }

            // entries are "ISO code,country name,dial prefix"
            int localeIndex = 0;
            String countryName = null, currCode = null;
            for (int b = 0; b < countryCodeList.length; b++) {
                countryName = countryCodeList[b].substring(countryCodeList[b].indexOf(",") + 1, countryCodeList[b].lastIndexOf(","));
                currCode = countryCodeList[b].substring(0, countryCodeList[b].indexOf(","));

                if (currCode != null && currCode.equalsIgnoreCase(locale))
                    localeIndex = b;

                adapter1.add(countryName);
            }

            if (localeIndex>=0 && localeIndex<countryCodeList.length) {
                countrySpinner.setSelection(localeIndex);

                // The dial prefix is the part after the last comma.
                String code = countryCodeList[localeIndex].substring(countryCodeList[localeIndex].lastIndexOf(",") + 1).trim();
                if (code != null) {

                    String s = confirmField.getText().toString();
                    if (s!=null && s.length()>0) {
                        String s2 = s.trim();
                        // If the field does not already start with the prefix, the prefix is put
                        // in front. For example, code "44" and field "12345" give "+4412345".
                        if (s2.indexOf(code)!=0 && s2.indexOf("+" +code)!=0)
                          code = code + s2;
                    }

                    confirmField.setText("+" + code);
                }
            }

            // Provider names are added after the countries. Spinner positions at or beyond
            // countryList.length are therefore provider rows, and the listener leaves the number
            // unchanged for them.
            for(int b=0; b<AppCore.providerList.size(); b++) {
                adapter1.add(AppCore.providerList.get(b).get(4));
            }

            // False here makes the listener skip the first selection event, which setSelection
            // above triggers, so the number just written is not rewritten. The flag turns true
            // after that first event.
            countryListReady = false;

            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    if (countryListReady && (arg2 >= 0) && (arg2 < countryList.length))
                    {
                        String code = countryList[arg2].substring(countryList[arg2].lastIndexOf(",") + 1).trim();
                        if (code != null && code.length() > 0) {

                            String number = confirmField.getText().toString();
                            // Text of four characters or fewer is dropped, and only the new prefix
                            // is written.
                            if (number != null && number.length() > 4) {
                                number = number.trim();
                                // With a leading "+", the "+" and the next two characters are
                                // removed. Otherwise, numbers longer than 9 characters lose their
                                // first two characters. For example, "+4412345" with code "33"
                                // becomes "+3312345".
                                if (number.indexOf("+")==0)
                                    number = number.substring(3);
                                else if (number.length() > 9)
                                    number = number.substring(2);
                            }
                            else
                                number = "";

                            confirmField.setText("+" + code + number);
                        }
                    }

                    countryListReady = true;
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "settings PopulateCountrylist", ex);
        }
    }

    @SuppressLint("NewApi")
    public void putSettingsNotifications() {
        try {

            // Existing notifications are cleared first, so when the setting is not "2" the method
            // leaves none posted.
            hideNotifications();

            if (!getParameter("displaynotification").equals("2"))
                return;

            AppCore.getInstance().log(3, "EVENT, settings PutSettingsNotifications called("+getParameter("displaynotification")+")");

            PhoneService.createNotificationChannel(NotificationManager.IMPORTANCE_MAX, false);

            if (PhoneService.notificationIcon==null)
                PhoneService.notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // The same id is cancelled here and posted below, so at most one copy of this
            // notification exists.
            nm.cancel(3456301);
            PhoneService.notification1_shown = false;

            String message = getParameter("app_name");
            Notification notification = null;
            Intent launcherIntent = null;
            launcherIntent = new Intent(this, Settings.class);

            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent piOpenAction = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            long when = AppCore.now();

            String title = getParameter("app_name") + " " + getResources().getString(R.string.notification_phone1);
            if (Engine.platformCode == 52)
                title = getParameter("app_name") + " - No#";
            // Three builders are chosen by API level: NotificationCompat from 16,
            // Notification.Builder from 11, and a RemoteViews layout before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                AppCore.getInstance().log(3, "EVENT, settings PutSettingsNotifications build for apilevel gte 16");

                NotificationCompat.Builder bui = new NotificationCompat.Builder(this, PhoneService.getNotificationChannelId(false));

                bui.setContentTitle(title);
                bui.setContentText(getResources().getString(R.string.notification_phone2));
                bui.setAutoCancel(true);
                bui.setChannelId(PhoneService.getNotificationChannelId(false));

                bui.setWhen(System.currentTimeMillis());

                bui.setSmallIcon(R.drawable.icon);
                bui.setLargeIcon(PhoneService.notificationIcon);
                bui.setContentIntent(piOpenAction);
                bui.setPriority(NotificationCompat.PRIORITY_HIGH);
                notification = bui.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                AppCore.getInstance().log(3, "EVENT, settings PutSettingsNotifications build for apilevel gte 11");
                @SuppressWarnings("deprecation")
                Notification.Builder builder = new Notification.Builder(this)
                        .setContentTitle(title)
                        .setContentText(getResources().getString(R.string.notification_phone2))
                        .setTicker(message)
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(PhoneService.notificationIcon)
                        .setContentIntent(piOpenAction);
                notification = builder.getNotification();
            } else {
                AppCore.getInstance().log(3, "EVENT, settings PutSettingsNotifications build for apilevel old");
                notification = new Notification(R.drawable.icon, message, when);

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.phone_notification);
                contentView.setImageViewBitmap(R.id.image, AppCore.getNotificationIcon());
                contentView.setTextViewText(R.id.text1, title);
                contentView.setTextViewText(R.id.text2, getResources().getString(R.string.notification_phone2));
                notification.contentView = contentView;
                notification.contentIntent = piOpenAction;
            }
            // Applied to whichever branch built the notification, so "clear all" does not remove
            // it. setAutoCancel still removes it when tapped on the first path.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            nm.notify(3456301, notification);
        } catch (Throwable ex) {
            AppCore.getInstance().log(3, "settings PutSettingsNotifications", ex);
        }
    }



    /**
     * init with null key and trust managers uses the platform defaults. The new factory becomes
     * the process-wide default for every HttpsURLConnection opened after this call.
     */
    public static void trustEveryone() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Throwable ex) {
            AppCore.getInstance().log(2, "settings TrustEveryone", ex);
        }
    }

	public String textValue;
	public EditText firstInput = null;
	public EditText secondInput = null;
	public EditText thirdInput = null;
	public SaveTask autoLoginTask = null;
	
    public final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
    
    public void showMainSettings() {
    	try {
			itemsPerPage = AppCore.toInt("0", 0);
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

    		AppCore.getInstance().getInstance();
            PhoneService.lastSignal = Thread.currentThread().getId();
           	AppCore.getInstance().registerActivity(this);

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
        	
        	AppCore.getInstance().registerActivity(this,extra);
        	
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
			core.setSetting("statusbarheight", "0");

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
            	autoLoginTask.activity = null;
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
                	
                	long currentTime = Engine.nowMillis();
                	long waitingStartTime = AppCore.lastBackKeyTime;
                	// Stored on every back press, so the next press on the top page can tell
                	// whether it came within 3000 ms.
                	AppCore.lastBackKeyTime = currentTime;
    				                
                	int max = AppCore.toInt("20", 0);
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
                    			saveSettings(false);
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
                		if (itemsPerPage==AppCore.toInt("0", 0)) {
                			itemsPerPage = AppCore.toInt("20", 0);
                			commentPage = 0;
                			refreshList(0,"");
                			
                			String name_title = this.getResources().getString(sip.phone.app.R.string.settings_title_login);
                			titleView.setText(name_title);
                		}
                		else if (itemsPerPage==AppCore.toInt("1", 0) || itemsPerPage==AppCore.toInt("2", 0) || itemsPerPage==AppCore.toInt("3", 0)
								|| itemsPerPage==AppCore.toInt("4", 0) || itemsPerPage==AppCore.toInt("9", 0)) {
                			itemsPerPage = AppCore.toInt("0", 0);
                			refreshList(0,"");
                			
                			String name_title = this.getResources().getString(sip.phone.app.R.string.settings_title);
                			titleView.setText(name_title);
                		}
                		else if (itemsPerPage==AppCore.toInt("5", 0)) {    
                			if (basicLevel)	showMainSettings();
                			else {
                				itemsPerPage = AppCore.toInt("4", 0);
	                			refreshList(0,"");
	                			
	                			String name_title = this.getResources().getString(sip.phone.app.R.string.settings_title);
	                			name_title += " - "+this.getResources().getString(sip.phone.app.R.string.sett_display_name_submenu_general);
	                			titleView.setText(name_title);
                			}
                		}
                		else if (itemsPerPage==AppCore.toInt("8", 0)) {                			
                			itemsPerPage = AppCore.toInt("2", 0);
                			refreshList(0,"");
                			
                			String name_title = this.getResources().getString(sip.phone.app.R.string.settings_title);
                			name_title += " - "+this.getResources().getString(sip.phone.app.R.string.sett_display_name_submenu_media);
                			titleView.setText(name_title);
                		}
                		else if (itemsPerPage==6) {                			
                			itemsPerPage = AppCore.toInt("0", 0);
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
				saveSettings(false);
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
					if (getIntParameter("ever_registered", 0) > 0 || AppCore.getInstance().getIntSetting("ever_registered", 0, false) > 0) {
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
	            
	            if (itemsPerPage==AppCore.toInt("20", 0)) {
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

            PhoneService.createdAtMillis = Engine.nowMillis();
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
    				if (AppCore.getInstance().getBoolSetting("isfirstadvancedsettopen", true)) {
						String advs_msg = AppCore.getInstance().formatText(this.getResources().getString(sip.phone.app.R.string.popup_advsett_msg));
						String advs_title = getResources().getString(sip.phone.app.R.string.sett_display_name_advancedsettings);
						AppCore.getInstance().showAlert(this, advs_msg, advs_title, false);
						AppCore.getInstance().setBoolSetting("isfirstadvancedsettopen", false);
    				}

        		basicLevel = false;
        		refreshList(0,"");
        		newbasic="false";
    		}
    		else {
        		basicLevel = true;
        		// Leaving advanced mode while on page "2" drops back to page "0".
        		if (itemsPerPage == AppCore.toInt("2", 0)) itemsPerPage = AppCore.toInt("0", 0);
            	refreshList(0,"");
            	newbasic="true";
    		}
    		
    		// Stored as the text "true" or "false", not as a boolean.
    		saveParameter("settlevelbasic", newbasic);
			
		} catch (Throwable e) { AppCore.getInstance().log(2, "settings SwitchBetweenBasicAdvanced", e); }
	}
    
    public void showCommentPage(int num) {
    	try {
			itemsPerPage = AppCore.toInt("0", 0);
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
	
	public static List<String> buildValueList(String value, String type, String displayName, String labels, String values) {
		// Entries 0 to 4 carry the five values with null turned into an empty string.
		List<String> valueList = new ArrayList<String>(5);
		
		if (value==null) value = "";
		if (type==null) type = "";
		if (displayName==null) displayName = "";
		if (labels==null) labels = "";
		if (values==null) values = "";
		
		valueList.add(0, value);
		valueList.add(1, type);
		valueList.add(2, displayName);
		valueList.add(3, labels);
		valueList.add(4, values);

		return valueList;
	}
	
	public static void openSettings(Context context) {
		// Always opens with false as the second argument.
		Settings.initializeSettings(context, false);
	}

	/**
	 * Null while no Settings activity exists. In that case the build overrides, the display name
	 * fallback, the temp map rebuild and the log-level block all skip themselves.
	 */
	public static Settings instance = null;
	// guards openSettings() against re-entry while settings are being initialized
	public static boolean autoSaveEnabled = true;


	/**
	 * Fills AppCore.settingsMap from the settings file, or with defaults when there is no file,
	 * then enforces the log level and marks AppCore initialized. silent suppresses the
	 * corrupt-settings report, and ctx supplies the localized labels and is passed on to
	 * openSettings.
	 */
	public static void initializeSettings(Context ctx, boolean silent)
	{
		// Progress marker: each step sets a code before it runs, and the catch logs the last one
		// reached. Keep codes unique when adding steps so that a logged code still points to one
		// place.
		int fail=0;
		try {

			fail=100001;
			AppCore.getInstance().flushLog();

			fail=100002;
			AppCore.getInstance();

			fail=100003;
			// The lock on settingsMap is held through the file read, the whole default fill and
			// every saveParameter call below, so other code that synchronizes on the same map
			// waits until initialization ends. If settingsMap is null, entering the block throws
			// NullPointerException, which the outer catch logs with code 100003.
			synchronized (AppCore.settingsMap)
			{

			fail=100010;
			String filename = AppCore.getInstance().getSettingsFile();
			AppCore.getInstance().flushLog();

			fail=100011;
			// The backup file alone is enough to enter the read branch, but readSettingsFile is
			// still given the main file name.
			if (AppCore.fileExists(filename) || AppCore.fileExists(filename+"_backup"))
			{
			    // A map with fewer than five entries counts as not loaded, so a few keys put early
			    // do not stop the read. Five or more entries skip the file read entirely.
			    if(AppCore.settingsMap == null || AppCore.settingsMap.size()<5)
                {
                    fail=2;
                    AppCore.getInstance().log(3,"EVENT, settings InitializeSettings() - read from file");
                    AppCore.readSettingsFile(filename);
                    fail=3;
                    // When validation fails, applySettings and openSettings are skipped. The temp
                    // map below is still rebuilt if an instance exists.
                    if(AppCore.isValidSettings())
                    {
                        fail=100031;
                        AppCore.applySettings(filename);
                        fail=11;
                        if(!silent)
                        {
                        	// The message needs silent false, no reset in progress and isfirstrun
                        	// false. sendLog also needs a live PhoneService instance.
                        	if(!AppCore.resetting && !AppCore.getInstance().getBoolSetting("isfirstrun", true))
                            {
                                AppCore.getInstance().log(2, "ERROR, Settings file corrupt, all settings are reset to default values");
                                if(PhoneService.instance!=null)
                                    PhoneService.instance.sendLog("Settingsfile corrupted");
                            }
                        }

                        // The flag is cleared around openSettings so that a call back into this
                        // method from there skips this branch instead of recursing. There is no
                        // finally, so if openSettings throws, the flag stays false and every later
                        // load skips openSettings. The catch below then logs code 11.
                        if(autoSaveEnabled)
                        {
                        	autoSaveEnabled = false;
                            openSettings(ctx);
                        	autoSaveEnabled = true;
                        }
                    }
                    fail=100032;
                    // Runs whether or not the file content passed validation, as long as a
                    // Settings instance exists.
                    if(instance!=null)
                        instance.createTempSettingsMap();
                }

			}

			fail=100021;
			// no settings file yet: fill the map with the default values
			if (!AppCore.fileExists(AppCore.getInstance().getSettingsFile()) && (AppCore.settingsMap==null || AppCore.settingsMap.size()<5))
			{
				fail=100005;
				AppCore.getInstance().log(3,"EVENT, settings InitializeSettings() - inititialize");

				// Each default is five strings: the value, two numeric codes, then comma-separated
				// labels and comma-separated values. Labels and values pair by position, so
				// adding, removing or reordering a choice means editing both lists the same way.
				// Entries with two empty lists offer no choices.
				AppCore.settingsMap.put("serveraddress_user", buildValueList("",""+8,""+20,"",""));
		        AppCore.settingsMap.put("upperserver", buildValueList("",""+-1,""+-1,"",""));
				AppCore.settingsMap.put("serveraddress_orig", buildValueList("",""+-1,""+-1,"",""));
				AppCore.settingsMap.put("sipusername", buildValueList("",""+1,""+20,"",""));
				AppCore.settingsMap.put("password", buildValueList("",""+1,""+20,"",""));
				AppCore.settingsMap.put("settlevelbasic", buildValueList("true",""+-1 ,""+-1 ,"",""));

				AppCore.settingsMap.put("submenu_sipsettings", buildValueList("",""+6,""+0,"",""));
				AppCore.settingsMap.put("submenu_media", buildValueList("",""+6,""+0,"",""));
				AppCore.settingsMap.put("submenu_video", buildValueList("",""+6,""+2,"",""));
				AppCore.settingsMap.put("submenu_calldivert", buildValueList("",""+6,""+0,"",""));
				AppCore.settingsMap.put("submenu_profile", buildValueList("",""+6,""+0,"",""));
				AppCore.settingsMap.put("submenu_general", buildValueList("",""+6,""+0,"",""));
				AppCore.settingsMap.put("submenu_integrate", buildValueList("",""+6,""+4,"",""));

                // A tunnelingMode from 0 to 3 becomes the default. Any other value falls back to
                // 1, the Automatic entry.
                if(Engine.tunnelingMode>=0 && Engine.tunnelingMode<=3)
                    AppCore.settingsMap.put("usetunneling", buildValueList(""+Integer.toString(Engine.tunnelingMode),""+2,""+1,
					ctx.getResources().getString(R.string.usetunneling__Never) + "," + ctx.getResources().getString(R.string.usetunneling__Automatic) + "," + ctx.getResources().getString(R.string.usetunneling__Always),
					"0,1,2"));
                else
                    AppCore.settingsMap.put("usetunneling", buildValueList(""+1,""+2,""+1,
                    ctx.getResources().getString(R.string.usetunneling__Never) + "," + ctx.getResources().getString(R.string.usetunneling__Automatic) + "," + ctx.getResources().getString(R.string.usetunneling__Always),
                    "0,1,2"));
                AppCore.settingsMap.put("register", buildValueList(""+1,""+2,""+1,
                        ctx.getResources().getString(R.string.register__No) + "," + ctx.getResources().getString(R.string.register__Auto_Guess) + "," + ctx.getResources().getString(R.string.register__Yes),
                        "0,1,2"));
                AppCore.settingsMap.put("registerinterval", buildValueList(Long.toString(PhoneService.getConfig().registerInterval),""+1,""+1,"",""));

				// Labels here are literal English text, not string resources, so they are not
				// localized.
				AppCore.settingsMap.put("forcereregister", buildValueList(""+(PhoneService.getConfig().forceReregister),""+2,""+1,
						"No,Auto,Yes",
						"0,1,2"));

				AppCore.settingsMap.put("cfgcpuspeed",buildValueList(""+(PhoneService.getConfig().cpuSpeed),""+2,""+2,
					ctx.getResources().getString(R.string.cfgcpuspeed__Auto_guess) + "," + ctx.getResources().getString(R.string.cfgcpuspeed__Very_slow) + "," + ctx.getResources().getString(R.string.cfgcpuspeed__Slow) + "," + ctx.getResources().getString(R.string.cfgcpuspeed__Medium) + "," + ctx.getResources().getString(R.string.cfgcpuspeed__High) + "," + ctx.getResources().getString(R.string.cfgcpuspeed__Very_High),
					"0,1,2,3,4,5"));

				AppCore.settingsMap.put("cfgnetworkspeed", buildValueList(""+(PhoneService.getConfig().networkSpeed),""+2,""+2,
					ctx.getResources().getString(R.string.cfgnetworkspeed__Auto_guess) + "," + ctx.getResources().getString(R.string.cfgnetworkspeed__Slow) + "," + ctx.getResources().getString(R.string.cfgnetworkspeed__Normal) + "," + ctx.getResources().getString(R.string.cfgnetworkspeed__Fast),
					"0,1,2,3"));

				// Values skip 7, 9 and 12. Optimal is -1, and each later label takes the value at
				// the same position, so G729 is 8 and OPUS_UWB is 13.
				AppCore.settingsMap.put("codec", buildValueList(""+-1,""+3,""+2,
					ctx.getResources().getString(R.string.codec__Optimal) + "," + ctx.getResources().getString(R.string.codec__PCMU) + "," + ctx.getResources().getString(R.string.codec__PCMA) + "," + ctx.getResources().getString(R.string.codec__GSM) + "," + ctx.getResources().getString(R.string.codec__iLBC) + "," + ctx.getResources().getString(R.string.codec__SPEEX) + "," + ctx.getResources().getString(R.string.codec__SPEEX_WB) + "," + ctx.getResources().getString(R.string.codec__G729) + "," + ctx.getResources().getString(R.string.codec__OPUS) + "," + ctx.getResources().getString(R.string.codec__OPUS_WB) + "," + ctx.getResources().getString(R.string.codec__OPUS_UWB),
					"-1,1,2,3,4,5,6,8,10,11,13"));

				// Same value list as codec, with Auto in place of Optimal for -1.
				AppCore.settingsMap.put("prefcodec", buildValueList(""+-1,""+3,""+2,
						ctx.getResources().getString(R.string.prefcodec__Auto) + "," + ctx.getResources().getString(R.string.prefcodec__PCMU) + "," + ctx.getResources().getString(R.string.prefcodec__PCMA) + "," + ctx.getResources().getString(R.string.prefcodec__GSM) + "," + ctx.getResources().getString(R.string.prefcodec__iLBC) + "," + ctx.getResources().getString(R.string.prefcodec__SPEEX) + "," + ctx.getResources().getString(R.string.prefcodec__SPEEX_WB) + "," + ctx.getResources().getString(R.string.prefcodec__G729) + "," + ctx.getResources().getString(R.string.prefcodec__OPUS) + "," + ctx.getResources().getString(R.string.prefcodec__OPUS_WB) + "," + ctx.getResources().getString(R.string.prefcodec__OPUS_UWB),
						"-1,1,2,3,4,5,6,8,10,11,13"));

				AppCore.settingsMap.put("dtmfmode", buildValueList(""+(PhoneService.getConfig().dtmfMode),""+2,""+1,
					ctx.getResources().getString(R.string.dtmfmode__Disabled) + "," + ctx.getResources().getString(R.string.dtmfmode__Sip_INFO_method) + "," + ctx.getResources().getString(R.string.dtmfmode__Auto) + "," + ctx.getResources().getString(R.string.dtmfmode__Info_NTE) + "," + ctx.getResources().getString(R.string.dtmfmode__NTE) + "," + ctx.getResources().getString(R.string.dtmfmode__Inband)+ "," + ctx.getResources().getString(R.string.dtmfmode__Info_Inband),
					"0,1,2,3,4,5,6"));

				AppCore.settingsMap.put("audiorecorder", buildValueList(""+(PhoneService.getConfig().audioRecorder),""+2,""+2,
					ctx.getResources().getString(R.string.audiorecorder__Default) + "," + ctx.getResources().getString(R.string.audiorecorder__Auto_guess) + "," + ctx.getResources().getString(R.string.audiorecorder__Mic) + "," + ctx.getResources().getString(R.string.audiorecorder__Voice_call) + "," + ctx.getResources().getString(R.string.audiorecorder__Voice_downlink) + "," + ctx.getResources().getString(R.string.audiorecorder__Voice_uplink) + "," + ctx.getResources().getString(R.string.audiorecorder__Voice_communication),
					"0,1,2,3,4,5,6"));

				AppCore.settingsMap.put("audioplayer", buildValueList(""+(PhoneService.getConfig().audioPlayer),""+2,""+2,
					ctx.getResources().getString(R.string.audioplayer__Default) + "," + ctx.getResources().getString(R.string.audioplayer__Alarm_stream) + "," + ctx.getResources().getString(R.string.audioplayer__Music_playback) + "," + ctx.getResources().getString(R.string.audioplayer__Notifications_stream) + "," + ctx.getResources().getString(R.string.audioplayer__Ring_stream) + "," + ctx.getResources().getString(R.string.audioplayer__System_sounds) + "," + ctx.getResources().getString(R.string.audioplayer__Voice_call),
					Integer.MIN_VALUE+",4,3,5,2,1,0"));

				// Same pairing as audioplayer, with an eighth label, No change, mapped to 6.
				AppCore.settingsMap.put("speakerphoneplayer", buildValueList(""+(PhoneService.getConfig().speakerphonePlayer),""+2,""+2,
						ctx.getResources().getString(R.string.speakerphoneplayer__Default) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__Alarm_stream) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__Music_playback) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__Notifications_stream) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__Ring_stream) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__System_sounds) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__Voice_call) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__No_change),
						Integer.MIN_VALUE+",4,3,5,2,1,0,6"));

				// Default 0 selects Auto guess.
				AppCore.settingsMap.put("speakerphoneoutput", buildValueList(""+0,""+2,""+2,
						ctx.getResources().getString(R.string.speakerphoneoutput__Auto_guess) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__Speaker) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__Speaker_and_mode) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__VoIP) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__Bluetooth) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__Normal) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__Mode_only) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__No_changes),
						"0,1,2,3,4,5,6,7"));

				// No Default entry here. The six labels map to 4,3,5,2,1,0, the same values
				// audioplayer gives the same streams.
				AppCore.settingsMap.put("incomingcallalert", buildValueList(""+(PhoneService.getConfig().incomingCallAlert),""+2,""+2,
				ctx.getResources().getString(R.string.incomingcallalert__Alarm_stream) + "," + ctx.getResources().getString(R.string.incomingcallalert__Music_stream) + "," + ctx.getResources().getString(R.string.incomingcallalert__Notifications_stream) + "," + ctx.getResources().getString(R.string.incomingcallalert__Ring_stream) + "," + ctx.getResources().getString(R.string.incomingcallalert__System_sounds) + "," + ctx.getResources().getString(R.string.incomingcallalert__Voice_call_stream),
				"4,3,5,2,1,0"));

				AppCore.settingsMap.put("autousebluetooth", buildValueList(""+(PhoneService.getConfig().autoBluetooth),""+2,""+2,
						ctx.getResources().getString(R.string.autousebluetooth__Guess) + "," + ctx.getResources().getString(R.string.autousebluetooth__No) + "," + ctx.getResources().getString(R.string.autousebluetooth__Yes),
						"0,1,2"));

				AppCore.settingsMap.put("playring", buildValueList(""+(PhoneService.getConfig().playRing),""+2,""+2,
				ctx.getResources().getString(R.string.playring__No) + "," + ctx.getResources().getString(R.string.playring__For_incomming_calls) + "," + ctx.getResources().getString(R.string.playring__For_incomming_and_outgoing_calls),
				"0,1,2"));

				// Default 1 selects Auto.
				AppCore.settingsMap.put("playdisc", buildValueList(""+1,""+2,""+2,
				ctx.getResources().getString(R.string.playdisc__No) + "," + ctx.getResources().getString(R.string.playdisc__Auto) + "," + ctx.getResources().getString(R.string.playdisc__Always) + "," + ctx.getResources().getString(R.string.playdisc__Also),
				"0,1,2,3"));

				AppCore.settingsMap.put("volumein", buildValueList(""+50,""+4,""+2,"",""));
				AppCore.settingsMap.put("volumeout", buildValueList(""+50,""+4,""+2,"",""));

				AppCore.settingsMap.put("agc_orig", buildValueList(""+(PhoneService.getConfig().agcMode),""+2,""+2,
				ctx.getResources().getString(R.string.agc_orig__No) + "," + ctx.getResources().getString(R.string.agc_orig__Auto) + "," + ctx.getResources().getString(R.string.agc_orig__For_recording) + "," + ctx.getResources().getString(R.string.agc_orig__Both_for_recording_and_playback),
				"0,1,2,3"));

				// Default -1 selects Auto, the first entry. None is 0.
				AppCore.settingsMap.put("aec_orig", buildValueList(""+-1,""+8,""+2,
				ctx.getResources().getString(R.string.aec_orig__Auto) + "," + ctx.getResources().getString(R.string.aec_orig__None) + "," + ctx.getResources().getString(R.string.aec_orig__Software) + ","+ ctx.getResources().getString(R.string.aec_orig__Native) + "," + ctx.getResources().getString(R.string.aec_orig__Fast) + "," + ctx.getResources().getString(R.string.aec_orig__Decrease_volume),
				"-1,0,1,2,3,4"));

				AppCore.settingsMap.put("denoise_orig", buildValueList(""+(PhoneService.getConfig().denoiseMode),""+2,""+2,
				ctx.getResources().getString(R.string.denoise_orig__No) + "," + ctx.getResources().getString(R.string.denoise_orig__Auto) + "," + ctx.getResources().getString(R.string.denoise_orig__For_recording) + "," + ctx.getResources().getString(R.string.denoise_orig__Both_for_recording_and_playback),
				"0,1,2,3"));
				AppCore.settingsMap.put("plc_orig", buildValueList(""+(PhoneService.getConfig().plcMode),""+2,""+2,
				ctx.getResources().getString(R.string.plc_orig__No) + "," + ctx.getResources().getString(R.string.plc_orig__Automatic) + "," + ctx.getResources().getString(R.string.plc_orig__Yes),
				"0,1,2"));
				// Auto is -1 here, so No is 0 and Yes is 1.
				AppCore.settingsMap.put("silencesupress", buildValueList(""+(PhoneService.getConfig().silenceSuppress),""+2,""+2,
					ctx.getResources().getString(R.string.silencesupress__Auto) + "," + ctx.getResources().getString(R.string.silencesupress__No) + "," + ctx.getResources().getString(R.string.silencesupress__Yes),
					"-1,0,1"));

				AppCore.settingsMap.put("hardwaremedia", buildValueList(""+(PhoneService.getConfig().hardwareMedia),""+2,""+2,
					ctx.getResources().getString(R.string.hardwaremedia__Auto) + "," + ctx.getResources().getString(R.string.hardwaremedia__No) + "," + ctx.getResources().getString(R.string.hardwaremedia__Yes),
					"0,1,2"));

				AppCore.settingsMap.put("setqos", buildValueList(""+(PhoneService.getConfig().setQos),""+2,""+2,
					ctx.getResources().getString(R.string.setqos__Auto) + "," + ctx.getResources().getString(R.string.setqos__No) + "," + ctx.getResources().getString(R.string.setqos__Yes),
					"0,1,2"));

				AppCore.settingsMap.put("codecframecount", buildValueList(""+(PhoneService.getConfig().codecFrameCount),""+2,""+2,
						ctx.getResources().getString(R.string.codecframecount__Auto) + "," + ctx.getResources().getString(R.string.codecframecount__1) + "," + ctx.getResources().getString(R.string.codecframecount__2) + "," + ctx.getResources().getString(R.string.codecframecount__3) + "," + ctx.getResources().getString(R.string.codecframecount__4) + "," + ctx.getResources().getString(R.string.codecframecount__5) + "," + ctx.getResources().getString(R.string.codecframecount__6),
						"0,1,2,3,4,5,6"));

				AppCore.settingsMap.put("doublesendrtp", buildValueList(""+(PhoneService.getConfig().doubleSendRtp),""+2,""+2,
						ctx.getResources().getString(R.string.doublesendrtp__No) + "," + ctx.getResources().getString(R.string.doublesendrtp__Yes),
						"0,1"));

				AppCore.settingsMap.put("ringtimeout", buildValueList(Long.toString(PhoneService.getConfig().ringTimeout),""+1,""+1,"",""));
				AppCore.settingsMap.put("calltimeout", buildValueList(Long.toString(PhoneService.getConfig().callTimeout),""+1,""+1,"",""));

				AppCore.settingsMap.put("forcewifi", buildValueList(""+(PhoneService.getConfig().forceWifi),""+2,""+4,
				ctx.getResources().getString(R.string.forcewifi__No) + "," + ctx.getResources().getString(R.string.forcewifi__Auto) + "," + ctx.getResources().getString(R.string.forcewifi__Lock_in_call) + "," + ctx.getResources().getString(R.string.forcewifi__Network_lock) + "," + ctx.getResources().getString(R.string.forcewifi__Wifi_lock) + "," + ctx.getResources().getString(R.string.forcewifi__Extra_lock) + "," + ctx.getResources().getString(R.string.forcewifi__Ultra_lock),
				"0,1,2,3,4,5,6"));

				AppCore.settingsMap.put("unlockphone", buildValueList(new Boolean(PhoneService.getConfig().unlockPhone).toString(),""+0,""+4,"",""));

                AppCore.settingsMap.put("displaynotification", buildValueList(Integer.toString(Engine.displayNotificationMode),""+2,""+4,
				ctx.getResources().getString(R.string.displaynotification__Never) + "," + ctx.getResources().getString(R.string.displaynotification__On_calls) + "," + ctx.getResources().getString(R.string.displaynotification__Always),
				"0,1,2"));

				AppCore.settingsMap.put("proximitysensor", buildValueList(Integer.toString(PhoneService.getConfig().proximitySensor),""+2,""+4,
				ctx.getResources().getString(R.string.proximitysensor__No) + "," + ctx.getResources().getString(R.string.proximitysensor__Software) + "," + ctx.getResources().getString(R.string.proximitysensor__Hardware),
				"0,1,2"));

				// Force private IP is -1, so No is 0 and Force is 5.
				AppCore.settingsMap.put("use_stun", buildValueList(""+Engine.useStunMode,""+2,""+1,
				ctx.getResources().getString(R.string.use_stun__Force_private_IP) + "," + ctx.getResources().getString(R.string.use_stun__No) + "," + ctx.getResources().getString(R.string.use_stun__Stable_symetric_NAT) + "," + ctx.getResources().getString(R.string.use_stun__Stable_NAT) + "," + ctx.getResources().getString(R.string.use_stun__Symetric_NAT) + "," + ctx.getResources().getString(R.string.use_stun__Always) + "," + ctx.getResources().getString(R.string.use_stun__Force),
				"-1,0,1,2,3,4,5"));
				AppCore.settingsMap.put("fstunserver", buildValueList("",""+1,""+1,"",""));
				AppCore.settingsMap.put("prack", buildValueList(new Boolean(PhoneService.getConfig().prack).toString(),""+0,""+1,"",""));
		        AppCore.settingsMap.put("signalingport", buildValueList("",""+1,""+1,"",""));
		        AppCore.settingsMap.put("rtpport", buildValueList("",""+1,""+2,"",""));
		        AppCore.settingsMap.put("sendearlymedia", buildValueList("false",""+0,""+2,"",""));

		        AppCore.settingsMap.put("jittersize", buildValueList(""+(PhoneService.getConfig().jitterSize),""+2,""+2,
		        	ctx.getResources().getString(R.string.jittersize__No_jitter) + "," + ctx.getResources().getString(R.string.jittersize__Extra_small) + "," + ctx.getResources().getString(R.string.jittersize__Small) + "," + ctx.getResources().getString(R.string.jittersize__Normal) + "," + ctx.getResources().getString(R.string.jittersize__Big) + "," + ctx.getResources().getString(R.string.jittersize__Extra_big) + "," + ctx.getResources().getString(R.string.jittersize__Max),
		        	"0,1,2,3,4,5,6"));

				// Default -1 selects AutoGuess.
				AppCore.settingsMap.put("allowspeedup", buildValueList(""+-1,""+2,""+2,
					ctx.getResources().getString(R.string.allowspeedup__AutoGuess) + "," + ctx.getResources().getString(R.string.allowspeedup__No) + "," + ctx.getResources().getString(R.string.allowspeedup__Yes),
					"-1,0,1"));

		        AppCore.settingsMap.put("proxyaddress", buildValueList("",""+1,""+1,"",""));
		        AppCore.settingsMap.put("username", buildValueList("",""+1,""+1,"",""));
		        AppCore.settingsMap.put("displayname", buildValueList("",""+1,""+1,"",""));
				// 26 hard-coded labels against values 0 to 25. A new theme needs a label and a
				// value appended together.
				AppCore.settingsMap.put("theme", buildValueList(""+Engine.themeIndex,""+2,""+4,
					"Default,Light,Green,Green Light,Red,Red Light,Yellow,Yellow Light,Magenta,Magenta Light,Extra 1,Extra 2,Extra 3,Extra 4,Extra 5,Extra 6,Extra 7,Extra 8,Extra 9,Extra 10,Black,Blue2,iPhone,MZ,Droid,Custom",
					"0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25"));
				AppCore.settingsMap.put("showtheme", buildValueList(new Boolean(Engine.showTheme).toString(),""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("email", buildValueList("",""+1,""+4,"",""));
				AppCore.settingsMap.put("textmessaging", buildValueList(Integer.toString(Engine.textMessagingMode),""+2,""+1,
					ctx.getResources().getString(R.string.textmessaging__Auto_guess_or_Ask) + "," + ctx.getResources().getString(R.string.textmessaging__Disable_all) + "," + ctx.getResources().getString(R.string.textmessaging__Disable_incoming) + "," + ctx.getResources().getString(R.string.textmessaging__Disable_outgoing) + "," + ctx.getResources().getString(R.string.textmessaging__SMS_API) + "," + ctx.getResources().getString(R.string.textmessaging__Native_SMS) + "," + ctx.getResources().getString(R.string.textmessaging__Voip_SMS) + "," + ctx.getResources().getString(R.string.textmessaging__Voip_IM),
					"-1,0,1,2,3,4,5,6"));

				AppCore.settingsMap.put("textmessaging_dontask", buildValueList("def",""+-1,""+-1,"",""));

				// Default 1 selects Ask.
				AppCore.settingsMap.put("savetocontacts", buildValueList(""+1,""+2,""+4,
						ctx.getResources().getString(R.string.savetocontacts__No) + "," + ctx.getResources().getString(R.string.savetocontacts__Ask) + "," + ctx.getResources().getString(R.string.savetocontacts__Yes),
						"0,1,2"));

                AppCore.settingsMap.put("call_access", buildValueList("",""+7,""+4,"",""));

		        // Values are not in label order: No 0, Answer 1, Forward 2, Transfer 5, Ignore 3
		        // and Reject 4.
		        AppCore.settingsMap.put("autoanswer_forward", buildValueList(""+(PhoneService.getConfig().autoAnswerForward),""+2,""+3,
						ctx.getResources().getString(R.string.autoanswer_forward__No) + "," + ctx.getResources().getString(R.string.autoanswer_forward__Answer) + "," + ctx.getResources().getString(R.string.autoanswer_forward__Forward) + "," + ctx.getResources().getString(R.string.autoanswer_forward__Transfer) + "," + ctx.getResources().getString(R.string.autoanswer_forward__Ignore) + "," + ctx.getResources().getString(R.string.autoanswer_forward__Reject),
						"0,1,2,5,3,4"));
				// Labels map to -1,1,6,5,7,8 in order, so Default is -1 and the values are not
				// contiguous.
				AppCore.settingsMap.put("transfertype", buildValueList(""+(PhoneService.getConfig().transferType),""+2,""+3,
					ctx.getResources().getString(R.string.transfertype__Default) + "," + ctx.getResources().getString(R.string.transfertype__Unattended_drop) + "," + ctx.getResources().getString(R.string.transfertype__Unattended_with_hold) + "," + ctx.getResources().getString(R.string.transfertype__Attanded) + "," + ctx.getResources().getString(R.string.transfertype__with_no_hold) + "," + ctx.getResources().getString(R.string.transfertype__with_conf),
					"-1,1,6,5,7,8"));
				AppCore.settingsMap.put("transfwithreplace", buildValueList(""+(PhoneService.getConfig().transfWithReplace),""+2,""+3,
					ctx.getResources().getString(R.string.transfwithreplace__Auto) + "," + ctx.getResources().getString(R.string.transfwithreplace__No) + "," + ctx.getResources().getString(R.string.transfwithreplace__Yes),
					"-1,0,1"));

                // per-slot transfer options (slots 1..10), hidden from the UI
                AppCore.settingsMap.put("transfertype1", buildValueList(""+(PhoneService.getConfig().transferType1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace1", buildValueList(""+(PhoneService.getConfig().transfWithReplace1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace1", buildValueList(""+(PhoneService.getConfig().allowReplace1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer1", buildValueList(""+(PhoneService.getConfig().discontTransfer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer1", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer1", buildValueList(""+(PhoneService.getConfig().inverseTransfer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay1", buildValueList(""+(PhoneService.getConfig().transferDelay1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer1", buildValueList(""+(PhoneService.getConfig().newDialogForRefer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer1", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer1", buildValueList(""+(PhoneService.getConfig().holdOnTransfer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype2", buildValueList(""+(PhoneService.getConfig().transferType2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace2", buildValueList(""+(PhoneService.getConfig().transfWithReplace2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace2", buildValueList(""+(PhoneService.getConfig().allowReplace2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer2", buildValueList(""+(PhoneService.getConfig().discontTransfer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer2", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer2", buildValueList(""+(PhoneService.getConfig().inverseTransfer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay2", buildValueList(""+(PhoneService.getConfig().transferDelay2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer2", buildValueList(""+(PhoneService.getConfig().newDialogForRefer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer2", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer2", buildValueList(""+(PhoneService.getConfig().holdOnTransfer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype3", buildValueList(""+(PhoneService.getConfig().transferType3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace3", buildValueList(""+(PhoneService.getConfig().transfWithReplace3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace3", buildValueList(""+(PhoneService.getConfig().allowReplace3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer3", buildValueList(""+(PhoneService.getConfig().discontTransfer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer3", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer3", buildValueList(""+(PhoneService.getConfig().inverseTransfer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay3", buildValueList(""+(PhoneService.getConfig().transferDelay3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer3", buildValueList(""+(PhoneService.getConfig().newDialogForRefer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer3", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer3", buildValueList(""+(PhoneService.getConfig().holdOnTransfer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype4", buildValueList(""+(PhoneService.getConfig().transferType4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace4", buildValueList(""+(PhoneService.getConfig().transfWithReplace4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace4", buildValueList(""+(PhoneService.getConfig().allowReplace4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer4", buildValueList(""+(PhoneService.getConfig().discontTransfer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer4", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer4", buildValueList(""+(PhoneService.getConfig().inverseTransfer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay4", buildValueList(""+(PhoneService.getConfig().transferDelay4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer4", buildValueList(""+(PhoneService.getConfig().newDialogForRefer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer4", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer4", buildValueList(""+(PhoneService.getConfig().holdOnTransfer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype5", buildValueList(""+(PhoneService.getConfig().transferType5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace5", buildValueList(""+(PhoneService.getConfig().transfWithReplace5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace5", buildValueList(""+(PhoneService.getConfig().allowReplace5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer5", buildValueList(""+(PhoneService.getConfig().discontTransfer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer5", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer5", buildValueList(""+(PhoneService.getConfig().inverseTransfer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay5", buildValueList(""+(PhoneService.getConfig().transferDelay5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer5", buildValueList(""+(PhoneService.getConfig().newDialogForRefer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer5", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer5", buildValueList(""+(PhoneService.getConfig().holdOnTransfer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype6", buildValueList(""+(PhoneService.getConfig().transferType6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace6", buildValueList(""+(PhoneService.getConfig().transfWithReplace6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace6", buildValueList(""+(PhoneService.getConfig().allowReplace6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer6", buildValueList(""+(PhoneService.getConfig().discontTransfer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer6", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer6", buildValueList(""+(PhoneService.getConfig().inverseTransfer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay6", buildValueList(""+(PhoneService.getConfig().transferDelay6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer6", buildValueList(""+(PhoneService.getConfig().newDialogForRefer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer6", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer6", buildValueList(""+(PhoneService.getConfig().holdOnTransfer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype7", buildValueList(""+(PhoneService.getConfig().transferType7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace7", buildValueList(""+(PhoneService.getConfig().transfWithReplace7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace7", buildValueList(""+(PhoneService.getConfig().allowReplace7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer7", buildValueList(""+(PhoneService.getConfig().discontTransfer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer7", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer7", buildValueList(""+(PhoneService.getConfig().inverseTransfer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay7", buildValueList(""+(PhoneService.getConfig().transferDelay7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer7", buildValueList(""+(PhoneService.getConfig().newDialogForRefer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer7", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer7", buildValueList(""+(PhoneService.getConfig().holdOnTransfer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype8", buildValueList(""+(PhoneService.getConfig().transferType8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace8", buildValueList(""+(PhoneService.getConfig().transfWithReplace8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace8", buildValueList(""+(PhoneService.getConfig().allowReplace8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer8", buildValueList(""+(PhoneService.getConfig().discontTransfer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer8", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer8", buildValueList(""+(PhoneService.getConfig().inverseTransfer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay8", buildValueList(""+(PhoneService.getConfig().transferDelay8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer8", buildValueList(""+(PhoneService.getConfig().newDialogForRefer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer8", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer8", buildValueList(""+(PhoneService.getConfig().holdOnTransfer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype9", buildValueList(""+(PhoneService.getConfig().transferType9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace9", buildValueList(""+(PhoneService.getConfig().transfWithReplace9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace9", buildValueList(""+(PhoneService.getConfig().allowReplace9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer9", buildValueList(""+(PhoneService.getConfig().discontTransfer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer9", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer9", buildValueList(""+(PhoneService.getConfig().inverseTransfer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay9", buildValueList(""+(PhoneService.getConfig().transferDelay9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer9", buildValueList(""+(PhoneService.getConfig().newDialogForRefer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer9", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer9", buildValueList(""+(PhoneService.getConfig().holdOnTransfer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype10", buildValueList(""+(PhoneService.getConfig().transferType10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace10", buildValueList(""+(PhoneService.getConfig().transfWithReplace10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace10", buildValueList(""+(PhoneService.getConfig().allowReplace10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer10", buildValueList(""+(PhoneService.getConfig().discontTransfer10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer10", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer10", buildValueList(""+(PhoneService.getConfig().inverseTransfer10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay10", buildValueList(""+(PhoneService.getConfig().transferDelay10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer10", buildValueList(""+(PhoneService.getConfig().newDialogForRefer10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer10", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer10", buildValueList(""+(PhoneService.getConfig().holdOnTransfer10),""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername1", buildValueList(Engine.transferName1,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername2", buildValueList(Engine.transferName2,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername3", buildValueList(Engine.transferName3,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername4", buildValueList(Engine.transferName4,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername5", buildValueList(Engine.transferName5,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername6", buildValueList(Engine.transferName6,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername7", buildValueList(Engine.transferName7,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername8", buildValueList(Engine.transferName8,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername9", buildValueList(Engine.transferName9,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername10", buildValueList(Engine.transferName10,""+-1,""+-1,"",""));

				AppCore.settingsMap.put("callforwardonbusy", buildValueList(PhoneService.getConfig().callForwardOnBusy,""+1,""+3,"",""));

                // Auto is listed first but carries value 3, so the default "3" selects Auto.
                // Reject, Allow and Forward map to 0, 1 and 2.
                AppCore.settingsMap.put("rejectonvoipbusy", buildValueList("3",""+2,""+3,
					ctx.getResources().getString(R.string.rejectonvoipbusy__Auto) + "," + ctx.getResources().getString(R.string.rejectonvoipbusy__Reject_calls) + "," + ctx.getResources().getString(R.string.rejectonvoipbusy__Allow_calls) + "," + ctx.getResources().getString(R.string.rejectonvoipbusy__Forward_calls),
					"3,0,1,2"));
                AppCore.settingsMap.put("rejectonphonebusy", buildValueList(""+(PhoneService.getConfig().rejectOnPhoneBusy),""+2,""+3,
                ctx.getResources().getString(R.string.rejectonphonebusy__Reject_calls) + "," + ctx.getResources().getString(R.string.rejectonphonebusy__Allow_calls) + "," + ctx.getResources().getString(R.string.rejectonphonebusy__Forward_calls),
                "0,1,2"));
                AppCore.settingsMap.put("rejectphoneonvoipbusy", buildValueList(""+(PhoneService.getConfig().rejectPhoneOnVoipBusy),""+2,""+3,
						ctx.getResources().getString(R.string.rejectphoneonvoipbusy__Allow_calls) + "," + ctx.getResources().getString(R.string.rejectphoneonvoipbusy__Reject_calls),
						"0,1"));

		        AppCore.settingsMap.put("voicemail", buildValueList(Engine.voicemailNumber,""+1,""+3,"",""));
		        AppCore.settingsMap.put("techprefix", buildValueList(PhoneService.getConfig().techPrefix,""+1,""+3,"",""));
		        AppCore.settingsMap.put("filters", buildValueList("",""+5,""+3,"",""));

				// The default "1" is below the floor of 5 that the log block enforces once log is
				// true. With log false the level stays as stored.
				AppCore.settingsMap.put("loglevel", buildValueList("1",""+1,""+4,"",""));
		        AppCore.settingsMap.put("log", buildValueList("false",""+0,""+4,"",""));
		        AppCore.settingsMap.put("auliansw", buildValueList("",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("auliansw2", buildValueList("0",""+-1,""+-1,"",""));

                // Records the code version at the time these defaults were written.
                AppCore.settingsMap.put("code_version", buildValueList(Integer.toString(AppCore.getInstance().getVersionCode()),""+-1,""+-1,"",""));

				// branding values: a non-empty override wins over the resource default
				String s = ctx.getResources().getString(R.string.app_name).trim();
				// Only a non-empty override replaces the resource value. The trim comes after the
				// check, so an override of only spaces yields an empty value, not the resource
				// default.
				if(Engine.appNameOverride!=null && Engine.appNameOverride.length()>0)
					s=Engine.appNameOverride.trim();
				AppCore.settingsMap.put("app_name", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.new_user_reg_uri).trim();
				if(Engine.newUserRegUriOverride!=null && Engine.newUserRegUriOverride.length()>0)
					s=Engine.newUserRegUriOverride.trim();
				AppCore.settingsMap.put("new_user_reg_uri", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.provider_uri).trim();
				if(Engine.providerUriOverride!=null && Engine.providerUriOverride.length()>0)
					s=Engine.providerUriOverride.trim();
				AppCore.settingsMap.put("provider_uri", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.account_uri).trim();
				if(Engine.accountUriOverride!=null && Engine.accountUriOverride.length()>0)
					s=Engine.accountUriOverride.trim();
				AppCore.settingsMap.put("account_uri", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.recharge_uri).trim();
				if(Engine.rechargeUriOverride!=null && Engine.rechargeUriOverride.length()>0)
					s=Engine.rechargeUriOverride.trim();
				AppCore.settingsMap.put("recharge_uri", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.p2p_uri).trim();
				if(Engine.p2pUriOverride!=null && Engine.p2pUriOverride.length()>0)
					s=Engine.p2pUriOverride.trim();
				AppCore.settingsMap.put("p2p_uri", buildValueList(s,""+1,""+3,"",""));

				s = ctx.getResources().getString(R.string.callback_uri).trim();
				if(Engine.callbackUriOverride!=null && Engine.callbackUriOverride.length()>0)
					s=Engine.callbackUriOverride.trim();
				AppCore.settingsMap.put("callback_uri", buildValueList(s,""+1,""+3,"",""));

				s = ctx.getResources().getString(R.string.sms_uri).trim();
				if(Engine.smsUriOverride!=null && Engine.smsUriOverride.length()>0)
					s=Engine.smsUriOverride.trim();
				AppCore.settingsMap.put("sms_uri", buildValueList(s,""+1,""+3,"",""));

				// No override applies here; the resource string is always used.
				s = ctx.getResources().getString(R.string.sms_uri_recieve).trim();
				AppCore.settingsMap.put("sms_uri_recieve", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.balance_uri).trim();
				if(Engine.balanceUriOverride!=null && Engine.balanceUriOverride.length()>0)
					s=Engine.balanceUriOverride.trim();
				AppCore.settingsMap.put("balance_uri", buildValueList(s,""+1,""+3,"",""));

				s = ctx.getResources().getString(R.string.rating_uri).trim();
				if(Engine.ratingUriOverride!=null && Engine.ratingUriOverride.length()>0)
					s=Engine.ratingUriOverride.trim();
				AppCore.settingsMap.put("rating_uri", buildValueList(s,""+1,""+3,"",""));

				// No resource fallback: the value stays empty unless companyNameOverride is
				// non-empty.
				s = "";
				if(Engine.companyNameOverride!=null && Engine.companyNameOverride.length()>0)
					s=Engine.companyNameOverride.trim();
				AppCore.settingsMap.put("companyname", buildValueList(s,""+-1,""+-1,"",""));

		        AppCore.settingsMap.put("last_callback_nr", buildValueList("",""+-1,""+-1,"",""));

                AppCore.settingsMap.put("usevoip", buildValueList(Integer.toString(Engine.useVoipMode),""+2,""+3,
					ctx.getResources().getString(R.string.usevoip__never) + "," + ctx.getResources().getString(R.string.usevoip__on_wifi) + "," + ctx.getResources().getString(R.string.usevoip__very_good_network) + "," + ctx.getResources().getString(R.string.usevoip__medium_network) + "," + ctx.getResources().getString(R.string.usevoip__any_network) + "," + ctx.getResources().getString(R.string.usevoip__cannot_register)+ "," + ctx.getResources().getString(R.string.usevoip__no_network)+ "," + ctx.getResources().getString(R.string.usevoip__always),
					"0,1,2,3,4,5,6,7"));

				// Taken as is, without the trim and non-empty check used for the branding strings
				// above.
				s = Engine.accessNumber;
		        AppCore.settingsMap.put("accessnumber", buildValueList(s,""+1,""+3,"",""));
		        AppCore.settingsMap.put("accounts", buildValueList(""+"",""+5,""+1,"",""));
		        AppCore.settingsMap.put("reset_settings", buildValueList(""+"",""+8,""+4,"",""));
                AppCore.settingsMap.put("androidvoicerecording", buildValueList("false",""+0,""+4,"",""));

        		AppCore.settingsMap.put("ringtone", buildValueList("",""+8,""+4,
					ctx.getResources().getString(R.string.ringtone__Ringtone1) + "," + ctx.getResources().getString(R.string.ringtone__Ringtone2) + "," + ctx.getResources().getString(R.string.ringtone__Ringtone3),
					"0,1,2"));

        		AppCore.settingsMap.put("changesptoring", buildValueList(Integer.toString(PhoneService.getConfig().changeSpToRing),""+2,""+1,
        			ctx.getResources().getString(R.string.changesptoring__Do_nothing) + "," + ctx.getResources().getString(R.string.changesptoring__Change_to_ring) + "," + ctx.getResources().getString(R.string.changesptoring__Start_to_ring) + "," + ctx.getResources().getString(R.string.changesptoring__Start_media_and_playnack) + "," + ctx.getResources().getString(R.string.changesptoring__Change_to_ring_start_media),
        			"0,1,2,3,4"));

                AppCore.settingsMap.put("transport", buildValueList(Integer.toString(PhoneService.getConfig().transport),""+2,""+1,
					ctx.getResources().getString(R.string.transport__Auto) + "," + ctx.getResources().getString(R.string.transport__UDP) + "," + ctx.getResources().getString(R.string.transport__TCP) + "," + ctx.getResources().getString(R.string.transport__TLS) + "," + ctx.getResources().getString(R.string.transport__HTTP_tunneling) + "," + ctx.getResources().getString(R.string.transport__HTTP_proxy_connect),
					"-1,0,1,2,3,4"));
                AppCore.settingsMap.put("defmute", buildValueList(""+(PhoneService.getConfig().defMute),""+2,""+2,
					ctx.getResources().getString(R.string.defmute__Default) + "," + ctx.getResources().getString(R.string.defmute__Both) + "," + ctx.getResources().getString(R.string.defmute__Speakers_only) + "," + ctx.getResources().getString(R.string.defmute__Mic_only),
					"2,3,1,2"));
		        AppCore.settingsMap.put("automute", buildValueList(""+(PhoneService.getConfig().autoMute),""+2,""+3,
					ctx.getResources().getString(R.string.automute__No) + "," + ctx.getResources().getString(R.string.automute__On_incoming_call) + "," + ctx.getResources().getString(R.string.automute__On_outgoing_call) + "," + ctx.getResources().getString(R.string.automute__On_incoming_and_outgoing_calls)+ "," + ctx.getResources().getString(R.string.automute__On_other_line_button_click),
					"0,1,2,3,4"));
		        AppCore.settingsMap.put("autohold", buildValueList(""+(PhoneService.getConfig().autoHold),""+2,""+3,
					ctx.getResources().getString(R.string.autohold__No) + "," + ctx.getResources().getString(R.string.autohold__On_incoming_call) + "," + ctx.getResources().getString(R.string.autohold__On_outgoing_call) + "," + ctx.getResources().getString(R.string.autohold__On_incoming_and_outgoing_calls)+ "," + ctx.getResources().getString(R.string.autohold__On_other_line_button_click),
					"0,1,2,3,4"));

				AppCore.settingsMap.put("customsipheader", buildValueList(PhoneService.getConfig().customSipHeader,""+1,""+1,"",""));

				AppCore.settingsMap.put("checksrvrecords", buildValueList(Integer.toString(PhoneService.getConfig().checkSrvRecords),""+2,""+1,
				ctx.getResources().getString(R.string.checksrvrecords__Auto) + "," + ctx.getResources().getString(R.string.checksrvrecords__Dont) + "," + ctx.getResources().getString(R.string.checksrvrecords__lookup_arecord) + "," + ctx.getResources().getString(R.string.checksrvrecords__lookup_srv_voip) + "," + ctx.getResources().getString(R.string.checksrvrecords__lookup_srv_2) + "," + ctx.getResources().getString(R.string.checksrvrecords__check_also),
				"-1,0,1,2,3,4"));

				AppCore.settingsMap.put("sendrtponmuted", buildValueList(new Boolean(PhoneService.getConfig().sendRtpOnMuted).toString(),""+0,""+2,"",""));

				AppCore.settingsMap.put("capabilityrequest", buildValueList("false",""+0,""+1,"",""));

				AppCore.settingsMap.put("devtest", buildValueList("0,0,0,0,0,0,0,0,0",""+8,""+1,"",""));

				AppCore.settingsMap.put("enableaudio", buildValueList(new Boolean(PhoneService.getConfig().enableAudio).toString(),""+0,""+3,"",""));
		        AppCore.settingsMap.put("settobasefunctionality", buildValueList("true",""+8,""+0,"",""));

				AppCore.settingsMap.put("dialerintegration", buildValueList(Integer.toString(Engine.dialerIntegrationMode),""+2,""+5,
				ctx.getResources().getString(R.string.dialerintegration__Disabled) + "," + ctx.getResources().getString(R.string.dialerintegration__Ask) + "," + ctx.getResources().getString(R.string.dialerintegration__Always_voip) + "," + ctx.getResources().getString(R.string.dialerintegration__Always_native),
				"0,1,2,3"));

				// Default 0 selects Auto.
				AppCore.settingsMap.put("screenrotation", buildValueList(""+0,""+2,""+4,
					ctx.getResources().getString(R.string.screenrotation__Auto) + "," + ctx.getResources().getString(R.string.screenrotation__No) + "," + ctx.getResources().getString(R.string.screenrotation__Yes),
					"0,1,2"));

				AppCore.settingsMap.put("audiobufferlength", buildValueList(Integer.toString(PhoneService.getConfig().audioBufferLength),""+1,""+2,"",""));
				AppCore.settingsMap.put("keepaliveival", buildValueList(Long.toString(PhoneService.getConfig().keepAliveInterval),""+1,""+1,"",""));

				AppCore.settingsMap.put("cpualwayspartiallock", buildValueList(Boolean.toString(PhoneService.getConfig().cpuAlwaysPartialLock),""+0,""+4,"",""));

				AppCore.settingsMap.put("disablewbforpstn",buildValueList(""+(PhoneService.getConfig().disableWbForPstn),""+2,""+2,
					ctx.getResources().getString(R.string.disablewbforpstn__No) + "," + ctx.getResources().getString(R.string.disablewbforpstn__Yes) + "," + ctx.getResources().getString(R.string.disablewbforpstn__Yes_always),
					"0,1,2"));


				// Taken as is, like accessnumber, with no trim or non-empty check.
				s = Engine.callbackAccessNumber;
		        AppCore.settingsMap.put("callback_accessnumber", buildValueList(s,""+1,""+3,"",""));
				AppCore.settingsMap.put("storecallhistory", buildValueList(Integer.toString(Engine.storeCallHistoryMode),""+2,""+4,
				ctx.getResources().getString(R.string.storecallhistory__Local_Native) + "," + ctx.getResources().getString(R.string.storecallhistory__Local) + "," + ctx.getResources().getString(R.string.storecallhistory__Native) + "," + ctx.getResources().getString(R.string.storecallhistory__No_history),
				"0,1,2,3"));

				AppCore.settingsMap.put("keepdeviceawakeincall", buildValueList(Integer.toString(PhoneService.getConfig().keepDeviceAwakeInCall),""+2,""+4,
				ctx.getResources().getString(R.string.keepdeviceawakeincall__No) + "," + ctx.getResources().getString(R.string.keepdeviceawakeincall__Basic_only) + "," + ctx.getResources().getString(R.string.keepdeviceawakeincall__Auto) + "," + ctx.getResources().getString(R.string.keepdeviceawakeincall__Full_then_partial) + "," + ctx.getResources().getString(R.string.keepdeviceawakeincall__Always_full),
				"0,1,2,3,4"));

				AppCore.settingsMap.put("speakermode", buildValueList(""+(PhoneService.getConfig().speakerMode),""+2,""+2,
					ctx.getResources().getString(R.string.speakermode__Auto) + "," + ctx.getResources().getString(R.string.speakermode__Never) + "," + ctx.getResources().getString(R.string.speakermode__Always),
					"0,1,2"));

				AppCore.settingsMap.put("focusaudio",buildValueList(""+(PhoneService.getConfig().focusAudio),""+2,""+2,
					ctx.getResources().getString(R.string.focusaudio__Auto_guess) + "," + ctx.getResources().getString(R.string.focusaudio__No) + "," + ctx.getResources().getString(R.string.focusaudio__Yes),
					"0,1,2"));

				AppCore.settingsMap.put("useroutingapi",buildValueList(""+(PhoneService.getConfig().useRoutingApi),""+2,""+2,
						ctx.getResources().getString(R.string.useroutingapi__Auto) + "," + ctx.getResources().getString(R.string.useroutingapi__No) + "," + ctx.getResources().getString(R.string.useroutingapi__Yes),
						"0,1,2"));

				AppCore.settingsMap.put("integrateifwifionly", buildValueList("false",""+0,""+5,"",""));

		        AppCore.settingsMap.put("nativefilterallow", buildValueList("",""+1,""+5,"",""));
		        AppCore.settingsMap.put("nativefilterblock", buildValueList("",""+1,""+5,"",""));

				s = "";
				if(Engine.supportPageUri!=null && Engine.supportPageUri.length()>0)
					s=Engine.supportPageUri.trim();
				AppCore.settingsMap.put("supportpageuri", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.supportMail!=null && Engine.supportMail.length()>0)
					s=Engine.supportMail.trim();
				AppCore.settingsMap.put("supportmail", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.helpUrl!=null && Engine.helpUrl.length()>0)
					s=Engine.helpUrl.trim();
				AppCore.settingsMap.put("helpurl", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.licenseUrl!=null && Engine.licenseUrl.length()>0)
					s=Engine.licenseUrl.trim();
				AppCore.settingsMap.put("licenseurl", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuUrl!=null && Engine.extraMenuUrl.length()>0)
					s=Engine.extraMenuUrl.trim();
				AppCore.settingsMap.put("extramenuurl", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt!=null && Engine.extraMenuTxt.length()>0)
					s=Engine.extraMenuTxt.trim();
				AppCore.settingsMap.put("extramenutxt", buildValueList(s,""+-1,""+-1,"",""));


				s = "";
				if(Engine.extraMenuUrl1!=null && Engine.extraMenuUrl1.length()>0)
					s=Engine.extraMenuUrl1.trim();
				AppCore.settingsMap.put("extramenuurl1", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt1!=null && Engine.extraMenuTxt1.length()>0)
					s=Engine.extraMenuTxt1.trim();
				AppCore.settingsMap.put("extramenutxt1", buildValueList(s,""+-1,""+-1,"",""));


				s = "";
				if(Engine.extraMenuUrl2!=null && Engine.extraMenuUrl2.length()>0)
					s=Engine.extraMenuUrl2.trim();
				AppCore.settingsMap.put("extramenuurl2", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt2!=null && Engine.extraMenuTxt2.length()>0)
					s=Engine.extraMenuTxt2.trim();
				AppCore.settingsMap.put("extramenutxt2", buildValueList(s,""+-1,""+-1,"",""));


				s = "";
				if(Engine.extraMenuUrl3!=null && Engine.extraMenuUrl3.length()>0)
					s=Engine.extraMenuUrl3.trim();
				AppCore.settingsMap.put("extramenuurl3", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt3!=null && Engine.extraMenuTxt3.length()>0)
					s=Engine.extraMenuTxt3.trim();
				AppCore.settingsMap.put("extramenutxt3", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuUrl4!=null && Engine.extraMenuUrl4.length()>0)
					s=Engine.extraMenuUrl4.trim();
				AppCore.settingsMap.put("extramenuurl4", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt4!=null && Engine.extraMenuTxt4.length()>0)
					s=Engine.extraMenuTxt4.trim();
				AppCore.settingsMap.put("extramenutxt4", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuUrl5!=null && Engine.extraMenuUrl5.length()>0)
					s=Engine.extraMenuUrl5.trim();
				AppCore.settingsMap.put("extramenuurl5", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt5!=null && Engine.extraMenuTxt5.length()>0)
					s=Engine.extraMenuTxt5.trim();
				AppCore.settingsMap.put("extramenutxt5", buildValueList(s,""+-1,""+-1,"",""));


		        AppCore.settingsMap.put("proversioncallcount", buildValueList(""+"0",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("magicnumber", buildValueList(""+"99",""+-1,""+-1,"",""));

		        AppCore.settingsMap.put("upgradesettfromdatabase", buildValueList("true",""+-1,""+-1,"",""));


				// Default "4" is the second value, On Request. Values step by 2 from 2 to 10.
				AppCore.settingsMap.put("cfgvideo", buildValueList("4",""+2,""+8,
				ctx.getResources().getString(R.string.cfgvideo__Never) + "," + ctx.getResources().getString(R.string.cfgvideo__On_Request) + "," + ctx.getResources().getString(R.string.cfgvideo__Ask) + "," + ctx.getResources().getString(R.string.cfgvideo__Autoaccept) +  "," + ctx.getResources().getString(R.string.cfgvideo__Always),
				"2,4,6,8,10"));

				// Labels map to 0,4,6,8,10,12, so Auto is 0 and Low starts at 4.
				AppCore.settingsMap.put("video_quality",buildValueList(""+(PhoneService.getConfig().videoQuality),""+2,""+8,
				ctx.getResources().getString(R.string.video_profile__Auto) + "," + ctx.getResources().getString(R.string.video_profile__Low) + "," + ctx.getResources().getString(R.string.video_profile__Medium) + "," + ctx.getResources().getString(R.string.video_profile__High) + "," + ctx.getResources().getString(R.string.video_profile__Ultra) + "," + ctx.getResources().getString(R.string.video_profile__Extra),
				"0,4,6,8,10,12"));

				AppCore.settingsMap.put("use_h263", buildValueList(new Boolean(true).toString(),""+0,""+8,"",""));

				AppCore.settingsMap.put("use_h264", buildValueList(new Boolean(true).toString(),""+0,""+8,"",""));
				AppCore.settingsMap.put("use_vp8", buildValueList(new Boolean(true).toString(),""+0,""+8,"",""));
				AppCore.settingsMap.put("use_vp9", buildValueList(new Boolean(true).toString(),""+0,""+8,"",""));

		        AppCore.settingsMap.put("lastautoprov", buildValueList("0",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("loglastusage", buildValueList("0",""+-1,""+-1,"",""));

		        // The first slot depends on the config version. Version 1400 or above gives
		        // "0,5,9,8,10,12,1,3,-2". Below 1400, or with a null config, it gives
		        // "-2,5,9,8,10,12,1,3,-2".
		        String callFunctionsUsage = (PhoneService.getConfig() != null && PhoneService.getConfig().getVersionNumber() >= 1400 ? "0" : "-2") + ",5,9,8,10,12,1,3,-2";
		        AppCore.settingsMap.put("callfunctionsbtnusage", buildValueList(callFunctionsUsage,""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("callfunctions_lastclicked", buildValueList("",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("redial", buildValueList("",""+-1,""+-1,"",""));

	            AppCore.settingsMap.put("vibrate", buildValueList("" + PhoneService.getConfig().vibrate, "" + 2, "" + 4,
	                ctx.getResources().getString(R.string.vibrate__Auto) + "," + ctx.getResources().getString(R.string.vibrate__Never) + "," + ctx.getResources().getString(R.string.vibrate__Always),
	                "0,1,2"));
	            AppCore.settingsMap.put("video_fps", buildValueList("" + 0, "" + 1, "" + 8, "", ""));

	            AppCore.settingsMap.put("setfinalcodec", buildValueList(Integer.toString(PhoneService.getConfig().setFinalCodec),""+2,""+2,
	            	ctx.getResources().getString(R.string.setfinalcodec__Never) + "," + ctx.getResources().getString(R.string.setfinalcodec__Auto) + "," + ctx.getResources().getString(R.string.setfinalcodec__On_multiple_codec) + "," + ctx.getResources().getString(R.string.setfinalcodec__Always),
	            	"0,1,2,3"));

	            // Default 1 selects On symmetric NAT. The last label maps to 9, not 4.
	            AppCore.settingsMap.put("use_rport", buildValueList(""+1,""+2,""+1,
				ctx.getResources().getString(R.string.use_rport__No) + "," + ctx.getResources().getString(R.string.use_rport__On_simmetric_nat) + "," + ctx.getResources().getString(R.string.use_rport__Always) + "," + ctx.getResources().getString(R.string.use_rport__Even_on_public_ip) + "," + ctx.getResources().getString(R.string.use_rport__Request_but_dont_use),
				"0,1,2,3,9"));

	            AppCore.settingsMap.put("natopenpackets", buildValueList(Integer.toString(PhoneService.getConfig().natOpenPackets),""+1,""+1,"",""));

	            AppCore.settingsMap.put("video_accept_checkbox", buildValueList("false",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("successfulcalls", buildValueList(""+0,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("wasrated", buildValueList(""+0,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("lastratedate", buildValueList(""+0,""+-1,""+-1,"",""));


		        AppCore.settingsMap.put("hidemyidentity", buildValueList(new Boolean(PhoneService.getConfig().hideMyIdentity).toString(),""+0,""+1,"",""));
		        AppCore.settingsMap.put("last_transfer_number", buildValueList("",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("last_conference_number", buildValueList("",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("last_forward_number", buildValueList("",""+-1,""+-1,"",""));

	            AppCore.settingsMap.put("validprovisioning", buildValueList("false",""+-1,""+-1,"",""));

	            AppCore.settingsMap.put("language", buildValueList("en",""+-1,""+-1,"",""));

	            AppCore.settingsMap.put("statusbarheight", buildValueList("0",""+-1,""+-1,"",""));
				if(Engine.countryPrefixEnabled)
				{
					// The countryprefix key exists only when country prefix support is on. With it
					// off, the key is absent.
					AppCore.settingsMap.put("countryprefix", buildValueList("1",""+1,""+0,"",""));
					// getCountryPrefix runs only when the cached prefix is null or empty, so a
					// prefix already cached is not fetched again.
					if(Engine.countryPrefixEnabled && (SettingsCache.countryPrefix==null || SettingsCache.countryPrefix.length()<1))
						AppCore.getCountryPrefix();
				}

				s = "";
				if(Engine.messagePopupText!=null && Engine.messagePopupText.length()>0)
					s=Engine.messagePopupText.trim();
				AppCore.settingsMap.put("messagepopup", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.logoText!=null && Engine.logoText.length()>0)
					s=Engine.logoText.trim();
				// Checked after logoText, so a non-empty logoOverride wins when both are set.
				if(Engine.logoOverride!=null && Engine.logoOverride.length()>0)
					s=Engine.logoOverride.trim();
				AppCore.settingsMap.put("logo", buildValueList(s,""+1,""+3,"",""));

				s = "";
				if(Engine.headerText!=null && Engine.headerText.length()>0)
					s=Engine.headerText.trim();
				AppCore.settingsMap.put("header", buildValueList(s,""+1,""+3,"",""));

				s = "";
				if(Engine.footerText!=null && Engine.footerText.length()>0)
					s=Engine.footerText.trim();
				AppCore.settingsMap.put("footer", buildValueList(s,""+1,""+3,"",""));

				s = "";
				if(Engine.advertisementText!=null && Engine.advertisementText.length()>0)
					s=Engine.advertisementText.trim();
				AppCore.settingsMap.put("advertisement", buildValueList(s,""+1,""+3,"",""));

				s = "";
				if(Engine.serverLabel!=null && Engine.serverLabel.length()>0)
					s=Engine.serverLabel.trim();
				AppCore.settingsMap.put("server_label", buildValueList(s,""+1,""+3,"",""));

				AppCore.settingsMap.put("numexistscalled", buildValueList(""+"false",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("lastnumexists", buildValueList(""+"0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("servercontacts", buildValueList(""+"",""+-1,""+-1,"",""));
				// Labels and values are the same literal strings, so the stored value is the label
				// text itself.
				AppCore.settingsMap.put("presencestatus", buildValueList("Online",""+2,""+9,"Online,Away,DND,Invisible,Offline","Online,Away,DND,Invisible,Offline"));
				AppCore.settingsMap.put("lastverifyuser", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("srvcontacts", buildValueList(""+"",""+-1,""+-1,"",""));

				// Default 1 selects Auto.
				AppCore.settingsMap.put("use_fast_ice", buildValueList(""+1,""+2,""+1,
						ctx.getResources().getString(R.string.use_fast_ice__No) + "," + ctx.getResources().getString(R.string.use_fast_ice__Auto) + "," + ctx.getResources().getString(R.string.use_fast_ice__Yes) + "," + ctx.getResources().getString(R.string.use_fast_ice__Always),
						"0,1,2,3"));


				// Default of 90; build 72 below replaces it with "0".
				AppCore.settingsMap.put("keepcallhistory", buildValueList("90",""+1,""+4,"",""));

				// AutoGuess is -1, so No is 0 and SRTP is 2.
				AppCore.settingsMap.put("mediaencryption", buildValueList(Integer.toString(PhoneService.getConfig().mediaEncryption),""+2,""+2,
						ctx.getResources().getString(R.string.mediaencryption__AutoGuess) + "," + ctx.getResources().getString(R.string.mediaencryption__No) +"," + ctx.getResources().getString(R.string.mediaencryption__Auto)+ ","+ ctx.getResources().getString(R.string.mediaencryption__SRTP),
						"-1,0,1,2"));

				AppCore.settingsMap.put("isfirststart", buildValueList(""+"false",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("showaddshortcut", buildValueList(""+"true",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("extraoption", buildValueList(""+"",""+1,""+4,"",""));

				AppCore.settingsMap.put("blocked_contacts", buildValueList(""+"",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("login_phone", buildValueList(""+"",""+-1,""+-1,"",""));


				AppCore.settingsMap.put("webphoneautoprov", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("chatnamecache", buildValueList("",""+-1,""+-1,"",""));


				AppCore.settingsMap.put("sipuri_cache", buildValueList("",""+-1,""+-1,"",""));
				AppCore.settingsMap.put("sipuri_cache_called", buildValueList("false",""+-1,""+-1,"",""));

		        // Default 3 selects Both.
		        AppCore.settingsMap.put("keypadfeedback", buildValueList("3",""+2,""+4,
					ctx.getResources().getString(R.string.keypadfeedback__None) + "," + ctx.getResources().getString(R.string.keypadfeedback__Vibrate) + "," + ctx.getResources().getString(R.string.keypadfeedback__Sound) + "," + ctx.getResources().getString(R.string.keypadfeedback__Both),
					"0,1,2,3"));

				// The credential keys exist only when httpBasicAuthUrl is longer than three
				// characters. Otherwise they are absent from the map, not empty.
				if(Engine.httpBasicAuthUrl!=null && Engine.httpBasicAuthUrl.length()>3)
				{
					AppCore.settingsMap.put("httpbasicauth_usr", buildValueList("",""+-1,""+-1,"",""));
					AppCore.settingsMap.put("httpbasicauth_pwd", buildValueList("",""+-1,""+-1,"",""));
				}

				AppCore.settingsMap.put("wifionly", buildValueList(Integer.toString(Engine.wifiOnlyMode),""+2,""+4,
						ctx.getResources().getString(R.string.wifionly__No) + "," + ctx.getResources().getString(R.string.wifionly__Warn) + "," + ctx.getResources().getString(R.string.wifionly__Block),
						"0,1,2"));

                AppCore.settingsMap.put("runservice", buildValueList(Integer.toString(Engine.runServiceMode),""+2,""+4,
					ctx.getResources().getString(R.string.runservice__Auto) + "," + ctx.getResources().getString(R.string.runservice__No) + "," + ctx.getResources().getString(R.string.runservice__Yes) + "," + ctx.getResources().getString(R.string.runservice__Yes_Foreground),
					"-1,0,1,2"));

                AppCore.settingsMap.put("startwithos", buildValueList(Boolean.toString(Engine.startWithOs),""+0,""+-1,"",""));
                AppCore.settingsMap.put("killonexit", buildValueList(Boolean.toString(Engine.killOnExit),""+0,""+4,"",""));

                AppCore.settingsMap.put("enabledirectcalls", buildValueList(Integer.toString(PhoneService.getConfig().enableDirectCalls),""+2,""+3,
					ctx.getResources().getString(R.string.enabledirectcalls__No) + "," + ctx.getResources().getString(R.string.enabledirectcalls__Check) + "," + ctx.getResources().getString(R.string.enabledirectcalls__Always) + "," + ctx.getResources().getString(R.string.enabledirectcalls__Crossdomain),
					"0,1,2,3"));


				AppCore.settingsMap.put("appinstalltime", buildValueList(Long.toString(Engine.getInstallTime()),""+-1,""+-1,"",""));
				AppCore.settingsMap.put("lastincalltime", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("exitnotify", buildValueList("true",""+-1,""+-1,"",""));


				AppCore.settingsMap.put("realm", buildValueList(PhoneService.getConfig().realm,""+1,""+1,"",""));

                PhoneService.getConfig();
                AppCore.settingsMap.put("operation_mode", buildValueList(Integer.toString(Engine.operationMode),""+2,""+4,
					ctx.getResources().getString(R.string.operation_mode__Default) + "," + ctx.getResources().getString(R.string.operation_mode__Adapt) + "," + ctx.getResources().getString(R.string.operation_mode__Saver) + "," + ctx.getResources().getString(R.string.operation_mode__Running),
					"-1,0,1,2"));

                PhoneService.getConfig();
                AppCore.settingsMap.put("fine_tune", buildValueList(Integer.toString(Engine.fineTuneMode),""+2,""+4,
					ctx.getResources().getString(R.string.fine_tune__Default) + "," + ctx.getResources().getString(R.string.fine_tune__Adapt) + "," + ctx.getResources().getString(R.string.fine_tune__Bandwidth) + "," + ctx.getResources().getString(R.string.fine_tune__HighBandwidth) + "," + ctx.getResources().getString(R.string.fine_tune__Cpu) + "," + ctx.getResources().getString(R.string.fine_tune__All) + "," + ctx.getResources().getString(R.string.fine_tune__High),
					"-1,0,1,2,3,4,5"));

                PhoneService.getConfig();
                AppCore.settingsMap.put("scheduledwakeup", buildValueList(Integer.toString(Engine.scheduledWakeupMode),""+2,""+4,
					ctx.getResources().getString(R.string.scheduledwakeup__No) + "," + ctx.getResources().getString(R.string.scheduledwakeup__Auto) + "," + ctx.getResources().getString(R.string.scheduledwakeup__Force),
					"0,1,2"));

                AppCore.settingsMap.put("offlinechat", buildValueList(Integer.toString(Engine.offlineChatMode),""+2,""+1,
					ctx.getResources().getString(R.string.offlinechat__Auto) + "," + ctx.getResources().getString(R.string.offlinechat__No) + "," + ctx.getResources().getString(R.string.offlinechat__Resend) + "," + ctx.getResources().getString(R.string.offlinechat__Always),
					"-1,0,1,2"));

				AppCore.settingsMap.put("acceptsrvexpire", buildValueList(""+(PhoneService.getConfig().acceptSrvExpire),""+2,""+1,
						ctx.getResources().getString(R.string.acceptsrvexpire__No) + "," + ctx.getResources().getString(R.string.acceptsrvexpire__YesContact) + "," + ctx.getResources().getString(R.string.acceptsrvexpire__YesGlobal),
						"0,1,2"));

                AppCore.settingsMap.put("ringincall", buildValueList(Integer.toString(PhoneService.getConfig().ringInCall),""+2,""+4,
					ctx.getResources().getString(R.string.ringincall__No) + "," + ctx.getResources().getString(R.string.ringincall__Only) + "," + ctx.getResources().getString(R.string.ringincall__Yes),
					"0,1,2"));
                AppCore.settingsMap.put("beeponconnect", buildValueList(Integer.toString(PhoneService.getConfig().beepOnConnect),""+2,""+4,
					ctx.getResources().getString(R.string.beeponconnect__Disabled) + "," + ctx.getResources().getString(R.string.beeponconnect__Auto) + "," + ctx.getResources().getString(R.string.beeponconnect__In) + "," + ctx.getResources().getString(R.string.beeponconnect__Out) + "," + ctx.getResources().getString(R.string.beeponconnect__All),
					"0,1,2,3,4"));
				AppCore.settingsMap.put("ackforauthrequest", buildValueList(Integer.toString(PhoneService.getConfig().ackForAuthRequest),""+2,""+1,
						ctx.getResources().getString(R.string.ackforauthrequest__No) + "," + ctx.getResources().getString(R.string.ackforauthrequest__Yes),
						"0,1"));

				AppCore.settingsMap.put("canreach_wpvideo", buildValueList(""+"-1",""+-1,""+-1,"",""));

				// keep the current push setting if push tokens are already present
				String initialenablepushVal=Integer.toString(Engine.enablePushDefault);
				if(AppCore.pushTokens!=null && AppCore.pushTokens.size()>0)
				{
					if (instance != null)
						initialenablepushVal = instance.getParameter("enablepush");
					if (initialenablepushVal == null || initialenablepushVal.length() < 1)
						initialenablepushVal = Integer.toString(Engine.enablePushDefault);
				}
		        AppCore.settingsMap.put("enablepush", buildValueList(initialenablepushVal,""+2,""+4,
						ctx.getResources().getString(R.string.enablepush__Auto) + "," + ctx.getResources().getString(R.string.enablepush__No) + "," + ctx.getResources().getString(R.string.enablepush__YesAuto) + "," + ctx.getResources().getString(R.string.enablepush__YesDirect) + "," + ctx.getResources().getString(R.string.enablepush__YesGateway),
						"-1,0,1,2,3"));

				AppCore.settingsMap.put("callbackonincomingvideo", buildValueList(""+(PhoneService.getConfig().callbackOnIncomingVideo),""+2,""+8,
						ctx.getResources().getString(R.string.callbackonincomingvideo__Auto) + "," + ctx.getResources().getString(R.string.callbackonincomingvideo__No) + "," + ctx.getResources().getString(R.string.callbackonincomingvideo__Yes),
						"-1,0,1"));
				// Values pair by position: Auto -1, Always 2, Enable 1, Disable 0.
				AppCore.settingsMap.put("callreceiver", buildValueList(""+(PhoneService.getConfig().callReceiver),""+2,""+4,
						ctx.getResources().getString(R.string.callreceiver__Auto) + "," + ctx.getResources().getString(R.string.callreceiver__Always) + "," + ctx.getResources().getString(R.string.callreceiver__Enable) + "," + ctx.getResources().getString(R.string.callreceiver__Disable),
						"-1,2,1,0"));
				// Values are Auto -1 and never -2, then hold 2, other party 3 and both 4.
				AppCore.settingsMap.put("holdtypeonhold", buildValueList(""+(PhoneService.getConfig().holdTypeOnHold),""+2,""+3,
						ctx.getResources().getString(R.string.holdtypeonhold__auto) + "," + ctx.getResources().getString(R.string.holdtypeonhold__never) + "," + ctx.getResources().getString(R.string.holdtypeonhold__hold) + "," + ctx.getResources().getString(R.string.holdtypeonhold__otherparty) +  "," + ctx.getResources().getString(R.string.holdtypeonhold__both),
						"-1,-2,2,3,4"));

				AppCore.settingsMap.put("video_bandwidth", buildValueList(Integer.toString(PhoneService.getConfig().videoBandwidth),""+1,""+8,"",""));

				AppCore.settingsMap.put("sendchatonenter", buildValueList(Boolean.toString(Engine.getInstance().sendChatOnEnter),""+0,""+4,"",""));

				AppCore.settingsMap.put("androidspeaker", buildValueList(""+(PhoneService.getConfig().androidSpeaker),""+2,""+8,
						ctx.getResources().getString(R.string.androidspeaker__yes) + "," + ctx.getResources().getString(R.string.androidspeaker__no),
						"0,1"));
				AppCore.settingsMap.put("video_width", buildValueList(Integer.toString(Engine.getInstance().videoWidth),""+1,""+8,"",""));
				AppCore.settingsMap.put("video_height", buildValueList(Integer.toString(Engine.getInstance().videoHeight),""+1,""+8,"",""));


				AppCore.settingsMap.put("enablepresence", buildValueList(Integer.toString(Engine.enablePresenceMode),""+2, ""+1,
						ctx.getResources().getString(R.string.enablepresence__no) + "," + ctx.getResources().getString(R.string.enablepresence__auto) + "," + ctx.getResources().getString(R.string.enablepresence__always) + "," + ctx.getResources().getString(R.string.enablepresence__must),
						"0,1,2,3"));

				AppCore.settingsMap.put("enableblf", buildValueList(Integer.toString(Engine.enableBlfMode),""+2, ""+1,
						ctx.getResources().getString(R.string.enableblf__no) + "," + ctx.getResources().getString(R.string.enableblf__auto) + "," + ctx.getResources().getString(R.string.enableblf__always) + "," + ctx.getResources().getString(R.string.enableblf__must),
						"0,1,2,3"));

				AppCore.settingsMap.put("blf_list", buildValueList("",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("autorestart", buildValueList(Integer.toString(Engine.autoRestartMode),""+2, ""+4,
						ctx.getResources().getString(R.string.autorestart__No) + "," + ctx.getResources().getString(R.string.autorestart__Yes),
						"0,1"));

				AppCore.settingsMap.put("autostoponpush", buildValueList(Integer.toString(Engine.autoStopOnPush),""+2, ""+4,
						ctx.getResources().getString(R.string.autostoponpush__Auto) + "," + ctx.getResources().getString(R.string.autostoponpush__No) + "," + ctx.getResources().getString(R.string.autostoponpush__Yes),
						"-1,0,1"));

				AppCore.settingsMap.put("askforwhitelist", buildValueList(Integer.toString(Engine.askForWhitelistMode),""+2, ""+4,
						ctx.getResources().getString(R.string.askforwhitelist__No) + "," + ctx.getResources().getString(R.string.askforwhitelist__Yes) + "," + ctx.getResources().getString(R.string.askforwhitelist__Force),
						"0,1,2"));


				AppCore.settingsMap.put("isfcmworking", buildValueList("true",""+-1, ""+-1,"",""));

		    	AppCore.settingsMap.put("lastcallsucceded", buildValueList("false",""+-1, ""+-1,"",""));
		    	AppCore.settingsMap.put("hasmissedcallnot", buildValueList("false",""+-1, ""+-1,"",""));
		    	AppCore.settingsMap.put("hasmissedchatnot", buildValueList("false",""+-1, ""+-1,"",""));

				AppCore.settingsMap.put("startpage_disp_count", buildValueList("0",""+-1,""+-1,"",""));

		    	AppCore.settingsMap.put("profilestatustext", buildValueList("", ""+1,""+9,"",""));
		    	AppCore.settingsMap.put("share_location", buildValueList("0", ""+2,""+9,
		    		ctx.getResources().getString(R.string.share_location__no) + "," + ctx.getResources().getString(R.string.share_location__yes),
		    		"0,1"));
		    	AppCore.settingsMap.put("profilepicture", buildValueList("", ""+1,""+9,"",""));
		    	AppCore.settingsMap.put("profilehistory", buildValueList("",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("bservicepopupdieplayed", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("recentcontacts", buildValueList(Integer.toString(Engine.recentContactsMode),""+2,""+4,
						ctx.getResources().getString(R.string.recentcontacts__Auto) + "," + ctx.getResources().getString(R.string.recentcontacts__No) + "," + ctx.getResources().getString(R.string.recentcontacts__Always),
						"-1,0,1"));

				AppCore.settingsMap.put("removefromtask", buildValueList(Integer.toString(Engine.removeFromTaskMode),""+2,""+4,
					ctx.getResources().getString(R.string.removefromtask__No) + "," + ctx.getResources().getString(R.string.removefromtask__ExitUnreg) + "," + ctx.getResources().getString(R.string.removefromtask__Always),
					"0,1,2"));

				AppCore.settingsMap.put("alwaysallowlowcodec", buildValueList(Integer.toString(Engine.alwaysAllowLowCodecMode),""+2, ""+2,
						ctx.getResources().getString(R.string.alwaysallowlowcodec__No) + "," + ctx.getResources().getString(R.string.alwaysallowlowcodec__Auto) + "," + ctx.getResources().getString(R.string.alwaysallowlowcodec__Always),
						"0,1,2"));

				AppCore.settingsMap.put("historyfilter", buildValueList("0", ""+-1,""+-1,"",""));

		    	AppCore.settingsMap.put("sortcontacts", buildValueList(Integer.toString(Engine.sortContactsMode), ""+-1,""+-1,"",""));
		    	AppCore.settingsMap.put("filtercontacts", buildValueList(Integer.toString(Engine.filterContactsMode), ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("numrewriterulesadv", buildValueList("",""+5,""+3,"",""));

				AppCore.settingsMap.put("backexit", buildValueList(Integer.toString(Engine.backExitMode),""+2,""+4,
						ctx.getResources().getString(R.string.backexit__Default) + "," + ctx.getResources().getString(R.string.backexit__KeepRunning) + "," + ctx.getResources().getString(R.string.backexit__Unregister) + "," + ctx.getResources().getString(R.string.backexit__Ask),
						"0,1,2,3"));

				AppCore.settingsMap.put("editbeforecall", buildValueList(Integer.toString(Engine.editBeforeCallMode),""+2,""+4,
						ctx.getResources().getString(R.string.editbeforecall__No) + "," + ctx.getResources().getString(R.string.editbeforecall__OnMainPage) + "," + ctx.getResources().getString(R.string.editbeforecall__Always),
						"0,1,2"));

				AppCore.settingsMap.put("serveraddressbook_status",buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("ever_started",buildValueList("false",""+-1,""+-1,"",""));

		    	AppCore.settingsMap.put("ct_img_cache", buildValueList("", ""+-1,""+-1,"",""));

		    	AppCore.settingsMap.put("advancedloginsettings2", buildValueList("", ""+6,""+1,"",""));

				AppCore.settingsMap.put("ever_registered",buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("service_popup_display_count", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("directcalls_popup_display_count", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("userpwd_popup_display_count", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("autoaccept_presreq", buildValueList("0", ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("presenceaskchecked", buildValueList("true", ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("recent_cache", buildValueList("0", ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("quick_access_list", buildValueList(Integer.toString(Engine.quickAccessList), ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("dialpad_last_state", buildValueList("-1", ""+-1,""+-1,"",""));

		    	AppCore.settingsMap.put("local_contact_list", buildValueList(Integer.toString(Engine.localContactListMode),""+2,""+4,
						ctx.getResources().getString(R.string.local_contact_list__Auto) + "," + ctx.getResources().getString(R.string.local_contact_list__No) + "," + ctx.getResources().getString(R.string.local_contact_list__Yes),
						"-1,0,1"));

				AppCore.settingsMap.put("custautoprov_exectimes", buildValueList("0", ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("recalc_search_ct", buildValueList("true", ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("normalizenumber", buildValueList(Integer.toString(Engine.normalizeNumberMode),""+2,""+3,
						ctx.getResources().getString(R.string.normalizenumber__Auto) + "," + ctx.getResources().getString(R.string.normalizenumber__No) + "," + ctx.getResources().getString(R.string.normalizenumber__Yes) + "," + ctx.getResources().getString(R.string.normalizenumber__Extra),
						"-1,0,1,2"));

				AppCore.settingsMap.put("honordatasaver", buildValueList(Integer.toString(PhoneService.getConfig().honorDataSaver),""+2,""+3,
						ctx.getResources().getString(R.string.honordatasaver__No) + "," + ctx.getResources().getString(R.string.honordatasaver__Yes),
						"0,1"));

				AppCore.settingsMap.put("honorairplan", buildValueList(Integer.toString(PhoneService.getConfig().honorAirplan),""+2,""+3,
						ctx.getResources().getString(R.string.honorairplan__No) + "," + ctx.getResources().getString(R.string.honorairplan__Yes),
						"0,1"));

				AppCore.settingsMap.put("honordnd", buildValueList(Integer.toString(PhoneService.getConfig().honorDnd),""+2,""+3,
						ctx.getResources().getString(R.string.honordnd__No) + "," + ctx.getResources().getString(R.string.honordnd__Yes),
						"0,1"));

				// Default 1 selects Yes.
				AppCore.settingsMap.put("exclude_favorites", buildValueList("1", ""+2,""+3,
						ctx.getResources().getString(R.string.exclude_favorites__No) + "," + ctx.getResources().getString(R.string.exclude_favorites__Yes),
						"0,1"));

				AppCore.settingsMap.put("firstlaunch_timestamp",buildValueList("",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("closecall_timeout",buildValueList(Integer.toString(Engine.closeCallTimeout),""+1,""+4,"",""));


				// build-specific defaults
				if(Engine.customBuildEnabled && Engine.customBuildId==73)
				{
					// For build 73 these keys are put straight into the map, so they are written
					// even when no Settings instance exists.
					AppCore.settingsMap.put("ipkom_authstate",buildValueList("-1",""+-1,""+-1,"",""));
					AppCore.settingsMap.put("ipkom_phone", buildValueList("",""+-1,""+-1,"",""));
					AppCore.settingsMap.put("ipkom_pin", buildValueList("",""+-1,""+-1,"",""));
					AppCore.settingsMap.put("ipkom_lastcallhistory_get", buildValueList("0",""+-1,""+-1,"",""));
				}

				// These build-specific overrides run after every default has been put, so they win
				// over the defaults; above the puts they would be overwritten. They go through
				// instance.saveParameter, so with no Settings instance they are skipped. The build
				// 73 keys above do not depend on an instance.
				if(Engine.customBuildEnabled && Engine.customBuildId==29 && instance!=null)
				{
					instance.saveParameter("aec_orig","-1");
					// Per the codec value list above, "1,2,3,4,8" names PCMU, PCMA, GSM, iLBC and
					// G729.
					instance.saveParameter("codec","1,2,3,4,8");
				}

				if(Engine.customBuildEnabled && Engine.customBuildId==58 && instance!=null)
				{
					// "1" is the Sip INFO method entry.
					instance.saveParameter("dtmfmode","1");
					// "0" is None in the aec list, where -1 is Auto.
					instance.saveParameter("aec_orig","0");
					instance.saveParameter("agc_orig","0");
					instance.saveParameter("silencesupress","0");
					// 60 here, against the default of 50 put for both volumes.
					instance.saveParameter("volumein", Integer.toString(60));
					instance.saveParameter("volumeout", Integer.toString(60));
				}

				if(Engine.customBuildEnabled && Engine.customBuildId==60 && instance!=null)
				{
					instance.saveParameter("aec_orig","0");
					instance.saveParameter("denoise_orig","0");
					instance.saveParameter("agc_orig","0");
					// "0" is No, since Auto is -1 in this list.
					instance.saveParameter("silencesupress","0");
					// "1" is No in hardwaremedia's list, where 0 is Auto and 2 is Yes.
					instance.saveParameter("hardwaremedia","1");
				}

				if(Engine.customBuildEnabled && Engine.customBuildId==72 && instance!=null)
				{
					// "0" is Reject calls in the 3,0,1,2 list; the default 3 is Auto.
					instance.saveParameter("rejectonvoipbusy","0");
					instance.saveParameter("autoanswer_forward","0");
					// "1" is the No entry. The default 0 is Auto.
					instance.saveParameter("screenrotation","1");
					// "0" is No, against the default 1, Ask.
					instance.saveParameter("savetocontacts","0");
					// "0" here instead of the default "90".
					instance.saveParameter("keepcallhistory","0");
					instance.saveParameter("sendchatonenter","false");
					// "0" is No, against the default 1, Auto.
					instance.saveParameter("use_fast_ice","0");


					// "0" is No. The list starts at -1 for Force private IP.
					instance.saveParameter("use_stun","0");
					// "1" equals the default put above.
					instance.saveParameter("use_rport","1");
					// "2" is Yes in register's 0,1,2 list. The default is 1, Auto guess.
					instance.saveParameter("register","2");
					instance.saveParameter("enablepresence","0");
					instance.saveParameter("keepaliveival","0");
					// 90000 is 90*1000 and 10800000 is 3*3600*1000.
					instance.saveParameter("ringtimeout",Long.toString(90000));
					instance.saveParameter("calltimeout",Long.toString(10800000));
					instance.saveParameter("signalingport","");
					instance.saveParameter("capabilityrequest","false");

					instance.saveParameter("displayname","");
					instance.saveParameter("sendearlymedia","false");
					instance.saveParameter("rtpport","");
					// "2" is the first cfgvideo value, Never. The default is 4, On Request.
					instance.saveParameter("cfgvideo","2");
					// "-1" is Auto, the same as the default put above.
					instance.saveParameter("aec_orig","-1");
					// "0" is No, since -1 is AutoGuess.
					instance.saveParameter("mediaencryption","0");
					// "0" is Auto guess, the same as the default.
					instance.saveParameter("speakerphoneoutput","0");
					instance.saveParameter("rejectonvoipbusy","0");
				}

				// Display name fallback and the temp map rebuild come last, so the rebuilt map
				// includes all defaults and any build overrides. An empty display name, or one
				// equal to sipusername, is replaced through setDefaultDisplayName.
				if(instance!=null)
				{
					String displayName = instance.getParameter("displayname");
					if(displayName==null || displayName.length()<1 || displayName.equals(instance.getParameter("sipusername")))
						AppCore.getInstance().setDefaultDisplayName();
					instance.createTempSettingsMap();
				}
		    }

			}

			fail=100022;
			// Skipped entirely when there is no Settings instance.
			if(instance != null && instance.getParameter("log").equals("true"))
			{
				fail=100023;
				// with logging on, the level is kept at 5 or above
				int loglevel=5;
				// The stored level acts as a floor of 5. A parsed 1 is raised to 5 and a parsed 7
				// stays 7.
				int parsedLevel = AppCore.toInt(instance.getParameter("loglevel"),5);
				if (parsedLevel >= 5)
					loglevel = parsedLevel;
				// The raised value is saved back, so a stored level below 5 is replaced while log
				// is true.
				instance.saveParameter("loglevel", Integer.toString(loglevel));
				// Set directly on AppCore so that the new level applies at once, without a
				// settings reload.
				AppCore.logLevel=loglevel;
				// Stores the install time, the same value used for appinstalltime, not the current
				// time.
				instance.saveParameter("loglastusage", Long.toString(Engine.getInstallTime()));
			}

			fail=100024;
			// Reached only if nothing above threw. Any Throwable leaves the initialized flag as it
			// was.
			AppCore.initialized=true;

		} catch (Throwable t) {
			// Catches Throwable, so Errors as well as exceptions end here and are never rethrown;
			// the method itself never throws. The logged fail code tells how far it got. For
			// example, 100005 means the failure happened while filling defaults, and 11 means
			// after applySettings returned.
			AppCore core = AppCore.getInstance();
			StringUtil.logError(fail, StringUtil.builder("settings InitializeSettings ("), ")", core, 2, t);
		}

	}

	public static String strtmp = "";
	public static String httprequest = "";
	public String currentTitle;
	public boolean working;
	
	public EditText input = null;
	public EditText username = null;
	public EditText password = null;
	public TextView message = null;
	public Button btn_OK = null;
	public LinearLayout loginform = null;
	public TableRow headline = null;
	
	public boolean autocreate = false;
	
	public String secret = "";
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
						defaultvalue = AppCore.getInstance().toInt(val.toLowerCase().trim(), defaultvalue);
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
				rows, R.layout.settings_row, new String []
				{ "display_name", "display_name_bold","comment", "type", "sett_name" }, new int []
				{ R.id.display_name, R.id.display_name_bold, R.id.comment, R.id.type, R.id.sett_name });

        // The list is emptied and attached before populatePage fills it. The adapter is then set
        // again so the view shows the new rows.
        rows.clear();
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
 		
 		if(footerView!=null)
 		{
 			// The footer is shown only on page 20, the page the screen starts on.
 			if(itemsPerPage==20)
 				footerView.setVisibility(View.VISIBLE);
 			else
 				footerView.setVisibility(View.GONE);
 		}
        }
        catch(Throwable ex){AppCore.getInstance().logException(2, "settings list refresh", ex);}
	}
	
	public void showProfilePicturePopup(Bitmap bm)
	{
		try
		{
			AppCore.getInstance().log(5,"EVENT, ProfilePicturePopup on click");
			profileBitmap = bm;
			final Settings settings = this;

	        String title = getResources().getString(R.string.sett_display_name_profilepicture);
	        AlertDialog.Builder builder = new AlertDialog.Builder(settings);
	        builder.setCancelable(true);
	        
	    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(R.layout.adialog_profile_picture,(ViewGroup) findViewById(R.id.root_layout));
	 
	        final Button buttonload = (Button)layout.findViewById(R.id.btn_pic_load);
	        final Button buttontake = (Button)layout.findViewById(R.id.btn_pic_take);
	        final ImageView img_view = (ImageView)layout.findViewById(R.id.img_my_picture);
	        
	        if(profileBitmap!=null)
	    		img_view.setImageBitmap(profileBitmap);
	    	else
	    	{
	    		// With no bitmap passed in, the saved picture for the current SIP user is shown if
	    		// one exists.
	    		profileBitmap = AppCore.loadBitmap(AppCore.getInstance().getPictureName(settings.getParameter("sipusername")), false);
	    		if(profileBitmap!=null)
	    			img_view.setImageBitmap(profileBitmap);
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
						if(profileBitmap!=null)
						{
						    String fileName = AppCore.getInstance().getPictureName(settings.getParameter("sipusername"));
							AppCore.saveBitmap(settings.profileBitmap, fileName);
						    
							AppCore.getInstance().setSetting("profilepicture",fileName);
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
						    	if(AppCore.isNumeric(port))
						    		WorkerThread.sftpPort = AppCore.toInt(port, WorkerThread.sftpPort);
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
					profileBitmap = null;
				}
	        });


	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	        {
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
					AppCore.getInstance().log(5,"EVENT, ProfilePicturePopup cancel onclick");
					profileBitmap = null;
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
	        				if(AppCore.getApiLevel()>=8)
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
	        		
	        		settings.pictureFile = file;
	        		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
	    			StrictMode.setVmPolicy(builder.build());
	        		
		    		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(settings.pictureFile));
		    		// Request code 299 identifies the camera capture. The photo is written to
		    		// pictureFile.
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
	    		if(origin!=null && origin.equals("frommenu"))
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
				
		    	String currency = Engine.distributorId==51?countrySpinner.getSelectedItem().toString():"";
		    	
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


	

	public File settingsFile;
	public static String cachedAutoCUUsername = "";


	
	
	public String getParameter(String settingname) {
		int state = 1;
		try {
			if (settingname == null || settingname.length() < 1) {
				state = 2;
				AppCore.getInstance().log(3, "WARNING, Settings GetParameter no input param");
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
				AppCore.getInstance().log(3, "WARNING, Settings SaveParameter no input param");
				return false;
			}

			if (AppCore.settingsMap == null) {
				AppCore.getInstance().log(2, "WARNING, Settings SaveParameter no settings");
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
				autoLoginTask = new SaveTask();
				autoLoginTask.activity = this;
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
			rnss = AppCore.getInstance().hash(getAutoCUUsername());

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
						AppCore.getInstance().setSetting("QRCODE_" + key, value);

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
							AppCore.getInstance().setSetting(key, value);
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
			PhoneService.lastOopTime = Engine.nowMillis();

			Intent i = new Intent(this, PhoneService.class);
			i.putExtra("runsrv_param", Integer.toString(param));
			try {
				this.startService(i);
				AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", false);
			}catch (Throwable e){
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
					AppCore.getInstance().log(5, "EVENT, StartTheService failback to foreground service at settings");
					PhoneService.wakeCounter = 0;
					PhoneService.foregroundFallback = true;

					try {
						this.startForegroundService(i);
						AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", true);
					}catch (Throwable ef) {
						AppCore.getInstance().log(4, "StartTheService phoneservice foreground cannot be started from settings", e);
					}
				} else AppCore.getInstance().log(4, "StartTheService phoneservice cannot be started from settings", e);
			}

		} catch (Throwable e) {
			AppCore.getInstance().log(2, "settings StartTheService", e);
		}
	}


	public EditText edittext1 = null;
	public EditText editThird = null;
	public TextView infoText = null;

	@SuppressLint("HandlerLeak") public Handler getThreadHandler() {
		
		try {

			// One handler is created and then reused for every later call.
			if (handler != null)
				return handler;
			
		    Looper l = Looper.myLooper();
		    
		    // A thread without a Looper gets one prepared so that creating the Handler does not
		    // fail.
		    if (l==null) Looper.prepare();
		 
		    handler = new Handler(Looper.getMainLooper()) 
	        {
	        	public void handleMessage (Message msg)      {            
	        		
	        		try {
		        		Bundle bundle = msg.getData();
		
		        		if(bundle==null){
		        			AppCore.getInstance().log(Log.DEBUG, "ERROR, settings threadHandler Bundle is NULL");
		        			return;
		        		}		        			
		        		String response = bundle.getString("result");
		        		String action = bundle.getString("action");
		
		        		// A message needs a bundle, an action and a non-empty result; any missing
		        		// part is logged and dropped.
		        		if(action==null || action.length()<1){
		        			AppCore.getInstance().log(2, "ERROR, settings threadHandler action is NULL");
		        			return;
		        		}		        			

		            	if(response==null || response.length()<1){
		        			AppCore.getInstance().log(2, "ERROR, settings threadHandler response is NULL");
		            		return;
		            	}
		
					
		            	// Long responses are logged in 500-character pieces; 1200 characters give
		            	// lines of 500, 500 and 200.
		            	if(response.length()>500){
		            		String tmpstr = response;
		            		while(tmpstr.length()>500){
		            			AppCore.getInstance().log(2, "EVENT, settings HttpRequest response: "+tmpstr.substring(0, 500));
		            			tmpstr = tmpstr.substring(500);
		            		}
		            		AppCore.getInstance().log(2, "EVENT, settings HttpRequest response: "+tmpstr);
		            	}else{
		            		AppCore.getInstance().log(2, "EVENT, settings HttpRequest response: "+ response);
		            	}

		            	
		            	if(action.equals("autocreateuser")){

		            		String username = bundle.getString("username");
		            		String password = bundle.getString("password");

		            		AppCore.getInstance().log(3,"EVENT, AutoCreateNewUser hanling result");
		            		// indexOf must be above 0, so "exec completed" at the very start of
		            		// the response does not count as success.
		            		if(response.indexOf("exec completed")>0){
		            			
		            			instance.showToast("OK");

		            		}else{
		            			
			                    response = response.replace("<HTML>", "").replace("<html>", "").replace("<BODY>", "").replace("<body>", "").replace("<B>", "").replace("<b>", "").replace("</HTML>", "").replace("</html>", "").replace("</BODY>", "").replace("</body>", "").replace("</B>", "").replace("</b>", "").replace("200 OK", "OK").replace("200OK", "OK");
			                    
			                    instance.showToast(response);
			                    
			                }
		            		
		            		
		            		// This is taken after the tag stripping above, so it tests the cleaned
		            		// text when the response was not a plain success.
		            		String lcresponse=response.toLowerCase();
		            		
	                        // Credentials are kept when the username already exists, or when none
	                        // of "error", "failed" or "not allowed" appear.
	                        if( (lcresponse.indexOf("username")>0 &&  lcresponse.indexOf("already exists")>0) || 
	                        	(lcresponse.indexOf("error")<0 &&  lcresponse.indexOf("failed")<0 && lcresponse.indexOf("not allowed")<0)){
		            		  
	                            instance.saveParameter("sipusername", username);
	                            instance.saveParameter("password", password);
	                            
	                            // The visible fields are filled only when this settings level or
	                            // mode shows them.
	                            if(Engine.userSettingsLevel>0 || Engine.settingsMode<7){
	                                instance.usernameField.setText(username);
	                            	instance.passwordField.setText(password);
	                            }
	                            
		            		}
		                    
		            	
		            	}else if(action.equals("httpbasicauth")){

		            		if(response.length()<1) return;
		            		// For brand 54 a response containing "error" is not rejected here and
		            		// still goes on to parsing.
		            		if(response.toLowerCase().indexOf("error")>=0 && Engine.brandId!=54){
		            			AppCore.getInstance().log(2, "ERROR, settings HttpRequest response: "+ response);
		            			return;
		        			}

		            		AppCore.getInstance().log(2, "EVENT, settings HttpRequest httpbasicauth response: "+ response);

		            		if(Engine.brandId==54){
			            		
			            		String localusername="";
			            		String password="";

			            		response = response.replace("\"", "");
			            		int p = response.indexOf("phones:");
			            		if(p>0){
				            		// String.replace matches literally, so only double quotes are
				            		// known to be gone before the keys are searched.
				            		String tmpstr = response.substring(p).replace("\\[", "").replace("\\]", "").replace("\\{", "").replace("\\}", "");
				        			
				            		// both keys are searched in the whole "phones:" section
				            		p = tmpstr.indexOf("name:");
				            		if(p>0){
				            			// A value runs from just after its key up to the next
				            			// comma, so "phones:[{name:101,secret:abc,..." gives "101"
				            			// and "abc". A value with no comma after it makes
				            			// substring throw, which the outer catch logs.
				            			String field = tmpstr.substring(p+5);
				            			p = field.indexOf(",");
				            			localusername = field.substring(0, p).trim();
				            		}
				            		p = tmpstr.indexOf("secret:");
				            		if(p>0){
				            			String field = tmpstr.substring(p+7);
				            			p = field.indexOf(",");
				            			password = field.substring(0, p).trim();
				            		}
				            		
			            		}

			            		// Both values must be non-empty before anything is saved;
			            		// otherwise the toast reports the failure and no login starts.
			            		if(localusername==null || localusername.length()<1 || password==null || password.length()<1){
			 	            		AppCore.getInstance().log(1, "ERROR, settings httpbasicauth invalid username: "+localusername+"; or password length: "+(password==null ? 0 : password.length()));
			 	            		instance.showToast("ERROR, Unable to retrieve Username or Password");
			 	            		return;
			            		}
			            		
			                    instance.saveParameter("sipusername", localusername);
			                    instance.saveParameter("password", password);
			                    
					   		    // Saving the credentials first means the login task started here
					   		    // can read them back.
					   		    instance.autoLoginTask = new SaveTask();
		           	            instance.autoLoginTask.activity = instance;
		           	            instance.autoLoginTask.execute();

		           	            AppCore.getInstance().log(2, "EVENT, settings httpbasicauth sucessfully retrieved: username: "+localusername+"; and password: ***");
	
		            		}
		            		
		            	}
		        		
	        		}catch(Throwable e){
	        			AppCore.getInstance().logError(2, "settings newusereg threadHandler", e);
	        		}
	              
	             
	        }};
		    
		} catch (Throwable e){
			AppCore.getInstance().logError(2, "settings threadHandlerEx", e);
		}	

        return handler;
	}


	public void restartService(String caller){
		

        try{

            final String vl = getParameter("runservice");
		    AppCore.getInstance().log(2,"EVENT, settings restart PhoneService, because runservice value changed to("+caller+"): "+vl);
		    
		    Looper l = Looper.myLooper();
		    if (l==null) Looper.prepare();
			
			Intent ent = new Intent(this, PhoneService.class);
		    stopService(ent);
		    
		    Handler mHandler;
            mHandler = new Handler();
            // The service is started again 300 ms after the stop, on this thread's Looper.
            mHandler.postDelayed(new Runnable() {
            	 public void run() {
            		 try {
          				  startTheService(true);
            		 } catch (Throwable e) {
    					AppCore.getInstance().logError(2, "settings ReStartTheService inner run, start service", e);
            		 }
            	 }
            }, 300);
            
            // On a thread that had no Looper, loop() blocks here to run the delayed start.
            if (l==null) Looper.loop();
            
            
        }catch(Throwable e){
			AppCore.getInstance().logError(2, "settings ReStartTheService", e);
		}
	}
	    
	public void hideNotifications(){
		
		try{

			AppCore.getInstance().log(3,"EVENT, settings HideSettingsNotifications called");
			
	        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);           
	
	        if(nm!=null){
	        	
		        // Only the notification with this id is cancelled.
		        nm.cancel( 3456301 );
	
	
	        }

			
		}catch(Throwable e){
			AppCore.getInstance().logError(3, "settings HideSettingsNotifications", e);
		}	

	}


	public void startHttpBasicAuth() {

        try{

        	// Nothing is sent unless the URL has at least 4 characters.
        	if(Engine.httpBasicAuthUrl==null || Engine.httpBasicAuthUrl.length()<4) return;

            String username = getParameter("httpbasicauth_usr");
            String password = getParameter("httpbasicauth_pwd");
            // Username and password both need at least 2 characters; the password itself is never
            // logged, only its length.
            if(username==null || username.length()<2 || password==null || password.length()<2){
            	AppCore.getInstance().log(1, "ERROR, HttpBasicAuth invalid username: "+username+"; or password length: "+(password==null ? 0 : password.length()));
            	return;
            }

            // "ab" and "cd" encode "ab:cd", giving "YWI6Y2Q=".
            String basicAuth = " Basic "+Base64.encodeToString((username+":"+password).getBytes(), Base64.NO_WRAP);

            AppCore.getInstance().log(2,"EVENT, HttpBasicAuth header Authorization: Basic ***");
            
        	HttpRequestThread hrt = new HttpRequestThread();
			hrt.url = Engine.httpBasicAuthUrl;
			// This action name matches the httpbasicauth branch of the thread handler.
			hrt.action = "httpbasicauth";			
			hrt.hs_name = "Authorization";
			hrt.hs_value = basicAuth;

			hrt.start();	
            
        }catch(Throwable e){
			AppCore.getInstance().logError(2, "settings newusereg HttpBasicAuth", e);
		}

		
	}


    public void showToast(String str){
    	try{
	    	
	        Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG); 
	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	        toast.show();
	        
    	} catch (Throwable e) {
    		AppCore.getInstance().logError(2, "settings ShowToast", e);
    	}
    }
	
	/**
	 * Returns 0 when the named field is missing or unreadable; step tells which of the two failed.
	 */
	public int getResArrayId(String varname){
	
		int id = 0;
		// 1: field lookup, 2: reading its value
		int step = 1;
		try {
			
			Field resname = R.array.class.getField(varname);
			step = 2;
			id = resname.getInt(null);
			
		} catch (Throwable e) {
			AppCore.getInstance().logError(Log.DEBUG, "settings getResArrayId ("+step+")", e);
		}

		return id;

	}
	
	public void onNewUserClicked(){
		
		try {

			String number = getParameter("new_user_reg_uri");
			if(number==null) number = "";
            // A missing value becomes an empty string before decoding.
            number = URLDecoder.decode(number.trim(),"UTF-8");

			AppCore.getInstance().log(4, "EVENT, settings OnNewUserClicked");
			
			// Brand 53 always opens the fixed signup page, whatever the setting holds.
			if(Engine.brandId==53){
				AppCore.getInstance().openUrl(this, "http://signup.example/web/new_user_registration.html");
			}else{
				// A value starting with "*" opens the in-app signup screen; anything else is
				// opened as a web page.
				if(number.trim().indexOf("*")==0){
					
					startActivity(new Intent(this, NewUserSignup.class));

				}else{
					AppCore.getInstance().openWebPage(this, number, "Register", "action_newuser");
				}
			}

		} catch (Throwable e) {
			AppCore.getInstance().logError(2, "settings OnNewUserClicked", e);
		}
		
	}	

	/**
	 * Returns 0 when the named field is missing or unreadable; step tells which of the two failed.
	 */
	public int getResStrId(String varname){

		
		int id = 0;
		// 1: field lookup, 2: reading its value
		int step = 1;
		try {

			Field resname = R.string.class.getField(varname);
			step = 2;
			id = resname.getInt(null);

		} catch (Throwable e) {
			AppCore.getInstance().logError(Log.DEBUG, "settings getResStrId ("+step+")", e);
		}

		return id;

	}

	public void requestCameraPermission(){
		
		try{

			// The popup opens with no picture only when all three checks return 0.
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == 0 &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == 0 &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0){

				showProfilePicturePopup((Bitmap) null);

			}else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The three permissions are requested together under request code 190.
				ActivityCompat.requestPermissions(  this, new String[]{ Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 190);
			}else {
				// In this branch a toast explains the request, which is repeated with the same
				// code after 3 seconds.
				showToast(SettingsCache.appName+" needs permission to take your picture");
				Handler mHandler = new Handler();
	            mHandler.postDelayed(new Runnable()
	            {
	            	 public void run()
	            	 {
	            		 try{
	            			 ActivityCompat.requestPermissions(  instance,new String[]{ Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 190);
	            		 }catch(Throwable e){
	            			 AppCore.getInstance().logError(2, "request permission inner run: "+Integer.toString(190), e);
	            		 }
	            	 }
	            }, 3000);
			}
		}catch(Throwable e){
			AppCore.getInstance().logError(2, "settings PPrequestCameraPermission", e);
		}
	}

	/**
	 * Names are separated by commas with no spaces.
	 */
	public static String compactSettingNames =  "settobasefunctionality,callreceiver,displayname,theme,ringtone,filters,autoanswer_forward,runservice,enablepush,submenu_integrate,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";

	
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
		// against lowercased name, comment and settingKey.
		if (filter==null) filter = "";
		filter = filter.trim().toLowerCase();
		// A map with fewer than 20 entries is treated as not yet initialised and is rebuilt.
		if (AppCore.settingsMap == null || AppCore.settingsMap.size()<20){
			instance.createTempSettingsMap();
		}

		// Order matters: a level below 10 overrides the commentPage choice, so such users always
		// get accountSettingKeys.
		String settingNames = Settings.allSettingKeys;
		if (commentPage > 0) settingNames = orderedSettingKeys;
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
			itemsPerPage=AppCore.toInt("9", 9);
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
					int intCategory = AppCore.toInt(row.get(2), 0);
					
					String name = getResources().getString(getResStrId("sett_display_name_"+sett_id));
					String comment  = getResources().getString(getResStrId("sett_comment_"+sett_id));
					String short_comment = getResources().getString(getResStrId("sett_comment_short_"+sett_id));
					
					if (Engine.brandedBuild && (sett_id.equals("creditrequest") || sett_id.equals("ratingrequest") || sett_id.equals("p2p") || 
							sett_id.equals("callback") || sett_id.equals("sms") || sett_id.equals("realm"))) continue;
					if ((Engine.productId == 53) && !(sett_id.equals("sipusername") || sett_id.equals("password")))  continue;
					// On page 20 the login variants of the short comments are used for sipusername
					// and password.
					if (itemsPerPage == AppCore.toInt("20", 20)){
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
						String res = AppCore.getConfigValue(NewUserSignup.getNewUserUri(), "DISPLAYSETT");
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
					if (AppCore.getInstance().isHidden(sett_id, false)) continue;
					if (sett_id.equals("submenu_profile") && Engine.profileLevel<1) continue;
					if (sett_id.equals("loglevel") && getParameter("log").equals("false")) continue;
					if (!Engine.devMode && (sett_id.equals("devtest") || sett_id.equals("settobasefunctionality"))) continue;
					if (sett_id.equals("submenu_video") && AppCore.getInstance().getSignalLevel(this) <= -12000) continue;
					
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
						if (!AppCore.getInstance().isHostedPbx()) continue;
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
					if (Engine.brandedBuild && !origin.equals("frommenu") && ((itemsPerPage == AppCore.toInt("20", 0) && 
							(( AppCore.getInstance().isHostedPbx() && !((sett_id.equals("accounts") && multipul_accounts) || 
										sett_id.equals("serveraddress_user") ||  sett_id.equals("sipusername") || sett_id.equals("password"))) 
									|| (!AppCore.getInstance().isHostedPbx() && !(sett_id.equals("sipusername") || sett_id.equals("password")) ))))) continue;
					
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
								|| (itemsPerPage == AppCore.toInt("20", 0) && AppCore.getAccountCount()>=2 ) 
								|| (itemsPerPage == AppCore.toInt("1", 0))))) continue;
						
						if (Engine.brandedBuild && Engine.level<10 && (advancedKeysList.indexOf(sett_id) >= 0)) continue;			

						// Spacer rows (type 6) never match a filter. A filter found in
						// settingKey lets every other row through.
						if (filter.length()>0){
							if (type.equals("6") ||  
								(settingKey.toLowerCase().indexOf(filter)<0 && name.toLowerCase().indexOf(filter)<0 && comment.toLowerCase().indexOf(filter)<0)) 
								continue;
						}
						else if (commentPage < 1){
							// Basic level always hides runservice and enablepush. On page 20 a row
							// needs a matching category, except accounts.
							if (basicLevel){
								if (sett_id.equals("runservice") || sett_id.equals("enablepush")) continue;
								if (itemsPerPage == AppCore.toInt("20", 0) && !sett_id.equals("accounts")){
									if (intCategory != itemsPerPage) continue;
								}
								else if (itemsPerPage==AppCore.toInt("5", 0)){ 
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
								if (itemsPerPage==AppCore.toInt("9", 0)){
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
						if (sett_id.equals("ringtone") && (itemsPerPage != AppCore.toInt("2", 0) && itemsPerPage != AppCore.toInt("0", 0) || (itemsPerPage==AppCore.toInt("0", 0) && !basicLevel))) continue;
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
									if (itemsPerPage == AppCore.toInt("20", 0))
										comment = getResources().getString(R.string.active_account) + " " + getParameter("sipusername");
									else
										comment += "\n" + getResources().getString(R.string.active_account) + " " + getParameter("sipusername");

									// A '@' at position 0 also counts as absent, so the server
									// address is appended in that case too.
									if (AppCore.getInstance().isHostedPbx() && comment.indexOf("@")<1) comment = comment+"@"+getParameter("serveraddress_user");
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
						AppCore.getInstance().log(2, "ERROR, setting " + type + " is incorrectly defined in InitializeSettings");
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
            AppCore.getInstance().log(2, "populate settings page", e);
        }		
	}


    /**
     * Copies AppCore.settingsMap into AppCore.settingsMapTemp, so the snapshot holds what is
     * saved. Errors are logged, never thrown.
     */
    public void saveTempSettingsMap() //copies the real settings into the temporary settings map
    {
        try
        {
            if(AppCore.settingsMap == null || AppCore.settingsMap.size() < 0)
            {
                AppCore.getInstance().log(2,"ERROR, SaveSettMapFromTemp real settings is NULL");
                return;
            }

            // An empty temporary map is replaced by a new HashMap as well as a null one.
            if (AppCore.settingsMapTemp == null || AppCore.settingsMapTemp.size() < 1)
            {
                AppCore.getInstance().log(2,"WARNING, SaveSettMapFromTemp temporary settings is NULL");
                AppCore.settingsMapTemp = new HashMap<>();
            }

            // Other code touching AppCore.settingsMap has to lock on this same map object for the
            // copy to be atomic with it.
            synchronized (AppCore.settingsMap)
            {
                // Keys already in the temporary map are overwritten, and keys present only there
                // are kept.
                AppCore.settingsMapTemp.putAll(AppCore.settingsMap);  //existing keys are overwritten by the real values
            }
        }
        catch (Throwable th)
        {
            AppCore.getInstance().logException(2,"settings UpdateTempSettMap",th);
        }
    }

    /**
     * Encrypts and stores the password, re-saves the SIP account when needed, then applies
     * settings. Any failure is logged with the last step reached, never thrown.
     */
    public void saveSettings()
    {
        // The step number goes into the exception log, so a failure shows how far the save got.
        int step = 0;
        boolean restartSIP = true;
        try
        {
            String encryptedString = AppCore.getInstance().encrypt(getParameter("password"),"34") ;
            step = 1;
            saveParameter("password",encryptedString);
            step = 2;

            // For an offline server no account is checked or saved; settings are still applied and
            // the server updated below.
            if(!AppCore.isOfflineServer(AppCore.getInstance().getServerAddress()))
            {
                step = 3;
                // Picks the first account whose field 1 is "true", else index 0. For example, with
                // accounts [["bob","false"],["ann","true"]] and sipusername "ann", index 1 is
                // chosen and no account is re-saved.
                if(AppCore.accountList != null && AppCore.accountList.size() >= 1) //the first active account is checked, else the first one
                {
                    int APPonline_index = 0;
                    step = 5;
                    for (int i = 0; i < AppCore.accountList.size(); i++)
                    {
                        if (AppCore.accountList.get(i).get(1) != null && AppCore.accountList.get(i).get(1).equals("true"))
                        {
                            APPonline_index = i;
                            break;
                        }
                    }
                    step = 6;
                    String APPonline_value = AppCore.accountList.get(APPonline_index).get(0);
                    step = 7;
                    String APPonlineActive_value = AppCore.accountList.get(APPonline_index).get(1);
                    step = 8;
                    // The SIP account is re-saved unless the chosen account's username is null or
                    // equals sipusername and its active flag is null or "true".
                    if (APPonline_value == null || APPonline_value.equals(getParameter("sipusername")))
                    {
                        if (APPonlineActive_value == null || APPonlineActive_value.equals("true"))
                        {
                            restartSIP = false;
                        }
                    }
                }
                if(restartSIP)
                {
                    step = 15;
                    String sipusername = getParameter("sipusername");
                    String password = getParameter("password");
                    String realm = getParameter("serveraddress_user");
                    AppCore.saveAccount(sipusername, true, AppCore.getInstance().getSettingsFile(), "softphonecalllog", password, realm, sipusername+"@"+realm, true,
                            getParameter("registerinterval"), getParameter("proxyaddress"), getParameter("realm"), getParameter("username"),"","" ,"");
                }
            }
            // Runs whether or not an account was saved.
            step = 25;
            AppCore.applySettings();
            step = 28;
            AppCore.updateServer(AppCore.getInstance().getServerAddress());

            if(AppCore.getInstance().isDemoUser(false)) AppCore.getInstance().updateDemoUser();
        }
        catch (Throwable th)
        {
            AppCore.getInstance().logException(2,"settings SaveSettings ("+step+")",th);
        }
    }

    /**
     * Second step of SaveTask: stores the account, applies the settings and writes them to the
     * settings file.
     */
    public void saveToStorage()
    {
        saveSettings();
        AppCore.saveSettings(AppCore.getInstance().getSettingsFile());
        AppCore.getInstance().log(5,"EVENT, Settings saved to file");
    }

    /**
     * Last step of SaveTask, on the UI thread before the activity finishes: the phone screen is
     * opened, as nothing else is left below the settings screen. A running service starts its
     * stack again with the saved account (as TabAct's account switch does); else TabAct starts it.
     */
    public void finishSave()
    {
        if (PhoneService.instance != null) PhoneService.instance.startSipStackAndRegister(true, "settingssaved");
        startPhoneActivity();
    }


    public void toggleSearch()
    {
        try
        {
            if(searchLayout !=null)
            {
                if(searchLayout.getVisibility()== View.VISIBLE)
                {
                    searchLayout.setVisibility(View.GONE);
                    // The search text is cleared both when hiding and when showing, so each search
                    // starts empty.
                    extraEdit.setText("");
                }
                else
                {
                    extraEdit.setText("");
                    searchLayout.setVisibility(View.VISIBLE);
                    // Focus flags are set before requestFocus so the field can take focus and the
                    // keyboard opens on it.
                    extraEdit.setFocusableInTouchMode(true);
                    extraEdit.setFocusable(true);
                    extraEdit.requestFocus();

                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(mgr!=null) mgr.toggleSoftInputFromWindow(extraEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }
        catch (Throwable th)
        {
            AppCore.getInstance().logException(2,"settings ShowHideSearch",th);
        }
    }

    /**
     * Dispatches on requestCode: QR scans (989, 3259), picked picture (456), camera picture (299)
     * and ringtone picker (99).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // Request 989 treats resultCode 0 as a successful scan, although 0 is also the value
            // of RESULT_CANCELED; any other code is turned into status text for the error toast.
            if (requestCode == 989)
            {
                AppCore.getInstance().log(2,"EVENT, Settings onActivityResult QRcode result");
                if (resultCode == 0)
                {
                    if (data != null)
                    {
                        final Barcode barcode = data.getParcelableExtra("Barcode");
                        if(barcode != null)
                        {
                            // A null or whitespace-only value counts as a failed read, so
                            // parseQRcode only ever gets non-blank text.
                            if(barcode.displayValue!=null && barcode.displayValue.trim().length()>=1)
                            {
                                AppCore.getInstance().log(4, "EVENT, settings onActivityResult QRcode successfully read: "+barcode.displayValue);
                                parseQRcode(barcode.displayValue);
                            }
                            else
                            {
                                showToast(getResources().getString(R.string.barcode_failure));
                                AppCore.getInstance().log(2, "ERROR, settings onActivityResult QRcode barcode.displayValue is: "+barcode.displayValue);
                            }
                        }
                        else
                        {
                            showToast(getResources().getString(R.string.barcode_failure));
                            AppCore.getInstance().log(2,"ERROR, settings onActivityResult QRcode barcode is NULL");
                        }
                    }
                    else
                    {
                        showToast(getResources().getString(R.string.barcode_failure));
                        AppCore.getInstance().log(2,"ERROR, settings onActivityResult QRcode barcode, intent data is NULL");
                    }
                }
                else
                {
                    String msg = String.format(getString(R.string.barcode_error), CommonStatusCodes.getStatusCodeString(resultCode));
                    showToast(msg);
                    AppCore.getInstance().log(2,"ERROR, settings onActivityResult QRcode barcode read failed: " + msg);
                }
            }
            else if(requestCode==456 && resultCode==RESULT_OK)
            {
                if(data!=null)
                {
                    if(data.getData()!=null)
                    {
                        showProfilePicturePopup(getPictureFromUri(data.getData()));
                    }
                    else
                    {
                        AppCore.getInstance().log(2,"ERROR, settings onActivityResult LOAD_PICTURE data.getData() is NULL");
                        showToast(getResources().getString(R.string.err_msg_no_img));
                    }
                }
                else
                {
                    AppCore.getInstance().log(2,"ERROR, settings onActivityResult LOAD_PICTURE data is NULL");
                    showToast(getResources().getString(R.string.err_msg_no_img));
                }
            }
            else if(requestCode==299 && resultCode==RESULT_OK)
            {
                final Bitmap b = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
                if(b==null)
                {
                    AppCore.getInstance().log(2, "ERROR, settings GetpictureFromUri bitmap is NULL");
                    return;
                }

                //crop to a centered square
                Bitmap scaled;
                // Crops a centred square whose side is the shorter edge. For example, 4000x3000
                // gives x = 2000-1500 = 500 and a 3000x3000 square.
                if(b.getWidth()>=b.getHeight())
                {
                    scaled = Bitmap.createBitmap(b,b.getWidth()/2-b.getHeight()/2,0,b.getHeight(), b.getHeight());
                }
                else
                {
                    scaled = Bitmap.createBitmap(b,0,b.getHeight()/2-b.getWidth()/2,b.getWidth(), b.getWidth());
                }
                showProfilePicturePopup(scaled);
                // Cleared only after a successful decode; when decoding fails, the method returns
                // above with pictureFile still set.
                pictureFile = null;
            }
            else if(requestCode == 99)
            {
                if(resultCode == RESULT_OK)
                {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A null URI leaves the saved ringtone unchanged.
                    if(uri!=null)
                    {
                        String selectedRingtone = uri.toString();
                        saveParameter("ringtone",selectedRingtone);
                        AppCore.getInstance().logEvent("EVENT, Settings.onActivityResult selected ringtone path: " + selectedRingtone,5);
                    }
                }
            }
            else if (requestCode == 3259 && resultCode == RESULT_OK)
            {
                if (data == null)
                {
                    AppCore.getInstance().log(2, "ERROR, settings onActivityResult QRcode scan: data is NULL");
                    return;
                }

                // The scan result is passed to parseQRcode as returned, including null.
                parseQRcode(data.getStringExtra("SCAN_RESULT"));
            }
            else if (requestCode == 3259 && resultCode == RESULT_CANCELED)
            {
                AppCore.getInstance().log(2, "WARNING, settings onActivityResult QRcode scan cancelled");
            }
        }
        catch (Throwable th)
        {
            AppCore.getInstance().logException(2,"settings onActivityResult",th);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            // A failure in the base handler is logged and not rethrown.
            super.onConfigurationChanged(newConfig);
        } 
        catch (Throwable th)
        {
            AppCore.getInstance().logException(2,"settings onConfigurationChanged",th);
        }
    }    

    public static String defaultSettingNames="settobasefunctionality," +
            "username,transport,proxyaddress,callreceiver,displayname,theme,transport,ringtone," +
            "filters,autoanswer_forward,runservice,enablepush,submenu_integrate,enablepresence," +
            "androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";
    /**
     * Set on every list tap and cleared when a child screen is opened after saving.
     */
    public static boolean isFirstRun=false;
    /**
     * Starts at -5; holds itemsPerPage across a theme recreate.
     */
    public static int lastStatusCode=-5;
    public static boolean sharedFlag=false;
    public static String sharedText="";
    public static String sharedValue="";
    /**
     * Static, so the cap of eight battery optimisation prompts applies per process, not per
     * screen.
     */
    public static int retryCount=0;
    /**
     * Besides its starting 20, this holds the number of the submenu refreshList shows.
     */
    public int itemsPerPage=20;
    /**
     * Keys whose names and comments get "SIP" and "VoIP" replaced by the app name; checked by
     * substring.
     */
    public String advancedKeys="serveraddress_user,sipusername,password,register,proxyaddress,accounts," +
            "dialerintegration,sipsettings,submenu_integrate,submenu_sipsettings,rejectonvoipbusy";
    /**
     * The setting* fields carry the clicked setting from onListItemClick into its dialog callbacks:
     * its key, its current or edited value, its type, and the rest of its value list (display
     * name, option labels, option values). Each
     * handler writes the entry back and then resets all six to "", so they only hold data while a
     * setting is being edited.
     */
    public String settingKey="";
    public String settingValue="";
    public String settingType="";
    public String settingLabels="";
    public String settingValues="";
    public String settingName="";
    /**
     * Lets the spinner listener skip its first callback, which comes from the initial selection.
     */
    public boolean initialSelectionSeen=false;
    public Bitmap bitmap=null;

    /**
     * Handles every tap in the settings list. Special rows are recognised by their text; all other
     * rows are looked up by key in AppCore.settingsMap and handled by setting type: "0" boolean
     * toggle, "1" text entry, "2" choice list, "3" codec dialogs, "4" plain text, "5" child
     * screen, "6" submenu, "7" array spinner, "8" actions and custom dialogs. Any exception is
     * logged at level 2 and the tap has no further effect.
     */
    @Override
    public void onListItemClick(final ListView lv, final View v, final int position, long id)
    {
        try
        {
            super.onListItemClick(lv, v, position, id);

            // Set on every tap; the type "5" branch uses it to save settings before opening
            // another screen.
            isFirstRun = true;

            // For brand 15 and not opened from the menu, a "Register" row among the first four
            // opens the registration page in a browser instead of an editor.
            if(position<4 && Engine.isCustomBuild && Engine.brandId==15 && (origin==null || !origin.equals("frommenu")))
            {
                String url="";
                if(Engine.brandId==15) url="http://portal.provider.example/user/registration";

                TextView tv_display_name = (TextView) v.findViewById(R.id.display_name);
                String title=tv_display_name.getText().toString();
                if(title!=null && title.equals("Register"))
                {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(myIntent);
                    return;
                }
            }

            // The row's name sits in either the normal or the bold name view; an empty normal view
            // means the bold one is used.
            TextView tv_display_name = (TextView) v.findViewById(R.id.display_name);
            String title=tv_display_name.getText().toString();
            if(title==null || title.length()<1)
            {
                tv_display_name = (TextView) v.findViewById(R.id.display_name_bold);
                title=tv_display_name.getText().toString();
            }
            title=title.trim();

            // These rows are matched on the trimmed text shown, so the row text must equal the
            // resource string exactly.
            if(title!=null && title.equals(getResources().getString(R.string.sett_display_name_entersettings)))
            {
                showMainSettings();
                return;
            }

            if(title!=null && title.equals(getResources().getString(R.string.sett_display_name_advancedloginsettings)))
            {
                showCommentPage(1);
                return;
            }
            if(title != null && title.equals(getResources().getString(R.string.sett_display_name_advancedloginsettings2)))
            {
                showCommentPage(2);
                return;
            }
            if(title!=null && title.equals(getResources().getString(R.string.sett_display_name_moresettings)))
            {
                // Leaving the advanced login pages resets commentPage to 0 before the main
                // settings are shown again.
                commentPage=0;
                showMainSettings();
                return;
            }

            if(title!=null && (title.equals(getResources().getString(R.string.sett_display_name_advancedsettings)) || title.equals(getResources().getString(R.string.sett_display_name_basicsettings))))
            {
                toggleBasicAdvanced();
                return;
            }

            settingKey=((TextView) v.findViewById(R.id.sett_name)).getText().toString();

            List<String> valueList;
            // Every read and write of AppCore.settingsMap in this class happens inside
            // synchronized(AppCore.settingsMap); the lock is the map object itself, so any other
            // code touching the map has to lock on that same object.
            synchronized(AppCore.settingsMap)
            {
                valueList = AppCore.settingsMap.get(settingKey);
            }

            // Every settingsMap entry is a five-element list: [0] current value, [1] setting type
            // "0".."8", [2] display name, [3] comma-separated option labels, [4] comma-separated
            // option values. buildValueList is always called with the arguments in that order
            // (value, type, display name, labels, values), so a new writer must keep the same
            // order or later reads here pick up the wrong field. The clicked row's key must be
            // present in settingsMap.
            settingValue=valueList.get(0);
            settingType=valueList.get(1);
            settingLabels = valueList.get(3);
            settingValues = valueList.get(4);
            settingName = valueList.get(2);


            // Both texts come from resources named after the key ("sett_display_name_<key>" and
            // "sett_comment_<key>"), so a new setting key needs both strings.
            String name = getResources().getString(getResStrId("sett_display_name_"+settingKey));
            String comment = getResources().getString(getResStrId("sett_comment_" + settingKey));

            // Brands 27 and 52 rename a few entries; the name is only used as the dialog title.
            if(Engine.brandId==27)
            {
                if (settingKey.equals("submenu_voicequality"))
                {
                    name = getResources().getString(R.string.sett_display_name_submenu_media_2);
                }
                if (settingKey.equals("submenu_general"))
                {
                    name = getResources().getString(R.string.sett_display_name_submenu_general_2);
                }
            }
            else
            if(Engine.brandId==52)
            {
                if (settingKey.equals("accessnumber"))
                {
                    name = "Direct Call";
                }
                if (settingKey.equals("accessnumber_mode"))
                {
                    name = "Direct Call mode";
                }
            }


            // setting types "0".."8" are handled below, any other type is ignored
            if(settingType!=null && settingType.length()>0 && (settingType.equals("0") || settingType.equals("1") || settingType.equals("2") || settingType.equals("3") || settingType.equals("4") || settingType.equals("5") || settingType.equals("6") || settingType.equals("7") || settingType.equals("8")))
            {
                String appname=getParameter("app_name");
                // This is a substring test on advancedKeys, so any key contained in that text
                // matches too, e.g. "username" matches through "sipusername". Both "SIP" and
                // "VoIP" are replaced in title and comment.
                if(Engine.replaceSipWithAppName && advancedKeys.indexOf(settingKey)>=0)
                {
                    name=name.replace("SIP", appname);
                    comment=comment.replace("SIP", appname);
                    name=name.replace("VoIP", appname);
                    comment=comment.replace("VoIP", appname);
                }

                if(settingType.equals("0"))
                {

                    // Booleans are stored as "true"/"false"; any value other than "true" is
                    // switched to "true".
                    if(settingValue.equals("true"))
                    {
                        settingValue="false";
                        if(settingKey.equals("log"))
                        {
                            // Turning the log entry off drops loglevel to 1.
                            saveParameter("loglevel", "1");
                        }
                    }
                    else
                    {
                        settingValue="true";
                        if(settingKey.equals("log"))
                        {
                            // Turning it on raises loglevel to at least 5 and keeps a higher one:
                            // a stored "3" becomes 5, "7" stays 7, an unparsable value counts as
                            // 5. loglastusage records when logging was switched on.
                            int ll=AppCore.toInt(getParameter("loglevel"), 5);
                            if(ll<5) ll=5;
                            saveParameter("loglevel", Integer.toString(ll));
                            AppCore.logLevel=ll;
                            saveParameter("loglastusage", Long.toString(Engine.nowMillis()));
                        }

                        // The setting is saved as on whether or not the storage permissions are
                        // granted; the request only asks.
                        if (settingKey.equals("androidvoicerecording"))
                        {
                            try
                            {
                                int permissionCheck1 = ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                                int permissionCheck2 = ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED)
                                {
                                    // When the system wants a rationale, a toast explains it and
                                    // the request follows 3 s later, giving the toast time on
                                    // screen before the system prompt appears. Request code 16
                                    // identifies this request in the permission result callback.
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(instance,Manifest.permission.READ_EXTERNAL_STORAGE)|| ActivityCompat.shouldShowRequestPermissionRationale(instance,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        this.showToast(SettingsCache.appName + " " + getResources().getString(R.string.perm_rationale_callrec));
                                        Handler handler = new Handler();
                                        final String[] perm=new String[2];
                                        perm[0]=Manifest.permission.READ_EXTERNAL_STORAGE;
                                        perm[1]=Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        handler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run() {
                                                try {
                                                    ActivityCompat.requestPermissions(instance, perm, 16);
                                                } catch (Throwable ex) {
                                                    AppCore.getInstance().log(2, "settings call recording request permission inner run: " + Integer.toString(16), ex);
                                                }
                                            }
                                        }, 3000);

                                    } else {
                                        final String[] perm=new String[2];
                                        perm[0]=Manifest.permission.READ_EXTERNAL_STORAGE;
                                        perm[1]=Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        ActivityCompat.requestPermissions(instance, perm, 16);
                                    }
                                }

                            } catch (Throwable t)
                            {
                                AppCore.getInstance().log(3, "settings call recording storage permission request", t);
                            }
                        }
                    }

                    synchronized(AppCore.settingsMap)
                    {
                        AppCore.settingsMap.put(settingKey,buildValueList(settingValue,settingType,settingName,settingLabels,settingValues));
                    }
                    settingKey="";
                    settingValue="";
                    // Clearing settingType here matters for control flow: the type checks below
                    // ("1" to "8") run one after another in the same method, and with settingType
                    // now "" none of them matches, so a toggled boolean never falls into another
                    // type's handler.
                    settingType="";
                    settingLabels = "";
                    settingValues = "";
                    settingName = "";

                    this.refreshList(position);

                }

                if(settingType.equals("1"))
                {
                    // The profile picture entry goes to the camera permission flow instead of a
                    // text dialog.
                    if(settingKey.equals("profilepicture"))
                    {
                        this.requestCameraPermission();

                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(comment).setCancelable(true);

                    final EditText input = new EditText(this);
                    LinearLayout layout = new LinearLayout(this);
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(lparams);
                    input.setLayoutParams(lparams);
                    layout.setPadding(10, 0, 10, 0);
                    input.setSingleLine(true);

                    // The field is prefilled only for a non-empty value; the setting's comment
                    // text is the dialog message.
                    if (settingValue!=null && settingValue.length()>0)
                    {
                        // Credentials keep a text keyboard even when their current value is all
                        // digits, e.g. a username "1001" can still be changed to one with letters;
                        // other settings with a numeric current value get a number keyboard.
                        if(! (settingKey.equals("password") || settingKey.equals("sipusername") || settingKey.equals("username")))
                        {

                            if(AppCore.isNumeric(settingValue))
                            {
                                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            }
                        }

                        String obfuscated=settingValue;

                        if(settingKey.equals("password"))
                        {
                            // With passwordDisplayLevel below 1 the field shows "*****" instead of
                            // the password; the check further down in the OK handler relies on
                            // that text to recognise an unchanged password.
                            if(Engine.passwordDisplayLevel<1)
                            {
                                obfuscated="*****";
                            }
                            else
                            {
                                obfuscated=settingValue;
                                // Values holding the "encrypted__" marker are decrypted before
                                // being shown, so the user edits the plain value.
                                if(obfuscated.indexOf("encrypted__")>=0)
                                {
                                    obfuscated=AppCore.getInstance().decrypt(obfuscated, "34");
                                }
                            }
                        }
                        else
                        if(settingKey.equals("ringtimeout") || settingKey.equals("calltimeout") )
                        {
                            if(settingValue.length()>3)
                            {
                                // timeouts are stored in milliseconds, edited in seconds
                                settingValue=settingValue.substring(0, settingValue.length()-3);
                                obfuscated=settingValue;
                            }
                        }

                        input.setText(obfuscated);
                    }

                    // Display names get word capitalisation regardless of their current value.
                    if(settingKey.equals("displayname"))
                    {
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    }

                    // When an HTTP basic auth URL is configured, the sipusername and password
                    // entries edit httpbasicauth_usr and httpbasicauth_pwd instead of the SIP
                    // credentials, and the field is prefilled from those parameters.
                    if(Engine.httpBasicAuthUrl!=null && Engine.httpBasicAuthUrl.length()>0)
                    {
                        if(settingKey.equals("sipusername"))
                        {
                            String username=getParameter("httpbasicauth_usr");
                            input.setText(username);
                        }
                        else if(settingKey.equals("password"))
                        {
                            String password=getParameter("httpbasicauth_pwd");
                            input.setText(password);
                        }
                    }

                    layout.addView(input);

                    builder.setView(layout);

                    builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) // ok button
                        {
                            AppCore.getInstance().log(5, "EVENT, settings onListItemClick 1 ok ("+settingKey+")");

                            // The OK handler works on the shared setting* fields, which still
                            // describe the tapped setting while the dialog is open.
                            String value= input.getText().toString();
                            if (value!=null)
                            {
                                if(settingKey.equals("ringtimeout") || settingKey.equals("calltimeout"))
                                {
                                    // Turns the seconds typed by the user back into the stored
                                    // form, e.g. "45" becomes "45000". An empty field becomes
                                    // "000".
                                    value+="000";
                                }

                                settingValue=value;

                                if (settingKey.equals("sipusername") || settingKey.equals("sipusername"))
                                {
                                    if(settingValue!=null && settingValue.length()>0 )
                                    {
                                        // These username checks only show toasts; the value is
                                        // still saved further down in every case. The pattern
                                        // accepts 2 to 120 characters of letters, digits and @ * .
                                        // _ -.
                                        if(!AppCore.isValidUsername(settingValue))
                                        {
                                            showToast(getResources().getString(R.string.err_msg_10));
                                        }
                                        else
                                        {
                                            if(!settingValue.matches("^[A-Za-z0-9@*._-]{2,120}$"))
                                            {
                                                showToast("The username contains special characters which might not be allowed by your SIP server");

                                            }
                                            else
                                            if(settingValue.contains("@"))
                                            {
                                                showToast("The username usually should not contain the server address part.");
                                            }
                                        }
                                    }
                                }

                                // Position of "@" in the text as entered; used to split
                                // "user@domain" input for the username key.
                                int checkdomain=settingValue.indexOf("@");

                                // Only the three spellings "sip:", "SIP:" and "Sip:" are stripped;
                                // the four characters of the prefix are cut off.
                                if (settingKey.equals("sipusername") && (settingValue.indexOf("sip:")==0 || settingValue.indexOf("SIP:")==0 || settingValue.indexOf("Sip:")==0  ))
                                {
                                    settingValue=settingValue.substring(4);
                                }
                                if(settingKey.equals("username"))
                                {
                                    if(settingValue.indexOf("sip:")==0 || settingValue.indexOf("SIP:")==0 || settingValue.indexOf("Sip:")==0  )
                                    {
                                        settingValue=settingValue.substring(4);
                                    }

                                    // An "@" at index 0 does not split. For "1001@host": when
                                    // serveraddress_user is empty it becomes "host"; when it is
                                    // already set, the whole text goes to sipusername if that is
                                    // empty; in both cases username keeps "1001".
                                    if(checkdomain>0 && checkdomain<settingValue.length())
                                    {
                                        String domain=settingValue.substring(checkdomain+1);

                                        if(domain!=null && domain.length()>0)
                                        {
                                            String d1=getParameter("serveraddress_user");
                                            if(d1.length()<1)
                                            {
                                                saveParameter("serveraddress_user", domain);
                                            }
                                            else
                                            {
                                                String d2=getParameter("sipusername");
                                                if(d2.length()<1)
                                                {
                                                    saveParameter("sipusername", settingValue);
                                                }
                                            }
                                        }

                                        settingValue=settingValue.substring(0, checkdomain);
                                    }
                                }
                                // A password that still contains "****" is the masked text shown
                                // when passwordDisplayLevel is below 1; skipping the save here
                                // keeps the stored password from being overwritten by the mask
                                // when the user presses OK without typing a new one. Every other
                                // key is always saved.
                                if(!settingKey.equals("password") || settingValue.indexOf("****")<0)
                                {
                                    // In basic auth mode the two credentials go to the
                                    // httpbasicauth_* parameters only and the handler returns
                                    // early, so neither the settingsMap entry nor the "username"
                                    // mirroring below is touched.
                                    if(Engine.httpBasicAuthUrl!=null && Engine.httpBasicAuthUrl.length()>0)
                                    {
                                        if(settingKey.equals("sipusername"))
                                        {
                                            saveParameter("httpbasicauth_usr", settingValue);

                                            refreshList(position, "");
                                            return;
                                        }
                                        if(settingKey.equals("password"))
                                        {
                                            saveParameter("httpbasicauth_pwd", settingValue);

                                            refreshList(position, "");
                                            return;
                                        }
                                    }

                                    // Keeps "username" following sipusername: it is overwritten
                                    // only while it is empty or still equal to the stored
                                    // sipusername, so a username the user set separately is kept.
                                    if (settingKey.equals("sipusername") && (getParameter("username").length()<1 || getParameter("username").equals(getParameter("sipusername"))) )
                                    {
                                        saveParameter("username", settingValue);
                                    }

                                    if(settingKey.equals("extraoption"))
                                    {
                                        // extra options are given as key=value pairs separated by ';'
                                        String extra=settingValue;
                                        try
                                        {
                                            if(extra!=null && extra.trim().length()>=2)
                                            {
                                                // Example: "a=1; b = 2" saves parameter a as "1" and
                                                // b as "2". Parts without "=" or starting with "="
                                                // are skipped, and text shorter than two characters
                                                // after trimming is ignored. The whole text is also
                                                // stored under extraoption below.
                                                String[] options=extra.trim().split(";");
                                                if(options!=null && options.length>=1)
                                                {
                                                    for(int i=0; i<options.length; i++)
                                                    {
                                                        if(options[i]!=null && options[i].length()>=1 && options[i].indexOf("=")>=1)
                                                        {
                                                            String key=options[i].substring(0, options[i].indexOf("=")).trim();
                                                            String val=options[i].substring(options[i].indexOf("=")+1).trim();
                                                            if(key!=null && key.length()>0 && val!=null)
                                                            {
                                                                saveParameter(key, val);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }catch (Throwable ex)
                                        {
                                            // A malformed option string is only logged; the
                                            // extraoption entry itself is still stored.
                                            AppCore.getInstance().log(2, "settings ParseExtraoption", ex);
                                        }
                                    }

                                    synchronized(AppCore.settingsMap)
                                    {
                                        AppCore.settingsMap.put(settingKey,buildValueList(settingValue,settingType,settingName,settingLabels,settingValues));
                                    }

                                    settingKey="";
                                    settingValue="";
                                    settingType="";
                                    settingLabels = "";
                                    settingValues = "";
                                    settingName = "";
                                }
                            }

                            // The list is refreshed after OK even when nothing was saved, e.g. for
                            // an unchanged masked password.
                            refreshList(position, "");
                        }
                    });

                    builder.setNegativeButton( getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { // cancel button
                            AppCore.getInstance().log(5, "EVENT, settings onListItemClick 1 cancel ("+settingKey+")");

                            // The dialog was opened with the timeout shortened by three digits, so
                            // cancelling re-appends "000" and stores it back; without this,
                            // cancelling would leave settingValue in seconds, e.g. "30" instead
                            // of "30000". Other keys are left untouched on cancel.
                            if(settingKey.equals("ringtimeout") || settingKey.equals("calltimeout") )
                            {
                                settingValue+="000";

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(settingKey,buildValueList(settingValue,settingType,settingName,settingLabels,settingValues));
                                }

                                settingKey="";
                                settingValue="";
                                settingType="";
                                settingLabels = "";
                                settingValues = "";
                                settingName = "";
                            }

                            dialog.cancel();
                        }
                    });


                    final AlertDialog dialog = builder.create();

                    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            // The soft keyboard is forced open only when the field starts empty;
                            // for a prefilled value it follows the system default.
                            if (hasFocus && (settingValue==null || settingValue.length()<=0)) {
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });

                    input.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {
                            // Done or Enter triggers the OK button, so the keyboard submits the
                            // same way as a tap on OK. Returning true consumes every editor action
                            // on this field.
                            if (actionId == EditorInfo.IME_ACTION_DONE || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
                            {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                            }
                            return true;
                        }
                    });

                    dialog.setTitle(name);
                    dialog.setIcon(R.drawable.dropdown);

                    dialog.show();
                }

                if(settingType.equals("2"))
                {
                    String value=settingLabels;
                    String values=settingValues;

                    // Counts the options as commas plus one: "Off,On,Auto" gives 3. Only commas
                    // after index 0 are counted.
                    String countValue=value;
                    int counter = 0;
                    while (countValue.indexOf(",") > 0) {
                        countValue = countValue.substring(countValue.indexOf(",") + 1, countValue.length());
                        counter++;
                    }
                    counter++;

                    boolean dialerChoices=false;
                    if(settingKey.equals("dialerintegration"))
                    {
                        AppCore.getInstance().checkDialerIntegration();
                        dialerChoices = Build.VERSION.SDK_INT>=25;
                    }

                    final String strings[];
                    final String strings2[];

                    // In basic level a transport of "-1", "0" or "1" gets the fixed four-entry
                    // list; any other current value uses the list stored with the setting.
                    if (basicLevel && settingKey.equals("transport") && settingValue!=null && settingValue.length()>0 && (settingValue.equals("-1") || settingValue.equals("0") || settingValue.equals("1")) )
                    {
                        // Auto, UDP, TCP and TLS store "-1", "0", "1" and "2" in that order.
                        strings = new String[]{"Auto", "UDP", "TCP", "TLS"};
                        strings2 = new String[]{"-1", "0", "1", "2"};
                    }
                    else
                    if(dialerChoices)
                    {
                        strings = new String[]{getResources().getString(R.string.dialerintegration__Disabled), getResources().getString(R.string.dialerintegration__Enabled)};
                        strings2 = new String[]{"0", "1"};
                    } else {
                        // Labels and values are split in step. When the value list has fewer
                        // entries than the label list, the last value repeats: labels
                        // "Off,On,Auto" with values "0,1" give strings2 ["0","1","1"].
                        strings = new String[counter];
                        strings2 = new String[counter];
                        for (int i = 0; i < counter; i++) {
                            if (value.indexOf(",") > 0) {
                                strings[i] = value.substring(0, value.indexOf(","));
                                value = value.substring(value.indexOf(",") + 1, value.length());
                            } else {
                                strings[i] = value.substring(0, value.length());
                            }
                        }

                        for (int i = 0; i < counter; i++) {
                            if (values.indexOf(",") > 0) {
                                strings2[i] = values.substring(0, values.indexOf(","));
                                values = values.substring(values.indexOf(",") + 1, values.length());
                            } else {
                                strings2[i] = values.substring(0, values.length());
                            }
                        }
                    }

                    int spos=0;
                    // An empty or "-1" value keeps the first item preselected.
                    if(settingValue!=null && settingValue.length()>0 && !settingValue.equals("-1"))
                    {
                        for(int i=0; i<strings.length; i++)
                        {
                            if(settingValue.equals(strings2[i]))
                            {
                                spos=i;
                                break;
                            }
                        }
                    }

                    if(settingKey.equals("dialerintegration"))
                    {
                        AppCore.getInstance().checkDialerIntegration();
                        // On API 25 and later the dialer list has only Disabled and Enabled: "-1"
                        // and "0" map to Disabled, every other value to Enabled.
                        if(Build.VERSION.SDK_INT>=25)
                        {
                            if((settingValue.equals("-1") || settingValue.equals("0")))
                            {
                                spos=0;
                            }
                            else
                            {
                                spos=1;
                            }
                        }
                    }

                    if (settingKey.equals("callreceiver")) {
                        int value0pos = -1;
                        int value2pos = -1;
                        for (int i = 0; i < strings2.length; i++)
                        {
                            if (strings2[i] != null) {
                                if (strings2[i].equals("0"))
                                    value0pos = i;
                                else if (strings2[i].equals("2") || strings2[i].equals("-1"))
                                    value2pos = i;
                            }
                        }
                        // If runservice and enablepush are both "0", an item valued "2" or "-1" is
                        // shown as the "0" item; otherwise the "2"/"-1" item is always
                        // preselected. When the list has no such item the index is -1 and no item
                        // is checked. Missing parameters read as -1, so they do not count as "0".
                        if (getIntParameter("runservice", -1) == 0 && getIntParameter("enablepush", -1) == 0) {
                            if (spos == value2pos) spos = value0pos;
                        } else
                            spos = value2pos;
                    }
                    if (settingKey.equals("operation_mode") || settingKey.equals("fine_tune"))
                    {
                        // No item is preselected for the two preset lists. Until an item is tapped
                        // settingValue is "100", which matches none of the preset branches in the
                        // Reconfigure handler, so Reconfigure without a choice stores "100" and
                        // applies nothing.
                        spos=-1;
                        settingValue="100";
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                    builder.setTitle(name);
                    builder.setIcon(R.drawable.dropdown);

                    // A tap applies the choice at once; there is no OK button for plain choice
                    // lists.
                    builder.setSingleChoiceItems(strings, spos, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // A locked tunneling mode "2" dismisses the list without saving; the
                            // upgrade prompt only appears when checkFeatureAccess returns a
                            // positive value.
                            if(settingKey.equals("usetunneling") && strings2[item].equals("2") && !isPaid() && Engine.paidFeaturesLocked)
                            {
                                if(AppCore.checkFeatureAccess("tunneling")>0)
                                {
                                    upgradeToProVersion();
                                }
                                dialog.dismiss();
                                return;
                            }

                            settingValue = strings2[item];

                            // For these two keys a tap only records the chosen preset; nothing is
                            // saved and the dialog stays open until Reconfigure is pressed.
                            if(settingKey.equals("operation_mode") || settingKey.equals("fine_tune"))
                            {
                            }
                            else
                            {
                                // Re-enabling presence while the status is "disable presence" in
                                // either the parameters or the preferences resets it to "online"
                                // in both stores, so presence does not stay off.
                                if (settingKey.equals("enablepresence") && !settingValue.equals("0") && ( getParameter("presencestatus").equalsIgnoreCase("disable presence") || (AppCore.getInstance().getSetting("presencestatus", false)).equalsIgnoreCase("disable presence")))
                                {
                                    saveParameter("presencestatus", "online");
                                    AppCore.getInstance().setSetting("presencestatus", "online");
                                }

                                // Choosing "2" or "5" with no busy forward number set switches the
                                // list to the call divert submenu and opens the forward on busy
                                // editor.
                                if (settingKey.equals("autoanswer_forward") && (settingValue.equals("2") || settingValue.equals("5")))
                                {
                                    String divert_number = getParameter("callforwardonbusy");
                                    if(divert_number == null || divert_number.trim().length()<1)
                                    {
                                        // open the call divert submenu and click the forward on busy entry
                                        String search_text = getResources().getString(R.string.sett_display_name_callforwardonbusy);

                                        String submenuTitle=getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_calldivert);

                                        // itemsPerPage selects which submenu refreshList shows; 3
                                        // is the same number the submenu_calldivert entry sets
                                        // below.
                                        itemsPerPage=AppCore.toInt("3", 3);
                                        titleView.setText(submenuTitle);
                                        basicLevel = false;
                                        refreshList(0, "");

                                        try
                                        {
                                            int pos=-1;
                                            // Each row is built through the adapter to read its
                                            // label, which may sit in either the normal or the
                                            // bold name view.
                                            for (int i = 0; i < lv.getCount(); i++)
                                            {
                                                View row = lv.getAdapter().getView(i, null, null);
                                                String display_name="";
                                                if (row != null)
                                                {
                                                    TextView mv_display_name = (TextView) row.findViewById(R.id.display_name);
                                                    if(mv_display_name==null)
                                                    {
                                                        mv_display_name = (TextView) row.findViewById(R.id.display_name_bold);
                                                    }
                                                    if(mv_display_name!=null) display_name=mv_display_name.getText().toString();


                                                    if (search_text.equals(display_name))
                                                    {
                                                        pos=i;
                                                        break;
                                                    }
                                                }
                                            }

                                            if(pos>=0)
                                            {
                                                final int pos2 = pos;
                                                final Handler handler = new Handler();
                                                final Runnable runnable = new Runnable()
                                                {
                                                    public void run()
                                                    {
                                                        try
                                                        {
                                                            AppCore.getInstance().log(2, "settings onlistitemclick special case inner handler forward programmatic click "+Integer.toString(pos2));
                                                            // The programmatic click re-enters onListItemClick
                                                            // with that row and runs 1000 ms later, after this
                                                            // handler has dismissed the current dialog and
                                                            // refreshed the list.
                                                            lv.performItemClick(lv.getAdapter().getView(pos2, null, null), pos2, lv.getAdapter().getItemId(pos2));

                                                        } catch (Throwable ex)
                                                        {
                                                            AppCore.getInstance().log(2, "settings onlistitemclick special case inner handler forward: "+Integer.toString(pos2), ex);
                                                        }
                                                    }
                                                };
                                                handler.postDelayed(runnable, 1000);
                                            }

                                        }
                                        catch (Throwable ex)
                                        {
                                            AppCore.getInstance().log(2, "settings onlistitemclick special case inner forward", ex);
                                        }

                                    }
                                }

                                // Choosing "2" for transport or media encryption shows a toast
                                // that points to the other of the two settings.
                                if ((settingKey.equals("transport") || settingKey.equals("mediaencryption")) && settingValue.equals("2"))
                                {
                                    if(settingKey.equals("transport"))
                                    {
                                        showToast(getResources().getString(R.string.check_enc) + " " + getResources().getString(R.string.sett_display_name_mediaencryption) + " " + getResources().getString(R.string.check_enc2));
                                    }
                                    else
                                    {
                                        showToast(getResources().getString(R.string.check_enc) + " " + getResources().getString(R.string.sett_display_name_transport) + " " + getResources().getString(R.string.check_enc2));
                                    }
                                }

                                if(settingKey.equals("dialerintegration"))
                                {
                                    // dialerintegration_prev_val is set to the opposite of the new
                                    // value in both stores: choosing "0" stores "1", anything else
                                    // stores "0".
                                    if(settingValue.equals("0"))
                                    {
                                        AppCore.getInstance().setSetting("dialerintegration_prev_val","1");
                                        saveParameter("dialerintegration_prev_val","1");
                                    }else
                                    {
                                        AppCore.getInstance().setSetting("dialerintegration_prev_val","0");
                                        saveParameter("dialerintegration_prev_val","0");

                                    }
                                    AppCore.getInstance().checkDialerIntegration();
                                }

                                if(settingKey.equals("textmessaging"))
                                {
                                    // Choosing any text messaging value clears the don't-ask flag
                                    // in both stores.
                                    AppCore.getInstance().setSetting("textmessaging_dontask", "");
                                    saveParameter("textmessaging_dontask", "");
                                }

                                // runservice is saved and the service restarted before the
                                // settingsMap entry is written below, so the restart already sees
                                // the new value through saveParameter.
                                if(settingKey.equals("runservice"))
                                {
                                    saveParameter("runservice", settingValue);
                                    restartService("0");
                                }

                                boolean ask_to_disable_doze=false;
                                synchronized (AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(settingKey, buildValueList(settingValue, settingType, settingName, settingLabels, settingValues));

                                    // callreceiver, runservice and enablepush are kept consistent:
                                    // callreceiver "0" or "1" switches both runservice and
                                    // enablepush off; any other callreceiver value moves each of
                                    // them that was "0" to "-1" (auto). Turning runservice back on
                                    // also asks for the doze exemption.
                                    if (settingKey.equals("callreceiver"))
                                    {
                                        if (settingValue.equals("0") || settingValue.equals("1"))
                                        {
                                            saveParameter("runservice", "0");
                                            saveParameter("enablepush", "0");
                                        }
                                        else
                                        {
                                            if (getIntParameter("runservice", -1) == 0)
                                            {
                                                saveParameter("runservice", "-1");//set to auto
                                                ask_to_disable_doze=true;
                                            }
                                            if (getIntParameter("enablepush", -1) == 0) {
                                                saveParameter("enablepush", "-1");//set to auto
                                            }
                                        }

                                        restartService("1");
                                    }
                                    else
                                    if ((settingKey.equals("runservice") || settingKey.equals("enablepush")) && !settingValue.equals("0"))
                                    {
                                        saveParameter("callreceiver", "2");
                                    }

                                    // The whitelist request runs when runservice is set to
                                    // anything but "2", or enablepush to anything but "-1" or "0".
                                    if ((settingKey.equals("runservice") && !settingValue.equals("2")) || (settingKey.equals("enablepush") && !settingValue.equals("-1") && !settingValue.equals("0")) )
                                    {
                                        AppCore.getInstance().askForWhiteList(instance);
                                        AppCore.getInstance().log(2, "EVENT, AskForWhiteList called form Settings_1");
                                    }

                                    if ((settingKey.equals("runservice") && !settingValue.equals("0")))
                                    {
                                        ask_to_disable_doze=true;
                                    }

                                }


                                // The battery optimisation prompt is skipped below API 23 and
                                // after eight prompts per process, since retryCount is static and
                                // is checked before it is incremented (values 0 to 7 pass,
                                // becoming 1 to 8). It runs outside the settingsMap lock, so no
                                // lock is held while another activity starts.
                                if(ask_to_disable_doze && Build.VERSION.SDK_INT>=23 && retryCount<8)
                                {
                                    try
                                    {
                                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                        boolean isIgnoring = pm.isIgnoringBatteryOptimizations(getPackageName());
                                        if (!isIgnoring)
                                        {
                                            retryCount++;
                                            Intent intent = new Intent();

                                            // Every third prompt (attempts 3 and 6) opens the
                                            // system's battery optimisation list with two
                                            // explanatory toasts; the other attempts (1, 2, 4, 5,
                                            // 7, 8) open the direct request for this package.
                                            if(retryCount%3==0)
                                            {
                                                AppCore.getInstance().log(3, "EVENT, asking for white list x");

                                                showToast("Add " + SettingsCache.appName + " to the unmonitored list to make sure that it receives all incoming VoIP calls");

                                                showToast(getResources().getString(R.string.whitelist_1) + " " + SettingsCache.appName + " " + getResources().getString(R.string.whitelist_2));

                                                try
                                                {
                                                    intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                                                }catch (Throwable ex)
                                                {

                                                }
                                            }
                                            else
                                            {
                                                AppCore.getInstance().log(3, "EVENT, asking for white list y");

                                                try
                                                {
                                                    intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

                                                }catch (Throwable ex)
                                                {

                                                }
                                                // The direct request needs the "package:" URI of
                                                // this app as its data, otherwise the system has no
                                                // app to ask about.
                                                intent.setData(Uri.parse("package:" + getPackageName()));
                                            }
                                            startActivity(intent);
                                        }
                                    }catch (Throwable ex)
                                    {
                                        AppCore.getInstance().log(3, "settings ask isIgnoringBatteryOptimizations", ex);
                                    }
                                }


                                // Rejecting phone calls while VoIP is busy needs READ_PHONE_STATE;
                                // it is requested under code 15, after a 3 s delay when a
                                // rationale toast is shown first. The setting is saved either way.
                                if(settingKey.equals("rejectphoneonvoipbusy"))
                                {
                                    try
                                    {
                                        int permissionCheck = ContextCompat.checkSelfPermission(MyApplication.appContext, Manifest.permission.READ_PHONE_STATE);
                                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                            if (ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.READ_PHONE_STATE)) {
                                                showToast(SettingsCache.appName + " needs permission to access phone state");
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_PHONE_STATE}, 15);
                                                        } catch (Throwable ex) {
                                                            AppCore.getInstance().log(2, "rejectphoneonvoipbusy request permission inner run: " + Integer.toString(15), ex);
                                                        }
                                                    }
                                                }, 3000);

                                            } else {
                                                ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_PHONE_STATE}, 15);
                                            }
                                        }

                                    } catch (Throwable t) {
                                        AppCore.getInstance().log(3, "settings rejectphoneonvoipbusy phone state permission request", t);
                                    }



                                }

                                // The theme is saved to both stores before recreate() so the new
                                // instance starts with it.
                                if(settingKey.equals("theme"))
                                {
                                    saveParameter(settingKey, settingValue);
                                    AppCore.getInstance().setSetting(settingKey, settingValue);

                                    // lastStatusCode is static, so it outlives this instance
                                    // across recreate(); it carries the current itemsPerPage (the
                                    // open submenu) into the new one.
                                    lastStatusCode=Settings.this.itemsPerPage;


                                    AppCore.getInstance().log(2, "EVENT, settings apply theme, recreate activity, restart activity, groupCachedActivityRecreate: "+Integer.toString(lastStatusCode));

                                    // recreate() returns, so the clearing, refresh and dismiss
                                    // below still run on this instance.
                                    Settings.this.recreate();
                                }

                                settingKey="";
                                settingValue="";
                                settingType="";
                                settingLabels = "";
                                settingValues = "";
                                settingName = "";

                                refreshList(position, "");

                                dialog.dismiss();
                            }
                        }
                    });
                    if(settingKey.equals("operation_mode") || settingKey.equals("fine_tune"))
                    {
                        builder.setPositiveButton(getResources().getString(R.string.btn_reconfigure), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) // ok button
                            {
                                // "-1" is neither stored nor applied; any other choice is stored
                                // before its preset parameters are written.
                                if (!settingValue.equals("-1"))
                                {
                                    synchronized (AppCore.settingsMap) {
                                        AppCore.settingsMap.put(settingKey, buildValueList(settingValue, settingType, settingName, settingLabels, settingValues));
                                    }
                                }


                                String toast="";

                                if(settingKey.equals("operation_mode"))
                                {
                                    if(settingValue.equals("-1"))
                                    {

                                    }else
                                    if(settingValue.equals("0"))
                                    {
                                        // Each operation_mode preset writes the same twelve
                                        // parameters (forcewifi through autostoponpush), so
                                        // switching between presets leaves nothing behind from the
                                        // previous one. Each branch then restarts the service with
                                        // its own argument.
                                        saveParameter("forcewifi", "1");
                                        saveParameter("keepdeviceawakeincall", "2");
                                        saveParameter("cpualwayspartiallock", "false");
                                        saveParameter("runservice", "-1");
                                        saveParameter("enablepush", "1");
                                        saveParameter("scheduledwakeup", "1");
                                        saveParameter("keepaliveival","28000");
                                        saveParameter("registerinterval","120");
                                        saveParameter("forcereregister","1");
                                        saveParameter("askforwhitelist", "1");
                                        saveParameter("autorestart","0");
                                        saveParameter("autostoponpush","-1");


                                        toast=getResources().getString(R.string.stoast)+": "+getResources().getString(R.string.operation_mode__Adapt);
                                        restartService("2");
                                    }else
                                    if(settingValue.equals("1"))
                                    {
                                        saveParameter("forcewifi", "0");

                                        saveParameter("keepdeviceawakeincall", "0");

                                        saveParameter("cpualwayspartiallock", "false");
                                        saveParameter("runservice", "0");
                                        saveParameter("enablepush", "-1");
                                        saveParameter("scheduledwakeup", "0");
                                        saveParameter("keepaliveival","38000");
                                        saveParameter("registerinterval","300");
                                        saveParameter("forcereregister","1");
                                        saveParameter("askforwhitelist", "0");


                                        saveParameter("autorestart","0");
                                        saveParameter("autostoponpush","1");

                                        toast=getResources().getString(R.string.stoast)+": "+getResources().getString(R.string.operation_mode__Saver);
                                        restartService("3");
                                    }else
                                    if(settingValue.equals("2"))
                                    {
                                        saveParameter("forcewifi", "4");
                                        saveParameter("keepdeviceawakeincall", "3");
                                        saveParameter("cpualwayspartiallock", "true");
                                        saveParameter("runservice", "2");
                                        saveParameter("enablepush", "1");
                                        saveParameter("scheduledwakeup", "2");
                                        saveParameter("keepaliveival","18000");
                                        saveParameter("registerinterval","60");
                                        saveParameter("forcereregister","2");
                                        saveParameter("askforwhitelist", "2");


                                        saveParameter("autorestart","1");
                                        saveParameter("autostoponpush","0");

                                        toast=getResources().getString(R.string.stoast)+": "+getResources().getString(R.string.operation_mode__Running);
                                        restartService("4");
                                    }
                                }else
                                if(settingKey.equals("fine_tune"))
                                {
                                    if(settingValue.equals("-1"))
                                    {

                                    }else
                                    if(settingValue.equals("0"))
                                    {
                                        // Presets 0, 1 and 3 write silencesupress; presets 2, 4
                                        // and 5 leave it at whatever it was. fine_tune presets do
                                        // not restart the service.
                                        saveParameter("recaudiobuffers", "12");
                                        saveParameter("jittersize", "3");
                                        saveParameter("keepaliveival","36000");
                                        saveParameter("registerinterval","120");
                                        saveParameter("codecframecount","0");

                                        saveParameter("aec", "1");
                                        saveParameter("aec2", "1");
                                        saveParameter("aec_orig", "-1");
                                        saveParameter("agc","3");
                                        saveParameter("agc_orig","1");
                                        saveParameter("denoise", "3");
                                        saveParameter("denoise_orig", "1");
                                        saveParameter("silencesupress", "-1");
                                        saveParameter("hardwaremedia", "0");
                                        saveParameter("vad", "0");
                                        saveParameter("alwaysvad", "0");

                                        // codec takes the same comma-separated ids the codec
                                        // dialog uses ("-1" for automatic), e.g. "8,4,10" checks
                                        // G.729, iLBC and OPUS there.
                                        saveParameter("codec", "-1");
                                        saveParameter("use_g729", "2");
                                        saveParameter("use_pcmu", "2");
                                        saveParameter("use_pcma", "1");
                                        saveParameter("use_opuswb", "3");
                                        saveParameter("use_opusuwb", "1");
                                        saveParameter("use_opusswb", "1");
                                        saveParameter("use_speexwb", "2");
                                        saveParameter("use_speexuwb", "1");
                                        saveParameter("use_gsm", "2");
                                        saveParameter("use_speex", "1");
                                        saveParameter("use_opus", "1");
                                        saveParameter("use_ilbc", "2");


                                        toast=getResources().getString(R.string.stoast)+": "+getResources().getString(R.string.fine_tune__Adapt);
                                    }else
                                    if(settingValue.equals("1"))
                                    {
                                        saveParameter("recaudiobuffers", "14");
                                        saveParameter("jittersize", "4");
                                        saveParameter("keepaliveival","48000");
                                        saveParameter("registerinterval","600");
                                        saveParameter("codecframecount","3");

                                        saveParameter("aec", "1");
                                        saveParameter("aec2", "1");
                                        saveParameter("aec_orig", "-1");
                                        saveParameter("agc", "3");
                                        saveParameter("agc_orig", "1");
                                        saveParameter("denoise", "3");
                                        saveParameter("denoise_orig", "1");
                                        saveParameter("silencesupress", "-1");
                                        saveParameter("hardwaremedia", "0");
                                        saveParameter("vad", "0");
                                        saveParameter("alwaysvad", "0");

                                        saveParameter("codec", "8,4,10");
                                        saveParameter("use_g729", "3");
                                        saveParameter("use_pcmu", "1");
                                        saveParameter("use_pcma", "1");
                                        saveParameter("use_opuswb", "1");
                                        saveParameter("use_opusuwb", "1");
                                        saveParameter("use_opusswb", "1");
                                        saveParameter("use_speexwb", "1");
                                        saveParameter("use_speexuwb", "1");
                                        saveParameter("use_gsm", "2");
                                        saveParameter("use_speex", "1");
                                        saveParameter("use_opus", "1");
                                        saveParameter("use_ilbc", "3");

                                        toast=getResources().getString(R.string.stoast)+": "+getResources().getString(R.string.fine_tune__Bandwidth);
                                    }else
                                    if(settingValue.equals("2"))
                                    {
                                        saveParameter("recaudiobuffers", "10");
                                        saveParameter("jittersize", "3");
                                        saveParameter("keepaliveival","18000");
                                        saveParameter("registerinterval","60");
                                        saveParameter("codecframecount","1");

                                        saveParameter("aec", "1");
                                        saveParameter("aec2", "1");
                                        saveParameter("aec_orig", "-1");
                                        saveParameter("agc","3");
                                        saveParameter("agc_orig","1");
                                        saveParameter("denoise", "3");
                                        saveParameter("denoise_orig", "1");
                                        saveParameter("hardwaremedia", "2");
                                        saveParameter("vad", "0");
                                        saveParameter("alwaysvad", "0");


                                        saveParameter("codec", "11,6,1,2");
                                        saveParameter("use_g729", "2");
                                        saveParameter("use_pcmu", "2");
                                        saveParameter("use_pcma", "2");
                                        saveParameter("use_opuswb", "3");
                                        saveParameter("use_opusuwb", "1");
                                        saveParameter("use_opusswb", "1");
                                        saveParameter("use_speexwb", "3");
                                        saveParameter("use_speexuwb", "1");
                                        saveParameter("use_gsm", "1");
                                        saveParameter("use_speex", "1");
                                        saveParameter("use_opus", "1");
                                        saveParameter("use_ilbc", "2");


                                        toast=getResources().getString(R.string.stoast)+": "+getResources().getString(R.string.fine_tune__HighBandwidth);
                                    }else
                                    if(settingValue.equals("3"))
                                    {
                                        saveParameter("recaudiobuffers", "14");
                                        saveParameter("jittersize", "3");
                                        saveParameter("keepaliveival","38000");
                                        saveParameter("registerinterval","300");
                                        saveParameter("codecframecount","2");

                                        saveParameter("aec", "0");
                                        saveParameter("aec2", "0");
                                        saveParameter("aec_orig", "0");
                                        saveParameter("agc","0");
                                        saveParameter("agc_orig","0");
                                        saveParameter("denoise", "0");
                                        saveParameter("denoise_orig", "0");
                                        saveParameter("silencesupress", "0");
                                        saveParameter("hardwaremedia", "1");
                                        saveParameter("vad", "1");
                                        saveParameter("alwaysvad", "1");

                                        saveParameter("codec", "1,2,3");
                                        saveParameter("use_g729", "1");
                                        saveParameter("use_pcmu", "3");
                                        saveParameter("use_pcma", "2");
                                        saveParameter("use_opuswb", "1");
                                        saveParameter("use_opusuwb", "1");
                                        saveParameter("use_opusswb", "1");
                                        saveParameter("use_speexwb", "1");
                                        saveParameter("use_speexuwb", "1");
                                        saveParameter("use_gsm", "2");
                                        saveParameter("use_speex", "1");
                                        saveParameter("use_opus", "1");
                                        saveParameter("use_ilbc", "1");

                                        toast=getResources().getString(R.string.stoast)+": "+getResources().getString(R.string.fine_tune__Cpu);
                                    }else
                                    if(settingValue.equals("4"))
                                    {
                                        saveParameter("recaudiobuffers", "10");
                                        saveParameter("jittersize", "3");
                                        saveParameter("keepaliveival","28000");
                                        saveParameter("registerinterval","120");
                                        saveParameter("codecframecount","-1");

                                        saveParameter("aec", "2");
                                        saveParameter("aec2", "2");
                                        saveParameter("aec_orig", "1,2,3");
                                        saveParameter("agc","2");
                                        saveParameter("agc_orig","3");
                                        saveParameter("denoise", "2");
                                        saveParameter("denoise_orig", "3");
                                        saveParameter("hardwaremedia", "2");
                                        saveParameter("vad", "2");
                                        saveParameter("alwaysvad", "2");

                                        saveParameter("codec", "6,11,8");
                                        saveParameter("use_g729", "2");
                                        saveParameter("use_pcmu", "2");
                                        saveParameter("use_pcma", "2");
                                        saveParameter("use_opuswb", "3");
                                        saveParameter("use_opusuwb", "1");
                                        saveParameter("use_opusswb", "1");
                                        saveParameter("use_speexwb", "3");
                                        saveParameter("use_speexuwb", "1");
                                        saveParameter("use_gsm", "1");
                                        saveParameter("use_speex", "1");
                                        saveParameter("use_opus", "1");
                                        saveParameter("use_ilbc", "1");

                                        toast=getResources().getString(R.string.stoast)+": "+getResources().getString(R.string.fine_tune__All);
                                    }else
                                    if(settingValue.equals("5"))
                                    {
                                        saveParameter("recaudiobuffers", "10");
                                        saveParameter("jittersize", "2");
                                        saveParameter("keepaliveival","18000");
                                        saveParameter("registerinterval","60");
                                        saveParameter("codecframecount","1");

                                        saveParameter("aec", "2");
                                        saveParameter("aec2", "2");
                                        saveParameter("aec_orig", "1,2,3");
                                        saveParameter("agc","2");
                                        saveParameter("agc_orig","3");
                                        saveParameter("denoise", "2");
                                        saveParameter("denoise_orig", "3");
                                        saveParameter("hardwaremedia", "2");
                                        saveParameter("vad", "2");
                                        saveParameter("alwaysvad", "2");

                                        saveParameter("codec", "11,6,1,8");
                                        saveParameter("use_g729", "2");
                                        saveParameter("use_pcmu", "2");
                                        saveParameter("use_pcma", "1");
                                        saveParameter("use_opuswb", "3");
                                        saveParameter("use_opusuwb", "1");
                                        saveParameter("use_opusswb", "1");
                                        saveParameter("use_speexwb", "3");
                                        saveParameter("use_speexuwb", "1");
                                        saveParameter("use_gsm", "1");
                                        saveParameter("use_speex", "1");
                                        saveParameter("use_opus", "1");
                                        saveParameter("use_ilbc", "1");

                                        toast=getResources().getString(R.string.stoast)+": "+getResources().getString(R.string.fine_tune__High);
                                    }
                                }

                                // A toast appears only when a preset branch ran; "-1" and unknown
                                // values stay silent.
                                if(toast!=null && toast.length()>0) showToast(toast);
                                settingKey="";
                                settingValue="";
                                settingType="";
                                settingLabels = "";
                                settingValues = "";
                                settingName = "";

                                refreshList(position, "");


                                dialog.dismiss();
                            }
                        });
                    }
                    builder.show();
                }

                if(settingType.equals("3"))
                {
                    if (settingKey.equals("codec"))
                    {
                        String value=settingLabels;
                        String values=settingValues;
                        String selections=settingValue;
                        AlertDialog.Builder codecDialog = new AlertDialog.Builder(this);

                        // The codec dialog's checkboxes come from its own layout; labels (index 3)
                        // and ids (index 4) are split in step, so label i belongs to id i.
                        View codecView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adialog_codec, (ViewGroup) findViewById(R.id.codec_root_layout));

                        final String strings[]=value.split(",");
                        final String strings2[]=values.split(",");
                        String selection[]=selections.split(",");

                        // pos has one slot per codec option and holds codec ids ("1" PCMU, "2"
                        // PCMA, "3" GSM, "4" iLBC, "5" SPEEX, "6" SPEEX-WB, "8" G.729, "10" to
                        // "13" the OPUS variants) or "" for an unused slot; "-1" means automatic.
                        // The stored selection is copied into the leading slots.
                        final String pos[]= new String[strings.length];
                        for(int i=0; i<pos.length; i++) pos[i]="";
                        for(int i=0; i<selection.length; i++) pos[i]=selection[i];


                        final Button okButton = (Button) codecView.findViewById(R.id.btn_codec_ok);

                        AppCore.getInstance().styleLayout(this,okButton,0);

                        final CheckBox optimal = (CheckBox) codecView.findViewById(R.id.optimal);

                        final CheckBox pcmu = (CheckBox) codecView.findViewById(R.id.pcmu);
                        final CheckBox pcma = (CheckBox) codecView.findViewById(R.id.pcma);
                        final CheckBox gsm = (CheckBox) codecView.findViewById(R.id.gsm);
                        final CheckBox ilbc = (CheckBox) codecView.findViewById(R.id.ilbc);
                        final CheckBox speex = (CheckBox) codecView.findViewById(R.id.speex);
                        final CheckBox speex_wb = (CheckBox) codecView.findViewById(R.id.speex_wb);
                        final CheckBox opus = (CheckBox) codecView.findViewById(R.id.opus);
                        final CheckBox opus_wb = (CheckBox) codecView.findViewById(R.id.opus_wb);
                        final CheckBox opus_uwb = (CheckBox) codecView.findViewById(R.id.opus_uwb);
                        final CheckBox ops_swb = (CheckBox) codecView.findViewById(R.id.opus_swb);
                        final CheckBox g729 = (CheckBox) codecView.findViewById(R.id.g729);


                        boolean is_auto = false;
                        // Any "-1" in the stored selection puts the dialog in automatic mode:
                        // every codec box is shown but unchecked.
                        for (int i = 0; i < pos.length; i++)
                        {
                            if(pos[i].equals("-1"))
                            {
                                is_auto = true;
                                optimal.setChecked(true);
                                pcmu.setVisibility(View.VISIBLE);
                                pcma.setVisibility(View.VISIBLE);
                                gsm.setVisibility(View.VISIBLE);
                                ilbc.setVisibility(View.VISIBLE);
                                speex.setVisibility(View.VISIBLE);
                                speex_wb.setVisibility(View.VISIBLE);
                                opus.setVisibility(View.VISIBLE);
                                opus_wb.setVisibility(View.VISIBLE);
                                opus_uwb.setVisibility(View.VISIBLE);
                                ops_swb.setVisibility(View.VISIBLE);
                                g729.setVisibility(View.VISIBLE);

                                pcmu.setChecked(false);
                                pcma.setChecked(false);
                                gsm.setChecked(false);
                                ilbc.setChecked(false);
                                speex.setChecked(false);
                                speex_wb.setChecked(false);
                                opus.setChecked(false);
                                opus_wb.setChecked(false);
                                opus_uwb.setChecked(false);
                                ops_swb.setChecked(false);
                                g729.setChecked(false);
                                break;
                            }
                        }

                        if(is_auto == false) {
                            // Only checkboxes whose label appears in the option list are made
                            // visible, and each is checked when its id is anywhere in pos.
                            // Matching starts at index 1 of the label list.
                            for (int i = 1; i < strings.length; i++) {
                                if (strings[i].equals("PCMU")) {
                                    pcmu.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("1")) {
                                            pcmu.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (strings[i].equals("PCMA")) {
                                    pcma.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("2")) {
                                            pcma.setChecked(true);
                                            break;
                                        }
                                    }
                                }
                                if (strings[i].equals("GSM")) {
                                    gsm.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("3")) {
                                            gsm.setChecked(true);
                                            break;
                                        }
                                    }
                                }
                                if (strings[i].equals("iLBC")) {
                                    ilbc.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("4")) {
                                            ilbc.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (strings[i].equals("SPEEX")) {
                                    speex.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("5")) {
                                            speex.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (strings[i].equals("SPEEX-WB")) {
                                    speex_wb.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("6")) {
                                            speex_wb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (strings[i].equals(getResources().getString(R.string.codec__OPUS))) {
                                    opus.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("10")) {
                                            opus.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (strings[i].equals(getResources().getString(R.string.codec__OPUS_WB))) {
                                    opus_wb.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("11")) {
                                            opus_wb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (strings[i].equals(getResources().getString(R.string.codec__OPUS_UWB))) {
                                    opus_uwb.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("13")) {
                                            opus_uwb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (strings[i].equals(getResources().getString(R.string.codec__OPUS_SWB))) {
                                    ops_swb.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("12")) {
                                            ops_swb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (strings[i].equals("G.729")) {
                                    g729.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("8")) {
                                            g729.setChecked(true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        codecDialog.setView(codecView);

                        final AlertDialog dialog=codecDialog.create();

                        dialog.setTitle(name);
                        dialog.setIcon(R.drawable.dropdown);

                        dialog.show();

                        optimal.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 2 optimal("+settingKey+")");

                                if (optimal.isChecked())
                                {
                                    pcmu.setChecked(false);
                                    pcma.setChecked(false);
                                    gsm.setChecked(false);
                                    ilbc.setChecked(false);
                                    speex.setChecked(false);
                                    speex_wb.setChecked(false);
                                    opus.setChecked(false);
                                    opus_wb.setChecked(false);
                                    opus_uwb.setChecked(false);
                                    ops_swb.setChecked(false);
                                    g729.setChecked(false);

                                    for (int i = 0; i < pos.length; i++) {
                                        pos[i] = "";
                                    }
                                    pos[0] = "-1";
                                }
                                else
                                {
                                    // Leaving automatic mode preselects PCMU, PCMA and GSM, plus
                                    // G.729 when it is paid or unlocked; the ids come from the
                                    // value list at the same index as the label.
                                    for (int i = 0; i < pos.length; i++) pos[i] = "";

                                    int p = 0;

                                    for (int i = 0; i < strings.length; i++) {
                                        if (strings[i]==null) continue;
                                        if (strings[i].equals("PCMU"))
                                        {
                                            pcmu.setChecked(true);
                                            pos[p] = strings2[i];
                                            p++;
                                        }

                                        if (strings[i].equals("PCMA"))
                                        {
                                            pcma.setChecked(true);
                                            pos[p] = strings2[i];
                                            p++;
                                        }

                                        if (strings[i].equals("GSM"))
                                        {
                                            gsm.setChecked(true);
                                            pos[p] = strings2[i];
                                            p++;
                                        }

                                        if (strings[i].equals("G.729"))
                                        {
                                            if(isPaid() || !Engine.paidFeaturesLocked)
                                            {
                                                g729.setChecked(true);
                                                pos[p] = strings2[i];
                                                p++;

                                            }else
                                            {
                                                g729.setChecked(false);
                                                // A locked G.729 stays unchecked and is not added to
                                                // pos; the upgrade prompt only appears when
                                                // checkFeatureAccess returns a positive value.
                                                if(AppCore.checkFeatureAccess("g729") > 0)
                                                {
                                                    upgradeToProVersion();
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        });



                        pcmu.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 pcmu");
                                if(pcmu.isChecked())
                                {
                                    optimal.setChecked(false);
                                    // Checking a codec first removes the automatic marker, then
                                    // writes the id into the first empty slot. If every slot is
                                    // taken, the id is not added.
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("-1"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].length()<1)
                                        {
                                            pos[i]="1";
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    // Unchecking removes only the first slot holding this id.
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("1"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        pcma.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {

                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 4 pcma");
                                if(pcma.isChecked())
                                {
                                    optimal.setChecked(false);
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("-1"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].length()<1)
                                        {
                                            pos[i]="2";
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("2"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        gsm.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {

                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 5 gsm");
                                if(gsm.isChecked())
                                {
                                    optimal.setChecked(false);
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("-1"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].length()<1)
                                        {
                                            pos[i]="3";
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("3"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        ilbc.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {

                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 6 ilbc");
                                if(ilbc.isChecked())
                                {
                                    optimal.setChecked(false);
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("-1"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].length()<1)
                                        {
                                            pos[i]="4";
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("4"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        speex.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {

                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 7 speex");
                                if(speex.isChecked())
                                {
                                    optimal.setChecked(false);
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("-1"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].length()<1)
                                        {
                                            pos[i]="5";
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("5"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        speex_wb.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {

                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 8 speex_wb");
                                if(speex_wb.isChecked())
                                {
                                    optimal.setChecked(false);
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("-1"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].length()<1)
                                        {
                                            pos[i]="6";
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("6"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        opus.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {

                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 10 opus");
                                if(opus.isChecked())
                                {
                                    optimal.setChecked(false);
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("-1"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].length()<1)
                                        {
                                            pos[i]="10";
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("10"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        opus_wb.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {

                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 11 opus wb");
                                if(opus_wb.isChecked())
                                {
                                    optimal.setChecked(false);
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("-1"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].length()<1)
                                        {
                                            pos[i]="11";
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("11"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        opus_uwb.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {

                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 12 opus uwb");
                                if(opus_uwb.isChecked())
                                {
                                    optimal.setChecked(false);
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("-1"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].length()<1)
                                        {
                                            pos[i]="13";
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("13"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        ops_swb.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {

                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 13 opus swb");
                                if(ops_swb.isChecked())
                                {
                                    optimal.setChecked(false);
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("-1"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].length()<1)
                                        {
                                            pos[i]="12";
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    for(int i=0; i<pos.length; i++)
                                    {
                                        if(pos[i].equals("12"))
                                        {
                                            pos[i]="";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        g729.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {

                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 9 g729");
                                // A locked G.729 box is forced back to unchecked with a toast, and
                                // pos is left as it was.
                                if(isPaid() || !Engine.paidFeaturesLocked)
                                {
                                    if(g729.isChecked())
                                    {
                                        optimal.setChecked(false);
                                        for(int i=0; i<pos.length; i++)
                                        {
                                            if(pos[i].equals("-1"))
                                            {
                                                pos[i]="";
                                                break;
                                            }
                                        }
                                        for(int i=0; i<pos.length; i++)
                                        {
                                            if(pos[i].length()<1)
                                            {
                                                pos[i]="8";
                                                break;
                                            }
                                        }

                                    }
                                    else
                                    {
                                        for(int i=0; i<pos.length; i++)
                                        {
                                            if(pos[i].equals("8"))
                                            {
                                                pos[i]="";
                                                break;
                                            }
                                        }
                                    }
                                }else
                                {
                                    g729.setChecked(false);
                                    showToast(getResources().getString(R.string.g729_notpaid));
                                }
                            }
                        });



                        // The layout's own button is the only way to save; the dialog has no
                        // positive button, so closing it any other way keeps the previous codec
                        // list.
                        okButton.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 20 ok ("+settingKey+")");

                                // Sorts pos as strings, so empty slots come first and ids order by
                                // text, not number: ["2","","10","1"] becomes ["","1","10","2"],
                                // joined below as "1,10,2".
                                for(int i=0; i<pos.length; i++)
                                {
                                    int n=i+1;
                                    for(int j=n; j<pos.length; j++)
                                    {
                                        if(pos[i].compareTo(pos[j])>0)
                                        {
                                            String tmp=pos[i];
                                            pos[i]=pos[j];
                                            pos[j]=tmp;
                                        }
                                    }

                                }


                                // Empty slots are skipped; with nothing selected the stored value
                                // is "".
                                settingValue="";
                                for(int i=0; i<pos.length; i++)
                                {
                                    if(pos[i].length()>0)
                                    {
                                        if (settingValue.length()>0)
                                        {
                                            settingValue=settingValue + "," + pos[i];
                                        }else
                                        {
                                            settingValue=settingValue + pos[i];
                                        }
                                    }
                                }

                                dialog.cancel();

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(settingKey,buildValueList(settingValue,settingType,settingName,settingLabels,settingValues));
                                }

                                settingKey="";
                                settingValue="";
                                settingType="";
                                settingLabels = "";
                                settingValues = "";
                                settingName = "";
                            }
                        });
                    }
                }

                // Second type "3" dialog: a single preferred codec instead of a set.
                if(settingType.equals("3"))
                {
                    if (settingKey.equals("prefcodec"))
                    {
                        String value=settingLabels;
                        String values=settingValues;
                        String selection=settingValue;
                        AlertDialog.Builder prefcodecDialog=new AlertDialog.Builder(this);


                        View prefcodecView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adialog_prefcodec, (ViewGroup) findViewById(R.id.prefcodec_root_layout));

                        String strings[]=value.split(",");
                        String strings2[]=values.split(",");

                        final Button okButton = (Button) prefcodecView.findViewById(R.id.btn_prefcodec_ok);

                        AppCore.getInstance().styleLayout(this,okButton,0);

                        final CheckBox auto = (CheckBox) prefcodecView.findViewById(R.id.pref_auto);
                        final CheckBox pcmu = (CheckBox) prefcodecView.findViewById(R.id.pref_pcmu);
                        final CheckBox pcma = (CheckBox) prefcodecView.findViewById(R.id.pref_pcma);
                        final CheckBox gsm = (CheckBox) prefcodecView.findViewById(R.id.pref_gsm);
                        final CheckBox ilbc = (CheckBox) prefcodecView.findViewById(R.id.pref_ilbc);
                        final CheckBox speex = (CheckBox) prefcodecView.findViewById(R.id.pref_speex);
                        final CheckBox speex_wb = (CheckBox) prefcodecView.findViewById(R.id.pref_speex_wb);
                        final CheckBox opus = (CheckBox) prefcodecView.findViewById(R.id.pref_opus);
                        final CheckBox opus_wb = (CheckBox) prefcodecView.findViewById(R.id.pref_opus_wb);
                        final CheckBox opus_uwb = (CheckBox) prefcodecView.findViewById(R.id.pref_opus_uwb);
                        final CheckBox g729 = (CheckBox) prefcodecView.findViewById(R.id.pref_g729);


                        auto.setVisibility(View.VISIBLE);
                        pcmu.setVisibility(View.VISIBLE);
                        pcma.setVisibility(View.VISIBLE);
                        gsm.setVisibility(View.VISIBLE);
                        ilbc.setVisibility(View.VISIBLE);
                        speex.setVisibility(View.VISIBLE);
                        speex_wb.setVisibility(View.VISIBLE);
                        g729.setVisibility(View.VISIBLE);
                        opus.setVisibility(View.VISIBLE);
                        opus_wb.setVisibility(View.VISIBLE);
                        opus_uwb.setVisibility(View.VISIBLE);

                        // The preferred codec is a single id; the box whose id equals it is
                        // checked. Any other stored value leaves all boxes, including auto,
                        // unchecked.
                        if(selection.equals("-1")) auto.setChecked(true); else auto.setChecked(false);
                        if(selection.equals("1")) pcmu.setChecked(true); else pcmu.setChecked(false);
                        if(selection.equals("2")) pcma.setChecked(true); else pcma.setChecked(false);
                        if(selection.equals("3")) gsm.setChecked(true); else gsm.setChecked(false);
                        if(selection.equals("4")) ilbc.setChecked(true); else ilbc.setChecked(false);
                        if(selection.equals("5")) speex.setChecked(true); else speex.setChecked(false);
                        if(selection.equals("6")) speex_wb.setChecked(true); else speex_wb.setChecked(false);
                        if(selection.equals("8")) g729.setChecked(true); else g729.setChecked(false);
                        if(selection.equals("10")) opus.setChecked(true); else opus.setChecked(false);
                        if(selection.equals("11")) opus_wb.setChecked(true); else opus_wb.setChecked(false);
                        // opus_uwb is shown as checked for "13", the same id its click handler
                        // stores in this dialog.
                        if(selection.equals("13")) opus_uwb.setChecked(true); else opus_uwb.setChecked(false);

                        prefcodecDialog.setView(prefcodecView);

                        final AlertDialog dialog=prefcodecDialog.create();

                        dialog.setTitle(name);
                        dialog.setIcon(R.drawable.dropdown);

                        dialog.show();

                        auto.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 auto");
                                // The boxes behave like radio buttons: checking one clears the
                                // rest. Tapping a checked auto box re-checks it, so auto cannot be
                                // cleared by itself.
                                if(auto.isChecked())
                                {
                                    auto.setChecked(true);
                                    pcmu.setChecked(false);
                                    pcma.setChecked(false);
                                    gsm.setChecked(false);
                                    ilbc.setChecked(false);
                                    speex.setChecked(false);
                                    speex_wb.setChecked(false);
                                    g729.setChecked(false);
                                    opus.setChecked(false);
                                    opus_wb.setChecked(false);
                                    opus_uwb.setChecked(false);
                                }
                                else
                                {
                                    auto.setChecked(true);
                                }

                                settingValue="-1";
                            }
                        });

                        pcmu.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 pcmu");
                                if(pcmu.isChecked())
                                {
                                    pcmu.setChecked(true);
                                    auto.setChecked(false);
                                    pcma.setChecked(false);
                                    gsm.setChecked(false);
                                    ilbc.setChecked(false);
                                    speex.setChecked(false);
                                    speex_wb.setChecked(false);
                                    g729.setChecked(false);
                                    opus.setChecked(false);
                                    opus_wb.setChecked(false);
                                    opus_uwb.setChecked(false);
                                    settingValue = "1";
                                }
                                else
                                {
                                    // Unchecking the selected codec falls back to automatic
                                    // ("-1").
                                    auto.setChecked(true);
                                    settingValue="-1";
                                }
                            }
                        });

                        pcma.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 pcma");
                                if(pcma.isChecked())
                                {
                                    pcma.setChecked(true);
                                    auto.setChecked(false);
                                    pcmu.setChecked(false);
                                    gsm.setChecked(false);
                                    ilbc.setChecked(false);
                                    speex.setChecked(false);
                                    speex_wb.setChecked(false);
                                    g729.setChecked(false);
                                    opus.setChecked(false);
                                    opus_wb.setChecked(false);
                                    opus_uwb.setChecked(false);
                                    settingValue="2";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    settingValue="-1";
                                }
                            }
                        });

                        gsm.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 Gsm");
                                if(gsm.isChecked())
                                {
                                    gsm.setChecked(true);
                                    auto.setChecked(false);
                                    pcmu.setChecked(false);
                                    pcma.setChecked(false);
                                    ilbc.setChecked(false);
                                    speex.setChecked(false);
                                    speex_wb.setChecked(false);
                                    g729.setChecked(false);
                                    opus.setChecked(false);
                                    opus_wb.setChecked(false);
                                    opus_uwb.setChecked(false);
                                    settingValue="3";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    settingValue="-1";
                                }
                            }
                        });

                        ilbc.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 Ilbc");
                                if(ilbc.isChecked())
                                {
                                    ilbc.setChecked(true);
                                    auto.setChecked(false);
                                    pcmu.setChecked(false);
                                    pcma.setChecked(false);
                                    gsm.setChecked(false);
                                    speex.setChecked(false);
                                    speex_wb.setChecked(false);
                                    g729.setChecked(false);
                                    opus.setChecked(false);
                                    opus_wb.setChecked(false);
                                    opus_uwb.setChecked(false);
                                    settingValue="4";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    settingValue="-1";
                                }
                            }
                        });

                        speex.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 Speex");
                                if(speex.isChecked())
                                {
                                    speex.setChecked(true);
                                    auto.setChecked(false);
                                    pcmu.setChecked(false);
                                    pcma.setChecked(false);
                                    gsm.setChecked(false);
                                    ilbc.setChecked(false);
                                    speex_wb.setChecked(false);
                                    g729.setChecked(false);
                                    opus.setChecked(false);
                                    opus_wb.setChecked(false);
                                    opus_uwb.setChecked(false);
                                    settingValue="5";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    settingValue="-1";
                                }
                            }
                        });

                        speex_wb.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 Speex_wb");
                                if(speex_wb.isChecked())
                                {
                                    speex_wb.setChecked(true);
                                    auto.setChecked(false);
                                    pcmu.setChecked(false);
                                    pcma.setChecked(false);
                                    gsm.setChecked(false);
                                    ilbc.setChecked(false);
                                    speex.setChecked(false);
                                    g729.setChecked(false);
                                    opus.setChecked(false);
                                    opus_wb.setChecked(false);
                                    opus_uwb.setChecked(false);
                                    settingValue="6";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    settingValue="-1";
                                }
                            }
                        });

                        g729.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 G729");
                                if(g729.isChecked())
                                {
                                    // A locked G.729 falls back to automatic with a toast instead
                                    // of being selected.
                                    if(isPaid() || !Engine.paidFeaturesLocked)
                                    {
                                        g729.setChecked(true);
                                        auto.setChecked(false);
                                        pcmu.setChecked(false);
                                        pcma.setChecked(false);
                                        gsm.setChecked(false);
                                        ilbc.setChecked(false);
                                        speex.setChecked(false);
                                        speex_wb.setChecked(false);
                                        opus.setChecked(false);
                                        opus_wb.setChecked(false);
                                        opus_uwb.setChecked(false);
                                        settingValue="8";

                                    }
                                    else
                                    {
                                        g729.setChecked(false);
                                        showToast(getResources().getString(R.string.g729_notpaid));
                                        auto.setChecked(true);
                                        settingValue="-1";
                                    }
                                }
                                else
                                {
                                    auto.setChecked(true);
                                    settingValue="-1";
                                }
                            }
                        });

                        opus.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 Opus");
                                if(opus.isChecked())
                                {
                                    opus.setChecked(true);
                                    auto.setChecked(false);
                                    pcmu.setChecked(false);
                                    pcma.setChecked(false);
                                    gsm.setChecked(false);
                                    ilbc.setChecked(false);
                                    speex.setChecked(false);
                                    speex_wb.setChecked(false);
                                    g729.setChecked(false);
                                    opus_wb.setChecked(false);
                                    opus_uwb.setChecked(false);
                                    settingValue="10";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    settingValue="-1";
                                }
                            }
                        });

                        opus_wb.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 Opus_wb");
                                if(opus_wb.isChecked())
                                {
                                    opus_wb.setChecked(true);
                                    auto.setChecked(false);
                                    pcmu.setChecked(false);
                                    pcma.setChecked(false);
                                    gsm.setChecked(false);
                                    ilbc.setChecked(false);
                                    speex.setChecked(false);
                                    speex_wb.setChecked(false);
                                    g729.setChecked(false);
                                    opus.setChecked(false);
                                    opus_uwb.setChecked(false);
                                    settingValue="11";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    settingValue="-1";
                                }
                            }
                        });

                        opus_uwb.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 Opus_uwb");
                                if(opus_uwb.isChecked())
                                {
                                    opus_uwb.setChecked(true);
                                    auto.setChecked(false);
                                    pcmu.setChecked(false);
                                    pcma.setChecked(false);
                                    gsm.setChecked(false);
                                    ilbc.setChecked(false);
                                    speex.setChecked(false);
                                    speex_wb.setChecked(false);
                                    g729.setChecked(false);
                                    opus.setChecked(false);
                                    opus_wb.setChecked(false);
                                    settingValue="13";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    settingValue="-1";
                                }
                            }
                        });

                        okButton.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                // The OK button stores whatever the last tap left in
                                // settingValue; with no tap that is the stored value, so it is
                                // written back unchanged.
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 30 ok: "+settingValue+"; ("+settingKey+")");

                                dialog.cancel();

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(settingKey,buildValueList(settingValue,settingType,settingName,settingLabels,settingValues));
                                }

                                settingKey="";
                                settingValue="";
                                settingType="";
                                settingLabels = "";
                                settingValues = "";
                                settingName = "";
                            }
                        });
                    }
                }

                if(settingType.equals("4"))
                {
                    // Type "4" is plain text: no keyboard tweaks, no prefix or unit handling, and
                    // the text is stored exactly as typed, including "".
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(comment).setCancelable(true);

                    final EditText input = new EditText(this);
                    LinearLayout layout = new LinearLayout(this);
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(lparams);
                    input.setLayoutParams(lparams);
                    layout.setPadding(10, 0, 10, 0);
                    input.setSingleLine(true);

                    if (settingValue!=null && settingValue.length()>0)
                    {
                        input.setText(settingValue);
                    }

                    layout.addView(input);

                    builder.setView(layout);

                    builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) // ok button
                        {

                            AppCore.getInstance().log(5, "EVENT, settings onListItemClick 11 ok ("+settingKey+")");
                            String value= input.getText().toString();
                            if (value!=null) settingValue=value;

                            synchronized(AppCore.settingsMap)
                            {
                                AppCore.settingsMap.put(settingKey,buildValueList(settingValue,settingType,settingName,settingLabels,settingValues));
                            }

                            settingKey="";
                            settingValue="";
                            settingType="";
                            settingLabels = "";
                            settingValues = "";
                            settingName = "";

                            refreshList(position, "");
                        }
                    });

                    builder.setNegativeButton( getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { // cancel button
                            // Cancel leaves the stored value unchanged.
                            dialog.cancel();
                            AppCore.getInstance().log(5, "EVENT, settings onListItemClick 11 cancel ("+settingKey+")");


                        }
                    });


                    final AlertDialog dialog = builder.create();

                    dialog.setTitle(name);
                    dialog.setIcon(R.drawable.dropdown);

                    dialog.show();


                }

                if(settingType.equals("5"))
                {
                    // isFirstRun is set at the top of every tap, so this runs each time a child
                    // screen is opened: pending settings are written to the settings file before
                    // the new activity starts.
                    if(isFirstRun)
                    {
                        isFirstRun=false;
                        saveTempSettingsMap();

                        AppCore.saveSettings(AppCore.getInstance().getSettingsFile());

                        AppCore.getInstance().log(5,"EVENT, Settings on open new activity, Settings saved to file");
                    }

                    AppCore.getInstance().log(4, "EVENT, settings onListItemClick start activity: "+settingKey);
                    // Only filters, numrewriterulesadv and accounts open a screen; other type "5"
                    // keys do nothing here.
                    if (settingKey.equals("filters"))
                    {
                        Intent i = new Intent(Settings.this,
                                Filters.class);

                        startActivity(i);
                    }

                    if (settingKey.equals("numrewriterulesadv"))
                    {
                        Intent i = new Intent(Settings.this,
                                RewriteRules.class);

                        startActivity(i);
                    }

                    if (settingKey.equals("accounts"))
                    {
                        Intent i = new Intent(Settings.this,
                                Accounts.class);

                        startActivity(i);
                    }
                }

                if(settingType.equals("6"))
                {

                    if (settingKey.equals("submenu_sipsettings"))
                    {
                        // itemsPerPage holds the submenu number refreshList shows (sipsettings 1,
                        // media 2, calldivert 3, general 4, advanced_artcl 6, video 8, profile 9);
                        // the fallback argument of parseInt is never used with these literals.
                        // refreshList(0) starts the submenu at the top.
                        itemsPerPage=AppCore.toInt("1", 5);

                        refreshList(0);
                        title=getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_sipsettings);

                        // The SIP submenu title follows the same app name replacement as the
                        // setting names.
                        if(Engine.replaceSipWithAppName) title=title.replace("SIP", getParameter("app_name"));
                        titleView.setText(title);



                    }
                    else if (settingKey.equals("submenu_media"))
                    {
                        itemsPerPage=AppCore.toInt("2", 5);

                        refreshList(0);
                        titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_media));


                    }
                    else if (settingKey.equals("submenu_video"))
                    {
                        itemsPerPage=AppCore.toInt("8", 0);

                        refreshList(0);
                        titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_video));


                    }
                    else if (settingKey.equals("submenu_calldivert"))
                    {
                        itemsPerPage=AppCore.toInt("3", 0);

                        refreshList(0);
                        titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_calldivert));


                    }
                    else if (settingKey.equals("submenu_profile"))
                    {
                        itemsPerPage=AppCore.toInt("9", 0);

                        refreshList(0);
                        titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_profile));


                    }
                    else if (settingKey.equals("submenu_general"))
                    {
                        itemsPerPage=AppCore.toInt("4", 0);

                        refreshList(0);
                        titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_general));


                    } else if (settingKey.equals("submenu_integrate"))
                    {

                    }
                    else if (settingKey.equals("submenu_advanced_artcl"))
                    {
                        // This submenu keeps the current title.
                        itemsPerPage=6;
                        refreshList(0);
                    }
                }

                if(settingType.equals("7"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(comment);

                    String arrays_str = getResources().getString(R.string.call_access_list).trim();

                    // The string call_access_list names the array resource that supplies the
                    // entries.
                    String String_prv[] = getResources().getStringArray(getResArrayId(arrays_str));

                    // With no entries there is nothing to choose, so no dialog is shown.
                    if (String_prv == null || String_prv.length <= 0) {
                        return;
                    }
                    String value[] = new String[String_prv.length];

                    for(int j=0; j<String_prv.length; j++)
                    {
                        if(String_prv[j] != null && String_prv[j].length()>0)
                        {
                            // Each entry's stored value is the text before its first comma, while
                            // the spinner shows the whole entry: "2,Two" stores "2" and shows
                            // "2,Two". An entry without a comma is its own value, except the "not
                            // selected" text in the first two entries, which stores "". Null or
                            // empty entries get no value.
                            int pos = String_prv[j].indexOf(",");

                            if(pos>=0)
                            {
                                value[j] = String_prv[j].substring(0, pos);
                            }
                            else
                            {
                                if(j<=1 && String_prv[j].equals(getResources().getString(R.string.arrays_not_selected)))
                                {
                                    value[j] ="";
                                }
                                else
                                {
                                    value[j] = String_prv[j];
                                }
                            }
                        }
                    }


                    final LinearLayout layout = new LinearLayout(this);

                    final Spinner spinner = new Spinner(this);
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(lparams);
                    spinner.setLayoutParams(lparams);
                    layout.setPadding(10, 0, 10, 0);

                    ArrayAdapter<String> adapter_prv = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                    adapter_prv.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter_prv);

                    // Preselects the entry whose value equals the current one; "-1" or empty
                    // selects the first entry.
                    if(settingValue!=null && settingValue.length()>0 && !settingValue.equals("-1"))
                    {
                        for(int i= 0; i<String_prv.length; i++)
                        {
                            if (settingValue.equals(value[i]))
                            {
                                spinner.setSelection(i);
                                break;
                            }
                        }
                    } else {
                        spinner.setSelection(0);
                    }

                    for(int i=0; i<String_prv.length; i++)
                    {
                        adapter_prv.add(String_prv[i]);
                    }

                    layout.addView(spinner);
                    builder.setView(layout);
                    // OK only closes the dialog; the choice is saved by the spinner listener as
                    // soon as it changes.
                    builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    final AlertDialog dialog = builder.create();

                    dialog.setTitle(name);
                    dialog.setIcon(R.drawable.dropdown);

                    dialog.show();

                    final String value2[] = value;

                    initialSelectionSeen = false;

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            // the first call comes from the initial selection, only later ones are user choices
                            if(initialSelectionSeen == true)
                            {
                                // The chosen entry's value is stored at once and the setting* fields
                                // are cleared.
                                settingValue=value2[pos];

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(settingKey,buildValueList(settingValue,settingType,settingName,settingLabels,settingValues));
                                }

                                settingKey="";
                                settingValue="";
                                settingType="";
                                settingLabels = "";
                                settingValues = "";
                                settingName = "";
                            }

                            initialSelectionSeen = true;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }

                // Type "8" covers one-off actions and custom dialogs chosen by key.
                if(settingType.equals("8"))
                {
                    if(settingKey.equals("reset_settings"))
                    {
                        // Reset settings asks for confirmation before resetting and showing the
                        // result toast.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setMessage(this.getResources().getString(R.string.reset_settings_msg));
                        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 13 ok ("+settingKey+")");

                                AppCore.getInstance().resetSettings(instance);

                                showToast(getResources().getString(R.string.reset_settings_msg2));
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 13 cancel ("+settingKey+")");

                            }
                        });
                        AlertDialog alert = builder.create();

                        alert.setTitle(getResources().getString(R.string.sett_display_name_reset_settings));
                        alert.setIcon(R.drawable.dropdown);
                        alert.show();
                    }
                    // For brand 27 these two entries open pages in the browser.
                    if(Engine.brandId==27)
                    {
                        if (settingKey.equals("new_user_artcl"))
                        {
                            AppCore.getInstance().openUrl(this, "https://www.voipshop.example/whmcs/register.php");
                        }
                        if (settingKey.equals("recharge_artcl"))
                        {
                            AppCore.getInstance().openUrl(this, "https://www.voipshop.example/whmcs/clientarea.php");
                        }
                    }
                    if(settingKey.equals("devtest")) {
                        title = getResources().getString(R.string.sett_display_name_devtest);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        View devtestView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adialog_devtest, (ViewGroup) findViewById(R.id.root_layout));

                        final CheckBox test_1 = (CheckBox) devtestView.findViewById(R.id.test_1);
                        final CheckBox test_2 = (CheckBox) devtestView.findViewById(R.id.test_2);
                        final CheckBox test_3 = (CheckBox) devtestView.findViewById(R.id.test_3);
                        final CheckBox test_4 = (CheckBox) devtestView.findViewById(R.id.test_4);
                        final CheckBox test_5 = (CheckBox) devtestView.findViewById(R.id.test_5);
                        final CheckBox test_6 = (CheckBox) devtestView.findViewById(R.id.test_6);
                        final CheckBox test_7 = (CheckBox) devtestView.findViewById(R.id.test_7);
                        final CheckBox test_8 = (CheckBox) devtestView.findViewById(R.id.test_8);
                        final CheckBox test_9 = (CheckBox) devtestView.findViewById(R.id.test_9);
                        // devtest holds nine comma-separated flags, "1" meaning checked; the
                        // stored value must have at least nine fields.
                        final String strings[] = settingValue.split(",");

                        if(strings[0].equals("1")) test_1.setChecked(true);
                        if(strings[1].equals("1")) test_2.setChecked(true);
                        if(strings[2].equals("1")) test_3.setChecked(true);
                        if(strings[3].equals("1")) test_4.setChecked(true);
                        if(strings[4].equals("1")) test_5.setChecked(true);
                        if(strings[5].equals("1")) test_6.setChecked(true);
                        if(strings[6].equals("1")) test_7.setChecked(true);
                        if(strings[7].equals("1")) test_8.setChecked(true);
                        if(strings[8].equals("1")) test_9.setChecked(true);

                        builder.setView(devtestView);

                        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) // ok button
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 14 ok ("+settingKey+")");
                                settingValue="";

                                // Written back in checkbox order, e.g. only test 1 and test 9
                                // checked gives "1,0,0,0,0,0,0,0,1".
                                if(test_1.isChecked()) settingValue=settingValue+"1,"; else settingValue=settingValue+"0,";
                                if(test_2.isChecked()) settingValue=settingValue+"1,"; else settingValue=settingValue+"0,";
                                if(test_3.isChecked()) settingValue=settingValue+"1,"; else settingValue=settingValue+"0,";
                                if(test_4.isChecked()) settingValue=settingValue+"1,"; else settingValue=settingValue+"0,";
                                if(test_5.isChecked()) settingValue=settingValue+"1,"; else settingValue=settingValue+"0,";
                                if(test_6.isChecked()) settingValue=settingValue+"1,"; else settingValue=settingValue+"0,";
                                if(test_7.isChecked()) settingValue=settingValue+"1,"; else settingValue=settingValue+"0,";
                                if(test_8.isChecked()) settingValue=settingValue+"1,"; else settingValue=settingValue+"0,";
                                if(test_9.isChecked()) settingValue=settingValue+"1"; else settingValue=settingValue+"0";

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(settingKey,buildValueList(settingValue,settingType,settingName,settingLabels,settingValues));
                                }

                                settingKey="";
                                settingValue="";
                                settingType="";
                                settingLabels = "";
                                settingValues = "";
                                settingName = "";
                            }
                        });

                        final AlertDialog dialog = builder.create();

                        dialog.setTitle(title);
                        dialog.setIcon(R.drawable.icon);

                        dialog.show();
                    }

                    // This key only logs; nothing is changed.
                    if(settingKey.equals("settobasefunctionality"))
                    {
                        AppCore.getInstance().log(2, "ERROR, settobasefunctionality not implemented any more");
                    }
                    if(settingKey.equals("aec_orig"))
                    {


                        title = getResources().getString(R.string.sett_display_name_aec_orig);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        View aecView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adialog_aec, (ViewGroup) findViewById(R.id.root_layout));

                        final CheckBox auto = (CheckBox) aecView.findViewById(R.id.aec_auto);
                        final CheckBox none = (CheckBox) aecView.findViewById(R.id.aec_none);
                        final CheckBox software = (CheckBox) aecView.findViewById(R.id.aec_software);
                        final CheckBox natives = (CheckBox) aecView.findViewById(R.id.aec_native);
                        final CheckBox fast = (CheckBox) aecView.findViewById(R.id.aec_fast);
                        final CheckBox ddec_v = (CheckBox) aecView.findViewById(R.id.aec_decrease_volume);

                        // aec_orig is a comma-separated set of modes: "-1" auto, "0" none, "1"
                        // software, "2" native, "3" fast, "4" decrease volume.
                        final String strings[] = settingValue.split(",");

                        for(int i=0; i<strings.length; i++)
                        {
                            if (strings[i].equals("-1")) auto.setChecked(true);
                            if (strings[i].equals("0")) none.setChecked(true);
                            if (strings[i].equals("1")) software.setChecked(true);
                            if (strings[i].equals("2")) natives.setChecked(true);
                            if (strings[i].equals("3")) fast.setChecked(true);
                            if (strings[i].equals("4")) ddec_v.setChecked(true);
                        }

                        builder.setView(aecView);

                        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) // ok button
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 15 ok ("+settingKey+")");
                                settingValue="";

                                // Modes are written in fixed order whatever the click order:
                                // software and fast checked give "1,3"; nothing checked gives "".
                                if(auto.isChecked()) settingValue=settingValue+"-1,";
                                if(none.isChecked()) settingValue=settingValue+"0,";
                                if(software.isChecked()) settingValue=settingValue+"1,";
                                if(natives.isChecked()) settingValue=settingValue+"2,";
                                if(fast.isChecked()) settingValue=settingValue+"3,";
                                if(ddec_v.isChecked()) settingValue=settingValue+"4,";

                                // drop the trailing comma
                                if(settingValue.length()>0) settingValue= settingValue.substring(0,settingValue.length()-1);

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(settingKey,buildValueList(settingValue,settingType,settingName,settingLabels,settingValues));
                                }

                                settingKey="";
                                settingValue="";
                                settingType="";
                                settingLabels = "";
                                settingValues = "";
                                settingName = "";
                            }
                        });

                        final AlertDialog dialog = builder.create();

                        dialog.setTitle(title);
                        dialog.setIcon(R.drawable.dropdown);

                        dialog.show();


                        auto.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 16 auto ("+settingKey+")");

                                // Auto and none each exclude every other box when checked.
                                if (auto.isChecked()) {
                                    none.setChecked(false);
                                    software.setChecked(false);
                                    natives.setChecked(false);
                                    fast.setChecked(false);
                                    ddec_v.setChecked(false);
                                }
                            }
                        });

                        none.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 17 none ("+settingKey+")");

                                if (none.isChecked())
                                {
                                    auto.setChecked(false);
                                    software.setChecked(false);
                                    natives.setChecked(false);
                                    fast.setChecked(false);
                                    ddec_v.setChecked(false);
                                }
                                // Unchecking none with nothing else checked re-checks none, so the
                                // set never ends up empty from this box.
                                if(none.isChecked()==false && software.isChecked()==false && natives.isChecked()==false && fast.isChecked()==false && ddec_v.isChecked()==false)
                                {
                                    none.setChecked(true);
                                }
                            }
                        });

                        software.setOnClickListener(new OnClickListener() {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 18 soft ("+settingKey+")");

                                // Checking a specific mode clears auto and none; when no mode is
                                // left checked, auto is checked again.
                                if (software.isChecked())
                                {
                                    none.setChecked(false);
                                    auto.setChecked(false);
                                }

                                if(auto.isChecked()==false && software.isChecked()==false && natives.isChecked()==false && fast.isChecked()==false && ddec_v.isChecked()==false)
                                {
                                    auto.setChecked(true);
                                }
                            }
                        });

                        natives.setOnClickListener(new OnClickListener() {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 19 native ("+settingKey+")");

                                if (natives.isChecked())
                                {
                                    none.setChecked(false);
                                    auto.setChecked(false);
                                }

                                if(auto.isChecked()==false && software.isChecked()==false && natives.isChecked()==false && fast.isChecked()==false && ddec_v.isChecked()==false)
                                {
                                    auto.setChecked(true);
                                }
                            }
                        });

                        fast.setOnClickListener(new OnClickListener() {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 20 fast ("+settingKey+")");

                                if (fast.isChecked())
                                {
                                    none.setChecked(false);
                                    auto.setChecked(false);
                                }

                                if(auto.isChecked()==false && software.isChecked()==false && natives.isChecked()==false && fast.isChecked()==false && ddec_v.isChecked()==false)
                                {
                                    auto.setChecked(true);
                                }
                            }
                        });

                        ddec_v.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 21 dercrease ("+settingKey+")");

                                if (ddec_v.isChecked()) {
                                    none.setChecked(false);
                                    auto.setChecked(false);
                                }

                                if(auto.isChecked()==false && software.isChecked()==false && natives.isChecked()==false && fast.isChecked()==false && ddec_v.isChecked()==false)
                                {
                                    auto.setChecked(true);
                                }

                            }
                        });

                    }

                    // The server address gets its own dialog with a help button and optional top
                    // domain suffix.
                    if(settingKey.equals("serveraddress_user"))
                    {
                        title = getResources().getString(R.string.sett_display_name_serveraddress_user);
                        String topmessage = getResources().getString(R.string.sett_comment_serveraddress_user);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        View srvaddrView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adialog_srvaddr, (ViewGroup) findViewById(R.id.root_layout));

                        TextView msg_field = (TextView) srvaddrView.findViewById(R.id.msg_field);
                        final EditText input = (EditText) srvaddrView.findViewById(R.id.serveraddress);
                        final ImageButton srvaddrHelpButton =(ImageButton) srvaddrView.findViewById(R.id.srvaddr_help);
                        final TextView topdomain_text = (TextView) srvaddrView.findViewById(R.id.topdomain_field);
                        // A null topDomain becomes "", so the length() checks below need no null
                        // test.
                        if(Engine.topDomain==null) Engine.topDomain="";
                        // With a top domain the input is narrowed and the domain is shown beside
                        // it; the user edits only the part before it.
                        if(Engine.topDomain.length()>0)
                        {
                            input.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f));
                            topdomain_text.setVisibility(View.VISIBLE);
                            topdomain_text.setText(Engine.topDomain);
                        }

                        if(Engine.brandId==45)
                        {
                            topmessage = getResources().getString(R.string.sett_comment_serveraddress_user_cryptphone);
                        }
                        else
                        if(Engine.brandId==46)
                        {
                            title = getResources().getString(R.string.sett_display_name_serveraddress_user_tunnel_autoprov);
                            topmessage = getResources().getString(R.string.sett_comment_serveraddress_user_tunnel_autoprov_gmsdialer);
                        }

                        // A configured server_label replaces the title, and the operator code help
                        // text is chosen by looking at that final title.
                        if(getParameter("server_label")!=null && getParameter("server_label").length()>0)
                        {
                            title = getParameter("server_label").trim();
                        }

                        if((title.toLowerCase().indexOf("op code")>=0 || title.toLowerCase().indexOf("operator code")>=0))
                        {
                            topmessage = getResources().getString(R.string.sett_comment_serveraddress_user_operator);
                        }
                        msg_field.setText(topmessage);

                        // With an upper server and serverAddressMode 0 the field is prefilled from
                        // upperserver instead of the stored address.
                        if((Engine.useUpperServer) && Engine.serverAddressMode==0 ) {
                            settingValue = getParameter("upperserver");
                        }

                        if(settingValue!=null && settingValue.length()>0)
                        {
                            // The top domain is removed for display and appended again on OK:
                            // stored "srv1" + topDomain shows as "srv1".
                            String shownAddress=settingValue;
                            if(Engine.topDomain.length()>0)
                            {
                                shownAddress=shownAddress.replace(Engine.topDomain, "");
                            }

                            input.setText(shownAddress);
                        }

                        builder.setView(srvaddrView);

                        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) // ok button
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 22 ok ("+settingKey+")");
                                String value = input.getText().toString();

                                if (value != null)
                                {
                                    // A leading "sip:" in any case is removed: "SIP:host" becomes
                                    // "host".
                                    if(value.toLowerCase().indexOf("sip:")==0) value=value.substring(value.indexOf(":")+1);
                                    if(Engine.topDomain.length()>0)
                                    {
                                        value=value + Engine.topDomain;
                                    }

                                    settingValue = value;

                                    // With an upper server the address is saved to upperserver
                                    // (and to serveraddress_user when serverAddressMode is above
                                    // 0) and the handler returns before the settingsMap write and
                                    // before refreshList.
                                    if (Engine.useUpperServer )
                                    {
                                        saveParameter("upperserver", settingValue);
                                        if (Engine.serverAddressMode > 0) {
                                            saveParameter("serveraddress_user", settingValue);
                                        }
                                        settingKey = "";
                                        settingValue = "";
                                        settingType = "";
                                        settingLabels = "";
                                        settingValues = "";
                                        settingName = "";

                                        return;
                                    }


                                    if (Engine.serverAddressMode > 0)
                                    {
                                        // With warnOnDomainAddress set, an address containing a
                                        // dot after its first character is refused with an alert
                                        // and nothing is saved.
                                        if(Engine.warnOnDomainAddress && settingValue.indexOf(".")>0)
                                        {

                                            AppCore.getInstance().showAlert(instance, getResources().getString(R.string.warning), getResources().getString(R.string.warning_msg_2), true);

                                            return;
                                        }

                                        // Only in serverAddressMode above 0 is the address
                                        // lowercased. It is written into serveraddress_orig's list
                                        // only when it contains a dot after index 0 or equals one
                                        // fixed literal; otherwise it is still stored below.
                                        settingValue=settingValue.toLowerCase();

                                        if(settingValue.indexOf(".")>0 || settingValue.toLowerCase().equals("mizu"))
                                        {
                                            synchronized (AppCore.settingsMap)
                                            {
                                                List<String> valueList = AppCore.settingsMap.get("serveraddress_orig");
                                                valueList.set(0, settingValue);

                                                AppCore.settingsMap.put(settingKey, valueList);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        synchronized (AppCore.settingsMap) {
                                            List<String> valueList = AppCore.settingsMap.get("serveraddress_orig");
                                            valueList.set(0, settingValue);

                                            AppCore.settingsMap.put(settingKey, valueList);
                                        }
                                    }

                                    // This write replaces whatever the branches above put under
                                    // settingKey, so the entry always ends up with the type and
                                    // option fields of the tapped row.
                                    synchronized (AppCore.settingsMap)
                                    {
                                        AppCore.settingsMap.put(settingKey, buildValueList(settingValue, settingType, settingName, settingLabels, settingValues));
                                    }

                                    settingKey = "";
                                    settingValue = "";
                                    settingType = "";
                                    settingLabels = "";
                                    settingValues = "";
                                    settingName = "";
                                }

                                refreshList(position, "");
                            }
                        });

                        final AlertDialog dialog = builder.create();

                        // As in the text editor: the keyboard is forced open only for an empty
                        // address, and Done or Enter presses OK.
                        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (hasFocus && (settingValue==null || settingValue.length()<=0)) {
                                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        });

                        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
                        {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                            {
                                if (actionId == EditorInfo.IME_ACTION_DONE || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
                                {
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                                }
                                return true;
                            }
                        });

                        dialog.setTitle(title);
                        dialog.setIcon(R.drawable.dropdown);

                        dialog.show();

                        srvaddrHelpButton.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 23 help ("+settingKey+")");

                                try
                                {
                                    String helpTitle = getResources().getString(R.string.menu_help);
                                    AlertDialog.Builder helpBuilder = new AlertDialog.Builder(Settings.this);
                                    View helpView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adialog_srvaddrhelp, (ViewGroup) findViewById(R.id.root_layout));
                                    LinearLayout providerLayout = (LinearLayout) helpView.findViewById(R.id.layout_voipprovider);
                                    AppCore.getInstance().styleLayout(Settings.this, providerLayout, 0);
                                    LinearLayout createAccountLayout = (LinearLayout) helpView.findViewById(R.id.layout_createaccount);
                                    AppCore.getInstance().styleLayout(Settings.this, createAccountLayout, 0);
                                    TextView helpText = (TextView) helpView.findViewById(R.id.tv_srvaddr_help);
                                    // The create account row is hidden unless new_user_reg_uri has
                                    // at least five characters; custom builds also hide the
                                    // provider row and show their own help text.
                                    if(getParameter("new_user_reg_uri")==null || getParameter("new_user_reg_uri").length()<5)
                                    {
                                        createAccountLayout.setVisibility(View.GONE);
                                    }
                                    if(Engine.isCustomBuild)
                                    {
                                        helpText.setText(getResources().getString(R.string.srvaddr_help_customized));
                                        providerLayout.setVisibility(View.GONE);
                                    }
                                    helpBuilder.setView(helpView);
                                    helpBuilder.setNegativeButton(getResources().getString(R.string.btn_close), new SettingsCancelListener(Settings.this));
                                    AlertDialog helpDialog = helpBuilder.create();
                                    helpDialog.setTitle(helpTitle);
                                    helpDialog.setIcon(R.drawable.icon_help);
                                    helpDialog.show();
                                    if(providerLayout!=null)
                                    {
                                        providerLayout.setOnClickListener(new ProviderHelpClickListener(Settings.this));
                                    }
                                    if(createAccountLayout!=null)
                                    {
                                        createAccountLayout.setOnClickListener(new CreateAccountClickListener(Settings.this));
                                    }
                                }catch (Throwable ex)
                                {
                                    AppCore.getInstance().log(2, "settings ServerAddressHelp", ex);
                                }
                            }
                        });

                    }

                    // The ringtone is chosen through the system picker; the handler returns right
                    // after starting it.
                    if(settingKey.equals("ringtone"))
                    {
                        title = getResources().getString(R.string.ringtone_title) + " " + getParameter("app_name");
                        // The picker starts on the stored ringtone only when it is longer than two
                        // characters; silent is hidden and default offered.
                        String strings = getParameter(settingKey);

                        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,title);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                        if(strings!=null && strings.length()>2) intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,  Uri.parse(strings));
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                        // Request code 99 identifies the picker's result when it returns to this
                        // activity.
                        startActivityForResult(intent, 99);


                        return;
                    }
                }

            }


        } catch (Throwable ex)
        {
            // Any failure while handling a tap is logged at level 2 and the screen stays as it
            // was.
            AppCore.getInstance().log(2, "settings list onclick", ex);
        }
    }

	public boolean pendingFlag;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //Handler for result back to GUI thread

	public Handler handler = null;

	
	@Override
	public void onNewIntent(Intent intent)
	{
		// Any failure is logged rather than allowed to crash the activity.
		try
		{
			super.onNewIntent(intent);
			AppCore.getInstance().log(5, "EVENT, settings onNewIntent");

			if (intent != null)
			{
				AppCore.getInstance().log(5, "EVENT, settings onNewIntent Flags: "+Integer.toString(intent.getFlags()));
			}

			if (intent != null)
			{
				if (intent.getClass() != null)
				{
					String startClass = intent.getClass().getSimpleName();
					AppCore.getInstance().log(5, "EVENT, settings onNewIntent Starter class: "+startClass);
				}
			}
		}
		catch(Throwable ex)
		{
			AppCore.getInstance().logException(2, "settings onNewIntent", ex);
		}
	}
	

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) //after user Allow or Deny
	{
		// Request codes not listed here are ignored.
		switch (requestCode)
		{
			case 13290: //read call log
			{
				try
				{
					// Android can deliver empty result arrays when the request is interrupted,
					// hence the length check; only the first permission of the request is
					// examined.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						AppCore.getInstance().onCallLogPermissionGranted(this);
					}
					else
					{
						AppCore.getInstance().log(2, "WARNING, settings dialerintegration ConnectionService: User denied permission read call log");
						AppCore.getInstance().onCallLogPermissionDenied();
					}
				}
				catch(Throwable ex)
				{
					AppCore.getInstance().logException(2, "settings onRequestPermissionsResult ConnectionService read call log", ex);
				}

				break;
			}
			case 15: //read phone state
			{
				try
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						AppCore.getInstance().log(2, "EVENT, settings User allowed permission for read phone state");
					}
					else
					{
						AppCore.getInstance().log(2, "ERROR, settings User denied permission for read phone state");
					}
				}
				catch(Throwable ex)
				{
					AppCore.getInstance().logException(2, "settings onRequestPermissionsResult read phone state", ex);
				}

				break;
			}

			case 16: //external storage
			{
				try
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						AppCore.getInstance().log(2, "EVENT, settings User allowed permission for external storage");
					}
					else
					{
						AppCore.getInstance().log(2, "ERROR, settings User denied permission for external storage");
					}
				}
				catch(Throwable ex)
				{
					AppCore.getInstance().logException(2, "settings onRequestPermissionsResult external storage", ex);
				}

				break;
			}

			case 190: //PERMISSION FOR CAMERA CALLBACK
			{
				try
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// Camera access is now granted, so the profile picture popup is reopened
						// with no bitmap.
						showProfilePicturePopup((Bitmap) null);
					}
					else
					{
                        AppCore.getInstance().log(2, "WARNING, Settings profile picture: User denied permission for camera");
					}
				}
				catch(Throwable ex)
				{
					AppCore.getInstance().logException(2, "settings onRequestPermissionsResult camera", ex);
				}

				break;
			}
		}
	}


	@Override
	public void onRestart()
	{
		try
		{
			super.onRestart();

			// The settings flag is raised only while chat is not showing.
			if (!PhoneService.chatVisible)
			{
				PhoneService.inSettings = true;
			}

			AppCore.getInstance().log(5, "EVENT, settings restarted");
		}
		catch(Throwable ex)
		{
			AppCore.getInstance().logException(2, "settings restart", ex);
		}
	}

	@Override
	public void onStart()
	{
        super.onStart();
	}


	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

        PhoneService main = PhoneService.instance;
        // The service may not be running; then trimming is skipped.
        if (main!=null)
        {
            main.handleTrimMemory(level, "settings");
        }
	}


	@Override
	public void onUserInteraction()
	{
		try
		{
			// Each touch or key press stores the current time as the latest user activity.
			PhoneService.lastFlagTime = Engine.nowMillis();
		}
		catch(Throwable ex)
		{
			AppCore.getInstance().logException(3, "settings onUserInteraction", ex);
		}
	}
	
	
	public void startPhoneActivity()
	{
		try
		{
            AppCore.getInstance().log(4, "EVENT, settings StartPhoneActivity called");

			Intent intent = new Intent(this, TabAct.class);
	    	intent.putExtra("tab", "phone");
	    	startActivity(intent);
		}
		catch(Throwable ex)
		{
			AppCore.getInstance().logException(2, "settings StartPhoneActivity", ex);
		}
	}

	
	public void startResultTimer()
	{  
		try
		{
			// Created on first call only; a no-argument Handler binds to the calling thread's
			// Looper, so the first call must come from a thread that has one, normally the UI
			// thread.
			if (updateHandler==null)
			{
				updateHandler = new Handler();
			}

			// Each call polls for a new result, so the tick count starts again.
			updateTicks = 0;
			// Drop any pending run first so repeated calls leave at most one updateTimeTask
			// queued; each call restarts the 50 ms wait.
			updateHandler.removeCallbacks(updateTimeTask);
			updateHandler.postDelayed(updateTimeTask, 50L);
		}
		catch(Throwable ex)
		{
			AppCore.getInstance().logException(3, "settings StartResultTimer", ex);
		}
	}  


    public File configFile;
    public String selectedValue;
    public boolean modified;


    /**
     * This builds either the settings list or the simple login page and wires up every button. The
     * whole body is one try block, so a failure is logged and every step after it, including
     * listener setup, is skipped.
     */
    public void startSetting() {
        try
        {
            final String srcact = "Settings StartSetting";

            reloadSettings(srcact + "_1");
            // prepareSettings runs at most once per instance, guarded by adapterReady. It is
            // skipped entirely when the screen is opened from the menu.
            if(!origin.equals("frommenu")){
                if(!adapterReady)
                    AppCore.getInstance().registerActivity(this);

                adapterReady=true;

                reloadSettings(srcact + "_2 frommenu");
            }

            openSettings(this);

            reloadSettings(srcact + "_3 before autoprov");

            AppCore.getInstance().registerActivity(this,"Settings");

            // Auto-provisioning is skipped when the app was recently launched from FCM.
            if(!AppCore.isRecentlyLaunchedFromFcm()) {
                Log.v("MZDBG", "call WebphoneAutoprov");
                AppCore.getInstance().webphoneAutoprov();
            } else Log.v("MZDBG", "Skip WebphoneAutoprov because recently launched from FCM");

            reloadSettings(srcact+"_4 after autoprov");

            if(AppCore.getInstance().hasPendingUpdate(true)) AppCore.getInstance().applyUpdate();

            // For brand 56 the new user signup is started when either stored credential is missing
            // or empty. This does not happen when the screen was opened from the menu.
            if (Engine.brandId==56 && !origin.equals("frommenu")) {
                String su = getParameter("sipusername");
                String sp = getParameter("password");
                if (su == null || su.length() < 1 || sp == null || sp.length() < 1) {
                    AppCore.getInstance().log(2,"EVENT, settings StartSetting start newuser form");
                    startActivity(new Intent(this, NewUserSignup.class));
                }
            }
            // For brand 48, switching to the basic level is disabled and three service URIs are
            // cleared.
            if(Engine.brandId==48) {
                canSwitchBasic=false;
                saveParameter("p2p_uri","");
                saveParameter("callback_uri","");
                saveParameter("sms_uri","");
            }

            // Only the exact value "false" selects the advanced level. Any other stored value
            // keeps the basic level.
            if (getParameter("settlevelbasic").equals("false")) {
                basicLevel = false;
            } else {
                basicLevel = true;
            }

            reloadSettings(srcact+"_5");
            AppCore.getInstance().applyTheme(this);
            putSettingsNotifications();
            AppCore.refreshState();
            reloadSettings(srcact+"_6");

            // Each key in the from-array binds to the view id at the same index in the to-array.
            // Both arrays must keep the same length and order.
            adapter = new SettingsRowAdapter(

                    this,
                    rows,
                    R.layout.settings_row,

                    new String[]{"display_name","display_name_bold", "comment","type","sett_name"},

                    new int[]{R.id.display_name, R.id.display_name_bold, R.id.comment, R.id.type,R.id.sett_name}
            );

            reloadSettings(srcact+"_7 populatelist");

            populatePage("");

            final ListView listview = getListView();


            // The footer is inflated without a parent, so its views are looked up on footerView.
            // The login controls below are looked up in the activity layout instead.
            footerView = getLayoutInflater().inflate(R.layout.settings_footer, null);
            reloadSettings(srcact+"_8");
            // Despite its name, cancelButton holds the footer's save button (R.id.save_settings),
            // and its click saves the settings.
            cancelButton = footerView.findViewById(R.id.save_settings);
            AppCore.getInstance().styleLayout(this,cancelButton,0);

            Button discButton = footerView.findViewById(R.id.discard_settings);
            AppCore.getInstance().styleLayout(this,discButton,0);

            Button newUserbtn = findViewById(R.id.new_user_registration);
            AppCore.getInstance().styleLayout(this,newUserbtn,0);
            TableRow newUserRow = findViewById(R.id.new_user_registration_row);
            TableRow spacerRow = findViewById(R.id.spacer_row);

            loginSaveButton = findViewById(R.id.login_save_settings);
            AppCore.getInstance().styleLayout(this,loginSaveButton,0);

            Button loginDiscButton = findViewById(R.id.login_discard_settings);
            AppCore.getInstance().styleLayout(this,loginDiscButton,0);

            loginLayout = findViewById(R.id.login_layout);
            headerRow = findViewById(R.id.settings_list_container);
            final ImageView loginLogo = findViewById(R.id.login_logo);
            final TextView loginLogoTXT = findViewById(R.id.login_logo_text);
            editPrimary = findViewById(R.id.login_srv);
            usernameField = findViewById(R.id.login_username);
            passwordField = findViewById(R.id.login_password);
            countrySpinner = findViewById(R.id.login_country_code);
            confirmField = findViewById(R.id.login_phonenr);
            statusText = findViewById(R.id.login_forgotpassword);
            advancedLoginView = findViewById(R.id.login_advancedloginsett);
            actionButton = findViewById(R.id.btn_custom_url);
            AppCore.getInstance().styleLayout(this,actionButton,0);

            searchLayout = findViewById(R.id.layout_searchsett);
            AppCore.getInstance().styleLayout(this,searchLayout,1);

            extraEdit = findViewById(R.id.searchsettings);
            ImageButton backspsett = findViewById(R.id.btnbackspace_sett);
            AppCore.getInstance().styleLayout(this,backspsett,0);

            if(Engine.brandId==49) {
                // Color strings are #AARRGGBB. An alpha of 0x88 (136 of 255) makes the field
                // background about 53% opaque.
                usernameField.setBackgroundColor(Color.parseColor("#8800AFF0"));
                passwordField.setBackgroundColor(Color.parseColor("#8800AFF0"));
            } else if(Engine.brandId==58) {
                usernameField.setBackgroundColor(Color.parseColor("#88CCCCCC"));
                passwordField.setBackgroundColor(Color.parseColor("#88CCCCCC"));

                usernameField.setTextColor(Color.parseColor("#FF121212"));
                passwordField.setTextColor(Color.parseColor("#FF121212"));

                usernameField.setHintTextColor(Color.parseColor("#FF454545"));
                passwordField.setHintTextColor(Color.parseColor("#FF454545"));

                usernameField.setHint("Nombre de usuario / User Name");
                passwordField.setHint("Contrase\u00f1a / Password");
            } else if(Engine.brandId==70) {
                usernameField.setBackgroundColor(Color.parseColor("#88CCCCCC"));
                passwordField.setBackgroundColor(Color.parseColor("#88CCCCCC"));

                usernameField.setTextColor(Color.parseColor("#FFFDBA13"));
                passwordField.setTextColor(Color.parseColor("#FFFDBA13"));

                usernameField.setHintTextColor(Color.parseColor("#FF898989"));
                passwordField.setHintTextColor(Color.parseColor("#FF898989"));

            }

            bottomLayout = footerView.findViewById(R.id.qrcode_linearlayout);
            footerButton = footerView.findViewById(R.id.btn_qr_login);
            AppCore.getInstance().styleLayout(this,footerButton,0);

            // In mode 1 the QR login footer is hidden once both a username and a password are
            // stored. Mode 2 always shows it, and other values keep the layout's own visibility.
            if(Engine.qrLoginMode ==1){
                if(getParameter("sipusername").length() >=1 && getParameter("password").length()>=1 ){
                    bottomLayout.setVisibility(View.GONE);
                }
                else bottomLayout.setVisibility(View.VISIBLE);
            }else if(Engine.qrLoginMode ==2){
                bottomLayout.setVisibility(View.VISIBLE);
            }

            footerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().log(5, "EVENT, settings StartSetting btnQRlogin onclick");
                        Intent intent = new Intent(Settings.this, BarcodeCaptureActivity.class);
                        intent.putExtra("AutoFocus", true);
                        intent.putExtra("UseFlash", false);
                        // The scanner's result comes back through onActivityResult with request
                        // code 989.
                        startActivityForResult(intent, 989);
                    }catch(Throwable t){AppCore.getInstance().logException(3,"set onclick for view 8bbgff55",t);}
                }
            });

            reloadSettings(srcact+"_9");

            // decides whether the simple login page is shown instead of the settings list
            boolean iploginmenu=false;

            // The login page replaces the list only when login mode is enabled, the screen was not
            // opened from the menu, and either nothing is configured yet or the server field must
            // be shown. The configured check inside the second operand is redundant.
            if(Engine.loginPageMode >0 && Engine.loginPageEnabled && !origin.equals("frommenu")) {

                if (!AppCore.getInstance().isConfigured() || (AppCore.getInstance().isConfigured() && Engine.showServerOnLogin) ){
                    iploginmenu=true;
                }

            }

            // The list is used only when the login page is not chosen, the list is not hidden (or
            // the screen was opened directly or for the profile), and settingsLevel is at least 7.
            // Every other case falls through to the login page. Both get the footer.
            if(!iploginmenu
                    && (!Engine.hideSettingsList || origin.equals("open_settings_direct") || origin.equals("settings_my_profile"))
                    && Engine.settingsLevel >=7)
            {
                reloadSettings(srcact+"_11 add foter");

                listview.addFooterView(footerView);

            }
            else
            {
                loginLayout.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                headerRow.setVisibility(View.GONE);

                reloadSettings(srcact+"_10 use login page");
                // the footer holds the QR login button, offered on the login page too
                listview.addFooterView(footerView);

                if(Engine.showServerOnLogin) {
                    editPrimary.setVisibility(View.VISIBLE);
                    String lab= getParameter("server_label","Server");
                    editPrimary.setHint(lab);
                }

                // The plain text input class drops the password variation, so the password is
                // shown unmasked.
                if(Engine.showPasswordMode >0) passwordField.setInputType(InputType.TYPE_CLASS_TEXT);

                String ld=getParameter("logo");
                // A logo value longer than one character is shown as text in place of the logo
                // image. Otherwise the text view is hidden and the image stays.
                if(ld!=null && ld.length()>1) {
                    loginLogo.setVisibility(View.GONE);
                    loginLogoTXT.setText(ld);
                } else {
                    loginLogoTXT.setVisibility(View.GONE);
                }

                String p = getParameter("serveraddress_user");
                String u = getParameter("sipusername");
                String pw = getParameter("password");
                if(p!=null && p.length()>0) editPrimary.setText(p);
                if(u!=null && u.length()>0) usernameField.setText(u);
                if(pw!=null && pw.length()>0) passwordField.setText(pw);


                if(Engine.brandId ==51){
                    usernameField.setVisibility(View.GONE);
                    passwordField.setVisibility(View.GONE);
                }

                // statusText is the forgot-password link. It is underlined and shown only when the
                // URL has more than 2 characters.
                if(Engine.forgotPasswordUrl !=null && Engine.forgotPasswordUrl.length()>2)
                {
                    statusText.setPaintFlags(statusText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    statusText.setVisibility(View.VISIBLE);
                }

                if(advancedLoginView!=null) advancedLoginView.setPaintFlags((advancedLoginView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG));

                if(Engine.customUrl !=null && Engine.customUrl.length()>3) {
                    // Any occurrence of "http", in any case, counts as having a scheme, so "https"
                    // is left alone. The prefixed value is written back to Engine.customUrl, which
                    // the action button later opens.
                    if(Engine.customUrl.toLowerCase().indexOf("http")<0) Engine.customUrl = "http://" + Engine.customUrl;

                    String text= Engine.customUrlTitle;
                    // Titles shorter than 2 characters fall back to the help menu label. The
                    // button click repeats this fallback.
                    if(text==null || text.length()<2) text=getResources().getString(R.string.menu_help);

                    actionButton.setText(text);
                    actionButton.setVisibility(View.VISIBLE);
                }

                if (Engine.countryCodeMode == 1) {
                    countrySpinner.setVisibility(View.VISIBLE);
                    populateCountryList();
                }

                if(Engine.loginPhoneMode >0){
                    confirmField.setVisibility(View.VISIBLE);
                    String pn = getParameter("login_phone");

                    if(pn==null || pn.length()<1)
                    {
                        AppCore.getInstance().requestPhoneNumber();
                        pn="";
                    }
                    // The stored number is normalized by removing every '-' and '+' and trimming.
                    // If nothing was stored, a phone number is requested and the field is left
                    // unchanged.
                    pn=pn.replace("-","").replace("+","");
                    pn=pn.trim();

                    if(pn!=null && pn.length()>0) {

                        // Whatever text the phone field already holds is used as a prefix. A
                        // leading "+" is split off so that only its digits are compared against
                        // the stored number.
                        p = confirmField.getText().toString();
                        if(p!=null && p.length()>0){
                            String firstPart="";
                            p=p.trim();
                            if(p.indexOf("+")==0) {
                                firstPart="+";
                                p=p.substring(1);
                            }

                            // The stored number gets the field's prefix only when it does not
                            // already start with it. For example, with field "+36" and stored
                            // "20123" the result is "+3620123"; with stored "3620123" it stays
                            // "3620123", with no plus.
                            if(pn.indexOf(""+p)!=0)  pn=firstPart+p+pn;
                        }

                        confirmField.setText(pn);
                        saveParameter("login_phone", pn);
                    }
                }

            }

            reloadSettings(srcact+"_12");

            if(Engine.brandId==50 && loginClickPending)
            {
                    loginSaveButton.performClick();
            }


            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forgotPasswordAction();
                }
            });


            if (extraEdit!=null) extraEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    try {
                        String st=s.toString().trim();
                        // Typing only whitespace into an empty filter does nothing. Deleting
                        // characters (before > 0) still refreshes, so clearing the box brings back
                        // the full list.
                        if(st.length()<=0 && before==0) return;

                        refreshList(0,st.trim());

                        }catch(Throwable t){AppCore.getInstance().logError(3,"settings serach TextChangedListener",t);}
                }
            });

            if (backspsett!=null) {


                backspsett.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppCore.getInstance().log(5,"EVENT, settings onCreate backspace onclick");

                        String str = StringUtil.textOf(extraEdit);
                        int len =str.length();
                        // Pressing backspace on an empty filter does nothing. Otherwise it removes
                        // the last character and moves the cursor to the end.
                        if (len<=0) return;

                        str = str.substring(0, len -1);

                        extraEdit.setText(str);
                        extraEdit.setSelection(str.length());
                    }
                });


                // Clearing the text fires onTextChanged with before > 0, so the filtered list
                // resets to the full list.
                backspsett.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        extraEdit.setText("");
                        return true;
                    }
                });


            }

            if(advancedLoginView!=null) {
                advancedLoginView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppCore.getInstance().log(5,"EVENT, settings StartSetting advanced login settings onclick");

                        showCommentPage(1);
                    }
                });
            }

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCore.getInstance().log(5,"EVENT, settings StartSetting cutom url button onclick");

                    String title = Engine.customUrlTitle;
                    if(title==null || title.length()<2) title=getResources().getString(R.string.menu_help);

                    if(Engine.brandId==50){
                        onNewUserClicked();
                    }else {
                        AppCore.getInstance().openUrl(Settings.instance,Engine.customUrl,title,"");
                    }
                }
            });



            reloadSettings(srcact + "_13");

            setListAdapter(adapter);

            registerForContextMenu(getListView());

            listview.setTextFilterEnabled(false);


            reloadSettings(srcact+"_14");

            String url = getParameter("new_user_reg_uri");
            // && binds tighter than ||, so the origin test is one term. The registration row is
            // hidden if any single condition holds: a URL of 4 or fewer characters, an opening
            // from the menu, a password shown as plain text, or brand 50.
            if(!Engine.loginPageEnabled || url == null || url.length()<=4 || origin!=null && origin.equals("frommenu") || Engine.showPasswordMode>=1 || Engine.brandId==50) {
                newUserRow.setVisibility(View.GONE);
                spacerRow.setVisibility(View.GONE);
            } else {
                newUserRow.setVisibility(View.VISIBLE);
                spacerRow.setVisibility(View.VISIBLE);
            }

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().log(5,"EVENT, settings button save onclick");

                        saveSettings(false);


                    }catch(Throwable t){AppCore.getInstance().logException(3,"set onclick for view bvcxuh3sxn",t);}
                }
            });

            loginSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().log(5,"EVENT, settings button save onclick 2");

                        // For brand 51 the username and password fields are hidden on the login
                        // page. Their values are filled in here before being read and saved.
                        if(Engine.brandId==51){
                            usernameField.setText(getAutoCUUsername());
                            passwordField.setText(getAutoCUPassword());
                        }

                        // Server, username and password are saved before the phone number is
                        // checked. An invalid phone number in mode 2 therefore leaves these three
                        // saved, but saveSettings is not reached.
                        String p = editPrimary.getText().toString();
                        if(p==null) p="";
                        saveParameter("serveraddress_user",p);

                        String u = usernameField.getText().toString();
                        if(u==null) u="";
                        saveParameter("sipusername",u);

                        String pw = passwordField.getText().toString();
                        if(pw==null) pw="";
                        saveParameter("password",pw);

                        p = confirmField.getText().toString();
                        if(p==null) p="";

                        if(Engine.loginPhoneMode ==1)
                        {
                            saveParameter("login_phone",p);
                        }
                        else if(Engine.loginPhoneMode ==2)
                        {
                            // Accepts an optional leading '+' followed by 9 to 18 digits. For
                            // example, "+361234567" (9 digits) passes, while "12345678" (8 digits)
                            // or any dash fails.
                            if(p.length()<1 || !p.matches("^[+]?[0-9]{9,18}$"))
                            {
                                showToast(getResources().getString(R.string.login_phonenr_msg));
                                return;
                            }

                            saveParameter("login_phone",p);

                            // The automatic account creation runs only in phone mode 2, after the
                            // validated number has been saved.
                            if(Engine.brandId==51) autoCreateNewUser(u, pw, p);
                        }

                        saveSettings(false);

                    }catch(Throwable t){AppCore.getInstance().logError(3,"settings btnSaveSettingsLogin on click",t);}
                }
            });

            discButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().log(5,"EVENT, settings StartSetting discard onclick");

                        // Opening from the menu returns to the phone screen and marks the settings
                        // as discarded. Every other origin goes through exitSettings. Both paths
                        // then finish this activity.
                        if(origin.equals("frommenu")){
                            startPhoneActivity();
                            PhoneService.settingsDiscarded =true;
                        }else {

                            AppCore.getInstance().exitSettings(instance,"Settings discard settings",instance);
                        }

                        finish();

                    }catch(Throwable t){AppCore.getInstance().logException(3,"set onclick for view ss11qqzzmmpp99",t);}
                }
            });

            loginDiscButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCore.getInstance().log(5, "EVENT, settings StartSetting discard onclick 2");

                    if(origin.equals("frommenu")){
                        startPhoneActivity();
                        PhoneService.settingsDiscarded =true;
                    }else {

                        AppCore.getInstance().exitSettings(instance,"Settings discard settings Login",instance);
                    }


                        finish();
                }
            });

            newUserbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCore.getInstance().log(5, "EVENT, settings StartSetting newuser onclick");
                    onNewUserClicked();
                }
            });

            reloadSettings(srcact + "_15");

            // Records that settings were opened while the phone service was already running.
            if (PhoneService.serviceStarted) {

                reloadSettings(srcact + "_16 isstarted");

                PhoneService.settingsOpenedWhileRunning = true;
            }

            String txt = getResources().getString(R.string.settings_title);

            // itemsPerPage selects the title suffix for a submenu. Values not listed fall back to
            // the plain settings title.
            if(itemsPerPage == AppCore.toInt("1",0)) {
                String title = txt+" - "+getResources().getString(R.string.sett_display_name_submenu_sipsettings);
                if(Engine.replaceSipLabel) title = title.replace("SIP",getParameter("app_name"));
                titleView.setText(title);
            }
            else if(itemsPerPage == AppCore.toInt("2",0))
                titleView.setText(txt+" - "+getResources().getString(R.string.sett_display_name_submenu_media));
            else if(itemsPerPage == AppCore.toInt("3",0))
                titleView.setText(txt+" - "+getResources().getString(R.string.sett_display_name_submenu_calldivert));
            else if(itemsPerPage == AppCore.toInt("9",0))
                titleView.setText(txt+" - "+getResources().getString(R.string.sett_display_name_submenu_profile));
            else if(itemsPerPage == AppCore.toInt("4",0))
                titleView.setText(txt+" - "+getResources().getString(R.string.sett_display_name_submenu_general));
            else if(itemsPerPage == AppCore.toInt("5",0))
                titleView.setText(txt+" - "+getResources().getString(R.string.sett_display_name_submenu_integrate));
            else if(itemsPerPage == AppCore.toInt("8",0))
                titleView.setText(txt+" - "+getResources().getString(R.string.sett_display_name_submenu_video));
            else if(itemsPerPage == AppCore.toInt("20",0))
                titleView.setText(getResources().getString(R.string.settings_title_login));
            else
                titleView.setText(txt);

            reloadSettings(srcact+"_17 reached END");


        }catch(Throwable t){AppCore.getInstance().logError(3,"settings StartSetting",t);}
    }

	public String savedUsername;
	public boolean saveFinished;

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
	        if(purlshort!=null && purlshort.indexOf("encrypted__3__")==0) purlshort=PhoneService.getEngine().decrypt(purlshort.replace("encrypted__3__", ""));
	        if(purllong!=null && purllong.indexOf("encrypted__3__")==0) purllong=PhoneService.getEngine().decrypt(purllong.replace("encrypted__3__", ""));

	    	textC.setText(contentText.replace("[PURL_SHORT]", purlshort).replace("[PURL_LONG]", purllong));
	    	Linkify.addLinks(textC, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	        Button upgradeBtn =(Button)layout.findViewById(R.id.btn_upgrade);
    		AppCore.getInstance().styleLayout(this, upgradeBtn, 0);

	        Button cancelBtn =(Button)layout.findViewById(R.id.btn_cancel);
    		AppCore.getInstance().styleLayout(this, cancelBtn, 0);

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
						// Failures are reported under "result" as an error text, which the
						// handler logs. The HTTP branch sends no message at all on failure.
						b.putString("result", "ERROR, HttpsRequest exception");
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
					activity.saveTempSettingsMap();
					part=1;
					activity.saveToStorage();
					part=8;
					// A running service no longer needs the restart it had queued, because the
					// settings were just saved.
					if(PhoneService.serviceStarted) PhoneService.restartPending=false;
					part=9;
					// Reads through the static Settings.instance rather than the task's own
					// activity.
					activity.savedUsername=Settings.instance.getParameter("sipusername");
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
				AppCore.settingsChanged=true;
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
