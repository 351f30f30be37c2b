package app.tunnel;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of the phone: a call and its SIP dialog (RFC 3261 section 12), with the SDP of both
 * sides (RFC 3264 offer/answer). The LineManager drives it; plain Java, no Android.
 */
public class Line {
	public static final int IDLE = 0, CALLING = 1, EARLY = 2, INCOMING = 3, CONNECTED = 4, ENDED = 5;

	public int id;
	public LineManager.Account account;
	public int state = IDLE;
	/** 1 outgoing, 2 incoming. */
	public int direction = 1;
	public String number = "";
	public String displayName = "";
	public String callId = "";
	public String localTag = "";
	public String remoteTag = "";
	/** From (outgoing) or To (incoming) value of our side, without tag. */
	public String localUri = "";
	/** The other side's name-addr, without tag. */
	public String remoteUri = "";
	public String remoteTarget = "";
	public List<String> routeSet = new ArrayList<String>();
	public int localCseq = 1;
	public int remoteCseq = -1;
	/** The INVITE being sent (outgoing, for CANCEL) or the one waiting for an answer (incoming). */
	public SipMessage invite = null;
	public java.net.InetSocketAddress inviteSource = null;
	/** The 2xx answer that is repeated until its ACK arrives, and the ACK repeated for a repeated 2xx. */
	public SipMessage pendingOk = null;
	public SipMessage lastAck = null;
	long okNext = 0, okInterval = 500, okStart = 0;
	public boolean ringingReported = false;
	public boolean ignored = false;
	public boolean holding = false;
	public boolean remoteHold = false;
	/** Microphone / speaker mute (media side reads them). */
	public boolean micMuted = false;
	public boolean speakerMuted = false;
	public boolean conference = false;
	/** The line whose REFER asked for this call (transfer), or 0. */
	public int referredBy = 0;
	public String replaces = "";
	public String remoteUserAgent = "";
	public String reason = "";
	public long startTime = 0;
	public long connectTime = 0;
	public long endTime = 0;
	/** Extra SIP header lines for the next request or answer of this line. */
	public List<String> headers = new ArrayList<String>();

	// ---- media description (the RTP and audio are the media side) ----
	public DatagramSocket rtp = null;
	public int rtpPort = 0;
	public String remoteSdp = "";
	public String remoteRtpHost = "";
	public int remoteRtpPort = 0;
	/** Chosen audio codec: payload type and name, e.g. 0 and PCMU/8000. */
	public int payload = -1;
	public String codec = "";
	public int remoteNte = -1;
	public String remoteDirection = "sendrecv";
	long sdpSession = System.currentTimeMillis() / 1000;
	int sdpVersion = 1;
	int rtpSeq = (int) (Math.random() * 30000);
	long rtpTimestamp = (long) (Math.random() * 100000000);
	int rtpSsrc = (int) (Math.random() * Integer.MAX_VALUE);
	long lastDtmfTimestamp = -1;

	/**
	 * The audio of the call once it is connected (an AudioSession, made by the LineManager's
	 * mediaFactory): it gets the received RTP audio packets, sends DTMF as in-band tones, and is
	 * stopped when the line ends.
	 */
	public interface Media {
		void receive(byte[] packet, int length);
		void sendTones(String digits);
		void stop();
	}

	public Media media = null;

	public Line(int id) {
		this.id = id;
	}

	public boolean isActive() {
		return state != IDLE && state != ENDED;
	}

	public boolean isPeerMizu() {
		return remoteUserAgent.length() > 0 && account != null && account.manager != null
			&& remoteUserAgent.startsWith(account.manager.userAgent);
	}

	/** Duration of the connected part in ms (0 when never connected). */
	public long duration() {
		if (connectTime == 0) return 0;
		return (endTime > 0 ? endTime : System.currentTimeMillis()) - connectTime;
	}

	/**
	 * Our SDP: an offer of all the enabled codecs ({payload, name}), or, when the other side's
	 * offer is given, the answer with the codecs both have, in the offer's order. The direction
	 * follows the hold state of both sides.
	 */
	public String sdp(String ip, List<String[]> codecs, String offer) {
		List<String[]> chosen = new ArrayList<String[]>();
		int nte = 101;
		if (offer != null && offer.length() > 0) {
			String m = sdpLine(offer, "m=audio");
			String[] f = m.split("\\s+");
			for (int i = 3; i < f.length; i++) {
				String name = rtpmap(offer, f[i]);
				if (name.toLowerCase().startsWith("telephone-event")) { nte = SipMessage.toInt(f[i], 101); continue; }
				for (String[] c : codecs)
					if (c[1].equalsIgnoreCase(name) && !c[1].toLowerCase().startsWith("telephone-event")) chosen.add(new String[] {f[i], c[1]});
			}
			if (chosen.size() > 0) {
				payload = SipMessage.toInt(chosen.get(0)[0], -1);
				codec = chosen.get(0)[1];
			}
		} else {
			for (String[] c : codecs)
				if (!c[1].toLowerCase().startsWith("telephone-event")) chosen.add(c);
		}
		boolean withNte = offer == null || offer.length() < 1 ? true : remoteNte >= 0;
		StringBuilder sb = new StringBuilder("v=0\r\n");
		sb.append("o=- ").append(sdpSession).append(' ').append(sdpVersion++).append(" IN IP4 ").append(ip).append("\r\n");
		sb.append("s=-\r\nc=IN IP4 ").append(ip).append("\r\nt=0 0\r\nm=audio ").append(rtpPort).append(" RTP/AVP");
		for (String[] c : chosen) sb.append(' ').append(c[0]);
		if (withNte) sb.append(' ').append(nte);
		sb.append("\r\n");
		for (String[] c : chosen) sb.append("a=rtpmap:").append(c[0]).append(' ').append(c[1]).append("\r\n");
		if (withNte) sb.append("a=rtpmap:").append(nte).append(" telephone-event/8000\r\na=fmtp:").append(nte).append(" 0-15\r\n");
		sb.append("a=ptime:20\r\na=").append(direction(offer != null && offer.length() > 0)).append("\r\n");
		return sb.toString();
	}

	/** The offer has an audio codec of ours. */
	public boolean supports(String offer, List<String[]> codecs) {
		String[] f = sdpLine(offer, "m=audio").split("\\s+");
		for (int i = 3; i < f.length; i++)
			for (String[] c : codecs)
				if (c[1].equalsIgnoreCase(rtpmap(offer, f[i])) && !c[1].toLowerCase().startsWith("telephone-event")) return true;
		return false;
	}

	/** The a= direction of our SDP. */
	String direction(boolean answer) {
		if (!answer) return holding ? (remoteHold ? "inactive" : "sendonly") : "sendrecv";
		boolean send = remoteDirection.equals("sendrecv") || remoteDirection.equals("recvonly");
		boolean receive = !holding && (remoteDirection.equals("sendrecv") || remoteDirection.equals("sendonly"));
		if (send && receive) return "sendrecv";
		if (send) return "sendonly";
		if (receive) return "recvonly";
		return "inactive";
	}

	/** Reads the other side's SDP: address, port, first codec, telephone-event and direction. */
	public void readRemoteSdp(String sdp) {
		if (sdp == null || sdp.indexOf("m=audio") < 0) return;
		remoteSdp = sdp;
		String c = sdpLine(sdp, "c=");
		String[] cf = c.split("\\s+");
		if (cf.length > 2) remoteRtpHost = cf[2];
		String[] m = sdpLine(sdp, "m=audio").split("\\s+");
		if (m.length > 1) remoteRtpPort = SipMessage.toInt(m[1], 0);
		remoteNte = -1;
		for (int i = 3; i < m.length; i++)
			if (rtpmap(sdp, m[i]).toLowerCase().startsWith("telephone-event")) remoteNte = SipMessage.toInt(m[i], -1);
		if (payload < 0 && m.length > 3) {
			payload = SipMessage.toInt(m[3], -1);
			codec = rtpmap(sdp, m[3]);
		}
		remoteDirection = "sendrecv";
		for (String d : new String[] {"sendonly", "recvonly", "inactive"})
			if (sdp.indexOf("a=" + d) >= 0) remoteDirection = d;
		if (remoteRtpHost.equals("0.0.0.0")) remoteDirection = "inactive";
		remoteHold = remoteDirection.equals("sendonly") || remoteDirection.equals("inactive");
	}

	static String sdpLine(String sdp, String prefix) {
		for (String l : sdp.split("\r?\n"))
			if (l.startsWith(prefix)) return l.substring(prefix.startsWith("m=") ? 2 : prefix.length()).trim();
		return "";
	}

	/** The encoding name of a payload type: a=rtpmap, else the static types of RFC 3551. */
	static String rtpmap(String sdp, String pt) {
		for (String l : sdp.split("\r?\n"))
			if (l.startsWith("a=rtpmap:" + pt + " ")) return l.substring(l.indexOf(' ') + 1).trim();
		switch (SipMessage.toInt(pt, -1)) {
			case 0: return "PCMU/8000";
			case 3: return "GSM/8000";
			case 8: return "PCMA/8000";
			case 9: return "G722/8000";
			case 18: return "G729/8000";
			default: return "";
		}
	}
}
