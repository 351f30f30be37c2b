package com.lanmelio.mizudroid.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import com.lanmelio.mizudroid.app.barcode.BarcodeCaptureActivity;

import app.util.StringUtil;
import app.calllog.AppCore;
import app.tunnel.Engine;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import sip.phone.app.R;

public class Settings extends ListActivity {
    static public Settings instance = null;

    static public boolean loginClickPending = false;
    static public String pendingText = "";
    static public boolean autoSaveEnabled = true;

    public File configFile;
    public String selectedValue;
    public boolean modified;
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
    public TextView titleView = null;
    public Spinner countrySpinner = null;
    public LinearLayout bottomLayout = null;
    public Button footerButton = null;
    public EditText extraEdit = null;
    public LinearLayout searchLayout = null;
    public boolean canSwitchBasic = true;
    public int itemsPerPage = 20;

    public View footerView=null;

    public boolean basicLevel =true;
    public boolean adapterReady =false;
    public SettingsRowAdapter settingsAdapter =null;
    public final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();

    public Bitmap profileBitmap=null;
    public static class SettingsRowAdapter extends SimpleAdapter {
        public SettingsRowAdapter(Context context, final List<HashMap<String, Object>> data,
                           int resource, final String[] from, final int[] to)
        {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View ret=null;
            try
            {
                ret = super.getView(position, convertView, parent);

                if(ret!=null) {

                    LinearLayout ll = ret.findViewById(R.id.settings_row_layout);
                    AppCore.getInstance().styleView(instance,ll,3);

                }
                else if(convertView!=null) return convertView;
            }
            catch (Throwable t)
            {
                AppCore.getInstance().logError(2,"settings SpecialAdapter getView",t);
            }
            return ret;
        }
    }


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
                    AppCore.getInstance().prepareSettings(this);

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

            if(AppCore.getInstance().hasPendingUpdate(true)) AppCore.getInstance().applyPendingUpdate();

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
            AppCore.getInstance().initActivity(this);
            putSettingsNotifications();
            AppCore.refreshState();
            reloadSettings(srcact+"_6");

            // Each key in the from-array binds to the view id at the same index in the to-array.
            // Both arrays must keep the same length and order.
            settingsAdapter = new SettingsRowAdapter(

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
            AppCore.getInstance().styleButton(this,cancelButton);

            Button discButton = footerView.findViewById(R.id.discard_settings);
            AppCore.getInstance().styleButton(this,discButton);

            Button newUserbtn = findViewById(R.id.new_user_registration);
            AppCore.getInstance().styleButton(this,newUserbtn);
            TableRow newUserRow = findViewById(R.id.new_user_registration_row);
            TableRow spacerRow = findViewById(R.id.spacer_row);

            loginSaveButton = findViewById(R.id.login_save_settings);
            AppCore.getInstance().styleButton(this,loginSaveButton);

            Button loginDiscButton = findViewById(R.id.login_discard_settings);
            AppCore.getInstance().styleButton(this,loginDiscButton);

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
            AppCore.getInstance().styleButton(this,actionButton);

            searchLayout = findViewById(R.id.layout_searchsett);
            AppCore.getInstance().styleView(this,searchLayout,1);

            extraEdit = findViewById(R.id.searchsettings);
            ImageButton backspsett = findViewById(R.id.btnbackspace_sett);
            AppCore.getInstance().styleImageButton(this,backspsett,0);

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
                passwordField.setHint("Contrase\u043f\u0457\u0405a / Password");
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
            AppCore.getInstance().styleButton(this,footerButton);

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
                    }catch(Throwable t){AppCore.getInstance().reportError(3,"set onclick for view 8bbgff55",t);}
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

            // The list with its footer is used only when the login page is not chosen, the list is
            // not hidden (or the screen was opened directly or for the profile), and settingsLevel
            // is at least 7. Every other case falls through to the login page.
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

                if(Engine.showServerOnLogin) {
                    editPrimary.setVisibility(View.VISIBLE);
                    String lab= getParameterOrDefault("server_label","Server");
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

                        String str = StringUtil.getText(extraEdit);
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

            setListAdapter(settingsAdapter);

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


                    }catch(Throwable t){AppCore.getInstance().reportError(3,"set onclick for view bvcxuh3sxn",t);}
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

                    }catch(Throwable t){AppCore.getInstance().reportError(3,"set onclick for view ss11qqzzmmpp99",t);}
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
            if (PhoneService.isStarted) {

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
}
