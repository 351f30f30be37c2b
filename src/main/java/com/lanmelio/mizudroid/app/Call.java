/*
 * Runs the in-call screen of a SIP softphone. startCallActivity, called from onCreate, onNewIntent
 * and onActivityResult, copies the intent extras into static call state, wires the views, and
 * either places the outgoing call or shows the accept and reject row. updateLineButtons,
 * refreshInfo and getNrOfActiveCalls read PhoneService.callDetailsCache to pick the displayed
 * line, kept in activeCallId, and to choose which button rows are visible. Button and menu actions
 * go to PhoneService.instance.sipStack, and a usage tally orders the function buttons.
 * CallAsyncTask resolves the contact off the UI thread, and onDestroy resets the shared state.
 */
package com.lanmelio.mizudroid.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.calllog.AppCore;
import app.calllog.SlideButtonListener;
import app.calllog.SettingsCache;
import app.tunnel.CrashReporter;
import app.tunnel.Engine;
import app.tunnel.PhoneApi;
import app.tunnel.WebPhoneApi;
import app.util.StringUtil;
import sip.phone.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Call screen activity. It also serves as the proximity sensor listener, video surface callback,
 * recorder and player error listener, and click and long-click handler for its own views.
 * <p>
 * Handles incoming and outgoing calls. It opens the conference, forward and transfer dialogs,
 * checks camera permission for video calls and starts outgoing calls. It shows the call status
 * text and builds the row of in-call function buttons, ordered by how often each one is used.
 * <p>
 * Screen for a single call: keyguard and screen-on handling at creation, the options menu built
 * from call state, and proximity-driven screen dimming. Handlers catch all Throwables and log them
 * rather than let the activity crash.
 * <p>
 * Most call state is held in static fields so that the static CallAsyncTask
 * and other classes can read and reset it without holding an activity reference, and
 * onDestroy resets them.
 */
@SuppressWarnings("deprecation")
public class Call extends MyBaseActivity implements SensorEventListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaPlayer.OnErrorListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Set from the "number" extra in startCallActivity and onNewIntent. It is then rewritten by
     * the service's parameter rules and, except on incoming calls, by the rewrite rules.
     * refreshInfo replaces it with the displayed line's number. CallAsyncTask reads it for the
     * contact lookup and for the number shown on screen, and onDestroy and ResetCallPage clear it
     * to "".
     */
    public static String remoteNumber = ""; //number dialed
    /**
     * Filled from the "name" extra. When that is empty, CallAsyncTask fills it through the name
     * lookup, which falls back to the number. onPostExecute clears it after showing it, so each
     * new refresh looks the name up again.
     */
    public static String remoteName = ""; //contact name
    /**
     * Compared against the exact strings "outgoing" and "incomming", spelled that way in every
     * comparison here; startCallActivity finishes the activity for any other non-null value. An
     * empty "type" extra keeps the earlier value. An empty value falls back first to
     * PhoneService.callDirection and then to PhoneService.lastCallInfo.
     */
    public static String callDirection = ""; //outgoing or incoming
    /**
     * Filled from the "id" extra. CallAsyncTask treats it as a contact id: it fills it from the id
     * lookup when empty, loads the contact picture with it, and then resets it to "".
     */
    public static String callId = "";
    /**
     * Set by onNewIntent so that the startCallActivity run made from there skips initiateCall
     * instead of dialing the same call again. startCallActivity clears it after its outgoing
     * branch, and onDestroy clears it too.
     */
    public static boolean inCall = false;
    /**
     * Starts at -1 before any call id is set. The conference and forward actions read it when OK
     * is pressed.
     *
     * -1 until updateLineButtons chooses a line.
     *
     * -1 means no known call. acceptCall treats any negative id the same way.
     */
	public static int activeCallId = -1; // the callid of the displayed active call
    /**
     * Shared hangup press counter. hangupCall increments it and closes the screen through
     * hangupPressedSecondTime once it reaches 2 with no live call left. RejectCall, ignoreCall and
     * onCallerHangup preset it to 1, so a single further press, or one back press, can close the
     * screen. onStop, onDestroy and each new outgoing call reset it to 0.
     */
    public static int hangupPressedCount = 0;
    /**
     * Extra status text that DisplayStatus appends to STATUS and EVENT lines. The delayed rating
     * request in startCallActivity is sent only while it is empty.
     */
    public static String callStatusText = "";
    /**
     * The most recent contact lookup task; startCallActivity and every refreshInfo call start a
     * new one. onDestroy and ResetCallPage cancel it only when the activity is finishing.
     */
    public static CallAsyncTask contactDetailsTask;
	/**
	 * Set near the end of onCreate, after the views are looked up, even if that lookup failed.
	 *
	 * Read by CallAsyncTask.onPostExecute, which returns early when it is null, so the contact
	 * lookup never touches a missing screen.
	 */
    public static Call instance;
    /**
     * Comma-separated extra callees from the "morenumbers" extra. When non-empty, initiateCall
     * dials remoteNumber and then each normalized entry, all as voice calls.
     */
    public String destinations = "";
    /**
     * Copy of the "isvideocall" extra. initiateCall reads it only when no extra callees are given.
     */
    public String videoCallFlag = "";
    /**
     * True while call recording runs: startRecording sets it and stopRecording clears it.
     */
    public boolean activeCall = false;
    public TableLayout callTable = null;
    public TableLayout webviewLayout = null;
    public LinearLayout multilineLayout = null;
    public Button line1Button = null;
    public Button line2Button = null;
    public Button line3Button = null;
    public Button line4Button = null;
    public ImageButton key0Button = null;
    public ImageButton key1Button = null;
    public ImageButton key2Button = null;
    public ImageButton key3Button = null;
    public ImageButton key4Button = null;
    public ImageButton key5Button = null;
    public ImageButton key6Button = null;
    public ImageButton key7Button = null;
    public ImageButton key8Button = null;
    public ImageButton key9Button = null;
    public ImageButton keyStarButton = null;
    public ImageButton keyHashButton = null;
    /**
     * Time of the last back press in Engine.nowMillis units, 0 when there has been none. onKeyDown
     * treats a second press within 3000 ms as a hangup. onResume and onDestroy reset it so that
     * presses from before a pause do not pair up.
     */
    public long lastBackPressTime = 0;
    public TableRow hangupLayout = null;
    public TableRow incomingLayout = null;
    public TableRow callfunctionsLayout = null;
    public TableRow incomingVideoLayout = null;
    public CheckBox acceptVideoCheckbox = null;
    public RelativeLayout rootLayout;
    public LinearLayout mainLayout = null;
    public ImageView statusIcon = null;
    public TextView otherPartyNumber = null;
    public TextView calleeNameView;
    public TextView otherPartyName = null;
    public TextView timeText;
    public TextView contactNameView = null;
    public TextView accountText = null;
    public int callcount2 = 0; // -1 greys out the status text
    /**
     * Armed by onUserInteraction and consumed by the next onPrepareOptionsMenu, which then
     * silences the ringing through the engine fields. It is cleared there only when the service
     * and stack exist.
     */
    public boolean ringStopPending = false;
    public ImageButton videoToggleButton = null;
    public ImageButton cameraSwitchButton = null;
    public boolean muted;
    public LinearLayout holdLayout = null;
    public LinearLayout speakerLayout = null;
    public LinearLayout bluetoothLayout = null;
    public LinearLayout muteLayout = null;
    public LinearLayout holdLayout2 = null;
    public LinearLayout muteLayout2 = null;
    public LinearLayout speakerLayout2 = null;
    public LinearLayout bluetoothLayout2 = null;
    public ImageButton transferButton = null;
    public ImageButton conferenceButton = null;
    public ImageButton recordButton = null;
    public ImageButton videoButton = null;
    public ImageButton chatButton = null;
    public ImageButton moreButton = null;
    public ImageButton hangupButton;
    public ImageView avatarView = null;
    public ImageView contactImage = null;
	public TextView dtmfDisplay = null; //displays the DTMF digits typed by the user so far
    public LinearLayout dtmfLayout = null;
    public EditText dtmfInput = null;
    public SensorManager sensorManager = null;
    public Sensor proximitySensor = null;
    public FrameLayout backgroundFrame = null;
	/**
	 * Used as the proximity threshold: a reading below this counts as near.
	 *
     * Proximity threshold, 1 or 4, chosen from the sensor's maximum range.
	 */
    public float proximityDistance = 1;
    /**
     * Window brightness saved before proximity dimming; 100 means nothing is saved. A saved value
     * from 0 to 1 is restored as it is. Any other value, such as the -1 of a window without an
     * override, restores -1.
     */
    public float savedBrightness = 100;
    public boolean proximityActive = false;
    /**
     * Counts far readings in onSensorChanged. Once it passes 30 it is set to 40, and
     * onSensorChanged ignores every event while it is above 35. After the 31st far reading, the
     * screen therefore no longer dims when the sensor is covered.
     */
    public int proximityCount = 0;
    public boolean callIgnored = false; // set when the call was ignored, so onDestroy does not hang it up again
    public WebView ccWebView = null;
    /**
     * Number waiting for the camera permission. Request code 5437 in onRequestPermissionsResult
     * starts the video call to it and then clears it.
     */
    public String pendingNumber = "";
    /**
     * Handler of the delayed status refresh in refreshInfo. Pending posts are removed before a new
     * one is made, so only the most recent delayed refresh runs.
     */
    public Handler refreshHandler = null;
    public boolean cameraOn;
    public static VideoView videoView = null;
    /**
     * pauseVideo closes the local sockets only while this is true.
     */
    public static boolean videoReady = false;
    public LocalSocket localSocket;
    public LocalServerSocket localServerSocket;
    /**
     * Set by startVideo and cleared by stopVideo and ResetCallPage. onPause calls pauseVideo while
     * it is set, and menu item 7 stops the video before asking for the camera permission.
     */
    public static boolean recordingActive;
    public boolean transferPending;
    /**
     * The ContactsContract names from here on are filled by the static initializer. If reflection
     * fails they keep "" or null, and the lookups that use them run with those values inside their
     * own catch blocks.
     */
    public static String numberColumn = "";
    public static Uri contactsUri;
    public static String displayNameColumn = "";
    public static String contactIdColumn = "";
    public static String imContactIdColumn = "";
    public static String imDataColumn = "";
    public static Uri dataContentUri;
    public Button actionButton = null;
    public LinearLayout buttonsLayout = null;
	public ImageButton numpadButton=null;
	/**
	 * Color of the call header as laid out. onCreate records it only when the background is a
	 * plain ColorDrawable; otherwise it stays 0.
	 */
	public int defHeaderBgColor=0;
    public TextView infoView;
    public String infoText = "";
    public String extraText = "";
    public boolean stateFlag = false;
    public TextView peerNumberText;
    public boolean localSocketActive;
    public boolean localSocketEnabled;
    public TextView statustxt;
	/**
	 * Last status pair shown by DisplayStatus. It is stored before any renaming, so an identical
	 * repeated pair is skipped.
	 */
	public String CallerID = "";
	public String CallerInfo = "";
	public TableLayout tableLayout = null;
	public LinearLayout linearLayout = null;
    /**
     * Set when the More button opens the options menu.
     */
    public boolean moreMenuRequested;
    public ImageButton acceptImageButton = null;
    public ImageButton rejectImageButton = null;
    public ImageView encryptIcon = null;
    public ImageView encryptIconProbably = null;
    public ImageButton sendDtmfButton = null;
    /**
     * Flipped by each onClick call on a view that uses this activity as its click listener.
     */
    public boolean cameraEnabled;


    // ContactsContract column names and URIs are resolved by reflection
    static
    {
        // Each reflective lookup reads a static field of a ContactsContract nested class. On a
        // device without these classes the error is only logged here, and the column fields keep
        // their initial values.
        try
        {
            Class<?> classDataKindsPhone = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
            numberColumn = (String) classDataKindsPhone.getField("NUMBER").get(classDataKindsPhone);
            contactsUri = (Uri)classDataKindsPhone.getField("CONTENT_URI").get(classDataKindsPhone);
            displayNameColumn = (String) classDataKindsPhone.getField("DISPLAY_NAME").get(classDataKindsPhone);
            contactIdColumn = (String) classDataKindsPhone.getField("CONTACT_ID").get(classDataKindsPhone);

            Class<?> classDataKindsIm = Class.forName("android.provider.ContactsContract$CommonDataKinds$Im");
            String imDisplayNameColumn = (String) classDataKindsIm.getField("DISPLAY_NAME").get(classDataKindsIm);
            imContactIdColumn = (String) classDataKindsIm.getField("CONTACT_ID").get(classDataKindsIm);
            imDataColumn = (String) classDataKindsIm.getField("DATA").get(classDataKindsIm);

            Class<?> classData = Class.forName("android.provider.ContactsContract$Data");
            dataContentUri = (Uri) classData.getField("CONTENT_URI").get(classData);
            String dataContactIdColumn = (String) classData.getField("CONTACT_ID").get(classData);
            String dataMimeTypeColumn = (String) classData.getField("MIMETYPE").get(classData);


            Class<?> classCommonDataKindsPhoto = Class.forName("android.provider.ContactsContract$CommonDataKinds$Photo");
            String photoDataColumn = (String) classCommonDataKindsPhoto.getField("PHOTO").get(classCommonDataKindsPhoto);
            String photoContentItemTypeColumn = (String) classCommonDataKindsPhoto.getField("CONTENT_ITEM_TYPE").get(classCommonDataKindsPhoto);

        }
        catch ( Throwable th)
        {
            AppCore.getInstance().log(3,"ERROR, call Throwable at contacts class loader: "+th.toString());
        }
    }


    /**
     * Returns a contact id, not a name, for pNumber, or "" when nothing matches. With device
     * contacts it tries up to three queries and stops at the first that yields a non-empty id.
     * With the app's own contacts it returns the key of the matching AppCore.contacts entry. phase
     * records how far the search got and is logged on failure, and the finally block closes any
     * cursor still open.
     */
    public static String getContactNameFromNumber(String pNumber)
    {

        Cursor cContact = null;
        Cursor cursorContactId = null;
        boolean ret = false;
        int phase = 0;

        String resStr1 = "";
        String resStr2 = "";
        String resStr3 = "";
        String contactId = "";

        try
        {
             // look the number up in the device contacts unless the app's own contact list is used
             if (!AppCore.getInstance().useOwnContacts())
             {

                  // Every "+" is removed before matching, so "+36201234567" becomes "36201234567".
                  String nStr = pNumber.replace("+", "").trim();
                  phase = 1;

                  // shortNumber first drops its first character and then one leading '0', each
                  // step only while the text is longer than four characters. Example:
                  // "0036201234567" loses its first '0' to give "036201234567", then the next '0'
                  // to give "36201234567". A four-character number passes through unchanged.
                  String shortNumber = nStr;
                  if (shortNumber.length() > 4)
                        shortNumber = shortNumber.substring(1).trim();

                  if (shortNumber.length() > 4)
                  {
                        if (shortNumber.charAt(0) == '0')
                              shortNumber = shortNumber.substring(1).trim();
                  }
                  phase = 2;

                  // cleanNumber also strips dashes, spaces and parentheses. shortNumber and
                  // cleanNumber are used only by the third query, the one on IM data.
                  String cleanNumber = shortNumber.replace("-", "").replace(" ", "").replace("(", "").replace(")", "").trim();

                  phase = 3;
                  // API 5 and later use the ContactsContract columns resolved in the static
                  // initializer; older systems use the legacy Contacts tables in the else branch.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                  {
                      phase = 4;
                      // A phone row matches in any of these cases: the stored number equals nStr;
                      // the stored number is longer than 6, nStr is longer than 5, and nStr ends
                      // with it; the stored number is longer than 5, nStr is longer than 6, and it
                      // ends with nStr; or either side equals the other with "+" or "00" put in
                      // front. Example: stored "201234567" matches nStr "36201234567" by the first
                      // suffix rule.
                      String numberSelection = numberColumn + " = ? OR (LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' || " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE ?) OR ? = '+' || " + numberColumn + " OR ? = '00' || " + numberColumn + " OR " + numberColumn + " = '+' || ? OR " + numberColumn + " = '00' || ?";
                      // The nine arguments follow the placeholders in order. Only the fifth
                      // carries a leading '%', which turns that clause into a suffix match on the
                      // stored number.
                      String[] numberSelectionArgs = new String[]{nStr, nStr, nStr, nStr, "%" + nStr, nStr, nStr, nStr, nStr};
                      cContact = MyApplication.appContext.getContentResolver().query(contactsUri, new String[]{contactIdColumn}, numberSelection, numberSelectionArgs, null);

                      phase = 10;
                      if (cContact != null)
                      {
                            if (cContact.moveToFirst())
                            {
                                phase = 11;
                                // With no sort order given, the id of whichever matching row the
                                // provider returns first is taken.
                                contactId = cContact.getString(cContact.getColumnIndex(contactIdColumn));

                                phase = 12;
                                if (contactId != null)
                                 if (contactId.length() > 0)
                                       ret = true;
                            }
                      }
                      // Closed and nulled here so the finally block does not close it again.
                      if (cContact != null)
                      {
                            try
                            {
                                  cContact.close();
                                  cContact = null;
                            }
                            catch (Throwable th)
                            {
                            }
                      }

                      // Second try: the platform's phone lookup URI on the stripped number, which
                      // applies the provider's own number matching.
                      if (!ret)
                      {
                          phase = 14;
                          try
                          {
                              Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(nStr));
                              try
                              {
                                  cursorContactId = MyApplication.appContext.getContentResolver().query(uri, new String[]{"contact_id"}, null, null, null);
                              }
                              catch ( Throwable th)
                              {
                                  phase = 15;
                                  AppCore.getInstance().log(3, "EVENT, call GetContactIdFromNumber: contact not found for number: " + nStr);
                              }

                              // When the query above threw, cursorContactId stays null, so this
                              // block is skipped and ret stays false.
                              phase = 20;
                              if (cursorContactId != null)
                              {
                                    if (cursorContactId.moveToFirst())
                                    {
                                        phase = 21;
                                        contactId = cursorContactId.getString(cursorContactId.getColumnIndexOrThrow("contact_id"));

                                        phase = 22;
                                        if (contactId != null)
                                          if (contactId.length() > 0)
                                                ret = true;
                                    }
                              }
                          }
                          catch ( Throwable th)
                          {
                              AppCore.getInstance().logException(3, "call GetContactIdFromNumber inner (" + Integer.toString(phase) + ")", th);
                          }

                          if (cursorContactId != null)
                          {
                                try
                                {
                                      cursorContactId.close();
                                      cursorContactId = null;
                                }
                                catch (Throwable th)
                                {
                                }
                          }
                      }


                      // Third try: Data rows whose IM data equals nStr, shortNumber or
                      // cleanNumber. LIKE gets no '%' here, so each argument must match the whole
                      // stored value.
                      if (!ret)
                      {
                            phase = 25;
                            String selection = imDataColumn + " LIKE ? OR " + imDataColumn + " LIKE ? OR " + imDataColumn + " LIKE ?";
                            cursorContactId = MyApplication.appContext.getContentResolver().query(dataContentUri, new String[]{imContactIdColumn}, selection, new String[]{nStr, shortNumber, cleanNumber}, null);

                            phase = 30;
                            if (cursorContactId != null)
                            {
                                  if (cursorContactId.moveToFirst())
                                  {
                                       phase = 31;
                                       contactId = cursorContactId.getString(cursorContactId.getColumnIndex(imContactIdColumn));

                                       if (contactId != null)
                                       {
                                             phase = 32;
                                             if (contactId.length() > 0)
                                                   ret = true;
                                       }
                                  }
                            }
                            if (cursorContactId != null)
                            {
                                  try
                                  {
                                        cursorContactId.close();
                                        cursorContactId = null;
                                  }
                                  catch (Throwable th)
                                  {
                                  }
                            }

                      }


                  }
                  else
                  {
                      // pre-ContactsContract API
                      phase = 34;
                      // Legacy path: takes the first phone row whose number contains nStr
                      // anywhere, then, if needed, a contact method whose data contains it.
                      cContact = MyApplication.appContext.getContentResolver().query(Contacts.Phones.CONTENT_URI, new String[]{"person"}, "number LIKE ?", new String[]{"%" + nStr + "%"}, null);

                      if (cContact != null)
                      {
                            phase = 35;
                            if (cContact.moveToFirst())
                            {
                                phase = 36;
                                contactId = cContact.getString(cContact.getColumnIndex("person"));

                                if (contactId != null)
                                {
                                      phase = 37;
                                      if (contactId.length() > 0)
                                            ret = true;
                                }
                            }
                      }
                      if (cContact != null)
                      {
                            try
                            {
                                  cContact.close();
                                  cContact = null;
                            }
                            catch (Throwable th)
                            {
                            }
                      }

                      if (!ret)
                      {
                            phase = 41;
                            cursorContactId = MyApplication.appContext.getContentResolver().query(Contacts.ContactMethods.CONTENT_URI, new String[]{"person"}, "data LIKE ?", new String[]{"%" + nStr + "%"}, null);

                            phase = 42;
                            if (cursorContactId != null)
                            {
                                  if (cursorContactId.moveToFirst())
                                  {
                                       phase = 43;
                                       contactId = cursorContactId.getString(cursorContactId.getColumnIndex("person"));

                                       phase = 44;
                                       if (contactId != null)
                                        if (contactId.length() > 0)
                                              ret = true;
                                  }
                            }
                            if (cursorContactId != null)
                            {
                                  try
                                  {
                                        cursorContactId.close();
                                        cursorContactId = null;
                                  }
                                  catch (Throwable th)
                                  {
                                  }
                            }
                      }
                  }

                  phase = 46;
                  // Only a non-empty id is returned; a null or empty column value counts as no
                  // match.
                  if ( (ret)  && (contactId != null)  && (contactId.length() > 0) )
                        return contactId;

                  return "";
             }


             // Own contact list path: compares against the numbers stored in AppCore.contacts
             // instead of querying the system provider.
             String formattedNumber;

             try
             {
                 // The country-aware formatNumber is used only when the locale country has two
                 // letters and the device runs API 21 or later.
                 String locCountry = MyApplication.appContext.getResources().getConfiguration().locale.getCountry();

                 if (locCountry != null && locCountry.length() == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                     formattedNumber = PhoneNumberUtils.formatNumber(pNumber, locCountry);
                 else
                     formattedNumber = PhoneNumberUtils.formatNumber(pNumber);

             }
             catch ( Throwable th)
             {
                 AppCore.getInstance().logException(3,"call GetContactNameFromNumber format pNumber2",th);
                 formattedNumber = "";
             }

             // formatNumber returns null when the number can't be formatted
             if (formattedNumber == null)
                 formattedNumber = "";


             // Each entry maps a key to a list of at least five values whose second value holds
             // the contact's numbers, separated by commas. Lists that are shorter or null are
             // skipped.
             if (AppCore.contacts != null)
             {
                  for (Map.Entry<String, List<String>> e : AppCore.contacts.entrySet())
                  {
                        List<String> s = e.getValue();

                        if (s != null)
                            if (s.size() >= 5)
                            {
                                 String numbers = s.get(1);
                                 String[] number = numbers.split(",");

                                 if (number == null)   continue;


                                 int j = 0;
                                 for (j = 0; j < number.length; j++)
                                 {
                                      String numI = number[j];
                                      if (numI == null)   continue;
                                      // Skipping empty parts also keeps an empty formattedNumber from
                                      // matching in the second test.
                                      if (numI.length() < 1)   continue;


                                      // Three tiers are kept apart: an exact match with pNumber,
                                      // an exact match with the formatted number, then the fuzzy
                                      // rules. Each break ends only this contact's number loop. A
                                      // later contact can therefore overwrite a tier's result, and
                                      // the last matching contact in map order wins that tier.
                                      if (number[j].equalsIgnoreCase(pNumber))
                                      {
                                            resStr1 = e.getKey();
                                            break;
                                      }
                                      else if (number[j].equalsIgnoreCase(formattedNumber))
                                      {
                                            resStr2 = e.getKey();
                                            break;
                                      }
                                      else if (  (number[j].length() > 6  &&  formattedNumber.length() > 5  &&  number[j].indexOf(formattedNumber) >= 0)
                                              || (number[j].equalsIgnoreCase("+" + formattedNumber) || number[j].equalsIgnoreCase("00" + formattedNumber)
                                              ||  formattedNumber.equalsIgnoreCase("+" + number[j]) || formattedNumber.equalsIgnoreCase("00" + number[j])   )  )
                                      {
                                            // Fuzzy tier: containment when the stored number
                                            // exceeds 6 chars and formattedNumber exceeds 5, or equality
                                            // after adding "+" or "00" to either side. Example:
                                            // stored "+36201234567" matches formattedNumber
                                            // "36201234567".
                                            resStr3 = e.getKey();
                                            break;
                                      }

                                 }

                            }

                  }
             }


             if (resStr1 == null)   resStr1 = "";
             if (resStr2 == null)   resStr2 = "";
             if (resStr3 == null)   resStr3 = "";

             // Tier order decides the result: an exact match beats a formatted one, which beats a
             // fuzzy one, whatever the map order.
             if (resStr1.length() > 0)   return resStr1;
             else if (resStr2.length() > 0)   return resStr2;
             else if (resStr3.length() > 0)   return resStr3;

             return "";

        }
        catch (Throwable th)
        {
            // On failure, whatever contactId holds is returned: an id found before the error, or
            // "".
            AppCore.getInstance().logException(3,"call GetContactIdFromNumber (" + Integer.toString(phase) + ")", th);
            return contactId;
        }
        finally
        {
              try
              {
                   if (cContact != null) {
                       cContact.close();

                   }
              }
              catch (Throwable th2)
              {
              }
              try
              {
                   if (cursorContactId != null) {
                       cursorContactId.close();

                   }
              }
              catch (Throwable th2)
              {
              }
        }

    }


      /**
       * A non-blank value in any of transfername1 to transfername10 means preset transfer targets
       * exist, so the options menu opens instead. While a call is connected and Engine.lineCount
       * is above 0, onPrepareOptionsMenu lists the presets there as items 21 to 30. With none set,
       * the plain transfer dialog opens with `to` prefilled.
       */
      public void beforeTransfer(String to)
      {
          try
          {
               String name = "";
               String transferSettings = "";

               boolean transferDialogShow = true;

               transferSettings = AppCore.getInstance().getSetting("transfername1", false);
               name = transferSettings.trim();
               if (name.length() > 0)   transferDialogShow = false;

               transferSettings = AppCore.getInstance().getSetting("transfername2", false);
               name = transferSettings.trim();
               if (name.length() > 0)   transferDialogShow = false;

               transferSettings = AppCore.getInstance().getSetting("transfername3", false);
               name = transferSettings.trim();
               if (name.length() > 0)   transferDialogShow = false;

               transferSettings = AppCore.getInstance().getSetting("transfername4", false);
               name = transferSettings.trim();
               if (name.length() > 0)   transferDialogShow = false;

               transferSettings = AppCore.getInstance().getSetting("transfername5", false);
               name = transferSettings.trim();
               if (name.length() > 0)   transferDialogShow = false;

               transferSettings = AppCore.getInstance().getSetting("transfername6", false);
               name = transferSettings.trim();
               if (name.length() > 0)   transferDialogShow = false;

               transferSettings = AppCore.getInstance().getSetting("transfername7", false);
               name = transferSettings.trim();
               if (name.length() > 0)   transferDialogShow = false;

               transferSettings = AppCore.getInstance().getSetting("transfername8", false);
               name = transferSettings.trim();
               if (name.length() > 0)   transferDialogShow = false;

               transferSettings = AppCore.getInstance().getSetting("transfername9", false);
               name = transferSettings.trim();
               if (name.length() > 0)   transferDialogShow = false;

               transferSettings = AppCore.getInstance().getSetting("transfername10", false);
               name = transferSettings.trim();
               if (name.length() > 0)   transferDialogShow = false;


               if (transferDialogShow)
                  showCallTransferDialog(to);
               else
                  openOptionsMenu();

          }
          catch ( Throwable th)
          {
              AppCore.getInstance().logException(2,"call BeforeTransfer",th);
          }
      }


    /**
     * Shows the conference dialog. The number field starts with the last conference number when
     * that has more than one non-blank character, and a non-empty number argument replaces it. OK
     * asks the stack to add the typed destination to activeCallId and saves it as the new last
     * number; an empty field shows an error toast. The use is counted for the button ordering when
     * the dialog opens, whatever the user then picks.
     */
    public void showConferenceDialog(final String number) {
        try {
            PhoneService.defaultCallName = "";
    	    AppCore.getInstance().logEvent("EVENT, " + getResources().getString(R.string.initiate_conference),1);
	        final String title = getResources().getString(R.string.conference_title);
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adialog_conference,(ViewGroup) findViewById(R.id.root_layout));
               
            final EditText numberField = (EditText) layout.findViewById(R.id.number_conference);
			final Button interconnectButton = (Button) layout.findViewById(R.id.interconnect_conference);
            final ImageButton pickContactButton = (ImageButton) layout.findViewById(R.id.conference_pick_contact);
			// Interconnect joins the existing calls instead of calling a new number, so it is
			// offered only with at least two connected calls. It passes an empty destination to
			// conference.
			if( PhoneService.instance!=null && PhoneService.instance.sipStack!=null && PhoneService.instance.sipStack.getConnectedCallCount()>=2 ) {
               interconnectButton.setVisibility(View.VISIBLE);
            }

            builder.setView(layout);
	        
	        String last = AppCore.getInstance().getSetting("last_conference_number",false);
	        if( last!=null && last.trim().length()>1 ) {
	        	numberField.setText(last.trim());	        	
	        }
	        if( number!=null && number.length()>0 ) {
	    	    numberField.setText(number);
	        }
	        
		    builder.setPositiveButton( getResources().getString(R.string.btn_ok) ,
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
                              AppCore.getInstance().log(5, "EVENT, call Conference ok onclick");
                              // activeCallId is read when OK is pressed, so switching lines while
                              // the dialog is open changes which call the conference joins.
                              String destination = StringUtil.textOf(numberField);
                              if (destination != null && destination.length() > 0) {
                                  if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                                      PhoneService.instance.sipStack.conference(activeCallId, destination);
                                  }

                                  AppCore.getInstance().setSetting("last_conference_number", destination);
                              } else {
                                  // Invalid Number Information
                                  showToast(getResources().getString(R.string.err_msg_15));
                              }
                		}
		         });
		       
		    builder.setNegativeButton( getResources().getString(R.string.btn_cancel),
		    	    new DialogInterface.OnClickListener()
		    	    {
		    		    public void onClick(DialogInterface dialog, int whichButton) {
                            StringUtil.logDialogClick(dialog,5, "EVENT, call Conference cancel onclick");
		                }
		            });
		        
            // The remaining listeners are attached after create and show because they need the
            // dialog object, either to cancel it or to change its soft input mode.
            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setIcon(R.drawable.dropdown);
		   
		    dialog.show();
							   
            interconnectButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().log(5, "EVENT, call Conference interconnect onclick");
						if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
							PhoneService.instance.sipStack.conference(activeCallId, "");
						}
                        dialog.cancel();
                    } catch (Throwable sTherr) {
                        AppCore.getInstance().logException(3, "set onclick for view bbfddd5555555555", sTherr);
                    }
                }
            });															    
   
            // When the field gains focus while it is empty, the soft keyboard is forced visible.
            numberField.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if( hasFocus ) {
                        if(numberField.getText()==null || numberField.getText().toString().trim().length()<=0 ) {
          	               dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                }
            });

            // Pick contact opens the contacts tab with request code 200 and closes this dialog.
            // onActivityResult then reopens the dialog with the chosen number and resets the two
            // PhoneService fields set here.
            pickContactButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().logEvent("EVENT, Call Conference btnPickContact onclick",5);
                        PhoneService.lastSipStatus = true;
                        PhoneService.lastPushMessage = "conference";
         
                        Intent intent = new Intent(instance,TabAct.class);
		    	        intent.putExtra("tab", "contacts");
		    	        startActivityForResult(intent,200);

                        dialog.cancel();
                    } catch (Throwable sTherr) {
                        AppCore.getInstance().logException(3, "set onclick for view fggfaaavvttrreeffgjjkk", sTherr);
                    }
                }
            });								    
		        	        
            countCallFunctionClick(0);

        } catch( Throwable e ) {
            AppCore.getInstance().logError(2,"call Conference", e);
        }
    }


    /**
     * Shows the call forward dialog with the same prefill rules as the conference dialog, except
     * that the number argument must be non-blank after trimming. OK sends the destination through
     * the video API when one is attached, otherwise to the engine for activeCallId, and saves it
     * as the last forward number. Pick contact uses request code 400, and the use is counted in
     * the transfer slot.
     */
    public void showCallForwardDialog(final String number) {
        try {
    	    AppCore.getInstance().logEvent("EVENT, " + getResources().getString(R.string.initiate_call_forward),1);
	        final String title = getResources().getString(R.string.call_forward_title);
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adialog_forwardcall,(ViewGroup) findViewById(R.id.root_layout));
               
            final EditText numberField = (EditText) layout.findViewById(R.id.number_forwardcall);
            final ImageButton pickContactButton = (ImageButton) layout.findViewById(R.id.forwardcall_pick_contact);

            builder.setView(layout);
	        
	        String last = AppCore.getInstance().getSetting("last_forward_number",false);
	        if( last!=null && last.trim().length()>1 ) {
	        	numberField.setText(last.trim());	        	
	        }
	        if( number!=null && number.trim().length()>0 ) {
	    	    numberField.setText(number);
	        }
	        
		    builder.setPositiveButton( getResources().getString(R.string.btn_ok) ,
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
                              AppCore.getInstance().log(5, "EVENT, call ForwardCall ok onclick");
                              String destination = StringUtil.textOf(numberField);
                              if (destination != null && destination.length() > 0) {
                                  if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                                      WebPhoneApi sipStack = PhoneService.instance.sipStack;
                                      int callId = activeCallId;
                                      // With a video API present the forward is sent as a quoted
                                      // script command and the engine is not called. With neither
                                      // present, only the last number is saved.
                                      if (sipStack.videoApi != null) {
                                          sipStack.sendVideoCommand("forward", WebPhoneApi.jsQuote(destination));
                                      } else {
                                          PhoneApi phoneApi = sipStack.engine;
                                          if (phoneApi != null) {
                                              phoneApi.forwardCall(callId, destination);
                                          }
                                      }
                                  }

                                  AppCore.getInstance().setSetting("last_forward_number", destination);
                              } else {
                                  // Invalid Number Information
                                  showToast(getResources().getString(R.string.err_msg_15));
                              }
                		}
		         });
		       
		    builder.setNegativeButton( getResources().getString(R.string.btn_cancel),
		    	    new DialogInterface.OnClickListener()
		    	    {
		    		    public void onClick(DialogInterface dialog, int whichButton) {
                            StringUtil.logDialogClick(dialog,5, "EVENT, call ForwardCall cancel onclick");
		                }
		            });
		        
            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setIcon(R.drawable.icon_callforward);
		   
		    dialog.show();
							   
            numberField.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if( hasFocus ) {
                        if(numberField.getText()==null || numberField.getText().toString().trim().length()<=0 ) {
          	               dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                }
            });

            pickContactButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().logEvent("EVENT, Call ForwardCall btnPickContact onclick", 5);
                        PhoneService.lastSipStatus = true;
                        PhoneService.lastPushMessage = "forwardcall";

                        Intent intent = new Intent(instance, TabAct.class);
                        intent.putExtra("tab", "contacts");
                        startActivityForResult(intent, 400);
                        dialog.cancel();
                    } catch (Throwable sTherr) {
                        AppCore.getInstance().logException(3, "set onclick for view sdd55fgfxxxxxx", sTherr);
                    }
                }
            });								    
		        	        
            countCallFunctionClick(1);

        } catch( Throwable e ) {
            AppCore.getInstance().logError(2,"call ForwardCall", e);
        }
    }


    /**
     * On API 24 to 29 only, copies onto backgroundFrame the background color of the style that the
     * theme attribute bgColorDark points at. The color passes through a hex string so that it can
     * be forced opaque. Integer.toHexString omits leading zeros, so a color with zero alpha and a
     * red byte of at least 0x10 gives six digits: 0x00123456 gives "123456", which becomes
     * "#FF123456".
     */
    public void fixBackgroundColor() {
        try {
            if (AppCore.getApiLevel()>=24 && android.os.Build.VERSION.SDK_INT<30) {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.bgColorDark, typedValue, true);
                int id = typedValue.data;
                // typedValue.data holds the referenced style's resource id. A value of 0 means the
                // attribute resolved to nothing, and the frame keeps its color.
                if( id>0 ) {
                    if( backgroundFrame!=null ) {
                        TypedArray a = obtainStyledAttributes(id, new int[] {android.R.attr.background});
                        int color = a.getColor(0, Color.WHITE);
                        String paramvalue = Integer.toHexString(color);
                        if( paramvalue!=null && paramvalue.length()>0 ) {
                            String s = paramvalue.replace("#", "");
                            // Only six- and seven-digit results get an alpha prefix; eight-digit
                            // results already carry their own alpha.
                            if( s.length()<8 && s.length()>5 ) {
                                s = "FF" + s;
                            }
                            s = "#" + s;
                            backgroundFrame.setBackgroundColor(Color.parseColor(s));
                        }
                        a.recycle();
                    }
                }
            }
        } catch( Throwable e ) {
            AppCore.getInstance().logError(2,"call FixBackgroundColor", e);
        }
    }


    /**
     * Shows the call transfer dialog with the same prefill rules as the forward dialog.
     * Interconnect is offered only with exactly two connected calls and transfers with an empty
     * destination. OK either sends the transfer as an HTTP request (brand 73) or hands it to the
     * stack, and in both cases saves the destination as the last transfer number. Pick contact
     * uses request code 300.
     */
    public void showCallTransferDialog(final String number) {
        try {                                   
    	    AppCore.getInstance().logEvent("EVENT, " + getResources().getString(R.string.initiate_call_transfer),1);
	        final String title = getResources().getString(R.string.call_transfer_title);
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adialog_calltransfer,(ViewGroup) findViewById(R.id.root_layout));
               
            final EditText numberField = (EditText) layout.findViewById(R.id.number_calltransfer);
            final Button interconnectButton = (Button) layout.findViewById(R.id.interconnect_calltransfer);
			final ImageButton pickContactButton = (ImageButton) layout.findViewById(R.id.transfer_pick_contact);
			if( PhoneService.instance!=null && PhoneService.instance.sipStack!=null && PhoneService.instance.sipStack.getConnectedCallCount()==2 ) {
               interconnectButton.setVisibility(View.VISIBLE);
            }

            builder.setView(layout);
	        
	        String last = AppCore.getInstance().getSetting("last_transfer_number",false);
	        if( last!=null && last.trim().length()>1 ) {
	        	numberField.setText(last.trim());	        	
	        }
	        if( number!=null && number.trim().length()>0 ) {
	    	    numberField.setText(number);
	        }
	        
		    builder.setPositiveButton( getResources().getString(R.string.btn_ok) ,
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
                              AppCore.getInstance().log(5, "EVENT, call Transfer ok onclick");
                              String destination = StringUtil.textOf(numberField);
                              if (destination != null && destination.length() > 0) {
                                  // For brand 73 the stack is not used. The transfer is requested
                                  // from a web endpoint whose base address, credentials, token and
                                  // extension come from settings. Missing credentials or a missing
                                  // token are logged, but the request is still sent.
                                  if (Engine.brandId == 73) {
                                      // Ipkom PBX: the transfer is requested through its web API
                                      AppCore logger = AppCore.getInstance();
                                      try {
                                          String ipbxUrl = logger.getSetting("ipkom_ipbxurl", false);
                                          if (ipbxUrl != null && ipbxUrl.length() >= 3) {
                                              String apiUsername = logger.getSetting("ipkom_apiusername", false);
                                              String apiPassword = logger.getSetting("ipkom_apipassword", false);
                                              String token = logger.getSetting("ipkom_token", false);
                                              if (apiUsername == null || apiUsername.length() < 1) {
                                                  logger.log(2, "ERROR, IpkomCallTansfer: apiusername is NULL");
                                              }
                                              if (apiPassword == null || apiPassword.length() < 1) {
                                                  logger.log(2, "ERROR, IpkomCallTansfer: apipassword is NULL");
                                              }
                                              if (token == null || token.length() < 1) {
                                                  logger.log(2, "ERROR, IpkomCallTansfer: token is NULL");
                                              }
                                              // The base address is trimmed and lowercased, loses
                                              // one leading '*', and gets the https scheme when it
                                              // has neither http nor https; then the endpoint path
                                              // is appended. A setting "*Host" therefore becomes
                                              // "host" with the https scheme in front.
                                              String url = ipbxUrl.trim().toLowerCase();
                                              if (url.trim().indexOf("*") == 0) {
                                                  url = url.substring(1);
                                              }
                                              if (url.indexOf("http:") != 0 && url.indexOf("https:") != 0) {
                                                  url = "https://" + url;
                                              }
                                              url = url + "/api/set_call_transfer";
                                              // The string passed on is the URL, the "[POST]"
                                              // marker and a JSON body with escaped values,
                                              // followed by a tag naming the request. jsonEscape
                                              // returns null for a missing value, and string
                                              // concatenation then writes the four letters null
                                              // between the quotes.
                                              logger.httpRequest(url + "[POST]{\"username\":\"" + jsonEscape(apiUsername) + "\",\"password\":\"" + jsonEscape(apiPassword)
                                                      + "\",\"token\":\"" + jsonEscape(token) + "\",\"exten\":\""
                                                      + jsonEscape(logger.getSetting("ipkom_extension", false)) + "\",\"transfer_target\":\"" + jsonEscape(destination) + "\"}",
                                                      "", "", "", "", "ipkom_calltransf");
                                          } else {
                                              logger.log(2, "ERROR, IpkomCallTansfer: no ipbxurl URL");
                                          }
                                      } catch (Throwable e) {
                                          logger.logError(2, "commongui: IpkomCallTansfer", e);
                                      }
                                  } else if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                                      // All other brands hand the destination to the stack's
                                      // transfer call.
                                      PhoneService.instance.sipStack.transfer(2, destination);
                                  }

                                  AppCore.getInstance().setSetting("last_transfer_number", destination);
                              } else {
                                  // Invalid Number Information
                                  showToast(getResources().getString(R.string.err_msg_15));
                              }
                		}
		         });
		       
		    builder.setNegativeButton( getResources().getString(R.string.btn_cancel),
		    	    new DialogInterface.OnClickListener()
		    	    {
		    		    public void onClick(DialogInterface dialog, int whichButton) {
                            StringUtil.logDialogClick(dialog,5, "EVENT, call Transfer cancel onclick");
		                }
		            });
		        
            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setIcon(R.drawable.btn_transfer_txt);
		   
		    dialog.show();

            interconnectButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().log(5, "EVENT, call Transfer interconnect onclick");
						if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
							PhoneService.instance.sipStack.transfer(2, "");
						}
                        dialog.cancel();
                    } catch (Throwable sTherr) {
                        AppCore.getInstance().logException(3, "set onclick for view 3222222222f", sTherr);
                    }
                }
            });									    
		   							   
            numberField.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if( hasFocus ) {
                        if(numberField.getText()==null || numberField.getText().toString().trim().length()<=0 ) {
          	               dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                }
            });

            pickContactButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().logEvent("EVENT, Call Transfer btnPickContact onclick",5);
                        PhoneService.lastSipStatus = true;
                        PhoneService.lastPushMessage = "transfer";
         
                        Intent intent = new Intent(instance,TabAct.class);
		    	        intent.putExtra("tab", "contacts");
		    	        startActivityForResult(intent,300);

                        dialog.cancel();
                    } catch (Throwable sTherr) {
                        AppCore.getInstance().logException(3, "set onclick for view 8888hf2222", sTherr);
                    }
                }
            });								    

			countCallFunctionClick(1);

        } catch( Throwable e ) {
            AppCore.getInstance().logError(2,"call Transfer", e);
        }
    }


    // Escapes a value for use inside a JSON string literal; null stays null
    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for the
        // quotes are not doubled again: a"b\c becomes a\"b\\c. All other characters, control
        // characters included, pass through unchanged.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    /**
     * Starts a video call to x at once when the camera permission is granted. Otherwise x is kept
     * in pendingNumber and the permission is requested with code 5437. The request goes out
     * immediately, or 3 seconds after a centered toast when the system says a rationale should be
     * shown. onRequestPermissionsResult then starts the call if the permission is granted.
     */
    public void checkVideoCallPermission(String x) {
        try {
            pendingNumber = x;
            if (ContextCompat.checkSelfPermission(MyApplication.appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                AppCore.getInstance().startVideoCall(this, x);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    final Toast toast = Toast.makeText(this, SettingsCache.appName + " needs permission to make video calls" , Toast.LENGTH_LONG);
                    final Call mainActivity = this;

                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                    // The delayed request runs on the handler of the calling thread's looper, so
                    // this method must be called on a thread that has a looper, such as the UI
                    // thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                ActivityCompat.requestPermissions(mainActivity,new String[]{Manifest.permission.CAMERA},5437);
                            } catch (Throwable e) {
                                AppCore.getInstance().logError(2, StringUtil.builder("call VideoCallCheckPermissison request permission inner run: ").append(Integer.toString(5437)).toString(), e);
                            }
                        }
                    }, 3000);
                } else {
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},5437);
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().logError(2, "call VideoCallCheckPermissison", e);
        }
    }


    /**
     * Places the outgoing call described by the static call state. When the app requires SIP URIs,
     * a destination that fails the check below shows a warning and finishes the screen. Otherwise,
     * if voice recording is on, the recording message is sent to the stack before each call;
     * hangupPressedCount is reset, and one call is started per destination. PhoneService.instance
     * is used without a null check, so a missing service ends in the catch, which only logs.
     */
    public void initiateCall() {
        try {
            if (AppCore.getInstance().requiresSipUri()) {
                String uri = remoteNumber;
                boolean isSipUri;
                try {
                    if (uri != null && uri.length() >= 3) {
                        int atPos = uri.indexOf("@");
                        int dotPos = uri.lastIndexOf(".");
                        isSipUri = atPos >= 1 && dotPos >= 2 && dotPos >= atPos;
                    } else {
                        isSipUri = false;
                    }
                } catch (Throwable e) {
                    AppCore.getInstance().logError(2, "commongui IsSipUri", e);
                    // If the check itself throws, the destination is let through as valid.
                    isSipUri = true;
                }
                if (!isSipUri) {
                    AppCore.getInstance().log(1, "ERROR, " + getResources().getString(R.string.err_sipuri_short));
                    showToast(getResources().getString(R.string.warning_msg_1));

                    if (!isFinishing()) {
                        AppCore.getInstance().log(3, "EVENT, call finishing activity due to invalid destination (InitiateCall)");
                        finish();
                    }
                    return;
                }
            }

            // With extra destinations, remoteNumber is dialed first and then each comma-separated
            // part. videoCallFlag is not consulted on this path, so every call is a voice call.
            if (destinations != null && destinations.length() > 0) {
                if (SettingsCache.androidVoiceRecording) {
                    PhoneService.instance.sipStack.sendMessage(1, 1, "");
                }
                // hangupPressedCount is shared across instances and is reset to zero each time a new
                // set of calls starts.
                hangupPressedCount = 0;

                PhoneService.instance.initiateApiCall(-1, remoteNumber, 0);

                String[] destinationarray = destinations.split(",");
                if (destinationarray != null && destinationarray.length > 0) {
                    for (int i = 0; i < destinationarray.length; i++) {
                        // Each extra destination is normalized by AppCore before dialing;
                        // remoteNumber itself is dialed as it stands.
                        destinationarray[i] = AppCore.normalizeNumber(destinationarray[i]);

                        if (SettingsCache.androidVoiceRecording) {
                            PhoneService.instance.sipStack.sendMessage(1, 1, "");
                        }

                        PhoneService.instance.initiateApiCall(-1, destinationarray[i], 0);
                    }
                }
            } else {
                if (SettingsCache.androidVoiceRecording) {
                    PhoneService.instance.sipStack.sendMessage(1, 1, "");
                }
                hangupPressedCount = 0;
                // Only the exact text "true" in videoCallFlag starts a video call (last argument 1).
                // Any other value, including null, starts a voice call (0).
                if (videoCallFlag != null && videoCallFlag.equals("true")) {
                    AppCore.getInstance().log(5, "EVENT, video start video call");
                    PhoneService.instance.initiateApiCall(-1, remoteNumber, 1);
                } else {
                    AppCore.getInstance().log(5, "EVENT, start normal voice call");
                    PhoneService.instance.initiateApiCall(-1, remoteNumber, 0);
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().logError(3, "call InitiateCall", e);
        }
    }


	/**
	 * Camera recorder errors are only logged.
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		try
		{
			AppCore.getInstance().log(5,"ERROR, videocamera onError " + Engine.errorName(what)+" "+Integer.toString(extra));
			return;
		}
		catch (Throwable tr)
		{
			AppCore.getInstance().log(2, "videocamera MediaRecorder onError" , tr);
			return;
		}
	}


	/**
	 * Sets up the window so the call screen shows over the lock screen and wakes the display. It
	 * then registers the activity, inflates the layout and hands over to startCallActivity. iii
	 * marks progress and appears in every logged failure. If setContentView fails, the method
	 * returns before instance is set, so no views are wired.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) 
	{
		int iii=115;
		try
		{
			super.onCreate(savedInstanceState);

			// createdAtMillis is stamped again in onResume.
			PhoneService.createdAtMillis=Engine.nowMillis();
		    AppCore.getInstance().log(4, "EVENT, call onCreate called");
			AppCore.getInstance().log(3, "EVENT, call onCreate set closeCallAtivity to FALSE");

			// callFinishedFlag is cleared here at creation, and also in hangupPressedSecondTime
			// and onDestroy.
			PhoneService.callFinishedFlag = false;


			iii=117;

			try
			{

			    // API 27 and later use the activity methods for showing over the lock screen and
			    // turning the screen on, and also add the older window flags. Keyguard dismissal
			    // is requested only when keyguardUnlock is set.
			    if (Build.VERSION.SDK_INT >= 27)
				{
	 			    iii=120;
					if (PhoneService.getConfig().keyguardUnlock)
					{
			 			    iii=121;
						AppCore.getInstance().log(4, "EVENT, unlock 1");
						try{
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
						}catch (Throwable tr){AppCore.getInstance().log(3, "call onCreateInneraa1 "+Integer.toString(iii), tr);}

						setShowWhenLocked(true);  
			 			iii=122;
						KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
						if (keyguardManager!=null)
						{
				 			iii=123;
							keyguardManager.requestDismissKeyguard (this, null);
						}
						else
						{
							AppCore.getInstance().log(4, "EVENT, no keyguard service acquired");
						}
					}
					else
					{
						AppCore.getInstance().log(4, "EVENT, unlock 2");
					}
		 			iii=124;
					try{   getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);   }catch (Throwable tr){AppCore.getInstance().log(3, "call onCreateInneraa2 "+Integer.toString(iii), tr);}

					setTurnScreenOn(true);


				} 
				else
				if (Build.VERSION.SDK_INT>4)
				{
		 			// API 5 to 26 rely on window flags alone; the screen is turned on whether or
		 			// not the keyguard is dismissed.
		 			iii=130;
					if (PhoneService.getConfig().keyguardUnlock)
					{
						AppCore.getInstance().log(4, "EVENT, unlock 3");
			 			iii=131;
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					}
					else
					{
						AppCore.getInstance().log(4, "EVENT, unlock 4");
					}
		 			iii=132;
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				}
			}
			catch (Throwable tr)
			{
				AppCore.getInstance().log(3, "call onCreateInnerb "+Integer.toString(iii), tr);
			}

			iii=1;

			// A screenMode of 4 or above keeps the screen on for the whole call; onSensorChanged
			// dims the screen only for a screenMode of 3 or below.
			if ( PhoneService.getConfig().screenMode>=4 )
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			iii=2;
			AppCore.getInstance().registerActivity(this);
			iii=3;


			// Sustained performance mode is switched on here for API 24 and later, and switched
			// off again in onDestroy.
			if (Build.VERSION.SDK_INT >= 24)
	        {
				getWindow().setSustainedPerformanceMode(true);
	        }

			iii=3;
		}
		catch (Throwable tr)
		{
			AppCore.getInstance().log(3, "call onCreate config window "+Integer.toString(iii), tr);
		}

		try
		{
			setContentView(sip.phone.app.R.layout.call);
		}
		catch (Throwable tr)
		{
			AppCore.getInstance().log(3, "call onCreate "+Integer.toString(iii) , tr);
			// Without a layout there are no views to look up, so the rest of the setup is skipped.
			return;
		}
		iii=4;


		try 
		{
			AppCore.getInstance().initContext(this,"");
			LinearLayout hci=(LinearLayout)this.findViewById(sip.phone.app.R.id.header_call_info);
			try{ if (Build.VERSION.SDK_INT>=11)
				{
				// The header's default color is recorded only when its background is a plain color
				// drawable.
				Drawable drawable=hci.getBackground();
				if (drawable instanceof ColorDrawable)
				{
					ColorDrawable cd=(ColorDrawable)drawable;
					defHeaderBgColor=cd.getColor();
				}
			} } catch (Throwable tr) { AppCore.getInstance().log(2, "call create set header background color" , tr); }
				
			
			try
			{
				
				AppCore.applyTheme(this); 
				iii=5;
				
				AppCore.getInstance().applyTheme(this);
				iii=6;
				statustxt = (TextView) this.findViewById(sip.phone.app.R.id.status);
				this.calleeNameView = (TextView) this.findViewById(sip.phone.app.R.id.calledcaller);
				this.timeText = (TextView) this.findViewById(sip.phone.app.R.id.time);
				iii=7;
				
			}
			catch (Throwable tr)
			{
				AppCore.getInstance().log(3, "call onCreateInnerc "+Integer.toString(iii), tr);
			}

			
			// instance is published before startCallActivity runs. That method can start
			// CallAsyncTask, whose onPostExecute reads instance, and the dialogs' pick-contact
			// buttons build their intents from it.
			Call.instance=this;    
			// The keypad keys are looked up and wired before the rest of the screen;
			// onActivityResult with request code 100 repeats both steps.
			initializeNumpad();


			startCallActivity("onCreate");

			return;

		   
		} 
		catch (Throwable tr1) {
			AppCore.getInstance().log(3, "call onCreate "+Integer.toString(iii) , tr1);
		} 

	}


	/**
	 * Dispatches the item ids that onPrepareOptionsMenu adds; ids not handled here go to the
	 * superclass. Any exception is logged and the item is reported as not handled.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		try
		{
			switch (item.getItemId())
			{
			case 0:
				showConferenceDialog("");
				return true;
			case 1:
				showCallTransferDialog("");
				return true;
			case 2:
				toggleNumpad();
				return true;
			case 3:
				// A negative direction makes setMute use the "defmute" setting, with a default of
				// 2. Item 15 passes 3 instead, which setMute labels with the muted_both message.
				setMute(-5);
				return true;
			case 4:
				hold();
				return true;
			case 5:
				toggleSpeaker();
				return true;
			case 6:
				toggleBluetooth();
				return true;
			case 7:
				// Adding video first stops any video marked active, then runs the camera
				// permission check for remoteNumber.
				try
				{
					if (recordingActive)
					{
						recordingActive=false;
						stopVideo();
					}
					checkVideoCallPermission(remoteNumber);
				}
				catch (Throwable tr) { AppCore.getInstance().log(2, "call AddVideo" , tr); }
				return true;
			case 8:
				startChat(remoteNumber, remoteName);
				return true;
			case 9:
				acceptCall();
				return true;
			case 10:
				RejectCall();
				return true;
			case 11:
				ignoreCall();
				return true;
			case 12:
				showCallForwardDialog("");
				return true;
			// Item 13 is listed only when Engine.devTestEnabled is set, and it has no action here.
			case 13:
				return true;
			case 14:
				hangupCall();
				return true;
			case 15:
				setMute(3);
				return true;
			case 16:
				// Item 16 starts or stops call recording depending on activeCall, the flag that
				// startRecording and stopRecording maintain.
				if (activeCall) stopRecording();
				else startRecording();
				return true;
			case 17:
				showNewMultilineCallDialog("");
				return true;
			// preset transfer targets from the transfername1..10 settings
			case 21:
				// Each preset id from 21 to 30 maps to set index id minus 20. specialTransfer
				// copies that set's settings before opening the transfer dialog.
				specialTransfer(1, "");
				return true;
			case 22:
				specialTransfer(2, "");
				return true;
			case 23:
				specialTransfer(3, "");
				return true;
			case 24:
				specialTransfer(4, "");
				return true;
			case 25:
				specialTransfer(5, "");
				return true;
			case 26:
				specialTransfer(6, "");
				return true;
			case 27:
				specialTransfer(7, "");
				return true;
			case 28:
				specialTransfer(8, "");
				return true;
			case 29:
				specialTransfer(9, "");
				return true;
			case 30:
				specialTransfer(10, "");
				return true;
			default:
				return super.onMenuItemSelected(featureId, item);
			}
		}
		catch (Throwable tr) { AppCore.getInstance().log(3, "call onMenuItemSelected" , tr); return false; }
	}


	/**
	 * Rebuilds the whole menu from the current call state each time it opens. It also consumes
	 * ringStopPending, so the first user interaction since the menu last opened stops the ringing
	 * here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		try
		{
		    super.onPrepareOptionsMenu(menu);
			menu.clear();
			AppCore.getInstance().log(3, "EVENT, call onPrepareOptionsMenu called");

		    if ((ringStopPending) &&(PhoneService.instance!=null) && (PhoneService.instance.sipStack!=null) )
			{
				ringStopPending=false;
				AppCore.getInstance().log(3, "EVENT, call onPrepareOptionsMenu API_StopRing called");
				PhoneApi api = PhoneService.instance.sipStack.engine;
				if (api!=null && api.engine!=null)
				{
					if (api.engine.logLevel>=5) api.log(5,"EVENT,API_StopRing");
					api.engine.ringState=0;
					api.engine.ringStopped=true;
					// The ring volume is reset to 254 only when it has dropped below 1. Ringing is
					// held off for 6000 ms, measured on the elapsedRealtime clock.
					if (api.engine.ringVolume<1) api.engine.ringVolume=254;
					api.engine.ringUntilMillis=SystemClock.elapsedRealtime()+6000;
				}
			}
	
		    // Hang up is always offered, whatever the call state.
		    MenuItem mi=menu.add(0, 14, 0, sip.phone.app.R.string.menu_hangup); mi.setIcon(null);
		    if (Engine.devTestEnabled)
		    {
				menu.add(0, 13, 0, "DevTest").setIcon(null);
		    }

			// Before the call connects, an incoming call gets ignore, forward, accept and reject.
			if (!PhoneService.callConnected) 	{ 	if (Call.callDirection.equals("incomming"))	{

				menu.add(0, 11, 0, sip.phone.app.R.string.menu_ignore).setIcon(null);
				menu.add(0, 12, 0, sip.phone.app.R.string.menu_forward).setIcon(null);
				menu.add(0, 9, 0, sip.phone.app.R.string.menu_accept).setIcon(null);
				menu.add(0, 10, 0, sip.phone.app.R.string.menu_reject).setIcon(null);

			} }

			// The in-call items need a connected call, and most of them also need Engine.lineCount
			// above 0.
			if (PhoneService.callConnected) 	{

				menu.add(0, 2, 0, sip.phone.app.R.string.menu_numpad).setIcon(null);
				menu.add(0, 8, 0, sip.phone.app.R.string.menu_chat).setIcon(null);
				if (Engine.lineCount>0)
				{
					// Named transfer presets replace the single transfer item: each non-blank
					// transfernameN adds item 20+N with the name as its title. Example: when only
					// transfername3 is set, the menu gets one item, id 23, and no plain transfer
					// item.
					if ((AppCore.getInstance().getSetting("transfername1",false).trim().length()>0) ||
  					    (AppCore.getInstance().getSetting("transfername2",false).trim().length()>0) ||
					    (AppCore.getInstance().getSetting("transfername3",false).trim().length()>0) ||
					    (AppCore.getInstance().getSetting("transfername4",false).trim().length()>0) ||
					    (AppCore.getInstance().getSetting("transfername5",false).trim().length()>0) ||
					    (AppCore.getInstance().getSetting("transfername6",false).trim().length()>0) ||
					    (AppCore.getInstance().getSetting("transfername7",false).trim().length()>0) ||
					    (AppCore.getInstance().getSetting("transfername8",false).trim().length()>0) ||
					    (AppCore.getInstance().getSetting("transfername9",false).trim().length()>0) ||
											 (AppCore.getInstance().getSetting("transfername10",false).trim().length()>0) )
					{
						if (AppCore.getInstance().getSetting("transfername1",false).trim().length()>0)
						{
					    	mi=menu.add(0, 21, 0, AppCore.getInstance().getSetting("transfername1",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getSetting("transfername2",false).trim().length()>0)
						{
							mi=menu.add(0, 22, 0, AppCore.getInstance().getSetting("transfername2",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getSetting("transfername3",false).trim().length()>0)
						{
							mi=menu.add(0, 23, 0, AppCore.getInstance().getSetting("transfername3",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getSetting("transfername4",false).trim().length()>0)
						{
							mi=menu.add(0, 24, 0, AppCore.getInstance().getSetting("transfername4",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getSetting("transfername5",false).trim().length()>0)
						{
							mi=menu.add(0, 25, 0, AppCore.getInstance().getSetting("transfername5",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getSetting("transfername6",false).trim().length()>0)
						{
							mi=menu.add(0, 26, 0, AppCore.getInstance().getSetting("transfername6",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getSetting("transfername7",false).trim().length()>0)
						{
							mi=menu.add(0, 27, 0, AppCore.getInstance().getSetting("transfername7",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getSetting("transfername8",false).trim().length()>0)
						{
							mi=menu.add(0, 28, 0, AppCore.getInstance().getSetting("transfername8",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getSetting("transfername9",false).trim().length()>0)
						{
							mi=menu.add(0, 29, 0, AppCore.getInstance().getSetting("transfername9",false)); mi.setIcon(null);
						}
						if (AppCore.getInstance().getSetting("transfername10",false).trim().length()>0)
						{
							mi=menu.add(0, 30, 0, AppCore.getInstance().getSetting("transfername10",false)); mi.setIcon(null);
						}
					}
					else
					{
						mi=menu.add(0, 1, 0, sip.phone.app.R.string.menu_transfer); mi.setIcon(null);
					}
				}
				if (Engine.lineCount>0) menu.add(0, 4, 0, sip.phone.app.R.string.menu_hold).setIcon(null);
				// Mute is listed only while the on-screen mute button is not visible, so it is
				// never offered twice.
				if ((muteLayout.getVisibility()!=View.VISIBLE) && (Engine.lineCount>0)) menu.add(0, 3, 0, sip.phone.app.R.string.menu_mute).setIcon(null);
				if (Engine.lineCount>0) menu.add(0, 15, 0, sip.phone.app.R.string.menu_mute_all).setIcon(null);
				if (Engine.lineCount>0) menu.add(0, 5, 0, sip.phone.app.R.string.menu_speaker).setIcon(null);
				// Bluetooth and conference are listed only for a line count of exactly 1 or above
				// 5; counts from 2 to 5 hide both.
				if (Engine.lineCount>5 || Engine.lineCount==1) menu.add(0, 6, 0, sip.phone.app.R.string.menu_bluetooth).setIcon(null);
				if (Engine.lineCount>5 || Engine.lineCount==1) menu.add(0, 0, 0, sip.phone.app.R.string.menu_conference).setIcon(null);
				
			}
			
			if (Engine.lineCount>0)
			{
				// The record item is left out when Android voice recording is on, and its label
				// follows activeCall.
				if (!SettingsCache.androidVoiceRecording){
					if (activeCall)
					{
						menu.add(0, 16, 0, sip.phone.app.R.string.menu_stop_record_call).setIcon(null);
					}
					else
					{
						menu.add(0, 16, 0, sip.phone.app.R.string.menu_record_call).setIcon(null);
					}
				}
				menu.add(0, 17, 0, sip.phone.app.R.string.menu_multilinecall).setIcon(null);
			}
			
			return true;
		}
		catch (Throwable tr) { AppCore.getInstance().log(3, "call onPrepareOptionsMenu" , tr); return false; }
	}


	/**
	 * Each time the screen comes back, it is marked visible, the creation time is restamped and
	 * callLongEnough is cleared. The back-press time is reset so that a press from before the
	 * pause cannot pair with the next one. On API 16 and later the phone notifications are hidden
	 * and the status bar is hidden through the fullscreen system UI flag.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onResume() 
	{
		try
		{
			super.onResume();

			
			lastBackPressTime=0;
			PhoneService.callActivityVisible = true;
			PhoneService.createdAtMillis = Engine.nowMillis();
	  	  	AppCore.getInstance().log(5,"EVENT, call resumed");

			PhoneService.callLongEnough=false;

			
			// hide status bar
			if (Build.VERSION.SDK_INT > 15) {
					if (PhoneService.instance!=null) PhoneService.instance.hidePhoneNotifications();
		        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
	
		} 
		catch (Throwable tr) { AppCore.getInstance().log(2, "call onResume" , tr); }
		
	}


	/**
	 * Dims the call screen while the sensor is covered. Events are acted on only when screenMode
	 * is 3 or below, proximityMode is 1, and the stack reports a call state of 1 or more. A
	 * reading below proximityDistance hides the main frame, goes fullscreen, ignores cheek presses
	 * and sets the brightness to 0.1; a reading at or above it undoes all of that. With a
	 * threshold of 4, a reading of 0 counts as near and a reading of 5 as far.
	 */
	@Override
	public void onSensorChanged(final SensorEvent se)
	{
		try
		{
	        if ( PhoneService.getConfig().screenMode<=3 && PhoneService.getConfig().proximityMode==1 && PhoneService.instance!=null && PhoneService.instance.sipStack!=null &&  PhoneService.instance.sipStack.getCallState()>=1) 
	        {
	        	// Checked before anything else: once proximityCount has been set to 40, every
	        	// later event, near or far, is ignored.
	        	if (proximityCount>35) return;
	        	
	            // backgroundFrame is looked up here again if startCallActivity left it null.
	            if (backgroundFrame==null) 
	            {
	                backgroundFrame = (FrameLayout) findViewById(sip.phone.app.R.id.call_main);
	            }
	            
	            float gap = (se.values[0] >= 0 && se.values[0] < proximityDistance ? -1 : (se.values[0] == proximityDistance ? 0 : 1));

	            boolean prevProximityActive = proximityActive;

	            /* simple proximity sensors are binary */
	            if (se.values[0] < proximityDistance) 
	            {
	    	   	    AppCore.getInstance().log(5, "EVENT,proximity off; value: " + String.valueOf(se.values[0]));
	            	
	            	backgroundFrame.setVisibility(View.INVISIBLE);
					try{
						WindowManager.LayoutParams attrs = getWindow().getAttributes();
						attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
						getWindow().setAttributes(attrs);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
					}
					catch (Throwable tr) { AppCore.getInstance().log(2, "call HideStatusBar" , tr); }
					
	           		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	           		// The brightness in use is saved only while nothing is saved yet (100), so
	           		// the far branch below can restore it.
	           		if (savedBrightness>=99)
	           		{
	                	// layoutParams is the window's current attribute object, so the
	                	// screenBrightness read here is the current override, -1 when the window
	                	// has none. That value is saved for the far branch.
	                	getWindow().setAttributes(layoutParams);
	                	savedBrightness=layoutParams.screenBrightness;
		            }
	                layoutParams.screenBrightness = 0.1f;
	                
	                getWindow().setAttributes(layoutParams);
	                // The proximity state is reported to the config as 1 for near and 2 for far.
	                PhoneService.getConfig().setProximityState(1);
	            } 
	            else 
	            {
	            	// Only far readings advance the counter.
	            	proximityCount++;
	            	if (proximityCount>30) proximityCount=40;
	    	   	    AppCore.getInstance().log(5, "EVENT,proximity on; value: " + String.valueOf(se.values[0]));
	            	
	            	backgroundFrame.setVisibility(View.VISIBLE);
					try{
				   	  AppCore.getInstance().log(5, "EVENT, call ShowStatusBar");
						WindowManager.LayoutParams attrs = getWindow().getAttributes();
						attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
						getWindow().setAttributes(attrs);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
					}
					catch (Throwable tr) { AppCore.getInstance().log(2, "call ShowStatusBar" , tr); }
	            	
		            if (savedBrightness<99)
		            {
		           		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		                // A saved value in (0, 1] is restored. Anything else, including a saved
		                // -1, restores -1, which lets the system brightness apply again.
		                // savedBrightness then returns to 100, so the next near reading saves a
		                // value again.
		                if (savedBrightness>0 && savedBrightness<=1) layoutParams.screenBrightness = savedBrightness;
		                else layoutParams.screenBrightness = -1.0f;

		                getWindow().setAttributes(layoutParams);
		            	savedBrightness=100.0f;
		            }
	                PhoneService.getConfig().setProximityState(2);
	            }
	        }

		}
		catch (Throwable tr) { AppCore.getInstance().log(2, "call onSensorChanged" , tr); }

    }


    /**
     * Returning true tells MediaPlayer that the error was handled, so its completion listener is
     * not called for it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        AppCore.getInstance().log(5, "WARNING, media player error " + Engine.intToString(what) + " " + Integer.toString(extra));
        return true;
    }


    /**
     * Starts call recording once both external storage permissions are granted. Otherwise it asks
     * for them with request code 139. The request goes out immediately, or 3 seconds after a
     * rationale toast when the system says a rationale should be shown for either permission.
     * onRequestPermissionsResult starts recording if the permission is granted.
     */
    public void StartCallRecording() {
        try {
            AppCore.getInstance().log(5, "EVENT, call StartCallRecording exec");

            try {
                final int P_GROUP_MEDIA = 139;

                int permissionCheck1 = ContextCompat.checkSelfPermission(MyApplication.appContext, Manifest.permission.READ_EXTERNAL_STORAGE);

                // Both read and write must already be granted; if only one of them is, a new
                // request asks for both.
                if (permissionCheck1 == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MyApplication.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    final String[] aPermvalue = new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    };

                    boolean bRequest = true;
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) || (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        bRequest = false;
                    }

                    if (bRequest) {
                        ActivityCompat.requestPermissions(this, aPermvalue, P_GROUP_MEDIA);
                    } else {
                        showToast(SettingsCache.appName + " " + getResources().getString(R.string.perm_rationale_callrec));
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ActivityCompat.requestPermissions(instance, new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    }, P_GROUP_MEDIA);
                                } catch (Throwable t) {
                                    AppCore.getInstance().log(2, "call: call recording request permission inner run: " + Integer.toString(P_GROUP_MEDIA), t);
                                }
                            }
                        }, 3000);
                    }
                }


            } catch (Throwable t) {
                AppCore.getInstance().log(3, "call: call recording storage permission request", t);
            }
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "call StartCallRecordingCheckPermission", t);
        }
    }


    /**
     * Highlights the chosen line at once, then tells the stack to switch to it, through the video
     * API when one is attached and otherwise through the engine. Without a stack, only the screen
     * changes.
     */
    public void onLineClicked(int line)
    {
        try
        {
            AppCore.getInstance().log(2, "EVENT, call, LineClicked: user selected line: "+Integer.toString(line));

            updateLineButtons(line, true);

            if(PhoneService.instance==null || PhoneService.instance.sipStack == null)
            {
                AppCore.getInstance().log(2, "ERROR, call, LineClicked SipStack instance is NULL");
                return;
            }

            WebPhoneApi sipStack = PhoneService.instance.sipStack;
            try
            {
                if (sipStack.videoApi != null)
                    sipStack.sendVideoCommand("setline", Engine.intToString(line));
                else if (sipStack.engine != null)
                    sipStack.engine.setLine(line);
            }
            catch (Throwable t)
            {
                sipStack.logError(2, "SIPStack SetLine");
            }

        }
        catch(Throwable t)
        { AppCore.getInstance().log(2, "call LineClicked", t); }
    }


    /**
     * Toggles mute on the displayed call. idleFlag holds the unmuted state; it is passed to the
     * stack and flipped only when the stack reports success. Example: with idleFlag true and no
     * "defmute" setting, direction is 2. If the engine's setMute returns true, idleFlag turns
     * false and the notification text becomes the microphone-muted message, shown with the pressed
     * background.
     */
    public void setMute(int direction)
    {
        try
        {
            if(PhoneService.instance==null || PhoneService.instance.sipStack == null)
            {
                return;
            }

            if(direction<0)
                direction = AppCore.getInstance().getIntSetting("defmute", 2, false);

            AppCore.getInstance().log(2, "EVENT, Call API_Mute: " + Boolean.toString(PhoneService.instance.idleFlag) + "; direction: " + Integer.toString(direction));

            WebPhoneApi sipStack = PhoneService.instance.sipStack;
            boolean bDone;
            if (sipStack.videoApi != null)
            {
                bDone = sipStack.sendVideoCommand("mute", Engine.boolToString(PhoneService.instance.idleFlag) + "," + Integer.toString(direction));
            }
            else
            {
                PhoneApi engine = sipStack.engine;
                bDone = engine == null ? false : engine.setMute(activeCallId, PhoneService.instance.idleFlag, direction);
            }
            if( bDone )
            {
                PhoneService.instance.idleFlag=!PhoneService.instance.idleFlag;
            }


            String sNotification = "";
            // The screen follows idleFlag whether or not the request succeeded, so a failed
            // request redraws the unchanged state.
            if(PhoneService.instance.idleFlag)
            {
                sNotification = getResources().getString(R.string.unmuted);
                AppCore.getInstance().log(1, "EVENT, " + sNotification);
                muteLayout.setBackgroundColor(getResources().getColor(R.color.transparent));

            }
            else
            {
                sNotification = getResources().getString(R.string.muted);
                if(direction==2) sNotification = getResources().getString(R.string.muted_mic);
                if(direction==3) sNotification = getResources().getString(R.string.muted_both);

                AppCore.getInstance().log(1, "EVENT, " + sNotification);
                muteLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));

            }

            // Counted in slot 2 for the button ordering.
            countCallFunctionClick(2);
        }
        catch(Throwable t)
        { AppCore.getInstance().log(2, "call Mute", t); }
    }


    /**
     * Keeps the usage tally in the "callfunctionsbtnusage" setting as nine comma-separated
     * counters. Their order is conference, transfer, mute, hold, speaker, numpad, bluetooth, chat,
     * video, the same order AddCallFunctions sorts. pos adds one to its counter and records that
     * function as the last one clicked; numpad records "". Nothing happens when the setting is
     * null or empty; AddCallFunctions writes the default list.
     */
    public void countCallFunctionClick(int pos)
    {
        // progress marker, reported when something fails
        int stage = 0;
        try
        {
            String btnUsage = AppCore.getInstance().getSetting("callfunctionsbtnusage", false);
            if(btnUsage==null) return;
            stage = 1;
            if(btnUsage.length()<=0) return;
            stage = 2;
            String[] parts = btnUsage.split(",");
            stage = 3;
            int[] iparts = new int[parts.length];

            boolean bOver = false;
            stage = 4;

            // Parts that cannot be parsed count as 0. Any stored value above 20 or below -20 marks
            // the whole tally for halving.
            for(int i=0;i<parts.length;i++)
            {
                iparts[i] = AppCore.toInt(parts[i], 0);

                if(iparts[i]>20 || iparts[i]<-20)
                {
                    bOver = true;
                }
            }

            stage = 5;
            switch (pos)
            {
                case 0:
                {
                    iparts[0]++;
                    AppCore.getInstance().setSetting("callfunctions_lastclicked", "conference");
                    break;
                }
                case 1:
                {
                    iparts[1]++;
                    AppCore.getInstance().setSetting("callfunctions_lastclicked", "transfer");
                    break;
                }
                case 2:
                {
                    iparts[2]++;
                    AppCore.getInstance().setSetting("callfunctions_lastclicked", "mute");
                    break;
                }
                case 3:
                {
                    iparts[3]++;
                    AppCore.getInstance().setSetting("callfunctions_lastclicked", "hold");
                    break;
                }
                case 4:
                {
                    iparts[4]++;
                    AppCore.getInstance().setSetting("callfunctions_lastclicked", "speaker");
                    break;
                }
                case 5:
                {
                    iparts[5]++;
                    AppCore.getInstance().setSetting("callfunctions_lastclicked", "");
                    break;
                }
                case 6:
                {
                    iparts[6]++;
                    AppCore.getInstance().setSetting("callfunctions_lastclicked", "bluetooth");
                    break;
                }
                case 7:
                {
                    iparts[7]++;
                    AppCore.getInstance().setSetting("callfunctions_lastclicked", "chat");
                    break;
                }
                case 8:
                {
                    iparts[8]++;
                    AppCore.getInstance().setSetting("callfunctions_lastclicked", "video");
                    break;
                }
                default:
                    break;
            }



            // Halving happens after the increment and uses integer division. Example:
            // "21,5,9,8,10,12,1,3,0" with pos 2 first raises mute to 10, then halves everything to
            // "10,2,5,4,5,6,0,1,0".
            if(bOver)
            {
                for(int i=0;i<parts.length;i++)
                {
                    iparts[i] = iparts[i] / 2;
                }
            }

            stage = 6;
            // Exactly nine counters are written back, so a longer list is cut to nine. A stored
            // list with fewer than nine parts makes an index throw at stage 5 or 6; the catch logs
            // the stage and the setting stays unchanged.
            btnUsage = Integer.toString(iparts[0]) + "," + Integer.toString(iparts[1]) + "," + Integer.toString(iparts[2]) + "," + Integer.toString(iparts[3]) + "," + Integer.toString(iparts[4]) + "," + Integer.toString(iparts[5]) + "," + Integer.toString(iparts[6]) + "," + Integer.toString(iparts[7]) + "," + Integer.toString(iparts[8]) ;

            stage = 7;
            AppCore.getInstance().setSetting("callfunctionsbtnusage", btnUsage);
        }
        catch(Throwable t)
        { AppCore.getInstance().log(2, "call CFUsageClickCount ("+stage+") ", t); }
    }


    public void updateLineButtons(int linePar, boolean bImmediate)
    {
        try
        {
            // Without a details cache there is nothing to choose from, so linePar is refreshed as
            // given and activeCallId is left alone.
            if (PhoneService.callDetailsCache == null)
            {
                if (multilineLayout != null) multilineLayout.setVisibility(View.GONE);

                refreshInfo(linePar, bImmediate);

                return;
            }


            PhoneService.lastStackTime = Engine.nowMillis();
            int line = linePar;
            // Values above 1000 ask the engine for its current line, or give -1 when there is no
            // engine.
            if (line > 1000)
            {
                PhoneApi engine = PhoneService.instance.sipStack.engine;
                if (engine != null && engine.engine != null)
                    line = engine.getLine();
                else
                    line = -1;

                if (PhoneService.callDetailsCache.get(line) == null || PhoneService.callDetailsCache.get(line).size() < 6)
                {
                    for (Map.Entry<Integer, List<String>> entry : PhoneService.callDetailsCache.entrySet())
                    {
                        if (entry == null)
                            continue;

                        // look for a line which would show on the screen
                        if (entry.getValue().get(4) != null && entry.getValue().get(4).length() > 2)
                            continue;

                        int linei = entry.getKey();
                        if (linei <= 0 || linei >= 10)
                            continue;

                        AppCore.getInstance().log(2, "WARNING, call, UpdateLineButtons found best line: " + Integer.toString(line));
                        line = linei;
                    }

                }
            }

            // Set before the refresh so that every stack call reading activeCallId targets the
            // chosen line.
            activeCallId = line;

            // getNrOfActiveCalls counts the lines that have not ended; with 0 or 1 there is
            // nothing to switch between.
            if (getNrOfActiveCalls() < 2)
            {
                if (multilineLayout != null) multilineLayout.setVisibility(View.GONE);

                refreshInfo(line, bImmediate);

                // if this line already ended, refresh the other lines too
                if (PhoneService.callDetailsCache != null && PhoneService.callDetailsCache.get(line).size() > 5 && PhoneService.callDetailsCache.get(line).get(4).length() > 2)
                {
                    for (Map.Entry<Integer, List<String>> entry : PhoneService.callDetailsCache.entrySet())
                    {
                        if (entry == null)
                            continue;

                        if (entry.getValue().get(4) != null && entry.getValue().get(4).length() > 2)
                            continue;

                        int linei = entry.getKey();
                        if (linei <= 0 || linei >= 10)
                            continue;

                        refreshInfo(linei, bImmediate);
                    }

                }

                return;
            }


            // All four buttons first get the normal button color, so only the chosen line carries
            // the accent after the next block.
            line1Button.setBackgroundColor(Color.parseColor(AppCore.getInstance().getButtonColor(this)));

            line2Button.setBackgroundColor(Color.parseColor(AppCore.getInstance().getButtonColor(this)));
            line3Button.setBackgroundColor(Color.parseColor(AppCore.getInstance().getButtonColor(this)));
            line4Button.setBackgroundColor(Color.parseColor(AppCore.getInstance().getButtonColor(this)));

            if (multilineLayout != null && multilineLayout.getVisibility() != View.VISIBLE)
                multilineLayout.setVisibility(View.VISIBLE);


            AppCore.getInstance().log(2, "EVENT, call, UpdateLineButtons, line: " + Integer.toString(line));

            if (line == 1) line1Button.setBackgroundColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));
            else if (line == 2) line2Button.setBackgroundColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));
            else if (line == 3) line3Button.setBackgroundColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));
            else if (line == 4) line4Button.setBackgroundColor(Color.parseColor(AppCore.getInstance().getAccentColor(this)));

            // A line button is visible only when the cache has a non-empty list for its line;
            // lines above 4 have no button.
            if (PhoneService.callDetailsCache.get(1) != null && PhoneService.callDetailsCache.get(1).size() > 0) line1Button.setVisibility(View.VISIBLE);
            else line1Button.setVisibility(View.GONE);

            if (PhoneService.callDetailsCache.get(2) != null && PhoneService.callDetailsCache.get(2).size() > 0) line2Button.setVisibility(View.VISIBLE);
            else line2Button.setVisibility(View.GONE);

            if (PhoneService.callDetailsCache.get(3) != null && PhoneService.callDetailsCache.get(3).size() > 0) line3Button.setVisibility(View.VISIBLE);
            else line3Button.setVisibility(View.GONE);

            if (PhoneService.callDetailsCache.get(4) != null && PhoneService.callDetailsCache.get(4).size() > 0) line4Button.setVisibility(View.VISIBLE);
            else line4Button.setVisibility(View.GONE);


            refreshInfo(line, bImmediate);

        }
        catch(Throwable t)
        { AppCore.getInstance().log(2, "call UpdateLineButtons", t); }
    }


    /**
     * Shows the details of one line. It copies the line's number and name into the static fields,
     * starts a contact lookup, chooses the visible button rows from the line's direction and state
     * values, marks hold and mute, and asks the engine for the line's status text. The cached list
     * for the line must hold at least six values.
     */
    public void refreshInfo(int line, boolean bImmediate)
    {
        try
        {
            if(PhoneService.instance==null || PhoneService.instance.sipStack == null)
            {
                // log this only if the last warning is old enough (3 hours)
                boolean bWarningReady = false;
                if(AppCore.getInstance().lastWarningTime == 0)
                {
                    bWarningReady = true;
                }
                else
                {
                    if(Engine.nowMillis() - AppCore.getInstance().lastWarningTime >= 60*60*3*1000) bWarningReady = true;
                    if(SystemClock.elapsedRealtime() - AppCore.getInstance().lastWarningTime < 0) bWarningReady = true;
                }

                if(bWarningReady) AppCore.getInstance().log(2, "ERROR, call, RefreshInfo SipStack instance is NULL");

                return;
            }


            // Missing or short details leave the screen untouched.
            if(PhoneService.callDetailsCache == null || PhoneService.callDetailsCache.get(line) == null || PhoneService.callDetailsCache.get(line).size() < 6)
            {
                AppCore.getInstance().log(2, "ERROR, call, RefreshInfo epHM is NULL; line: "+Integer.toString(line));
                return;
            }

            List<String> epHM = PhoneService.callDetailsCache.get(line);

            PhoneApi engine = PhoneService.instance.sipStack.engine;
            String sLineDetails;
            if(engine != null && engine.engine != null)
                sLineDetails = engine.getLineDetails(line);
            else
                sLineDetails = "";
            if(sLineDetails == null) sLineDetails="";

            String[] slines = sLineDetails.split(",");

            String address = "";
            if(slines != null && slines.length > 5)
                address = slines[2];

            // Cached values used here, by index: 0 number, 1 direction, 3 and 4 call state, 7
            // mute, 8 hold, 9 name.
            remoteNumber = epHM.get(0);
            remoteName = epHM.get(9);

            // A new lookup is started on every refresh; the previous task is not cancelled here.
            contactDetailsTask = new CallAsyncTask();
            contactDetailsTask.execute(new Context[]{this});
            PhoneService.defaultCallName = remoteName;


            if(hangupLayout==null) AppCore.getInstance().log(2, "ERROR, call RefreshInfo hangupLayout 3 is NULL");
            if(incomingLayout==null) AppCore.getInstance().log(2, "ERROR, call RefreshInfo incomingLayout 3 is NULL");
            if(callfunctionsLayout==null) AppCore.getInstance().log(2, "ERROR, call RefreshInfo callFunctionsLayout 3 is NULL");
            if(incomingVideoLayout==null) AppCore.getInstance().log(2, "ERROR, call RefreshInfo incomingVideoLayout 3 is NULL");
            if(acceptVideoCheckbox==null) AppCore.getInstance().log(2, "ERROR, call RefreshInfo acceptVideoCheckbox 3 is NULL");

            // Direction 1 always gets the in-call layout and the function buttons. Otherwise, a
            // fourth value shorter than 3 characters shows the accept and reject row, and a fifth
            // value shorter than 3 shows the in-call layout. Anything else hides the functions,
            // which is the case once the call has ended.
            int direction = AppCore.toInt( epHM.get(1), 0 );
            if(direction == 1)
            {
                hangupLayout.setVisibility(View.VISIBLE);
                incomingLayout.setVisibility(View.GONE);
                callfunctionsLayout.setVisibility(View.VISIBLE);
                incomingVideoLayout.setVisibility(View.GONE);

                AddCallFunctions();
            }
            else if (epHM.get(3) == null || epHM.get(3).length() < 3)
            {
                hangupLayout.setVisibility(View.INVISIBLE);
                incomingLayout.setVisibility(View.VISIBLE);
                callfunctionsLayout.setVisibility(View.GONE);
                incomingVideoLayout.setVisibility(View.GONE);

            }
            else if (epHM.get(4) == null || epHM.get(4).length() < 3)
            {
                hangupLayout.setVisibility(View.VISIBLE);
                incomingLayout.setVisibility(View.GONE);
                callfunctionsLayout.setVisibility(View.VISIBLE);
                incomingVideoLayout.setVisibility(View.GONE);
            }
            else
            {
                hangupLayout.setVisibility(View.VISIBLE);
                incomingLayout.setVisibility(View.GONE);
                callfunctionsLayout.setVisibility(View.INVISIBLE);

                incomingVideoLayout.setVisibility(View.GONE);
            }

            // Only the exact text "false" in the hold value clears alarmWakeup and draws
            // holdLayout2 pressed; any other text sets alarmWakeup and clears the highlight. The
            // mute value sets idleFlag and muteLayout the same way.
            String onhold =  epHM.get(8);
            String muted =  epHM.get(7);

            if (onhold.equals("false"))
            {
                PhoneService.instance.alarmWakeup = false;
                holdLayout2.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
            }
            else
            {
                PhoneService.instance.alarmWakeup = true;
                holdLayout2.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            if (muted.equals("false"))
            {
                PhoneService.instance.idleFlag=false;
                muteLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
            }
            else
            {
                PhoneService.instance.idleFlag=true;
                muteLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            }



            // Decides whether a status notification is needed. More than one live call stamps
            // lastStackTime and notifies; none clears the stamp and skips. A single call notifies
            // only within 5 seconds of the last multi-call stamp. Example: two calls refresh at
            // time 0 and one ends; a refresh at 3 seconds still notifies, one at 6 seconds does
            // not.
            boolean bNeedNoti = true;
            try
            {
                int activeCallCount;
                // Reads through Call.instance, which is normally this activity; with no instance,
                // a single call is assumed.
                if (Call.instance != null)
                    activeCallCount = Call.instance.getNrOfActiveCalls();
                else
                    activeCallCount = 1;


                if(activeCallCount>1)
                {
                    PhoneService.lastStackTime = Engine.nowMillis();
                }
                else if(activeCallCount<1)
                {
                    PhoneService.lastStackTime = 0;
                    bNeedNoti = false;
                }
                else
                {
                    boolean bWarningReady = false;
                    if(PhoneService.lastStackTime == 0)
                    {
                        bWarningReady = true;
                    }
                    else
                    {
                        if(Engine.nowMillis() - PhoneService.lastStackTime >= 1000*5) bWarningReady = true;
                        if(SystemClock.elapsedRealtime() - PhoneService.lastStackTime < 0) bWarningReady = true;
                    }

                    if(bWarningReady) bNeedNoti = false;
                }

            }
            catch(Throwable t)
            {
                AppCore.getInstance().log(3, "phoneservice AddToCallLog", t);
                bNeedNoti = false;
            }

            if(bNeedNoti)
            {
                if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
                {
                    // bImmediate fetches the status now. Otherwise the fetch runs 5 seconds later,
                    // and any earlier pending fetch is dropped first.
                    if (bImmediate)
                    {
                        PhoneApi statusEngine = PhoneService.instance.sipStack.engine;
                        String notStr;
                        if (statusEngine == null)
                            notStr = "Not Initialized";
                        else
                            notStr = statusEngine.getStatus(line, 0);
                        if (notStr != null && notStr.length() > 0)
                        {
                            if(notStr.indexOf(", ")<0)
                            { notStr = "EVENT,STATUS," + Integer.toString(line) + "," + notStr; }

                            AppCore.getInstance().log(2, "EVENT,Call process multiline notification (d): " + notStr);
                            PhoneService.instance.processNotification(notStr);
                        }
                    }
                    else
                    {
                        if (refreshHandler != null) refreshHandler.removeCallbacksAndMessages(null);
                        refreshHandler = null;

                        refreshHandler = new Handler();
                        refreshHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {

                                    // The service and stack are checked again here because they
                                    // can go away during the 5 second wait.
                                    if (PhoneService.instance == null)
                                    {
                                        AppCore.getInstance().log(2, "ERROR, call RefreshInfo inner PhoneService.instance is NULL");
                                        return;
                                    }
                                    else if (PhoneService.instance.sipStack == null)
                                    {
                                        AppCore.getInstance().log(2, "ERROR, call RefreshInfo inner sipstack is NULL");
                                        return;
                                    }
                                    PhoneApi statusEngine = PhoneService.instance.sipStack.engine;
                                    String notStr;
                                    if (statusEngine == null)
                                        notStr = "Not Initialized";
                                    else
                                        notStr = statusEngine.getStatus(line, 0);
                                    if (notStr != null && notStr.length() > 0)
                                    {
                                        if (notStr.indexOf(", ") < 0) {notStr = "EVENT,STATUS," + Integer.toString(line) + "," + notStr;}

                                        AppCore.getInstance().log(2, "EVENT,Call process multiline notification (d): " + notStr);
                                        PhoneService.instance.processNotification(notStr);
                                    }
                                }
                                catch (Throwable t)
                                {
                                    AppCore.getInstance().log(2, "call RefreshInfoPostDelayed", t);
                                }
                            }
                        }, 5000);
                    }
                }
            }

        }
        catch(Throwable t)
        {
            AppCore.getInstance().log(2, "call RefreshInfo", t);
        }

    }


    /**
     * The local socket fields start closed, with local socket use enabled.
     */
    public Call() {
        new ArrayList<>();
        localSocket = null;
        localServerSocket = null;
        localSocketActive = false;
        localSocketEnabled = true;
    }


    /**
     * Returns a display name for the number. When nothing is found it returns the number itself if
     * return_number is set, else "". With the app's own contacts it runs the same three tiers as
     * getContactNameFromNumber(String) but returns the entry's first value. With device contacts
     * it tries in order an exact query, a fuzzy query on the formatted number, an exact phonebook
     * match, a fuzzy query on the raw number and a fuzzy phonebook match. The first non-empty name
     * wins, and step is logged on failure.
     */
    public static String getContactNameFromNumber(String phone_number_to_resolve, boolean return_number) {
        String res = "";
        Cursor phones = null;
        int step = 1;

        try {
            // A null or blank number returns "" at once, even when return_number is set.
            if (phone_number_to_resolve == null || phone_number_to_resolve.trim().length() < 1)
                return res;
            phone_number_to_resolve = phone_number_to_resolve.trim();
            step = 2;
            boolean searchOK = false;

            if( AppCore.getInstance().useOwnContacts() ){

                step=3;
                String formattedNumber = "";
                try {
                    // The country-aware format is used only for a two-letter locale country on API
                    // 21 or later. If formatting throws, formattedNumber stays "".
                    String country = MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry();
                    if (country != null && country.length() == 2 && AppCore.getApiLevel() >= 21 )
                        formattedNumber = PhoneNumberUtils.formatNumber(phone_number_to_resolve, country);
                    else
                        formattedNumber = PhoneNumberUtils.formatNumber(phone_number_to_resolve);
                }catch (Throwable e) {
                    AppCore.getInstance().log(3, "call GetContactNameFromNumber format pNumber2", e);
                }
                if (formattedNumber == null) formattedNumber = "";

                String exact="", formatted="", incomplete = "";
                if(AppCore.contacts!=null){
                    step=4;
                    for (Map.Entry<String, List<String>> entry : AppCore.contacts.entrySet()) {
                        List<String> values = entry.getValue();
                        if(values!=null && values.size()>=5) {
                            String[] numbers = values.get(1).split(",");
                            if(numbers==null)
                                continue;
                            for (int i = 0; i < numbers.length; i++) {
                                if(numbers[i]==null || numbers[i].length()<1 )
                                    continue;
                                // Exact, formatted and fuzzy results are kept apart and chosen in
                                // that order below. Within a tier, the last matching contact in
                                // map order wins, because each break ends only that contact's
                                // loop.
                                if( numbers[i].equalsIgnoreCase(phone_number_to_resolve) ) {
                                    exact = values.get(0);
                                    break;
                                }else if( numbers[i].equalsIgnoreCase(formattedNumber)) {
                                    formatted = values.get(0);
                                    break;
                                }else if( (numbers[i].length()>6 && formattedNumber.length()>5 && numbers[i].indexOf(formattedNumber)>=0) || numbers[i].equalsIgnoreCase("+"+formattedNumber) || numbers[i].equalsIgnoreCase("00"+formattedNumber) || formattedNumber.equalsIgnoreCase("+"+numbers[i]) || formattedNumber.equalsIgnoreCase("00"+numbers[i])) {
                                    incomplete = values.get(0);
                                    break;
                                }
                            }
                        }
                    }
                }

                if(exact==null)
                    exact = "";
                if(formatted==null)
                    formatted = "";
                if(incomplete==null)
                    incomplete = "";

                if( exact.length()>0 ) {
                    res = exact;
                }else if( formatted.length()>0 ) {
                    res = formatted;
                }else if (incomplete.length() > 0) {
                    res = incomplete;
                }else if (return_number){
                    res = phone_number_to_resolve;
                }

                searchOK = true;
            }

            // The device contact search runs only when the own list was not used.
            if( !searchOK ){
                String formattedNumber = "";
                step = 5;
                // First device query: exact equality with the trimmed number.
                phones = MyApplication.getAppContext().getContentResolver().query(contactsUri, new String[]{displayNameColumn}, numberColumn + " = ?", new String[]{phone_number_to_resolve}, null);
                if (phones != null && phones.moveToFirst()) {
                    res = phones.getString(phones.getColumnIndex(displayNameColumn));
                    if (res != null && res.length() > 0)
                        searchOK = true;
                }
                if (phones != null) {
                    try { phones.close(); } catch (Throwable e) {}
                    phones = null;
                }
                try {
                    String country = MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry();
                    if (country != null && country.length() == 2 && AppCore.getApiLevel() >= 21)
                        formattedNumber = PhoneNumberUtils.formatNumber(phone_number_to_resolve, country);
                    else
                        formattedNumber = PhoneNumberUtils.formatNumber(phone_number_to_resolve);
                }catch (Throwable e) {
                    AppCore.getInstance().log(3, "call GetContactNameFromNumber format number", e);
                }

                // The formatted-number query runs only when formatting produced text, and all
                // eight of its arguments are formattedNumber.
                if (!searchOK && formattedNumber != null && formattedNumber.length() > 0) {
                    step = 7;
                    // Uses the same fuzzy clauses as the id search, minus exact equality: a suffix
                    // match in either direction with the length limits of 6 and 5, or equality
                    // after putting "+" or "00" in front of either side.
                    phones = MyApplication.getAppContext().getContentResolver().query(contactsUri, new String[]{displayNameColumn}, "(LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' || " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE '%' || ?) OR ? = '+' || " + numberColumn + " OR ? = '00' || " + numberColumn + " OR " + numberColumn + " = '+' || ? OR " + numberColumn + " = '00' || ?", new String[]{formattedNumber, formattedNumber, formattedNumber, formattedNumber, formattedNumber, formattedNumber, formattedNumber, formattedNumber}, null);
                    step = 8;
                    if (phones != null && phones.moveToFirst()) {
                        res = phones.getString(phones.getColumnIndex(displayNameColumn));
                        if (res != null && res.length() > 0)
                            searchOK = true;
                    }
                    if (phones != null) {
                        try { phones.close(); } catch (Throwable e) {}
                        phones = null;
                    }
                }
                step = 9;
                if( !searchOK ) {
                    // The phonebook is loaded only when it is empty, and once more at step 14 if
                    // it is still empty.
                    if (AppCore.phonebook == null || AppCore.phonebook.size() < 1)
                        AppCore.getInstance().loadPhonebook();
                    if (AppCore.phonebook != null && AppCore.phonebook.size() > 0) {
                        String lowerNumber = phone_number_to_resolve.toLowerCase();
                        step = 10;
                        int num_len = lowerNumber.length();
                        int sz = AppCore.phonebook.size();
                        for (int i = 0; i < sz; i++) {
                            // phonebook entries are stored as "number#_#name"
                            String entry = AppCore.phonebook.get(i);
                            // Phonebook entries are split at the first "#_#". An entry that starts
                            // with the marker has no number part and is skipped.
                            if (entry != null && entry.indexOf("#_#") >= 1) {
                                String str = entry.substring(0, entry.indexOf("#_#")).toLowerCase().trim();
                                // Equal length together with a match at index 0 means the trimmed,
                                // lowercased number part equals the lowercased input. Example:
                                // "201#_# Front desk" with input "201" returns "Front desk".
                                if ((str.length() == num_len && str.indexOf(lowerNumber) == 0)) {
                                    res = entry.substring(entry.indexOf("#_#") + 3, entry.length()).trim();
                                    searchOK = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                step = 11;
                if( !searchOK ) {
                    // The fuzzy device query runs again, now with the raw number as all eight
                    // arguments.
                    phones = MyApplication.getAppContext().getContentResolver().query(contactsUri, new String[]{displayNameColumn}, "(LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' || " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE '%' || ?) OR ? = '+' || " + numberColumn + " OR ? = '00' || " + numberColumn + " OR " + numberColumn + " = '+' || ? OR " + numberColumn + " = '00' || ?", new String[]{phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve}, null);
                    step = 12;
                    if (phones != null && phones.moveToFirst()) {
                        step = 13;
                        res = phones.getString(phones.getColumnIndex(displayNameColumn));
                        if (res != null && res.length() > 0)
                            searchOK = true;
                    }
                    if (phones != null) {
                        try { phones.close(); } catch (Throwable e) {}
                        phones = null;
                    }

                    step = 14;
                    if( !searchOK ) {
                        if (AppCore.phonebook == null || AppCore.phonebook.size() < 1)
                            AppCore.getInstance().loadPhonebook();
                        if (AppCore.phonebook != null && AppCore.phonebook.size() > 0) {
                            step = 15;
                            // The input itself is lowercased here, so a fallback at step 17
                            // returns the lowercased number.
                            phone_number_to_resolve = phone_number_to_resolve.toLowerCase();
                            int num_len = phone_number_to_resolve.length();
                            int sz = AppCore.phonebook.size();
                            for (int i = 0; i < sz; i++) {
                                String entry = AppCore.phonebook.get(i);
                                if (entry != null && entry.indexOf("#_#") >= 1) {
                                    String str = entry.substring(0, entry.indexOf("#_#"));
                                    if (str != null) {
                                        str = str.toLowerCase().trim();
                                        int step2 = 16;
                                        // Fuzzy phonebook match: containment in either direction,
                                        // with the containing side over 6 characters and the
                                        // contained side over 5, or equality after a "+" or "00"
                                        // prefix. Example: the entry number "36201234567" matches
                                        // the input "+36201234567" through the "+" rule.
                                        if ((str.length() > 6 && num_len > 5 && str.indexOf(phone_number_to_resolve) >= 0) || (str.length() > 5 && num_len > 6 && phone_number_to_resolve.indexOf(str) >= 0) || phone_number_to_resolve.equals("+" + str) || phone_number_to_resolve.equals("00" + str) || str.equals("+" + phone_number_to_resolve) || str.equals("00" + phone_number_to_resolve)) {
                                            res = entry.substring(entry.indexOf("#_#") + 3, entry.length()).trim();
                                            searchOK = true;
                                            step = step2;
                                            break;
                                        }
                                        step = step2;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            step = 17;
            // A search that found nothing, or only an empty name, falls back to the number or to
            // "", depending on return_number.
            if (!searchOK || res == null || res.length() <= 0) {
                if( return_number )
                    res = phone_number_to_resolve;
                else
                    res = "";
            }
        }
        catch (Throwable e) {
            AppCore.getInstance().log(3, "call GetContactNameFromNumber "+Engine.intToString(step), e);

        }finally {
            // Closes a cursor left open when an exception skipped the close that follows its
            // query.
            if( phones != null )
                try { phones.close(); } catch (Throwable e) {}
        }

        return res;
    }


    /**
     * Makes a bitmap background tile in both directions. Only bitmap backgrounds are changed;
     * other drawables and a missing background are left as they are.
     */
    public static void FixBackgroundRepeat(View view) {
        try {
            Drawable bg = view.getBackground();
            if (bg != null) {
                if (bg instanceof BitmapDrawable) {
                    BitmapDrawable bmp = (BitmapDrawable) bg;
                    bmp.mutate(); // make sure that we aren't sharing state anymore
                    bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);  // REPEATING PATTERN
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().log(2, "call FixBackgroundRepeat", e);
        }
    }


    /**
     * Answers the incoming call. It marks the call answered, switches to the in-call layout with
     * the function buttons, and accepts the displayed call, passing -2 when no call id is known.
     * The layout fields are used without null checks, so a missing row ends in the catch before
     * the stack is called.
     */
    public void acceptCall(){
        try{
            PhoneService.callAnswered = true;
            hangupLayout.setVisibility(View.VISIBLE);
            incomingLayout.setVisibility(View.GONE);
            callfunctionsLayout.setVisibility(View.VISIBLE);
            incomingVideoLayout.setVisibility(View.GONE);
            AddCallFunctions();
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                if( activeCallId<0 )
                    PhoneService.instance.sipStack.acceptCall(-2);
                else
                    PhoneService.instance.sipStack.acceptCall(activeCallId);
            }
        }
        catch (Throwable e) {
            AppCore.getInstance().log(3, "call AcceptCall", e);
        }

    }


    /**
     * Formats the duration as the prefix, a space, the hours unpadded, a colon and the minutes
     * padded to two digits. Example: h 1, m 5 and prefix "Call" show "Call 1:05"; m 15 shows "Call
     * 1:15".
     */
    public void showDuration(int h,int m,String prefix){
        try{
            if(m<10){
                timeText.setText(prefix+" "+Integer.toString(h)+":0"+Integer.toString(m));
            }
            else{
                timeText.setText(prefix+" "+Integer.toString(h)+":"+Integer.toString(m));
            }
        }
        catch (Throwable e) {
            AppCore.getInstance().log(2, "call DisplayDuration",e);
        }
    }


    /**
     * Copies the ten transfer settings of preset index into the stack's unsuffixed parameters; for
     * index 3 the keys are names like "transfertype3". It then opens the transfer dialog with
     * number prefilled.
     */
    public void specialTransfer(int index, String number){
        try{
            // copy the transfer settings of the chosen set into the active ones
            PhoneService.instance.sipStack.setParameter("transfertype", AppCore.getInstance().getSetting("transfertype" + Integer.toString(index)));
            PhoneService.instance.sipStack.setParameter("transfwithreplace", AppCore.getInstance().getSetting("transfwithreplace" + Integer.toString(index)));
            PhoneService.instance.sipStack.setParameter("allowreplace", AppCore.getInstance().getSetting("allowreplace" + Integer.toString(index)));
            PhoneService.instance.sipStack.setParameter("discontransfer", AppCore.getInstance().getSetting("discontransfer" + Integer.toString(index)));
            PhoneService.instance.sipStack.setParameter("disconincomingrefer", AppCore.getInstance().getSetting("disconincomingrefer" + Integer.toString(index)));
            PhoneService.instance.sipStack.setParameter("inversetransfer", AppCore.getInstance().getSetting("inversetransfer" + Integer.toString(index)));
            PhoneService.instance.sipStack.setParameter("transferdelay", AppCore.getInstance().getSetting("transferdelay" + Integer.toString(index)));
            PhoneService.instance.sipStack.setParameter("newdialogforrefer", AppCore.getInstance().getSetting("newdialogforrefer" + Integer.toString(index)));
            PhoneService.instance.sipStack.setParameter("useserverdomainforrefer", AppCore.getInstance().getSetting("useserverdomainforrefer" + Integer.toString(index)));
            PhoneService.instance.sipStack.setParameter("holdontransfer", AppCore.getInstance().getSetting("holdontransfer" + Integer.toString(index)));
            showCallTransferDialog(number);
        }
        catch (Throwable e) {
            AppCore.getInstance().log(2, "call SpecialTransfer", e);
        }
    }


    /**
     * Shows a status line on the call screen and colors it. An unchanged (CallerID, CallerInfo)
     * pair, a null argument or a missing status view changes nothing. Registration and
     * authentication statuses are dropped. "Initialized" and "midcall" are renamed, and
     * callStatusText is appended to STATUS and EVENT lines before translation. Example: "midcall"
     * with "STATUS" and callStatusText " (2)" shows the translation of "Speaking (2)" in the
     * accent color.
     */
    public void DisplayStatus(String CallerID, String CallerInfo)
    {
        try {
            if(statustxt != null && CallerID != null && CallerInfo != null  && ((this.CallerID==null) || !this.CallerID.equals(CallerID) || this.CallerInfo==null || !this.CallerInfo.equals(CallerInfo)))
            {
                this.CallerID = CallerID;
                this.CallerInfo = CallerInfo;

                // registration and authentication statuses are not shown on the call screen
                if (CallerID.toLowerCase().indexOf("registered") < 0 && CallerID.toLowerCase().indexOf("authenticated") < 0)
                {
                    if (CallerID.equals("Initialized")) CallerID = "Preparing...";
                    else if (CallerID.equalsIgnoreCase("midcall")) CallerID = "Speaking";

                    if (Call.callStatusText != null && Call.callStatusText.length()>0 && (CallerInfo.equals("STATUS") || CallerInfo.equals("EVENT")) )
                        CallerID += callStatusText;

                    String displayText;
                    // Only the "Call duration: " prefix is translated; the time after it stays as
                    // it is.
                    if (CallerID.toLowerCase().indexOf("call duration:") >= 0) {
                        displayText = CallerID.replace("Call duration: ",  PhoneService.translateText("Call duration: "));
                    } else if (CallerID.toLowerCase().indexOf("registered. credit:") >= 0 || CallerID.toLowerCase().indexOf("registered credit:") >= 0) {
                        displayText = CallerID.replace("Registered. Credit: ",  PhoneService.translateText("Registered. Credit: "));
                    } else {
                        displayText = PhoneService.translateText(CallerID);
                    }

                    statustxt.setText(displayText);

                     // Active call states and chat get the accent color. Among the other states,
                     // when the brand is 58 or the text has no "success", STATUS and EVENT lines
                     // are white, or grey while callcount2 is -1; brand 58 overrides both to the
                     // accent. WARNING and ERROR lines, and failed registrations, get their own
                     // fixed colors. Any other text containing "success" gets one more fixed
                     // color.
                     if(CallerID.equals("Registered") || CallerID.equals("Registered.") || CallerID.equals("InProgress") || CallerID.equals("Ringing") || CallerID.equals("InCall") || CallerID.equals("Speaking")  || CallerID.equals("MidCall") || CallerID.indexOf("Speaking")>=0 || CallerID.equals("Chat") || CallerID.indexOf("Registered")>=0 )
                    {
                        statustxt.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor((Context) Call.this)));
                    }
                    else if (Engine.brandId == 58 || CallerID.toLowerCase().indexOf("success")<0 )
                    {
                        if(CallerInfo.equals("STATUS") || CallerInfo.equals("EVENT"))
                        {
                            statustxt.setTextColor( callcount2==-1 ?
                                            Color.parseColor("#CCCCCC") :
                                            Color.parseColor("#FFFFFF")
                            );

                            if (Engine.brandId == 58) {
                                statustxt.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor((Context) Call.this)));
                            }
                        }
                        else if(CallerInfo.equals("WARNING"))
                            statustxt.setTextColor(Color.parseColor("#D28F00"));
                        else if(CallerInfo.equals("ERROR")||CallerID.indexOf("Register Failed")>=0||CallerID.indexOf("Not registered")>=0)
                            statustxt.setTextColor(Color.parseColor("#FF0000"));

                    }
                    else {
                        statustxt.setTextColor(Color.parseColor("#4EC200"));
                    }

                    // avatarView is the same view as contactImage, so the later call in each
                    // branch decides. The picture is hidden with no live call and shown with one
                    // or more.
                    if(avatarView != null && contactImage != null) {
						if (getNrOfActiveCalls() < 1) {
							avatarView.setVisibility(View.GONE);
							contactImage.setVisibility(View.GONE);
						} else if (getNrOfActiveCalls() == 1) {
							avatarView.setVisibility(View.GONE);
							contactImage.setVisibility(View.VISIBLE);
						} else if (getNrOfActiveCalls() > 1) {
							contactImage.setVisibility(View.GONE);
							avatarView.setVisibility(View.VISIBLE);
						}
					}
                }
            }
        }
        catch(Throwable T)
        {
            AppCore.getInstance().log(2,"call DisplayStatus" ,T);
        }
    }


	/**
	 * Rebuilds the row of call function buttons. The usage tally is sorted, highest first,
	 * together with the function names. The row then gets the numpad button, the last clicked
	 * function and the top-ranked functions. As soon as three functions are in, the More button is
	 * appended and the method returns. Example: with the default tally and "mute" last clicked,
	 * the row ends up as numpad, speaker, mute, More.
	 */
	public void AddCallFunctions() {
		int step = 0;
		try {
			String cfunctions = AppCore.getInstance().getSetting("callfunctionsbtnusage");
			if (cfunctions == null || cfunctions.length() <= 0) {
				try {
					// With no stored tally, a default list is written. Its first counter depends
					// on the engine build number: 0 from build 1400 on, -2 before.
					cfunctions = (PhoneService.getEngine() != null && PhoneService.getEngine().getBuildNumber() >= 1400 ? "0" : "-2") + ",5,9,8,10,12,1,3,-2";
					AppCore.getInstance().setSetting("callfunctionsbtnusage", cfunctions);
				} catch (Throwable t) {
					AppCore.getInstance().log(2, "call AddCallFunctions (" + Integer.toString(step) + ") func: " + AppCore.getInstance().getSetting("callfunctionsbtnusage"),t);
					return;
				}
			}
			// the last usage entry is replaced with the current video priority
			cfunctions = cfunctions.substring(0, cfunctions.lastIndexOf(",") + 1) + AppCore.getInstance().getSignalLevel(this);
			String[] ar = cfunctions.split(",");
			// The names are in tally order, and the swaps below keep each name with its counter.
			String[] fu = new String[]{"conference", "transfer", "mute", "hold", "speaker", "numpad", "bluetooth", "chat", "video"};
			// sort the functions by usage, most used first
			int i = 0;
			// Exchange sort, descending: every later entry larger than position i is swapped into
			// it, and only the first ten entries take part. Example: the default tally with a
			// video value below 0 gives numpad 12, speaker 10, mute 9, hold 8, transfer 5, chat 3,
			// bluetooth 1, conference 0, then video.
			while (i < ar.length) {
				int l = i + 1;
				while (l < ar.length && i <= ar.length && l <= 9 && i <= 9) {
					int num = 0;
					int num2 = 0;
					try {
						num = AppCore.toInt(ar[i], 0);
						num2 = AppCore.toInt(ar[l], 0);
					} catch (Throwable t) {
						AppCore.getInstance().log(2, "call CallfunctionUsage parseint", t);
					}
					if (num < num2) {
						String tmp = ar[i];
						ar[i] = ar[l];
						ar[l] = tmp;
						tmp = fu[i];
						fu[i] = fu[l];
						fu[l] = tmp;
					}
					l++;
				}
				i++;
			}
			step = 10;
			for (int h = 0; h < ar.length; h++) {
				AppCore.getInstance().log(5, "cfusage " + fu[h] + ": " + ar[h]);
			}

			boolean moreisused = false;
			String lastclicked = AppCore.getInstance().getSetting("callfunctions_lastclicked");
			if (lastclicked == null) {
				lastclicked = "";
			}
			// There are four function slots, or three when a last clicked function takes one.
			// Since the tally has nine entries, More is needed unless the list is shorter.
			int maxnumbershown = 4;
			if (lastclicked.length() > 0) {
				maxnumbershown = 3;
			}
			if (maxnumbershown > ar.length) {
				maxnumbershown = ar.length;
			}
			if (ar.length > maxnumbershown) {
				moreisused = true;
			}
			for (int h = 0; h < ar.length; h++) {
				AppCore.getInstance().log(2, "EVENT, AddCallFunctions: " + fu[h] + " - " + ar[h]);
			}
			AppCore.getInstance().log(2, "EVENT, AddCallFunctions: lastclicked: " + lastclicked);
			// Feature levels below 6, except 1, limit the row to mute and chat.
			if (Engine.featureLevel < 6 && Engine.featureLevel != 1) {
				fu = new String[]{"mute", "chat"};
				maxnumbershown = 2;
			}
			int n = 0;
			// The row is emptied and refilled every time. numpad always comes first and does not
			// count toward the three.
			callfunctionsLayout.removeAllViews();
			callfunctionsLayout.addView(numpadButton);
			numpadButton.setVisibility(View.VISIBLE);
			step = 20;
			// The last clicked function goes right after numpad. The setting holds "" when the
			// last click was on numpad.
			if (lastclicked.length() > 0) {
				step = 21;
				if (lastclicked.equals("conference")) {
					step = 22;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.conference) != null) {
						callfunctionsLayout.removeView(conferenceButton);
					}
					callfunctionsLayout.addView(conferenceButton);
					conferenceButton.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("transfer")) {
					step = 23;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.transfer) != null) {
						callfunctionsLayout.removeView(transferButton);
					}
					callfunctionsLayout.addView(transferButton);
					transferButton.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("mute")) {
					step = 24;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.mute) != null) {
						callfunctionsLayout.removeView(muteLayout);
					}
					callfunctionsLayout.addView(muteLayout);
					muteLayout.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("hold")) {
					step = 25;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.hold) != null) {
						callfunctionsLayout.removeView(holdLayout);
					}
					callfunctionsLayout.addView(holdLayout);
					holdLayout.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("speaker")) {
					step = 26;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.speaker) != null) {
						callfunctionsLayout.removeView(speakerLayout);
					}
					callfunctionsLayout.addView(speakerLayout);
					speakerLayout.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("bluetooth")) {
					step = 27;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.bluetooth) != null) {
						callfunctionsLayout.removeView(bluetoothLayout);
					}
					callfunctionsLayout.addView(bluetoothLayout);
					bluetoothLayout.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("chat")) {
					step = 28;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.chat) != null) {
						callfunctionsLayout.removeView(chatButton);
					}
					callfunctionsLayout.addView(chatButton);
					chatButton.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("video")) {
					step = 29;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.video) != null) {
						callfunctionsLayout.removeView(videoButton);
					}
					callfunctionsLayout.addView(videoButton);
					videoButton.setVisibility(View.VISIBLE);
					n++;
				}
				step = 40;
			}
			// Each function is removed before it is added, so it never appears twice. A function
			// already placed as the last clicked one moves to the end and is counted again. numpad
			// has no branch here and is passed over.
			for (int h = 0; h < maxnumbershown; h++) {
				if (fu[h].equals("conference")) {
					step = 41;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.conference) != null) {
						callfunctionsLayout.removeView(conferenceButton);
					}
					callfunctionsLayout.addView(conferenceButton);
					conferenceButton.setVisibility(View.VISIBLE);
					n++;
					// The third counted function ends the row with More and returns; with fewer
					// than three, nothing more is added.
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("transfer")) {
					step = 43;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.transfer) != null) {
						callfunctionsLayout.removeView(transferButton);
					}
					callfunctionsLayout.addView(transferButton);
					transferButton.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("mute")) {
					step = 45;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.mute) != null) {
						callfunctionsLayout.removeView(muteLayout);
					}
					callfunctionsLayout.addView(muteLayout);
					muteLayout.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("hold")) {
					step = 46;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.hold) != null) {
						callfunctionsLayout.removeView(holdLayout);
					}
					callfunctionsLayout.addView(holdLayout);
					holdLayout.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("speaker")) {
					step = 47;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.speaker) != null) {
						callfunctionsLayout.removeView(speakerLayout);
					}
					callfunctionsLayout.addView(speakerLayout);
					speakerLayout.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("bluetooth")) {
					step = 48;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.bluetooth) != null) {
						callfunctionsLayout.removeView(bluetoothLayout);
					}
					callfunctionsLayout.addView(bluetoothLayout);
					bluetoothLayout.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("chat") && Engine.chatSupport != 0 && Engine.chatSupport != 2 && SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2) {
					// Chat is added only when the engine's chat support and the text messaging
					// setting are both neither 0 nor 2.
					step = 49;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.chat) != null) {
						callfunctionsLayout.removeView(chatButton);
					}
					callfunctionsLayout.addView(chatButton);
					chatButton.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("video")) {
					step = 50;
					int videopriority = AppCore.getInstance().getSignalLevel(this);
					AppCore.getInstance().log(3, "EVENT, CallFunctionUsage videopriority is: " + Integer.toString(videopriority));
					// Video is added only when the signal level is above -12000.
					if (videopriority > -12000) {
						step = 51;
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.video) != null) {
							callfunctionsLayout.removeView(videoButton);
						}
						callfunctionsLayout.addView(videoButton);
						videoButton.setVisibility(View.VISIBLE);
						n++;
						if (moreisused && n > 2) {
							if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
								callfunctionsLayout.removeView(moreButton);
							}
							callfunctionsLayout.addView(moreButton);
							moreButton.setVisibility(View.VISIBLE);
							return;
						}
					}
				}
			}
		} catch (Throwable t2) {
			AppCore.getInstance().log(2, "call AddCallFunctions (" + Integer.toString(step) + ") func: " + AppCore.getInstance().getSetting("callfunctionsbtnusage"),t2);
		}
	}


	/**
	 * Opens the chat screen for the given party, passing the chat action that AppCore picks for
	 * the address, and counts a chat use in slot 7.
	 */
	public void startChat(String tofrom, String tofromname) {
		try {
			AppCore.getInstance().log(4, "EVENT, call starting Chat activity");
			Intent i = new Intent(this, Chat.class);
			i.putExtra("action", AppCore.getChatAction(tofrom));
			i.putExtra("tofrom", tofrom);
			i.putExtra("tofromname", tofromname);
			i.putExtra("message", "");
			startActivity(i);
			countCallFunctionClick(7);
		} catch (Throwable t) {
			AppCore.getInstance().log(2, "call StartChat", t);
		}
	}


	/**
	 * Sends the whole trimmed text of the DTMF input field at once; an empty field is only logged.
	 * The field is cleared in both cases.
	 */
	public void SendDTMF() {
		try {
			AppCore.getInstance().log(5, "EVENT, call BtnSendDtmfClick onclick");
			String dtmf_digits = this.dtmfInput.getText().toString();
			if (dtmf_digits == null) {
				dtmf_digits = "";
			}
			dtmf_digits = dtmf_digits.trim();
			if (dtmf_digits.length() < 1) {
				AppCore.getInstance().log(1, "ERROR, Enter DTMF first");
			} else {
				AppCore.getInstance().log(1, "EVENT, DTMF sent: " + dtmf_digits);
				sendDtmf(dtmf_digits);
			}
			this.dtmfInput.setText("");
		} catch (Throwable t) {
			AppCore.getInstance().log(3, "call BtnSendDtmfClick", t);
		}
	}


	/**
	 * Finishes the screen only when the service is gone or no call session is active, so a call
	 * that started in the meantime keeps its screen.
	 */
	public void CloseCall() {
		try {
			if (PhoneService.instance == null || !PhoneService.callSessionActive) {
				AppCore.getInstance().log(3, "EVENT, call CloseCall finishing activity");
				finish();
				return;
			}
			AppCore.getInstance().log(3, "WARNING, call CloseCall do NOT close, because we have a new call in progress");
		} catch (Throwable t) {
			AppCore.getInstance().log(2, "call CloseCall", t);
		}
	}


	/**
	 * Loads a URL into the call screen's web view with JavaScript and zoom enabled; load errors
	 * are logged and shown as a toast. A URL with neither an http nor an https scheme gets http.
	 * Text after a "[POST]" marker is sent as the POST body in the platform default charset, and
	 * the part before the marker is the target; without a marker the URL is loaded with GET.
	 * Example: "host/form[POST]a=1" posts "a=1" to "host/form" with the http scheme added.
	 */
	public void loadCCWebview(String url){
        try{
            ccWebView = (WebView) findViewById(R.id.cc_webview);
            ccWebView.getSettings().setJavaScriptEnabled(true);
            ccWebView.getSettings().setSupportZoom(true);
            ccWebView.getSettings().setBuiltInZoomControls(true);
            final Call callActivity = this;
            ccWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    AppCore.getInstance().log(3,"ERROR, " + description+"; errorCode = " + errorCode + "; \n\r failingUrl = " + failingUrl);
                    Toast toast = Toast.makeText((Activity)callActivity, description, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            });

            if(url!=null && url.length()>0){

                if(url.indexOf("http:")!=0 && url.indexOf("https:")!=0){
                    url = "http://" + url;
                }
                // the url may carry POST data after a "[POST]" marker
                int postindex = url.indexOf("[POST]");
                // postindex is above 0 whenever the marker exists, because a scheme always comes
                // before it.
                if(postindex>0){
                    String postUrl = url.substring(0, postindex).trim();
                    String postData = url.substring(postindex+6);
                    if(postData==null)postData=""; else postData=postData.trim();
                    AppCore.getInstance().log(4,"EVENT, ccwebview load url (POST): "+postUrl+"  \r\n(POST DATA): "+postData);
                    ccWebView.postUrl(postUrl, postData.getBytes());
                }else{
                    AppCore.getInstance().log(4,"EVENT, ccwebview load url (GET): "+url);
                    ccWebView.loadUrl(url);
                }

            }
        }catch (Throwable t){
            AppCore.getInstance().logException(3, "call LoadCCWebview", t);
        }
    }


	/**
	 * The current backgroundMode is passed to setBluetooth and then inverted, so the flag serves
	 * as the toggle state. The change is counted in slot 6.
	 */
	public void toggleBluetooth() {
		try{

			if (PhoneService.instance == null || PhoneService.instance.sipStack == null) return;

			PhoneService.instance.sipStack.setBluetooth(PhoneService.instance.backgroundMode);
			PhoneService.instance.backgroundMode = !PhoneService.instance.backgroundMode;
			PhoneService.lastCallStart = Engine.nowMillis();

            countCallFunctionClick(6);

		}catch(Throwable t){
			AppCore.getInstance().logException(2, "call EnableDisableBluetooth", t);
		}
	}


	/**
	 * Dialog for placing an additional call on another line. OK starts a voice call to the typed
	 * number while the stack exists; an empty field shows an error toast. Pick contact uses
	 * request code 500. Unlike the other dialogs, it keeps no saved last number and is not
	 * counted.
	 */
	public void showNewMultilineCallDialog(final String call_destination){

		try{

			String menuText = getResources().getString(R.string.menu_multilinecall);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			LayoutInflater inflater =  (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.adialog_newcall, (ViewGroup) findViewById(R.id.root_layout));
			final EditText numberField = (EditText) layout.findViewById(R.id.number_newcall);
			ImageButton btnPickContact = (ImageButton)layout.findViewById(R.id.transfer_pick_contact);
			builder.setView(layout);

			if(call_destination!=null && call_destination.trim().length()>0){
				numberField.setText(call_destination);
			}

			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					String destination = StringUtil.textOf(numberField);

					AppCore.getInstance().log(5,"EVENT, call NewMultilineCall ok onclick: "+destination);
					if(destination!=null && destination.length()>0){
						if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
							PhoneService.instance.initiateApiCall(-1, destination, 0);
						}
					}else{
						showToast(getResources().getString(R.string.err_msg_15));
					}
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					StringUtil.logDialogClick(dialog, 5, "EVENT, call Transfer cancel onclick");
				}
			});

			final AlertDialog dialog = builder.create();
			dialog.setTitle(menuText);

			dialog.setIcon(R.drawable.btn_transfer_txt);
			dialog.show();

			numberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus&& (numberField.getText()==null || numberField.getText().toString().trim().length()<=0)) {
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}

			});

			btnPickContact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						AppCore.getInstance().log(5, "EVENT, Call NewMultilineCall btnPickContact onclick");
						PhoneService.lastSipStatus = true;
						PhoneService.lastPushMessage = "newcall";
						Intent intent = new Intent(instance, TabAct.class);
                        intent.putExtra("tab", "contacts");
						startActivityForResult(intent, 500);
						dialog.cancel();

					} catch (Throwable t) {
						AppCore.getInstance().logException(3,"set onclick for view cxz577777777", t);
					}
				}
			});

		}catch(Throwable t){
			AppCore.getInstance().logException(3, "call NewMultilineCall", t);
		}
	}


	/**
	 * Sends one or more DTMF digits to the displayed call and appends them to the digit display.
	 * The display is updated even when there is no stack to send through.
	 */
	public void sendDtmf(String digit) {

		try {
			AppCore.getInstance().log(5, "EVENT, call SendDtmf by user: " + digit);
			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
				PhoneService.instance.sipStack.sendDtmf(activeCallId, digit);
			}
            // Existing display text is trimmed before the digits are appended, and a blank display
            // is replaced by the digits.
            String display = dtmfDisplay.getText().toString();
            if(display!=null && display.trim().length()>0){
                dtmfDisplay.setText(display.trim() + digit);
            }else{
                dtmfDisplay.setText(digit);
            }
		} catch (Throwable t) {
			AppCore.getInstance().logException(3, "call SendDtmf", t);
		}
	}


	/**
	 * Returns the web view URL configured for the call direction, incoming or outgoing, when it is
	 * longer than 3 characters. Otherwise it returns "", which callers treat as no web view.
	 */
	public String getCCWebviewUrl(){
		try{
			if(Engine.ccWebViewUrlIncoming!=null && Engine.ccWebViewUrlIncoming.length()>3 && Call.callDirection.equals("incomming")){
                return Engine.ccWebViewUrlIncoming;
			}else if(Engine.ccWebViewUrlOutgoing!=null && Engine.ccWebViewUrlOutgoing.length()>3 && Call.callDirection.equals("outgoing")){
                return Engine.ccWebViewUrlOutgoing;
			}
		}catch(Throwable t){
			AppCore.getInstance().logException(2, "call UseCCWebView", t);
		}
		return "";
	}


	public void showToast(String text) {

		try {
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "call ShowToast", t);
		}
	}


	/**
	 * Counts the cached lines whose fifth value is null or shorter than 3 characters after
	 * trimming, that is, the lines that have not ended. Returns 0 without a cache or on any
	 * exception. Example: three lines with fifth values "", "x" and a longer text give 2.
	 */
	public int getNrOfActiveCalls() {

		int result = 0;

		try {

			if (PhoneService.callDetailsCache != null) {
				Iterator<Map.Entry<Integer, List<String>>> it = PhoneService.callDetailsCache.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, List<String>> pairs = it.next();
					if (pairs == null) continue;
					List<String> callDetails = pairs.getValue();
					String tmp = callDetails.get(4);
					if (tmp == null || tmp.trim().length() < 3) result++;
				}
			}

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "call GetNrOfActiveCalls", t);
			return 0;
		}

		return result;
	}


    /**
     * Builds the call screen from the current intent; onCreate, onNewIntent and onActivityResult
     * call it. It copies the extras into the static call state, finds and wires every view, and
     * sets up the slide lock and the proximity sensor. It then places the outgoing call, shows the
     * incoming row, or finishes for an unknown direction. Finally it starts the web view or the
     * contact lookup, carries out any action chosen on the incoming notification, and refreshes
     * the service status. step is logged on failure.
     */
    public void startCallActivity(String invokedFrom) {
        int step=0;
        Bundle extras;
        try {
            AppCore.getInstance().log(5, "EVENT, call StartCallActivity invokedfrom: "+invokedFrom);

            extras = getIntent().getExtras();
            PhoneService.activityWatchStart = 0;//zero watch activity

            if (extras != null) {
                remoteNumber = extras.getString("number");
                // An empty "type" extra keeps the current direction, which matters when
                // onNewIntent has already set it.
                if (extras.getString("type") != null && extras.getString("type").length() > 0)
                {
                    callDirection = extras.getString("type");
                }
                callId = extras.getString("id");
                remoteName = extras.getString("name");
                destinations = extras.getString("morenumbers");
                videoCallFlag = extras.getString("isvideocall");
            }
            else
            {
                AppCore.getInstance().log(5, "EVENT, call StartCallActivity no extras A");
            }

            // Saved as it came in the extras, before number formatting and before the lastCallNumber
            // fallback further down.
            AppCore.getInstance().setSetting("redial", remoteNumber);
            // An empty direction falls back to the service's direction here, and to lastCallInfo
            // further down.
            if (callDirection == null || callDirection.length()<1) callDirection = PhoneService.callDirection;

            step=2;
            // lastCallInfo keeps a non-empty direction for the fallback near the end of this
            // method.
            if (callDirection != null && callDirection.length()>0) PhoneService.lastCallInfo = callDirection;

            if (remoteNumber != null && remoteNumber.length()>0) {
                // Formatting needs the service; without it the raw number is kept and still stored
                // as lastCallNumber.
                if(PhoneService.instance!=null)remoteNumber = PhoneService.instance.applyParameterRules(remoteNumber);
                // the rewrite rules of outgoing calls
                if (!"incomming".equals(callDirection)) remoteNumber = AppCore.getInstance().applyRewriteRules(remoteNumber, false)[0];
                PhoneService.lastCallNumber = remoteNumber;
            }

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
            {
                PhoneService.instance.sipStack.checkConnection();
            }

            step=3;
            acceptImageButton = (ImageButton) findViewById(R.id.accept);
            rejectImageButton = (ImageButton) findViewById(R.id.reject);
            muteLayout = (LinearLayout) findViewById(R.id.mute);
            holdLayout = (LinearLayout) findViewById(R.id.hold);
            speakerLayout = (LinearLayout) findViewById(R.id.speaker);
            bluetoothLayout = (LinearLayout) findViewById(R.id.bluetooth);
            muteLayout2 = (LinearLayout) findViewById(R.id.mute_pressed);
            holdLayout2 = (LinearLayout) findViewById(R.id.hold_pressed);
            speakerLayout2 = (LinearLayout) findViewById(R.id.speaker_pressed);
            bluetoothLayout2 = (LinearLayout) findViewById(R.id.bluetooth_pressed);
            transferButton = (ImageButton) findViewById(R.id.transfer);
            conferenceButton = (ImageButton) findViewById(R.id.conference);
            numpadButton = (ImageButton) findViewById(R.id.numpad);
            videoButton = (ImageButton) findViewById(R.id.video);
            chatButton = (ImageButton) findViewById(R.id.chat);
            moreButton = (ImageButton) findViewById(R.id.more);
            hangupButton = (ImageButton) findViewById(R.id.hangup);
            contactImage = (ImageView) findViewById(R.id.contact_image);
            // The multi-call and conference avatar is shown in the same picture view.
            avatarView = contactImage;
            rootLayout = (RelativeLayout) findViewById(R.id.video_layout);
            hangupLayout = (TableRow) findViewById(R.id.hangup_layout);
            incomingLayout = (TableRow) findViewById(R.id.incoming_layout);

            step=4;
            callfunctionsLayout = (TableRow) findViewById(R.id.call_functions_layout);
            AppCore.getInstance().styleLayout(this, callfunctionsLayout, 2);

            step=5;
            incomingVideoLayout = (TableRow) findViewById(R.id.incoming_video_layout);
            acceptVideoCheckbox = (CheckBox) findViewById(R.id.accept_video);

            mainLayout = (LinearLayout) findViewById(R.id.contact_details);
            otherPartyNumber = (TextView) findViewById(R.id.otherparty_number);
            otherPartyName = (TextView) findViewById(R.id.otherparty_name);
            contactNameView = (TextView) findViewById(R.id.otherparty_name_fromcontacts);
            accountText = (TextView) findViewById(R.id.display_notmain_account);
            dtmfDisplay = (TextView) findViewById(R.id.dtmfdisplay);
            dtmfLayout = (LinearLayout) findViewById(R.id.dtmf_layout);
            dtmfInput = (EditText) findViewById(R.id.dtmf_input);
            sendDtmfButton = (ImageButton) findViewById(R.id.btn_send_dtmf);

            backgroundFrame = (FrameLayout) findViewById(R.id.call_main);

            step=6;
            // When DTMF is enabled, the DTMF entry row is shown and focused from the start.
            if (Engine.dtmfEnabled > 0) {
                if (dtmfLayout != null) dtmfLayout.setVisibility(View.VISIBLE); else  AppCore.getInstance().log(2,"ERROR, call StartCallActivity dtmfLay is NULL");
                if (dtmfInput != null) dtmfInput.requestFocus(); else  AppCore.getInstance().log(2,"ERROR, call StartCallActivity dtmfInput is NULL");
            }

            step=7;
            // The row backgrounds are set to tile, then the themed background color is applied.
            FixBackgroundRepeat(findViewById(R.id.hangup_layout));
            FixBackgroundRepeat(findViewById(R.id.call_functions_layout));
            FixBackgroundRepeat(findViewById(R.id.accept_layout));
            FixBackgroundRepeat(findViewById(R.id.reject_layout));
            FixBackgroundRepeat(findViewById(R.id.numpad_call));
            fixBackgroundColor();

            callTable = (TableLayout) findViewById(R.id.numpad_call);
            AppCore.getInstance().styleLayout(this, callTable, 1);

            webviewLayout = (TableLayout) findViewById(R.id.cc_webview_layout);
            multilineLayout = (LinearLayout) findViewById(R.id.multiline_layout);
            line1Button = (Button) findViewById(R.id.btn_line1);
            line2Button = (Button) findViewById(R.id.btn_line2);
            line3Button = (Button) findViewById(R.id.btn_line3);
            line4Button = (Button) findViewById(R.id.btn_line4);

            // Each line button selects its own line through onLineClicked.
            line1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLineClicked(1);
                }
            });
            line2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLineClicked(2);
                }
            });
            line3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLineClicked(3);
                }
            });
            line4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLineClicked(4);
                }
            });
            line1Button.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));
            line2Button.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));
            line3Button.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));
            line4Button.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));

            step=8;
            encryptIcon = (ImageView)findViewById(R.id.encrypt_icon_call);
            encryptIconProbably = (ImageView)findViewById(R.id.encrypt_icon_call_probably);

            //theme specific control settings
            if (Engine.colorTheme == 60) {
                // Theme 60 draws the call texts in white; all other themes use the accent and
                // default text colors.
                calleeNameView.setTextColor(Color.parseColor("#FFFFFF"));
                timeText.setTextColor(Color.parseColor("#FFFFFF"));
                otherPartyNumber.setTextColor(Color.parseColor("#FFFFFF"));
                otherPartyName.setTextColor(Color.parseColor("#FFFFFF"));
                contactNameView.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                calleeNameView.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor(Call.this)));
                timeText.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor(Call.this)));
                otherPartyNumber.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));
                otherPartyName.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));
                contactNameView.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));
                accountText.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));
            }

            /** Setup slide lock. */
            if (Engine.unlockSlider == 1 && callDirection != null && callDirection.equals("incomming")) {
                // Slide lock for incoming calls: until the slider completes, every call button is
                // disabled, and each click listener below returns at once for a disabled view.
                final RelativeLayout unlockLayout = (RelativeLayout) findViewById(R.id.unlock_layout);
                unlockLayout.setVisibility(View.VISIBLE);
                TextView unlockText = (TextView) findViewById(R.id.text_slide);
                unlockText.setText(getResources().getString(R.string.slide_to_unlock) + " > > >");
                // Setup unlock slider.
                SlideButton unlockSlider = (SlideButton) findViewById(R.id.btn_unlock);
                unlockSlider.setProgress(0);
                unlockSlider.setPadding(50, 0, 50, 0);

                //disable buttons until we are unlocked
                if (hangupButton != null) hangupButton.setEnabled(false);
                if (acceptImageButton != null) acceptImageButton.setEnabled(false);
                if (rejectImageButton != null) rejectImageButton.setEnabled(false);
                if (muteLayout != null) muteLayout.setEnabled(false);
                if (holdLayout != null) holdLayout.setEnabled(false);
                if (speakerLayout != null) speakerLayout.setEnabled(false);
                if (bluetoothLayout != null) bluetoothLayout.setEnabled(false);
                if (transferButton != null) transferButton.setEnabled(false);
                if (conferenceButton != null) conferenceButton.setEnabled(false);
                if (numpadButton != null) numpadButton.setEnabled(false);
                if (videoButton != null) videoButton.setEnabled(false);
                if (chatButton != null) chatButton.setEnabled(false);
                if (moreButton != null) moreButton.setEnabled(false);

                // Assign listener for slider
                unlockSlider.setSlideButtonListener(new SlideButtonListener() {

                    @Override
                    public void onSlideComplete() {
                        // Completing the slide hides the lock and enables all buttons again;
                        // nothing disables them afterwards.
                        unlockLayout.setVisibility(View.GONE);
                        if (hangupButton != null) hangupButton.setEnabled(true);
                        if (acceptImageButton != null) acceptImageButton.setEnabled(true);
                        if (rejectImageButton != null) rejectImageButton.setEnabled(true);
                        if (muteLayout != null) muteLayout.setEnabled(true);
                        if (holdLayout != null) holdLayout.setEnabled(true);
                        if (speakerLayout != null) speakerLayout.setEnabled(true);
                        if (bluetoothLayout != null) bluetoothLayout.setEnabled(true);
                        if (transferButton != null) transferButton.setEnabled(true);
                        if (conferenceButton != null) conferenceButton.setEnabled(true);
                        if (numpadButton != null) numpadButton.setEnabled(true);
                        if (videoButton != null) videoButton.setEnabled(true);
                        if (chatButton != null) chatButton.setEnabled(true);
                        if (moreButton != null) moreButton.setEnabled(true);
                    }

                });

            }

            // The sensor is used only when proximity is enabled and proximityMode is below 4. The
            // threshold is 4 for sensors with a maximum range above 4, and 1 otherwise. The second
            // block sets the threshold again the same way, and for one specific device product it
            // starts with proximityActive set.
            if (PhoneService.getConfig().proximityEnabled == 1)
            {
                if (PhoneService.getConfig().proximityMode < 4) {
                    AppCore.prepareProximity();
                    try {
                        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                        if (sensorManager != null) {
                            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

                            if (proximitySensor != null) {
                                sensorManager.registerListener(this,
                                        proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                                if (proximitySensor.getMaximumRange() > 4) {
                                    proximityDistance = 4;
                                } else {
                                    proximityDistance = 1;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        AppCore.getInstance().log(4, "call create mProximity" + Integer.toString(8), e);
                        proximityDistance = 1;
                    }

                    try {
                        if (proximitySensor != null && proximitySensor.getMaximumRange() > 4) {
                            proximityDistance = 4;
                        } else {
                            proximityDistance = 1;
                        }
                        if (Build.PRODUCT.equalsIgnoreCase("SPH-M900"))
                            proximityActive = true;
                    } catch (Throwable e) {
                        AppCore.getInstance().log(4, "call create mProximity" + Integer.toString(8), e);
                        proximityDistance = 1;
                    }
                }
            }

            AppCore.getInstance().log(5, "EVENT, call created: "+remoteNumber);

            // The screen counts as visible from here on, and a new call starts as not ignored.
            PhoneService.callActivityVisible = true;
            callIgnored = false;

            if (hangupButton != null)
            hangupButton.setImageResource(R.drawable.btn_hangup_txt);
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity btnHangup2 is NULL");

            if (muteLayout2 != null)
            muteLayout2.setBackgroundColor(getResources().getColor(R.color.transparent));
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity btnMutePressed2 is NULL");

            if (holdLayout2 != null)
            holdLayout2.setBackgroundColor(getResources().getColor(R.color.transparent));
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity btnHoldPressed2 is NULL");

            if (speakerLayout2 != null)
            speakerLayout2.setBackgroundColor(getResources().getColor(R.color.transparent));
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity btnSpeakerPressed2 is NULL");

            if (bluetoothLayout2 != null)
            bluetoothLayout2.setBackgroundColor(getResources().getColor(R.color.transparent));
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity btnBluetoothPressed2 is NULL");
            // The default picture follows the theme's darkness; CallAsyncTask replaces it when a
            // contact picture is found.
            if(contactImage!=null)
                {
                if (AppCore.getInstance().isDarkTheme(this))
                    {
                        contactImage.setImageResource(R.drawable.default_contact_img_black);
                    }
                    else
                    {
                        contactImage.setImageResource(R.drawable.default_contact_img_white);
                    }
                }

                step=11;
            // Every click handler below returns early while its view is disabled, which the slide
            // lock relies on.
            if (hangupButton != null)
            hangupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View V) {
                    try {
                        if (hangupButton!=null && !hangupButton.isEnabled()) return;

                        AppCore.getInstance().log(5,"EVENT, call StartCallActivity hangup onclick");

                        hangupCall();

                        AppCore.getInstance().log(3,"EVENT, Hangup hangupPressedCount: " + Integer.toString(hangupPressedCount));
                    } catch (Throwable t) {
                        AppCore.getInstance().logException(3, "set onclick for view cvvvcxz2222222", t);
                    }
                }
            });
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnHangup is NULL");

            step=12;
            if (acceptImageButton!=null)
            acceptImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View V)
                {
                	try {
                        if (acceptImageButton != null && !acceptImageButton.isEnabled()) return;

                        AppCore.getInstance().log(5, "EVENT, call StartCallActivity accept onclick");
                        PhoneService.lastCallTapTime = Engine.nowMillis();
                        acceptCall();
                    } catch (Throwable t) {
                        AppCore.getInstance().logException(3, "set onclick for view 88hgvvvv", t);
                    }
                }
            });
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnAccept is NULL");

            step=14;
            if (rejectImageButton!=null)
            rejectImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View V)
                {
                	try {
                        if (rejectImageButton != null && !rejectImageButton.isEnabled()) return;

                        PhoneService.lastCallTapTime = Engine.nowMillis();
                        RejectCall();
                        AppCore.getInstance().log(5, "EVENT, call StartCallActivity reject onclick");
                    } catch (Throwable t) {
                        AppCore.getInstance().logException(3, "set onclick for view 6ree8jn", t);
                    }
                }
            });
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnReject is NULL");

            step=15;
            if (muteLayout!=null)
            muteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View V) {
                    try {
                        if (muteLayout != null && !muteLayout.isEnabled()) return;

                        AppCore.getInstance().log(5, "EVENT, call StartCallActivity mute onclick");
                        setMute(-5);
                    } catch (Throwable t) {
                        AppCore.getInstance().logException(3, "set onclick for view mmmmmm666666", t);
                    }
                }
            });
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnMute is NULL");

            step=16;
            if (holdLayout!=null)
            holdLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View V)
                {
                    try {
                        if (holdLayout != null && !holdLayout.isEnabled()) return;

                        AppCore.getInstance().log(5, "EVENT, call StartCallActivity hold onclick");
                        hold();
                    } catch (Throwable t) {
                        AppCore.getInstance().logException(3, "set onclick for view vfgdssssznjjjjj", t);
                    }
                }
            });
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnHold is NULL");

            step=17;
            if (speakerLayout!=null)
            speakerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View V) {
                    try {
                        if (speakerLayout != null && !speakerLayout.isEnabled()) return;

                        AppCore.getInstance().log(5, "EVENT, call StartCallActivity speaker onclick");
                        toggleSpeaker();
                    } catch (Throwable t) {
                        AppCore.getInstance().logException(3, "set onclick for view sssdfghjkrtt", t);
                    }
                }
            });
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnSpeaker is NULL");


                step=18;
                if (conferenceButton != null)
                    conferenceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View V)
                        {
                            try {
                                if (conferenceButton != null && !conferenceButton.isEnabled()) return;

                                    AppCore.getInstance().log(5, "EVENT, call StartCallActivity conference onclick");
                                    showConferenceDialog("");
                            } catch (Throwable t) {
                                AppCore.getInstance().logException(3, "set onclick for view tgffssjjxx", t);
                            }
                        }
                    });
                else
                    AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnConference is NULL");

        step=19;
                if (transferButton != null)
                    transferButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View V) {
                            try {
                                if (transferButton != null && !transferButton.isEnabled()) return;

                                AppCore.getInstance().log(5, "EVENT, call StartCallActivity transfer onclick");
                                beforeTransfer("");
                            } catch (Throwable t) {
                                AppCore.getInstance().logException(3, "set onclick for view aaaaa996hjjj", t);
                            }
                        }
                    });
                else
                    AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnTransfer is NULL");



            step=110;
            if (numpadButton !=null)
                numpadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View V)
                    {
                        try {
                            if (numpadButton != null && !numpadButton.isEnabled()) return;

                                AppCore.getInstance().log(5, "EVENT, call StartCallActivity numpad onclick");
                            toggleNumpad();
                        } catch (Throwable t) {
                            AppCore.getInstance().logException(3, "set onclick for view ddddddddvvvv", t);
                        }
                    }
                });
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnNumpad is NULL");



            step=115;
            if (bluetoothLayout != null)
                bluetoothLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View V)
                    {
                        try {
                            if (bluetoothLayout != null && !bluetoothLayout.isEnabled()) return;

                            AppCore.getInstance().log(5, "EVENT, call StartCallActivity bluetooth onclick");
                            toggleBluetooth();
                        } catch (Throwable t) {
                            AppCore.getInstance().logException(3, "set onclick for view sdfgggfd55555", t);
                        }
                    }
                });
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnBluetooth is NULL");


                // The video button asks for a video call to remoteNumber through the camera
                // permission check, and then hangs up the current call.
                if (videoButton != null)
                    videoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View V) {
                            try {
                                if (videoButton != null && !videoButton.isEnabled()) return;

                                AppCore.getInstance().log(5, "EVENT, call StartCallActivity addstopvideo onclick");
                                checkVideoCallPermission(remoteNumber);
                                hangupCall();
                            } catch (Throwable t) {
                                AppCore.getInstance().logException(3, "set onclick for view ssssttttaaaaa", t);
                            }
                        }
                    });
                else
                    AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnVideo is NULL");

                if (chatButton != null)
                    chatButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View V)
                        {
                            try {
                                if (chatButton != null && !chatButton.isEnabled()) return;

                                AppCore.getInstance().log(5, "EVENT, call StartCallActivity chat onclick");
                               startChat(remoteNumber ,remoteName); 
                            } catch (Throwable t) {
                                AppCore.getInstance().logException(3, "set onclick for view aatujknbvccdd", t);
                            }
                        }
                    });
                else
                    AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnChat is NULL");

                // More opens the options menu that onPrepareOptionsMenu builds.
                if (moreButton != null)
                    moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View V)
                        {
                            try {
                                if (moreButton != null && !moreButton.isEnabled()) return;

                                AppCore.getInstance().log(5, "EVENT, call StartCallActivity more onclick");
                                moreMenuRequested = true;
                                openOptionsMenu();
                            } catch (Throwable t) {
                                AppCore.getInstance().logException(3, "set onclick for view 43edfghxxxcd", t);
                            }
                        }
                    });
                else
                    AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnMore is NULL");

                // The checkbox state is stored as the text "true" or "false" in
                // "video_accept_checkbox".
                if (acceptVideoCheckbox != null)
                        acceptVideoCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View V)
                    {
                        try {
                            AppCore.getInstance().log(5, "EVENT, call StartCallActivity acceptvideo onclick");

                            if (acceptVideoCheckbox.isChecked()) {
                                AppCore.getInstance().setSetting("video_accept_checkbox", "true");
                            } else {
                                AppCore.getInstance().setSetting("video_accept_checkbox", "false");
                            }
                        } catch (Throwable t) {
                            AppCore.getInstance().logException(3, "set onclick for view x444hhsss", t);
                        }
                    }
                });
                else
                    AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener acceptVideoCheckbox is NULL");


                if (sendDtmfButton != null)
                sendDtmfButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View V)
                    {
                        SendDTMF();
                    }
                });
                else
                    AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnSendDtmf is NULL");

                if (dtmfInput != null)
                    dtmfInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            // soft keyboard actions come without a key event
                            if (keyEvent == null)
                                return false;
                            // Key-down events are consumed, and only an Enter release with a
                            // repeat count of 0 sends, so Enter sends once per press.
                            if (keyEvent.getAction() != KeyEvent.ACTION_UP)
                                return true;
                            if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                                    && (keyEvent.getRepeatCount() == 0)) {
                                SendDTMF();
                                return true;
                            }
                            return false; // let system handle all other keys
                        }

                    });
                else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener dtmfInput is NULL");


                step=121;
                // Late fallbacks: an empty direction or number is taken from the last call info
                // the service kept.
                if (callDirection == null ||  callDirection.length()<1) callDirection = PhoneService.lastCallInfo;
                if (remoteNumber == null ||  remoteNumber.length()<1) remoteNumber = PhoneService.lastCallNumber;

                    step = 122;

                if (hangupLayout == null) AppCore.getInstance().log(2, "ERROR, call StartCallActivity hangupLayout 3 is NULL");
                if (incomingLayout == null) AppCore.getInstance().log(2, "ERROR, call StartCallActivity incomingLayout 3 is NULL");
                if (callfunctionsLayout == null)
                    AppCore.getInstance().log(2, "ERROR, call StartCallActivity callFunctionsLayout 3 is NULL");
                if (incomingVideoLayout == null) AppCore.getInstance().log(2, "ERROR, call StartCallActivity incomingVideoLayout 3 is NULL");
                if (acceptVideoCheckbox == null)
                    AppCore.getInstance().log(2, "ERROR, call StartCallActivity acceptVideoCheckbox 3 is NULL");

                step=131;
                // Outgoing: the in-call layout and function buttons show at once, and the call is
                // placed unless onNewIntent has already marked it as in progress.
                if (callDirection.equals("outgoing")) {

                            step = 132;
                            hangupLayout.setVisibility(View.VISIBLE);
                            incomingLayout.setVisibility(View.GONE);
                            callfunctionsLayout.setVisibility(View.VISIBLE);
                            incomingVideoLayout.setVisibility(View.GONE);

                            step = 133;
                            AddCallFunctions();

                            step = 134;
                            if (!inCall) {
                                step = 135;

                                // Without a service or stack, the user gets a toast and
                                // initiateCall is retried once after 1200 ms, but only if the
                                // screen is still visible then.
                                if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                                    step = 148;
                                    initiateCall();
                                } else {
                                    step = 136;
                                    if (PhoneService.instance == null) {
                                        AppCore.getInstance().log(2, "ERROR, cannot initiate call because PhoneService.instance is NULL, attempt to restart PhoneService");
                                    } else {
                                        if (PhoneService.instance.sipStack == null)
                                            AppCore.getInstance().log(2, "ERROR, cannot initiate call because sipStack is NULL, attempt to restart PhoneService");
                                    }

                                    AppCore.toast(Call.this, "cannot initiate call");

                                    AppCore.getInstance().log(2, "EVENT, cannot initiate call: start service");

                                    step = 146;
                                    final Handler h = new Handler();
                                    final int delay = 1200; //milliseconds

                                    h.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (PhoneService.callActivityVisible) initiateCall();
                                            } catch (Throwable t) {
                                                AppCore.getInstance().log(3, "call StartCallActivity inner run retry call because phoneservice instance or sipstack was NULL", t);
                                            }
                                        }
                                    }, delay);
                                }
                                step = 150;
                            } else {
                                AppCore.getInstance().log(2, "EVENT, call StartCallActivity nothing to do because onNewIntent");
                                step = 134;
                            }
                            // inCall is cleared after one use, so the next startCallActivity run
                            // from elsewhere dials again.
                            inCall = false;
                            step = 151;
                            // Two seconds later, a rating request is sent when a rating address is
                            // configured, the number is known, no status text is set, and the
                            // engine asks for one. Without an engine, the request is sent.
                            final Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (SettingsCache.ratingUri != null && SettingsCache.ratingUri.length() > 0 && remoteNumber != null && remoteNumber.length() > 0) {
                                            if ((callStatusText == null || callStatusText.length() < 1)
                                                    && PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                                                WebPhoneApi sipStack = PhoneService.instance.sipStack;
                                                boolean needRting = true;
                                                try {
                                                    if (sipStack.engine != null)
                                                        needRting = sipStack.engine.needRatingRequest();
                                                } catch (Throwable t) {
                                                    sipStack.logError(2, "SIPStack NeedRatingRequest");
                                                }
                                                if (needRting)
                                                    AppCore.getInstance().sendRatingRequest(SettingsCache.ratingUri, "", remoteNumber, "", "", "Call");
                                            }
                                        }
                                    } catch (Throwable t) {
                                        AppCore.getInstance().log(3, "call StartCallActivity inner run ", t);
                                    }
                                }
                            }, 2000);

                            step = 152;

                }
                else
                {
                    step=160;
                    // Incoming: only the accept and reject row shows. The hangup row stays in
                    // place but invisible.
                    if(callDirection.equals("incomming"))
                    {
                        step=161;
                        hangupLayout.setVisibility(View.INVISIBLE);
                        incomingLayout.setVisibility(View.VISIBLE);

                        callfunctionsLayout.setVisibility(View.GONE);
                        step=162;
                        incomingVideoLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        step=163;
                        AppCore.getInstance().log(3,"EVENT, call finishing activity due to undefined call type(incoming/outgoing)");
                        // Any other direction ends the screen.
                        finish();
                    }

                    step=164;
                }

                // A configured web view replaces the contact details. Otherwise the contact lookup
                // runs when there is no cache or there are fewer than two live calls; refreshInfo
                // starts its own lookup per line.
                if (getCCWebviewUrl().length()>0) {
                    mainLayout.setVisibility(View.GONE);
                    webviewLayout.setVisibility(View.VISIBLE);
                    loadCCWebview(getCCWebviewUrl());
                }
                else if (PhoneService.callDetailsCache == null || getNrOfActiveCalls() < 2) {
                    contactDetailsTask = new CallAsyncTask();
                    contactDetailsTask.execute(this);
                }

                step=165;

            /** Actions chosen on the incoming call notification. */
            if (extras != null) {
                // Actions chosen on the incoming call notification. The action value in the bundle
                // read here is overwritten with "done" once it has been taken.
                String notification_action = extras.getString("notification_action");
                if (notification_action != null && notification_action.length() > 0) {

                    extras.putString("notification_action", "done");
                    extras.putString("app_started_by", "done");

                    if (PhoneService.instance != null ) {
                        notification_action.equals("unreg_and_exit");
                    }
                    // Accept goes to the stack twice: first with -1, then through acceptCall with
                    // activeCallId or -2. Reject and ignore follow the same pattern.
                    if (notification_action.equals("accept_call"))  {
                        AppCore.getInstance().log(4,"call accepted because user clicked on incoming notification");
                        if (PhoneService.instance != null && PhoneService.instance.sipStack != null)  PhoneService.instance.sipStack.acceptCall(-1);
                        acceptCall();
                    }
                    else if (notification_action.equals("reject_call"))  {
                        AppCore.getInstance().log(4,"call rejected because user clicked on incoming notification");
                        if (PhoneService.instance != null && PhoneService.instance.sipStack != null)  PhoneService.instance.sipStack.rejectCall(-1);
                        RejectCall();
                    }
                    else if (notification_action.equals("ignore_call")) {
                        AppCore.getInstance().log(4,"call ignored because user clicked on incoming notification");
                        if (PhoneService.instance != null && PhoneService.instance.sipStack != null) PhoneService.instance.sipStack.ignoreCall(-1);
                        ignoreCall();
                    }
                }
            }

            // With a service present, the status display is refreshed and
            // startForegroundNotification is called.
            if (PhoneService.instance != null) {
                AppCore.getInstance().refreshStatus(false);
                PhoneService.instance.startForegroundNotification();
            }
        }
        catch (Throwable t)
        {
            AppCore.getInstance().log(3,"call StartCallActivity "+Integer.toString(step),t);
        }

    }


    /**
     * Handles a hangup press. It clears the button highlights and the ringing and answered flags.
     * Then, on a second press with no live calls, it closes the screen. Otherwise it hides the
     * functions, stops the proximity listener, asks the stack to hang up the displayed call with a
     * reason, and stops recording if it is running.
     */
    public void hangupCall() {
        try {
            AppCore.getInstance().log(5, "EVENT, HangupCall");
            PhoneService.lastHangupTime = Engine.nowMillis();
            if (muteLayout != null) {
                muteLayout.setBackgroundColor(getResources().getColor(sip.phone.app.R.color.transparent));
            }
            if (holdLayout != null) {
                holdLayout.setBackgroundColor(getResources().getColor(sip.phone.app.R.color.transparent));
            }
            if (muteLayout2 != null) {
                muteLayout2.setBackgroundColor(getResources().getColor(sip.phone.app.R.color.transparent));
            }
            if (speakerLayout2 != null) {
                speakerLayout2.setBackgroundColor(getResources().getColor(sip.phone.app.R.color.transparent));
            }
            PhoneService.ringing = false;
            PhoneService.callAnswered = false;
            // a second press with no calls left closes the activity
            if (++hangupPressedCount >= 2 && getNrOfActiveCalls() <= 0) {
                hangupPressedSecondTime();
            } else {
                if (callfunctionsLayout.getVisibility() == View.VISIBLE) {
                    callfunctionsLayout.setVisibility(View.INVISIBLE);
                }
                try {
                    // The listener is unregistered through instance, which is this activity while
                    // the screen exists, and the manager is dropped so that onDestroy does not
                    // unregister again.
                    if (sensorManager != null && instance != null) {
                        sensorManager.unregisterListener(instance);
                        sensorManager = null;
                    }
                } catch (Throwable e) {
                    // ignored
                }
                if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                    PhoneService.reconnectAllowed = false;
                    // The reason marks an unanswered attempt. With no connection, no answer and a
                    // recorded start time, more than 20 s since the start gives "No answer" and
                    // less gives "Canceled"; everything else is "User Hung Up". callAnswered was
                    // cleared above, so that term always holds here. Example: a call started 25 s
                    // ago that never connected gives "No answer".
                    String reason = !PhoneService.callConnected && !PhoneService.callAnswered && PhoneService.instance != null && !PhoneService.instance.connected
                            && PhoneService.callStartTime > 0L
                            ? (Engine.nowMillis() - PhoneService.callStartTime > 20000L ? "No answer" : "Canceled")
                            : "User Hung Up";
                    PhoneService.instance.sipStack.hangup(activeCallId, reason);
                }
                if (activeCall) {
                    stopRecording();
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "call HangupCall", e);
        }
    }


    /**
     * Closes the screen after a second hangup press, unless the stack still has connected calls.
     * finish only schedules the close, so the hangup sent right after it still sees the current
     * activeCallId. The press counter is then reset.
     */
    public void hangupPressedSecondTime() {
        try {
            AppCore.getInstance().log(3, "EVENT, call HangupPressedSecondTime finishing activity, closeCallAtivity set to FALSE");
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                int connectedCalls = PhoneService.instance.sipStack.getConnectedCallCount();
                if (connectedCalls > 0) {
                    AppCore.getInstance().log(3,
                            "EVENT, call HangupPressedSecondTime skip finishing activity, because we still have connnected calls: "
                            + Integer.toString(connectedCalls));
                    return;
                }
            }
            PhoneService.callFinishedFlag = false;
            AppCore.getInstance().log(3, "EVENT, call finishing activity HangupPressedSecondTime");
            finish();
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                PhoneService.reconnectAllowed = false;
                PhoneService.instance.sipStack.hangup(activeCallId, "User Activity");
            }
            hangupPressedCount = 0;
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "call HangupPressed2", e);
        }
    }


    /**
     * Toggles hold on the displayed call and colors holdLayout: transparent while alarmWakeup is
     * true, pressed while it is false. The use is counted in slot 3.
     */
    public void hold() {
        try {
            if (PhoneService.instance == null || PhoneService.instance.sipStack == null) {
                return;
            }
            boolean changed;
            // For provider id 73, hold goes through AppCore and changed stays false, so
            // alarmWakeup is not flipped here.
            if (Engine.providerId == 73) {
                AppCore.getInstance().setHold(PhoneService.instance.alarmWakeup);
                changed = false;
            } else {
                // alarmWakeup is true while the call is not held. The flag is flipped only when
                // the handler reports that the state actually changed.
                changed = PhoneService.instance.sipStack.hold(activeCallId, PhoneService.instance.alarmWakeup);
            }
            if (changed) {
                PhoneService.instance.alarmWakeup = !PhoneService.instance.alarmWakeup;
            }
            LinearLayout layout;
            int color;
            if (PhoneService.instance.alarmWakeup) {
                AppCore.getInstance().logEvent("EVENT, " + getResources().getString(sip.phone.app.R.string.hold_released), 1);
                layout = holdLayout;
                color = getResources().getColor(sip.phone.app.R.color.transparent);
            } else {
                AppCore.getInstance().logEvent("EVENT, " + getResources().getString(sip.phone.app.R.string.on_hold), 1);
                layout = holdLayout;
                color = getResources().getColor(sip.phone.app.R.color.btn_pressed);
            }
            layout.setBackgroundColor(color);
            countCallFunctionClick(3);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call Hold", e);
        }
    }


    /**
     * Ignores the incoming call. The stack is asked to reject it, callIgnored keeps onDestroy from
     * hanging it up again, the service's per-call flags are reset, and the screen finishes.
     */
    public void ignoreCall() {
        try {
            hangupLayout.setVisibility(View.VISIBLE);
            incomingLayout.setVisibility(View.GONE);
            callfunctionsLayout.setVisibility(View.INVISIBLE);
            incomingVideoLayout.setVisibility(View.GONE);
            PhoneService.callIgnored = true;
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                PhoneService.instance.sipStack.rejectCall(activeCallId);
            }
            // A press count of 1 lets one more press close the screen if it is still showing.
            hangupPressedCount = 1;
            callIgnored = true;
            if (PhoneService.instance != null) {
                PhoneService.ringing = false;
                PhoneService.callAnswered = false;
                PhoneService.instance.muted = false;
                PhoneService.instance.alarmWakeup = true;
                PhoneService.instance.micEnabled = true;
                PhoneService.instance.audioEnabled = true;
                PhoneService.instance.videoEnabled = true;
                PhoneService.ringStartTime = 0L;
                PhoneService.lastCallInfo = "";
                PhoneService.lastCallNumber = "";
            }
            AppCore.getInstance().log(3, "EVENT, call IgnoreCall finishing activity");
            finish();
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "call IgnoreCall", e);
        }
    }


    /**
     * Looks up, styles and wires the twelve keypad keys; each key sends its own character through
     * sendDtmf. Running it again, as onActivityResult does, only replaces the listeners.
     */
    public void initializeNumpad() {
        try {
            key0Button = (ImageButton) findViewById(sip.phone.app.R.id.btn0);
            AppCore.getInstance().styleLayout(this, key0Button, 0);
            key1Button = (ImageButton) findViewById(sip.phone.app.R.id.btn1);
            AppCore.getInstance().styleLayout(this, key1Button, 0);
            key2Button = (ImageButton) findViewById(sip.phone.app.R.id.btn2);
            AppCore.getInstance().styleLayout(this, key2Button, 0);
            key3Button = (ImageButton) findViewById(sip.phone.app.R.id.btn3);
            AppCore.getInstance().styleLayout(this, key3Button, 0);
            key4Button = (ImageButton) findViewById(sip.phone.app.R.id.btn4);
            AppCore.getInstance().styleLayout(this, key4Button, 0);
            key5Button = (ImageButton) findViewById(sip.phone.app.R.id.btn5);
            AppCore.getInstance().styleLayout(this, key5Button, 0);
            key6Button = (ImageButton) findViewById(sip.phone.app.R.id.btn6);
            AppCore.getInstance().styleLayout(this, key6Button, 0);
            key7Button = (ImageButton) findViewById(sip.phone.app.R.id.btn7);
            AppCore.getInstance().styleLayout(this, key7Button, 0);
            key8Button = (ImageButton) findViewById(sip.phone.app.R.id.btn8);
            AppCore.getInstance().styleLayout(this, key8Button, 0);
            key9Button = (ImageButton) findViewById(sip.phone.app.R.id.btn9);
            AppCore.getInstance().styleLayout(this, key9Button, 0);
            keyStarButton = (ImageButton) findViewById(sip.phone.app.R.id.btnast);
            AppCore.getInstance().styleLayout(this, keyStarButton, 0);
            keyHashButton = (ImageButton) findViewById(sip.phone.app.R.id.btndiez);
            AppCore.getInstance().styleLayout(this, keyHashButton, 0);
            AppCore.getInstance().applyTheme(this);
            key0Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("0");
                }
            });
            key1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("1");
                }
            });
            key2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("2");
                }
            });
            key3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("3");
                }
            });
            key4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("4");
                }
            });
            key5Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("5");
                }
            });
            key6Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("6");
                }
            });
            key7Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("7");
                }
            });
            key8Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("8");
                }
            });
            key9Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("9");
                }
            });
            keyStarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("*");
                }
            });
            keyHashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Call.this.sendDtmf("#");
                }
            });
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "call InitializeNumpad", e);
        }
    }


    /**
     * Called when the other side hangs up. It shows only the hangup row, stops recording, and
     * presets the press count to 1, so the next hangup press or any back press can close the
     * screen.
     */
    public void onCallerHangup() {
        // step is logged on failure to show how far the layout update got
        int step = 0;
        try {
            hangupLayout.setVisibility(View.VISIBLE);
            step = 1;
            incomingLayout.setVisibility(View.GONE);
            step = 2;
            callfunctionsLayout.setVisibility(View.INVISIBLE);
            step = 3;
            incomingVideoLayout.setVisibility(View.GONE);
            step = 4;
            if (activeCall) {
                stopRecording();
            }
            step = 5;
            hangupPressedCount = 1;
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call OnCallerHangup (" + step + ")", e);
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}


    /**
     * Handles the contact picks started from the dialogs. Request codes 300, 200, 400 and 500
     * reopen the transfer, conference, forward and new call dialogs with the picked number, taken
     * from the extras "transfer_number", "conference_number", "forward_number" and
     * "newcall_number". Each of these resets the two PhoneService fields that the pick button set.
     * Code 100 rebuilds the screen and the keypad.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            AppCore.getInstance().logEvent("EVENT, Call onActivityResult called; requestCode = " + requestCode, 5);
            if (requestCode == 300) {
                if (resultCode == RESULT_OK && intent != null) {
                    String number = intent.getStringExtra("transfer_number");
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult transfer_number = " + number, 5);
                    if (number != null && number.length() > 0) {
                        showCallTransferDialog(number);
                    }
                }
                if (resultCode == RESULT_CANCELED) {
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult transfer canceled", 5);
                }
                PhoneService.lastSipStatus = false;
                PhoneService.lastPushMessage = "";
            }
            if (requestCode == 200) {
                if (resultCode == RESULT_OK && intent != null) {
                    String number = intent.getStringExtra("conference_number");
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult conference_number = " + number, 5);
                    if (number != null && number.length() > 0) {
                        showConferenceDialog(number);
                    }
                }
                if (resultCode == RESULT_CANCELED) {
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult conference canceled", 5);
                }
                PhoneService.lastSipStatus = false;
                PhoneService.lastPushMessage = "";
            }
            if (requestCode == 400) {
                if (resultCode == RESULT_OK && intent != null) {
                    String number = intent.getStringExtra("forward_number");
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult forward_number = " + number, 5);
                    if (number != null && number.length() > 0) {
                        showCallForwardDialog(number);
                    }
                }
                if (resultCode == RESULT_CANCELED) {
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult forwardcall canceled", 5);
                }
                PhoneService.lastSipStatus = false;
                PhoneService.lastPushMessage = "";
            }
            if (requestCode == 500) {
                if (resultCode == RESULT_OK && intent != null) {
                    String number = intent.getStringExtra("newcall_number");
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult newcall_number = " + number, 5);
                    if (number != null && number.length() > 0) {
                        showNewMultilineCallDialog(number);
                    }
                }
                if (resultCode == RESULT_CANCELED) {
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult newcall canceled", 5);
                }
                PhoneService.lastSipStatus = false;
                PhoneService.lastPushMessage = "";
            }
            if (requestCode == 100) {
                startCallActivity("onActivityResult");
                initializeNumpad();
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call onActivityResult", e);
        }
    }


    /**
     * Clicks on views that use the activity itself as their listener only flip cameraEnabled.
     */
    @Override
    public void onClick(View view) {
        try {
            cameraEnabled = !cameraEnabled;
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "videocamera onClick", e);
        }
    }


    /**
     * Only forwards to the superclass; the screen is not rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        try {
            super.onConfigurationChanged(configuration);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call onConfigurationChanged", e);
        }
    }


    /**
     * Tears the screen down. It clears the static call state and the views, resets the counters,
     * stops the sensor listener, hangs up the displayed call unless it was ignored, and restores
     * the screen brightness. instance is cleared first and again at the very end, outside the try,
     * so it is null even if a step throws.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            instance = null;
            activeCall = false;
            inCall = false;
            if (AppCore.getApiLevel() >= Build.VERSION_CODES.N) {
                getWindow().setSustainedPerformanceMode(false);
            }
            // The displayed id is kept before activeCallId is reset, so the hangup further down
            // still targets that call.
            int displayedCallId = activeCallId;
            activeCallId = -1;
            if (avatarView != null) {
                avatarView.setVisibility(View.GONE);
            }
            if (contactImage != null) {
                contactImage.setVisibility(View.GONE);
            }
            if (calleeNameView != null) {
                calleeNameView.setText("");
            }
            if (otherPartyNumber != null) {
                otherPartyNumber.setText("");
            }
            if (otherPartyName != null) {
                otherPartyName.setText("");
            }
            if (contactNameView != null) {
                contactNameView.setText("");
            }
            if (PhoneService.instance != null) {
                PhoneService.instance.callScreenState = 0;
            }
            if (hangupButton != null) {
                hangupButton.setImageResource(sip.phone.app.R.drawable.btn_hangup_txt);
            }
            remoteNumber = "";
            callDirection = "";
            callId = "";
            remoteName = "";
            destinations = "";
            videoCallFlag = "";
            callStatusText = "";
            lastBackPressTime = 0L;
            if (multilineLayout != null) {
                multilineLayout.setVisibility(View.GONE);
            }
            if (line1Button != null) {
                line1Button.setVisibility(View.GONE);
            }
            if (line2Button != null) {
                line2Button.setVisibility(View.GONE);
            }
            if (line3Button != null) {
                line3Button.setVisibility(View.GONE);
            }
            if (line4Button != null) {
                line4Button.setVisibility(View.GONE);
            }
            if (dtmfInput != null) {
                dtmfInput.setText("");
            }
            PhoneService.callFinishedFlag = false;
            AppCore.getInstance().log(2, "EVENT,Call ondestroy, closeCallAtivity set to FALSE");
            ResetCallPage();
            PhoneService.callActivityClosed = true;
            hangupPressedCount = 0;
            // The lookup is cancelled only when the activity is finishing. cancel(false) lets a
            // running doInBackground end, and a cancelled task gets onCancelled instead of
            // onPostExecute, so it does not draw into this screen.
            if (contactDetailsTask != null && isFinishing()) {
                contactDetailsTask.cancel(false);
            }
            try {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(this);
                }
                sensorManager = null;
            } catch (Throwable e) {
                // ignored
            }
            // Hangs up the displayed call with the reason "Activity finished", unless ignoreCall
            // set callIgnored after already rejecting it.
            if (!callIgnored && PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                PhoneService.reconnectAllowed = false;
                PhoneService.instance.sipStack.hangup(displayedCallId, "Activity finished");
            }
            callIgnored = false;
            // restore the screen brightness saved while in call
            if (savedBrightness < 99.0F) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                // Uses the same restore rule as the far branch of onSensorChanged: a saved value
                // in (0, 1] is reused, and any other value restores -1.
                if (savedBrightness > 0.0F && savedBrightness <= 1.0F) {
                    attributes.screenBrightness = savedBrightness;
                } else {
                    attributes.screenBrightness = -1.0F;
                }
                getWindow().setAttributes(attributes);
                savedBrightness = 100.0F;
            }
            if (webviewLayout != null) {
                webviewLayout.setVisibility(View.GONE);
            }
            if (accountText != null) {
                accountText.setText("");
                accountText.setVisibility(View.GONE);
            }
            AppCore.getInstance().logEvent("EVENT, call destroyed", 5);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call destroy", e);
        }
        instance = null;
    }


    /**
     * Swallows the camera key and passes other keys, except back, to the superclass. Back becomes
     * a hangup: two presses within 3000 ms hang up and finish, while a single press shows a hint.
     * After either case, a press count above 0 calls hangupPressedSecondTime, which closes the
     * screen when no call is connected. Example: presses at 0 and 2000 ms hang up; presses at 0
     * and 4000 ms show the hint twice.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                if (keyCode != KeyEvent.KEYCODE_CAMERA) {
                    return super.onKeyDown(keyCode, event);
                }
                return true;
            }
            // back pressed twice within 3 seconds hangs up
            long now = Engine.nowMillis();
            long previous = lastBackPressTime;
            lastBackPressTime = now;
            if (previous > 0L && now - previous < 3000L) {
                AppCore.getInstance().log(5, "EVENT, call StartCallActivity hangup on back button pressed");
                hangupCall();
                AppCore.getInstance().log(3, "EVENT, call Hangup on back button pressed hangupPressedCount: " + Integer.toString(hangupPressedCount));
                finish();
            } else {
                Toast toast = Toast.makeText(this, getResources().getString(sip.phone.app.R.string.onback_hangup_hint),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
            if (hangupPressedCount > 0) {
                hangupPressedSecondTime();
            }
            return true;
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "videocamera onKeyDown", e);
            return false;
        }
    }


    /**
     * Long clicks on views that use this activity as their listener are consumed and do nothing.
     */
    @Override
    public boolean onLongClick(View view) {
        return true;
    }


    /**
     * Handles a new call intent for the running screen. setIntent makes the new extras what
     * startCallActivity reads, and inCall tells it not to dial again. The service's last direction
     * and number are updated before the screen is rebuilt.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);

            setIntent(intent);
            Bundle extras = getIntent().getExtras();

            if (extras == null) {
                AppCore.getInstance().logEvent("EVENT, call StartCallActivity no extras B", 5);

            } else {
                remoteNumber = extras.getString("number");
                if ((extras.getString("type") != null) && (extras.getString("type").length() > 0))
                    callDirection = extras.getString("type");
                callId = extras.getString("id");
                remoteName = extras.getString("name");
                AppCore.getInstance().log(5, "EVENT, call onNewIntent() number: " + remoteNumber + "; name: " + remoteName);

                destinations = extras.getString("morenumbers");
                videoCallFlag = extras.getString("isvideocall");
            }

            inCall = true;

            // The stored direction and last callee change only on non-empty values, so a null field
            // cannot blank them.
            if ((callDirection != null) && (callDirection.length() > 0))
                PhoneService.lastCallInfo = callDirection;
            if ((remoteNumber != null) && (remoteNumber.length() > 0))
                PhoneService.lastCallNumber = remoteNumber;

            startCallActivity("onNewIntent");

        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call onNewIntent", e);
        }
    }


	/**
	 * Marks the screen invisible, pauses the video when one is marked active, and sets
	 * callLogEnabled.
	 */
	public void onPause() {
		int phase = 0;
		try
		{
			super.onPause();
			PhoneService.callActivityVisible = false;

			AppCore.getInstance().logEvent("EVENT, call paused",5);

			phase = 1;
			if (recordingActive)
			{
				pauseVideo();
			}

			phase = 4;
			PhoneService.callLogEnabled = true;
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "call onPause (" + phase + ")", ex);
		}
	}


	/**
	 * Request code 139 is the storage request from StartCallRecording, and 5437 is the camera
	 * request from checkVideoCallPermission. Only the first grant result is checked. For 5437, the
	 * finally block clears pendingNumber even on the early return after a denial.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 139:
	        	try{
		        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        		AppCore.getInstance().log(2, "EVENT, call User allowed permission for external storage");
		        		startRecording();
		        	} else{
		        		AppCore.getInstance().log(2, "ERROR, call User denied permission for external storage");
		        		showToast(getResources().getString(R.string.voicerec_err));
		        	}
	        	}
	    		catch (Throwable ex)
	    		{
	    			AppCore.getInstance().logException(2, "call onRequestPermissionsResult external storage", ex);
	    		}
	        break;
	        
	        case 5437:
	        	try{
	    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						AppCore.getInstance().startVideoCall(this, pendingNumber);
	    			}else{
	    				pendingNumber = "";
	    				AppCore.getInstance().log(2,"WARNING, call VideoCallWebrtc User denied permission for video call");
	    				return; 
	    			}
	        	}
	    		catch (Throwable ex)
	    		{
	    			AppCore.getInstance().logException(2, "call onRequestPermissionsResult for video call", ex);
	    		}
	    		finally
	    		{
	    			pendingNumber = "";
	    		}
	    	break;
	    }
	}


	/**
	 * Marks the screen visible again when it returns from the stopped state.
	 */
	public void onRestart() {
		try {
			super.onRestart();
			PhoneService.callActivityVisible = true;

			AppCore.getInstance().logEvent("EVENT, call restarted",5);

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call onRestart",ex);
		}
	}


	/**
	 * Resets the press counter, so a count from before the screen was stopped cannot close it on
	 * the next press.
	 */
	@Override
	public void onStop() {
		try{
			super.onStop();
			PhoneService.callActivityVisible = false;
			AppCore.getInstance().logEvent("EVENT, call stopped",5);
			hangupPressedCount = 0;
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call onStop",ex);
		}
	}


	/**
	 * Passes memory trim levels on to the service, tagged with this screen's name.
	 */
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if(PhoneService.instance!=null)PhoneService.instance.handleTrimMemory(level, "call");
	}


	/**
	 * Stamps lastFlagTime on every touch or key and arms ringStopPending, which the next options
	 * menu preparation consumes to stop the ringing. The log line is written once per arming.
	 */
	public void onUserInteraction(){
		try{
			PhoneService.lastFlagTime = Engine.nowMillis();

			if(!ringStopPending){
				ringStopPending = true;
				AppCore.getInstance().log(5, "EVENT, call onUserInteraction");
			}
		} catch (Throwable ex) {
			AppCore.getInstance().logException(3, "call onUserInteraction",ex);
		}
	}


	/**
	 * Rejects the displayed incoming call after switching to the hangup row, passing -2 when no id
	 * is known. It marks the call answered, as acceptCall does, and presets the press count to 1
	 * so one more press can close the screen. Unlike in acceptCall, each layout is null-checked.
	 */
	public void RejectCall()
	{
		try
		{
			if (hangupLayout!=null) hangupLayout.setVisibility(View.VISIBLE);
			if (incomingLayout!=null) incomingLayout.setVisibility(View.GONE);
			if (callfunctionsLayout!=null) callfunctionsLayout.setVisibility(View.INVISIBLE);
			if (incomingVideoLayout!=null) incomingVideoLayout.setVisibility(View.GONE);
			PhoneService.callAnswered = true;
			if (PhoneService.instance != null && PhoneService.instance.sipStack!=null)
			{		
				if(activeCallId<0)PhoneService.instance.sipStack.rejectCall(-2);	
				else PhoneService.instance.sipStack.rejectCall(activeCallId);
			}

			hangupPressedCount = 1;
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(3, "call RejectCall", ex);
		}
	}


	/**
	 * Clears the static call state and the DTMF input, and cancels the lookup task when the
	 * activity is finishing. recordingActive is cleared after the try, so it is reset even if the
	 * DTMF field is missing and clearing it throws.
	 */
	public void ResetCallPage()
	{
		try
		{
			if(remoteNumber.length()>0)AppCore.getInstance().logEvent("EVENT, call resetcallpage",5);
			remoteNumber = "";
			callDirection = "";
			callId = "";
			videoCallFlag = "";
			remoteName = "";
			destinations = "";
			callStatusText = "";
			dtmfInput.setText("");

			if (contactDetailsTask!=null)
			{
				if(isFinishing())contactDetailsTask.cancel(false);
			}
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "call ResetCallPage", ex);
		}
		
		recordingActive = false;
	}


	/**
	 * Switches between the keypad and the regular content. Showing the keypad hides the contact
	 * details and the web view and clears the digit display. Hiding it logs a Speaking status
	 * while a call is in progress, then restores the web view or the details. Counted in slot 5.
	 */
	public void toggleNumpad()
	{
		try {						
			AppCore.getInstance().logEvent("EVENT, " + getResources().getString(R.string.send_dtmf),1);
			
			if (callTable == null) callTable = (TableLayout) findViewById(R.id.numpad_call);
	    		
			if (callTable.getVisibility() == View.GONE)
			{
				mainLayout.setVisibility(View.GONE); //hide buttons
				webviewLayout.setVisibility(View.GONE);
		        
				//show keypad
				callTable.setVisibility(View.VISIBLE);

				dtmfDisplay.setText("");
	        		
			} else //hide keypad, show buttons
			{
				if (PhoneService.instance!=null && PhoneService.callInProgress) AppCore.getInstance().log(1, "STATUS," + Integer.toString(PhoneService.lineIndex)+",Speaking");

				String ccurl = getCCWebviewUrl();

				// When the keypad is hidden, the button set that comes back depends on the webview
				// URL. A non-empty URL restores webviewLayout, otherwise mainLayout.
				if(ccurl.length()>0)webviewLayout.setVisibility(View.VISIBLE);
				else mainLayout.setVisibility(View.VISIBLE);
			    
				//hide keypad 
				callTable.setVisibility(View.GONE);
			}
			
			countCallFunctionClick(5);
			
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call ShowHideNumpad",ex);
		}
	}


    /**
     * Toggles the speaker: the current dozeEnabled value is passed to setSpeakerMode and then
     * inverted. speakerLayout2 is transparent while the flag is true and pressed while it is
     * false. Counted in slot 4, but only when the stack exists.
     */
    public void toggleSpeaker()
    {
        try {
        	if(PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
        	{
	        	PhoneService.instance.sipStack.setSpeakerMode(PhoneService.instance.dozeEnabled);
        		PhoneService.instance.dozeEnabled = !PhoneService.instance.dozeEnabled;
        		if(PhoneService.instance.dozeEnabled)
	        	{
	        		AppCore.getInstance().logEvent("EVENT, "+getResources().getString(R.string.speaker_off),1);
					speakerLayout2.setBackgroundColor(getResources().getColor(R.color.transparent));
	        	}
	        	else
	        	{
	        		AppCore.getInstance().logEvent("EVENT, "+getResources().getString(R.string.speaker_on),1);
					speakerLayout2.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
	        	}
          	
        		countCallFunctionClick(4);
        	}
			
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call Speaker",ex);
		}
    }


	 /**
	  * Looks up the contact for the static call state off the UI thread and shows it.
	  * doInBackground fills remoteName and callId when they are empty and loads the contact
	  * picture. onPostExecute writes the caller line, the picture, any extra display lines and the
	  * receiving account into the screen held by Call.instance. It works directly on the shared
	  * static fields.
	  */
	 public static class CallAsyncTask extends AsyncTask<Context, Void, Object> {
		/**
		 * Picture loaded in doInBackground and shown in onPostExecute; it stays null without a
		 * contact id.
		 */
		public Bitmap contactBitmap = null;
		
	     @Override
	     public Object doInBackground(Context... params) {
	    	 try{
	    		Thread.currentThread().setName("AsyncTask GetContactDetailsTask");
	    		CrashReporter.installHandler();
	    		
	    		Log.v("ASYNCTASK", "GetContactDetailsTask doInBackground");
	    		 
	    		// Cancellation is checked between the lookups, and a cancelled run returns null.
	    		if (isCancelled())return null;
	    		
				// The name lookup is asked to return the number itself when nothing is found, so
				// for a non-blank number remoteName is never left empty by it.
				if (remoteName==null || remoteName.length()<=0)remoteName = getContactNameFromNumber(remoteNumber, true);

		    	if (isCancelled()) return null;
		    	
				// callId comes from the id lookup, which returns a contact id despite its name.
				if (callId==null || callId.length()<=0) {
					callId = getContactNameFromNumber(remoteNumber);
				}
				
		    	if (isCancelled()) return null;
		    	
				//get contact image
				
				if (callId!=null && callId.length()>0)
				{
					contactBitmap = AppCore.getInstance().loadContactImage(AppCore.parseLong(callId, 0));
				}
				
				if (isCancelled()) return null;
				
			 } catch (Throwable ex) {
				 AppCore.getInstance().logException(2, "contactdetails GetContactsThread",ex);
			 }

			 // Reaching this point, even after a caught exception, returns "ok"; onPostExecute
			 // requires a non-null result.
			 return "ok";
	    }

	    @Override
	    public void onPostExecute(Object result) {
	    	String infoText = "";
	    	
			 try
			 {
				Log.v("ASYNCTASK", "GetContactDetailsTask onPostExecute: "+remoteNumber);
				
				String accountstr = (String) result;
				// Nothing is drawn without a result or a live screen.
				if (accountstr==null || instance==null)return;
				
				// With more than one account, the current account's seventh value is appended on a
				// new line in brackets, labeled with the account string resource.
				if (AppCore.getAccountCount()>1)
				{
					accountstr = AppCore.getInstance().getCurrentAccount().get(6);
					if (accountstr==null)accountstr = "";
					if(accountstr.length()>0)
					{
						if (instance!=null)accountstr = "\n["+instance.getResources().getString(R.string.callpage_account)+": "+accountstr+"]";
						else accountstr = "\n["+accountstr+"]";
					}
				}else accountstr = "";

				// With no live call and no number, there is nothing to show.
				if (instance!= null && instance.getNrOfActiveCalls()<1) {
					if (remoteNumber == null || remoteNumber.length() < 1)
						return;
				}
				
				if (remoteName==null)remoteName = remoteNumber;

				// Example: name "Front desk", number "201" and a single account show "Front desk
				// (201)". When the name equals the number, only the number shows.
				if (!remoteNumber.equals(remoteName))instance.calleeNameView.setText(remoteName + " ("+remoteNumber+")" + accountstr);
				else instance.calleeNameView.setText(remoteNumber + accountstr);
				
			  	ImageView contactImage = (ImageView) instance.findViewById(R.id.contact_image);
			  	
			  	if (callId!=null && callId.length()>0 && contactBitmap!=null)
				{
			  		contactImage.setImageBitmap(contactBitmap);
			  		AppCore.getInstance().logEvent("EVENT, call contact image id retrieved",4);
				}
				else
				{
			  		if (AppCore.getInstance().isDarkTheme(instance))
			  		{
			  			contactImage.setImageResource(R.drawable.default_contact_img_black);
			  		}
			  		else
			  		{
			  			contactImage.setImageResource(R.drawable.default_contact_img_white);
			  		}
			  		AppCore.getInstance().logEvent("EVENT, call contact image id not found",4);
			  	}
				
				// Incoming display lines are read only for the direction "incomming". The last
				// line that is not the number itself and contains no "sip:" becomes infoText.
				if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
				{
					String s = "";
					if(callDirection.equals("incomming"))
					{
						// display lines of the incoming call as reported by the SIP stack
						WebPhoneApi sipStack = PhoneService.instance.sipStack;
						try
						{
							if (sipStack.engine!=null) s = sipStack.engine.getIncomingDisplay(activeCallId);
							else s = "";
						}
						catch (Throwable ex)
						{
							sipStack.logError(2, "SIPStack GetIncomingDisplay");
							s = "";
						}
					}
				
					if (s!=null && s.length()>1)
					{
						String[] parts = s.split("\r\n");
						if (parts!=null && parts.length>0)
						{
							for(int i = 0; i<parts.length; i++)
							{
								if (parts[i]!=null && !parts[i].equalsIgnoreCase(remoteNumber) && parts[i].toLowerCase().indexOf("sip:")<0)
								{
									infoText = parts[i];
								}
							}
						}
					}
	
					TextView textView1 = (TextView) instance.findViewById(R.id.otherparty_number);				
					TextView textView2 = (TextView) instance.findViewById(R.id.otherparty_name);
					TextView textView3 = (TextView) instance.findViewById(R.id.otherparty_name_fromcontacts);
				
					textView1.setText(remoteNumber);
				
					// The second text shows infoText minus the number when that adds something;
					// otherwise it shows the name minus the number when the two differ; otherwise
					// it is hidden.
					if (infoText!=null && infoText.length()>1 && !remoteNumber.equalsIgnoreCase(infoText) && remoteNumber.indexOf(infoText)<0)
					{
						infoText = infoText.replace(remoteNumber, "").trim();
						if (infoText!=null && infoText.length()>0)
						{
							textView2.setVisibility(View.VISIBLE);
							textView2.setText(infoText);
						}
					}else if (!remoteNumber.equalsIgnoreCase(remoteName) && remoteNumber.indexOf(remoteName)<0) {
						remoteName = remoteName.replace(remoteNumber, "").trim();
						if(remoteName!=null && remoteName.length()>0)
						{
							textView2.setVisibility(View.VISIBLE);
						    textView2.setText(remoteName);
						}
					}
					else
					{
						textView2.setText("");
						textView2.setVisibility(View.GONE);
					}
				
					// The third text shows the name in parentheses only when infoText and the name
					// are both present and neither contains the other.
					if (infoText!=null && infoText.length()>1 && remoteName!=null && remoteName.length()>0 && !remoteNumber.equalsIgnoreCase(remoteName) && !remoteName.equalsIgnoreCase(infoText) && remoteName.indexOf(infoText)<0 && infoText.indexOf(remoteName)<0)
					{
						textView3.setVisibility(View.VISIBLE);
						textView3.setText("("+remoteName+")");
					}
					else
					{
						textView3.setText("");
						textView3.setVisibility(View.GONE);
					}
				}
	
				// Both are cleared after display, so the next refresh looks up the name and id
				// again for its line.
				remoteName = "";
				callId = "";
			    
				
				// callerId is a comma-separated list. When its sixth value is "2" and several
				// accounts exist, its fifth value names the receiving account. If that differs
				// from the active account's username, accountText shows that account's seventh
				// value, or, when that is empty, its first value, "@" and its sixth value.
				if (PhoneService.instance!=null && PhoneService.instance.callerId!=null && PhoneService.instance.callerId.length()>0)
				{
					String[] parts = PhoneService.instance.callerId.split(",");
					if (parts!=null && parts.length>5)
					{
						if (parts[5]!=null && parts[5].equals("2") && AppCore.getAccountCount()>1)
						{
							String account = parts[4];
							if (account!=null && account.length()>0)
							{
								AppCore core = AppCore.getInstance();
								String activeAcc;
								try
								{
									List<String> accounts = core.getCurrentAccount();
									if (accounts!=null && accounts.size()>=1) activeAcc = accounts.get(0);
									else activeAcc = core.getSetting("sipusername", false);
								}
								catch (Throwable ex)
								{
									AppCore.getInstance().logException(2, "CommonGUI GetActiveAccUsername", ex);
									activeAcc = core.getSetting("sipusername", false);
								}
								if (!account.equals(activeAcc))
								{
									if (instance!=null && instance.accountText!=null && AppCore.accountList!=null && AppCore.accountList.size()>1)
									{
										for(int l=0;l<AppCore.accountList.size();l++){
											
											if(AppCore.accountList.get(l)==null)continue;
											
											if (AppCore.accountList.get(l).get(0).equals(account))
											{
												String ext = AppCore.accountList.get(l).get(6);
												if (ext==null || ext.length()<1)ext = (String)AppCore.accountList.get(l).get(0) + "@" + (String)AppCore.accountList.get(l).get(5);
												instance.accountText.setVisibility(View.VISIBLE);
												instance.accountText.setText(ext);
												break;
										    }
										 }
									}
								}
							}
						}
					}
				}
				
	
			 } catch (Throwable ex) {
				 AppCore.getInstance().logException(2, "contactdetails onPostExecute",ex);
			 }
	     }
	  }


	/**
	 * Marks recording as active, sends the recording start message to the stack and flags the
	 * change for the service. Without a service or stack it only logs.
	 */
	public void startRecording()
	{
		try
		{
			if(PhoneService.instance==null){
				AppCore.getInstance().log(2, "ERROR, call StartRecording PhoneService instance is NULL");
				return;
			}
			if (PhoneService.instance.sipStack == null) {
				AppCore.getInstance().log(2, "ERROR, call StartRecording sipstack instance is NULL");
				return;
			}

			activeCall  = true;
			PhoneService.instance.sipStack.sendMessage(1, 0, "");
			PhoneService.recordingStateChanged = true;
			showToast(getResources().getString(R.string.voicerec_enabled)+"...");
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call StartRecording",ex);
		}
    }


	/**
	 * Counterpart of startRecording: clears activeCall, sends the stop message and flags the
	 * change.
	 */
	public void stopRecording()
    {
    	try{
			if(PhoneService.instance==null){
				AppCore.getInstance().log(2, "ERROR, call StopRecording PhoneService instance is NULL");
				return;
			}
			if (PhoneService.instance.sipStack == null) {
				AppCore.getInstance().log(2, "ERROR, call StopRecording sipstack instance is NULL");
				return;
			}

			activeCall  = false;
    		PhoneService.instance.sipStack.sendMessage(0, 0, "");
			PhoneService.recordingStateChanged = true;
    		showToast(getResources().getString(R.string.voicerec_stop)+"...");
    	} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "call StopRecording",ex);
		}
    }


	//VIDEO

	@Override
	public void surfaceChanged(SurfaceHolder holder, int f,int w, int h) {
		try{
			if (transferPending)
			{
			}
  		}
		catch (Throwable ex) {
			AppCore.getInstance().logException(2, "videocamera surfaceChanged", ex);
		}
	}


	@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}


		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}


	/**
	 * Leaves video: closes the local sockets when video was ready, hides the video layout, shows
	 * the contact details again and turns the speaker off.
	 */
	public void pauseVideo()
    {
    	try{		
	    	AppCore.getInstance().logEvent("EVENT, videocamera onPause",5);
	    	
	    	if(videoReady)
			{
		    	try {
		    		if(localServerSocket!=null)localServerSocket.close();
		    		if(localSocket!=null)localSocket.close();
				} catch (Throwable ex) {
					AppCore.getInstance().logException(2, "ERROR, videocamera onPause",ex);
				}
	    	}
			
			rootLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			
			if(PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setSpeakerMode(false);
    	 } catch (Throwable ex) {
			AppCore.getInstance().logException(2, "videocamera onPause",ex);
		}
    }


    /**
     * Only marks video as active; onPause and stopVideo use the flag.
     */
    public void startVideo()
    {
    	try{
			AppCore.getInstance().log(5, "EVENT, video VideoStartPlayback");
    		recordingActive = true;
    	} catch (Throwable ex) {
			 AppCore.getInstance().logException(2, "videocamera VideoStartRec",ex);
		}
    }


    /**
     * Clears the video flag, then runs pauseVideo's teardown.
     */
    public void stopVideo()
    {
    	try{
			AppCore.getInstance().log(5, "EVENT, video VideoStop");
    		recordingActive = false;
    		pauseVideo();
    	} catch (Throwable ex) {
 			 AppCore.getInstance().logException(2, "videocamera VideoStop",ex);
 		}
     }

}
