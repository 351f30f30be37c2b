package app.tunnel;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * The microphone of a call: reads 20 ms frames from an AudioRecord on its own thread and hands
 * them to the session's AudioRecorder, at their real-time rate (a source that answers at once
 * does not make a burst; the pace is kept by System.nanoTime, a clock that always runs).
 */
public class MicrophoneThread extends Thread {
	public AudioSession owner;
	public AudioRecord record = null;
	public int source;
	public int sampleRate;
	public int frameBytes;
	public volatile boolean closed = false;
	public long frames = 0;

	public MicrophoneThread(AudioSession owner, int source, int sampleRate, int frameBytes) {
		this.owner = owner;
		this.source = source;
		this.sampleRate = sampleRate;
		this.frameBytes = frameBytes;
		setName("audiorecord" + owner.id);
		setDaemon(true);
	}

	/** Opens and starts the AudioRecord; false when there is no microphone to be had (nothing is sent then). */
	public boolean open() {
		try {
			int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, frameBytes * 10));
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				owner.engine.log(2, "ERROR,microphone not initialised (source " + source + ", " + sampleRate + " Hz)", false);
				record.release();
				record = null;
				return false;
			}
			record.startRecording();
			return true;
		} catch (Throwable t) {
			owner.engine.logException(2, "microphone", t);
			record = null;
			return false;
		}
	}

	@Override
	public void run() {
		Engine engine = owner.engine;
		engine.registerThread("audiorecord" + owner.id);
		long frameMs = frameBytes * 1000L / (sampleRate * 2);
		long start = System.nanoTime() / 1000000L;
		int errors = 0;
		while (!closed) {
			AudioRecord r = record;
			if (r == null) break;
			byte[] frame = new byte[frameBytes];
			int got = 0;
			try {
				while (got < frameBytes && !closed) {
					int n = r.read(frame, got, frameBytes - got);
					if (n <= 0) break;
					got += n;
				}
			} catch (Throwable t) {
				if (!closed) engine.logException(3, "microphone read", t);
				got = -1;
			}
			if (closed) break;
			if (got < frameBytes) {
				if (++errors > 50) {
					engine.log(2, "ERROR,microphone gives no audio", false);
					break;
				}
				Engine.sleep(frameMs);
				continue;
			}
			errors = 0;
			frames++;
			owner.recorder.record(frame, frameBytes);
			long ahead = start + frames * frameMs - System.nanoTime() / 1000000L;
			if (ahead > 0) Engine.sleep(ahead);
			else if (ahead < -200) start -= ahead; // far behind (the device was busy): no catching up
		}
		release();
	}

	/** Stops the microphone; the thread ends with it and releases it. */
	public void close() {
		closed = true;
		AudioRecord r = record;
		if (r != null) {
			try {
				r.stop();
			} catch (Throwable t) {
			}
		}
		if (!isAlive()) release();
	}

	synchronized void release() {
		AudioRecord r = record;
		record = null;
		if (r == null) return;
		try {
			r.release();
		} catch (Throwable t) {
		}
	}
}
