/*
 * Drives the MIDlet's login against the server that NetFixture starts fresh before each test and
 * stops after it. The tests check the outcome three ways: through the server's log lines, through
 * the saved Preferences keys, and through the communicator's state and thread. Accounts and their
 * values, such as level 100 and money 500, come from the copied data file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import Main.MORANGE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Logging in against the stand-in server, as the login form does. */
public class NetLoginTest {

	private MORANGE m;

	@Before
	public void setUp() throws Exception {
		m = NetFixture.start();
	}

	@After
	public void tearDown() throws Exception {
		NetFixture.stop();
	}

	@Test
	public void goodPasswordGoesOnlineAndReports() throws Exception {
		// The login is made with "Bob", yet the saved hash is read under a lowercase key, so the
		// key uses the lowercased name.
		NetFixture.login("Bob", "bob123");
		assertTrue(NetFixture.waitUntil(NetFixture::online, 8000));
		assertEquals(100, m.userLevel);
		assertEquals(500, m.userMoney);
		assertEquals(NetFixture.hash("bob123"), Preferences.get("PASSWORDMD5_bob"));
		assertTrue(NetFixture.logged("bob user agent"));
		assertTrue(NetFixture.logged("bob reports user agent"));
		assertTrue(NetFixture.logged("bob reports status"));
		assertTrue(NetFixture.logged("bob reports foreground: reason 1"));
	}

	@Test
	public void wrongPasswordWipesTheSavedLogin() throws Exception {
		// A hash is saved first, so the test can see it wiped to "" after the refused login.
		Preferences.set("PASSWORDMD5_carol", NetFixture.hash("old"));
		NetFixture.login("carol", "nope");
		assertTrue(NetFixture.logged("login carol: status 1"));
		assertTrue(NetFixture.waitUntil(() -> m.communicator.thread == null, 8000));
		assertEquals("", Preferences.get("PASSWORDMD5_carol"));
		assertEquals("", Preferences.get("DEFAULT_USER"));
		assertEquals(null, m.password);
		assertFalse(NetFixture.online());
	}

	@Test
	public void bannedAccountIsRefused() throws Exception {
		NetFixture.login("mallory", "mallory123");
		assertTrue(NetFixture.logged("login mallory: status 4"));
		assertTrue(NetFixture.waitUntil(() -> m.communicator.thread == null, 8000));
		assertFalse(NetFixture.online());
		// A banned account sets bit 2 of userFlag.
		assertEquals(2, m.userFlag & 2);
	}

	@Test
	public void noServerShowsNetworkErrorAndRetries() throws Exception {
		NetFixture.server.stop();
		NetFixture.login("alice", "alice123");
		// The overlay's message is a private static field, so it is read through reflection.
		Field message = MessageOverlay.class.getDeclaredField("message");
		message.setAccessible(true);
		assertTrue(NetFixture.waitUntil(() -> String.valueOf(message.get(null)).startsWith("Network error."), 8000));
		// The communicator keeps running after the network error so that it can retry.
		assertTrue(m.communicator.running);
		// startServer reuses the port left in NetFixture, so the client's server URL still points
		// to the restarted server.
		NetFixture.startServer();
		assertTrue(NetFixture.waitUntil(NetFixture::online, 15000));
	}

	@Test
	public void offlineLoginBuildsFromTheSavedLogin() throws Exception {
		// With the server down, the login succeeds only because the saved hash matches the hashed
		// password given.
		Preferences.set("PASSWORDMD5_alice", NetFixture.hash("alice123"));
		NetFixture.server.stop();
		NetFixture.login("alice", "alice123");
		assertEquals("alice", m.username);
		assertTrue(m.isAuthenticated);
		assertFalse(NetFixture.online());
	}

	@Test
	public void logoutSendsTheDisconnect() throws Exception {
		NetFixture.login("alice", "alice123");
		// Waiting for the foreground report makes sure the session is fully set up before logout.
		assertTrue(NetFixture.logged("alice reports foreground"));
		m.logout();
		assertTrue(NetFixture.logged("alice logs out"));
		assertTrue(NetFixture.waitUntil(() -> m.communicator.isIdle(), 8000));
	}
}
