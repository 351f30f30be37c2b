/*
 * Handles phone-state and outgoing-call broadcasts. On a phone-state change, and only when
 * "rejectphoneonvoipbusy" is "1", it may put the VoIP call on hold and, while VoIP is in a call,
 * hang up a ringing carrier call. On an outgoing call it lets the call proceed natively, re-dials
 * it natively itself, or cancels it and opens NativeCall with the cleaned number. The Wi-Fi-only
 * setting and the allow and block prefix lists decide which. It shares the AppCore flag with
 * NativeCall so that a re-dial started by either one passes through once.
 */
package com.lanmelio.mizudroid.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.Engine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeCallReceiver extends BroadcastReceiver  {
    /**
     * Reset to true for each outgoing call, then cleared by the allow list, the block list or the
     * Wi-Fi-only rule; false means the call stays native.
     */
    public boolean allowCall=true;
    /**
     * Parsed per outgoing call from the comma-separated filters; the tail of onReceive empties and
     * nulls both lists.
     */
    public List<String> allowedPrefixes=null;
    public List<String> blockedPrefixes=null;

    public Handler timerHandler=null;
    /**
     * Lowers the flag 1500 ms after this receiver's own native re-dial, after which outgoing calls
     * are intercepted again.
     */
    public Runnable resetTimerTask = new Runnable() {
        public void run() {
            try{
                AppCore.getInstance().setFlag(false);
            }catch(Throwable e){AppCore.getInstance().log(2,"NativeCallReceiver 2 on timer run",e);}
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AppCore.getInstance().log(1,"EVENT, nativecall onReceive: "+intent.getAction());

            if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                //The user wants to reject native calls when he uses VoIP. Simply Kill phone call.

                AppCore.getInstance().log(1,"EVENT, nativecall received state: "+intent.getStringExtra(TelephonyManager.EXTRA_STATE));

                // Every phone-state change is ignored unless this setting is exactly "1"; a
                // missing setting gives "" and is skipped too.
                String rejectphoneonvoipbusy = Engine.getInstance().getSetting("rejectphoneonvoipbusy","");
                if(rejectphoneonvoipbusy==null || !rejectphoneonvoipbusy.equals("1")) {
                    AppCore.getInstance().log(1,"EVENT, nativecall received skip because rejectphoneonvoipbusy is: "+rejectphoneonvoipbusy);
                    return;
                }

                Engine eng = Engine.getInstance();
                // Autohold values 1 and 3 call hold on any phone-state change, whether ringing,
                // off-hook or idle, and before the in-call check below; hold gets -1 and true and
                // only its result is logged.
                int autohold = Engine.toInt(eng.getSetting("autohold", "0"), 0);
                if(autohold==1 || autohold==3) {
                    if(PhoneService.instance==null) { AppCore.getInstance().log(2,"ERROR, nativecall received, cannot handle autohold because PhoneService instance is NULL"); return; }
                    if(PhoneService.instance.sipStack==null) { AppCore.getInstance().log(2,"ERROR, nativecall received, cannot handle autohold because PhoneService.sipStack instance is NULL"); return; }

                    boolean succ = PhoneService.instance.sipStack.hold(-1,true);
                    AppCore.getInstance().log(3,"EVENT, nativecall received, put on hold VoIP call, because auothold: "+Integer.toString(autohold)+"; succeded: "+Boolean.toString(succ));
                }

                if(PhoneService.instance==null) { AppCore.getInstance().log(2,"ERROR, nativecall received skip because PhoneService instance is NULL"); return; }
                // Rejecting applies only while VoIP has a call going; otherwise the carrier call
                // rings as usual.
                if(!PhoneService.instance.isInCall()) { AppCore.getInstance().log(1,"EVENT, nativecall received skip because IsInCall is false"); return; }

                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (state==null || state.length()<1) {
                    AppCore.getInstance().log(2,"ERROR, NativeCallReceiver onReceive PHONE_STATE, invalid state");
                    return;
                }

                // Only the ringing state hangs up the carrier call; off-hook and idle go on to
                // clearing the result.
                if (!state.equals(TelephonyManager.EXTRA_STATE_IDLE) &&
                        !state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) &&
                        state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                {
                    String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    AppCore.getInstance().log(1,"EVENT, Reject native call on VoIP busy from: "+phoneNumber);
                    if(!endCall(context)) AppCore.getInstance().log(2,"ERROR, Reject native call on VoIP busy from FAILED");
                }
                setResultData(null);

            } else if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                // Starts each outgoing call as allowed so a false left from an earlier broadcast
                // does not carry over.
                allowCall = true;

                // A call this app re-dialed natively (flag set below and by NativeCall, cleared
                // 1.5 s later) goes through untouched; else the re-dial would be caught again.
                if (AppCore.getInstance().nativeCallActive) {
                    AppCore.getInstance().log(3,"EVENT, NativeCallReceiver let through the native re-dial");
                    return;
                }

                String sourceNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");

                //avoid to prevent user calling emergency services!
                if(sourceNumber.equals("911") || sourceNumber.equals("112") || PhoneNumberUtils.isEmergencyNumber(sourceNumber))
                {
                    // Returning without touching the result data leaves the emergency call as
                    // dialed, so the platform places it.
                    AppCore.getInstance().log(3, "EVENT, NativeCallReceiver exclude because emergency number: " + sourceNumber);
                    return;
                }

                AppCore.getInstance().log(5,"EVENT, NativeCallReceiver onReceive, number: " + sourceNumber);

                // A blank number cancels the outgoing call by clearing its result data and opens
                // nothing.
                if(sourceNumber.trim().length()<=0) {
                    setResultData(null);
                    return;
                }

                // With integration off ("0" or "false"), VoIP offline or the engine disabled, the
                // first call is cancelled and placed again by this app. The flag is raised before
                // startActivity because the repeat broadcast can arrive at any time after it, and
                // must meet the check above.
                String di = AppCore.getInstance().getSetting("dialerintegration",false);
                if(di.equals("0") || di.equals("false") || !PhoneService.isOnline() || !Engine.getInstance().isEnabled()) 
                {//Use native call app
                    AppCore.getInstance().flushLog();
                    AppCore.getInstance().setFlag(true);
                    String phoneNumber = "tel:" + Uri.encode(sourceNumber);
                    Intent callIntent = new Intent("android.intent.action.CALL");
                    callIntent.setData(Uri.parse(phoneNumber));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The application context has no activity task, so FLAG_ACTIVITY_NEW_TASK is
                    // needed to start the dialer from it.
                    MyApplication.appContext.startActivity(callIntent);

                    try {
                        if (timerHandler==null) timerHandler=new Handler();
                        // A pending reset is replaced, so the 1.5 s count restarts from this dial.
                        timerHandler.removeCallbacks(resetTimerTask);
                        timerHandler.postDelayed(resetTimerTask, 1500);
                    }catch(Throwable e3){AppCore.getInstance().log(3,"NativeCallReceiver StartEnableReceiverTimer",e3);}

                    // Cancels the first attempt, leaving only the re-dial.
                    setResultData(null);
                    return;
                }

                // Trimmed and without hyphens from here on: " 06-30-123 " becomes "0630123", and
                // this form is both matched against prefixes and passed to NativeCall.
                sourceNumber = sourceNumber.trim().replace("-","");

                String allowedprefixes = SettingsCache.nativeFilterAllow;
                String blockedprefixes = SettingsCache.nativeFilterBlock;

                //position where prefixes are matched: first dial character, else 0
                int prefixStart = 0;
                // Finds the first character AppCore.isDialChar accepts, scanning up to the
                // second-to-last character; with no hit, matching starts at 0.
                for(int i=0;i<sourceNumber.length()-1;i++)
                    if(AppCore.isDialChar(sourceNumber.substring(i,i+1))) {
                        prefixStart = i;
                        break;
                    }


                // A filter containing "*" is ignored. A trailing comma is cut and blank entries
                // dropped, so "06,,07," gives ["06","07"], and the i-- re-checks the entry that
                // moved into a removed slot. With entries left, a number stays allowed only when
                // the first occurrence of some entry sits at prefixStart: "0630123" with
                // prefixStart 0 matches "06" but not "30".
                if(allowedprefixes!=null && allowedprefixes.length()>0 && allowedprefixes.indexOf("*") < 0) {
                    if ( allowedprefixes.endsWith(",") ) allowedprefixes = allowedprefixes.substring(0, allowedprefixes.length()-1);
                    allowedPrefixes = new ArrayList<>(Arrays.asList(allowedprefixes.split(",")));
                    for(int i=0;i<allowedPrefixes.size();i++)
                        if(allowedPrefixes.get(i)==null || allowedPrefixes.get(i).trim().length()<=0) { allowedPrefixes.remove(i); i--; }
                    if(allowedPrefixes.size()>0) {
                        allowCall = false;
                        for(int i=0;i<allowedPrefixes.size();i++)
                            if(sourceNumber.indexOf(allowedPrefixes.get(i).trim())==prefixStart) allowCall=true;
                    }
                }

                // Block entries are parsed the same way and applied after the allow list, so a
                // number matching both ends up not allowed.
                if(blockedprefixes!=null && blockedprefixes.length()>0 && blockedprefixes.indexOf("*") < 0) {
                    if ( blockedprefixes.endsWith(",") ) blockedprefixes = blockedprefixes.substring(0, blockedprefixes.length()-1);
                    blockedPrefixes = new ArrayList<>(Arrays.asList(blockedprefixes.split(",")));
                    for(int i=0;i<blockedPrefixes.size();i++)
                        if(blockedPrefixes.get(i)==null || blockedPrefixes.get(i).trim().length()<=0) { blockedPrefixes.remove(i); i--; }
                    if(blockedPrefixes.size()>0) {
                        for(int i=0;i<blockedPrefixes.size();i++)
                            if(sourceNumber.indexOf(blockedPrefixes.get(i).trim())==prefixStart) allowCall=false;
                    }
                }

                // With Wi-Fi-only set to "true", having no Wi-Fi connection keeps the call native
                // whatever the prefixes said.
                if(SettingsCache.integrateIfWifiOnly.equals("true")) {
                    if(!AppCore.isWifiConnected(MyApplication.appContext)) allowCall = false;
                }

                // Returning with the result data untouched lets the platform place the call as
                // dialed.
                if(!allowCall) {
                    return; //use native
                }

                // Accepted: opens the chooser in a new task with the cleaned number and cancels
                // the outgoing call, so the chooser decides how it is placed.
                Intent i = new Intent(MyApplication.appContext, NativeCall.class);
                i.putExtra("callednumber",sourceNumber.trim());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                MyApplication.appContext.startActivity(i);
                setResultData(null);
            }

        }catch(Throwable e){AppCore.getInstance().log(2,"NativeCallReceiver onReceive",e);}
        // Reached when the try block runs to its end or throws; the early returns above leave both
        // lists as they are until the next parse replaces them.
        try {
            if(allowedPrefixes!=null) allowedPrefixes.clear();
            allowedPrefixes=null;
        } catch(Throwable e){}
        try {
            if(blockedPrefixes!=null) blockedPrefixes.clear();
            blockedPrefixes=null;
        } catch(Throwable e){}
    }


    /**
     * Hangs up the current carrier call through the hidden ITelephony interface. Reflection
     * fetches that interface from the TelephonyManager's runtime class through getITelephony, made
     * accessible, and then calls its endCall. Returns true once that call returns without
     * throwing; a missing manager, a null interface or any thrown error gives false.
     */
    public boolean endCall(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm==null) {
                AppCore.getInstance().log(2,"ERROR, NativeCallReceiver EndCall telephonyManager is NULL");
                return false;
            }

            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            if(m==null) {
                AppCore.getInstance().log(2,"ERROR, NativeCallReceiver EndCall methodGetITelephony is NULL");
                return false;
            }

            m.setAccessible(true);
            Object telephonyService = m.invoke(tm);    // Get the internal ITelephony object
            if(telephonyService==null) {
                AppCore.getInstance().log(2,"ERROR, NativeCallReceiver EndCall telephonyInterface is NULL");
                return false;
            }
            c = Class.forName(telephonyService.getClass().getName());
            m = c.getDeclaredMethod("endCall");
            m.invoke(telephonyService);                // Invoke endCall() function
            return true;
        } catch (Throwable e){AppCore.getInstance().log(2,"NativeCallReceiver EndCall",e);}
        return false;
    }
}
