package app.tunnel;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import app.calllog.AppCore;

/**
 * What the tests of the SIP stack against Kamailio share: the server for the class, the stacks
 * of a test (built through WebPhoneApi as PhoneService builds it), and the event lines they
 * queue in AppCore.pendingMessages for PhoneService.
 */
public abstract class StackTest {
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

	/** A started stack for one account of the settings; more settings as name, value pairs. */
	WebPhoneApi phone(String user, String password, String... settings) {
		AppCore core = AppCore.getInstance();
		core.setSetting("serveraddress_user", KamailioServer.HOST);
		core.setSetting("sipusername", user);
		core.setSetting("password", password);
		for (int i = 0; i + 1 < settings.length; i += 2) core.setSetting(settings[i], settings[i + 1]);
		WebPhoneApi p = new WebPhoneApi(RuntimeEnvironment.getApplication(), null);
		phones.add(p);
		assertTrue(p.start());
		return p;
	}

	/** Waits up to 10 s for a queued event line containing all the parts; returns it. */
	String await(String... parts) throws InterruptedException {
		return awaitEvent(events, parts);
	}

	/** The wait of await, for any harness: queued lines not taken yet are kept in events. */
	public static String awaitEvent(List<String> events, String... parts) throws InterruptedException {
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
					return e;
				}
			}
			Thread.sleep(20);
		}
		fail("no event with " + String.join(" ", parts) + " in " + events);
		return null;
	}
}
