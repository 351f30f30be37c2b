package app.tunnel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * The SIP user agent over UDP: registration of the accounts with digest authentication, the
 * transactions (retransmission, ACK, CANCEL), the calls on numbered lines and their in-dialog
 * requests (re-INVITE for hold, REFER and NOTIFY for transfer, INFO and RFC 2833 for DTMF,
 * MESSAGE for chat with its delivery reports and typing notices), presence and BLF (PUBLISH,
 * SUBSCRIBE and NOTIFY of the events presence and dialog) and the voicemail server's message
 * summary (NOTIFY). What happens is told through {@link #events} as the engine's event lines
 * (STATUS, CDR, CHAT, CHATREPORT, CHATCOMPOSING, PRESENCE, BLF, EVENT, GROUP). Plain Java, no
 * Android: {@link #run()} is its loop.
 */
public class LineManager implements Runnable {

	/** One SIP account (address of record) and its registration. */
	public static class Account {
		public String id = "";
		public String user = "";
		public String authUser = "";
		public String password = "";
		/** host[:port] of the registrar / domain. */
		public String domain = "";
		/** host[:port] requests are sent to, "" = the domain. */
		public String proxy = "";
		public String displayName = "";
		public int expires = 300;
		public boolean enabled = true;
		public boolean registered = false;
		public boolean unregistering = false;
		public int failCount = 0;
		public String state = "";
		public long lastRegisterTime = 0;
		LineManager manager;
		String regCallId = "";
		String regTag = "";
		int regCseq = 1;
		long nextRegister = 0;
		boolean registering = false;

		public String aor() {
			return "sip:" + user + "@" + domain;
		}
	}

	static final long T1 = 500, T2 = 4000, TIMEOUT = 32000;
	static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, REFER, NOTIFY, MESSAGE";

	/** Receives every event line, e.g. "STATUS,1,Ringing,1001,1002,2,Front desk,abc@host". */
	public Consumer<String> events = null;
	/** Receives a log line as "level,text" (1 important .. 5 verbose, each SIP message). */
	public Consumer<String> logger = null;
	public int logLevel = 5;
	public List<Account> accounts = new ArrayList<Account>();
	public Map<Integer, Line> lines = new TreeMap<Integer, Line>();
	public int maxLines = 9;
	public int activeLine = 1;
	/** Offered codecs {payload type, encoding}, in order of preference. */
	public List<String[]> codecs = new ArrayList<String[]>();
	/** DTMF: 0 off, 1 SIP INFO, 2 auto, 3 INFO and RFC 2833, 4 RFC 2833, 5 in band, 6 INFO and in band. */
	public int dtmfMode = 2;
	public String userAgent = "softphone";
	public int localPort = 0;
	public int rtpPortBase = 0;
	public String localHost = "127.0.0.1";
	public boolean gatewayInitialized = false;
	/** CRLF keep-alive interval towards the server in ms, 0 = none; not sent while idle. */
	public long keepAlive = 0;
	public boolean idle = false;
	public boolean running = false;
	/** Header lines ("Name: value") added to every call's INVITE and answers. */
	public List<String> headers = new ArrayList<String>();
	/** Push parameters added to the Contact of REGISTER (RFC 8599), "" = none. */
	public String pushParams = "";
	/** Makes the media of a line when it connects (PhoneApi: an AudioSession); null = no audio. */
	public java.util.function.Function<Line, Line.Media> mediaFactory = null;
	/** Publishes the state of the calls (event dialog) for the BLF of others. */
	public boolean publishDialogs = false;
	/** Expiry asked for in SUBSCRIBE and PUBLISH, in seconds. */
	public int presenceExpires = 600;
	/** Our subscriptions to others' presence or calls (BLF), by Call-ID. */
	final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
	/** Our published states by event (presence, dialog). */
	final Map<String, Publication> publications = new HashMap<String, Publication>();
	/** Call state last published as event dialog (getCallState). */
	int dialogState = 0;
	int dialogVersion = 0;

	DatagramSocket socket = null;
	final Random random = new Random();
	final Map<String, Transaction> transactions = new HashMap<String, Transaction>();
	/** Server side: the last answer per request (branch + method), repeated for retransmissions. */
	final Map<String, Object[]> answers = new HashMap<String, Object[]>();
	long lastSend = 0;

	/** A request sent and what waits for its answer. */
	class Transaction {
		SipMessage request;
		InetSocketAddress to;
		Account account;
		Line line;
		Consumer<SipMessage> handler;
		long start, next, interval = T1;
		boolean provisional = false;
		boolean authTried = false;
	}

	/** A subscription (RFC 6665) to the presence or the calls (event dialog: BLF) of another user. */
	class Subscription {
		Account account;
		String event = "presence", uri = "", callId = "", localTag = "", remoteTag = "", remoteTarget = "";
		List<String> routeSet = new ArrayList<String>();
		int cseq = 0;
		long refresh = 0;
		boolean ended = false;
	}

	/** A state we publish (RFC 3903) and the entity tag the server gave it. */
	class Publication {
		Account account;
		String event = "", type = "", body = "", etag = "";
		long refresh = 0;
		boolean pending = false, again = false;
	}

	// ---- lifecycle ----

	/** Opens the SIP socket on localPort (0 = any) and finds the local address towards the first account's server. */
	public synchronized void open() throws Exception {
		socket = new DatagramSocket(localPort);
		socket.setSoTimeout(50);
		localPort = socket.getLocalPort();
		for (Account a : accounts) a.manager = this;
		try {
			if (accounts.size() > 0) {
				DatagramSocket probe = new DatagramSocket();
				try {
					probe.connect(serverAddress(accounts.get(0)));
					String ip = probe.getLocalAddress().getHostAddress();
					if (!ip.equals("0.0.0.0") && ip.indexOf(':') < 0) localHost = ip;
				} finally {
					probe.close();
				}
			}
		} catch (Throwable t) {
			log(3, "local address not found: " + t);
		}
		running = true;
	}

	/** Receives and handles messages and runs the timers until close(). */
	public void run() {
		while (running) step();
	}

	/** Waits up to 50 ms for one message, handles it, then runs the timers. */
	public void step() {
		DatagramSocket sock = socket;
		if (sock == null || sock.isClosed()) {
			running = false;
			return;
		}
		byte[] buf = new byte[16384];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		try {
			sock.receive(p);
			SipMessage m = SipMessage.parse(p.getData(), p.getLength());
			if (m == null && p.getLength() > 4) log(3, "not a SIP message from " + p.getSocketAddress());
			if (m != null) {
				synchronized (this) {
					if (logLevel >= 5) log(5, "received from " + p.getSocketAddress() + ":\r\n" + m);
					if (m.isRequest()) onRequest(m, (InetSocketAddress) p.getSocketAddress());
					else onResponse(m);
				}
			}
		} catch (SocketTimeoutException e) {
		} catch (Throwable t) {
			if (running) log(2, "sip loop " + t);
		}
		try {
			synchronized (this) { tick(System.currentTimeMillis()); }
		} catch (Throwable t) {
			log(2, "sip timer " + t);
		}
	}

	/** Ends the calls, unregisters, handles the answers for up to waitMs and closes the socket. */
	public void close(int waitMs) {
		synchronized (this) {
			for (Line l : new ArrayList<Line>(lines.values())) hangup(l.id, "Stopped");
			for (Subscription x : new ArrayList<Subscription>(subscriptions.values())) unsubscribe(x);
			for (Publication p : publications.values()) if (p.etag.length() > 0) sendPublish(p, 0);
			for (Account a : accounts) if ((a.registered || a.registering) && !a.unregistering) unregister(a);
		}
		long end = System.currentTimeMillis() + waitMs;
		while (System.currentTimeMillis() < end) {
			synchronized (this) {
				if (transactions.isEmpty()) break;
			}
			step();
		}
		synchronized (this) {
			running = false;
			for (Line l : lines.values()) closeMedia(l);
			lines.clear();
			transactions.clear();
			if (socket != null) socket.close();
		}
	}

	void tick(long now) {
		List<Transaction> expired = new ArrayList<Transaction>();
		for (Iterator<Transaction> it = transactions.values().iterator(); it.hasNext();) {
			Transaction t = it.next();
			if (now - t.start > TIMEOUT && !(t.provisional && t.request.method.equals("INVITE"))) {
				it.remove();
				expired.add(t);
				continue;
			}
			if (now >= t.next && !t.provisional) {
				sendRaw(t.request, t.to);
				t.interval = t.request.method.equals("INVITE") ? t.interval * 2 : Math.min(t.interval * 2, T2);
				t.next = now + t.interval;
			}
		}
		// Without an answer in time: 408 to the handler.
		for (Transaction t : expired)
			if (t.handler != null) t.handler.accept(t.request.response(408, "Request Timeout", null));
		for (Iterator<Object[]> it = answers.values().iterator(); it.hasNext();)
			if (now - (Long) it.next()[2] > TIMEOUT) it.remove();
		for (Line l : new ArrayList<Line>(lines.values())) {
			if (l.pendingOk != null && now >= l.okNext) {
				if (now - l.okStart > TIMEOUT) {
					l.pendingOk = null;
					log(2, "no ACK for the answer of line " + l.id);
					hangup(l.id, "No ACK");
					continue;
				}
				sendRaw(l.pendingOk, l.inviteSource);
				l.okInterval = Math.min(l.okInterval * 2, T2);
				l.okNext = now + l.okInterval;
			}
		}
		for (Account a : accounts)
			if (a.enabled && !a.registering && !a.unregistering && a.nextRegister > 0 && now >= a.nextRegister) register(a);
		for (Subscription x : new ArrayList<Subscription>(subscriptions.values()))
			if (x.refresh > 0 && now >= x.refresh && !x.ended) {
				x.refresh = 0;
				sendSubscribe(x, presenceExpires);
			}
		for (Publication p : publications.values())
			if (p.refresh > 0 && now >= p.refresh && !p.pending) {
				p.refresh = 0;
				sendPublish(p, presenceExpires);
			}
		if (publishDialogs) publishDialogState();
		if (keepAlive > 0 && !idle && accounts.size() > 0 && now - lastSend >= keepAlive) {
			try {
				byte[] crlf = "\r\n\r\n".getBytes();
				socket.send(new DatagramPacket(crlf, crlf.length, serverAddress(accounts.get(0))));
				lastSend = now;
			} catch (Throwable t) {
				log(3, "keep-alive " + t);
			}
		}
	}

	// ---- sending ----

	InetSocketAddress serverAddress(Account a) throws Exception {
		return address(a.proxy.length() > 0 ? a.proxy : a.domain);
	}

	static InetSocketAddress address(String hostPort) throws Exception {
		String h = hostPort.trim();
		if (h.startsWith("sip:")) h = SipMessage.hostOf(h);
		int port = 5060;
		int colon = h.lastIndexOf(':');
		if (colon > 0 && h.indexOf(':') == colon) {
			port = SipMessage.toInt(h.substring(colon + 1), 5060);
			h = h.substring(0, colon);
		}
		return new InetSocketAddress(InetAddress.getByName(h), port);
	}

	void sendRaw(SipMessage m, InetSocketAddress to) {
		try {
			byte[] data = m.toBytes();
			socket.send(new DatagramPacket(data, data.length, to));
			lastSend = System.currentTimeMillis();
			if (logLevel >= 5) log(5, "sent to " + to + ":\r\n" + m);
		} catch (Throwable t) {
			log(2, "send failed " + t);
		}
	}

	String newId() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	String via() {
		return "SIP/2.0/UDP " + localHost + ":" + localPort + ";branch=z9hG4bK" + newId() + ";rport";
	}

	String contact(Account a) {
		return "<sip:" + a.user + "@" + localHost + ":" + localPort + ";transport=udp>";
	}

	String nameAddr(String name, String uri) {
		String n = name == null ? "" : name.replace("\"", "");
		return n.length() > 0 ? "\"" + n + "\" <" + uri + ">" : "<" + uri + ">";
	}

	/** Sends a request in a new client transaction; the handler gets every answer (1xx too). */
	Transaction send(SipMessage req, Account a, Line line, Consumer<SipMessage> handler) {
		try {
			InetSocketAddress to;
			List<String> routes = req.getAll("Route");
			if (routes.size() > 0) to = address(SipMessage.hostOf(routes.get(0)));
			else to = serverAddress(a);
			Transaction t = new Transaction();
			t.request = req;
			t.to = to;
			t.account = a;
			t.line = line;
			t.handler = handler;
			t.start = System.currentTimeMillis();
			t.next = t.start + T1;
			transactions.put(req.branch() + req.method, t);
			sendRaw(req, to);
			return t;
		} catch (Throwable e) {
			log(2, "cannot send " + req.method + ": " + e);
			if (handler != null) handler.accept(req.response(503, "Service Unavailable", null));
			return null;
		}
	}

	void onResponse(SipMessage r) {
		Transaction t = transactions.get(r.branch() + r.cseqMethod());
		if (t == null) {
			// A repeated 2xx of an INVITE whose transaction ended: repeat the ACK.
			if (r.status >= 200 && r.status < 300 && r.cseqMethod().equals("INVITE")) {
				Line l = findLine(r.callId());
				if (l != null && l.lastAck != null && l.lastAck.cseq() == r.cseq()) sendRaw(l.lastAck, ackTarget(l));
			}
			return;
		}
		if (r.status < 200) {
			t.provisional = true;
			if (t.handler != null) t.handler.accept(r);
			return;
		}
		transactions.remove(r.branch() + r.cseqMethod());
		if (t.request.method.equals("INVITE") && r.status >= 300) {
			// The ACK of a non-2xx final answer belongs to the transaction (same branch).
			SipMessage ack = SipMessage.request("ACK", t.request.uri);
			ack.add("Via", t.request.get("Via")).add("Max-Forwards", "70").add("From", t.request.get("From")).add("To", r.get("To"))
				.add("Call-ID", t.request.callId()).add("CSeq", t.request.cseq() + " ACK");
			for (String route : t.request.getAll("Route")) ack.add("Route", route);
			sendRaw(ack, t.to);
		}
		if ((r.status == 401 || r.status == 407) && !t.authTried && t.account != null && !t.request.method.equals("CANCEL")) {
			// Repeat with the digest answer: new branch, next CSeq.
			String challenge = r.get(r.status == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
			SipMessage req = t.request;
			int cseq = t.line != null ? ++t.line.localCseq : req.method.equals("REGISTER") ? ++t.account.regCseq : req.cseq() + 1;
			req.set("CSeq", cseq + " " + req.method);
			req.headers.set(indexOf(req, "Via"), new String[] {"Via", via()});
			Account a = t.account;
			String user = a.authUser.length() > 0 ? a.authUser : a.user;
			req.remove("Authorization");
			req.remove("Proxy-Authorization");
			req.add(r.status == 401 ? "Authorization" : "Proxy-Authorization", SipMessage.digest(challenge, req.method, req.uri, user, a.password, newId(), 1));
			if (t.line != null && req.method.equals("INVITE")) t.line.invite = req;
			Transaction retry = send(req, a, t.line, t.handler);
			if (retry != null) retry.authTried = true;
			return;
		}
		if (t.handler != null) t.handler.accept(r);
	}

	static int indexOf(SipMessage m, String name) {
		for (int i = 0; i < m.headers.size(); i++)
			if (m.headers.get(i)[0].equalsIgnoreCase(name)) return i;
		return -1;
	}

	/** Answers a request (and remembers the answer for its retransmissions). */
	SipMessage reply(SipMessage req, InetSocketAddress to, int code, String text, Line line) {
		SipMessage r = req.response(code, text, line != null ? line.localTag : newId());
		if (line != null && req.method.equals("INVITE") && code < 300) r.add("Contact", contact(line.account));
		r.add("Server", userAgent);
		sendRaw(r, to);
		answers.put(req.branch() + req.method, new Object[] {r, to, System.currentTimeMillis()});
		return r;
	}

	// ---- registration ----

	public synchronized void register(Account a) {
		if (a.regCallId.length() < 1) {
			a.regCallId = newId() + "@" + localHost;
			a.regTag = newId();
		}
		a.manager = this;
		a.registering = true;
		a.nextRegister = 0;
		a.unregistering = false;
		SipMessage req = registerRequest(a, a.expires);
		send(req, a, null, r -> onRegisterAnswer(a, r, false));
	}

	public synchronized void unregister(Account a) {
		if (a.regCallId.length() < 1) return;
		a.unregistering = true;
		a.nextRegister = 0;
		SipMessage req = registerRequest(a, 0);
		send(req, a, null, r -> onRegisterAnswer(a, r, true));
	}

	SipMessage registerRequest(Account a, int expires) {
		SipMessage req = SipMessage.request("REGISTER", "sip:" + a.domain);
		req.add("Via", via()).add("Max-Forwards", "70").add("From", nameAddr(a.displayName, a.aor()) + ";tag=" + a.regTag)
			.add("To", "<" + a.aor() + ">").add("Call-ID", a.regCallId).add("CSeq", (++a.regCseq) + " REGISTER")
			.add("Contact", contact(a).replace(">", pushParams + ">")).add("Expires", Integer.toString(expires))
			.add("Allow", ALLOW).add("User-Agent", userAgent);
		return req;
	}

	void onRegisterAnswer(Account a, SipMessage r, boolean unregister) {
		if (r.status < 200) return;
		a.registering = false;
		if (unregister) {
			a.unregistering = false;
			a.registered = false;
			a.state = "Unregistered.";
			event("STATUS,-1,Unregistered.," + a.user);
			return;
		}
		if (r.status < 300) {
			int expires = a.expires;
			for (String c : r.getAll("Contact"))
				if (SipMessage.uriOf(c).equalsIgnoreCase(SipMessage.uriOf(contact(a))) && SipMessage.param(c, "expires").length() > 0)
					expires = SipMessage.toInt(SipMessage.param(c, "expires"), expires);
			if (r.get("Expires").length() > 0 && r.getAll("Contact").size() < 1) expires = SipMessage.toInt(r.get("Expires"), expires);
			boolean was = a.registered;
			a.registered = true;
			a.failCount = 0;
			a.lastRegisterTime = System.currentTimeMillis();
			a.state = "Registered.";
			// Refreshed before it runs out: at 85% of the granted time, at least 5 s later.
			a.nextRegister = a.lastRegisterTime + Math.max(5000, expires * 850L);
			if (!was) event("STATUS,-1,Registered.," + a.user);
		} else {
			a.registered = false;
			a.failCount++;
			a.state = "Register Failed (" + r.status + " " + r.reason + ")";
			// Retried later, 30 s more after every failure, at most 10 minutes.
			a.nextRegister = System.currentTimeMillis() + Math.min(600000, 30000L * a.failCount);
			event("STATUS,-1," + a.state.replace(",", " ") + "," + a.user);
		}
	}

	public synchronized boolean isRegistered() {
		for (Account a : accounts) if (a.registered) return true;
		return false;
	}

	// ---- lines ----

	public synchronized Line getLine(int id, boolean create) {
		if (id < 1) id = activeLine;
		Line l = lines.get(id);
		if (l == null && create && id >= 1 && id <= maxLines) {
			l = new Line(id);
			lines.put(id, l);
		}
		return l;
	}

	int freeLine(int wanted) {
		if (wanted >= 1 && wanted <= maxLines && !lines.containsKey(wanted)) return wanted;
		for (int i = 1; i <= maxLines; i++) if (!lines.containsKey(i)) return i;
		return -1;
	}

	Line findLine(String callId) {
		for (Line l : lines.values()) if (l.callId.equals(callId)) return l;
		return null;
	}

	/** 0 no call, 1 a call being set up or ringing, 2 a call connected. */
	public synchronized int getCallState() {
		int s = 0;
		for (Line l : lines.values()) {
			if (l.state == Line.CONNECTED) s = 2;
			else if (l.isActive() && s < 1) s = 1;
		}
		return s;
	}

	public synchronized int getConnectedCallCount() {
		int n = 0;
		for (Line l : lines.values()) if (l.state == Line.CONNECTED) n++;
		return n;
	}

	public synchronized int getCallCount() {
		int n = 0;
		for (Line l : lines.values()) if (l.isActive()) n++;
		return n;
	}

	/** Number event 34 asks for the push gateway: registration again with the push parameters. */
	public synchronized void fireEvent(int evt, Object data, int lineId, String s1, String s2) {
		if (evt == 34) {
			gatewayInitialized = true;
			for (Account a : accounts) if (a.enabled) register(a);
		} else {
			log(4, "event " + evt + " not handled by the SIP stack");
		}
	}

	Account account(int index) {
		for (Account a : accounts) if (a.registered && index < 0) return a;
		if (index >= 0 && index < accounts.size()) return accounts.get(index);
		for (Account a : accounts) if (a.enabled) return a;
		return accounts.size() > 0 ? accounts.get(0) : null;
	}

	String targetUri(Account a, String number) {
		String n = number.trim();
		if (n.startsWith("sip:") || n.startsWith("sips:")) return n;
		if (n.indexOf('@') > 0) return "sip:" + n;
		return "sip:" + n.replace(" ", "") + "@" + a.domain;
	}

	void event(String line) {
		if (events != null) events.accept(line);
	}

	void log(int level, String text) {
		if (logger != null && level <= logLevel) logger.accept(level + "," + text);
	}

	static String clean(String s) {
		return s == null ? "" : s.replace(",", " ").replace("\r", "").replace("\n", " ");
	}

	String ringingEvent(Line l, String state) {
		return "STATUS," + l.id + "," + state + "," + clean(l.number) + "," + clean(l.account != null ? l.account.user : "") + ","
			+ l.direction + "," + clean(l.displayName) + "," + clean(l.callId);
	}

	void openMedia(Line l) {
		if (l.rtp != null) return;
		for (int i = 0; i < 50 && l.rtp == null; i++) {
			try {
				int port = rtpPortBase > 0 ? rtpPortBase + 2 * i : 0;
				l.rtp = new DatagramSocket(port);
				l.rtpPort = l.rtp.getLocalPort();
			} catch (Throwable t) {
				l.rtp = null;
			}
		}
		final Line line = l;
		final DatagramSocket s = l.rtp;
		if (s == null) return;
		Thread t = new Thread(() -> readRtp(line, s), "rtp" + l.id);
		t.setDaemon(true);
		t.start();
	}

	void closeMedia(Line l) {
		if (l.rtp != null) l.rtp.close();
	}

	/** The line is connected: its audio starts (once). */
	void startMedia(Line l) {
		if (l.media != null || mediaFactory == null) return;
		try {
			l.media = mediaFactory.apply(l);
		} catch (Throwable t) {
			log(2, "media of line " + l.id + " not started: " + t);
		}
	}

	void stopMedia(Line l) {
		Line.Media m = l.media;
		l.media = null;
		if (m != null) m.stop();
	}

	/** Reads the line's RTP: telephone-event packets (RFC 2833) are told as DTMF, the others go to the line's media. */
	void readRtp(Line l, DatagramSocket s) {
		byte[] buf = new byte[2048];
		while (!s.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				if (p.getLength() < 16) continue;
				int pt = buf[1] & 0x7f;
				long ts = ((buf[4] & 0xffL) << 24) | ((buf[5] & 0xff) << 16) | ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
				int cc = buf[0] & 0x0f;
				int off = 12 + 4 * cc;
				synchronized (this) {
					if (pt == 101 || pt == l.remoteNte) {
						boolean end = (buf[off + 1] & 0x80) != 0;
						if (end && ts != l.lastDtmfTimestamp) {
							l.lastDtmfTimestamp = ts;
							event("EVENT," + l.id + ",DTMF received," + "0123456789*#ABCD".charAt(Math.min(15, buf[off] & 0xff)));
						}
						continue;
					}
				}
				Line.Media media = l.media;
				if (media != null) media.receive(buf, p.getLength());
			} catch (Throwable t) {
				if (s.isClosed()) return;
			}
		}
	}

	// ---- outgoing calls ----

	/** Places a call to number on the given line (a free one when taken); returns the line or -1. */
	public synchronized int call(int lineId, String number, int accountIndex) {
		Line l = newCall(lineId, number, account(accountIndex));
		if (l == null) return -1;
		sendInvite(l, null);
		return l.id;
	}

	Line newCall(int lineId, String number, Account a) {
		if (a == null || number == null || number.trim().length() < 1) return null;
		int id = freeLine(lineId);
		if (id < 0) {
			log(2, "no free line for " + number);
			return null;
		}
		Line l = new Line(id);
		lines.put(id, l);
		activeLine = id;
		l.account = a;
		l.direction = 1;
		l.number = number.trim().startsWith("sip") ? SipMessage.userOf(number) : number.trim();
		l.callId = newId() + "@" + localHost;
		l.localTag = newId();
		l.localUri = nameAddr(a.displayName, a.aor());
		l.remoteTarget = targetUri(a, number);
		l.remoteUri = "<" + l.remoteTarget + ">";
		l.startTime = System.currentTimeMillis();
		l.state = Line.CALLING;
		openMedia(l);
		event(ringingEvent(l, "CallSetup"));
		return l;
	}

	SipMessage dialogRequest(Line l, String method) {
		SipMessage req = SipMessage.request(method, l.remoteTarget);
		req.add("Via", via()).add("Max-Forwards", "70");
		String local = l.localUri + ";tag=" + l.localTag;
		String remote = l.remoteUri + (l.remoteTag.length() > 0 ? ";tag=" + l.remoteTag : "");
		req.add("From", local).add("To", remote).add("Call-ID", l.callId);
		if (!method.equals("ACK")) req.add("CSeq", (++l.localCseq) + " " + method);
		for (String r : l.routeSet) req.add("Route", r);
		return req;
	}

	/** Puts "Name: value" into the list in place of the header of that name; "Name:" only removes it. */
	public static void setHeader(List<String> list, String header) {
		int colon = header.indexOf(':');
		if (colon < 1) return;
		String name = header.substring(0, colon).trim();
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).substring(0, list.get(i).indexOf(':')).trim().equalsIgnoreCase(name)) list.remove(i);
		if (header.substring(colon + 1).trim().length() > 0) list.add(name + ": " + header.substring(colon + 1).trim());
	}

	void addLineHeaders(Line l, SipMessage m) {
		List<String> all = new ArrayList<String>(headers);
		all.addAll(l.headers);
		for (String h : all) {
			int colon = h.indexOf(':');
			if (colon > 0) m.add(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
		}
	}

	/** INVITE of a new call (sdp null) or re-INVITE (hold / resume). */
	void sendInvite(Line l, String sdp) {
		boolean initial = l.state != Line.CONNECTED;
		SipMessage req = dialogRequest(l, "INVITE");
		req.add("Contact", contact(l.account)).add("Allow", ALLOW).add("User-Agent", userAgent);
		if (l.referredBy > 0 && lines.get(l.referredBy) != null) req.add("Referred-By", "<" + lines.get(l.referredBy).account.aor() + ">");
		if (l.replaces.length() > 0) req.add("Replaces", l.replaces);
		addLineHeaders(l, req);
		req.add("Content-Type", "application/sdp");
		req.body = sdp != null ? sdp : l.sdp(localHost, codecs, null);
		if (initial) l.invite = req;
		send(req, l.account, l, r -> onInviteAnswer(l, r, initial));
	}

	void onInviteAnswer(Line l, SipMessage r, boolean initial) {
		if (r.status < 200) {
			if ((r.status == 180 || r.status == 183) && initial && l.state == Line.CALLING) {
				l.state = Line.EARLY;
				if (!l.ringingReported) {
					l.ringingReported = true;
					event(ringingEvent(l, "Ringing"));
				}
			}
			return;
		}
		if (r.status < 300) {
			if (l.remoteTag.length() < 1 || initial) l.remoteTag = SipMessage.param(r.get("To"), "tag");
			if (r.get("Contact").length() > 0) l.remoteTarget = SipMessage.uriOf(r.get("Contact"));
			if (initial) {
				l.routeSet.clear();
				List<String> rr = r.getAll("Record-Route");
				for (int i = rr.size() - 1; i >= 0; i--) l.routeSet.add(rr.get(i));
			}
			SipMessage ack = dialogRequest(l, "ACK");
			ack.add("CSeq", r.cseq() + " ACK");
			l.lastAck = ack;
			sendRaw(ack, ackTarget(l));
			if (l.state == Line.ENDED || !lines.containsValue(l)) {
				// Answered after we hung up (CANCEL crossed the 200): end it with BYE.
				SipMessage bye = dialogRequest(l, "BYE");
				send(bye, l.account, null, null);
				return;
			}
			l.remoteUserAgent = r.get("Server").length() > 0 ? r.get("Server") : r.get("User-Agent");
			l.readRemoteSdp(r.body);
			if (initial) {
				l.state = Line.CONNECTED;
				l.connectTime = System.currentTimeMillis();
				l.invite = null;
				event("STATUS," + l.id + ",CallConnect," + clean(l.number));
				event("STATUS," + l.id + ",Speaking," + clean(l.number));
				startMedia(l);
				if (l.referredBy > 0) notifyRefer(l.referredBy, "SIP/2.0 200 OK", true);
				if (l.conference) conference(l.id, true);
			} else {
				event("STATUS," + l.id + "," + (l.holding ? "Hold" : l.remoteHold ? "Remote hold" : "Speaking") + "," + clean(l.number));
			}
			return;
		}
		if (!initial) {
			log(3, "re-INVITE refused: " + r.status + " " + r.reason);
			return;
		}
		if (r.status < 400 && r.get("Contact").length() > 0 && l.state != Line.ENDED) {
			// Redirected (e.g. the callee forwards): call the new target on the same line.
			l.remoteTarget = SipMessage.uriOf(r.get("Contact"));
			l.remoteUri = "<" + l.remoteTarget + ">";
			l.number = SipMessage.userOf(l.remoteTarget);
			event("STATUS," + l.id + ",Forwarded," + clean(l.number));
			sendInvite(l, null);
			return;
		}
		if (l.referredBy > 0) notifyRefer(l.referredBy, "SIP/2.0 " + r.status + " " + r.reason, true);
		end(l, r.status == 487 ? "Cancelled" : r.status + " " + r.reason);
	}

	InetSocketAddress ackTarget(Line l) {
		try {
			if (l.routeSet.size() > 0) return address(SipMessage.hostOf(l.routeSet.get(0)));
			return serverAddress(l.account);
		} catch (Throwable t) {
			return null;
		}
	}

	// ---- incoming requests ----

	void onRequest(SipMessage req, InetSocketAddress from) {
		Object[] old = answers.get(req.branch() + req.method);
		if (old != null && !req.method.equals("ACK")) {
			sendRaw((SipMessage) old[0], (InetSocketAddress) old[1]);
			return;
		}
		String toTag = SipMessage.param(req.get("To"), "tag");
		Line l = findLine(req.callId());
		switch (req.method) {
			case "INVITE":
				if (toTag.length() < 1) incomingInvite(req, from);
				else if (l == null) reply(req, from, 481, "Call/Transaction Does Not Exist", null);
				else incomingReinvite(l, req, from);
				return;
			case "ACK":
				if (l != null && l.pendingOk != null && req.cseq() == l.pendingOk.cseq()) {
					l.pendingOk = null;
					// An INVITE without SDP got our offer; the answer comes with the ACK.
					l.readRemoteSdp(req.body);
				}
				return;
			case "CANCEL":
				if (l == null || l.invite == null || !l.invite.branch().equals(req.branch())) {
					reply(req, from, 481, "Call/Transaction Does Not Exist", null);
					return;
				}
				reply(req, from, 200, "OK", l);
				if (l.state == Line.INCOMING) {
					reply(l.invite, l.inviteSource, 487, "Request Terminated", l);
					end(l, "Cancelled");
				}
				return;
			case "OPTIONS":
				SipMessage ok = req.response(200, "OK", newId());
				ok.add("Allow", ALLOW).add("Server", userAgent);
				sendRaw(ok, from);
				return;
			case "MESSAGE":
				reply(req, from, 200, "OK", l);
				String sender = SipMessage.userOf(req.get("From"));
				// A typing notice (RFC 3994): CHATCOMPOSING with 1 while active, else 0.
				if (req.get("Content-Type").toLowerCase().startsWith("application/im-iscomposing+xml")) {
					event("CHATCOMPOSING," + (l != null ? l.id : -1) + "," + clean(sender) + "," + (xmlValue(req.body, "state", "").equals("active") ? 1 : 0));
					return;
				}
				event("CHAT," + (l != null ? l.id : -1) + "," + clean(sender) + "," + req.body.replace("\r", "").replace("\n", " "));
				return;
			case "NOTIFY":
				if (onSubscriptionNotify(req, from)) return;
				// The voicemail server's message summary (RFC 3842) outside a subscription: the new voice messages.
				if (toTag.length() < 1 && req.get("Event").toLowerCase().startsWith("message-summary")) {
					reply(req, from, 200, "OK", null);
					java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?im)^voice-message:\\s*(\\d+)").matcher(req.body);
					boolean waiting = req.body.toLowerCase().replace(" ", "").indexOf("messages-waiting:yes") >= 0;
					event("EVENT,-1,Voicemail," + (!waiting ? "0" : m.find() ? m.group(1) : "1"));
					return;
				}
				break;
			default:
		}
		if (l == null || toTag.length() < 1 || !toTag.equals(l.localTag)) {
			reply(req, from, 481, "Call/Transaction Does Not Exist", null);
			return;
		}
		if (req.cseq() > l.remoteCseq) l.remoteCseq = req.cseq();
		switch (req.method) {
			case "BYE":
				reply(req, from, 200, "OK", l);
				end(l, "Remote hangup");
				return;
			case "INFO":
				reply(req, from, 200, "OK", l);
				String type = req.get("Content-Type").toLowerCase();
				String digit = "";
				if (type.startsWith("application/dtmf-relay")) {
					for (String row : req.body.split("\r?\n"))
						if (row.trim().toLowerCase().startsWith("signal")) digit = row.substring(row.indexOf('=') + 1).trim();
				} else if (type.startsWith("application/dtmf")) digit = req.body.trim();
				if (digit.length() > 0) event("EVENT," + l.id + ",DTMF received," + clean(digit));
				return;
			case "REFER":
				incomingRefer(l, req, from);
				return;
			case "NOTIFY":
				reply(req, from, 200, "OK", l);
				if (req.get("Event").toLowerCase().startsWith("refer")) {
					String[] frag = req.body.trim().split("\\s+", 3);
					int code = frag.length > 1 ? SipMessage.toInt(frag[1], 0) : 0;
					if (code >= 200 && code < 300) {
						event("STATUS," + l.id + ",Transfer succeeded," + clean(l.number));
						if (l.state == Line.CONNECTED) hangup(l.id, "Transferred");
					} else if (code >= 300) {
						event("STATUS," + l.id + ",Transfer failed (" + code + ")," + clean(l.number));
					}
				}
				return;
			default:
				reply(req, from, 501, "Not Implemented", l);
		}
	}

	void incomingInvite(SipMessage req, InetSocketAddress from) {
		Account a = null;
		String user = SipMessage.userOf(req.uri);
		for (Account acc : accounts) if (acc.user.equals(user)) a = acc;
		if (a == null) a = SipMessage.userOf(req.get("To")).length() > 0 ? findAccount(SipMessage.userOf(req.get("To"))) : null;
		if (a == null) a = account(-1);
		// Replaces (RFC 3891): the new call takes the place of an existing one.
		Line replaced = null;
		if (req.get("Replaces").length() > 0) {
			String rid = req.get("Replaces").split(";")[0].trim();
			replaced = findLine(rid);
			if (replaced == null) {
				reply(req, from, 481, "Call/Transaction Does Not Exist", null);
				return;
			}
		}
		int id = freeLine(-1);
		if (id < 0 || a == null) {
			reply(req, from, 486, "Busy Here", null);
			return;
		}
		Line l = new Line(id);
		lines.put(id, l);
		l.account = a;
		l.direction = 2;
		l.callId = req.callId();
		l.localTag = newId();
		l.remoteTag = SipMessage.param(req.get("From"), "tag");
		String fromValue = req.get("From");
		l.remoteUri = fromValue.indexOf(";tag=") > 0 ? fromValue.substring(0, fromValue.lastIndexOf(";tag=")) : fromValue;
		l.localUri = req.get("To");
		l.remoteTarget = SipMessage.uriOf(req.get("Contact"));
		for (String r : req.getAll("Record-Route")) l.routeSet.add(r);
		l.remoteCseq = req.cseq();
		l.invite = req;
		l.inviteSource = from;
		l.number = SipMessage.userOf(fromValue);
		l.displayName = SipMessage.displayNameOf(fromValue);
		l.remoteUserAgent = req.get("User-Agent");
		l.startTime = System.currentTimeMillis();
		l.state = Line.INCOMING;
		l.readRemoteSdp(req.body);
		if (req.body.indexOf("m=audio") >= 0 && !l.supports(req.body, codecs)) {
			lines.remove(id);
			reply(req, from, 488, "Not Acceptable Here", null);
			return;
		}
		openMedia(l);
		reply(req, from, 180, "Ringing", l);
		if (replaced != null) {
			hangup(replaced.id, "Replaced");
			answer(id);
			return;
		}
		activeLine = id;
		event(ringingEvent(l, "Ringing"));
	}

	Account findAccount(String user) {
		for (Account acc : accounts) if (acc.user.equals(user)) return acc;
		return null;
	}

	void incomingReinvite(Line l, SipMessage req, InetSocketAddress from) {
		if (req.cseq() > l.remoteCseq) l.remoteCseq = req.cseq();
		if (req.get("Contact").length() > 0) l.remoteTarget = SipMessage.uriOf(req.get("Contact"));
		l.inviteSource = from;
		boolean wasHeld = l.remoteHold;
		l.readRemoteSdp(req.body);
		SipMessage ok = req.response(200, "OK", l.localTag);
		ok.add("Contact", contact(l.account)).add("Server", userAgent).add("Content-Type", "application/sdp");
		ok.body = l.sdp(localHost, codecs, req.body);
		sendAnswer(l, ok);
		if (wasHeld != l.remoteHold) event("STATUS," + l.id + "," + (l.remoteHold ? "Remote hold" : "Speaking") + "," + clean(l.number));
	}

	/** Sends a 2xx to an INVITE and repeats it until the ACK. */
	void sendAnswer(Line l, SipMessage ok) {
		l.pendingOk = ok;
		l.okStart = System.currentTimeMillis();
		l.okInterval = T1;
		l.okNext = l.okStart + T1;
		sendRaw(ok, l.inviteSource);
	}

	void incomingRefer(Line l, SipMessage req, InetSocketAddress from) {
		String target = SipMessage.uriOf(req.get("Refer-To"));
		if (target.length() < 1) {
			reply(req, from, 400, "Bad Request", l);
			return;
		}
		reply(req, from, 202, "Accepted", l);
		String replaces = "";
		int q = target.indexOf("?");
		if (q > 0) {
			for (String p : target.substring(q + 1).split("&"))
				if (p.toLowerCase().startsWith("replaces=")) replaces = p.substring(9).replace("%3B", ";").replace("%3b", ";").replace("%3D", "=").replace("%3d", "=").replace("%40", "@");
			target = target.substring(0, q);
		}
		event("STATUS," + l.id + ",Transfer requested," + clean(SipMessage.userOf(target)));
		notifyRefer(l.id, "SIP/2.0 100 Trying", false);
		if (l.state == Line.CONNECTED && !l.holding) hold(l.id, true);
		Line n = newCall(-1, target, l.account);
		if (n == null) {
			notifyRefer(l.id, "SIP/2.0 503 Service Unavailable", true);
			return;
		}
		n.referredBy = l.id;
		n.replaces = replaces;
		sendInvite(n, null);
	}

	/** NOTIFY of a transfer's progress to the line that sent the REFER (sipfrag body). */
	void notifyRefer(int lineId, String frag, boolean last) {
		Line l = lines.get(lineId);
		if (l == null || l.state != Line.CONNECTED) return;
		SipMessage req = dialogRequest(l, "NOTIFY");
		req.add("Contact", contact(l.account)).add("Event", "refer")
			.add("Subscription-State", last ? "terminated;reason=noresource" : "active;expires=60")
			.add("Content-Type", "message/sipfrag;version=2.0");
		req.body = frag + "\r\n";
		send(req, l.account, l, null);
	}

	// ---- call control ----

	/** The line of that id; an id that names no line means the active line. */
	Line line(int id) {
		Line l = lines.get(id);
		if (l == null) l = lines.get(activeLine);
		return l;
	}

	/** The ringing incoming line: the given one, or any for -1 / -2. */
	Line ringing(int id) {
		Line l = lines.get(id);
		if (l != null && l.state == Line.INCOMING) return l;
		if (id >= 1 && l != null) return null;
		l = lines.get(activeLine);
		if (l != null && l.state == Line.INCOMING) return l;
		for (Line x : lines.values()) if (x.state == Line.INCOMING) return x;
		return null;
	}

	public synchronized boolean answer(int id) {
		Line l = ringing(id);
		if (l == null) return false;
		SipMessage ok = l.invite.response(200, "OK", l.localTag);
		ok.add("Contact", contact(l.account)).add("Allow", ALLOW).add("Server", userAgent);
		addLineHeaders(l, ok);
		ok.add("Content-Type", "application/sdp");
		ok.body = l.sdp(localHost, codecs, l.invite.body);
		answers.put(l.invite.branch() + "INVITE", new Object[] {ok, l.inviteSource, System.currentTimeMillis()});
		sendAnswer(l, ok);
		l.state = Line.CONNECTED;
		l.connectTime = System.currentTimeMillis();
		activeLine = l.id;
		event("STATUS," + l.id + ",CallConnect," + clean(l.number));
		event("STATUS," + l.id + ",Speaking," + clean(l.number));
		startMedia(l);
		return true;
	}

	/** Refuses a ringing call with code (486 Busy Here, 603 Decline, 302 to forward). */
	public synchronized boolean reject(int id, int code, String forwardTo) {
		Line l = ringing(id);
		if (l == null) return false;
		SipMessage r = l.invite.response(code, code == 486 ? "Busy Here" : code == 302 ? "Moved Temporarily" : "Decline", l.localTag);
		if (code == 302) r.add("Contact", "<" + targetUri(l.account, forwardTo) + ">");
		r.add("Server", userAgent);
		addLineHeaders(l, r);
		sendRaw(r, l.inviteSource);
		answers.put(l.invite.branch() + "INVITE", new Object[] {r, l.inviteSource, System.currentTimeMillis()});
		end(l, code == 302 ? "Forwarded" : code == 486 ? "Rejected" : "Declined");
		return true;
	}

	/** Stops the ringing of an incoming call without answering it; the caller keeps ringing. */
	public synchronized boolean ignore(int id) {
		Line l = ringing(id);
		if (l == null) return false;
		l.ignored = true;
		event("STATUS," + l.id + ",Ignored," + clean(l.number));
		return true;
	}

	public synchronized boolean hangup(int id, String reason) {
		Line l = line(id);
		if (l == null) return false;
		if (reason != null && reason.length() > 0) l.reason = reason;
		switch (l.state) {
			case Line.INCOMING:
				return reject(l.id, 603, null);
			case Line.CALLING:
			case Line.EARLY:
				if (l.invite != null) {
					SipMessage cancel = SipMessage.request("CANCEL", l.invite.uri);
					cancel.add("Via", l.invite.get("Via")).add("Max-Forwards", "70").add("From", l.invite.get("From")).add("To", l.invite.get("To"))
						.add("Call-ID", l.callId).add("CSeq", l.invite.cseq() + " CANCEL");
					for (String r : l.invite.getAll("Route")) cancel.add("Route", r);
					send(cancel, l.account, null, null);
				}
				end(l, l.reason.length() > 0 ? l.reason : "Cancelled");
				return true;
			case Line.CONNECTED:
				SipMessage bye = dialogRequest(l, "BYE");
				if (reason != null && reason.length() > 0) bye.add("Reason", "SIP;cause=200;text=\"" + reason.replace("\"", "") + "\"");
				send(bye, l.account, null, null);
				end(l, l.reason.length() > 0 ? l.reason : "Hangup");
				return true;
			default:
				end(l, "Hangup");
				return true;
		}
	}

	public synchronized boolean hold(int id, boolean hold) {
		Line l = line(id);
		if (l == null || l.state != Line.CONNECTED) return false;
		if (l.holding == hold) return false;
		l.holding = hold;
		sendInvite(l, l.sdp(localHost, codecs, null));
		return true;
	}

	/** Blind transfer (REFER to target) or, with target "", attended transfer to the other connected line. */
	public synchronized boolean transfer(int id, String target) {
		Line l = line(id);
		if (l == null || l.state != Line.CONNECTED) return false;
		String referTo;
		if (target == null || target.trim().length() < 1) {
			Line other = null;
			for (Line x : lines.values()) if (x != l && x.state == Line.CONNECTED) other = x;
			if (other == null) return false;
			String localTag = other.localTag, remoteTag = other.remoteTag;
			referTo = "<" + SipMessage.uriOf(other.remoteUri) + "?Replaces=" + other.callId.replace("@", "%40") + "%3Bto-tag%3D" + remoteTag + "%3Bfrom-tag%3D" + localTag + ">";
		} else {
			referTo = "<" + targetUri(l.account, target) + ">";
		}
		SipMessage req = dialogRequest(l, "REFER");
		req.add("Contact", contact(l.account)).add("Refer-To", referTo).add("Referred-By", "<" + l.account.aor() + ">").add("User-Agent", userAgent);
		send(req, l.account, l, r -> {
			if (r.status >= 200 && r.status < 300) event("STATUS," + l.id + ",Transferring," + clean(referTo.indexOf("?") > 0 ? SipMessage.userOf(referTo) : target));
			else if (r.status >= 300) event("STATUS," + l.id + ",Transfer failed (" + r.status + ")," + clean(l.number));
		});
		return true;
	}

	/** Sends the digits: SIP INFO and/or RFC 2833 telephone events, as dtmfMode says. */
	public synchronized boolean sendDtmf(int id, String digits) {
		Line l = line(id);
		if (l == null || l.state != Line.CONNECTED || digits == null || dtmfMode == 0) return false;
		boolean nte = dtmfMode == 3 || dtmfMode == 4 || (dtmfMode == 2 && l.remoteNte >= 0);
		boolean info = dtmfMode == 1 || dtmfMode == 3 || dtmfMode == 6 || (dtmfMode == 2 && l.remoteNte < 0);
		for (char c : digits.toCharArray()) {
			int code = "0123456789*#ABCD".indexOf(Character.toUpperCase(c));
			if (code < 0) continue;
			if (info) {
				SipMessage req = dialogRequest(l, "INFO");
				req.add("Contact", contact(l.account)).add("Content-Type", "application/dtmf-relay");
				req.body = "Signal=" + Character.toUpperCase(c) + "\r\nDuration=160\r\n";
				send(req, l.account, l, null);
			}
		}
		if ((dtmfMode == 5 || dtmfMode == 6) && l.media != null) l.media.sendTones(digits);
		if (nte && l.rtp != null && l.remoteRtpPort > 0) {
			final String d = digits;
			Thread t = new Thread(() -> sendTelephoneEvents(l, d), "dtmf" + l.id);
			t.setDaemon(true);
			t.start();
		}
		return true;
	}

	/** RFC 2833: per digit, packets every 20 ms with a growing duration, the last three marked as end. */
	void sendTelephoneEvents(Line l, String digits) {
		try {
			InetSocketAddress to = new InetSocketAddress(InetAddress.getByName(l.remoteRtpHost), l.remoteRtpPort);
			int pt = l.remoteNte >= 0 ? l.remoteNte : 101;
			for (char c : digits.toCharArray()) {
				int code = "0123456789*#ABCD".indexOf(Character.toUpperCase(c));
				if (code < 0) continue;
				long ts;
				synchronized (this) { ts = l.rtpTimestamp += 1600; }
				for (int i = 0; i < 8; i++) {
					boolean end = i >= 5;
					int duration = Math.min(5, i + 1) * 160;
					byte[] p = new byte[16];
					int seq;
					synchronized (this) { seq = ++l.rtpSeq; }
					p[0] = (byte) 0x80;
					p[1] = (byte) ((i == 0 ? 0x80 : 0) | pt);
					p[2] = (byte) (seq >> 8); p[3] = (byte) seq;
					p[4] = (byte) (ts >> 24); p[5] = (byte) (ts >> 16); p[6] = (byte) (ts >> 8); p[7] = (byte) ts;
					p[8] = (byte) (l.rtpSsrc >> 24); p[9] = (byte) (l.rtpSsrc >> 16); p[10] = (byte) (l.rtpSsrc >> 8); p[11] = (byte) l.rtpSsrc;
					p[12] = (byte) code;
					p[13] = (byte) ((end ? 0x80 : 0) | 10);
					p[14] = (byte) (duration >> 8); p[15] = (byte) duration;
					DatagramSocket s = l.rtp;
					if (s == null || s.isClosed()) return;
					s.send(new DatagramPacket(p, p.length, to));
					Thread.sleep(20);
				}
				Thread.sleep(60);
			}
		} catch (Throwable t) {
			log(3, "telephone-event " + t);
		}
	}

	/** Sends a chat message (SIP MESSAGE) to number. */
	public synchronized boolean message(String number, String text, int accountIndex) {
		Account a = account(accountIndex);
		if (a == null || number == null || number.trim().length() < 1) return false;
		String uri = targetUri(a, number);
		SipMessage req = SipMessage.request("MESSAGE", uri);
		req.add("Via", via()).add("Max-Forwards", "70").add("From", nameAddr(a.displayName, a.aor()) + ";tag=" + newId())
			.add("To", "<" + uri + ">").add("Call-ID", newId() + "@" + localHost).add("CSeq", "1 MESSAGE")
			.add("User-Agent", userAgent).add("Content-Type", "text/plain;charset=UTF-8");
		req.body = text == null ? "" : text;
		// The report names the message by its first line, last (the chat history finds the row whose
		// text starts with it): state 2 delivered, 4 failed.
		String id = req.body.split("[\r\n]", 2)[0];
		send(req, a, null, r -> {
			if (r.status < 200) return;
			event("CHATREPORT,-1," + clean(number) + "," + (r.status < 300 ? 2 : 4) + "," + r.status + "," + clean(r.reason) + "," + id);
			if (r.status >= 300) event("EVENT,-1,Message failed (" + r.status + ")," + clean(number));
		});
		return true;
	}

	/** Tells number that we are typing (RFC 3994 isComposing in a MESSAGE), or stopped (active false). */
	public synchronized boolean composing(String number, boolean active, int accountIndex) {
		Account a = account(accountIndex);
		if (a == null || number == null || number.trim().length() < 1) return false;
		String uri = targetUri(a, number);
		SipMessage req = SipMessage.request("MESSAGE", uri);
		req.add("Via", via()).add("Max-Forwards", "70").add("From", nameAddr(a.displayName, a.aor()) + ";tag=" + newId())
			.add("To", "<" + uri + ">").add("Call-ID", newId() + "@" + localHost).add("CSeq", "1 MESSAGE")
			.add("User-Agent", userAgent).add("Content-Type", "application/im-iscomposing+xml");
		req.body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\">"
			+ "<state>" + (active ? "active" : "idle") + "</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>\r\n";
		send(req, a, null, null);
		return true;
	}

	// ---- presence and BLF ----

	/**
	 * Subscribes to the presence (event "presence") or the calls (event "dialog": BLF) of number;
	 * its NOTIFYs come as "PRESENCE,number,basic,note" or "BLF,number,state" lines.
	 */
	public synchronized boolean subscribe(String number, String event, int accountIndex) {
		Account a = account(accountIndex);
		if (a == null || number == null || number.trim().length() < 1) return false;
		String uri = targetUri(a, number);
		for (Subscription x : subscriptions.values()) if (x.uri.equals(uri) && x.event.equals(event)) return true;
		Subscription x = new Subscription();
		x.account = a;
		x.event = event;
		x.uri = uri;
		x.remoteTarget = uri;
		x.callId = newId() + "@" + localHost;
		x.localTag = newId();
		subscriptions.put(x.callId, x);
		sendSubscribe(x, presenceExpires);
		return true;
	}

	void unsubscribe(Subscription x) {
		x.ended = true;
		sendSubscribe(x, 0);
	}

	void sendSubscribe(Subscription x, int expires) {
		SipMessage req = SipMessage.request("SUBSCRIBE", x.remoteTarget);
		req.add("Via", via()).add("Max-Forwards", "70").add("From", nameAddr(x.account.displayName, x.account.aor()) + ";tag=" + x.localTag)
			.add("To", "<" + x.uri + ">" + (x.remoteTag.length() > 0 ? ";tag=" + x.remoteTag : "")).add("Call-ID", x.callId)
			.add("CSeq", (++x.cseq) + " SUBSCRIBE");
		for (String r : x.routeSet) req.add("Route", r);
		req.add("Contact", contact(x.account)).add("Event", x.event)
			.add("Accept", x.event.equals("dialog") ? "application/dialog-info+xml" : "application/pidf+xml")
			.add("Expires", Integer.toString(expires)).add("User-Agent", userAgent);
		send(req, x.account, null, r -> onSubscribeAnswer(x, r, expires));
	}

	void onSubscribeAnswer(Subscription x, SipMessage r, int expires) {
		if (r.status < 200) return;
		// A digest retry took the next CSeq.
		x.cseq = Math.max(x.cseq, r.cseq());
		if (r.status >= 300 || expires == 0) {
			subscriptions.remove(x.callId);
			if (r.status >= 300) log(3, x.event + " subscription to " + x.uri + " refused: " + r.status + " " + r.reason);
			return;
		}
		if (x.remoteTag.length() < 1) {
			x.remoteTag = SipMessage.param(r.get("To"), "tag");
			if (r.get("Contact").length() > 0) x.remoteTarget = SipMessage.uriOf(r.get("Contact"));
			List<String> rr = r.getAll("Record-Route");
			for (int i = rr.size() - 1; i >= 0; i--) x.routeSet.add(rr.get(i));
		}
		x.refresh = System.currentTimeMillis() + Math.max(5000, SipMessage.toInt(r.get("Expires"), expires) * 850L);
	}

	/** A NOTIFY of one of our subscriptions; false when it belongs to none. */
	boolean onSubscriptionNotify(SipMessage req, InetSocketAddress from) {
		Subscription x = subscriptions.get(req.callId());
		if (x == null) return false;
		reply(req, from, 200, "OK", null);
		// The NOTIFY may come before the answer to the SUBSCRIBE.
		if (x.remoteTag.length() < 1) x.remoteTag = SipMessage.param(req.get("From"), "tag");
		if (req.get("Contact").length() > 0) x.remoteTarget = SipMessage.uriOf(req.get("Contact"));
		if (req.get("Subscription-State").toLowerCase().startsWith("terminated")) subscriptions.remove(x.callId);
		if (x.ended) return true;
		String user = clean(SipMessage.userOf(x.uri));
		if (x.event.equals("dialog")) {
			// Any call confirmed: busy; else any early: ringing; else idle.
			String body = req.body.toLowerCase();
			event("BLF," + user + "," + (body.indexOf(">confirmed<") >= 0 ? "confirmed" : body.indexOf(">early<") >= 0 || body.indexOf(">proceeding<") >= 0 || body.indexOf(">trying<") >= 0 ? "early" : "terminated"));
		} else {
			// No published state (empty body) counts as closed.
			event("PRESENCE," + user + "," + xmlValue(req.body, "basic", "closed") + "," + clean(xmlValue(req.body, "note", "")));
		}
		return true;
	}

	/** The text of the first element of that name (any namespace prefix), or def. */
	static String xmlValue(String xml, String element, String def) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(\\w+:)?" + element + "(\\s[^>]*)?>([^<]*)<").matcher(xml == null ? "" : xml);
		return m.find() ? m.group(3).trim() : def;
	}

	static String xmlText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Publishes our presence as PIDF: basic open, or closed for Offline and Invisible; the status
	 * (Online, Away, DND...) is the note.
	 */
	public synchronized boolean publishPresence(String status, int accountIndex) {
		Account a = account(accountIndex);
		if (a == null) return false;
		String s = status == null ? "" : status.trim();
		boolean closed = s.equalsIgnoreCase("offline") || s.equalsIgnoreCase("invisible");
		publish(a, "presence", "application/pidf+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
			+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + a.aor() + "\">\r\n<tuple id=\"" + xmlText(a.user) + "\"><status><basic>"
			+ (closed ? "closed" : "open") + "</basic></status>" + (s.equalsIgnoreCase("invisible") ? "" : "<note>" + xmlText(s) + "</note>") + "</tuple>\r\n</presence>\r\n");
		return true;
	}

	/** The calls' state as event dialog (RFC 4235), published when it changes. */
	void publishDialogState() {
		int s = getCallState();
		if (s == dialogState) return;
		Account a = account(-1);
		if (a == null || !a.registered) return;
		dialogState = s;
		publish(a, "dialog", "application/dialog-info+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
			+ "<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"" + (dialogVersion++) + "\" state=\"full\" entity=\"" + a.aor() + "\">\r\n"
			+ "<dialog id=\"" + xmlText(a.user) + "\"><state>" + (s == 2 ? "confirmed" : s == 1 ? "early" : "terminated") + "</state></dialog>\r\n</dialog-info>\r\n");
	}

	void publish(Account a, String event, String type, String body) {
		Publication p = publications.get(event);
		if (p == null) {
			p = new Publication();
			p.event = event;
			publications.put(event, p);
		}
		p.account = a;
		p.type = type;
		p.body = body;
		// One PUBLISH at a time: a newer state waits for the answer (and its entity tag).
		if (p.pending) p.again = true;
		else sendPublish(p, presenceExpires);
	}

	/** PUBLISH of p (a refresh once it has an entity tag); expires 0 removes it. */
	void sendPublish(Publication p, int expires) {
		Account a = p.account;
		SipMessage req = SipMessage.request("PUBLISH", a.aor());
		req.add("Via", via()).add("Max-Forwards", "70").add("From", nameAddr(a.displayName, a.aor()) + ";tag=" + newId())
			.add("To", "<" + a.aor() + ">").add("Call-ID", newId() + "@" + localHost).add("CSeq", "1 PUBLISH")
			.add("Event", p.event).add("Expires", Integer.toString(expires)).add("User-Agent", userAgent);
		if (p.etag.length() > 0) req.add("SIP-If-Match", p.etag);
		// A refresh carries the state too (a server keeping it in memory only may drop it otherwise).
		if (expires > 0) {
			req.add("Content-Type", p.type);
			req.body = p.body;
		}
		p.pending = true;
		p.again = false;
		send(req, a, null, r -> onPublishAnswer(p, r, expires));
	}

	void onPublishAnswer(Publication p, SipMessage r, int expires) {
		if (r.status < 200) return;
		p.pending = false;
		if (r.status < 300) {
			p.etag = expires == 0 ? "" : r.get("SIP-ETag");
			if (expires > 0) p.refresh = System.currentTimeMillis() + Math.max(5000, SipMessage.toInt(r.get("Expires"), expires) * 850L);
		} else if (r.status == 412 && p.etag.length() > 0) {
			// The server no longer knows the entity tag: published anew.
			p.etag = "";
			p.again = true;
		} else {
			log(3, p.event + " publication refused: " + r.status + " " + r.reason);
		}
		if (p.again && expires > 0) sendPublish(p, presenceExpires);
	}

	/** Joins the connected lines into one conference: none of them stays on hold. */
	public synchronized boolean conference(int id, boolean on) {
		int n = 0;
		for (Line l : lines.values()) {
			if (!l.isActive()) continue;
			l.conference = on;
			if (l.state == Line.CONNECTED && on && l.holding) hold(l.id, false);
			n++;
		}
		if (on) conferenceUpdate();
		return n > 0;
	}

	void conferenceUpdate() {
		StringBuilder peers = new StringBuilder();
		int n = 0;
		for (Line l : lines.values())
			if (l.conference && l.state == Line.CONNECTED) {
				if (peers.length() > 0) peers.append(" / ");
				peers.append(clean(l.number));
				n++;
			}
		if (n > 0) event("GROUP," + activeLine + "," + n + "," + peers);
	}

	/** Ends a line: CallDisconnect, the CDR, Call Finished, and Finished once no call is left. */
	void end(Line l, String reason) {
		if (l.state == Line.ENDED) return;
		boolean connected = l.connectTime > 0;
		l.state = Line.ENDED;
		l.endTime = System.currentTimeMillis();
		closeMedia(l);
		lines.remove(l.id);
		String r = clean(reason);
		String local = l.account != null ? l.account.user : "";
		String caller = l.direction == 1 ? local : l.number;
		String called = l.direction == 1 ? l.number : local;
		if (connected) event("STATUS," + l.id + ",CallDisconnect," + r);
		event("CDR," + l.id + "," + clean(l.number) + "," + clean(caller) + "," + clean(called) + "," + l.direction + "," + l.startTime + ","
			+ l.duration() + "," + l.connectTime + "," + r + "," + clean(l.callId));
		event("STATUS," + l.id + ",Call Finished (" + r + ")," + clean(l.number));
		// After the CDR: a recording of the call is told (VREC) once its call log entry exists.
		stopMedia(l);
		if (l.conference) conferenceUpdate();
		boolean any = false;
		for (Line x : lines.values()) if (x.isActive()) any = true;
		if (!any) event("STATUS," + l.id + ",Finished," + clean(l.number));
		else if (activeLine == l.id) activeLine = lines.keySet().iterator().next();
	}
}
