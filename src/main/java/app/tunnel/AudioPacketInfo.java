package app.tunnel;

import java.net.InetAddress;

/**
 * One packet in an AudioQueue: a frame of PCM or codec data (payload, length), or an RTP packet as
 * received (isRtp) with its source. Port 98222 with no payload is the queue's stop marker.
 */
public class AudioPacketInfo {
	public byte[] payload = null;
	public int length = 0;
	/** False when the datagram filled the receive buffer, so its end may be cut off. */
	public boolean isComplete = true;
	public boolean isRtp = false;
	public InetAddress address = null;
	public int port = 0;
	/** Received while the call's audio is not played (speaker muted, on hold): decoded, not heard. */
	public boolean isIgnored = false;

	public AudioPacketInfo() {
	}

	public AudioPacketInfo(byte[] payload, int length) {
		this.payload = payload;
		this.length = length;
	}

	public String describe() {
		if (payload == null && port == 98222) return "stop marker";
		return (isRtp ? "rtp packet " : "frame ") + length + " bytes" + (address != null ? " from " + address.getHostAddress() + ":" + port : "")
			+ (isComplete ? "" : " (cut)") + (isIgnored ? " (ignored)" : "");
	}
}
