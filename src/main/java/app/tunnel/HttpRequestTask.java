/*
 * Runs one background job per instance on its own thread, chosen by the integer taskType: DNS
 * lookups, HTTP and API requests, starting and stopping external ffmpeg and ffplay video processes
 * and reading their output, file writes, server and client loops, and stop or exit calls on the
 * phone API. The type constructors store their arguments and then call startTask, which starts the
 * thread at once, so run() reads those fields on the new thread, dispatches on taskType and leaves
 * its results in fields of the shared Engine as well as in result and resultText. Several tasks
 * create further instances, such as the output readers after a process starts and the delayed
 * backstop that each stop task launches. requestStop, the volatile stopRequested flag and the
 * per-task lock let sleepFor and waitFor end early, and run calls requestStop itself when it
 * finishes normally.
 */
package app.tunnel;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * A Thread subclass whose run method performs the single job selected by taskType; taskName
 * supplies the label used for thread registration and for the start and finish log lines.
 */
public class HttpRequestTask extends Thread {

	/**
	 * Engine the task reads settings from and writes results into; the stop and exit tasks set it
	 * to null once their work is done, which also skips the completion log at the end of run.
	 */
	public Engine engine = null;
	/**
	 * Volatile because requestStop sets it from another thread while the loops in sleepFor,
	 * waitFor and the stream readers poll it.
	 */
	public volatile boolean stopRequested = false;
	/**
	 * The default 1 is MATASK_NONE, which run treats as a no-op.
	 */
	public int taskType = 1;
	/**
	 * mode, host and extra change meaning per task: host is the name to resolve for the lookups,
	 * the text argument of writeTextFile for 29 and the pending-file key for 30, while extra is
	 * the pending-file key for 29.
	 */
	public int mode = 0;
	public String host = "";
	public String extra= "";
	/**
	 * Set only by tasks 17 and 19; both it and resultText are printed in the completion log.
	 */
	public int result = 0;
	public String resultText = "";
	/**
	 * Input for task 18, which clears it when the ringtone is muted, and passed through to
	 * writeTextFile by task 29.
	 */
	public boolean ringing = false;

	/**
	 * Set from engine.phoneApi by startTask unless already assigned; the stop and exit helpers
	 * call into it without a null check.
	 */
	public PhoneApi sipManager = null;
	/**
	 * worker, microphone, mediaScheduler, socket and data are read only by tasks 15, 16, 17, 26
	 * and 30 and must be assigned before the thread starts, because the type constructors start it
	 * immediately.
	 */
	public AudioPlayer worker = null;
	public MicrophoneThread microphone = null;
	public AudioSession mediaScheduler = null;
	/**
	 * Monitor for waitFor and requestStop; every constructor path creates a fresh one, so each
	 * task waits on its own lock.
	 */
	public Object lock = null;
	public Socket socket = null;
	public byte[] data = null;
	
	/**
	 * Static, so all instances share one ring state: 1 when a ring task found ringing on, 0 when
	 * off, and -1 after task 18 resets it.
	 */
	public static int ringResult = -1;

	/**
	 * Static monitor shared by every instance that guards the lookup counters and the
	 * runningLookups, pendingGLookups and resolvedHosts strings on the engine.
	 */
	private static final Object lookupLock = new Object();
	
	/**
	 * Builds a task without starting it and without taking phoneApi; a caller can set the public
	 * fields first and then call startTask to run it.
	 */
	public HttpRequestTask (Engine handle) {
		setName("MAsyncTask");
		engine=handle;
		lock = new Object();
	}

	/**
	 * Starts the thread before returning, so any field set on the new object afterwards races with
	 * run.
	 */
	public HttpRequestTask (Engine handle, int type) {
		startTask(handle, type);
	}

	/**
	 * Fields are assigned before startTask because run reads them on the new thread as soon as
	 * start is called.
	 */
	public HttpRequestTask (Engine handle, int type, int mode) {
		this.mode = mode;
		startTask(handle, type);
	}

	public HttpRequestTask (Engine handle, int type, String host) {
		this.host = host;
		startTask(handle, type);
	}

	public HttpRequestTask (Engine handle, int type, String host, String extra) {
		this.host = host;
		this.extra = extra;
		startTask(handle, type);
	}

	public HttpRequestTask (Engine handle, int type, String host, String extra, int mode) {
		this.host = host;
		this.extra = extra;
		this.mode = mode;
		startTask(handle, type);
	}

	/**
	 * Maps a task number to the label used in thread names and logs; the cases are not in numeric
	 * order, so a new type needs its own case here and in run.
	 */
	public String taskName (int type) {
		String myReturn="";
		// A negative argument means "this task's own type".
		if (type<0) type=taskType;
		switch (type) {
		case 1:
			myReturn="MATASK_NONE";
			break;
		case 2:
			myReturn="MATASK_CHECKLICENSE";
			break;
		case 4:
			myReturn="MATASK_HTTPREQ";
			break;
		case 8:
			myReturn="MATASK_DNSLOOKUP_A";
			break;
		case 45:
			myReturn="MATASK_DNSLOOKUP_G";
			break;
		case 7:
			myReturn="MATASK_DNSLOOKUP_SRV";
			break;
		case 14:
			myReturn="MATASK_LOCALIPFROMGOO";
			break;
		case 3:
			myReturn="MATASK_CHECKGEO";
			break;
		case 5:
			myReturn="MATASK_APIREQ";
			break;
		case 10:
			myReturn="MATASK_API_Stop";
			break;
		case 11:
			myReturn="MATASK_API_FullStop";
			break;
		case 12:
			myReturn="MATASK_API_Exit";
			break;
		case 13:
			myReturn="MATASK_API_ExitEx";
			break;
		case 15:
			myReturn="MATASK_AUDICLOSE_PLAYER";
			break;
		case 16:
			myReturn="MATASK_AUDICLOSE_RECORDER";
			break;
		case 9:
			myReturn="MATASK_COMMONINIT2";
			break;
		case 6:
			myReturn="MATASK_USERLICENSEKEYINPUT";
			break;
		case 17:
			myReturn="MATASK_STARTMEDIA";
			break;
		case 18:
			myReturn="MATASK_PLAYRINGTONE";
			break;
		case 19:
			myReturn="MATASK_GETAUDIOCFG";
			break;
		case 20:
			myReturn="MATASK_REFRESHMIXERS";
			break;
		case 21:
			myReturn="MATASK_LCCERRDSPLAY";
			break;
		case 22:
			myReturn="MATASK_WPAPI_TCPSERVER";
			break;
		case 23:
			myReturn="MATASK_WPAPI_TLSSERVER";
			break;
		case 24:
			myReturn="MATASK_WPAPI_TCPCLIENT";
			break;
		case 26:
			myReturn="MATASK_WPAPI_SRVTCPCLIENT";
			break;
		case 25:
			myReturn="MATASK_WPAPI_TCPUDP";
			break;
		case 27:
			myReturn="MATASK_TLSCERTDOWNLOAD";
			break;
		case 28:
			myReturn="MATASK_ASKFORWHITELIST";
			break;
		case 29:
			myReturn="MATASK_WRITETEXTFILE";
			break;
		case 30:
			myReturn="MATASK_WRITEBINARYFILE";
			break;
		case 31:
			myReturn="MATASK_START_FFMPEG";
			break;
		case 32:
			myReturn="MATASK_START_FFPLAY";
			break;
		case 33:
			myReturn="MATASK_STOP_FFMPEG";
			break;
		case 34:
			myReturn="MATASK_STOP_FFMPEG2";
			break;
		case 35:
			myReturn="MATASK_STOP_FFPLAY";
			break;
		case 36:
			myReturn="MATASK_STOP_FFPLAY2";
			break;
		case 37:
			myReturn="MATASK_FFMPEG_STDOUT";
			break;
		case 38:
			myReturn="MATASK_FFMPEG_STDERR";
			break;
		case 39:
			myReturn="MATASK_FFPLAY_STDOUT";
			break;
		case 40:
			myReturn="MATASK_FFPLAY_STDERR";
			break;
		case 41:
			myReturn="MATASK_GETVIDEODEVICES";
			break;
		case 42:
			myReturn="MATASK_CHCECKFFMPEGBIN";
			break;
		case 43:
			myReturn="MATASK_TEST";
			break;
		case 44:
			myReturn="MATASK_MAINLOGICPREINIT";
			break;
		default:
			// Unlisted numbers still get a distinct label, e.g. 46 becomes MATASK_UNKNOWN_46.
			myReturn="MATASK_UNKNOWN_"+Engine.intToString(type);
			break;
		}
		return myReturn;
	}

	/**
	 * Stops everything on the phone API, then stops its engine with code 0 and drops the handler;
	 * there is no catch here, so a failure propagates to run's catch block.
	 */
	public void apiExit () {
		sipManager.stopAll ();
		// Without an engine on the phone API, only stopAll runs and the handler is kept.
		if (sipManager.engine == null) return;
		sipManager.engine.stop(0);
		sipManager.handler = null;
	}

	/**
	 * Shared tail of the type constructors: records the engine and type, takes phoneApi as
	 * sipManager when none was preset, creates the lock and starts the thread.
	 */
	public void startTask (Engine handle, int type) {
		setName("MAsyncTask");
		engine=handle;
		// A sipManager assigned before this call, e.g. on a task built with the one-argument
		// constructor, is kept.
		if (sipManager==null && handle!=null) sipManager=handle.phoneApi;
		taskType=type;
		lock = new Object();
		// Thread.start throws IllegalThreadStateException on a second call, so startTask works
		// only once per instance.
		start();
	}

	/**
	 * Same sequence as apiExit but stops the engine with code 2.
	 */
	public void apiExitEx () {
		sipManager.stopAll ();
		if (sipManager.engine == null) return;
		sipManager.engine.stop(2);
		sipManager.handler = null;
	}


	/**
	 * Sets the static full-stop flag before anything is stopped, then stops all activity and
	 * resets the phone API state with zero and empty strings before stopping its engine with the
	 * engine's current stopCode; failures are logged rather than thrown.
	 */
	public void apiFullStop () {
		try {
			Engine.fullStopFlag=true;
			sipManager.stopAll ();
		    sipManager.resetState(0, "", "", "");
			if (sipManager.engine == null) return;
			sipManager.engine.stop(Engine.stopCode);
		} catch (Throwable ex) {
			engine.logException(2, "SIPStack FullStop", ex);
		}
	}

	/**
	 * Like apiFullStop without the flag and the state reset; errors are logged at level 2.
	 */
	public void apiStop () {
		try {
			sipManager.stopAll ();
			if (sipManager.engine == null) return;
			sipManager.engine.stop(Engine.stopCode);
		} catch (Throwable ex) {
			engine.logException(2, "SIPStack Stop", ex);
		}
	}
	
	/**
	 * Marks the task stopped and wakes a thread blocked in waitFor; any error, including a null
	 * lock, is swallowed.
	 */
	public void requestStop () {
		try {
			stopRequested=true;
			// notifyAll must be called while holding the same monitor that waitFor waits on,
			// otherwise wait(100) would run to its full timeout.
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Throwable ex) {
		}
	}

	// waits in 100 msec sleep steps until the time passed or the task is stopped
	public final void sleepFor(long howMuch) {
		try {
			// The loop runs at most howMuch/100 sleeps of 100 ms, e.g. 4000 gives 40 and anything
			// under 100 gives none; a remainder below 100 ms is not slept.
			int steps = (int) howMuch / 100;
			long startTime =Engine.nowMillis();
			// The loop stops before the next sleep once the task is stopped, the engine is
			// shutting down or the thread is no longer alive.
			for (long i=0; (i<steps)&&(!stopRequested)&&(!engine.shuttingDown)&&(isAlive()); i++) {
				if (SystemClock.elapsedRealtime()-startTime>howMuch) return;
				Thread.sleep(100);
			}
		} catch(Throwable e) {
			// An interrupt ends the wait through this catch and is logged at level 3 when an
			// engine is set.
			if (engine != null) engine.logException(3, "MAsyncTask Wait", e);
		}
	}
	
	// waits on the lock in 100 msec steps, so that requestStop can wake it
	public void waitFor(long howMuch) {
		try {
			// Number of 100 ms waits allowed, e.g. 2500 gives 25.
			long hm = (int) howMuch / 100;
			long startTime =Engine.nowMillis();
			long h=0;
			while (h<hm) {
				// Checked before each wait so a stop request or engine shutdown returns without
				// the timeout warning.
				if ((stopRequested)||(engine.shuttingDown)||(!isAlive())) return;
				if (SystemClock.elapsedRealtime()-startTime>howMuch) break;
				synchronized (lock) {
					// wait(100) returns early when requestStop calls notifyAll, so the next loop
					// pass sees stopRequested and returns.
					lock.wait(100);
					h++;
				}
			}
			if (engine!=null) {
				// The warning is written only at log level 3 or above, when the wait used up its
				// count or time and no stop or shutdown ended it.
				if ((engine.logLevel>=3)&&((h>=hm)||(SystemClock.elapsedRealtime()-startTime>howMuch))) {
					if ((!stopRequested)&&(!engine.shuttingDown)&&(isAlive())) engine.log(3, "EVENT,(warn) thread wait timeout "+Long.toString(howMuch)+" "+Long.toString(hm)+" for task: "+taskName(taskType), false);
				}
			}
		} catch(Throwable e) {
			if (engine != null) engine.logException(3, "MAsyncTask abrupt termination "+taskName(taskType), e);
		}
	}
	
	
	/**
	 * Splits the engine's comma-separated contact list into contacts the answer knows and contacts
	 * it does not, adding each to existingContacts or newContacts.
	 */
	public void handleContactListAnswer(String ct) {
		try {
			// Padding with commas lets every entry be matched by the same delimited pattern,
			// including the first and last.
			String paddedAnswer=","+ct+",";
			String remainingContacts=","+engine.contactListRaw+",";
			String it;
			// Caps the walk at 5000 entries; empty pieces are skipped by the length check below.
			for (int i = 0; i<5000; i++) {
				it=engine.substringBefore(remainingContacts, ",", false, 0);
				remainingContacts=engine.substringAfter(remainingContacts, ",", false, 0);
				if (it.length()>0) {
					// An entry counts as existing when the answer holds it followed by a colon,
					// e.g. answer "a:1" with list "a,b" puts a into existingContacts and b into
					// newContacts.
					if (paddedAnswer.contains(","+it+":")) {
						if (engine.existingContacts.contains(","+it+",")==false) {
							// Both result lists are kept as ",x,y," strings so the contains check
							// on ",it," finds exact entries and skips duplicates.
							if (engine.existingContacts.length()<1) engine.existingContacts=",";
							engine.existingContacts=engine.existingContacts+it+",";
						}
					} else {
						if (engine.newContacts.contains(","+it+",")==false) {
							if (engine.newContacts.length()<1) engine.newContacts=",";
							engine.newContacts=engine.newContacts+it+",";
						}
					}
				}
				// Stops once fewer than two characters remain, since nothing shorter can hold
				// another entry followed by a comma.
				if (remainingContacts.length()<2) break;
			}
		} catch (Throwable ex) {
			engine.logException(3, "HandleContactlistExistAnswera", ex);
		}
		try {
			// The notification goes out even when the loop above failed, but only when contact
			// checking is on and the engine's stored contactListAnswer has more than one
			// character.
			if ((engine.contactCheckEnabled)&&(engine.contactListAnswer.length()>1)&&(engine.phoneApi != null)) engine.phoneApi.notifyEvent(27, null, -1, "", "");
		} catch (Throwable ex) {
			engine.logException(3, "HandleContactlistExistAnswerb", ex);
		}
	}
	
	/**
	 * Registers the thread, logs the start, performs the job for taskType, logs the finish with
	 * elapsed time and finally calls requestStop so that any waiter is released.
	 */
	@Override
	public void run() {
		try {
			if (engine!=null) {
				// The thread is registered under the task label, e.g.
				// MAsyncTask_MATASK_DNSLOOKUP_A for type 8.
				engine.registerThread("MAsyncTask_"+taskName(taskType));
				// Only the listed network, file, process and server types record an engine
				// checkpoint; the other types skip it.
				if ((taskType == 2)||(taskType == 3)||(taskType == 4)||(taskType == 5)||(taskType == 6)||(taskType == 27)||(taskType == 29)||(taskType == 37)||(taskType == 38)||(taskType == 39)||(taskType == 40)||(taskType == 42)||(taskType == 45)) {
					engine.checkpoint("MAsyncTask_"+taskName(taskType));
				} else {
					if ((taskType == 22)||(taskType == 23)||(taskType == 24)||(taskType == 25)||(taskType == 33)||(taskType == 35)||(taskType == 34)||(taskType == 36)) {
						engine.checkpoint("MAsyncTask_"+taskName(taskType));
					}
				}

				if (engine.logLevel>=5) {
					// For task 29 host carries the text handed to writeTextFile, so the log shows
					// only extra; the completion log below does the same.
					if (taskType==29) {
						engine.log(5,"EVENT,async task start "+taskName(taskType)+" ("+Engine.boolToString(ringing)+"/"+Engine.intToString(mode)+"/"+(extra)+")");
					} else {
						engine.log(5,"EVENT,async task start "+taskName(taskType)+" ("+Engine.boolToString(ringing)+"/"+Engine.intToString(mode)+"/"+(host)+"/"+(extra)+")");
					}
				}
			}


			long startTime=Engine.nowMillis();
			// A task stopped before its job begins returns at once without the completion log or
			// the closing requestStop at the end of run, so requestStop is called here.
			if (stopRequested) {
				requestStop();
				return;
			}

			switch (taskType) {
			case 37:
				// Copies ffmpeg's stdout into the log line by line; this reader exists only at log
				// level 5 or above, the same level at which task 31 spawns it.
				if ((engine.ffmpegProcess!=null)&&(engine.logLevel>=5)) {
					engine.log(5,"EVENT,ffmpgeg video start reading stdout");
					engine.ffmpegReader=new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getInputStream()));
					do {
						// The engine fields are rechecked on every line because the stop tasks
						// clear them from another thread; a null from readLine means the stream
						// ended.
						if ((engine.ffmpegReader!=null)&&(engine.ffmpegProcess!=null)&&(!stopRequested)&&(!engine.terminated)&&(isAlive())) {
							String ln=engine.ffmpegReader.readLine();
							if (ln==null) break;
							engine.log(5,"EVENT,ffmpeg: "+ln);
						} else {
							break;
						}
					} while(true);
					// The reader is closed and cleared on the engine so a later start or stop does
					// not touch a dead stream.
					if (engine.ffmpegReader!=null) {
						engine.ffmpegReader.close();
						engine.ffmpegReader=null;
					}
				}
				break;
			case 38:
				if ((engine.ffmpegProcess!=null)&&(engine.logLevel>=5)) {
					engine.log(5,"EVENT,ffmpgeg video start reading stde");
					engine.ffmpegErrReader=new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getErrorStream()));
					do {
						if ((engine.ffmpegErrReader!=null)&&(engine.ffmpegProcess!=null)&&(!stopRequested)&&(!engine.terminated)&&(isAlive())) {
							String ln=engine.ffmpegErrReader.readLine();
							if (ln==null) break;
							engine.log(5,"EVENT,ffmpeg: "+ln);
						} else {
							break;
						}
					} while(true);
					if (engine.ffmpegErrReader!=null) {
						engine.ffmpegErrReader.close();
						engine.ffmpegErrReader=null;
					}
				}
				break;
			case 39:
				// Unlike the ffmpeg readers, the ffplay readers run at any log level, but their
				// lines are written with level 5.
				if (engine.ffplayProcess!=null) {
					engine.log(5,"EVENT,ffplay video start reading stdout");
					engine.ffplayReader=new BufferedReader(new InputStreamReader(engine.ffplayProcess.getInputStream()));
					do {
						if ((engine.ffplayReader!=null)&&(engine.ffplayProcess!=null)&&(!stopRequested)&&(!engine.terminated)&&(isAlive())) {
							String ln=engine.ffplayReader.readLine();
							if (ln==null) break;
							engine.log(5,"EVENT,ffplay: "+ln);
						} else {
							break;
						}
					} while(true);
					if (engine.ffplayReader!=null) {
						engine.ffplayReader.close();
						engine.ffplayReader=null;
					}
				}
				break;
			case 40:
				if (engine.ffplayProcess!=null) {
					engine.log(5,"EVENT,ffplay video start reading stde");
					engine.ffplayErrReader=new BufferedReader(new InputStreamReader(engine.ffplayProcess.getErrorStream()));
					do {
						if ((engine.ffplayErrReader!=null)&&(engine.ffplayProcess!=null)&&(!stopRequested)&&(!engine.terminated)&&(isAlive())) {
							String ln=engine.ffplayErrReader.readLine();
							if (ln==null) break;
							engine.log(5,"EVENT,ffplay: "+ln);
						} else {
							break;
						}
					} while(true);
					if (engine.ffplayErrReader!=null) {
						engine.ffplayErrReader.close();
						engine.ffplayErrReader=null;
					}
				}
				break;

			case 31: {
				// Starting a recording first closes the readers and destroys any previous ffmpeg
				// process so that only one process is tracked in the engine fields.
				if (engine.ffmpegReader!=null) {
					try {
						engine.ffmpegReader.close();
					} catch (Throwable ignore) {
					}
					engine.ffmpegReader=null;
				}
				if (engine.ffmpegErrReader!=null) {
					try {
						engine.ffmpegErrReader.close();
					} catch (Throwable ignore) {
					}
					engine.ffmpegErrReader=null;
				}
				if (engine.ffmpegProcess!=null) {
					try {
						engine.ffmpegProcess.destroy();
					} catch (Throwable ignore) {
					}
					engine.ffmpegProcess=null;
				}
				// Payload number and codec come from the send codec setting and decide the encoder
				// options below.
				int payload=engine.getPayload(engine.sendCodecSetting);
				int videoCodec=engine.getCodec(engine.sendCodecSetting);
				// A port below 6 is treated as unset: the fallback is the RTP port, then the base
				// port, then a random port.
				if (engine.videoTargetPort<6) engine.videoTargetPort=engine.videoRtpPort;
				if (engine.videoTargetPort<6) engine.videoTargetPort=engine.videoBasePort;
				if (engine.videoTargetPort<6) {
					// random even port
					engine.videoTargetPort=engine.randomInRange(15020, 16000);
					// Bumps an odd value to the next even one, e.g. 15333 becomes 15334.
					if (engine.videoTargetPort%2!=0) engine.videoTargetPort++;
				}
				if ((engine.videoPhone==null)&&(engine.logLevel>3)) engine.log(3,"WARNING,video ep is null on recording");
				// Command template whose capitalised placeholders are replaced further down;
				// record modes 3 and 4 can replace it with the engine's camera or desktop command
				// when that is not empty.
				String ffmpegBin="FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
				if ((engine.videoRecordMode==3)&&(engine.ffmpegCameraCmd.length()>0)) {
					ffmpegBin=engine.ffmpegCameraCmd;
				} else if ((engine.videoRecordMode==4)&&(engine.ffmpegDesktopCmd.length()>0)) {
					ffmpegBin=engine.ffmpegDesktopCmd;
				}
				String ffmpegSdp="-f rtp";
				String ffmpegRtp="-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
				String ffmpegDeviceName=engine.videoDeviceName;
				String targetIP=engine.videoTargetIp;
				int targetPort=engine.videoTargetPort;
				String videoScaleString="-2";
				String videoCodecName="h264";
				String codecParams="";
				String h264Extra="";
				// With video method 3 and module mode 0, the destination is the endpoint's own
				// send address, and its port falls back to the port chosen above.
				if ((engine.videoMethod==3)&&(engine.videoModuleMode==0)&&(engine.videoPhone!=null)) {
					String sendAddress=engine.videoPhone.getSendAddress();
					targetIP=engine.hostOf(sendAddress);
					targetPort=engine.portOf(sendAddress, targetPort);
				}
				String payloadInfo=engine.videoPhone!=null?engine.videoPhone.mediaInfo.describePayload(payload):"";
				String ffmpegCameraInput="dshow";
				// An SDP file is written next to the RTP output when reading from a file or at log
				// levels above 5.
				if ((engine.videoFromFile>0)||(engine.logLevel>5)) {
					ffmpegSdp="-f rtp -sdp_file \""+engine.workDir+engine.pathSeparator+"video_rec.sdp\"";
				}
				String ffmpegDeviceAll;
				// File input replaces the capture device with a fixed movie.mkv input.
				if (engine.videoFromFile>0) {
					ffmpegDeviceAll="-i movie.mkv";
				} else {
					ffmpegDeviceAll="-f VDEVICETYPE VDEVICEINPUT";
				}
				// Selects the encoder name and its option template from the codec id; -1020 gets
				// the x264 template and an unlisted id keeps h264 with empty parameters.
				if (videoCodec==-1020) {
					videoCodecName="h264";
					codecParams="-x264-params keyint=60 -profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
					// packetization mode 0
					if (Engine.toInt(engine.getPacketizationMode(engine.videoPhone, payload), 1)==0) {
						ffmpegRtp="-rtpflags h264_mode0 "+ffmpegRtp;
					}
				} else if (videoCodec==-1029) {
					videoCodecName="libx265";
					codecParams="-x265-params keyint=60 -profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
				} else if (videoCodec==-1025) {
					videoCodecName="vp8";
					codecParams="-crf VCRF -b:v VBANDWIDTHk";
				} else if (videoCodec==-1028) {
					videoCodecName="vp9";
					codecParams="-crf VCRF -b:v VBANDWIDTHk";
				} else if (videoCodec==-1022) {
					videoCodecName="h263";
					codecParams="";
				} else if (videoCodec==-1023) {
					videoCodecName="h261";
					codecParams="";
				} else if (videoCodec==-1024) {
					videoCodecName="theora";
					codecParams="";
				} else if (videoCodec==-1021) {
					videoCodecName="libxvid";
					codecParams="-qscale:v VQSCALE";
				} else if (videoCodec==-1027) {
					videoCodecName="mpeg2video";
					codecParams="-qscale:v VQSCALE";
				}
				// The resolution level selects a preset for profile, level, bitrate in kbit/s,
				// frame rate, CRF, qscale and size.
				int clusterLimit=engine.getResolutionLevel(engine.videoPhone);
				String profile;
				String pixfmt;
				String level;
				int bandwidth;
				int fps;
				int quality;
				int qscale;
				int width;
				int height;
				// Levels 1 and 2 give 176x144, 3 and 4 give 320x240, 5 and 6 give 640x480, 10
				// gives 1600x1200, 11 and 12 give 1920x1080, 13 to 17 give 2560x1440 and above
				// that 3840x2160; 0, negatives, 7, 8 and 9 fall to the 720p preset below.
				if ((clusterLimit>=1)&&(clusterLimit!=7)&&(clusterLimit!=8)&&(clusterLimit!=9)) {
					if (clusterLimit<=2) {
						profile="baseline";
						pixfmt="yuv420p";
						level="1.1";
						bandwidth=192;
						fps=5;
						quality=40;
						qscale=20;
						width=176;
						height=144;
					} else if (clusterLimit<=4) {
						profile="baseline";
						pixfmt="yuv420p";
						level="1.2";
						bandwidth=192;
						fps=10;
						quality=38;
						qscale=18;
						width=320;
						height=240;
					} else if (clusterLimit<9) {
						profile="baseline";
						pixfmt="yuv420p";
						level="2.2";
						bandwidth=800;
						fps=18;
						quality=35;
						qscale=16;
						width=640;
						height=480;
					} else if (clusterLimit<=10) {
						profile="high";
						pixfmt="yuv420p";
						level="4.2";
						bandwidth=3000;
						fps=25;
						quality=24;
						qscale=10;
						width=1600;
						height=1200;
					} else if (clusterLimit<=12) {
						profile="high";
						pixfmt="yuv420p";
						level="4.2";
						bandwidth=5000;
						fps=30;
						quality=22;
						qscale=8;
						width=1920;
						height=1080;
					} else if (clusterLimit<=17) {
						profile="high";
						pixfmt="yuv420p";
						level="5.1";
						bandwidth=8000;
						fps=30;
						quality=20;
						qscale=6;
						width=2560;
						height=1440;
					} else {
						profile="high";
						pixfmt="yuv420p";
						level="6.2";
						bandwidth=11000;
						fps=30;
						quality=18;
						qscale=4;
						width=3840;
						height=2160;
					}
				} else {
					// Only in this fallback preset does h264ProfileMode choose the profile: 7
					// gives baseline, 8 gives main, anything else high.
					if (engine.h264ProfileMode==7) {
						profile="baseline";
					} else if (engine.h264ProfileMode==8) {
						profile="main";
					} else {
						profile="high";
					}
					pixfmt="yuv420p";
					level="4.1";
					bandwidth=2000;
					fps=24;
					quality=28;
					qscale=14;
					width=1280;
					height=720;
				}
				// For H.264, a parsable fmtp from the endpoint replaces the preset profile, pixel
				// format, level and extra text, and non-empty engine overrides win over both.
				if (videoCodec==-1020) {
					String fmtp=engine.getFmtp(engine.videoPhone, payload, false);
					if (engine.parseH264Fmtp(fmtp)) {
						profile=engine.h264Profile;
						pixfmt=engine.h264PixelFormat;
						level=engine.h264Level;
						h264Extra=engine.h264Extra;
					}
					if (engine.profileOverride.length()>0) profile=engine.profileOverride;
					if (engine.pixelFormatOverride.length()>0) pixfmt=engine.pixelFormatOverride;
					if (engine.levelOverride.length()>0) level=engine.levelOverride;
				}
				
				int blimit=engine.getBandwidth(engine.videoPhone, payload);
				// A remote bandwidth limit can only lower the preset, e.g. preset 3000 with limit
				// 1500 gives 1500; 0 or negative limits are ignored.
				if ((blimit>0)&&(blimit<bandwidth)) bandwidth=blimit;
				
				int flimit=engine.getFps(engine.videoPhone, payload);
				// A remote frame rate is applied only when it is at least 3 and below the preset,
				// e.g. preset 25 with 15 gives 15.
				if ((flimit>=3)&&(flimit<fps)) fps=flimit;
				
				if (engine.videoWidth>0) {
					width=engine.videoWidth;
				}
				if (engine.videoHeight>0) {
					height=engine.videoHeight;
					// With an explicit height the scale filter uses the smaller of that height and
					// the input height instead of -2.
					videoScaleString="'min(VHEIGH,ih)'"; 
				}
				
				String ffmpegLogLevel;
				// Maps the engine log level to ffmpeg's: above 10 debug, 9-10 verbose, 6-8 info (5
				// too when reading from a file), 4-5 warning, 2-3 error, otherwise quiet.
				if (engine.logLevel>10) {
					ffmpegLogLevel="debug";
				} else if (engine.logLevel>8) {
					ffmpegLogLevel="verbose";
				} else if ((engine.logLevel>5)||((engine.logLevel>=5)&&(engine.videoFromFile>0))) {
					ffmpegLogLevel="info";
				} else if (engine.logLevel>3) {
					ffmpegLogLevel="warning";
				} else if (engine.logLevel>1) {
					ffmpegLogLevel="error";
				} else {
					ffmpegLogLevel="quiet";
				}
				
				// The capture input format stays dshow unless the platform is macOS or Linux.
				if (engine.isMac()) {
					ffmpegCameraInput="avfoundation";
				} else if (Engine.isLinux()) {
					ffmpegCameraInput="v4l2";
				}
				
				String ffmpegDevice;
				// For camera recording, a named device or file input uses the named-device form;
				// otherwise Windows takes the first listed device, macOS uses "default" and other
				// systems read /dev/video0.
				if (engine.videoRecordMode!=4) {
					if (((ffmpegDeviceName.length()>=1)&&(!ffmpegDeviceName.equalsIgnoreCase("default")))||(engine.videoFromFile>=1)) {
						ffmpegDevice="-i video=\"VDEVICENAME\"";
					} else if (Engine.isWindows()) {
						// getVideoDevices returns a CRLF-separated list, and only its first entry
						// is used.
						String fv=engine.getVideoDevices(1, false);
						fv=engine.substringBefore(fv, "\r\n", false, 0).trim();
						if (fv.length()>0) {
							ffmpegDeviceName=fv;
						}
						// When no device name is found, the whole input switches to vfwcap device
						// 0.
						if ((ffmpegDeviceName.length()<1)||(ffmpegDeviceName.equalsIgnoreCase("default"))) {
							ffmpegDeviceAll="-f vfwcap -i 0";
						}
						ffmpegDevice="-i video=\"VDEVICENAME\"";
					} else if (engine.isMac()) {
						ffmpegDeviceName="default";
						ffmpegDevice="-i video=\"VDEVICENAME\"";
					} else {
						ffmpegDevice="-i /dev/video0";
					}
				} else {
					// desktop capture
					if (Engine.isWindows()) {
						ffmpegDeviceName="screen-capture-recorder";
					} else if (engine.isMac()) {
						ffmpegDeviceName="0";
					} else {
						ffmpegCameraInput="x11grab";
						// On Linux desktop capture grabs X display :0.0 at offset 100,200.
						ffmpegDeviceName=":0.0+100,200";
					}
					ffmpegDevice="-i video=\"VDEVICENAME\"";
				}
				
				// The encoder buffer is twice the bitrate, e.g. 800 gives a buffer of 1600k.
				int bandwidthBTS=bandwidth*2;

				// Order matters because replacements see earlier results: VDEVICEALL, VPROCESSING,
				// VGENERAL and VRTP insert further placeholders, VCODECPARAMS must go before its
				// prefix VCODEC and VHEIGHSTR before VHEIGH, and H264_LEVEL is replaced inside
				// H264_LEVELH264_EXTRA before H264_EXTRA.
				String ffmpegCmd=ffmpegBin.replace("FFMPEGPATH", engine.getToolPath(true))
						.replace("VGENERAL", "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an")
						.replace("VDEVICEALL", ffmpegDeviceAll)
						.replace("VCODECPARAMS", codecParams)
						.replace("VPROCESSING", "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime")
						.replace("VSDP", ffmpegSdp)
						.replace("VRTP", ffmpegRtp)
						.replace("VDEVICETYPE", ffmpegCameraInput)
						.replace("VDEVICEINPUT", ffmpegDevice)
						.replace("VDEVICENAME", ffmpegDeviceName)
						.replace("VCODECPARAMS", codecParams)
						.replace("VTARGETIP", targetIP)
						.replace("VTARGETPORT", Engine.intToString(targetPort))
						.replace("VCODEC", videoCodecName)
						.replace("VPAYLOAD", Engine.intToString(payload))
						.replace("H264_PROFILE", profile)
						.replace("H264_PIXELFORMAT", pixfmt)
						.replace("H264_LEVEL", level)
						.replace("H264_EXTRA", h264Extra)
						.replace("VFPS", Engine.intToString(fps))
						.replace("VCRF", Engine.intToString(quality))
						.replace("VQSCALE", Engine.intToString(qscale))
						.replace("VBANDWIDTH", Engine.intToString(bandwidth))
						.replace("VBUFFSIZE", Engine.intToString(bandwidthBTS))
						.replace("VWIDTH", Engine.intToString(width))
						.replace("VHEIGHSTR", videoScaleString)
						.replace("VHEIGH", Engine.intToString(height))
						.replace("LOGLEVEL", ffmpegLogLevel);
				engine.log(5,"EVENT,ffmpgeg video cmd: "+ffmpegCmd);
				int epId;
				if (engine.videoPhone!=null) {
					epId=engine.videoPhone.id;
					engine.log(5,"EVENT,video endpoint is "+Engine.intToString(epId)+" "+engine.videoPhone.name);
				} else {
					engine.log(5,"EVENT,video endpoint is null");
					epId=-1;
				}
				int rmode=engine.videoRecordMode;
				// Reports the start as a VIDEO,START event; record modes other than 3 and 4 are
				// reported as 3, and the comma-separated fields follow in a fixed order.
				String vdst="VIDEO,START,"+Engine.intToString((rmode!=3)&&(rmode!=4)?3:rmode)+",";
				vdst+=Engine.intToString(epId)+",";
				vdst+=engine.videoTag+",";
				vdst+=targetIP+",";
				vdst+=Engine.intToString(targetPort)+",";
				vdst+=engine.codecName(videoCodec)+",";
				vdst+=Engine.intToString(payload)+",";
				vdst+=Engine.intToString(clusterLimit)+",";
				vdst+=Engine.intToString(bandwidth)+",";
				vdst+=Engine.intToString(engine.getBandwidth(engine.videoPhone, payload))+",";
				vdst+=Engine.intToString(fps)+",";
				vdst+=Engine.intToString(engine.getFps(engine.videoPhone, payload))+",";
				vdst+=Engine.intToString(width)+",";
				vdst+=Engine.intToString(height)+",";
				vdst+=engine.getFmtp(engine.videoPhone, payload, false)+",";
				vdst+=profile+",";
				vdst+=pixfmt+",";
				vdst+=level+",";
				vdst+=engine.getPacketizationMode(engine.videoPhone, payload)+",";
				String fmtpExtra=engine.getFmtpExtra(engine.videoPhone, payload);
				// An fmtp extra of exactly in-band-parameter-sets=1 is reported as an empty field.
				vdst+=(fmtpExtra.equals("in-band-parameter-sets=1")?"":fmtpExtra)+",";
				if ((engine.videoPhone!=null)&&(engine.videoModuleMode<1)) {
					vdst+=engine.videoPhone.localInfo+",";
					vdst+=engine.videoPhone.remoteInfo+",";
					vdst+=engine.videoPhone.mediaInfo.extraInfo+",";
				} else {
					vdst+=",,,";
				}
				vdst+=ffmpegDeviceName+",";
				vdst+=payloadInfo+",";
				engine.sendEvent(vdst);
				// With video method 3 the event is enough: the flag marks recording as running and
				// no process is launched.
				if (engine.videoMethod==3) {
					engine.ffmpegRunning=true;
					engine.log(5,"EVENT,suppressing ffmpgeg recording. handled from external module");
					break;
				}
				// The command is split into an argument array for Runtime.exec; a launch failure
				// throws into run's catch.
				String[] ss=engine.splitCommand(ffmpegCmd);
				engine.ffmpegProcess=Runtime.getRuntime().exec(ss);
				if (engine.ffmpegProcess!=null) {
					engine.ffmpegRunning=true;
					if (engine.logLevel>=5) {
						engine.log(5,"EVENT,ffmpgeg video recording started");
						// The stdout and stderr reader tasks are started only at log level 5 or
						// above.
						new HttpRequestTask(engine, 37);
						new HttpRequestTask(engine, 38);
					}
					break;
				}
				if (engine.logLevel>=2) engine.log(2,"WARNING,ffmpgeg failed to start video record");
				break;
			}

			case 32: {
				if (engine.ffplayReader!=null) {
					try {
						engine.ffplayReader.close();
					} catch (Throwable ignore) {
					}
					engine.ffplayReader=null;
				}
				if (engine.ffplayErrReader!=null) {
					try {
						engine.ffplayErrReader.close();
					} catch (Throwable ignore) {
					}
					engine.ffplayErrReader=null;
				}
				if (engine.ffplayProcess!=null) {
					try {
						engine.ffplayProcess.destroy();
					} catch (Throwable ignore) {
					}
					engine.ffplayProcess=null;
				}
				if ((engine.videoPhone==null)&&(engine.logLevel>3)) engine.log(3,"WARNING,video ep is null on playback");
				String targetIP=engine.videoTargetIp;
				int targetPort=engine.videoPlayPort;
				// For the external-module path the destination comes from the receive address, and
				// any current renderer on the endpoint is stopped and released first; mode 2 skips
				// this.
				if ((engine.videoMethod==3)&&(engine.videoModuleMode==0)&&(engine.videoPhone!=null)&&(mode!=2)) {
					String receiveAddress=engine.videoPhone.getReceiveAddress();
					targetIP=engine.hostOf(receiveAddress);
					targetPort=engine.portOf(receiveAddress, targetPort);
					if (engine.videoPhone.renderer!=null) {
						try {
							engine.videoPhone.stopRender();
							engine.videoPhone.renderer.close();
							engine.videoPhone.renderer=null;
						} catch (Throwable ignore) {
						}
					}
				}
				String ffplayDevice=engine.videoDeviceName;
				String ffplayBin;
				// Mode 2 plays the local camera directly through ffplay instead of an RTP stream
				// described by an SDP file.
				if (mode==2) {
					String ffmpegDeviceType="-f VDEVICETYPE VDEVICEINPUT";
					String ffmpegDeviceInput="-i video=\"VDEVICENAME\"";

					// A missing or "default" device name gets the same per-platform fallback as in
					// the recording task.
					if ((ffplayDevice.length()<1)||(ffplayDevice.equalsIgnoreCase("default"))) {
						if (Engine.isWindows()) {
							String fv=engine.getVideoDevices(1, false);
							fv=engine.substringBefore(fv, "\r\n", false, 0).trim();
							if (fv.length()>0) {
								ffplayDevice=fv;
							}
							if ((ffplayDevice.length()<1)||(ffplayDevice.equalsIgnoreCase("default"))) {
								ffmpegDeviceType="-f vfwcap -i 0";
							}
						} else if (engine.isMac()) {
							ffplayDevice="default";
						} else {
							ffmpegDeviceInput="-i /dev/video0";
						}
					} 

					String ffplayIncomingBin="FFPLAYPATH VDEVICEALL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf -hide_banner -window_title VideoPhone -an -preset ultrafast -tune zerolatency";
					// A non-empty engine command replaces the built-in template, which must still
					// use the same placeholders.
					if (engine.ffplayDeviceCmd.length()>0) ffplayIncomingBin=engine.ffplayDeviceCmd;
					ffplayBin=ffplayIncomingBin.replace("VDEVICEALL", ffmpegDeviceType);
					ffplayBin=ffplayBin.replace("VDEVICETYPE", "dshow");
					ffplayBin=ffplayBin.replace("VDEVICEINPUT", ffmpegDeviceInput);
					ffplayBin=ffplayBin.replace("VDEVICENAME", ffplayDevice);
				} else {
					ffplayDevice="rtp";
					String fn=engine.workDir+engine.pathSeparator+engine.sdpFileName;
					// For RTP playback the SDP file is created when missing; if it still does not
					// exist the task logs a warning and returns.
					if ((fn.length()<2)||(!engine.fileExists(fn))) {
						engine.createSdp(null, 2, "", "play_selfcamera");
						fn=engine.workDir+engine.pathSeparator+engine.sdpFileName;
						if ((fn.length()<2)||(!engine.fileExists(fn))) {
							engine.log(5,"WARNING,ffplay failed because no sdp found");
							return;
						}
					}
					String ffplayOutgoingBin="FFPLAYPATH -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf -hide_banner -window_title VideoPhone -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
					if (engine.ffplaySdpCmd.length()>0) ffplayOutgoingBin=engine.ffplaySdpCmd;
					ffplayBin=ffplayOutgoingBin.replace("SDPFILE",fn);
				}
				String playbackBin=ffplayBin.replace("FFPLAYPATH", engine.getToolPath(false));
				engine.log(5,"EVENT,ffplay video cmd: "+playbackBin);
				int realPayload=engine.getPayload(engine.receiveCodecSetting);
				int realVideoCodec=engine.getCodec(engine.receiveCodecSetting);
				int clusterLimit=engine.getResolutionLevel(engine.videoPhone);
				String profile="main";
				String pixfmt="yuv420p";
				String level="4.1";
				if (realVideoCodec==-1020) {
					String codecParams=engine.getFmtp(engine.videoPhone, realPayload, false);
					if (engine.parseH264Fmtp(codecParams)) {
						profile=engine.h264Profile;
						pixfmt=engine.h264PixelFormat;
						level=engine.h264Level;
					} else {
						profile="main";
					}
					if (engine.profileOverride.length()>0) profile=engine.profileOverride;
					if (engine.pixelFormatOverride.length()>0) pixfmt=engine.pixelFormatOverride;
					if (engine.levelOverride.length()>0) level=engine.levelOverride;
				}
				String payloadInfo="";
				if (engine.videoPhone!=null) {
					payloadInfo=engine.videoPhone.mediaInfo.describePayload(realPayload);
				}
				int epId;
				if (engine.videoPhone!=null) {
					epId=engine.videoPhone.id;
				} else {
					epId=-1;
				}
				// The event reports mode 5 for camera playback and 2 for RTP playback, but it is
				// sent only for RTP playback.
				String vdst="VIDEO,START,"+Engine.intToString(mode==2?5:2)+",";
				vdst+=Engine.intToString(epId)+",";
				vdst+=engine.videoTag+",";
				vdst+=targetIP+",";
				vdst+=Engine.intToString(targetPort)+",";
				vdst+=engine.codecName(realVideoCodec)+",";
				vdst+=Engine.intToString(realPayload)+",";
				vdst+=Engine.intToString(clusterLimit)+",";
				vdst+=Engine.intToString(engine.getBandwidth(engine.videoPhone, realPayload))+",";
				vdst+=",";
				vdst+=Engine.intToString(engine.getFps(engine.videoPhone, realPayload))+",";
				vdst+=",";
				vdst+=Engine.intToString(engine.videoWidth)+",";
				vdst+=Engine.intToString(engine.videoHeight)+",";
				vdst+=engine.getFmtp(engine.videoPhone, realPayload, false)+",";
				vdst+=profile+",";
				vdst+=pixfmt+",";
				vdst+=level+",";
				vdst+=engine.getPacketizationMode(engine.videoPhone, realPayload)+",";
				String fmtpExtra=engine.getFmtpExtra(engine.videoPhone, realPayload);
				vdst+=(fmtpExtra.equals("in-band-parameter-sets=1")?"":fmtpExtra)+",";
				if ((engine.videoPhone!=null)&&(engine.videoModuleMode<1)) {
					vdst+=engine.videoPhone.localInfo+",";
					vdst+=engine.videoPhone.remoteInfo+",";
					vdst+=engine.videoPhone.mediaInfo.extraInfo+",";
				} else {
					vdst+=",,,";
				}
				vdst+=ffplayDevice+",";
				vdst+=payloadInfo+",";
				if (mode!=2) engine.sendEvent(vdst);
				if (engine.videoMethod==3) {
					engine.ffplayRunning=true;
					engine.log(5,"EVENT,suppressing ffplay playback. handled from external module");
					break;
				}
				String[] ss=engine.splitCommand(playbackBin);
				engine.ffplayProcess=Runtime.getRuntime().exec(ss);
				if (engine.ffplayProcess!=null) {
					engine.ffplayRunning=true;
					if (engine.logLevel>=5) {
						engine.log(5,"EVENT,ffplay video playback started");
					}
					new HttpRequestTask(engine, 39);
					new HttpRequestTask(engine, 40);
					break;
				}
				if (engine.logLevel>=2) engine.log(2,"WARNING,ffplay failed to start video record");
				break;
			}

			case 35: {
				// Clearing the running and quit flags first lets the backstop task 36 see whether
				// a new playback set running again meanwhile.
				engine.ffplayQuitSent=false;
				engine.ffplayRunning=false;
				int tp = engine.videoPlayMode;
				String vdfn = "VIDEO,STOP," + Engine.intToString((tp != 2) && (tp != 5) ? 2 : tp) + ",";
				vdfn += Engine.intToString(mode) + ",";
				vdfn += engine.videoTag + ",";
				engine.sendEvent(vdfn);
				if (engine.videoMethod == 3) {
					if (engine.logLevel >= 5) engine.log(5, "EVENT,video play stop");
				} else {
					if ((engine.logLevel >= 5) && (engine.ffplayProcess != null)) engine.log(5, "EVENT,ffplay video play stop");
					// The backstop is launched before the quit keys are written, so it still runs
					// if this task is held up below.
					new HttpRequestTask(engine, 36);
					Process process = engine.ffplayProcess;
					if (process != null) {
						// ask ffplay to quit: q, ESC, Ctrl+C
						try {
							BufferedWriter outputStream = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
							outputStream.write("q");
							// The quit flag is set right after the first key is written, so a
							// failure on flush or on the later keys still leaves the longer waits
							// enabled.
							engine.ffplayQuitSent = true;
							outputStream.flush();
							outputStream.write(27);
							outputStream.flush();
							outputStream.write(3);
							outputStream.flush();
							outputStream.close();
						} catch (Throwable ffplayEx) {
						}
					}
					BufferedReader inputOut = engine.ffplayReader;
					engine.ffplayReader = null;
					if (inputOut != null) {
						try {
							inputOut.close();
						} catch (Throwable ex) {
						}
					}
					BufferedReader inputErr = engine.ffplayErrReader;
					engine.ffplayErrReader = null;
					if (inputErr != null) {
						try {
							inputErr.close();
						} catch (Throwable ex) {
						}
					}
					// The engine field is cleared before the wait so that a new playback started
					// during it keeps its own process.
					engine.ffplayProcess = null;
					if (process != null) {
						try {
							// After a quit was sent the process gets up to 4 s, cut short by stop
							// or shutdown, before destroy is called.
							if (engine.ffplayQuitSent) sleepFor(4000);
							process.destroy();
						} catch (Throwable ffplayEx) {
						}
					}
				}
				break;
			}

			// Backstop for stop task 35. It waits 1 s, plus 2 s more if a quit was sent, then,
			// unless a new playback has started, takes whatever the engine still holds and
			// destroys it.
			case 36: {
				if ((engine.logLevel >= 5) && (engine.ffplayProcess != null)) engine.log(5, "EVENT,ffplay video play stop2");
				sleepFor(1000);
				if (engine.ffplayQuitSent) sleepFor(2000);
				// ffplayRunning is set again only by a new playback task, so in that case the
				// newer process is left alone.
				if (engine.ffplayRunning) break;
				Process process = engine.ffplayProcess;
				BufferedReader inputOut = engine.ffplayReader;
				BufferedReader inputErr = engine.ffplayErrReader;
				engine.ffplayProcess = null;
				engine.ffplayReader = null;
				engine.ffplayErrReader = null;
				if (inputOut != null) {
					try {
						inputOut.close();
					} catch (Throwable ex) {
					}
				}
				if (inputErr != null) {
					try {
						inputErr.close();
					} catch (Throwable ex) {
					}
				}
				if (process != null) {
					try {
						if (engine.ffplayQuitSent) sleepFor(2000);
						process.destroy();
					} catch (Throwable ffplayEx) {
					}
				}
				try {
					if ((Engine.isWindows())&&(!engine.ffplayRunning)) {
						// On Windows, any ffplay.exe process still running is killed by image name
						// when no playback has restarted.
						Runtime.getRuntime().exec("taskkill /F /IM ffplay.exe");
					}
				} catch (Throwable ignore) {
				}
				break;
			}

			case 33: {
				// Same sequence as the playback stop, for the recording process, with the
				// recording mode reported as 3 unless it is 3 or 4.
				engine.ffmpegQuitSent=false;
				engine.ffmpegRunning=false;
				
				int tp = engine.videoRecordMode;
				String vdfn = "VIDEO,STOP," + Engine.intToString((tp != 3) && (tp != 4) ? 3 : tp) + ",";
				vdfn += Engine.intToString(mode) + ",";
				vdfn += engine.videoTag + ",";
				engine.sendEvent(vdfn);
				if (engine.videoMethod == 3) {
					if (engine.logLevel >= 5) engine.log(5,"EVENT,video recording stop");
				} else {
					if ((engine.logLevel>=5)&&(engine.ffmpegProcess != null)) engine.log(5, "EVENT,ffmpgeg video recording stop");
					
					// Backstop task 34 waits 1 s, plus 2 s if a quit was sent, and then clears and
					// destroys whatever ffmpeg state remains.
					new HttpRequestTask(engine, 34);
					
					BufferedWriter outputStream;
					Process process = engine.ffmpegProcess;
					if (process!=null) {
						// ask ffmpeg to quit: q, ESC, Ctrl+C
						try {
							outputStream = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
							outputStream.write("q");
							engine.ffmpegQuitSent=true;
							outputStream.flush();
							outputStream.write(27);
							outputStream.flush();
							outputStream.write(3);
							outputStream.flush();
							outputStream.close();
						} catch (Throwable ffmpegEx) {
						}
					}
					BufferedReader inputOut = engine.ffmpegReader;
					engine.ffmpegReader=null;
					if (inputOut!=null) {
						try {
							inputOut.close();
						} catch (Throwable ex) {	
						}
					}
					BufferedReader inputErr = engine.ffmpegErrReader;
					engine.ffmpegErrReader=null;
					if (inputErr!=null) {
						try {
							inputErr.close();
						} catch (Throwable ex) {
						}
					}
					// Cleared before the wait so a recording restarted meanwhile is not touched by
					// the destroy below.
					engine.ffmpegProcess=null;
					if (process!=null) {
						try {
							if (engine.ffmpegQuitSent) sleepFor(4000);
							process.destroy();
						} catch (Throwable outputStreamEx) {
						}
					}
				}
				break;
			}

			case 34: {
				if ((engine.logLevel>=5)&&(engine.ffmpegProcess != null)) engine.log(5, "EVENT,ffmpgeg video recording stop2");

				sleepFor(1000);
				if (engine.ffmpegQuitSent) sleepFor(2000);
				// A new recording started during the wait set ffmpegRunning again, so its process
				// is left alone.
				if (engine.ffmpegRunning) break;

				BufferedReader inputOut = engine.ffmpegReader;
				engine.ffmpegReader=null;
				BufferedReader inputErr = engine.ffmpegErrReader;
				engine.ffmpegErrReader=null;
				Process process = engine.ffmpegProcess;
				engine.ffmpegProcess=null;

				if (inputOut!=null) {
					try {
						inputOut.close();
					} catch (Throwable ex) {
					}
				}
				if (inputErr!=null) {
					try {
						inputErr.close();
					} catch (Throwable ex) {
					}
				}
				if (process!=null) {
					try {
						if (engine.ffmpegQuitSent) sleepFor(2000);
						process.destroy();
					} catch (Throwable ffmpegEx) {
					}
				}
				try {
					if ((Engine.isWindows())&&(!engine.ffmpegRunning)) {
						// On Windows, any ffmpeg.exe process still running is killed by image
						// name.
						Runtime.getRuntime().exec("taskkill /F /IM ffmpeg.exe");
					}
				} catch (Throwable ignore) {
				}
				break;
			}

			case 8:
				if ((host!=null) && (host.length()>=1)) {
					// The counter is incremented under the static lock so parallel lookup tasks do
					// not lose updates.
					synchronized (lookupLock) { engine.pendingALookups++; }
					boolean _extended=extra.equals("forced");
					// The request id combines the kind, this thread's id and the host, e.g.
					// "a+42+host.example;", and is appended to runningLookups only when not
					// already present.
					String reqID="a+"+Engine.longToString(Thread.currentThread().getId())+"+"+host+";";
					synchronized (lookupLock) { if (engine.runningLookups.contains(";"+reqID)==false) engine.runningLookups+=reqID; }
					String address;
					if (engine.dnsMode!=0) {
						address = engine.resolveHostAlt(host, _extended, mode);
					} else {
						address = engine.resolveHost(host, _extended, mode);
					}
					// An empty or null address is reported as "-" so consumers always get a
					// non-empty value.
					if ((address == null) || (address.length()<1)) address="-";
					resultText = address;
					if (engine.logLevel>=5) {
						// Below log level 7 the finish line is not logged for the host
						// status.example.
						if ((engine.logLevel>=7)||(host.equalsIgnoreCase("status.example")==false)) engine.log(5,"EVENT,async task dns a finished for "+host+": "+address);
					}
					// The decrement is guarded so the counter never goes below zero.
					synchronized (lookupLock) { if (engine.pendingALookups>0) engine.pendingALookups--; }
					
					// The last host and result are published with a ready flag set to 1; a newer
					// lookup overwrites them.
					engine.lastAHost = host;
					engine.lastAResult = address;
					engine.aResultReady = 1;

					synchronized (lookupLock) { engine.runningLookups=engine.replaceText(engine.runningLookups,reqID,""); }
				} else {
					engine.log(5,"EVENT,async task no dns lookup parameter a");
				}
				break;

			case 45:
				if ((host!=null) && (host.length()>=1)) {
					// The cached address is read before resolving, so a change can be detected
					// afterwards.
					String oldAddress = engine.cachedAddress(host, false);
					String address = engine.resolveHostExtended(host, mode, engine.lookupOptions(extra), true);
					if (address!=null) resultText = address;

					// Drops this host from the comma-delimited pending list by replacing ",host,"
					// with a single comma, keeping the neighbours' delimiters.
					synchronized (lookupLock) { engine.pendingGLookups=engine.replaceText(engine.pendingGLookups,","+host+",",","); }

					// Only a valid IP address marks the host as resolved and can trigger the
					// server-change handling.
					if ((address!=null)&&(address.length()>1)&&(engine.isValidIp(address))) {
						synchronized (lookupLock) { engine.resolvedHosts+=host+","; }
						if ((oldAddress!=null)&&(oldAddress.length()>0)&&(oldAddress.equals(address)==false)&&(engine.isServerHost(host))&&(engine.terminated==false)&&(engine.shuttingDown==false)&&(engine.phoneApi!=null)) {
							if (engine.logLevel>=2) engine.log(2,"EVENT,server address changed for "+host+" from "+oldAddress+" to "+address);
							engine.updateServerAddress(host, address, true);
							
							// The previous restart count and the time since the last restart are
							// read before they are updated; rt stays 9999999 when no restart time
							// was recorded.
							long restarts = engine.restartCount;
							long lastTime = engine.lastRestartTime;
							long rt=9999999;
							if (lastTime!=0) rt = Engine.nowMillis()-lastTime;
							engine.restartCount++;
							
							engine.lastRestartTime = Engine.nowMillis();
							engine.resetConnections();

							Engine.serverAddressChanged=true;
							engine.pendingAction = 6;

							if ((engine.stackRunning==true)||(engine.stackStarting==true)) {
								if (engine.stackStarting==true) {
									// wait max 10 secs
									for (int i=0; (i<100)&&(engine.stackStarting==true)&&(!stopRequested)&&(!engine.shuttingDown)&&(isAlive()); i++) {
										Thread.sleep(100);
									}
								}
							
								if ((!stopRequested)&&(isAlive())&&(engine.terminated==false)&&(engine.shuttingDown==false)&&(engine.phoneApi!=null)) {
									if ((engine.isBusy())==false) {
										// restart delay grows with the cube of the restart count (in minutes)
										if ((restarts<1)||(rt>60000L*restarts*restarts*restarts)) {
											if (engine.logLevel>=2) engine.log(2,"EVENT,restart sipstack on server address change");
											engine.phoneApi.restart(true);
										}
									}
								}
							}
						}
					}
				} else {
					engine.log(5,"EVENT,async task no dns lookup parameter g");
				}
				break;

			case 7:
				if ((host!=null)&&(host.length()>=1)) {
					synchronized (lookupLock) { engine.pendingSrvLookups++; }
					// "forced" in extra sets the second argument of resolveSrv.
					boolean isP2P=extra.equals("forced");
					String reqID="s+"+Engine.longToString(Thread.currentThread().getId())+"+"+host+";";
					synchronized (lookupLock) { if (engine.runningLookups.contains(";"+reqID)==false) engine.runningLookups+=reqID; }
					// Follows the same counter, request-id and result-publishing steps as the A
					// lookup, with an "s+" id prefix and the SRV fields.
					String srvTarget=engine.resolveSrv(host, isP2P, mode);
					if ((srvTarget == null)||(srvTarget.length()<1)) srvTarget="-";
					resultText = srvTarget;
					if (engine.logLevel>=5) {
						if ((engine.logLevel>=7)||(host.equalsIgnoreCase("status.example")==false)) engine.log(5,"EVENT,async task dns srv finished for "+host+": "+srvTarget);
					}
					synchronized (lookupLock) { if (engine.pendingSrvLookups>0) engine.pendingSrvLookups--; }

					engine.lastSrvHost = host;
					engine.lastSrvResult = srvTarget;
					engine.srvResultReady = 1;

					synchronized (lookupLock) { engine.runningLookups=engine.replaceText(engine.runningLookups,reqID,""); }
				} else {
					engine.log(5,"EVENT,async task no dns lookup parameter a");
				}
				break;

			case 14:
				// The counter is raised for the duration of the lookup; an empty answer is stored
				// as "-".
				engine.pendingLocalIpLookups++;
				String gadr=engine.localAddressFromGoogle();
				if ((gadr==null)||(gadr.length()<1)) gadr="-";
				resultText = gadr;
				engine.log(6,"EVENT,async task local addr from google: "+gadr);
				engine.localIpFromGoogle=gadr;
				engine.pendingLocalIpLookups--;
				break;
				
			case 42:
				// Mode above 1 looks up the ffplay tool path, otherwise the ffmpeg path, matching
				// the calls in tasks 31 and 32.
				if (mode>1) {
					engine.getToolPath(false);
				} else {
					engine.getToolPath(true);
				}
				break;

			case 41:
				engine.refreshVideoDevices();
				break;

			case 3:
				engine.checkGeo(false);
				break;

			case 5: {
				String answer=engine.apiRequest(host);
				// An empty answer is reported as "noneexists". The notification and the contact
				// check carry the full text, but resultText and the log below see only the first
				// 100 characters.
				if (answer.length()<1) answer="noneexists";
				engine.sendEvent("SERVERCONTACTS:"+answer);
				handleContactListAnswer(answer);
				if (answer.length()>100) answer=answer.substring(0,100);
				resultText = answer;
				engine.log(5,"EVENT,api req answer is "+answer);
				break;
			}

			case 2:
				engine.checkLicense(host);
				break;
				
			case 4: {
				// An empty answer becomes "ERROR: no answers", and the answer is then sent in an
				// ANSWER event together with the request in host.
				String answer=engine.httpRequest(host, extra);
				if (answer.length()<1) answer="ERROR: no answers";
				resultText = answer;
				engine.sendEvent("ANSWER,RESULT:"+answer+", REQUEST:"+host+",EOFANSWER");
				engine.log(5,"EVENT,http async api req answer is "+answer);
				break;
			}
				
			case 21:
				engine.showErrorDisplay();
				break;
				
			case 22:
				engine.webPhoneApi.wpServer.startServer(2);
				break;

			case 23:
				engine.webPhoneApi.wpServer.startServer(4);
				break;

			case 27:
				engine.downloadTlsCert(false);
				break;

			case 28: {
				// Waits 3.3 s, cut short by stop or shutdown, before opening the battery settings.
				sleepFor(3300);
				Intent intent = new Intent();
				// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
				// context that is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Mode 2 opens the general battery optimisation list; any other mode requests the
				// exemption for this app's package.
				if (mode==2) {
					intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
				} else {
					intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
					intent.setData(Uri.parse("package:" + engine.context.getPackageName()));
				}
				engine.context.startActivity(intent);
				break;
			}
				
			case 26:
				// Hands this task and the socket field to the server, which must have been set
				// before the thread started.
				engine.webPhoneApi.wpServer.serveClient(this, mode, socket);
				break;
				
			case 24:
				engine.webPhoneApi.wpServer.runTcpClient();
				break;

			case 25:
				engine.webPhoneApi.wpServer.runTcpUdp();
				break;

			case 30:
				// The engine points at this task while the write runs, then the file is removed
				// from the comma-delimited pending list by host.
				engine.currentFileTask = this;
				engine.writeBinaryFile(data, mode, host);
				synchronized(engine.pendingFiles) {
					engine.pendingFiles=engine.replaceText(engine.pendingFiles,","+host+",","");
				}
				engine.currentFileTask = null;
				break;
				
			case 29:
				engine.currentFileTask = this;
				engine.writeTextFile(host, extra, ringing);
				synchronized(engine.pendingFiles) {
					// For text files the pending-list key is extra, not host.
					engine.pendingFiles=engine.replaceText(engine.pendingFiles,","+extra+",","");
				}
				engine.currentFileTask = null;
				break;
				
			case 9:
				if (engine!=null) engine.startNetworkCheck();
				break;

			case 44:
				if (engine.phoneApi!=null) engine.phoneApi.preInit();
				break;

			case 18:
				// A muted ringtone turns the request into a stop, so ringResult records 0.
				if ((ringing==true)&&(engine.ringtoneMuted==true)) ringing=false;
				if (ringing==true) {
					ringResult=1;
				} else {
					ringResult=0;
				}
				if (extra.length()>0) {
					extra.equalsIgnoreCase("outgoingcall");
				}
				
				// With the web phone API present, a ringing request resets the shared ringResult
				// to -1; the log covers another ring task having set it to 0 in the meantime.
				if ((engine.webPhoneApi!=null)&&(ringing==true)) {
					if ((ringResult==0)&&(engine.logLevel>=5)) engine.log(5, "EVENT,ring stopped while start finished. Stopping again");
					ringResult=-1;
				}
				break;

			case 15:
				if (worker!=null) worker.close();
				break;

			case 16:
				if (microphone!=null) microphone.close();
				break;

			case 17:
				if (mediaScheduler==null) break;
				engine.checkpoint("startmedia");
				// The media start is skipped when no scheduler was attached, leaving result at 0.
				result = mediaScheduler.startMedia(mode, host);
				break;

			case 6:
				engine.inputLicenseKey(host);
				break;
				
			case 19:
				engine.getAudioConfig();
				// A fixed 999 is stored as result once the audio configuration call returns.
				result = 999;
				break;
				
			case 43:
				// Places ten calls 300 ms apart, waits 12 s, then issues three hangups 100 ms
				// apart.
				for (int i=0; i<10; i++) {
					engine.log(3, "EVENT, starting call "+Engine.intToString(i));
					engine.webPhoneApi.call(-1, "testivr3");
					Thread.sleep(300);
				}
				Thread.sleep(12000);
				for (int i=0; i<3; i++) {
					engine.webPhoneApi.hangup(-2);
					Thread.sleep(100);
				}
				break;
				
			// the engine reference is released after the stop and exit tasks
			case 12:
				// Helper exceptions reach run's catch while engine is still set, so they are
				// logged before the reference is dropped.
				apiExit();
				engine = null;
				break;

			case 13:
				apiExitEx();
				engine = null;
				break;

			case 10:
				apiStop();
				engine = null;
				break;

			case 11:
				apiFullStop();
				engine = null;
				break;
				
			case 1:
				break;
			default:
				break;
			}

			// The finish line is skipped for the stop and exit tasks, whose engine reference is
			// already null.
			if (engine!=null) {
				if (engine.logLevel>=5) {
					if (taskType==29) {
						engine.log(5,"EVENT,async task "+taskName(taskType)+" finished in "+Engine.longToString(Engine.nowMillis()-startTime)+" msec with "+Engine.intToString(result)+" "+resultText+" ("+Engine.boolToString(ringing)+"/"+Engine.intToString(mode)+"/"+(extra)+")");
					} else {
						engine.log(5,"EVENT,async task "+taskName(taskType)+" finished in "+Engine.longToString(Engine.nowMillis()-startTime)+" msec with "+Engine.intToString(result)+" "+resultText+" ("+Engine.boolToString(ringing)+"/"+Engine.intToString(mode)+"/"+(host)+"/"+(extra)+")");
					}
				}
			}
		} catch (Throwable ex) {
			// Errors from any task are logged at level 2; if logging itself fails, run returns
			// without calling requestStop.
			try {
				if (engine!=null) engine.logException(2, "MAsyncTask", ex);
			} catch(Throwable ie) {
				return;
			}
		}

		// Runs after every normal finish or logged error, so a thread in waitFor on this task's
		// lock wakes up.
		try {
			requestStop();
		} catch (Throwable ex) {
		}
	}


}
