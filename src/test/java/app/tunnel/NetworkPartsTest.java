package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's network jobs: the network check, the SRV lookup of the server, DnsThread. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPartsTest {
	final Engine engine = new Engine(RuntimeEnvironment.getApplication(), null);

	@After
	public void stop() {
		engine.stopParts();
		Engine.networkSwitched = false;
	}

	/** The check finds the network and the route to a loopback server, and tells of the changed address. */
	@Test
	public void networkCheckReportsTheNetwork() throws Exception {
		DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			engine.serverAddress = "127.0.0.1:" + server.getLocalPort();
			engine.localIp = "192.0.2.7";
			engine.startNetworkCheck();
			long end = System.currentTimeMillis() + 8000;
			while (engine.lastProbeState < 0 && System.currentTimeMillis() < end) Thread.sleep(50);
			assertTrue(engine.netAvailable);
			assertEquals(2, engine.lastProbeState);
			assertEquals("127.0.0.1", engine.localIp);
			assertTrue(Engine.networkSwitched);
			assertTrue(engine.isOnline());
		} finally {
			server.close();
		}
	}

	/** With "checksrvrecords" auto, a domain name gets the target of its _sip._udp SRV record as proxy. */
	@Test
	public void srvRecordGivesTheProxy() throws Exception {
		final DatagramSocket dns = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> answerSrv(dns));
		t.start();
		try {
			engine.dnsServer = "127.0.0.1:" + dns.getLocalPort();
			LineManager lm = new LineManager();
			LineManager.Account a = new LineManager.Account();
			a.domain = "voip.example.test";
			lm.accounts.add(a);
			engine.lookupServers(lm);
			assertEquals("sip2.example.test:5070", a.proxy);
			assertEquals("sip2.example.test:5070", engine.lastSrvResult);
		} finally {
			dns.close();
		}
	}

	/** Answers one query with two SRV records (priority 20 and 10). */
	static void answerSrv(DatagramSocket dns) {
		try {
			byte[] buf = new byte[512];
			DatagramPacket q = new DatagramPacket(buf, buf.length);
			dns.receive(q);
			ByteBuffer r = ByteBuffer.allocate(512);
			r.put(buf, 0, 2).putShort((short) 0x8180).putShort((short) 1).putShort((short) 2).putInt(0);
			r.put(buf, 12, q.getLength() - 12);
			for (String[] rec : new String[][] {{"20", "sip1"}, {"10", "sip2"}}) {
				byte[] target = name(rec[1] + ".example.test");
				r.putShort((short) 0xC00C).putShort((short) 33).putShort((short) 1).putInt(60).putShort((short) (6 + target.length));
				r.putShort(Short.parseShort(rec[0])).putShort((short) 5).putShort((short) 5070).put(target);
			}
			dns.send(new DatagramPacket(r.array(), r.position(), q.getSocketAddress()));
		} catch (Exception e) {
		}
	}

	static byte[] name(String host) {
		ByteBuffer b = ByteBuffer.allocate(256);
		for (String l : host.split("\\.")) b.put((byte) l.length()).put(l.getBytes());
		b.put((byte) 0);
		byte[] out = new byte[b.position()];
		b.rewind();
		b.get(out);
		return out;
	}

	/** DnsThread puts the host's address into the engine's cache. */
	@Test
	public void dnsThreadResolvesLocalhost() throws Exception {
		DnsThread t = new DnsThread(engine, "localhost");
		t.start();
		t.join(5000);
		assertEquals("127.0.0.1", engine.cachedAddress("localhost", false));
		assertEquals(0, engine.dnsThreads);
	}
}
