package app.tunnel;

import java.util.Locale;

/**
 * Answers the RTSP requests that SimpleTcpServer reads (one request, its lines joined by CRLF,
 * without the empty line) for the call of endpoint: OPTIONS, DESCRIBE (the call's audio as SDP:
 * its RTP port and codec), SETUP (the client's Transport is confirmed), PLAY and TEARDOWN; others
 * get 501. The answers go to tcpSocket's writer.
 */
public class RtspRequestHandler {
	public Engine engine;
	public SimpleTcpServer tcpSocket = null;
	public AudioSession endpoint = null;

	public RtspRequestHandler(Engine engine, AudioSession endpoint) {
		this.engine = engine;
		this.endpoint = endpoint;
	}

	/** The value of a header of the request, "" when absent. */
	static String header(String request, String name) {
		for (String l : request.split("\r\n"))
			if (l.toLowerCase(Locale.US).startsWith(name.toLowerCase(Locale.US) + ":")) return l.substring(l.indexOf(':') + 1).trim();
		return "";
	}

	public void processReceived(String request) {
		try {
			String[] first = request.split("\r\n", 2)[0].split(" ");
			String method = first[0].toUpperCase(Locale.US);
			String session = endpoint != null ? Integer.toString(Math.abs(endpoint.sessionId.hashCode())) : "1";
			String head = "CSeq: " + header(request, "CSeq") + "\r\n";
			String body = "";
			String status = "200 OK";
			if (method.equals("OPTIONS")) {
				head += "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
			} else if (method.equals("DESCRIBE")) {
				if (endpoint == null || endpoint.line == null) {
					status = "404 Not Found";
				} else {
					Line l = endpoint.line;
					body = "v=0\r\no=- " + session + " 1 IN IP4 " + engine.getLocalIp() + "\r\ns=" + endpoint.getRemoteAddress() + "\r\nc=IN IP4 " + engine.getLocalIp()
						+ "\r\nt=0 0\r\nm=audio " + l.rtpPort + " RTP/AVP " + l.payload + "\r\na=rtpmap:" + l.payload + " " + l.codec + "\r\n";
					head += "Content-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n";
				}
			} else if (method.equals("SETUP")) {
				head += "Transport: " + header(request, "Transport") + "\r\nSession: " + session + "\r\n";
			} else if (method.equals("PLAY") || method.equals("TEARDOWN")) {
				head += "Session: " + session + "\r\n";
			} else {
				status = "501 Not Implemented";
			}
			engine.log(5, "EVENT,rtsp " + method + ": " + status, false);
			if (tcpSocket != null && tcpSocket.writer != null) {
				tcpSocket.writer.print("RTSP/1.0 " + status + "\r\n" + head + "\r\n" + body);
				tcpSocket.writer.flush();
			}
		} catch (Throwable e) {
			engine.logException(3, "rtsp request", e);
		}
	}
}
