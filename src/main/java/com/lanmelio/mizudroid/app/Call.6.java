package com.lanmelio.mizudroid.app;

import sip.phone.app.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.Engine;

/**
 * Call screen. It shows the call status text and builds the row of in-call function buttons,
 * ordered by how often each one is used.
 */
public class Call extends MyBaseActivity  implements SensorEventListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaPlayer.OnErrorListener, View.OnClickListener, View.OnLongClickListener {

    ////// GUI //////////
    public static String callStatusText = "";

    public String dtmf_digits = "";
    public TextView statustxt;

    public TableRow callfunctionsLayout = null;

    public int callcount2 = 0; // -1 greys out the status text

    public LinearLayout muteLayout = null;
    public LinearLayout holdLayout = null;
    public LinearLayout speakerLayout = null;
    public LinearLayout bluetoothLayout = null;
	public ImageButton transferButton = null;
	public ImageButton conferenceButton = null;
	public ImageButton numpadButton = null;
	public ImageButton videoButton = null;
	public ImageButton chatButton = null;
	public ImageButton moreButton = null;
	public ImageView avatar = null;
	public ImageView avatar_pic = null;
	public EditText dtmfinput = null;


	public String CallerID = "";
	public String CallerInfo = "";

    public void DisplayStatus(String CallerID, String CallerInfo)
    {
        try {
            // Redraws only when the ID or info differs from the last pair shown. The pair is
            // cached before the registration filter below, so a filtered status still counts as
            // the last one shown.
            if(statustxt != null && CallerID != null && CallerInfo != null  && ((this.CallerID==null) || !this.CallerID.equals(CallerID) || this.CallerInfo==null || !this.CallerInfo.equals(CallerInfo)))
            {
                this.CallerID = CallerID;
                this.CallerInfo = CallerInfo;

                // registration and authentication statuses are not shown on the call screen
                if (CallerID.toLowerCase().indexOf("registered") < 0 && CallerID.toLowerCase().indexOf("authenticated") < 0)
                {
                    // The parameter is rewritten only for display; the cached field keeps the raw
                    // value that the next call compares against.
                    if (CallerID.equals("Initialized")) CallerID = "Preparing...";
                    else if (CallerID.equalsIgnoreCase("midcall")) CallerID = "Speaking";

                    // The extra status text is appended only to STATUS and EVENT messages.
                    if (Call.callStatusText != null && Call.callStatusText.length()>0 && (CallerInfo.equals("STATUS") || CallerInfo.equals("EVENT")) )
                        CallerID += callStatusText;

                    String displayText;
                    // Only the fixed prefix is translated, so the duration figure after it stays
                    // as it is.
                    if (CallerID.toLowerCase().indexOf("call duration:") >= 0) {
                        displayText = CallerID.replace("Call duration: ",  PhoneService.translate("Call duration: "));
                    } else if (CallerID.toLowerCase().indexOf("registered. credit:") >= 0 || CallerID.toLowerCase().indexOf("registered credit:") >= 0) {
                        displayText = CallerID.replace("Registered. Credit: ",  PhoneService.translate("Registered. Credit: "));
                    } else {
                        displayText = PhoneService.translate(CallerID);
                    }

                    statustxt.setText(displayText);

                     // Connected and in-progress states use the accent colour.
                     if(CallerID.equals("Registered") || CallerID.equals("Registered.") || CallerID.equals("InProgress") || CallerID.equals("Ringing") || CallerID.equals("InCall") || CallerID.equals("Speaking")  || CallerID.equals("MidCall") || CallerID.indexOf("Speaking")>=0 || CallerID.equals("Chat") || CallerID.indexOf("Registered")>=0 )
                    {
                        statustxt.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor((Context) Call.this)));
                    }
                    else if (Engine.brandId == 58 || CallerID.toLowerCase().indexOf("success")<0 )
                    {
                        // An info value outside STATUS, EVENT, WARNING and ERROR without failure
                        // text leaves the previous colour in place.
                        if(CallerInfo.equals("STATUS") || CallerInfo.equals("EVENT"))
                        {
                            statustxt.setTextColor( callcount2==-1 ?
                                            Color.parseColor("#CCCCCC") :
                                            Color.parseColor("#FFFFFF")
                            );

                            // For brand 58 the accent colour overrides the grey/white chosen just
                            // above.
                            if (Engine.brandId == 58) {
                                statustxt.setTextColor(Color.parseColor(AppCore.getInstance().getAccentColor((Context) Call.this)));
                            }
                        }
                        else if(CallerInfo.equals("WARNING"))
                            statustxt.setTextColor(Color.parseColor("#D28F00"));
                        else if(CallerInfo.equals("ERROR")||CallerID.indexOf("Register Failed")>=0||CallerID.indexOf("Not registered")>=0)
                            statustxt.setTextColor(Color.parseColor("#FF0000"));

                    }
                    else {
                        statustxt.setTextColor(Color.parseColor("#4EC200"));
                    }

                    // With no active call both avatars are hidden, one call shows the picture, and
                    // several calls show the generic avatar.
                    if(avatar != null && avatar_pic != null) {
						if (PhoneService.activeCallCount < 1) {
							avatar.setVisibility(View.GONE);
							avatar_pic.setVisibility(View.GONE);
						} else if (PhoneService.activeCallCount == 1) {
							avatar.setVisibility(View.GONE);
							avatar_pic.setVisibility(View.VISIBLE);
						} else if (PhoneService.activeCallCount > 1) {
							avatar_pic.setVisibility(View.GONE);
							avatar.setVisibility(View.VISIBLE);
						}
					}
                }
            }
        }
        catch(Throwable T)
        {
            AppCore.getInstance().log(2,"call DisplayStatus" ,T);
        }
    }

	/**
	 * Rebuilds the function row: numpad first, then the last clicked function, then the most used
	 * ones. A "more" button is added once three functions are placed and others remain. `step`
	 * records progress for the error log.
	 */
	public void AddCallFunctions() {
		int step = 0;
		try {
			String cfunctions = AppCore.getInstance().getSetting("callfunctionsbtnusage");
			if (cfunctions == null || cfunctions.length() <= 0) {
				try {
					// Values pair by position with the list below (conference, transfer, mute,
					// hold, speaker, numpad, bluetooth, chat, video). Conference gets 0 only on
					// engine version 1400 or later.
					cfunctions = (PhoneService.getEngine() != null && PhoneService.getEngine().getVersion() >= 1400 ? "0" : "-2") + ",5,9,8,10,12,1,3,-2";
					AppCore.getInstance().setSetting("callfunctionsbtnusage", cfunctions);
				} catch (Throwable t) {
					AppCore.getInstance().log(2, "call AddCallFunctions (" + Integer.toString(step) + ") func: " + AppCore.getInstance().getSetting("callfunctionsbtnusage"),t);
					// If the default cannot be stored, no buttons are built.
					return;
				}
			}
			// the last usage entry is replaced with the current video priority
			cfunctions = cfunctions.substring(0, cfunctions.lastIndexOf(",") + 1) + AppCore.getInstance().getVideoPriority((Context) this);
			String[] ar = cfunctions.split(",");
			String[] fu = new String[]{"conference", "transfer", "mute", "hold", "speaker", "numpad", "bluetooth", "chat", "video"};
			// sort the functions by usage, most used first
			int i = 0;
			// Exchange sort, descending. Each swap in ar is mirrored in fu so names stay paired
			// with their counts, which means the setting needs nine entries. Non-numeric entries
			// count as 0. The example above sorts to numpad 12, speaker 10, mute 9, hold 8, video
			// 7, transfer 5, chat 3, bluetooth 1, conference 0.
			while (i < ar.length) {
				int l = i + 1;
				while (l < ar.length && i <= ar.length && l <= 9 && i <= 9) {
					int num = 0;
					int num2 = 0;
					try {
						num = AppCore.toInt(ar[i], 0);
						num2 = AppCore.toInt(ar[l], 0);
					} catch (Throwable t) {
						AppCore.getInstance().log(2, "call CallfunctionUsage parseint", t);
					}
					if (num < num2) {
						String tmp = ar[i];
						ar[i] = ar[l];
						ar[l] = tmp;
						tmp = fu[i];
						fu[i] = fu[l];
						fu[l] = tmp;
					}
					l++;
				}
				i++;
			}
			step = 10;
			for (int h = 0; h < ar.length; h++) {
				AppCore.getInstance().log(5, "cfusage " + fu[h] + ": " + ar[h]);
			}

			boolean moreisused = false;
			String lastclicked = AppCore.getInstance().getSetting("callfunctions_lastclicked");
			if (lastclicked == null) {
				lastclicked = "";
			}
			// One slot fewer when a last clicked function is pinned in front of the ranked ones.
			int maxnumbershown = 4;
			if (lastclicked.length() > 0) {
				maxnumbershown = 3;
			}
			if (maxnumbershown > ar.length) {
				maxnumbershown = ar.length;
			}
			if (ar.length > maxnumbershown) {
				moreisused = true;
			}
			for (int h = 0; h < ar.length; h++) {
				AppCore.getInstance().log(2, "EVENT, AddCallFunctions: " + fu[h] + " - " + ar[h]);
			}
			AppCore.getInstance().log(2, "EVENT, AddCallFunctions: lastclicked: " + lastclicked);
			// Below feature level 6 (except level 1), only mute and chat are offered.
			if (Engine.featureLevel < 6 && Engine.featureLevel != 1) {
				fu = new String[]{"mute", "chat"};
				maxnumbershown = 2;
			}
			int n = 0;
			// The numpad is always the first button. It has no branch in the loop below, so when
			// it ranks in the top list it uses up a slot without adding anything.
			callfunctionsLayout.removeAllViews();
			callfunctionsLayout.addView(numpadButton);
			numpadButton.setVisibility(View.VISIBLE);
			step = 20;
			// The last clicked function comes before the ranked ones and counts toward n.
			if (lastclicked.length() > 0) {
				step = 21;
				if (lastclicked.equals("conference")) {
					step = 22;
					// A view cannot be added while it already has a parent. Removing it first
					// moves a button to the end instead of failing.
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.conference) != null) {
						callfunctionsLayout.removeView(conferenceButton);
					}
					callfunctionsLayout.addView(conferenceButton);
					conferenceButton.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("transfer")) {
					step = 23;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.transfer) != null) {
						callfunctionsLayout.removeView(transferButton);
					}
					callfunctionsLayout.addView(transferButton);
					transferButton.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("mute")) {
					step = 24;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.mute) != null) {
						callfunctionsLayout.removeView(muteLayout);
					}
					callfunctionsLayout.addView(muteLayout);
					muteLayout.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("hold")) {
					step = 25;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.hold) != null) {
						callfunctionsLayout.removeView(holdLayout);
					}
					callfunctionsLayout.addView(holdLayout);
					holdLayout.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("speaker")) {
					step = 26;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.speaker) != null) {
						callfunctionsLayout.removeView(speakerLayout);
					}
					callfunctionsLayout.addView(speakerLayout);
					speakerLayout.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("bluetooth")) {
					step = 27;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.bluetooth) != null) {
						callfunctionsLayout.removeView(bluetoothLayout);
					}
					callfunctionsLayout.addView(bluetoothLayout);
					bluetoothLayout.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("chat")) {
					step = 28;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.chat) != null) {
						callfunctionsLayout.removeView(chatButton);
					}
					callfunctionsLayout.addView(chatButton);
					chatButton.setVisibility(View.VISIBLE);
					n++;
				}
				if (lastclicked.equals("video")) {
					step = 29;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.video) != null) {
						callfunctionsLayout.removeView(videoButton);
					}
					callfunctionsLayout.addView(videoButton);
					videoButton.setVisibility(View.VISIBLE);
					n++;
				}
				step = 40;
			}
			// With the ranking above and nothing pinned, the slots are numpad, speaker, mute and
			// hold. That shows three function buttons, then "more", then returns.
			for (int h = 0; h < maxnumbershown; h++) {
				if (fu[h].equals("conference")) {
					step = 41;
					// A function that is both last clicked and ranked is moved here, not
					// duplicated, but n counts it twice.
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.conference) != null) {
						callfunctionsLayout.removeView(conferenceButton);
					}
					callfunctionsLayout.addView(conferenceButton);
					conferenceButton.setVisibility(View.VISIBLE);
					n++;
					// After the third function button, "more" is appended and the method returns.
					// Any remaining slots are left out.
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("transfer")) {
					step = 43;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.transfer) != null) {
						callfunctionsLayout.removeView(transferButton);
					}
					callfunctionsLayout.addView(transferButton);
					transferButton.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("mute")) {
					step = 45;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.mute) != null) {
						callfunctionsLayout.removeView(muteLayout);
					}
					callfunctionsLayout.addView(muteLayout);
					muteLayout.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("hold")) {
					step = 46;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.hold) != null) {
						callfunctionsLayout.removeView(holdLayout);
					}
					callfunctionsLayout.addView(holdLayout);
					holdLayout.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("speaker")) {
					step = 47;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.speaker) != null) {
						callfunctionsLayout.removeView(speakerLayout);
					}
					callfunctionsLayout.addView(speakerLayout);
					speakerLayout.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("bluetooth")) {
					step = 48;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.bluetooth) != null) {
						callfunctionsLayout.removeView(bluetoothLayout);
					}
					callfunctionsLayout.addView(bluetoothLayout);
					bluetoothLayout.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("chat") && Engine.chatSupport != 0 && Engine.chatSupport != 2 && SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2) {
					step = 49;
					if (callfunctionsLayout.findViewById(sip.phone.app.R.id.chat) != null) {
						callfunctionsLayout.removeView(chatButton);
					}
					callfunctionsLayout.addView(chatButton);
					chatButton.setVisibility(View.VISIBLE);
					n++;
					if (moreisused && n > 2) {
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
							callfunctionsLayout.removeView(moreButton);
						}
						callfunctionsLayout.addView(moreButton);
						moreButton.setVisibility(View.VISIBLE);
						return;
					}
				} else if (fu[h].equals("video")) {
					step = 50;
					int videopriority = AppCore.getInstance().getVideoPriority((Context) this);
					AppCore.getInstance().log(3, "EVENT, CallFunctionUsage videopriority is: " + Integer.toString(videopriority));
					// At or below -12000 the video slot is used with no button.
					if (videopriority > -12000) {
						step = 51;
						if (callfunctionsLayout.findViewById(sip.phone.app.R.id.video) != null) {
							callfunctionsLayout.removeView(videoButton);
						}
						callfunctionsLayout.addView(videoButton);
						videoButton.setVisibility(View.VISIBLE);
						n++;
						if (moreisused && n > 2) {
							if (callfunctionsLayout.findViewById(sip.phone.app.R.id.more) != null) {
								callfunctionsLayout.removeView(moreButton);
							}
							callfunctionsLayout.addView(moreButton);
							moreButton.setVisibility(View.VISIBLE);
							return;
						}
					}
				}
			}
		} catch (Throwable t2) {
			AppCore.getInstance().log(2, "call AddCallFunctions (" + Integer.toString(step) + ") func: " + AppCore.getInstance().getSetting("callfunctionsbtnusage"),t2);
		}
	}

	public void startChat(String tofrom, String tofromname) {
		try {
			AppCore.getInstance().log(4, "EVENT, call starting Chat activity");
			Intent i = new Intent(this, Chat.class);
			i.putExtra("action", AppCore.getChatAction(tofrom));
			i.putExtra("tofrom", tofrom);
			i.putExtra("tofromname", tofromname);
			i.putExtra("message", "");
			startActivity(i);
			// 7 is chat's position in the usage list order.
			countCallFunctionClick(7);
		} catch (Throwable t) {
			AppCore.getInstance().log(2, "call StartChat", t);
		}
	}

	public void SendDTMF() {
		try {
			AppCore.getInstance().log(5, "EVENT, call BtnSendDtmfClick onclick");
			// This local shadows the field, so the field is never updated here.
			String dtmf_digits = this.dtmfinput.getText().toString();
			if (dtmf_digits == null) {
				dtmf_digits = "";
			}
			dtmf_digits = dtmf_digits.trim();
			// Whitespace-only input is logged and nothing is sent.
			if (dtmf_digits.length() < 1) {
				AppCore.getInstance().log(1, "ERROR, Enter DTMF first");
			} else {
				AppCore.getInstance().log(1, "EVENT, DTMF sent: " + dtmf_digits);
				sendDTMF(dtmf_digits);
			}
			// The input is cleared whether or not anything was sent.
			this.dtmfinput.setText("");
		} catch (Throwable t) {
			AppCore.getInstance().log(3, "call BtnSendDtmfClick", t);
		}
	}

	public void CloseCall() {
		try {
			// Keeps the screen open while a new call is starting. If the service instance is null,
			// the screen closes.
			if (PhoneService.instance == null || !PhoneService.instance.isNewCallInProgress()) {
				AppCore.getInstance().log(3, "EVENT, call CloseCall finishing activity");
				finish();
				return;
			}
			AppCore.getInstance().log(3, "WARNING, call CloseCall do NOT close, because we have a new call in progress");
		} catch (Throwable t) {
			AppCore.getInstance().log(2, "call CloseCall", t);
		}
	}

}
