/*
 * Shows a small chooser for a number handed over in the "callednumber" extra, and sends it either
 * into the app's VoIP call screen or back out as a native carrier call. onCreate reads the number
 * and the "dialerintegration" setting. It then either acts at once (modes "2" and "3") or waits
 * for one of the two tapped layouts. The VoIP path goes through handleUsevoip, which picks
 * startCallActivity or a fallback from the useVoip level and the network state. The native path
 * raises the shared AppCore flag so NativeCallReceiver lets the re-dial through, and a 1.5 s timer
 * lowers it and closes the screen, while the lifecycle callbacks keep Engine.nativeCallVisible in
 * step with whether the chooser is showing.
 */
package com.lanmelio.mizudroid.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calllog.AppCore;
import app.calllog.DialpadFragment;
import app.calllog.SettingsCache;
import app.tunnel.Engine;

import sip.phone.app.R;

public class NativeCall extends MyBaseActivity {

    /**
     * Latest created chooser, static so other code can reach it; onDestroy clears it only while it
     * still points at this object.
     */
    public static NativeCall instance=null;
    /**
     * Set to this in onCreate and used as the Context for the Call intent in startCallActivity.
     */
    public NativeCall activity=null;

    /**
     * Number to dial, read from the extra in onCreate; each path empties it once it has been
     * taken.
     */
    public String calledNumber="";

    /**
     * Created lazily on the first native dial, bound to the looper of the thread making that dial,
     * which here is the UI thread (onCreate or a click).
     */
    public Handler timerHandler=null;
    /**
     * Runs 1500 ms after initiateNativeCall: lowers the flag so later outgoing calls are
     * intercepted as usual again, then closes the chooser.
     */
    public Runnable finishTimerTask = new Runnable() {
        public void run() {
            try {
                AppCore.getInstance().setFlag(false);
                finish();
            }catch(Throwable e){AppCore.getInstance().log(2,"nativecall 2 on timer run",e);}
        }
    };

    /**
     * Places the call through the platform dialer with ACTION_CALL and a "tel:" URI; Uri.encode
     * escapes characters such as '#' that would otherwise end the URI early.
     */
    public void initiateNativeCall (String number)
    {
        try {
            AppCore.getInstance().flushLog();
            // NativeCallReceiver lets this re-dial through until finishTimerTask clears the flag.
            AppCore.getInstance().setFlag(true);
            String phoneNumber = "tel:" + Uri.encode(number);
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(phoneNumber));
            startActivity(callIntent);

            try {
                if (timerHandler==null) timerHandler=new Handler();
                // Removing a pending run first means two quick dials leave a single timer, counted
                // from the last one.
                timerHandler.removeCallbacks(finishTimerTask);
                timerHandler.postDelayed(finishTimerTask, 1500);
            }catch(Throwable e3){AppCore.getInstance().log(3,"nativecall StartEnableReceiverTimer",e3);}

        } catch (Throwable e) {AppCore.getInstance().log(2,"nativecall InitiateNativeCall",e);}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            instance=this;
            // Stamps the creation time in PhoneService; onResume refreshes the same stamp each
            // time the chooser comes back to the front.
            PhoneService.createdAtMillis = Engine.nowMillis();


            // Must run before setContentView, because the platform throws when a window feature is
            // requested after content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            AppCore.getInstance().initContext(this,"");
            setContentView(R.layout.native_call);
            AppCore.applyTheme(NativeCall.this);
            // Full width but only as tall as its content, so the chooser sits like a dialog over
            // the screen below.
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            this.activity=this;
            AppCore.getInstance().log(5, "EVENT, nativecall created");
            Engine.nativeCallVisible = true;

            LinearLayout call_voip = findViewById(R.id.layout_call_android);
            AppCore.getInstance().styleLayout(this, call_voip, Configuration.UI_MODE_NIGHT_UNDEFINED);

            LinearLayout call_native = findViewById(R.id.layout_call_native);
            AppCore.getInstance().styleLayout(this, call_native, Configuration.UI_MODE_NIGHT_UNDEFINED);

            TextView voip_caller=findViewById(R.id.android_caller);
            TextView voip_number=findViewById(R.id.android_number);
            TextView native_caller=findViewById(R.id.native_caller);
            TextView native_number=findViewById(R.id.native_number);
            CheckBox wifioncheckbox=findViewById(R.id.wifi_only);


            // getString yields null when the key is absent, and the next check treats that like an
            // empty number.
            Bundle extras = getIntent().getExtras();
            if(extras!=null) {
                calledNumber = extras.getString("callednumber");
            }

            // finish() only schedules closing, so the log line after it still runs; the return
            // stops the rest of onCreate from filling in texts or dialing.
            if(calledNumber==null || calledNumber.length()<=0) {
                finish();
                AppCore.getInstance().log(3, "ERROR, nativecall no calledNumber");
                return;
            }

            voip_caller.setText(getResources().getString(R.string.nativecall_text1) + " " + SettingsCache.appName);
            voip_number.setText(getResources().getString(R.string.nativecall_text2) + " " + calledNumber);
            native_caller.setText(getResources().getString(R.string.nativecall_text3));
            native_number.setText(getResources().getString(R.string.nativecall_text2) + " " + calledNumber);

            // Only the exact string "true" ticks the box; any other value leaves it as the layout
            // sets it.
            if(SettingsCache.integrateIfWifiOnly.equals("true")) wifioncheckbox.setChecked(true);

            // VoIP choice: records when VoIP was picked, hands the number to handleUsevoip, stores
            // the Wi-Fi-only box as "true" or "false", and closes the chooser straight away.
            call_voip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCore.getInstance().log(5,"EVENT, nativecall onCreate android onclick");
                    PhoneService.voipChosenAtMillis = Engine.nowMillis();
                    handleUsevoip(calledNumber);
                    calledNumber="";
                    if(wifioncheckbox.isChecked()) AppCore.getInstance().setSetting("integrateifwifionly","true");
                    else AppCore.getInstance().setSetting("integrateifwifionly","false");
                    finish();
                }
            });

            // Native choice: unlike the VoIP one it does not call finish, since finishTimerTask
            // closes the screen 1.5 s after the dial.
            call_native.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCore.getInstance().log(5,"EVENT, nativecall onCreate native onclick");
                    initiateNativeCall(calledNumber);
                    if(wifioncheckbox.isChecked()) AppCore.getInstance().setSetting("integrateifwifionly","true");
                    else AppCore.getInstance().setSetting("integrateifwifionly","false");
                    calledNumber="";
                }
            });


            // Modes "2" and "3" skip the chooser and close it at the finish below; for "3",
            // finishTimerTask also calls finish once its 1.5 s have passed.
            String di = AppCore.getInstance().getSetting("dialerintegration",false);
            if(di.equals("2")) {//Use VoIP
                handleUsevoip(calledNumber);
                calledNumber="";
            }
            else if(di.equals("3")) { //native
                initiateNativeCall(calledNumber);
                calledNumber="";
            }
            else {
                //other modes keep this chooser open
                return;
            }

            finish();
        }catch(Throwable e){AppCore.getInstance().log(2,"create nativecall",e);}
    }

    /**
     * Turns SettingsCache.useVoip into a route. Zero or less always dials natively and above 5
     * always opens the VoIP screen. Levels 1 to 5 open VoIP only when their test passes: 1 needs
     * Wi-Fi, 2 needs online with network quality above 1, 3 quality above 0, 4 quality of 0 or
     * more, and 5 just online.
     */
    public void handleUsevoip(String number) {
        try {
            AppCore.getInstance().log(5,"EVENT, nativecall HandleUsevoip number: "+number+"; usevoip: "+Integer.toString(SettingsCache.useVoip));
            if(SettingsCache.useVoip>0 )  {
                if(SettingsCache.useVoip==1) {
                    if(AppCore.isWifiConnected(this)) {
                        startCallActivity(number);
                    } else {
                        // Fallback once a level's test fails: offline dials the number natively;
                        // online tries the access number, then P2P when p2pUri is set, then a
                        // callback through the dial pad. Example: level 3, online, quality 0 fails
                        // "> 0" and, with an access number set, dials that access number natively.
                        if(!PhoneService.isOnline()) {
                            AppCore.getInstance().dialNative(number, this);
                        } else {
                            if(SettingsCache.accessNumber!=null && SettingsCache.accessNumber.length()>0) {
                                AppCore.getInstance().dialNative(SettingsCache.accessNumber, this);
                            } else if(SettingsCache.p2pUri!=null && SettingsCache.p2pUri.length()>0) {
                                // P2P and callback both go through the dial pad fragment; with no
                                // instance the method returns and nothing is dialed.
                                if(DialpadFragment.instance==null) return;
                                DialpadFragment.instance.dialP2p(number);
                            } else {
                                if(DialpadFragment.instance==null) return;
                                DialpadFragment.instance.dialCallback(number, this);
                            }
                        }
                    }
                } else if(SettingsCache.useVoip == 2) {
                    // Level 2 uses the same fallback chain as level 1 but asks for an online state
                    // with quality above 1 instead of Wi-Fi.
                    if(PhoneService.isOnline() && PhoneService.getNetworkQuality() > 1) {
                        startCallActivity(number);
                    } else {
                        if(!PhoneService.isOnline()) {
                            AppCore.getInstance().dialNative(number, this);
                        } else {
                            if(SettingsCache.accessNumber!=null && SettingsCache.accessNumber.length()>0) {
                                AppCore.getInstance().dialNative(SettingsCache.accessNumber, this);
                            } else if(SettingsCache.p2pUri!=null && SettingsCache.p2pUri.length()>0) {
                                if(DialpadFragment.instance==null) return;
                                DialpadFragment.instance.dialP2p(number);
                            } else {
                                if(DialpadFragment.instance==null) return;
                                DialpadFragment.instance.dialCallback(number, this);
                            }
                        }
                    }
                } else if(SettingsCache.useVoip == 3) {
                    // Level 3 lowers the bar to any quality above 0.
                    if(PhoneService.isOnline() && PhoneService.getNetworkQuality() > 0) {
                        startCallActivity(number);
                    } else {
                        if(!PhoneService.isOnline()) {
                            AppCore.getInstance().dialNative(number, this);
                        } else {
                            if(SettingsCache.accessNumber!=null && SettingsCache.accessNumber.length()>0) {
                                AppCore.getInstance().dialNative(SettingsCache.accessNumber, this);
                            } else if(SettingsCache.p2pUri!=null && SettingsCache.p2pUri.length()>0) {
                                if(DialpadFragment.instance==null) return;
                                DialpadFragment.instance.dialP2p(number);
                            } else {
                                if(DialpadFragment.instance==null) return;
                                DialpadFragment.instance.dialCallback(number, this);
                            }
                        }
                    }
                } else if(SettingsCache.useVoip == 4) {
                    // Level 4 accepts any quality of 0 or more, so only being offline or a
                    // negative quality leads to the fallback.
                    if(PhoneService.isOnline() && PhoneService.getNetworkQuality() >= 0) {
                        startCallActivity(number);
                    } else {
                        if(!PhoneService.isOnline()) {
                            AppCore.getInstance().dialNative(number, this);
                        } else {
                            if(SettingsCache.accessNumber!=null && SettingsCache.accessNumber.length()>0) {
                                AppCore.getInstance().dialNative(SettingsCache.accessNumber, this);
                            } else if(SettingsCache.p2pUri!=null && SettingsCache.p2pUri.length()>0) {
                                if(DialpadFragment.instance==null) return;
                                DialpadFragment.instance.dialP2p(number);
                            } else {
                                if(DialpadFragment.instance==null) return;
                                DialpadFragment.instance.dialCallback(number, this);
                            }
                        }

                    }
                } else if( SettingsCache.useVoip == 5) {
                    // Level 5 has no offline step: when not online it tries the access number,
                    // then P2P, then a callback only if callbackAccessNumber is set, and dials the
                    // number natively as the last resort.
                    if(PhoneService.isOnline()) {
                        startCallActivity(number);
                    } else {
                        if(SettingsCache.accessNumber!=null && SettingsCache.accessNumber.length()>0) {
                            AppCore.getInstance().dialNative(SettingsCache.accessNumber, this);
                        } else if(SettingsCache.p2pUri!=null && SettingsCache.p2pUri.length()>0) {
                            if(DialpadFragment.instance==null) return;
                            DialpadFragment.instance.dialP2p(number);
                        } else {
                            if(SettingsCache.callbackAccessNumber != null && SettingsCache.callbackAccessNumber.length()>0) {
                                if(DialpadFragment.instance==null) return;
                                DialpadFragment.instance.dialCallback(number, this);
                            } else {
                                AppCore.getInstance().dialNative(number, this);
                            }
                        }
                    }
                } else {
                    // Levels above 5 open the VoIP call screen without any network check.
                    startCallActivity(number);
                }
            } else {
                // Level 0 or below means VoIP is off, so the number goes to the native dialer.
                AppCore.getInstance().dialNative(number,this);
            }
        }catch (Throwable e){AppCore.getInstance().log(2,"nativecall HandleUsevoip",e);}
    }

    /**
     * Opens the Call screen as an outgoing call; it relies on the activity field, which the
     * callers in this file reach only after onCreate has set it.
     */
    public void startCallActivity(String number) {
        try {
            AppCore.getInstance().log(4,"EVENT, nativecall StartCallActivity number: "+number);
            Intent intent=new Intent(activity, Call.class);
            intent.putExtra("number",number);
            intent.putExtra("type","outgoing");
            startActivity(intent);
        }catch (Throwable e){AppCore.getInstance().log(2,"nativecall StartCallActivity",e);}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        }catch(Throwable e){AppCore.getInstance().log(2,"nativecall onConfigurationChanged",e);}
    }

    /**
     * The identity check keeps a newer chooser, created before this one is destroyed, from losing
     * its static reference.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if(instance==this) instance=null;
            AppCore.getInstance().log(5,"EVENT, nativecall destroyed");
            Engine.nativeCallVisible = false;
        }catch(Throwable e){AppCore.getInstance().log(2,"nativecall destroy",e);}
    }

    /**
     * Pause and stop both lower the flag, so it reads false as soon as the chooser leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            Engine.nativeCallVisible = false;
            AppCore.getInstance().log(5,"EVENT, nativecall paused");
        }catch(Throwable e){AppCore.getInstance().log(2,"nativecall pause",e);}
    }

    /**
     * onRestart follows onStop when the screen returns, raising the flag before onResume raises it
     * again.
     */
    @Override
    public void onRestart() {
        try {
            super.onRestart();
            Engine.nativeCallVisible = true;
            AppCore.getInstance().log(5,"EVENT, nativecall restarted");
        }catch(Throwable e){AppCore.getInstance().log(2,"nativecall restart",e);}
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            PhoneService.createdAtMillis = Engine.nowMillis();
            Engine.nativeCallVisible = true;
            AppCore.getInstance().log(5,"EVENT, nativecall resumed");
        }catch(Throwable e){AppCore.getInstance().log(2,"nativecall resume",e);}
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            Engine.nativeCallVisible = false;
            AppCore.getInstance().log(5,"EVENT, nativecall stopped");
        }catch(Throwable e){AppCore.getInstance().log(2,"nativecall stop",e);}
    }

    /**
     * Passes memory pressure on to the running PhoneService, tagged with this screen's name;
     * nothing happens while the service has no instance.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        PhoneService svc = PhoneService.instance;
        if (svc != null) {
            svc.handleTrimMemory(level, "nativecall");
        }
    }

    /**
     * Called on every touch, key or trackball event while the chooser is in front; stamps
     * PhoneService.lastFlagTime with the current time.
     */
    @Override
    public void onUserInteraction() {
        try {
            PhoneService.lastFlagTime = Engine.nowMillis();
        }catch (Throwable e){AppCore.getInstance().log(3,"nativecall onUserInteraction",e);}
    }

}
