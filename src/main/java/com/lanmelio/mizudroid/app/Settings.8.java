package com.lanmelio.mizudroid.app;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.google.android.gms.vision.barcode.Barcode;

import app.calllog.AppCore;
import app.status.StatusCodes;
import sip.phone.app.R;
import java.io.File;
import java.util.HashMap;

public class Settings extends android.app.ListActivity
{
    public EditText passwordField = null;
    public LinearLayout loginLayout = null;
    public TableRow headerRow = null;
    public EditText extraEdit = null;
    public LinearLayout searchLayout = null;

    public String currentTitle;

    public File pictureFile;

    /**
     * Copies AppCore.tempSettings into AppCore.settings. Errors are logged, never thrown.
     */
    public void saveTempSettingsMap() //copies the temporary settings into the real settings map
    {
        try
        {
            if(AppCore.tempSettings == null || AppCore.tempSettings.size() < 0)
            {
                AppCore.getInstance().log(2,"ERROR, SaveSettMapFromTemp temporary settings is NULL");
                return;
            }

            // An empty real map is replaced by a new HashMap as well as a null one.
            if (AppCore.settings == null || AppCore.settings.size() < 1)
            {
                AppCore.getInstance().log(2,"WARNING, SaveSettMapFromTemp real settings is NULL");
                AppCore.settings = new HashMap<>();
            }

            // Other code touching AppCore.settings has to lock on this same map object for the
            // copy to be atomic with it.
            synchronized (AppCore.settings)
            {
                // Keys already in the real map are overwritten, and keys present only there are
                // kept.
                AppCore.settings.putAll(AppCore.tempSettings);  //existing keys are overwritten by the temporary values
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
                if(AppCore.accounts != null && AppCore.accounts.size() >= 1) //the first active account is checked, else the first one
                {
                    int APPonline_index = 0;
                    step = 5;
                    for (int i = 0; i < AppCore.accounts.size(); i++)
                    {
                        if (AppCore.accounts.get(i).get(1) != null && AppCore.accounts.get(i).get(1).equals("true"))
                        {
                            APPonline_index = i;
                            break;
                        }
                    }
                    step = 6;
                    String APPonline_value = AppCore.accounts.get(APPonline_index).get(0);
                    step = 7;
                    String APPonlineActive_value = AppCore.accounts.get(APPonline_index).get(1);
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
                    AppCore.saveAccount(sipusername, true, AppCore.getInstance().getServerAddress(), AppCore.getInstance().getServerDomain(), password, realm, sipusername+"@"+realm, true,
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
                    String msg = String.format(getString(R.string.barcode_error), StatusCodes.toStatusText(resultCode));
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
    
}
