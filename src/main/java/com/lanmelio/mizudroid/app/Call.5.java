package com.lanmelio.mizudroid.app;
import android.database.Cursor;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.calllog.AppCore;
import app.tunnel.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Call extends MyBaseActivity implements SensorEventListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaPlayer.OnErrorListener, View.OnClickListener, View.OnLongClickListener {

    public TextView peerNumberText;
    public TextView timeText;

    public TableLayout buttonTable = null;
    public TableRow activeRow = null;
    public TableRow activeRow2 = null;
    public TableRow callFunctionsLayout = null;
    public TableRow endRow = null;

    /**
     * -1 means no known call. acceptCall treats any negative id the same way.
     */
    public static int activeCallId = -1;

    public static String numberColumn;
    public static Uri contactsUri;
    public static String displayNameColumn;

    public LocalSocket localSocket;
    public LocalServerSocket localServerSocket;
    public boolean localSocketActive;
    public boolean localSocketEnabled;

    public Call() {
        new ArrayList<>();
        localSocket = null;
        localServerSocket = null;
        localSocketActive = false;
        localSocketEnabled = true;
    }

    /**
     * Resolution order: the contacts map if enabled, otherwise the provider exact match, a
     * formatted fuzzy query, the phonebook exact match, a raw fuzzy query and then the phonebook
     * fuzzy match. The first name found wins. Empty or blank input returns "" even when
     * return_number is true.
     */
    public static String getContactNameFromNumber(String phone_number_to_resolve, boolean return_number) {
        String res = "";
        Cursor phones = null;
        int step = 1;

        try {
            if (phone_number_to_resolve == null || phone_number_to_resolve.trim().length() < 1)
                return res;
            phone_number_to_resolve = phone_number_to_resolve.trim();
            step = 2;
            boolean searchOK = false;

            if( AppCore.getInstance().useContactsMap() ){

                step=3;
                String pNumber2 = "";
                try {
                    // The country-aware format is used only for a two-letter locale country on API
                    // 21 or later. If formatting throws, pNumber2 stays "".
                    String country = MyApplication.getContext().getResources().getConfiguration().locale.getCountry();
                    if (country != null && country.length() == 2 && AppCore.getApiLevel() >= 21 )
                        pNumber2 = PhoneNumberUtils.formatNumber(phone_number_to_resolve, country);
                    else
                        pNumber2 = PhoneNumberUtils.formatNumber(phone_number_to_resolve);
                }catch (Throwable e) {
                    AppCore.getInstance().log(3, "call GetContactNameFromNumber format pNumber2", e);
                }

                String exact="", formatted="", incomplete = "";
                if(AppCore.contactsMap!=null){
                    step=4;
                    // Each inner break leaves only the number loop, so the last matching entry of
                    // each kind overwrites earlier ones. Exact matches beat formatted ones, which
                    // beat incomplete ones.
                    for (Map.Entry<String, List<String>> entry : AppCore.contactsMap.entrySet()) {
                        List<String> values = entry.getValue();
                        // Only entries with at least five values are searched. Value 0 is returned
                        // as the name and value 1 holds the comma-separated numbers.
                        if(values!=null && values.size()>=5) {
                            String[] numbers = values.get(1).split(",");
                            if(numbers==null)
                                continue;
                            for (int i = 0; i < numbers.length; i++) {
                                if(numbers[i]==null || numbers[i].length()<1 )
                                    continue;
                                if( numbers[i].equalsIgnoreCase(phone_number_to_resolve) ) {
                                    exact = values.get(0);
                                    break;
                                }else if( numbers[i].equalsIgnoreCase(pNumber2)) {
                                    formatted = values.get(0);
                                    break;
                                }else if( (numbers[i].length()>6 && pNumber2.length()>5 && numbers[i].indexOf(pNumber2)>=0) || numbers[i].equalsIgnoreCase("+"+pNumber2) || numbers[i].equalsIgnoreCase("00"+pNumber2) || pNumber2.equalsIgnoreCase("+"+numbers[i]) || pNumber2.equalsIgnoreCase("00"+numbers[i])) {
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

                // Once the map is enabled, the provider and phonebook are never consulted, even if
                // the map is null or nothing matched.
                searchOK = true;
            }

            if( !searchOK ){
                String pNumber2 = "";
                step = 5;
                // The provider path needs contactsUri, numberColumn and displayNameColumn to be
                // set beforehand.
                phones = MyApplication.getContext().getContentResolver().query(contactsUri, new String[]{displayNameColumn}, numberColumn + " = ?", new String[]{phone_number_to_resolve}, null);
                if (phones != null && phones.moveToFirst()) {
                    res = phones.getString(phones.getColumnIndex(displayNameColumn));
                    if (res != null && res.length() > 0)
                        searchOK = true;
                }
                // Each cursor is closed and nulled before the next query, so the finally block
                // never closes it twice.
                if (phones != null) {
                    try { phones.close(); } catch (Throwable e) {}
                    phones = null;
                }
                try {
                    String country = MyApplication.getContext().getResources().getConfiguration().locale.getCountry();
                    if (country != null && country.length() == 2 && AppCore.getApiLevel() >= 21)
                        pNumber2 = PhoneNumberUtils.formatNumber(phone_number_to_resolve, country);
                    else
                        pNumber2 = PhoneNumberUtils.formatNumber(phone_number_to_resolve);
                }catch (Throwable e) {
                    AppCore.getInstance().log(3, "call GetContactNameFromNumber format number", e);
                }

                if (!searchOK && pNumber2 != null && pNumber2.length() > 0) {
                    step = 7;
                    phones = MyApplication.getContext().getContentResolver().query(contactsUri, new String[]{displayNameColumn}, "(LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' + " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE '%' || ?) OR ? = '+' + " + numberColumn + " OR ? = '00' + " + numberColumn + " OR " + numberColumn + " = '+' + ? OR " + numberColumn + " = '00' + ?", new String[]{pNumber2, pNumber2, pNumber2, pNumber2, pNumber2, pNumber2, pNumber2, pNumber2}, null);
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
                    // The phonebook is loaded lazily, only when it is missing or empty.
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
                            // Index 1 or more requires a non-empty number before the separator.
                            if (entry != null && entry.indexOf("#_#") >= 1) {
                                String str = entry.substring(0, entry.indexOf("#_#")).toLowerCase().trim();
                                // Same length and a match at position 0 means equal after
                                // lowercasing and trimming.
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
                    phones = MyApplication.getContext().getContentResolver().query(contactsUri, new String[]{displayNameColumn}, "(LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' + " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE '%' || ?) OR ? = '+' + " + numberColumn + " OR ? = '00' + " + numberColumn + " OR " + numberColumn + " = '+' + ? OR " + numberColumn + " = '00' + ?", new String[]{phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve, phone_number_to_resolve}, null);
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
                            // From here the lookup number stays lowercased, so the number fallback
                            // below returns the lowercased form when this branch ran.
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
                                        // Fuzzy match: either side is longer than 6 and contains
                                        // the other (longer than 5), or they differ by a leading
                                        // "+" or "00". For example, input "0036123456" matches
                                        // stored "36123456".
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
            // A match that yielded a null or empty name counts as no match.
            if (!searchOK || res == null || res.length() <= 0) {
                if( return_number )
                    res = phone_number_to_resolve;
                else
                    res = "";
            }
        }
        catch (Throwable e) {
            // On any exception the reached step is logged, and res is returned as it stood. The
            // fallback to the number is then skipped.
            AppCore.getInstance().log(3, "call GetContactNameFromNumber "+Engine.intToString(step), e);

        }finally {
            // Closes a cursor left open when a query or read threw.
            if( phones != null )
                try { phones.close(); } catch (Throwable e) {}
        }

        return res;
    }

    /**
     * Only BitmapDrawable backgrounds are tiled. Other backgrounds and null ones are left
     * unchanged.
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

    public void acceptCall(){
        try{
            // The UI updates run before answering, so if any row view is null the exception skips
            // the answer.
            PhoneService.callAnswered = true;
            activeRow.setVisibility(View.VISIBLE);
            activeRow2.setVisibility(View.GONE);
            callFunctionsLayout.setVisibility(View.VISIBLE);
            endRow.setVisibility(View.GONE);
            addCallFunctions();
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                // A negative id is not passed on; -2 is sent instead.
                if( activeCallId<0 )
                    PhoneService.instance.sipStack.answer(-2);
                else
                    PhoneService.instance.sipStack.answer(activeCallId);
            }
        }
        catch (Throwable e) {
            AppCore.getInstance().log(3, "call AcceptCall", e);
        }

    }

    /**
     * Minutes are padded to two digits but hours are not. For example, h=1, m=5 and prefix "Talk"
     * give "Talk 1:05".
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
     * Each setting is read with the index appended to its name, so index 2 reads "transfertype2"
     * and so on. The values are copied into the active parameters before the transfer starts.
     */
    public void specialTransfer(int index, String number){
        try{
            // copy the transfer settings of the chosen set into the active ones
            PhoneService.getService().setParameter("transfertype", AppCore.getInstance().getSetting("transfertype" + Integer.toString(index)));
            PhoneService.getService().setParameter("transfwithreplace", AppCore.getInstance().getSetting("transfwithreplace" + Integer.toString(index)));
            PhoneService.getService().setParameter("allowreplace", AppCore.getInstance().getSetting("allowreplace" + Integer.toString(index)));
            PhoneService.getService().setParameter("discontransfer", AppCore.getInstance().getSetting("discontransfer" + Integer.toString(index)));
            PhoneService.getService().setParameter("disconincomingrefer", AppCore.getInstance().getSetting("disconincomingrefer" + Integer.toString(index)));
            PhoneService.getService().setParameter("inversetransfer", AppCore.getInstance().getSetting("inversetransfer" + Integer.toString(index)));
            PhoneService.getService().setParameter("transferdelay", AppCore.getInstance().getSetting("transferdelay" + Integer.toString(index)));
            PhoneService.getService().setParameter("newdialogforrefer", AppCore.getInstance().getSetting("newdialogforrefer" + Integer.toString(index)));
            PhoneService.getService().setParameter("useserverdomainforrefer", AppCore.getInstance().getSetting("useserverdomainforrefer" + Integer.toString(index)));
            PhoneService.getService().setParameter("holdontransfer", AppCore.getInstance().getSetting("holdontransfer" + Integer.toString(index)));
            // If any copy throws, no transfer is started.
            transfer(number);
        }
        catch (Throwable e) {
            AppCore.getInstance().log(2, "call SpecialTransfer", e);
        }
    }
}
