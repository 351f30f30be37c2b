package app.tunnel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * One SIP request or response (RFC 3261): start line, headers in their order, body. Parses what
 * the socket received and builds what is sent; also holds the header-field helpers (URI, tag and
 * parameter extraction) and the digest answer of RFC 2617. Plain Java, no Android.
 */
public class SipMessage {
	/** Request method, or null for a response. */
	public String method = null;
	public String uri = "";
	public int status = 0;
	public String reason = "";
	public List<String[]> headers = new ArrayList<String[]>();
	public String body = "";

	static final String[][] COMPACT = { {"v","Via"}, {"f","From"}, {"t","To"}, {"i","Call-ID"}, {"m","Contact"},
		{"l","Content-Length"}, {"c","Content-Type"}, {"k","Supported"}, {"r","Refer-To"}, {"b","Referred-By"}, {"o","Event"} };

	public static SipMessage request(String method, String uri) {
		SipMessage m = new SipMessage();
		m.method = method;
		m.uri = uri;
		return m;
	}

	public boolean isRequest() {
		return method != null;
	}

	/**
	 * Returns null for anything that is not a SIP message (e.g. a CRLF keep-alive).
	 */
	public static SipMessage parse(byte[] data, int length) {
		try {
			String text = new String(data, 0, length, StandardCharsets.UTF_8);
			int end = text.indexOf("\r\n\r\n");
			int skip = 4;
			if (end < 0) { end = text.indexOf("\n\n"); skip = 2; }
			if (end < 0) { end = text.length(); skip = 0; }
			String[] lines = text.substring(0, end).split("\r?\n");
			if (lines.length < 1 || lines[0].trim().length() < 1) return null;
			SipMessage m = new SipMessage();
			String[] first = lines[0].trim().split(" ", 3);
			if (first.length < 2) return null;
			if (first[0].startsWith("SIP/")) {
				m.status = Integer.parseInt(first[1]);
				m.reason = first.length > 2 ? first[2] : "";
			} else {
				if (first.length < 3 || !first[2].startsWith("SIP/")) return null;
				m.method = first[0];
				m.uri = first[1];
			}
			for (int i = 1; i < lines.length; i++) {
				String line = lines[i];
				// A line starting with white space continues the previous header.
				if ((line.startsWith(" ") || line.startsWith("\t")) && m.headers.size() > 0) {
					String[] last = m.headers.get(m.headers.size() - 1);
					last[1] = last[1] + " " + line.trim();
					continue;
				}
				int colon = line.indexOf(':');
				if (colon < 1) continue;
				String name = fullName(line.substring(0, colon).trim());
				String value = line.substring(colon + 1).trim();
				// Via, Route, Record-Route and Contact may carry several values in one line.
				if (name.equalsIgnoreCase("Via") || name.equalsIgnoreCase("Route") || name.equalsIgnoreCase("Record-Route")
						|| (name.equalsIgnoreCase("Contact") && !value.equals("*"))) {
					for (String part : splitList(value)) m.headers.add(new String[] {name, part});
				} else {
					m.headers.add(new String[] {name, value});
				}
			}
			m.body = end + skip <= text.length() ? text.substring(end + skip) : "";
			int clen = toInt(m.get("Content-Length"), -1);
			if (clen >= 0 && clen < m.body.length()) m.body = m.body.substring(0, clen);
			return m;
		} catch (Throwable t) {
			return null;
		}
	}

	static String fullName(String name) {
		if (name.length() == 1)
			for (String[] c : COMPACT)
				if (c[0].equalsIgnoreCase(name)) return c[1];
		return name;
	}

	/** Splits a header value at the commas that are outside quotes and angle brackets. */
	static List<String> splitList(String value) {
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int angle = 0, start = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"') quoted = !quoted;
			else if (!quoted && c == '<') angle++;
			else if (!quoted && c == '>') angle--;
			else if (!quoted && angle == 0 && c == ',') {
				if (value.substring(start, i).trim().length() > 0) parts.add(value.substring(start, i).trim());
				start = i + 1;
			}
		}
		if (value.substring(start).trim().length() > 0) parts.add(value.substring(start).trim());
		return parts;
	}

	public String get(String name) {
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name)) return h[1];
		return "";
	}

	public List<String> getAll(String name) {
		List<String> list = new ArrayList<String>();
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name)) list.add(h[1]);
		return list;
	}

	public SipMessage add(String name, String value) {
		headers.add(new String[] {name, value});
		return this;
	}

	public SipMessage set(String name, String value) {
		remove(name);
		return add(name, value);
	}

	public void remove(String name) {
		for (int i = headers.size() - 1; i >= 0; i--)
			if (headers.get(i)[0].equalsIgnoreCase(name)) headers.remove(i);
	}

	/** CSeq number. */
	public int cseq() {
		return toInt(get("CSeq").trim().split("\\s+")[0], 0);
	}

	/** The method named in CSeq (for responses). */
	public String cseqMethod() {
		String[] p = get("CSeq").trim().split("\\s+");
		return p.length > 1 ? p[1] : "";
	}

	public String branch() {
		return param(get("Via"), "branch");
	}

	public String callId() {
		return get("Call-ID");
	}

	public byte[] toBytes() {
		StringBuilder sb = new StringBuilder();
		if (method != null) sb.append(method).append(' ').append(uri).append(" SIP/2.0\r\n");
		else sb.append("SIP/2.0 ").append(status).append(' ').append(reason).append("\r\n");
		byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		for (String[] h : headers)
			if (!h[0].equalsIgnoreCase("Content-Length")) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		sb.append("Content-Length: ").append(content.length).append("\r\n\r\n");
		byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
		byte[] all = new byte[head.length + content.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(content, 0, all, head.length, content.length);
		return all;
	}

	@Override
	public String toString() {
		return new String(toBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * A response to this request with the headers that must be copied (Via, From, To, Call-ID,
	 * CSeq, and Record-Route for dialog-creating answers). A to-tag is added when the To has none.
	 */
	public SipMessage response(int code, String text, String toTag) {
		SipMessage r = new SipMessage();
		r.status = code;
		r.reason = text;
		for (String v : getAll("Via")) r.add("Via", v);
		r.add("From", get("From"));
		String to = get("To");
		if (toTag != null && toTag.length() > 0 && param(to, "tag").length() < 1 && code > 100) to = to + ";tag=" + toTag;
		r.add("To", to);
		r.add("Call-ID", callId());
		r.add("CSeq", get("CSeq"));
		if (code > 100 && code < 300)
			for (String rr : getAll("Record-Route")) r.add("Record-Route", rr);
		return r;
	}

	// ---- header-field helpers ----

	/** The URI of a name-addr or addr-spec value: "Bob" <sip:1002@h>;tag=x gives sip:1002@h. */
	public static String uriOf(String value) {
		if (value == null) return "";
		int lt = value.indexOf('<');
		if (lt >= 0) {
			int gt = value.indexOf('>', lt);
			return gt > lt ? value.substring(lt + 1, gt).trim() : value.substring(lt + 1).trim();
		}
		int semi = value.indexOf(';');
		return (semi >= 0 ? value.substring(0, semi) : value).trim();
	}

	/** The display name of a name-addr value, without quotes, or "". */
	public static String displayNameOf(String value) {
		if (value == null) return "";
		int lt = value.indexOf('<');
		if (lt <= 0) return "";
		String name = value.substring(0, lt).trim();
		if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) name = name.substring(1, name.length() - 1);
		return name.trim();
	}

	/** The user part of a URI or name-addr: sip:1002@host;x gives 1002 (a URI without user gives its host). */
	public static String userOf(String value) {
		String u = uriOf(value);
		int colon = u.indexOf(':');
		if (colon >= 0 && (u.startsWith("sip") || u.startsWith("tel"))) u = u.substring(colon + 1);
		int at = u.indexOf('@');
		if (at >= 0) return u.substring(0, at);
		int semi = u.indexOf(';');
		return semi >= 0 ? u.substring(0, semi) : u;
	}

	/** The host[:port] of a URI: sip:1002@127.0.0.1:5070;lr gives 127.0.0.1:5070. */
	public static String hostOf(String value) {
		String u = uriOf(value);
		int colon = u.indexOf(':');
		if (colon >= 0 && u.startsWith("sip")) u = u.substring(colon + 1);
		int at = u.indexOf('@');
		if (at >= 0) u = u.substring(at + 1);
		int semi = u.indexOf(';');
		if (semi >= 0) u = u.substring(0, semi);
		int q = u.indexOf('?');
		if (q >= 0) u = u.substring(0, q);
		return u;
	}

	/**
	 * The value of a ;name=value parameter of a header field (outside the angle brackets when there
	 * are any), or of a name="value" item of a challenge. "" when absent.
	 */
	public static String param(String value, String name) {
		if (value == null) return "";
		String v = value;
		int gt = v.lastIndexOf('>');
		if (gt >= 0) v = v.substring(gt + 1);
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '"') quoted = !quoted;
			else if (!quoted && (c == ';' || c == ',')) { parts.add(v.substring(start, i)); start = i + 1; }
		}
		parts.add(v.substring(start));
		for (String part : parts) {
			String p = part.trim();
			int eq = p.indexOf('=');
			String key = eq >= 0 ? p.substring(0, eq).trim() : p;
			// A challenge starts with its scheme: "Digest realm=..."
			int sp = key.lastIndexOf(' ');
			if (sp >= 0) key = key.substring(sp + 1);
			if (key.equalsIgnoreCase(name)) {
				String val = eq >= 0 ? p.substring(eq + 1).trim() : "";
				if (val.startsWith("\"") && val.endsWith("\"") && val.length() >= 2) val = val.substring(1, val.length() - 1);
				return val;
			}
		}
		return "";
	}

	/**
	 * The Authorization (or Proxy-Authorization) value answering a Digest challenge for the
	 * request method and URI; MD5, with qop=auth when the challenge offers it.
	 */
	public static String digest(String challenge, String method, String uri, String user, String password, String cnonce, int nc) {
		String realm = param(challenge, "realm");
		String nonce = param(challenge, "nonce");
		String opaque = param(challenge, "opaque");
		String qop = param(challenge, "qop");
		String algorithm = param(challenge, "algorithm");
		String ha1 = md5(user + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		String ncText = String.format("%08x", nc);
		boolean auth = false;
		for (String q : qop.split(",")) if (q.trim().equals("auth")) auth = true;
		String response = auth ? md5(ha1 + ":" + nonce + ":" + ncText + ":" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
		StringBuilder sb = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
			.append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"").append(response).append('"');
		if (algorithm.length() > 0) sb.append(", algorithm=").append(algorithm);
		if (opaque.length() > 0) sb.append(", opaque=\"").append(opaque).append('"');
		if (auth) sb.append(", qop=auth, nc=").append(ncText).append(", cnonce=\"").append(cnonce).append('"');
		return sb.toString();
	}

	public static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Throwable t) {
			return def;
		}
	}
}
