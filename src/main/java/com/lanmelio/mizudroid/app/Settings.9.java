package com.lanmelio.mizudroid.app;
import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.calllog.AppCore;
import app.calllog.CreateAccountClickListener;
import app.calllog.ProviderHelpClickListener;
import app.calllog.SettingsCache;
import app.calllog.SettingsCancelListener;
import app.tunnel.Engine;
import java.io.File;
import java.util.List;
import sip.phone.app.R;

/**
 * List screen for editing settings. Rows map to keys in AppCore.settingsMap, and each tap opens
 * the editor for that setting's type; edits go back into settingsMap, some directly into
 * parameters or preferences.
 */
public class Settings extends ListActivity
{
    public static String defaultSettingNames="settobasefunctionality," +
            "username,transport,proxyaddress,callreceiver,displayname,theme,transport,ringtone," +
            "filters,autoanswer_forward,runservice,enablepush,submenu_integrate,enablepresence," +
            "androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";
    /**
     * Set on every list tap and cleared when a child screen is opened after saving.
     */
    public static boolean isFirstRun=false;
    /**
     * Used as the activity for permission requests and some dialogs.
     */
    public static Settings instance=null;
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
    public File settingsFile;
    public ProgressDialog progressDialog;
    public String currentTitle;
    public boolean busy;
    public EditText usernameField=null;
    public EditText passwordField=null;
    public EditText confirmField=null;
    public EditText editPrimary =null;
    public TextView statusText=null;
    public Button actionButton=null;
    public LinearLayout loginLayout=null;
    public TableRow headerRow=null;
    public String origin="";
    public TextView titleView=null;
    public LinearLayout bottomLayout=null;
    public Button footerButton=null;
    /**
     * Besides its starting 20, this holds the number of the submenu refreshList shows.
     */
    public int itemsPerPage=20;
    public boolean basicLevel=true;
    public int commentPage=0;
    /**
     * Keys whose names and comments get "SIP" and "VoIP" replaced by the app name; checked by
     * substring.
     */
    public String advancedKeys="serveraddress_user,sipusername,password,register,proxyaddress,accounts," +
            "dialerintegration,sipsettings,submenu_integrate,submenu_sipsettings,rejectonvoipbusy";
    /**
     * The local* fields carry the clicked setting from onListItemClick into its dialog callbacks:
     * localUserName is the setting key, localPassword its current or edited value, localServer its
     * type, localDisplayName, localPhoneNumber and localEmail the rest of the value list. Each
     * handler writes the entry back and then resets all six to "", so they only hold data while a
     * setting is being edited.
     */
    public String localUserName="";
    public String localPassword="";
    public String localServer="";
    public String localPhoneNumber="";
    public String localEmail="";
    public String localDisplayName="";
    /**
     * Lets the spinner listener skip its first callback, which comes from the initial selection.
     */
    public boolean notificationShown=false;
    public Bitmap bitmap=null;
    public Handler uiHandler=null;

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
                switchSettingsLevel();
                return;
            }

            localUserName=((TextView) v.findViewById(R.id.sett_name)).getText().toString();

            List<String> valueList;
            // Every read and write of AppCore.settingsMap in this class happens inside
            // synchronized(AppCore.settingsMap); the lock is the map object itself, so any other
            // code touching the map has to lock on that same object.
            synchronized(AppCore.settingsMap)
            {
                valueList = AppCore.settingsMap.get(localUserName);
            }

            // Every settingsMap entry is a five-element list: [0] current value, [1] setting type
            // "0".."8", [2] display name, [3] comma-separated option labels, [4] comma-separated
            // option values. buildValueList is always called with the arguments in that order
            // (value, type, display name, labels, values), so a new writer must keep the same
            // order or later reads here pick up the wrong field. The clicked row's key must be
            // present in settingsMap.
            localPassword=valueList.get(0);
            localServer=valueList.get(1);
            localPhoneNumber = valueList.get(3);
            localEmail = valueList.get(4);
            localDisplayName = valueList.get(2);


            // Both texts come from resources named after the key ("sett_display_name_<key>" and
            // "sett_comment_<key>"), so a new setting key needs both strings.
            String name = getResources().getString(getResStrId("sett_display_name_"+localUserName));
            String comment = getResources().getString(getResStrId("sett_comment_" + localUserName));

            // Brands 27 and 52 rename a few entries; the name is only used as the dialog title.
            if(Engine.brandId==27)
            {
                if (localUserName.equals("submenu_voicequality"))
                {
                    name = getResources().getString(R.string.sett_display_name_submenu_media_2);
                }
                if (localUserName.equals("submenu_general"))
                {
                    name = getResources().getString(R.string.sett_display_name_submenu_general_2);
                }
            }
            else
            if(Engine.brandId==52)
            {
                if (localUserName.equals("accessnumber"))
                {
                    name = "Direct Call";
                }
                if (localUserName.equals("accessnumber_mode"))
                {
                    name = "Direct Call mode";
                }
            }


            // setting types "0".."8" are handled below, any other type is ignored
            if(localServer!=null && localServer.length()>0 && (localServer.equals("0") || localServer.equals("1") || localServer.equals("2") || localServer.equals("3") || localServer.equals("4") || localServer.equals("5") || localServer.equals("6") || localServer.equals("7") || localServer.equals("8")))
            {
                String appname=getParameter("app_name");
                // This is a substring test on advancedKeys, so any key contained in that text
                // matches too, e.g. "username" matches through "sipusername". Both "SIP" and
                // "VoIP" are replaced in title and comment.
                if(Engine.replaceSipWithAppName && advancedKeys.indexOf(localUserName)>=0)
                {
                    name=name.replace("SIP", appname);
                    comment=comment.replace("SIP", appname);
                    name=name.replace("VoIP", appname);
                    comment=comment.replace("VoIP", appname);
                }

                if(localServer.equals("0"))
                {

                    // Booleans are stored as "true"/"false"; any value other than "true" is
                    // switched to "true".
                    if(localPassword.equals("true"))
                    {
                        localPassword="false";
                        if(localUserName.equals("log"))
                        {
                            // Turning the log entry off drops loglevel to 1.
                            saveParameter("loglevel", "1");
                        }
                    }
                    else
                    {
                        localPassword="true";
                        if(localUserName.equals("log"))
                        {
                            // Turning it on raises loglevel to at least 5 and keeps a higher one:
                            // a stored "3" becomes 5, "7" stays 7, an unparsable value counts as
                            // 5. loglastusage records when logging was switched on.
                            int ll=AppCore.parseInt(getParameter("loglevel"), 5);
                            if(ll<5) ll=5;
                            saveParameter("loglevel", Integer.toString(ll));
                            AppCore.logLevel=ll;
                            saveParameter("loglastusage", Long.toString(Engine.now()));
                        }

                        // The setting is saved as on whether or not the storage permissions are
                        // granted; the request only asks.
                        if (localUserName.equals("androidvoicerecording"))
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
                        AppCore.settingsMap.put(localUserName,buildValueList(localPassword,localServer,localDisplayName,localPhoneNumber,localEmail));
                    }
                    localUserName="";
                    localPassword="";
                    // Clearing localServer here matters for control flow: the type checks below
                    // ("1" to "8") run one after another in the same method, and with localServer
                    // now "" none of them matches, so a toggled boolean never falls into another
                    // type's handler.
                    localServer="";
                    localPhoneNumber = "";
                    localEmail = "";
                    localDisplayName = "";

                    this.refreshList(position);

                }

                if(localServer.equals("1"))
                {
                    // The profile picture entry goes to the camera permission flow instead of a
                    // text dialog.
                    if(localUserName.equals("profilepicture"))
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
                    if (localPassword!=null && localPassword.length()>0)
                    {
                        // Credentials keep a text keyboard even when their current value is all
                        // digits, e.g. a username "1001" can still be changed to one with letters;
                        // other settings with a numeric current value get a number keyboard.
                        if(! (localUserName.equals("password") || localUserName.equals("sipusername") || localUserName.equals("username")))
                        {

                            if(AppCore.isNumeric(localPassword))
                            {
                                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            }
                        }

                        String obfuscated=localPassword;

                        if(localUserName.equals("password"))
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
                                obfuscated=localPassword;
                                // Values holding the "encrypted__" marker are decrypted before
                                // being shown, so the user edits the plain value.
                                if(obfuscated.indexOf("encrypted__")>=0)
                                {
                                    obfuscated=AppCore.getInstance().decrypt(obfuscated, "34");
                                }
                            }
                        }
                        else
                        if(localUserName.equals("ringtimeout") || localUserName.equals("calltimeout") )
                        {
                            if(localUserName.length()>3)
                            {
                                // timeouts are stored in milliseconds, edited in seconds
                                localPassword=localPassword.substring(0, localPassword.length()-3);
                                obfuscated=localPassword;
                            }
                        }

                        input.setText(obfuscated);
                    }

                    // Display names get word capitalisation regardless of their current value.
                    if(localUserName.equals("displayname"))
                    {
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    }

                    // When an HTTP basic auth URL is configured, the sipusername and password
                    // entries edit httpbasicauth_usr and httpbasicauth_pwd instead of the SIP
                    // credentials, and the field is prefilled from those parameters.
                    if(Engine.httpBasicAuthUrl!=null && Engine.httpBasicAuthUrl.length()>0)
                    {
                        if(localUserName.equals("sipusername"))
                        {
                            String username=getParameter("httpbasicauth_usr");
                            input.setText(username);
                        }
                        else if(localUserName.equals("password"))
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
                            AppCore.getInstance().log(5, "EVENT, settings onListItemClick 1 ok ("+localUserName+")");

                            // The OK handler works on the shared local* fields, which still
                            // describe the tapped setting while the dialog is open.
                            String value= input.getText().toString();
                            if (value!=null)
                            {
                                if(localUserName.equals("ringtimeout") || localUserName.equals("calltimeout"))
                                {
                                    // Turns the seconds typed by the user back into the stored
                                    // form, e.g. "45" becomes "45000". An empty field becomes
                                    // "000".
                                    value+="000";
                                }

                                localPassword=value;

                                if (localUserName.equals("sipusername") || localUserName.equals("sipusername"))
                                {
                                    if(localPassword!=null && localPassword.length()>0 )
                                    {
                                        // These username checks only show toasts; the value is
                                        // still saved further down in every case. The pattern
                                        // accepts 2 to 120 characters of letters, digits and @ * .
                                        // _ -.
                                        if(!AppCore.isValidUsername(localPassword))
                                        {
                                            showToast(getResources().getString(R.string.err_msg_10));
                                        }
                                        else
                                        {
                                            if(!localPassword.matches("^[A-Za-z0-9@*._-]{2,120}$"))
                                            {
                                                showToast("The username contains special characters which might not be allowed by your SIP server");

                                            }
                                            else
                                            if(localPassword.contains("@"))
                                            {
                                                showToast("The username usually should not contain the server address part.");
                                            }
                                        }
                                    }
                                }

                                // Position of "@" in the text as entered; used to split
                                // "user@domain" input for the username key.
                                int checkdomain=localPassword.indexOf("@");

                                // Only the three spellings "sip:", "SIP:" and "Sip:" are stripped;
                                // the four characters of the prefix are cut off.
                                if (localUserName.equals("sipusername") && (localPassword.indexOf("sip:")==0 || localPassword.indexOf("SIP:")==0 || localPassword.indexOf("Sip:")==0  ))
                                {
                                    localPassword=localPassword.substring(4);
                                }
                                if(localUserName.equals("username"))
                                {
                                    if(localPassword.indexOf("sip:")==0 || localPassword.indexOf("SIP:")==0 || localPassword.indexOf("Sip:")==0  )
                                    {
                                        localPassword=localPassword.substring(4);
                                    }

                                    // An "@" at index 0 does not split. For "1001@host": when
                                    // serveraddress_user is empty it becomes "host"; when it is
                                    // already set, the whole text goes to sipusername if that is
                                    // empty; in both cases username keeps "1001".
                                    if(checkdomain>0 && checkdomain<localPassword.length())
                                    {
                                        String domain=localPassword.substring(checkdomain+1);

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
                                                    saveParameter("sipusername", localPassword);
                                                }
                                            }
                                        }

                                        localPassword=localPassword.substring(0, checkdomain);
                                    }
                                }
                                // A password that still contains "****" is the masked text shown
                                // when passwordDisplayLevel is below 1; skipping the save here
                                // keeps the stored password from being overwritten by the mask
                                // when the user presses OK without typing a new one. Every other
                                // key is always saved.
                                if(!localUserName.equals("password") || localPassword.indexOf("****")<0)
                                {
                                    // In basic auth mode the two credentials go to the
                                    // httpbasicauth_* parameters only and the handler returns
                                    // early, so neither the settingsMap entry nor the "username"
                                    // mirroring below is touched.
                                    if(Engine.httpBasicAuthUrl!=null && Engine.httpBasicAuthUrl.length()>0)
                                    {
                                        if(localUserName.equals("sipusername"))
                                        {
                                            saveParameter("httpbasicauth_usr", localPassword);

                                            refreshList(position, "");
                                            return;
                                        }
                                        if(localUserName.equals("password"))
                                        {
                                            saveParameter("httpbasicauth_pwd", localPassword);

                                            refreshList(position, "");
                                            return;
                                        }
                                    }

                                    // Keeps "username" following sipusername: it is overwritten
                                    // only while it is empty or still equal to the stored
                                    // sipusername, so a username the user set separately is kept.
                                    if (localUserName.equals("sipusername") && (getParameter("username").length()<1 || getParameter("username").equals(getParameter("sipusername"))) )
                                    {
                                        saveParameter("username", localPassword);
                                    }

                                    if(localUserName.equals("extraoption"))
                                    {
                                        // extra options are given as key=value pairs separated by ';'
                                        String extra=localPassword;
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
                                        AppCore.settingsMap.put(localUserName,buildValueList(localPassword,localServer,localDisplayName,localPhoneNumber,localEmail));
                                    }

                                    localUserName="";
                                    localPassword="";
                                    localServer="";
                                    localPhoneNumber = "";
                                    localEmail = "";
                                    localDisplayName = "";
                                }
                            }

                            // The list is refreshed after OK even when nothing was saved, e.g. for
                            // an unchanged masked password.
                            refreshList(position, "");
                        }
                    });

                    builder.setNegativeButton( getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { // cancel button
                            AppCore.getInstance().log(5, "EVENT, settings onListItemClick 1 cancel ("+localUserName+")");

                            // The dialog was opened with the timeout shortened by three digits, so
                            // cancelling re-appends "000" and stores it back; without this,
                            // cancelling would leave localPassword in seconds, e.g. "30" instead
                            // of "30000". Other keys are left untouched on cancel.
                            if(localUserName.equals("ringtimeout") || localUserName.equals("calltimeout") )
                            {
                                localPassword+="000";

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(localUserName,buildValueList(localPassword,localServer,localDisplayName,localPhoneNumber,localEmail));
                                }

                                localUserName="";
                                localPassword="";
                                localServer="";
                                localPhoneNumber = "";
                                localEmail = "";
                                localDisplayName = "";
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
                            if (hasFocus && (localPassword==null || localPassword.length()<=0)) {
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

                if(localServer.equals("2"))
                {
                    String value=localPhoneNumber;
                    String values=localEmail;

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
                    if(localUserName.equals("dialerintegration"))
                    {
                        AppCore.getInstance().checkDialerIntegration();
                        dialerChoices = Build.VERSION.SDK_INT>=25;
                    }

                    final String strings[];
                    final String strings2[];

                    // In basic level a transport of "-1", "0" or "1" gets the fixed four-entry
                    // list; any other current value uses the list stored with the setting.
                    if (basicLevel && localUserName.equals("transport") && localPassword!=null && localPassword.length()>0 && (localPassword.equals("-1") || localPassword.equals("0") || localPassword.equals("1")) )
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
                    if(localPassword!=null && localPassword.length()>0 && !localPassword.equals("-1"))
                    {
                        for(int i=0; i<strings.length; i++)
                        {
                            if(localPassword.equals(strings2[i]))
                            {
                                spos=i;
                                break;
                            }
                        }
                    }

                    if(localUserName.equals("dialerintegration"))
                    {
                        AppCore.getInstance().checkDialerIntegration();
                        // On API 25 and later the dialer list has only Disabled and Enabled: "-1"
                        // and "0" map to Disabled, every other value to Enabled.
                        if(Build.VERSION.SDK_INT>=25)
                        {
                            if((localPassword.equals("-1") || localPassword.equals("0")))
                            {
                                spos=0;
                            }
                            else
                            {
                                spos=1;
                            }
                        }
                    }

                    if (localUserName.equals("callreceiver")) {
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
                    if (localUserName.equals("operation_mode") || localUserName.equals("fine_tune"))
                    {
                        // No item is preselected for the two preset lists. Until an item is tapped
                        // localPassword is "100", which matches none of the preset branches in the
                        // Reconfigure handler, so Reconfigure without a choice stores "100" and
                        // applies nothing.
                        spos=-1;
                        localPassword="100";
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
                            if(localUserName.equals("usetunneling") && strings2[item].equals("2") && !isPaid() && Engine.paidFeaturesLocked)
                            {
                                if(AppCore.checkFeatureAccess("tunneling")>0)
                                {
                                    upgradeToProVersion();
                                }
                                dialog.dismiss();
                                return;
                            }

                            localPassword = strings2[item];

                            // For these two keys a tap only records the chosen preset; nothing is
                            // saved and the dialog stays open until Reconfigure is pressed.
                            if(localUserName.equals("operation_mode") || localUserName.equals("fine_tune"))
                            {
                            }
                            else
                            {
                                // Re-enabling presence while the status is "disable presence" in
                                // either the parameters or the preferences resets it to "online"
                                // in both stores, so presence does not stay off.
                                if (localUserName.equals("enablepresence") && !localPassword.equals("0") && ( getParameter("presencestatus").equalsIgnoreCase("disable presence") || (AppCore.getInstance().getPreference("presencestatus", false)).equalsIgnoreCase("disable presence")))
                                {
                                    saveParameter("presencestatus", "online");
                                    AppCore.getInstance().setPreference("presencestatus", "online");
                                }

                                // Choosing "2" or "5" with no busy forward number set switches the
                                // list to the call divert submenu and opens the forward on busy
                                // editor.
                                if (localUserName.equals("autoanswer_forward") && (localPassword.equals("2") || localPassword.equals("5")))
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
                                        itemsPerPage=AppCore.parseInt("3", 3);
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
                                if ((localUserName.equals("transport") || localUserName.equals("mediaencryption")) && localPassword.equals("2"))
                                {
                                    if(localUserName.equals("transport"))
                                    {
                                        showToast(getResources().getString(R.string.check_enc) + " " + getResources().getString(R.string.sett_display_name_mediaencryption) + " " + getResources().getString(R.string.check_enc2));
                                    }
                                    else
                                    {
                                        showToast(getResources().getString(R.string.check_enc) + " " + getResources().getString(R.string.sett_display_name_transport) + " " + getResources().getString(R.string.check_enc2));
                                    }
                                }

                                if(localUserName.equals("dialerintegration"))
                                {
                                    // dialerintegration_prev_val is set to the opposite of the new
                                    // value in both stores: choosing "0" stores "1", anything else
                                    // stores "0".
                                    if(localPassword.equals("0"))
                                    {
                                        AppCore.getInstance().setPreference("dialerintegration_prev_val","1");
                                        saveParameter("dialerintegration_prev_val","1");
                                    }else
                                    {
                                        AppCore.getInstance().setPreference("dialerintegration_prev_val","0");
                                        saveParameter("dialerintegration_prev_val","0");

                                    }
                                    AppCore.getInstance().checkDialerIntegration();
                                }

                                if(localUserName.equals("textmessaging"))
                                {
                                    // Choosing any text messaging value clears the don't-ask flag
                                    // in both stores.
                                    AppCore.getInstance().setPreference("textmessaging_dontask", "");
                                    saveParameter("textmessaging_dontask", "");
                                }

                                // runservice is saved and the service restarted before the
                                // settingsMap entry is written below, so the restart already sees
                                // the new value through saveParameter.
                                if(localUserName.equals("runservice"))
                                {
                                    saveParameter("runservice", localPassword);
                                    restartService("0");
                                }

                                boolean ask_to_disable_doze=false;
                                synchronized (AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(localUserName, buildValueList(localPassword, localServer, localDisplayName, localPhoneNumber, localEmail));

                                    // callreceiver, runservice and enablepush are kept consistent:
                                    // callreceiver "0" or "1" switches both runservice and
                                    // enablepush off; any other callreceiver value moves each of
                                    // them that was "0" to "-1" (auto). Turning runservice back on
                                    // also asks for the doze exemption.
                                    if (localUserName.equals("callreceiver"))
                                    {
                                        if (localPassword.equals("0") || localPassword.equals("1"))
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
                                    if ((localUserName.equals("runservice") || localUserName.equals("enablepush")) && !localPassword.equals("0"))
                                    {
                                        saveParameter("callreceiver", "2");
                                    }

                                    // The whitelist request runs when runservice is set to
                                    // anything but "2", or enablepush to anything but "-1" or "0".
                                    if ((localUserName.equals("runservice") && !localPassword.equals("2")) || (localUserName.equals("enablepush") && !localPassword.equals("-1") && !localPassword.equals("0")) )
                                    {
                                        AppCore.getInstance().askForWhiteList(instance);
                                        AppCore.getInstance().log(2, "EVENT, AskForWhiteList called form Settings_1");
                                    }

                                    if ((localUserName.equals("runservice") && !localPassword.equals("0")))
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
                                if(localUserName.equals("rejectphoneonvoipbusy"))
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
                                if(localUserName.equals("theme"))
                                {
                                    saveParameter(localUserName, localPassword);
                                    AppCore.getInstance().setPreference(localUserName, localPassword);

                                    // lastStatusCode is static, so it outlives this instance
                                    // across recreate(); it carries the current itemsPerPage (the
                                    // open submenu) into the new one.
                                    lastStatusCode=Settings.this.itemsPerPage;


                                    AppCore.getInstance().log(2, "EVENT, settings apply theme, recreate activity, restart activity, groupCachedActivityRecreate: "+Integer.toString(lastStatusCode));

                                    // recreate() returns, so the clearing, refresh and dismiss
                                    // below still run on this instance.
                                    Settings.this.recreate();
                                }

                                localUserName="";
                                localPassword="";
                                localServer="";
                                localPhoneNumber = "";
                                localEmail = "";
                                localDisplayName = "";

                                refreshList(position, "");

                                dialog.dismiss();
                            }
                        }
                    });
                    if(localUserName.equals("operation_mode") || localUserName.equals("fine_tune"))
                    {
                        builder.setPositiveButton(getResources().getString(R.string.btn_reconfigure), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) // ok button
                            {
                                // "-1" is neither stored nor applied; any other choice is stored
                                // before its preset parameters are written.
                                if (!localPassword.equals("-1"))
                                {
                                    synchronized (AppCore.settingsMap) {
                                        AppCore.settingsMap.put(localUserName, buildValueList(localPassword, localServer, localDisplayName, localPhoneNumber, localEmail));
                                    }
                                }


                                String toast="";

                                if(localUserName.equals("operation_mode"))
                                {
                                    if(localPassword.equals("-1"))
                                    {

                                    }else
                                    if(localPassword.equals("0"))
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
                                    if(localPassword.equals("1"))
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
                                    if(localPassword.equals("2"))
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
                                if(localUserName.equals("fine_tune"))
                                {
                                    if(localPassword.equals("-1"))
                                    {

                                    }else
                                    if(localPassword.equals("0"))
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
                                    if(localPassword.equals("1"))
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
                                    if(localPassword.equals("2"))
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
                                    if(localPassword.equals("3"))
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
                                    if(localPassword.equals("4"))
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
                                    if(localPassword.equals("5"))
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
                                localUserName="";
                                localPassword="";
                                localServer="";
                                localPhoneNumber = "";
                                localEmail = "";
                                localDisplayName = "";

                                refreshList(position, "");


                                dialog.dismiss();
                            }
                        });
                    }
                    builder.show();
                }

                if(localServer.equals("3"))
                {
                    if (localUserName.equals("codec"))
                    {
                        String value=localPhoneNumber;
                        String values=localEmail;
                        String selections=localPassword;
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

                        AppCore.getInstance().styleButton(this,okButton);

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
                                        if (pos[j].equals("12")) {
                                            opus_uwb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (strings[i].equals(getResources().getString(R.string.codec__OPUS_SWB))) {
                                    ops_swb.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < pos.length; j++) {
                                        if (pos[j].equals("13")) {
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
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 2 optimal("+localUserName+")");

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
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 20 ok ("+localUserName+")");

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
                                localPassword="";
                                for(int i=0; i<pos.length; i++)
                                {
                                    if(pos[i].length()>0)
                                    {
                                        if (localPassword.length()>0)
                                        {
                                            localPassword=localPassword + "," + pos[i];
                                        }else
                                        {
                                            localPassword=localPassword + pos[i];
                                        }
                                    }
                                }

                                dialog.cancel();

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(localUserName,buildValueList(localPassword,localServer,localDisplayName,localPhoneNumber,localEmail));
                                }

                                localUserName="";
                                localPassword="";
                                localServer="";
                                localPhoneNumber = "";
                                localEmail = "";
                                localDisplayName = "";
                            }
                        });
                    }
                }

                // Second type "3" dialog: a single preferred codec instead of a set.
                if(localServer.equals("3"))
                {
                    if (localUserName.equals("prefcodec"))
                    {
                        String value=localPhoneNumber;
                        String values=localEmail;
                        String selection=localPassword;
                        AlertDialog.Builder prefcodecDialog=new AlertDialog.Builder(this);


                        View prefcodecView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adialog_prefcodec, (ViewGroup) findViewById(R.id.prefcodec_root_layout));

                        String strings[]=value.split(",");
                        String strings2[]=values.split(",");

                        final Button okButton = (Button) prefcodecView.findViewById(R.id.btn_prefcodec_ok);

                        AppCore.getInstance().styleButton(this,okButton);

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

                                localPassword="-1";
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
                                    localPassword = "1";
                                }
                                else
                                {
                                    // Unchecking the selected codec falls back to automatic
                                    // ("-1").
                                    auto.setChecked(true);
                                    localPassword="-1";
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
                                    localPassword="2";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    localPassword="-1";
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
                                    localPassword="3";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    localPassword="-1";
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
                                    localPassword="4";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    localPassword="-1";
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
                                    localPassword="5";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    localPassword="-1";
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
                                    localPassword="6";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    localPassword="-1";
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
                                        localPassword="8";

                                    }
                                    else
                                    {
                                        g729.setChecked(false);
                                        showToast(getResources().getString(R.string.g729_notpaid));
                                        auto.setChecked(true);
                                        localPassword="-1";
                                    }
                                }
                                else
                                {
                                    auto.setChecked(true);
                                    localPassword="-1";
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
                                    localPassword="10";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    localPassword="-1";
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
                                    localPassword="11";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    localPassword="-1";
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
                                    localPassword="13";

                                }
                                else
                                {
                                    auto.setChecked(true);
                                    localPassword="-1";
                                }
                            }
                        });

                        okButton.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                // The OK button stores whatever the last tap left in
                                // localPassword; with no tap that is the stored value, so it is
                                // written back unchanged.
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 30 ok: "+localPassword+"; ("+localUserName+")");

                                dialog.cancel();

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(localUserName,buildValueList(localPassword,localServer,localDisplayName,localPhoneNumber,localEmail));
                                }

                                localUserName="";
                                localPassword="";
                                localServer="";
                                localPhoneNumber = "";
                                localEmail = "";
                                localDisplayName = "";
                            }
                        });
                    }
                }

                if(localServer.equals("4"))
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

                    if (localPassword!=null && localPassword.length()>0)
                    {
                        input.setText(localPassword);
                    }

                    layout.addView(input);

                    builder.setView(layout);

                    builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) // ok button
                        {

                            AppCore.getInstance().log(5, "EVENT, settings onListItemClick 11 ok ("+localUserName+")");
                            String value= input.getText().toString();
                            if (value!=null) localPassword=value;

                            synchronized(AppCore.settingsMap)
                            {
                                AppCore.settingsMap.put(localUserName,buildValueList(localPassword,localServer,localDisplayName,localPhoneNumber,localEmail));
                            }

                            localUserName="";
                            localPassword="";
                            localServer="";
                            localPhoneNumber = "";
                            localEmail = "";
                            localDisplayName = "";

                            refreshList(position, "");
                        }
                    });

                    builder.setNegativeButton( getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { // cancel button
                            // Cancel leaves the stored value unchanged.
                            dialog.cancel();
                            AppCore.getInstance().log(5, "EVENT, settings onListItemClick 11 cancel ("+localUserName+")");


                        }
                    });


                    final AlertDialog dialog = builder.create();

                    dialog.setTitle(name);
                    dialog.setIcon(R.drawable.dropdown);

                    dialog.show();


                }

                if(localServer.equals("5"))
                {
                    // isFirstRun is set at the top of every tap, so this runs each time a child
                    // screen is opened: pending settings are written to the settings file before
                    // the new activity starts.
                    if(isFirstRun)
                    {
                        isFirstRun=false;
                        saveTempSettingsMap();

                        AppCore.saveSettings(AppCore.getInstance().getSettingsFile());

                        AppCore.getInstance().logMessage("EVENT, Settings on open new activity, Settings saved to file",5);
                    }

                    AppCore.getInstance().log(4, "EVENT, settings onListItemClick start activity: "+localUserName);
                    // Only filters, numrewriterulesadv and accounts open a screen; other type "5"
                    // keys do nothing here.
                    if (localUserName.equals("filters"))
                    {
                        Intent i = new Intent(Settings.this,
                                Filters.class);

                        startActivity(i);
                    }

                    if (localUserName.equals("numrewriterulesadv"))
                    {
                        Intent i = new Intent(Settings.this,
                                RewriteRules.class);

                        startActivity(i);
                    }

                    if (localUserName.equals("accounts"))
                    {
                        Intent i = new Intent(Settings.this,
                                Accounts.class);

                        startActivity(i);
                    }
                }

                if(localServer.equals("6"))
                {

                    if (localUserName.equals("submenu_sipsettings"))
                    {
                        // itemsPerPage holds the submenu number refreshList shows (sipsettings 1,
                        // media 2, calldivert 3, general 4, advanced_artcl 6, video 8, profile 9);
                        // the fallback argument of parseInt is never used with these literals.
                        // refreshList(0) starts the submenu at the top.
                        itemsPerPage=AppCore.parseInt("1", 5);

                        refreshList(0);
                        title=getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_sipsettings);

                        // The SIP submenu title follows the same app name replacement as the
                        // setting names.
                        if(Engine.replaceSipWithAppName) title=title.replace("SIP", getParameter("app_name"));
                        titleView.setText(title);



                    }
                    else if (localUserName.equals("submenu_media"))
                    {
                        itemsPerPage=AppCore.parseInt("2", 5);

                        refreshList(0);
                        titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_media));


                    }
                    else if (localUserName.equals("submenu_video"))
                    {
                        itemsPerPage=AppCore.parseInt("8", 0);

                        refreshList(0);
                        titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_video));


                    }
                    else if (localUserName.equals("submenu_calldivert"))
                    {
                        itemsPerPage=AppCore.parseInt("3", 0);

                        refreshList(0);
                        titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_calldivert));


                    }
                    else if (localUserName.equals("submenu_profile"))
                    {
                        itemsPerPage=AppCore.parseInt("9", 0);

                        refreshList(0);
                        titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_profile));


                    }
                    else if (localUserName.equals("submenu_general"))
                    {
                        itemsPerPage=AppCore.parseInt("4", 0);

                        refreshList(0);
                        titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_general));


                    } else if (localUserName.equals("submenu_integrate"))
                    {

                    }
                    else if (localUserName.equals("submenu_advanced_artcl"))
                    {
                        // This submenu keeps the current title.
                        itemsPerPage=6;
                        refreshList(0);
                    }
                }

                if(localServer.equals("7"))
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
                    if(localPassword!=null && localPassword.length()>0 && !localPassword.equals("-1"))
                    {
                        for(int i= 0; i<String_prv.length; i++)
                        {
                            if (localPassword.equals(value[i]))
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

                    notificationShown = false;

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            // the first call comes from the initial selection, only later ones are user choices
                            if(notificationShown == true)
                            {
                                // The chosen entry's value is stored at once and the local fields
                                // are cleared.
                                localPassword=value2[pos];

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(localUserName,buildValueList(localPassword,localServer,localDisplayName,localPhoneNumber,localEmail));
                                }

                                localUserName="";
                                localPassword="";
                                localServer="";
                                localPhoneNumber = "";
                                localEmail = "";
                                localDisplayName = "";
                            }

                            notificationShown = true;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }

                // Type "8" covers one-off actions and custom dialogs chosen by key.
                if(localServer.equals("8"))
                {
                    if(localUserName.equals("reset_settings"))
                    {
                        // Reset settings asks for confirmation before resetting and showing the
                        // result toast.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setMessage(this.getResources().getString(R.string.reset_settings_msg));
                        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 13 ok ("+localUserName+")");

                                AppCore.getInstance().resetSettings(instance);

                                showToast(getResources().getString(R.string.reset_settings_msg2));
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 13 cancel ("+localUserName+")");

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
                        if (localUserName.equals("new_user_artcl"))
                        {
                            AppCore.getInstance().openUrl((Context) this, "https://www.voipshop.example/whmcs/register.php");
                        }
                        if (localUserName.equals("recharge_artcl"))
                        {
                            AppCore.getInstance().openUrl((Context) this, "https://www.voipshop.example/whmcs/clientarea.php");
                        }
                    }
                    if(localUserName.equals("devtest")) {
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
                        final String strings[] = localPassword.split(",");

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
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 14 ok ("+localUserName+")");
                                localPassword="";

                                // Written back in checkbox order, e.g. only test 1 and test 9
                                // checked gives "1,0,0,0,0,0,0,0,1".
                                if(test_1.isChecked()) localPassword=localPassword+"1,"; else localPassword=localPassword+"0,";
                                if(test_2.isChecked()) localPassword=localPassword+"1,"; else localPassword=localPassword+"0,";
                                if(test_3.isChecked()) localPassword=localPassword+"1,"; else localPassword=localPassword+"0,";
                                if(test_4.isChecked()) localPassword=localPassword+"1,"; else localPassword=localPassword+"0,";
                                if(test_5.isChecked()) localPassword=localPassword+"1,"; else localPassword=localPassword+"0,";
                                if(test_6.isChecked()) localPassword=localPassword+"1,"; else localPassword=localPassword+"0,";
                                if(test_7.isChecked()) localPassword=localPassword+"1,"; else localPassword=localPassword+"0,";
                                if(test_8.isChecked()) localPassword=localPassword+"1,"; else localPassword=localPassword+"0,";
                                if(test_9.isChecked()) localPassword=localPassword+"1"; else localPassword=localPassword+"0";

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(localUserName,buildValueList(localPassword,localServer,localDisplayName,localPhoneNumber,localEmail));
                                }

                                localUserName="";
                                localPassword="";
                                localServer="";
                                localPhoneNumber = "";
                                localEmail = "";
                                localDisplayName = "";
                            }
                        });

                        final AlertDialog dialog = builder.create();

                        dialog.setTitle(title);
                        dialog.setIcon(R.drawable.icon);

                        dialog.show();
                    }

                    // This key only logs; nothing is changed.
                    if(localUserName.equals("settobasefunctionality"))
                    {
                        AppCore.getInstance().log(2, "ERROR, settobasefunctionality not implemented any more");
                    }
                    if(localUserName.equals("aec_orig"))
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
                        final String strings[] = localPassword.split(",");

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
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 15 ok ("+localUserName+")");
                                localPassword="";

                                // Modes are written in fixed order whatever the click order:
                                // software and fast checked give "1,3"; nothing checked gives "".
                                if(auto.isChecked()) localPassword=localPassword+"-1,";
                                if(none.isChecked()) localPassword=localPassword+"0,";
                                if(software.isChecked()) localPassword=localPassword+"1,";
                                if(natives.isChecked()) localPassword=localPassword+"2,";
                                if(fast.isChecked()) localPassword=localPassword+"3,";
                                if(ddec_v.isChecked()) localPassword=localPassword+"4,";

                                // drop the trailing comma
                                if(localPassword.length()>0) localPassword= localPassword.substring(0,localPassword.length()-1);

                                synchronized(AppCore.settingsMap)
                                {
                                    AppCore.settingsMap.put(localUserName,buildValueList(localPassword,localServer,localDisplayName,localPhoneNumber,localEmail));
                                }

                                localUserName="";
                                localPassword="";
                                localServer="";
                                localPhoneNumber = "";
                                localEmail = "";
                                localDisplayName = "";
                            }
                        });

                        final AlertDialog dialog = builder.create();

                        dialog.setTitle(title);
                        dialog.setIcon(R.drawable.dropdown);

                        dialog.show();


                        auto.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 16 auto ("+localUserName+")");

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
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 17 none ("+localUserName+")");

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
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 18 soft ("+localUserName+")");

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
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 19 native ("+localUserName+")");

                                if (natives.isChecked())
                                {
                                    none.setChecked(false);
                                    auto.setChecked(false);
                                }

                                if(auto.isChecked()==false && natives.isChecked()==false && natives.isChecked()==false && fast.isChecked()==false && ddec_v.isChecked()==false)
                                {
                                    auto.setChecked(true);
                                }
                            }
                        });

                        fast.setOnClickListener(new OnClickListener() {
                            public void onClick(View v)
                            {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 20 fast ("+localUserName+")");

                                if (fast.isChecked())
                                {
                                    none.setChecked(false);
                                    auto.setChecked(false);
                                }

                                if(auto.isChecked()==false && natives.isChecked()==false && fast.isChecked()==false && fast.isChecked()==false && ddec_v.isChecked()==false)
                                {
                                    auto.setChecked(true);
                                }
                            }
                        });

                        ddec_v.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 21 dercrease ("+localUserName+")");

                                if (ddec_v.isChecked()) {
                                    none.setChecked(false);
                                    auto.setChecked(false);
                                }

                                if(auto.isChecked()==false && natives.isChecked()==false && fast.isChecked()==false && ddec_v.isChecked()==false && ddec_v.isChecked()==false)
                                {
                                    auto.setChecked(true);
                                }

                            }
                        });

                    }

                    // The server address gets its own dialog with a help button and optional top
                    // domain suffix.
                    if(localUserName.equals("serveraddress_user"))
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
                            localPassword = getParameter("upperserver");
                        }

                        if(localPassword!=null && localPassword.length()>0)
                        {
                            // The top domain is removed for display and appended again on OK:
                            // stored "srv1" + topDomain shows as "srv1".
                            String shownAddress=localPassword;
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
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 22 ok ("+localUserName+")");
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

                                    localPassword = value;

                                    // With an upper server the address is saved to upperserver
                                    // (and to serveraddress_user when serverAddressMode is above
                                    // 0) and the handler returns before the settingsMap write and
                                    // before refreshList.
                                    if (Engine.useUpperServer )
                                    {
                                        saveParameter("upperserver", localPassword);
                                        if (Engine.serverAddressMode > 0) {
                                            saveParameter("serveraddress_user", localPassword);
                                        }
                                        localUserName = "";
                                        localPassword = "";
                                        localServer = "";
                                        localPhoneNumber = "";
                                        localEmail = "";
                                        localDisplayName = "";

                                        return;
                                    }


                                    if (Engine.serverAddressMode > 0)
                                    {
                                        // With warnOnDomainAddress set, an address containing a
                                        // dot after its first character is refused with an alert
                                        // and nothing is saved.
                                        if(Engine.warnOnDomainAddress && localPassword.indexOf(".")>0)
                                        {

                                            AppCore.getInstance().showAlert(instance, getResources().getString(R.string.warning), getResources().getString(R.string.warning_msg_2), true);

                                            return;
                                        }

                                        // Only in serverAddressMode above 0 is the address
                                        // lowercased. It is written into serveraddress_orig's list
                                        // only when it contains a dot after index 0 or equals one
                                        // fixed literal; otherwise it is still stored below.
                                        localPassword=localPassword.toLowerCase();

                                        if(localPassword.indexOf(".")>0 || localPassword.toLowerCase().equals("mizu"))
                                        {
                                            synchronized (AppCore.settingsMap)
                                            {
                                                List<String> valueList = AppCore.settingsMap.get("serveraddress_orig");
                                                valueList.set(0, localPassword);

                                                AppCore.settingsMap.put(localUserName, valueList);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        synchronized (AppCore.settingsMap) {
                                            List<String> valueList = AppCore.settingsMap.get("serveraddress_orig");
                                            valueList.set(0, localPassword);

                                            AppCore.settingsMap.put(localUserName, valueList);
                                        }
                                    }

                                    // This write replaces whatever the branches above put under
                                    // localUserName, so the entry always ends up with the type and
                                    // option fields of the tapped row.
                                    synchronized (AppCore.settingsMap)
                                    {
                                        AppCore.settingsMap.put(localUserName, buildValueList(localPassword, localServer, localDisplayName, localPhoneNumber, localEmail));
                                    }

                                    localUserName = "";
                                    localPassword = "";
                                    localServer = "";
                                    localPhoneNumber = "";
                                    localEmail = "";
                                    localDisplayName = "";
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
                                if (hasFocus && (localPassword==null || localPassword.length()<=0)) {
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
                                AppCore.getInstance().log(5, "EVENT, settings onListItemClick 23 help ("+localUserName+")");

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
                    if(localUserName.equals("ringtone"))
                    {
                        title = getResources().getString(R.string.ringtone_title) + " " + getParameter("app_name");
                        // The picker starts on the stored ringtone only when it is longer than two
                        // characters; silent is hidden and default offered.
                        String strings = getParameter(localUserName);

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
}
