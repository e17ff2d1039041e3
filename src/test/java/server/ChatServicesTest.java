package server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.IoUtil;
import unnamed.StringUtil;

/** Groups, chatrooms and the IM gateway of the stand-in server, with raw peers. */
public class ChatServicesTest {
	private StandInServer s;

	@Before
	public void start() throws Exception {
		s = FriendPeer.server();
	}

	@After
	public void stop() throws Exception {
		s.stop();
	}

	private FriendPeer in(String user) throws Exception {
		FriendPeer p = new FriendPeer(s, user);
		p.send(0x40, 69);
		return p;
	}

	private static InputStream body(FriendPeer p, int service, int type) throws IOException {
		while (true) {
			InputStream in = new ByteArrayInputStream(Client.body(p.next(service)));
			if (in.read() == type)
				return in;
		}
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

	private static byte[] room(int type, int room, Object... fields) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(type);
		b.write(0);
		IoUtil.writeInt(b, room);
		for (Object f : fields)
			if (f instanceof String)
				IoUtil.writeBytes(b, StringUtil.toBytes((String) f));
			else if (f instanceof byte[])
				IoUtil.writeData(b, (byte[]) f);
			else
				b.write((Integer) f);
		return b.toByteArray();
	}

	@Test
	public void chatroomSendsItsCommandsAndRelaysToThoseInside() throws Exception {
		FriendPeer alice = in("alice"), bob = in("bob");
		alice.send(0x42, room(9, 1, "Lobby"));
		InputStream c = body(alice, 0x42, 0x2F);
		c.read();
		assertEquals(1, IoUtil.readInt(c));
		assertEquals(1, c.read());
		assertEquals("Send a Picture", StringUtil.fromBytes(IoUtil.readBytes(c)));
		assertEquals("mochatroom:SendPicture", StringUtil.fromBytes(IoUtil.readData(c)));
		bob.send(0x42, room(9, 1, "Lobby"));
		body(bob, 0x42, 0x2F);
		alice.send(0x42, room(12, 1, "alice", 0, 0, StringUtil.toBytes("hello room")));
		InputStream m = body(bob, 0x42, 17);
		m.read();
		assertEquals(1, IoUtil.readInt(m));
		assertEquals("1", StringUtil.fromBytes(IoUtil.readBytes(m)));
		assertEquals("alice", StringUtil.fromBytes(IoUtil.readBytes(m)));
		m.read();
		m.read();
		assertEquals("hello room", StringUtil.fromBytes(IoUtil.readData(m)));
	}

	private static String tlv(InputStream in) throws IOException {
		in.read();
		in.read();
		return StringUtil.fromBytes(IoUtil.readBlock(in));
	}

	@Test
	public void gatewayMessageGoesToTheUserOfThatAccount() throws Exception {
		FriendPeer alice = in("alice"), bob = in("bob");
		InputStream roster = body(bob, 0x41, 2);
		assertEquals("bob@im", tlv(roster));
		assertEquals("alice@im", tlv(roster));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(1);
		ChatServices.tlv(b, "1", "alice@im", true);
		ChatServices.tlv(b, "1", "bob@im", true);
		IoUtil.writeBlock(b, StringUtil.toBytes("hi bob"));
		alice.send(0x41, b.toByteArray());
		InputStream m = body(bob, 0x41, 1);
		assertEquals("bob@im", tlv(m));
		assertEquals("alice@im", tlv(m));
		assertEquals("hi bob", StringUtil.fromBytes(IoUtil.readBlock(m)));
	}
}
