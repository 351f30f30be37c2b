/*
 * Acoustic echo cancellation for one audio stream. storeReceived queues received audio as the
 * reference in recBuffer. processRecorded queues each recorded frame in playBuffer and, once
 * enough of both is held, hands the oldest recorded frame and the matching reference bytes to the
 * engine chosen by initEngine, then returns how many bytes the caller should send. The engine is a
 * Mediaench native instance, the speex_jni native methods, or the Java canceller cancelEchoJava.
 * recBuffer doubles as the lock that serialises the two buffer methods and destroyEngine, and
 * shared counters such as bufferAdjust, underflowCount and maxBufferLen let each buffer method
 * tune the other's trimming.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import app.tunnel.AudioPlayer;
import app.tunnel.Engine;
import app.tunnel.AudioSession;
import app.tunnel.PcmUtil;

/**
 * The calls are meant to run in this order: constructor, then configure, then start. run builds
 * the engine under a host-wide lock and then only idles until destroyEngine sets terminated. The
 * audio work itself happens in processRecorded and storeReceived, which callers invoke directly on
 * this object.
 */
public class AEC extends Thread
{
	public Engine host = null;
	public AudioSession session = null;
	public int echoMode = 0;
	public int denoise = 0;
	public int agc = 0;
	public int silenceSuppress = 0;
	public int playbackMode = 0;
	public float volumeIn = 1;
	/**
	 * Frame size handed to the native engines at init; configure replaces it only with a positive
	 * value.
	 */
	public int frameSize = 320;
	public Mediaench mediaench = null;
	public String label = " ";
	/**
	 * Number of adaptive taps in cancelEchoJava. playbackFrames, referenceFrames and
	 * echoCancelOutput are sized from the value held during field initialisation (1920), which
	 * runs before the constructor body reads the host value.
	 */
	public int frameLength = 1920;
	/**
	 * How many recorded frames processRecorded must hold before it starts emitting processed
	 * output.
	 */
	public int bufferCount = 3;
	public double sampleRate = 8000;
	public int underflowCount = 0;
	public int warnCount = 0;
	public boolean initialised = false;
	public int instanceId = 0;
	/**
	 * Copy of silenceSuppress taken by initEngine; the silence handling in processRecorded reads
	 * this copy, so a later configure does not change it for an engine already built.
	 */
	public int silenceMode = -1;
	/**
	 * Set when cancelEchoJava stands in for a native engine; destroyEngine also sets it once a
	 * native instance has been freed.
	 */
	public boolean javaFallback = false;

	/**
	 * Holds one exponentially smoothed value; cancelEchoJava moves it 1% toward each new sample
	 * and subtracts it, stripping a slowly varying offset from the signal.
	 */
	public class LevelSmoother {
		public double smoothed = 0.0;
	}
	/**
	 * Fixed 18-tap FIR filter with a shift-register history. The coefficients are symmetric around
	 * the centre tap, and the trailing zero keeps the length even, which the two-accumulator loop
	 * in cancelEchoJava needs because it reads the taps in pairs.
	 */
	public class FilterState {
		public final double[] coefficients = {
			-0.034870606,
			-0.039650206,
			-0.044063766,
			-0.04800318,
			-0.051370874,
			-0.054082647,
			-0.056070227,
			-0.057283327,
			0.8214126,
			-0.057283327,
			-0.056070227,
			-0.054082647,
			-0.051370874,
			-0.04800318,
			-0.044063766,
			-0.039650206,
			-0.034870606,
			0.0
		};
		/**
		 * Newest sample at index 0; cancelEchoJava shifts the rest up one place per sample.
		 */
		public double[] buffer = new double[coefficients.length];
	}
	public LevelSmoother playOut = new LevelSmoother();
	public LevelSmoother immediate = new LevelSmoother();
	public FilterState speakerIn = new FilterState();
	/**
	 * One-pole recursive filter computing y[n] = alpha*(x[n] - x[n-1]) + gamma*y[n-1], because
	 * beta equals -alpha; a constant input therefore decays to zero output.
	 */
	public class LowPassFilter {
		public double alpha;
		public double beta;
		public double gamma;
		public double prevIn;
		public double prevOut;

		public LowPassFilter(double freq) {
			// gamma reads the outer sampleRate at construction time. At 8000 Hz and freq 2000,
			// gamma = exp(-pi/2) ≈ 0.208 and alpha ≈ 0.604.
			gamma = Math.exp(freq * (-2.0 * Math.PI) / sampleRate);
			alpha = 0.5 * (1.0 + gamma);
			beta = -0.5 * (1.0 + gamma);
			prevIn = 0.0;
			prevOut = 0.0;
		}
		public double filter(double in) {
			prevOut = alpha * in + beta * prevIn + gamma * prevOut;
			prevIn = in;
			return prevOut;
		}
	}

	/**
	 * These are built during field initialisation for the default sampleRate (8000); configure
	 * builds them again for its rate (at 16000 the 8000 ones make the canceller diverge).
	 */
	public LowPassFilter speakerInLpf = new LowPassFilter(2000);
	public LowPassFilter mixedOutLpf = new LowPassFilter(2000);
	/**
	 * Scale applied to the FIR output in cancelEchoJava; nothing in this class changes it from
	 * 1.0.
	 */
	public double loudnessBalance = 1.0;
	/**
	 * Fast-tracking average magnitudes of the FIR output and of the offset-free second signal.
	 * Starting at 6.0 keeps both below the 10.0 threshold, so adaptation stays off until real
	 * signal arrives.
	 */
	public double speakerInEnergy = 6.0;
	public double mixedOutEnergy = 6.0;
	/**
	 * Slow-tracking counterparts that act as floor baselines in the adaptation ratio.
	 */
	public double speakerInMinEnergy = 3.0;
	public double mixedOutMinEnergy = 3.0;
	/**
	 * Samples left before the adaptive weights are cleared; it is reloaded to 480 whenever the
	 * fast second-signal average reaches 10.0.
	 */
	public int silenceCountdown = 0;
	/**
	 * History windows with 80 spare slots in front. frameIndex walks down from 80 to 0, so each
	 * new sample is written without shifting, and the window is moved back up in a single copy
	 * only when frameIndex passes 0.
	 */
	public double[] playbackFrames = new double[frameLength + 80];
	public double[] referenceFrames = new double[frameLength + 80];
	/**
	 * Adaptive weights, one per history tap, replaced with zeros when silenceCountdown runs out.
	 */
	public double[] echoCancelOutput = new double[frameLength];
	public int frameIndex = 80;
	/**
	 * Running sum of squares over the last frameLength entries of referenceFrames, kept by adding
	 * the newest square and subtracting the square of the entry leaving the window.
	 */
	public double referenceEnergy = 0.0;

	/**
	 * Timing statistics, collected only at log level 5 and above; destroyEngine logs the averages
	 * and resets them.
	 */
	public long recvCount = 0;
	public long recvTotalTime = 0;
	public long recvStart = 0;
	public long recvElapsed = 0;

	public long procCount = 0;
	public long procTotalTime = 0;
	public long procStart = 0;
	public long procElapsed = 0;

	/**
	 * Reference-buffer byte limits chosen by sample rate in storeReceived; bufLimit is also the
	 * hard ceiling for recFill plus an incoming packet.
	 */
	public int bufMin = 2000;
	public int bufMid = 3000;
	public int bufHigh = 4000;
	public int bufMax = 8000;
	public int bufLimit = 12000;

	/**
	 * Received reference audio, oldest first, 25024 bytes long. storeReceived fills it, and
	 * processRecorded consumes it sampleLength bytes at a time.
	 */
	public byte[] recBuffer = new byte[6256*4];
	public int recFill = 0;
	public int lastPlayLen = 0;
	/**
	 * Score that gates buffer shrinking in storeReceived. It rises while the reference buffer
	 * stays high (by 1 per packet above half the limit, by 50 per overflow), is set to 0 when the
	 * buffer runs low, and is forced to -100 by a reference underflow in processRecorded.
	 */
	public int bufferAdjust = 0;
	public long lastShrinkTime = 0;
	public long lastOverflowTime = 0;
	/**
	 * Time of the last reference underflow seen by processRecorded; storeReceived uses it to hold
	 * off shrinking and to count overflows that closely follow an underflow.
	 */
	public long lastPlayTime = 0;
	public long lastWarnTime = 0;
	/**
	 * Successful reference pairings since the last underflow; above 450 it clears talkCount.
	 */
	public int silentFrames = 0;
	/**
	 * Counts underflow runs that begin within 400 ms of playback; more than 14 triggers a one-time
	 * increase of maxBufferLen.
	 */
	public int talkCount = 0;
	public boolean startLogPending = true;
	public int maxBufferLen = 2000;
	/**
	 * True until the first successful pairing. While it is true, the underflow branch skips its
	 * warnings and buffer tuning, and that first pairing trims the reference to its last two
	 * frames.
	 */
	public boolean initialShrink = true;
	public boolean bufferIncreased = false;
	public long lastRecLogTime = 0;
	public boolean firstPlayLog = true;
	/**
	 * Computed during field initialisation with the default bufferCount of 3: 4*3840+320 = 15680
	 * bytes. playBuffer adds 320 more bytes.
	 */
	public int bufferCapacity = (bufferCount + 1) * 3840 + 320;
	/**
	 * Recorded frames waiting to be paired with reference audio, oldest first; processRecorded
	 * appends each input frame and consumes sampleLength bytes from the front.
	 */
	public byte[] playBuffer = new byte[bufferCapacity + 320];
	public int playFill = 0;
	public int underflowLogs = 0;
	/**
	 * Placeholder reference passed with length 0 when echo cancellation is off.
	 */
	public byte[] silenceBuf = new byte[32];
	public boolean hasPlayed = false;
	/**
	 * Reused scratch buffers: outBuf carries the recorded frame into the engine and brings the
	 * result back, and refOutBuf carries the reference. Both are reallocated, with 32 spare bytes,
	 * only when a longer frame arrives.
	 */
	public byte[] outBuf = null;
	public byte[] refOutBuf = null;
	public int scratchSize = 0;
	public boolean firstRecLog = true;
	public int playPacketCount = 0;
	public int outputLogCount = 0;
	/**
	 * Silence-suppression state. Each flip logs one Silence or Talk event, and the early returns
	 * for uninitialised, paused or bad input set it back to true.
	 */
	public boolean talking = true;
	public boolean terminated = false;
	/**
	 * When set before run, the thread builds the engine, destroys it straight away and exits.
	 */
	public boolean autoTerminate = false;

	/**
	 * Entry points in the speex_jni library that initEngine loads. They are used only when neither
	 * Mediaench nor the Java fallback is chosen, and results above 0 mean success.
	 */
	public native int MizuSpeexInit(int id, int playback, int denoise, int agc, int echo, int silence, float volume, int rate, int framesize);
	public native int MizuSpeexDestroy(int id);
	public native int MizuSpeexProcess(int id, byte[] In, int recframelen, byte[] Out, int playoutframelen);


	/**
	 * Takes host from the argument, or failing that from session.engine. When a host is found, its
	 * aecFrameLength and aecBufferCount override the defaults, but buffers already sized from
	 * those defaults are not resized here.
	 */
	public AEC(AudioSession session,Engine host,String label)
	{
		this.setName("AEC "+label);

		this.session = session;
		this.label = label;
		if (host!=null) this.host=host;
		else if (session!=null) this.host=session.engine;
		if (this.host!=null)
		{
			this.frameLength=this.host.aecFrameLength;
			this.bufferCount=this.host.aecBufferCount;
		}
	}


	@Override
	public void run()
	{
	    // stage 0 means initialisation has not finished; only exceptions raised before it does are
	    // logged.
	    int stage = 0;
		try
		{
			host.registerThread("aec");
			host.checkpoint("aec1");

			if (host.logLevel>=5) host.log(5,"EVENT,aec thread started "+label,false);

			// Marks when AEC initialisation started, but only if no other instance has already
			// marked it.
			if (host.aecInitStart == 0) host.aecInitStart = SystemClock.elapsedRealtime();

			// The host-wide lock makes instances started through run build their engines one at a
			// time, so the instance counter and native init do not interleave.
			synchronized(host.aecInitLock) {
				initEngine();
			}

			if (host.aecInitStart != 0 && host.aecInitStart != 1) host.aecInitStart = 0;

			// An instance labelled play writes the description only when none exists yet; any
			// other label always overwrites it.
			if (host.aecDescription.length()<1 || !label.equals("play")) host.aecDescription = label+" aec: "+Integer.toString(echoMode)+", denoise: "
				+Integer.toString(denoise)+", agc: "+Integer.toString(agc)+", silencesupress: "+Integer.toString(silenceSuppress);

			if (host.logLevel>=5) host.log(5,"EVENT,aec thread initialised "+host.aecDescription,false);

			stage = 1;

			// destroyEngine sets terminated on this path, so the wait loop below is skipped.
			if (autoTerminate) {
				if (host.logLevel>=5) host.log(5,"EVENT,aec thread autoterminated "+label,false);
				destroyEngine();
				terminated = true;
			} else {
				host.checkpoint("aec2");
			}

			// Polls every 500 ms until destroyEngine or the autoTerminate path sets terminated;
			// the thread does no audio work here.
			while (!terminated)
				Thread.sleep(500);
		}
		catch (Throwable e)
		{
			// If logging itself fails, the method returns here without reaching destroyEngine
			// below.
			try { if (stage==0 && host!=null) host.logException(3,"aec.run",e); } catch (Throwable ignore) { Engine.logFatal("FATALCATCH: j6g5yft34rc"); return; }
		}

		// Runs after the loop ends or after an exception is logged. When the engine is already
		// destroyed, destroyEngine only sets terminated again.
		try {
			if (host.logLevel>=5) host.log(5,"EVENT,aec thread terminated",false);
			destroyEngine();
			terminated = true;
		} catch (Throwable ignore) {}
	}

	/**
	 * Stores the parameters that initEngine later passes to the engine and does not touch an
	 * engine already built, so it must run before the thread starts for its values to apply.
	 * Returns 0 when the host has disabled AEC, else 1; a rate or framesize of 0 or less keeps the
	 * current value.
	 */
	public int configure(int playbackMode,int denoise,int agc,int echoMode,int silence,float volumeIn,int rate,int framesize)
	{
		this.echoMode=echoMode;
		this.denoise=denoise;
		this.agc=agc;
		this.silenceSuppress=silence;
		this.playbackMode=playbackMode;
		if (rate>0) {
			sampleRate=rate;
			speakerInLpf = new LowPassFilter(2000);
			mixedOutLpf = new LowPassFilter(2000);
		}
		this.volumeIn=volumeIn;
		if (framesize>0) this.frameSize=framesize;

		if (host.aecDisabled) return 0;
		if (host.logLevel>=5) host.log(5,"EVENT,new aec "+label+" for playback: "+Integer.toString(playbackMode)+", denoise: "+Integer.toString(denoise)+", agc: "+Integer.toString(agc)
			                          +", echo: "+Integer.toString(echoMode)+", silence: "+Integer.toString(silence)+", denoise: "+Integer.toString(denoise)+", volumein: "+Float.toString(volumeIn)
			                          +", rate: "+Integer.toString(rate)+", framesize: "+Integer.toString(framesize)+", ep: "+ (session!=null ? session.remoteAddress+" "+session.remoteName : "null"), false);

		return 1;
	}

	// return code >0 means success
	public int initEngine() {
		int stage = 0;
		try {
			if (initialised) return 1;

			if (host.logLevel>=5) host.log(5,"EVENT,mediaench and aec instance initx", false);

			if (host.aecDisabled) return 0;
			stage = 1;

			// Instance ids cycle through 1 to 7: the counter wraps when it reaches 8, so 7 is
			// followed by 8 and then 1.
			host.aecInstanceCounter++;
			if (host.aecInstanceCounter>=8) host.aecInstanceCounter = 1;
			instanceId = host.aecInstanceCounter;
			// Clears any pause left by an earlier instance, so processRecorded and storeReceived
			// start working at once.
			host.aecPauseUntil = 0;
			silenceMode = silenceSuppress;
			javaFallback = false;

			int ret = 0;
			try {
				if (Engine.isMediaenchEnabled() && Mediaench.canUseNative()) {
					if (Mediaench.canUseNative()) {
						try {
							if (host.logLevel>=5) host.log(5,"EVENT,loading new mediaench for aec", false);

							mediaench = new Mediaench(host,instanceId,false);
							if (mediaench.loadNativeLibrary()<=0) {
								if (host.logLevel>=5) host.log(5,"EVENT,lib not loaded", false);
								mediaench = null;
							} else {
								// A positive result means the native instance is ready, and the
								// method returns without loading speex_jni.
								ret = mediaench.speexInit(instanceId,playbackMode,denoise,agc,echoMode,silenceSuppress,volumeIn,(int)sampleRate,frameSize);
								stage = 5;
								if (host.logLevel>=5) host.log(5,"EVENT,mediaench and aec instance "+Integer.toString(instanceId)+" type winaudio "+(ret>0?"loaded successfully":"failed to load")+" (code "+Integer.toString(ret)+")", false);
								if (ret>0) {
									host.aecState = 2;
									initialised = true;
									return ret;
								}
								if (host.logLevel>=5) host.log(5,"EVENT,mench init failed", false);
								mediaench = null;
							}
						} catch(Throwable e) {
							mediaench = null;
							host.logException(3, "aec.winaudiosetup ("+Integer.toString(stage)+")", e);
						}
					} else {
						 if (host.logLevel>=5) host.log(5, "EVENT,mediaench not usable for aec",false);
					}

					// native engine unavailable or failed: use the java echo canceller
					mediaench = null;
					javaFallback = true;
					host.aecState = 2;
					initialised = true;
					if (host.logLevel>=5) host.log(5,"EVENT,failback to java aec a", false);
					return 1;
				}

				if (host.logLevel>=5) host.log(5,"EVENT,use android mediaench for aec "+Integer.toString(Mediaench.engineType), false);
				stage = 2;
				long t1 = SystemClock.elapsedRealtime();
				// Loads the library behind the MizuSpeex native methods; a load that takes over 10
				// s is logged as a warning.
				System.loadLibrary("speex_jni");
				long t2 = SystemClock.elapsedRealtime();
				stage = 3456;
				if (t2-t1>10000 && host.logLevel>=5) host.log(5,"WARNING,aec download took too much time to complete "+Long.toString(SystemClock.elapsedRealtime()-t1),false);
				stage = 3;
				if (host.logLevel>=5) host.log(5,"EVENT,mediaench and aec initex", false);

				if (this.mediaench==null) {
					if (javaFallback) {
						ret = 1;
					} else {
						stage = 302;
						ret = MizuSpeexInit(instanceId,playbackMode,denoise,agc,echoMode,silenceSuppress,volumeIn,(int)sampleRate,frameSize);
					}
				} else {
					stage = 301;
					ret = mediaench.speexInit(instanceId,playbackMode,denoise,agc,echoMode,silenceSuppress,volumeIn,(int)sampleRate,frameSize);
				}
			} catch(Throwable e) {
				ret = 0;
				mediaench = null;
				if (host.logLevel>3) host.logException(3, "mediaench and aec InitInner "+Integer.toString(stage), e);
			}

			stage = 4;
			// On host builds above 2700, a failed native setup is not fatal: the Java canceller
			// takes over and the call reports success.
			if (ret<=0 && host.getBuildNumber()>2700) {
				this.mediaench = null;
				javaFallback = true;
				if (host.logLevel>=5) host.log(5,"EVENT,failback to java aec b", false);
				ret = 1;
			}

			stage = 5;
			if (host.logLevel>=5) host.log(5,"EVENT,mediaench and aec instance "+Integer.toString(instanceId)+" type "+(mediaench!=null?"winaudio":javaFallback?"java":"android")+" "+(ret>0?"loaded successfully":"failed to load")+" (code "+Integer.toString(ret)+")", false);

			if (ret>0) {
				host.aecState = 2;
				initialised = true;
			}

			return ret;
		} catch(Throwable e) {
			// Disables AEC host-wide, which makes later configure calls and initEngine on
			// uninitialised instances return 0.
			host.aecDisabled = true;
			if (host.logLevel>3) host.logException(3, "mediaench and aec Init "+Integer.toString(stage), e);
			return 0;
		}
	}

	/**
	 * Releases the engine once. The first call after a successful init logs timing averages, frees
	 * the native instance under the recBuffer lock and returns the free result; later calls return
	 * 1. It also sets terminated, which ends the wait loop in run.
	 */
	public int destroyEngine() {
		int ret = 0;
		try {
			if (initialised) {
				// Cleared before the free, so processRecorded and storeReceived, which recheck
				// initialised inside the same lock, stop using the instance.
				initialised = false;

				if (host!=null && host.logLevel>=5) host.log(5, "EVENT,aec destory", false);
				if (host!=null && host.logLevel>=5 && recvCount>0) {
					host.log(5, "EVENT,aec SoreReceivedAudio avgtime: "+Long.toString(recvTotalTime/recvCount), false);
					recvCount=0;
					recvTotalTime=0;
				}
				if (host!=null && host.logLevel>=5 && procCount>0) {
					host.log(5, "EVENT,aec ProcessRecordedLocal avgtime: "+Long.toString(procTotalTime/procCount), false);
					procCount=0;
					procTotalTime=0;
				}
				try {
					// Holding recBuffer means no processing call can be inside the engine while it
					// is freed.
					synchronized(recBuffer) {
						if (mediaench!=null) {
							javaFallback = true;
							Mediaench ml = mediaench;
							if (ml.loadState>=3) ret = Mediaench.GMizuSpeexDestroy(instanceId);
							mediaench = null;
						} else if (!javaFallback) {
							javaFallback = true;
							ret = MizuSpeexDestroy(instanceId);
						}
					}
				} catch(Throwable ignore) {}
			} else {
				ret = 1;
			}
			terminated = true;
		} catch(Throwable ignore) {}
		return ret;
	}

	/**
	 * Pairs with recvStart set in storeReceived. At log level 5 and above it adds the elapsed time
	 * to the running total and warns above 400 ms.
	 */
	public void recordReceiveTime()
	{
		if (host.logLevel>=5) {
			recvElapsed = SystemClock.elapsedRealtime() - recvStart;
			if (recvElapsed>400) host.log(3, "WARNING, aec SoreReceivedAudio took "+Long.toString(recvElapsed)+" msec", false);
			recvCount++;
			recvTotalTime = recvTotalTime + recvElapsed;
		}
	}

	/**
	 * Same bookkeeping for processRecorded, paired with procStart.
	 */
	public void recordProcessTime()
	{
		if (host.logLevel>=5) {
			procElapsed = SystemClock.elapsedRealtime() - procStart;
			if (procElapsed>400) host.log(3, "WARNING, aec ProcessRecordedLocal took "+Long.toString(procElapsed)+" msec", false);
			procCount++;
			procTotalTime = procTotalTime + procElapsed;
		}
	}

	// software echo canceller, used when no native engine is available
	public int cancelEchoJava(byte[] rec, int length, byte[] play) {
		int samples = length / 2;

		// pos advances 2 bytes per sample, so an odd trailing byte is left untouched.
		for (int i = 0, pos = 0; i < samples; i++, pos += 2) {
			int rawPlay = PcmUtil.readShort(rec, pos, false);
			int rawMic = PcmUtil.readShort(play, pos, false);

			if (rawPlay > 32767) {
				rawPlay = 32767;
			} else if (rawPlay < -32767) {
				rawPlay = -32767;
			}
			if (rawMic > 32767) {
				rawMic = 32767;
			} else if (rawMic < -32767) {
				rawMic = -32767;
			}

			double farSample = rawPlay;
			double nearSample = rawMic;

			immediate.smoothed += 0.01 * (farSample - immediate.smoothed);
			playOut.smoothed += 0.01 * (nearSample - playOut.smoothed);
			double normalizedNear = nearSample - playOut.smoothed;

			System.arraycopy(speakerIn.buffer, 0, speakerIn.buffer, 1, speakerIn.buffer.length - 1);
			speakerIn.buffer[0] = farSample - immediate.smoothed;

			double acc0 = 0.0;
			double acc1 = 0.0;
			// Two accumulators over the even and odd taps; their sum is the full 18-tap dot
			// product.
			for (int j = 0; j < speakerIn.buffer.length; j += 2) {
				acc0 += speakerIn.coefficients[j] * speakerIn.buffer[j];
				acc1 += speakerIn.coefficients[j + 1] * speakerIn.buffer[j + 1];
			}
			double canceled = loudnessBalance * (acc0 + acc1);

			final double alphaFast = 0.01;
			final double alphaSlow = 0.00005;
			// The fast averages follow roughly the last hundred samples and the slow ones roughly
			// the last twenty thousand, so the slow ones act as floors.
			speakerInEnergy += alphaFast * (Math.abs(canceled) - speakerInEnergy);
			mixedOutEnergy += alphaFast * (Math.abs(normalizedNear) - mixedOutEnergy);
			speakerInMinEnergy += alphaSlow * (Math.abs(canceled) - speakerInMinEnergy);
			mixedOutMinEnergy += alphaSlow * (Math.abs(normalizedNear) - mixedOutMinEnergy);

			double extractedEnergy = 0.0;

			double ratio = 0.0;
			// The ratio is 0, meaning no adaptation, when either fast average is under 10.
			// Otherwise the normalised ratio r maps to 1 when r is 1 or less, falls linearly to 0
			// at r = 2.5, and is 0 above that. For example, r = 1.75 gives 1 + 0.75*(-2/3) = 0.5.
			if (mixedOutEnergy < 10.0 || speakerInEnergy < 10.0) {
				ratio = 0.0;
			} else {
				ratio = (speakerInEnergy * mixedOutMinEnergy) / (mixedOutEnergy * speakerInMinEnergy);
				if (ratio < 1.0) {
					ratio = 1.0;
				} else if (ratio > 2.5) {
					ratio = 0.0;
				} else {
					ratio = 1.0 + (ratio - 1.0) * (-2.0 / 3.0);
				}
			}
			// The weights are zeroed on the 480th consecutive sample with the fast second-signal
			// average under 10.
			if (mixedOutEnergy >= 10.0) {
				silenceCountdown = 480;
			} else if (silenceCountdown > 1) {
				silenceCountdown--;
			} else if (silenceCountdown == 1) {
				silenceCountdown--;
				echoCancelOutput = new double[frameLength];
			}

			playbackFrames[frameIndex] = normalizedNear;
			referenceFrames[frameIndex] = speakerInLpf.filter(normalizedNear);
			// While the countdown runs, the weighted sum over the current history window is the
			// estimate removed from the FIR output; after it expires, the FIR output passes
			// through unchanged.
			if (silenceCountdown > 0) {
				double suppression0 = 0.0;
				double suppression1 = 0.0;
				for (int j = 0; j < frameLength; j += 2) {
					suppression0 += echoCancelOutput[j] * playbackFrames[j + frameIndex];
					suppression1 += echoCancelOutput[j + 1] * playbackFrames[j + 1 + frameIndex];
				}
				double suppressed = suppression0 + suppression1;
				extractedEnergy = canceled - suppressed;
			} else {
				extractedEnergy = canceled;
			}

			double filteredExtracted = mixedOutLpf.filter(extractedEnergy);
			// The subtracted square belongs to the oldest sample in the current window, so the sum
			// always covers frameLength samples.
			referenceEnergy += referenceFrames[frameIndex] * referenceFrames[frameIndex] - referenceFrames[frameIndex + frameLength - 1] * referenceFrames[frameIndex + frameLength - 1];

			// Each weight moves by ratio times the filtered result times its reference sample,
			// divided by the window energy; a ratio of 0 freezes the weights.
			if (ratio > 0.0) {
				double norm = ratio * filteredExtracted / referenceEnergy;
				for (int j = 0; j < frameLength; j += 2) {
					echoCancelOutput[j] += norm * referenceFrames[j + frameIndex];
					echoCancelOutput[j + 1] += norm * referenceFrames[j + frameIndex + 1];
				}
			}

			// When frameIndex passes 0, indices 0 to frameLength-2 are copied to start at 81, the
			// next write lands at 80, and the oldest sample drops out. This copy happens once
			// every 81 samples instead of on every sample.
			frameIndex--;
			if (frameIndex < 0) {
				frameIndex = 80;
				System.arraycopy(playbackFrames, 0, playbackFrames, frameIndex + 1, frameLength - 1);
				System.arraycopy(referenceFrames, 0, referenceFrames, frameIndex + 1, frameLength - 1);
			}

			// Clamp symmetrically to the 16-bit range before rounding into a short.
			if (extractedEnergy > 32767.0) {
				extractedEnergy = 32767.0;
			} else if (extractedEnergy < -32767.0) {
				extractedEnergy = -32767.0;
			}

			short outputSample = (short) Math.round(extractedEnergy);
			if (outputSample > 32767) {
				outputSample = 32767;
			} else if (outputSample < -32767) {
				outputSample = -32767;
			}
			PcmUtil.writeShort(outputSample, rec, pos, false);
		}

		return length;
	}

	/**
	 * Takes one recorded frame and returns how many bytes of sampleBuffer the caller should use.
	 * That is a processed length, or 0 to send nothing (while prebuffering or on suppressed
	 * silence). When processing is skipped or fails, it is sampleLength with the buffer left as
	 * given. Valid lengths are 80 to 3840 bytes.
	 */
	public int processRecorded(byte[] sampleBuffer,int sampleLength) {
		int stage = 0;

		try {
			if (!initialised) {
				if (host.logLevel>4) host.log(5,"WARNING,aec not initialised on ProcessRecordedLocal "+Engine.intToString(sampleLength));
				if (!talking) talking = true;
				return sampleLength;
			}
			stage = 1;

			// A pause window stops processing here only while pauseMode is 0 or 1, whereas
			// storeReceived honours it only for pauseMode 1.
			if (host.aecPauseUntil!=0 && host.aecPauseUntil>Engine.nowMillis() && host.pauseMode<=1) {
				if (!talking) talking = true;
				if (host.logLevel>=9) host.log(9,"EVENT,aec ret a");
				return sampleLength;
			}
			procStart = Engine.nowMillis();
			if (host.audioErrorCount<0) host.audioErrorCount = 0;

			// Out-of-range frames pass through unprocessed via the return at the end, and they
			// count as errors only after a valid frame has been seen.
			if (sampleBuffer==null || sampleLength<80 || sampleLength>3840)
			{
				if (host.logLevel>4) host.log(5,sampleBuffer==null ? "WARNING,aec wrong buffer on ProcessRecordedLocal "+Engine.intToString(sampleLength) : (sampleLength<80 ? "WARNING,aec wrong length on ProcessRecordedLocal "+Engine.intToString(sampleLength) : "EVENT,aec wrong length on ProcessRecordedLocal "+Engine.intToString(sampleLength)+" (maybe because recent prebuffering)") );
				if (hasPlayed) host.audioErrorCount++;
				if (!talking) talking = true;
			}
			else
			{
				hasPlayed = true;
				stage = 2;
				playPacketCount++;

				// The echo path runs when echo mode is on and either enough reference is held for
				// this frame or playback happened within the last second; otherwise the frame goes
				// to the engine with an empty reference.
				if (echoMode>=1 && (recFill>=sampleLength || (host.lastPlaybackTime!=0 && Engine.nowMillis()-host.lastPlaybackTime<=1000))) {
					// echo cancellation against the buffered playback
					if (firstRecLog) {
						firstRecLog = false;
						if (host.logLevel>5) host.log(5,"EVENT,aec ProcessRecordedLocal call with "+Engine.intToString(sampleLength));
					}

					stage = 4;
					// drop previously buffered recording on overflow
					if (playFill+sampleLength>bufferCapacity || playFill>(bufferCount+1)*sampleLength) {
						if (host.logLevel>4) host.log(5,"WARNING,("+label+")  aec buffer rec overflow "+Engine.intToString(sampleLength)+" "+Engine.intToString(playFill)+" "+Engine.intToString(bufferCapacity)+" "+Engine.intToString(bufferCount));
						host.audioErrorCount++;
						playFill = 0;
					}

					// put the frame into buffer
					stage = 5;
					System.arraycopy(sampleBuffer, 0, playBuffer, playFill, sampleLength);
					playFill += sampleLength;

					stage = 6;
					// With bufferCount 3 and 320-byte frames, the first two calls return 0. From
					// the third call on, each call processes the oldest held frame, so output lags
					// input by bufferCount-1 frames.
					if (playFill<bufferCount*sampleLength) {
						// not enough buffered yet. keep the frame and return
						if (host.logLevel>4) {
							underflowLogs++;
							if (underflowLogs==bufferCount*2) {
								host.log(5,"WARNING,("+label+") not aec buffer rec underflow");
								host.audioErrorCount++;
							}
						}
						if (host.logLevel>=9) host.log(9,"EVENT,aec ret e");
						recordProcessTime();
						return 0;
					}

					int outcode;
					stage = 7;
					// The reference buffer and the native instance are touched only under this
					// lock; initialised is checked again because destroyEngine may have run since
					// the first check.
					synchronized(recBuffer) {
						stage = 8;
						if (!initialised) {
							if (host.logLevel>=9) host.log(9,"EVENT,aec ret f");
							recordProcessTime();
							return sampleLength;
						}

						// Too little reference for this frame, so nothing is processed this time.
						// The outcode -84 marks the underflow and keeps it out of the error counts
						// later on.
						if (recFill<sampleLength) {
							stage = 9;
							underflowCount++;
							// Warnings and error counts apply only after the first shrink and when
							// playback happened within 350 ms. The repeat counter restarts after 7
							// s without a warning, and messages are limited to one per 2 s.
							if (!initialShrink && (host.lastPlaybackTime!=0 && Engine.nowMillis()-host.lastPlaybackTime<350) ) {
								if (lastWarnTime==0 || Engine.nowMillis()-lastWarnTime>7000) underflowCount = 1;
								host.audioErrorCount++;
								if (lastWarnTime==0 || Engine.nowMillis()-lastWarnTime>2000) {
									lastWarnTime = Engine.nowMillis();
									if (host.logLevel>4) host.log(5,underflowCount>1 ? "WARNING,not enough aec buffer "+Engine.intToString(recFill)+" "+Engine.intToString(sampleLength)+" "+Engine.intToString(talkCount)
										                     : "EVENT,not enough aec buffer "+Engine.intToString(recFill)+" "+Engine.intToString(sampleLength)+" "+Engine.intToString(talkCount));
								}
							}

							if (!initialShrink) {
								stage = 10;
								if (bufferAdjust>-500) bufferAdjust = -100;
								lastPlayTime = Engine.nowMillis();
								// Each successful pairing re-arms startLogPending, so talkCount
								// rises at most once per underflow run.
								if (startLogPending && host.lastPlaybackTime!=0 && Engine.nowMillis()-host.lastPlaybackTime<400) {
									talkCount++;
									startLogPending = false;
								}
								silentFrames = 0;
								// A one-time 50% increase, for example from 2000 to 3000 bytes.
								// storeReceived recomputes maxBufferLen on every packet and
								// doubles its base once bufferIncreased is set.
								if (talkCount>14 && !bufferIncreased && maxBufferLen<bufLimit && host.lastPlaybackTime != 0 && Engine.nowMillis()-host.lastPlaybackTime<300) {
									stage = 11;
									bufferIncreased = true;
									maxBufferLen = maxBufferLen+(maxBufferLen/2);
									if (host.logLevel>4) host.log(5,"EVENT,(warn) aec maxbufflen was increased to "+Engine.intToString(maxBufferLen));
								}
							}
							outcode = -84;
						}
						else
						{
							underflowCount = 0;
							if (lastWarnTime!=0 && host.logLevel>=5) {
								host.log(5, "EVENT, aec processing restart after "+Engine.longToString(Engine.nowMillis()-lastWarnTime)+" msec");
								lastWarnTime = 0;
							}

							stage = 12;
							startLogPending = true;
							// On the first pairing with more than two frames of reference held,
							// only the newest two frames are kept. With 320-byte frames and
							// recFill 2400, bytes 1760 to 2399 move to the front and recFill
							// becomes 640.
							if (initialShrink && recFill>sampleLength*2 && sampleLength>70 && sampleLength<1290) {
								stage = 13;
								initialShrink = false;
								if (host.logLevel>=5) host.log(5,"EVENT,aec buffer first shrink at first rec to "+Engine.intToString(recFill));
								System.arraycopy(recBuffer,recFill-sampleLength*2,recBuffer,0,sampleLength*2);
								recFill = sampleLength*2;
								lastShrinkTime = Engine.nowMillis();
								host.audioErrorCount++;
							}

							stage = 14;
							silentFrames++;
							if (silentFrames>450) {
								talkCount = 0;
							}

							if (host.logLevel>4 && (Engine.nowMillis()-lastRecLogTime>3000 || lastRecLogTime == 0) ) {
								lastRecLogTime = Engine.nowMillis();

								host.log(5,"EVENT, aec processing recordings for "+Engine.intToString(sampleLength) + " bytes. playback buffer length is "+Engine.intToString(recFill));
							}

							stage = 15;
							if (scratchSize<sampleLength) {
								outBuf = null;
								refOutBuf = null;
								outBuf = new byte[sampleLength+32];
								refOutBuf = new byte[sampleLength+32];
								scratchSize = sampleLength;
							}
							// The oldest held recording and the oldest reference bytes form the
							// pair handed to the engine, and the result comes back in outBuf.
							System.arraycopy(playBuffer,0,outBuf,0,sampleLength);
							System.arraycopy(recBuffer,0,refOutBuf,0,sampleLength);

							if (sampleLength<3841 && initialised) {
								stage = 153;
								if (mediaench!=null)
									outcode = mediaench.speexProcess(instanceId,outBuf,sampleLength,refOutBuf,sampleLength);
								else if (javaFallback)
									outcode = cancelEchoJava(outBuf,sampleLength,refOutBuf);
								else
									outcode = MizuSpeexProcess(instanceId,outBuf,sampleLength,refOutBuf,sampleLength);
							}
							else
							{
								stage = 153;
								host.log(5,"WARNING,AEC length b "+Engine.intToString(sampleLength));
								recordProcessTime();
								return sampleLength;
							}

							// Results below 0 or above four times the input count as failures; a
							// positive out-of-range value becomes -5 so it is never copied out.
							if (outcode<0 || outcode>sampleLength*4)
							{
								stage = 16;
								if (silenceMode>0 && outcode<0) {
									if (host.logLevel>5) host.log(6,"EVENT, aec ret b "+Engine.intToString(outcode)+" for "+Engine.intToString(sampleLength));
								} else {
									if (host.logLevel>5) host.log(6,"WARNING, aec ret b "+Engine.intToString(outcode)+" for "+Engine.intToString(sampleLength));
								}
								if (outcode>0) outcode = -5;
							}

							stage = 16;
							// Consumes one frame's worth of reference from the front of recBuffer,
							// keeping the rest in order.
							if (recFill-sampleLength>0) {
								stage = 17;
								System.arraycopy(recBuffer,sampleLength,recBuffer,0,recFill-sampleLength);
								recFill -= sampleLength;
							} else {
								stage = 18;
								recFill = 0;
							}
						}
					}

					stage = 19;
					if (playFill>=outcode && outcode>0) {
						stage = 20;
						System.arraycopy(outBuf,0,sampleBuffer,0,outcode);
					}

					stage = 21;
					// Drops the processed frame from playBuffer and keeps the later held frames in
					// order.
					if (playFill-sampleLength>0) {
						System.arraycopy(playBuffer,sampleLength,playBuffer,0,playFill-sampleLength);
						playFill -= sampleLength;
					} else {
						playFill = 0;
					}

					stage = 22;
					if (silenceMode>0) {
						// aec silence suppression - detect talk/silence edges
						if (outcode==0) {
							if (talking) {host.log(5,"EVENT,AEC silence supression detect Silence"); talking = false;}
							if (host.logLevel>=9) host.log(9,"EVENT,aec ret g");
							recordProcessTime();
							return 0; // don't transmit silence
						} else if (outcode>0 && !talking) {
							host.log(5,"EVENT,AEC silence supression detect Talk");
							talking = true;
						}
					}

					// Status 2 records that echo cancellation succeeded; a higher status is never
					// lowered.
					if (outcode>0) {
						if (session!=null && session.aecStatus<2) session.aecStatus = 2;
						// successful aec
						recordProcessTime();
						return outcode;
					} else if (silenceMode<=0) {
						// unsuccessful aec
						if (outcode!=-84 && (host.logLevel>5 || (host.logLevel>=5 && host.audioErrorCount<4)))
							host.log(5,"WARNING,AEC ret c "+Engine.intToString(outcode)+" for "+Engine.intToString(sampleLength));
						// Underflows are expected while buffering and are not counted as audio
						// errors.
						if (outcode!=-84) host.audioErrorCount++;
					}

					if (host.logLevel>=9) host.log(9,"EVENT,aec ret i");
					recordProcessTime();
					// sampleBuffer was not overwritten, so after a skipped or failed pairing the
					// caller sends the current, unprocessed recording.
					return sampleLength;

				} else {
					stage = 3;
					if (host.logLevel>7) host.log(7,"EVENT,aec ProcessRecordedLocal ret "+Engine.intToString(sampleLength));

					if (scratchSize<sampleLength) {
						outBuf = null;
						refOutBuf = null;
						outBuf = new byte[sampleLength+32];
						refOutBuf = new byte[sampleLength+32];
						scratchSize = sampleLength;
					}
					System.arraycopy(sampleBuffer,0,outBuf,0,sampleLength);

					if (sampleLength>3840)
					{
						host.log(5,"WARNING,AEC length "+Engine.intToString(sampleLength));
						return sampleLength;
					}

					// Without echo cancellation the engine gets an empty reference of length 0.
					// The Java fallback does no processing and reports the full length. The
					// engine works on the copy in outBuf, which is the output copied back below.
					int outcode;
					synchronized(recBuffer) {
						// destroyEngine frees the native instance under this lock, so check again here.
						if (!initialised) {
							recordProcessTime();
							return sampleLength;
						}
						if (mediaench!=null)
							outcode = mediaench.speexProcess(instanceId,outBuf,sampleLength,silenceBuf,0);
						else if (javaFallback)
							outcode = sampleLength;
						else
							outcode = MizuSpeexProcess(instanceId,outBuf,sampleLength,silenceBuf,0);
					}

					// aec silence suppression
					if (outcode==0 && silenceMode>0)
					{
						if (talking) {host.log(5,"EVENT,AEC silence supression detect Silence"); talking = false;}
						if (host.logLevel>=9) host.log(9,"EVENT,aec ret b");
						recordProcessTime();
						return 0; // don't transmit silence
					}
					else
					{
						if (outcode>0 && (silenceMode>0 && !talking)) {
							// aec detected speech
							host.log(5,"EVENT,AEC silence supression detect Talk");
							talking = true;
						}
						if (outcode<=0 && silenceMode<=0) {host.audioErrorCount++; if (host.logLevel>5 || (host.logLevel>=5 && host.audioErrorCount<5)) host.log(5,"WARNING,AEC ret a "+Engine.intToString(outcode)+" for "+Engine.intToString(sampleLength));}
					}

					if (session!=null) {if (session.aecStatus<1 && outcode>0) session.aecStatus = 1;}

					// At most 19 size mismatches are logged. When sizes match again after more
					// than 10 mismatches, one recovery message is logged and the count drops to
					// 10, so later mismatches are logged again.
					if (host.logLevel>=6) {
						if (outcode!=sampleLength) {
							outputLogCount++;
							if (outputLogCount<20) host.log(7, "EVENT,aec input was "+Engine.intToString(sampleLength)+" output is "+Engine.intToString(outcode));
						} else if (outputLogCount>10) {
							outputLogCount = 10;
							host.log(7, "EVENT,aec input is back to normal. was "+Engine.intToString(sampleLength)+" output is "+Engine.intToString(outcode));
						}
					}

					// A positive result is accepted when it is below four times the input or at
					// most 1280 bytes; larger results fall through, and the input is returned
					// unchanged.
					if (outcode>0 && (outcode<sampleLength*4 || outcode<=1280) ) {
						// successful aec
						System.arraycopy(outBuf,0,sampleBuffer,0,outcode);
						recordProcessTime();
						return outcode;
					}

					if (host.logLevel>=9) host.log(9,"EVENT,aec ret d");
					recordProcessTime();
					return sampleLength;
				}
			}
		} catch (Throwable e) {
			// The frame is still returned unprocessed below, and later instances of initEngine and
			// configure see AEC disabled.
			host.aecDisabled = true;
			if (host.logLevel>4) host.logException(3,"aec ProcessRecordedLocal ("+Integer.toString(stage)+")",e);
		}

		if (!talking) talking = true;
		return sampleLength;
	}

	/**
	 * Appends one received packet to recBuffer as the reference for later recorded frames. It
	 * first sizes the buffer limit by sample rate, then trims or drops old reference so the delay
	 * between reference and recording stays bounded. Does nothing unless initialised, audioMode is
	 * nonzero and no pause applies.
	 */
	public void storeReceived(byte[] b, int len, AudioPlayer slot) {
		int stage = 0;
		try {
			stage = 1;

			if (!initialised) {
				if (host.logLevel>4) host.log(5,"WARNING,aec not initialised on SoreReceivedAudio "+Engine.intToString(len));
				return;
			}

			if (host.audioMode!=0)
			{
				if (host.aecPauseUntil==0 || host.aecPauseUntil<=Engine.nowMillis() || host.pauseMode!=1) {
					recvStart = Engine.nowMillis();

					stage = 2;

					int maxbuflen;
					// Below 9000 Hz the limit is 2000 bytes, or 3000 when the slot has a secondary
					// stream; below 17000 Hz it is 4000, below 33000 Hz 8000, and otherwise 12000.
					// It is doubled after the one-time increase in processRecorded, and grows by
					// 30% while underflows and overflows both repeat, for example from 2000 to
					// 2600.
					if (sampleRate<9000) {
						maxbuflen = (slot.secondaryStream==null ? bufMin : bufMid);
					} else if (sampleRate<17000) {
						maxbuflen = bufHigh;
					} else if (sampleRate<33000) {
						maxbuflen = bufMax;
					} else {
						maxbuflen = bufLimit;
					}

					stage = 3;
					if (bufferIncreased) maxbuflen = maxbuflen*2;
					if (maxBufferLen!=maxbuflen) maxBufferLen = maxbuflen;
					if (underflowCount>1 && warnCount>1 && maxBufferLen<bufLimit) maxBufferLen = (maxBufferLen*130)/100;

					stage = 22222;
					int ofs = 0;
					if (len>maxBufferLen && hasPlayed) {
						// keep only the last maxBufferLen bytes of an oversized packet
						stage = 3333;
						host.log(5,"EVENT,("+label+") aec buffer too big play packet received "+Engine.intToString(recFill)+" "+Engine.intToString(len)+" "+Engine.intToString(maxBufferLen));
						// For len 2500 and a limit of 2000, copying starts at offset 500 and 2000
						// bytes are stored.
						ofs = len-maxBufferLen;
						len = maxBufferLen;
						host.audioErrorCount++;
					}

					if (firstPlayLog) {
						firstPlayLog = false;
						if (host.logLevel>=5) host.log(5,"EVENT,aec SoreReceivedAudio call with "+Engine.intToString(len)+". playback buffer length is "+Engine.intToString(recFill));
					}

					// Frame size used for trimming: the previous packet length when it lies
					// between 160 and 1920, else this packet's length, reduced to the largest
					// common frame multiple for the rate. At 8000 Hz, 960 gives 480 and 640 gives
					// 320; bufMs then clamps the result to 80..1920 bytes.
					int selectedLen = (lastPlayLen>=160 && lastPlayLen<=1920) ? lastPlayLen : len;
					int alignment;
					if (sampleRate > 7000 && sampleRate < 9000 && selectedLen >= 480 && selectedLen % 480 == 0) {
						alignment = 480;
					} else if (sampleRate > 7000 && sampleRate < 9000 && selectedLen >= 320 && selectedLen % 320 == 0) {
						alignment = 320;
					} else if (sampleRate > 7000 && sampleRate < 9000 && selectedLen >= 160 && selectedLen % 160 == 0) {
						alignment = 160;
					} else if (sampleRate > 15000 && sampleRate < 17000 && selectedLen >= 640 && selectedLen % 640 == 0) {
						alignment = 640;
					} else if (sampleRate > 15000 && sampleRate < 17000 && selectedLen >= 640 && selectedLen % 320 == 0) {
						alignment = 320;
					} else if (sampleRate > 31000 && sampleRate < 33000 && selectedLen >= 1280 && selectedLen % 1280 == 0) {
						alignment = 1280;
					} else if (sampleRate > 33000 && sampleRate < 70000 && selectedLen >= 1920 && selectedLen % 1920 == 0) {
						alignment = 1920;
					} else {
						alignment = selectedLen;
					}
					int bufMs = (alignment<80 ? 80 : ((alignment>1920)? 1920 : alignment) );

					stage = 5;
					synchronized(recBuffer)
					{
						stage = 5;
						if (!initialised) {
							return;
						}

						stage = 6;
						// A packet that reaches the limit on its own replaces the whole buffer,
						// and a trimmed oversized packet always lands here because its len equals
						// maxBufferLen.
						if ((len>=maxBufferLen || len>bufLimit) && hasPlayed) {
							stage = 7;
							host.log(5,"WARNING,aec buffer big play packet received "+Engine.intToString(recFill)+" "+Engine.intToString(len)+" "+Engine.intToString(maxBufferLen));
							recFill = 0;
						}
						else if (recFill+len>=maxBufferLen || recFill+len>=bufLimit) {
							stage = 8;
							if (warnCount<3) {
								if (lastPlayTime!=0 && Engine.nowMillis()-lastPlayTime<=500) {
									warnCount++;
								} else {
									warnCount = 0;
								}
							}

							// After a stable spell (bufferAdjust over 200, no underflow for 5 s,
							// and no slot reset or delay change for 4 s), the buffer is cut to its
							// newest bufMs bytes when packets have a steady size below half the
							// limit; otherwise it is cleared.
							if (bufferAdjust>200 && Engine.nowMillis()-lastPlayTime>5000 && (slot.lastBufferResetTime==0 || Engine.nowMillis()-slot.lastBufferResetTime>4000)
								    && (slot.lastDelayChangeTime==0 || Engine.nowMillis()-slot.lastDelayChangeTime>4000))
							{
								stage = 9;
								if (lastPlayLen<maxBufferLen/2 && lastPlayLen==len)
								{
									stage = 10;
									if (host.logLevel>4 && hasPlayed  && !host.aecDisabled) host.log(5,"EVENT,aec buffer overflow on avg high (keep only last) "+Engine.intToString(recFill)+" "+Engine.intToString(len)+" "+Engine.intToString(bufMs)+" "+Engine.intToString(maxBufferLen)+" "+Engine.intToString(playPacketCount));
									System.arraycopy(recBuffer,recFill-bufMs,recBuffer,0,bufMs);
									recFill = bufMs;
									lastShrinkTime = Engine.nowMillis();
								}
								else
								{
									stage = 11;
									if (host.logLevel>4 && hasPlayed && !host.aecDisabled) host.log(5,"WARNING,aec buffer overflow on avg high (del all) "+
										                                                       Engine.intToString(recFill)+" "+Engine.intToString(len)+" "+
										                                                       Engine.intToString(bufMs)+" "+Engine.intToString(maxBufferLen)+" "+Engine.intToString(playPacketCount)+" "+Engine.intToString(lastPlayLen));
									recFill = 0;
									lastShrinkTime = Engine.nowMillis();
									if (hasPlayed) host.audioErrorCount++;
								}
							}
							else
							{
								// Otherwise the oldest bytes are dropped: one packet's worth when
								// its length is above bufMs, below 1920 and held, else bufMs. For
								// example, recFill 1800, len 320 and bufMs 320 drop 320 bytes.
								if (recFill>=bufMs) {
									int dropLen = (bufMs<len && len<1920 && recFill>=len) ? len : bufMs;
									stage = 12;
									if (host.logLevel>4 && hasPlayed && !host.aecDisabled) host.log(5,"EVENT,aec buffer overflow. dropp last. "+Engine.intToString(recFill)+" "+Engine.intToString(len)+" "+Engine.intToString(dropLen)+" "+Engine.intToString(bufMs)+" "+Engine.intToString(maxBufferLen)+" "+Engine.intToString(playPacketCount));
									System.arraycopy(recBuffer,dropLen,recBuffer,0,recFill-dropLen);
									recFill -= dropLen;
									lastShrinkTime = Engine.nowMillis();
								}
								else if (lastPlayLen<maxBufferLen/2 && lastPlayLen==len) {
									stage = 13;
									if (host.logLevel>4 && hasPlayed && !host.aecDisabled) host.log(5,"EVENT,aec buffer overflow (keep last 2) "+Engine.intToString(recFill)+" "+Engine.intToString(len)+" "+Engine.intToString(bufMs)+" "+Engine.intToString(maxBufferLen)+" "+Engine.intToString(playPacketCount));
									System.arraycopy(recBuffer,recFill-lastPlayLen,recBuffer,0,lastPlayLen);
									recFill = lastPlayLen;
									lastShrinkTime = Engine.nowMillis();
								}
								else {
									stage = 14;
									if (host.logLevel>4 && hasPlayed && !host.aecDisabled) host.log(5,"WARNING,aec buffer overflow (del all 2) "+Engine.intToString(recFill)+" "+Engine.intToString(len)+" "+Engine.intToString(bufMs)+" "+Engine.intToString(maxBufferLen)+" "+Engine.intToString(playPacketCount));
									recFill = 0;
									lastShrinkTime = Engine.nowMillis();
									if (hasPlayed) host.audioErrorCount++;
								}
							}

							// Each overflow raises the score by 50 until it reaches 500 or more.
							if (bufferAdjust<500) bufferAdjust += 50;
						}
						else if (recFill<=bufMs && (lastShrinkTime==0 || Engine.nowMillis()-lastShrinkTime>3000)) {
							stage = 16;
							bufferAdjust = 0;
						}
						else if (recFill+len>=maxBufferLen/2) {
							stage = 17;
							if (bufferAdjust<400) bufferAdjust++;
							if (bufferAdjust>300 && Engine.nowMillis()-lastPlayTime>7000 && (lastOverflowTime==0 || Engine.nowMillis()-lastOverflowTime>4000)
								    && (slot.lastBufferResetTime==0 || Engine.nowMillis()-slot.lastBufferResetTime>4000) &&  (slot.lastDelayChangeTime==0 || Engine.nowMillis()-slot.lastDelayChangeTime>4000)
							)
							{
								stage = 18;
								if (host.logLevel>4 && hasPlayed && !host.aecDisabled) host.log(5,"EVENT,aec buffer shrink "+Engine.intToString(recFill)+" "+Engine.intToString(len)+" "+Engine.intToString(bufMs)+" "+Engine.intToString(maxBufferLen)+" "+Engine.intToString(playPacketCount));
								System.arraycopy(recBuffer,recFill-bufMs,recBuffer,0,bufMs);
								recFill = bufMs;
								lastOverflowTime = Engine.nowMillis();
								bufferAdjust = bufferAdjust/2;
							}
						}

						stage = 19;
						// If adding the packet would still pass maxBufferLen or reach bufLimit
						// after the steps above, the old contents are dropped first.
						if (recFill+len>maxBufferLen || recFill+len>=bufLimit) {
							stage = 7;
							host.log(5,"EVENT,aec buffer overflow c "+Engine.intToString(recFill)+" "+Engine.intToString(len)+" "+Engine.intToString(maxBufferLen));
							recFill = 0;
						}

						// Copying from ofs keeps the newest bytes of a trimmed packet, and
						// lastPlayLen records the stored length for the next call's frame-size
						// choice.
						System.arraycopy(b,ofs,recBuffer,recFill,len);
						recFill += len;
						lastPlayLen = len;
						stage = 21;
					}

					stage = 21;
					recordReceiveTime();
				}
			}
		} catch (Throwable e) {
			if (host.logLevel>4) host.logException(3,"aec StoreReceivedAudio ("+Integer.toString(stage)+")",e);
		}
	}

}
