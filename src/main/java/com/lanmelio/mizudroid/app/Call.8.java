package com.lanmelio.mizudroid.app;

import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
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

import sip.phone.app.R;
import app.calllog.AppCore;
import app.calllog.MarkerInterface;
import app.calllog.SettingsCache;
import app.tunnel.Engine;
import app.tunnel.WebPhoneApi;

/**
 * Handles incoming and outgoing calls
 */
public class Call extends MyBaseActivity implements SensorEventListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaPlayer.OnErrorListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Static, so these values are shared by every instance of the screen and outlive one activity
     * instance. Several are read again when the screen starts without extras.
     */
    public static String remoteNumber = ""; //number dialed
    public static String remoteName = ""; //contact name
    /**
     * Compared below against "outgoing" and "incomming" exactly; any other non-empty value
     * finishes the activity.
     */
    public static String callDirection = ""; //outgoing or incoming
    public static String callId = "";
    /**
     * True means the call was already started, so startCallActivity skips initiateCall. It is
     * reset to false after the outgoing branch runs.
     */
    public static boolean inCall;
    public static int callCount;
    public static String callStatusText = "";
    public static CallAsyncTask contactDetailsTask;

    public RelativeLayout rootLayout;
    public TextView statusText;
    public TextView calleeNameView;
    public TextView timeText;
    public boolean moreMenuRequested;

    public ImageButton hangupButton;
    public ImageButton speakerButton;

    public String destinations = "";
    public String videoCallFlag = "";

    public boolean activeCall = false;

    public TableLayout callTable = null;
    public TableLayout webviewLayout = null;
    public LinearLayout multilineLayout = null;
    public Button line1Button = null;
    public Button line2Button = null;
    public Button line3Button = null;
    public Button line4Button = null;
    public ImageButton answerButton = null;
    public ImageButton key3Button = null;
    public ImageButton keyHashButton = null;

    public TableRow hangupLayout = null;
    public TableRow incomingLayout = null;
    public TableRow callFunctionsLayout = null;
    public TableRow incomingVideoLayout = null;
    public CheckBox acceptVideoCheckbox = null;

    public LinearLayout mainLayout = null;
    public ImageView contactImage = null;
    public TextView otherPartyNumber = null;
    public TextView otherPartyName = null;
    public TextView contactNameView = null;
    public TextView accountText = null;

    public int callCount2 = 0;

    public ImageButton acceptImageButton = null;
    public ImageButton rejectImageButton = null;
    public LinearLayout muteButtonLayout = null;
    public LinearLayout holdLayout = null;
    public LinearLayout speakerLayout = null;
    public LinearLayout bluetoothLayout = null;
    public LinearLayout mutePressedLayout = null;
    public LinearLayout holdPressedLayout = null;
    public LinearLayout speakerPressedLayout = null;
    public LinearLayout bluetoothPressedLayout = null;

    public ImageButton transferButton = null;
    public ImageButton conferenceButton = null;
    public ImageButton numpadButton = null;
    public ImageButton videoButton = null;
    public ImageButton chatButton = null;
    public ImageButton moreButton = null;

    public ImageView encryptIcon = null;
    public ImageView encryptIconProbably = null;

    public TextView dtmfDisplay = null;
    public LinearLayout dtmfLayout = null;
    public EditText dtmfInput = null;
    public ImageButton sendDtmfButton = null;

    public SensorManager sensorManager = null;
    public Sensor proximitySensor = null;
    public FrameLayout backgroundFrame = null;
    /**
     * Proximity threshold, 1 or 4, chosen from the sensor's maximum range.
     */
    public float proximityDistance = 1;

    public boolean proximityActive = false;
    public boolean callIgnored = false;

    /**
     * Prepares the call screen. It reads the intent extras into the shared call fields, binds and
     * styles the views, wires the click listeners, and picks the outgoing or incoming layout. For
     * an outgoing call it also places the call. The whole body is one try block, so any Throwable
     * stops the remaining setup, and the catch logs the last step value reached.
     */
    public void startCallActivity(String invokedFrom) {
        int step=0;
        Bundle extras;
        try {
            AppCore.getInstance().log("EVENT, call StartCallActivity invokedfrom: "+invokedFrom, 5);

            extras = getIntent().getExtras();
            PhoneService.activityWatchStart = 0;//zero watch activity

            if (extras != null) {
                remoteNumber = extras.getString("number");
                // The type extra only replaces callDirection when it is non-empty, so the previous
                // static value survives an intent without it. The other extras overwrite their
                // fields even with null.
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
                AppCore.getInstance().log("EVENT, call StartCallActivity no extras A", 5);
            }

            // Saved as it came in the extras, before number formatting and before the lastCallee
            // fallback further down.
            AppCore.getInstance().saveSetting("redial", remoteNumber);
            // First fallback for the direction. The lastCallInfo fallback comes later.
            if (callDirection == null || callDirection.length()<1) callDirection = PhoneService.callDirection;

            step=2;
            // Remembered so a later start without a direction can fall back to it.
            if (callDirection != null && callDirection.length()>0) PhoneService.lastCallInfo = callDirection;

            if (remoteNumber != null && remoteNumber.length()>0) {
                // Formatting needs the service; without it the raw number is kept and still stored
                // as lastCallee.
                if(PhoneService.instance!=null)remoteNumber = PhoneService.instance.formatNumber(remoteNumber);
                PhoneService.lastCallee = remoteNumber;
            }

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
            {
                PhoneService.instance.sipStack.checkConnection();
            }

            step=3;
            acceptImageButton = (ImageButton) findViewById(R.id.accept);
            rejectImageButton = (ImageButton) findViewById(R.id.reject);
            muteButtonLayout = (LinearLayout) findViewById(R.id.mute);
            holdLayout = (LinearLayout) findViewById(R.id.hold);
            speakerLayout = (LinearLayout) findViewById(R.id.speaker);
            bluetoothLayout = (LinearLayout) findViewById(R.id.bluetooth);
            mutePressedLayout = (LinearLayout) findViewById(R.id.mute_pressed);
            holdPressedLayout = (LinearLayout) findViewById(R.id.hold_pressed);
            speakerPressedLayout = (LinearLayout) findViewById(R.id.speaker_pressed);
            bluetoothPressedLayout = (LinearLayout) findViewById(R.id.bluetooth_pressed);
            transferButton = (ImageButton) findViewById(R.id.transfer);
            conferenceButton = (ImageButton) findViewById(R.id.conference);
            numpadButton = (ImageButton) findViewById(R.id.numpad);
            videoButton = (ImageButton) findViewById(R.id.video);
            chatButton = (ImageButton) findViewById(R.id.chat);
            moreButton = (ImageButton) findViewById(R.id.more);
            hangupButton = (ImageButton) findViewById(R.id.hangup);
            contactImage = (ImageView) findViewById(R.id.contact_image);
            rootLayout = (RelativeLayout) findViewById(R.id.video_layout);
            hangupLayout = (TableRow) findViewById(R.id.hangup_layout);
            incomingLayout = (TableRow) findViewById(R.id.incoming_layout);

            step=4;
            callFunctionsLayout = (TableRow) findViewById(R.id.call_functions_layout);
            AppCore.getInstance().applyStyle(this, callFunctionsLayout, 2);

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
            // The DTMF row is only shown when dtmfEnabled is above 0. Focus moves to the input so
            // typed digits land there.
            if (Engine.dtmfEnabled > 0) {
                if (dtmfLayout != null) dtmfLayout.setVisibility(View.VISIBLE); else  AppCore.getInstance().log(2,"ERROR, call StartCallActivity dtmfLay is NULL");
                if (dtmfInput != null) dtmfInput.requestFocus(); else  AppCore.getInstance().log(2,"ERROR, call StartCallActivity dtmfInput is NULL");
            }

            step=7;
            FixBackgroundRepeat(findViewById(R.id.hangup_layout));
            FixBackgroundRepeat(findViewById(R.id.call_functions_layout));
            FixBackgroundRepeat(findViewById(R.id.accept_layout));
            FixBackgroundRepeat(findViewById(R.id.reject_layout));
            FixBackgroundRepeat(findViewById(R.id.numpad_call));
            fixBackgroundColor();

            callTable = (TableLayout) findViewById(R.id.numpad_call);
            AppCore.getInstance().applyStyle(this, callTable, 1);

            webviewLayout = (TableLayout) findViewById(R.id.cc_webview_layout);
            multilineLayout = (LinearLayout) findViewById(R.id.multiline_layout);
            line1Button = (Button) findViewById(R.id.btn_line1);
            line2Button = (Button) findViewById(R.id.btn_line2);
            line3Button = (Button) findViewById(R.id.btn_line3);
            line4Button = (Button) findViewById(R.id.btn_line4);

            // The four line buttons are used without null checks. A layout lacking one throws
            // here, and every listener below is left unwired.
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
            // Color.parseColor throws IllegalArgumentException on a malformed colour string. The
            // outer catch then ends setup at this step.
            line1Button.setTextColor(Color.parseColor(AppCore.getInstance().getButtonTextColor(Call.this)));
            line2Button.setTextColor(Color.parseColor(AppCore.getInstance().getButtonTextColor(Call.this)));
            line3Button.setTextColor(Color.parseColor(AppCore.getInstance().getButtonTextColor(Call.this)));
            line4Button.setTextColor(Color.parseColor(AppCore.getInstance().getButtonTextColor(Call.this)));

            step=8;
            encryptIcon = (ImageView)findViewById(R.id.encrypt_icon_call);
            encryptIconProbably = (ImageView)findViewById(R.id.encrypt_icon_call_probably);

            //theme specific control settings
            if (Engine.colorTheme == 60) {
                calleeNameView.setTextColor(Color.parseColor("#FFFFFF"));
                timeText.setTextColor(Color.parseColor("#FFFFFF"));
                otherPartyNumber.setTextColor(Color.parseColor("#FFFFFF"));
                otherPartyName.setTextColor(Color.parseColor("#FFFFFF"));
                contactNameView.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                calleeNameView.setTextColor(Color.parseColor(AppCore.getInstance().getNameTextColor(Call.this)));
                timeText.setTextColor(Color.parseColor(AppCore.getInstance().getNameTextColor(Call.this)));
                otherPartyNumber.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));
                otherPartyName.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));
                contactNameView.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));
                accountText.setTextColor(Color.parseColor(AppCore.getInstance().getDefaultTextColor(Call.this)));
            }

            /** Setup slide lock. */
            if (Engine.unlockSlider == 1 && callDirection != null && callDirection.equals("incomming")) {
                // Final so the slide callback can hide it.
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
                if (muteButtonLayout != null) muteButtonLayout.setEnabled(false);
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
                unlockSlider.setSlideButtonListener(new MarkerInterface() {

                    @Override
                    public void onSlideComplete() {
                        unlockLayout.setVisibility(View.GONE);
                        if (hangupButton != null) hangupButton.setEnabled(true);
                        if (hangupButton != null) speakerButton.setEnabled(true);
                        if (acceptImageButton != null) acceptImageButton.setEnabled(true);
                        if (rejectImageButton != null) rejectImageButton.setEnabled(true);
                        if (muteButtonLayout != null) muteButtonLayout.setEnabled(true);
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

            if (PhoneService.getSettings().proximityEnabled == 1)
            {
                // Proximity modes of 4 and above skip sensor registration here.
                if (PhoneService.getSettings().proximityMode < 4) {
                    AppCore.prepareProximity();
                    try {
                        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                        if (sensorManager != null) {
                            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

                            if (proximitySensor != null) {
                                sensorManager.registerListener(this,
                                        proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                                // A sensor whose maximum range is above 4 gets a threshold of 4.
                                // For example, a maximum range of 5 gives 4, while a sensor
                                // reporting a maximum of 1 gives 1.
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

                    // Recomputes the threshold outside the first try, so proximityDistance is
                    // still 1 or 4 if registration threw partway. Any failure falls back to 1.
                    try {
                        if (proximitySensor != null && proximitySensor.getMaximumRange() > 4) {
                            proximityDistance = 4;
                        } else {
                            proximityDistance = 1;
                        }
                        // For this one Build.PRODUCT value, proximity handling starts active.
                        if (Build.PRODUCT.equalsIgnoreCase("SPH-M900"))
                            proximityActive = true;
                    } catch (Throwable e) {
                        AppCore.getInstance().log(4, "call create mProximity" + Integer.toString(8), e);
                        proximityDistance = 1;
                    }
                }
            }

            AppCore.getInstance().log("EVENT, call created: "+remoteNumber, 5);

            // The delayed call retry below reads this flag and only dials while it is true.
            PhoneService.callActivityVisible = true;
            callIgnored = false;

            if (hangupButton != null)
            hangupButton.setImageResource(R.drawable.btn_hangup_txt);
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity btnHangup2 is NULL");

            if (mutePressedLayout != null)
            mutePressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity btnMutePressed2 is NULL");

            if (holdPressedLayout != null)
            holdPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity btnHoldPressed2 is NULL");

            if (speakerPressedLayout != null)
            speakerPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity btnSpeakerPressed2 is NULL");

            if (bluetoothPressedLayout != null)
            bluetoothPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity btnBluetoothPressed2 is NULL");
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
            if (hangupButton != null)
            hangupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View V) {
                    try {
                        // Each listener returns early when its view is disabled, so the slide lock
                        // also covers clicks that still reach it.
                        if (hangupButton!=null && !hangupButton.isEnabled()) return;

                        AppCore.getInstance().log(5,"EVENT, call StartCallActivity hangup onclick");

                        hangupCall();

                        AppCore.getInstance().log(3,"EVENT, Hangup hangupPressedCount: " + Integer.toString(callCount));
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
                        // The timestamp is taken before accepting. The reject handler does the
                        // same.
                        PhoneService.lastRegisterTime2 = Engine.currentTime();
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

                        PhoneService.lastRegisterTime2 = Engine.currentTime();
                        rejectCall();
                        AppCore.getInstance().log(5, "EVENT, call StartCallActivity reject onclick");
                    } catch (Throwable t) {
                        AppCore.getInstance().logException(3, "set onclick for view 6ree8jn", t);
                    }
                }
            });
            else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnReject is NULL");

            step=15;
            if (muteButtonLayout!=null)
            muteButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View V) {
                    try {
                        if (muteButtonLayout != null && !muteButtonLayout.isEnabled()) return;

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
                        toggleHold();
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


                if (videoButton != null)
                    videoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View V) {
                            try {
                                if (videoButton != null && !videoButton.isEnabled()) return;

                                AppCore.getInstance().log(5, "EVENT, call StartCallActivity addstopvideo onclick");
                                // The permission check for a video call to remoteNumber runs
                                // before the current call is hung up.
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

                if (moreButton != null)
                    moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View V)
                        {
                            try {
                                if (moreButton != null && !moreButton.isEnabled()) return;

                                AppCore.getInstance().log(5, "EVENT, call StartCallActivity more onclick");
                                // The flag is set before openOptionsMenu, so it is already true
                                // when the menu is built.
                                moreMenuRequested = true;
                                openOptionsMenu();
                            } catch (Throwable t) {
                                AppCore.getInstance().logException(3, "set onclick for view 43edfghxxxcd", t);
                            }
                        }
                    });
                else
                    AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener btnMore is NULL");

                if (acceptVideoCheckbox != null)
                        acceptVideoCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View V)
                    {
                        try {
                            AppCore.getInstance().log(5, "EVENT, call StartCallActivity acceptvideo onclick");

                            // Persisted as the strings "true" and "false", not as a boolean.
                            if (acceptVideoCheckbox.isChecked()) {
                                AppCore.getInstance().saveSetting("video_accept_checkbox", "true");
                            } else {
                                AppCore.getInstance().saveSetting("video_accept_checkbox", "false");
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
                        sendDtmf();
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
                            // Every non-UP event is consumed here. The Enter DOWN therefore has no
                            // default action, and sendDtmf runs once on the UP.
                            if (keyEvent.getAction() != KeyEvent.ACTION_UP)
                                return true;
                            // A repeat count of 0 keeps a held Enter key from sending the digits
                            // again.
                            if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                                    && (keyEvent.getRepeatCount() == 0)) {
                                sendDtmf();
                                return true;
                            }
                            return false; // let system handle all other keys
                        }

                    });
                else
                AppCore.getInstance().log(2,"ERROR, call StartCallActivity onclicklistener dtmfInput is NULL");


                step=121;
                // Second fallback, for a start with no usable extras. The last stored direction
                // and callee are used.
                if (callDirection == null ||  callDirection.length()<1) callDirection = PhoneService.lastCallInfo;
                if (remoteNumber == null ||  remoteNumber.length()<1) remoteNumber = PhoneService.lastCallee;

                    step = 122;

                // These checks only log and do not stop the flow. The branches below use the
                // layouts directly.
                if (hangupLayout == null) AppCore.getInstance().log(2, "ERROR, call StartCallActivity hangupLayout 3 is NULL");
                if (incomingLayout == null) AppCore.getInstance().log(2, "ERROR, call StartCallActivity incomingLayout 3 is NULL");
                if (callFunctionsLayout == null)
                    AppCore.getInstance().log(2, "ERROR, call StartCallActivity callFunctionsLayout 3 is NULL");
                if (incomingVideoLayout == null) AppCore.getInstance().log(2, "ERROR, call StartCallActivity incomingVideoLayout 3 is NULL");
                if (acceptVideoCheckbox == null)
                    AppCore.getInstance().log(2, "ERROR, call StartCallActivity acceptVideoCheckbox 3 is NULL");

                step=131;
                // callDirection must be non-null by here. Otherwise equals throws and the outer
                // catch logs step 131.
                if (callDirection.equals("outgoing")) {

                            step = 132;
                            hangupLayout.setVisibility(View.VISIBLE);
                            incomingLayout.setVisibility(View.GONE);
                            callFunctionsLayout.setVisibility(View.VISIBLE);
                            incomingVideoLayout.setVisibility(View.GONE);

                            step = 133;
                            addCallFunctions();

                            step = 134;
                            // With inCall set, the call already exists, so no new call is placed.
                            if (!inCall) {
                                step = 135;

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

                                    AppCore.getInstance().showError(Call.this, "cannot initiate call");

                                    AppCore.getInstance().log(2, "EVENT, cannot initiate call: start service");

                                    step = 146;
                                    // When the service or stack is missing, the error is shown at
                                    // once and initiateCall is retried a single time 1200 ms
                                    // later. The retry runs only if the call screen is still
                                    // visible.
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
                            // Cleared after either path, so the next outgoing start places a call
                            // again.
                            inCall = false;
                            step = 151;
                            final Handler h = new Handler();
                            // The rating request is checked 2000 ms after the outgoing setup. It
                            // needs a rating URI, a known number, an empty callStatusText and a
                            // running stack.
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (SettingsCache.ratingUri != null && SettingsCache.ratingUri.length() > 0 && remoteNumber != null && remoteNumber.length() > 0) {
                                            if ((callStatusText == null || callStatusText.length() < 1)
                                                    && PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                                                WebPhoneApi sipStack = PhoneService.instance.sipStack;
                                                // Defaults to true, so the request is still sent
                                                // when the stack api is null or needRatingRequest
                                                // throws.
                                                boolean needRting = true;
                                                try {
                                                    if (sipStack.api != null)
                                                        needRting = sipStack.api.needRatingRequest();
                                                } catch (Throwable t) {
                                                    sipStack.log(2, "SIPStack NeedRatingRequest");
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
                    // The spelling "incomming" must match the value the caller puts in the type
                    // extra or in PhoneService.callDirection.
                    if(callDirection.equals("incomming"))
                    {
                        step=161;
                        // INVISIBLE rather than GONE, so the hangup row keeps its space while the
                        // accept and reject row shows.
                        hangupLayout.setVisibility(View.INVISIBLE);
                        incomingLayout.setVisibility(View.VISIBLE);

                        callFunctionsLayout.setVisibility(View.GONE);
                        step=162;
                        incomingVideoLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        step=163;
                        AppCore.getInstance().log(3,"EVENT, call finishing activity due to undefined call type(incoming/outgoing)");
                        // finish() does not return from this method. The webview or contact lookup
                        // and the notification handling below still run.
                        finish();
                    }

                    step=164;
                }

                // A non-empty webview URL replaces the contact details panel entirely.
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
                String notification_action = extras.getString("notification_action");
                if (notification_action != null && notification_action.length() > 0) {

                    // The action is marked as handled in this bundle after it is read.
                    extras.putString("notification_action", "done");
                    extras.putString("app_started_by", "done");

                    if (PhoneService.instance != null ) {
                        notification_action.equals("unreg_and_exit");
                    }
                    // The stack call is skipped when the service or stack is absent, but the
                    // screen's own acceptCall always runs. The reject and ignore branches follow
                    // the same pattern.
                    if (notification_action.equals("accept_call"))  {
                        AppCore.getInstance().log(4,"call accepted because user clicked on incoming notification");
                        if (PhoneService.instance != null && PhoneService.instance.sipStack != null)  PhoneService.instance.sipStack.acceptCall(-1);
                        acceptCall();
                    }
                    else if (notification_action.equals("reject_call"))  {
                        AppCore.getInstance().log(4,"call rejected because user clicked on incoming notification");
                        if (PhoneService.instance != null && PhoneService.instance.sipStack != null)  PhoneService.instance.sipStack.rejectCall(-1);
                        rejectCall();
                    }
                    else if (notification_action.equals("ignore_call")) {
                        AppCore.getInstance().log(4,"call ignored because user clicked on incoming notification");
                        if (PhoneService.instance != null && PhoneService.instance.sipStack != null) PhoneService.instance.sipStack.ignoreCall(-1);
                        ignoreCall();
                    }
                }
            }

            // Runs last so the status and notification reflect the state set above. It is skipped
            // if an earlier step threw.
            if (PhoneService.instance != null) {
                PhoneService.instance.refreshStatus();
                PhoneService.instance.updateNotification();
            }
        }
        catch (Throwable t)
        {
            // step tells which stage failed, such as 131 for the direction check or 146 for the
            // retry setup.
            AppCore.getInstance().log(3,"call StartCallActivity "+Integer.toString(step),t);
        }

    }
}
