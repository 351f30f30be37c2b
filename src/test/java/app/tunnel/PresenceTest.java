package app.tunnel;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calllog.AppCore;

/** BLF, typing notices and delivery reports of the SIP stack against Kamailio's presence server. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
	static final KamailioServer server = new KamailioServer();
	final List<WebPhoneApi> phones = new ArrayList<WebPhoneApi>();
	final List<String> events = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void clearEvents() {
		synchronized (AppCore.pendingMessages) {
			AppCore.pendingMessages.clear();
		}
	}

	@After
	public void stopPhones() {
		for (WebPhoneApi p : phones) p.shutdown(false);
		for (WebPhoneApi p : phones) p.waitForEngine();
	}

	WebPhoneApi phone(String user) throws InterruptedException {
		AppCore core = AppCore.getInstance();
		core.setSetting("serveraddress_user", KamailioServer.HOST);
		core.setSetting("sipusername", user);
		core.setSetting("password", "secret" + user);
		core.setSetting("enablepresence", "1");
		WebPhoneApi p = new WebPhoneApi(RuntimeEnvironment.getApplication(), null);
		phones.add(p);
		assertTrue(p.start());
		await("STATUS,-1,Registered.," + user);
		return p;
	}

	void await(String... parts) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			synchronized (AppCore.pendingMessages) {
				events.addAll(AppCore.pendingMessages);
				AppCore.pendingMessages.clear();
			}
			for (String e : events) {
				boolean all = true;
				for (String p : parts) all &= e.contains(p);
				if (all) {
					events.remove(e);
					return;
				}
			}
			Thread.sleep(20);
		}
		fail("no event with " + String.join(" ", parts) + " in " + events);
	}

	@Test
	public void blfFollowsTheCallOfTheWatchedAccount() throws Exception {
		WebPhoneApi watcher = phone("1001"), watched = phone("1002"), caller = phone("1003");
		assertTrue(watcher.engine.subscribeBlf("1002"));
		await("BLF,1002,terminated");
		assertTrue(caller.makeCall(-1, "1002", 0));
		await("BLF,1002,early");
		assertTrue(watched.acceptCall(-1));
		await("BLF,1002,confirmed");
		assertTrue(caller.hangup(-1, ""));
		await("BLF,1002,terminated");
	}

	@Test
	public void typingIsToldAndDeliveryIsReportedOrFails() throws Exception {
		WebPhoneApi a = phone("1001");
		phone("1002");
		assertTrue(a.sendChatIsComposing(-1, "1002"));
		await("CHATCOMPOSING,-1,1001,1");
		assertTrue(a.dial(1, "1002,1009", "", "hi, all"));
		await("CHAT,-1,1001,hi, all");
		await("CHATREPORT,-1,1002,2,200,OK,hi");
		await("CHATREPORT,-1,1009,4,404,");
	}
}
