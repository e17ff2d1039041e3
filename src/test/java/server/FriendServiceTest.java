package server;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Packet;
import unnamed.StringUtil;

/** The friend and group services of the stand-in server, with raw peers (ids: alice 1, bob 2, carol 3, mallory 4). */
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

	private static String text(Packet event) {
		return StringUtil.fromBytes((byte[]) event.fields[0]);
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
	public void deletingAFriendEndsTheFriendshipBothWays() throws Exception {
		FriendPeer alice = new FriendPeer(s, "alice");
		FriendPeer carol = new FriendPeer(s, "carol");
		alice.send(FRIENDS, 67, 3, (byte) 3);
		assertEquals(0, carol.body(FRIENDS, 69).values.elementAt(0));
		alice.send(FRIENDS, 69);
		assertEquals(1, alice.body(FRIENDS, 69).values.elementAt(0));
	}

	private FriendPeer in(String user) throws Exception {
		FriendPeer p = new FriendPeer(s, user);
		p.send(FRIENDS, 69);
		return p;
	}

	@Test
	public void groupMessageReachesEveryMemberAndExitLeavesTheGroup() throws Exception {
		FriendPeer alice = in("alice"), bob = in("bob"), carol = in("carol");
		assertEquals("Friends", bob.body(0x43, 49).values.elementAt(1));
		alice.body(0x43, 49);
		alice.send(0x43, 46, 1L, "g1", (byte) 0, FriendPeer.event("hey all"));
		for (FriendPeer p : new FriendPeer[] { bob, carol }) {
			Vector<?> v = p.body(0x43, 46).values;
			assertEquals("g1", v.elementAt(1));
			assertEquals(1, v.elementAt(4));
			assertEquals("alice", v.elementAt(5));
		}
		bob.send(0x43, 47, 1L);
		Vector<?> v = alice.body(0x43, 49).values;
		assertEquals(2, v.elementAt(2));
		alice.send(0x43, 48, 1L, 2);
		assertEquals(3, bob.body(0x43, 49).values.elementAt(2));
	}
}
