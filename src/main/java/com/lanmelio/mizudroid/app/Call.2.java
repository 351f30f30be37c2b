package com.lanmelio.mizudroid.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import sip.phone.app.R;
import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.Engine;
import app.tunnel.PhoneApi;
import app.tunnel.WebPhoneApi;
import app.util.StringUtil;

/**
 * Call screen activity. It opens the conference, forward and transfer dialogs, checks camera
 * permission for video calls and starts outgoing calls. Much of its state lives in public static
 * fields shared with other classes.
 */
@SuppressWarnings("deprecation")
public class Call extends MyBaseActivity implements SensorEventListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaPlayer.OnErrorListener, OnClickListener, OnLongClickListener  {

	public static String remoteNumber = "";
	public String destinations = "";
	public String dtmfDigits = "";

    public TextView statusText;
    public TextView timeText;

	public boolean activeCall = false;

    /**
     * Starts at -1 before any call id is set. The conference and forward actions read it when OK
     * is pressed.
     */
    public static int activeCallId = -1;
	public static int callCount;

    public static Call instance;
    public TableLayout buttonTable = null;
    public LinearLayout controlsLayout = null;
    public Button conferenceButton2 = null;
    public Button actionButton = null;
    public int callCount2 = 0;

    public void showConferenceDialog(final String number) {
        try {
            // Cleared before the conference dialog opens.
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
			// With fewer than two calls, the interconnect button keeps the visibility set in the
			// layout.
			if( PhoneService.instance!=null && PhoneService.instance.sipStack!=null && PhoneService.instance.sipStack.getCallCount()>=2 ) {
               interconnectButton.setVisibility(View.VISIBLE);
            }

            builder.setView(layout);
	        
	        // A saved number is restored only if it has more than one character after trimming. A
	        // non-empty number argument then overrides it.
	        String last = AppCore.getInstance().getSetting("last_conference_number",false);
	        if( last!=null && last.trim().length()>1 ) {
	        	numberField.setText(last.trim());	        	
	        }
	        // Unlike the forward and transfer dialogs, this check does not trim, so a
	        // whitespace-only argument still replaces the saved number.
	        if( number!=null && number.length()>0 ) {
	    	    numberField.setText(number);
	        }
	        
		    builder.setPositiveButton( getResources().getString(R.string.btn_ok) ,
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
                              AppCore.getInstance().log(5, "EVENT, call Conference ok onclick");
                              String destination = StringUtil.textOf(numberField);
                              // An empty field shows a warning toast and neither calls the stack
                              // nor saves anything.
                              if (destination != null && destination.length() > 0) {
                                  if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                                      PhoneService.instance.sipStack.conference(activeCallId, destination);
                                  }

                                  AppCore.getInstance().saveSetting("last_conference_number", destination);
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
		        
            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setIcon(R.drawable.dropdown);
		   
		    dialog.show();
							   
            // These listeners are attached after create() because they need the final dialog
            // reference to cancel it.
            interconnectButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().log(5, "EVENT, call Conference interconnect onclick");
						if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
							// An empty destination is passed here, unlike the OK button, which
							// passes the typed number.
							PhoneService.instance.sipStack.conference(activeCallId, "");
						}
                        dialog.cancel();
                    } catch (Throwable sTherr) {
                        AppCore.getInstance().logThrowable(3, "set onclick for view bbfddd5555555555", sTherr);
                    }
                }
            });															    
   
            numberField.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    // The soft keyboard is forced visible only when the field gains focus while
                    // empty. A prefilled number leaves the input mode unchanged.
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
                        AppCore.getInstance().logEvent("EVENT, Call Conference btnPickContact onclick",5);
                        PhoneService.lastSipStatus = true;
                        PhoneService.lastPushMessage = "conference";
         
                        Intent intent = new Intent(instance,TabAct.class);
		    	        intent.putExtra("tab", "contacts");
		    	        // The request code tells the result handler which dialog asked for a
		    	        // contact: 200 conference, 300 transfer, 400 forward. lastPushMessage
		    	        // carries the same choice as text, and the dialog is closed before the
		    	        // contacts screen returns.
		    	        startActivityForResult(intent,200);

                        dialog.cancel();
                    } catch (Throwable sTherr) {
                        AppCore.getInstance().logThrowable(3, "set onclick for view fggfaaavvttrreeffgjjkk", sTherr);
                    }
                }
            });								    
		        	        
            countCallFunctionClick(0);

        } catch( Throwable e ) {
            AppCore.getInstance().logError(2,"call Conference", e);
        }
    }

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
                                      // With a web API on the stack, forwarding is sent as a
                                      // "forward" command without the call id. Otherwise phoneApi
                                      // forwards activeCallId as read when OK is pressed. If
                                      // neither exists nothing is sent, but the number is still
                                      // saved.
                                      if (sipStack.webApi != null) {
                                          sipStack.sendApiCommand("forward", destination);
                                      } else {
                                          PhoneApi phoneApi = sipStack.phoneApi;
                                          if (phoneApi != null) {
                                              phoneApi.forwardCall(callId, destination);
                                          }
                                      }
                                  }

                                  AppCore.getInstance().saveSetting("last_forward_number", destination);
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
                        // Request code 400 and "forwardcall" identify the forward dialog to the
                        // contact result handling.
                        startActivityForResult(intent, 400);
                        dialog.cancel();
                    } catch (Throwable sTherr) {
                        AppCore.getInstance().logThrowable(3, "set onclick for view sdd55fgfxxxxxx", sTherr);
                    }
                }
            });								    
		        	        
            countCallFunctionClick(1);

        } catch( Throwable e ) {
            AppCore.getInstance().logError(2,"call ForwardCall", e);
        }
    }

    public LinearLayout buttonsLayout = null;
    public ImageView avatarImage = null;
    public FrameLayout backgroundFrame = null;
    public void fixBackgroundColor() {
        try {
            // The background fix runs only from API 24 up to 29, and both
            // AppLogger.getSdkVersion() and Build.VERSION.SDK_INT must be in that range.
            if (AppCore.getSdkVersion()>=24 && android.os.Build.VERSION.SDK_INT<30) {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.bgColorDark, typedValue, true);
                // With resolveRefs true, data holds the resolved value of bgColorDark, which is
                // then used as a style whose background attribute is read. A value that is not
                // positive skips the whole step.
                int id = typedValue.data;
                if( id>0 ) {
                    if( backgroundFrame!=null ) {
                        TypedArray a = obtainStyledAttributes(id, new int[] {android.R.attr.background});
                        // Falls back to white when the style has no background color.
                        int color = a.getColor(0, Color.WHITE);
                        String paramvalue = Integer.toHexString(color);
                        if( paramvalue!=null && paramvalue.length()>0 ) {
                            String s = paramvalue.replace("#", "");
                            // Integer.toHexString drops leading zero digits, so a color with alpha
                            // 0 such as 0x00123456 comes out as "123456". Prefixing "FF" gives
                            // "#FF123456", an opaque color, because Color.parseColor accepts only
                            // six or eight hex digits.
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
			// The transfer interconnect option appears only with exactly two calls, while the
			// conference one appears with two or more.
			if( PhoneService.instance!=null && PhoneService.instance.sipStack!=null && PhoneService.instance.sipStack.getCallCount()==2 ) {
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
                                  if (Engine.brandId == 73) {
                                      // Ipkom PBX: the transfer is requested through its web API
                                      AppCore logger = AppCore.getInstance();
                                      try {
                                          String ipbxUrl = logger.getSetting("ipkom_ipbxurl", false);
                                          // A URL setting shorter than three characters counts as
                                          // absent. The transfer is then only logged as an error
                                          // and no request is made.
                                          if (ipbxUrl != null && ipbxUrl.length() >= 3) {
                                              String apiUsername = logger.getSetting("ipkom_apiusername", false);
                                              String apiPassword = logger.getSetting("ipkom_apipassword", false);
                                              String token = logger.getSetting("ipkom_token", false);
                                              // Missing credentials are only logged and do not
                                              // stop the request from being built.
                                              if (apiUsername == null || apiUsername.length() < 1) {
                                                  logger.log(2, "ERROR, IpkomCallTansfer: apiusername is NULL");
                                              }
                                              if (apiPassword == null || apiPassword.length() < 1) {
                                                  logger.log(2, "ERROR, IpkomCallTansfer: apipassword is NULL");
                                              }
                                              if (token == null || token.length() < 1) {
                                                  logger.log(2, "ERROR, IpkomCallTansfer: token is NULL");
                                              }
                                              String url = ipbxUrl.trim().toLowerCase();
                                              if (url.trim().indexOf("*") == 0) {
                                                  url = url.substring(1);
                                              }
                                              if (url.indexOf("http:") != 0 && url.indexOf("https:") != 0) {
                                                  url = "https://" + url;
                                              }
                                              url = url + "/api/set_call_transfer";
                                              // The URL, a [POST] marker and the JSON body go to
                                              // httpRequest as one string. Every value passes
                                              // through jsonEscape, so quotes and backslashes
                                              // cannot end a JSON string early. A null value is
                                              // concatenated as the text null.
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
                                      PhoneService.instance.sipStack.transfer(2, destination);
                                  }

                                  // The number is saved whenever it is non-empty, even when
                                  // nothing could act on it.
                                  AppCore.getInstance().saveSetting("last_transfer_number", destination);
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
							// Same call as the OK path but with an empty destination instead of a
							// number.
							PhoneService.instance.sipStack.transfer(2, "");
						}
                        dialog.cancel();
                    } catch (Throwable sTherr) {
                        AppCore.getInstance().logThrowable(3, "set onclick for view 3222222222f", sTherr);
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
		    	        // Request code 300 and "transfer" identify the transfer dialog to the
		    	        // contact result handling.
		    	        startActivityForResult(intent,300);

                        dialog.cancel();
                    } catch (Throwable sTherr) {
                        AppCore.getInstance().logThrowable(3, "set onclick for view 8888hf2222", sTherr);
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
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public String pendingVideoNumber = "";
    public void checkVideoCallPermission(String x) {
        try {
            // The number is stored before the permission check, so it is already set when the call
            // has to wait for a permission answer.
            pendingVideoNumber = x;
            if (ContextCompat.checkSelfPermission(MyApplication.appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                AppCore.getInstance().startVideoCall(this, x);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    final Toast toast = Toast.makeText(this, SettingsCache.appName + " needs permission to make video calls" , Toast.LENGTH_LONG);
                    final Call mainActivity = this;

                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                    // new Handler() binds to the current thread's Looper, so this must run on a
                    // thread that has one, such as the UI thread.
                    Handler handler = new Handler();
                    // When a rationale is due, a toast explains why, and the request follows 3000
                    // ms later so the toast is seen first. Both request paths use code 5437, which
                    // the permission result handling must match.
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

    public void initiateCall() {
        try {
            if (AppCore.getInstance().requiresSipUri()) {
                String uri = remoteNumber;
                boolean isSipUri;
                try {
                    // A null destination, or one shorter than three characters, is never treated
                    // as a SIP URI.
                    if (uri != null && uri.length() >= 3) {
                        int atPos = uri.indexOf("@");
                        int dotPos = uri.lastIndexOf(".");
                        isSipUri = atPos >= 1 && dotPos >= 2 && dotPos >= atPos;
                    } else {
                        isSipUri = false;
                    }
                } catch (Throwable e) {
                    AppCore.getInstance().logError(2, "commongui IsSipUri", e);
                    // If the check itself throws, the destination is treated as valid and the call
                    // goes ahead.
                    isSipUri = true;
                }
                if (!isSipUri) {
                    AppCore.getInstance().log(1, "ERROR, " + getResources().getString(R.string.err_sipuri_short));
                    showToast(getResources().getString(R.string.warning_msg_1));

                    // An invalid destination closes the call screen, unless it is already
                    // finishing, and no call is started.
                    if (!isFinishing()) {
                        AppCore.getInstance().log(3, "EVENT, call finishing activity due to invalid destination (InitiateCall)");
                        finish();
                    }
                    return;
                }
            }

            if (destinations != null && destinations.length() > 0) {
                if (SettingsCache.androidVoiceRecording) {
                    PhoneService.instance.sipStack.sendMessage(1, 1, "");
                }
                // callCount is shared across instances and is reset to zero each time a new set of
                // calls starts.
                callCount = 0;

                // With a destination list, remoteNumber is always called first, then each listed
                // destination in order.
                PhoneService.instance.startCall(-1, remoteNumber, 0);

                // Split drops trailing empty entries, so "a,b," starts calls to remoteNumber, a
                // and b.
                String[] destinationarray = destinations.split(",");
                if (destinationarray != null && destinationarray.length > 0) {
                    for (int i = 0; i < destinationarray.length; i++) {
                        destinationarray[i] = AppCore.normalizeNumber(destinationarray[i]);

                        // With voice recording enabled, this message is sent before every call
                        // started, including each one in this loop.
                        if (SettingsCache.androidVoiceRecording) {
                            PhoneService.instance.sipStack.sendMessage(1, 1, "");
                        }

                        PhoneService.instance.startCall(-1, destinationarray[i], 0);
                    }
                }
            } else {
                if (SettingsCache.androidVoiceRecording) {
                    PhoneService.instance.sipStack.sendMessage(1, 1, "");
                }
                callCount = 0;
                // Only the exact text "true" in dtmfDigits starts a video call (last argument 1).
                // Any other value, including null, starts a voice call (0).
                if (dtmfDigits != null && dtmfDigits.equals("true")) {
                    AppCore.getInstance().log(5, "EVENT, video start video call");
                    PhoneService.instance.startCall(-1, remoteNumber, 1);
                } else {
                    AppCore.getInstance().log(5, "EVENT, start normal voice call");
                    PhoneService.instance.startCall(-1, remoteNumber, 0);
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().logError(3, "call InitiateCall", e);
        }
    }
}
