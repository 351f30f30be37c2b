package com.lanmelio.mizudroid.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.StringUtil;
import app.calllog.AppCore;
import app.tunnel.Engine;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import sip.phone.app.R;

public class Call extends MyBaseActivity implements
		SensorEventListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener,
		MediaPlayer.OnErrorListener, View.OnClickListener, View.OnLongClickListener {


	public static int activeCallId = -1; // the callid of the displayed active call
	public TextView statusText = null;
	public String destinations = "";
    public String dtmfDigits = "";
	public boolean activeCall = false;
	public TableLayout tableLayout = null;
	public int callCount2 = 0;
	public LinearLayout linearLayout = null;
	public ImageView avatarImage = null;

	public TextView dtmfDisplay = null; //displays the DTMF digits typed by the user so far
	public static Call instance = null;
	public static String callDirection = "";

	public WebView ccWebView = null;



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
                    // Uses the captured activity, because inside this client "this" refers to the
                    // WebViewClient.
                    Toast toast = Toast.makeText((Activity)callActivity, description, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            });

            // A null or empty url leaves the view configured but loads nothing.
            if(url!=null && url.length()>0){

                if(url.indexOf("http:")!=0 && url.indexOf("https:")!=0){
                    url = "http://" + url;
                }
                // the url may carry POST data after a "[POST]" marker
                int postindex = url.indexOf("[POST]");
                // After the prefixing above, the url starts with a scheme, so a marker found here
                // always lies past index 0.
                if(postindex>0){
                    String postUrl = url.substring(0, postindex).trim();
                    // Skips the six characters of the "[POST]" marker. Everything after it is
                    // trimmed and sent as the body in the platform default charset.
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

	public void toggleBluetooth() {
		try{

			if (PhoneService.instance == null || PhoneService.instance.sipStack == null) return;

			// The current backgroundMode is passed before it is inverted, so successive toggles
			// alternate the argument. Swapping these two lines would send the opposite value each
			// time.
			PhoneService.instance.sipStack.switchBluetooth(PhoneService.instance.backgroundMode);
			PhoneService.instance.backgroundMode = !PhoneService.instance.backgroundMode;
			PhoneService.lastCallStart = Engine.currentTime();

            countCallFunctionClick(6);

		}catch(Throwable t){
			AppCore.getInstance().logException(2, "call EnableDisableBluetooth", t);
		}
	}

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

			// Only a non-blank destination is prefilled, and the text is kept untrimmed.
			if(call_destination!=null && call_destination.trim().length()>0){
				numberField.setText(call_destination);
			}

			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					String destination = StringUtil.textOf(numberField);

					AppCore.getInstance().log(5,"EVENT, call NewMultilineCall ok onclick: "+destination);
					// A blank entry only shows a toast. The dialog still closes, so the user must
					// reopen it.
					if(destination!=null && destination.length()>0){
						if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
							PhoneService.instance.placeCall(-1, destination, 0);
						}
					}else{
						showToast(getResources().getString(R.string.err_msg_15));
					}
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					StringUtil.logDialogEvent(dialog, 5, "EVENT, call Transfer cancel onclick");
				}
			});

			final AlertDialog dialog = builder.create();
			dialog.setTitle(menuText);

			dialog.setIcon(R.drawable.btn_transfer_txt);
			dialog.show();

			numberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The keyboard is forced open only when the field is focused and empty, so a
					// prefilled destination does not raise it.
					if (hasFocus&& (numberField.getText()==null || numberField.getText().toString().trim().length()<=0)) {
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}

			});

			btnPickContact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						AppCore.getInstance().trace("EVENT, Call NewMultilineCall btnPickContact onclick", 5);
						PhoneService.lastSipStatus = true;
						PhoneService.lastPushMessage = "newcall";
						Intent intent = new Intent(instance, TabAct.class);
                        intent.putExtra("tab", "contacts");
						// Request code 500 identifies the contact picker result. The dialog is
						// cancelled after the picker starts.
						startActivityForResult(intent, 500);
						dialog.cancel();

					} catch (Throwable t) {
						AppCore.getInstance().traceException(3,"set onclick for view cxz577777777", t);
					}
				}
			});

		}catch(Throwable t){
			AppCore.getInstance().logException(3, "call NewMultilineCall", t);
		}
	}

	public void sendDtmf(String digit) {

		try {
			AppCore.getInstance().log(5, "EVENT, call SendDtmf by user: " + digit);
			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
				// activeCallId stays -1 when no call is displayed, and that value is passed
				// through unchanged.
				PhoneService.instance.sipStack.sendDtmf(activeCallId, digit);
			}
            // The display is updated even when no stack is running. Existing digits are trimmed
            // before the new one is appended.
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

	public String getCCWebviewUrl(){
		try{
			// Both urls need more than three characters, and the direction must equal the exact
			// literal, spelled "incomming" here. Any other direction yields "". A null direction
			// throws, is logged, and also yields "".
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


	public int getNrOfActiveCalls() {

		int result = 0;

		try {

			if (PhoneService.callDetailsCache != null) {
				Iterator<Map.Entry<Integer, List<String>>> it = PhoneService.callDetailsCache.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, List<String>> pairs = it.next();
					if (pairs == null) continue;
					List<String> callDetails = pairs.getValue();
					// Each cache entry must hold at least five details. A shorter list or a null
					// list throws, and the catch below then reports 0 for all calls rather than a
					// partial count.
					String tmp = callDetails.get(4);
					// A call counts as active while its fifth detail is null or is under three
					// characters after trimming.
					if (tmp == null || tmp.trim().length() < 3) result++;
				}
			}

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "call GetNrOfActiveCalls", t);
			return 0;
		}

		return result;
	}

}
