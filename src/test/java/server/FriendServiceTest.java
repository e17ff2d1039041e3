package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Packet;
import unnamed.StringUtil;

/** The friend service of the stand-in server, with raw peers (ids: alice 1, bob 2, carol 3, mallory 4). */
public class FriendServiceTest {
	private static final int FRIENDS = 0x40;
	private StandInServer s;

	@Before
	public void start() throws Exception {
		s = FriendPeer.server();
	}

	@After
	public void stop() throws Exception {
		s.stop();
	}

	private String http(String path, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(s.httpBase() + path).openConnection();
		if (user != null)
			c.setRequestProperty("X-User", user);
		try (InputStream in = c.getInputStream()) {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			for (int n; (n = in.read()) >= 0;)
				b.write(n);
			return new String(b.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static String text(Packet event) {
		return StringUtil.fromBytes((byte[]) event.fields[0]);
	}

	@Test
	public void listShowsFriendsAndWhoIsOnline() throws Exception {
		FriendPeer bob = new FriendPeer(s, "bob");
		FriendPeer alice = new FriendPeer(s, "alice");
		alice.send(FRIENDS, 69);
		Vector<?> v = alice.body(FRIENDS, 69).values;
		assertEquals(2, v.elementAt(0));
		assertEquals(2, v.elementAt(1));
		assertEquals("bob", v.elementAt(2));
		assertEquals((byte) 1, v.elementAt(4));
		assertEquals("carol", v.elementAt(8));
		assertEquals((byte) 0, v.elementAt(10));
		assertEquals(1, v.elementAt(13));
		bob.close();
	}

	@Test
	public void messageIsRelayedAndItsStatusGoesBack() throws Exception {
		FriendPeer alice = new FriendPeer(s, "alice");
		FriendPeer bob = new FriendPeer(s, "bob");
		alice.send(FRIENDS, 64, 2, "m1", (byte) 0, FriendPeer.event("hi"));
		Vector<?> v = bob.body(FRIENDS, 64).values;
		assertEquals(1, v.elementAt(0));
		assertEquals("m1", v.elementAt(1));
		assertEquals("hi", text((Packet) v.elementAt(3)));
		assertEquals("alice", v.elementAt(4));
		bob.send(FRIENDS, 65, 1, "m1", (byte) 2);
		v = alice.body(FRIENDS, 65).values;
		assertEquals(2, v.elementAt(0));
		assertEquals("m1", v.elementAt(1));
		assertEquals((byte) 2, v.elementAt(2));
	}

	@Test
	public void messageToAnOfflineFriendArrivesAtLoginButTypingDoesNot() throws Exception {
		FriendPeer alice = new FriendPeer(s, "alice");
		alice.send(FRIENDS, 64, 3, null, (byte) 4, FriendPeer.event("\1"));
		alice.send(FRIENDS, 64, 3, "m2", (byte) 0, FriendPeer.event("later"));
		alice.send(FRIENDS, 69);
		alice.body(FRIENDS, 69);
		FriendPeer carol = new FriendPeer(s, "carol");
		carol.send(FRIENDS, 69);
		carol.body(FRIENDS, 69);
		Vector<?> v = carol.body(FRIENDS, 64).values;
		assertEquals("m2", v.elementAt(1));
		assertEquals("later", text((Packet) v.elementAt(3)));
	}

	@Test
	public void blockedFriendsMessagesAreDropped() throws Exception {
		FriendPeer alice = new FriendPeer(s, "alice");
		FriendPeer bob = new FriendPeer(s, "bob");
		bob.send(FRIENDS, 67, 1, (byte) 1);
		bob.send(FRIENDS, 69);
		assertEquals((byte) 1, bob.body(FRIENDS, 69).values.elementAt(6));
		alice.send(FRIENDS, 64, 2, "blocked", (byte) 0, FriendPeer.event("x"));
		alice.send(FRIENDS, 69);
		alice.body(FRIENDS, 69);
		bob.send(FRIENDS, 67, 1, (byte) 2);
		bob.send(FRIENDS, 69);
		bob.body(FRIENDS, 69);
		alice.send(FRIENDS, 64, 2, "after", (byte) 0, FriendPeer.event("y"));
		assertEquals("after", bob.body(FRIENDS, 64).values.elementAt(1));
	}

	@Test
	public void addFriendByAnswersEachCase() throws Exception {
		String q = "/matrix/addfriendby?action=addfriendby&graphname=phone&monetid=1&username=";
		assertTrue(http(q + "5551234", null).contains("\"added\":2"));
		assertTrue(http(q + "alice", null).contains("\"added\":3"));
		assertTrue(http(q + "nobody", null).contains("\"added\":0"));
		assertTrue(http(q + "mallory", null).contains("\"added\":1"));
		assertTrue(http("/req/getReqs?lan=en", "mallory").contains("\"count\":1"));
	}

	@Test
	public void acceptingARequestChangesBothLists() throws Exception {
		assertTrue(http("/req/getReqs?lan=en", "bob").contains("\"count\":1"));
		FriendPeer carol = new FriendPeer(s, "carol");
		http("/mochat/AcceptFriend?from=carol", "bob");
		Vector<?> v = carol.body(FRIENDS, 69).values;
		assertEquals(2, v.elementAt(0));
		assertEquals("bob", v.elementAt(8));
		assertTrue(http("/req/getReqs?lan=en", "bob").contains("\"count\":0"));
	}

	@Test
	public void deletingAFriendEndsTheFriendshipBothWays() throws Exception {
		FriendPeer alice = new FriendPeer(s, "alice");
		FriendPeer carol = new FriendPeer(s, "carol");
		alice.send(FRIENDS, 67, 3, (byte) 3);
		assertEquals(0, carol.body(FRIENDS, 69).values.elementAt(0));
		alice.send(FRIENDS, 69);
		assertEquals(1, alice.body(FRIENDS, 69).values.elementAt(0));
	}
}
