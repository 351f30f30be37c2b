/*
 * Runs the app's main screen: a tab host with dial pad, contacts and call log fragments, under a
 * header that shows the account, the registration status, presence and encryption icons. onCreate
 * reads the launch extras and any protocol URI, loads settings through handleSettings, inflates
 * the layout and then calls onCreateDelayed to add the tabs; onNewIntent repeats most of that when
 * the running screen is launched again, while the resume callbacks start PhoneService and refresh
 * the status line. Most state is shared through static fields of PhoneService, AppCore and
 * SettingsCache, and the static instance field lets other code reach the live activity. The
 * options menu is rebuilt for the current tab on each prepare, and the item ids it assigns are the
 * ones onMenuItemSelected dispatches on.
 */
package com.lanmelio.mizudroid.app;

import sip.phone.app.R;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTabHost;

import app.calllog.AppCore;
import app.calllog.CallLogFragment;
import app.calllog.ContactsFragment;
import app.calllog.DialpadFragment;
import app.calllog.PhoneTab;
import app.calllog.SettingsCache;
import app.tunnel.Engine;
import app.tunnel.PhoneApi;
import app.tunnel.WebPhoneApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


/**
 * Launch extras, the last status and the number handed to the dial pad are static, so they outlive
 * one activity object and, being public, can be read from other classes before any layout exists.
 * View references and per-screen flags are instance fields, filled in onCreate or, when still
 * null, in onNewIntent.
 */
public class TabAct extends MyBaseFragmentActivity
{

    /**
     * Becomes true when the launch extras carry control "otherapp" with a non-blank action. This
     * class only ever sets it to true and never back to false.
     */
    public static boolean isOtherApp;
    /**
     * The "action" extra, trimmed and lower-cased when another app launched the screen: "call"
     * puts launchNumber into the dial pad and "register" writes launchUsername and launchPassword
     * into the settings.
     */
    public static String  launchAction="";
    /**
     * Credentials from the launch extras. Both are trimmed and kept only when both are non-blank;
     * otherwise both are reset to "", so a username that comes without a password is dropped.
     */
    public static String  launchUsername="";
    public static String  launchPassword="";
    /**
     * Trimmed "number" extra, or "" when the extra is missing or blank.
     */
    public static String  launchNumber="";
    /**
     * Last status text and type accepted by DisplayStatus; onPause passes "" and "EVENT" so they
     * are reset.
     */
    public static String  statusText="";
    public static String  statusType="";
    /**
     * Holds the "register" setting as it was before the disconnect menu item (id 22) forced it to
     * "0".
     */
    public static String  savedRegister="";
    /**
     * Number waiting for the dial pad when a call link or a launch number arrives before
     * DialpadFragment.instance exists.
     */
    public static String  cachedTitle="";
    public boolean linkSettingsAccepted=false; //set by the confirm dialog of a link that carries settings
    /**
     * The live activity. It is set right after the base onCreate (and again in either resume
     * callback if still null) and cleared in onDestroy, so callers must null-check it.
     */
    public static TabAct      instance;
    public FragmentTabHost tabHost;
    /**
     * Value of the "tab" extra of the creating intent: "phone", "contacts" and "callhistory" pick
     * a tab, "chatinbox" opens the chat inbox.
     */
    public String requestedTab="";
    /**
     * Value of the "control" extra; only "otherapp" (trimmed, any case) has an effect, which is to
     * switch on isOtherApp.
     */
    public String control="";
    public TextView statusView=null;
    public TextView userView=null;
    /**
     * False when the "register" setting is "0"; DisplayStatus then lets the "Initialized" status
     * replace the stored status text.
     */
    public boolean registerEnabled=true;

    /**
     * Header icons toggled by setEncryptIcon from PhoneService.currentAudioCodec.
     */
    public ImageView encryptIcon=null;
    public ImageView encryptIconProbable=null;
    public ImageView presenceImage=null;
    public LinearLayout headerTextContainer=null;
    public LinearLayout statusContainer=null;
    public LinearLayout appLogo=null;
    public LinearLayout footerContainer=null;
    public TextView headerText=null;
    public TextView footerText=null;
    /**
     * The ad footer layout in onCreate runs only when this view is non-null and an advertisement
     * address longer than 5 characters is configured.
     */
    public WebView adWebView=null;
    /**
     * Menu captured by onPrepareOptionsMenu; the tab change listener clears and refills it so the
     * items match the newly selected tab.
     */
    public Menu optionsMenu=null;
    /**
     * Tag of the shown tab ("phone", "contacts", "callog", or "speeddial" and "about");
     * onPrepareOptionsMenu builds the dial pad menu when it is empty or "phone".
     */
    public String currentTabName="";
    /**
     * Color of the status container's background when it is a plain ColorDrawable, read in
     * onCreate, and 0 otherwise. A pure white value makes DisplayStatus use grey text for plain
     * status lines.
     */
    public int headerBackgroundColor=0;
    /**
     * Home-shortcut request from the "shortcut_action" and "shortcut_destination" extras, consumed
     * by handleShortcut.
     */
    public String shortcutAction="";
    public String shortcutDestination="";
    /**
     * Keeps AppCore.initialize to one call per activity object; onDestroy sets it back to false.
     */
    public boolean appInitialized=false;
    /**
     * Time of the last PhoneService start request, used by startPhoneService to drop non-forced
     * repeats within 1200 ms.
     */
    public long lastStartServiceTime=0L;


    /**
     * Created lazily by startSettings; the Handler is bound to the thread that creates it, which
     * runs uiTimerTask.
     */
    public Handler uiTimerHandler=null;
    /**
     * Posted 50 ms after Settings is started: stops the SIP stack if the service exists and then
     * finishes this activity, so no registration keeps running from the tabs screen behind the
     * settings screen.
     */
    public Runnable uiTimerTask = new Runnable() {
        public void run() {
            try {

                AppCore.getInstance().log( 4, "EVENT, tabs mUpdateTimeTask called" );

                if (PhoneService.instance!=null )
                {
                    AppCore.getInstance().log( 4, "EVENT, tabs StopSipStack called" );
                    PhoneService.instance.stopSipStack();
                }

                // Skips finish() when the activity is already finishing, as happens when
                // handleSettings has opened Settings and finished it itself.
                if (!isFinishing())
                {
                    finish();
                }


            }
            catch (Throwable e){AppCore.getInstance().logException( 2, "tabs on UiTimer run", e );}
        }
    };

    /**
     * Number waiting for the camera permission answer; onRequestPermissionsResult for request code
     * 1659 dials it when granted and clears it in both outcomes.
     */
    public String videoCallNumber = "";

    /**
     * Labels shown by showPresenceSelector; the click listener reads the chosen label from this
     * array by index, so it must not be replaced while the dialog is open.
     */
    public String[] presenceOptions=null;
    /**
     * Last pair passed to DisplayStatus, compared with the next call to skip exact repeats.
     */
    public String lastStatusText="";
    public String lastStatusType="";

    /**
     * displays current status of phone, like registration status etc.
     */
    public void DisplayStatus( String statusText2, String statusType2  )
    {
        // The text shown comes from the static statusText rather than the argument and is
        // translated piece by piece; the color is picked by the first matching rule of a chain
        // keyed on the text and type. Works with showError, onPause and the resume checks, which
        // all feed it.
        try
        {
            // No change when the header is not bound yet or an argument is null; this is what
            // keeps early status calls harmless before setContentView.
            if (statusView==null || statusText2==null || statusType2==null) return;

            // An exact repeat of text and type does nothing, which is why onPause sends an empty
            // status: after resuming, the same status is painted again instead of being skipped.
            if (lastStatusText!=null && lastStatusText.equals(statusText2) && lastStatusType!=null && lastStatusType.equals(statusType2)) return;
            lastStatusText=statusText2;
            lastStatusType=statusType2;

            // While PhoneService runs with autoRestart off, any status containing "loading" in any
            // case is dropped; the last-status fields were already updated, so an identical repeat
            // is skipped as well.
            if (PhoneService.instance!=null && !PhoneService.instance.autoRestart)
            {
                if (statusText2.toLowerCase().indexOf("loading")>=0) return;
            }

            // "Initialized" replaces the stored text only when registration is disabled; with
            // registration on, the previous status stays in statusText and is what gets shown.
            if (!statusText2.equals("Initialized") || !registerEnabled) statusText=statusText2;
            statusType=statusType2;

            boolean colorLowCredit=false;
            // Credit parsing example: "Registered. Credit: 4.50 USD" gives "4.50 USD" after
            // "credit:", which is cut at the first space to "4.50" and parsed as 4.5. When parsing
            // fails the value stays 100.
            if (statusText2.toLowerCase().indexOf("credit:")>=0) //decide credit color
            {
                String credit=statusText2.substring(statusText2.toLowerCase().indexOf("credit:")+7).trim();
                if ( credit.indexOf(" ")>0 ) credit=credit.substring( 0, credit.indexOf(" ")).trim();
                float creditVal=100;
                try { creditVal=Float.parseFloat(credit.trim()); } catch (Throwable e){}

                // The parsed credit is compared with PhoneService.logVerbosity; a lower value
                // selects the colored display below.
                if (creditVal < PhoneService.logVerbosity)
                {
                    colorLowCredit=true;
                }
            }

            // Works on the static statusText, which still holds the previous status when an
            // "Initialized" status was held back.
            String statusTxt=statusText;
            // Only the "Call duration: " prefix is translated, so the duration after it stays as
            // it was.
            if (statusTxt.toLowerCase().indexOf("call duration:")>=0) {  //local translation
                statusTxt = statusTxt.replace("Call duration: ",PhoneService.translateText("Call duration: "));
            }
            else if (statusTxt.toLowerCase().indexOf("registered. credit:")>=0 ||
                     statusTxt.toLowerCase().indexOf("registered credit:")>=0 )
            {
                // Low credit with ". " in the text: the part after ". " is wrapped in a red
                // paragraph and set as HTML, so "Registered. Credit: 0.2" shows "Registered. "
                // plainly and "Credit: 0.2" in red. The return skips the color chain, leaving the
                // accent base color.
                if (colorLowCredit && statusTxt.indexOf(". ")>0)
                {
                    String coloredStatusText=statusTxt.substring(0, statusTxt.indexOf(". ") +2)+"<p style=\"color:#FF0000\">"+statusTxt.substring(statusTxt.indexOf(". ") +2)+"</p>";
                    // From API 24 Html.fromHtml takes a flags argument; older releases use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= 24) {
                        statusView.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));
                        statusView.setText(Html.fromHtml(coloredStatusText, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        statusView.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));
                        statusView.setText(Html.fromHtml(coloredStatusText));
                    }
                    return;
                }
                else
                {
                    // This red is only provisional: the text contains "Registered", so the color
                    // chain after setText switches it to the accent color.
                    statusView.setTextColor(Color.parseColor("#FF0000"));

                    //local translation
                    String StringRegistered=PhoneService.translateText("Registered. Credit: ");
                    // A translation of three characters or fewer is treated as missing and the
                    // English prefix is kept.
                    if (StringRegistered!=null && StringRegistered.length()>3)
                    {
                        statusTxt = statusTxt.replace("Registered. Credit: ",StringRegistered);
                    }
                }
            }
            else
            {
                // Any other status is translated as one whole string.
                statusTxt = PhoneService.translateText(statusTxt);
            }

            statusView.setText(statusTxt);

            // Color chain, first match wins: call and registration states take the accent color,
            // text with "success" turns green (not for brand 58), plain STATUS and EVENT lines
            // white or grey, warnings amber, errors and failed or missing registration red.
            // Example: "Register Failed" with type "EVENT" meets the STATUS/EVENT rule first and
            // is painted white or grey.
            if (statusText.equals("Registered") || statusText.equals("Registered.") ||
                statusText.equals("InProgress") || statusText.equals("Ringing") || statusText.equals("InCall") ||
                statusText.equals("Speaking") || statusText.equals("MidCall") || statusText.indexOf("Speaking")>=0 ||
                statusText.equals("Chat") || statusText.indexOf("Registered") >= 0 )
                statusView.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));
            else if ( Engine.brandId!=58 && statusText.toLowerCase().indexOf("success") >= 0)
                statusView.setTextColor(Color.parseColor("#4EC200"));
            else if (statusType.equals("STATUS") || statusType.equals("EVENT"))
            {
                // On a pure white header (0xffffffff) white text would not show, so grey is used.
                if ( headerBackgroundColor == 0xffffffff )
                    statusView.setTextColor(Color.parseColor("#888888"));
                else
                    statusView.setTextColor(Color.parseColor("#FFFFFF"));

                // Brand 58 replaces the white or grey with the accent color.
                if ( Engine.brandId == 58 )
                    statusView.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));
            }
            else if (statusType.equals("WARNING"))
                statusView.setTextColor(Color.parseColor("#D28F00"));
            else if (statusType.equals("ERROR") || statusText.indexOf("Register Failed") >= 0 || statusText.indexOf("Not registered") >= 0)
            {
                // Reached for type ERROR, or for failed or missing registration text whose type
                // was neither STATUS, EVENT nor WARNING.
                statusView.setTextColor(Color.parseColor("#FF0000"));
            }
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException( 2, "tabs DisplayStatus", e );
            e.toString();
        }
    }




    /**
     * Stores, publishes and shows the user's presence choice. The value is saved and published
     * with its original case and only then lower-cased to pick the icon; for example "DND" is
     * saved as "DND" and shown with the presence_away drawable. Any failure, including unbound
     * header views, is logged and swallowed.
     */
    public void SetSelectedPresence(String status, String source)
    {
        try
        {
            AppCore.getInstance().log( 3, "EVENT, tabs SetSelectedPresence called from: " + source);

            // Does nothing at all while presence is switched off, so neither the setting nor the
            // icon changes.
            if (!AppCore.getInstance().isPresenceEnabled()) return;

            // A null or empty status falls back to the stored "presencestatus" value, which
            // re-applies the saved choice.
            if (status==null || status.length()<1) status=AppCore.getInstance().getSetting("presencestatus",false);

            // Going online needs a registered engine; the method returns before anything is
            // stored, so the previous status stays saved.
            if (status.equalsIgnoreCase("online") && !PhoneService.getEngine().isRegistered() ) //must be registered to set online
            {
                AppCore.getInstance().log( 2, "EVENT, SetSelectedPresence called: online but softphone is not registered." );
                return;
            }

            // Store, then publish, then update the icon; "Disable presence" also passes through
            // here, so it is saved as the status and published before presence is turned off.
            AppCore.getInstance().setSetting("presencestatus",status);
            AppCore.getInstance().publishPresence("SetSelectedPresence_func");

            status=status.toLowerCase();

            // Made visible first; only the "disable presence" branch hides it again. An unknown
            // status leaves the earlier drawable in place.
            presenceImage.setVisibility(View.VISIBLE);
            if (status.equals("offline")) presenceImage.setImageResource(sip.phone.app.R.drawable.presence_offline);
            else if (status.equals("invisible")) presenceImage.setImageResource(sip.phone.app.R.drawable.presence_offline);
            else if (status.equals("away")) presenceImage.setImageResource(sip.phone.app.R.drawable.presence_idle);
            else if (status.equals("dnd")) presenceImage.setImageResource(sip.phone.app.R.drawable.presence_away);
            else if (status.equals("online"))
            {
                presenceImage.setImageResource(sip.phone.app.R.drawable.presence_available);
            }
            else if (status.equals("disable presence"))
            {
                AppCore.getInstance().log( 2, "EVENT, SetSelectedPresence user disabled presence" );
                // Turning presence off also removes the header click listeners that open the
                // presence selector, which onCreate attaches only when presence is enabled.
                AppCore.getInstance().setSetting("enablepresence","0");
                showToast(getResources().getString(sip.phone.app.R.string.pres_disabled));
                presenceImage.setVisibility(View.GONE);
                statusContainer.setOnClickListener(null);
                appLogo.setOnClickListener(null);
            }

        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs SetSelectedPresence", e );}

    }






    /**
     * starts Settings Activity
     */
    public void startSettings(String sFrom)
    {
        // Opens Settings and leaves the closing of this screen to uiTimerTask; the "startedfrom"
        // extra tells Settings where the request came from.
        try
        {
            AppCore.getInstance().log( 4, "EVENT, tabs Settings (start settings and finish tabs) startedFrom: " + sFrom );

            // Any origin starting with "appstart", such as "appstart_3" from handleSettings, is
            // reported to Settings as plain "appstart".
            if (sFrom.indexOf("appstart")==0) sFrom="appstart";

            Intent xIntent = new Intent( TabAct.this, Settings.class);
            xIntent.putExtra("startedfrom", sFrom );
            startActivity(xIntent);

            try
            {
                // removeCallbacks before postDelayed keeps at most one pending stop-and-finish
                // even when startSettings runs twice quickly; the task runs 50 ms after
                // startActivity was issued.
                if (uiTimerHandler==null) uiTimerHandler = new Handler();
                uiTimerHandler.removeCallbacks(uiTimerTask);
                uiTimerHandler.postDelayed(uiTimerTask, 50);
            }
            catch (Throwable e) {AppCore.getInstance().logException( 2, "tabs StartUiTimer", e );}

        }
        catch (Throwable e) {AppCore.getInstance().logException( 2, "tabs Settings", e );}
    }


    /**
     * Starts the phone service, refreshes the status line and offers rating, home shortcut or saving the last number.
     */
    @Override
    public void onResumeFragments()
    {
        try
        {
            super.onResumeFragments();

            // Restores the static instance when it is still null at this point, so code that
            // reaches the activity statically keeps working.
            if (instance==null)
            {
                instance=this;
                AppCore.getInstance().log( 2, "WARNING, TabAct instance was set in onResumeFragments, becasue it was still NULL after onCreate" );
            }

            AppCore.checkpoint();
            // Marks the screen as visible and stamps the resume time for PhoneService.
            PhoneService.tabActivityVisible=true;
            PhoneService.createdAtMillis= Engine.nowMillis();
            AppCore.getInstance().logEvent( "EVENT, tabs onResume", 5 );

            // Not forced, so a start requested by onCreate or onNewIntent less than 1200 ms
            // earlier is not repeated.
            startPhoneService("onResume",false);

            AppCore.checkpoint();

            // Until the service exists and has a notification type, the status line shows the
            // localized loading text, unless DisplayStatus drops it through its "loading" filter.
            if ( PhoneService.instance==null ||
                    PhoneService.instance.notificationType==null || PhoneService.instance.notificationType.trim().length()<1)
            {
                DisplayStatus(getResources().getString(sip.phone.app.R.string.loading),"EVENT");

                AppCore.getInstance().log( 2, "EVENT, display loading status" );
                Log.v("APPTEST", "EVENT, display loading status");
            }

            // Two seconds later the registration is checked again, so a registration that
            // completed meanwhile shows "Registered." instead of a stale loading line.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
             {
                  public void run()
                  {
                        try
                        {
                            if (PhoneService.getEngine().isRegistered())
                            {
                                DisplayStatus("Registered.","STATUS");
                            }
                        }
                        catch(Throwable e) {AppCore.getInstance().logException( 2, "DisplayStatusRun", e );}
                   }
             }, 2000 );


            boolean showrate=false;
            AppCore.checkpoint();

            // Rating prompt rule: not in provider mode, never rated, installed for at least 15
            // days, more than 3 successful calls and over 14 days (1000*60*60*24*14 =
            // 1,209,600,000 ms) since the last prompt. Example: 20 days installed, 4 calls,
            // lastratedate missing so parsed as 0, shows the dialog.
            if (!Engine.providerMode && AppCore.getInstance().getIntSetting("wasrated", 0, false) < 1 && AppCore.getInstance().daysSince(AppCore.getInstallDate()) >= 15)
            {
                int successfulcalls=AppCore.getInstance().getIntSetting("successfulcalls", 0, false);

                long lastratedate= AppCore.parseLong( AppCore.getInstance().getSetting("lastratedate", false), 0);
                if (successfulcalls > 3 && AppCore.now()-lastratedate>1000L*60*60*24*14) //14 days
                {
                    AppCore.getInstance().showRateDialog(this);
                    showrate = true;
                }
            }

            AppCore.checkpoint();

            // The post-call offers need the rate dialog not shown this time, autoRegister off and
            // a non-empty PhoneService.deviceToken, which is the number handed to them. The
            // contact branches that act set autoRegister back to true and clear the token, so a
            // given number is offered once.
            if (!showrate && !PhoneService.autoRegister && PhoneService.deviceToken!=null && PhoneService.deviceToken.length()>0)
            {
                // Home shortcut after more than 2 successful calls when the cached flag and the
                // auto-add setting allow it; the flag is cleared in the settings and in the cache
                // so it is added once.
                if (AppCore.getInstance().getIntSetting("successfulcalls", 0, false)>2 && SettingsCache.showAddShortcut && !Engine.providerMode
                        && AppCore.getInstance().getBoolSetting("autoaddshortcuttohome",false) && instance != null)
                {
                    AppCore.getInstance().addHomeShortcut(instance);
                    AppCore.getInstance().setSetting("showaddshortcut", "false");
                    SettingsCache.showAddShortcut=false;
                }
                else if (ContextCompat.checkSelfPermission(MyApplication.appContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                         ContextCompat.checkSelfPermission(MyApplication.appContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                {
                    // "savetocontacts" picks the behavior: "1" asks with a dialog but only after a
                    // call that was long enough, otherwise the token stays for a later resume; "2"
                    // saves the number silently; any other value does nothing. Both need contacts
                    // read and write permission.
                    if (AppCore.getInstance().getSetting("savetocontacts",false).equals("1"))
                    {
                        if (PhoneService.callLongEnough)
                        {
                            AppCore.checkpoint();
                            offerSaveContact(PhoneService.deviceToken);

                            PhoneService.autoRegister = true;
                            PhoneService.deviceToken = "";
                        }
                    }
                    else if (AppCore.getInstance().getSetting("savetocontacts",false).equals("2"))
                    {
                        AppCore.checkpoint();
                        saveNewContactNoName(PhoneService.deviceToken);

                        PhoneService.autoRegister = true;
                        PhoneService.deviceToken = "";
                    }
                }
            }

            // With more than one account, pendingCallId is set to 1 on every resume.
            if (AppCore.getAccountCount()>1) PhoneService.pendingCallId=1;

            AppCore.checkpoint();
            AppCore.getInstance().logEvent( "EVENT, tabs resumed", 5 );
        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs resume", e );}

    }



    /**
     * Shows the video call dialog
     */
    public void showVideoCallDialog(String destination)
    {
        try
        {
            // A null destination becomes "", so the trim and length checks below cannot fail on
            // it.
            if (destination==null) destination="";
            AppCore.getInstance().logEvent( "EVENT, tabs VideoCall to: " + destination, 3 );

            final String header=getResources().getString(sip.phone.app.R.string.menu_videocall);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true);

            LayoutInflater li;
            View layout;

            li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            layout = li.inflate(sip.phone.app.R.layout.adialog_video,(ViewGroup) findViewById(sip.phone.app.R.id.root_layout));

            if (layout==null)
            {
                AppCore.getInstance().log( 2, "ERROR, tabs VideoCall adialog layout is NULL" );
                return;
            }

            final EditText numberInput = (EditText)layout.findViewById(sip.phone.app.R.id.number_videocall);


            alert.setView(layout);

            // Prefill order: the stored redial number (only when longer than one character after
            // trimming), then the passed destination, which wins when not blank.
            String redial= AppCore.getInstance().getSetting("redial",false);
            if (redial!=null && redial.trim().length()>1)
                numberInput.setText(redial.trim());

            if (destination.trim().length()>0)
                numberInput.setText(destination);

            alert.setPositiveButton(getResources().getString(sip.phone.app.R.string.menu_videocall), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    AppCore.getInstance().log(5, "EVENT, VideoCall ok onclick");

                    String number = numberInput.getText().toString();

                    // An empty field starts no call and shows the err_msg_15 toast instead; being
                    // a standard positive button, the dialog still closes.
                    if (number!=null && number.length()>0)
                    {
                        startVideoCall(number);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(TabAct.this, getResources().getString(sip.phone.app.R.string.err_msg_15 ), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                }
            });

            alert.setNegativeButton(getResources().getString(sip.phone.app.R.string.btn_cancel),new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    AppCore.getInstance().log(5, "EVENT, tabs videocall cancel onclick");
                    dialog.cancel();
                }
            });



            final AlertDialog dialog = alert.create();

            dialog.setTitle(header);
            dialog.setIcon(sip.phone.app.R.drawable.btn_transfer_txt);

            dialog.show();

            // When the field gains focus while empty, the soft keyboard is forced visible in the
            // dialog's window.
            numberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus)
                {
                    try
                    {
                        if(hasFocus && (numberInput.getText() == null || numberInput.getText().toString().trim().length()<=0))
                        {
                           dialog.getWindow().setSoftInputMode(
                                   WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                    catch (Throwable e){AppCore.getInstance().logException( 2, "tabs onFocusChange", e );}
                }
            });

        } catch (Throwable e){AppCore.getInstance().logException( 2, "tabs VideoCall", e );}
    }




    /**
     * Starts a video call, requesting the camera permission first if needed
     */
    public void startVideoCall(String number)
    {
        try
        {
            // Kept before any permission request because the answer arrives later in
            // onRequestPermissionsResult, which reads this field.
            videoCallNumber=number;

            // Three outcomes: granted starts the call now; denied before (rationale wanted) shows
            // a toast and asks again after 3 seconds; otherwise asks at once. Both requests use
            // code 1659, which onRequestPermissionsResult routes to the video call.
            boolean hasCameraPermission = (ContextCompat.checkSelfPermission(MyApplication.appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

            if(hasCameraPermission)
            {
                AppCore.getInstance().startVideoCall(this,number);
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)  ) //permission was denied before but not permanently
            {

                Toast toast = Toast.makeText(this,SettingsCache.appName+" needs permission to make video calls",Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            ActivityCompat.requestPermissions(TabAct.this, new String[]{  Manifest.permission.CAMERA }, 1659);
                        }
                        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs VideoCallTabsCheckPermissison request permission inner run: "+Integer.toString(1659), e );}
                    }
                }, 3000);
            }
            else
            {
              ActivityCompat.requestPermissions(this, new String[]{  Manifest.permission.CAMERA }, 1659);
            }


        }
        catch (Throwable e) {AppCore.getInstance().logException( 2, "tabs VideoCallTabsCheckPermissison", e );}

    }


     /**
     * handles settings at start of the application
     */
    public void handleSettings()
    {

        try
        {
            AppCore.checkpoint();

            // Settings are loaded only when the map exists but holds fewer than 5 entries, which
            // is taken as not loaded yet; the inner null check repeats the outer one inside the
            // lock.
            if (AppCore.settingsMap!=null)
            {
                synchronized (AppCore.settingsMap)
                {
                    if ( AppCore.settingsMap==null || AppCore.settingsMap.size()<5 )
                    {
                        //check if there are settings inside files
                        if ( AppCore.fileExists(AppCore.getInstance().getSettingsFile()) )
                        {
                            // A settings file on disk is read and PhoneService.initialized raised,
                            // which the end of this method consumes with a cache refresh.
                            AppCore.readSettingsFile(AppCore.getInstance().getSettingsFile());
                            PhoneService.initialized=true;
                        }
                        else if ( !isOtherApp  )
                        {
                            // First start with no settings file and no launching app: Settings is
                            // opened, this activity finished and the method left. The caller is
                            // not told and goes on with a finishing activity.
                            startSettings("appstart_3");
                            AppCore.getInstance().log( 2, "EVENT, tabs Settings appstart" );

                            // uiTimerTask checks isFinishing, so it will not call finish() a
                            // second time after this.
                            if (!isFinishing()) finish();

                            return;
                        }
                        else
                            Settings.initializeSettings(this,false);
                    }
                }
            }


            // An empty cached username means SettingsCache has not been filled from the settings
            // yet.
            if (SettingsCache.sipUsername==null || SettingsCache.sipUsername.length()<=0)
            {
                SettingsCache.refresh("Tabs obcreate");
            }

            AppCore.getInstance().getSetting("sipusername",false);
            AppCore.getInstance().getSetting("password",false);

            // The initialized flag is one-shot: raised by a settings-file read here or by
            // handleProtocolUri, and lowered here with a cache refresh so the new values reach
            // SettingsCache.
            if (PhoneService.initialized)
            {
                PhoneService.initialized=false;
                SettingsCache.refresh("Tabs oncreate_2");
            }
        }
        catch (Throwable e)
        {
            Log.e("APPTEST", "catch on ERROR, tabs create handle settings", e );
            AppCore.getInstance().logException( 2, "tabs create handle settings", e );
        }
    }


    public void openMyAccount()
    {
        try
        {
            String url= SettingsCache.accountUri;

            // Brand 50 opens the account page inside the app with the title "My Account"; all
            // others hand SettingsCache.accountUri to openUrl.
            if (Engine.brandId==50)
            {
                AppCore.getInstance().openWebPage( this, url, "My Account","");
            }
            else
            {
                AppCore.getInstance().openUrl( this, url);
            }
        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs MyAccount", e );}

    }



    /**
     * Second half of onCreate, run once the layout and views are bound: fills the header, adds the
     * three tabs, picks the starting tab, ties tab changes to the options menu and handles launch
     * numbers, shortcuts and share targets. It relies on tabHost and userView from onCreate; if
     * either is null the method ends in its catch.
     */
    public void onCreateDelayed()
    {
        try
        {
            AppCore.checkpoint();
            AppCore.getInstance().logEvent( "EVENT, tabs onCreateDelayed", 5 );

            userView.setText(PhoneService.currentAccount);
            if ( Engine.brandId == 58 )
                userView.setTextColor(Color.parseColor("#FF121212"));

            // A "register" setting of "0" disables registration, which changes how DisplayStatus
            // treats "Initialized".
            if ( AppCore.getInstance().getSetting("register",false).equals("0") ) {
                registerEnabled=false;
            }

            // A missing "tab" extra leaves requestedTab null, which is logged further down.
            if ( getIntent()!=null )
            {
                Bundle b = getIntent().getExtras();
                if (b!=null)
                {
                    requestedTab = b.getString("tab");
                }
            }

            AppCore.checkpoint();
            Resources res = getResources();
            AppCore.checkpoint();

            int dialpadIcon = sip.phone.app.R.drawable.tab_dialpad;
            int contactsIcon = sip.phone.app.R.drawable.tab_contacts;
            int callogIcon = sip.phone.app.R.drawable.tab_callog;

            // Theme 22 swaps in the grey tab icons.
            if (AppCore.getInstance().getIntSetting("theme", 0, false)==22)
            {
                dialpadIcon = sip.phone.app.R.drawable.tab_dialpad_grey;
                contactsIcon = sip.phone.app.R.drawable.tab_contacts_grey;
                callogIcon = sip.phone.app.R.drawable.tab_callog_grey;
            }

            // Tab order fixes the indexes used by setCurrentTab everywhere: 0 dial pad ("phone"),
            // 1 contacts, 2 call log ("callog").
            tabHost.addTab(tabHost.newTabSpec("phone").setIndicator("",res.getDrawable(dialpadIcon)), DialpadFragment.class, null);
            tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator("",res.getDrawable(contactsIcon)), ContactsFragment.class, null);
            tabHost.addTab(tabHost.newTabSpec("callog").setIndicator("",res.getDrawable(callogIcon)), CallLogFragment.class, null);

            AppCore.checkpoint();
            AppCore.checkpoint();

            // Missed chats take priority over a requested tab: the dial pad tab is shown and the
            // chat inbox is opened on top.
            if ( AppCore.getInstance().getBoolSetting("hasmissedchatnot",false,false) && tabHost != null)
            {
                tabHost.setCurrentTab(0);
                PhoneService.cellularOnly=true;
                AppCore.getInstance().log(5, "EVENT, tabs OnCreateDelayed start Chat inbox list because there are missed chats");
                Intent xIntent = new Intent( TabAct.this, ChatInboxList.class);
                startActivity(xIntent);
            }
            else if (requestedTab!=null &&(requestedTab.equals("phone") || requestedTab.equals("contacts") || requestedTab.equals("callhistory")))
            {
                // The "callhistory" request maps to the tab tagged "callog", and currentTabName
                // gets that tag since the menu code compares tags.
                if (requestedTab.equals("phone"))
                {
                    tabHost.setCurrentTab(0);
                    currentTabName="phone";
                }

                if (requestedTab.equals("contacts"))
                {
                    tabHost.setCurrentTab(1);
                    currentTabName="contacts";
                }

                if (requestedTab.equals("callhistory"))
                {
                    tabHost.setCurrentTab(2);
                    currentTabName="callog";
                }

                if (requestedTab.equals("about"))
                {
                    tabHost.setCurrentTab(3);
                }
            }
            else
            {
                // Any other or missing request shows the dial pad.
                tabHost.setCurrentTab(0);
            }

            AppCore.checkpoint();

            // A number from another app's call request goes straight into the dial pad, or waits
            // in cachedTitle when the fragment has not been created yet.
            if (isOtherApp && "call".equals(launchAction) && launchNumber.length()>0) //external call; put number into number field
            {
                if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(launchNumber,false);
                else cachedTitle=launchNumber; //cold start: the dial pad takes it when it comes up
            }

            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
            {

                @Override
                public void onTabChanged(String tabId)
                {
                    AppCore.checkpoint();

                    try
                    {
                        // The menu reference exists only after onPrepareOptionsMenu has run once;
                        // opening and closing the menu triggers that call so optionsMenu gets set.
                        if (optionsMenu==null)
                        {
                            TabAct.instance.openOptionsMenu();
                            TabAct.instance.closeOptionsMenu();
                        }

                        if (optionsMenu==null)
                        {
                            AppCore.getInstance().logEvent( "ERROR, tabs handle to menu is NULL", 3 );
                        }
                        else if (tabId==null)
                        {
                            AppCore.getInstance().logEvent( "ERROR, tabs handle to menu ID is NULL", 2 );
                        }
                        else
                        {
                            AppCore.checkpoint();

                            // Tags are matched one by one; an unknown tag leaves currentTabName
                            // unchanged, so the menu stays that of the previous tab.
                            if (tabId.equals("phone")) currentTabName="phone";
                            if (tabId.equals("contacts")) currentTabName="contacts";
                            if (tabId.equals("callog")) currentTabName="callog";
                            if (tabId.equals("speeddial")) currentTabName="speeddial";
                            if (tabId.equals("about")) currentTabName="about";

                            // These checks only log when a fragment instance or a related
                            // PhoneService flag is missing; they change nothing.
                            if (currentTabName.equals("phone"))
                            {
                                if (DialpadFragment.instance==null) AppCore.getInstance().log( 2, "EVENT, onTabChanged Phone instance is NULL");
                                if (!PhoneService.proximityActive) AppCore.getInstance().log( 2, "EVENT, onTabChanged Phone Activity is NOT running");
                            }
                            else if (currentTabName.equals("contacts"))
                            {
                                if (ContactsFragment.instance==null) AppCore.getInstance().log( 2, "EVENT, onTabChanged ContactsList instance is NULL");
                                if (!PhoneService.contactDetailsVisible) AppCore.getInstance().log( 2, "EVENT, onTabChanged ContactsList Activity is NOT running");
                            }
                            else if (currentTabName.equals("callog"))
                            {
                                if (CallLogFragment.instance==null) AppCore.getInstance().log( 2, "EVENT, onTabChanged CallLogList instance is NULL");
                                if (!PhoneService.callLogVisible) AppCore.getInstance().log( 2, "EVENT, onTabChanged CallLogList Activity is NOT running");
                            }
                            else if (currentTabName.equals("speeddial"))
                            {
                                if (SpeedDial.instance==null) AppCore.getInstance().log( 2, "EVENT, onTabChanged SpeedDial instance is NULL");
                                if (!PhoneService.hasPermissions) AppCore.getInstance().log( 2, "EVENT, onTabChanged SpeedDial Activity is NOT running");
                            }
                            else if (currentTabName.equals("about"))
                            {
                                if (AboutTab.activeInstance==null) AppCore.getInstance().log( 2, "EVENT, onTabChanged AboutTab instance is NULL");
                                if (!PhoneService.debugMode) AppCore.getInstance().log( 2, "EVENT, onTabChanged AboutTab Activity is NOT running");
                            }

                            // Clear, then prepare again, so the visible menu carries the items of
                            // the new tab.
                            optionsMenu.clear();

                            AppCore.checkpoint();

                            onPrepareOptionsMenu(optionsMenu);

                            AppCore.checkpoint();
                        }
                    }
                    catch (Throwable e){Log.e("APPTEST", "catch on ERROR, tabs onTabChanged", e ); AppCore.getInstance().logException( 2, "tabs onTabChanged", e );}
                }

            });

            AppCore.getInstance().logEvent( "EVENT, tabs created delayed", 5 );

            // requestedTab "chatinbox" opens the chat inbox directly.
            if ( requestedTab==null )
                AppCore.getInstance().logEvent( "EVENT, tabs oncreatedelayed action is NULL", 2 );
            else if (requestedTab.equals("chatinbox"))
            {
                AppCore.getInstance().log( 3, "EVENT, tabs open ChatInbox because incoming FCM chat received");
                Intent intent = new Intent(this, ChatInboxList.class);
                startActivity(intent);
            }



            AppCore.checkpoint();

            // Resetting shortcutHandled lets handleShortcut act on the shortcut extras read in
            // onCreate.
            PhoneService.shortcutHandled=false;
            handleShortcut();

            // Hands the creating intent to DirectShareService as well.
            DirectShareService.openShareTarget(this, getIntent());

        }
        catch (Throwable e)
        {
            Log.e("APPTEST", "catch on ERROR, tabs OnCreateDelayed", e );
            AppCore.getInstance().logException(3, "tabs OnCreateDelayed", e );
        }
    }



    public void showPresenceSelector()
    {
        try
        {
            String status=AppCore.getInstance().getSetting("presencestatus",false);

            // An empty presence setting is treated as "Online" and stored as such, which also
            // preselects it below.
            if (status==null || status.length()<1)
            {
                AppCore.getInstance().setSetting("presencestatus","Online");
                status="Online";
            }

            presenceOptions = new String[] {"Online","Away","DND","Invisible","Offline", "Disable presence"};

            // Brand 73 offers only the first three states, without Invisible, Offline or Disable
            // presence.
            if (Engine.brandId==73) presenceOptions = new String[] {"Online","Away","DND"};

            int defaultSelection=-1;

            // The stored status is matched without regard to case, so "dnd" selects index 2
            // ("DND"); no match leaves -1 and no item is checked.
            for (int i = 0;i < presenceOptions.length;i++)
            {
                if (presenceOptions[i].equalsIgnoreCase(status.toLowerCase()))
                {
                    defaultSelection=i;
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(TabAct.this);

            builder.setTitle(getResources().getString(sip.phone.app.R.string.presence_alert_title));

            builder.setSingleChoiceItems(presenceOptions, defaultSelection, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    // The clicked label, not its index, is passed on, so SetSelectedPresence
                    // receives e.g. "Disable presence" in its display case.
                    TabAct.this.SetSelectedPresence(presenceOptions[item],"PresenceSelector_popup");

                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getResources().getString(sip.phone.app.R.string.btn_cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs PresenceSelector", e );}
    }


    /**
     * sharing app with other applications
     */
    public void shareApp()
    {
        try
        {
            final String appPackageName = getPackageName();
            // Without a usable package name no store link can be built, so nothing is shared.
            if (appPackageName == null || appPackageName.length()<2 )
            {
                AppCore.getInstance().log( 2, "ERROR, tabs ShareApp can't get packgae name" );
                return;
            }

            // The link is the store details page for this package id; the text and chooser title
            // are localized and the subject is the "app_name" setting.
            String AppUrl="https://play.google.com/store/apps/details?id="+appPackageName;

            String appName=AppCore.getInstance().getSetting( "app_name", false );

            String txt = getResources().getString(sip.phone.app.R.string.share_msg)+": "+AppUrl;
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, txt);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
            sharingIntent.setType("text/plain");

            startActivity(Intent.createChooser(sharingIntent,getResources().getString(sip.phone.app.R.string.menu_share)+" "+appName));
        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs ShareApp", e );}
    }

    /**
     * Releases references held by the activity when it is destroyed
     */
    @Override
    public void onDestroy()
    {
        try
        {
            AppCore.checkpoint();
            super.onDestroy();
            // Clearing instance marks the activity gone for code that reaches it statically, and
            // tabActivityVisible tells PhoneService the screen is off.
            instance=null;
            PhoneService.tabActivityVisible=false;

            // The engine settings are saved as the screen goes away; a failure is only logged
            // through the stack's own error log.
            if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
            {
                WebPhoneApi api = PhoneService.instance.sipStack;
                try
                {
                    if (api.engine!=null) api.engine.saveSettings(0);
                }
                catch (Throwable e) {api.logError(2, "SIPStack API_MightStop");}
            }

            // Resets lastSignal to -100; onCreate stores the creating thread's id there.
            PhoneService.lastSignal=-100;

            appInitialized=false;
            AppCore.getInstance().logEvent( "EVENT, tabs destroyed", 5 );

            // Drops any pending post-call contact offer, so a later resume does not act on an old
            // number.
            PhoneService.autoRegister=true;
            PhoneService.deviceToken="";

            // The menu and the chat history are cleared and their references dropped;
            // onPrepareOptionsMenu captures a menu again on its next run.
            if (optionsMenu != null) optionsMenu.clear();
            optionsMenu = null;

            if (PhoneService.chatHistory!=null) PhoneService.chatHistory.clear();
            PhoneService.chatHistory=null;

        } catch (Throwable e) {AppCore.getInstance().logException( 2, "tabs onDestroy", e );}
    }

     /**
     * handles menu calls
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        try
        {
            // Item ids are those onPrepareOptionsMenu assigns. Most actions go to the fragment
            // singletons and are skipped when that fragment does not exist; a handled item returns
            // true and an exception returns false.
            switch (item.getItemId())
            {
                case 0:
                {
                    if (DialpadFragment.instance!=null) DialpadFragment.instance.openRecharge();
                    break;
                }

                case 45:
                {
                    showSwitchAccountsPopup();
                    break;
                }

                case 1:
                {
                    if (DialpadFragment.instance != null) DialpadFragment.instance.openChat("", "");
                    break;
                }

                case 2:
                {
                    if (DialpadFragment.instance!=null) DialpadFragment.instance.dialP2p("");
                    break;
                }

                case 3:
                {
                    if (DialpadFragment.instance!=null) DialpadFragment.instance.dialCallback("", this);
                    break;
                }

                case 4: //provider
                {
                    try
                    {
                        AppCore.getInstance().openUrl( this, SettingsCache.providerUri);
                    }
                    catch (Throwable e){AppCore.getInstance().logException( 2, "tabs MyProvider", e );}
                    break;
                }

                case 5:
                {
                    openMyAccount();
                    break;
                }

                case 6:
                {
                    AppCore.getInstance().exitApp( this,false);
                    break;
                }

                case 7:
                {
                    if (DialpadFragment.instance!=null) DialpadFragment.instance.unregister();
                    break;
                }

                case 8:
                {
                    if (DialpadFragment.instance!=null) DialpadFragment.instance.showAccessNumbers();
                    break;
                }

                case 12:
                {
                    AppCore.getInstance().showProVersion( this);

                    break;
                }

                case 13:
                {
                    if (CallLogFragment.instance!=null) CallLogFragment.instance.clearCallLog();
                    break;
                }

                case 14:
                {
                    if (ContactsFragment.instance!=null) ContactsFragment.instance.reloadContacts();
                    break;
                }


                case 15:
                {
                    if (ContactsFragment.instance!=null) ContactsFragment.instance.addContact();
                    break;
                }

                case 16:
                {
                    AppCore.getInstance().showHelp( this);
                    break;
                }


                case 17: //devtest
                {
                    break;
                }

                case 18: //lastcall details
                {
                    AppCore.getInstance().showAlert( this,getResources().getString(sip.phone.app.R.string.menu_lastcalldetails), PhoneService.getEngine().lastCallDetails,false);
                    break;
                }

                case 19:
                {
                    if (DialpadFragment.instance!=null) DialpadFragment.instance.startCall(false);
                    break;
                }

                case 34: //callaccess
                {
                    if (DialpadFragment.instance!=null) DialpadFragment.instance.showAccessNumbers();
                    break;
                }


                case 9: //settings
                {
                    startSettings("frommenu");
                    break;
                }

                case 20:
                {
                    // The dial pad number is used as the video destination only while
                    // PhoneService.proximityActive is set; otherwise the dialog starts from the
                    // redial number.
                    String directdial="";
                    if (PhoneService.proximityActive && DialpadFragment.instance!=null) directdial=DialpadFragment.instance.numberField.getText().toString().trim();
                    if ( directdial== null) directdial="";
                    showVideoCallDialog(directdial);
                    break;
                }
                case 21:
                {
                    if (DialpadFragment.instance!=null) DialpadFragment.instance.showDialpadMenu();
                    break;
                }

                case 22:
                {
                    // Disconnect: the register setting is saved, auto-login switched off and the
                    // account unregistered, and a timer runs the reconnect task 5 seconds later.
                    savedRegister=AppCore.getInstance().getSetting("register",false);
                    AppCore.getInstance().setSetting("register","0"); // disable auto login
                    if (DialpadFragment.instance!=null) DialpadFragment.instance.unregister();
                    new java.util.Timer().schedule(new PhoneTab.ReconnectTimerTask(), 5000); // then the saved register value comes back
                    AppCore.getInstance().log(1,  "EVENT, "+getResources().getString(sip.phone.app.R.string.loaded));
                    break;
                }

                // The "extramenuurl" value decides the action: "http:" or "https:" at the start in
                // any case goes to openUrl; "chat:" or "call:" at the start (exact case) opens a
                // chat or fills the dial pad with the rest, e.g. "chat: 555" gives "555"; any
                // other non-empty value goes into the dial pad.
                case 24:
                {
                    String val= AppCore.getInstance().getSetting("extramenuurl",false);

                    if(val.toLowerCase().indexOf("http:")==0 || val.toLowerCase().indexOf("https:")==0)
                        AppCore.getInstance().openUrl( this, val);
                    else if (val.indexOf("chat:")==0)
                    {
                        val=val.substring(val.indexOf("chat:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.openChat(val,"");
                    }
                    else if (val.indexOf("call:")==0)
                    {
                        val=val.substring(val.indexOf("call:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }
                    else if (val.length()>0)
                    {
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }

                    break;
                }

                // Same dispatch as item 24, reading "extramenuurl1".
                case 251:
                {
                    String val= AppCore.getInstance().getSetting("extramenuurl1",false);

                    if(val.toLowerCase().indexOf("http:")==0 || val.toLowerCase().indexOf("https:")==0)
                        AppCore.getInstance().openUrl( this, val);
                    else if (val.indexOf("chat:")==0)
                    {
                        val=val.substring(val.indexOf("chat:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.openChat(val,"");
                    }
                    else if (val.indexOf("call:")==0)
                    {
                        val=val.substring(val.indexOf("call:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }
                    else if (val.length()>0)
                    {
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }

                    break;
                }

                // Same dispatch as item 24, reading "extramenuurl2".
                case 252:
                {
                    String val= AppCore.getInstance().getSetting("extramenuurl2",false);

                    if(val.toLowerCase().indexOf("http:")==0 || val.toLowerCase().indexOf("https:")==0)
                        AppCore.getInstance().openUrl( this, val);
                    else if (val.indexOf("chat:")==0)
                    {
                        val=val.substring(val.indexOf("chat:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.openChat(val,"");
                    }
                    else if (val.indexOf("call:")==0)
                    {
                        val=val.substring(val.indexOf("call:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }
                    else if (val.length()>0)
                    {
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }


                    break;
                }

                // Same dispatch as item 24, reading "extramenuurl3".
                case 253:
                {
                    String val= AppCore.getInstance().getSetting("extramenuurl3",false);

                    if(val.toLowerCase().indexOf("http:")==0 || val.toLowerCase().indexOf("https:")==0)
                        AppCore.getInstance().openUrl( this, val);
                    else if (val.indexOf("chat:")==0)
                    {
                        val=val.substring(val.indexOf("chat:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.openChat(val,"");
                    }
                    else if (val.indexOf("call:")==0)
                    {
                        val=val.substring(val.indexOf("call:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }
                    else if (val.length()>0)
                    {
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }

                    break;
                }

                // Same dispatch as item 24, reading "extramenuurl4".
                case 254:
                {
                    String val= AppCore.getInstance().getSetting("extramenuurl4",false);

                    if(val.toLowerCase().indexOf("http:")==0 || val.toLowerCase().indexOf("https:")==0)
                        AppCore.getInstance().openUrl( this, val);
                    else if (val.indexOf("chat:")==0)
                    {
                        val=val.substring(val.indexOf("chat:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.openChat(val,"");
                    }
                    else if (val.indexOf("call:")==0)
                    {
                        val=val.substring(val.indexOf("call:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }
                    else if (val.length()>0)
                    {
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }

                    break;
                }

                // Same dispatch as item 24, reading "extramenuurl5".
                case 255:
                {
                    String val= AppCore.getInstance().getSetting("extramenuurl5",false);

                    if(val.toLowerCase().indexOf("http:")==0 || val.toLowerCase().indexOf("https:")==0)
                        AppCore.getInstance().openUrl( this, val);
                    else if (val.indexOf("chat:")==0)
                    {
                        val=val.substring(val.indexOf("chat:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.openChat(val,"");
                    }
                    else if (val.indexOf("call:")==0)
                    {
                        val=val.substring(val.indexOf("call:")+5).trim();
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }
                    else if (val.length()>0)
                    {
                        if (DialpadFragment.instance!=null) DialpadFragment.instance.putReceivedPhoneNumber(val,false);
                    }

                    break;
                }

                case 26:
                {
                    shareApp();
                    break;
                }

                case 102:
                {
                    startCustomHelp();
                    break;
                }

                case 30:
                {
                    if (ContactsFragment.instance!=null) ContactsFragment.instance.syncContacts();

                    break;
                }

                case 31:
                {
                    startFileTransfer();
                    break;
                }

                case 32:
                {
                    if (DialpadFragment.instance!=null) DialpadFragment.instance.openChat(Engine.supportChatNumber.trim(),"");
                    break;
                }

                case 33:
                {
                    if (DialpadFragment.instance != null) DialpadFragment.instance.callVoicemail();
                    break;
                }

                case 35:
                {
                    startSettings("open_settings_direct");
                    break;
                }

                case 36:
                {

                    if (CallLogFragment.instance!=null) CallLogFragment.instance.showFilterPopup();
                    break;
                }



                case 37: //sort
                {
                    if (ContactsFragment.instance!=null) ContactsFragment.instance.sortContacts();

                    break;
                }

                case 38: //filter
                {
                    if (ContactsFragment.instance!=null) ContactsFragment.instance.filterContacts();

                    break;
                }

                case 40: //follow us on
                {
                    AppCore.getInstance().openUrl( this, Engine.followUrl);
                    break;
                }

                case 41:
                {
                      if (Engine.socialUrl1.indexOf("*")==0)
                      {
                          AppCore.getInstance().openUrl( TabAct.this, Engine.socialUrl1 );
                      }
                      else
                      {
                          AppCore.getInstance().openUrl(this, Engine.socialUrl1);
                      }
                      break;
                }

                case 42:
                {
                      if (Engine.socialUrl2.indexOf("*")==0)
                      {
                          AppCore.getInstance().openUrl( TabAct.this, Engine.socialUrl2 );
                      }
                      else
                      {
                          AppCore.getInstance().openUrl(this, Engine.socialUrl2);
                      }
                      break;

                }

                case 43:
                {
                      if (Engine.socialUrl3.indexOf("*")==0)
                      {
                          AppCore.getInstance().openUrl( TabAct.this, Engine.socialUrl3 );
                      }
                      else
                      {
                          AppCore.getInstance().openUrl(this, Engine.socialUrl3);
                      }
                      break;

                }

                case 44: //invite
                {
                      inviteSendAppUrl();
                      break;
                }

                // Custom items use ids from 2000 up: id 2000+i maps to AppCore.customMenus entry
                // i, whose elements are title, action and data. Example: id 2002 reads entry 2.
                default:
                {
                   if (item.getItemId()>=2000)
                   {
                       String action= AppCore.customMenus.get(item.getItemId()-2000).get(1);
                       String data= AppCore.customMenus.get(item.getItemId()-2000).get(2);

                       AppCore.getInstance().log( 2, "EVENT, onMenuItemSelected custom menu action: "+action+"; data: "+data );

                       // "dial" fills the dial pad with the data and "link" opens it with openUrl,
                       // both compared without case; any other action is only logged.
                       if (action.equalsIgnoreCase("dial"))
                       {
                           DialpadFragment.instance.putReceivedPhoneNumber(data,false);
                       }
                       else if (action.equalsIgnoreCase("link"))
                       {
                           AppCore.getInstance().openUrl(this, data);
                       }
                       else
                       {
                           AppCore.getInstance().log( 1, "ERROR, Invalid Menu action: "+action );
                       }


                   }



                   // Unknown ids, and custom items after they were acted on, go to the base class,
                   // whose result is returned.
                   return super.onMenuItemSelected(featureId, item);
               }
            }

        } catch (Throwable e)
        {
            // Any exception while handling an item is logged and the item reported as not handled.
            AppCore.getInstance().logException( 2, "tabs PutNumber", e );
            return false;
        }

        return true;
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        try
        {
            // Handles a new launch of the running screen: reloads settings, binds any views still
            // null, forces a service start, then handles a protocol URI, shortcut and share
            // target, picks a tab and applies notification and launch extras as onCreate does.
            super.onNewIntent(intent);

            AppCore.getInstance().log(5,"EVENT, tabs onNewIntent");
            Log.v("APPTEST","EVENT, tabs onNewIntent");

            Bundle b = null;  // extras used for the requested tab
            Bundle b1 = null; // extras used for shortcut, control and notification actions

            try{

                // Runs the settings check again for this launch; it may open Settings and finish
                // this activity.
                handleSettings();

                if (statusContainer == null) statusContainer = (LinearLayout) findViewById(sip.phone.app.R.id.status_container);

                try{
                    // The tab host is set up here only when onCreate left it null; an existing one
                    // is kept.
                    if (tabHost == null) {

                        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
                        tabHost.setup(this, getSupportFragmentManager(), sip.phone.app.R.id.realtabcontent);
                    }
                }
                catch (Throwable e){
                    Log.e("APPTEST", "catch on ERROR, onNewIntent tabhost setup", e);AppCore.getInstance().logException( 2, "onNewIntent tabhost setup", e );
                }


                // Each view is looked up only when still null, so references bound by onCreate are
                // kept.
                if (headerTextContainer==null) headerTextContainer = (LinearLayout) findViewById(sip.phone.app.R.id.headertext_container);
                if (appLogo==null) appLogo = (LinearLayout) findViewById(sip.phone.app.R.id.app_logo);
                if (statusContainer==null) statusContainer = (LinearLayout) findViewById(sip.phone.app.R.id.status_container);
                if (headerText==null) headerText = (TextView) findViewById(sip.phone.app.R.id.headertext);
                if (footerText==null) footerText = (TextView) findViewById(sip.phone.app.R.id.footertext);

                if (statusView==null) statusView=(TextView)this.findViewById(sip.phone.app.R.id.status);
                if (userView==null) userView=(TextView)this.findViewById(sip.phone.app.R.id.user);

                if (encryptIcon==null) encryptIcon=(ImageView)findViewById(sip.phone.app.R.id.encrypt_icon);
                if (encryptIconProbable==null) encryptIconProbable=(ImageView)findViewById(sip.phone.app.R.id.encrypt_icon_probably);
                if (presenceImage==null) presenceImage=(ImageView)this.findViewById(sip.phone.app.R.id.presenceimg);


                // Forced start, ignoring the 1200 ms throttle.
                startPhoneService("onNewIntent",true);

                // The header shows the cached SIP username.
                PhoneService.currentAccount=SettingsCache.sipUsername;
                userView.setText(PhoneService.currentAccount);

                if (intent!=null)
                {
                    // The intent's data URI may fill the dial pad, dial, or apply settings; see
                    // handleProtocolUri.
                    Uri data2 = intent.getData();
                    handleProtocolUri(data2);

                    AppCore.getInstance().log(5,"EVENT, tabs onNewIntent Flags: "+Integer.toString(intent.getFlags()));

                    b = intent.getExtras();

                    b1 = intent.getExtras();
                    if (b1!=null)
                    {
                        try {
                            // The shortcut fields are replaced; a missing extra sets a field to
                            // null, which handleShortcut ignores.
                            shortcutAction = b1.getString("shortcut_action");
                            shortcutDestination = b1.getString("shortcut_destination");
                        } catch (Throwable e){ AppCore.getInstance().logException(5,"tabs onNewIntent innerinner1",e);}

                        // Reset so each new intent gets its own shortcut handling.
                        PhoneService.shortcutHandled = false;
                        handleShortcut();
                    }

                    DirectShareService.openShareTarget(this, intent);
                }
            }
            catch (Throwable e){AppCore.getInstance().logException( 2, "tabs onNewIntent inner", e );}

            AppCore.getInstance().log( 5, "EVENT, tabs onNewIntent" );

            String tabnum="";
            // No extras leave tabnum "", extras without a "tab" key give null; the two lead to
            // different tab choices below.
            if (b!=null)
            {
                try {
                    tabnum = b.getString("tab");
                }catch (Throwable e){AppCore.getInstance().logException( 5, "tabs onNewIntent innerinner2", e ); tabnum="";}
            }

            // Tab choice: a missed-call notice shows the call log, missed chats show the dial pad
            // with the chat inbox on top, otherwise the "tab" extra decides. Example: an intent
            // without extras has tabnum "", which falls to the dial pad; extras without "tab" give
            // null and keep the current tab.
            if (AppCore.getInstance().getBoolSetting("hasmissedcallnot",false,false) && tabHost != null)
            {
                PhoneService.missedCallsShown=true;
                tabHost.setCurrentTab(2);
            }
            else if (AppCore.getInstance().getBoolSetting("hasmissedchatnot",false,false) && tabHost != null)
            {
                tabHost.setCurrentTab(0);
                PhoneService.cellularOnly=true;
                AppCore.getInstance().log(5, "EVENT, tabs onNewIntent start Chat inbox list because there are missed chats");
                Intent xIntent = new Intent( TabAct.this, ChatInboxList.class);
                startActivity(xIntent);
            }
            else if (tabnum!=null)
            {
                if (tabnum.equals("phone") || tabnum.equals("contacts") || tabnum.equals("callhistory"))
                {
                    if (tabnum.equals("phone"))
                    {
                        tabHost.setCurrentTab(0);
                        currentTabName="phone";
                    }

                    if (tabnum.equals("contacts"))
                    {
                        tabHost.setCurrentTab(1);
                        currentTabName="contacts";
                    }

                    if (tabnum.equals("callhistory"))
                    {
                        tabHost.setCurrentTab(2);
                        currentTabName="callog";
                    }
                }
                else
                {
                    tabHost.setCurrentTab(0);
                }
            }

            if (b1!=null)
            {
                String call_action;
                try{
                    control = b1.getString("control");
                    launchAction = b1.getString("action");
                    launchUsername = b1.getString("username");
                    launchPassword = b1.getString("password");
                    launchNumber = b1.getString("number");

                    call_action = b1.getString("notification_action");
                }catch (Throwable e){AppCore.getInstance().logException( 5, "tabs onNewIntent innerinner3", e ); call_action="";}

                // Notification buttons: the action is marked "done" in the extras, and
                // notifications are hidden through the service, or the notification with id 590794
                // is cancelled directly when the service is missing or the action is
                // "unreg_and_exit".
                if (call_action!=null && call_action.length()>0)
                {
                    b1.putString("notification_action","done");
                    b1.putString("app_started_by","done");

                    if (PhoneService.instance!=null && !call_action.equals("unreg_and_exit"))
                        PhoneService.instance.hideFcmNotifications();
                    else
                    {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager!=null) notificationManager.cancel(590794); //clear notification
                    }

                    // Only the flag matching the pressed button is raised.
                    if (call_action.equals("accept_call")) PhoneService.acceptRequested=true;
                    else if (call_action.equals("reject_call")) PhoneService.rejectRequested=true;
                    else if (call_action.equals("ignore_call")) PhoneService.ignoreRequested=true;

                    // Exit request: unregister through the SIP stack when present, store
                    // exitnotify "false" and exit the app.
                    if (call_action.equals("unreg_and_exit"))
                    {
                        if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.unregisterAndExit(0, "","","");
                        else AppCore.getInstance().log( 2, "ERROR, tabs onNewIntent: Unregister and exit: Phoneservice instance or sipstack is NULL" );

                        AppCore.getInstance().setSetting("exitnotify","false");
                        AppCore.getInstance().exitApp( this, "helpmenu", this);
                    }
                }


                // Same normalization of the launch extras as in onCreate.
                if (control!=null && control.length()>0 && control.trim().equalsIgnoreCase("otherapp") &&
                        launchAction!=null && launchAction.trim().length()>0)
                {
                    launchAction=launchAction.trim().toLowerCase();
                    isOtherApp =true;
                }

                if (launchUsername != null && launchUsername.trim().length()>0 && launchPassword != null && launchPassword.trim().length()>0)
                {
                    launchUsername=launchUsername.trim();
                    launchPassword=launchPassword.trim();
                }
                else
                {
                    launchUsername="";
                    launchPassword="";
                }

                if (launchNumber != null && launchNumber.trim().length()>0)
                    launchNumber=launchNumber.trim();
                else
                    launchNumber="";

                // For a "call" request the number goes straight into the dial pad; unlike
                // onCreateDelayed nothing is cached when the dial pad is missing.
                if (isOtherApp && launchAction!=null && launchAction.equals("call") && launchNumber.length()>0  && DialpadFragment.instance!=null)
                    DialpadFragment.instance.putReceivedPhoneNumber(launchNumber,false);
            }

            // A "register" request from another app stores the passed credentials, which are ""
            // when either was missing.
            if (isOtherApp && "register".equals(launchAction))
            {
                AppCore.getInstance().setSetting("sipusername",launchUsername);
                AppCore.getInstance().setSetting("password",launchPassword);
            }

        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException( 2, "tabs onNewIntent", e );
        }
    }

    @Override
    public void onPause()
    {
        try
        {
            AppCore.checkpoint();
            super.onPause();

            // Marks the screen hidden for PhoneService.
            PhoneService.tabActivityVisible=false;

            AppCore.getInstance().logEvent( "EVENT, tabs paused", 5 );

            AppCore.checkpoint();

            // An empty status resets the last-status memory, so after resume the same status is
            // painted again instead of being skipped as a repeat.
            DisplayStatus("", "EVENT");

            AppCore.checkpoint();
        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs onPause", e );}

    }


    /**
     * prepares the options menu for the current tab
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {

            AppCore.checkpoint();

            // The menu is rebuilt from scratch on every call. The third argument of add is the
            // order value, and lower values sort first.
            menu.clear();

            optionsMenu=menu;

            AppCore.getInstance().log(4 ,"EVENT TabAct onPrepareOptionsMenu exec: tab: "+currentTabName+"; backroudService: "+Boolean.toString(AppCore.getInstance().isFeatureOn(10))+"; FCM: "+Boolean.toString(AppCore.getInstance().isFcmUsed()));

            // Exit is present on every tab.
            menu.add(0,     6,   1115,  sip.phone.app.R.string.menu_exit).setIcon(null);

            // On API 14 and later settings (1110) and help (1120) sort around exit (1115) at the
            // end; below that they come first with 1 and 2.
            int defaultsort=2;
            int secondarysort=1;

            // Any named tab other than "phone" gets its own menu; an empty name or "phone" gets
            // the dial pad menu below.
            if (currentTabName!=null && currentTabName.length()>0 && !currentTabName.equals("phone"))
            {
                if (currentTabName.equals("contacts"))
                {

                    // Brand 73 gets no add, sort, filter or sync items.
                    if (Engine.brandId!=73) {

                        menu.add(0, 15, 70, sip.phone.app.R.string.menu_add_contacts).setIcon(null);

                        menu.add(0, 37, 75, sip.phone.app.R.string.menu_sort_contacts).setIcon(null);

                        menu.add(0, 38, 80, sip.phone.app.R.string.menu_filter_contacts).setIcon(null);


                        AppCore.checkpoint();
                        // Sync needs a non-negative sync mode and a menu level above 0.
                        if (Engine.syncContactsMode>=0 && Engine.menuLevel > 0)
                            menu.add(0, 30, 80, sip.phone.app.R.string.menu_sync_contacts).setIcon(null);
                    }

                    menu.add(0, 14, 85, sip.phone.app.R.string.menu_reload_contacts).setIcon(null);

                    menu.add(0, 44, 110, sip.phone.app.R.string.menu_invite).setIcon(null);

                    // File transfer needs the engine flag and the localized item title not being
                    // on the hidden list.
                    if (Engine.fileTransferEnabled && !AppCore.getInstance().isHidden( getResources().getString(sip.phone.app.R.string.menu_filetransfer), false))
                    {
                        menu.add(0,31,111,sip.phone.app.R.string.menu_filetransfer ).setIcon(null);
                    }

                    AppCore.checkpoint();

                }
                else if (currentTabName.equals("callog"))
                {
                    menu.add(0, 36, 98,  sip.phone.app.R.string.call_log_filter).setIcon(null);

                    AppCore.checkpoint();

                    if (Engine.brandId!=73)
                    {
                        // "Clear call log" needs a brand other than 73 and at least one log entry.
                        if (PhoneService.callLog!=null && PhoneService.callLog.size()>0)
                            menu.add(0, 13, 100, sip.phone.app.R.string.call_log_clear).setIcon(null);

                        AppCore.checkpoint();
                    }

                    // Last call details need recorded details, a brand other than 50 and a menu
                    // level above 0.
                    if (PhoneService.getEngine().lastCallDetails!=null && PhoneService.getEngine().lastCallDetails.length()>0 && Engine.brandId!=50 && Engine.menuLevel >0)
                    {
                        menu.add(0, 18, 100, sip.phone.app.R.string.menu_lastcalldetails).setIcon(null);
                    }

                    AppCore.checkpoint();

                }

            }
            else
            {
                AppCore.checkpoint();

                // Share appears only after the service has been up for more than 60 seconds and
                // with a menu level above 0.
                if (PhoneService.getUptimeSeconds() > 60) {
                    String txt = getResources().getString(sip.phone.app.R.string.menu_share) + " " + AppCore.getInstance().getSetting("app_name", false);
                    if (Engine.menuLevel > 0) menu.add(0, 26, 100, txt).setIcon(null);
                }

                AppCore.checkpoint();

                // Account switching (id 45) appears with more than one account and sorts first
                // with order 5.
                if (AppCore.getAccountCount()>1)
                {
                    menu.add(0, 45, 5, sip.phone.app.R.string.accounts_title).setIcon(null);
                }

                if (DialpadFragment.instance != null)
                {
                    menu.add(0, 19, 10, sip.phone.app.R.string.menu_call).setIcon(null);
                    menu.add(0, 1, 11, sip.phone.app.R.string.menu_chat).setIcon(null);
                    menu.add(0, 21, 12, sip.phone.app.R.string.menu_dialpad).setIcon(null);
                    // Unregister sorts near the end (998) and is shown only while registered.
                    if (PhoneService.isRegistered()) menu.add(0, 7, 998, sip.phone.app.R.string.menu_unregister).setIcon(null);
                }

                if (SettingsCache.providerUri!=null && SettingsCache.providerUri.length()>4)
                {
                    menu.add(0, 4, 100, sip.phone.app.R.string.menu_provider).setIcon(null);
                }

                if (Engine.devTest){
                    menu.add(0,     17,   100, "DevTest").setIcon(null);
                }

                String txt=AppCore.getInstance().getSetting("extramenutxt",false);
                String url=AppCore.getInstance().getSetting("extramenuurl",false);
                // Each of the six extra items needs a non-empty title and a URL longer than 5
                // characters; ids 24 and 251 to 255 lead back to the matching setting in
                // onMenuItemSelected.
                if (txt != null && txt.length() > 0 && url!=null && url.length()>5)
                {
                    menu.add(0,     24,   90, txt).setIcon(null);
                }

                txt=AppCore.getInstance().getSetting("extramenutxt1",false);
                url=AppCore.getInstance().getSetting("extramenuurl1",false);
                if (txt != null && txt.length() > 0 && url!=null && url.length()>5)
                {
                    menu.add(0,     251,   90, txt).setIcon(null);
                }

                txt=AppCore.getInstance().getSetting("extramenutxt2",false);
                url=AppCore.getInstance().getSetting("extramenuurl2",false);
                if (txt != null && txt.length() > 0 && url!=null && url.length()>5)
                {
                    menu.add(0,     252,   90, txt).setIcon(null);
                }

                txt=AppCore.getInstance().getSetting("extramenutxt3",false);
                url=AppCore.getInstance().getSetting("extramenuurl3",false);
                if (txt != null && txt.length() > 0 && url!=null && url.length()>5)
                {
                    menu.add(0,     253,   90, txt).setIcon(null);
                }

                txt=AppCore.getInstance().getSetting("extramenutxt4",false);
                url=AppCore.getInstance().getSetting("extramenuurl4",false);
                if (txt != null && txt.length() > 0 && url!=null && url.length()>5)
                {
                    menu.add(0,     254,   90, txt).setIcon(null);
                }

                txt=AppCore.getInstance().getSetting("extramenutxt5",false);
                url=AppCore.getInstance().getSetting("extramenuurl5",false);
                if (txt != null && txt.length() > 0 && url!=null && url.length()>5)
                {
                    menu.add(0,     255,   90, txt).setIcon(null);
                }

                String callbackUri= SettingsCache.callbackUri;

                // Callback needs a callback URI longer than 4 characters or a callback access
                // number, plus a menu level above 0.
                if (((callbackUri!=null && callbackUri.length()>4) || AppCore.getInstance().getSetting("callback_accessnumber",false).length()>0) && Engine.menuLevel >0 )
                {
                    menu.add(0, 3, 100, sip.phone.app.R.string.menu_callback).setIcon(null);
                }

                if (SettingsCache.accessNumber!=null&&SettingsCache.accessNumber.length()>0)
                {
                    menu.add(0, 34, 100, sip.phone.app.R.string.menu_callaccess).setIcon(null);
                }


                // Provider mode adds account, recharge, peer-to-peer and access-list items, each
                // needing its URI or list and most a menu level above 0.
                if (Engine.providerMode)
                {
                    if (SettingsCache.accountUri.length()>4)
                    {
                        // Brand 15 labels the account item (id 5) as recharge; with either label
                        // it leads to openMyAccount.
                        if (Engine.brandId==15)
                        {
                            if (Engine.menuLevel >0)
                            {
                                MenuItem m = menu.add(0, 5, 100, sip.phone.app.R.string.menu_credit_recharge);
                                m.setIcon(null);
                            }
                        }
                        else
                        {
                            if (Engine.menuLevel >0)
                            {
                                MenuItem m = menu.add(0, 5, 100, sip.phone.app.R.string.menu_account_link);
                                m.setIcon(null);
                            }
                        }

                    }


                    AppCore.checkpoint();

                    if (SettingsCache.rechargeUri!=null && SettingsCache.rechargeUri.length()>4 && Engine.menuLevel >0)
                    {
                        menu.add(0, 0, 100, sip.phone.app.R.string.menu_credit_recharge).setIcon(null);
                    }

                    if (SettingsCache.p2pUri!=null && SettingsCache.p2pUri.length()>4 && Engine.menuLevel >0)
                    {
                        menu.add(0, 2, 100, sip.phone.app.R.string.menu_p2p).setIcon(null);
                    }



                    if (SettingsCache.callAccessList!=null&&SettingsCache.callAccessList.length()>0)
                    {
                        menu.add(0, 8, 100, sip.phone.app.R.string.menu_callaccess).setIcon(null);
                    }

                    AppCore.checkpoint();

                }

                // A "menu_sett" value above 2 adds the pro version entry.
                if (AppCore.getInstance().getIntSetting("menu_sett", 0)>2) menu.add(0,  12, 100, sip.phone.app.R.string.menu_proversion).setIcon(null);


                if (Engine.brandId==27) //disconnect
                {
                    menu.add(0,     22,   999, sip.phone.app.R.string.menu_disconnect).setIcon(null);
                }

                AppCore.checkpoint();


                if (Engine.fileTransferEnabled && !AppCore.getInstance().isHidden( getResources().getString(sip.phone.app.R.string.menu_filetransfer), false))
                {
                    menu.add(0, 31, 90, sip.phone.app.R.string.menu_filetransfer).setIcon(null);
                }

                // Custom menus and the voicemail item exclude each other: with any custom entry
                // the voicemail item is left out even when messages wait.
                if (AppCore.customMenus!=null && AppCore.customMenus.size()>=1)
                {
                    for (int i=0; i<AppCore.customMenus.size(); i++)
                    {
                        menu.add(Menu.NONE, 2000+i, 96, AppCore.customMenus.get(i).get(0)).setIcon(null);
                    }
                }
                else if (PhoneService.getEngine().voicemailCount>0 && !AppCore.getInstance().isHidden( "voicemail",false) )
                {
                    menu.add(0,     33,   95, sip.phone.app.R.string.menu_voicemail).setIcon(null);
                }

                AppCore.checkpoint();

                if (Engine.supportChatNumber!=null && Engine.supportChatNumber.length()>0)
                {
                    menu.add(0,     32,   100, sip.phone.app.R.string.menu_support_chat).setIcon(null);
                }

                if (DialpadFragment.instance != null && AppCore.getInstance().isVideoEnabled())
                {
                    menu.add(0, 20, 100, sip.phone.app.R.string.menu_videocall).setIcon(null);
                }

                AppCore.checkpoint();


                if (Engine.followUrl!=null && Engine.followUrl.length()>3)
                {
                    menu.add(0,     40,   101, sip.phone.app.R.string.menu_follow_title).setIcon(null);
                }
            }

            // Social links are added on every tab, each needing a title and a URL longer than 3
            // characters.
            if (Engine.socialTitle1!=null && Engine.socialTitle1.length()>0 && Engine.socialUrl1!=null && Engine.socialUrl1.length()>3)
            {
                menu.add(0,     41,   102, Engine.socialTitle1).setIcon(null);
            }

            if (Engine.socialTitle2!=null && Engine.socialTitle2.length()>0 && Engine.socialUrl2!=null && Engine.socialUrl2.length()>3)
            {
                menu.add(0,     42,   102, Engine.socialTitle2).setIcon(null);
            }

            if (Engine.socialTitle3!=null && Engine.socialTitle3.length()>0 && Engine.socialUrl3!=null && Engine.socialUrl3.length()>3)
            {
                menu.add(0,     43,   102, Engine.socialTitle3).setIcon(null);
            }

            AppCore.checkpoint();

            if (Build.VERSION.SDK_INT >= 14)
            {
                defaultsort=1120;
                secondarysort=1110;
            }

            AppCore.checkpoint();

            int settingsTitle=sip.phone.app.R.string.menu_settings;
            // Brand 59 adds a separate settings entry (id 35) and relabels id 9 as the login item.
            if (Engine.brandId==59)
            {
                menu.add(0,     35,         secondarysort,   sip.phone.app.R.string.menu_settings).setIcon(null);
                settingsTitle=sip.phone.app.R.string.settings_title_login;
            }

            AppCore.checkpoint();

            // Settings (id 9) and one help entry are present on every tab.
            menu.add(0,     9,         secondarysort,   settingsTitle).setIcon(null);

            if (Engine.brandId==27) // the brand's own help text (raw help_customized_artcl) in place of the general help
                menu.add(0,     102,   defaultsort,  sip.phone.app.R.string.menu_help).setIcon(null);
            else
            menu.add(0,     16,   defaultsort,  sip.phone.app.R.string.menu_help).setIcon(null);

            AppCore.checkpoint();

        } catch (Throwable e){AppCore.getInstance().logException( 3, "tabs onPrepareOptionsMenu", e );}

        // Returns the base class result, which decides whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);

    }


    public void traceStep(String txt)
    {
        // The text argument is not used; only a checkpoint is recorded.
        AppCore.checkpoint();
    }


     /**
     * Saves given name and number as a new contact
     */
    public void saveNewContactWithName(String number, String name, String email, String sip)
    {
        try
        {
            AppCore.getInstance().log( 5, "EVENT, tabs SaveNewContactWithName" );

            // Without a number nothing is saved; name, email and SIP address are optional.
            if (number==null || number.length()<1) return;

            ContentResolver cr=getContentResolver();

            if (cr==null)
            {
                AppCore.getInstance().log( 3, "ERROR, tabs SaveNewContactWithName cannot create ContentResolver" );
                return;
            }

            ContentValues values = new ContentValues();
            // A null account type and name create the raw contact without a sync account.
            values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
            values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);

            Uri rawContactUri = cr.insert(ContactsContract.RawContacts.CONTENT_URI,values);
            // parseId reads the new row id from the returned URI; a null URI throws and ends in
            // the catch with nothing more written.
            long rawContactId = ContentUris.parseId(rawContactUri);

            //name
            values.clear();
            // The name row is linked by RAW_CONTACT_ID in the Data table, while the later rows go
            // to the raw contact's data directory URI, which links them to the same contact.
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);

            Uri dataUri = Uri.withAppendedPath(rawContactUri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
            values.clear();
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,number);
            // The phone row is flagged starred and typed as mobile.
            values.put(ContactsContract.Data.STARRED, "1");
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            getContentResolver().insert(dataUri, values);

            if (sip!=null && sip.trim().length()>0)
            {
                sip=sip.trim().toLowerCase();
                // The SIP address is lower-cased and gets a "sip:" prefix unless it starts with
                // "sip:" or "sips:", so " Bob@Host " becomes "sip:bob@host"; it is stored as an IM
                // row with the Jabber protocol.
                if (sip.indexOf("sip:")!=0 && sip.indexOf("sips:")!=0) sip="sip:"+sip;
                values.clear();
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);

                values.put(ContactsContract.CommonDataKinds.Im.DATA,sip);
                getContentResolver().insert(dataUri, values);
            }

            // An email is added only when longer than 3 characters after trimming; the untrimmed
            // value is stored.
            if (email!=null && email.trim().length()>3)
            {
                values.clear();
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
                getContentResolver().insert(dataUri, values);
            }
        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs SaveNewContactWithName", e );}
    }


    /**
     * Displays toast message
     */
    public void showToast(String text)
    {
        try
        {
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs ShowToast", e );}
    }



    public void showAlert(final String text, final String title, final boolean modal)
    {
        try
        {
            // Note the order: this method takes text then title, AppCore.showAlert takes title
            // then text.
            AppCore.getInstance().showAlert( TabAct.this, title, text,modal);

        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs ShowAlert", e );}
    }

    /**
     * Shows a POPUP notification of the engine
     */
    public void showPopup(String text)
    {
        // Uses the localized app name as title, not modal.
        showAlert(text, getResources().getString(sip.phone.app.R.string.app_name), false);
    }

    /**
     * Shows an error such as "ERROR, no incoming call arrived" on the status line and as a toast
     */
    public void showError(String text)
    {
        try
        {
            if (text==null) return;
            // The "ERROR, " prefix is stripped, so "ERROR, Register Failed" shows "Register
            // Failed", in red since the type is ERROR, and the same text appears in a toast.
            if (text.startsWith("ERROR, ")) text=text.substring(7);
            DisplayStatus(text, "ERROR");
            showToast(text);
        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs ShowError", e );}
    }

    /**
     * Periodic refresh from PhoneService while no call is active: the account name and the SRTP icons of the header
     */
    public void refreshTabs()
    {
        try
        {
            // Both steps tolerate unbound views: the user view is null-checked here and
            // setEncryptIcon checks its icons.
            if (userView!=null && PhoneService.currentAccount!=null) userView.setText(PhoneService.currentAccount);
            setEncryptIcon();
        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs RefreshTabs", e );}
    }


    /**
     * Asks whether to save the number of a finished call as a contact, with a "don't ask again"
     * checkbox. saveContactPending is raised while the dialog is up and lowered by save, cancel,
     * the 20 second timeout or any other cancel. Numbers longer than 17 characters are skipped
     * without a dialog.
     */
    public void offerSaveContact(final String number)
    {
        try
        {
            if (number.length()>17) return;

            AppCore.getInstance().log( 5, "EVENT, tabs OfferSaveContact" );

            PhoneService.saveContactPending=true;

            String header=getResources().getString(sip.phone.app.R.string.save_to_contacts_title);

            AlertDialog.Builder alertLayoutBuilder = new AlertDialog.Builder(  TabAct.this );

            LayoutInflater li;
            View layout;

            li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            layout = li.inflate(sip.phone.app.R.layout.adialog_save_ct,(ViewGroup) findViewById(sip.phone.app.R.id.root_layout));

            if (layout==null)
            {
                AppCore.getInstance().log( 2, "ERROR, tabs OfferSaveContact adialog layout is NULL" );
                return;
            }

            TextView tv=(TextView)layout.findViewById(sip.phone.app.R.id.dialog_message);
            TextView numbertv=(TextView)layout.findViewById(sip.phone.app.R.id.dialog_number);
            tv.setText(getResources().getString(sip.phone.app.R.string.save_to_contacts_msg));
            numbertv.setText(number);

            Button btnSave=(Button)layout.findViewById(sip.phone.app.R.id.btn_save_1);
            AppCore.getInstance().styleLayout(TabAct.this, btnSave, 0);

            Button btnCancel=(Button)layout.findViewById(sip.phone.app.R.id.btn_save_cancel);
            AppCore.getInstance().styleLayout(TabAct.this, btnCancel, 0);

            // Any way out (save, cancel or timeout) with the box checked writes savetocontacts
            // "0", which stops further offers in onResumeFragments.
            final CheckBox dontask= (CheckBox) layout.findViewById(sip.phone.app.R.id.dontask);



            alertLayoutBuilder.setView(layout);
            final AlertDialog alertLayout = alertLayoutBuilder.create();

            alertLayout.setTitle(header);
            alertLayout.setIcon(sip.phone.app.R.drawable.dropdown);
            alertLayout.show();

            //Clicking save in dialog
            btnSave.setOnClickListener( new View.OnClickListener()
             {
               public void onClick(View currentView)
               {
                      try
                      {
                          if (dontask.isChecked()) AppCore.getInstance().setSetting("savetocontacts","0");

                          // Save opens the add-contact screen with the number filled in rather
                          // than writing the contact directly.
                          startAddEditContacts(number);

                          // cancel() also fires the cancel listener set below, which lowers
                          // saveContactPending.
                          alertLayout.cancel();

                          AppCore.getInstance().log( 5, "EVENT, tabs OfferSaveContact save onclick" );

                          PhoneService.saveContactPending=false;
                      }
                      catch(Throwable e){AppCore.getInstance().logError( 3, "set onclick for view ggfdssuyt76543mnbv", e );}
               }
            });

            //Clicking cancel in dialog
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View currentView)
               {
                    try
                    {
                        if (dontask.isChecked()) AppCore.getInstance().setSetting("savetocontacts","0");
                        alertLayout.cancel();

                        AppCore.getInstance().log( 5, "EVENT, tabs OfferSaveContact cancel onclick" );

                        PhoneService.saveContactPending=false;
                    }
                    catch(Throwable e){AppCore.getInstance().logError( 3, "set onclick for view dfghjwert56", e );}
             }
            });


            //close in 20 seconds if user does not push button
            new Handler().postDelayed(new Runnable()
            {
               public void run()
               {
                   try
                   {
                        if (dontask.isChecked()) AppCore.getInstance().setSetting("savetocontacts","0");
                        alertLayout.cancel();

                        // Only the timeout path also clears the pending number and turns
                        // autoRegister back on.
                        PhoneService.autoRegister=true;
                        PhoneService.deviceToken="";
                        PhoneService.saveContactPending=false;
                   }
                   catch(Throwable e){AppCore.getInstance().logException( 2, "tabs OfferSaveContact close inner run", e );}
               }
            }, 20000);


            // Covers back-key cancels as well as the cancel() calls above.
            alertLayout.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel (DialogInterface xdialog)
                {
                    PhoneService.saveContactPending=false;
                }
            });


        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs OfferSaveContact", e );}

    }

     /**
     * Saves the given number as a new contact without a name
     */
    public void saveNewContactNoName(String number)
    {
        // Saves a number silently through the older Contacts.People provider, using the number
        // itself as the name, unstarred, with the phone typed "other".
        try
        {
            AppCore.getInstance().log( 5, "EVENT, tabs SaveNewContactNoName" );
            if (number==null || number.length()<1) return;

            ContentValues values = new ContentValues();

            values.put(Contacts.People.NAME, number);
            values.put(Contacts.People.STARRED, 0);

            ContentResolver cr=getContentResolver();
            if (cr==null)
            {
                AppCore.getInstance().log( 3, "ERROR, SaveNewContactNoName can't create ContentResolver" );
                return;
            }

            // The phone row is added only when the person row was created; the "saved" toast is
            // shown in both cases unless an exception was thrown.
            Uri created = cr.insert(Contacts.People.CONTENT_URI, values);
            if (created!=null)
            {
                ContentValues phoneValues = new ContentValues();
                Uri phoneUri = Uri.withAppendedPath(created,Contacts.People.Phones.CONTENT_DIRECTORY);

                phoneValues.put(Contacts.People.Phones.NUMBER, number);
                phoneValues.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_OTHER);
                cr.insert(phoneUri,phoneValues);
            }

            Toast toast = Toast.makeText(TabAct.this, getResources().getString(sip.phone.app.R.string.contact_saved), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs SaveNewContactNoName", e );}

    }


     /**
     * starts Add/Edit contact Activity
     */
    public void startAddEditContacts(String sFrom)
    {
        try
        {
            AppCore.getInstance().log( 4, "EVENT, tabs StartAddEditContactsNew" );
            AppCore.getInstance().log( 5, "EVENT, tabs StartAddEditContactsNew" );

            Intent xIntent = new Intent(  TabAct.this, AddEditContact.class);
            // The parameter carries the number to add, sent as "numbertoadd" with action "add".
            xIntent.putExtra("action", "add");

            xIntent.putExtra("numbertoadd",sFrom);

            startActivity(xIntent);

        }
        catch (Throwable e) {AppCore.getInstance().logException( 2, "tabs StartAddEditContacts", e );}
    }


     public void setEncryptIcon()
     {
         try
         {
             if (encryptIcon==null || encryptIconProbable==null) return;
             // Codec value below 1 hides both icons, exactly 1 shows only encryptIconProbable,
             // above 1 shows only encryptIcon.
             if (PhoneService.currentAudioCodec <1 )
             {
                 encryptIcon.setVisibility(View.GONE);
                 encryptIconProbable.setVisibility(View.GONE);
             }
             else if (PhoneService.currentAudioCodec ==1 )
             {
                 encryptIcon.setVisibility(View.GONE);
                 encryptIconProbable.setVisibility(View.VISIBLE);

             }
             else if (PhoneService.currentAudioCodec >1 )
             {
                 encryptIconProbable.setVisibility(View.GONE);
                 encryptIcon.setVisibility(View.VISIBLE);

             }
             else
                 return;

         }
         catch (Throwable e){AppCore.getInstance().logException( 2, "tabs EncryptionIcon", e );}
     }




    public void startFileTransfer() {
        try {
            String destination="";
            // The dial pad number becomes the destination only while PhoneService.proximityActive
            // is set and the field exists; it is passed only when non-blank.
            if (PhoneService.proximityActive && DialpadFragment.instance!=null && DialpadFragment.instance.numberField!=null)
            {
                destination=DialpadFragment.instance.numberField.getText().toString();
            }
            if (destination==null) destination="";
            destination=destination.trim();

            Intent xIntent = new Intent(TabAct.this, FileTransfer.class);
            if (destination.length() > 0) xIntent.putExtra("destination", destination);
            startActivity(xIntent);

        } catch (Throwable e){
            AppCore.getInstance().logException(2, "phone FileTransfer", e);
        }
    }


     public void handleShortcut()
     {
         // shortcutHandled makes the shortcut act once; it is set only when the dial pad exists,
         // so a call made before the dial pad is ready leaves the shortcut for the next attempt.
         if (PhoneService.shortcutHandled) return;

         try {
             if(shortcutAction != null && shortcutAction.length() > 0 &&
                 shortcutDestination != null && shortcutDestination.length() > 0)
             {
                 AppCore.getInstance().log( 2, "EVENT, tabact handle shortcut action: "+shortcutAction+"; destination: "+shortcutDestination );

                 if (DialpadFragment.instance!=null) {
                     // "call" fills the dial pad; any other action opens a chat with the
                     // destination.
                     if (shortcutAction.equals("call") ){
                         PhoneService.shortcutHandled=true;
                         DialpadFragment.instance.putReceivedPhoneNumber(shortcutDestination,false);
                     } else {
                         PhoneService.shortcutHandled=true;
                         DialpadFragment.instance.openChat( shortcutDestination, "");
                     }
                 }
             }
         } catch (Throwable e) {
             AppCore.getInstance().logException(2, "tabs HandleShortcut", e);
         }
     }


     /**
        * sends App URL
        */
    public void inviteSendAppUrl()
        {
             try
             {
                 AppCore.getInstance().logEvent( "EVENT, tabs InviteSendAppUrl", 3 );

                 final String appPackageName = getPackageName();
                 if (appPackageName == null || appPackageName.length()<2)
                 {
                     AppCore.getInstance().log( 2, "ERROR, tabs InviteSendAppUrl can't get package name" );
                     return;
                 }

                 String AppUrl="https://play.google.com/store/apps/details?id="+appPackageName;


                 String txt= SettingsCache.appName+" "+getResources().getString(sip.phone.app.R.string.text_invite1)+"\r\n\r\n";
                 txt+= getResources().getString(sip.phone.app.R.string.text_invite2)+"\r\n";
                 txt+=AppUrl;

                 Intent intent = new Intent(Intent.ACTION_SEND);
                 // The rfc822 type asks for mail apps; the recipient list is one empty address for
                 // the user to fill in.
                 intent.setType("message/rfc822");
                 intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                 intent.putExtra(Intent.EXTRA_SUBJECT, SettingsCache.appName+" "+getResources().getString(sip.phone.app.R.string.invite_subject) );
                 intent.putExtra(Intent.EXTRA_TEXT, txt);

                 // When no app can handle the intent, a toast reports it.
                 try {
                        startActivity(Intent.createChooser(intent, getResources().getString(sip.phone.app.R.string.menu_invite)));
                 } catch (ActivityNotFoundException ex) {
                     showToast(getResources().getString(sip.phone.app.R.string.invite_err));
                     AppCore.getInstance().log( 2, "ERROR, tabs InviteSendAppUrl no email clients found" );

                 }
             }
             catch (Throwable e){AppCore.getInstance().logException( 3, "tabs InviteSendAppUrl", e );}
         }


    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);

        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs onConfigurationChanged", e );}

    }


    /**
     * Creates the activity: handles the launch extras, settings and screen layout
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the screen in three guarded stages: launch extras and protocol URI; settings,
        // app initialization and the layout; then view binding, header and footer, ending with
        // onCreateDelayed. A failure in the second stage outside the layout step returns early, so
        // no views are bound and onCreateDelayed does not run.
        try
        {
            traceStep( "TabAct onCreate_0: at oncreatestart");
            super.onCreate(savedInstanceState);

            // Set right after the base call so code reached during setup can already use the
            // static instance.
            instance=this;
            PhoneService.tabActivityVisible=true;
            PhoneService.createdAtMillis= Engine.nowMillis();

            // Tells the SIP stack it may not stop while the screen is in front; onRestart,
            // onResume and onStart repeat this.
            if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setStopAllowed(false);

            AppCore.getInstance().log(2, "EVENT, Main app activity started appstart" );
            traceStep( "TabAct onCreate_1, taskid: ");
            AppCore.getInstance().log(3,"EVENT, tabs oncreate" );

            AppCore.getInstance().prepareAudio();


            if (Engine.brandId==48)
            {
                AppCore.getInstance().setSetting("displaynotification","2");
            }

            PhoneService.lastSignal=Thread.currentThread().getId();

            // Forced start of the service regardless of the throttle.
            startPhoneService("onCreate",true);

            traceStep( "TabAct onCreate_4");

            Bundle b = null;
            // The extras are read before settings load, so the launch fields are ready for the
            // settings and registration steps below.
            if (getIntent()!=null) b=getIntent().getExtras();

            if (b!=null)
            {
                shortcutAction = b.getString("shortcut_action");
                shortcutDestination = b.getString("shortcut_destination");

                control = b.getString("control");
                launchAction = b.getString("action");
                launchUsername = b.getString("username");
                launchPassword = b.getString("password");
                launchNumber = b.getString("number");

                // "app_started_by" tells how the app was woken: "call", "fcm_message", "fcm_call"
                // or "fcm", or anything else for a registration wake-up. Each shows a waiting
                // toast and stamps a waiting time, but only while no call notification was shown
                // and the value is not "done"; callNotificationShown is raised afterwards in every
                // case.
                String call_action=b.getString("app_started_by");
                if (call_action!=null && call_action.length()>0)
                {
                    b.putString("app_started_by","done");

                    AppCore.getInstance().log(2, "EVENT, Main app activity started after FCM "+call_action+" "+Engine.boolToString(PhoneService.callNotificationShown));

                    if (!PhoneService.callNotificationShown && !call_action.equals("done"))
                    {
                        if (call_action.equals("call"))
                        {
                            showToast(getResources().getString(sip.phone.app.R.string.log_incomming_call)+"...");
                            AppCore.getInstance().log (1,  "EVENT,"+getResources().getString(sip.phone.app.R.string.log_incomming_call)+"...");
                        }
                        else if (call_action.equals("fcm_message")) //fcm message
                        {
                            showToast(getResources().getString(sip.phone.app.R.string.waiting_msg)+"...");
                            AppCore.getInstance().log (1,  "EVENT,"+getResources().getString(sip.phone.app.R.string.waiting_msg)+"...");
                            PhoneService.waitingMessageSince= Engine.nowMillis();
                        }
                        else if (call_action.equals("fcm_call") || call_action.equals("fcm")) //fcm call
                        {
                            PhoneService.waitingCallSince= Engine.nowMillis();
                            showToast(getResources().getString(sip.phone.app.R.string.waiting_call)+"...");
                            AppCore.getInstance().log (1,  "EVENT,"+getResources().getString(sip.phone.app.R.string.waiting_call)+"...");
                            PhoneService.lastFlagTime= Engine.nowMillis();
                        }
                        else //reg call
                        {
                            PhoneService.waitingCallSince= Engine.nowMillis();
                            showToast(getResources().getString(sip.phone.app.R.string.listening_call)+"...");
                            AppCore.getInstance().log (1,  "EVENT,"+getResources().getString(sip.phone.app.R.string.listening_call)+"...");
                            PhoneService.lastFlagTime= Engine.nowMillis();
                        }
                    }

                    PhoneService.callNotificationShown=true;
                }

                // Notification buttons, handled the same way as in onNewIntent.
                String call_action2=b.getString("notification_action");
                if (call_action2!=null && call_action2.length()>0)
                {
                    b.putString("notification_action","done");
                    b.putString("app_started_by","done");

                    if (PhoneService.instance!=null && !call_action2.equals("unreg_and_exit"))
                        PhoneService.instance.hideFcmNotifications();
                    else
                    {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager!=null) notificationManager.cancel(590794); //clear notification
                    }

                    if (call_action2.equals("accept_call")) PhoneService.acceptRequested=true;
                    else if (call_action2.equals("reject_call")) PhoneService.rejectRequested=true;
                    else if (call_action2.equals("ignore_call")) PhoneService.ignoreRequested=true;

                    if (call_action2.equals("unreg_and_exit"))
                    {
                        if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.unregisterAndExit(0, "","","");
                        else AppCore.getInstance().log( 2, "ERROR, tabs oncreate: Unregister and exit: Phoneservice instance or sipstack is NULL" );

                        AppCore.getInstance().setSetting("exitnotify","false");
                        AppCore.getInstance().exitApp( this, "helpmenu", this);
                    }
                }


                // Same normalization of the other-app extras and credentials as in onNewIntent.
                if (control!=null && control.length()>0 && control.trim().equalsIgnoreCase("otherapp") &&
                        launchAction!=null && launchAction.trim().length()>0)
                {
                    launchAction=launchAction.trim().toLowerCase();
                    isOtherApp =true;
                }

                if (launchUsername != null && launchUsername.trim().length()>0 && launchPassword != null && launchPassword.trim().length()>0)
                {
                    launchUsername=launchUsername.trim();
                    launchPassword=launchPassword.trim();
                }
                else
                {
                    launchUsername="";
                    launchPassword="";
                }

                if (launchNumber != null && launchNumber.trim().length()>0)
                    launchNumber=launchNumber.trim();
                else
                    launchNumber="";
            }

            traceStep( "TabAct onCreate_5");

            // The URI is handled before setContentView, so tabHost is still null here and a number
            // waits in cachedTitle or pendingProtocolUri unless a dial pad already exists.
            if (getIntent()!=null)
            {
                Uri data = getIntent().getData();
                handleProtocolUri(data);
            }

        }
        catch (Throwable e) {Log.e("APPTEST", "catch on ERROR, tabs create getBundle", e );AppCore.getInstance().logException( 2, "tabs create getBundle", e );}

        try
        {
            // May open Settings and finish this activity on a first start without settings; setup
            // continues anyway.
            handleSettings();

            // AppCore.initialize runs once per activity object thanks to appInitialized.
            if (!appInitialized) AppCore.getInstance().initialize(this);

            appInitialized=true;

            traceStep( "TabAct onCreate_12");

            // A "register" request from another app writes its credentials into the settings.
            if (isOtherApp && "register".equals(launchAction))
            {
                AppCore.getInstance().setSetting("sipusername",launchUsername);
                AppCore.getInstance().setSetting("password",launchPassword);
            }

            traceStep( "TabAct onCreate_13.1");

            AppCore.getInstance().checkSubVersion(this);

            traceStep( "TabAct onCreate_13.2");

            try
            {
                traceStep( "TabAct onCreate_13.3");

                AppCore.getInstance().initContext( this,"");

                traceStep( "TabAct onCreate_13.4");

                // The layout is inflated only here; every findViewById below depends on it.
                setContentView( sip.phone.app.R.layout.tab_widget );

                traceStep( "TabAct onCreate_14");
            }
            catch (Throwable e){Log.e("APPTEST", "catch on ERROR, tabs create 101", e );AppCore.getInstance().logException( 2, "tabs create 101", e );}
        }
        catch (Throwable e) {Log.e("APPTEST", "catch on ERROR, TabAct create external", e );AppCore.getInstance().logException( 2, "TabAct create external", e ); return;}

        try
        {
            // The header color is read only when the container's background is a plain
            // ColorDrawable on API 11 or later; otherwise it stays 0.
            statusContainer = (LinearLayout) findViewById(sip.phone.app.R.id.status_container);

            try{
                if (AppCore.getApiLevel() >= 11) {
                    Drawable background = statusContainer.getBackground();
                    if (background instanceof ColorDrawable) {
                        traceStep("TabAct onCreate_14.2  setting color");
                        headerBackgroundColor = ((ColorDrawable) background).getColor();
                    }
                }
            }
            catch (Throwable e){Log.e("APPTEST", "catch on ERROR, tabs create set header background color", e );AppCore.getInstance().logException( 2, "tabs create set header background color", e );}


            try {
                // setup binds the tab host to the fragment manager and the realtabcontent frame;
                // the tabs are added later in onCreateDelayed.
                tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
                tabHost.setup(this, getSupportFragmentManager(), sip.phone.app.R.id.realtabcontent);
            } catch (Throwable e){Log.e("APPTEST", "catch on ERROR, tabhost setup", e ); AppCore.getInstance().logException( 2, "tabhost setup", e );}

            traceStep( "TabAct onCreate_15");

            try{
                footerContainer = (LinearLayout) findViewById(sip.phone.app.R.id.footer_container);
            }
            catch (Throwable e){Log.e("APPTEST", "catch on ERROR, tabs create 102", e );AppCore.getInstance().logException( 2, "tabs create 102", e );}

            // Extra bottom space in dp kept above the footer: 40 for an ad, plus 20 for footer
            // text.
            int extrapixels=0;

            try {

                traceStep( "TabAct onCreate_16");

                if (SettingsCache.advertisement!=null && SettingsCache.advertisement.length()>5)
                {
                    traceStep( "TabAct onCreate_17 advertisement");
                    if (adWebView!=null)
                    {
                        adWebView.getSettings().setJavaScriptEnabled(true);
                        traceStep( "TabAct onCreate_17 advertisement b");
                        if(SettingsCache.advertisement.toLowerCase().indexOf("http:")!=0  &&
                                SettingsCache.advertisement.toLowerCase().indexOf("https:")!=0) SettingsCache.advertisement="http://"+SettingsCache.advertisement;
                        SettingsCache.advertisement=SettingsCache.advertisement.trim();
                        adWebView.loadUrl(SettingsCache.advertisement);

                        // 40 dp is converted to pixels for the screen density, e.g. 80 px at
                        // density 2.0; the tab host gets that bottom margin and the footer a
                        // matching negative top margin, so the footer sits in the freed strip.
                        float footerheight=40; //dp
                        extrapixels=40;
                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, footerheight, getResources().getDisplayMetrics());
                        ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) tabHost.getLayoutParams();
                        params2.setMargins(0, 0, 0, px);
                        tabHost.setLayoutParams(params2);

                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params1.setMargins(0, -px, 0, 0);
                        footerContainer.setLayoutParams(params1);

                        adWebView.setVisibility(View.VISIBLE);
                        // On a load error the ad is hidden and the margins shrink to 20 dp when
                        // the footer text is visible, or to 0 without it.
                        adWebView.setWebViewClient(new WebViewClient()
                        {
                            @Override
                            public void onReceivedError(WebView view,int errorCode,String description, String failingUrl)
                            {
                                AppCore.getInstance().log(3, "ERROR, tabs oncreate advertisement webview: " + description+"; errorCode = "+errorCode+"; \n\r failingUrl = "+failingUrl);
                                float PixelsFactor=0;
                                float footerPixels=0;

                                if (footerText.getVisibility()==View.VISIBLE)
                                {
                                    PixelsFactor=20;
                                    footerPixels=-20;
                                }

                                adWebView.setVisibility(View.GONE);
                                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PixelsFactor, getResources().getDisplayMetrics());
                                ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) tabHost.getLayoutParams();
                                params2.setMargins(0, 0, 0, px);
                                tabHost.setLayoutParams(params2);
                                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params1.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int)(footerPixels), getResources().getDisplayMetrics()), 0, 0);
                                footerContainer.setLayoutParams(params1);
                            }
                        });
                    }
                }
            }
            catch (Throwable e){Log.e("APPTEST", "catch on ERROR, tabs create webview", e );AppCore.getInstance().logException( 2, "tabs create webview", e );}


            try
            {
                traceStep( "TabAct onCreate_18");
                headerTextContainer = (LinearLayout) findViewById(sip.phone.app.R.id.headertext_container);
                appLogo = (LinearLayout) findViewById(sip.phone.app.R.id.app_logo);
                statusContainer = (LinearLayout) findViewById(sip.phone.app.R.id.status_container);

                headerText = (TextView) findViewById(sip.phone.app.R.id.headertext);
                footerText = (TextView) findViewById(sip.phone.app.R.id.footertext);

                // Header and footer texts from the cache are shown, trimmed, only when non-empty.
                if (SettingsCache.header!=null && SettingsCache.header.length()>0)
                {
                    headerTextContainer.setVisibility(View.VISIBLE);
                    headerText.setText(SettingsCache.header.trim());
                }

                traceStep( "TabAct onCreate_19");
                if (SettingsCache.footer!=null && SettingsCache.footer.length()>0)
                {
                    traceStep( "TabAct onCreate_20 footer start");
                    // Footer text adds 20 dp: 20 alone or 60 with an ad. Example at density 3.0:
                    // 60 dp becomes 180 px of bottom margin on the tab host and -180 px of top
                    // margin on the footer.
                    extrapixels+=20; //dp
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extrapixels, getResources().getDisplayMetrics());
                    ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) tabHost.getLayoutParams();
                    params2.setMargins(0, 0, 0, px);
                    tabHost.setLayoutParams(params2);

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(0, -px, 0, 0);
                    footerContainer.setLayoutParams(params1);

                    footerText.setVisibility(View.VISIBLE);
                    footerText.setText(SettingsCache.footer.trim());
                    traceStep( "TabAct onCreate_21 footer end");
                }

                // A configured popup message is shown once, then cleared in the cache and in the
                // settings.
                if (SettingsCache.messagePopup!=null && SettingsCache.messagePopup.length()>0)
                {
                    showToast(SettingsCache.messagePopup.trim());
                    SettingsCache.messagePopup="";
                    AppCore.getInstance().setSetting("messagepopup","");
                }

                traceStep( "TabAct onCreate_22");

                // With presence on, tapping the status area or the logo opens the presence
                // selector; SetSelectedPresence removes these listeners when presence is disabled.
                if (AppCore.getInstance().isPresenceEnabled())
                {
                    statusContainer.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            showPresenceSelector();
                        }
                    });

                    appLogo.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            showPresenceSelector();
                        }
                    });
                }

                traceStep( "TabAct onCreate_23");

                // The theme is applied through the instance method and then through the static
                // one.
                AppCore.getInstance().applyTheme(this);

                AppCore.applyTheme(this);

                traceStep( "TabAct onCreate_24");

                // The "tabs_orientation_portrait" resource set to "true" locks the screen to
                // portrait.
                String orientation=getResources().getString(sip.phone.app.R.string.tabs_orientation_portrait).trim();

                if (orientation!=null && orientation.equals("true"))
                {
                    traceStep( "TabAct onCreate_25 set orientation");
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                // The header views are bound last; DisplayStatus, refreshTabs and setEncryptIcon
                // do nothing with them until these are set.
                statusView=(TextView)this.findViewById(sip.phone.app.R.id.status);
                userView=(TextView)this.findViewById(sip.phone.app.R.id.user);

                encryptIcon=(ImageView)findViewById(sip.phone.app.R.id.encrypt_icon);
                encryptIconProbable=(ImageView)findViewById(sip.phone.app.R.id.encrypt_icon_probably);

                presenceImage =(ImageView)this.findViewById(sip.phone.app.R.id.presenceimg);

            } catch (Throwable e){Log.e("APPTEST", "catch on ERROR, tabs create 103", e );AppCore.getInstance().logException( 2, "tabs create 103", e );}

            // The header user name starts as the cached SIP username.
            PhoneService.currentAccount=(SettingsCache.sipUsername);
            AppCore.getInstance().logEvent( "EVENT, " +getResources().getString(sip.phone.app.R.string.loading_application), 2 );
            traceStep( "TabAct onCreate_26 "+"Loading the application");
            AppCore.getInstance().registerActivity( this, "Tabs");

            // Tabs, listeners and launch actions are set up now that the views exist.
            onCreateDelayed();

            AppCore.getInstance().logEvent( "EVENT, tabs created", 5 );

        }
        catch (Throwable e) {Log.e("APPTEST", "catch on ERROR, tabs create prepare screen", e );AppCore.getInstance().logException( 2, "tabs create prepare screen", e );}
    }


    /**
     * Back key: switches to the first tab, or exits the app when pressed twice within 3 seconds
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        try{

            // Only the first back event counts; repeats from holding the key fall through to the
            // base class.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {
                 // From any other tab, back returns to the dial pad and returns false without
                 // calling the base class.
                 if (this.tabHost.getCurrentTab()!= 0)
                 {
                     this.tabHost.setCurrentTab(0);
                     return false;
                 }
                 else
                 {
                     // Double-press exit: AppCore.lastBackPressTime holds the previous press and
                     // is updated on every press. The first press, or one 3000 ms or more after
                     // the last, shows the hint; a press within 3000 ms exits. Example: presses at
                     // 10,000 and 12,500 ms are 2,500 apart, so the second exits.
                     final long ts= Engine.nowMillis();
                     final long ts2= AppCore.lastBackPressTime;
                     AppCore.lastBackPressTime=ts;
                     if (ts2<=0 || ts - ts2 >= 1000 * 3)
                     {
                         Toast toast = Toast.makeText(this, getResources().getString(sip.phone.app.R.string.oe_hint ), Toast.LENGTH_SHORT);
                         toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                         toast.show();
                         return false;
                     }
                     else
                     {
                         AppCore.getInstance().log(2, "EVENT, tabs Exit App on back key");
                         AppCore.getInstance().exitApp( this, "tabsback",this);
                         finish();
                         return true;
                     }
                 }

            }

            return super.onKeyDown(keyCode, event);

        } catch (Throwable e){AppCore.getInstance().logException( 2, "tabs onKeyDown", e );}

        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 14 comes from requestPermissions and 1659 from the video call; other codes
        // are ignored.
        switch (requestCode) {
            case 14:
            {
                try
                {
                    // Each listed permission starts as granted, so one that was not part of this
                    // request counts as granted; the answers then overwrite the defaults.
                    HashMap<String, Integer> perms = new HashMap<String, Integer>();
                    // Initial
                    perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.READ_CALL_LOG, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);


                    // An empty result, as for an interrupted request, changes nothing.
                    if (grantResults.length > 0)
                    {

                        for (int i = 0;  i < permissions.length; i++)
                        {
                            perms.put(permissions[i], grantResults[i]);
                        }

                        // Success needs contacts read and write and audio recording; call log and
                        // phone state do not matter here.
                        if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        {
                            if (DialpadFragment.instance==null)
                            {
                                AppCore.getInstance().log( 2, "ERROR, tabs request permission onRequestPermissionsResult Phone instance is NULL" );
                                return;
                            }

                            DialpadFragment.instance.onPermissionsGranted();
                        }
                        else
                        {
                            AppCore.getInstance().log( 2, "WARNING, phone User denied permission for contacts and/or audio recording" );

                            // Denial is passed to AppCore; in both cases refreshCucs runs
                            // afterwards.
                            AppCore.getInstance().onPermissionsDenied( this);
                        }

                        AppCore.getInstance().refreshCucs();
                    }
                } catch (Throwable e){AppCore.getInstance().logException( 2, "phone onRequestPermissionsResult multiple", e );}

                break;
            }
            case 1659: //video call
            {
                try
                {
                    // Only the first result is checked since this request asks for the camera
                    // alone.
                    if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                        AppCore.getInstance().startVideoCall( TabAct.this, videoCallNumber);
                    }
                    else
                    {
                        videoCallNumber = "";
                        AppCore.getInstance().log( 2, "WARNING, tabs VideoCallWebrtc User denied permission for video call" );
                    }

                }
                catch (Throwable e){AppCore.getInstance().logException( 2, "tabs onRequestPermissionsResult for video call", e );}

                // Cleared after both outcomes, so a later grant cannot dial an old number.
                videoCallNumber = "";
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

            PhoneService.tabActivityVisible=true;
            AppCore.getInstance().logEvent( "EVENT, tabs restarted", 5 );

            // Like onCreate, keeps the SIP stack from stopping while the screen is back in front.
            if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setStopAllowed(false);

        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs onRestart", e );}
    }


    @Override
    public void onResume()
    {
        try
        {
            super.onResume();

            // The creation stamp is refreshed on each resume as well.
            PhoneService.createdAtMillis= Engine.nowMillis();

            if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setStopAllowed(false);

            if (instance==null)
            {
                instance=this;

                AppCore.getInstance().log( 2, "WARNING, TabAct instance was set in onResume, becasue it was still NULL after onCreate" );
            }

            PhoneService.tabActivityVisible=true;

        }
        catch (Throwable e) {AppCore.getInstance().logException( 2, "tabs resume", e );}
    }


     @Override
     public void onSaveInstanceState(Bundle outState)
     {
            try {
                super.onSaveInstanceState(outState);

                Log.v("TABDEBUG","tabs onSaveInstanceState called");
            }
            catch (Throwable e) {AppCore.getInstance().logException( 3, "tabs onSaveInstanceState", e );}

     }



     @Override
     public void onStart()
     {
         super.onStart();
            try
            {
                // Permissions are requested half a second after the start rather than during it.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            requestPermissions();
                        }
                        catch(Throwable e) {AppCore.getInstance().logException( 2, "tabs onstart request permissions timer", e );}
                    }
                }, 500);


                if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setStopAllowed(false);

            }
            catch (Throwable e){AppCore.getInstance().logException( 3, "phone onstart", e );}

     }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // Memory pressure is passed on to the service with "tabs" as the source.
        if ( PhoneService.instance != null) PhoneService.instance.handleTrimMemory(level,"tabs");
    }

    @Override
    public void onUserInteraction()
    {
        try
        {
            // Any touch or key on this screen stamps lastFlagTime with the current time.
            PhoneService.lastFlagTime = Engine.nowMillis();
        }
        catch (Throwable e){AppCore.getInstance().logException( 3, "tabs onUserInteraction", e );}
    }

    @Override
    public void onStop()
    {
        AppCore.checkpoint();

        super.onStop();

        // onPause and onStop both mark the screen hidden.
        PhoneService.tabActivityVisible=false;

        AppCore.getInstance().logEvent( "EVENT, tabs stopped", 5 );

        AppCore.checkpoint();
    }


    /**
     * Handles a link with one of four accepted schemes. A query part carries settings, applied
     * only after the user confirms; then the target before any "@" is put in the dial pad for sip
     * and webphone links, or dialed for callto links when registered. Links with another scheme,
     * no scheme or fewer than 3 characters are ignored.
     */
    public void handleProtocolUri(Uri data2)
    {
        try
        {
            if (data2==null) return;
            if (data2.getScheme()==null) return;
            if (data2.toString().length()<3) return;
            if (!data2.getScheme().equals("sip") && !data2.getScheme().equals("callto") && !data2.getScheme().equals("artcl12") && !data2.getScheme().equals("webphone")) return;

            String recUri= data2.toString();
            // the query part may carry credentials, so it is left out of the log
            String logUri= recUri.indexOf("?")>=0 ? recUri.substring(0, recUri.indexOf("?")) : recUri;
            AppCore.getInstance().logEvent( "EVENT, tabs ProtocolHandler recUri: " + logUri,5 );
            recUri=recUri.replace("sip://","");
            recUri=recUri.replace("callto://","");
            // Brand 27 also strips its own scheme prefix.
            if (Engine.brandId ==27) recUri=recUri.replace("artcl12://","");

            // Only a "?" after the first character starts the settings path; a link with "=" but
            // no "?" enters this branch and does nothing in it.
            if (recUri.indexOf("?") >= 0 || recUri.indexOf("=") >= 0)  //settings passed as url parameters
            {
               int p=recUri.indexOf("?");
               if (p>0)
               {
                   // First pass asks for confirmation and returns; OK sets linkSettingsAccepted
                   // and calls this method again with the same URI, which then applies the
                   // settings. Cancel leaves the link unhandled.
                   if (!linkSettingsAccepted)
                   {
                       new AlertDialog.Builder(this).setMessage(sip.phone.app.R.string.link_settings_msg).setNegativeButton(android.R.string.cancel, null)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int id) { linkSettingsAccepted=true; handleProtocolUri(data2); }
                           }).show();
                       return;
                   }
                   // Reset at once, so each further link needs its own confirmation.
                   linkSettingsAccepted=false;
                   recUri=recUri.substring(p+1).trim();

                   String[] sections = recUri.split("&");

                   String username=AppCore.getInstance().getSetting("sipusername",false);
                   String usernameParam="";
                   String passwordParam="";
                   String serveraddressParam="";

                   for (int i=0; i<sections.length; i++)
                   {
                       // Sections are matched by substring and the value is everything after the
                       // first "=". Example: "username=101&password=pw&serveraddress=pbx" gives
                       // 101, pw and pbx; a "sipusername=..." section also matches "username=".
                       if (sections[i]!=null &&  sections[i].indexOf("username=")>=0)  usernameParam=sections[i].substring(sections[i].indexOf("=")+1);
                       else if (sections[i]!=null &&  sections[i].indexOf("password=")>=0)  passwordParam=sections[i].substring(sections[i].indexOf("=")+1);
                       else if (sections[i]!=null &&  sections[i].indexOf("serveraddress=")>=0)  serveraddressParam=sections[i].substring(sections[i].indexOf("=")+1);
                   }

                   // The account list is searched for an entry whose first element equals the
                   // link's username, but only when a SIP username is already set; otherwise the
                   // link always creates a new account.
                   int changedAccountPos=-1;
                   if (username.length()>0)
                   {
                        for (int i = 0; i < AppCore.accountList.size(); i++)
                        {
                            if (AppCore.accountList.get(i).get(0)!=null && AppCore.accountList.get(i).get(0).equals(usernameParam))
                            {
                                changedAccountPos=i;
                                break;
                            }
                        }
                   }

                   if (changedAccountPos<0) //it is a new account: add
                   {
                       // The new account's settings file name joins elapsed realtime and the
                       // username, e.g. "softphonesettings_123456_101".
                       String filename="softphonesettings_"+Long.toString(SystemClock.elapsedRealtime())+"_"+usernameParam;

                       // The new account gets the link's username, password and server,
                       // "user@server" as a name, the generated file name, and the register
                       // interval, proxy, realm and username of the current settings.
                       AppCore.addAccount(usernameParam,true,filename,"softphonecalllog",passwordParam,serveraddressParam,usernameParam+"@"+serveraddressParam,true, AppCore.getInstance().getSetting("registerinterval",false),AppCore.getInstance().getSetting("proxyaddress",false),AppCore.getInstance().getSetting("realm",false),AppCore.getInstance().getSetting("username",false),"","","");


                       // Five values are kept across the reset: read before the settings map is
                       // emptied and written back after the defaults are loaded.
                       String auliansw=AppCore.getInstance().getSetting("auliansw",false);
                       String auliansw2=AppCore.getInstance().getSetting("auliansw2",false);
                       String allcallcount=AppCore.getInstance().getSetting("allcallcount",false);
                       String currtunneledcall=AppCore.getInstance().getSetting("currtunneledcall",false);
                       String app_name=AppCore.getInstance().getSetting( "app_name", false );

                       // The map is replaced by a fresh empty one under the old map's lock, then
                       // filled with defaults.
                       if (AppCore.settingsMap != null)
                       {
                           synchronized (AppCore.settingsMap)
                           {
                               AppCore.settingsMap.clear();
                               AppCore.settingsMap=null;
                               AppCore.settingsMap=new HashMap<>();
                           }
                       }

                       Settings.initializeSettings(this,false);

                       AppCore.getInstance().setSetting("auliansw",auliansw);
                       AppCore.getInstance().setSetting("auliansw2",auliansw2);
                       AppCore.getInstance().setSetting("allcallcount",allcallcount);
                       AppCore.getInstance().setSetting("currtunneledcall",currtunneledcall);
                       AppCore.getInstance().setSetting("app_name",app_name);

                       // The defaults plus the kept values are saved to the new account's file.
                       AppCore.saveSettings(filename);
                       AppCore.getInstance().logEvent( "EVENT, TabAct ProtocolHandler Settings saved to file",5);

                       // With more than one account, the first entry's flag at index 1 is set to
                       // "false".
                       if (AppCore.accountList != null && AppCore.accountList.size()>1)
                       {
                           List<String> tmp2=AppCore.accountList.get(0);
                           tmp2.set(1, "false");
                       }


                       // Reads back the file getSettingsFile now returns.
                       AppCore.readSettingsFile(AppCore.getInstance().getSettingsFile());
                   }
                   else //existing account: switch to
                   {
                       //activate the matching account
                       for (int i = 0; i < AppCore.accountList.size(); i++)
                       {
                               // Existing account: only the matched entry is flagged "true" at
                               // index 1, all others "false".
                               List<String> tmp2=AppCore.accountList.get(i);

                               if (i==changedAccountPos) tmp2.set(1, "true");
                               else  tmp2.set(1, "false");
                       }

                       // Its settings come from its file, or defaults when there is none; its call
                       // log is loaded when that file exists.
                       if (AppCore.fileExists(AppCore.getInstance().getSettingsFile()))
                       {
                           AppCore.readSettingsFile(AppCore.getInstance().getSettingsFile());
                       }
                       else
                       {
                           Settings.initializeSettings(this,false);
                       }

                       if (AppCore.fileExists(AppCore.getInstance().getCallLogFileName())) PhoneService.callLog=AppCore.readList(AppCore.getInstance().getCallLogFileName());
                   }


                   // Each "key=value" section of the query is stored as a setting under the key as
                   // written; sections without "=" or starting with it are skipped.
                   String[] sections2 = recUri.split("&");

                   for (int j=0; j<sections2.length; j++)
                   {
                      if ( sections2[j]!=null && sections2[j].length()>0)
                      {
                          int equal2 = sections2[j].indexOf("=");
                          if (equal2>0)
                          {
                              AppCore.getInstance().setSetting(sections2[j].substring(0, equal2),sections2[j].substring(equal2+1));
                          }
                      }
                   }

                  // A SIP username shorter than 2 characters is replaced by the "username"
                  // setting.
                  if (AppCore.getInstance().getSetting("sipusername",false).length()<2)
                  {
                     AppCore.getInstance().setSetting("sipusername",AppCore.getInstance().getSetting("username",false));
                  }

               }
            }
            else
            {
                if (recUri.indexOf("@")<0 && AppCore.getInstance().getSetting("sipusername",false).length()>0)
                {
                    AppCore.getInstance().getSetting("password",false).length();
                }
            }

            // Raised so the next handleSettings refreshes SettingsCache with these values.
            PhoneService.initialized=true;

            // The dial part works on the whole original link, lower-cased.
            String url = data2.toString().trim();
            if (url==null || url.length()<1)  return;
            url=url.toLowerCase();

            // Everything from "@" on is dropped: "sip:1001@host" becomes "sip:1001" and then
            // "1001".
            if (url.indexOf("@")>0) url=url.substring(0,url.indexOf("@")); // strip the host part

            if (url.indexOf("sip:")==0 || url.indexOf("webphone:")==0)
            {
                url=url.replace("sip:","");
                url=url.replace("webphone:","");
                url=url.trim();
                if (url!=null && url.length()>0)
                {
                    // The dial pad tab is shown and the number put in its field, or kept in
                    // cachedTitle when the dial pad does not exist yet.
                    if (tabHost!=null) tabHost.setCurrentTab(0);

                    if (DialpadFragment.instance !=null)
                    {
                        AppCore.getInstance().log(4,"EVENT, ProtocolHandler handle 1");
                        DialpadFragment.instance.numberField.setText(url);
                    }
                    else cachedTitle=url; //cold start: the dial pad takes it when it comes up
                }
            }
            else if (url.indexOf("callto:")==0)
            {
                url=url.replace("callto:","");
                url=url.trim();
                if (url!=null && url.length()>0)
                {
                    // A callto number is dialed at once when registered and the dial pad exists;
                    // otherwise it is stored in AppCore.pendingProtocolUri.
                    if (PhoneService.getEngine().isRegistered() && DialpadFragment.instance!=null)
                    {
                        tabHost.setCurrentTab(0);
                        AppCore.getInstance().log(4,"EVENT, ProtocolHandler handle 2");
                        DialpadFragment.instance.numberField.setText(url);
                        DialpadFragment.instance.startCall( false);
                    }
                    else
                    {
                        AppCore.getInstance().log(4,"EVENT, ProtocolHandler handle 3");
                        AppCore.getInstance().pendingProtocolUri=url;
                    }
                }
            }

        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException( 2, "tabs ProtocolHandler", e );
        }

    }

    /**
     * starts the PhoneService
     */
    public void startPhoneService(String callingFuncName, boolean forceStart)
    {
        try
        {
            // Non-forced calls are skipped when the last start was under 1200 ms ago by
            // Engine.nowMillis and the elapsed-realtime comparison also holds; forced calls always
            // go through and restamp the time.
            if (!forceStart && lastStartServiceTime!=0 && Engine.nowMillis() - lastStartServiceTime<1200 && SystemClock.elapsedRealtime()-lastStartServiceTime>=0)
            {
                AppCore.getInstance().logEvent("EVENT, skip StartPS",5);
                return;
            }

            lastStartServiceTime= Engine.nowMillis();

            AppCore.checkpoint();

            // The service is started when no chat is visible or when the service does not exist
            // yet.
            if (!PhoneService.chatVisible || PhoneService.instance==null)
            {
                if (callingFuncName==null) callingFuncName="";

                Log.v("APPDBG", "SOFTPHONE PhoneService StartPS exec: "+callingFuncName );

                AppCore.checkpoint();
                AppCore.getInstance().log( 3, "EVENT, start service from StartPS on "+callingFuncName+" ("+ Engine.boolToString(PhoneService.chatVisible) +"/"+ Engine.boolToString(PhoneService.instance==null) +")" );

                // foregroundFallback is cleared before each attempt and raised only when the
                // foreground path is taken.
                PhoneService.foregroundFallback=false;
                Intent intent=new Intent(this, PhoneService.class);
                try
                {
                    // A plain startService is tried first; on API 26 and later a refused start is
                    // retried as a foreground service with the retry counter reset. The
                    // "lastsrvstart_wasforeground" setting records which path worked.
                    startService(intent);
                    AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", false);
                }
                catch (Throwable ex)
                {
                    if (Build.VERSION.SDK_INT >= 26)
                    {
                        AppCore.getInstance().log(2, "EVENT, failback to foreground service at tabact");
                        PhoneService.foregroundRetries=0;
                        PhoneService.foregroundFallback=true;
                        try {
                            startForegroundService(intent);
                            AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", true);
                        } catch (Throwable e){AppCore.getInstance().logException(4, "phoneservice foreground cannot be started from tabact", e);}
                    }
                    else
                    {
                        AppCore.getInstance().logException(4, "phoneservice cannot be started from tabact", ex);
                    }
                }

            }

            // The calling thread, the main thread for the lifecycle callers here, is renamed
            // "MainGUI".
            Thread.currentThread().setName("MainGUI");
        } catch (Throwable e) {Log.e("APPTEST", "catch on ERROR, tabs create StartPS", e ); AppCore.getInstance().logException( 2, "tabs create StartPS", e );}
    }



     /**
     * Called when user clicks on a call history element
     */
    public void RecClickHandle(View v)
    {
        try
        {
            // The click is forwarded only while the call log is visible and its fragment exists;
            // otherwise it is logged.
            if (PhoneService.callLogVisible && CallLogFragment.instance != null) {

               CallLogFragment.instance.onRecordClick( v);
            }
            else
            {
                AppCore.getInstance().log( 2, "ERROR, tabs RecClickHandle cannot forward onclick to CallLogList" );
            }

        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs RecClickHandle", e );}
    }

    /**
     * Called when user clicks on a redial button
     */
    public void RecentMenuClickHandle(View v)
    {
        try
        {
            if (DialpadFragment.instance!=null)
            {
                // Forwards the view with -1 as the second argument.
                DialpadFragment.instance.onRecentMenuClick(v,-1);
            }
            else
            {
                AppCore.getInstance().log( 2, "ERROR, tabs RecentMenuClickHandle Phone instance is NULL" );
            }
        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs RecentMenuClickHandle", e );}
    }

    /**
     * Lists the accounts with their registration state and switches to the chosen one. Each
     * account entry is a list of strings: index 0 user name, 1 active flag, 5 server, 6 display
     * name, 7 a flag changed together with the active one, 9 password, 11 SIP user name.
     */
    public void showSwitchAccountsPopup ()
    {
        try
        {
            AppCore.getInstance().log(5,"EVENT, tabs SwitchAccountsPopup exec");

            if (AppCore.accountList == null)
            {
                AppCore.getInstance().log(5,"ERROR, tabs SwitchAccountsPopup accountsL is NULL");
                return;
            }

            ArrayList<String> acclist = new ArrayList<String>();

            // The last entry flagged "true" becomes the preselected item; with none, item 0 is
            // preselected.
            int activePosition=0;
            for (int i = 0; i < AppCore.accountList.size(); i++)
            {
                List<String> accountData=AppCore.accountList.get(i);

                String accountName=accountData.get(6);

                if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
                {
                    String sipUsername = accountData.get(0);
                    String sipUsername2 = accountData.get(11);

                    // A null SIP user name, or a blank one while the user name is set, falls back
                    // to the user name.
                    if (sipUsername2 == null || (sipUsername2.trim().length() < 1 && (sipUsername != null && sipUsername.trim().length() > 0)))
                        sipUsername2 = sipUsername;

                    String password=accountData.get(9);

                    if (password==null) password="";

                    WebPhoneApi api = PhoneService.instance.sipStack;
                    String server = accountData.get(5);
                    PhoneApi engine = api.engine;
                    String regstate;
                    // Without an engine the label gets "SIP stack not initialized"; otherwise the
                    // engine's state for that server, password and names is appended after a
                    // space, e.g. "Work" followed by the state text.
                    if (engine==null) regstate="SIP stack not initialized";
                    else regstate=engine.getRegState(server, password,sipUsername,sipUsername2,false,false);

                    if (regstate==null) regstate="";

                    AppCore.getInstance().log(2,"EVENT, SwitchAccountsPopup account: "+accountData.get(6)+"; username: "+sipUsername+"; sipusername: "+sipUsername2+"; regstate: "+regstate );

                    if (regstate.length()>0) accountName+=" "+regstate;

                }

                acclist.add(accountName);

                if (accountData.get(1).equals("true"))
                {
                    activePosition=i;
                }

            }

            String[] cs = acclist.toArray(new String[0]);

            // Final copy so the click listener can compare the choice with the account active when
            // the dialog opened.
            final int activeAccount=activePosition;

            AlertDialog.Builder builder = new AlertDialog.Builder(TabAct.this);

            builder.setTitle(getResources().getString(sip.phone.app.R.string.acc_switch_title));

            builder.setSingleChoiceItems(cs, activePosition, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    AppCore.getInstance().log(5,"EVENT, tabs SwitchAccountsPopup selected: "+Integer.toString(item) );

                    if (PhoneService.instance==null)
                    {
                        AppCore.getInstance().log(5,"ERROR, tabs SwitchAccountsPopup PhoneService instance is NULL" );
                        dialog.dismiss();
                        return;
                    }

                    // Picking the account that was active just closes the dialog.
                    if (activeAccount == item) //clicked on current active account
                    {
                        AppCore.getInstance().log (5, "EVENT, tabs SwitchAccountsPopup active acocunts not changed; nothing to do");
                        dialog.dismiss();
                        return;
                    }

                    //the current account's settings go to its own file and its registration ends before the flags flip
                    PhoneService.instance.stopSipStack();
                    // The running stack is stopped and the current settings saved to the file of
                    // the still-active account before any flag changes.
                    AppCore.saveSettings(AppCore.getInstance().getSettingsFile());

                    // Only a choice flagged "false" flips the flags: the chosen entry gets "true"
                    // at indexes 1 and 7, the previously active entry "false" at both, other
                    // entries "false" at index 1.
                    if (AppCore.accountList.get(item).get(1).equals("false")) //selected an inactive account
                    {
                        //set all accounts to inactive and one to selected
                        for (int i = 0; i < AppCore.accountList.size(); i++)
                        {
                            List<String> tmp2=AppCore.accountList.get(i);

                            if (i == item) {
                                tmp2.set(1, "true");
                                AppCore.accountList.get(i).set(7,"true");
                                AppCore.getInstance().log(2, "EVENT, tabs SwitchAccountsPopup, selected active account: " + AppCore.accountList.get(i).get(0));
                            }
                            else {
                                tmp2.set(1, "false");
                                if (i == activeAccount) tmp2.set(7, "false"); //the old user is not registered next to the chosen one
                                AppCore.getInstance().log(2, "EVENT, tabs SwitchAccountsPopup, set as inactive account: " + AppCore.accountList.get(i).get(0));
                            }
                        }

                    }

                    // The account list is saved, the stack stopped again, and the new account's
                    // settings loaded from its file or from defaults.
                    AppCore.saveAccounts();

                    PhoneService.instance.stopSipStack();

                    //load account config from file
                    if (AppCore.fileExists(AppCore.getInstance().getSettingsFile()))
                    {
                        AppCore.getInstance().log(2, "EVENT, SwitchAccountsPopup read settings file: "+AppCore.getInstance().getSettingsFile());
                        AppCore.readSettingsFile(AppCore.getInstance().getSettingsFile());
                    }
                    else
                    {
                        // Defaults carry no account name, so the SIP username is taken from the
                        // first entry now flagged active.
                        Settings.initializeSettings(TabAct.instance,false);
                        String active_acc="";

                        if (AppCore.accountList != null)
                        {
                            for (int i=0; i<AppCore.accountList.size(); i++)
                            {
                                if (AppCore.accountList.get(i).get(1).equals("true"))
                                {
                                    active_acc=AppCore.accountList.get(i).get(0);
                                    break;
                                }
                            }
                        }

                        AppCore.getInstance().setSetting("sipusername",active_acc);
                    }

                    String tempUsername=AppCore.settingsMap.get("sipusername").get(0);
                    String tempPassword=AppCore.settingsMap.get("password").get(0);


                    // The cache is refreshed before the stack is started and registered, so the
                    // new values are in place.
                    SettingsCache.refresh( "Account Switch" );

                    //re-register to new account
                    PhoneService.instance.startSipStackAndRegister( true,"activityclick");

                    // The header shows the new account from the loaded settings.
                    PhoneService.currentAccount=(AppCore.getInstance().getSetting("sipusername",false));
                    userView.setText( PhoneService.currentAccount );

                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getResources().getString(sip.phone.app.R.string.btn_cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });

            builder.create().show();

        }
        catch (Throwable e) {AppCore.getInstance().logException( 2, "tabs SwitchAccountsPopup", e );}
    }

    /**
     * Checks five permissions; contacts read and write and record audio are the ones requested,
     * while call log and phone state only gate the call-log observer. Answers arrive in
     * onRequestPermissionsResult with code 14.
     */
    public void requestPermissions()
    {
        try
        {

            int permissionReadContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            int permissionWriteContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
            int permissionRecordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

            int permissionReadCallLog = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
            int permissionReadPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

            List<String> listPermissionsNeeded = new ArrayList<String>();

            // A check result of 0 is PERMISSION_GRANTED; anything else puts the permission on the
            // request list.
            if (permissionReadContacts!=0) listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
            if (permissionWriteContacts!=0) listPermissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
            if (permissionRecordAudio!=0 ) listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);

            AppCore.getInstance().refreshCucs();
            AppCore.getInstance().log(4 ,"EVENT, tabs request permission exec: cucs: "+ Boolean.toString( false )  +"; dialerintegration: "+Integer.toString(AppCore.getInstance().getIntSetting("dialerintegration",0,false)));
            AppCore.getInstance().refreshCucs();

            // With all three core permissions granted, the dial pad either restores chats, when a
            // call has not finished and chat history exists, or runs its permissions-granted
            // setup.
            if (permissionWriteContacts==0 &&
                    permissionReadContacts==0 &&
                    permissionRecordAudio==0)
            {
                if (DialpadFragment.instance==null)
                {
                    AppCore.getInstance().log( 2, "EVENT, tabs request permission Phone instance is NULL" );
                    return;
                }

                if (!PhoneService.callFinishedFlag && PhoneService.chatHistory!=null && PhoneService.chatHistory.size()>0)
                    DialpadFragment.instance.restoreChats();
                else
                    DialpadFragment.instance.onPermissionsGranted();
            }

            // The call log observer is registered only when both call log and phone state are
            // granted.
            if ( permissionReadCallLog==0 && permissionReadPhoneState==0  )
            {
                AppCore.getInstance().registerCallLogObserver( TabAct.instance);
            }

            if (!listPermissionsNeeded.isEmpty()) {

                // A copy of the list for the delayed request.
                final List<String> finalList=new ArrayList<String>(listPermissionsNeeded);

                // When no permission wants a rationale (first request, or denied for good) the
                // request goes out at once; otherwise a toast names what is missing and the same
                // list is requested 4 seconds later.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(TabAct.instance, Manifest.permission.READ_CONTACTS)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(TabAct.instance, Manifest.permission.WRITE_CONTACTS)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(TabAct.instance, Manifest.permission.RECORD_AUDIO)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(TabAct.instance, Manifest.permission.READ_CALL_LOG)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(TabAct.instance, Manifest.permission.READ_PHONE_STATE))
                {
                    StringBuilder reqperms = new StringBuilder();
                    for (String perm : listPermissionsNeeded) {
                        reqperms.append(perm).append("\t");
                    }

                    AppCore.getInstance().log(4, "EVENT, tabs request permission the following: " + reqperms.toString());

                    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 14);
                }
                else
                {
                    // The toast text is built by appending; missing contacts and audio give the
                    // app name followed by " needs permission to  contacts, record audio,".
                    String txt = " needs permission to ";

                    if (permissionReadContacts != 0 || permissionWriteContacts != 0) txt = txt + " contacts,";
                    if (permissionReadCallLog != 0) txt = txt + " call history,";
                    if (permissionRecordAudio != 0) txt = txt + " record audio,";
                    if (permissionReadPhoneState != 0) txt = txt + " phone state";

                    AppCore.getInstance().log (4, "EVENT, tabs request permissions: " + txt );

                    Toast toast = Toast.makeText(TabAct.instance, SettingsCache.appName + txt, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();


                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                ActivityCompat.requestPermissions(TabAct.this, finalList.toArray(new String[finalList.size()]), 14);
                            }
                            catch (Throwable e){AppCore.getInstance().logException( 2, "phone onresume request permission inner run: "+Integer.toString(14), e );}
                        }
                    }, 4000);
                }

            }
        }
        catch (Throwable e){AppCore.getInstance().logException( 3, "phone onstart contact call log permission request", e );}
    }

    /**
     * Shows the brand specific help text in a scrollable dialog
     */
    public void startCustomHelp()
    {
        try
        {
            AppCore.getInstance().log( 5, "EVENT, tabs StartBrandHelp" );

            // Wraps the raw help resource in a scroll view with white 16 dp text, 10 px side
            // padding and a close button.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);

            TextView helpText = new TextView(this);
            ScrollView scrollView = new ScrollView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollView.setLayoutParams(params);
            helpText.setLayoutParams(params);
            scrollView.setPadding(10, 0, 10, 0);
            helpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            helpText.setTextColor(Color.WHITE);
            helpText.setText(AppCore.getInstance().readRawResource(sip.phone.app.R.raw.help_customized_artcl_utf8));
            // Web and email addresses in the help text become tappable links.
            Linkify.addLinks(helpText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            scrollView.addView(helpText);
            builder.setView(scrollView);

            builder.setNegativeButton(getResources().getString(sip.phone.app.R.string.btn_close), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    AppCore.getInstance().log(5, "EVENT, tabs StartBrandHelp close onClick");
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setTitle("Help");
            dialog.setIcon(sip.phone.app.R.drawable.icon);
            dialog.show();
        }
        catch (Throwable e){AppCore.getInstance().logException( 2, "tabs StartBrandHelp", e );}
    }
}
