package com.lanmelio.mizudroid.app;

import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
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
import android.widget.VideoView;

import app.calllog.AppCore;
import java.util.List;
import java.util.Map;

/**
 * Call screen activity. It also serves as the proximity sensor listener, video surface callback,
 * recorder and player error listener, and click and long-click handler for its own views.
 */
public class Call extends MyBaseActivity implements SensorEventListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaPlayer.OnErrorListener, View.OnClickListener, View.OnLongClickListener {

    public static String remoteNumber = "";
    public static String remoteName = "";
    public static String callDirection = "";
    public static String callId = "";
    public static boolean inCall = false;
    public static int activeCallId = -1;
    public static int callCount = 0;

    public static String callStatusText = "";

    public static CallAsyncTask contactDetailsTask;

    public static Call instance;

    public String destinations = "";
    public String dtmfDigits = "";

    public boolean activeCall = false;

    public TableLayout callTable = null;
    public TableLayout buttonTable = null;
    public LinearLayout controlsLayout = null;

    public Button acceptButton = null;
    public Button line2Button = null;
    public Button hangupButton2 = null;
    public Button conferenceButton2 = null;
    public ImageButton key0Button = null;
    public ImageButton answerButton = null;
    public ImageButton hangupButton3 = null;
    public ImageButton key3Button = null;
    public ImageButton key4Button = null;
    public ImageButton holdButton = null;
    public ImageButton bluetoothButton = null;
    public ImageButton key7Button = null;
    public ImageButton chatButton2 = null;
    public ImageButton key9Button = null;
    public ImageButton keyStarButton = null;
    public ImageButton keyHashButton = null;

    public long lastBackPressTime = 0;

    public TableRow activeRow = null;
    public TableRow activeRow2 = null;
    public TableRow callFunctionsLayout = null;
    public TableRow endRow = null;
    public CheckBox acceptVideoCheckbox = null;

    public RelativeLayout rootLayout;
    public LinearLayout mainLayout = null;
    public ImageView statusIcon = null;
    public TextView statusText;
    public TextView statusView = null;
    public TextView calleeNameView;
    public TextView durationView = null;
    public TextView timeText;
    public TextView numberView = null;
    public TextView accountText = null;

    public int callCount2 = 0;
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
    public ImageButton speakerButton;
    public ImageView avatarView = null;
    public ImageView avatarImage = null;
    public TextView dtmfDisplay = null;
    public LinearLayout dtmfLayout = null;
    public EditText dtmfInput = null;
    public ImageButton dtmfSendButton = null;

    public SensorManager sensorManager = null;
    public Sensor proximitySensor = null;
    public FrameLayout backgroundFrame = null;
    public float minVolume = 1;
    public float maxVolume = 100;
    public boolean proximityActive = false;
    public int proximityCount = 0;

    public boolean callIgnored = false;
    public WebView ccWebView = null;

    public String pendingNumber = "";
    public Handler refreshHandler = null;
    public String callerId = "";
    public String callerInfo = "";

    public boolean cameraOn;
    public static VideoView videoView = null;
    public static boolean videoReady = false;

    public LocalSocket localSocket;
    public LocalServerSocket localServerSocket;

    public static boolean recordingActive;
    public boolean transferPending;

    /**
     * These stay "" (and the two Uri fields stay null) until the static block below fills them. If
     * reflection fails, the ContactsContract queries in getContactNameFromNumber fail too, and the
     * outer catch handles that.
     */
    public static String numberColumn = "";
    public static Uri contactsUri;
    public static String displayNameColumn = "";
    public static String contactIdColumn = "";
    public static String imContactIdColumn = "";
    public static String imDataColumn = "";
    public static Uri dataContentUri;


    // ContactsContract column names and URIs are resolved by reflection
    static
    {
        try
        {
            // Fields are assigned in order, so a failure part way leaves every later column or Uri
            // at its default while earlier ones keep their values.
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
            // A failure is only logged, so class loading continues.
            AppCore.getInstance().log(3,"ERROR, call Throwable at contacts class loader: "+th.toString());
        }
    }


    /**
     * Despite the name, with device contacts this returns a contact id. With the app's own
     * contacts it returns the key of the matching AppCore.contacts entry. It returns "" when
     * nothing matches. A null pNumber throws before any lookup and also ends with "".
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

                  // Only '+' is removed here. nStr feeds the number queries, the PhoneLookup
                  // fallback and the pre-ECLAIR queries.
                  String nStr = pNumber.replace("+", "").trim();
                  phase = 1;

                  // Drops one leading character, then a single leading '0' if still longer than 4.
                  // Example: "0012345" gives nStr "0012345", then "012345", then "12345".
                  // "+4412345678" gives "412345678".
                  String shortNumber = nStr;
                  if (shortNumber.length() > 4)
                        shortNumber = shortNumber.substring(1).trim();

                  if (shortNumber.length() > 4)
                  {
                        if (shortNumber.charAt(0) == '0')
                              shortNumber = shortNumber.substring(1).trim();
                  }
                  phase = 2;

                  // shortNumber and cleanNumber are used only in the IM data query below.
                  String cleanNumber = shortNumber.replace("-", "").replace(" ", "").replace("(", "").replace(")", "").trim();

                  phase = 3;
                  // ContactsContract exists from ECLAIR on. Older devices take the Contacts.Phones
                  // branch.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                  {
                      phase = 4;
                      // Nine placeholders. Their order must match numberSelectionArgs position by
                      // position.
                      String numberSelection = numberColumn + " = ? OR (LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' + " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE ?) OR ? = '+' + " + numberColumn + " OR ? = '00' + " + numberColumn + " OR " + numberColumn + " = '+' + ? OR " + numberColumn + " = '00' + ?";
                      // Only the fifth argument carries a leading '%', matching the "column LIKE
                      // ?" term so a stored number ending in nStr matches.
                      String[] numberSelectionArgs = new String[]{nStr, nStr, nStr, nStr, "%" + nStr, nStr, nStr, nStr, nStr};
                      cContact = MyApplication.appContext.getContentResolver().query(contactsUri, new String[]{contactIdColumn}, numberSelection, numberSelectionArgs, null);

                      // Phase values only identify the failing step in the exception log text.
                      // Keep them distinct when adding steps.
                      phase = 10;
                      if (cContact != null)
                      {
                            if (cContact.moveToFirst())
                            {
                                phase = 11;
                                contactId = cContact.getString(cContact.getColumnIndex(contactIdColumn));

                                phase = 12;
                                if (contactId != null)
                                 if (contactId.length() > 0)
                                       ret = true;
                            }
                      }
                      if (cContact != null)
                      {
                            try
                            {
                                  // Each cursor is closed and nulled as soon as it is read. This
                                  // lets the variable be reused for the next query, and the
                                  // finally block then skips it.
                                  cContact.close();
                                  cContact = null;
                            }
                            catch (Throwable th)
                            {
                            }
                      }

                      if (!ret)
                      {
                          phase = 14;
                          try
                          {
                              // Second try: the platform phone lookup on the encoded number, used
                              // only when the column query found no id.
                              Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(nStr));
                              try
                              {
                                  cursorContactId = MyApplication.appContext.getContentResolver().query(uri, new String[]{"contact_id"}, null, null, null);
                              }
                              catch ( Throwable th)
                              {
                                  // A throwing lookup leaves cursorContactId null, so the checks
                                  // below fall through to the IM query.
                                  phase = 15;
                                  AppCore.getInstance().log(3, "EVENT, call GetContactIdFromNumber: contact not found for number: " + nStr);
                              }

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


                      if (!ret)
                      {
                            phase = 25;
                            // LIKE without wildcards, so each argument must match the whole IM
                            // data value, apart from case and any '%' or '_' inside the number.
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
                      // Substring match: the first phone row containing nStr anywhere wins, so
                      // short numbers can hit unrelated contacts.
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
                  // Returns the first row's id, not a name.
                  if ( (ret)  && (contactId != null)  && (contactId.length() > 0) )
                        return contactId;

                  return "";
             }


             String pNumber2;

             try
             {
                 String locCountry = MyApplication.appContext.getResources().getConfiguration().locale.getCountry();

                 // The two-argument formatNumber with a country code needs LOLLIPOP. Otherwise the
                 // one-argument form is used.
                 if (locCountry != null && locCountry.length() == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                     pNumber2 = PhoneNumberUtils.formatNumber(pNumber, locCountry);
                 else
                     pNumber2 = PhoneNumberUtils.formatNumber(pNumber);

             }
             catch ( Throwable th)
             {
                 AppCore.getInstance().logException(3,"call GetContactNameFromNumber format pNumber2",th);
                 pNumber2 = "";
             }

             // formatNumber returns null when the number can't be formatted
             if (pNumber2 == null)
                 pNumber2 = "";


             // Only entries whose list has at least 5 items are examined. Item 1 holds the
             // comma-separated numbers.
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
                                      // Skipping empty parts also keeps an empty pNumber2 from
                                      // matching in the second test.
                                      if (numI.length() < 1)   continue;


                                      // The loop stops at the first number in an entry that
                                      // matches any tier. In "123,456", a fuzzy hit on "123" means
                                      // "456" is never checked for an exact hit.
                                      if (number[j].equalsIgnoreCase(pNumber))
                                      {
                                            resStr1 = e.getKey();
                                            break;
                                      }
                                      else if (number[j].equalsIgnoreCase(pNumber2))
                                      {
                                            resStr2 = e.getKey();
                                            break;
                                      }
                                      else if (  (number[j].length() > 6  &&  pNumber2.length() > 5  &&  number[j].indexOf(pNumber2) >= 0)
                                              || (number[j].equalsIgnoreCase("+" + pNumber2) || number[j].equalsIgnoreCase("00" + pNumber2)
                                              ||  pNumber2.equalsIgnoreCase("+" + number[j]) || pNumber2.equalsIgnoreCase("00" + number[j])   )  )
                                      {
                                            // Fuzzy tier: containment when the stored number
                                            // exceeds 6 chars and pNumber2 exceeds 5, or equality
                                            // after adding "+" or "00" to either side. Example:
                                            // stored "+36201234567" matches pNumber2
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

             // An exact pNumber match beats a formatted match, which beats a fuzzy one. Within a
             // tier, the last matching entry in map iteration order wins.
             if (resStr1.length() > 0)   return resStr1;
             else if (resStr2.length() > 0)   return resStr2;
             else if (resStr3.length() > 0)   return resStr3;

             return "";

        }
        catch (Throwable th)
        {
            AppCore.getInstance().logException(3,"call GetContactIdFromNumber (" + Integer.toString(phase) + ")", th);
            // Returns whatever id an earlier query had stored before the failure, "" if none.
            return contactId;
        }
        finally
        {
              // Closes cursors left open when an exception skipped the inline close.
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


      public void beforeTransfer(String to)
      {
          try
          {
               String name = "";
               String transferSettings = "";

               boolean transferDialogShow = true;

               // Any non-empty transfername1 to transfername10 setting after trimming suppresses
               // the transfer dialog.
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


               // The target number reaches only the dialog. The options menu path does not use it.
               if (transferDialogShow)
                  showCallTransferDialog(to);
               else
                  openOptionsMenu();

          }
          catch ( Throwable th)
          {
              // Any exception here is logged, and neither the dialog nor the menu opens.
              AppCore.getInstance().logException(2,"call BeforeTransfer",th);
          }
      }


}
