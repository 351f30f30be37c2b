package app.tunnel;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.TreeMap;

/**
 * The output of a call's audio: an AudioTrack, and the jitter buffer in front of it. The buffer
 * holds the received frames by RTP sequence number and hands them on in order once depth frames
 * wait; a gap that later frames have passed is told as LOST (concealed by the decoder). Packets
 * that come after their place was played make it deeper.
 */
public class AudioPlayer {
	public Engine engine;
	/** The call; its level counters are summed by the receiving VoiceActivityDetector. */
	public AudioSession session;
	public AudioTrack track = null;
	/** A second output of the same audio (the echo canceller then allows more delay); none here. */
	public AudioPlayer secondaryStream = null;
	/** When (Engine.nowMillis) the jitter buffer last started over and last changed its depth. */
	public long lastBufferResetTime = 0;
	public long lastDelayChangeTime = 0;
	public int streamType;
	public int sampleRate;
	/** Frames that wait before playing starts; grows with late packets up to maxDepth. */
	public int depth;
	public int maxDepth = 12;
	public static final int MAX_FRAMES = 50;
	/** Marks a frame that did not arrive. */
	public static final byte[] LOST = new byte[0];
	public long lostFrames = 0;
	public long lateFrames = 0;
	public long playedBytes = 0;

	final TreeMap<Long, byte[]> frames = new TreeMap<Long, byte[]>();
	/** Sequence numbers extended past 16 bits: the highest received and the next to play (-1: none yet). */
	long highest = -1;
	long nextSeq = -1;
	int lateCount = 0;

	public AudioPlayer(AudioSession session, int streamType, int sampleRate, int depth) {
		this.session = session;
		this.engine = session.engine;
		this.streamType = streamType;
		this.sampleRate = sampleRate;
		this.depth = Math.max(1, depth);
		this.maxDepth = Math.max(this.depth, maxDepth);
	}

	/** Opens and starts the AudioTrack; false when the output cannot be had (received audio is then dropped). */
	@SuppressWarnings("deprecation")
	public boolean open() {
		try {
			int min = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			int size = Math.max(min, sampleRate / 50 * 2 * 8);
			track = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			if (track.getState() != AudioTrack.STATE_INITIALIZED) {
				engine.log(2, "ERROR,audio output not initialised (stream " + streamType + ", " + sampleRate + " Hz)", false);
				track.release();
				track = null;
				return false;
			}
			track.play();
			return true;
		} catch (Throwable t) {
			engine.logException(2, "audio output", t);
			track = null;
			return false;
		}
	}

	/** A received frame with its 16-bit RTP sequence number. */
	public synchronized void put(int seq, byte[] payload) {
		long now = Engine.nowMillis();
		long s = highest < 0 ? seq : highest + (short) (seq - (int) (highest & 0xffff));
		if (nextSeq >= 0 && (s < nextSeq - 1000 || s > nextSeq + 1000)) {
			// Far from what plays: a new stream (the other side restarted): start over.
			frames.clear();
			nextSeq = -1;
			s = seq;
			highest = -1;
			lastBufferResetTime = now;
		}
		if (nextSeq >= 0 && s < nextSeq) {
			lateFrames++;
			if (++lateCount >= 3 && depth < maxDepth) {
				depth++;
				lateCount = 0;
				lastDelayChangeTime = now;
			}
			return;
		}
		if (s > highest) highest = s;
		frames.put(s, payload);
		if (frames.size() > MAX_FRAMES) {
			// Far more than waits to play: keep the newest depth frames.
			while (frames.size() > depth) frames.pollFirstEntry();
			nextSeq = frames.firstKey();
			lastBufferResetTime = now;
		}
	}

	/** The next frame to play, LOST for one that is missing while later ones wait, or null for none yet. */
	public synchronized byte[] next() {
		if (frames.isEmpty()) return null;
		if (nextSeq < 0) {
			if (frames.size() < depth) return null;
			nextSeq = frames.firstKey();
		}
		byte[] f = frames.remove(nextSeq);
		if (f != null) {
			nextSeq++;
			return f;
		}
		if (frames.size() >= depth) {
			nextSeq++;
			lostFrames++;
			return LOST;
		}
		return null;
	}

	/** After a LOST: the frame that follows when it is there (taken), else null. */
	public synchronized byte[] takeNextIfPresent() {
		byte[] f = frames.remove(nextSeq);
		if (f != null) nextSeq++;
		return f;
	}

	/** Writes PCM to the output. */
	public void write(byte[] pcm, int len) {
		AudioTrack t = track;
		if (t == null) return;
		try {
			t.write(pcm, 0, len);
			playedBytes += len;
			engine.lastPlaybackTime = Engine.nowMillis();
		} catch (Throwable e) {
			if (track != null) engine.logException(3, "audio write", e);
		}
	}

	public void close() {
		AudioTrack t = track;
		track = null;
		if (t == null) return;
		try {
			t.stop();
		} catch (Throwable e) {
		}
		try {
			t.release();
		} catch (Throwable e) {
		}
	}
}
