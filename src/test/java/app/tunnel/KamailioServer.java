package app.tunnel;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The test SIP server: Kamailio (Debian package) with src/test/resources/kamailio/kamailio.cfg,
 * registrar and proxy on udp 127.0.0.1:5070 with the users 1001, 1002, 1003 (password
 * secret + user). Started in a temporary directory, stopped by its pid.
 */
public class KamailioServer {
	public static final String HOST = "127.0.0.1:5070";
	File dir;
	Process process;

	public void start() throws Exception {
		dir = Files.createTempDirectory("kamailio").toFile();
		File cfg = new File(dir, "kamailio.cfg");
		try (InputStream in = KamailioServer.class.getResourceAsStream("/kamailio/kamailio.cfg")) {
			Files.copy(in, cfg.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String bin = new File("/usr/sbin/kamailio").exists() ? "/usr/sbin/kamailio" : "kamailio";
		String arch = System.getProperty("os.arch").equals("aarch64") ? "aarch64" : "x86_64";
		File modules = new File("/usr/lib/" + arch + "-linux-gnu/kamailio/modules");
		ProcessBuilder pb = modules.isDirectory()
			? new ProcessBuilder(bin, "-f", cfg.getPath(), "-P", dir + "/kamailio.pid", "-w", dir.getPath(), "-Y", dir.getPath(), "-DD", "-E", "-L", modules.getPath())
			: new ProcessBuilder(bin, "-f", cfg.getPath(), "-P", dir + "/kamailio.pid", "-w", dir.getPath(), "-Y", dir.getPath(), "-DD", "-E");
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "kamailio.log"));
		process = pb.start();
		// Ready when it answers a request (OPTIONS gets 405 from the config).
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(200);
			byte[] ping = ("OPTIONS sip:127.0.0.1:5070 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort() + ";branch=z9hG4bKping\r\n"
				+ "From: <sip:ping@127.0.0.1>;tag=1\r\nTo: <sip:127.0.0.1>\r\nCall-ID: ping\r\nCSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n").getBytes();
			for (int i = 0; i < 50; i++) {
				s.send(new DatagramPacket(ping, ping.length, InetAddress.getByName("127.0.0.1"), 5070));
				try {
					s.receive(new DatagramPacket(new byte[2048], 2048));
					return;
				} catch (java.net.SocketTimeoutException e) {
					if (!process.isAlive()) break;
				}
			}
		}
		throw new IllegalStateException("kamailio did not start: " + new String(Files.readAllBytes(new File(dir, "kamailio.log").toPath())));
	}

	public void stop() throws Exception {
		File pid = new File(dir, "kamailio.pid");
		if (pid.exists()) new ProcessBuilder("kill", new String(Files.readAllBytes(pid.toPath())).trim()).start().waitFor();
		if (process != null && !process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
	}
}
