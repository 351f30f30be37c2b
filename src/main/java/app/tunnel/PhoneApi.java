package app.tunnel;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

import java.util.List;

import app.calllog.AppCore;

/**
 * The SIP client behind WebPhoneApi (also called SipClient): builds the LineManager from the
 * settings that AppCore holds (accounts, server, transport, ports, codecs, DTMF), runs it on a
 * WebPhoneThread, queues its event lines in AppCore.pendingMessages for PhoneService, and maps
 * the API calls (lines, answer, hold, transfer...) onto it. The engine session is engine.
 */
public class PhoneApi {

	public PhoneApi(Context context, WebPhoneApi api)
	{
		this.context = context;
		this.webPhoneApi = api;
	}

	public Engine engine = null;
	public Engine session = null;
	public LineManager lineManager = null;
	public WebPhoneApi webPhoneApi = null;
	public Context context = null;
	public Handler handler = null;
	public MediaPlayer mediaPlayer = null;
	/** The ringtone while it plays (ring). */
	public MediaPlayer ringPlayer = null;
	/** Line chosen by the user (setLine), else the line of the last call. */
	public int activeLine = 1;
	/** 0 created, 1 starting, 5 running, 8 stopping, 9 stopped. */
	public int initStage = 0;
	public boolean speakerOn = false;
	/** Voice recording asked for by setRtpHeaderExtension: the calls' AudioSessions record, to recordFile ("" names one). */
	public boolean recording = false;
	public String recordFile = "";
	/** Keeps the registration at stop: the next stack reuses the port, so the binding stays the same. */
	public boolean keepRegistration = false;
	public boolean registrationEnabled = true;
	public long lastCallDuration = 0;
	public static int apiLevel = 0;
	public static int shutdownFlag = 0;
	/** SIP port of the last stack, reused by onCredentialsUnchanged. */
	static int lastLocalPort = 0;
	Thread loopThread = null;
	Thread stopThread = null;

	public void log(int level, String text)
	{
		try {
			AppCore.getInstance().log(level, text);
		}
		catch (Throwable t) { android.util.Log.v("AJVoIP", text); }
	}

	static String setting(String name)
	{
		try {
			String v = AppCore.getInstance().getSetting(name);
			return v == null ? "" : v.trim();
		}
		catch (Throwable t) { return ""; }
	}

	static int intSetting(String name, int def)
	{
		String v = setting(name);
		if (v.length() < 1) return def;
		return Engine.toInt(v, def);
	}

	// ---- lifecycle ----

	/**
	 * Starts the SIP client: the accounts and options from the settings, the socket, the loop
	 * thread, then the registration of every enabled account (unless the setting "register" is 0).
	 */
	public boolean start(boolean restart)
	{
		try {
			if (lineManager != null && lineManager.running) doStop(2);
			initStage = 1;
			if (engine == null) {
				engine = new Engine(context, webPhoneApi);
				engine.setPhoneApi(this);
			}
			session = engine;
			LineManager lm = new LineManager();
			lm.userAgent = (Engine.appName.length() > 0 ? Engine.appName : "softphone").replace(' ', '-') + "/" + Engine.getInstance().getBuildNumber();
			readAccounts(lm);
			readOptions(lm);
			engine.lookupServers(lm);
			lm.events = this::onEvent;
			lm.mediaFactory = this::createMedia;
			lm.logLevel = Math.max(engine.logLevel, AppCore.logLevel);
			lm.logger = s -> log(Engine.toInt(s.substring(0, s.indexOf(',')), 5), "EVENT,sip " + s.substring(s.indexOf(',') + 1));
			int wanted = lm.localPort;
			if (wanted == 0) lm.localPort = lastLocalPort;
			try {
				lm.open();
			}
			catch (Throwable t) {
				// The port of the last stack may be taken: any port then.
				if (lm.localPort == wanted) throw t;
				lm.localPort = wanted;
				lm.open();
			}
			lastLocalPort = lm.localPort;
			keepRegistration = false;
			lineManager = lm;
			connection = lm;
			// The lines this stack has: the call screen offers hold, recording and more lines by it.
			Engine.lineCount = lm.maxLines;
			engine.startTime = Engine.nowMillis();
			engine.keepRunning = true;
			loopThread = new WebPhoneThread(this);
			loopThread.setDaemon(true);
			loopThread.start();
			engine.startNetworkCheck();
			initStage = 5;
			if (!setting("register").equals("0")) enableRegistration();
			// The presence watched before (AppCore keeps the list) is watched by this stack too.
			synchronized (AppCore.getInstance().presenceSubscriptions) {
				synchronized (lm) {
					for (String uri : AppCore.getInstance().presenceSubscriptions) lm.subscribe(uri, "presence", -1);
				}
			}
			return true;
		}
		catch (Throwable t) {
			log(1, "ERROR,SIP start failed: " + t);
			onEvent("STATUS,-1,Register Failed (" + LineManager.clean(t.getMessage()) + ")");
			initStage = 9;
			return false;
		}
	}

	/** The account of the settings (serveraddress_user, sipusername, password...) and the other enabled ones of AppCore.accounts. */
	void readAccounts(LineManager lm)
	{
		String server = setting("serveraddress_user");
		if (server.length() < 1) server = setting("serveraddress_orig");
		int interval = intSetting("registerinterval", 300);
		if (interval < 1) interval = 300;
		LineManager.Account a = new LineManager.Account();
		a.user = setting("sipusername");
		a.authUser = a.user;
		a.password = setting("password");
		a.domain = server;
		a.proxy = setting("proxyaddress");
		a.displayName = setting("displayname");
		a.expires = interval;
		if (a.user.length() > 0 && a.domain.length() > 0) lm.accounts.add(a);
		try {
			if (AppCore.accountList != null)
				for (Object o : AppCore.accountList) {
					List<?> acc = (List<?>) o;
					// Entry: 0 user, 1 active, 4 password, 5 server, 6 name, 7 enabled, 8 interval, 9 proxy.
					if (acc == null || acc.size() < 10 || "true".equals(acc.get(1)) || !"true".equals(acc.get(7))) continue;
					LineManager.Account x = new LineManager.Account();
					x.user = String.valueOf(acc.get(0));
					x.authUser = x.user;
					x.password = String.valueOf(acc.get(4));
					x.domain = String.valueOf(acc.get(5));
					x.displayName = String.valueOf(acc.get(6));
					x.expires = Engine.toInt(String.valueOf(acc.get(8)), -1) > 0 ? Engine.toInt(String.valueOf(acc.get(8)), interval) : interval;
					x.proxy = acc.get(9) == null ? "" : String.valueOf(acc.get(9));
					if (x.user.length() > 0 && x.domain.length() > 0 && findAccount(lm, x.user, x.domain) == null) lm.accounts.add(x);
				}
		}
		catch (Throwable t) { log(3, "WARNING,accounts list " + t); }
	}

	static LineManager.Account findAccount(LineManager lm, String user, String domain)
	{
		for (LineManager.Account a : lm.accounts)
			if (a.user.equals(user) && (domain == null || a.domain.equalsIgnoreCase(domain))) return a;
		return null;
	}

	/** OpusCodec.initCodec's preset of the Opus codec offered: -1000 - its settings id (-1013 OPUS-UWB, 48 kHz). */
	int opusMode = 0;

	/** Transport, ports, codecs, DTMF, keep-alive and push options from the settings. */
	void readOptions(LineManager lm)
	{
		int transport = intSetting("transport", -1);
		engine.transportType = transport;
		if (transport > 0) log(2, "WARNING,transport " + transport + " is not available, using UDP");
		lm.localPort = intSetting("signalingport", 0);
		lm.rtpPortBase = intSetting("rtpport", 0);
		lm.dtmfMode = intSetting("dtmfmode", 2);
		lm.keepAlive = intSetting("keepaliveival", 0);
		// Codec ids of the settings: 1 PCMU, 2 PCMA, 3 GSM, 4 iLBC, 5 SPEEX, 6 SPEEX-WB, 8 G729,
		// 10 OPUS, 11 OPUS-WB, 13 OPUS-UWB; "codec" lists the allowed ones (-1 all), use_<name> 1
		// turns one off and 3 puts it first, as does "prefcodec". The Opus ones share one payload
		// type: the first in the order is offered, at its rate (opusMode). iLBC, SPEEX and G729
		// have no codec here: when chosen, the log names the codec used instead.
		String allowed = "," + setting("codec").replace(" ", "") + ",";
		String[][] known = { {"1", "0", "PCMU/8000", "use_pcmu"}, {"2", "8", "PCMA/8000", "use_pcma"}, {"3", "3", "GSM/8000", "use_gsm"}, {"10", "106", "opus/48000/2", "use_opus"},
			{"11", "106", "opus/48000/2", "use_opuswb"}, {"13", "106", "opus/48000/2", "use_opusuwb"}, {"4", "", "iLBC", "use_ilbc"}, {"5", "", "SPEEX", "use_speex"}, {"6", "", "SPEEX-WB", "use_speexwb"}, {"8", "", "G729", "use_g729"} };
		int pref = intSetting("prefcodec", -1);
		String missing = "";
		for (String[] c : known) {
			if (!(allowed.equals(",,") || allowed.indexOf(",-1,") >= 0 || allowed.indexOf("," + c[0] + ",") >= 0)) continue;
			if (setting(c[3]).equals("1")) continue;
			if (c[1].length() < 1) {
				if (allowed.indexOf("," + c[0] + ",") >= 0 || setting(c[3]).equals("3") || Engine.toInt(c[0], 0) == pref) missing += " " + c[2];
				continue;
			}
			String[] codec = new String[] {c[1], c[2], c[0]};
			if (setting(c[3]).equals("3") || Engine.toInt(c[0], 0) == pref) lm.codecs.add(0, codec);
			else lm.codecs.add(codec);
		}
		if (lm.codecs.size() < 1) lm.codecs.add(new String[] {"0", "PCMU/8000"});
		opusMode = 0;
		for (int i = 0; i < lm.codecs.size(); i++)
			if (lm.codecs.get(i).length > 2 && lm.codecs.get(i)[1].startsWith("opus")) {
				if (opusMode == 0) opusMode = -1000 - Engine.toInt(lm.codecs.get(i)[2], 10);
				else lm.codecs.remove(i--);
			}
		if (missing.length() > 0) log(2, "WARNING,codec" + missing + " is not available, using " + lm.codecs.get(0)[1]);
		lm.pushParams = pushParams();
		// Our calls are published for the BLF of others when presence or BLF is on.
		lm.publishDialogs = intSetting("enablepresence", 0) > 0 || intSetting("enableblf", 0) > 0;
	}

	/** RFC 8599 Contact parameters when push through the gateway is in effect. */
	String pushParams()
	{
		String token = Engine.fcmClientId.length() > 0 ? Engine.fcmClientId : Engine.fcmToken;
		if (engine.getEffectivePushState() != 3 || token.length() < 1) return "";
		return ";pn-provider=fcm;pn-param=" + Engine.fcmPackageName + ";pn-prid=" + token;
	}

	/** Stops the SIP client and starts it again with the settings as they are now. */
	public boolean restart(boolean force)
	{
		if (!force && lineManager != null && lineManager.running && lineManager.isRegistered()) return false;
		doStop(2);
		lineManager = null;
		connection = null;
		return start(true);
	}

	/** Early start of the main logic (async task 44): the SIP client starts unless it runs. */
	public void preInit()
	{
		if (lineManager == null || !lineManager.running) start(false);
	}

	/** An event of the engine parts, handed to the LineManager (34: push gateway). */
	public void notifyEvent(int evt, Object data, int line, String a, String b)
	{
		if (lineManager != null) lineManager.fireEvent(evt, data, line, a, b);
	}

	/** Runs the SIP loop (on the WebPhoneThread) while the engine keeps running. */
	public void mainLoop()
	{
		LineManager lm = lineManager;
		if (lm == null) return;
		try { engine.registerThread("webphonemain"); } catch (Throwable t) {}
		while (lm.running && engine.keepRunning) {
			lm.step();
			ring(lm);
		}
		ring(null);
	}

	/**
	 * Plays the ringtone while a call rings: an incoming one and, with playring 2, an outgoing one
	 * that rings at the far end (playring 0: none). The "ringtone" setting's URI, else the system's
	 * default ringtone, loops on the ring stream. It stops when no call rings, and when the call
	 * screen stops it (engine.ringStopped, which holds until no call rings).
	 */
	void ring(LineManager lm)
	{
		int play = intSetting("playring", webPhoneApi.getPushHandler().playRing);
		boolean ringing = false;
		if (lm != null && play > 0)
			synchronized (lm) {
				for (Line l : lm.lines.values()) ringing |= (l.state == Line.INCOMING && !l.ignored) || (play == 2 && l.state == Line.EARLY);
			}
		if (!ringing) engine.ringStopped = false;
		if (ringing && !engine.ringStopped) {
			if (engine.ringState == 1) return;
			engine.ringState = 1;
			try {
				String uri = setting("ringtone");
				ringPlayer = new MediaPlayer();
				ringPlayer.setDataSource(context, uri.indexOf(':') > 0 ? Uri.parse(uri) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
				ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				ringPlayer.setLooping(true);
				ringPlayer.prepare();
				ringPlayer.start();
			}
			catch (Throwable t) { log(3, "WARNING,ringtone " + t); }
			return;
		}
		engine.ringState = 0;
		if (ringPlayer != null) {
			try { ringPlayer.stop(); } catch (Throwable t) {}
			try { ringPlayer.release(); } catch (Throwable t) {}
			ringPlayer = null;
		}
	}

	/** Each event line goes to PhoneService's queue; the session's counters follow it. */
	void onEvent(String line)
	{
		try {
			log(4, "EVENT," + line);
			synchronized (AppCore.pendingMessages) {
				AppCore.pendingMessages.add(line);
			}
			LineManager lm = lineManager;
			if (lm == null || engine == null) return;
			activeLine = lm.activeLine;
			engine.activeCalls = lm.getCallCount();
			engine.activeCount = engine.activeCalls;
			int fails = 0;
			for (LineManager.Account a : lm.accounts) fails = Math.max(fails, a.failCount);
			engine.failCount = fails;
			if (line.startsWith("STATUS,-1,Registered.")) {
				engine.registeredOnce = true;
				engine.lastRegisterTime = Engine.nowMillis();
			}
			if (line.startsWith("EVENT,-1,Voicemail,")) engine.voicemailCount = Engine.toInt(line.substring(19), 0);
			if (line.startsWith("CDR,")) {
				// CDR,line,peer,caller,called,direction,start,duration ms,connect,reason,call-id
				String[] f = line.split(",");
				if (f.length > 10) {
					lastCallDuration = Engine.toInt(f[7], 0);
					engine.lastCallDetails = "Peer: " + f[2] + "\r\nDirection: " + (f[5].equals("2") ? "incoming" : "outgoing") + "\r\nCaller: " + f[3]
						+ "\r\nCalled: " + f[4] + "\r\nDuration: " + (lastCallDuration / 1000) + " sec\r\nEnded: " + f[9] + "\r\nCall-ID: " + f[10];
				}
			}
		}
		catch (Throwable t) { log(2, "ERROR,sip event " + t); }
	}

	/** Stops in the background (mode 2: quickly); waitFor waits for it. */
	public void stopApi(int mode)
	{
		initStage = 8;
		final LineManager lm = lineManager;
		if (engine != null) engine.keepRunning = false;
		if (engine != null) engine.stopParts();
		if (lm == null) { initStage = 9; return; }
		stopThread = new Thread(() -> doStop(mode), "sipstop");
		stopThread.setDaemon(true);
		stopThread.start();
	}

	/** Ends the calls, unregisters (unless the registration is kept) and closes the socket. */
	public void doStop(int mode)
	{
		LineManager lm = lineManager;
		if (lm == null) return;
		if (keepRegistration) for (LineManager.Account a : lm.accounts) a.registered = false;
		lm.close(mode == 2 ? 1000 : 3000);
		if (mediaPlayer != null) {
			try { mediaPlayer.release(); } catch (Throwable t) {}
			mediaPlayer = null;
		}
		initStage = 9;
	}

	/** Waits up to ms for the stop (and the loop thread) to end. */
	public boolean waitFor(int ms)
	{
		long end = System.currentTimeMillis() + ms;
		try {
			for (Thread t : new Thread[] {stopThread, loopThread})
				if (t != null && t != Thread.currentThread()) t.join(Math.max(1, end - System.currentTimeMillis()));
		}
		catch (InterruptedException e) { return false; }
		return (stopThread == null || !stopThread.isAlive()) && (loopThread == null || !loopThread.isAlive());
	}

	/** Ends every call. */
	public void stopAll()
	{
		if (lineManager == null) return;
		synchronized (lineManager) {
			for (Integer id : new java.util.ArrayList<Integer>(lineManager.lines.keySet())) lineManager.hangup(id, "Stopped");
		}
	}

	/** Ends the calls and forgets the accounts (a full stop); a later start reads them again. */
	public void resetState(int mode, String a, String b, String c)
	{
		stopAll();
		if (lineManager == null) return;
		synchronized (lineManager) {
			for (LineManager.Account x : lineManager.accounts) if (x.registered) lineManager.unregister(x);
		}
	}

	/** Saves the engine's parameters (push token, gateway, package) with the app's settings. */
	public void saveSettings(int mode)
	{
		try {
			AppCore.getInstance().setSetting("fcmclientid", Engine.fcmClientId);
			AppCore.getInstance().setSetting("fcmgateway", Engine.fcmGateway);
			AppCore.getInstance().setSetting("packagename", Engine.fcmPackageName);
		}
		catch (Throwable t) { log(3, "WARNING,SaveSettings " + t); }
	}

	// ---- registration ----

	/** Registers the accounts of "name,user,domain,interval,proxy,transport,id;..." (added when new). */
	public void registerEx(String accounts)
	{
		if (lineManager == null || accounts == null) return;
		synchronized (lineManager) {
			for (String entry : accounts.split(";")) {
				String[] f = (entry + ",,,,,,,").split(",", -1);
				if (f[1].trim().length() < 1 || f[2].trim().length() < 1) continue;
				LineManager.Account a = findAccount(lineManager, f[1].trim(), f[2].trim());
				if (a == null) {
					a = new LineManager.Account();
					a.user = f[1].trim();
					a.authUser = a.user;
					a.domain = f[2].trim();
					a.password = passwordOf(a.user, a.domain);
					lineManager.accounts.add(a);
				}
				a.displayName = f[0].trim();
				if (Engine.toInt(f[3], 0) > 0) a.expires = Engine.toInt(f[3], a.expires);
				if (f[4].trim().length() > 0) a.proxy = f[4].trim();
				a.id = f[6].trim();
				a.enabled = true;
				if (!a.registering) lineManager.register(a);
			}
		}
	}

	/** The password of a user at a server: the settings' account, else the accounts list. */
	static String passwordOf(String user, String domain)
	{
		if (user.equals(setting("sipusername"))) return setting("password");
		try {
			if (AppCore.accountList != null)
				for (Object o : AppCore.accountList) {
					List<?> acc = (List<?>) o;
					if (acc != null && acc.size() > 5 && user.equals(acc.get(0)) && domain.equalsIgnoreCase(String.valueOf(acc.get(5)))) return String.valueOf(acc.get(4));
				}
		}
		catch (Throwable t) {}
		return "";
	}

	/** Registers every account now (also after unregister). */
	public void enableRegistration()
	{
		registrationEnabled = true;
		if (lineManager == null) return;
		synchronized (lineManager) {
			lineManager.pushParams = pushParams();
			for (LineManager.Account a : lineManager.accounts) {
				a.enabled = true;
				if (!a.registering) lineManager.register(a);
			}
		}
	}

	/** Unregisters account index (from 1), or all for 0 and below; no refresh until enableRegistration. */
	public boolean unregister(int account)
	{
		if (lineManager == null) return false;
		synchronized (lineManager) {
			for (int i = 0; i < lineManager.accounts.size(); i++)
				if (account < 1 || account == i + 1) {
					LineManager.Account a = lineManager.accounts.get(i);
					if (account < 1) registrationEnabled = false;
					a.enabled = false;
					lineManager.unregister(a);
				}
		}
		return true;
	}

	/** Registers now the accounts that lost their registration. */
	public void checkConnection()
	{
		if (lineManager == null || !registrationEnabled) return;
		synchronized (lineManager) {
			for (LineManager.Account a : lineManager.accounts)
				if (a.enabled && !a.registered && !a.registering) lineManager.register(a);
		}
	}

	public boolean shouldResetBeforeCall()
	{
		return lineManager == null || !lineManager.running || !lineManager.isRegistered();
	}

	/** True when the stack talks to that server as that user. */
	public boolean isSameServer(String server, String user)
	{
		if (lineManager == null) return false;
		synchronized (lineManager) {
			for (LineManager.Account a : lineManager.accounts)
				if (a.domain.equalsIgnoreCase(server == null ? "" : server.trim()) && a.user.equals(user == null ? "" : user.trim())) return true;
		}
		return false;
	}

	public boolean credentialsChanged(String server, String user)
	{
		return !isSameServer(server, user);
	}

	/** Same server and user: the registration is kept and the next stack takes over its port. */
	public void onCredentialsUnchanged()
	{
		keepRegistration = true;
	}

	/** Leaves the server (unregisters every account). */
	public void disconnect()
	{
		keepRegistration = false;
		unregister(0);
	}

	/** The registration state of an account, for the account list (TabAct). */
	public String getRegState(String server, String password, String username, String sipUsername, boolean a, boolean b)
	{
		if (lineManager == null) return "";
		LineManager.Account acc = findAccount(lineManager, sipUsername, server);
		if (acc == null) acc = findAccount(lineManager, username, server);
		return acc == null ? "" : acc.state;
	}

	// ---- calls ----

	/** Places a call (videocall 1 is refused by WebPhoneApi before this). */
	public boolean setMixLevel(int lineid, String destination, int videocall)
	{
		if (lineManager == null) return false;
		engine.lastUserActionTime = Engine.nowMillis();
		engine.dialTime = Engine.nowMillis();
		holdOthers(-1);
		return lineManager.call(lineid, destination, -1) > 0;
	}

	/**
	 * WebPhoneApi.dial: with a text, a chat message to number (SIP MESSAGE); with no text (or only
	 * a video flag) a call to number.
	 */
	public boolean sendChat(int lineid, String number, String params, String text, int account)
	{
		if (lineManager == null) return false;
		if (text == null || text.length() < 1 || text.equals("0") || text.equals("1") || text.equals("true") || text.equals("false"))
			return setMixLevel(lineid, number, 0);
		engine.lastActivityTime = Engine.nowMillis();
		// A group chat names its members as a comma list: the text goes to each.
		boolean sent = false;
		for (String n : (number == null ? "" : number).split(","))
			if (n.trim().length() > 0) sent = lineManager.message(n.trim(), text, account) || sent;
		return sent;
	}

	/** Tells number that we are typing (CHATCOMPOSING on its side). */
	public boolean sendChatIsComposing(String number)
	{
		if (lineManager == null) return false;
		return lineManager.composing(number, true, -1);
	}

	/** Watches the presence of number (API_AddUser): PRESENCE lines. */
	public boolean subscribePresence(String number)
	{
		if (lineManager == null) return false;
		return lineManager.subscribe(number, "presence", -1);
	}

	/** Watches the calls of number (BLF): BLF lines. */
	public boolean subscribeBlf(String number)
	{
		if (lineManager == null) return false;
		return lineManager.subscribe(number, "dialog", -1);
	}

	/** Publishes our presence status (API_SetPresenceStatus: Online, Away, DND, Invisible, Offline). */
	public boolean publishPresence(String status)
	{
		if (lineManager == null) return false;
		return lineManager.publishPresence(status, -1);
	}

	/** A message to number: the text, or when there is no text the file, uploaded, as its link (FileSendTask). */
	public boolean sendMessage(int type, String number, String text, String file, int account)
	{
		if (lineManager == null) return false;
		engine.lastActivityTime = Engine.nowMillis();
		if ((text == null || text.length() < 1) && file != null && file.length() > 0 && (text = app.calllog.WorkerThread.uploadTransferFile(file)).length() < 1) return false;
		return lineManager.message(number, text != null && text.length() > 0 ? text : file, account);
	}

	public boolean acceptCall(int line, int account, int video, int a, int b)
	{
		if (lineManager == null) return false;
		engine.lastUserActionTime = Engine.nowMillis();
		synchronized (lineManager) {
			Line r = lineManager.ringing(line);
			if (r != null) holdOthers(r.id);
		}
		return lineManager.answer(line);
	}

	public boolean reject(int line)
	{
		if (lineManager == null) return false;
		engine.lastUserActionTime = Engine.nowMillis();
		return lineManager.reject(line, 486, null);
	}

	public boolean ignoreCall(int line)
	{
		if (lineManager == null) return false;
		return lineManager.ignore(line);
	}

	/** Forwards a ringing call to number (302). */
	public boolean forwardCall(int line, String number)
	{
		if (lineManager == null || number == null || number.trim().length() < 1) return false;
		return lineManager.reject(line, 302, number.trim());
	}

	public boolean hangup(int line, String reason)
	{
		if (lineManager == null) return false;
		engine.lastUserActionTime = Engine.nowMillis();
		return lineManager.hangup(line, reason);
	}

	public boolean setHold(int line, boolean hold)
	{
		if (lineManager == null) return false;
		return lineManager.hold(line, hold);
	}

	public boolean transfer(int line, String target)
	{
		if (lineManager == null) return false;
		return lineManager.transfer(line, target);
	}

	/** Multiline: the connected lines but line (and those in a conference) go on hold; line, if connected, resumes. */
	void holdOthers(int line)
	{
		synchronized (lineManager) {
			for (Line x : lineManager.lines.values())
				if (x.id != line && !x.conference) lineManager.hold(x.id, true);
			if (lineManager.lines.get(line) != null) lineManager.hold(line, false);
		}
	}

	/**
	 * Conference: lines "" joins the calls there are, a list of existing line numbers ("1,2") joins
	 * those, anything else (such as a typed number) is a number that is called and joined.
	 */
	public boolean setConference(int line, String lines, boolean on)
	{
		if (lineManager == null) return false;
		String l = lines == null ? "" : lines.trim();
		boolean lineList = l.matches("[0-9, ]+");
		synchronized (lineManager) {
			for (String n : l.split("[, ]+"))
				if (n.length() > 0 && !lineManager.lines.containsKey(Engine.toInt(n, -1))) lineList = false;
		}
		if (l.length() > 0 && !lineList) {
			synchronized (lineManager) {
				for (Line x : lineManager.lines.values()) x.conference = true;
				int id = lineManager.call(-1, l, -1);
				if (id < 1) return false;
				lineManager.lines.get(id).conference = true;
			}
			return true;
		}
		if (l.length() > 0) {
			synchronized (lineManager) {
				for (Line x : lineManager.lines.values()) x.conference = false;
				for (String n : l.split("[, ]+")) {
					Line x = lineManager.lines.get(Engine.toInt(n, -1));
					if (x != null) x.conference = on;
				}
				for (Line x : lineManager.lines.values())
					if (x.conference && x.holding) lineManager.hold(x.id, false);
				lineManager.conferenceUpdate();
			}
			return true;
		}
		return lineManager.conference(line, on);
	}

	public boolean sendDtmf(int line, String digits)
	{
		if (lineManager == null) return false;
		return lineManager.sendDtmf(line, digits);
	}

	/** Mute: direction 1 the speaker, 2 the microphone, 3 both. */
	public boolean setMute(int line, boolean mute, int direction)
	{
		if (lineManager == null) return false;
		synchronized (lineManager) {
			Line l = lineManager.line(line);
			if (l == null) return false;
			if (direction == 2 || direction == 3) l.micMuted = mute;
			if (direction == 1 || direction == 3) l.speakerMuted = mute;
			return true;
		}
	}

	public void setLine(int line)
	{
		if (lineManager == null || line < 1 || line > lineManager.maxLines) return;
		activeLine = line;
		lineManager.activeLine = line;
		holdOthers(line);
	}

	public int getLine()
	{
		return lineManager == null ? activeLine : lineManager.activeLine;
	}

	/** "line,number,remote uri,direction,state,name,call-id,codec" of a line, "" for none. */
	public String getLineDetails(int line)
	{
		if (lineManager == null) return "";
		synchronized (lineManager) {
			Line l = lineManager.lines.get(line);
			if (l == null) return "";
			return l.id + "," + LineManager.clean(l.number) + "," + LineManager.clean(SipMessage.uriOf(l.remoteUri)) + "," + l.direction + ","
				+ statusOf(l) + "," + LineManager.clean(l.displayName) + "," + LineManager.clean(l.callId) + "," + LineManager.clean(l.codec);
		}
	}

	static String statusOf(Line l)
	{
		switch (l.state) {
			case Line.CALLING: return "CallSetup";
			case Line.EARLY:
			case Line.INCOMING: return "Ringing";
			case Line.CONNECTED: return l.holding ? "Hold" : l.remoteHold ? "Remote hold" : "Speaking";
			default: return "Finished";
		}
	}

	/** The state of a line (Ringing, Speaking, Hold...); for a line without call the registration state. */
	public String getStatus(int line, int mode)
	{
		if (lineManager == null) return "";
		synchronized (lineManager) {
			Line l = lineManager.lines.get(line);
			if (l != null) return statusOf(l);
			for (LineManager.Account a : lineManager.accounts) if (a.state.length() > 0) return a.state;
			return "";
		}
	}

	/** A status by name: a line number gives that line's state, else the registration state. */
	public String getPstxtSetting(String name)
	{
		if (name != null && name.trim().matches("-?[0-9]+")) return getStatus(Engine.toInt(name.trim(), -1), 0);
		return getStatus(-100, 0);
	}

	/** Header "Name: value" for the calls of a line, or for every call with line -1 ("Name:" removes it). */
	public boolean setSipHeader(int line, String header)
	{
		if (lineManager == null || header == null) return false;
		synchronized (lineManager) {
			Line l = line < 0 ? null : lineManager.lines.get(line);
			if (line >= 0 && l == null) return false;
			LineManager.setHeader(l == null ? lineManager.headers : l.headers, header);
		}
		return true;
	}

	public boolean setSpeakerMode(boolean on)
	{
		speakerOn = on;
		try {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (am != null) am.setSpeakerphoneOn(on);
		}
		catch (Throwable t) { log(3, "WARNING,speaker " + t); }
		return true;
	}

	/**
	 * Voice recording on (account 1) or off (0) for the calls (WebPhoneApi.sendMessage): the
	 * connected calls of line (below 1: all) start or end it, and calls that connect later record
	 * while it is on. A recording that ends is told as a VREC line.
	 */
	public boolean setRtpHeaderExtension(int on, int type, String file, int line)
	{
		recording = on == 1;
		recordFile = file == null ? "" : file.trim();
		if (lineManager == null) return true;
		java.util.List<AudioSession> sessions = new java.util.ArrayList<AudioSession>();
		synchronized (lineManager) {
			for (Line l : lineManager.lines.values())
				if (l.media instanceof AudioSession && (line < 1 || line == l.id)) sessions.add((AudioSession) l.media);
		}
		boolean done = true;
		for (AudioSession s : sessions) {
			if (recording) done &= s.startRecording(recordFile);
			else s.stopRecording();
		}
		return done;
	}

	/** The audio of a line that connected: an AudioSession (recording when asked for). */
	Line.Media createMedia(Line l)
	{
		AudioSession s = new AudioSession(engine, this, l);
		if (s.startMedia(20, "") < 1) {
			s.stop();
			return null;
		}
		if (recording) s.startRecording(recordFile);
		return s;
	}

	/** Audio through a Bluetooth headset (SCO) on or off (AudioRouter). */
	public void setBluetooth(boolean on)
	{
		try {
			AudioRouter router = AudioRouter.getInstance(context);
			if (on && !router.isAvailable()) {
				log(3, "WARNING,no bluetooth headset");
				// No headset: SCO did not come on (WebPhoneApi set state 8 before asking).
				if (engine.bluetoothState == 8) engine.bluetoothState = 4;
			}
			else router.setScoOn(on);
		}
		catch (Throwable t) { log(3, "WARNING,bluetooth " + t); }
	}

	/** What an incoming call tells of the caller, one a line: number, name, URI, the identity headers' names. */
	public String getIncomingDisplay(int line)
	{
		if (lineManager == null) return "";
		synchronized (lineManager) {
			Line l = lineManager.line(line);
			if (l == null || l.direction != 2) return "";
			StringBuilder sb = new StringBuilder(l.number).append("\r\n").append(l.displayName).append("\r\n").append(SipMessage.uriOf(l.remoteUri));
			if (l.invite != null)
				for (String h : new String[] {"P-Asserted-Identity", "Remote-Party-ID", "Subject"}) {
					String v = h.equals("Subject") ? l.invite.get(h) : SipMessage.displayNameOf(l.invite.get(h));
					if (v.length() > 0) sb.append("\r\n").append(v);
				}
			return sb.toString();
		}
	}

	/** The ringing call offers video. */
	public boolean isIncomingVideo()
	{
		if (lineManager == null) return false;
		synchronized (lineManager) {
			Line l = lineManager.ringing(-1);
			if (l == null || l.invite == null) return false;
			String[] m = Line.sdpLine(l.invite.body, "m=video").split("\\s+");
			return m.length > 1 && Engine.toInt(m[1], 0) > 0;
		}
	}

	public int getMaxLines()
	{
		return lineManager == null ? 0 : lineManager.maxLines;
	}

	/** Codec id (settings' numbering) of the current call, else of the first offered codec; -1 none. */
	public int getAudioCodec()
	{
		if (lineManager == null) return -1;
		String name;
		synchronized (lineManager) {
			Line l = lineManager.lines.get(lineManager.activeLine);
			name = l != null && l.codec.length() > 0 ? l.codec : lineManager.codecs.size() > 0 ? lineManager.codecs.get(0)[1] : "";
		}
		name = name.toLowerCase();
		if (name.startsWith("pcmu")) return 1;
		if (name.startsWith("pcma")) return 2;
		if (name.startsWith("gsm")) return 3;
		if (name.startsWith("opus")) return 10;
		return -1;
	}

	/** A rating request fits after a call that was connected. */
	public boolean needRatingRequest()
	{
		return lastCallDuration > 0;
	}

	public boolean setParameter(String name, String value)
	{
		try {
			return AppCore.getInstance().setSetting(name, value);
		}
		catch (Throwable t) { return false; }
	}

	/** The stack's link to the server: the user agent while it runs. */
	public LineManager connection = null;

	/** Accepts a presence request: the sender is watched back, as a contact of this account. */
	public void addUser(String from)
	{
		if (lineManager!=null) lineManager.subscribe(from, "presence", 0);
	}
}
