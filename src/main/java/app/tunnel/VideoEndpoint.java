package app.tunnel;

import java.io.Closeable;

/**
 * The video side of a call as the ffmpeg / ffplay tasks read it (HttpRequestTask 31-36): its
 * negotiated media description, the addresses its RTP is sent to and received at, and the
 * renderer that shows it.
 */
public class VideoEndpoint {

	/** The negotiated video media description. */
	public static class MediaInfo {
		/** The SDP lines of the video media (m=, b=, a=rtpmap, a=fmtp ...). */
		public String sdp = "";
		/** More about the media for the VIDEO notifications. */
		public String extraInfo = "";

		/** "encoding/clock rate" of a payload type (its a=rtpmap), else the number. */
		public String describePayload(int payload) {
			for (String l : sdp.split("\r?\n"))
				if (l.startsWith("a=rtpmap:" + payload + " ")) return l.substring(l.indexOf(' ') + 1).trim();
			return Integer.toString(payload);
		}
	}

	public int id = -1;
	public String name = "";
	public MediaInfo mediaInfo = new MediaInfo();
	/** The local and the remote "ip:port" of the video RTP. */
	public String localInfo = "";
	public String remoteInfo = "";
	/** Shows the received video; null when nothing shows it. */
	public Closeable renderer = null;

	/** The address ("ip:port") the video is sent to: the remote one. */
	public String getSendAddress() {
		return remoteInfo;
	}

	/** The address ("ip:port") the video is received at: the local one. */
	public String getReceiveAddress() {
		return localInfo;
	}

	/** Stops showing the video (the renderer is closed). */
	public void stopRender() {
		Closeable r = renderer;
		if (r == null) return;
		try {
			r.close();
		} catch (Throwable e) {
		}
	}
}
