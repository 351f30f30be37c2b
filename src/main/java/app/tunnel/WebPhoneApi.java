/*
 * Exposes a phone API over a PhoneApi held in engine, together with that object's own Engine in
 * engine.engine. Most methods check these for null, delegate to them, catch any Throwable, log it
 * through logError, and return false, 0 or "". While videoApi is set, call commands are sent
 * instead as JavaScript calls of the form webphone_api.<command>(...) through sendVideoCommand,
 * and some of them also reach the engine. start() must run before the engine-backed methods do
 * anything: it builds the missing PhoneApi and Engine, records the calling thread and starts the
 * API. shutdown() stops video, stops the API and clears the shared static instance.
 */
package app.tunnel;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.calllog.AppCore;
import com.lanmelio.mizudroid.app.PhoneService;

public class WebPhoneApi {

	/**
	 * Registers this object as the static instance and turns off Engine.enableOnFirstCall; context
	 * stays null until it is assigned.
	 */
	public WebPhoneApi()
	{
		instance=this;
		Engine.enableOnFirstCall=false;
	}
	
	/**
	 * Stores the context that start and getSession later pass to the new PhoneApi and Engine;
	 * unlike the no-arg constructor it leaves the static instance unchanged.
	 */
	public WebPhoneApi(Context context,PhoneService ps)
	{
		this.context=context;
	}

	/**
	 * Created lazily by start; most methods return a default while this or its inner engine field
	 * is null.
	 */
	public PhoneApi engine=null;
	public Context context=null;
	
	/**
	 * Set to engine.engine by start and cleared by shutdown; getSession may also put a standalone
	 * Engine here when engine is null.
	 */
	public Engine session=null;	
	/**
	 * Set by the no-arg constructor, and cleared by shutdown only while it still points at this
	 * object.
	 */
	public static WebPhoneApi instance=null;    
	/**
	 * While non-null, call-control methods route their commands to the page through
	 * sendVideoCommand.
	 */
	public VideoCallFragment videoApi=null;
	/**
	 * Id of the video fragment in activity; stopVideo removes the fragment only when this is at
	 * least 1 and activity is set.
	 */
	public int fragmentId=0;
	public FragmentActivity activity=null;
	public AppSettings pushHandler=null;
	/** The control server of this API (HttpRequestTask 22-26). */
	public WebPhoneServer wpServer=new WebPhoneServer(this);
	
	
	/**
	 * Writes to the app log and then the Android log; if the app log throws, the catch still
	 * writes the message to the Android log.
	 */
	public final void logError(int level, String errmsg)
    {
    	try  {
    		AppCore.getInstance().log(level,errmsg);
    		android.util.Log.v("AJVoIP",errmsg);
        }
        catch (Throwable t2) { android.util.Log.v("AJVoIP",errmsg); }//log absolutely everything!    
    }
	
	//
	//webphone API 
	//

	public int getCallState() //phone api
	{
		// Stays 0 when there is no engine or line manager, or when the query throws.
		int res=0;
		try {
			if (engine!=null && engine.lineManager!=null)
				res=engine.lineManager.getCallState();
		}
        catch (Throwable t) { logError(2,"SIPStack IsInCall"); }//log absolutely everything!
        return res;
	}

    public int getConnectedCallCount() //phone api
	{
		int res=0;
		try {
			if (engine!=null && engine.lineManager!=null)
				res=engine.lineManager.getConnectedCallCount();
		}
        catch (Throwable t) { logError(2,"SIPStack GetCurrentConnectedCallCount"); }//log absolutely everything!
        return res; 
	}

    public String getSipParameter(String name) //phone api
    {
    	// An empty string means either that there is no engine or that the parameter value is
    	// empty, so callers cannot tell these apart.
    	if (engine==null || engine.engine==null) return "";
    	return engine.setting(name);
    }

    public String getSipStatus(String name) //phone api
    {
    	String res="";
    	if (engine==null || engine.engine==null) return res;
		res=engine.getPstxtSetting(name);
    	return res;
    }

    public boolean hangup(int line,String message) //phone api
	{
		boolean ret=false;
		try { 
			// While a video fragment is active, the line and message arguments are not used: the
			// hangup goes to the page and the engine is not called.
			if (videoApi!=null)
			{
				ret=sendVideoCommand("hangup","");
			}
			else
			{
				if (engine==null) return ret;
				ret=engine.hangup(line,message);
			}
		}
        catch (Throwable t) { logError(2,"SIPStack Hangup"); }//log absolutely everything!
		return ret;
	}
    

    //////////////
    
    public boolean stopVideo()
	{
		try {
			boolean ret=false;
	    	if (videoApi!=null)
	    	{    		
	    		// The fragment can only be removed when it has a real id and the hosting activity
	    		// is known.
	    		if (fragmentId>=1 && activity!=null)
	    		{
	    			// Hangup and then stop are sent while the page still exists; a failure here is
	    			// logged and removal of the fragment still goes ahead.
	    			try {
	    				sendVideoCommand("hangup","");
	    				sendVideoCommand("stop","");
	    			}
	    	        catch (Throwable t) { Engine.getInstance().logException(2,"StopVideoInner",t); }//log absolutely everything!    	        
	    			androidx.fragment.app.FragmentManager fm=activity.getSupportFragmentManager();
	            	androidx.fragment.app.FragmentTransaction ft=fm.beginTransaction();
	    			// Removes the fragment registered under fragmentId; commit schedules the
	    			// removal on the activity's fragment manager.
	    			ft.remove(fm.findFragmentById(fragmentId));
	    			ft.commit();
	    			ret=true;    			
	    		}    		
	    	}
	    	// Video state is cleared even when no fragment was removed, so later commands fall
	    	// back to the engine.
	    	videoApi=null;
	    	fragmentId=0;
	    	activity=null;
			return ret;		
		}
        catch (Throwable t) { Engine.getInstance().logException(2,"StopVideo",t); videoApi=null; fragmentId=0; activity=null; }//log absolutely everything!
        // Reached only after the catch has logged and reset the same three video fields.
        return false;
	}

	public boolean start()
	{
		try {
			// Creates only what is missing, so a repeated start keeps the existing PhoneApi and
			// Engine.
			if (engine==null) engine=new PhoneApi(context,this);
			if (engine.engine==null)
			{
				engine.engine=new Engine(context,this);
				// Gives the new Engine its link back to the PhoneApi that holds it.
				engine.engine.setPhoneApi(engine);
			}
			// Records the id of the calling thread on every start, not only when the engine is
			// new.
			engine.engine.threadId=Thread.currentThread().getId();
			// session mirrors engine.engine, so getSession and the push code work on the same
			// object.
			session=engine.engine;
			engine.start(false);
			return true;
		}
        catch (Throwable t) { logError(1,"SIPStack Start"); }//log absolutely everything!
		return false;
	}

    public boolean isActive() 
    {
    	if (engine==null || engine.engine==null) return false;
    	return engine.engine.isActive();
    }

	public void shutdown(boolean immediate) 
	{		
		try {
	    	// Video is stopped first, even when there is no engine to stop.
	    	stopVideo();
	    	if (engine==null) return;
	    	// Raises the static shutdown flag to at least 1 without lowering a higher value that
	    	// is already set.
	    	if (PhoneApi.shutdownFlag<1) PhoneApi.shutdownFlag=1;
	    	// An immediate shutdown passes mode 2 to stopApi; any other call passes 0.
	    	engine.stopApi((immediate==true)?2:0);
	    	session=null;
	    	if (instance==this) instance=null; //only if shutdown is for an active engine
	    }
        catch (Throwable t) {}
		
	}

	public boolean sendMessage(int account, int type, String message) 
	{
		if (engine==null) return false;
		return engine.setRtpHeaderExtension(account, type, message,-2);
	}
	
	public int getResetState()  
	{
		try {
			if (engine==null) return 0;
			// Reports the engine's maximum line count; without an engine or on an exception the
			// result is 0.
			return engine.getMaxLines();
		}
	    catch (Throwable t) { logError(2,"SIPStack ShouldReset"); return 0;  }//log absolutely everything!
	}

	public void addLog(String message) 
	{
		// Locks the shared debug list. Once it holds more than 20000 entries it is emptied before
		// the add, so it grows to at most 20001 and then restarts at 1.
		synchronized (AppCore.debugLog) 
		{					
			if (AppCore.debugLog.size()>20000) AppCore.debugLog.clear();
			AppCore.debugLog.add(message);
		}

	}

	public boolean waitForEngine() 
	{
		try {
			if (engine==null) return false;
			// Passes 3000 to waitFor; false when there is no engine or the wait throws.
			return engine.waitFor(3000);
		}
        catch (Throwable t) { logError(2,"SIPStack WaitFor"); }
		return false;
	}

	public boolean acceptCall(int line) 
	{
		boolean ret=false;
		// Both the page and the engine get the accept, and the result is true if either succeeds.
		// Without an engine the result is false even when the page accepted.
		if (videoApi!=null)
		{
			ret=sendVideoCommand("accept","");
		}
		if (engine==null) return false;
		// The engine call is on the left of ||, so it runs whatever the page returned.
		ret=engine.acceptCall(line, -1, 0, -2, -2)||ret;
		return ret;
	}

	public boolean ignoreCall(int line) 
	{
		// Unlike acceptCall, this goes only to the page while video is active.
		if (videoApi!=null)
		{
			return sendVideoCommand("ignore","");
		}
		if (engine==null) return false;
		return engine.ignoreCall(line);
	}

	/** A call to number (dial without parameters). */
	public boolean call(int lineid, String number)
	{
		// Dials with empty params and videocall "0".
		return dial(lineid, number, "", "0");
	}

	/** Ends the call of a line (an unknown line, e.g. -1: the active one). */
	public boolean hangup(int line)
	{
		return hangup(line, "");
	}

	public boolean dial(int lineid, String number, String params,String videocall) 
	{
		if (engine==null) return false;
		// The dial time is reset before the policy check, so it is cleared even when dialing is
		// refused.
		if (engine.engine!=null)engine.engine.dialTime=0;
    	// Dial policies 0 and 2 refuse every dial; any other value goes on to sendChat.
    	if (Engine.dialPolicy==0 || Engine.dialPolicy==2) return false;
		return engine.sendChat(lineid,number,params,videocall,-1);
	}

	/** Tells the peer of a chat that we are typing. */
	public boolean sendChatIsComposing(int lineid, String number)
	{
		if (engine==null) return false;
		// Only the number reaches the engine; lineid is not forwarded.
		return engine.sendChatIsComposing(number);
	}

	public boolean conference(int lineid, String lines)
	{
		if (videoApi!=null)
		{
			// The page gets lines with ",true" appended, e.g. lines "1,2" produce
			// webphone_api.conference(1,2,true); the engine path passes true as well.
			return sendVideoCommand("conference",lines+",true");        	
		}
		if (engine==null) return false;
		return engine.setConference(lineid, lines, true);
	}

	public boolean rejectCall(int lineid)
	{
		boolean ret=false;
		if (videoApi!=null)
		{
			ret=sendVideoCommand("reject","");
		}
		if (engine==null) return false;
		ret=engine.reject(lineid)||ret;
		return ret;
	}

	public boolean transfer(int lineid, String targetnumber)
	{
		if (videoApi!=null)
		{
			// jsQuote turns the target into a JavaScript string literal before it is inserted into
			// the call.
			return sendVideoCommand("transfer",jsQuote(targetnumber));
		}		
		if (engine==null) return false;
		return engine.transfer(lineid, targetnumber);
	}

	public boolean hold(int lineid, boolean hold)
	{	
		if (videoApi!=null)
		{
			return sendVideoCommand("hold",Engine.boolToString(hold));
		}
		
		if (engine==null) return false;
		return engine.setHold(lineid, hold);
	}

	public boolean sendDtmf(int lineid, String sequence)
	{		
		if (videoApi!=null)
		{
			return sendVideoCommand("dtmf",jsQuote(sequence));
		}
		if (engine==null) return false;
		return engine.sendDtmf(lineid, sequence);
	}

	public boolean isReady()
    {
    	if (engine==null || engine.engine==null) return false;
    	return engine.isIncomingVideo();
    }

    public boolean setSipHeader( int lineId, String sipheader)
    {
    	if (videoApi!=null)
    	{
    		// The header goes to the page and then also to the engine; only the engine's result is
    		// returned.
    		sendVideoCommand("setsipheader",jsQuote(sipheader));
    	}
		if (engine==null || engine.engine==null) return false;
		return engine.setSipHeader(lineId,sipheader);
    }
    
    public AppSettings getPushHandler()
    {
    	// Created once and cached; it is built with whatever engine holds at that moment, which
    	// may still be null.
    	if (pushHandler!=null) return pushHandler;
	    pushHandler=new AppSettings(engine);
	    return pushHandler;
    }
    
	public boolean shouldResetBeforeCall()
	{
		try 
		{
			// Before start a reset counts as needed and the result is true, while an exception
			// gives false.
			if (engine==null) return true;
			return engine.shouldResetBeforeCall();
		}
		catch (Throwable t) {  logError(2,"SIPStack ShouldResetBeforeCall");  }//log absolutely everything!
		return false;
	}

	public boolean setSpeakerMode(boolean onOff)
	{
		try {
			if (engine==null || engine.engine==null) return false;
			return engine.setSpeakerMode(onOff);
		}
        catch (Throwable t) { logError(2,"SIPStack SetSpeakerMode"); }//log absolutely everything!
		return false;
	}
	
    public boolean isIdle()
    {
    	try {
			if (engine==null || engine.engine==null) return false;
			return engine.engine.isIdle();
		}
        catch (Throwable t) { logError(2,"SIPStack IsIdle"); }//log absolutely everything!
        return false;
    }
    
	public boolean setIdle(boolean enabled)
	{
		try {
			if (engine==null || engine.engine==null) return false;
			return engine.engine.setIdle(enabled,10,true);
		}
        catch (Throwable t) { logError(2,"SIPStack SetIdle"); }//log absolutely everything!
        return false;
	}

    public boolean isBluetoothOn()
    {
		if (engine==null || engine.engine==null) return false;
		// Any Bluetooth state value of 8 or more counts as on.
		return engine.engine.bluetoothState>=8;
    }

    public void setBluetooth(boolean onOff)
    {
    	try {
			if (engine==null || engine.engine==null) return;
			engine.engine.log(5,"EVENT,apicall SetBluetooth "+(onOff==true?"true":"false"),false); 
			if (onOff==true) {
				// Turning on sets the state to 8 unless it is already 10, e.g. 4 becomes 8, 9
				// becomes 8 and 10 stays 10.
				if (engine.engine.bluetoothState!=10) engine.engine.bluetoothState=8;
			} else {
				// Turning off drops any on state (8 or more) to 4; lower states stay as they are.
				if (engine.engine.bluetoothState>=8) engine.engine.bluetoothState=4;
			}
			// The state field is updated before the engine's own setBluetooth runs.
			engine.setBluetooth(onOff);
		}
        catch (Throwable t) { logError(2,"SIPStack SetBluetooth"); }//log absolutely everything!
    }
    
	public int getPushState(boolean forHold) 
	{
		try {
			// Returns -1 when there is no engine, or when the call throws.
			if (engine==null || engine.engine==null) return -1;
			int ret=engine.engine.getPushState(forHold);
			if (engine.engine.logLevel>=5) engine.engine.logVerbose("apireq1 "+Engine.boolToString(forHold)+" "+Engine.pushStateName(ret));
			return ret;
		}
        catch (Throwable t) { logError(2,"SIPStack API_GetPushNotificationsEx"); }//log absolutely everything!
		return -1;
	}

	public void logEvent(String name,int level) //phone api
	{
		AppCore.getInstance().logEvent(name,level);
	}
	
	public void checkConnection()
	{
		try {
			if (engine==null) return;
			engine.checkConnection();
		}
        catch (Throwable t) { logError(2,"SIPStack API_CheckConnection"); }//log absolutely everything!
	}
	
	public boolean setPushNotifications(int state,String senderid,String packagename,String gateway)
	{
		try {			
			if (engine==null || engine.engine==null) return false;
			// While API push is ignored, only a request for state 0 goes through.
			if (state!=0 && Engine.ignoreApiPush) return false;
		
			if (engine.engine.logLevel>=5) engine.engine.log(5,"EVENT,apicall API_SetPushNotifications "+Integer.toString(state)+" / "+senderid+" / "+packagename+" / "+gateway,false);
			// newstate starts as the stored static push state and serves as the fallback for
			// out-of-range requests. oldstate is read before anything changes, so later checks can
			// detect a switch away from 0.
			int newstate=Engine.pushState;
			int oldstate=engine.engine.getEffectivePushState();
			// Any state outside 0..3, including -1, is replaced by the stored state, e.g. 7
			// becomes whatever Engine.pushState holds.
			if (state<0 || state>3) state=newstate;
			// After that replacement this check fails only when the stored state itself lies
			// outside -1..3.
			if (state<-1 || state>3)
			{
				if (engine.engine.logLevel>=5) engine.engine.log(5,"WARNING,invalid push state "+Integer.toString(state),false);
				return false;
			}
	    	// Marks the session as having had the push API called; this happens before the strings
	    	// are checked.
	    	session.pushApiCalled=true;
			if (senderid==null) senderid="";
			if (packagename==null) packagename="";
			if (gateway==null) gateway="";
	    	// A non-empty token shorter than 4 characters is dropped, e.g. "abc" becomes "".
	    	if (senderid.length()>0 && senderid.length()<4) //invalid push token
	    	{
		    	if (engine.engine.logLevel>=5) engine.engine.log(5,"WARNING,invalid clientid / token: "+senderid,false);
		    	senderid="";
	    	}
	    	// A package name of 1 or 2 characters is dropped in the same way.
	    	if (packagename.length()>0 && packagename.length()<3) //invalid push packagename
	    	{
		    	if (engine.engine.logLevel>=5) engine.engine.log(5,"WARNING,invalid packagename: "+packagename,false);
		    	packagename="";
	    	}
	    	// One trailing semicolon is removed, e.g. "com.x;" becomes "com.x".
	    	if (packagename.length()>0 && packagename.charAt(packagename.length()-1)==';') packagename=packagename.substring(0, packagename.length()-1);
    		// A request for state 1 becomes 3 when all of these hold: a gateway is given; a client
    		// id and a package name are available, either new or stored; the stored state is not
    		// 2; and neither the transport type nor the proxy transport type is 12 or 23.
    		if (state==1 && gateway.length()>0 && (senderid.length()>0||Engine.fcmClientId.length()>0) && (packagename.length()>0||engine.engine.getPackageName().length()>0) &&
						Engine.pushState!=2 && engine.engine.transportType!=12 && engine.engine.transportType!=23 && engine.engine.proxyTransportType!=12 && engine.engine.proxyTransportType!=23) 
    			state=3;
	    	// The gateway is stored only for states 1 and 3 and only when it changed; each stored
	    	// value is also written as an engine parameter.
	    	if (gateway.length()>0 && state>0 && state!=2 && !gateway.equals(Engine.fcmGateway))
	    	{
	    		Engine.fcmGateway=gateway;
	    		engine.setParameter("fcmgateway",gateway);
	    	}
	    	// The client id is stored whenever it is non-empty and changed, whatever the state.
	    	if (senderid.length()>0 && !senderid.equals(Engine.fcmClientId))
	    	{
	    		Engine.fcmClientId=senderid;
	    		engine.setParameter("fcmclientid",senderid);
	    	}
	    	if (packagename.length()>0 && !packagename.equals(Engine.fcmPackageName))
	    	{
	    		Engine.fcmPackageName=packagename;
		    	engine.setParameter("packagename",packagename);	   

	    	}
	    	// When the state changes, a note records the change with a timestamp, e.g. "from 0 to
	    	// 3", before the new state is applied.
	    	if (state!=Engine.pushState) session.setNote("note_lastpushapiset","from "+Integer.toString(Engine.pushState)+" to "+Integer.toString(state)+"  "+Engine.dateTimeString());
	    	engine.engine.setPushState(state,5);
	    	if (engine.engine.logLevel>=5) engine.engine.log(5,"EVENT,push notification fcm state set to "+Engine.pushStateName(state)+" "+Engine.pushStateName(engine.engine.getPushState(false)),false);
	    	
	    	// Runtime re-initialisation is attempted only for states above 0, on an engine whose
	    	// start time is set, with a line manager, and with a transport type below 10.
	    	if (state>0 && engine.engine.startTime!=0 && engine.lineManager!=null && engine.engine.transportType<10)
	    	{
		    	newstate=engine.engine.getEffectivePushState();
		    	// The line manager gets push parameters rebuilt for the new state.
		    	engine.lineManager.pushParams=engine.pushParams();
		    	
		    	// Moving from 0 to an effective state of 1 or 3, for a request of 1 or 2, enables
		    	// registration again.
		    	if ((state==1 || state==2) && oldstate==0 && (newstate==1 || newstate==3))
		    	{
		    		if (engine.engine.logLevel>=5) engine.engine.logVerbose("runtime init via direct");
		    		engine.enableRegistration();
		    	}
		    	// Moving from 0 to an effective state of 2 or more, for a request of 1 or 3, fires
		    	// event 34, but only on an active engine whose gateway is not yet initialised.
		    	if ((state==1 || state==3) && oldstate==0 && newstate>=2 && engine.engine.isActive() && !engine.lineManager.gatewayInitialized)
		    	{
		    		if (engine.engine.logLevel>=5) engine.engine.logVerbose("runtime init via gateway");
		    		engine.lineManager.fireEvent(34,null,-1,"","");
		    	}
	    	}
	    	// A request above 0 fails when the effective state stays below 1, even though the
	    	// stored fields and the state have already been changed.
	    	if (state>0 && engine.engine.getEffectivePushState()<1)
	    	{
	    		if (engine.engine.logLevel>=5) engine.engine.log(5,"WARNING,unable to set push",false);
	    		return false;
	    	}
	    	return true;
		}
        catch (Throwable t) { logError(2,"SIPStack API_SetPushNotifications"); }//log absolutely everything!
		return false;
	}
	
	public boolean setParameter(String name,String value) //phone api
	{
    	if (videoApi!=null)
    	{
    		// The page gets the setting too, e.g. name a and value b produce
    		// webphone_api.setparameter('a','b'); only the app setting's result is returned.
    		sendVideoCommand("setparameter",jsQuote(name)+","+jsQuote(value));
    	}
		return AppCore.getInstance().setSetting(name,value);
	}
	
	//deprecated
	@Deprecated
	public boolean makeCall(int lineid,String destination,int videocall)
	{
		if (engine==null) return false;
		// A videocall value of 1 is refused and logged; other values go to setMixLevel.
		if (videocall==1) { Engine.getInstance().log(2,"ERROR, use the API VideoCall!",false); return false; }
		return engine.setMixLevel(lineid,destination,videocall);
	}
	
	public boolean isPeerMizu(int lineid)
	{
		if (engine==null) return false;
		boolean ret=false;
		try {
			if (engine.engine!=null && engine.lineManager!=null)
			{
				if (engine.engine.logLevel>=5) engine.log(5,"EVENT,apicall API_PeerIsMizu "+Integer.toString(lineid));
				Line line=engine.lineManager.getLine((engine.activeLine>0 && lineid<1 && lineid!=-2)?engine.activeLine:lineid,false);
				if (line==null)
				{
					if (engine.engine.logLevel>=4) engine.log(4,"WARNING,No such line "+Integer.toString(lineid)+". checking the default");
					// Falls back to line -1 before giving up.
					line=engine.lineManager.getLine(-1,false);
					if (line==null)
					{
						if (engine.engine.logLevel>=2) engine.log(2,"WARNING,No such line "+Integer.toString(lineid));
						return ret;
					}
				}
				ret=line.isPeerMizu();
			}
		}
		catch (Throwable t) { engine.engine.logException(1,"API_PeerIsMizu",t); }
		// false unless a line was found and its isPeerMizu returned true.
		return ret;
	}
	
	public boolean playFile(String uri,boolean play)
	{
		if (engine==null) return false;
		int step=1; //reported in the error log to tell where playback failed
		try {
			// A stop request releases any player, whatever uri is, and returns true even when
			// nothing was playing.
			if (!play)
			{
				if (engine.engine.logLevel>=5) engine.log(5,"EVENT,stop file playback "+uri);
				step=2;
				if (engine.mediaPlayer!=null)
				{
					// stop and release are guarded separately, so a failed stop still lets release
					// run.
					try { engine.mediaPlayer.stop(); } catch (Throwable t) {}
					try { engine.mediaPlayer.release(); } catch (Throwable t) {}
					engine.mediaPlayer=null;
				}
				return true;
			}
			if (uri==null || uri.length()<1)
			{
				if (engine.engine.logLevel>=3) engine.log(3,"WARNING,play file null file name");
				return false;
			}
			if (engine.engine.logLevel>=5) engine.log(5,"EVENT,play file "+uri);
			step=2;
			// Any previous player is stopped and released first, so only one file plays at a time.
			if (engine.mediaPlayer!=null)
			{
				try { engine.mediaPlayer.stop(); } catch (Throwable t) {}
				try { engine.mediaPlayer.release(); } catch (Throwable t) {}
				engine.mediaPlayer=null;
			}
			step=3;
			Uri fileUri=Uri.parse(uri);
			step=4;
			if (fileUri==null)
			{
				if (engine.engine.logLevel>=3) engine.log(3,"WARNING,play file cannot create file uri for "+uri);
				return false;
			}
			step=5;
			// The field is assigned before the null check, so a failed create leaves mediaPlayer
			// null instead of holding the released player.
			MediaPlayer player=MediaPlayer.create(engine.context,fileUri);
			engine.mediaPlayer=player;
			if (player==null) return false;
			step=6;
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			step=7;
			engine.mediaPlayer.setLooping(false);
			step=8;
			engine.mediaPlayer.start();
			return true;
		}
		catch (Throwable t) { engine.engine.logException(3,"API_PlayFile ("+step+")",t); }
		// Exceptions are logged with the last step reached, e.g. "API_PlayFile (5)" for a failure
		// inside create.
		return false;
	}
    
	/**
	 * Returns false without a video fragment or when the script call throws; otherwise it returns
	 * the page call's own result.
	 */
	public final boolean sendVideoCommand(String command,String parameter) 
	{
		try{
			if (videoApi==null) return false;
			// The parameter is inserted verbatim, e.g. hold builds
			// "webphone_api.hold(true)".
			return videoApi.callWebphoneFunction("webphone_api."+command+"("+parameter+")");
		}
		catch (Throwable t) { Engine.getInstance().logException(2,"VideoAPI",t); }
		return false;
	}

	/**
	 * Backslashes are escaped first, so the backslashes added for quotes and line breaks are not
	 * doubled. For example, the input it's becomes 'it\'s' with the outer quotes, and null becomes
	 * ''.
	 */
	public static String jsQuote(String s)
	{
		if (s==null) s="";
		return "'"+s.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r")+"'";
	}
	

	public boolean unregister() 
	{
		boolean ret=false;
		try{
			if (videoApi!=null)
			{
				// While video is active only the page is asked to unregister.
				return sendVideoCommand("unregister","");
			}	    
			if (engine==null) return ret;
			ret=engine.unregister(0);
		}
		catch (Throwable t) { logError(2,"SIPStack Unregister"); }
		return ret;
	}

	/** Unregisters every account and stops the stack (the notification's "turn off"). */
	public void unregisterAndExit(int account, String reason, String a, String b)
	{
		try {
			// The account, reason and extra arguments are not used; unregistration is requested
			// before shutdown stops the stack.
			unregister();
			shutdown(false);
		}
		catch (Throwable t) { logError(2,"SIPStack UnregisterAndExit"); }
	}

	/** While the app is on screen (allowed false) the engine leaves its idle mode. */
	public void setStopAllowed(boolean allowed)
	{
		// Passing true does nothing here.
		if (!allowed) setIdle(false);
	}

	
	public Engine getSession()
	{
		// With a PhoneApi this returns its Engine, creating one if needed; otherwise it returns or
		// creates a standalone session whose PhoneApi link is null.
		if (engine!=null)
		{
			if (engine.engine!=null) return engine.engine;
			engine.engine=new Engine(context,this);
			engine.engine.threadId=Thread.currentThread().getId();
			engine.engine.setPhoneApi(engine);
			return engine.engine;
		}
		// Without a PhoneApi the session field acts as the cache; a later start creates a separate
		// Engine and overwrites session.
		if (session!=null) return session;
		session=new Engine(context,this);
		session.threadId=Thread.currentThread().getId();
		session.setPhoneApi(engine);
		return session;
	}

	public String queryApiString(String parameter) {
		// Returns "" without an engine; otherwise the value comes from the app settings rather
		// than from the engine.
		if (engine==null || engine.engine==null) return "";
		return AppCore.getInstance().getSetting(parameter,false);
	}
    
}
