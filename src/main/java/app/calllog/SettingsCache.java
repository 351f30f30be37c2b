/*
 * Keeps frequently read settings in static fields so other code can read them without querying
 * AppCore each time. refresh re-reads the fields from AppCore, so it has to be called again after
 * settings change for the fields to follow; its argument only labels the log line. Until refresh
 * replaces them, the fields hold their hard-coded defaults. The whole refresh runs in one try
 * block, so an exception part-way leaves the earlier fields updated and the rest unchanged.
 */
package app.calllog;

import app.tunnel.Engine;

import sip.phone.app.R;

public class SettingsCache {

    static public String upperServer = "";
    static public String messagePopup = "";
    static public String header = "";
    static public String footer = "";
    static public String advertisement = "";
    static public String firstStart = "";
    static public String helpUrl = "";
    static public String helpText = "";

    static public boolean sipuriCacheCalled = false;

    /**
     * Kept within 0..2 by refresh; see the wifionly parsing there.
     */
    static public int wifiOnlyMode = 0;

    static public boolean showAddShortcut = true;
    static public String language = "";

    static public int editBeforeCall = 1;
    static public int registerMode = 1;
    static public int textMessaging = -1;

    static public boolean androidVoiceRecording = false;

    static public String sipUsername = "";
    static public String password = "";

    static public String serverAddressOrig = "";
    static public String serverAddressUser = "";

    static public String appName = "";

    static public String providerUri = "";
    static public String accountUri = "";
    static public String rechargeUri = "";
    static public String p2pUri = "";
    static public String callbackUri = "";
    static public String smsUri = "";
    static public String balanceUri = "";
    static public String ratingUri = "";

    static public String callAccessList = "";
    static public String callbackAccessNumber = "";
    static public String accessNumber = "";

    static public int useVoip = 3;

    static public String nativeFilterAllow  = "";
    static public String nativeFilterBlock  = "";

    static public String screenRotation = "";
    static public String integrateIfWifiOnly = "";
    static public String displayNotification = "";
    static public String storeCallHistory = "";

    static public String countryPrefix = "";
    static public String[] countryCodes;


    static public void refresh(String calledfrom) {
        try {
            AppCore.getInstance().log(4,"EVENT, settings cache refreshed, called from: "+calledfrom);

            String tmp;

            tmp = AppCore.getInstance().getSetting("androidvoicerecording");
            // Only the exact string "true" enables it; anything else, including "1" or "TRUE",
            // sets false.
            if (tmp.equals("true")) androidVoiceRecording = true;
            else androidVoiceRecording = false;

            sipUsername = AppCore.getInstance().getSetting("sipusername");
            password = AppCore.getInstance().getSetting("password");

            serverAddressOrig = AppCore.getInstance().getSetting("serveraddress_orig");
            serverAddressUser = AppCore.getInstance().getSetting("serveraddress_user");

            appName = AppCore.getInstance().getSetting("app_name");

            providerUri = AppCore.getInstance().getSetting("provider_uri");
            accountUri = AppCore.getInstance().getSetting("account_uri");
            rechargeUri= AppCore.getInstance().getSetting("recharge_uri");
            p2pUri= AppCore.getInstance().getSetting("p2p_uri");
            callbackUri= AppCore.getInstance().getSetting("callback_uri");
            smsUri = AppCore.getInstance().getSetting("sms_uri");
            balanceUri = AppCore.getInstance().getSetting("balance_uri");
            ratingUri = AppCore.getInstance().getSetting("rating_uri");

            callAccessList = AppCore.getInstance().getSetting("call_access_list");

            // 3 is the fallback passed for usevoip; editbeforecall, register and textmessaging
            // below pass 1, 1 and -1, matching the initial field values.
            useVoip = AppCore.getInstance().getIntSetting("usevoip", 3, false);
            callbackAccessNumber = AppCore.getInstance().getSetting("callback_accessnumber");
            accessNumber = AppCore.getInstance().getSetting("accessnumber");

            nativeFilterAllow = AppCore.getInstance().getSetting("nativefilterallow");
            nativeFilterBlock = AppCore.getInstance().getSetting("nativefilterblock");

            screenRotation = AppCore.getInstance().getSetting("screenrotation");
            integrateIfWifiOnly = AppCore.getInstance().getSetting("integrateifwifionly");
            displayNotification = AppCore.getInstance().getSetting("displaynotification");
            AppCore.getInstance().getSetting("runservice");
            AppCore.getInstance().getSetting("video_quality");
            storeCallHistory = AppCore.getInstance().getSetting("storecallhistory");

            countryPrefix = AppCore.getInstance().getSetting("countryprefix");

            // When Engine.requireCountryPrefix is set and the stored prefix is null or empty,
            // AppCore.initCountryPrefix is called; countryPrefix itself keeps the value read
            // above.
            if (Engine.requireCountryPrefix && (countryPrefix==null || countryPrefix.length()<1)) {
                AppCore.initCountryPrefix();
            }


            upperServer = AppCore.getInstance().getSetting("upperserver");
            messagePopup = AppCore.getInstance().getSetting("messagepopup");
            header = AppCore.getInstance().getSetting("header");
            footer = AppCore.getInstance().getSetting("footer");
            advertisement = AppCore.getInstance().getSetting("advertisement");
            firstStart = AppCore.getInstance().getSetting("isfirststart");
            helpUrl = AppCore.getInstance().getSetting("helpurl");
            // The help text comes from a bundled raw resource, not from a setting.
            helpText = AppCore.getInstance().readRawResource(R.raw.help_utf8);

            language = AppCore.getInstance().getSetting("language");

            editBeforeCall = AppCore.getInstance().getIntSetting("editbeforecall", 1, false);

            tmp = AppCore.getInstance().getSetting("sipuri_cache_called");
            // Compared exactly with "true", like the other boolean settings here.
            sipuriCacheCalled = tmp.equals("true");

            tmp = AppCore.getInstance().getSetting("wifionly");
            // Accepted only as a single numeric character, and values outside 0..2 become 0: "1"
            // gives 1 and "5" gives 0, while "12" or "" leaves the previous value in place.
            if (tmp!=null && tmp.length()==1 && AppCore.isNumeric(tmp)) {
                wifiOnlyMode = AppCore.toInt(tmp, 0);
                if (wifiOnlyMode<0 || wifiOnlyMode>2) wifiOnlyMode = 0; //limit range
            }

            tmp = AppCore.getInstance().getSetting("showaddshortcut");
            if (tmp.equals("true")) showAddShortcut = true;
            else showAddShortcut = false;

            registerMode = AppCore.getInstance().getIntSetting("register", 1, false);
            textMessaging = AppCore.getInstance().getIntSetting("textmessaging", -1, false);

        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "SettCache RefreshSettCache", e);
        }
    }
}
