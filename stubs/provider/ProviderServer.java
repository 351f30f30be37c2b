/*
 * STAND-IN for the VoIP provider's HTTP server, a host that can't be had here. It answers the
 * requests the app makes: sign-up with SMS verification, the
 * server-defined sign-up form, DID list, phone + PIN login, forgot password, the HTTP Basic-auth
 * account query, the web sign-up page (InternalBrowser) and the terms page (StartPage); it also
 * serves the stand-in page of the provider's WebRTC web phone (webphone.html beside this file).
 * It keeps its users in memory and hands each new account a SIP account of the test registrar:
 * it reads the accounts and the address that Kamailio's config (src/test/resources/kamailio/
 * kamailio.cfg) gives it, so the accounts it creates register there. The SMS it "sends" (codes,
 * PINs) go to an outbox (GET /sms?phone=...) instead of a phone.
 * Run by the tests on a free loopback port; by hand: java stubs/provider/ProviderServer.java [port] [kamailio.cfg]
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProviderServer {
	/** The hash that ends an SMS for the SMS Retriever (11 characters). */
	public static final String APP_HASH = "Qx7kP2mZ9aB";
	static final int MAX_TRIES = 3;

	static class User {
		String id, username, password, email = "", name = "", lastName = "", phone = "", question = "", answer = "";
		String code = "", pin = "", sipUser = "", sipPassword = "";
		int tries;
		boolean active;
	}

	final SecureRandom random = new SecureRandom();
	final Map<String, User> users = new LinkedHashMap<>();
	final List<String[]> sipPool = new ArrayList<>();
	final List<String[]> outbox = new ArrayList<>();
	String sipHost = "127.0.0.1", sipPort = "5060";
	int nextId = 1, nextDid = 3611001;
	HttpServer http;
	ExecutorService pool;

	/** SIP accounts and address taken from a Kamailio config ($sht(users=>NAME) = "PASSWORD"; listen=udp:HOST:PORT). */
	public ProviderServer(File kamailioCfg) throws IOException {
		String cfg = new String(Files.readAllBytes(kamailioCfg.toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("\\$sht\\(users=>(\\w+)\\)\\s*=\\s*\"([^\"]*)\"").matcher(cfg);
		while (m.find()) sipPool.add(new String[] {m.group(1), m.group(2)});
		m = Pattern.compile("(?m)^listen=\\w+:([^:\\s]+):(\\d+)").matcher(cfg);
		if (m.find()) {
			sipHost = m.group(1);
			sipPort = m.group(2);
		}
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newFixedThreadPool(4);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (pool != null) pool.shutdownNow();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	/** The last SMS sent to a phone number, "" when none. */
	public synchronized String lastSms(String phone) {
		for (int i = outbox.size() - 1; i >= 0; i--) if (outbox.get(i)[0].equals(phone)) return outbox.get(i)[1];
		return "";
	}

	/** An active customer (as if signed up earlier); false when the name is taken or no SIP account is left. */
	public synchronized boolean addCustomer(String username, String password, String phone, String name, String email) {
		if (users.containsKey(username)) return false;
		User u = newUser(username, password);
		u.phone = phone;
		u.name = name;
		u.email = email;
		return activate(u) == null;
	}

	// ---- requests ----

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String path = ex.getRequestURI().getPath();
		String reply;
		String type = "application/json";
		synchronized (this) {
			switch (path) {
				case "/signup": reply = signup(p); break;
				case "/verify": reply = verify(p); break;
				case "/pin": reply = pin(p); break;
				case "/login": reply = login(p); break;
				case "/did": reply = did(p); type = "text/plain"; break;
				case "/countries": reply = "{\"data\":[{\"n\":\"Austria\",\"c\":\"AT\"},{\"n\":\"Germany\",\"c\":\"DE\"},{\"n\":\"Hungary\",\"c\":\"HU\"}],\"error\":\"\"}"; break;
				case "/formfields": reply = "{\"error\":\"\",\"data\":{\"fields\":["
						+ "{\"name\":\"login\",\"displayName\":\"Username\",\"type\":\"text\",\"value\":\"\",\"mandatory\":\"yes\",\"validation\":\"user\"},"
						+ "{\"name\":\"password\",\"displayName\":\"Password\",\"type\":\"text\",\"value\":\"\",\"mandatory\":\"yes\",\"validation\":\"password\"},"
						+ "{\"name\":\"email\",\"displayName\":\"E-mail\",\"type\":\"email\",\"value\":\"\",\"mandatory\":\"no\",\"validation\":\"mail\"},"
						+ "{\"name\":\"country\",\"displayName\":\"Country\",\"type\":\"select\",\"value\":\"\",\"mandatory\":\"no\",\"validation\":\"\"}]}}"; break;
				case "/signupapi": reply = signupApi(p); break;
				case "/account": reply = account(ex); if (reply == null) return; break;
				case "/forgotpassword": reply = forgotPassword(p); type = "text/html"; break;
				case "/websignup": reply = webSignup(p); type = "text/html"; break;
				case "/terms": reply = page("Terms of use", "<p>By using this service you accept these terms.</p>"); type = "text/html"; break;
				case "/sms": reply = lastSms(p.getOrDefault("phone", "")); type = "text/plain"; break;
				case "/webphone": reply = new String(Files.readAllBytes(webphonePage().toPath()), StandardCharsets.UTF_8); type = "text/html"; break;
				default: send(ex, 404, "text/plain", "not found"); return;
			}
		}
		send(ex, 200, type + "; charset=utf-8", reply);
	}

	/** Sign-up: with a phone number the account waits for the SMS code (/verify), without one it is ready at once. */
	String signup(Map<String, String> p) {
		String username = p.getOrDefault("username", ""), password = p.getOrDefault("password", "");
		String phone = p.getOrDefault("phone", "");
		String bad = check(username, password, phone);
		if (bad != null) return error(bad);
		User u = newUser(username, password);
		u.email = p.getOrDefault("email", "");
		u.name = p.getOrDefault("name", "");
		u.phone = phone;
		u.question = p.getOrDefault("question", "");
		u.answer = p.getOrDefault("answer", "");
		if (phone.length() > 0) {
			u.code = digits(6);
			sms(phone, "<#> Your verification code: " + u.code + "\n" + APP_HASH);
			return json("message", "Verification code sent to " + phone, "user_id", u.id);
		}
		String full = activate(u);
		if (full != null) return error(full);
		return json("message", "Account created", "user_id", u.id, "sip_username", u.sipUser, "sip_password", u.sipPassword);
	}

	String verify(Map<String, String> p) {
		User u = byId(p.getOrDefault("userid", ""));
		if (u == null) u = users.get(p.getOrDefault("username", ""));
		if (u == null) return error("unknown user");
		if (u.active) return error("account already verified");
		if (u.tries >= MAX_TRIES) return error("too many attempts, sign up again");
		if (!u.code.equals(p.getOrDefault("code", ""))) {
			u.tries++;
			return error("wrong verification code");
		}
		String full = activate(u);
		if (full != null) return error(full);
		return json("message", "Account activated", "sip_username", u.sipUser, "sip_password", u.sipPassword, "sipserver", sipHost, "sipport", sipPort);
	}

	/** PIN by SMS for the login of a customer known by phone number. */
	String pin(Map<String, String> p) {
		String phone = p.getOrDefault("phone", "");
		if (!phone.matches("[0-9+]{3,25}")) return json("result_code", "1", "error", "invalid phone number");
		User u = byPhone(phone);
		if (u == null) return json("result_code", "2", "error", "unknown phone number");
		u.pin = digits(4);
		sms(u.phone, "<#> Your PIN: " + u.pin + "\n" + APP_HASH);
		return json("result_code", "0");
	}

	String login(Map<String, String> p) {
		User u = byPhone(p.getOrDefault("phone", ""));
		String pin = p.getOrDefault("pin", "");
		if (u == null || u.pin.length() < 1 || !u.pin.equals(pin)) return "{\"error\":true,\"msg\":\"Wrong phone number or PIN\"}";
		u.pin = "";
		String names[] = u.name.split(" ", 2);
		return "{\"error\":false," + json("name", names[0], "lastname", names.length > 1 ? names[1] : "", "email", u.email,
				"sipserver", sipHost, "sipport", sipPort, "sipusername", u.sipUser, "sippassword", u.sipPassword).substring(1);
	}

	/** Free DID numbers: "OK phonenumber is N1,N2". */
	String did(Map<String, String> p) {
		int count;
		try {
			count = Integer.parseInt(p.getOrDefault("count", ""));
		} catch (NumberFormatException e) {
			count = 0;
		}
		if (count < 1 || count > 10) return "ERROR invalid count";
		StringBuilder sb = new StringBuilder("OK phonenumber is ");
		for (int i = 0; i < count; i++) sb.append(i > 0 ? "," : "").append(nextDid++);
		return sb.toString();
	}

	/** Submit of the server-defined form (login, password, email, country). */
	String signupApi(Map<String, String> p) {
		String username = p.getOrDefault("login", ""), password = p.getOrDefault("password", "");
		String bad = check(username, password, "");
		if (bad != null) return error(bad);
		User u = newUser(username, password);
		u.email = p.getOrDefault("email", "");
		String full = activate(u);
		if (full != null) {
			users.remove(username);
			return error(full);
		}
		return "{\"error\":\"\",\"data\":{\"Login\":\"" + u.sipUser + "\",\"Password\":\"" + u.sipPassword + "\"}}";
	}

	/** The SIP account of a customer who logs in with HTTP Basic auth (web username and password). */
	String account(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		User u = null;
		if (auth != null && auth.trim().startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(auth.trim().substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			u = users.get(up[0]);
			if (u != null && (!u.active || up.length < 2 || !u.password.equals(up[1]))) u = null;
		}
		if (u == null) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"provider\"");
			send(ex, 401, "application/json", error("unauthorized"));
			return null;
		}
		return "{\"phones\":[{\"name\":\"" + u.sipUser + "\",\"secret\":\"" + u.sipPassword + "\",\"server\":\"" + sipHost + ":" + sipPort + "\"}]}";
	}

	/** Forgot password: the answer to the question given at sign-up gets a new password by SMS. */
	String forgotPassword(Map<String, String> p) {
		User u = users.get(p.getOrDefault("username", ""));
		if (u == null) return page("Forgot password", "<form action='/forgotpassword'>Username: <input name='username'> <input type='submit'></form>");
		if (u.question.length() < 1 || u.phone.length() < 1) return page("Forgot password", "<p>No recovery question is set for this account.</p>");
		if (!p.containsKey("answer")) return page("Forgot password", "<form action='/forgotpassword'><input type='hidden' name='username' value='"
				+ html(u.username) + "'>" + html(u.question) + " <input name='answer'> <input type='submit'></form>");
		if (!u.answer.equalsIgnoreCase(p.get("answer").trim())) return page("Forgot password", "<p>Wrong answer.</p>");
		u.password = digits(8);
		sms(u.phone, "Your new password: " + u.password);
		return page("Forgot password", "<p>A new password was sent to your phone.</p>");
	}

	/** Web sign-up: the form, and the result page whose wp_ fields the app's browser stores as settings. */
	String webSignup(Map<String, String> p) {
		if (!p.containsKey("username")) return page("Sign up", "<form action='/websignup'>Username: <input name='username'> Password: <input name='password' type='password'>"
				+ " E-mail: <input name='email'> <input type='submit' value='Sign up'></form>");
		String username = p.get("username"), password = p.getOrDefault("password", "");
		String bad = check(username, password, "");
		if (bad == null) {
			User u = newUser(username, password);
			u.email = p.getOrDefault("email", "");
			bad = activate(u);
			if (bad == null) return page("Welcome", "<p>Your account is ready.</p>\n"
					+ "<input type='hidden' id='wp_sipusername' value='" + u.sipUser + "'>\n"
					+ "<input type='hidden' id='wp_password' value='" + u.sipPassword + "'>\n"
					+ "wp_signup_display=Account " + u.sipUser + " created;\n");
			users.remove(username);
		}
		return page("Sign up", "<p>Sign-up failed: " + html(bad) + "</p>");
	}

	// ---- users ----

	String check(String username, String password, String phone) {
		if (!username.matches("[A-Za-z0-9*._-]{2,120}")) return "invalid username";
		if (password.length() < 4) return "password too short";
		if (users.containsKey(username)) return "username already taken";
		if (phone.length() > 0 && !phone.matches("[0-9+]{3,25}")) return "invalid phone number";
		if (phone.length() > 0 && byPhone(phone) != null) return "phone number already in use";
		return null;
	}

	User newUser(String username, String password) {
		User u = new User();
		u.id = Integer.toString(nextId++);
		u.username = username;
		u.password = password;
		users.put(username, u);
		return u;
	}

	/** Gives the user a free SIP account; the reason when none is left. */
	String activate(User u) {
		if (sipPool.isEmpty()) return "no free SIP account";
		String[] sip = sipPool.remove(0);
		u.sipUser = sip[0];
		u.sipPassword = sip[1];
		u.active = true;
		u.code = "";
		return null;
	}

	User byId(String id) {
		for (User u : users.values()) if (u.id.equals(id)) return u;
		return null;
	}

	/** Numbers match by their digits: the app sends "+" raw in a query, where it reads as a space. */
	User byPhone(String phone) {
		String digits = phone.replaceAll("[^0-9]", "");
		for (User u : users.values()) if (u.active && digits.length() > 0 && u.phone.replaceAll("[^0-9]", "").equals(digits)) return u;
		return null;
	}

	void sms(String phone, String text) {
		outbox.add(new String[] {phone, text});
	}

	String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
		return sb.toString();
	}

	// ---- HTTP ----

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			if ("POST".equals(ex.getRequestMethod())) parse(b.toString(StandardCharsets.UTF_8), p);
		}
		return p;
	}

	static void parse(String query, Map<String, String> p) {
		if (query == null) return;
		for (String kv : query.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8).toLowerCase(), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8).trim());
		}
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	static String json(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i + 1 < kv.length; i += 2)
			sb.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":\"").append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return sb.append('}').toString();
	}

	static String error(String why) {
		return json("error", why);
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset='utf-8'><title>" + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n" + body + "\n</body></html>\n";
	}

	/** webphone.html beside this source file (stubs/provider/), or on the class path. */
	static File webphonePage() {
		File f = new File("stubs/provider/webphone.html");
		if (f.exists()) return f;
		try {
			return new File(ProviderServer.class.getResource("webphone.html").toURI());
		} catch (Exception e) {
			return f;
		}
	}

	public static void main(String[] args) throws Exception {
		ProviderServer s = new ProviderServer(new File(args.length > 1 ? args[1] : "src/test/resources/kamailio/kamailio.cfg"));
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("provider stand-in at " + s.url("/"));
	}
}
