/*
 * Shows the saved SIP accounts as a list where the user picks the active account, enables or
 * disables accounts, and adds, edits or deletes them through dialogs. All account data lives in
 * the shared AppCore.accountList, one list of strings per account. The code reads and writes it by
 * index: 0 username, 1 active flag, 2 settings file name, 3 call log name, 4 password, 5 server, 6
 * friendly name, 7 enabled flag, 8 register interval, 9 proxy, 10 realm, 11 caller id. Changes
 * that affect the active account set settingsDirty, and onPause then saves the accounts and
 * reloads that account's settings and call log. The row adapter reaches back into the screen
 * through the static activeInstance.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.calllog.AppCore;
import app.tunnel.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sip.phone.app.R;

/**
 * The activity and its static row adapter share the account list through static fields. Every
 * lifecycle method and click handler catches Throwable and logs it, so a failure leaves the screen
 * open rather than crashing it.
 */
public class Accounts extends ListActivity {
    /**
     * Set in onCreate and cleared in onDestroy. AccountListAdapter uses it to reach the list view
     * and toasts, and the save path passes it to Settings.openSettings.
     */
    public static Accounts activeInstance = null;
    /**
     * Set whenever the active account or its settings change. onPause reads it to decide whether
     * to reload settings and call history, then resets it.
     */
    public boolean settingsDirty = false;
    /**
     * True while the screen is asking for the first account. The add dialog then fills its fields
     * from the current settings and does not finish the activity after saving. populateList sets
     * it, and onPause and a successful save with at least one account clear it.
     */
    public boolean prefillCredentials = false;
    /**
     * Row maps bound by the list adapter: "radio_account" holds a Boolean active flag and
     * "account_username" holds the label shown. It is rebuilt from AppCore.accountList on each
     * populateList call.
     */
    public final ArrayList<HashMap<String, Object>> accounts = new ArrayList<>();

    /**
     * Holds the row currently being read inside populateList's loop; after the loop it points at
     * the last account.
     */
    public List<String> current_account = null;

    /**
     * Registers with AppCore, applies the theme, wires the add button and the long-press edit, and
     * shows which account is active in the instruction text. The list itself is filled in
     * onResume, not here.
     */
    public void onCreate(Bundle paramBundle) {
        String str = "";
        try {
            super.onCreate(paramBundle);
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().initContext(this, "");
            setContentView(R.layout.accounts_list);
            AppCore.applyTheme(this);
            AppCore.getInstance().applyTheme(this);
            AppCore.getInstance().logEvent("EVENT, accounts created", 5);
            activeInstance = this;
            ImageButton localImageButton = (ImageButton) findViewById(R.id.add_account);
            localImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    try {
                        AppCore.getInstance().log(5, "EVENT, accounts onCreate addaccount onclick");
                        // The -5 position is never read when isEdit is false; only the edit path
                        // indexes accountList with it.
                        showAccountDialog(false, -5);
                    } catch (Throwable th) {
                        AppCore.getInstance().logException(3, "set onclick for view ggss67jj", th);
                    }
                }
            });
            // Takes the username of the first account whose active flag is "true". If none is
            // active, the label shows an empty name.
            if (AppCore.accountList != null) {
                for (int i = 0; i < AppCore.accountList.size(); i++) {
                    if (AppCore.accountList.get(i).get(1) != null && AppCore.accountList.get(i).get(1).equals("true")) {
                        str = AppCore.accountList.get(i).get(0);
                        // A server suffix is added only when server input is enabled and the
                        // username has no '@' after its first character. For example, "user1" with
                        // server "pbx" becomes "user1@pbx", while "user1@pbx" is left as it is.
                        if (AppCore.getInstance().isServerInputEnabled() && str.indexOf("@") < 1) {
                            str = str + "@" + AppCore.accountList.get(i).get(5);
                        }
                        break;
                    }
                }
            }
            TextView localTextView = (TextView) findViewById(R.id.text_instructions);
            localTextView.setText(getResources().getString(R.string.accounts_instructions1) + "\n"
                    + getResources().getString(R.string.active_account) + " " + str + "\n"
                    + getResources().getString(R.string.accounts_instructions2));

            // PhoneService keeps this flag true while the screen is visible. onRestart and
            // onResume set it, and onPause, onStop and onDestroy clear it.
            PhoneService.accountsScreenOpen = true;

            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        AppCore.getInstance().log(5, "EVENT, accounts onCreate listview onlongclick edit account");
                        switchAccount(position);  // make the long-pressed account the active one before editing
                        // switchAccount has already refreshed the list, so the row at position is
                        // still the same account when the dialog reads it.
                        showAccountDialog(true, position);
                    } catch (Throwable t) {
                        AppCore.getInstance().logError(2, "accounts OnItemLongClickListener", t);
                    }
                    return true; // consume the event so the normal item click does not follow
                }
            });

        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "create accounts", th);
        }
    }

    /**
     * Empties the displayed rows, persists the account list, and when settingsDirty is set reloads
     * the global settings and call history so that they match the account now marked active.
     */
    public void onPause() {
        try {
            super.onPause();
            PhoneService.accountsScreenOpen = false;
            this.prefillCredentials = false;
            // An adapter over the emptied accounts list leaves the list showing nothing while
            // paused; onResume builds a new adapter after repopulating.
            AccountListAdapter adapter = new AccountListAdapter(this, this.accounts, R.layout.accounts_row,
                    new String[]{"radio_account", "account_username", "account_enabled"},
                    new int[]{R.id.radio_account, R.id.account_username, R.id.checkbox_account});
            this.accounts.clear();
            setListAdapter(adapter);
            // Account changes made through the dialogs, switching or the checkboxes are written
            // out here even when settingsDirty is false.
            AppCore.saveAccounts();
            if (this.settingsDirty) {
                this.settingsDirty = false;
                // getSettingsFile is expected to name the active account's own settings file. When
                // that file exists, its values replace the in-memory settings.
                if (AppCore.fileExists(AppCore.getInstance().getSettingsFile())) {  // settings file of the account exists
                    AppCore.readSettingsFile(AppCore.getInstance().getSettingsFile());
                    // Settings.instance exists only while the settings screen is alive, so every
                    // write to it in this class checks for null first.
                    if (Settings.instance != null) Settings.instance.createTempSettingsMap();
                } else {
                    // With no saved settings file, default settings are built, and then only the
                    // active account's username is carried into "sipusername".
                    Settings.initializeSettings(this, false);
                    //copy the active account's username to the current settings
                    String str = "";
                    if (AppCore.accountList != null) {
                        for (int i = 0; i < AppCore.accountList.size(); i++) {
                            if (AppCore.accountList.get(i).get(1).equals("true")) {
                                str = AppCore.accountList.get(i).get(0);
                                break;
                            }
                        }
                    }
                    AppCore.getInstance().setSetting("sipusername", str);
                    if (Settings.instance != null) Settings.instance.saveParameter("sipusername", str);
                }
                // The call log is swapped as well, so the history shown belongs to the account now
                // active.
                if (AppCore.fileExists(AppCore.getInstance().getCallLogFileName())) {  // call history file exists
                    PhoneService.callLog = AppCore.readList(AppCore.getInstance().getCallLogFileName());
                }
            }
            AppCore.getInstance().logEvent("EVENT, accounts paused", 5);
        } catch (Throwable localThrowable) {
            AppCore.getInstance().logError(2, "accounts pause", localThrowable);
        }
    }

    public void onRestart() {
        try {
            super.onRestart();
            PhoneService.accountsScreenOpen = true;
            AppCore.getInstance().logEvent("EVENT, accounts restarted", 5);
        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "accounts restart", th);
        }
    }

    /**
     * Rebuilds the row maps and attaches a fresh adapter each time the screen comes to the front.
     * When there are no accounts, populateList opens the add dialog instead.
     */
    public void onResume() {
        try {
            super.onResume();
            PhoneService.accountsScreenOpen = true;
            // Records when the screen came to the front, in the same time base as
            // Engine.nowMillis.
            PhoneService.accountsResumedAt = Engine.nowMillis();
            AccountListAdapter adapter = new AccountListAdapter(this, this.accounts, R.layout.accounts_row,
                    new String[]{"radio_account", "account_username", "account_enabled"},
                    new int[]{R.id.radio_account, R.id.account_username, R.id.checkbox_account});
            // populateList runs before setListAdapter, so the adapter's first layout pass already
            // sees the filled accounts list.
            populateList();
            ListView localListView = getListView();
            setListAdapter(adapter);
            registerForContextMenu(getListView());
            localListView.setTextFilterEnabled(false);
            AppCore.getInstance().logEvent("EVENT, accounts resumed", 5);
        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "accounts resume", th);
        }
    }

    public void onStop() {
        try {
            super.onStop();
            PhoneService.accountsScreenOpen = false;
            AppCore.getInstance().logEvent("EVENT, accounts stopped", 5);
        } catch (Throwable localThrowable) {
            AppCore.getInstance().logError(2, "accounts stop", localThrowable);
        }
    }

    public void onDestroy() {
        try {
            super.onDestroy();
            activeInstance = null;
            AppCore.getInstance().logEvent("EVENT, accounts destroyed", 5);
            PhoneService.accountsScreenOpen = false;
        } catch (Throwable localThrowable) {
            AppCore.getInstance().logError(2, "accounts destroy", localThrowable);
        }
    }

    /**
     * Each touch or key on this screen refreshes PhoneService.lastFlagTime with the current Engine
     * time.
     */
    public void onUserInteraction() {
        try {
            PhoneService.lastFlagTime = Engine.nowMillis();
        } catch (Throwable th) {
            AppCore.getInstance().logError(3, "accounts onUserInteraction", th);
        }
    }

    public void onConfigurationChanged(Configuration paramConfiguration) {
        try {
            super.onConfigurationChanged(paramConfiguration);
        } catch (Throwable localThrowable) {
            AppCore.getInstance().logError(2, "accounts onConfigurationChanged", localThrowable);
        }
    }

    /**
     * Long toast centred vertically. The dialog validation uses it for its messages because the
     * dialog has to stay open.
     */
    public void showToast(String paramString) {
        try {
            Toast toast = Toast.makeText(this, paramString, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "accounts ShowToast", th);
        }
    }

    /**
     * Builds the add/edit dialog. With isEdit true, fields are filled from accountList at position
     * and fall back to the global settings for empty values. On OK the input is validated, the
     * account row is written or appended, the global settings are rewritten for it, and its
     * settings file is saved. With isEdit false, position is not used.
     */
    public void showAccountDialog(boolean isEdit, final int position) {
        try {
            String strTitle = getResources().getString(R.string.add_account);
            if(isEdit)
                strTitle = getResources().getString(R.string.edit_account);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The dialog layout is inflated against the screen's root_layout view as its parent.
            View layout = inflater.inflate(R.layout.adialog_accounts, (ViewGroup) findViewById(R.id.root_layout));

            final TextView serverLabel = (TextView) layout.findViewById(R.id.ac_server_label);

            final EditText friendlynameInput = layout.findViewById(R.id.ac_friendlyname_filed);
            final TextView friendlynameLabel = layout.findViewById(R.id.ac_friendlyname_label);
            // The friendly name field appears only when at least one account exists. For the very
            // first account the name is later derived as username@server.
            if (AppCore.getAccountCount() > 0) {
                friendlynameInput.setVisibility(View.VISIBLE);
                friendlynameLabel.setVisibility(View.VISIBLE);
            } else {
                friendlynameInput.setVisibility(View.GONE);
                friendlynameLabel.setVisibility(View.GONE);
            }
            final EditText serverInput = layout.findViewById(R.id.ac_server_filed);
            final EditText usernameInput = (EditText) layout.findViewById(R.id.ac_username_filed);
            final EditText passwordInput = (EditText) layout.findViewById(R.id.ac_password_filed);
            final EditText regivalInput = (EditText) layout.findViewById(R.id.ac_regival_filed);
            final CheckBox cloneInput = (CheckBox) layout.findViewById(R.id.clone_acc);
            final LinearLayout advancedLayout = (LinearLayout) layout.findViewById(R.id.ac_advanced_layout);
            final EditText calleridInput = (EditText) layout.findViewById(R.id.ac_callerid_filed);
            final EditText displaynameInput = layout.findViewById(R.id.ac_displayname_filed);
            final EditText proxyaddressInput = (EditText) layout.findViewById(R.id.ac_proxyaddress_filed);
            final EditText realmInput = (EditText) layout.findViewById(R.id.ac_realm_filed);

            final TextView advancedLink = layout.findViewById(R.id.ac_advanced_link);

            // A positive "ever_registered" setting makes a new account start with the global proxy
            // address already filled in.
            int serverlocked = AppCore.getInstance().getIntSetting("ever_registered", 0, false);
            String loadedstr;

            // When editing, the proxy comes from index 9 of the row, if present. The full edit
            // block further down sets it again with a settings fallback.
            if(isEdit){
                if (AppCore.accountList != null && AppCore.accountList.get(position) != null && AppCore.accountList.get(position).get(9) != null && AppCore.accountList.get(position).get(9).length() > 0) {
                    loadedstr = AppCore.accountList.get(position).get(9);
                    proxyaddressInput.setText(loadedstr);
                }
            }else if (serverlocked > 0) {
                loadedstr = AppCore.getInstance().getSetting("proxyaddress", false);
                proxyaddressInput.setText(loadedstr);
            }

            // Clone defaults to checked for a new account and unchecked for an edit. Checked
            // clears the old credentials but keeps other settings. Unchecked wipes the whole
            // settings map except a fixed list of keys.
            if(isEdit){
                cloneInput.setChecked(false);
            }else{
                cloneInput.setChecked(true);
            }
            advancedLink.setPaintFlags(advancedLink.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
            // The advanced section's starting visibility comes from the layout, so the link text
            // is chosen to match it rather than assumed.
            advancedLink.setText(advancedLayout.getVisibility()==View.VISIBLE?
                    getResources().getString(R.string.ac_hideadvanced):getResources().getString(R.string.ac_showadvanced));
            advancedLink.setOnClickListener(new View.OnClickListener() {

                public void onClick(View param1View) {
                    try {
                        AppCore.getInstance().log(5, "EVENT, accounts advancedLink onclick");

                        if(advancedLayout.getVisibility()==View.VISIBLE){
                            advancedLink.setText(getResources().getString(R.string.ac_showadvanced));
                            advancedLayout.setVisibility(View.GONE);
                        }else{
                            advancedLink.setText(getResources().getString(R.string.ac_hideadvanced));
                            advancedLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Throwable th) {
                        AppCore.getInstance().logException(3, "set onclick for view ahhrrrrs", th);
                    }
                }
            });

            String serverSetting;

            // Both server input being enabled and the server not being hidden are needed to show
            // the server field. Otherwise the field is GONE, and the OK handler skips server
            // validation because it checks visibility.
            if (AppCore.getInstance().isServerInputEnabled() && !Engine.serverHidden) {
                serverSetting = AppCore.getInstance().getSetting("serveraddress_user", false);
                if (serverSetting != null && serverSetting.length() > 0) {
                    serverInput.setText(serverSetting);
                }
            } else {
                serverLabel.setVisibility(View.GONE);
                serverInput.setVisibility(View.GONE);
            }
            // The current global register interval is the default for both add and edit. The edit
            // block overwrites it with the row's value when there is one.
            String intervalSetting = AppCore.getInstance().getSetting("registerinterval", false);
            if (intervalSetting != null && intervalSetting.length() > 0) {
                regivalInput.setText(intervalSetting);
            }

            // First-account mode prefills server, username and password from whatever global
            // settings already exist. The server is filled only if server input is enabled.
            if (this.prefillCredentials) {
                String prefillServer = AppCore.getInstance().getSetting("serveraddress_user", false);
                String prefillUsername = AppCore.getInstance().getSetting("sipusername", false);
                String prefillPassword = AppCore.getInstance().getSetting("password", false);
                if (AppCore.getInstance().isServerInputEnabled() && prefillServer != null && prefillServer.length() > 0) {
                    serverInput.setText(prefillServer);
                }
                if (prefillUsername != null && prefillUsername.length() > 0) {
                    usernameInput.setText(prefillUsername);
                }
                if (prefillPassword != null && prefillPassword.length() > 0) {
                    passwordInput.setText(prefillPassword);
                }
            }

            if (isEdit) {
                List<String> currentAccount = AppCore.getInstance().getCurrentAccount();
                String server = "";
                // The friendly name is read from getCurrentAccount rather than from accountList at
                // position; the other fields come from the row.
                friendlynameInput.setText(currentAccount != null ? AppCore.getInstance().getCurrentAccount().get(6) : "");
                String callerId = "";
                String password = "";
                String registerInterval = "";
                String username = "";
                String proxy = "";
                String realm = "";
                // Each field is taken from the row only when it is non-null and non-empty, so the
                // empty-string defaults above remain for missing values.
                if (AppCore.accountList != null && AppCore.accountList.get(position) != null) {
                    if (AppCore.accountList.get(position).get(5) != null && AppCore.accountList.get(position).get(5).length() > 0) {
                        server = AppCore.accountList.get(position).get(5);
                    }
                    if (AppCore.accountList.get(position).get(11) != null && AppCore.accountList.get(position).get(11).length() > 0) {
                        callerId = AppCore.accountList.get(position).get(11);
                    }
                    if (AppCore.accountList.get(position).get(4) != null && AppCore.accountList.get(position).get(4).length() > 0) {
                        password = AppCore.accountList.get(position).get(4);
                    }
                    if (AppCore.accountList.get(position).get(8) != null && AppCore.accountList.get(position).get(8).length() > 0) {
                        registerInterval = AppCore.accountList.get(position).get(8);
                    }
                    if (AppCore.accountList.get(position).get(0) != null && AppCore.accountList.get(position).get(0).length() > 0) {
                        username = AppCore.accountList.get(position).get(0);
                    }
                    if (AppCore.accountList.get(position).get(9) != null && AppCore.accountList.get(position).get(9).length() > 0) {
                        proxy = AppCore.accountList.get(position).get(9);
                    }
                    if (AppCore.accountList.get(position).get(10) != null && AppCore.accountList.get(position).get(10).length() > 0) {
                        realm = AppCore.accountList.get(position).get(10);
                    }
                }
                // Empty or whitespace-only row values fall back to the global settings one by one.
                // For example, a row with no realm shows the "realm" setting.
                if (server.trim().length() < 1) {
                    server = AppCore.getInstance().getSetting("serveraddress_user", false);
                }
                // The caller id falls back first to "username" and then to "sipusername", so an
                // account with neither stored shows its SIP username.
                if (callerId.trim().length() < 1) {
                    callerId = AppCore.getInstance().getSetting("username", false);
                }
                if (callerId.trim().length() < 1) {
                    callerId = AppCore.getInstance().getSetting("sipusername", false);
                }
                if (password.trim().length() < 1) {
                    password = AppCore.getInstance().getSetting("password", false);
                }
                if (registerInterval.trim().length() < 1) {
                    registerInterval = AppCore.getInstance().getSetting("registerinterval", false);
                }
                if (username.trim().length() < 1) {
                    username = AppCore.getInstance().getSetting("sipusername", false);
                }
                if (proxy.trim().length() < 1) {
                    proxy = AppCore.getInstance().getSetting("proxyaddress", false);
                }
                if (realm.trim().length() < 1) {
                    realm = AppCore.getInstance().getSetting("realm", false);
                }
                // The display name is never stored in the account row, so it always comes from the
                // global settings.
                String displayName = AppCore.getInstance().getSetting("displayname", false);
                // If both the row and the settings give no interval, the running configuration's
                // registerInterval value is shown.
                if (registerInterval == null || registerInterval.length() < 1) {
                    registerInterval = Long.toString(PhoneService.getConfig().registerInterval);
                }
                // The server text is set only if the field is visible, matching the OK handler,
                // which reads and checks it only in that case.
                if (serverInput.getVisibility() == View.VISIBLE) {
                    serverInput.setText(server);
                }
                usernameInput.setText(username);
                passwordInput.setText(password);
                regivalInput.setText(registerInterval);

                calleridInput.setText(callerId);
                displaynameInput.setText(displayName);
                proxyaddressInput.setText(proxy);
                realmInput.setText(realm);
            }

            builder.setView(layout);
            // The positive button gets a null listener here and its real handler in onShow.
            // Setting it there means the dialog does not close by itself when a check fails.
            builder.setPositiveButton("Ok", (DialogInterface.OnClickListener) null);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    AppCore.getInstance().log(5, "EVENT, accounts AddAccount cancel onclick");
                }
            });
            final AlertDialog accountDialog = builder.create();
            final EditText finalDisplaynameInput = displaynameInput;
            final EditText finalRealmInput = realmInput;
            final CheckBox finalCloneInput = cloneInput;
            accountDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialog) {
                    // -1 is DialogInterface.BUTTON_POSITIVE. The button exists only once the
                    // dialog is shown, which is why this runs in the show listener.
                    Button localButton = accountDialog.getButton(-1);
                    // own click handler so that the dialog stays open when validation fails
                    localButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View param2View) {
                            try {
                                AppCore.getInstance().log(5, "EVENT, accounts AddAccount ok onclick");

                                String friendlyName = friendlynameInput.getText().toString().trim();
                                String server = serverInput.getText().toString().trim();
                                String username = usernameInput.getText().toString().trim();
                                String password = passwordInput.getText().toString().trim();
                                String registerInterval = regivalInput.getText().toString().trim();

                                if ((serverInput.getVisibility() == View.VISIBLE) && (server == null || server.length() < 3)) {
                                    if (username != null && username.contains("@")) {
                                        server = username.substring(username.lastIndexOf('@') + 1);
                                    }
                                    if (server == null || server.length() < 3) {
                                        showToast(getResources().getString(R.string.dialog_ac_srv_msg));
                                        return;
                                    }
                                }

                                // With strict usernames, "ab" fails with err_msg_9 followed by "
                                // 3". Without strict mode, any non-empty name passes this check.
                                int minlength = AppCore.getInstance().isStrictUsername() ? 3 : 1;
                                if (username == null || username.length() < 1) {
                                    showToast(getResources().getString(R.string.err_msg_4));
                                    return;
                                }
                                if (username.length() < minlength) {
                                    showToast(getResources().getString(R.string.err_msg_9) + " " + Integer.toString(minlength));
                                    return;
                                }
                                if (!AppCore.isValidUsername(username)) {
                                    showToast(getResources().getString(R.string.err_msg_10));
                                    return;
                                }
                                // Both checks below only warn: a username with '@' or with
                                // characters outside the pattern (or over 120 characters) is still
                                // saved.
                                if (username.contains("@")) {
                                    showToast("The username should not contain the server part.");
                                }
                                if (!username.matches("^[A-Za-z0-9@*._-]{2,120}$")) {
                                    showToast("The username contains special characters which might not be allowed by your SIP server");
                                }
                                if (password == null || password.length() < 1) {
                                    showToast(getResources().getString(R.string.err_msg_5));
                                    return;
                                }
                                // An empty or non-numeric interval is stored as "-1", for example
                                // "abc" becomes "-1". "-1" itself is accepted explicitly, because
                                // isNumeric alone is not relied on for it.
                                if (registerInterval.length() < 1 || (!AppCore.isNumeric(registerInterval) && !registerInterval.equals("-1"))) {
                                    registerInterval = "-1";
                                }

                                String callerId = calleridInput.getText().toString().trim();
                                String displayName = finalDisplaynameInput.getText().toString().trim();
                                String proxy = proxyaddressInput.getText().toString().trim();
                                String realm = finalRealmInput.getText().toString().trim();

                                // Each save gets a new file name from the current Engine time and
                                // the username. For example, time 1000 and user "user1" give
                                // "softphonesettings_1000_user1", so an edit also moves the
                                // account to a new settings file.
                                String settingsFile = "softphonesettings_" + Long.toString(Engine.nowMillis()) + "_" + username;
                                // Every account is made inactive first. The saved or added account
                                // is then the only one marked "true" at index 1.
                                if (AppCore.accountList != null) {
                                    for (int i = 0; i < AppCore.accountList.size(); i++) {
                                        AppCore.accountList.get(i).set(1, "false");
                                    }
                                }
                                // When the friendly name is empty, it becomes username@server.
                                // With the server field hidden and nothing derived, that gives
                                // "user1@".
                                if (friendlyName == null || friendlyName.trim().length() < 1) {
                                    friendlyName = username + "@" + server;
                                }

                                // Edit overwrites all fields of the existing row in place, keeping
                                // its list position. It also marks the row active and enabled and
                                // resets the call log name to "softphonecalllog".
                                if (isEdit && AppCore.accountList != null && AppCore.accountList.get(position) != null) {
                                    AppCore.accountList.get(position).set(0, username);
                                    AppCore.accountList.get(position).set(1, "true");
                                    AppCore.accountList.get(position).set(2, settingsFile);
                                    AppCore.accountList.get(position).set(3, "softphonecalllog");
                                    AppCore.accountList.get(position).set(4, password);
                                    AppCore.accountList.get(position).set(5, server);
                                    AppCore.accountList.get(position).set(6, friendlyName);
                                    AppCore.accountList.get(position).set(7, "true");
                                    AppCore.accountList.get(position).set(8, registerInterval);
                                    AppCore.accountList.get(position).set(9, proxy);
                                    AppCore.accountList.get(position).set(10, realm);
                                    AppCore.accountList.get(position).set(11, callerId);
                                    AppCore.accountList.get(position).set(12, "");
                                    AppCore.accountList.get(position).set(13, "");
                                    AppCore.accountList.get(position).set(14, "");
                                } else {
                                    // New accounts are appended as active and enabled, with the
                                    // same field order as the edit branch.
                                    AppCore.addAccount(username, true, settingsFile, "softphonecalllog", password, server, friendlyName, true, registerInterval, proxy, realm, callerId, "", "", "");
                                }
                                // This makes onPause reload settings for the now-active account
                                // even after finish closes the screen.
                                settingsDirty = true;

                                boolean cloneSettings = finalCloneInput.isChecked();
                                String keptAuliansw;
                                String keptAuliansw2;
                                String keptAllCallCount;
                                // An unchecked clone box wipes the in-memory settings and reopens
                                // them from scratch, then writes back only the values read here.
                                if(!cloneSettings) {
                                    // keep these settings across the reset
                                    keptAuliansw = AppCore.getInstance().getSetting("auliansw");
                                    keptAuliansw2 = AppCore.getInstance().getSetting("auliansw2");
                                    keptAllCallCount = AppCore.getInstance().getSetting("allcallcount");
                                    String keptCurrTunneledCall = AppCore.getInstance().getSetting("currtunneledcall");
                                    String keptAppName = AppCore.getInstance().getSetting("app_name");
                                    String keptProfilePicture = AppCore.getInstance().getSetting("profilepicture");
                                    String keptDisplayName = AppCore.getInstance().getSetting("displayname");
                                    String keptEmail = AppCore.getInstance().getSetting("email");
                                    String keptProfileStatusText = AppCore.getInstance().getSetting("profilestatustext");
                                    String keptPresenceStatus = AppCore.getInstance().getSetting("presencestatus");
                                    String keptShareLocation = AppCore.getInstance().getSetting("share_location");
                                    String keptTheme = AppCore.getInstance().getSetting("theme");
                                    String keptLog = AppCore.getInstance().getSetting("log");
                                    String keptLogLevel = AppCore.getInstance().getSetting("loglevel");

                                    // The map is emptied and replaced while holding the old
                                    // instance's lock, so other code locking on it does not see it
                                    // half cleared.
                                    synchronized (AppCore.settingsMap) {
                                        AppCore.settingsMap.clear();
                                        AppCore.settingsMap = null;
                                        AppCore.settingsMap = new HashMap<>();
                                    }
                                    // Settings.openSettings receives this screen through the
                                    // static activeInstance.
                                    Settings.openSettings(Accounts.activeInstance);

                                    // Each saved value goes back into AppCore and, when the
                                    // settings screen exists, into Settings too.
                                    AppCore.getInstance().setSetting("auliansw", keptAuliansw);
                                    if (Settings.instance != null) Settings.instance.saveParameter("auliansw", keptAuliansw);
                                    AppCore.getInstance().setSetting("auliansw2", keptAuliansw2);
                                    if (Settings.instance != null) Settings.instance.saveParameter("auliansw2", keptAuliansw2);
                                    AppCore.getInstance().setSetting("allcallcount", keptAllCallCount);
                                    if (Settings.instance != null) Settings.instance.saveParameter("allcallcount", keptAllCallCount);
                                    AppCore.getInstance().setSetting("currtunneledcall", keptCurrTunneledCall);
                                    if (Settings.instance != null) Settings.instance.saveParameter("currtunneledcall", keptCurrTunneledCall);
                                    AppCore.getInstance().setSetting("app_name", keptAppName);
                                    if (Settings.instance != null) Settings.instance.saveParameter("app_name", keptAppName);
                                    AppCore.getInstance().setSetting("profilepicture", keptProfilePicture);
                                    if (Settings.instance != null) Settings.instance.saveParameter("profilepicture", keptProfilePicture);
                                    AppCore.getInstance().setSetting("displayname", keptDisplayName);
                                    if (Settings.instance != null) Settings.instance.saveParameter("displayname", keptDisplayName);
                                    AppCore.getInstance().setSetting("email", keptEmail);
                                    if (Settings.instance != null) Settings.instance.saveParameter("email", keptEmail);
                                    AppCore.getInstance().setSetting("profilestatustext", keptProfileStatusText);
                                    if (Settings.instance != null) Settings.instance.saveParameter("profilestatustext", keptProfileStatusText);
                                    AppCore.getInstance().setSetting("presencestatus", keptPresenceStatus);
                                    if (Settings.instance != null) Settings.instance.saveParameter("presencestatus", keptPresenceStatus);
                                    AppCore.getInstance().setSetting("share_location", keptShareLocation);
                                    if (Settings.instance != null) Settings.instance.saveParameter("share_location", keptShareLocation);
                                    AppCore.getInstance().setSetting("theme", keptTheme);
                                    if (Settings.instance != null) Settings.instance.saveParameter("theme", keptTheme);
                                    AppCore.getInstance().setSetting("log", keptLog);
                                    if (Settings.instance != null) Settings.instance.saveParameter("log", keptLog);
                                    AppCore.getInstance().setSetting("loglevel", keptLogLevel);
                                    if (Settings.instance != null) Settings.instance.saveParameter("loglevel", keptLogLevel);

                                } else {
                                    //clear important credentials
                                    AppCore.getInstance().setSetting("sipusername", "");
                                    // The clone path keeps all settings but blanks the old
                                    // account's credentials, server addresses and proxy, so
                                    // nothing from the previous account carries over.
                                    if (Settings.instance != null) Settings.instance.saveParameter("sipusername", "");

                                    AppCore.getInstance().setSetting("username", "");
                                    if (Settings.instance != null) Settings.instance.saveParameter("username", "");

                                    AppCore.getInstance().setSetting("password", "");
                                    if (Settings.instance != null) Settings.instance.saveParameter("password", "");

                                    AppCore.getInstance().setSetting("serveraddress_user", "");
                                    if (Settings.instance != null) Settings.instance.saveParameter("serveraddress_user", "");
                                    AppCore.getInstance().setSetting("serveraddress_orig", "");
                                    if (Settings.instance != null) Settings.instance.saveParameter("serveraddress_orig", "");

                                    AppCore.getInstance().setSetting("proxyaddress", "");
                                    if (Settings.instance != null) Settings.instance.saveParameter("proxyaddress", "");
                                }

                                // An empty server, which happens when the field is hidden, leaves
                                // "serveraddress_user" as the branch above left it.
                                if(server.length() > 0) {
                                    AppCore.getInstance().setSetting("serveraddress_user", server);
                                    if (Settings.instance != null) Settings.instance.saveParameter("serveraddress_user", server);
                                }
                                // The username, caller id, password and interval are written on
                                // every save, and the caller id goes into the "username" setting.
                                AppCore.getInstance().setSetting("sipusername", username);
                                if (Settings.instance != null) Settings.instance.saveParameter("sipusername", username);
                                AppCore.getInstance().setSetting("username", callerId);
                                if (Settings.instance != null) Settings.instance.saveParameter("username", callerId);
                                AppCore.getInstance().setSetting("password", password);
                                if (Settings.instance != null) Settings.instance.saveParameter("password", password);
                                AppCore.getInstance().setSetting("registerinterval", registerInterval);
                                if (Settings.instance != null) Settings.instance.saveParameter("registerinterval", registerInterval);

                                // With clone checked and the advanced section open, the advanced
                                // fields are written even when empty, which clears them. Otherwise
                                // only non-empty values replace the existing settings.
                                boolean editadvanced = finalCloneInput.isChecked() && advancedLayout.getVisibility() == View.VISIBLE;
                                if(editadvanced || callerId.length() > 0) {
                                    AppCore.getInstance().setSetting("username", callerId);
                                    if (Settings.instance != null) Settings.instance.saveParameter("username", callerId);
                                }
                                if(editadvanced || displayName.length() > 0) {
                                    AppCore.getInstance().setSetting("displayname", displayName);
                                    if (Settings.instance != null) Settings.instance.saveParameter("displayname", displayName);
                                }
                                if(editadvanced || proxy.length() > 0) {
                                    AppCore.getInstance().setSetting("proxyaddress", proxy);
                                    if (Settings.instance != null) Settings.instance.saveParameter("proxyaddress", proxy);
                                }
                                if(editadvanced || realm.length() > 0) {
                                    AppCore.getInstance().setSetting("realm", realm);
                                    if (Settings.instance != null) Settings.instance.saveParameter("realm", realm);
                                }
                                // The rebuilt settings go into the new account-specific file named
                                // above.
                                AppCore.saveSettings(settingsFile);
                                AppCore.getInstance().logEvent("EVENT, Accounts Settings saved to file", 5);
                                // Reads back whatever settings file is currently reported as
                                // active, so memory reflects the file just written.
                                AppCore.readSettingsFile(AppCore.getInstance().getSettingsFile());

                                // refreshList(0) shows the new active radio state without changing
                                // the scroll position.
                                refreshList(0);

                                if (isEdit) {
                                    showToast(getResources().getString(R.string.accounts_saved));
                                } else {
                                    showToast(getResources().getString(R.string.accounts_created));
                                }
                                // Sets Settings.itemsPerPage to AppCore.toInt("20", 0), only when
                                // the settings screen exists.
                                if (Settings.instance != null) Settings.instance.itemsPerPage = AppCore.toInt("20", 0);
                                // Sets PhoneService.pendingCallId to 1 after each successful save.
                                PhoneService.pendingCallId = 1;
                                // In first-account mode the screen stays open after saving. The
                                // flag is cleared only afterwards, so this save does not finish
                                // the activity.
                                if(!prefillCredentials)
                                    finish();
                                if(AppCore.getAccountCount() > 0)
                                    prefillCredentials = false;
                            } catch (Throwable th) {
                                AppCore.getInstance().logError(2, "accounts AddAccount OK click", th);
                            }
                            // Reached only on success or after an exception. The early returns
                            // above skip it, so the dialog stays open for correction.
                            accountDialog.cancel();
                        }
                    });
                }
            });
            accountDialog.setTitle(strTitle);
            accountDialog.setIcon(R.drawable.dropdown);
            accountDialog.show();
        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "accounts AddAccount", th);
        }
    }

    /**
     * Handles the delete control in a row. After confirmation it deletes the account's settings
     * file, its "_backup" copy and its call history file, plus the two shared backup files, then
     * removes the row, saves the list and moves the active flag when needed.
     */
    public void DeleteAccountClickHandle(View param1View) {
        try {
            AlertDialog confirmDialog;
            // The clicked view's parent is the row, so its list position gives the accountList
            // index to delete.
            final int i = getListView().getPositionForView((View) param1View.getParent());
            String title = getResources().getString(R.string.dialog_ac_deltitle);
            String message = getResources().getString(R.string.dialog_ac_delmsg) + " " + AppCore.accountList.get(i).get(0) + " ?";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(message);
            builder.setIcon(R.drawable.icon_warning);
            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // step records how far the delete got. It is included in the error log when
                    // something throws.
                    int step = 0;
                    try {
                        List<String> account = AppCore.accountList.get(i);
                        AppCore.getInstance().log(5, "EVENT, accounts DeleteAccountClickHandle ok onclick, position: " + Integer.toString(i) + "; username: " + account.get(0));
                        step = 1;
                        // The active flag is read before removal, because after remove(i) the
                        // index points at another account.
                        boolean wasActive = account.get(1).equals("true");
                        step = 2;
                        if (AppCore.fileExists(account.get(2))) {  // settings file
                            AppCore.deleteFile(account.get(2));
                            AppCore.getInstance().log(5, "EVENT, accounts DeleteAccountClickHandle settings file also deleted: " + account.get(2));
                        }
                        if (AppCore.fileExists(account.get(2) + "_backup")) {  // settings file backup
                            AppCore.deleteFile(account.get(2) + "_backup");
                            AppCore.getInstance().log(5, "EVENT, accounts DeleteAccountClickHandle settings file backup also deleted: " + account.get(2) + "_backup");
                        }
                        if (AppCore.fileExists(account.get(3))) {  // call history file
                            AppCore.deleteFile(account.get(3));
                            AppCore.getInstance().log(5, "EVENT, accounts DeleteAccountClickHandle call history file also deleted: " + account.get(3));
                        }
                        // These backup files are not per account, so deleting any account removes
                        // them for all.
                        if (AppCore.fileExists("msettingsbackup.dat")) {  // settings backup
                            AppCore.deleteFile("msettingsbackup.dat");
                        }
                        if (AppCore.fileExists("mcontactsbackup.dat")) {  // contacts backup
                            AppCore.deleteFile("mcontactsbackup.dat");
                        }
                        settingsDirty = true;
                        // The list is saved right after removal, before the active flag is moved,
                        // so the file can briefly have no active account.
                        AppCore.accountList.remove(i);
                        AppCore.saveAccounts();
                        // Deleting the active account makes the first remaining account active and
                        // enabled. When none remain, nothing is marked.
                        if (wasActive) {
                            step = 9;
                            if (AppCore.accountList.size() > 0) {
                                step = 10;
                                AppCore.accountList.get(0).set(1, "true");
                                AppCore.accountList.get(0).set(7, "true");
                            }
                        }
                        step = 11;
                        // Refreshes before the settings reload while accounts remain, and again
                        // after it. With no accounts left, populateList opens the add dialog.
                        if (AppCore.getAccountCount() > 0)
                            refreshList(0);
                        step = 12;
                        if (AppCore.fileExists(AppCore.getInstance().getSettingsFile())) {
                            step = 13;
                            AppCore.readSettingsFile(AppCore.getInstance().getSettingsFile());
                        }
                        step = 14;
                        refreshList(0);
                    } catch (Throwable th) {
                        AppCore.getInstance().logError(2, "accounts DeleteAccountClickHandle OK click (" + Integer.toString(step)  + ") ", th);
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    AppCore.getInstance().log(5, "EVENT, accounts DeleteAccountClickHandle cancel onclick");
                }
            });
            confirmDialog = builder.create();
            confirmDialog.setTitle(title);
            confirmDialog.setIcon(R.drawable.dropdown);
            confirmDialog.show();
        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "accounts DeleteAccountClickHandle", th);
        }
    }

    /**
     * A tap on a row makes that account active. A tap on the already active row only refreshes the
     * list.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            super.onListItemClick(l, v, position, id);
            switchAccount(position);
        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "accounts list onclick", th);
        }
    }

    /**
     * Rebuilds the row maps from AppCore.accountList in list order, so row positions equal
     * accountList indices, which every click handler relies on. With no accounts, it switches to
     * first-account mode and opens the add dialog, leaving the rows empty.
     */
    public final void populateList() {
        try {
            this.accounts.clear();
            AppCore.getInstance().log(2, "EVENT, accounts populateList exec");

            // This runs on each resume or refresh, so deleting the last account or returning to
            // the screen with none reopens the add dialog.
            if (AppCore.getAccountCount() < 1) {
                this.prefillCredentials = true;
                showAccountDialog(false, -5);
                return;
            }

            if (AppCore.accountList != null) {
                for (int i = 0; i < AppCore.accountList.size(); i++) {
                    this.current_account = null;
                    this.current_account = AppCore.accountList.get(i);
                    String str1 = this.current_account.get(0);
                    String str2 = this.current_account.get(5);
                    String str3 = this.current_account.get(6);
                    // The label is the trimmed friendly name, or username@server when it is null
                    // or blank. For example, user "user1" on server "pbx" shows "user1@pbx".
                    if (str3 == null) {
                        str3 = "";
                    }
                    str3 = str3.trim();
                    if (str3.length() < 1) {
                        str3 = str1 + "@" + str2;
                    }
                    HashMap localHashMap = new HashMap();
                    // The radio button binds to a Boolean that is true only when index 1 is
                    // exactly "true". The row map has no "account_enabled" entry, so getView sets
                    // the checkbox itself.
                    localHashMap.put("radio_account", this.current_account.get(1).equals("true")? true : false);
                    localHashMap.put("account_username", str3);
                    this.accounts.add(localHashMap);
                }
            }
        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "populate accounts page", th);
        }
    }

    /**
     * Builds a new adapter over the accounts list, repopulates it, and scrolls so that a deep
     * position stays visible. pos is a row index; 0 means no scrolling.
     */
    public void refreshList(int pos) {
        try {
            AccountListAdapter adapter = new AccountListAdapter(this, this.accounts, R.layout.accounts_row,
                    new String[]{"radio_account", "account_username", "account_enabled"},
                    new int[]{R.id.radio_account, R.id.account_username, R.id.checkbox_account});
            // Attaching the adapter over an empty list first clears the old rows before
            // populateList refills the same list object that the adapter wraps.
            this.accounts.clear();
            setListAdapter(adapter);
            // If there are no accounts, populateList opens the add dialog here, and the list stays
            // empty.
            populateList();
            setListAdapter(adapter);
            registerForContextMenu(getListView());
            ListView localListView = getListView();
            // Only positions above 3 scroll, to the row before it. For example, pos 5 selects row
            // 4, and pos 0 to 3 leave the list where it is.
            if (pos > 3) {
                localListView.setSelection(pos - 1);
            }
            localListView.setTextFilterEnabled(false);
        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "accounts list refresh", th);
        }
    }

    /**
     * SimpleAdapter for account rows. It styles each row and drives the enabled checkbox from
     * index 7 of the matching account, so that at least one account stays enabled and active.
     */
    public static class AccountListAdapter extends SimpleAdapter {
        public AccountListAdapter(Context context, List<HashMap<String, Object>> data,
                                  int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * Binds the radio and label through SimpleAdapter, then sets the checkbox and attaches a
         * new click listener on each call, including for recycled views.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                View v = super.getView(position, convertView, parent);
                if (v != null) {
                    LinearLayout localLinearLayout = (LinearLayout) v.findViewById(R.id.accounts_row_layout);
                    // Row styling goes through AppCore.styleLayout, with the screen passed in
                    // through activeInstance.
                    AppCore.getInstance().styleLayout(activeInstance, localLinearLayout, 3);
                }
                final CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox_account);

                // The checkbox is checked unless index 7 is exactly "false". A missing row or a
                // null activeInstance leaves it as bound.
                if(AppCore.accountList != null && AppCore.accountList.size() > position) {
                    String str = AppCore.accountList.get(position).get(7);
                    if(activeInstance != null) {
                        if (str.equals("false"))
                            checkbox.setChecked(false);
                        else
                            checkbox.setChecked(true);
                    }
                }

                // The listener looks the position up again at click time instead of using
                // getView's position, because recycled views can move.
                checkbox.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View param2View) {
                        try {
                            AppCore.getInstance().log(2, "EVENT, accounts SpecialAdapter enabled checkbox onclick");
                            CheckBox temp = (CheckBox) param2View;
                            if (activeInstance != null) {
                                ListView listView = activeInstance.getListView();
                                if (listView != null) {
                                    // getPositionForView gives a negative value for a view not in
                                    // the list, and the range check below ignores such clicks.
                                    int position = listView.getPositionForView((View) temp);
                                    if (AppCore.accountList != null && AppCore.accountList.size() > position && position >= 0) {
                                        boolean newvalue = temp.isChecked();
                                        // Unchecking is refused when fewer than two accounts
                                        // exist, and the box is rechecked so the only account
                                        // stays enabled.
                                        if(! newvalue) {
                                            if (AppCore.accountList.size() < 2) {  //at least 2 accounts are needed to disable one
                                                activeInstance.showToast(activeInstance.getResources().getString(R.string.acc_warn_disable));
                                                temp.setChecked(true);
                                                return;
                                            }
                                            temp.setChecked(false);
                                            // The account is disabled first. The steps below then
                                            // make sure some enabled account is also active.
                                            AppCore.accountList.get(position).set(7, Boolean.toString(false));
                                            boolean isdisablingdefaultaccount  = false;
                                            if (AppCore.accountList.get(position).get(1).equals("true")) {  //current default account
                                                AppCore.accountList.get(position).set(1, Boolean.toString(false));
                                                isdisablingdefaultaccount = true;
                                                activeInstance.settingsDirty = true;
                                            }
                                            // When the disabled account was active, the first
                                            // account still enabled becomes active, the screen
                                            // refreshes and the handler stops. If none is enabled,
                                            // the code falls through to the next check.
                                            if (isdisablingdefaultaccount) {
                                                //set the other enabled account active
                                                for(int i=0; i<AppCore.accountList.size(); i++){
                                                    if (AppCore.accountList.get(i).get(7).equals("true")) {
                                                        AppCore.accountList.get(i).set(1, Boolean.toString(true));
                                                        activeInstance.showToast(activeInstance.getResources().getString(R.string.acc_must_enabled));
                                                        AppCore.getInstance().log(2, "EVENT, accounts SpecialAdapter enabled checkbox set to_1: " + Boolean.toString(newvalue) + " for account: " + AppCore.accountList.get(position).get(6) + " - " + AppCore.accountList.get(position).get(0));
                                                        activeInstance.refreshList(0);
                                                        return;
                                                    }
                                                }
                                            }
                                            // Checks whether any account at all remains enabled
                                            // after this change.
                                            boolean newdefaultselected = false;
                                            for (int i = 0; i < AppCore.accountList.size(); i++) {
                                                if (AppCore.accountList.get(i).get(7).equals("true")) {
                                                    newdefaultselected = true;
                                                    break;
                                                }
                                            }
                                            // When none is enabled, the first row other than the
                                            // tapped one is made active and enabled, then the list
                                            // refreshes.
                                            if(!newdefaultselected){
                                                //enable another account and make it active
                                                for(int i=0; i<AppCore.accountList.size(); i++){
                                                    if(i == position) continue;
                                                    AppCore.accountList.get(i).set(1, Boolean.toString(true));
                                                    AppCore.accountList.get(i).set(7, Boolean.toString(true));
                                                    activeInstance.showToast(activeInstance.getResources().getString(R.string.acc_must_enabled));
                                                    AppCore.getInstance().log(2, "EVENT, accounts SpecialAdapter enabled checkbox set to_2: " + Boolean.toString(newvalue) + " for account: " + AppCore.accountList.get(position).get(6) + " - " + AppCore.accountList.get(position).get(0));
                                                    activeInstance.refreshList(0);
                                                    return;
                                                }
                                                return;
                                            }
                                            // Other accounts still enabled: only the tapped row
                                            // changed, so a plain refresh shows it.
                                            activeInstance.refreshList(0);
                                            AppCore.getInstance().log(2, "EVENT, accounts SpecialAdapter enabled checkbox set to_3: " + Boolean.toString(newvalue) + " for account: " + AppCore.accountList.get(position).get(6) + " - " + AppCore.accountList.get(position).get(0));
                                        } else {
                                            // Checking the box only sets index 7 to "true"; it
                                            // does not change which account is active.
                                            temp.setChecked(true);
                                            AppCore.accountList.get(position).set(7, Boolean.toString(true));
                                            AppCore.getInstance().log(2, "EVENT, accounts SpecialAdapter enabled checkbox set to_4: " + Boolean.toString(newvalue) + " for account: " + AppCore.accountList.get(position).get(6) + " - " + AppCore.accountList.get(position).get(0));
                                            activeInstance.refreshList(0);
                                        }

                                    }
                                }
                            }
                        } catch (Throwable th) {
                            AppCore.getInstance().logException(3, "set onclick for view nhbvvvcqqq555333", th);
                        }
                    }
                });

                return v;
            } catch (Throwable th) {
                AppCore.getInstance().logError(2, "accounts SpecialAdapter getView", th);
                // An exception while building the row is logged, and null is returned for that
                // position.
                return null;
            }
        }
    }

    /**
     * Makes the account at position the only active one, and enables it, when it is not already
     * active. The list is refreshed and scrolled either way.
     */
    public void switchAccount(int position) {
        try {
            if (AppCore.accountList != null) {
                AppCore.getInstance().log(2, "EVENT, accounts onListItemClick 1");
                // The row is switched only if its flag is exactly "false"; when it is already
                // active, only the refresh below runs.
                if (AppCore.accountList.get(position).get(1).equals("false")) {
                    AppCore.getInstance().log(2, "EVENT, accounts onListItemClick 2");
                    for (int i = 0; i < AppCore.accountList.size(); i++) {
                        if (i == position) {
                            AppCore.accountList.get(i).set(1, "true");
                            AppCore.accountList.get(i).set(7, "true");  // the active account is also enabled
                            AppCore.getInstance().log(2, "EVENT, accounts onListItemClick, selected active account: " + AppCore.accountList.get(i).get(0));
                        } else {
                            AppCore.accountList.get(i).set(1, "false");
                            AppCore.getInstance().log(2, "EVENT, accounts onListItemClick, set as inactive account: " + AppCore.accountList.get(i).get(0));
                        }
                    }
                    // Setting the dirty flag makes onPause load the newly active account's
                    // settings and call log.
                    settingsDirty = true;
                }
                // The tapped position is passed on, so refreshList keeps a row far down the list
                // in view.
                refreshList(position);
            } else {
                AppCore.getInstance().log(2, "EVENT, accounts SwitchAccount accountsL is NULL");
            }
        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "accounts SwitchAccount", th);
        }
    }

    /**
     * Memory-trim events are passed on to the running PhoneService, if any, tagged with
     * "accounts".
     */
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        PhoneService phoneService = PhoneService.instance;
        if(phoneService != null)
            phoneService.handleTrimMemory(level, "accounts");
    }
}
