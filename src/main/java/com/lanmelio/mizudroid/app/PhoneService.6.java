package com.lanmelio.mizudroid.app;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.calllog.WorkerThread;
import app.tunnel.CrashReporter;
import app.tunnel.Engine;
import app.tunnel.WebPhoneApi;

import java.util.ArrayList;
import java.util.List;

public class PhoneService extends Service {

	public static String lastStatus2;

	public static String lastNotification;

	// ***************************************************************************************************
	//   static variables that can outlive the phone service instance

    public static boolean autoStart2;
    
	public static boolean sipStackRunning;
	
    public static boolean wifiOnly;

    public static boolean bluetoothConnected;

	public static boolean callInProgress;
    public static long callStartTime2;

    public static boolean chatActive;
    
    public static boolean videoEnabled;
    public static boolean sipCallActive;
    public static boolean callTransferVisible;
    public static boolean callHeld;

    public static boolean callActivityVisible;
    public static boolean callLogPopupVisible;
    public static boolean contactDetailsVisible;
    public static boolean callLogVisible;
    
    public static boolean dndEnabled;
    public static boolean autoAnswer;
    public static boolean bluetoothOn;
    public static boolean recordingOn;


    public static boolean chatVisible;
    public static boolean chatInboxVisible;


    public static boolean callSessionActive;


    public static String currentPeerUri;

    /**
     * getLastCallDuration reads column 4 of entry 0 as a minutes:seconds duration.
     */
    public static List<List<String>>callLog=new ArrayList<List<String>>();

    public static int creditCallCounter;
    
    public static boolean dtmfPending;

    public static int wakeCounter;

    public static boolean tabActivityVisible;

    public static boolean proximityActive;

    public static boolean hasPermissions;
    public static boolean debugMode;
    public static boolean inSettings;
    public static boolean contactsObserved;

    public static boolean accountSaveRequested;

    public static PhoneService instance;

    public static long lastWakeTime;

    public static long lastFlagTime;
    public static long lastStateChangeTime;
    public static long lastOnlineTime;
    public static long lastIdleCheckTime;

    public static int idleOopCount;
    public static int interactiveOopCount;

    public static long lastActiveMillis;
    /**
     * Number of low-memory restarts so far, used as the multiplier of the 5-minute restart gap.
     */
    public static long notifyInterval;


    // ***************************************************************************************************
	//   instance variables that belong to the phone service instance

	public int pollIntervalSeconds=25;
	
	public boolean callHandled=false;
	
	public boolean idleFlag=false;
	
	public boolean backgroundMode=false;

	public boolean callIsOpen=false;

    public boolean bluetoothEnabled=false;



	public String lastStatus="";
	
	
	public String displayStatusLabel="";

	public int expiresSeconds=600;
	

	public int activeCallCount=0;
	
	public int errorCount=0;
	
	
	public boolean connected=false;


	public WebPhoneApi sipStack=null;
	/**
	 * Holds the last getPushState result; -1 means it has not been queried yet.
	 */
	public int activeSessionId=-1;

    public Handler mainHandler=null;

	public long lastPresenceTime=0L;


	// restarts the sip stack on low memory, at most once per growing interval
	public void handleTrimMemory(int level, String source) {
        try {
            // Only RUNNING_LOW and RUNNING_CRITICAL act, and never during a call or a pending
            // call. notifyInterval grows by one per restart, so the required gap grows too: first
            // restart at once, next after more than 5 minutes, then 10, then 15.
            if ((level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL)
                    && (lastActiveMillis == 0 || (Engine.getTickCount() - lastActiveMillis) > notifyInterval * (5 * 60 * 1000L))
                    && !hasActiveCalls() && !Engine.isCallPending()) {
                lastActiveMillis = SystemClock.elapsedRealtime();
                notifyInterval++;
                AppCore.getInstance().log(2,"WARNING, Restarting SipStack because TRIM_MEMORY_RUNNING_LOW received from: "+source);
                restartSipStack();
            }
        } catch (Throwable e) {
            AppCore.getInstance().log(4, "phoneservice TrimMemory", e);
        }
	}


	public void onIdle() {
	    
	}


	/**
	 * Only boolean flags are cleared. Counters, timestamps, callLog and currentPeerUri keep their
	 * values, as do callHeld and callSessionActive.
	 */
	public static void resetFlags() {
		videoEnabled=false;
		sipCallActive=false;
		callActivityVisible=false;
		callLogPopupVisible=false;
		contactDetailsVisible=false;
		callLogVisible=false;
		dndEnabled=false;
		autoAnswer=false;
		bluetoothOn=false;
		recordingOn=false;
		
		chatVisible=false;
		chatInboxVisible=false;
		chatActive=false;	

		sipStackRunning=false;

		dtmfPending=false; 		
		tabActivityVisible=false;
    	proximityActive=false;
    	hasPermissions=false;
    	debugMode=false;
    	
    	inSettings=false;

    	contactsObserved=false;

    	
    	wifiOnly=false;
    	autoStart2 =false;

    	bluetoothConnected=false;
    	callInProgress=false;

    	accountSaveRequested=false;

    	callTransferVisible=false;
	}
	

	@SuppressLint("NewApi")
	public int evaluateWakeup(long difference) {		
		int result=-1;

		// Result is -1, 0 or 1. The first timestamp that is set, not ahead of the tick count and
		// younger than difference decides; lastOnlineTime outranks lastIdleCheckTime. idleOopCount
		// records which branch decided, from 1 to 10.
		if (lastOnlineTime!=0 && (Engine.getTickCount() - lastOnlineTime)>=0 && (SystemClock.elapsedRealtime()-lastOnlineTime)<difference) {
			idleOopCount=1;
			result=1;
		}
		else if (lastIdleCheckTime!=0 && (Engine.getTickCount() - lastIdleCheckTime)>=0 && (SystemClock.elapsedRealtime()-lastIdleCheckTime)<difference) {
			idleOopCount=2;
			result=1;
		}
		else {
			if (lastFlagTime!=0 && lastStateChangeTime!=0 && (Engine.getTickCount() - lastFlagTime)>=0 && (SystemClock.elapsedRealtime()-lastStateChangeTime)>=0) {
				if ((SystemClock.elapsedRealtime()-lastFlagTime)>difference && (SystemClock.elapsedRealtime()-lastStateChangeTime)<difference) {
					idleOopCount=3;
				} else if ((SystemClock.elapsedRealtime()-lastFlagTime)<difference && (SystemClock.elapsedRealtime()-lastStateChangeTime)>difference) {
					idleOopCount=4;
					result=1;
				} else {
					idleOopCount=5;
					result=0;
				}
			} else if (lastFlagTime!=0 && (Engine.getTickCount() - lastFlagTime)>=0) {
				if ((SystemClock.elapsedRealtime()-lastFlagTime)<=difference) {
					idleOopCount=7;
					result=1;
				} else {
					idleOopCount=6;
				}
			}	else if (lastStateChangeTime!=0 && (Engine.getTickCount() - lastStateChangeTime)>=0) {
				if ((SystemClock.elapsedRealtime()-lastStateChangeTime)>=difference) {
					idleOopCount=9;
					result=1;
				} else {
					idleOopCount=8;
				}
			} else {
				result=0;
			}
		}
		
		// A positive or negative verdict is overridden to 0 when both getInteractiveState calls
		// disagree with it. interactiveOopCount then shows 11 or 12, and stays 0 otherwise.
		if (result>0) {
			interactiveOopCount=0;
			if (getInteractiveState(false)==0 && getInteractiveState(true)==0) {
				interactiveOopCount=11;
				result=0;
			}
		} else if (result<0) {
			interactiveOopCount=0;
			if (getInteractiveState(false)==1 && getInteractiveState(true)==1) {
				interactiveOopCount=12;
				result=0;
			}
		} else {
			// An undecided result is not returned as 0. getInteractiveState(false) is returned
			// directly instead.
			idleOopCount=10;
			return getInteractiveState(false);
		}
		
		return result;
	}

	public void startProgram(String message) {
        AppCore.startProgram();
	}
	

    public void checkFcmIsWorking(boolean restoreOutboundFlag) {
    	try {
	        // The query runs only while no result is stored (activeSessionId below 0) or when
	        // forced. Once a non-negative result is stored, later unforced calls skip it.
	        if (AppCore.getInstance().isPushEnabled() && (activeSessionId<0 || restoreOutboundFlag)) {
	            if (sipStack==null) {
	                AppCore.getInstance().log(2,"ERROR, CheckFcmIsWorking sipStack is NULL");
	                return;
	            }
	            activeSessionId=sipStack.getPushState(false);
	            // A return of 23 is treated as push not working. "false" is saved only while the
	            // stack is active, and any other value saves "true".
	            if (activeSessionId==23) {
	                AppCore.getInstance().log(2,"EVENT, API_GetPushNotificationsEx fcm returned 23, it is NOT working so enable background service (forced="+Boolean.toString(restoreOutboundFlag)+")");
                    if (sipStack.isActive()) {
                        AppCore.getInstance().saveSetting("isfcmworking", "false");
                        if (Engine.showPushWarnings && restoreOutboundFlag) {
                            AppCore.getInstance().log(2,"WARNING, API_GetPushNotificationsEx fcm returned 23, NOT working");
                        }
                    }
	            } else {
	                AppCore.getInstance().saveSetting("isfcmworking", "true");
                    AppCore.getInstance().log(2,"EVENT, API_GetPushNotificationsEx returned: "+Integer.toString(activeSessionId)+", and it is working well (forced="+Boolean.toString(restoreOutboundFlag)+")");
	            }

	        }
    	} catch (Throwable e) {
            AppCore.getInstance().log(2,"phoneservice CheckFcmIsWorking", e);
    	}
	}


    public void onReceiveNotifications(ArrayList<String> notifyList) {
    	try {
    		// A null list throws here and is logged by the catch below.
    		notifyList.size();
    		for(int i=0; i<notifyList.size(); i++) {
    			String notify=notifyList.get(i);
    			if (notify==null) notify="";
    			notify=notify.trim();

		        // Entries with no separator or exactly one are processed whole. Only two or more
		        // ",NEOL \r\n" separators split them, so "a,NEOL \r\nb,NEOL \r\nc" gives a, b and
		        // c.
		        if (notify.length()==0 || notify.indexOf(",NEOL \r\n")==notify.lastIndexOf(",NEOL \r\n") || notify.indexOf(",NEOL \r\n")==notify.lastIndexOf(",NEOL \r\n")) {
		        	processNotification(notify);
		        } else {
		        	String[] multi=notify.split(",NEOL \r\n");
		        	if (multi!=null) {
		        		for(int j=0; j<multi.length; j++) {
		        			if (multi[j]!=null) processNotification(multi[j]);
		        		}
		        	}
		        }
    		}
    		
	    } catch (Throwable e) {
	        AppCore.getInstance().log(2, "phoneservice on ReceiveNotifications", e);   		
	    }
    }

    
    // rewrites the number prefix with the "from,to;from,to" rules of the parameter string
    public String applyParameterRules (String phonenumber) {
    	try {    		
    		String parameter = getParameterString();

    		// A null or empty parameter string, like any exception, leaves the number unchanged.
    		if (parameter==null || parameter.length()<1) return phonenumber;
    		
    		String result=phonenumber;
    		String from="";
    		String to="";
    		String rule,rest;

            rest=parameter;
            // Rules are separated by ';' and applied in order, each on the output of the previous
            // one. A rule needs exactly one comma and fires only when the current number starts
            // with its from part. With "00,+;06,+36", "0036123" becomes "+36123".
            while (rest.length()>0) {
                int ix=rest.indexOf(";");
                if (ix>0) {
                    rule=rest.substring(0,ix).trim();
                    rest=rest.substring(ix+1);
                } else {
                    rule=rest;
                    rest="";
                }
                if (rule!=null && rule.length()>=1 &&  rule.indexOf(",")>=0 && rule.indexOf(",")==rule.lastIndexOf(",")) {
                    from=rule.substring(0,rule.indexOf(",")).trim();
                    to=rule.substring(rule.indexOf(",")+1).trim();
                    if (from != null && to != null && result.indexOf(from) == 0) {
                        result = result.replace(from, to);
                    }
                }
            }
	
    		if (result!=null) return result;
    		
    	} catch (Throwable e) {
    		AppCore.getInstance().log(3,"phoneservice GetParameter",e);
    	}
    	
    	return phonenumber;		
    }	
	
    
    public void onChatReceived(String fromAddress, String message) {
        try {
            int ix=message.indexOf("[PRESENCE,");
            if (ix>=0) {
                // 10 is the length of "[PRESENCE,", so message now starts at the account.
                message=message.substring(ix+10);
                ix=message.indexOf(",");
                if (ix>0) {
                    String account = message.substring(0, ix).trim();
                    String presence=message.substring(ix).trim();
                    ix=presence.indexOf(",");
                    if (ix>0) presence=presence.substring(0,ix);
                    presence = presence.trim();

                    AppCore.getInstance().setPresence(account,presence);
                }

            } else {
                lastWakeTime = 0;

                String name = Call.getContactNameFromNumber(fromAddress);

                if (name != null && name.length() > 0 && AppCore.getInstance().isBlocked(name)) {
                    AppCore.getInstance().log(4, "EVENT, chat message dropped because blocked contact: " + fromAddress);
                    return;
                }

                // textMessaging 0 and 1 both mean chat is off, so the message is logged and
                // dropped.
                if (SettingsCache.textMessaging == 0 || SettingsCache.textMessaging == 1) {
                    AppCore.getInstance().log(4, "ERROR, OnChatReceived message dropped because chat is disabled by user(textmessaging = " + Integer.toString(SettingsCache.textMessaging) + ")");
                } else {
                    if (Chat.isImageTransfer(message)) {
                        WorkerThread.chatImageSender = fromAddress;
                        WorkerThread.chatImageMessage = message;
                        // The pending flag is set last, after both fields it announces are filled.
                        WorkerThread.chatImagePending = true;
                    } else {
                        handleChatReceived(fromAddress, message);
                    }
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().log(3,"phoneservice OnChatReceived",e);
        }
    }


	public void handleChatReceived(String fromAddress, String message) {
        try {
            // A 150 ms beep on the notification stream; the generator is released right away.
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            toneGen.release();

            try {
                int ix=message.indexOf("GROUP:");
                if (ix>=0) {
                    // 6 is the length of "GROUP:". "GROUP:src:text" leaves only "text" in message.
                    ix=ix+6;
                    message=message.substring(ix).trim();
                    ix=message.indexOf(":");
                    if (ix>0) {
                        String source=message.substring(0,ix).trim();
                        message=message.substring(ix+1).trim();
                    }
                }
            } catch (Throwable e) {
                AppCore.getInstance().log(3,"phoneservice HandleChatReceived inner",e);
            }

            String dest="";
            if (chatActive) {
                if (Chat.instance!=null) {
                    try {
                        if (Chat.instance.toNumberInput != null)
                            dest = Chat.instance.toNumberInput.getText().toString().trim();
                    } catch (Throwable e) {
                        AppCore.getInstance().log(3, "phoneservice OnChatReceived inner", e);
                    }
                    if (dest==null) dest="";
                    // A message from the peer of the open chat, by stored destination or typed
                    // number, is shown inline. Any other message raises a notification and goes
                    // into chat storage.
                    if ( Chat.destination.equals(fromAddress) ||  dest.equals(fromAddress)){
                        Chat.instance.showIncomingChat(message);
                    } else {
                        putChatNotifications("chat", fromAddress, message);
                        String name = Call.getContactNameFromNumber(fromAddress, true);
                        Chat.addMessage("chat", fromAddress, name, message, "");
                    }
                }
            }
            else {
                putChatNotifications("chat", fromAddress, message);
                String name = Call.getContactNameFromNumber(fromAddress, true);
                Chat.addMessage("chat", fromAddress, name, message, "");
            }

            // Flushing is left out while a call session is active.
            if (!callSessionActive) {
                AppCore.getInstance().flush();
            }


        } catch (Throwable e) {
            AppCore.getInstance().log(3,"phoneservice HandleChatReceived",e);
        }
    }

	
    public static long getLastCallDuration() {
        try {
	    	// Column 4 of entry 0 is read as "minutes:seconds", so "3:07" gives 187. A missing or
	    	// malformed value gives 0, and an exception such as a short entry gives -1.
	    	if (callLog==null || callLog.size()<1) return 0;

	    	String duration_str = callLog.get(0).get(4);

	    	if (duration_str==null || duration_str.length()<3 || !(duration_str.indexOf(":")>=1)) return 0;
	    	
	    	String mins = duration_str.substring(0,duration_str.indexOf(":"));
	    	String secs = duration_str.substring(duration_str.indexOf(":")+1);
	    	
	    	long duration=0;
	    	duration = AppCore.parseLong(mins, 0);
	    	// Non-numeric parts parse as 0, so ":30"-style or garbled values are not rejected
	    	// here.
	    	if (duration>0) duration*=60;
	    	duration += AppCore.parseLong(secs, 0);
	    			    	
	    	return duration;
	    	
		} catch (Throwable e) {
			AppCore.getInstance().log(3,"phoneservice GetLastCallDuration",e);
		}
		return -1;
	}


    public static String translateText(String text) {
    	try {
    		if (text==null || text.length()<1) return text;
    		
    		int lang=0;
            switch (SettingsCache.language) {
                case "de":
                    lang = 4;
                    break;
                case "es":
                    lang = 6;
                    break;
                case "it":
                    lang = 5;
                    break;
                case "hu":
                    lang = 2;
                    break;
                case "ro":
                    lang = 3;
                    break;
                case "ru":
                    lang = 1;
                    break;
                case "jp":
                    lang = 9;
                    break;
                case "pt":
                    lang = 8;
                    break;
                case "tr":
                    lang = 7;
                    break;
                case "fr":
                    lang = 10;
                    break;
            }
            // Languages not listed keep index 0 and return the text untranslated.
            if (lang<1) return text;

            // A trailing period is removed before lookup, and the translated text comes back
            // without it.
            if (text.lastIndexOf(".")==text.length()-1) return getEngine().translate(text.substring(0,text.length()-1), lang);
            else return getEngine().translate(text, lang);


    	} catch (Throwable e) {
			AppCore.getInstance().log(4,"phoneservice TranslateGUI",e);
		}
    	
    	return text;
    }    

    
	public String getAppName() {
		String appName="";
		
		try {
			PackageManager packageManager = getApplicationContext( ).getPackageManager(); 
			ApplicationInfo applicationInformation = packageManager.getApplicationInfo(this.getPackageName( ), 0); 
			// An empty string is returned when the label cannot be read.
			String label = (String) (applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : "");
			if (label!=null) appName=label;
		}
		catch (Throwable e ) {
			AppCore.getInstance().log(5,"EVENT, phoneservice GetAppName",e);
		}

		return appName;
	}
	

	public static Engine getEngine() {
		// The running stack's engine is preferred; without an instance or stack, the shared Engine
		// instance is used.
		if ((instance!=null) && (instance.sipStack!=null)) {		
			return instance.sipStack.getEngine();
		}
		else return Engine.getInstance(); 
	}	


	public class RecalculateRecentsTask extends AsyncTask<String, Void, String> {
        
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg0) {
            try {
                // Names the worker thread and installs the crash handler on it before any work.
                Thread.currentThread().setName("AsyncTask RecalculateRecents");

                CrashReporter.installHandler();

				Log.v("ASYNCTASK", "RecalculateRecents doInBackground");
				
				// Cancellation is checked before and after the recalculation. null is returned
				// only when cancelled, and "ok" even after a logged exception.
				if (isCancelled()) { return null; }

                AppCore.getInstance().recalculateRecents(MyApplication.appContext, true, false);
		        
				if (isCancelled()) { return null; }
            } catch (Throwable e) {
                AppCore.getInstance().log(2,"phone RecalculateRecents doInBackground", e);
            }
		      return "ok";
		}

		@Override
		protected void onPostExecute(String result) {
        
		}
	 }


    public void initiateApiCall(final int account, final String destination, final int videoCall) {
        try {

            // A stopped stack is discarded and rebuilt. The call is then placed 500 ms later, so
            // the new stack has time to start.
            if (sipStack.isStopped()) {
                AppCore.getInstance().logLine("EVENT, InitiateApiCall restart SipStack",5);

                if (sipStack != null) {
                    AppCore.getInstance().logLine("EVENT, stopping sipstack f",5);
                    sipStack.stop(false);
                }
                sipStack = null;
                sipStackRunning = false;


                AppCore.getInstance().logLine("EVENT, starting sipstack e",5);
                lastPresenceTime = 0;
                connected=false;
                sipStack = new WebPhoneApi(getApplicationContext(), instance);

                sipStack.start();
                sipStackRunning = true;

                AppCore.getInstance().refreshStatus(false);

                // new Handler() binds to the calling thread's Looper, so this path needs a thread
                // that has one.
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppCore.getInstance().logLine("EVENT, InitiateApiCall after SipStack restart",5);
                            setProfileHeaders(account);
                            // Reads the sipStack field when the delayed task runs, not when it was
                            // posted.
                            sipStack.makeCall(account, destination, videoCall);
                        } catch (Throwable e) {
                            AppCore.getInstance().log(2,"InitiateApiCallRun",e);
                        }
                    }
                }, 500);

            } else {
                setProfileHeaders(account);
                sipStack.makeCall(account, destination, videoCall);
            }

        } catch (Throwable e) {
            AppCore.getInstance().log(4,"phoneservice InitiateApiCall",e);
        }

    }


}
