/*
 * Shows one call log entry (name, number and call type, read from intent extras) and offers call,
 * message, save-contact or edit-contact actions, plus a video call from the options menu. Voice
 * and video calls pass through handleWifiOnly and then startCall. Video calls also go through a
 * camera permission check whose result returns in onRequestPermissionsResult through
 * pendingVideoNumber. Messages go through startChat, which picks a transport, and then
 * startChatActivity. Most actions finish this screen after starting the next one.
 * PhoneService.callLogPopupVisible is true from creation until onDestroy.
 */
package com.lanmelio.mizudroid.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.calllog.AppCore;
import app.calllog.DialpadFragment;
import app.calllog.SettingsCache;
import app.tunnel.Engine;

import sip.phone.app.R;

public class CallLogDetails extends MyBaseActivity {

    /**
     * Exactly one of the two is made visible in onCreate; both are hidden again in onDestroy.
     */
    public LinearLayout saveLayout = null, editLayout = null;

    /**
     * These three are static, so each new instance overwrites the values that any other instance
     * reads.
     */
    public static String number;
    public static String contactName;
    /**
     * Codes "0" outgoing, "1" incoming, "2" or "3" missed; any other value leaves the type text as
     * the layout has it.
     */
    public static String callType;
    /**
     * Set by startChat and passed by startChatActivity as the Chat intent's "action" extra.
     */
    public String chatAction = "";

    /**
     * Time of the last accepted call or chat; a second attempt within 1000 ms is dropped.
     */
    public long lastCallMillis = 0;
    public long lastChatMillis = 0;

    public static CallLogDetails activeInstance = null;
    /**
     * Holds the video number across the asynchronous camera permission request; it is cleared once
     * the result is handled.
     */
    public String pendingVideoNumber = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // activeInstance serves as the Context for the Wi-Fi check and the chat and web-page
            // launches.
            activeInstance = this;
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().initContext(this,"");
            setContentView(R.layout.call_log_details);
            AppCore.applyTheme(this);
            AppCore.getInstance().applyTheme(this);

            PhoneService.callLogPopupVisible = true;
            AppCore.getInstance().log(5,"EVENT, callogdetails created");

            // A missing extras bundle or missing type extra throws here or at the type checks
            // below; the catch logs it and the screen stays partly set up.
            Bundle extras = getIntent().getExtras();
            contactName = extras.getString("name");
            number = extras.getString("number");
            extras.getString("date");
            callType = extras.getString("type");


            TextView name = (TextView) findViewById(R.id.name);
            TextView phone = (TextView) findViewById(R.id.number);
            TextView typeView = (TextView) findViewById(R.id.type);

            LinearLayout layoutCall = (LinearLayout) findViewById(R.id.layout_call);
            AppCore.getInstance().styleLayout(this,layoutCall,0);
            LinearLayout layoutMessage = (LinearLayout) findViewById(R.id.layout_message);
            AppCore.getInstance().styleLayout(this,layoutMessage,0);

            saveLayout = (LinearLayout) findViewById(R.id.ch_layout_save);
            AppCore.getInstance().styleLayout(this,saveLayout,0);
            editLayout = (LinearLayout) findViewById(R.id.ch_layout_edit);
            AppCore.getInstance().styleLayout(this,editLayout,0);

            LinearLayout bg = findViewById(R.id.callog_numpad_bg);
            AppCore.getInstance().styleLayout(this, bg,1);

            // Theme 22 swaps in grey call and message icons.
            if (AppCore.getInstance().getIntSetting("theme", 0, false) == 22) {
                ImageView iconcall = findViewById(R.id.ch_icon_call);
                iconcall.setImageResource(R.drawable.icon_call_grey);
                ImageView iconmsg = findViewById(R.id.ch_icon_msg);
                iconmsg.setImageResource(R.drawable.icon_message_grey);
            }

            name.setText(contactName);
            phone.setText(number);
            if (callType.equals("0")) {
                typeView.setText(R.string.log_outgoing_call);
            }
            if (callType.equals("1")) {
                typeView.setText(R.string.log_incomming_call);
            }
            if (callType.equals("2") || callType.equals("3")) {
                typeView.setText(R.string.log_missed_call);
            }


            // The message row is hidden when messagingMode is 0 or 2, when chat is hidden, or when
            // textMessaging is 0 or 2.
            if (Engine.messagingMode == 0 || Engine.messagingMode == 2 || AppCore.getInstance().isHidden("chat",true) || SettingsCache.textMessaging==0 || SettingsCache.textMessaging==2) {
                layoutMessage.setVisibility(View.GONE);
            }

            //-----------contacts action bar----------------
            String existingcontact = Call.getContactNameFromNumber(number);

            LinearLayout existingLayout;

            // A name equal to the number means the entry carries no stored name. Then edit is
            // offered only if either contact lookup by number finds a name, otherwise save. An
            // entry with a different name always gets edit.
            if (contactName.equals(number)) {
                if ((existingcontact != null && existingcontact.length() > 0) || Call.getContactNameFromNumber (number, false).length() > 0) {
                    existingLayout = editLayout;
                } else {
                    existingLayout = saveLayout;
                }
            } else {
                existingLayout = editLayout;
            }
            existingLayout.setVisibility(View.VISIBLE);



            saveLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    createContact();
                }
            });
            editLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editContact();
                }
            });

            layoutCall.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppCore.getInstance().log(5,"EVENT, calloglist onCreate layoutcall onclick");
		    		// lastCallTapTime is refreshed on the tap, before the wifi check and the
		    		// call.
		    		PhoneService.lastCallTapTime = Engine.nowMillis();
           			handleWifiOnly(number, false);
                }
            });
            layoutMessage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppCore.getInstance().log(5,"EVENT, calloglist onCreate layoutmessage onclick");
                    startChat(number);
                }
            });
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails create", e);
        }
    }

    public void createContact() {
        try {
            AppCore.getInstance().log(4, "EVENT, callogdetails CreateContact starting AddEditContacts activity");
            Intent i2 = new Intent(this, AddEditContact.class);
            i2.putExtra("action", "add");
            i2.putExtra("numbertoadd", number);
            startActivity(i2);
            if (!this.isFinishing()) this.finish();
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "callogdetails CreateContact", e);
        }
    }

    public void editContact() {
        try {
            AppCore.getInstance().log(4, "EVENT, callogdetails EditContact starting AddEditContacts activity");
            Intent i2 = new Intent(this, AddEditContact.class);
            i2.putExtra("action", "edit");
            i2.putExtra("id", Call.getContactNameFromNumber (number));
            i2.putExtra("name", contactName);
            i2.putExtra("numbertoadd", "");
            startActivity(i2);
            if (!this.isFinishing()) this.finish();
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "callogdetails EditContact", e);
        }
    }

    public void showToast (String amsg) {
        try {
            Toast toast = Toast.makeText(this, amsg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable e) {
			AppCore.getInstance().logException(2, "callogdetails ShowToast", e);
        }
    }

    /**
     * Shared entry point for voice and video calls from the call row and the menu; it only decides
     * whether startCall runs. Example: with wifiOnlyMode 2 and no Wi-Fi, "1234" shows the block
     * toast, logs at level 1 and skips the call. The same case with mode 1 shows the warning and
     * then calls.
     */
    public void handleWifiOnly(String destination, boolean iscvideocall) {
        try {
            // wifiOnlyMode 0 skips the check. With 1 the user is warned and the call still
            // goes ahead. Above 1 the call is blocked. Destinations of one character
            // or fewer skip the check entirely.
            if (destination != null && destination.length() > 1 && SettingsCache.wifiOnlyMode>0 && !AppCore.isWifiConnected(CallLogDetails.activeInstance)) {
                if (SettingsCache.wifiOnlyMode==1) {
                    showToast(getResources().getString(R.string.wifionly_warn));
                } else if (SettingsCache.wifiOnlyMode>1) {
                    showToast(getResources().getString(R.string.wifionly_block));
                    AppCore.getInstance().log(1, "ERROR, " + getResources().getString(R.string.wifionly_block));
                    return;
                }
            }
            startCall(destination, iscvideocall);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails HandleWifionly", e);
        }
    }

    public void startChat(String tofrom) {
        try {
            if (AppCore.now() - lastChatMillis < 1000) return;
            lastChatMillis = AppCore.now();

            // The normalized number is used both for routing and for every launched screen.
            tofrom = AppCore.normalizeNumber(tofrom);

            // Transport -1 picks the route itself. If the SMS gateway is null or shorter than 3
            // characters, the chat is a VoIP chat.
            if (SettingsCache.textMessaging == -1) {
                if (SettingsCache.smsUri == null || SettingsCache.smsUri.length()<3) {
                    chatAction = "voipchat";
                } else {
                    String numberTemp;
                    // Only the text after the first '+' is tested. Example: "+36 1 234567" gives
                    // "36 1 234567", eleven digits and spaces, which matches, so the SMS app opens
                    // and the method returns without setting chatAction. "alice" fails and becomes
                    // a VoIP chat.
                    int pos = tofrom.indexOf("+");
                    if (pos >= 0)
                        numberTemp = tofrom.substring(pos + 1, tofrom.length());
                    else
                        numberTemp = tofrom;

                    if (numberTemp.matches("^[0-9 ]{6,20}$")) {
                        AppCore.getInstance().openSmsApp(this, "chdetails", tofrom, "",false);
                        return;
                    } else {
                        chatAction = "voipchat";
                    }
                }
            } else if (SettingsCache.textMessaging == 3) {
                chatAction = "apisms";
            } else if (SettingsCache.textMessaging == 4) {
                chatAction = "nativesms";
            } else if (SettingsCache.textMessaging == 5) {
                chatAction = "voipsms";
            } else {
                chatAction = "voipchat";
            }
            startChatActivity(tofrom);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails StartChat", e);
        }
    }

    public void startChatActivity(String tofrom) {
        try {
            // finish only schedules the close; activeInstance stays set until onDestroy, so the
            // launches below still have their Context.
            finish();

            // Brand 51 opens a fixed web page instead of a chat. externalChatMode 1 opens the chat
            // tab. Otherwise the Chat activity receives chatAction, the number and the entry's
            // name with an empty message.
            if (Engine.brandId == 51)
            {
                AppCore.getInstance().openWebPage (CallLogDetails.activeInstance, "http://www.voipchat.example/#sp-bottom","Chat","");
            } else if (Engine.externalChatMode == 1) {
                AppCore.getInstance().startTabChat(CallLogDetails.activeInstance,tofrom);
            } else {
                AppCore.getInstance().log(4, "EVENT, callogdetails starting Chat activity");
                Intent i2 = new Intent(this, Chat.class);
                i2.putExtra("action", chatAction);
                i2.putExtra("tofrom", tofrom);
                i2.putExtra("tofromname", contactName);
                i2.putExtra("message", "");
                startActivity(i2);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails StartChatActivity", e);
        }
    }

    public void startCall(String destination, final boolean iscvideocall) {
        try {
            if (AppCore.now() - lastCallMillis < 1000) return;
            lastCallMillis = AppCore.now();

            destination = AppCore.normalizeNumber(destination);

            // On the video path, the permission check either starts the call or requests the
            // permission, and finish runs right after in both cases.
            if (iscvideocall) {
                checkVideoCallPermission(destination);
                finish();
            } else {
                // With editBeforeCall above 1 and the dialpad present, the number is placed in
                // TabAct.cachedTitle and the phone tab is opened instead of starting a new Call
                // activity.
                if (SettingsCache.editBeforeCall>1 && DialpadFragment.instance!=null) //existing call
                {
                    TabAct.cachedTitle = destination;
					Intent i2 = new Intent(this, TabAct.class);
					i2.putExtra("tab", "phone");
					startActivity(i2);
                    finish();
                } else { //new call
                    AppCore.getInstance().log(4, "EVENT, callogdetails starting Call activity");

                    // This branch handles only voice calls, so "isvideocall" is always "false"
                    // here.
                    Intent i2 = new Intent(this, Call.class);
                    i2.putExtra("number",destination);
                    i2.putExtra("type","outgoing");
                    i2.putExtra("isvideocall",(iscvideocall?"true":"false"));
                    startActivity(i2);
                    finish();
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails StartCall", e);
        }
    }

    public void checkVideoCallPermission(String number) {
        try {
            // Stored before the check so that the permission callback knows which number to call.
            pendingVideoNumber = number;
            if (ContextCompat.checkSelfPermission(MyApplication.appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                AppCore.getInstance().startVideoCall(this,number);
            } else {
                // When Android asks for a rationale, a long toast explains the need and the
                // request follows 3000 ms later through a Handler on this thread. Both paths use
                // request code 29346.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    final String appName = SettingsCache.appName;
                    Toast toast = Toast.makeText(this, appName + " needs permission to make video calls", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                ActivityCompat.requestPermissions(CallLogDetails.this, new String[]{Manifest.permission.CAMERA}, 29346);
                            } catch (Throwable e) {
                                AppCore.getInstance().logException(2, "callogdetails VideoCallHistoryCheckPermissison request permission inner run: " + Integer.toString(29346), e);
                            }
                        }
                    }, 3000);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 29346);
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails VideoCallHistoryCheckPermissison", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 29346 is handled; results for any other code are ignored.
        switch (requestCode) {
            case 29346: // PERMISSION_VIDEO_CALL
                // When a request is cancelled, the results array is empty
                try
                {
                    // Granted starts the video call to the stored number. A denial, or the empty
                    // array of a cancelled request, clears the number, logs a warning and returns.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        AppCore.getInstance().startVideoCall(this, pendingVideoNumber);
                    } else {
                        pendingVideoNumber = "";
                        AppCore.getInstance().log(2, "WARNING, callogdetails VideoCallWebrtc User denied permission for video call");
                        return;
                    }
                }
                catch(Throwable e)
                {
                    AppCore.getInstance().logException(2, "callogdetails onRequestPermissionsResult for video call", e);
                }
                // Reached after a successful start or a caught exception, so the number is cleared
                // in both cases.
                pendingVideoNumber = "";
                return;
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // The flag stays true through pause, stop, restart and resume; only onDestroy sets it
            // false.
            PhoneService.callLogPopupVisible = true;
            AppCore.getInstance().log(5,"EVENT, callogdetails stopped");
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails onStop", e);
        }
    }

    @Override
    public void onRestart() {
        try {
            super.onRestart();
            PhoneService.callLogPopupVisible = true;
            AppCore.getInstance().log(5,"EVENT, callogdetails restarted");
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails onRestart", e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            PhoneService.callLogPopupVisible = true;
            AppCore.getInstance().log(5,"EVENT, callogdetails paused");
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails onPause", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            activeInstance = null;
            PhoneService.callLogPopupVisible = false;
            AppCore.getInstance().log(5,"EVENT, CallLogDatails destroyed");
            // If onCreate failed before these were found, they are null and this throws; the catch
            // logs it, and activeInstance and the flag are already cleared by then.
            saveLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails onDestroy", e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            PhoneService.callLogPopupVisible = true;
            PhoneService.createdAtMillis = Engine.nowMillis();
            AppCore.getInstance().log(5,"EVENT, callogdetails resumed");
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails onResume", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "callogdetails onConfigurationChanged", e);
        }
    }

    @Override
    public void onUserInteraction() {
        try {
            PhoneService.lastFlagTime = Engine.nowMillis();
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "callogdetails onUserInteraction", e);
        }
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        try {
            // Item ids match those added in onPrepareOptionsMenu: 0 save, 1 edit, 2 call, 3
            // message, 4 video.
            switch (item.getItemId()) {
                case 0:
                    //contacts create
                    createContact();
                    return true;
                case 1:
                    //contacts edit
                    editContact();
                    return true;
                case 2:
                    //call this contact
                    handleWifiOnly(number, false);
                    return true;
                case 3:
                    //message this contact
                    startChat(number);
                    return true;
                case 4:
                    // A video call passes through the same Wi-Fi gate, with the video flag set.
                    handleWifiOnly(number, true);
                    return true;

            }
            return super.onMenuItemSelected(featureId, item);
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "callogdetails onMenuItemSelected", e);
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) // this is called every time before showing the menu
    {
        super.onPrepareOptionsMenu(menu);

        try {
            // The menu is rebuilt on every opening, so clearing first prevents duplicate items.
            menu.clear();
            // As in onCreate, name equal to number offers save, otherwise edit; the extra contact
            // lookup made there is not repeated here.
            if (contactName.equals(number)) {
                MenuItem sitemenu0 = menu.add(0, 0, 0, R.string.save_to_contacts_title);
                sitemenu0.setIcon(null);
            } else {
                MenuItem sitemenu0 = menu.add(0, 1, 0, R.string.menu_edit_contact);
                sitemenu0.setIcon(null);
            }
            MenuItem sitemenu1 = menu.add(0, 2, 0, R.string.menu_call);
            sitemenu1.setIcon(null);
            if (!AppCore.getInstance().isHidden("chat",false)) {
                MenuItem sitemenu2 = menu.add(0, 3, 0, R.string.menu_message);
                sitemenu2.setIcon(null);
            }
            int dbmp = AppCore.getInstance().getSignalLevel(this);
            // The video item is added only when getSignalLevel returns more than -12000 and video
            // is not hidden.
            if (dbmp > -12000 && !AppCore.getInstance().isHidden("video",true)) {
                MenuItem sitemenu3 = menu.add(0, 4, 0, R.string.menu_videocall);
                sitemenu3.setIcon(null);
            }

            return true;
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "callogdetails onCreateOptionsMenu", e);
            return false;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        PhoneService service = PhoneService.instance;

        // Memory-trim requests are forwarded to the running PhoneService with the tag
        // "callogdetails" and are skipped when no service instance exists.
        if (service != null)    service.handleTrimMemory(level,"callogdetails");
    }

}
