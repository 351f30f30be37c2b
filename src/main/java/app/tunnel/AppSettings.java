package app.tunnel;

import java.net.URLEncoder;

import app.calllog.AppCore;
import com.lanmelio.mizudroid.app.PhoneService;

/**
 * The settings object of the SIP stack (WebPhoneApi.getPushHandler, PhoneService.getConfig,
 * VideoCallFragment.getSession). Its plain fields are the defaults that Settings.initializeSettings
 * puts in the settings map, one for each setting key in the comment beside it. keyguardUnlock,
 * screenMode, proximityMode and proximityEnabled are the values in effect for the call screen:
 * load() reads them from the stored settings, falling back to those defaults. It also takes the
 * events of the WebRTC web phone (VideoCallFragment, WebrtcBrowser) and gives that page's address.
 */
public class AppSettings {

	public AppSettings(PhoneApi api)
	{
		this.phoneApi = api;
		load();
	}

	public PhoneApi phoneApi = null;

	// ---- defaults of the settings ----

	/** registerinterval, in seconds. */
	public long registerInterval = 300;
	/** forcereregister: 0 no, 1 auto, 2 yes. */
	public int forceReregister = 1;
	/** cfgcpuspeed and cfgnetworkspeed: 0 auto guess. */
	public int cpuSpeed = 0;
	public int networkSpeed = 0;
	/** dtmfmode: 2 auto. */
	public int dtmfMode = 2;
	/** transport: -1 auto. */
	public int transport = -1;
	/** audiorecorder: 0 default. */
	public int audioRecorder = 0;
	/** audioplayer and speakerphoneplayer: Integer.MIN_VALUE is the default stream. */
	public int audioPlayer = Integer.MIN_VALUE;
	public int speakerphonePlayer = Integer.MIN_VALUE;
	/** incomingcallalert: the stream of the ringing, 2 the ring stream. */
	public int incomingCallAlert = 2;
	/** autousebluetooth: 0 guess. */
	public int autoBluetooth = 0;
	/** playring: 2 for incoming and outgoing calls. */
	public int playRing = 2;
	/** agc_orig, denoise_orig, plc_orig: 1 auto. */
	public int agcMode = 1;
	public int denoiseMode = 1;
	public int plcMode = 1;
	/** silencesupress: -1 auto. */
	public int silenceSuppress = -1;
	/** hardwaremedia, setqos, codecframecount: 0 auto. */
	public int hardwareMedia = 0;
	public int setQos = 0;
	public int codecFrameCount = 0;
	/** doublesendrtp: 0 no. */
	public int doubleSendRtp = 0;
	/** jittersize: 3 normal. */
	public int jitterSize = 3;
	/** audiobufferlength: 0 lets the engine choose. */
	public int audioBufferLength = 0;
	/** ringtimeout and calltimeout, in milliseconds (edited in seconds). */
	public long ringTimeout = 90000;
	public long callTimeout = 10800000;
	/** keepaliveival, in milliseconds: 0 sends none. */
	public long keepAliveInterval = 0;
	/** forcewifi: 1 auto. */
	public int forceWifi = 1;
	/** unlockphone: the call screen shows over the lock screen and dismisses it. */
	public boolean unlockPhone = true;
	/** proximitysensor: 0 no, 1 software, 2 hardware. */
	public int proximitySensor = 1;
	/** keepdeviceawakeincall: 0 no, 1 basic only, 2 auto, 3 full then partial, 4 always full. */
	public int keepDeviceAwakeInCall = 2;
	/** cpualwayspartiallock. */
	public boolean cpuAlwaysPartialLock = false;
	/** prack, hidemyidentity, sendrtponmuted. */
	public boolean prack = false;
	public boolean hideMyIdentity = false;
	public boolean sendRtpOnMuted = false;
	/** enableaudio. */
	public boolean enableAudio = true;
	/** autoanswer_forward: 0 no. */
	public int autoAnswerForward = 0;
	/** transfertype: -1 default; transfwithreplace: -1 auto. */
	public int transferType = -1;
	public int transfWithReplace = -1;
	/** The transfer option sets 1 to 10 (Call.specialTransfer): -1 leaves the option unset. */
	public int transferType1 = -1, transferType2 = -1, transferType3 = -1, transferType4 = -1, transferType5 = -1,
			transferType6 = -1, transferType7 = -1, transferType8 = -1, transferType9 = -1, transferType10 = -1;
	public int transfWithReplace1 = -1, transfWithReplace2 = -1, transfWithReplace3 = -1, transfWithReplace4 = -1, transfWithReplace5 = -1,
			transfWithReplace6 = -1, transfWithReplace7 = -1, transfWithReplace8 = -1, transfWithReplace9 = -1, transfWithReplace10 = -1;
	public int allowReplace1 = -1, allowReplace2 = -1, allowReplace3 = -1, allowReplace4 = -1, allowReplace5 = -1,
			allowReplace6 = -1, allowReplace7 = -1, allowReplace8 = -1, allowReplace9 = -1, allowReplace10 = -1;
	public int discontTransfer1 = -1, discontTransfer2 = -1, discontTransfer3 = -1, discontTransfer4 = -1, discontTransfer5 = -1,
			discontTransfer6 = -1, discontTransfer7 = -1, discontTransfer8 = -1, discontTransfer9 = -1, discontTransfer10 = -1;
	public int disconIncomingRefer1 = -1, disconIncomingRefer2 = -1, disconIncomingRefer3 = -1, disconIncomingRefer4 = -1, disconIncomingRefer5 = -1,
			disconIncomingRefer6 = -1, disconIncomingRefer7 = -1, disconIncomingRefer8 = -1, disconIncomingRefer9 = -1, disconIncomingRefer10 = -1;
	public int inverseTransfer1 = -1, inverseTransfer2 = -1, inverseTransfer3 = -1, inverseTransfer4 = -1, inverseTransfer5 = -1,
			inverseTransfer6 = -1, inverseTransfer7 = -1, inverseTransfer8 = -1, inverseTransfer9 = -1, inverseTransfer10 = -1;
	public int transferDelay1 = -1, transferDelay2 = -1, transferDelay3 = -1, transferDelay4 = -1, transferDelay5 = -1,
			transferDelay6 = -1, transferDelay7 = -1, transferDelay8 = -1, transferDelay9 = -1, transferDelay10 = -1;
	public int newDialogForRefer1 = -1, newDialogForRefer2 = -1, newDialogForRefer3 = -1, newDialogForRefer4 = -1, newDialogForRefer5 = -1,
			newDialogForRefer6 = -1, newDialogForRefer7 = -1, newDialogForRefer8 = -1, newDialogForRefer9 = -1, newDialogForRefer10 = -1;
	public int useServerDomainForRefer1 = -1, useServerDomainForRefer2 = -1, useServerDomainForRefer3 = -1, useServerDomainForRefer4 = -1, useServerDomainForRefer5 = -1,
			useServerDomainForRefer6 = -1, useServerDomainForRefer7 = -1, useServerDomainForRefer8 = -1, useServerDomainForRefer9 = -1, useServerDomainForRefer10 = -1;
	public int holdOnTransfer1 = -1, holdOnTransfer2 = -1, holdOnTransfer3 = -1, holdOnTransfer4 = -1, holdOnTransfer5 = -1,
			holdOnTransfer6 = -1, holdOnTransfer7 = -1, holdOnTransfer8 = -1, holdOnTransfer9 = -1, holdOnTransfer10 = -1;
	/** callforwardonbusy, techprefix, customsipheader, realm: empty. */
	public String callForwardOnBusy = "";
	public String techPrefix = "";
	public String customSipHeader = "";
	public String realm = "";
	/** rejectonphonebusy: 1 allow calls; rejectphoneonvoipbusy: 0 allow calls. */
	public int rejectOnPhoneBusy = 1;
	public int rejectPhoneOnVoipBusy = 0;
	/** changesptoring: 0 do nothing. */
	public int changeSpToRing = 0;
	/** defmute: 2 default; automute, autohold: 0 no. */
	public int defMute = 2;
	public int autoMute = 0;
	public int autoHold = 0;
	/** checksrvrecords: -1 auto. */
	public int checkSrvRecords = -1;
	/** disablewbforpstn: 0 no. */
	public int disableWbForPstn = 0;
	/** speakermode, focusaudio, useroutingapi, video_quality, vibrate: 0 auto. */
	public int speakerMode = 0;
	public int focusAudio = 0;
	public int useRoutingApi = 0;
	public int videoQuality = 0;
	public int vibrate = 0;
	/** setfinalcodec: 1 auto. */
	public int setFinalCodec = 1;
	/** natopenpackets: 0 sends none. */
	public int natOpenPackets = 0;
	/** mediaencryption: -1 auto guess. */
	public int mediaEncryption = -1;
	/** enabledirectcalls: 0 no. */
	public int enableDirectCalls = 0;
	/** acceptsrvexpire: 1 the expiry the server gives a contact is taken. */
	public int acceptSrvExpire = 1;
	/** ringincall: 1 only a beep for a call that comes during a call. */
	public int ringInCall = 1;
	/** beeponconnect: 1 auto. */
	public int beepOnConnect = 1;
	/** ackforauthrequest: 0 no. */
	public int ackForAuthRequest = 0;
	/** callbackonincomingvideo, callreceiver, holdtypeonhold: -1 auto. */
	public int callbackOnIncomingVideo = -1;
	public int callReceiver = -1;
	public int holdTypeOnHold = -1;
	/** video_bandwidth: 0 lets the engine choose. */
	public int videoBandwidth = 0;
	/** androidspeaker: 0 yes. */
	public int androidSpeaker = 0;
	/** honordatasaver: 0 no; honorairplan, honordnd: 1 the app follows the system's mode. */
	public int honorDataSaver = 0;
	public int honorAirplan = 1;
	public int honorDnd = 1;

	// ---- values in effect for the call screen (load) ----

	/** unlockphone in effect. */
	public boolean keyguardUnlock = true;
	/** keepdeviceawakeincall in effect: 4 and above keep the screen on, 3 and below let the proximity sensor dim it. */
	public int screenMode = 2;
	/** proximitysensor in effect: 1 software (the call screen dims itself), 2 hardware. */
	public int proximityMode = 1;
	/** 1 while a proximity mode is set. */
	public int proximityEnabled = 1;
	/** Last proximity reading of the call screen: 1 near, 2 far (0 none yet). */
	public int proximityState = 0;

	/** Reads the values in effect from the stored settings; a missing one takes its default. */
	public void load()
	{
		String unlock = PhoneApi.setting("unlockphone");
		keyguardUnlock = unlock.length() < 1 ? unlockPhone : unlock.equals("true") || unlock.equals("1");
		screenMode = PhoneApi.intSetting("keepdeviceawakeincall", keepDeviceAwakeInCall);
		proximityMode = PhoneApi.intSetting("proximitysensor", proximitySensor);
		proximityEnabled = proximityMode > 0 ? 1 : 0;
	}

	/** The call screen's proximity reading: 1 near, 2 far. */
	public void setProximityState(int state)
	{
		proximityState = state;
		PhoneService.proximityNear = state == 1;
	}

	/** Version of the engine (the build number). */
	public int getVersionNumber()
	{
		return Engine.buildNumber;
	}

	// ---- WebRTC web phone ----

	/**
	 * The address of the web phone page for a call to destination: the "webphoneurl" parameter
	 * (WebPhoneApi.setParameter) with the destination and the video flag added as query
	 * parameters. Empty while no page is set.
	 */
	public String getWebphoneUrl(String destination, boolean video)
	{
		String url = PhoneApi.setting("webphoneurl");
		if (url.length() < 1) return "";
		String dest = destination == null ? "" : destination.trim();
		try { dest = URLEncoder.encode(dest, "UTF-8"); } catch (Throwable t) {}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "destination=" + dest + "&video=" + (video ? "true" : "false");
	}

	/**
	 * An event of the web phone page: its STATUS and CHAT lines go to PhoneService's queue like
	 * the engine's own; CDR lines are already queued by the caller's level-1 log; the rest is
	 * logged.
	 */
	public void handleEvent(String event)
	{
		if (event == null || event.length() < 1 || event.indexOf("CDR,") >= 0) return;
		int i = event.indexOf("STATUS,");
		if (i < 0) i = event.indexOf("CHAT,");
		if (i < 0) {
			AppCore.getInstance().log(4, "EVENT, webphone " + event);
			return;
		}
		synchronized (AppCore.pendingMessages) {
			AppCore.pendingMessages.add(event.substring(i));
		}
	}
}
