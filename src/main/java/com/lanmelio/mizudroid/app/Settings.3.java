package com.lanmelio.mizudroid.app;

import android.app.ListActivity;
import android.content.Context;

import app.tunnel.Engine;
import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.util.StringUtil;
import sip.phone.app.R;

/**
 * Settings list activity. Its static members hold the defaults table and the one live instance
 * used to read and save parameters.
 */
public class Settings extends ListActivity
{
	/**
	 * Null while no Settings activity exists. In that case the build overrides, the display name
	 * fallback, the temp map rebuild and the log-level block all skip themselves.
	 */
	public static Settings instance = null;
	// guards openSettings() against re-entry while settings are being initialized
	public static boolean autoSaveEnabled = true;


	/**
	 * Fills AppCore.settingsMap from the settings file, or with defaults when there is no file,
	 * then enforces the log level and marks AppCore initialized. silent suppresses the
	 * corrupt-settings report, and ctx supplies the localized labels and is passed on to
	 * openSettings.
	 */
	public static void initializeSettings(Context ctx, boolean silent)
	{
		// Progress marker: each step sets a code before it runs, and the catch logs the last one
		// reached. Keep codes unique when adding steps so that a logged code still points to one
		// place.
		int fail=0;
		try {

			fail=100001;
			AppCore.getInstance().flush();

			fail=100002;
			AppCore.getInstance();

			fail=100003;
			// The lock on settingsMap is held through the file read, the whole default fill and
			// every saveParameter call below, so other code that synchronizes on the same map
			// waits until initialization ends. If settingsMap is null, entering the block throws
			// NullPointerException, which the outer catch logs with code 100003.
			synchronized (AppCore.settingsMap)
			{

			fail=100010;
			String filename = AppCore.getInstance().getSettingsName();
			AppCore.getInstance().flush();

			fail=100011;
			// The backup file alone is enough to enter the read branch, but readSettingsFile is
			// still given the main file name.
			if (AppCore.fileExists(filename) || AppCore.fileExists(filename+"_backup"))
			{
			    // A map with fewer than five entries counts as not loaded, so a few keys put early
			    // do not stop the read. Five or more entries skip the file read entirely.
			    if(AppCore.settingsMap == null || AppCore.settingsMap.size()<5)
                {
                    fail=2;
                    AppCore.getInstance().log("EVENT, settings InitializeSettings() - read from file",3);
                    AppCore.readSettingsFile(filename);
                    fail=3;
                    // When validation fails, applySettings and openSettings are skipped. The temp
                    // map below is still rebuilt if an instance exists.
                    if(AppCore.isValidSettings())
                    {
                        fail=100031;
                        AppCore.applySettings(filename);
                        fail=11;
                        if(!silent)
                        {
                        	// The message needs silent false, no reset in progress and isfirstrun
                        	// false. sendLog also needs a live PhoneService instance.
                        	if(!AppCore.resetting && !AppCore.getInstance().getBoolean("isfirstrun", true))
                            {
                                AppCore.getInstance().log("ERROR, Settings file corrupt, all settings are reset to default values", 2);
                                if(PhoneService.instance!=null)
                                    PhoneService.instance.sendLog("Settingsfile corrupted");
                            }
                        }

                        // The flag is cleared around openSettings so that a call back into this
                        // method from there skips this branch instead of recursing. There is no
                        // finally, so if openSettings throws, the flag stays false and every later
                        // load skips openSettings. The catch below then logs code 11.
                        if(autoSaveEnabled)
                        {
                        	autoSaveEnabled = false;
                            openSettings(ctx);
                        	autoSaveEnabled = true;
                        }
                    }
                    fail=100032;
                    // Runs whether or not the file content passed validation, as long as a
                    // Settings instance exists.
                    if(instance!=null)
                        instance.createTempSettingsMap();
                }

			}

			fail=100021;
			// no settings file yet: fill the map with the default values
			if (!AppCore.fileExists(AppCore.getInstance().getSettingsName()) && (AppCore.settingsMap==null || AppCore.settingsMap.size()<5))
			{
				fail=100005;
				AppCore.getInstance().log("EVENT, settings InitializeSettings() - inititialize",3);

				// Each default is five strings: the value, two numeric codes, then comma-separated
				// labels and comma-separated values. Labels and values pair by position, so
				// adding, removing or reordering a choice means editing both lists the same way.
				// Entries with two empty lists offer no choices.
				AppCore.settingsMap.put("serveraddress_user", buildValueList("",""+8,""+20,"",""));
		        AppCore.settingsMap.put("upperserver", buildValueList("",""+-1,""+-1,"",""));
				AppCore.settingsMap.put("serveraddress_orig", buildValueList("",""+-1,""+-1,"",""));
				AppCore.settingsMap.put("sipusername", buildValueList("",""+1,""+20,"",""));
				AppCore.settingsMap.put("password", buildValueList("",""+1,""+20,"",""));
				AppCore.settingsMap.put("settlevelbasic", buildValueList("true",""+-1 ,""+-1 ,"",""));

				AppCore.settingsMap.put("submenu_sipsettings", buildValueList("",""+6,""+0,"",""));
				AppCore.settingsMap.put("submenu_media", buildValueList("",""+6,""+0,"",""));
				AppCore.settingsMap.put("submenu_video", buildValueList("",""+6,""+2,"",""));
				AppCore.settingsMap.put("submenu_calldivert", buildValueList("",""+6,""+0,"",""));
				AppCore.settingsMap.put("submenu_profile", buildValueList("",""+6,""+0,"",""));
				AppCore.settingsMap.put("submenu_general", buildValueList("",""+6,""+0,"",""));
				AppCore.settingsMap.put("submenu_integrate", buildValueList("",""+6,""+4,"",""));

                // A tunnelingMode from 0 to 3 becomes the default. Any other value falls back to
                // 1, the Automatic entry.
                if(Engine.tunnelingMode>=0 && Engine.tunnelingMode<=3)
                    AppCore.settingsMap.put("usetunneling", buildValueList(""+Integer.toString(Engine.tunnelingMode),""+2,""+1,
					ctx.getResources().getString(R.string.usetunneling__Never) + "," + ctx.getResources().getString(R.string.usetunneling__Automatic) + "," + ctx.getResources().getString(R.string.usetunneling__Always),
					"0,1,2"));
                else
                    AppCore.settingsMap.put("usetunneling", buildValueList(""+1,""+2,""+1,
                    ctx.getResources().getString(R.string.usetunneling__Never) + "," + ctx.getResources().getString(R.string.usetunneling__Automatic) + "," + ctx.getResources().getString(R.string.usetunneling__Always),
                    "0,1,2"));
                AppCore.settingsMap.put("register", buildValueList(""+1,""+2,""+1,
                        ctx.getResources().getString(R.string.register__No) + "," + ctx.getResources().getString(R.string.register__Auto_Guess) + "," + ctx.getResources().getString(R.string.register__Yes),
                        "0,1,2"));
                AppCore.settingsMap.put("registerinterval", buildValueList(Long.toString(PhoneService.getConfig().registerInterval),""+1,""+1,"",""));

				// Labels here are literal English text, not string resources, so they are not
				// localized.
				AppCore.settingsMap.put("forcereregister", buildValueList(""+(PhoneService.getConfig().forceReregister),""+2,""+1,
						"No,Auto,Yes",
						"0,1,2"));

				AppCore.settingsMap.put("cfgcpuspeed",buildValueList(""+(PhoneService.getConfig().cpuSpeed),""+2,""+2,
					ctx.getResources().getString(R.string.cfgcpuspeed__Auto_guess) + "," + ctx.getResources().getString(R.string.cfgcpuspeed__Very_slow) + "," + ctx.getResources().getString(R.string.cfgcpuspeed__Slow) + "," + ctx.getResources().getString(R.string.cfgcpuspeed__Medium) + "," + ctx.getResources().getString(R.string.cfgcpuspeed__High) + "," + ctx.getResources().getString(R.string.cfgcpuspeed__Very_High),
					"0,1,2,3,4,5"));

				AppCore.settingsMap.put("cfgnetworkspeed", buildValueList(""+(PhoneService.getConfig().networkSpeed),""+2,""+2,
					ctx.getResources().getString(R.string.cfgnetworkspeed__Auto_guess) + "," + ctx.getResources().getString(R.string.cfgnetworkspeed__Slow) + "," + ctx.getResources().getString(R.string.cfgnetworkspeed__Normal) + "," + ctx.getResources().getString(R.string.cfgnetworkspeed__Fast),
					"0,1,2,3"));

				// Values skip 7, 9 and 12. Optimal is -1, and each later label takes the value at
				// the same position, so G729 is 8 and OPUS_UWB is 13.
				AppCore.settingsMap.put("codec", buildValueList(""+-1,""+3,""+2,
					ctx.getResources().getString(R.string.codec__Optimal) + "," + ctx.getResources().getString(R.string.codec__PCMU) + "," + ctx.getResources().getString(R.string.codec__PCMA) + "," + ctx.getResources().getString(R.string.codec__GSM) + "," + ctx.getResources().getString(R.string.codec__iLBC) + "," + ctx.getResources().getString(R.string.codec__SPEEX) + "," + ctx.getResources().getString(R.string.codec__SPEEX_WB) + "," + ctx.getResources().getString(R.string.codec__G729) + "," + ctx.getResources().getString(R.string.codec__OPUS) + "," + ctx.getResources().getString(R.string.codec__OPUS_WB) + "," + ctx.getResources().getString(R.string.codec__OPUS_UWB),
					"-1,1,2,3,4,5,6,8,10,11,13"));

				// Same value list as codec, with Auto in place of Optimal for -1.
				AppCore.settingsMap.put("prefcodec", buildValueList(""+-1,""+3,""+2,
						ctx.getResources().getString(R.string.prefcodec__Auto) + "," + ctx.getResources().getString(R.string.prefcodec__PCMU) + "," + ctx.getResources().getString(R.string.prefcodec__PCMA) + "," + ctx.getResources().getString(R.string.prefcodec__GSM) + "," + ctx.getResources().getString(R.string.prefcodec__iLBC) + "," + ctx.getResources().getString(R.string.prefcodec__SPEEX) + "," + ctx.getResources().getString(R.string.prefcodec__SPEEX_WB) + "," + ctx.getResources().getString(R.string.prefcodec__G729) + "," + ctx.getResources().getString(R.string.prefcodec__OPUS) + "," + ctx.getResources().getString(R.string.prefcodec__OPUS_WB) + "," + ctx.getResources().getString(R.string.prefcodec__OPUS_UWB),
						"-1,1,2,3,4,5,6,8,10,11,13"));

				AppCore.settingsMap.put("dtmfmode", buildValueList(""+(PhoneService.getConfig().dtmfMode),""+2,""+1,
					ctx.getResources().getString(R.string.dtmfmode__Disabled) + "," + ctx.getResources().getString(R.string.dtmfmode__Sip_INFO_method) + "," + ctx.getResources().getString(R.string.dtmfmode__Auto) + "," + ctx.getResources().getString(R.string.dtmfmode__Info_NTE) + "," + ctx.getResources().getString(R.string.dtmfmode__NTE) + "," + ctx.getResources().getString(R.string.dtmfmode__Inband)+ "," + ctx.getResources().getString(R.string.dtmfmode__Info_Inband),
					"0,1,2,3,4,5,6"));

				AppCore.settingsMap.put("audiorecorder", buildValueList(""+(PhoneService.getConfig().audioRecorder),""+2,""+2,
					ctx.getResources().getString(R.string.audiorecorder__Default) + "," + ctx.getResources().getString(R.string.audiorecorder__Auto_guess) + "," + ctx.getResources().getString(R.string.audiorecorder__Mic) + "," + ctx.getResources().getString(R.string.audiorecorder__Voice_call) + "," + ctx.getResources().getString(R.string.audiorecorder__Voice_downlink) + "," + ctx.getResources().getString(R.string.audiorecorder__Voice_uplink) + "," + ctx.getResources().getString(R.string.audiorecorder__Voice_communication),
					"0,1,2,3,4,5,6"));

				AppCore.settingsMap.put("audioplayer", buildValueList(""+(PhoneService.getConfig().audioPlayer),""+2,""+2,
					ctx.getResources().getString(R.string.audioplayer__Default) + "," + ctx.getResources().getString(R.string.audioplayer__Alarm_stream) + "," + ctx.getResources().getString(R.string.audioplayer__Music_playback) + "," + ctx.getResources().getString(R.string.audioplayer__Notifications_stream) + "," + ctx.getResources().getString(R.string.audioplayer__Ring_stream) + "," + ctx.getResources().getString(R.string.audioplayer__System_sounds) + "," + ctx.getResources().getString(R.string.audioplayer__Voice_call),
					Integer.MIN_VALUE+",4,3,5,2,1,0"));

				// Same pairing as audioplayer, with an eighth label, No change, mapped to 6.
				AppCore.settingsMap.put("speakerphoneplayer", buildValueList(""+(PhoneService.getConfig().speakerphonePlayer),""+2,""+2,
						ctx.getResources().getString(R.string.speakerphoneplayer__Default) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__Alarm_stream) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__Music_playback) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__Notifications_stream) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__Ring_stream) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__System_sounds) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__Voice_call) + "," + ctx.getResources().getString(R.string.speakerphoneplayer__No_change),
						Integer.MIN_VALUE+",4,3,5,2,1,0,6"));

				// Default 0 selects Auto guess.
				AppCore.settingsMap.put("speakerphoneoutput", buildValueList(""+0,""+2,""+2,
						ctx.getResources().getString(R.string.speakerphoneoutput__Auto_guess) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__Speaker) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__Speaker_and_mode) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__VoIP) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__Bluetooth) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__Normal) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__Mode_only) + "," + ctx.getResources().getString(R.string.speakerphoneoutput__No_changes),
						"0,1,2,3,4,5,6,7"));

				// No Default entry here. The six labels map to 4,3,5,2,1,0, the same values
				// audioplayer gives the same streams.
				AppCore.settingsMap.put("incomingcallalert", buildValueList(""+(PhoneService.getConfig().incomingCallAlert),""+2,""+2,
				ctx.getResources().getString(R.string.incomingcallalert__Alarm_stream) + "," + ctx.getResources().getString(R.string.incomingcallalert__Music_stream) + "," + ctx.getResources().getString(R.string.incomingcallalert__Notifications_stream) + "," + ctx.getResources().getString(R.string.incomingcallalert__Ring_stream) + "," + ctx.getResources().getString(R.string.incomingcallalert__System_sounds) + "," + ctx.getResources().getString(R.string.incomingcallalert__Voice_call_stream),
				"4,3,5,2,1,0"));

				AppCore.settingsMap.put("autousebluetooth", buildValueList(""+(PhoneService.getConfig().autoBluetooth),""+2,""+2,
						ctx.getResources().getString(R.string.autousebluetooth__Guess) + "," + ctx.getResources().getString(R.string.autousebluetooth__No) + "," + ctx.getResources().getString(R.string.autousebluetooth__Yes),
						"0,1,2"));

				AppCore.settingsMap.put("playring", buildValueList(""+(PhoneService.getConfig().playRing),""+2,""+2,
				ctx.getResources().getString(R.string.playring__No) + "," + ctx.getResources().getString(R.string.playring__For_incomming_calls) + "," + ctx.getResources().getString(R.string.playring__For_incomming_and_outgoing_calls),
				"0,1,2"));

				// Default 1 selects Auto.
				AppCore.settingsMap.put("playdisc", buildValueList(""+1,""+2,""+2,
				ctx.getResources().getString(R.string.playdisc__No) + "," + ctx.getResources().getString(R.string.playdisc__Auto) + "," + ctx.getResources().getString(R.string.playdisc__Always) + "," + ctx.getResources().getString(R.string.playdisc__Also),
				"0,1,2,3"));

				AppCore.settingsMap.put("volumein", buildValueList(""+50,""+4,""+2,"",""));
				AppCore.settingsMap.put("volumeout", buildValueList(""+50,""+4,""+2,"",""));

				AppCore.settingsMap.put("agc_orig", buildValueList(""+(PhoneService.getConfig().agcMode),""+2,""+2,
				ctx.getResources().getString(R.string.agc_orig__No) + "," + ctx.getResources().getString(R.string.agc_orig__Auto) + "," + ctx.getResources().getString(R.string.agc_orig__For_recording) + "," + ctx.getResources().getString(R.string.agc_orig__Both_for_recording_and_playback),
				"0,1,2,3"));

				// Default -1 selects Auto, the first entry. None is 0.
				AppCore.settingsMap.put("aec_orig", buildValueList(""+-1,""+8,""+2,
				ctx.getResources().getString(R.string.aec_orig__Auto) + "," + ctx.getResources().getString(R.string.aec_orig__None) + "," + ctx.getResources().getString(R.string.aec_orig__Software) + ","+ ctx.getResources().getString(R.string.aec_orig__Native) + "," + ctx.getResources().getString(R.string.aec_orig__Fast) + "," + ctx.getResources().getString(R.string.aec_orig__Decrease_volume),
				"-1,0,1,2,3,4"));

				AppCore.settingsMap.put("denoise_orig", buildValueList(""+(PhoneService.getConfig().denoiseMode),""+2,""+2,
				ctx.getResources().getString(R.string.denoise_orig__No) + "," + ctx.getResources().getString(R.string.denoise_orig__Auto) + "," + ctx.getResources().getString(R.string.denoise_orig__For_recording) + "," + ctx.getResources().getString(R.string.denoise_orig__Both_for_recording_and_playback),
				"0,1,2,3"));
				AppCore.settingsMap.put("plc_orig", buildValueList(""+(PhoneService.getConfig().plcMode),""+2,""+2,
				ctx.getResources().getString(R.string.plc_orig__No) + "," + ctx.getResources().getString(R.string.plc_orig__Automatic) + "," + ctx.getResources().getString(R.string.plc_orig__Yes),
				"0,1,2"));
				// Auto is -1 here, so No is 0 and Yes is 1.
				AppCore.settingsMap.put("silencesupress", buildValueList(""+(PhoneService.getConfig().silenceSuppress),""+2,""+2,
					ctx.getResources().getString(R.string.silencesupress__Auto) + "," + ctx.getResources().getString(R.string.silencesupress__No) + "," + ctx.getResources().getString(R.string.silencesupress__Yes),
					"-1,0,1"));

				AppCore.settingsMap.put("hardwaremedia", buildValueList(""+(PhoneService.getConfig().hardwareMedia),""+2,""+2,
					ctx.getResources().getString(R.string.hardwaremedia__Auto) + "," + ctx.getResources().getString(R.string.hardwaremedia__No) + "," + ctx.getResources().getString(R.string.hardwaremedia__Yes),
					"0,1,2"));

				AppCore.settingsMap.put("setqos", buildValueList(""+(PhoneService.getConfig().setQos),""+2,""+2,
					ctx.getResources().getString(R.string.setqos__Auto) + "," + ctx.getResources().getString(R.string.setqos__No) + "," + ctx.getResources().getString(R.string.setqos__Yes),
					"0,1,2"));

				AppCore.settingsMap.put("codecframecount", buildValueList(""+(PhoneService.getConfig().codecFrameCount),""+2,""+2,
						ctx.getResources().getString(R.string.codecframecount__Auto) + "," + ctx.getResources().getString(R.string.codecframecount__1) + "," + ctx.getResources().getString(R.string.codecframecount__2) + "," + ctx.getResources().getString(R.string.codecframecount__3) + "," + ctx.getResources().getString(R.string.codecframecount__4) + "," + ctx.getResources().getString(R.string.codecframecount__5) + "," + ctx.getResources().getString(R.string.codecframecount__6),
						"0,1,2,3,4,5,6"));

				AppCore.settingsMap.put("doublesendrtp", buildValueList(""+(PhoneService.getConfig().doubleSendRtp),""+2,""+2,
						ctx.getResources().getString(R.string.doublesendrtp__No) + "," + ctx.getResources().getString(R.string.doublesendrtp__Yes),
						"0,1"));

				AppCore.settingsMap.put("ringtimeout", buildValueList(Long.toString(PhoneService.getConfig().pollIntervalSeconds),""+1,""+1,"",""));
				AppCore.settingsMap.put("calltimeout", buildValueList(Long.toString(PhoneService.getConfig().callTimeout),""+1,""+1,"",""));

				AppCore.settingsMap.put("forcewifi", buildValueList(""+(PhoneService.getConfig().forceWifi),""+2,""+4,
				ctx.getResources().getString(R.string.forcewifi__No) + "," + ctx.getResources().getString(R.string.forcewifi__Auto) + "," + ctx.getResources().getString(R.string.forcewifi__Lock_in_call) + "," + ctx.getResources().getString(R.string.forcewifi__Network_lock) + "," + ctx.getResources().getString(R.string.forcewifi__Wifi_lock) + "," + ctx.getResources().getString(R.string.forcewifi__Extra_lock) + "," + ctx.getResources().getString(R.string.forcewifi__Ultra_lock),
				"0,1,2,3,4,5,6"));

				AppCore.settingsMap.put("unlockphone", buildValueList(new Boolean(PhoneService.getConfig().unlockPhone).toString(),""+0,""+4,"",""));

                AppCore.settingsMap.put("displaynotification", buildValueList(Integer.toString(Engine.displayNotificationMode),""+2,""+4,
				ctx.getResources().getString(R.string.displaynotification__Never) + "," + ctx.getResources().getString(R.string.displaynotification__On_calls) + "," + ctx.getResources().getString(R.string.displaynotification__Always),
				"0,1,2"));

				AppCore.settingsMap.put("proximitysensor", buildValueList(Integer.toString(PhoneService.getConfig().proximitySensor),""+2,""+4,
				ctx.getResources().getString(R.string.proximitysensor__No) + "," + ctx.getResources().getString(R.string.proximitysensor__Software) + "," + ctx.getResources().getString(R.string.proximitysensor__Hardware),
				"0,1,2"));

				// Force private IP is -1, so No is 0 and Force is 5.
				AppCore.settingsMap.put("use_stun", buildValueList(""+Engine.useStunMode,""+2,""+1,
				ctx.getResources().getString(R.string.use_stun__Force_private_IP) + "," + ctx.getResources().getString(R.string.use_stun__No) + "," + ctx.getResources().getString(R.string.use_stun__Stable_symetric_NAT) + "," + ctx.getResources().getString(R.string.use_stun__Stable_NAT) + "," + ctx.getResources().getString(R.string.use_stun__Symetric_NAT) + "," + ctx.getResources().getString(R.string.use_stun__Always) + "," + ctx.getResources().getString(R.string.use_stun__Force),
				"-1,0,1,2,3,4,5"));
				AppCore.settingsMap.put("fstunserver", buildValueList("",""+1,""+1,"",""));
				AppCore.settingsMap.put("prack", buildValueList(new Boolean(PhoneService.getConfig().prack).toString(),""+0,""+1,"",""));
		        AppCore.settingsMap.put("signalingport", buildValueList("",""+1,""+1,"",""));
		        AppCore.settingsMap.put("rtpport", buildValueList("",""+1,""+2,"",""));
		        AppCore.settingsMap.put("sendearlymedia", buildValueList("false",""+0,""+2,"",""));

		        AppCore.settingsMap.put("jittersize", buildValueList(""+(PhoneService.getConfig().jitterSize),""+2,""+2,
		        	ctx.getResources().getString(R.string.jittersize__No_jitter) + "," + ctx.getResources().getString(R.string.jittersize__Extra_small) + "," + ctx.getResources().getString(R.string.jittersize__Small) + "," + ctx.getResources().getString(R.string.jittersize__Normal) + "," + ctx.getResources().getString(R.string.jittersize__Big) + "," + ctx.getResources().getString(R.string.jittersize__Extra_big) + "," + ctx.getResources().getString(R.string.jittersize__Max),
		        	"0,1,2,3,4,5,6"));

				// Default -1 selects AutoGuess.
				AppCore.settingsMap.put("allowspeedup", buildValueList(""+-1,""+2,""+2,
					ctx.getResources().getString(R.string.allowspeedup__AutoGuess) + "," + ctx.getResources().getString(R.string.allowspeedup__No) + "," + ctx.getResources().getString(R.string.allowspeedup__Yes),
					"-1,0,1"));

		        AppCore.settingsMap.put("proxyaddress", buildValueList("",""+1,""+1,"",""));
		        AppCore.settingsMap.put("username", buildValueList("",""+1,""+1,"",""));
		        AppCore.settingsMap.put("displayname", buildValueList("",""+1,""+1,"",""));
				// 26 hard-coded labels against values 0 to 25. A new theme needs a label and a
				// value appended together.
				AppCore.settingsMap.put("theme", buildValueList(""+Engine.themeIndex,""+2,""+4,
					"Default,Light,Green,Green Light,Red,Red Light,Yellow,Yellow Light,Magenta,Magenta Light,Extra 1,Extra 2,Extra 3,Extra 4,Extra 5,Extra 6,Extra 7,Extra 8,Extra 9,Extra 10,Black,Blue2,iPhone,MZ,Droid,Custom",
					"0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25"));
				AppCore.settingsMap.put("showtheme", buildValueList(new Boolean(Engine.showTheme).toString(),""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("email", buildValueList("",""+1,""+4,"",""));
				AppCore.settingsMap.put("textmessaging", buildValueList(Integer.toString(Engine.textMessagingMode),""+2,""+1,
					ctx.getResources().getString(R.string.textmessaging__Auto_guess_or_Ask) + "," + ctx.getResources().getString(R.string.textmessaging__Disable_all) + "," + ctx.getResources().getString(R.string.textmessaging__Disable_incoming) + "," + ctx.getResources().getString(R.string.textmessaging__Disable_outgoing) + "," + ctx.getResources().getString(R.string.textmessaging__SMS_API) + "," + ctx.getResources().getString(R.string.textmessaging__Native_SMS) + "," + ctx.getResources().getString(R.string.textmessaging__Voip_SMS) + "," + ctx.getResources().getString(R.string.textmessaging__Voip_IM),
					"-1,0,1,2,3,4,5,6"));

				AppCore.settingsMap.put("textmessaging_dontask", buildValueList("def",""+-1,""+-1,"",""));

				// Default 1 selects Ask.
				AppCore.settingsMap.put("savetocontacts", buildValueList(""+1,""+2,""+4,
						ctx.getResources().getString(R.string.savetocontacts__No) + "," + ctx.getResources().getString(R.string.savetocontacts__Ask) + "," + ctx.getResources().getString(R.string.savetocontacts__Yes),
						"0,1,2"));

                AppCore.settingsMap.put("call_access", buildValueList("",""+7,""+4,"",""));

		        // Values are not in label order: No 0, Answer 1, Forward 2, Transfer 5, Ignore 3
		        // and Reject 4.
		        AppCore.settingsMap.put("autoanswer_forward", buildValueList(""+(PhoneService.getConfig().autoAnswerForward),""+2,""+3,
						ctx.getResources().getString(R.string.autoanswer_forward__No) + "," + ctx.getResources().getString(R.string.autoanswer_forward__Answer) + "," + ctx.getResources().getString(R.string.autoanswer_forward__Forward) + "," + ctx.getResources().getString(R.string.autoanswer_forward__Transfer) + "," + ctx.getResources().getString(R.string.autoanswer_forward__Ignore) + "," + ctx.getResources().getString(R.string.autoanswer_forward__Reject),
						"0,1,2,5,3,4"));
				// Labels map to -1,1,6,5,7,8 in order, so Default is -1 and the values are not
				// contiguous.
				AppCore.settingsMap.put("transfertype", buildValueList(""+(PhoneService.getConfig().transferType),""+2,""+3,
					ctx.getResources().getString(R.string.transfertype__Default) + "," + ctx.getResources().getString(R.string.transfertype__Unattended_drop) + "," + ctx.getResources().getString(R.string.transfertype__Unattended_with_hold) + "," + ctx.getResources().getString(R.string.transfertype__Attanded) + "," + ctx.getResources().getString(R.string.transfertype__with_no_hold) + "," + ctx.getResources().getString(R.string.transfertype__with_conf),
					"-1,1,6,5,7,8"));
				AppCore.settingsMap.put("transfwithreplace", buildValueList(""+(PhoneService.getConfig().transfWithReplace),""+2,""+3,
					ctx.getResources().getString(R.string.transfwithreplace__Auto) + "," + ctx.getResources().getString(R.string.transfwithreplace__No) + "," + ctx.getResources().getString(R.string.transfwithreplace__Yes),
					"-1,0,1"));

                // per-slot transfer options (slots 1..10), hidden from the UI
                AppCore.settingsMap.put("transfertype1", buildValueList(""+(PhoneService.getConfig().transferType1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace1", buildValueList(""+(PhoneService.getConfig().transfWithReplace1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace1", buildValueList(""+(PhoneService.getConfig().allowReplace1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer1", buildValueList(""+(PhoneService.getConfig().discontTransfer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer1", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer1", buildValueList(""+(PhoneService.getConfig().inverseTransfer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay1", buildValueList(""+(PhoneService.getConfig().transferDelay1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer1", buildValueList(""+(PhoneService.getConfig().newDialogForRefer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer1", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer1", buildValueList(""+(PhoneService.getConfig().holdOnTransfer1),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype2", buildValueList(""+(PhoneService.getConfig().transferType2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace2", buildValueList(""+(PhoneService.getConfig().transfWithReplace2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace2", buildValueList(""+(PhoneService.getConfig().allowReplace2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer2", buildValueList(""+(PhoneService.getConfig().discontTransfer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer2", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer2", buildValueList(""+(PhoneService.getConfig().inverseTransfer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay2", buildValueList(""+(PhoneService.getConfig().transferDelay2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer2", buildValueList(""+(PhoneService.getConfig().newDialogForRefer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer2", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer2", buildValueList(""+(PhoneService.getConfig().holdOnTransfer2),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype3", buildValueList(""+(PhoneService.getConfig().transferType3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace3", buildValueList(""+(PhoneService.getConfig().transfWithReplace3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace3", buildValueList(""+(PhoneService.getConfig().allowReplace3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer3", buildValueList(""+(PhoneService.getConfig().discontTransfer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer3", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer3", buildValueList(""+(PhoneService.getConfig().inverseTransfer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay3", buildValueList(""+(PhoneService.getConfig().transferDelay3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer3", buildValueList(""+(PhoneService.getConfig().newDialogForRefer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer3", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer3", buildValueList(""+(PhoneService.getConfig().holdOnTransfer3),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype4", buildValueList(""+(PhoneService.getConfig().transferType4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace4", buildValueList(""+(PhoneService.getConfig().transfWithReplace4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace4", buildValueList(""+(PhoneService.getConfig().allowReplace4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer4", buildValueList(""+(PhoneService.getConfig().discontTransfer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer4", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer4", buildValueList(""+(PhoneService.getConfig().inverseTransfer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay4", buildValueList(""+(PhoneService.getConfig().transferDelay4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer4", buildValueList(""+(PhoneService.getConfig().newDialogForRefer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer4", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer4", buildValueList(""+(PhoneService.getConfig().holdOnTransfer4),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype5", buildValueList(""+(PhoneService.getConfig().transferType5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace5", buildValueList(""+(PhoneService.getConfig().transfWithReplace5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace5", buildValueList(""+(PhoneService.getConfig().allowReplace5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer5", buildValueList(""+(PhoneService.getConfig().discontTransfer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer5", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer5", buildValueList(""+(PhoneService.getConfig().inverseTransfer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay5", buildValueList(""+(PhoneService.getConfig().transferDelay5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer5", buildValueList(""+(PhoneService.getConfig().newDialogForRefer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer5", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer5", buildValueList(""+(PhoneService.getConfig().holdOnTransfer5),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype6", buildValueList(""+(PhoneService.getConfig().transferType6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace6", buildValueList(""+(PhoneService.getConfig().transfWithReplace6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace6", buildValueList(""+(PhoneService.getConfig().allowReplace6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer6", buildValueList(""+(PhoneService.getConfig().discontTransfer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer6", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer6", buildValueList(""+(PhoneService.getConfig().inverseTransfer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay6", buildValueList(""+(PhoneService.getConfig().transferDelay6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer6", buildValueList(""+(PhoneService.getConfig().newDialogForRefer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer6", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer6", buildValueList(""+(PhoneService.getConfig().holdOnTransfer6),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype7", buildValueList(""+(PhoneService.getConfig().transferType7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace7", buildValueList(""+(PhoneService.getConfig().transfWithReplace7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace7", buildValueList(""+(PhoneService.getConfig().allowReplace7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer7", buildValueList(""+(PhoneService.getConfig().discontTransfer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer7", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer7", buildValueList(""+(PhoneService.getConfig().inverseTransfer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay7", buildValueList(""+(PhoneService.getConfig().transferDelay7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer7", buildValueList(""+(PhoneService.getConfig().newDialogForRefer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer7", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer7", buildValueList(""+(PhoneService.getConfig().holdOnTransfer7),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype8", buildValueList(""+(PhoneService.getConfig().transferType8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace8", buildValueList(""+(PhoneService.getConfig().transfWithReplace8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace8", buildValueList(""+(PhoneService.getConfig().allowReplace8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer8", buildValueList(""+(PhoneService.getConfig().discontTransfer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer8", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer8", buildValueList(""+(PhoneService.getConfig().inverseTransfer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay8", buildValueList(""+(PhoneService.getConfig().transferDelay8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer8", buildValueList(""+(PhoneService.getConfig().newDialogForRefer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer8", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer8", buildValueList(""+(PhoneService.getConfig().holdOnTransfer8),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype9", buildValueList(""+(PhoneService.getConfig().transferType9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace9", buildValueList(""+(PhoneService.getConfig().transfWithReplace9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace9", buildValueList(""+(PhoneService.getConfig().allowReplace9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer9", buildValueList(""+(PhoneService.getConfig().discontTransfer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer9", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer9", buildValueList(""+(PhoneService.getConfig().inverseTransfer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay9", buildValueList(""+(PhoneService.getConfig().transferDelay9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer9", buildValueList(""+(PhoneService.getConfig().newDialogForRefer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer9", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer9", buildValueList(""+(PhoneService.getConfig().holdOnTransfer9),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfertype10", buildValueList(""+(PhoneService.getConfig().transferType10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transfwithreplace10", buildValueList(""+(PhoneService.getConfig().transfWithReplace10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("allowreplace10", buildValueList(""+(PhoneService.getConfig().allowReplace10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("discontransfer10", buildValueList(""+(PhoneService.getConfig().discontTransfer10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("disconincomingrefer10", buildValueList(""+(PhoneService.getConfig().disconIncomingRefer10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("inversetransfer10", buildValueList(""+(PhoneService.getConfig().inverseTransfer10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("transferdelay10", buildValueList(""+(PhoneService.getConfig().transferDelay10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("newdialogforrefer10", buildValueList(""+(PhoneService.getConfig().newDialogForRefer10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("useserverdomainforrefer10", buildValueList(""+(PhoneService.getConfig().useServerDomainForRefer10),""+-1,""+-1,"",""));
                AppCore.settingsMap.put("holdontransfer10", buildValueList(""+(PhoneService.getConfig().holdOnTransfer10),""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername1", buildValueList(Engine.transferName1,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername2", buildValueList(Engine.transferName2,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername3", buildValueList(Engine.transferName3,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername4", buildValueList(Engine.transferName4,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername5", buildValueList(Engine.transferName5,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername6", buildValueList(Engine.transferName6,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername7", buildValueList(Engine.transferName7,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername8", buildValueList(Engine.transferName8,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername9", buildValueList(Engine.transferName9,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("transfername10", buildValueList(Engine.transferName10,""+-1,""+-1,"",""));

				AppCore.settingsMap.put("callforwardonbusy", buildValueList(PhoneService.getConfig().callForwardOnBusy,""+1,""+3,"",""));

                // Auto is listed first but carries value 3, so the default "3" selects Auto.
                // Reject, Allow and Forward map to 0, 1 and 2.
                AppCore.settingsMap.put("rejectonvoipbusy", buildValueList("3",""+2,""+3,
					ctx.getResources().getString(R.string.rejectonvoipbusy__Auto) + "," + ctx.getResources().getString(R.string.rejectonvoipbusy__Reject_calls) + "," + ctx.getResources().getString(R.string.rejectonvoipbusy__Allow_calls) + "," + ctx.getResources().getString(R.string.rejectonvoipbusy__Forward_calls),
					"3,0,1,2"));
                AppCore.settingsMap.put("rejectonphonebusy", buildValueList(""+(PhoneService.getConfig().rejectOnPhoneBusy),""+2,""+3,
                ctx.getResources().getString(R.string.rejectonphonebusy__Reject_calls) + "," + ctx.getResources().getString(R.string.rejectonphonebusy__Allow_calls) + "," + ctx.getResources().getString(R.string.rejectonphonebusy__Forward_calls),
                "0,1,2"));
                AppCore.settingsMap.put("rejectphoneonvoipbusy", buildValueList(""+(PhoneService.getConfig().rejectPhoneOnVoipBusy),""+2,""+3,
						ctx.getResources().getString(R.string.rejectphoneonvoipbusy__Allow_calls) + "," + ctx.getResources().getString(R.string.rejectphoneonvoipbusy__Reject_calls),
						"0,1"));

		        AppCore.settingsMap.put("voicemail", buildValueList(Engine.voicemailNumber,""+1,""+3,"",""));
		        AppCore.settingsMap.put("techprefix", buildValueList(PhoneService.getConfig().techPrefix,""+1,""+3,"",""));
		        AppCore.settingsMap.put("filters", buildValueList("",""+5,""+3,"",""));

				// The default "1" is below the floor of 5 that the log block enforces once log is
				// true. With log false the level stays as stored.
				AppCore.settingsMap.put("loglevel", buildValueList("1",""+1,""+4,"",""));
		        AppCore.settingsMap.put("log", buildValueList("false",""+0,""+4,"",""));
		        AppCore.settingsMap.put("auliansw", buildValueList("",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("auliansw2", buildValueList("0",""+-1,""+-1,"",""));

                // Records the code version at the time these defaults were written.
                AppCore.settingsMap.put("code_version", buildValueList(Integer.toString(AppCore.getInstance().getCodeVersion()),""+-1,""+-1,"",""));

				// branding values: a non-empty override wins over the resource default
				String s = ctx.getResources().getString(R.string.app_name).trim();
				// Only a non-empty override replaces the resource value. The trim comes after the
				// check, so an override of only spaces yields an empty value, not the resource
				// default.
				if(Engine.appNameOverride!=null && Engine.appNameOverride.length()>0)
					s=Engine.appNameOverride.trim();
				AppCore.settingsMap.put("app_name", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.new_user_reg_uri).trim();
				if(Engine.newUserRegUriOverride!=null && Engine.newUserRegUriOverride.length()>0)
					s=Engine.newUserRegUriOverride.trim();
				AppCore.settingsMap.put("new_user_reg_uri", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.provider_uri).trim();
				if(Engine.providerUriOverride!=null && Engine.providerUriOverride.length()>0)
					s=Engine.providerUriOverride.trim();
				AppCore.settingsMap.put("provider_uri", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.account_uri).trim();
				if(Engine.accountUriOverride!=null && Engine.accountUriOverride.length()>0)
					s=Engine.accountUriOverride.trim();
				AppCore.settingsMap.put("account_uri", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.recharge_uri).trim();
				if(Engine.rechargeUriOverride!=null && Engine.rechargeUriOverride.length()>0)
					s=Engine.rechargeUriOverride.trim();
				AppCore.settingsMap.put("recharge_uri", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.p2p_uri).trim();
				if(Engine.p2pUriOverride!=null && Engine.p2pUriOverride.length()>0)
					s=Engine.p2pUriOverride.trim();
				AppCore.settingsMap.put("p2p_uri", buildValueList(s,""+1,""+3,"",""));

				s = ctx.getResources().getString(R.string.callback_uri).trim();
				if(Engine.callbackUriOverride!=null && Engine.callbackUriOverride.length()>0)
					s=Engine.callbackUriOverride.trim();
				AppCore.settingsMap.put("callback_uri", buildValueList(s,""+1,""+3,"",""));

				s = ctx.getResources().getString(R.string.sms_uri).trim();
				if(Engine.smsUriOverride!=null && Engine.smsUriOverride.length()>0)
					s=Engine.smsUriOverride.trim();
				AppCore.settingsMap.put("sms_uri", buildValueList(s,""+1,""+3,"",""));

				// No override applies here; the resource string is always used.
				s = ctx.getResources().getString(R.string.sms_uri_recieve).trim();
				AppCore.settingsMap.put("sms_uri_recieve", buildValueList(s,""+-1,""+-1,"",""));

				s = ctx.getResources().getString(R.string.balance_uri).trim();
				if(Engine.balanceUriOverride!=null && Engine.balanceUriOverride.length()>0)
					s=Engine.balanceUriOverride.trim();
				AppCore.settingsMap.put("balance_uri", buildValueList(s,""+1,""+3,"",""));

				s = ctx.getResources().getString(R.string.rating_uri).trim();
				if(Engine.ratingUriOverride!=null && Engine.ratingUriOverride.length()>0)
					s=Engine.ratingUriOverride.trim();
				AppCore.settingsMap.put("rating_uri", buildValueList(s,""+1,""+3,"",""));

				// No resource fallback: the value stays empty unless companyNameOverride is
				// non-empty.
				s = "";
				if(Engine.companyNameOverride!=null && Engine.companyNameOverride.length()>0)
					s=Engine.companyNameOverride.trim();
				AppCore.settingsMap.put("companyname", buildValueList(s,""+-1,""+-1,"",""));

		        AppCore.settingsMap.put("last_callback_nr", buildValueList("",""+-1,""+-1,"",""));

                AppCore.settingsMap.put("usevoip", buildValueList(Integer.toString(Engine.useVoipMode),""+2,""+3,
					ctx.getResources().getString(R.string.usevoip__never) + "," + ctx.getResources().getString(R.string.usevoip__on_wifi) + "," + ctx.getResources().getString(R.string.usevoip__very_good_network) + "," + ctx.getResources().getString(R.string.usevoip__medium_network) + "," + ctx.getResources().getString(R.string.usevoip__any_network) + "," + ctx.getResources().getString(R.string.usevoip__cannot_register)+ "," + ctx.getResources().getString(R.string.usevoip__no_network)+ "," + ctx.getResources().getString(R.string.usevoip__always),
					"0,1,2,3,4,5,6,7"));

				// Taken as is, without the trim and non-empty check used for the branding strings
				// above.
				s = Engine.accessNumber;
		        AppCore.settingsMap.put("accessnumber", buildValueList(s,""+1,""+3,"",""));
		        AppCore.settingsMap.put("accounts", buildValueList(""+"",""+5,""+1,"",""));
		        AppCore.settingsMap.put("reset_settings", buildValueList(""+"",""+8,""+4,"",""));
                AppCore.settingsMap.put("androidvoicerecording", buildValueList("false",""+0,""+4,"",""));

        		AppCore.settingsMap.put("ringtone", buildValueList("",""+8,""+4,
					ctx.getResources().getString(R.string.ringtone__Ringtone1) + "," + ctx.getResources().getString(R.string.ringtone__Ringtone2) + "," + ctx.getResources().getString(R.string.ringtone__Ringtone3),
					"0,1,2"));

        		AppCore.settingsMap.put("changesptoring", buildValueList(Integer.toString(PhoneService.getConfig().changeSpToRing),""+2,""+1,
        			ctx.getResources().getString(R.string.changesptoring__Do_nothing) + "," + ctx.getResources().getString(R.string.changesptoring__Change_to_ring) + "," + ctx.getResources().getString(R.string.changesptoring__Start_to_ring) + "," + ctx.getResources().getString(R.string.changesptoring__Start_media_and_playnack) + "," + ctx.getResources().getString(R.string.changesptoring__Change_to_ring_start_media),
        			"0,1,2,3,4"));

                AppCore.settingsMap.put("transport", buildValueList(Integer.toString(PhoneService.getConfig().transport),""+2,""+1,
					ctx.getResources().getString(R.string.transport__Auto) + "," + ctx.getResources().getString(R.string.transport__UDP) + "," + ctx.getResources().getString(R.string.transport__TCP) + "," + ctx.getResources().getString(R.string.transport__TLS) + "," + ctx.getResources().getString(R.string.transport__HTTP_tunneling) + "," + ctx.getResources().getString(R.string.transport__HTTP_proxy_connect),
					"-1,0,1,2,3,4"));
                AppCore.settingsMap.put("defmute", buildValueList(""+(PhoneService.getConfig().defMute),""+2,""+2,
					ctx.getResources().getString(R.string.defmute__Default) + "," + ctx.getResources().getString(R.string.defmute__Both) + "," + ctx.getResources().getString(R.string.defmute__Speakers_only) + "," + ctx.getResources().getString(R.string.defmute__Mic_only),
					"2,3,1,2"));
		        AppCore.settingsMap.put("automute", buildValueList(""+(PhoneService.getConfig().autoMute),""+2,""+3,
					ctx.getResources().getString(R.string.automute__No) + "," + ctx.getResources().getString(R.string.automute__On_incoming_call) + "," + ctx.getResources().getString(R.string.automute__On_outgoing_call) + "," + ctx.getResources().getString(R.string.automute__On_incoming_and_outgoing_calls)+ "," + ctx.getResources().getString(R.string.automute__On_other_line_button_click),
					"0,1,2,3,4"));
		        AppCore.settingsMap.put("autohold", buildValueList(""+(PhoneService.getConfig().autoHold),""+2,""+3,
					ctx.getResources().getString(R.string.autohold__No) + "," + ctx.getResources().getString(R.string.autohold__On_incoming_call) + "," + ctx.getResources().getString(R.string.autohold__On_outgoing_call) + "," + ctx.getResources().getString(R.string.autohold__On_incoming_and_outgoing_calls)+ "," + ctx.getResources().getString(R.string.autohold__On_other_line_button_click),
					"0,1,2,3,4"));

				AppCore.settingsMap.put("customsipheader", buildValueList(PhoneService.getConfig().errorCount,""+1,""+1,"",""));

				AppCore.settingsMap.put("checksrvrecords", buildValueList(Integer.toString(PhoneService.getConfig().checkSrvRecords),""+2,""+1,
				ctx.getResources().getString(R.string.checksrvrecords__Auto) + "," + ctx.getResources().getString(R.string.checksrvrecords__Dont) + "," + ctx.getResources().getString(R.string.checksrvrecords__lookup_arecord) + "," + ctx.getResources().getString(R.string.checksrvrecords__lookup_srv_voip) + "," + ctx.getResources().getString(R.string.checksrvrecords__lookup_srv_2) + "," + ctx.getResources().getString(R.string.checksrvrecords__check_also),
				"-1,0,1,2,3,4"));

				AppCore.settingsMap.put("sendrtponmuted", buildValueList(new Boolean(PhoneService.getConfig().bootCompleted).toString(),""+0,""+2,"",""));

				AppCore.settingsMap.put("capabilityrequest", buildValueList("false",""+0,""+1,"",""));

				AppCore.settingsMap.put("devtest", buildValueList("0,0,0,0,0,0,0,0,0",""+8,""+1,"",""));

				AppCore.settingsMap.put("enableaudio", buildValueList(new Boolean(PhoneService.getConfig().enableAudio).toString(),""+0,""+3,"",""));
		        AppCore.settingsMap.put("settobasefunctionality", buildValueList("true",""+8,""+0,"",""));

				AppCore.settingsMap.put("dialerintegration", buildValueList(Integer.toString(Engine.dialerIntegrationMode),""+2,""+5,
				ctx.getResources().getString(R.string.dialerintegration__Disabled) + "," + ctx.getResources().getString(R.string.dialerintegration__Ask) + "," + ctx.getResources().getString(R.string.dialerintegration__Always_voip) + "," + ctx.getResources().getString(R.string.dialerintegration__Always_native),
				"0,1,2,3"));

				// Default 0 selects Auto.
				AppCore.settingsMap.put("screenrotation", buildValueList(""+0,""+2,""+4,
					ctx.getResources().getString(R.string.screenrotation__Auto) + "," + ctx.getResources().getString(R.string.screenrotation__No) + "," + ctx.getResources().getString(R.string.screenrotation__Yes),
					"0,1,2"));

				AppCore.settingsMap.put("audiobufferlength", buildValueList(Integer.toString(PhoneService.getConfig().audioBufferLength),""+1,""+2,"",""));
				AppCore.settingsMap.put("keepaliveival", buildValueList(Long.toString(PhoneService.getConfig().keepAliveInterval),""+1,""+1,"",""));

				AppCore.settingsMap.put("cpualwayspartiallock", buildValueList(Boolean.toString(PhoneService.getConfig().cpuAlwaysPartialLock),""+0,""+4,"",""));

				AppCore.settingsMap.put("disablewbforpstn",buildValueList(""+(PhoneService.getConfig().disableWbForPstn),""+2,""+2,
					ctx.getResources().getString(R.string.disablewbforpstn__No) + "," + ctx.getResources().getString(R.string.disablewbforpstn__Yes) + "," + ctx.getResources().getString(R.string.disablewbforpstn__Yes_always),
					"0,1,2"));


				// Taken as is, like accessnumber, with no trim or non-empty check.
				s = Engine.callbackAccessNumber;
		        AppCore.settingsMap.put("callback_accessnumber", buildValueList(s,""+1,""+3,"",""));
				AppCore.settingsMap.put("storecallhistory", buildValueList(Integer.toString(Engine.storeCallHistoryMode),""+2,""+4,
				ctx.getResources().getString(R.string.storecallhistory__Local_Native) + "," + ctx.getResources().getString(R.string.storecallhistory__Local) + "," + ctx.getResources().getString(R.string.storecallhistory__Native) + "," + ctx.getResources().getString(R.string.storecallhistory__No_history),
				"0,1,2,3"));

				AppCore.settingsMap.put("keepdeviceawakeincall", buildValueList(Integer.toString(PhoneService.getConfig().keepDeviceAwakeInCall),""+2,""+4,
				ctx.getResources().getString(R.string.keepdeviceawakeincall__No) + "," + ctx.getResources().getString(R.string.keepdeviceawakeincall__Basic_only) + "," + ctx.getResources().getString(R.string.keepdeviceawakeincall__Auto) + "," + ctx.getResources().getString(R.string.keepdeviceawakeincall__Full_then_partial) + "," + ctx.getResources().getString(R.string.keepdeviceawakeincall__Always_full),
				"0,1,2,3,4"));

				AppCore.settingsMap.put("speakermode", buildValueList(""+(PhoneService.getConfig().speakerMode),""+2,""+2,
					ctx.getResources().getString(R.string.speakermode__Auto) + "," + ctx.getResources().getString(R.string.speakermode__Never) + "," + ctx.getResources().getString(R.string.speakermode__Always),
					"0,1,2"));

				AppCore.settingsMap.put("focusaudio",buildValueList(""+(PhoneService.getConfig().focusAudio),""+2,""+2,
					ctx.getResources().getString(R.string.focusaudio__Auto_guess) + "," + ctx.getResources().getString(R.string.focusaudio__No) + "," + ctx.getResources().getString(R.string.focusaudio__Yes),
					"0,1,2"));

				AppCore.settingsMap.put("useroutingapi",buildValueList(""+(PhoneService.getConfig().useRoutingApi),""+2,""+2,
						ctx.getResources().getString(R.string.useroutingapi__Auto) + "," + ctx.getResources().getString(R.string.useroutingapi__No) + "," + ctx.getResources().getString(R.string.useroutingapi__Yes),
						"0,1,2"));

				AppCore.settingsMap.put("integrateifwifionly", buildValueList("false",""+0,""+5,"",""));

		        AppCore.settingsMap.put("nativefilterallow", buildValueList("",""+1,""+5,"",""));
		        AppCore.settingsMap.put("nativefilterblock", buildValueList("",""+1,""+5,"",""));

				s = "";
				if(Engine.supportPageUri!=null && Engine.supportPageUri.length()>0)
					s=Engine.supportPageUri.trim();
				AppCore.settingsMap.put("supportpageuri", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.supportMail!=null && Engine.supportMail.length()>0)
					s=Engine.supportMail.trim();
				AppCore.settingsMap.put("supportmail", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.helpUrl!=null && Engine.helpUrl.length()>0)
					s=Engine.helpUrl.trim();
				AppCore.settingsMap.put("helpurl", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.licenseUrl!=null && Engine.licenseUrl.length()>0)
					s=Engine.licenseUrl.trim();
				AppCore.settingsMap.put("licenseurl", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuUrl!=null && Engine.extraMenuUrl.length()>0)
					s=Engine.extraMenuUrl.trim();
				AppCore.settingsMap.put("extramenuurl", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt!=null && Engine.extraMenuTxt.length()>0)
					s=Engine.extraMenuTxt.trim();
				AppCore.settingsMap.put("extramenutxt", buildValueList(s,""+-1,""+-1,"",""));


				s = "";
				if(Engine.extraMenuUrl1!=null && Engine.extraMenuUrl1.length()>0)
					s=Engine.extraMenuUrl1.trim();
				AppCore.settingsMap.put("extramenuurl1", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt1!=null && Engine.extraMenuTxt1.length()>0)
					s=Engine.extraMenuTxt1.trim();
				AppCore.settingsMap.put("extramenutxt1", buildValueList(s,""+-1,""+-1,"",""));


				s = "";
				if(Engine.extraMenuUrl2!=null && Engine.extraMenuUrl2.length()>0)
					s=Engine.extraMenuUrl2.trim();
				AppCore.settingsMap.put("extramenuurl2", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt2!=null && Engine.extraMenuTxt2.length()>0)
					s=Engine.extraMenuTxt2.trim();
				AppCore.settingsMap.put("extramenutxt2", buildValueList(s,""+-1,""+-1,"",""));


				s = "";
				if(Engine.extraMenuUrl3!=null && Engine.extraMenuUrl3.length()>0)
					s=Engine.extraMenuUrl3.trim();
				AppCore.settingsMap.put("extramenuurl3", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt3!=null && Engine.extraMenuTxt3.length()>0)
					s=Engine.extraMenuTxt3.trim();
				AppCore.settingsMap.put("extramenutxt3", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuUrl4!=null && Engine.extraMenuUrl4.length()>0)
					s=Engine.extraMenuUrl4.trim();
				AppCore.settingsMap.put("extramenuurl4", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt4!=null && Engine.extraMenuTxt4.length()>0)
					s=Engine.extraMenuTxt4.trim();
				AppCore.settingsMap.put("extramenutxt4", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuUrl5!=null && Engine.extraMenuUrl5.length()>0)
					s=Engine.extraMenuUrl5.trim();
				AppCore.settingsMap.put("extramenuurl5", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.extraMenuTxt5!=null && Engine.extraMenuTxt5.length()>0)
					s=Engine.extraMenuTxt5.trim();
				AppCore.settingsMap.put("extramenutxt5", buildValueList(s,""+-1,""+-1,"",""));


		        AppCore.settingsMap.put("proversioncallcount", buildValueList(""+"0",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("magicnumber", buildValueList(""+"99",""+-1,""+-1,"",""));

		        AppCore.settingsMap.put("upgradesettfromdatabase", buildValueList("true",""+-1,""+-1,"",""));


				// Default "4" is the second value, On Request. Values step by 2 from 2 to 10.
				AppCore.settingsMap.put("cfgvideo", buildValueList("4",""+2,""+8,
				ctx.getResources().getString(R.string.cfgvideo__Never) + "," + ctx.getResources().getString(R.string.cfgvideo__On_Request) + "," + ctx.getResources().getString(R.string.cfgvideo__Ask) + "," + ctx.getResources().getString(R.string.cfgvideo__Autoaccept) +  "," + ctx.getResources().getString(R.string.cfgvideo__Always),
				"2,4,6,8,10"));

				// Labels map to 0,4,6,8,10,12, so Auto is 0 and Low starts at 4.
				AppCore.settingsMap.put("video_quality",buildValueList(""+(PhoneService.getConfig().videoQuality),""+2,""+8,
				ctx.getResources().getString(R.string.video_profile__Auto) + "," + ctx.getResources().getString(R.string.video_profile__Low) + "," + ctx.getResources().getString(R.string.video_profile__Medium) + "," + ctx.getResources().getString(R.string.video_profile__High) + "," + ctx.getResources().getString(R.string.video_profile__Ultra) + "," + ctx.getResources().getString(R.string.video_profile__Extra),
				"0,4,6,8,10,12"));

				AppCore.settingsMap.put("use_h263", buildValueList(new Boolean(true).toString(),""+0,""+8,"",""));

				AppCore.settingsMap.put("use_h264", buildValueList(new Boolean(true).toString(),""+0,""+8,"",""));
				AppCore.settingsMap.put("use_vp8", buildValueList(new Boolean(true).toString(),""+0,""+8,"",""));
				AppCore.settingsMap.put("use_vp9", buildValueList(new Boolean(true).toString(),""+0,""+8,"",""));

		        AppCore.settingsMap.put("lastautoprov", buildValueList("0",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("loglastusage", buildValueList("0",""+-1,""+-1,"",""));

		        // The first slot depends on the config version. Version 1400 or above gives
		        // "0,5,9,8,10,12,1,3,-2". Below 1400, or with a null config, it gives
		        // "-2,5,9,8,10,12,1,3,-2".
		        String callFunctionsUsage = (PhoneService.getConfig() != null && PhoneService.getConfig().getVersionNumber() >= 1400 ? "0" : "-2") + ",5,9,8,10,12,1,3,-2";
		        AppCore.settingsMap.put("callfunctionsbtnusage", buildValueList(callFunctionsUsage,""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("callfunctions_lastclicked", buildValueList("",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("redial", buildValueList("",""+-1,""+-1,"",""));

	            AppCore.settingsMap.put("vibrate", buildValueList("" + PhoneService.getConfig().vibrate, "" + 2, "" + 4,
	                ctx.getResources().getString(R.string.vibrate__Auto) + "," + ctx.getResources().getString(R.string.vibrate__Never) + "," + ctx.getResources().getString(R.string.vibrate__Always),
	                "0,1,2"));
	            AppCore.settingsMap.put("video_fps", buildValueList("" + 0, "" + 1, "" + 8, "", ""));

	            AppCore.settingsMap.put("setfinalcodec", buildValueList(Integer.toString(PhoneService.getConfig().setFinalCodec),""+2,""+2,
	            	ctx.getResources().getString(R.string.setfinalcodec__Never) + "," + ctx.getResources().getString(R.string.setfinalcodec__Auto) + "," + ctx.getResources().getString(R.string.setfinalcodec__On_multiple_codec) + "," + ctx.getResources().getString(R.string.setfinalcodec__Always),
	            	"0,1,2,3"));

	            // Default 1 selects On symmetric NAT. The last label maps to 9, not 4.
	            AppCore.settingsMap.put("use_rport", buildValueList(""+1,""+2,""+1,
				ctx.getResources().getString(R.string.use_rport__No) + "," + ctx.getResources().getString(R.string.use_rport__On_simmetric_nat) + "," + ctx.getResources().getString(R.string.use_rport__Always) + "," + ctx.getResources().getString(R.string.use_rport__Even_on_public_ip) + "," + ctx.getResources().getString(R.string.use_rport__Request_but_dont_use),
				"0,1,2,3,9"));

	            AppCore.settingsMap.put("natopenpackets", buildValueList(Integer.toString(PhoneService.getConfig().natOpenPackets),""+1,""+1,"",""));

	            AppCore.settingsMap.put("video_accept_checkbox", buildValueList("false",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("successfulcalls", buildValueList(""+0,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("wasrated", buildValueList(""+0,""+-1,""+-1,"",""));
				AppCore.settingsMap.put("lastratedate", buildValueList(""+0,""+-1,""+-1,"",""));


		        AppCore.settingsMap.put("hidemyidentity", buildValueList(new Boolean(PhoneService.getConfig().hideMyIdentity).toString(),""+0,""+1,"",""));
		        AppCore.settingsMap.put("last_transfer_number", buildValueList("",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("last_conference_number", buildValueList("",""+-1,""+-1,"",""));
		        AppCore.settingsMap.put("last_forward_number", buildValueList("",""+-1,""+-1,"",""));

	            AppCore.settingsMap.put("validprovisioning", buildValueList("false",""+-1,""+-1,"",""));

	            AppCore.settingsMap.put("language", buildValueList("en",""+-1,""+-1,"",""));

	            AppCore.settingsMap.put("statusbarheight", buildValueList("0",""+-1,""+-1,"",""));
				if(Engine.countryPrefixEnabled)
				{
					// The countryprefix key exists only when country prefix support is on. With it
					// off, the key is absent.
					AppCore.settingsMap.put("countryprefix", buildValueList("1",""+1,""+0,"",""));
					// getCountryPrefix runs only when the cached prefix is null or empty, so a
					// prefix already cached is not fetched again.
					if(Engine.countryPrefixEnabled && (SettingsCache.countryPrefix==null || SettingsCache.countryPrefix.length()<1))
						AppCore.getCountryPrefix();
				}

				s = "";
				if(Engine.messagePopupText!=null && Engine.messagePopupText.length()>0)
					s=Engine.messagePopupText.trim();
				AppCore.settingsMap.put("messagepopup", buildValueList(s,""+-1,""+-1,"",""));

				s = "";
				if(Engine.logoText!=null && Engine.logoText.length()>0)
					s=Engine.logoText.trim();
				// Checked after logoText, so a non-empty logoOverride wins when both are set.
				if(Engine.logoOverride!=null && Engine.logoOverride.length()>0)
					s=Engine.logoOverride.trim();
				AppCore.settingsMap.put("logo", buildValueList(s,""+1,""+3,"",""));

				s = "";
				if(Engine.headerText!=null && Engine.headerText.length()>0)
					s=Engine.headerText.trim();
				AppCore.settingsMap.put("header", buildValueList(s,""+1,""+3,"",""));

				s = "";
				if(Engine.footerText!=null && Engine.footerText.length()>0)
					s=Engine.footerText.trim();
				AppCore.settingsMap.put("footer", buildValueList(s,""+1,""+3,"",""));

				s = "";
				if(Engine.advertisementText!=null && Engine.advertisementText.length()>0)
					s=Engine.advertisementText.trim();
				AppCore.settingsMap.put("advertisement", buildValueList(s,""+1,""+3,"",""));

				s = "";
				if(Engine.serverLabel!=null && Engine.serverLabel.length()>0)
					s=Engine.serverLabel.trim();
				AppCore.settingsMap.put("server_label", buildValueList(s,""+1,""+3,"",""));

				AppCore.settingsMap.put("numexistscalled", buildValueList(""+"false",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("lastnumexists", buildValueList(""+"0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("servercontacts", buildValueList(""+"",""+-1,""+-1,"",""));
				// Labels and values are the same literal strings, so the stored value is the label
				// text itself.
				AppCore.settingsMap.put("presencestatus", buildValueList("Online",""+2,""+9,"Online,Away,DND,Invisible,Offline","Online,Away,DND,Invisible,Offline"));
				AppCore.settingsMap.put("lastverifyuser", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("srvcontacts", buildValueList(""+"",""+-1,""+-1,"",""));

				// Default 1 selects Auto.
				AppCore.settingsMap.put("use_fast_ice", buildValueList(""+1,""+2,""+1,
						ctx.getResources().getString(R.string.use_fast_ice__No) + "," + ctx.getResources().getString(R.string.use_fast_ice__Auto) + "," + ctx.getResources().getString(R.string.use_fast_ice__Yes) + "," + ctx.getResources().getString(R.string.use_fast_ice__Always),
						"0,1,2,3"));


				// Default of 90; build 72 below replaces it with "0".
				AppCore.settingsMap.put("keepcallhistory", buildValueList("90",""+1,""+4,"",""));

				// AutoGuess is -1, so No is 0 and SRTP is 2.
				AppCore.settingsMap.put("mediaencryption", buildValueList(Integer.toString(PhoneService.getConfig().mediaEncryption),""+2,""+2,
						ctx.getResources().getString(R.string.mediaencryption__AutoGuess) + "," + ctx.getResources().getString(R.string.mediaencryption__No) +"," + ctx.getResources().getString(R.string.mediaencryption__Auto)+ ","+ ctx.getResources().getString(R.string.mediaencryption__SRTP),
						"-1,0,1,2"));

				AppCore.settingsMap.put("isfirststart", buildValueList(""+"false",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("showaddshortcut", buildValueList(""+"true",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("extraoption", buildValueList(""+"",""+1,""+4,"",""));

				AppCore.settingsMap.put("blocked_contacts", buildValueList(""+"",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("login_phone", buildValueList(""+"",""+-1,""+-1,"",""));


				AppCore.settingsMap.put("webphoneautoprov", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("chatnamecache", buildValueList("",""+-1,""+-1,"",""));


				AppCore.settingsMap.put("sipuri_cache", buildValueList("",""+-1,""+-1,"",""));
				AppCore.settingsMap.put("sipuri_cache_called", buildValueList("false",""+-1,""+-1,"",""));

		        // Default 3 selects Both.
		        AppCore.settingsMap.put("keypadfeedback", buildValueList("3",""+2,""+4,
					ctx.getResources().getString(R.string.keypadfeedback__None) + "," + ctx.getResources().getString(R.string.keypadfeedback__Vibrate) + "," + ctx.getResources().getString(R.string.keypadfeedback__Sound) + "," + ctx.getResources().getString(R.string.keypadfeedback__Both),
					"0,1,2,3"));

				// The credential keys exist only when httpBasicAuthUrl is longer than three
				// characters. Otherwise they are absent from the map, not empty.
				if(Engine.httpBasicAuthUrl!=null && Engine.httpBasicAuthUrl.length()>3)
				{
					AppCore.settingsMap.put("httpbasicauth_usr", buildValueList("",""+-1,""+-1,"",""));
					AppCore.settingsMap.put("httpbasicauth_pwd", buildValueList("",""+-1,""+-1,"",""));
				}

				AppCore.settingsMap.put("wifionly", buildValueList(Integer.toString(Engine.wifiOnlyMode),""+2,""+4,
						ctx.getResources().getString(R.string.wifionly__No) + "," + ctx.getResources().getString(R.string.wifionly__Warn) + "," + ctx.getResources().getString(R.string.wifionly__Block),
						"0,1,2"));

                AppCore.settingsMap.put("runservice", buildValueList(Integer.toString(Engine.runServiceMode),""+2,""+4,
					ctx.getResources().getString(R.string.runservice__Auto) + "," + ctx.getResources().getString(R.string.runservice__No) + "," + ctx.getResources().getString(R.string.runservice__Yes) + "," + ctx.getResources().getString(R.string.runservice__Yes_Foreground),
					"-1,0,1,2"));

                AppCore.settingsMap.put("startwithos", buildValueList(Boolean.toString(Engine.startWithOs),""+0,""+-1,"",""));
                AppCore.settingsMap.put("killonexit", buildValueList(Boolean.toString(Engine.killOnExit),""+0,""+4,"",""));

                AppCore.settingsMap.put("enabledirectcalls", buildValueList(Integer.toString(PhoneService.getConfig().enableDirectCalls),""+2,""+3,
					ctx.getResources().getString(R.string.enabledirectcalls__No) + "," + ctx.getResources().getString(R.string.enabledirectcalls__Check) + "," + ctx.getResources().getString(R.string.enabledirectcalls__Always) + "," + ctx.getResources().getString(R.string.enabledirectcalls__Crossdomain),
					"0,1,2,3"));


				AppCore.settingsMap.put("appinstalltime", buildValueList(Long.toString(Engine.getInstallTime()),""+-1,""+-1,"",""));
				AppCore.settingsMap.put("lastincalltime", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("exitnotify", buildValueList("true",""+-1,""+-1,"",""));


				AppCore.settingsMap.put("realm", buildValueList(PhoneService.getConfig().creditCallCounter,""+1,""+1,"",""));

                PhoneService.getConfig();
                AppCore.settingsMap.put("operation_mode", buildValueList(Integer.toString(Engine.operationMode),""+2,""+4,
					ctx.getResources().getString(R.string.operation_mode__Default) + "," + ctx.getResources().getString(R.string.operation_mode__Adapt) + "," + ctx.getResources().getString(R.string.operation_mode__Saver) + "," + ctx.getResources().getString(R.string.operation_mode__Running),
					"-1,0,1,2"));

                PhoneService.getConfig();
                AppCore.settingsMap.put("fine_tune", buildValueList(Integer.toString(Engine.fineTuneMode),""+2,""+4,
					ctx.getResources().getString(R.string.fine_tune__Default) + "," + ctx.getResources().getString(R.string.fine_tune__Adapt) + "," + ctx.getResources().getString(R.string.fine_tune__Bandwidth) + "," + ctx.getResources().getString(R.string.fine_tune__HighBandwidth) + "," + ctx.getResources().getString(R.string.fine_tune__Cpu) + "," + ctx.getResources().getString(R.string.fine_tune__All) + "," + ctx.getResources().getString(R.string.fine_tune__High),
					"-1,0,1,2,3,4,5"));

                PhoneService.getConfig();
                AppCore.settingsMap.put("scheduledwakeup", buildValueList(Integer.toString(Engine.scheduledWakeupMode),""+2,""+4,
					ctx.getResources().getString(R.string.scheduledwakeup__No) + "," + ctx.getResources().getString(R.string.scheduledwakeup__Auto) + "," + ctx.getResources().getString(R.string.scheduledwakeup__Force),
					"0,1,2"));

                AppCore.settingsMap.put("offlinechat", buildValueList(Integer.toString(Engine.offlineChatMode),""+2,""+1,
					ctx.getResources().getString(R.string.offlinechat__Auto) + "," + ctx.getResources().getString(R.string.offlinechat__No) + "," + ctx.getResources().getString(R.string.offlinechat__Resend) + "," + ctx.getResources().getString(R.string.offlinechat__Always),
					"-1,0,1,2"));

				AppCore.settingsMap.put("acceptsrvexpire", buildValueList(""+(PhoneService.getConfig().acceptSrvExpire),""+2,""+1,
						ctx.getResources().getString(R.string.acceptsrvexpire__No) + "," + ctx.getResources().getString(R.string.acceptsrvexpire__YesContact) + "," + ctx.getResources().getString(R.string.acceptsrvexpire__YesGlobal),
						"0,1,2"));

                AppCore.settingsMap.put("ringincall", buildValueList(Integer.toString(PhoneService.getConfig().ringInCall),""+2,""+4,
					ctx.getResources().getString(R.string.ringincall__No) + "," + ctx.getResources().getString(R.string.ringincall__Only) + "," + ctx.getResources().getString(R.string.ringincall__Yes),
					"0,1,2"));
                AppCore.settingsMap.put("beeponconnect", buildValueList(Integer.toString(PhoneService.getConfig().beepOnConnect),""+2,""+4,
					ctx.getResources().getString(R.string.beeponconnect__Disabled) + "," + ctx.getResources().getString(R.string.beeponconnect__Auto) + "," + ctx.getResources().getString(R.string.beeponconnect__In) + "," + ctx.getResources().getString(R.string.beeponconnect__Out) + "," + ctx.getResources().getString(R.string.beeponconnect__All),
					"0,1,2,3,4"));
				AppCore.settingsMap.put("ackforauthrequest", buildValueList(Integer.toString(PhoneService.getConfig().ackForAuthRequest),""+2,""+1,
						ctx.getResources().getString(R.string.ackforauthrequest__No) + "," + ctx.getResources().getString(R.string.ackforauthrequest__Yes),
						"0,1"));

				AppCore.settingsMap.put("canreach_wpvideo", buildValueList(""+"-1",""+-1,""+-1,"",""));

				// keep the current push setting if push tokens are already present
				String initialenablepushVal=Integer.toString(Engine.enablePushDefault);
				if(AppCore.pushTokens!=null && AppCore.pushTokens.size()>0)
				{
					if (instance != null)
						initialenablepushVal = instance.getParameter("enablepush");
					if (initialenablepushVal == null || initialenablepushVal.length() < 1)
						initialenablepushVal = Integer.toString(Engine.enablePushDefault);
				}
		        AppCore.settingsMap.put("enablepush", buildValueList(initialenablepushVal,""+2,""+4,
						ctx.getResources().getString(R.string.enablepush__Auto) + "," + ctx.getResources().getString(R.string.enablepush__No) + "," + ctx.getResources().getString(R.string.enablepush__YesAuto) + "," + ctx.getResources().getString(R.string.enablepush__YesDirect) + "," + ctx.getResources().getString(R.string.enablepush__YesGateway),
						"-1,0,1,2,3"));

				AppCore.settingsMap.put("callbackonincomingvideo", buildValueList(""+(PhoneService.getConfig().callbackOnIncomingVideo),""+2,""+8,
						ctx.getResources().getString(R.string.callbackonincomingvideo__Auto) + "," + ctx.getResources().getString(R.string.callbackonincomingvideo__No) + "," + ctx.getResources().getString(R.string.callbackonincomingvideo__Yes),
						"-1,0,1"));
				// Values pair by position: Auto -1, Always 2, Enable 1, Disable 0.
				AppCore.settingsMap.put("callreceiver", buildValueList(""+(PhoneService.getConfig().callReceiver),""+2,""+4,
						ctx.getResources().getString(R.string.callreceiver__Auto) + "," + ctx.getResources().getString(R.string.callreceiver__Always) + "," + ctx.getResources().getString(R.string.callreceiver__Enable) + "," + ctx.getResources().getString(R.string.callreceiver__Disable),
						"-1,2,1,0"));
				// Values are Auto -1 and never -2, then hold 2, other party 3 and both 4.
				AppCore.settingsMap.put("holdtypeonhold", buildValueList(""+(PhoneService.getConfig().holdTypeOnHold),""+2,""+3,
						ctx.getResources().getString(R.string.holdtypeonhold__auto) + "," + ctx.getResources().getString(R.string.holdtypeonhold__never) + "," + ctx.getResources().getString(R.string.holdtypeonhold__hold) + "," + ctx.getResources().getString(R.string.holdtypeonhold__otherparty) +  "," + ctx.getResources().getString(R.string.holdtypeonhold__both),
						"-1,-2,2,3,4"));

				AppCore.settingsMap.put("video_bandwidth", buildValueList(Integer.toString(PhoneService.getConfig().videoBandwidth),""+1,""+8,"",""));

				AppCore.settingsMap.put("sendchatonenter", buildValueList(Boolean.toString(Engine.getVideoSettings().sendChatOnEnter),""+0,""+4,"",""));

				AppCore.settingsMap.put("androidspeaker", buildValueList(""+(PhoneService.getConfig().androidSpeaker),""+2,""+8,
						ctx.getResources().getString(R.string.androidspeaker__yes) + "," + ctx.getResources().getString(R.string.androidspeaker__no),
						"0,1"));
				AppCore.settingsMap.put("video_width", buildValueList(Integer.toString(Engine.getVideoSettings().videoWidth),""+1,""+8,"",""));
				AppCore.settingsMap.put("video_height", buildValueList(Integer.toString(Engine.getVideoSettings().videoHeight),""+1,""+8,"",""));


				AppCore.settingsMap.put("enablepresence", buildValueList(Integer.toString(Engine.enablePresenceMode),""+2, ""+1,
						ctx.getResources().getString(R.string.enablepresence__no) + "," + ctx.getResources().getString(R.string.enablepresence__auto) + "," + ctx.getResources().getString(R.string.enablepresence__always) + "," + ctx.getResources().getString(R.string.enablepresence__must),
						"0,1,2,3"));

				AppCore.settingsMap.put("enableblf", buildValueList(Integer.toString(Engine.enableBlfMode),""+2, ""+1,
						ctx.getResources().getString(R.string.enableblf__no) + "," + ctx.getResources().getString(R.string.enableblf__auto) + "," + ctx.getResources().getString(R.string.enableblf__always) + "," + ctx.getResources().getString(R.string.enableblf__must),
						"0,1,2,3"));

				AppCore.settingsMap.put("blf_list", buildValueList("",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("autorestart", buildValueList(Integer.toString(Engine.autoRestartMode),""+2, ""+4,
						ctx.getResources().getString(R.string.autorestart__No) + "," + ctx.getResources().getString(R.string.autorestart__Yes),
						"0,1"));

				AppCore.settingsMap.put("autostoponpush", buildValueList(Integer.toString(Engine.autoStopOnPush),""+2, ""+4,
						ctx.getResources().getString(R.string.autostoponpush__Auto) + "," + ctx.getResources().getString(R.string.autostoponpush__No) + "," + ctx.getResources().getString(R.string.autostoponpush__Yes),
						"-1.0,1"));

				AppCore.settingsMap.put("askforwhitelist", buildValueList(Integer.toString(Engine.askForWhitelistMode),""+2, ""+4,
						ctx.getResources().getString(R.string.askforwhitelist__No) + "," + ctx.getResources().getString(R.string.askforwhitelist__Yes) + "," + ctx.getResources().getString(R.string.askforwhitelist__Force),
						"0,1,2"));


				AppCore.settingsMap.put("isfcmworking", buildValueList("true",""+-1, ""+-1,"",""));

		    	AppCore.settingsMap.put("lastcallsucceded", buildValueList("false",""+-1, ""+-1,"",""));
		    	AppCore.settingsMap.put("hasmissedcallnot", buildValueList("false",""+-1, ""+-1,"",""));
		    	AppCore.settingsMap.put("hasmissedchatnot", buildValueList("false",""+-1, ""+-1,"",""));

				AppCore.settingsMap.put("startpage_disp_count", buildValueList("0",""+-1,""+-1,"",""));

		    	AppCore.settingsMap.put("profilestatustext", buildValueList("", ""+1,""+9,"",""));
		    	AppCore.settingsMap.put("share_location", buildValueList("0", ""+2,""+9,
		    		ctx.getResources().getString(R.string.share_location__no) + "," + ctx.getResources().getString(R.string.share_location__yes),
		    		"0,1"));
		    	AppCore.settingsMap.put("profilepicture", buildValueList("", ""+1,""+9,"",""));
		    	AppCore.settingsMap.put("profilehistory", buildValueList("",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("bservicepopupdieplayed", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("recentcontacts", buildValueList(Integer.toString(Engine.recentContactsMode),""+2,""+4,
						ctx.getResources().getString(R.string.recentcontacts__Auto) + "," + ctx.getResources().getString(R.string.recentcontacts__No) + "," + ctx.getResources().getString(R.string.recentcontacts__Always),
						"-1,0,1"));

				AppCore.settingsMap.put("removefromtask", buildValueList(Integer.toString(Engine.removeFromTaskMode),""+2,""+4,
					ctx.getResources().getString(R.string.removefromtask__No) + "," + ctx.getResources().getString(R.string.removefromtask__ExitUnreg) + "," + ctx.getResources().getString(R.string.removefromtask__Always),
					"0,1,2"));

				AppCore.settingsMap.put("alwaysallowlowcodec", buildValueList(Integer.toString(Engine.alwaysAllowLowCodecMode),""+2, ""+2,
						ctx.getResources().getString(R.string.alwaysallowlowcodec__No) + "," + ctx.getResources().getString(R.string.alwaysallowlowcodec__Auto) + "," + ctx.getResources().getString(R.string.alwaysallowlowcodec__Always),
						"0,1,2"));

				AppCore.settingsMap.put("historyfilter", buildValueList("0", ""+-1,""+-1,"",""));

		    	AppCore.settingsMap.put("sortcontacts", buildValueList(Integer.toString(Engine.sortContactsMode), ""+-1,""+-1,"",""));
		    	AppCore.settingsMap.put("filtercontacts", buildValueList(Integer.toString(Engine.filterContactsMode), ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("numrewriterulesadv", buildValueList("",""+5,""+3,"",""));

				AppCore.settingsMap.put("backexit", buildValueList(Integer.toString(Engine.backExitMode),""+2,""+4,
						ctx.getResources().getString(R.string.backexit__Default) + "," + ctx.getResources().getString(R.string.backexit__KeepRunning) + "," + ctx.getResources().getString(R.string.backexit__Unregister) + "," + ctx.getResources().getString(R.string.backexit__Ask),
						"0,1,2,3"));

				AppCore.settingsMap.put("editbeforecall", buildValueList(Integer.toString(Engine.editBeforeCallMode),""+2,""+4,
						ctx.getResources().getString(R.string.editbeforecall__No) + "," + ctx.getResources().getString(R.string.editbeforecall__OnMainPage) + "," + ctx.getResources().getString(R.string.editbeforecall__Always),
						"0,1,2"));

				AppCore.settingsMap.put("serveraddressbook_status",buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("ever_started",buildValueList("false",""+-1,""+-1,"",""));

		    	AppCore.settingsMap.put("ct_img_cache", buildValueList("", ""+-1,""+-1,"",""));

		    	AppCore.settingsMap.put("advancedloginsettings2", buildValueList("", ""+6,""+1,"",""));

				AppCore.settingsMap.put("ever_registered",buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("service_popup_display_count", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("directcalls_popup_display_count", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("userpwd_popup_display_count", buildValueList("0",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("autoaccept_presreq", buildValueList("0", ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("presenceaskchecked", buildValueList("true", ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("recent_cache", buildValueList("0", ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("quick_access_list", buildValueList(Integer.toString(Engine.quickAccessList), ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("dialpad_last_state", buildValueList("-1", ""+-1,""+-1,"",""));

		    	AppCore.settingsMap.put("local_contact_list", buildValueList(Integer.toString(Engine.localContactListMode),""+2,""+4,
						ctx.getResources().getString(R.string.local_contact_list__Auto) + "," + ctx.getResources().getString(R.string.local_contact_list__No) + "," + ctx.getResources().getString(R.string.local_contact_list__Yes),
						"-1,0,1"));

				AppCore.settingsMap.put("custautoprov_exectimes", buildValueList("0", ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("recalc_search_ct", buildValueList("true", ""+-1,""+-1,"",""));

				AppCore.settingsMap.put("normalizenumber", buildValueList(Integer.toString(Engine.normalizeNumberMode),""+2,""+3,
						ctx.getResources().getString(R.string.normalizenumber__Auto) + "," + ctx.getResources().getString(R.string.normalizenumber__No) + "," + ctx.getResources().getString(R.string.normalizenumber__Yes) + "," + ctx.getResources().getString(R.string.normalizenumber__Extra),
						"-1,0,1,2"));

				AppCore.settingsMap.put("honordatasaver", buildValueList(Integer.toString(PhoneService.getConfig().honorDataSaver),""+2,""+3,
						ctx.getResources().getString(R.string.honordatasaver__No) + "," + ctx.getResources().getString(R.string.honordatasaver__Yes),
						"0,1"));

				AppCore.settingsMap.put("honorairplan", buildValueList(Integer.toString(PhoneService.getConfig().honorAirplan),""+2,""+3,
						ctx.getResources().getString(R.string.honorairplan__No) + "," + ctx.getResources().getString(R.string.honorairplan__Yes),
						"0,1"));

				AppCore.settingsMap.put("honordnd", buildValueList(Integer.toString(PhoneService.getConfig().honorDnd),""+2,""+3,
						ctx.getResources().getString(R.string.honordnd__No) + "," + ctx.getResources().getString(R.string.honordnd__Yes),
						"0,1"));

				// Default 1 selects Yes.
				AppCore.settingsMap.put("exclude_favorites", buildValueList("1", ""+2,""+3,
						ctx.getResources().getString(R.string.exclude_favorites__No) + "," + ctx.getResources().getString(R.string.exclude_favorites__Yes),
						"0,1"));

				AppCore.settingsMap.put("firstlaunch_timestamp",buildValueList("",""+-1,""+-1,"",""));

				AppCore.settingsMap.put("closecall_timeout",buildValueList(Integer.toString(Engine.closeCallTimeout),""+1,""+4,"",""));


				// build-specific defaults
				if(Engine.customBuildEnabled && Engine.customBuildId==73)
				{
					// For build 73 these keys are put straight into the map, so they are written
					// even when no Settings instance exists.
					AppCore.settingsMap.put("ipkom_authstate",buildValueList("-1",""+-1,""+-1,"",""));
					AppCore.settingsMap.put("ipkom_phone", buildValueList("",""+-1,""+-1,"",""));
					AppCore.settingsMap.put("ipkom_pin", buildValueList("",""+-1,""+-1,"",""));
					AppCore.settingsMap.put("ipkom_lastcallhistory_get", buildValueList("0",""+-1,""+-1,"",""));
				}

				// These build-specific overrides run after every default has been put, so they win
				// over the defaults; above the puts they would be overwritten. They go through
				// instance.saveParameter, so with no Settings instance they are skipped. The build
				// 73 keys above do not depend on an instance.
				if(Engine.customBuildEnabled && Engine.customBuildId==29 && instance!=null)
				{
					instance.saveParameter("aec_orig","-1");
					// Per the codec value list above, "1,2,3,4,8" names PCMU, PCMA, GSM, iLBC and
					// G729.
					instance.saveParameter("codec","1,2,3,4,8");
				}

				if(Engine.customBuildEnabled && Engine.customBuildId==58 && instance!=null)
				{
					// "1" is the Sip INFO method entry.
					instance.saveParameter("dtmfmode","1");
					// "0" is None in the aec list, where -1 is Auto.
					instance.saveParameter("aec_orig","0");
					instance.saveParameter("agc_orig","0");
					instance.saveParameter("silencesupress","0");
					// 60 here, against the default of 50 put for both volumes.
					instance.saveParameter("volumein", Integer.toString(60));
					instance.saveParameter("volumeout", Integer.toString(60));
				}

				if(Engine.customBuildEnabled && Engine.customBuildId==60 && instance!=null)
				{
					instance.saveParameter("aec_orig","0");
					instance.saveParameter("denoise_orig","0");
					instance.saveParameter("agc_orig","0");
					// "0" is No, since Auto is -1 in this list.
					instance.saveParameter("silencesupress","0");
					// "1" is No in hardwaremedia's list, where 0 is Auto and 2 is Yes.
					instance.saveParameter("hardwaremedia","1");
				}

				if(Engine.customBuildEnabled && Engine.customBuildId==72 && instance!=null)
				{
					// "0" is Reject calls in the 3,0,1,2 list; the default 3 is Auto.
					instance.saveParameter("rejectonvoipbusy","0");
					instance.saveParameter("autoanswer_forward","0");
					// "1" is the No entry. The default 0 is Auto.
					instance.saveParameter("screenrotation","1");
					// "0" is No, against the default 1, Ask.
					instance.saveParameter("savetocontacts","0");
					// "0" here instead of the default "90".
					instance.saveParameter("keepcallhistory","0");
					instance.saveParameter("sendchatonenter","false");
					// "0" is No, against the default 1, Auto.
					instance.saveParameter("use_fast_ice","0");


					// "0" is No. The list starts at -1 for Force private IP.
					instance.saveParameter("use_stun","0");
					// "1" equals the default put above.
					instance.saveParameter("use_rport","1");
					// "2" is Yes in register's 0,1,2 list. The default is 1, Auto guess.
					instance.saveParameter("register","2");
					instance.saveParameter("enablepresence","0");
					instance.saveParameter("keepaliveival","0");
					// 90000 is 90*1000 and 10800000 is 3*3600*1000.
					instance.saveParameter("ringtimeout",Long.toString(90000));
					instance.saveParameter("calltimeout",Long.toString(10800000));
					instance.saveParameter("signalingport","");
					instance.saveParameter("capabilityrequest","false");

					instance.saveParameter("displayname","");
					instance.saveParameter("sendearlymedia","false");
					instance.saveParameter("rtpport","");
					// "2" is the first cfgvideo value, Never. The default is 4, On Request.
					instance.saveParameter("cfgvideo","2");
					// "-1" is Auto, the same as the default put above.
					instance.saveParameter("aec_orig","-1");
					// "0" is No, since -1 is AutoGuess.
					instance.saveParameter("mediaencryption","0");
					// "0" is Auto guess, the same as the default.
					instance.saveParameter("speakerphoneoutput","0");
					instance.saveParameter("rejectonvoipbusy","0");
				}

				// Display name fallback and the temp map rebuild come last, so the rebuilt map
				// includes all defaults and any build overrides. An empty display name, or one
				// equal to sipusername, is replaced through setDefaultDisplayName.
				if(instance!=null)
				{
					String displayName = instance.getParameter("displayname");
					if(displayName==null || displayName.length()<1 || displayName.equals(instance.getParameter("sipusername")))
						AppCore.getInstance().setDefaultDisplayName();
					instance.createTempSettingsMap();
				}
		    }

			}

			fail=100022;
			// Skipped entirely when there is no Settings instance.
			if(instance != null && instance.getParameter("log").equals("true"))
			{
				fail=100023;
				// with logging on, the level is kept at 5 or above
				int loglevel=5;
				// The stored level acts as a floor of 5. A parsed 1 is raised to 5 and a parsed 7
				// stays 7.
				int parsedLevel = AppCore.parseIntValue(instance.getParameter("loglevel"),5);
				if (parsedLevel >= 5)
					loglevel = parsedLevel;
				// The raised value is saved back, so a stored level below 5 is replaced while log
				// is true.
				instance.saveParameter("loglevel", Integer.toString(loglevel));
				// Set directly on AppCore so that the new level applies at once, without a
				// settings reload.
				AppCore.logLevel=loglevel;
				// Stores the install time, the same value used for appinstalltime, not the current
				// time.
				instance.saveParameter("loglastusage", Long.toString(Engine.getInstallTime()));
			}

			fail=100024;
			// Reached only if nothing above threw. Any Throwable leaves the initialized flag as it
			// was.
			AppCore.initialized=true;

		} catch (Throwable t) {
			// Catches Throwable, so Errors as well as exceptions end here and are never rethrown;
			// the method itself never throws. The logged fail code tells how far it got. For
			// example, 100005 means the failure happened while filling defaults, and 11 means
			// after applySettings returned.
			AppCore core = AppCore.getInstance();
			StringUtil.logError(fail, StringUtil.newBuilder("settings InitializeSettings ("), ")", core, 2, t);
		}

	}

}
