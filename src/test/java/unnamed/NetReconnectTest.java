/*
 * Checks that the client reconnects on its own after the server goes away and comes back on the
 * same port. It also checks that a report queued while offline is then delivered.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import Main.MORANGE;
import monet.data.SysInfoPacket;

import org.junit.After;
import org.junit.Test;

/** The client reconnects by itself when the server comes back, and sends what it spooled meanwhile. */
public class NetReconnectTest {

	@After
	public void tearDown() throws Exception {
		NetFixture.stop();
	}

	@Test
	public void reconnectsAndSendsTheSpool() throws Exception {
		MORANGE m = NetFixture.start();
		// A 500 ms keepalive lets the client notice the lost server quickly.
		m.KEEPALIVE_MS = 500;
		NetFixture.login("alice", "alice123");
		assertTrue(NetFixture.waitUntil(NetFixture::online, 8000));
		NetFixture.server.stop();
		assertTrue(NetFixture.waitUntil(() -> !NetFixture.online(), 8000));
		Vector v = new Vector();
		v.addElement("spooled while offline");
		// This request is sent while offline, so it must be held until the client reconnects.
		m.communicator.sendRequest(null, 18, 1, new SysInfoPacket().build((byte) 17, v), null);
		NetFixture.startServer();
		assertTrue(NetFixture.waitUntil(NetFixture::online, 20000));
		assertTrue(NetFixture.logged("alice reports status \"spooled while offline\""));
	}
}
