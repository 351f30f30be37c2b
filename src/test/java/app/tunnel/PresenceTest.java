package app.tunnel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BLF, typing notices and delivery reports of the SIP stack against Kamailio's presence server. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest extends StackTest {
	WebPhoneApi phone(String user) throws InterruptedException {
		WebPhoneApi p = phone(user, "secret" + user, "enablepresence", "1");
		await("STATUS,-1,Registered.," + user);
		return p;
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
