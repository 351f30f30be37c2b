package app.tunnel;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import com.lanmelio.mizudroid.sipstack.AEC;
import com.lanmelio.mizudroid.sipstack.gsmnative;

import app.codec.opus.OpusCodec;

/**
 * The audio of one connected call (a Line): RTP over UDP on the line's port, to the address and
 * with the codec agreed in the SDP. Frames recorded by the MicrophoneThread (AudioRecord) go through the
 * AudioRecorder's queues (preprocess with echo cancelling and voice activity detection, encode,
 * send); received packets go through the AudioDevice's queues (jitter buffer and decode, then the
 * AudioPlayer's AudioTrack). The call can be recorded to a WAV file, both sides mixed.
 */
public class AudioSession implements Line.Media {

	/** The media settings, read from the app's settings when the call connects. */
	public static class Config {
		/** Low-latency queues (no jitter buffer): an overflowing queue keeps only its newest packets. */
		public boolean fastMode = false;
		/** Echo cancelling (aec_orig): -1 auto, 0 none, 1 software, 2 native, 3 fast, 4 decrease volume. */
		public int echo = -1;
		/** Noise reduction and gain control for the echo canceller (denoise_orig, agc_orig). */
		public int denoise = 0;
		public int agc = 0;
		/** Silence suppression (silencesupress): -1 auto and 0 send all, 1 silent frames are not sent. */
		public int silence = -1;
		/** Packet loss concealment (plc_orig): 0 silence, 1 auto, 2 yes. */
		public int plc = 1;
		/** Jitter buffer (jittersize): 0 none, 1 extra small .. 6 max. */
		public int jitter = 3;
		/** Microphone (audiorecorder) and output stream (audioplayer, MIN_VALUE the default). */
		public int recorderSource = 0;
		public int playerStream = Integer.MIN_VALUE;
		/** Volumes, 50 leaves the level as it is (volumein, volumeout). */
		public int volumeIn = 50;
		public int volumeOut = 50;
		/** Silence is still sent while the microphone is muted (sendrtponmuted). */
		public boolean sendOnMute = true;
		/** Bluetooth headset (autousebluetooth): 0 guess, 1 no, 2 yes. Audio focus (focusaudio): 0 auto, 1 no, 2 yes. */
		public int bluetooth = 0;
		public int focus = 0;

		public static Config fromSettings() {
			Config c = new Config();
			c.echo = PhoneApi.intSetting("aec_orig", c.echo);
			c.denoise = PhoneApi.intSetting("denoise_orig", c.denoise);
			c.agc = PhoneApi.intSetting("agc_orig", c.agc);
			c.silence = PhoneApi.intSetting("silencesupress", c.silence);
			c.plc = PhoneApi.intSetting("plc_orig", c.plc);
			c.jitter = Math.max(0, Math.min(6, PhoneApi.intSetting("jittersize", c.jitter)));
			c.fastMode = c.jitter == 0;
			c.recorderSource = PhoneApi.intSetting("audiorecorder", c.recorderSource);
			c.playerStream = PhoneApi.intSetting("audioplayer", c.playerStream);
			c.volumeIn = PhoneApi.intSetting("volumein", c.volumeIn);
			c.volumeOut = PhoneApi.intSetting("volumeout", c.volumeOut);
			c.sendOnMute = !PhoneApi.setting("sendrtponmuted").equals("false");
			c.bluetooth = PhoneApi.intSetting("autousebluetooth", c.bluetooth);
			c.focus = PhoneApi.intSetting("focusaudio", c.focus);
			return c;
		}
	}

	/** Codecs, numbered as the settings' codec ids. */
	public static final int PCMU = 1, PCMA = 2, GSM = 3, OPUS = 10;

	public Engine engine;
	public PhoneApi api;
	public Line line;
	public Config config;
	/** The line's number, its SIP Call-ID and a random id of this media session. */
	public int id;
	public String callId = "";
	public String sessionId = UUID.randomUUID().toString();
	/** The other leg when two calls belong together (a recorded or joined call); none here. */
	public AudioSession peer = null;
	/** Where the RTP goes (host:port) and the other side's name, for the log. */
	public String remoteAddress = "";
	public String remoteName = "";
	/** 1 when the echo canceller processed the sent audio, 2 when it also cancelled echo. */
	public int aecStatus = 0;
	/** Media mode of startMedia; below 12 the queues keep little on overflow. */
	public int mode = 20;
	/** Levels of the received audio (VoiceActivityDetector of the player). */
	public long sumLevel = 0;
	public int countLevel = 0;
	public int maxLevel = 0;
	public boolean flag = false;

	public int codec = 0;
	public String codecName = "";
	public int payloadType = -1;
	/** PCM rate and the bytes of one 20 ms frame; RTP timestamp step of a frame. */
	public int sampleRate = 8000;
	public int frameBytes = 320;
	public int timestampStep = 160;

	public AudioRecorder recorder = null;
	public MicrophoneThread microphone = null;
	public AudioDevice device = null;
	public AudioPlayer player = null;
	public AEC aec = null;
	public boolean running = false;
	public boolean stopped = false;
	public long sentPackets = 0;
	public long receivedPackets = 0;

	GsmTranscoder gsmEncoder = null, gsmDecoder = null;
	gsmnative gsmNativeEncoder = null, gsmNativeDecoder = null;
	OpusCodec opusEncoder = null, opusDecoder = null;
	String remoteHost = "";
	InetSocketAddress target = null;
	String targetHost = "";
	final Object lock;

	// recording
	public String recordFile = "";
	RandomAccessFile recordOut = null;
	int recordBytes = 0;
	final ArrayDeque<byte[]> remoteFrames = new ArrayDeque<byte[]>();

	public AudioSession(Engine engine, PhoneApi api, Line line) {
		this.engine = engine;
		this.api = api;
		this.line = line;
		this.id = line.id;
		this.callId = line.callId;
		this.remoteName = line.displayName.length() > 0 ? line.displayName : line.number;
		this.lock = line.account != null && line.account.manager != null ? line.account.manager : line;
		this.config = Config.fromSettings();
		this.payloadType = line.payload;
		String name = line.codec.toLowerCase(Locale.US);
		if (name.startsWith("pcmu")) codec = PCMU;
		else if (name.startsWith("pcma")) codec = PCMA;
		else if (name.startsWith("gsm")) codec = GSM;
		else if (name.startsWith("opus")) codec = OPUS;
		codecName = line.codec;
	}

	void log(int level, String text) {
		engine.log(level, text + " [line " + id + "]", false);
	}

	/** The codec states for both directions; false for a codec there is none of. */
	boolean openCodec() {
		switch (codec) {
			case PCMU:
			case PCMA:
				return true;
			case GSM:
				// The native GSM library (gsm_jni) when the app has it, else the Java codec.
				gsmnative enc = new gsmnative(engine), dec = new gsmnative(engine);
				if (enc.init(true) && dec.init(false)) {
					gsmNativeEncoder = enc;
					gsmNativeDecoder = dec;
				} else {
					gsmEncoder = new GsmTranscoder(engine);
					gsmDecoder = new GsmTranscoder(engine);
				}
				return true;
			case OPUS:
				opusEncoder = new OpusCodec();
				opusDecoder = new OpusCodec();
				if (!opusEncoder.initCodec(engine, true, api.opusMode) || !opusDecoder.initCodec(engine, false, api.opusMode)) return false;
				sampleRate = opusEncoder.sampleRate;
				// RTP carries Opus at a 48 kHz clock (RFC 7587).
				timestampStep = 48000 / 50;
				return true;
			default:
				return false;
		}
	}

	/**
	 * Starts the audio: the codec, echo canceller, player, queues and recorder. host, when not
	 * empty, takes the place of the SDP's address. Returns 1, 0 for a codec without support, -1 on
	 * an error.
	 */
	public synchronized int startMedia(int mode, String host) {
		if (running || stopped) return running ? 1 : -1;
		try {
			this.mode = mode;
			if (host != null && host.length() > 0) remoteHost = host;
			if (!openCodec()) {
				log(2, "ERROR,media: no codec for " + line.codec);
				return 0;
			}
			frameBytes = sampleRate / 50 * 2;
			if (codec != OPUS) timestampStep = sampleRate / 50;
			synchronized (engine) {
				engine.activeChannels++;
			}
			running = true;
			routeAudio(true);
			// The echo canceller without speex_jni (AEC.cancelEchoJava) is made for 8 and 16 kHz: at
			// 48 kHz (OPUS-UWB) it cuts the voice below about 3 kHz and sends part of the far end back.
			if (config.echo != 0 && sampleRate <= 16000) {
				aec = new AEC(this, engine, "line" + id);
				aec.configure(1, config.denoise, config.agc, config.echo < 0 ? 1 : config.echo, 0, config.volumeIn / 50f, sampleRate, frameBytes);
				aec.start();
			}
			int[] depths = {1, 2, 3, 4, 6, 8, 12};
			player = new AudioPlayer(this, playerStream(), sampleRate, depths[config.jitter]);
			player.open();
			device = new AudioDevice(this);
			device.start();
			recorder = new AudioRecorder(this);
			recorder.start();
			microphone = new MicrophoneThread(this, recorderSource(), sampleRate, frameBytes);
			if (microphone.open()) microphone.start();
			log(3, "EVENT,media started: " + codecName + " (pt " + payloadType + ", " + sampleRate + " Hz) to " + line.remoteRtpHost + ":" + line.remoteRtpPort
				+ (aec != null ? ", aec" : "") + (config.silence == 1 ? ", silence suppression" : ""));
			return 1;
		} catch (Throwable t) {
			engine.logException(2, "startMedia", t);
			stop();
			return -1;
		}
	}

	/** The stream of the output: the audioplayer setting (stream types 0..5), else the voice call stream. */
	int playerStream() {
		return config.playerStream >= 0 && config.playerStream <= 5 ? config.playerStream : AudioManager.STREAM_VOICE_CALL;
	}

	/** The microphone of the audiorecorder setting: 2 mic, 3 voice call, 4 downlink, 5 uplink, else voice communication. */
	int recorderSource() {
		switch (config.recorderSource) {
			case 2: return MediaRecorder.AudioSource.MIC;
			case 3: return MediaRecorder.AudioSource.VOICE_CALL;
			case 4: return MediaRecorder.AudioSource.VOICE_DOWNLINK;
			case 5: return MediaRecorder.AudioSource.VOICE_UPLINK;
			default: return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		}
	}

	/**
	 * When the first call's audio starts: the audio manager's call mode, audio focus (AudioFocusApi8
	 * or 26) and a Bluetooth headset when there is one (AudioRouter); undone when the last stops.
	 */
	void routeAudio(boolean on) {
		try {
			Context c = engine.context;
			int channels;
			synchronized (engine) {
				channels = engine.activeChannels;
			}
			if (c == null || (on ? channels != 1 : channels != 0)) return;
			AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
			if (am != null) am.setMode(on ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
			if (am != null && config.focus != 1) {
				AudioControlBase focus = AudioControlBase.getInstance();
				focus.init(engine, am);
				if (on) focus.requestFocus(false, playerStream());
				else focus.abandonFocus();
			}
			if (config.bluetooth != 1) {
				AudioRouter router = AudioRouter.getInstance(c);
				if (on && router.isAvailable()) {
					router.setScoOn(true);
					engine.bluetoothState = 8;
				} else if (!on && engine.bluetoothState >= 8) {
					router.setScoOn(false);
					engine.bluetoothState = 4;
				}
			}
		} catch (Throwable t) {
			engine.logException(3, "media routing", t);
		}
	}

	/** A packet of the line's RTP socket (not a telephone-event): to the decode queue. */
	public void receive(byte[] packet, int length) {
		AudioDevice d = device;
		if (d == null || stopped) return;
		receivedPackets++;
		AudioPacketInfo p = new AudioPacketInfo(Arrays.copyOf(packet, length), length);
		p.isRtp = true;
		p.isComplete = length < packet.length;
		p.isIgnored = line.speakerMuted || line.holding;
		d.decodeQueue.addPacket(p);
	}

	/** DTMF as tones in the sent audio. */
	public void sendTones(String digits) {
		AudioRecorder r = recorder;
		if (r != null) r.queueTones(digits);
	}

	/** Ends the audio: recorder, queues, player, echo canceller, and the recording (told as VREC). */
	public void stop() {
		synchronized (this) {
			if (stopped) return;
			stopped = true;
		}
		try {
			if (microphone != null) microphone.close();
			if (recorder != null) recorder.stop();
			if (device != null) device.stop();
			if (player != null) player.close();
			if (aec != null) aec.destroyEngine();
		} catch (Throwable t) {
			engine.logException(3, "media stop", t);
		}
		stopRecording();
		if (running) {
			synchronized (engine) {
				engine.activeChannels--;
			}
			routeAudio(false);
			log(3, "EVENT,media stopped: sent " + sentPackets + " received " + receivedPackets + " packets");
		}
	}

	// ---- codec ----

	/** Encodes one frame of PCM into out; returns its length (0: nothing to send). */
	int encode(byte[] pcm, int len, byte[] out) {
		switch (codec) {
			case PCMU:
				MuLawCodec.encodeUlawBlock(pcm, 0, out, 0, len / 2, false);
				return len / 2;
			case PCMA:
				MuLawCodec.encodeBlock(pcm, 0, out, 0, len / 2, false);
				return len / 2;
			case GSM:
				return gsmNativeEncoder != null ? gsmNativeEncoder.encode(pcm, len, out) : gsmEncoder.pcmToGsm(pcm, len, out);
			case OPUS:
				return opusEncoder.encodeFrame(pcm, len, out);
			default:
				return 0;
		}
	}

	/**
	 * Decodes one received payload into pcm; lostBefore: the packet before it was lost, which Opus
	 * rebuilds from this one (in front of it). Returns the PCM bytes.
	 */
	int decode(byte[] data, int len, byte[] pcm, boolean lostBefore) {
		switch (codec) {
			case PCMU:
			case PCMA:
				int n = Math.min(len, pcm.length / 2);
				MuLawCodec.decodeBlock(data, 0, pcm, 0, n, codec == PCMU, false);
				return n * 2;
			case GSM:
				return gsmNativeDecoder != null ? gsmNativeDecoder.decode(data, len, pcm) : gsmDecoder.gsmToPcm(data, len, pcm);
			case OPUS:
				return opusDecoder.decodeFrame(data, len, pcm, pcm.length, lostBefore ? 1 : 0);
			default:
				return 0;
		}
	}

	/**
	 * A frame in place of a lost packet: Opus conceals it, the others repeat the last frame at half
	 * level; silence when concealment is off (plc_orig 0).
	 */
	int conceal(byte[] pcm, byte[] last, int lastLen) {
		if (config.plc == 0 || (codec != OPUS && (last == null || lastLen < 2))) {
			Arrays.fill(pcm, 0, frameBytes, (byte) 0);
			return frameBytes;
		}
		if (codec == OPUS) return opusDecoder.decodeFrame(null, 0, pcm, frameBytes, 0);
		for (int i = 0; i + 1 < lastLen; i += 2) PcmUtil.writeShort((short) (PcmUtil.readShort(last, i, false) / 2), pcm, i, false);
		return lastLen;
	}

	// ---- RTP ----

	/** Sends one encoded frame as an RTP packet (not while either side holds the call). */
	void sendRtp(byte[] data, int len) {
		Line l = line;
		DatagramSocket s = l.rtp;
		if (stopped || s == null || s.isClosed() || l.holding || l.remoteHold || l.remoteRtpPort <= 0) return;
		try {
			String host = remoteHost.length() > 0 ? remoteHost : l.remoteRtpHost;
			if (target == null || !host.equals(targetHost) || target.getPort() != l.remoteRtpPort) {
				target = new InetSocketAddress(InetAddress.getByName(host), l.remoteRtpPort);
				targetHost = host;
				remoteAddress = host + ":" + l.remoteRtpPort;
			}
			int seq;
			long ts;
			synchronized (lock) {
				seq = ++l.rtpSeq;
				ts = l.rtpTimestamp += timestampStep;
			}
			byte[] p = new byte[12 + len];
			p[0] = (byte) 0x80;
			// The marker starts the first talkspurt.
			p[1] = (byte) ((sentPackets == 0 ? 0x80 : 0) | (payloadType & 0x7f));
			p[2] = (byte) (seq >> 8);
			p[3] = (byte) seq;
			p[4] = (byte) (ts >> 24);
			p[5] = (byte) (ts >> 16);
			p[6] = (byte) (ts >> 8);
			p[7] = (byte) ts;
			p[8] = (byte) (l.rtpSsrc >> 24);
			p[9] = (byte) (l.rtpSsrc >> 16);
			p[10] = (byte) (l.rtpSsrc >> 8);
			p[11] = (byte) l.rtpSsrc;
			System.arraycopy(data, 0, p, 12, len);
			s.send(new DatagramPacket(p, p.length, target));
			sentPackets++;
		} catch (Throwable t) {
			if (!stopped && !s.isClosed() && sentPackets < 3) engine.logException(3, "rtp send", t);
		}
	}

	// ---- recording ----

	/** Starts recording the call (both sides mixed) to a WAV file; file "" names one in the app's recordings folder. */
	public synchronized boolean startRecording(String file) {
		if (recordOut != null) return true;
		try {
			File f;
			if (file != null && file.length() > 0) {
				f = new File(file);
			} else {
				File dir = engine.context != null ? new File(engine.context.getFilesDir(), "recordings") : new File(System.getProperty("java.io.tmpdir"), "recordings");
				f = new File(dir, "rec_" + Engine.dateTimeString() + "_" + id + "_" + line.number.replaceAll("[^0-9A-Za-z+*#._-]", "_") + ".wav");
			}
			if (f.getParentFile() != null) f.getParentFile().mkdirs();
			recordOut = new RandomAccessFile(f, "rw");
			recordOut.setLength(0);
			recordOut.write(wavHeader(0));
			recordFile = f.getPath();
			recordBytes = 0;
			remoteFrames.clear();
			log(3, "EVENT,recording to " + recordFile);
			return true;
		} catch (Throwable t) {
			engine.logException(2, "start recording", t);
			if (recordOut != null) {
				try {
					recordOut.close();
				} catch (Throwable e) {
				}
			}
			recordOut = null;
			return false;
		}
	}

	/** Ends the recording; the file is told as "VREC,line,2,1,file,text" (2 recorded, 1 a file of the call). */
	public void stopRecording() {
		String file;
		int seconds;
		synchronized (this) {
			if (recordOut == null) return;
			try {
				recordOut.seek(0);
				recordOut.write(wavHeader(recordBytes));
				recordOut.close();
			} catch (Throwable t) {
				engine.logException(2, "stop recording", t);
				try {
					recordOut.close();
				} catch (Throwable e) {
				}
			}
			recordOut = null;
			file = recordFile;
			seconds = recordBytes / 2 / sampleRate;
		}
		log(3, "EVENT,recording ended: " + file);
		if (api != null) api.onEvent("VREC," + id + ",2,1," + LineManager.clean(file) + ",recorded " + seconds + " sec");
	}

	/** A frame of the microphone: written with the received audio of the same time mixed in. */
	void recordLocal(byte[] pcm, int len) {
		synchronized (this) {
			if (recordOut == null) return;
			byte[] remote = remoteFrames.poll();
			byte[] mix = new byte[len];
			for (int i = 0; i + 1 < len; i += 2) {
				int s = PcmUtil.readShort(pcm, i, false) + (remote != null && i + 1 < remote.length ? PcmUtil.readShort(remote, i, false) : 0);
				PcmUtil.writeShort((short) Math.max(-32768, Math.min(32767, s)), mix, i, false);
			}
			try {
				recordOut.write(mix, 0, len);
				recordBytes += len;
			} catch (Throwable t) {
				engine.logException(2, "recording", t);
			}
		}
	}

	/** Received audio for the recording, in frames; at most 200 ms wait for the microphone. */
	void recordRemote(byte[] pcm, int len) {
		synchronized (this) {
			if (recordOut == null) return;
			for (int off = 0; off < len; off += frameBytes) {
				if (remoteFrames.size() >= 10) remoteFrames.poll();
				remoteFrames.add(Arrays.copyOfRange(pcm, off, Math.min(len, off + frameBytes)));
			}
		}
	}

	byte[] wavHeader(int dataBytes) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
			.putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes()).putInt(dataBytes);
		return b.array();
	}

	// ---- the call, as SiprecRecording reads it ----

	/** The line's state (Line.IDLE .. Line.ENDED). */
	public int getStatus() {
		return stopped ? Line.ENDED : line.state;
	}

	/** Our address of record without "sip:" (user@domain). */
	public String getLocalAddress() {
		return line.account != null ? line.account.user + "@" + line.account.domain : "";
	}

	/** The other side's SIP URI. */
	public String getRemoteAddress() {
		return SipMessage.uriOf(line.remoteUri);
	}

	public String getLocalDisplayName() {
		return line.account != null ? line.account.displayName : "";
	}

	public String getRemoteDisplayName() {
		return line.displayName;
	}
}
