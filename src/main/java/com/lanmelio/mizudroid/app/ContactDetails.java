/*
 * Shows one saved contact, or one bare number, and lets the user call, message, video call,
 * invite, block, favourite or watch it through BLF. Each onResume hides the twenty address rows
 * and the single row. A background PopulateDataTask then loads the contact's phone entries, SIP
 * addresses and favourite flag into static fields, and its onPostExecute runs populateData.
 * populateData fills the rows, subscribes presence and builds the comma list blfKey. Taps and menu
 * items pass through dialNumber, startChat or checkVideoCallPermission, which choose the call
 * screen, native dialling, chat or SMS from cached settings. Most state is static and shared with
 * the task, and onDestroy detaches the task so a late result leaves the closed screen alone.
 */
package com.lanmelio.mizudroid.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.calllog.AppCore;
import app.calllog.ContactsFragment;
import app.calllog.DialpadFragment;
import app.calllog.SettingsCache;
import app.util.StringUtil;
import app.tunnel.CrashReporter;
import app.tunnel.Engine;

import java.util.ArrayList;
import java.util.List;

import sip.phone.app.R;

/**
 * An activity that keeps much of its screen state in static fields, so the static nested
 * PopulateDataTask and other classes can reach it. Because the statics outlive any one instance,
 * onResume and onDestroy reset them before they are reused for the next contact.
 */
public class ContactDetails extends MyBaseActivity
{
	/**
	 * Set in onCreate and again in populateData, which shows contactName for a saved contact and
	 * the bare number otherwise.
	 */
	public TextView nameView = null;
	/**
	 * Static so PopulateDataTask.onPostExecute, which has no outer instance, can show and tint it.
	 * onCreate binds it, and onDestroy resets its image and hides it.
	 */
	public static ImageButton favoriteButton;
	public ImageButton inviteButton = null;
	public TextView profileStatusView = null;
	public TextView presenceView = null;
	/**
	 * Filled by doInBackground from AppCore.isFavorite. The star's click listener writes the
	 * opposite of this value and then flips it, so the flag must match the star image shown or the
	 * first tap writes the value already stored.
	 */
	public static boolean favorite = false;
	/**
	 * Taken from the "name" extra in onCreate. It is passed on to Call, Chat and AddEditContact
	 * and is the title of the number picker and the presence dialog.
	 */
	public static String contactName = "";
	/**
	 * Shown by onPostExecute when AppCore reports contactId as blocked, and toggled by menu item 6
	 * together with the block state.
	 */
	public static ImageView blockedIcon;
	/**
	 * showBlf returns at once while this is null, so BLF state is drawn only after onCreate has
	 * bound the view.
	 */
	public static ImageView blfIcon;
	/**
	 * Shows the raw BLF state text next to blfIcon and is hidden when no state was reported.
	 */
	public static TextView blfHint;
	/**
	 * True when any shown address has the stored setting "invited_<address>" equal to "1", or
	 * after sendInvite opened the chooser. The invite button then shows a toast instead of sending
	 * again.
	 */
	public boolean invited = false;
	/**
	 * Written by startChat just before it calls startChatActivity, which puts it in the Chat
	 * intent as "action". Any other caller of startChatActivity gets whatever value was left here.
	 */
	public String chatAction = "";
	/**
	 * Built only by callAll: the first raw entry of the contact, phones before SIP addresses.
	 */
	public String firstNumber = "";
	/**
	 * Built only by callAll: every raw entry after firstNumber, joined with commas.
	 */
	public String numberList = "";
	/**
	 * Read from the "contact_id" extra. It keys the favourite and block state, deletion, the
	 * native edit screen and the provider lookups in doInBackground.
	 */
	public static String contactId = "";

	/**
	 * One row per phone entry as returned by AppCore.getContactPhones: column 0 is the address and
	 * column 1 the type code read with AppCore.toInt. Null for a bare number, and replaced on
	 * every onResume.
	 */
	public static String phones[][] = null;
	/**
	 * One row per SIP address of the contact, with the address in column 0. Null for a bare
	 * number.
	 */
	public static String sipAddresses[][] = null;
	/**
	 * The "number" extra. It is the only address shown when isContact is false, and the fallback
	 * for history and for a contact with no usable entries.
	 */
	public static String number = "";
	/**
	 * False only when the "is_contact" extra is exactly "false". Any other value, or none, counts
	 * as a saved contact.
	 */
	public static boolean isContact = true;
	
	/**
	 * The task started by the latest onResume. onDestroy clears its activity link so its result no
	 * longer reaches this screen.
	 */
	public PopulateDataTask populateTask = null;
	
	/**
	 * Set first thing in onCreate and cleared in onDestroy. sendInvite and the product-specific
	 * chat branch use it in place of this.
	 */
	public static ContactDetails instance=null;

	/**
	 * Phone type codes, set once by the static block below. populateData compares each entry's
	 * column 1 with them to choose the label shown beside the number.
	 */
	public static int typeHome;
    public static int typeMobile;
    public static int typeWork;
    public static int typeOther;
    public static int typeFaxHome;
    public static int typeFaxWork;
    public static int typePager;
    /**
     * Comma list of the contact's distinct addresses after '-', '(' and ')' are removed. The same
     * string is the key handed to AppCore.isBlfOn, enableBlf and disableBlf, so it must be built
     * the same way each time. onResume and onStop reset it, and populateData refills it.
     */
    public String blfKey = "";
    /**
     * The distinct trimmed addresses placed on screen by populateData. It drives the invite flags,
     * per-user presence, call history and the history menu item. onDestroy empties it and sets it
     * to null.
     */
    public List<String> usernamesUnique = null;

    /**
     * Fills the type codes once per class load, before any instance exists.
     */
    static
    {
		// From that API level the codes are read from the platform's ContactsContract Phone class
		// by reflection. On older levels fixed codes are used.
		if (android.os.Build.VERSION.SDK_INT>=5) {
			try
			{
				// The class is loaded by name so it is only touched where it exists. getInt(c)
				// works because the fields are static, so the object argument is ignored.
				Class<?> c = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
				
				typeHome = c.getField("TYPE_HOME").getInt(c);
		        typeMobile = c.getField("TYPE_MOBILE").getInt(c);
		        typeWork = c.getField("TYPE_WORK").getInt(c);
		        typeOther = c.getField("TYPE_OTHER").getInt(c);
		        typeFaxHome = c.getField("TYPE_FAX_HOME").getInt(c);
		        typeFaxWork = c.getField("TYPE_FAX_WORK").getInt(c);
		        typePager = c.getField("TYPE_PAGER").getInt(c);
			} catch (Throwable th) {
                // A failure is only logged. Any type field not reached before the failure keeps
                // its default of 0.
                AppCore.getInstance().log(3, "ERROR, contactdetails Throwable at contacts class loader: "+th.toString());
			}
		}
		else
		{
			// Fixed codes for API levels below 5, where the reflected class is not read.
			typeHome = 1;
	        typeMobile = 2;
	        typeWork = 3;
	        typeOther = 7;
	        typeFaxHome = 5;
	        typeFaxWork = 4;
	        typePager = 6;
		}
    }
	
    /**
     * Asks the launcher to pin a home-screen shortcut that reopens TabAct with the destination and
     * either "call" or "chat" in its extras. action "call_shortcut" makes a call shortcut and any
     * other value a message shortcut. On API levels below 26 the method does nothing.
     */
    public void createActionShortcut(String dest, String action)
    {

    try {
    	if (android.os.Build.VERSION.SDK_INT >= 26) {
    		
    		// The shortcut's intent targets TabAct, which reads "shortcut_destination" and
    		// "shortcut_action" when the shortcut is tapped.
    		Intent i = new Intent(MyApplication.appContext, TabAct.class);
    		i.setAction(Intent.ACTION_CREATE_SHORTCUT);
    		i.putExtra("shortcut_destination", dest);
    		
    		// The shortcut id is the app name followed by a prefix and the destination. For dest
    		// "1002" a call shortcut gets the app name plus " call 1002". The chat branch uses a
    		// different prefix, so pinning a call and a message shortcut for one destination gives
    		// two ids instead of one replacing the other.
    		String id = " call "+dest;
    		String label;
    		if(action.equals("call_shortcut"))
			{
				label = getResources().getString(R.string.menu_shortcut_label_call)+" "+dest;
				i.putExtra("shortcut_action", "call");
			}
    		else
    		{
    			label = getResources().getString(R.string.menu_shortcut_label_msg)+" "+dest;
    			i.putExtra("shortcut_action", "chat");
    			id = " caht "+dest;
    		}

            AppCore.getInstance().log(4, "CreateActionShortcut: "+action+"; label: "+label);

		    // The builder is built with TabAct.instance as its context. Any throwable in this
		    // block is only logged, so on failure the user gets neither a shortcut nor a message.
		    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(TabAct.instance, getString(R.string.app_name)+id);

    		builder.setShortLabel(label);
    		builder.setLongLabel(label);
    		builder.setIcon(Icon.createWithResource(this, R.drawable.icon));
    		builder.setIntent(i);

    		// Short and long labels are both the string resource followed by the destination, for
    		// example the call label plus " 1002".
    		ShortcutInfo info = builder.build();
    		ShortcutManager sm = getSystemService(ShortcutManager.class);
    		// With no callback intent, nothing in this class hears whether the launcher accepted
    		// the pin request.
    		sm.requestPinShortcut(info, null);
    	}
    	
    } catch (Throwable th) {
        AppCore.getInstance().logException(3, "contactdetails CreateActionShortcut", th);
    }
		
	}

    /**
     * Opens a conversation with dest by one of three routes. Product key 51 opens a fixed web
     * page, chatMode 1 opens the chat inside TabAct, and otherwise the Chat activity starts with
     * chatAction and contactName.
     */
    public void startChatActivity(String dest)
    {
        try
        {

            // finish() only marks this screen to close, so the calls below still run. Back from
            // the chat then skips this screen.
            finish();
            // For this product key a fixed web page titled "Chat" opens instead of any chat, and
            // dest is not used.
            if(Engine.productKey==51)
            {
                AppCore.getInstance().openUrl(instance, "http://www.provider.example/#sp-bottom", "Chat", "");
            }
            else if (Engine.chatMode == 1)
            {
				// start a Chat in TabAct
				AppCore.getInstance().startTabChat(instance, dest);
            }
            else
            {
                AppCore.getInstance().log(4, "EVENT, contactdetails StartChatActivity called: "+dest);

                // The Chat activity gets the route chosen by startChat in "action", the address in
                // "tofrom", the contact name, and an empty draft in "message".
                Intent i = new Intent(this, Chat.class);
                i.putExtra("action", chatAction);
                i.putExtra("tofrom",dest);
                i.putExtra("tofromname", contactName);
                i.putExtra("message", "");

                startActivity(i);
            }

        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails StartChatActivity", th);
        }

    }

    /**
     * The number waiting for the camera-permission answer. onRequestPermissionsResult reads it and
     * clears it after either outcome.
     */
    public String pendingVideoNumber = "";

    /**
     * Starts a video call to number once the CAMERA permission is held. Without it, the method
     * asks for the permission and leaves the number in pendingVideoNumber, so
     * onRequestPermissionsResult can start the call when the user grants it.
     */
    public void checkVideoCallPermission(String number)
    {
        try
        {
            // Stored before any branch, so the permission callback below always has the latest
            // number.
            pendingVideoNumber = number;

            // With the permission already granted the call starts at once through AppCore and no
            // dialog appears.
            if(ContextCompat.checkSelfPermission(  MyApplication.appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ) {
                AppCore.getInstance().startVideoCall(this, number);
            }
            else {
                // When Android says a rationale should be shown, a toast explains the need first.
                // The permission request follows 3000 ms later, so the toast has been on screen
                // before the system dialog covers it.
                if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.CAMERA))
                {
                    Toast toast = Toast.makeText(this, SettingsCache.appName +" needs permission to make video calls", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try
                            {
                                // Request code 9469 must match the case in
                                // onRequestPermissionsResult, or the granted permission never
                                // starts the pending call.
                                ActivityCompat.requestPermissions(ContactDetails.this,
                                        new String[]{Manifest.permission.CAMERA}, 9469);
                            }
                            catch (Throwable th)
                            {
                                AppCore.getInstance().logException(2, "contactdetails VideoCallContactDetailsCheckPermissison request permission inner run: "+Integer.toString(9469), th);
                            }
                        }
                    }, 3000);
                }
                else
                {
                    // With no rationale to show, the request goes out at once with the same code.
                    ActivityCompat.requestPermissions( this,
                            new String[]{Manifest.permission.CAMERA}, 9469 );
                }
            }
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails VideoCallContactDetailsCheckPermissison", th);
        }
    }

    /**
     * Reduces a phone string to a comparison form. It removes '-', ' ', '(', ')', '+' and '#',
     * then drops a leading "00", then one leading "0". "+44 (20) 123-4" becomes "44201234", "0044
     * 20" becomes "4420", and "0123" becomes "123". Null or empty input gives "".
     */
    public static String stripPhone(String phone)
	{
        try
        {
    		if (phone==null || phone.length()<1) return "";

            phone = phone.replace("-","");
            phone = phone.replace(" ","");
            phone = phone.replace("(","");
            phone = phone.replace(")","");
            phone = phone.replace("+","");
            phone = phone.replace("#","");
            // The two prefix checks run in order. "000123" loses "00" and then its remaining
            // leading zero, giving "123".
            if (phone.indexOf("00")==0) phone = phone.substring(2);
            if (phone.indexOf("0")==0) phone = phone.substring(1);

        } catch (Throwable th) {
            // On a throwable the value reached so far is returned, which may be only partly
            // stripped.
            AppCore.getInstance().logException(2, "contactdetails StripPhone", th);
        }
		return phone;
    }

    /**
     * Calls the contact's addresses one after another: the first entry is dialled and the rest are
     * handed on as a comma list. It does nothing unless the contact has at least two distinct
     * addresses after stripPhone.
     */
    public void callAll()
    {
        try
        {
            // Collects distinct stripped addresses only to count them. "+44 20-1234" and "0044
            // 201234" both strip to "44201234" and count once.
            ArrayList<String> exclude = new ArrayList<String>();
            String phone;
            boolean found;
            if(phones!=null && phones.length>0)
            {
                for(int i=0;i<phones.length;i++)
                {
                    phone = stripPhone(phones[i][0]);
                    found = false;
                    for(int j=0;j<exclude.size();j++)
                    {
                        if(exclude.get(j).equals(phone)) {found=true;break;}
                    }
                    if(!found) exclude.add(phone);
                }
            }
            // SIP addresses go through the same stripping and are counted in the same list, so a
            // SIP entry equal to a phone entry adds nothing.
            if(sipAddresses!=null && sipAddresses.length > 0)
            {
                for(int i=0;i<sipAddresses.length;i++)
                {
                    phone = stripPhone(sipAddresses[i][0]);
                    found = false;
                    for(int j=0;j<exclude.size();j++)
                    {
                        if(exclude.get(j).equals(phone)) {found=true;break;}
                    }
                    if(!found) exclude.add(phone);
                }
            }

            // With zero or one distinct address the method ends without dialling anything.
            if(exclude.size() > 1)
            {
                AppCore.getInstance().log(5, "EVENT, contactdetails PopulateData layoutcall onclick");

                // Built anew on every call all.
                firstNumber = "";
                numberList = "";
                // The first phone entry becomes firstNumber and every later one is appended with a
                // trailing comma. SIP addresses follow, taking firstNumber only if there were no
                // phones.
                if(phones!=null  && phones.length >0)
                {
                    for(int j=0; j<phones.length; j++)
                    {
                        if(firstNumber.length()<=0)
                        {
                            firstNumber = phones[j][0];
                        }
                        else
                        {
                            numberList += phones[j][0]+",";
                        }
                    }
                }
                if(sipAddresses!=null  && sipAddresses.length >0)
                {
                    for(int j=0; j<sipAddresses.length; j++)
                    {
                        if(firstNumber.length()<=0)
                        {
                            firstNumber = sipAddresses[j][0];
                        }
                        else
                        {
                            numberList += sipAddresses[j][0]+",";
                        }
                    }
                }


                // At least two entries exist here, so numberList ends with a comma that this
                // removes. For phones "0123" and "456", firstNumber is "0123" and numberList goes
                // from "456," to "456".
                numberList = numberList.substring(0, numberList.length()-1);

                // The list reaches the Call screen as "morenumbers" only when dialNumber's routing
                // ends in startCallActivity. The other routes dial firstNumber alone.
                dialNumber(firstNumber, numberList, false);


            }

        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails CallAll", th);
        }
    }

    /**
     * Opens the FileTransfer screen with the chosen address in the "destination" extra. It is
     * reached through pickNumber with action "filetransf".
     */
    public void openFileTransfer(String destination)
    {
        try
        {

            Intent i = new Intent(this, FileTransfer.class);
            i.putExtra("destination", destination);
            startActivity(i);

        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails Filetransfer", th);
        }
    }

    /** The user part of an address: sip:1002@host gives 1002, a number stays as it is. */
    static String userPart(String uri)
    {
        // Only a leading "sip:" or "sips:" is removed. An '@' at position 0 is not treated as a
        // separator, so "@host" stays whole.
        String u = uri == null ? "" : uri.trim().replaceFirst("^sips?:", "");
        return u.indexOf('@') > 0 ? u.substring(0, u.indexOf('@')) : u;
    }

    /** The presence state last reported for an address (PRESENCE lines, kept by AppCore), or null. */
    public static String presenceOf(String uri)
    {
        // A null address is answered with null before the lock, because the map lookups below
        // would need a key.
        if (uri == null) return null;
        // Both lookups run under the map's own lock, so together they see one state of the map.
        synchronized (AppCore.getInstance().presence)
        {
            String s = AppCore.getInstance().presence.get(uri);
            // The exact address is tried first and its user part second. "sip:1002@pbx" with no
            // entry of its own falls back to the entry stored under "1002".
            return s != null ? s : AppCore.getInstance().presence.get(userPart(uri));
        }
    }

    /**
     * The presence of an address as the code of the presence icons: "0" offline (closed, offline,
     * invisible), "2" away, "3" busy, "4" dnd, "5" online (open); "1" for other states, null when
     * none was reported.
     */
    public static String presenceCode(String uri)
    {
        String s = presenceOf(uri);
        if (s == null || s.trim().length() < 1) return null;
        // The state is trimmed and lower-cased first, so " Online " maps to "5" and "DND" to "4".
        s = s.trim().toLowerCase();
        if (s.equals("offline") || s.equals("closed") || s.equals("invisible")) return "0";
        if (s.equals("away") || s.equals("idle")) return "2";
        if (s.equals("busy") || s.equals("oncall")) return "3";
        if (s.equals("dnd")) return "4";
        if (s.equals("online") || s.equals("open") || s.equals("available")) return "5";
        // Any reported state not listed above, such as "unknown", gets the neutral code "1".
        return "1";
    }

    /**
     * While BLF is on for this contact: subscribes the calls of its addresses and shows the state
     * the BLF lines reported (red busy, orange ringing, green idle, grey unknown).
     */
    public void showBlf()
    {
        // Nothing is drawn unless the icon view exists, blfKey holds at least one address, BLF is
        // enabled in AppCore, and BLF is switched on for this exact key.
        if (blfIcon == null || blfKey.length() < 1 || !AppCore.getInstance().isBlfEnabled() || !AppCore.getInstance().isBlfOn(blfKey)) return;
        String state = "";
        // Every call queues a fresh API_SubscribeBLF for each address. Repeated populateData runs
        // therefore renew the subscriptions.
        for (String addr : blfKey.split(","))
        {
            AppCore.queueApiCall("API_SubscribeBLF", addr);
            String s;
            // The stored states are keyed by user part, so "sip:1002@pbx" reads the state kept
            // under "1002".
            synchronized (AppCore.getInstance().blfStates) { s = AppCore.getInstance().blfStates.get(userPart(addr)); }
            // The most urgent state wins: "confirmed" beats "early", which beats any other state.
            // With states "terminated" then "early", state is first "terminated", then "early",
            // because the current state is not "confirmed".
            if (s != null && (state.length() < 1 || s.equals("confirmed") || (s.equals("early") && !state.equals("confirmed")))) state = s;
        }
        // "confirmed" shows red, "early" orange, any other reported state green, and no state at
        // all grey.
        blfIcon.setImageResource(state.equals("confirmed") ? R.drawable.presence_red : state.equals("early") ? R.drawable.presence_orange : state.length() > 0 ? R.drawable.presence_green : R.drawable.presence_grey);
        blfIcon.setVisibility(View.VISIBLE);
        if (blfHint != null)
        {
            blfHint.setText(state);
            // The hint carries the raw state text and is hidden when no address reported one.
            blfHint.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Colours the presence icon of address row idx and the three top icons by the presence code of
     * uri. It does nothing while presence is disabled in AppCore.
     */
    public void populatePresence(String uri, int idx)
    {
        try
        {
            if(AppCore.getInstance().isPresenceEnabled())
            {
                String id = "presence_"+Integer.toString(idx);
                // The row icon is found by resource name, so idx 3 uses "presence_3". With no such
                // view the method logs a warning and changes nothing.
                ImageView iv = (ImageView) findViewById(AppCore.getResourceId(id));

                ImageView callPresenceIcon = (ImageView) findViewById(R.id.presence_call);

                ImageView messagePresenceIcon = (ImageView) findViewById(R.id.presence_msg);

                ImageView videoPresenceIcon = (ImageView) findViewById(R.id.presence_vid);

                if(iv==null)
                {
                    AppCore.getInstance().log(2, "WARNING, contactdetails PopulatePresence image is NULL");
                    return;
                }

                String uid = presenceCode(uri);
                // Anything from "_#_" on is cut off before the code is compared, so only the
                // leading part decides the colour.
                if(uid!= null && uid.indexOf("_#_")>=0) uid = uid.substring(0,uid.indexOf("_#_"));

                // Code "0" shows grey, "1" white, "2" yellow, "3" orange, "4" red and "5" green. A
                // null, empty or other code blanks all four icons with the spacer image.
                if(uid==null || uid.length() <1)
                {
                    iv.setImageResource(R.drawable.spacer);
                    callPresenceIcon.setImageResource(R.drawable.spacer);
                    messagePresenceIcon.setImageResource(R.drawable.spacer);
                    videoPresenceIcon.setImageResource(R.drawable.spacer);
                }
                else if(uid.equals("0"))
                {
                    iv.setImageResource(R.drawable.presence_grey);
                    callPresenceIcon.setImageResource(R.drawable.presence_grey);
                    messagePresenceIcon.setImageResource(R.drawable.presence_grey);
                    videoPresenceIcon.setImageResource(R.drawable.presence_grey);
                }
                else if(uid.equals("1"))
                {
                    iv.setImageResource(R.drawable.presence_white);
                    callPresenceIcon.setImageResource(R.drawable.presence_white);
                    messagePresenceIcon.setImageResource(R.drawable.presence_white);
                    videoPresenceIcon.setImageResource(R.drawable.presence_white);
                }
                else if(uid.equals("2"))
                {
                    iv.setImageResource(R.drawable.presence_yellow);
                    callPresenceIcon.setImageResource(R.drawable.presence_yellow);
                    messagePresenceIcon.setImageResource(R.drawable.presence_yellow);
                    videoPresenceIcon.setImageResource(R.drawable.presence_yellow);
                }
                else if(uid.equals("3"))
                {
                    iv.setImageResource(R.drawable.presence_orange);
                    callPresenceIcon.setImageResource(R.drawable.presence_orange);
                    messagePresenceIcon.setImageResource(R.drawable.presence_orange);
                    videoPresenceIcon.setImageResource(R.drawable.presence_orange);
                }
                else if(uid.equals("4"))
                {
                    iv.setImageResource(R.drawable.presence_red);
                    callPresenceIcon.setImageResource(R.drawable.presence_red);
                    messagePresenceIcon.setImageResource(R.drawable.presence_red);
                    videoPresenceIcon.setImageResource(R.drawable.presence_red);
                }
                else if(uid.equals("5"))
                {
                    iv.setImageResource(R.drawable.presence_green);
                    callPresenceIcon.setImageResource(R.drawable.presence_green);
                    messagePresenceIcon.setImageResource(R.drawable.presence_green);
                    videoPresenceIcon.setImageResource(R.drawable.presence_green);
                }
                else
                {
                    iv.setImageResource(R.drawable.spacer);
                    callPresenceIcon.setImageResource(R.drawable.spacer);
                    messagePresenceIcon.setImageResource(R.drawable.spacer);
                    videoPresenceIcon.setImageResource(R.drawable.spacer);
                }
            }


        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails PopulatePresence", th);
        }
    }

	/**
	 * Routes one outgoing call according to SettingsCache.useVoip. The route is either the app's
	 * Call screen via startCallActivity, the native dialler, a dial through the access number, a
	 * point-to-point dial, or a callback dial. list only reaches the Call screen. isvideocall is
	 * passed on, so video calls also take this routing.
	 */
	public void dialNumber(String uri, String list, boolean isvideocall)
	{
        try
        {
            // ignore repeated requests within a second
            if(AppCore.now() - lastCallTime < 1000) return;
            // The time is stamped before any routing. A path that returns early, such as a missing
            // DialpadFragment, also blocks another attempt for one second.
            lastCallTime = AppCore.now();

            AppCore.getInstance().log(5, "EVENT, contactdetails HandleUsevoip number: "+uri+"; isvideocall: "+Boolean.toString(isvideocall ) + "; usevoip: "+Integer.toString(SettingsCache.useVoip));

            // useVoip 0 or below always dials natively with the plain address.
            if(SettingsCache.useVoip>0)
            {
                // Mode 1 decides by Wi-Fi: on Wi-Fi the Call screen is used, and off Wi-Fi the
                // fallback chain below runs.
                if (SettingsCache.useVoip==1)
                {
                    if (AppCore.isWifiConnected(this) == false)
                    {
                        // Fallback chain, repeated in modes 1 to 4. Unregistered means a native
                        // dial of uri. Registered with an access number means a native dial of
                        // accessNumber + "[#]" + uri, so "5550100" and "1002" give
                        // "5550100[#]1002". Registered with no access number uses dialP2p when
                        // p2pUri is set, else dialCallback. If DialpadFragment is gone, the method
                        // returns without dialling.
                        if(PhoneService.isRegistered()==false)
                        {
                            AppCore.getInstance().dialNative(uri, this);
                        }
                        else
                        {
                            if(SettingsCache.accessNumber == null || SettingsCache.accessNumber.length() <=0)
                            {
                                if(SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 0)
                                {
                                    if(DialpadFragment.instance==null) return;
                                    DialpadFragment.instance.dialP2p(uri);
                                }
                                else
                	            {
                                    if(DialpadFragment.instance==null) return;
                                    DialpadFragment.instance.dialCallback(uri, this);
                	            }
                            }
                            else AppCore.getInstance().dialNative(SettingsCache.accessNumber+"[#]"+uri, this);
                        }
                    }
                    else
                    {
                        startCallActivity(uri, list, isvideocall);
                    }
                }
                else if (SettingsCache.useVoip==2)
                {
                    // Mode 2 uses the Call screen only when registered and the network quality is
                    // above 1. A quality of 1 or less falls back.
                    if (PhoneService.isRegistered() && PhoneService.getNetworkQuality() >1 )
                    {
                        startCallActivity(uri, list, isvideocall);
                    }
                    else
                    {
                        if(PhoneService.isRegistered()==false)
                        {
                            AppCore.getInstance().dialNative(uri, this);
                        }
                        else
                        {
                            if(SettingsCache.accessNumber == null || SettingsCache.accessNumber.length() <=0)
                            {
                                if(SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 0)
                                {
                                    if(DialpadFragment.instance==null) return;
                                    DialpadFragment.instance.dialP2p(uri);
                                }
                                else
                                {
                                    if(DialpadFragment.instance==null) return;
                                    DialpadFragment.instance.dialCallback(uri, this);
                                }
                            }
                            else AppCore.getInstance().dialNative(SettingsCache.accessNumber+"[#]"+uri, this);
                        }
                    }

                }
                else if (SettingsCache.useVoip==3)
                {
                    // Mode 3 accepts network quality above 0.
                    if (PhoneService.isRegistered() && PhoneService.getNetworkQuality() >0)
                    {
                        startCallActivity(uri, list, isvideocall);
                    }
                    else
                    {
                        if(PhoneService.isRegistered()==false)
                        {
                            AppCore.getInstance().dialNative(uri, this);
                        }
                        else
                        {
                            if(SettingsCache.accessNumber == null || SettingsCache.accessNumber.length() <=0)
                            {
                                if(SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 0)
                                {
                                    if(DialpadFragment.instance==null) return;
                                    DialpadFragment.instance.dialP2p(uri);
                                }
                                else
                                {
                                    if(DialpadFragment.instance==null) return;
                                    DialpadFragment.instance.dialCallback(uri, this);
                                }
                            }
                            else AppCore.getInstance().dialNative(SettingsCache.accessNumber+"[#]"+uri, this);
                        }

                    }

                }
                else if (SettingsCache.useVoip==4)
                {
                    // Mode 4 accepts any quality of 0 or more, so only a negative quality or being
                    // unregistered falls back.
                    if (PhoneService.isRegistered() && PhoneService.getNetworkQuality() >=0)
                    {
                        startCallActivity(uri, list, isvideocall);
                    }
                    else
                    {
                        if(PhoneService.isRegistered()==false)
                        {
                            AppCore.getInstance().dialNative(uri, this);
                        }
                        else
                        {
                            if(SettingsCache.accessNumber == null || SettingsCache.accessNumber.length() <=0)
                            {
                                if(SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 0)
                                {
                                    if(DialpadFragment.instance==null) return;
                                    DialpadFragment.instance.dialP2p(uri);
                                }
                                else
                                {
                                    if(DialpadFragment.instance==null) return;
                                    DialpadFragment.instance.dialCallback(uri, this);
                                }
                            }
                            else AppCore.getInstance().dialNative(SettingsCache.accessNumber+"[#]"+uri, this);
                        }

                    }
                }
                else if (SettingsCache.useVoip==5)
                {
                    // Mode 5 needs registration alone. Its fallback order differs: the access
                    // number comes first, then p2pUri, then a callback when callbackAccessNumber
                    // is set, and the plain native dial last.
                    if (PhoneService.isRegistered())
                    {
                        startCallActivity(uri, list, isvideocall);
                    }
                    else
                    {
                        if(SettingsCache.accessNumber != null && SettingsCache.accessNumber.length() > 0)
                        {
                            AppCore.getInstance().dialNative(SettingsCache.accessNumber+"[#]"+uri, this);
                        }
                        else if(SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 0)
                        {
                            if(DialpadFragment.instance==null) return;
                            DialpadFragment.instance.dialP2p(uri);
                        }
                        else if(SettingsCache.callbackAccessNumber != null && SettingsCache.callbackAccessNumber.length() > 0)
                        {
                            if(DialpadFragment.instance==null) return;
                            DialpadFragment.instance.dialCallback(uri, this);
                        }
                        else
                        {
                            AppCore.getInstance().dialNative(uri, this);
                        }
                    }
                }
                else
                {
                    // Any other positive mode goes straight to the Call screen without checking
                    // registration or network.
                    int dummy=SettingsCache.useVoip;
                    startCallActivity(uri, list, isvideocall);
                }
            }
            else
            {
                AppCore.getInstance().dialNative(uri, this);
            }

        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails HandleUsevoip", th);
        }

	}

    /**
     * Asks for confirmation and then deletes the contact through AppCore. The dialog cannot be
     * dismissed by back or outside taps, only by its two buttons.
     */
    public void showDeleteDialog()
    {
        try
        {
            // The listener needs the activity itself, and inside the anonymous class this would
            // mean the listener.
            final ContactDetails that = this;
            String title, message;

            title = getResources().getString(R.string.menu_delete_contact);
            message = getResources().getString(R.string.delete_contact_alert);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);

            builder.setCancelable(false);

            builder.setPositiveButton((CharSequence)getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try
                    {
                        // The screen closes after OK whether or not the deletion succeeded. Only
                        // the toast and the log line differ.
                        if( AppCore.deleteContact(that, contactId) )
                        {
                            that.showToast(that.getResources().getString(R.string.contact_deleted));
                            AppCore.getInstance().log(3, "EVENT, contactdetails DeleteContact - contact("+contactId+") deleted successfully");
                        }
                        else
                        {
                            AppCore.getInstance().log(3, "ERROR, contactdetails DeleteContact - contact("+contactId+") could not be deleted");
                        }
                        that.finish();
                    } catch (Throwable th) {
                        AppCore.getInstance().logException(2, "contactdetails DeleteContact", th);
                    }
                }
            });
            builder.setNegativeButton((CharSequence)getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.setTitle(title);
            alert.setIcon(R.drawable.icon_warning);

            alert.show();

        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactlist DeleteContactAlert", th);
        }

    }

    /**
     * Goes straight to startCallActivity with the video flag set. This bypasses dialNumber's
     * routing and one-second guard, so the camera-permission path starts at once.
     */
    public void startVideoCall(String uri)
	{
        startCallActivity(uri, "", true);
	}

    /**
     * Times of the last accepted call and chat request, compared with AppCore.now() to ignore
     * repeats within 1000 ms. Each instance starts at 0, so the first request always passes.
     */
    public long lastCallTime=0;
    public long lastChatTime=0;

    /**
     * Starts the app's own call for uri. Video requests go to the camera-permission check. When
     * editBeforeCall is above 1 and the dialpad is alive, the number goes to the dialpad instead
     * of being called. Otherwise the Call activity opens with the contact's details and this
     * screen finishes.
     */
    public void startCallActivity(String uri, String list, boolean isvideocall)
    {
        try
        {

            // Stamps the time in PhoneService.lastCallTapTime before anything else, including
            // for video calls.
            PhoneService.lastCallTapTime = Engine.nowMillis();

            AppCore.getInstance().log(4, "EVENT, contactdetails StartCallActivity called number: "+uri);

            // The number is normalised before branching, so the permission path, the dialpad and
            // the Call screen all get the same form.
            uri = AppCore.normalizeNumber(uri);

            // A video call ends here. Whether it proceeds depends on the permission answer, and
            // the Call activity below is not started for it.
            if(isvideocall)
            {
                checkVideoCallPermission(uri);
                return;
            }

            // With editBeforeCall above 1 and the dialpad alive, the number is left in
            // TabAct.cachedTitle and the phone tab opens to show it. The user dials from there
            // instead.
            if(SettingsCache.editBeforeCall > 1 && DialpadFragment.instance!=null)
            {
                TabAct.cachedTitle = uri;
            	
				final Intent i = new Intent(this, TabAct.class);
	            i.putExtra("tab", "phone");
	            startActivity(i);
	            finish();
            	
            	return;
            }

            // Call gets the number, the extra numbers from callAll as "morenumbers", the contact
            // name and id, and direction "outgoing".
            Intent k = new Intent(this, Call.class);
            k.putExtra("number", uri);
            k.putExtra("morenumbers", list);
            k.putExtra("name", contactName);
            k.putExtra("id", contactId);
            k.putExtra("type", "outgoing");
            k.putExtra("isvideocall", isvideocall ? "true":"false");
            startActivity(k);
            finish();


        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails StartCallActivity", th);
        }

    }

    /**
     * Chooses the address for a shortcut or file transfer. With fewer than two entries it uses the
     * only one without asking. Otherwise it lists every non-empty entry in a dialog. action
     * "invite" is accepted and ignored, and unlisted actions do nothing.
     */
    public void pickNumber(final String action)
    {

        try
        {
            // show counts raw entries, including empty and duplicate ones. A contact with the same
            // number stored twice still gets the dialog.
            int show = 0;
            if(phones!=null)
            {
                show+=phones.length;
            }
            if(sipAddresses!=null)
            {
                show+=sipAddresses.length;
            }

            String n = "";
            // With no entries at all, n stays "" and is handed on as the destination.
            if(show < 2)
            {
                if(phones!=null && phones.length>0)
                {
                    n=phones[0][0];
                }
                else if(sipAddresses!=null && sipAddresses.length>0)
                {
                    n=sipAddresses[0][0];
                }
                if(!action.equals("invite"))
                {
                    if(action.equals("call_shortcut") || action.equals("message_shortcut"))
                    {
                        createActionShortcut(n, action);
                    }
                    else if(action.equals("filetransf"))
                    {
                        openFileTransfer(n);
                    }
                }
            }
            else
            {
                // The dialog lists phones first, then SIP addresses, leaving out null and empty
                // entries but keeping duplicates.
                ArrayList<String> al= new ArrayList<String>();
                if(phones!=null  && phones.length >0)
                    for(int j=0; j<phones.length; j++)
                    {
                        String phone = phones[j][0];

                        if (phone!=null  && phone.length()>0)
                        {
                            al.add(phone);
                        }
                    }

                if(sipAddresses!=null  && sipAddresses.length >0)
                    for(int j=0; j<sipAddresses.length; j++)
                    {
                        String sip = sipAddresses[j][0];

                        if (sip!=null && sip.length()>0)
                        {
                            al.add(sip);
                        }
                    }

                CharSequence[] entries = {};
                if(al.size()>0) entries = al.toArray(new CharSequence[al.size()]);
                final CharSequence[] items = entries;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(contactName);
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {

                        // The tapped row's index selects the address from the same array the
                        // dialog shows, so the two cannot disagree.
                        String number=items[item].toString();

                        if(!action.equals("invite"))
                        {
                            if(action.equals("call_shortcut") || action.equals("message_shortcut"))
                            {
                                createActionShortcut(number, action);
                            }
                            else if(action.equals("filetransf"))
                            {
                                openFileTransfer(number);
                            }
                        }
                    }


                });
                AlertDialog alert = builder.create();
                alert.show();
            }

        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails PickNumber", th);
        }

    }

    /**
     * Tells onPrepareOptionsMenu whether to offer "call all". It uses the same count as callAll,
     * so the menu item appears exactly when callAll would dial: with two or more distinct stripped
     * addresses.
     */
    public boolean shouldShowCallAll()
    {
        try
        {
            ArrayList<String> exclude = new ArrayList<String>();
            String phone;
            boolean found;
            if(phones!=null && phones.length>0)
            {
                for(int i=0;i<phones.length;i++)
                {
                    phone = stripPhone(phones[i][0]);
                    found = false;
                    for(int j=0;j<exclude.size();j++)
                    {
                        if(exclude.get(j).equals(phone)) {found=true;break;}
                    }
                    if(!found) exclude.add(phone);
                }
            }
            if(sipAddresses!=null && sipAddresses.length > 0)
            {
                for(int i=0;i<sipAddresses.length;i++)
                {
                    phone = stripPhone(sipAddresses[i][0]);
                    found = false;
                    for(int j=0;j<exclude.size();j++)
                    {
                        if(exclude.get(j).equals(phone)) {found=true;break;}
                    }
                    if(!found) exclude.add(phone);
                }
            }


            // One distinct address, or none, returns false, as does any throwable in the loops.
            if(exclude.size() > 1)
            {
                return true;
            }
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails DisplayCallAll", th);
        }
        return false;
    }

    /**
     * Opens AddEditContact in edit mode for contactId. This screen stays open underneath, and
     * onResume reloads the contact on return.
     */
    public void editContact()
    {
        try
        {
            AppCore.getInstance().log(4, "EVENT, contactdetails EditContact called");

            Intent i = new Intent(this, AddEditContact.class);
            i.putExtra("action", "edit");
            i.putExtra("id", contactId);
            i.putExtra("name", contactName);
            i.putExtra("numbertoadd", "");
            startActivity(i);

        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails EditContact", th);
        }

    }

    /**
     * Long toast centred vertically, used for invite and delete feedback.
     */
    public void showToast(String text)
    {
        try
        {
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails ShowToast", th);
        }
    }

    /**
     * Opens an email chooser with an invitation naming the app and linking to its store page. Each
     * shown address is then marked as invited, so the invite button afterwards only reports
     * "already invited".
     */
    public void sendInvite()
    {
        try
        {

            AppCore.getInstance().logEvent("EVENT, contactdetails InviteSendAppUrl", 3);

            // Read through the static instance, which is this activity while it is shown. Without
            // a package name of at least two characters nothing is sent.
            String pkgname = ContactDetails.instance.getPackageName();

            if (pkgname == null || pkgname.length() < 2)
            {
                AppCore.getInstance().log(2, "ERROR, contactdetails InviteSendAppUrl can't get package name");
                return;
            }

            List<String> list = new ArrayList<String>();
            String to="";


            // The recipient is the contact's first non-blank email. Without a contactId or any
            // email, to stays "" and the chooser opens with an empty recipient.
            if (contactId!=null && contactId.length() > 0 )
            {
                list = AppCore.getInstance().getContactEmails(this, contactId);
            }

            if (list != null && list.size() > 0)
            {
                for(int i=0; i<list.size(); i++)
                {
                    if (list.get(i)!=null && list.get(i).trim().length()>0)
                    {
                        to = list.get(i).trim();
                        break;
                    }
                }
            }

            // The link is built from the package name alone, so it points at this app's store
            // listing.
            String url = "https://play.google.com/store/apps/details?id="+pkgname;

            String submsg = SettingsCache.appName + " " + getResources().getString(R.string.text_invite1) + "\r\n\r\n"+ getResources().getString(R.string.text_invite2)
                    + "\r\n" + url;

            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{to});
            i.putExtra(Intent.EXTRA_SUBJECT, SettingsCache.appName + " " + getResources().getString(R.string.invite_subject));
            i.putExtra(Intent.EXTRA_TEXT   , submsg);
            try {
                // The invited marks follow as soon as the chooser opens, without waiting for the
                // mail to be sent. Without an email app the exception skips them and a toast
                // appears.
                startActivity(Intent.createChooser(i, getResources().getString(R.string.menu_invite)));
                // Remembered per address: the invite button then tells "already invited".
                if (usernamesUnique != null)
                    for (String u : usernamesUnique) if (u != null && u.trim().length() > 0) AppCore.getInstance().setSetting("invited_" + u.trim(), "1");
                invited = true;
            } catch (ActivityNotFoundException ex) {

                showToast(getResources().getString(R.string.invite_err));
                AppCore.getInstance().log(2, "ERROR, contactdetails InviteSendAppUrl no email clients found");
            }

        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails InviteSendAppUrl", th);
        }

    }

    /**
     * Picks the messaging route for uri from SettingsCache.textMessaging, stores it in chatAction
     * and opens the conversation through startChatActivity. The one exception is the native SMS
     * app branch, which returns without a chat.
     */
    public void startChat(String uri)
    {
        try
        {
            // ignore repeated requests within a second
            if(AppCore.now() - lastChatTime < 1000) return;
            lastChatTime = AppCore.now();

            // Normalised after the one-second guard, so rejected repeats cost nothing.
            uri = AppCore.normalizeNumber(uri);

            // A negative textMessaging prefers the phone's SMS app for plain numbers. This needs
            // an smsUri of at least three characters, and anything else becomes a VoIP chat.
            if( SettingsCache.textMessaging < 0 )
            {
                if(SettingsCache.smsUri != null && SettingsCache.smsUri.length() >= 3)
                {
                    String suri = uri;
                    // Everything up to and including the first '+' is dropped before the test.
                    // "+44 7700 900123" becomes "44 7700 900123", 14 digits and spaces, which
                    // matches 6 to 20 and opens the SMS app. "sip:1002@host" fails the test and
                    // becomes "voipchat".
                    int idx = suri.indexOf("+");
                    if (idx >=0) suri = suri.substring(idx +1, suri.length());

                    if (suri.matches("^[0-9 ]{6,20}$"))
                    {
                        AppCore.getInstance().openSmsApp(this, "ctdetails", uri, "", false);
                        return;
                    }
                    else
                        chatAction = "voipchat";
                }
                else
                    chatAction = "voipchat";
            }
            else
            {
                // Values 3, 4 and 5 choose API SMS, native SMS and VoIP SMS for the Chat screen.
                // Every other value, including 0, chooses a VoIP chat.
                if( SettingsCache.textMessaging == 3 )
                {
                    chatAction = "apisms";
                }
                else if  ( SettingsCache.textMessaging == 4 )
                {
                    chatAction = "nativesms";
                }
                else if  ( SettingsCache.textMessaging == 5 )
                {
                    chatAction = "voipsms";
                }
                else
                    chatAction = "voipchat";

            }

            startChatActivity(uri);

        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails StartChat", th);
        }

    }

    /**
     * Draws the screen from isContact, contactName, number, phones and sipAddresses. It styles and
     * wires the buttons and rows, then takes a separate path for a bare number. For a contact, a
     * first pass counts distinct addresses, subscribes their presence and builds blfKey. A second
     * pass fills the single row or up to twenty rows, and the rest sets invite, presence and BLF
     * state. It runs after onResume has hidden every row, so it only shows what applies.
     */
    public void populateData()
	{
        try
        {
            // A bare number has no name, so the number itself is the heading.
            if(isContact)
                nameView.setText(contactName);
            else
                nameView.setText(number);

            // The save, edit and delete buttons are styled and wired on every run. populateData
            // later decides which of them stay visible.
            LinearLayout ll = (LinearLayout) findViewById(R.id.layout_save);
            AppCore.getInstance().styleLayout(this, ll, 0);

            ll = (LinearLayout) findViewById(R.id.layout_edit);
            AppCore.getInstance().styleLayout(this, ll, 0);

            ll = (LinearLayout) findViewById(R.id.layout_delete);
            AppCore.getInstance().styleLayout(this, ll, 0);

            LinearLayout layoutsave = (LinearLayout) findViewById(R.id.layout_save);
            layoutsave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    saveContact();
                }
            });

            ll = (LinearLayout) findViewById(R.id.layout_edit);
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editContact();
                }
            });

            ll = (LinearLayout) findViewById(R.id.layout_delete);
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });

            LinearLayout layoutcall = (LinearLayout) findViewById(R.id.layout_call);
            AppCore.getInstance().styleLayout(this, layoutcall, 0);

            LinearLayout layoutmessage = (LinearLayout) findViewById(R.id.layout_message);
            AppCore.getInstance().styleLayout(this, layoutmessage, 0);

            LinearLayout layoutvid = (LinearLayout) findViewById(R.id.layout_vid);
            AppCore.getInstance().styleLayout(this, layoutvid, 0);

            // The single-row buttons read the text placed in data_call, data_message and data_vid
            // further down, so a tap dials whatever address this run wrote there.
            layoutcall.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutmessage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The message row's text view is looked up in the whole activity, not inside
                    // the tapped row. data_message has one id on the screen, so both lookups find
                    // the same view.
                    TextView textView = (TextView) findViewById(R.id.data_message);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_vid);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

        	// With the theme setting equal to 22, every call, message and video icon of rows 0 to
        	// 20 switches to its grey image.
        	if(AppCore.getInstance().getIntSetting("theme", 0)==22)
        	{
    	        ((ImageView)findViewById(R.id.ct_icon_call_0)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_1)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_2)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_3)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_4)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_5)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_6)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_7)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_8)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_9)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_10)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_11)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_12)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_13)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_14)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_15)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_16)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_17)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_18)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_19)).setImageResource(R.drawable.icon_call_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_call_20)).setImageResource(R.drawable.icon_call_grey);

    	        ((ImageView)findViewById(R.id.ct_icon_message_0)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_1)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_2)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_3)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_4)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_5)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_6)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_7)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_8)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_9)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_10)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_11)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_12)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_13)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_14)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_15)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_16)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_17)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_18)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_19)).setImageResource(R.drawable.icon_message_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_message_20)).setImageResource(R.drawable.icon_message_grey);

    	        ((ImageView)findViewById(R.id.ct_icon_video_0)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_1)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_2)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_3)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_4)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_5)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_6)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_7)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_8)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_9)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_10)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_11)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_12)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_13)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_14)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_15)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_16)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_17)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_18)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_19)).setImageResource(R.drawable.icon_video_grey);
    	        ((ImageView)findViewById(R.id.ct_icon_video_20)).setImageResource(R.drawable.icon_video_grey);
        	}

            // All twenty numbered call rows, message rows and video rows are styled here, whether
            // or not they are shown.
            LinearLayout layoutcall1 = (LinearLayout) findViewById(R.id.layout_call_1);
            AppCore.getInstance().styleLayout(this, layoutcall1, 0);

            LinearLayout layoutcall2 = (LinearLayout) findViewById(R.id.layout_call_2);
            AppCore.getInstance().styleLayout(this, layoutcall2, 0);

            LinearLayout layoutcall3 = (LinearLayout) findViewById(R.id.layout_call_3);
            AppCore.getInstance().styleLayout(this, layoutcall3, 0);

            LinearLayout layoutcall4 = (LinearLayout) findViewById(R.id.layout_call_4);
            AppCore.getInstance().styleLayout(this, layoutcall4, 0);

            LinearLayout layoutcall5 = (LinearLayout) findViewById(R.id.layout_call_5);
            AppCore.getInstance().styleLayout(this, layoutcall5, 0);

            LinearLayout layoutcall6 = (LinearLayout) findViewById(R.id.layout_call_6);
            AppCore.getInstance().styleLayout(this, layoutcall6, 0);

            LinearLayout layoutcall7 = (LinearLayout) findViewById(R.id.layout_call_7);
            AppCore.getInstance().styleLayout(this, layoutcall7, 0);

            LinearLayout layoutcall8 = (LinearLayout) findViewById(R.id.layout_call_8);
            AppCore.getInstance().styleLayout(this, layoutcall8, 0);

            LinearLayout layoutcall9 = (LinearLayout) findViewById(R.id.layout_call_9);
            AppCore.getInstance().styleLayout(this, layoutcall9, 0);

            LinearLayout layoutcall10 = (LinearLayout) findViewById(R.id.layout_call_10);
            AppCore.getInstance().styleLayout(this, layoutcall10, 0);

            LinearLayout layoutcall11 = (LinearLayout) findViewById(R.id.layout_call_11);
            AppCore.getInstance().styleLayout(this, layoutcall11, 0);

            LinearLayout layoutcall12 = (LinearLayout) findViewById(R.id.layout_call_12);
            AppCore.getInstance().styleLayout(this, layoutcall12, 0);

            LinearLayout layoutcall13 = (LinearLayout) findViewById(R.id.layout_call_13);
            AppCore.getInstance().styleLayout(this, layoutcall13, 0);

            LinearLayout layoutcall14 = (LinearLayout) findViewById(R.id.layout_call_14);
            AppCore.getInstance().styleLayout(this, layoutcall14, 0);

            LinearLayout layoutcall15 = (LinearLayout) findViewById(R.id.layout_call_15);
            AppCore.getInstance().styleLayout(this, layoutcall15, 0);

            LinearLayout layoutcall16 = (LinearLayout) findViewById(R.id.layout_call_16);
            AppCore.getInstance().styleLayout(this, layoutcall16, 0);

            LinearLayout layoutcall17 = (LinearLayout) findViewById(R.id.layout_call_17);
            AppCore.getInstance().styleLayout(this, layoutcall17, 0);

            LinearLayout layoutcall18 = (LinearLayout) findViewById(R.id.layout_call_18);
            AppCore.getInstance().styleLayout(this, layoutcall18, 0);

            LinearLayout layoutcall19 = (LinearLayout) findViewById(R.id.layout_call_19);
            AppCore.getInstance().styleLayout(this, layoutcall19, 0);

            LinearLayout layoutcall20 = (LinearLayout) findViewById(R.id.layout_call_20);
            AppCore.getInstance().styleLayout(this, layoutcall20, 0);

            LinearLayout layoutmessage1 = (LinearLayout) findViewById(R.id.message_1);
            AppCore.getInstance().styleLayout(this, layoutmessage1, 0);

            LinearLayout layoutmessage2 = (LinearLayout) findViewById(R.id.message_2);
            AppCore.getInstance().styleLayout(this, layoutmessage2, 0);

            LinearLayout layoutmessage3 = (LinearLayout) findViewById(R.id.message_3);
            AppCore.getInstance().styleLayout(this, layoutmessage3, 0);

            LinearLayout layoutmessage4 = (LinearLayout) findViewById(R.id.message_4);
            AppCore.getInstance().styleLayout(this, layoutmessage4, 0);

            LinearLayout layoutmessage5 = (LinearLayout) findViewById(R.id.message_5);
            AppCore.getInstance().styleLayout(this, layoutmessage5, 0);

            LinearLayout layoutmessage6 = (LinearLayout) findViewById(R.id.message_6);
            AppCore.getInstance().styleLayout(this, layoutmessage6, 0);

            LinearLayout layoutmessage7 = (LinearLayout) findViewById(R.id.message_7);
            AppCore.getInstance().styleLayout(this, layoutmessage7, 0);

            LinearLayout layoutmessage8 = (LinearLayout) findViewById(R.id.message_8);
            AppCore.getInstance().styleLayout(this, layoutmessage8, 0);

            LinearLayout layoutmessage9 = (LinearLayout) findViewById(R.id.message_9);
            AppCore.getInstance().styleLayout(this, layoutmessage9, 0);

            LinearLayout layoutmessage10 = (LinearLayout) findViewById(R.id.message_10);
            AppCore.getInstance().styleLayout(this, layoutmessage10, 0);

            LinearLayout layoutmessage11 = (LinearLayout) findViewById(R.id.message_11);
            AppCore.getInstance().styleLayout(this, layoutmessage11, 0);

            LinearLayout layoutmessage12 = (LinearLayout) findViewById(R.id.message_12);
            AppCore.getInstance().styleLayout(this, layoutmessage12, 0);

            LinearLayout layoutmessage13 = (LinearLayout) findViewById(R.id.message_13);
            AppCore.getInstance().styleLayout(this, layoutmessage13, 0);

            LinearLayout layoutmessage14 = (LinearLayout) findViewById(R.id.message_14);
            AppCore.getInstance().styleLayout(this, layoutmessage14, 0);

            LinearLayout layoutmessage15 = (LinearLayout) findViewById(R.id.message_15);
            AppCore.getInstance().styleLayout(this, layoutmessage15, 0);

            LinearLayout layoutmessage16 = (LinearLayout) findViewById(R.id.message_16);
            AppCore.getInstance().styleLayout(this, layoutmessage16, 0);

            LinearLayout layoutmessage17 = (LinearLayout) findViewById(R.id.message_17);
            AppCore.getInstance().styleLayout(this, layoutmessage17, 0);

            LinearLayout layoutmessage18 = (LinearLayout) findViewById(R.id.message_18);
            AppCore.getInstance().styleLayout(this, layoutmessage18, 0);

            LinearLayout layoutmessage19 = (LinearLayout) findViewById(R.id.message_19);
            AppCore.getInstance().styleLayout(this, layoutmessage19, 0);

            LinearLayout layoutmessage20 = (LinearLayout) findViewById(R.id.message_20);
            AppCore.getInstance().styleLayout(this, layoutmessage20, 0);

            LinearLayout layoutvid1 = (LinearLayout) findViewById(R.id.video_1);
            AppCore.getInstance().styleLayout(this, layoutvid1, 0);

            LinearLayout layoutvid2 = (LinearLayout) findViewById(R.id.video_2);
            AppCore.getInstance().styleLayout(this, layoutvid2, 0);

            LinearLayout layoutvid3 = (LinearLayout) findViewById(R.id.video_3);
            AppCore.getInstance().styleLayout(this, layoutvid3, 0);

            LinearLayout layoutvid4 = (LinearLayout) findViewById(R.id.video_4);
            AppCore.getInstance().styleLayout(this, layoutvid4, 0);

            LinearLayout layoutvid5 = (LinearLayout) findViewById(R.id.video_5);
            AppCore.getInstance().styleLayout(this, layoutvid5, 0);

            LinearLayout layoutvid6 = (LinearLayout) findViewById(R.id.video_6);
            AppCore.getInstance().styleLayout(this, layoutvid6, 0);

            LinearLayout layoutvid7 = (LinearLayout) findViewById(R.id.video_7);
            AppCore.getInstance().styleLayout(this, layoutvid7, 0);

            LinearLayout layoutvid8 = (LinearLayout) findViewById(R.id.video_8);
            AppCore.getInstance().styleLayout(this, layoutvid8, 0);

            LinearLayout layoutvid9 = (LinearLayout) findViewById(R.id.video_9);
            AppCore.getInstance().styleLayout(this, layoutvid9, 0);

            LinearLayout layoutvid10 = (LinearLayout) findViewById(R.id.video_10);
            AppCore.getInstance().styleLayout(this, layoutvid10, 0);

            LinearLayout layoutvid11 = (LinearLayout) findViewById(R.id.video_11);
            AppCore.getInstance().styleLayout(this, layoutvid11, 0);

            LinearLayout layoutvid12 = (LinearLayout) findViewById(R.id.video_12);
            AppCore.getInstance().styleLayout(this, layoutvid12, 0);

            LinearLayout layoutvid13 = (LinearLayout) findViewById(R.id.video_13);
            AppCore.getInstance().styleLayout(this, layoutvid13, 0);

            LinearLayout layoutvid14 = (LinearLayout) findViewById(R.id.video_14);
            AppCore.getInstance().styleLayout(this, layoutvid14, 0);

            LinearLayout layoutvid15 = (LinearLayout) findViewById(R.id.video_15);
            AppCore.getInstance().styleLayout(this, layoutvid15, 0);

            LinearLayout layoutvid16 = (LinearLayout) findViewById(R.id.video_16);
            AppCore.getInstance().styleLayout(this, layoutvid16, 0);

            LinearLayout layoutvid17 = (LinearLayout) findViewById(R.id.video_17);
            AppCore.getInstance().styleLayout(this, layoutvid17, 0);

            LinearLayout layoutvid18 = (LinearLayout) findViewById(R.id.video_18);
            AppCore.getInstance().styleLayout(this, layoutvid18, 0);

            LinearLayout layoutvid19 = (LinearLayout) findViewById(R.id.video_19);
            AppCore.getInstance().styleLayout(this, layoutvid19, 0);

            LinearLayout layoutvid20 = (LinearLayout) findViewById(R.id.video_20);
            AppCore.getInstance().styleLayout(this, layoutvid20, 0);

            // Call row N dials the text of data_call_N inside the tapped row, written by the
            // multi-row pass below.
            layoutcall1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_1);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_2);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_3);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall4.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_4);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall5.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_5);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall6.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_6);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall7.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_7);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall8.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_8);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall9.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_9);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall10.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_10);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall11.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_11);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall12.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_12);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall13.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_13);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall14.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_14);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall15.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_15);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall16.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_16);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall17.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_17);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall18.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_18);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall19.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_19);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            layoutcall20.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) v.findViewById(R.id.data_call_20);
                    StringUtil.callNumberFrom(textView, ContactDetails.this, "", false);
                }
            });

            // Message row N has no address view of its own. It reads data_call_N, the number shown
            // in call row N, so message, video and call rows of one index always use the same
            // address.
            layoutmessage1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_1);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_2);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_3);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage4.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_4);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage5.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_5);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage6.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_6);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage7.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_7);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage8.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_8);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage9.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_9);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage10.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_10);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage11.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_11);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage12.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_12);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage13.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_13);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage14.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_14);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage15.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_15);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage16.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_16);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage17.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_17);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage18.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_18);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage19.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_19);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutmessage20.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_20);
                    StringUtil.chatNumberFrom(textView, ContactDetails.this);
                }
            });

            // Video row N also reads data_call_N and starts a video call to the number shown in
            // call row N.
            layoutvid1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_1);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_2);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_3);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid4.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_4);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid5.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_5);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid6.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_6);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid7.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_7);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid8.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_8);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid9.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_9);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid10.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_10);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid11.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_11);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid12.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_12);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid13.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_13);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid14.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_14);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid15.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_15);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid16.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_16);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid17.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_17);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid18.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_18);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid19.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_19);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            layoutvid20.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView textView = (TextView) findViewById(R.id.data_call_20);
                    StringUtil.videoCallNumberFrom(textView, ContactDetails.this);
                }
            });

            // not a saved contact: show only the given number
            if (!isContact)
            {
                // A bare number gets the "other" type label and fills the call, message and video
                // texts of the single row. The message text stays unset while chat is hidden.
                TextView tv = (TextView) findViewById(R.id.type);
                tv.setText((CharSequence)getResources().getString(R.string.type_other));

                tv = (TextView) findViewById(R.id.data_call);
                tv.setText((CharSequence)number);

                tv = (TextView) findViewById(R.id.data_message);

                if ( !AppCore.getInstance().isHidden("chat", true))
                    tv.setText((CharSequence)number);


                if(AppCore.getInstance().isVideoEnabled())
                {
                    ll = (LinearLayout) findViewById(R.id.layout_vid);
                    ll.setVisibility(View.VISIBLE);

                    tv = (TextView) findViewById(R.id.data_vid);
                    tv.setText((CharSequence)number);
                }

                ll = (LinearLayout) findViewById(R.id.layout_call);
                ll.setVisibility(View.VISIBLE);

                // The message row shows only when textMessaging is neither 0 nor 2 and chat is not
                // hidden.
                if ( SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2 && !AppCore.getInstance().isHidden("chat", true) )
                {
                    ll = (LinearLayout) findViewById(R.id.layout_message);
                    ll.setVisibility(View.VISIBLE);
                }

                ll = (LinearLayout) findViewById(R.id.layout_save);
                ll.setVisibility(View.VISIBLE);

                // The return skips all contact handling. blfKey stays empty and showBlf is not
                // reached, so a bare number never shows BLF state.
                populatePresence(number, 1);
                return;
            }
            else
            {
                // A saved contact gets edit and delete, and save stays hidden from onResume.
                ll = (LinearLayout) findViewById(R.id.layout_edit);
                ll.setVisibility(View.VISIBLE);

                ll = (LinearLayout) findViewById(R.id.layout_delete);
                ll.setVisibility(View.VISIBLE);
            }

            int show = 0;
            // For this product key the save, edit and delete buttons are hidden for every entry.
            if(Engine.productKey==73)
            {
                LinearLayout layout;
                layout = (LinearLayout) findViewById(R.id.layout_save);
                layout.setVisibility(View.GONE);
                layout = (LinearLayout) findViewById(R.id.layout_edit);
                layout.setVisibility(View.GONE);
                layout = (LinearLayout) findViewById(R.id.layout_delete);
                layout.setVisibility(View.GONE);
            }

            // exclude keeps the addresses already handled so each distinct one is counted once.
            // show counts them and decides between the single row and the numbered rows.
            ArrayList<String> exclude = new ArrayList<String>();
            String uri="";
            String profileStatus="";

            // count the distinct addresses of the contact
            if(phones!=null && phones.length > 0)
            {
                for(int i=0; i<phones.length; i++)
                {
                    if(phones[i][0] != null && phones[i][0].length()>=1)
                    {
                        // Only '-', '(' and ')' are removed, and spaces and '+' stay. "+1 (555)
                        // 0100" becomes "+1 555 0100", which still differs from "+15550100".
                        uri = phones[i][0].replace("-","");
                        uri = uri.replace("(","");
                        uri = uri.replace(")","");

                        if (!AppCore.getInstance().listContains( uri, exclude))
                        {
                            // Presence is subscribed once per distinct address, including SIP
                            // ones.
                            AppCore.getInstance().subscribePresence(uri);

                            // The first address with a reported presence state supplies the status
                            // line, and later ones are not consulted.
                            if ( profileStatus == null || profileStatus.length() < 1 )
                            {
                                if ( PhoneService.presenceStates!=null )
                                    profileStatus = presenceOf(uri);
                            }

                            // The address is wrapped in commas, so "10" is not mistaken for part
                            // of "101". With blfKey "101,102", the check looks for ",10," in
                            // ",101,102,", finds none, and blfKey becomes "101,102,10".
                            if (("," + blfKey + ",").indexOf("," + uri + ",") < 0)
                            {
                                if(blfKey.length() > 0) blfKey+=',';
                                blfKey+=uri;
                            }

                            exclude.add(uri);
                            show+=1;
                        }
                    }
                }
            }
            if(sipAddresses!=null && sipAddresses.length > 0)
            {
                for(int i=0; i<sipAddresses.length; i++)
                {
                    if(sipAddresses[i][0] != null && sipAddresses[i][0].length()>=1)
                    {
                        uri = sipAddresses[i][0].replace("-","");
                        uri = uri.replace("(","");
                        uri = uri.replace(")","");

                        if (!AppCore.getInstance().listContains(uri, exclude))
                        {
                            AppCore.getInstance().subscribePresence(uri);

                            if ( profileStatus == null || profileStatus.length() < 1 )
                            {
                                if ( PhoneService.presenceStates!=null )
                                    profileStatus = presenceOf(uri);
                            }

                            if (("," + blfKey + ",").indexOf("," + uri + ",") < 0)
                            {
                                if(blfKey.length() > 0) blfKey+=',';
                                blfKey+=uri;
                            }

                            exclude.add(uri);
                            show+=1;
                        }
                    }
                }
            }

            // The status line appears only when some address reported a non-blank state and the
            // view exists. Otherwise it keeps the state left by onDestroy or the layout.
            if (profileStatus!=null && profileStatus.trim().length() > 0 && profileStatusView!=null)
            {
                profileStatusView.setVisibility(View.VISIBLE);
                profileStatusView.setText(profileStatus);
            }

            // exclude is reused so the second pass places each distinct address once.
            // usernamesUnique starts empty and ends up holding exactly the placed addresses.
            exclude.clear();
            String output="";
            String output2="";

            if(usernamesUnique!=null) usernamesUnique.clear();
            usernamesUnique = new ArrayList<String>();

            // idx is the next numbered row to fill (1 to 20), and shown counts rows actually
            // filled.
            int idx=1;
            int shown=0;

            // fewer than 2 addresses: use the single row
            if(show<2 )
            {
                // The single row is shown whatever happens next. If nothing fills it, it keeps the
                // text from an earlier run until the fallback at the end writes number.
                ll = (LinearLayout) findViewById(R.id.layout_call);
                ll.setVisibility(View.VISIBLE);

                // Here the message row depends on Engine.messagingMode alone. The multi-row path
                // also checks textMessaging and the chat-hidden setting.
                if ( Engine.messagingMode != 0 && Engine.messagingMode != 2 )
                    (findViewById(R.id.layout_message)).setVisibility(View.VISIBLE);

                if(AppCore.getInstance().isVideoEnabled())
                    (findViewById(R.id.layout_vid)).setVisibility(View.VISIBLE);

                TextView typeView = (TextView) findViewById(R.id.type);
                TextView numberView = (TextView) findViewById(R.id.data_call);
                TextView messageView = (TextView) findViewById(R.id.data_message);
                TextView vidView = (TextView) findViewById(R.id.data_vid);

                boolean found = false;
                if(phones!=null && phones.length > 0)
                {
                    // The loop stops after the first placed phone, so the single row shows at most
                    // one phone entry.
                    for(int i=0; i<phones.length && !found; i++)
                    {
                        if(phones[i][0] != null && phones[i][0].trim().length()>=1)
                        {
                            uri = phones[i][0].trim().replace("-","");
                            uri = uri.replace("(","");
                            uri = uri.replace(")","");

                            if (!AppCore.getInstance().listContains( uri, exclude))
                            {
                                exclude.add(uri);
                                usernamesUnique.add(uri);

                                try
                                {
                                    // A missing or unparsable type code falls back to typeOther,
                                    // and any code matching none of the seven gets the "other"
                                    // label too.
                                    int type = AppCore.toInt(phones[i][1], typeOther);
                                    if (type == typeHome)
                                        output =  getResources().getString(R.string.type_home);
                                    else if (type == typeMobile)
                                        output =  getResources().getString(R.string.type_mobile);
                                    else if (type == typeWork)
                                        output =  getResources().getString(R.string.type_work);
                                    else if (type == typeOther)
                                        output =  getResources().getString(R.string.type_other);
                                    else if (type == typeFaxHome)
                                        output =  getResources().getString(R.string.type_fax_home);
                                    else if (type == typeFaxWork)
                                        output =  getResources().getString(R.string.type_fax_work);
                                    else if (type == typePager)
                                        output =  getResources().getString(R.string.type_pager);
                                    else
                                        output =  getResources().getString(R.string.type_other);

                                } catch (Throwable th) {
                                    // A throwable while choosing the label still leaves a usable
                                    // "other" label.
                                    AppCore.getInstance().logException(4, "contactdetails PopulateData catch on String to int type conversion", th);
                                    output =  getResources().getString(R.string.type_other);
                                }

                                shown++;

                                typeView.setText((CharSequence)output);
                                // The untrimmed-to-trimmed entry is shown as is, with dashes and
                                // brackets, and the stripped uri is only used for comparisons.
                                numberView.setText((CharSequence)phones[i][0].trim());
                                populatePresence(phones[i][0].trim(), 1);
                                messageView.setText((CharSequence)phones[i][0].trim());
                                vidView.setText((CharSequence)phones[i][0].trim());

                                // output2 gathers the shown addresses as a comma list for
                                // subscribeNumbers below.
                                String n = phones[i][0].trim();
                                if (n!=null && n.length()>0)
                                {
                                    if (output2.indexOf(n)<1)
                                        if (output2.length()>0) output2+=','+n;
                                        else output2+=n;
                                }
                                found = true;
                            }
                        }
                    }
                }

                // SIP addresses fill the single row only when no phone entry did, and each gets
                // the "SIP" label.
                if(!found)
                {
                    if(sipAddresses!=null && sipAddresses.length > 0)
                    {
                        for(int i=0; i<sipAddresses.length; i++)
                        {
                            if(sipAddresses[i][0] != null && sipAddresses[i][0].trim().length()>=1)
                            {
                                uri = sipAddresses[i][0].trim().replace("-","");
                                uri = uri.replace("(","");
                                uri = uri.replace(")","");

                                if(!AppCore.getInstance().listContains(uri, exclude))
                                {
                                    exclude.add(uri);
                                    usernamesUnique.add(uri);

                                    output = getResources().getString(R.string.type_sip);
                                    shown++;

                                    typeView.setText((CharSequence)output);
                                    numberView.setText((CharSequence)sipAddresses[i][0].trim());
                                    messageView.setText((CharSequence)sipAddresses[i][0].trim());
                                    vidView.setText((CharSequence)sipAddresses[i][0].trim());

                                    String n = sipAddresses[i][0].trim();
                                    if (n!=null && n.length()>0)
                                    {
                                        populatePresence(n, 1);

                                        if (output2.indexOf(n)<1)
                                            if (output2.length()>0) output2+=','+n;
                                            else output2+=n;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            else
            {
                // Two or more distinct addresses use the numbered rows, phones first, then SIP
                // addresses, each taking the next idx.
                LinearLayout layout;
                LinearLayout layout2;
                LinearLayout layout3;

                TextView typeView, numberView;

                if(phones!=null && phones.length > 0)
                {
                    for(int i=0; i<phones.length; i++)
                    {
                        if(phones[i][0] != null && phones[i][0].trim().length()>=1)
                        {
                            uri = phones[i][0].trim().replace("-","");
                            uri = uri.replace("(","");
                            uri = uri.replace(")","");

                            // The contains check keeps blfKey from growing on this second pass,
                            // since the first pass already added these addresses.
                            if (("," + blfKey + ",").indexOf("," + uri + ",") < 0)
                            {
                                if(blfKey.length() > 0) blfKey+=',';
                                blfKey+=uri;
                            }

                            if (!AppCore.getInstance().listContains(uri, exclude))
                            {
                                exclude.add(uri);
                                usernamesUnique.add(uri);

                                // Row views are found by name, so idx 4 uses "layout_4",
                                // "message_4", "video_4", "type_4" and "data_call_4".
                                layout = (LinearLayout) findViewById(AppCore.getResourceId("layout_"+Integer.toString(idx)));
                                layout2 = (LinearLayout) findViewById(AppCore.getResourceId("message_"+Integer.toString(idx)));
                                layout3 = (LinearLayout) findViewById(AppCore.getResourceId("video_"+Integer.toString(idx)));
                                typeView = (TextView) findViewById(AppCore.getResourceId("type_"+Integer.toString(idx)));
                                numberView = (TextView) findViewById(AppCore.getResourceId("data_call_"+Integer.toString(idx)));

                                layout.setVisibility(View.VISIBLE);

                                // A message row needs a messaging mode other than 0 or 2, chat not
                                // hidden, and textMessaging other than 0 or 2.
                                if( Engine.messagingMode != 0 && Engine.messagingMode != 2 && !AppCore.getInstance().isHidden("chat", true) && SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2)
                                    layout2.setVisibility(View.VISIBLE);

                                try
                                {
                                    int type = AppCore.toInt(phones[i][1], typeOther);
                                    if (type == typeHome)
                                        output =  getResources().getString(R.string.type_home);
                                    else if (type == typeMobile)
                                        output =  getResources().getString(R.string.type_mobile);
                                    else if (type == typeWork)
                                        output =  getResources().getString(R.string.type_work);
                                    else if (type == typeOther)
                                        output =  getResources().getString(R.string.type_other);
                                    else if (type == typeFaxHome)
                                        output =  getResources().getString(R.string.type_fax_home);
                                    else if (type == typeFaxWork)
                                        output =  getResources().getString(R.string.type_fax_work);
                                    else if (type == typePager)
                                        output =  getResources().getString(R.string.type_pager);
                                    else
                                        output =  getResources().getString(R.string.type_other);

                                } catch (Throwable th) {
                                    AppCore.getInstance().logException(4, "contactdetails PopulateData catch on String to int type conversion", th);
                                    output =  getResources().getString(R.string.type_other);
                                }

                                shown++;

                                typeView.setText((CharSequence)output);
                                numberView.setText((CharSequence)phones[i][0].trim());

                                // The presence icon of the same row is coloured from this address.
                                populatePresence(phones[i][0].trim(), idx);
                                if(AppCore.getInstance().isVideoEnabled())
                                    layout3.setVisibility(View.VISIBLE);

                                String n = phones[i][0].trim();
                                if (n!=null && n.length()>0)
                                {
                                    if (output2.indexOf(n)<1)
                                        if (output2.length()>0) output2+=','+n;
                                        else output2+=n;
                                }

                                // at most 20 rows
                                if(++idx > 20) break;
                            }
                        }
                    }
                }
                // If twenty phone rows are already filled, idx is 21 and SIP addresses are not
                // shown at all.
                if(sipAddresses!=null && sipAddresses.length > 0 && idx <= 20)
                {
                    for(int i=0; i<sipAddresses.length; i++)
                    {
                        if(sipAddresses[i][0] != null && sipAddresses[i][0].trim().length()>=1)
                        {
                            uri = sipAddresses[i][0].trim().replace("-","");
                            uri = uri.replace("(","");
                            uri = uri.replace(")","");

                            if (("," + blfKey + ",").indexOf("," + uri + ",") < 0)
                            {
                                if(blfKey.length() > 0) blfKey+=',';
                                blfKey+=uri;
                            }

                            if (!AppCore.getInstance().listContains(uri, exclude))
                            {
                                exclude.add(uri);
                                usernamesUnique.add(uri);

                                layout = (LinearLayout) findViewById(AppCore.getResourceId("layout_"+Integer.toString(idx)));
                                layout2 = (LinearLayout) findViewById(AppCore.getResourceId("message_"+Integer.toString(idx)));
                                layout3 = (LinearLayout) findViewById(AppCore.getResourceId("video_"+Integer.toString(idx)));
                                typeView = (TextView) findViewById(AppCore.getResourceId("type_"+Integer.toString(idx)));
                                numberView = (TextView) findViewById(AppCore.getResourceId("data_call_"+Integer.toString(idx)));

                                layout.setVisibility(View.VISIBLE);

                                if( Engine.messagingMode != 0 && Engine.messagingMode != 2 && !AppCore.getInstance().isHidden("chat", true) && SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2)
                                    layout2.setVisibility(View.VISIBLE);

                                shown++;

                                output = getResources().getString(R.string.type_sip);

                                typeView.setText((CharSequence)output);
                                numberView.setText((CharSequence)sipAddresses[i][0].trim());

                                if(AppCore.getInstance().isVideoEnabled())
                                    layout3.setVisibility(View.VISIBLE);

                                String n = sipAddresses[i][0].trim();
                                if (n!=null && n.length()>0)
                                {
                                    populatePresence(n, idx);

                                    if (output2.indexOf(n)<1)
                                        if (output2.length()>0) output2+=','+n;
                                        else output2+=n;
                                }

                                // at most 20 rows
                                if(++idx > 20) break;
                            }
                        }
                    }
                }
            }

            // In invite mode 1 the invite button appears whenever addresses were placed. Its image
            // shows whether any of them was invited before.
            if (Engine.inviteMode==1)
            {
                if (usernamesUnique != null && usernamesUnique.size() >0)
                {
                    invited = false;
                    for(int i=0; i<usernamesUnique.size(); i++)
                    {
                        // The invited flag is per address, so inviting through one number marks
                        // the whole contact once that number is shown again.
                        if (usernamesUnique.get(i)!=null && AppCore.getInstance().getSetting("invited_" + usernamesUnique.get(i).trim()).equals("1"))
                        {
                            invited = true;
                            break;
                        }
                    }

                    inviteButton.setVisibility(View.VISIBLE);

                    if (invited)
                    {
                        inviteButton.setImageResource(R.drawable.icon);
                    }
                    else
                    {
                        inviteButton.setImageResource(R.drawable.menu_icon_conference);
                    }
                }
            }

            // Every address with a stored per-user presence other than "default" rewrites the
            // label. With two such addresses, the last one in usernamesUnique wins.
            if (usernamesUnique!=null && usernamesUnique.size() > 0)
            {
                for (int i=0; i<usernamesUnique.size(); i++)
                {
                    if (usernamesUnique.get(i)!=null && usernamesUnique.get(i).trim().length()>=1)
                    {
                        String presence = AppCore.getInstance().getSetting("upresence_" + usernamesUnique.get(i).trim());
                        if (presence !=null && presence.trim().length() > 0 && !presence.equalsIgnoreCase("default") )
                        {
                            presence = "(" + presence.trim() + ")";
                            presenceView.setText(presence);
                            presenceView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            else
            {
                // With no placed addresses the label is cleared and hidden.
                presenceView.setText("");
                presenceView.setVisibility(View.GONE);
            }

            if(AppCore.getInstance().isPresenceEnabled())
            {
                if (output2.length() > 0)
                {
                    // output2 holds trimmed entries with formatting, so dashes and brackets are
                    // removed before the numbers are subscribed as one comma list.
                    String numbers = output2.replace("-","");
                    numbers = numbers.replace("-","");
                    numbers = numbers.replace("-","");
                    numbers = numbers.replace("(","");
                    numbers = numbers.replace(")","");

                    AppCore.getInstance().subscribeNumbers(numbers, "ContactDetails.PopulateData()");
                }
            }

            // Fallback for a saved contact whose entries gave no row: the number extra fills the
            // single row as "other". Save is offered and edit and delete are hidden.
            if (shown<1 && number != null && number.trim().length() >0)
            {
                TextView typeView = (TextView) findViewById(R.id.type);
                TextView numberView = (TextView) findViewById(R.id.data_call);
                TextView messageView = (TextView) findViewById(R.id.data_message);
                TextView vidView = (TextView) findViewById(R.id.data_vid);

                typeView.setText((CharSequence)getResources().getString(R.string.type_other));
                numberView.setText((CharSequence)number);

                if ( !AppCore.getInstance().isHidden("chat", true))
                    messageView.setText((CharSequence)number);

                if(AppCore.getInstance().isVideoEnabled())
                {
                    (findViewById(R.id.layout_vid)).setVisibility(View.VISIBLE);
                    vidView.setText((CharSequence)number);
                }

                (findViewById(R.id.layout_call)).setVisibility(View.VISIBLE);

                if( Engine.messagingMode != 0 && Engine.messagingMode != 2 && !AppCore.getInstance().isHidden("chat", true) && SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2)
                    (findViewById(R.id.layout_message)).setVisibility(View.VISIBLE);

                ll = (LinearLayout) findViewById(R.id.layout_save);
                ll.setVisibility(View.VISIBLE);

                ll = (LinearLayout) findViewById(R.id.layout_edit);
                ll.setVisibility(View.GONE);

                ll = (LinearLayout) findViewById(R.id.layout_delete);
                ll.setVisibility(View.GONE);

                // Nothing was placed, so idx is still 1 here and the presence icon of row 1 is
                // used.
                populatePresence(number, idx);
            }

            // Runs last, once blfKey holds every address, so the BLF key matches the one the menu
            // uses.
            showBlf();

        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails PopulateData create", th);
        }


	}

    /**
     * Lets the user pick a presence override for this contact and stores it as
     * "upresence_<address>". Without placed addresses it logs a warning and returns.
     */
    public void showPresencePerUser()
    {
        try
        {
            if(usernamesUnique==null || ( usernamesUnique!=null && usernamesUnique.size()<1) )
            {
                AppCore.getInstance().log(2, "WARNING, contactdetails PresencePerUser: usernamesUnique is empty");
                return;
            }

            //usernamesUnique always filled with phone/sip numbers in populateData()
            String uname="", presence = "";
            // The loop stops at the first address with a stored override. If none has one, uname
            // ends as the last non-blank address, and the choice is saved under that address.
            for (int i=0; i<usernamesUnique.size(); i++)
            {
                if (usernamesUnique.get(i)!=null && usernamesUnique.get(i).trim().length()>=1)
                {
                    presence = AppCore.getInstance().getSetting("upresence_" + usernamesUnique.get(i).trim());
                    uname = usernamesUnique.get(i);

                    if (presence != null && presence.trim().length() > 0)
                    {
                        presence = presence.trim();
                        break;
                    }
                }
            }

            // With no stored override the dialog preselects "Default".
            if (presence==null || presence.length() < 1 ) presence = "Default";

            final String n = uname;
            final String[] items = {"Default", "Online", "Away", "DND", "Invisible", "Offline" };

            int selectedIndex = 0;
            for(int i=0; i<items.length;i++)
            {
                // The match ignores case, so a stored "online" preselects "Online".
                if (items[i].equalsIgnoreCase(presence.toLowerCase()))
                {
                    selectedIndex = i;
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.menu_presence_per_user_title)+" "+contactName);
            final int selectedIndex2=selectedIndex;
            builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The write is skipped only when both the old and the chosen value are
                    // "Default". Any other tap stores the choice and updates the label.
                    if (selectedIndex2!=0 || item >0)
                    {
                        String value = items[item].toString();
                        AppCore.getInstance().setSetting("upresence_" + n, value);

                        // Choosing "Default" is saved like any other value and hides the label.
                        // populateData also treats "default" as no override.
                        if( value.equalsIgnoreCase("default") )
                        {
                            presenceView.setText("");
                            presenceView.setVisibility(View.GONE);
                        }
                        else
                        {
                            value="("+value+")";
                            presenceView.setText(value);
                            presenceView.setVisibility(View.VISIBLE);
                        }
                    }
                    dialog.dismiss();
                }
            });
            // The negative button opens the user's own profile settings through TabAct. When
            // TabAct does not exist it only logs.
            builder.setNegativeButton(getResources().getString(R.string.sett_display_name_submenu_profile), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    AppCore.getInstance().log(5, "EVENT, contactdetails PresencePerUser open My profile");
                    dialog.dismiss();


                    if( TabAct.instance==null )
                    {
                        AppCore.getInstance().log(5, "ERROR, contactdetails PresencePerUser open My profile TabAct instance is NULL");
                        return;
                    }

                    TabAct.instance.startSettings("settings_my_profile");

                }
            });
            // The positive button only closes the dialog.
            builder.setPositiveButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();


        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails PresencePerUser", th);
        }
    }

    /**
     * Opens AddEditContact to save the bare number as a new contact, and closes this screen.
     */
    public void saveContact()
    {
        try
        {
            AppCore.getInstance().log(4, "EVENT, contactdetails SaveContact called");

            Intent i = new Intent(this, AddEditContact.class);
            i.putExtra("action", "add");
            i.putExtra("numbertoadd", number);
            startActivity(i);
            finish();

        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails SaveContact", th);
        }


    }

    /**
     * Opens the call-history tab filtered to this contact. The filter is the comma list of placed
     * addresses, or the bare number when none were placed.
     */
    public void showContactHistory()
    {
        try
        {

            String numbers = "";
            if(usernamesUnique!=null && usernamesUnique.size()>0)
            {
                for(int i=0; i<usernamesUnique.size(); i++)
                {
                    if (usernamesUnique.get(i)!=null)
                    {
                        if(!(usernamesUnique.get(i).trim().length() < 1))
                        {
                            if(numbers.length() > 0) numbers+=",";
                            numbers+=(usernamesUnique.get(i).trim());
                        }
                    }
                }

            }

            // A contact with no placed addresses falls back to number. When that is empty too,
            // nothing opens.
            if (numbers == null || numbers.length() <1) numbers = number;

            if (numbers == null || numbers.trim().length() <1)
            {
                AppCore.getInstance().log(2, "WARNING, contactdetails ShowCurrentContactHistory: no number found");
                return;
            }

            AppCore.getInstance().log(2, "EVENT, contactdetails ShowCurrentContactHistory: show history for numbers: "+numbers);

            final Intent i = new Intent(this, TabAct.class);
            i.putExtra("tab", "callhistory");
            // The filter travels in the static PhoneService.channelSuffix, not in the intent, so
            // it must be set before the tab starts.
            PhoneService.channelSuffix = numbers;
            startActivity(i);
            // The screen closes unless it is already closing.
            if(!isFinishing()) finish();

        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails PickNumber", th);
        }

    }

    /**
     * Only passes the change on, logging any throwable. populateData is not rerun, so the rows
     * keep what they showed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails onConfigurationChanged", th);
        }

    }

	/**
	 * Binds views, reads the contact from the intent extras and wires the favourite and invite
	 * buttons. Rows are filled later by onResume and PopulateDataTask, not here.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		try
		{	
			super.onCreate(savedInstanceState);
			// instance is set before anything else, so sendInvite and startChatActivity can reach
			// this activity.
			instance = this;

            AppCore.getInstance().registerActivity(this);
			
			AppCore.getInstance().initContext(this, "");
			
			setContentView(R.layout.contact_details);
	        
			AppCore.applyTheme(this);

            AppCore.getInstance().applyTheme(this);

	        // Set true here and in the other lifecycle callbacks and false only in onDestroy.
	        // PopulateDataTask.onPostExecute returns early while it is false.
	        PhoneService.bluetoothOn = true;
	        AppCore.getInstance().logEvent("EVENT, contactdetails created", 5);

            LinearLayout ll = (LinearLayout) this.findViewById(R.id.ctdetails_numpadbg);
            AppCore.getInstance().styleLayout(this, ll, 1);
	        
	        Bundle extras = getIntent().getExtras();
	        contactId = extras.getString("contact_id");
	        extras.getString("id");
	        contactName = extras.getString("name");

	        String ic = extras.getString("is_contact");	        
	        // Only the exact string "false" marks a bare number. A missing extra counts as a saved
	        // contact.
	        if(ic!=null && ic.equals("false"))	isContact = false;
	        else isContact = true;

	        number = extras.getString("number");

            nameView = (TextView) this.findViewById(R.id.name);
	        nameView.setText(contactName);

	        profileStatusView = (TextView) this.findViewById(R.id.profile_status);
            presenceView = (TextView) this.findViewById(R.id.presence_per_contact);

            favoriteButton = (ImageButton) findViewById(R.id.btn_ct_favorite);
            inviteButton = (ImageButton) findViewById(R.id.btn_ct_invitecontact);

            blfIcon = (ImageView)findViewById(R.id.img_ct_blf);
            blfHint = (TextView)findViewById(R.id.hint_blf);

            // The tap writes the opposite of the current flag to AppCore, sets the matching star
            // and then flips favorite, so flag, image and stored state change together.
            favoriteButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        if (favorite == true)
                        {
                            favoriteButton.setImageResource(R.drawable.btn_star_off_normal_holo_light);
                            AppCore.getInstance().setFavorite(contactId, false);
                        }
                        else
                        {
                            favoriteButton.setImageResource(R.drawable.btn_star_on_normal_holo_light);
                            AppCore.getInstance().setFavorite(contactId, true);
                        }

                        favorite = !favorite;

                    } catch (Throwable th2) {
                        AppCore.getInstance().logException(3, "contactdetails setOnClickListenerA", th2);
                    }
                }
            });

            // Once invited, further taps only show a toast. Otherwise the email invite is sent.
            inviteButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        if (invited == true)
                        {
                            showToast(getResources().getString(R.string.already_invited));
                        }
                        else
                        {
                            sendInvite();
                        }

                    } catch (Throwable th2) {
                        AppCore.getInstance().logException(3, "contactdetails setOnClickListenerB", th2);
                    }
                }
            });

            blockedIcon = (ImageView) findViewById(R.id.img_ct_blocked);
	        
    	} catch (Throwable th) {
            AppCore.getInstance().logException(2, "contactdetails create", th);
        }


    }

    	/**
    	 * Detaches the running PopulateDataTask, resets the static views and shared fields used by
    	 * the next contact, and sets bluetoothOn false so a late onPostExecute returns.
    	 */
    	@Override
    public void onDestroy()
    {
    	try
    	{
        	super.onDestroy();
            instance=null;

            // Clearing activity makes a late onPostExecute return. The task is cancelled only when
            // the activity is finishing, so a configuration change lets it run on.
            if(populateTask!=null)
		   	 {
		   		populateTask.activity = null;
		   		if(isFinishing())
		   			populateTask.cancel(false);
		   	 }
            if (blfIcon != null)
            {
                blfIcon.setImageResource(R.drawable.spacer);
                blfIcon.setVisibility(View.GONE);
            }
            if (blfHint != null)
            {
                blfHint.setText("");
                blfHint.setVisibility(View.GONE);
            }
            if (favoriteButton!=null)
                favoriteButton.setImageResource(R.drawable.btn_star_off_normal_holo_light);

        	// false stops a pending onPostExecute even if its activity link was somehow kept.
        	PhoneService.bluetoothOn = false;
                blfKey = "";

                if(favoriteButton!=null) favoriteButton.setVisibility(View.INVISIBLE);

                if(populateTask!=null)
                {
                    populateTask.activity = null;
                    if(isFinishing())
                        populateTask.cancel(false);
                }

                if(profileStatusView !=null)
                {
                    profileStatusView.setText("");
                    profileStatusView.setVisibility(View.GONE);
                }

                // usernamesUnique becomes null, and its readers check for null before use.
                if(usernamesUnique!=null) usernamesUnique.clear();
                usernamesUnique = null;

                number="";
                invited = false;

                if(presenceView!=null) presenceView.setText("");
                // presenceView is set to null, and the next onCreate binds it again.
                presenceView = null;

                AppCore.getInstance().logEvent("EVENT, contactdetails destroyed", 5);
        } catch (Throwable th)
        {
            AppCore.getInstance().logException(3, "contactdetails onDestroy", th);
        }

    }

    /**
     * Handles the ids added in onPrepareOptionsMenu. Any other id goes to the base class, and a
     * throwable yields false.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {
                case 0:
                {
                    editContact();
                    return true;
                }
                case 1:
                {
                    showDeleteDialog();
                    return true;
                }
                case 2:
                {
                    // Call, message and video use the first phone entry, else the first SIP
                    // address, else the bare number. A contact with neither entry does nothing.
                    String n = "";
                    if (isContact)
                    {
                        if (phones != null && phones.length > 0)
                        {
                            n = phones[0][0];
                        } else if (sipAddresses != null && sipAddresses.length > 0)
                        {
                            n = sipAddresses[0][0];
                        } else
                            return true;
                    } else
                        n = number;

                    dialNumber(n, "", false);
                    return true;
                }
                case 3:
                {
                    String n = "";
                    if (isContact)
                    {
                        if (phones != null && phones.length > 0)
                        {
                            n = phones[0][0];
                        } else if (sipAddresses != null && sipAddresses.length > 0)
                        {
                            n = sipAddresses[0][0];
                        } else
                            return true;
                    } else
                        n = number;
                    startChat(n);
                    return true;
                }
                case 4:
                {
                    String n = "";
                    if (isContact)
                    {
                        if (phones != null && phones.length > 0)
                        {
                            n = phones[0][0];
                        } else if (sipAddresses != null && sipAddresses.length > 0)
                        {
                            n = sipAddresses[0][0];
                        } else
                            return true;
                    } else
                        n = number;
                    dialNumber(n, "", true);
                    return true;
                }
                case 5:
                {
                    callAll();
                    return true;
                }
                case 6:
                {
                    // Toggles the block state of contactId and shows or hides the blocked icon to
                    // match.
                    if (AppCore.getInstance().isBlocked(contactId))
                    {
                        blockedIcon.setVisibility(View.INVISIBLE);
                        AppCore.getInstance().unblock(contactId);
                    } else
                    {
                        blockedIcon.setVisibility(View.VISIBLE);
                        AppCore.getInstance().block(contactId);
                    }

                    return true;
                }
                case 7:
                {
                    // Opens the platform contact editor for this contact and closes this screen.
                    AppCore.getInstance().editNativeContact(this, contactId);
                    finish();
                    return true;
                }
                case 8:
                {
                    // Switches BLF for the whole blfKey. Turning it off clears the icon and hint.
                    if (AppCore.getInstance().isBlfOn(blfKey))
                    {
                        AppCore.getInstance().disableBlf(blfKey);
                        if (blfIcon != null)
                        {
                            blfIcon.setImageResource(R.drawable.spacer);
                            blfIcon.setVisibility(View.GONE);
                        }
                        if (blfHint != null)
                        {
                            blfHint.setText("");
                            blfHint.setVisibility(View.GONE);
                        }
                    } else
                    {
                        AppCore.getInstance().enableBlf(blfKey);
                        // Turning BLF on also marks the contact favourite and updates the star,
                        // but not the favorite flag, which stays as the task loaded it.
                        AppCore.getInstance().setFavorite(contactId, true);
                        favoriteButton.setImageResource(R.drawable.btn_star_on_normal_holo_light);
                        showBlf();
                    }

                    return true;
                }
                case 9:
                {
                    pickNumber("filetransf");
                    return true;
                }
                case 10:
                {
                    saveContact();
                    return true;
                }
                case 11:
                {
                    showPresencePerUser();
                    return true;
                }
                case 13:
                {
                    pickNumber("call_shortcut");
                    return true;
                }
                case 14:
                {
                    pickNumber("message_shortcut");
                    return true;
                }
                case 15:
                {
                    showContactHistory();
                    return true;
                }
            }

            return super.onMenuItemSelected(featureId, item);
        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails onMenuItemSelected", th);
        }

        return false;
    }

    @Override
    public void onPause()
    {
        try
        {
            super.onPause();
            PhoneService.bluetoothOn = true;
            AppCore.getInstance().logEvent("EVENT, contactdetails paused", 5);
        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails onPause", th);
        }

    }

    /**
     * Rebuilds the menu on each opening from the current contact state. Ids match the cases in
     * onMenuItemSelected, and the third menu.add argument sets the display order.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        try
        {
            // Clearing first keeps items from an earlier opening from piling up.
            menu.clear();

            // show starts at 1 and adds the entry counts, except for product key 73. A contact
            // with two phones reaches 3 and gets no call items, while a bare number or an
            // entry-less contact stays at 1 and gets them.
            int show = 1;

            if(Engine.productKey!=73)
            {

                // A saved contact gets "edit", a bare number gets "save" under id 10.
                if(isContact) menu.add(Menu.NONE, 0, 10, R.string.menu_edit_contact).setIcon(null);
                else
                    menu.add(Menu.NONE, 10, 10, R.string.menu_add_edit_ct_save).setIcon(null);

                menu.add(Menu.NONE, 6, 20, AppCore.getInstance().isBlocked(contactId) ? R.string.menu_unblock_contact : R.string.menu_block_contact).setIcon(null);

                if(isContact) menu.add(Menu.NONE, 1, 50, R.string.menu_delete_contact).setIcon(null);

                if(phones!=null ) show += phones.length;
                if(sipAddresses!=null) show+= sipAddresses.length;

            }

            if(show==1)
            {
                menu.add(Menu.NONE, 2, 70, R.string.menu_call).setIcon(null);

                if ( !AppCore.getInstance().isHidden("chat", false))
                    menu.add(Menu.NONE, 3, 80, R.string.menu_message).setIcon(null);
                if(AppCore.getInstance().isVideoEnabled())
                    menu.add(Menu.NONE, 4, 90, R.string.menu_videocall).setIcon(null);
            }

            if(Engine.fileTransfer==true)
            {
                menu.add(Menu.NONE, 9, 110, R.string.menu_filetransfer).setIcon(null);
            }

            if(Engine.presenceLevel>0 && AppCore.getInstance().isPresenceEnabled())
            {
                menu.add(Menu.NONE, 11, 120, R.string.menu_presence_per_user).setIcon(null);
            }

            // BLF items need a non-empty blfKey, so a bare number never gets them.
            if(Engine.presenceLevel>0 && AppCore.getInstance().isBlfEnabled() && blfKey.length() > 0)
            {
                if (AppCore.getInstance().isBlfOn(blfKey))
                    menu.add(Menu.NONE, 8, 130, R.string.menu_disable_blf).setIcon(null);
                else
                    menu.add(Menu.NONE, 8, 130, R.string.menu_enable_blf).setIcon(null);
            }

            // && binds tighter than ||, so history appears when addresses were placed or when a
            // bare number exists.
            if (usernamesUnique!=null && usernamesUnique.size()>0 || number!=null && number.length()>0)
                menu.add(Menu.NONE, 15, 140, R.string.current_ct_history).setIcon(null);

            if(Engine.productKey!=73)
            {
                if (isContact) menu.add(Menu.NONE, 7, 150, R.string.ct_native_edit).setIcon(null);
            }

            // Shortcut items are offered above API 24.
            if (Build.VERSION.SDK_INT>24)
            {
                menu.add(Menu.NONE, 13, 160, R.string.menu_shortcut_call).setIcon(null);
                menu.add(Menu.NONE, 14, 170, R.string.menu_shortcut_msg).setIcon(null);
            }

            if(shouldShowCallAll())
            {
                menu.add(Menu.NONE, 5, 200, R.string.call_all).setIcon(null);
            }

            return true;
        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails onCreateOptionsMenu", th);
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Only code 9469, the video request made by checkVideoCallPermission, is handled, and
        // other codes are ignored.
        Log.v("MZDBG", "contactdetails onRequestPermissionsResult exec");

        switch (requestCode)
        {
            case 9469: //video call
            {
                try
                {
                    // A grant starts the video call to the number stored before the request, and a
                    // denial only logs.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        AppCore.getInstance().startVideoCall(this, pendingVideoNumber);
                    }
                    else
                    {
                        pendingVideoNumber="";

                        AppCore.getInstance().log(2, "WARNING, contactdetails VideoCallWebrtc User denied permission for video call");
                    }

                }
                catch (Throwable th)
                {
                    AppCore.getInstance().logException(2, "contactdetails onRequestPermissionsResult for video call", th);
                }

                // The pending number is cleared after either outcome, so a later answer cannot
                // start an old call.
                pendingVideoNumber="";
            }
            break;
        }
    }

    /**
     * Marks the activity live again for PopulateDataTask and logs the restart.
     */
    @Override
    public void onRestart()
    {
        try
        {
            super.onRestart();
            PhoneService.bluetoothOn = true;
            AppCore.getInstance().logEvent("EVENT, contactdetails restarted", 5);
        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails onRestart", th);
        }

    }

    /**
     * Resets the screen to no rows, styles the fixed buttons, clears blfKey and reloads the
     * contact. Every return to this screen therefore shows fresh provider data, not the static
     * state of an earlier contact.
     */
    @Override
    public void onResume()
    {
        super.onResume();

	try
	{
            PhoneService.bluetoothOn = true;
            PhoneService.createdAtMillis = Engine.nowMillis();
            AppCore.getInstance().logEvent("EVENT, contactdetails resumed", 5);

            // All twenty numbered call, message and video rows are hidden, and populateData shows
            // only the ones it fills.
            for (int i=1; i<=20; ++i)
            {
        	LinearLayout layout = (LinearLayout) findViewById(AppCore.getResourceId("layout_"+Integer.toString(i)));
        	LinearLayout layout2 = (LinearLayout) findViewById(AppCore.getResourceId("message_"+Integer.toString(i)));
        	LinearLayout layout3 = (LinearLayout) findViewById(AppCore.getResourceId("video_"+Integer.toString(i)));

        	if(layout != null) layout.setVisibility(View.GONE);
            if(layout2 != null) layout2.setVisibility(View.GONE);
            if(layout3 != null) layout3.setVisibility(View.GONE);
            }

            LinearLayout ll = (LinearLayout) findViewById(R.id.layout_save);
            AppCore.getInstance().styleLayout(this, ll, 0);

            ll = (LinearLayout) findViewById(R.id.layout_edit);
            AppCore.getInstance().styleLayout(this, ll, 0);

            ll = (LinearLayout) findViewById(R.id.layout_delete);
            AppCore.getInstance().styleLayout(this, ll, 0);

            // ll is the delete button here. Delete, edit and save are hidden, and populateData
            // shows the ones that apply.
            ll.setVisibility(View.GONE);

            ll = (LinearLayout) findViewById(R.id.layout_edit);
            ll.setVisibility(View.GONE);

            ll = (LinearLayout) findViewById(R.id.layout_save);
            ll.setVisibility(View.GONE);

            ll = (LinearLayout) findViewById(R.id.layout_call);
            AppCore.getInstance().styleLayout(this, ll, 0);

            ll = (LinearLayout) findViewById(R.id.layout_message);
            AppCore.getInstance().styleLayout(this, ll, 0);

            ll = (LinearLayout) findViewById(R.id.layout_vid);
            AppCore.getInstance().styleLayout(this, ll, 0);

            ll = (LinearLayout) findViewById(R.id.layout_call);
            if(ll!=null) ll.setVisibility(View.GONE);
            ll = (LinearLayout) findViewById(R.id.layout_message);
            if(ll!=null) ll.setVisibility(View.GONE);
            ll = (LinearLayout) findViewById(R.id.layout_vid);
            if(ll!=null) ll.setVisibility(View.GONE);

                // blfKey is emptied so addresses of an earlier contact cannot mix into the new
                // key.
                blfKey = "";

            // For this product key the single phone row is built here from
            // ContactsFragment.extraFields and drawn at once without the background task.
            // favoriteButton is then not made visible by onPostExecute.
            if(Engine.productKey==73)
            {
                phones=new String[1][3];
                // The row holds the extra field stored for contactId, the mobile type code and the
                // contact id.
                phones[0][0]=ContactsFragment.extraFields.get(contactId);
                phones[0][1]=String.valueOf(typeMobile);
                phones[0][2]=contactId;

                populateData();
            }
            else
            {
                // A new task starts on every resume, and populateTask then refers to the newest
                // one.
                populateTask = new PopulateDataTask();
                populateTask.activity = this;
                populateTask.execute(new Context[]{this});
            }
	}
	catch (Throwable th)
	{
         AppCore.getInstance().logException(2, "contactdetails onResume", th);
	}
	
    }

    /**
     * Loads the contact's phones, SIP addresses and favourite flag off the main thread into the
     * static fields, then redraws the screen on the main thread. Being static, it reaches the
     * screen only through activity, which onDestroy clears.
     */
    public static class PopulateDataTask extends AsyncTask
    {
    	/**
    	 * Set by onResume and cleared by onDestroy. onPostExecute returns while it is null.
    	 */
    	public ContactDetails activity = null;

    	@Override
        public Object doInBackground(Object[] params)
    	{
            String ret1 = "ok";
        	
        	try
        	{
                Thread.currentThread().setName("AsyncTask PopulateDataTask");

                AppCore.getInstance().log(2, "EVENT, contactdetails PopulateDataTask doInBackground exec");

        		Log.v("ASYNCTASK", "PopulateDataTask doInBackground");

            	// Cancellation is checked between each provider read. A null result makes
            	// onPostExecute return without drawing.
            	if(isCancelled()) return null;
            	// A bare number has no provider data. The task empties the static arrays and
            	// returns at once.
            	if(isContact==false) { phones = null; sipAddresses = null; return ret1; }
            	
            	// The static arrays are replaced one after the other, so the UI thread may briefly
            	// see new phones with old SIP addresses until onPostExecute redraws.
            	phones = AppCore.getContactPhones(contactId);
            	
            	if(isCancelled()) return null;

            	sipAddresses = AppCore.getContactSipAddresses(contactId);
            	
            	if(isCancelled()) return null;

            	favorite = AppCore.getInstance().isFavorite(contactId);
            	
         } catch (Throwable th) {
             AppCore.getInstance().logException(2, "contactdetails PopulateData doInBackground", th);
         }

        	// "ok" is returned even after a caught throwable, so onPostExecute still draws from
        	// whatever arrays were set.
        	return ret1 ;

 		}


    	/**
    	 * Runs on the main thread after doInBackground. It draws the loaded contact unless the
    	 * activity was destroyed, detached or the task cancelled.
    	 */
    	@Override
    	public void onPostExecute(Object result)
    	{
    		try
    	    {
                CrashReporter.installHandler();

                AppCore.getInstance().log(2, "EVENT, contactdetails PopulateDataTask onPostExecute exec");
	            Log.v("ASYNCTASK", "PopulateDataTask onPostExecute");

	            // Three guards, in order: activity destroyed, task detached, or a null result from
	            // cancellation.
	            if(!PhoneService.bluetoothOn) return;
	            if(activity == null) return;
	            if(result == null) return;

	            activity.populateData();

                // The star and blocked icon are static views, so they are reached without the
                // activity reference.
                favoriteButton.setVisibility(View.VISIBLE);

                // Only the on state is set here. The off image comes from onDestroy or the layout.
                if(favorite)
                    favoriteButton.setImageResource(R.drawable.btn_star_on_normal_holo_light);

                if(AppCore.getInstance().isBlocked(contactId))
                    blockedIcon.setVisibility(View.VISIBLE);


      		} catch (Throwable th) {
                AppCore.getInstance().logException(2, "contactdetails PopulateData onPostExecute", th);
            }

    		
    	}

    }


	/**
	 * Clears blfKey so an interrupted screen rebuilds it in the next populateData.
	 */
	@Override
    public void onStop()
    {
		try
		{
	        super.onStop();
	        PhoneService.bluetoothOn = true;
	        AppCore.getInstance().logEvent("EVENT, contactdetails stopped", 5);

                blfKey = "";
		} catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails onStop", th);
        }

    }

 	/**
 	 * Passes the memory level on to the running PhoneService, tagged with this screen's name.
 	 */
 	@Override
 	public void onTrimMemory(int level)
 	{
 		super.onTrimMemory(level);
 		if (PhoneService.instance!=null) PhoneService.instance.handleTrimMemory(level, "contactdetails");
 	}

	/**
	 * Every touch or key stamps PhoneService.lastFlagTime with the current time.
	 */
	@Override
	public void onUserInteraction()
	{
		try
		{
			PhoneService.lastFlagTime = Engine.nowMillis();
		} catch (Throwable th) {
            AppCore.getInstance().logException(3, "contactdetails onUserInteraction", th);
        }

	}


}
