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
    public int itemsPerPage = 20;
    public boolean busy;
    public ProgressDialog progressDialog;
    public View footerView = null;
    public BackgroundTask autologinTask = null;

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

    public static String defaultSettingNames = "settobasefunctionality,username,transport,proxyaddress,callreceiver,displayname,theme,transport,ringtone,filters,autoanswer_forward," +
                                         "runservice,enablepush,submenu_integrate,enablepresence,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";
    public static String compactSettingNames = "settobasefunctionality,callreceiver,displayname,theme,ringtone,filters,autoanswer_forward," +
                                               "runservice,enablepush,submenu_integrate,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";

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

    public String advancedKeys = "serveraddress_user,sipusername,password,register,proxyaddress,accounts,dialerintegration,sipsettings,submenu_integrate,submenu_sipsettings,rejectonvoipbusy";

    public static String accountSettingKeys = "serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,textmessaging,transfertype,voicemailnum,callback_accessnumber,loglevel";

    public String localUserName = "", localPassword = "", localServer = "", localPhoneNumber = "", localEmail = "", localDisplayName = "";

    public static boolean isFirstRun = false;
    public static Settings instance = null;

    public static int lastStatusCode = -5;
    public static boolean loginClickPending = false;
    public static String pendingText = "";
    public static String lastSavedValue = "";
    public static String requestUrl = "";
    public static int retryCount = 0;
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
            AppCore.getInstance().startAction(instance, Engine.forgotPasswordUrl, res.getString(R.string.forgotpassword), "");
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
            if (PhoneService.in_call || PhoneService.dialog_shown || PhoneService.exiting)
                return;

            // Quotes are removed before the key lookup, so quoted keys such as "message": are
            // matched as message:.
            String rr = res.replace("\"","");

            String msg = AppCore.extractValue(rr, "message:");
            if (msg==null || msg.length()<1)
                msg = AppCore.extractValue(rr, "msg:");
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

            PhoneService.createNotificationChannel2(5, false);

            if (PhoneService.notification1_icon==null)
                PhoneService.notification1_icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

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
            PendingIntent piOpenAction = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            long when = AppCore.currentTime();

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
                bui.setLargeIcon(PhoneService.notification1_icon);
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
                        .setLargeIcon(PhoneService.notification1_icon)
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


    /**
     * Rows are taken from the shared data list, and the current theme is applied to every row as
     * it is drawn.
     */
    public static class SettingsRowAdapter extends SimpleAdapter {

        public SettingsRowAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            View v = null;
            try {
                v = super.getView(position, convertView, parent);

                if (v != null) {
                    LinearLayout ll = (LinearLayout) v.findViewById(R.id.settings_row_layout);

                    // Uses the static instance as the context for theming, not the adapter's own
                    // context.
                    AppCore.getInstance().applyTheme(instance, ll, 3);
                } else if (convertView!=null) {
                    return convertView;
                }
            } catch (Throwable ex) {
                AppCore.getInstance().log(2, "settings SpecialAdapter getView", ex);
            }

            return v;
        }

    }


}
