package app.tunnel;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * The receiving side of a call's audio, as two AudioQueues: PlayDecode (RTP, jitter buffer,
 * decode, loss concealment) and PlayIO (the AudioPlayer's output).
 */
public class AudioDevice {
	public Engine engine;
	public AudioSession owner;
	public AudioQueue decodeQueue = null;
	public AudioQueue ioQueue = null;
	/** Measures the received levels (the player's session counters). */
	public VoiceActivityDetector vad = null;
	byte[] lastFrame = null;
	int lastLength = 0;
	public long badPackets = 0;

	public AudioDevice(AudioSession owner) {
		this.owner = owner;
		this.engine = owner.engine;
		vad = new VoiceActivityDetector(false, engine, 2, "play" + owner.id, "");
		vad.channelState = owner.player;
	}

	public void start() {
		decodeQueue = new AudioQueue(this, null, 0);
		ioQueue = new AudioQueue(this, null, 1);
		decodeQueue.start();
		ioQueue.start();
	}

	public void stop() {
		if (decodeQueue != null) decodeQueue.shutdown();
		if (ioQueue != null) ioQueue.shutdown();
	}

	public void log(int level, String message) {
		engine.log(level, message + " [player line " + owner.id + "]", false);
	}

	/**
	 * PlayDecode: an RTP packet of the call's payload type into the jitter buffer, then every frame
	 * that is due decoded and handed to PlayIO. Without rtp the data is one frame of the codec.
	 * Returns false for a packet that is not the call's audio.
	 */
	public boolean playPacket(byte[] data, int len, boolean complete, boolean rtp, InetAddress address, int port, boolean ignored) {
		AudioPlayer player = owner.player;
		if (player == null) return false;
		if (!rtp) {
			decoded(Arrays.copyOf(data, len), len, false, ignored);
			return true;
		}
		if (len < 12 || (data[0] & 0xc0) != 0x80) {
			badPackets++;
			return false;
		}
		int pt = data[1] & 0x7f;
		if (pt != owner.payloadType) {
			badPackets++;
			if (badPackets == 1) log(3, "WARNING,rtp payload type " + pt + " is not the call's " + owner.payloadType);
			return false;
		}
		int off = 12 + 4 * (data[0] & 0x0f);
		if ((data[0] & 0x10) != 0 && off + 4 <= len) off += 4 + 4 * (((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff));
		int end = len;
		if ((data[0] & 0x20) != 0 && len > off) end -= data[len - 1] & 0xff;
		if (end <= off) return false;
		int seq = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		player.put(seq, Arrays.copyOfRange(data, off, end));
		byte[] frame;
		while ((frame = player.next()) != null) {
			if (frame == AudioPlayer.LOST) {
				byte[] after = owner.codec == AudioSession.OPUS ? player.takeNextIfPresent() : null;
				if (after != null) decoded(after, after.length, true, ignored);
				else concealed(ignored);
			} else {
				decoded(frame, frame.length, false, ignored);
			}
		}
		return true;
	}

	void decoded(byte[] payload, int len, boolean lostBefore, boolean ignored) {
		byte[] pcm = new byte[8192];
		int n = owner.decode(payload, len, pcm, lostBefore);
		if (n > 0) output(pcm, n, ignored);
	}

	void concealed(boolean ignored) {
		byte[] pcm = new byte[8192];
		int n = owner.conceal(pcm, lastFrame, lastLength);
		if (n > 0) output(pcm, n, ignored);
	}

	/** Decoded audio: measured, recorded, then to PlayIO (as silence while the call is not heard). */
	void output(byte[] pcm, int n, boolean ignored) {
		lastFrame = pcm;
		lastLength = n;
		if (n % 160 == 0) vad.processFrames(pcm, n);
		owner.recordRemote(pcm, n);
		byte[] out = Arrays.copyOf(pcm, n);
		if (ignored || owner.line.speakerMuted) Arrays.fill(out, (byte) 0);
		else if (owner.config.volumeOut != 50 && owner.config.volumeOut > 0) {
			for (int i = 0; i + 1 < n; i += 2) {
				int s = PcmUtil.readShort(out, i, false) * owner.config.volumeOut / 50;
				PcmUtil.writeShort((short) Math.max(-32768, Math.min(32767, s)), out, i, false);
			}
		}
		AudioQueue q = ioQueue;
		if (q != null) q.addPacket(new AudioPacketInfo(out, n));
	}

	/** PlayIO: PCM to the output; it is also the echo canceller's reference. */
	public void playRaw(byte[] pcm, int len, int port) {
		AudioPlayer player = owner.player;
		if (player == null) return;
		if (owner.aec != null) owner.aec.storeReceived(pcm, len, player);
		player.write(pcm, len);
	}
}
