package app.tunnel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The control server of the web phone API (HttpRequestTask 22-26): a client sends the API
 * commands of Engine.runCommand ("call,1002", "hangup" ...), one a line, and gets "OK" back for
 * each. It listens on the engine's webPort (TCP) or tlsPort (TLS).
 */
public class WebPhoneServer {
	public WebPhoneApi api;
	public ServerSocket server = null;

	public WebPhoneServer(WebPhoneApi api) {
		this.api = api;
	}

	Engine engine() {
		return api != null && api.session != null ? api.session : Engine.getInstance();
	}

	/** Listens (2: TCP, 4: TLS) and serves each client on an async task (26) of its own, until the session stops. */
	public void startServer(int mode) {
		Engine engine = engine();
		int port = mode == 4 ? engine.tlsPort : engine.webPort;
		if (port < 1) {
			engine.log(4, "EVENT,webphone api server: no port set", false);
			return;
		}
		try {
			server = mode == 4 ? javax.net.ssl.SSLServerSocketFactory.getDefault().createServerSocket(port) : new ServerSocket(port);
			engine.log(3, "EVENT,webphone api server listens on " + port, false);
			while (!engine.stopping && !server.isClosed()) {
				Socket s = server.accept();
				HttpRequestTask t = new HttpRequestTask(engine);
				t.socket = s;
				t.mode = mode;
				t.startTask(engine, 26);
			}
		} catch (Throwable e) {
			if (!engine.stopping) engine.logException(2, "webphone api server", e);
		}
	}

	/** Runs a client's commands, one a line, answering "OK" to each, until it closes the connection. */
	public void serveClient(HttpRequestTask task, int mode, Socket socket) {
		Engine engine = engine();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			for (String line; !task.stopRequested && (line = in.readLine()) != null;) {
				if (line.trim().length() < 1) continue;
				engine.runCommand(line.trim());
				out.print("OK\r\n");
				out.flush();
			}
		} catch (Throwable e) {
			engine.logException(4, "webphone api client", e);
		} finally {
			try {
				socket.close();
			} catch (Throwable e) {
			}
		}
	}

	/** The API as a client of a remote controller: this build names none. */
	public void runTcpClient() {
		engine().log(2, "WARNING,webphone api: no controller to connect to", false);
	}

	/** The API over a TCP to UDP relay: this build names none. */
	public void runTcpUdp() {
		engine().log(2, "WARNING,webphone api: no relay to connect to", false);
	}
}
