/*
 * Tests what the server pushes to a client that is already online. setUp logs alice in and waits
 * for her first foreground report (reason 1), so every test begins from a full session. Each test
 * then triggers a push, either with a server command or with a second login over a raw socket.
 * tearDown dismisses any panel left on the top canvas before stopping both sides.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import Main.MORANGE;
import morange.smartui.SmartCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** What the server pushes to a logged-in client: kick, maintenance, forced re-login, reports. */
public class NetPushTest {

	private MORANGE m;

	@Before
	public void setUp() throws Exception {
		m = NetFixture.start();
		NetFixture.login("alice", "alice123");
		assertTrue(NetFixture.waitUntil(NetFixture::online, 8000));
		assertTrue(NetFixture.logged("alice reports foreground: reason 1"));
	}

	@After
	public void tearDown() throws Exception {
		SmartCanvas.manager.getTopCanvas().dismissCommands();
		NetFixture.stop();
	}

	@Test
	public void loginFromAnotherPlaceStopsTheFirst() throws Exception {
		// A second login to the same account over a plain socket makes the server push a kick to
		// the first client.
		Socket other = NetFixture.secondDevice("alice", "alice123");
		assertTrue(NetFixture.waitUntil(() -> !m.communicator.running, 8000));
		assertTrue(NetFixture.waitUntil(() -> "Your account is logged in from another place.".equals(NetFixture.panel()), 8000));
		// After the kick, the client must stay stopped and not reconnect by itself.
		Thread.sleep(1500);
		assertFalse(m.communicator.running);
		other.close();
	}

	@Test
	public void maintenanceStopsAndCountsDown() throws Exception {
		NetFixture.server.command("maintenance");
		assertTrue(NetFixture.waitUntil(() -> !m.communicator.running, 8000));
		// The panel must end with a number from 290 to 299 in parentheses; "maintenance off"
		// afterwards restores the server for the next test.
		assertTrue(NetFixture.waitUntil(() -> String.valueOf(NetFixture.panel()).matches("System is under maintenance.*\\(29\\d\\)"), 8000));
		NetFixture.server.command("maintenance off");
	}

	@Test
	public void forcedReloginLogsInAgainWithTheSamePassword() throws Exception {
		NetFixture.server.command("relogin alice 0");
		assertTrue(NetFixture.logged("alice logs out"));
		// Three pieces mean two successful logins: the one from setUp and the forced one. The
		// whole log is the failure message.
		assertTrue(NetFixture.log.toString(), NetFixture.waitUntil(() -> NetFixture.log.toString().split("login alice: status 0").length == 3, 8000));
		assertTrue(NetFixture.waitUntil(NetFixture::online, 8000));
		assertEquals(NetFixture.hash("alice123"), m.password);
	}

	@Test
	public void foregroundReportsFollowTheInterval() throws Exception {
		// A second report must arrive within 2.2 s, which matches the last argument acting as an
		// interval of 1 second. Setting it to 3600 afterwards stops the repeats.
		NetFixture.server.command("foreground alice 3 1");
		assertTrue(NetFixture.logged("alice reports foreground: reason 3"));
		int before = NetFixture.log.toString().split("reason 3").length;
		Thread.sleep(2200);
		assertTrue(NetFixture.log.toString().split("reason 3").length >= before + 1);
		NetFixture.server.command("foreground alice 3 3600");
	}
}
