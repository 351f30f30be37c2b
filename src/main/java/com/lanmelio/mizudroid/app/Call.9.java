package com.lanmelio.mizudroid.app;

import sip.phone.app.R;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.calllog.AppCore;
import app.tunnel.Engine;

/**
 * Call screen activity. Its static fields hold the current call's state across instances, and
 * onDestroy resets them. All UI work is wrapped in try/catch and logged, so a failure never
 * propagates to the caller.
 */
public class Call extends MyBaseActivity implements SensorEventListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaPlayer.OnErrorListener, View.OnClickListener, View.OnLongClickListener {

    public static String remoteNumber = "";
    public static String remoteName = "";
    public static String callDirection = "";
    public static String callId = "";
    public static boolean inCall;
    public static int activeCallId = -1;
    public static int hangupPressedCount;
    public static String callStatusText = "";
    public static CallAsyncTask contactDetailsTask;
    public static Call instance;
    public static boolean recordingActive;
    public TextView statusText;
    public TextView calleeNameView;
    public ImageButton hangupButton;
    public String destinations = "";
    public String videoCallFlag = "";
    public boolean activeCall = false;
    public TableLayout callTable = null;
    public TableLayout buttonTable = null;
    public LinearLayout controlsLayout = null;
    public Button acceptButton = null;
    public Button line2Button = null;
    public Button hangupButton2 = null;
    public Button conferenceButton2 = null;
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
    public long lastBackPressTime = 0L;
    public TableRow activeRow = null;
    public TableRow activeRow2 = null;
    public TableRow callFunctionsLayout = null;
    public TableRow endRow = null;
    public TextView statusView = null;
    public TextView durationView = null;
    public TextView numberView = null;
    public TextView accountText = null;
    public LinearLayout speakerLayout = null;
    public LinearLayout muteLayout = null;
    public LinearLayout holdLayout = null;
    public LinearLayout muteLayout2 = null;
    public LinearLayout speakerLayout2 = null;
    public ImageView avatarView = null;
    public ImageView avatarImage = null;
    public EditText dtmfInput = null;
    public SensorManager sensorManager = null;
    public float savedBrightness = 100.0F;
    public boolean callIgnored = false; // set when the call was ignored, so onDestroy does not hang it up again
    public boolean cameraEnabled;

    /**
     * Ends the active call, or closes the screen on a repeated press. The hold and mute highlights
     * are cleared first, whatever path follows.
     */
    public void hangupCall() {
        try {
            AppCore.getInstance().log(5, "EVENT, HangupCall");
            PhoneService.lastHangupTime = Engine.getTickCount();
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
            if (++hangupPressedCount >= 2 && countActiveCalls() <= 0) {
                // A second press with no active calls closes the screen instead of sending another
                // hangup.
                hangupPressedSecondTime();
            } else {
                // A first press hides the call function row and ends the active call, but leaves
                // the activity open.
                if (callFunctionsLayout.getVisibility() == View.VISIBLE) {
                    callFunctionsLayout.setVisibility(View.INVISIBLE);
                }
                try {
                    // Unregister happens once. Nulling the manager keeps a repeated hangup or
                    // onDestroy from unregistering again.
                    if (sensorManager != null && instance != null) {
                        sensorManager.unregisterListener(instance);
                        sensorManager = null;
                    }
                } catch (Throwable e) {
                    // ignored
                }
                if (PhoneService.instance != null && PhoneService.instance.callHandler != null) {
                    // Reconnect is switched off before every hangup the user triggers, so the
                    // hangup is not followed by an automatic redial.
                    PhoneService.reconnectAllowed = false;
                    // The reason applies only when nothing was connected or answered and a start
                    // time exists. Past 20000 ms it is "No answer", otherwise "Canceled". For
                    // example, a start 25000 ms ago gives "No answer" and one 5000 ms ago gives
                    // "Canceled". In every other case it is "User Hung Up".
                    String reason = !PhoneService.callConnected && !PhoneService.callAnswered && PhoneService.instance != null && !PhoneService.instance.connected
                            && PhoneService.callStartTime > 0L
                            ? (AppCore.now() - PhoneService.callStartTime > 20000L ? "No answer" : "Canceled")
                            : "User Hung Up";
                    PhoneService.instance.callHandler.hangup(activeCallId, reason);
                }
                if (recordingActive) {
                    stopRecording();
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "call HangupCall", e);
        }
    }

    /**
     * Closes the call screen and hangs up activeCallId, unless the handler still reports connected
     * calls.
     */
    public void hangupPressedSecondTime() {
        try {
            AppCore.getInstance().log(3, "EVENT, call HangupPressedSecondTime finishing activity, closeCallAtivity set to FALSE");
            if (PhoneService.instance != null && PhoneService.instance.callHandler != null) {
                int connectedCalls = PhoneService.instance.callHandler.getConnectedCallCount();
                // With calls still connected, the activity stays open and hangupPressedCount keeps
                // its value.
                if (connectedCalls > 0) {
                    AppCore.getInstance().log(3,
                            "EVENT, call HangupPressedSecondTime skip finishing activity, because we still have connnected calls: "
                            + Integer.toString(connectedCalls));
                    return;
                }
            }
            // The flag is cleared before finish() so the service does not try to close the screen
            // again.
            PhoneService.closeCallActivity = false;
            AppCore.getInstance().log(3, "EVENT, call finishing activity HangupPressedSecondTime");
            finish();
            if (PhoneService.instance != null && PhoneService.instance.callHandler != null) {
                PhoneService.reconnectAllowed = false;
                PhoneService.instance.callHandler.hangup(activeCallId, "User Activity");
            }
            // The count is reset only after a real close. The early return above leaves it
            // unchanged.
            hangupPressedCount = 0;
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "call HangupPressed2", e);
        }
    }

    /**
     * Toggles hold on the active call and recolours the hold button to match the resulting state.
     * Nothing happens while the service or call handler is missing.
     */
    public void hold() {
        try {
            if (PhoneService.instance == null || PhoneService.instance.callHandler == null) {
                return;
            }
            boolean changed;
            // For provider id 73, hold goes through AppLogger and changed stays false, so
            // holdReleased is not flipped here.
            if (Engine.providerId == 73) {
                AppCore.getInstance().setHold(PhoneService.instance.holdReleased);
                changed = false;
            } else {
                // holdReleased is true while the call is not held. The flag is flipped only when
                // the handler reports that the state actually changed.
                changed = PhoneService.instance.callHandler.hold(activeCallId, PhoneService.instance.holdReleased);
            }
            if (changed) {
                PhoneService.instance.holdReleased = !PhoneService.instance.holdReleased;
            }
            LinearLayout layout;
            int color;
            if (PhoneService.instance.holdReleased) {
                AppCore.getInstance().logEvent("EVENT, " + getResources().getString(sip.phone.app.R.string.hold_released), 1);
                layout = holdLayout;
                color = getResources().getColor(sip.phone.app.R.color.transparent);
            } else {
                AppCore.getInstance().logEvent("EVENT, " + getResources().getString(sip.phone.app.R.string.on_hold), 1);
                layout = holdLayout;
                color = getResources().getColor(sip.phone.app.R.color.btn_pressed);
            }
            layout.setBackgroundColor(color);
            updateButtons(3);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call Hold", e);
        }
    }

    /**
     * Rejects a ringing call, resets the service's per-call state to its idle defaults, and closes
     * the screen.
     */
    public void ignoreCall() {
        try {
            activeRow.setVisibility(View.VISIBLE);
            activeRow2.setVisibility(View.GONE);
            callFunctionsLayout.setVisibility(View.INVISIBLE);
            endRow.setVisibility(View.GONE);
            PhoneService.callIgnored = true;
            if (PhoneService.instance != null && PhoneService.instance.callHandler != null) {
                PhoneService.instance.callHandler.reject(activeCallId);
            }
            // Setting the count to 1 means a later hangup press counts as the second press.
            hangupPressedCount = 1;
            // This must be set before finish(), because onDestroy checks it to skip its own hangup
            // and then clears it.
            callIgnored = true;
            if (PhoneService.instance != null) {
                PhoneService.ringing = false;
                PhoneService.callAnswered = false;
                PhoneService.instance.muted = false;
                PhoneService.instance.holdReleased = true;
                PhoneService.instance.micEnabled = true;
                PhoneService.instance.audioEnabled = true;
                PhoneService.instance.videoEnabled = true;
                PhoneService.ringStartTime = 0L;
                PhoneService.statusText = "";
                PhoneService.instance.dialedNumber = "";
            }
            AppCore.getInstance().log(3, "EVENT, call IgnoreCall finishing activity");
            finish();
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "call IgnoreCall", e);
        }
    }

    /**
     * Looks up and styles the twelve keypad buttons, then wires each one to send its single DTMF
     * character. This is rerun after request 100 returns.
     */
    public void initializeNumpad() {
        try {
            key0Button = (ImageButton) findViewById(sip.phone.app.R.id.btn0);
            AppCore.getInstance().styleButton(this, key0Button, 0);
            key1Button = (ImageButton) findViewById(sip.phone.app.R.id.btn1);
            AppCore.getInstance().styleButton(this, key1Button, 0);
            key2Button = (ImageButton) findViewById(sip.phone.app.R.id.btn2);
            AppCore.getInstance().styleButton(this, key2Button, 0);
            key3Button = (ImageButton) findViewById(sip.phone.app.R.id.btn3);
            AppCore.getInstance().styleButton(this, key3Button, 0);
            key4Button = (ImageButton) findViewById(sip.phone.app.R.id.btn4);
            AppCore.getInstance().styleButton(this, key4Button, 0);
            key5Button = (ImageButton) findViewById(sip.phone.app.R.id.btn5);
            AppCore.getInstance().styleButton(this, key5Button, 0);
            key6Button = (ImageButton) findViewById(sip.phone.app.R.id.btn6);
            AppCore.getInstance().styleButton(this, key6Button, 0);
            key7Button = (ImageButton) findViewById(sip.phone.app.R.id.btn7);
            AppCore.getInstance().styleButton(this, key7Button, 0);
            key8Button = (ImageButton) findViewById(sip.phone.app.R.id.btn8);
            AppCore.getInstance().styleButton(this, key8Button, 0);
            key9Button = (ImageButton) findViewById(sip.phone.app.R.id.btn9);
            AppCore.getInstance().styleButton(this, key9Button, 0);
            keyStarButton = (ImageButton) findViewById(sip.phone.app.R.id.btnast);
            AppCore.getInstance().styleButton(this, keyStarButton, 0);
            keyHashButton = (ImageButton) findViewById(sip.phone.app.R.id.btndiez);
            AppCore.getInstance().styleButton(this, keyHashButton, 0);
            AppCore.getInstance().setupButtons(this);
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
     * Switches the layout to its ended state when the far end hangs up. The activity stays open.
     */
    public void onCallerHangup() {
        // step is logged on failure to show how far the layout update got
        int step = 0;
        try {
            activeRow.setVisibility(View.VISIBLE);
            step = 1;
            activeRow2.setVisibility(View.GONE);
            step = 2;
            callFunctionsLayout.setVisibility(View.INVISIBLE);
            step = 3;
            endRow.setVisibility(View.GONE);
            step = 4;
            if (recordingActive) {
                stopRecording();
            }
            step = 5;
            // Setting the count to 1 means the next hangupCall raises it to 2 and closes the
            // screen once no calls are left.
            hangupPressedCount = 1;
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call OnCallerHangup (" + step + ")", e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            AppCore.getInstance().logEvent("EVENT, Call onActivityResult called; requestCode = " + requestCode, 5);
            if (requestCode == 300) {
                if (resultCode == RESULT_OK && intent != null) {
                    String number = intent.getStringExtra("transfer_number");
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult transfer_number = " + number, 5);
                    if (number != null && number.length() > 0) {
                        transferCall(number);
                    }
                }
                if (resultCode == RESULT_CANCELED) {
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult transfer canceled", 5);
                }
                // The picker flags are cleared for any result, including cancel, so the service
                // does not see a picker as still open.
                PhoneService.numberPickerOpen = false;
                PhoneService.numberPickerType = "";
            }
            if (requestCode == 200) {
                if (resultCode == RESULT_OK && intent != null) {
                    String number = intent.getStringExtra("conference_number");
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult conference_number = " + number, 5);
                    if (number != null && number.length() > 0) {
                        addConference(number);
                    }
                }
                if (resultCode == RESULT_CANCELED) {
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult conference canceled", 5);
                }
                PhoneService.numberPickerOpen = false;
                PhoneService.numberPickerType = "";
            }
            if (requestCode == 400) {
                if (resultCode == RESULT_OK && intent != null) {
                    String number = intent.getStringExtra("forward_number");
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult forward_number = " + number, 5);
                    if (number != null && number.length() > 0) {
                        forwardCall(number);
                    }
                }
                if (resultCode == RESULT_CANCELED) {
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult forwardcall canceled", 5);
                }
                PhoneService.numberPickerOpen = false;
                PhoneService.numberPickerType = "";
            }
            if (requestCode == 500) {
                if (resultCode == RESULT_OK && intent != null) {
                    String number = intent.getStringExtra("newcall_number");
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult newcall_number = " + number, 5);
                    if (number != null && number.length() > 0) {
                        startNewCall(number);
                    }
                }
                if (resultCode == RESULT_CANCELED) {
                    AppCore.getInstance().logEvent("EVENT, Call onActivityResult newcall canceled", 5);
                }
                PhoneService.numberPickerOpen = false;
                PhoneService.numberPickerType = "";
            }
            if (requestCode == 100) {
                updateDisplay("onActivityResult");
                initializeNumpad();
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call onActivityResult", e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Any click on a view using this listener only toggles the camera flag.
            cameraEnabled = !cameraEnabled;
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "videocamera onClick", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        try {
            super.onConfigurationChanged(configuration);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call onConfigurationChanged", e);
        }
    }

    @Override
    public void onDestroy() {
        // super runs first. The cleanup below can throw, but its errors are only logged.
        super.onDestroy();
        try {
            instance = null;
            activeCall = false;
            inCall = false;
            // Sustained performance mode exists only from API 24 (N) on.
            if (AppCore.getSdkVersion() >= Build.VERSION_CODES.N) {
                getWindow().setSustainedPerformanceMode(false);
            }
            activeCallId = -1;
            if (avatarView != null) {
                avatarView.setVisibility(View.GONE);
            }
            if (avatarImage != null) {
                avatarImage.setVisibility(View.GONE);
            }
            if (calleeNameView != null) {
                calleeNameView.setText("");
            }
            if (statusView != null) {
                statusView.setText("");
            }
            if (durationView != null) {
                durationView.setText("");
            }
            if (numberView != null) {
                numberView.setText("");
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
            if (controlsLayout != null) {
                controlsLayout.setVisibility(View.GONE);
            }
            if (acceptButton != null) {
                acceptButton.setVisibility(View.GONE);
            }
            if (line2Button != null) {
                line2Button.setVisibility(View.GONE);
            }
            if (hangupButton2 != null) {
                hangupButton2.setVisibility(View.GONE);
            }
            if (conferenceButton2 != null) {
                conferenceButton2.setVisibility(View.GONE);
            }
            if (dtmfInput != null) {
                dtmfInput.setText("");
            }
            PhoneService.closeCallActivity = false;
            AppCore.getInstance().log(2, "EVENT,Call ondestroy, closeCallAtivity set to FALSE");
            cleanup();
            PhoneService.callActivityClosed = true;
            hangupPressedCount = 0;
            // The task is cancelled only when the activity is really finishing, not when it is
            // being recreated, so a rebuilt screen can still receive the contact details.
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
            // A rejected call was already handled by ignoreCall, so the hangup is skipped then.
            // Otherwise closing the screen always ends the active call.
            if (!callIgnored && PhoneService.instance != null && PhoneService.instance.callHandler != null) {
                PhoneService.reconnectAllowed = false;
                PhoneService.instance.callHandler.hangup(activeCallId, "Activity finished");
            }
            callIgnored = false;
            // restore the screen brightness saved while in call
            if (savedBrightness < 99.0F) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                if (savedBrightness > 0.0F && savedBrightness <= 1.0F) {
                    attributes.screenBrightness = savedBrightness;
                } else {
                    attributes.screenBrightness = -1.0F;
                }
                getWindow().setAttributes(attributes);
                savedBrightness = 100.0F;
            }
            if (buttonTable != null) {
                buttonTable.setVisibility(View.GONE);
            }
            if (accountText != null) {
                accountText.setText("");
                accountText.setVisibility(View.GONE);
            }
            AppCore.getInstance().logEvent("EVENT, call destroyed", 5);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call destroy", e);
        }
        // This is outside the try, so the static reference is cleared even if the cleanup above
        // threw.
        instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                // The camera key is consumed so it does nothing during a call. Every other key
                // except back goes to the default handling.
                if (keyCode != KeyEvent.KEYCODE_CAMERA) {
                    return super.onKeyDown(keyCode, event);
                }
                return true;
            }
            // back pressed twice within 3 seconds hangs up
            long now = Engine.getTickCount();
            long previous = lastBackPressTime;
            lastBackPressTime = now;
            // The first press only shows the hint, because previous is 0. For example, presses at
            // tick 10000 and 12500 are 2500 ms apart, under 3000, so the second one hangs up. A
            // later press restarts the window from its own time.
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
            // This also runs after a single back press. If the count was already raised by a
            // hangup, ignore or remote hangup, back alone closes the screen, unless calls are
            // still connected.
            if (hangupPressedCount > 0) {
                hangupPressedSecondTime();
            }
            return true;
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "videocamera onKeyDown", e);
            return false;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Long clicks are consumed so they never reach the normal click handler.
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);

            // setIntent makes getIntent return this new intent instead of the one that first
            // started the activity.
            setIntent(intent);
            Bundle extras = getIntent().getExtras();

            if (extras == null) {
                AppCore.getInstance().logEvent("EVENT, call StartCallActivity no extras B", 5);

            } else {
                remoteNumber = extras.getString("number");
                // The direction is replaced only by a non-empty type, so the previous direction
                // survives an intent without one. The other fields are overwritten even with null.
                if ((extras.getString("type") != null) && (extras.getString("type").length() > 0))
                    callDirection = extras.getString("type");
                callId = extras.getString("id");
                remoteName = extras.getString("name");
                AppCore.getInstance().log(5, "EVENT, call onNewIntent() number: " + remoteNumber + "; name: " + remoteName);

                destinations = extras.getString("morenumbers");
                videoCallFlag = extras.getString("isvideocall");
            }

            // The activity counts as in a call even when the intent carried no extras.
            inCall = true;

            // Service status and last callee change only on non-empty values, so a null field
            // cannot blank them.
            if ((callDirection != null) && (callDirection.length() > 0))
                PhoneService.statusText = callDirection;
            if ((remoteNumber != null) && (remoteNumber.length() > 0))
                PhoneService.lastCallee = remoteNumber;

            updateDisplay("onNewIntent");

        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call onNewIntent", e);
        }
    }
}
