package app.tunnel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SIP stack against Kamailio, driven through WebPhoneApi as PhoneService builds it; the
 * events are the lines it queues in AppCore.pendingMessages for PhoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class SipStackTest extends StackTest {
	/** A stack for one account of the settings, started like PhoneService does. */
	WebPhoneApi phone(String user, String password) {
		return phone(user, password, "dtmfmode", "4");
	}

	/** Two registered phones, 1001 calling 1002, ringing at 1002. */
	WebPhoneApi[] ringingCall() throws InterruptedException {
		WebPhoneApi a = phone("1001", "secret1001");
		WebPhoneApi b = phone("1002", "secret1002");
		await("STATUS,-1,Registered.,1001");
		await("STATUS,-1,Registered.,1002");
		assertTrue(a.makeCall(-1, "1002", 0));
		await("STATUS,1,Ringing,1001,1002,2,");
		return new WebPhoneApi[] {a, b};
	}

	/** Two registered phones, 1001 calling 1002, answered. */
	WebPhoneApi[] connectedCall() throws InterruptedException {
		WebPhoneApi[] p = ringingCall();
		assertTrue(p[1].acceptCall(-1));
		await("STATUS,1,CallConnect,1002");
		await("STATUS,1,CallConnect,1001");
		await("STATUS,1,Speaking,1002");
		await("STATUS,1,Speaking,1001");
		return p;
	}

	@Test
	public void registersWithDigestAndReportsAWrongPassword() throws Exception {
		WebPhoneApi good = phone("1001", "secret1001");
		await("STATUS,-1,Registered.,1001");
		assertTrue(good.getSession().isRegistered());
		WebPhoneApi bad = phone("1003", "wrong");
		await("STATUS,-1,Register Failed (401", "1003");
		assertFalse(bad.getSession().isRegistered());
		assertTrue(bad.getSession().getRegisterFailCount() >= 1);
		good.shutdown(false);
		await("STATUS,-1,Unregistered.,1001");
	}

	@Test
	public void callRingsIsAnsweredAndHungUpWithCdrOnBothSides() throws Exception {
		WebPhoneApi[] p = connectedCall();
		Thread.sleep(300);
		assertTrue(p[0].hangup(-1, ""));
		String callee = await("CDR,1,1001,1001,1002,2,");
		String caller = await("CDR,1,1002,1001,1002,1,");
		assertTrue(Long.parseLong(callee.split(",")[7]) > 0);
		assertTrue(Long.parseLong(caller.split(",")[7]) > 0);
		await("STATUS,1,Call Finished", "1001");
		await("STATUS,1,Call Finished", "1002");
	}

	@Test
	public void rejectedCallReachesTheCallerAsFinished() throws Exception {
		WebPhoneApi b = ringingCall()[1];
		assertTrue(b.rejectCall(-1));
		await("STATUS,1,Call Finished (486 Busy Here),1002");
		await("CDR,1,1002,1001,1002,1,");
	}

	@Test
	public void callRingingLongerThanTheTransactionTimeoutIsStillAnswered() throws Exception {
		WebPhoneApi b = ringingCall()[1];
		Thread.sleep(LineManager.TIMEOUT + 2000);
		assertTrue(b.acceptCall(-1));
		await("STATUS,1,CallConnect,1002"); // the caller's line
	}

	@Test
	public void holdDtmfAndTransferReachTheOtherSide() throws Exception {
		WebPhoneApi[] p = connectedCall();
		assertTrue(p[0].hold(-1, true));
		await("STATUS,1,Remote hold,1001");
		assertTrue(p[0].hold(-1, false));
		await("STATUS,1,Speaking,1001");
		assertTrue(p[0].sendDtmf(-1, "5"));
		await("EVENT,1,DTMF received,5");
		WebPhoneApi c = phone("1003", "secret1003");
		await("STATUS,-1,Registered.,1003");
		assertTrue(p[1].transfer(-1, "1003"));
		await("STATUS,1,Ringing,1001,1003,2,");
		assertTrue(c.acceptCall(-1));
		await("STATUS,2,CallConnect,1003");
		await("STATUS,1,Transfer succeeded,1001");
	}
}
