package app.tunnel;

import java.util.Arrays;

/**
 * The sending side of a call's audio, as three AudioQueues: RecPreprocess (mute, in-band DTMF,
 * volume, recording, echo cancelling, voice activity), RecEncode (codec) and RecSend (RTP).
 */
public class AudioRecorder {
	public Engine engine;
	public AudioSession owner;
	public AudioQueue preprocessQueue = null;
	public AudioQueue encodeQueue = null;
	public AudioQueue sendQueue = null;
	public VoiceActivityDetector vad = null;
	/** DTMF digits still to be sent as tones, the tone being sent and its position in 20 ms frames. */
	String tones = "";
	DtmfTone tone = null;
	int toneFrame = 0;
	/** A tone lasts 5 frames (100 ms), then 3 frames (60 ms) of silence before the next. */
	static final int TONE_FRAMES = 5, GAP_FRAMES = 3;

	public AudioRecorder(AudioSession owner) {
		this.owner = owner;
		this.engine = owner.engine;
		// Mode 2 adapts its threshold; talk or silence decides what is sent only with suppression on.
		vad = new VoiceActivityDetector(true, engine, 2, "line" + owner.id, "");
	}

	public void start() {
		preprocessQueue = new AudioQueue(null, this, 2);
		encodeQueue = new AudioQueue(null, this, 3);
		sendQueue = new AudioQueue(null, this, 4);
		preprocessQueue.start();
		encodeQueue.start();
		sendQueue.start();
	}

	public void stop() {
		for (AudioQueue q : new AudioQueue[] {preprocessQueue, encodeQueue, sendQueue})
			if (q != null) q.shutdown();
	}

	public void log(int level, String message) {
		engine.log(level, message + " [recorder line " + owner.id + "]", false);
	}

	/** A recorded frame (MicrophoneThread). */
	public void record(byte[] pcm, int len) {
		AudioQueue q = preprocessQueue;
		if (q != null) q.addPacket(new AudioPacketInfo(pcm, len));
	}

	public synchronized void queueTones(String digits) {
		tones += digits;
	}

	/** The next frame of the DTMF tones into pcm; false when no tone is being sent. */
	synchronized boolean nextToneFrame(byte[] pcm, int len) {
		if (tone == null) {
			while (tones.length() > 0 && "0123456789*#ABCD".indexOf(Character.toUpperCase(tones.charAt(0))) < 0) tones = tones.substring(1);
			if (tones.length() < 1) return false;
			tone = new DtmfTone(engine, tones.substring(0, 1).toUpperCase());
			tones = tones.substring(1);
			toneFrame = 0;
		}
		if (toneFrame < TONE_FRAMES) {
			for (int i = 0; i + 1 < len; i += 2) PcmUtil.writeShort((short) (tone.nextSample(owner.sampleRate, 16) / 2), pcm, i, false);
		} else {
			Arrays.fill(pcm, 0, len, (byte) 0);
		}
		if (++toneFrame >= TONE_FRAMES + GAP_FRAMES) tone = null;
		return true;
	}

	/** RecPreprocess. */
	public void preprocess(byte[] pcm, int len) {
		Line l = owner.line;
		if (l.micMuted) {
			if (!owner.config.sendOnMute) return;
			Arrays.fill(pcm, 0, len, (byte) 0);
		}
		boolean toneFrame = nextToneFrame(pcm, len);
		if (owner.config.volumeIn != 50 && owner.config.volumeIn > 0 && !toneFrame) {
			for (int i = 0; i + 1 < len; i += 2) {
				int s = PcmUtil.readShort(pcm, i, false) * owner.config.volumeIn / 50;
				PcmUtil.writeShort((short) Math.max(-32768, Math.min(32767, s)), pcm, i, false);
			}
		}
		owner.recordLocal(pcm, len);
		// A muted microphone sends silence as it is (the canceller would add its echo estimate).
		if (owner.aec != null && !toneFrame && !l.micMuted) {
			// 0: the canceller holds the frame back (its delay line is filling).
			len = owner.aec.processRecorded(pcm, len);
			if (len <= 0) return;
		}
		boolean talk = vad.processFrames(pcm, len);
		if (!talk && owner.config.silence == 1 && !toneFrame && !l.micMuted) return;
		AudioQueue q = encodeQueue;
		if (q != null) q.addPacket(new AudioPacketInfo(pcm, len));
	}

	/** RecEncode. */
	public void encode(byte[] pcm, int len) {
		byte[] out = new byte[1500];
		int n = owner.encode(pcm, len, out);
		AudioQueue q = sendQueue;
		if (n > 0 && q != null) q.addPacket(new AudioPacketInfo(out, n));
	}

	/** RecSend. */
	public void send(byte[] data, int len) {
		owner.sendRtp(data, len);
	}
}
