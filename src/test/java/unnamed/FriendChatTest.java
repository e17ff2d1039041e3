package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;

import monet.Communicator;
import morange.smartui.SmartCanvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;
import server.FriendPeer;
import server.StandInServer;

/**
 * The friend and chat jobs of the phone's own code (Dispatcher, FriendManager, Avatar, ChatCanvas,
 * Communicator and PacketReceiver) signed in as alice to an in-process stand-in server; bob and
 * carol are raw peers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendChatTest {
	/**
	 * Shared by every test, in name order. Rows that one test adds or removes on the server stay
	 * for the tests that follow.
	 */
	private static StandInServer server;
	private static Communicator link;
	private static FriendPeer bob;

	@BeforeClass
	public static void signIn() throws Exception {
		ChatScreenFixture.boot();
		Resources.init();
		SmartCanvas.initResources();
		server = FriendPeer.server();
		bob = new FriendPeer(server, "bob");
		// alice's socket is opened as a FriendPeer. A timeout of 0 lets reads on it block with no
		// limit.
		final Socket socket = new FriendPeer(server, "alice").socket;
		socket.setSoTimeout(0);
		MORANGE.midlet.username = "alice";
		link = new Communicator(MORANGE.midlet);
		// Hands the Communicator the socket's streams. close() does nothing, so closing the
		// connection leaves the socket open for the following tests.
		link.connection = new StreamConnection() {
			public InputStream openInputStream() throws java.io.IOException {
				return socket.getInputStream();
			}

			public DataInputStream openDataInputStream() throws java.io.IOException {
				return new DataInputStream(openInputStream());
			}

			public OutputStream openOutputStream() throws java.io.IOException {
				return socket.getOutputStream();
			}

			public DataOutputStream openDataOutputStream() throws java.io.IOException {
				return new DataOutputStream(openOutputStream());
			}

			public void close() {
			}
		};
		// The link is marked online by setting its fields directly; nothing here runs a connect
		// step.
		link.state = 1;
		link.online = true;
		MORANGE.midlet.communicator = link;
		link.heartbeat.start();
		MORANGE.midlet.BROWSER_SERVICE_URL = server.httpBase() + "/";
		MORANGE.midlet.USER_AGENT = FriendPeer.userAgent("alice");
		Dispatcher.getInstance().setText("alice");
		Dispatcher.getInstance().activate();
		flush();
		// Sign-in is complete only once the friend list has been saved under FLS_alice, so the
		// first test starts with the server's friends loaded.
		waitFor(new Check() {
			public boolean ok() {
				return RecordStore2.read("FLS_alice") != null;
			}
		});
	}

	@AfterClass
	public static void signOut() throws Exception {
		link.heartbeat.stop();
		server.stop();
	}

	interface Check {
		boolean ok();
	}

	static void flush() throws Exception {
		// Handles the packets queued so far on the calling thread. Without this, replies that have
		// arrived would never reach the screens.
		link.drainPending(link.pendingPackets);
	}

	static void waitFor(Check c) throws Exception {
		// Polls up to 100 times with 50 ms pauses (about 5 s), flushing before each pause. It
		// flushes once more before the final assert.
		for (int i = 0; i < 100 && !c.ok(); i++) {
			flush();
			Thread.sleep(50);
		}
		flush();
		assertTrue(c.ok());
	}

	private static Avatar chatWith(int id) throws Exception {
		FriendManager.getInstance().openFriendChat(id, false, false);
		return FriendManager.getInstance().getFriend(id).getAvatar();
	}

	@Test
	public void a_listShowsServerFriendsOnlineMarkedAndIsSavedForOffline() throws Exception {
		Friend b = FriendManager.getInstance().getFriend(2);
		assertEquals("bob", b.getDisplayName());
		assertTrue(b.item.isOnline());
		assertFalse(FriendManager.getInstance().getFriend(3).item.isOnline());
		assertTrue(AppState.getInstance().items.contains(b.item));
		FriendManager live = FriendManager.getInstance();
		// Builds a second manager from the saved list. The live one is then put back as the
		// instance and as the mochat URL handler, so later tests keep using it.
		FriendManager saved = new FriendManager();
		saved.reload();
		FriendManager.instance = live;
		PageView.registerUrlHandler("mochat", live);
		assertEquals("carol", saved.getFriend(3).getName());
		// bob is online in the live list but offline in the copy read from storage.
		assertFalse(saved.getFriend(2).item.isOnline());
	}

	@Test
	public void b_sentMessageReachesTheFriendAndItsTicksMoveForwardOnly() throws Exception {
		final Avatar a = chatWith(2);
		a.sendText("hello bob");
		flush();
		// Element 1 of the chat body bob receives is the message id the phone sent.
		Vector v = bob.body(0x40, 64).values;
		final Callback sent = a.chat.lastAdded;
		assertEquals(sent.messageId, v.elementAt(1));
		assertEquals(0, sent.status);
		// READ is sent before DELIVERED. The status reaches 2 and is still 2 after 600 ms, so the
		// later DELIVERED tick does not move it back.
		bob.send(0x40, 65, 1, sent.messageId, TransferEvents.READ[0]);
		bob.send(0x40, 65, 1, sent.messageId, TransferEvents.DELIVERED[0]);
		waitFor(new Check() {
			public boolean ok() {
				return sent.status == 2;
			}
		});
		Thread.sleep(600);
		assertEquals(2, sent.status);
	}

	@Test
	public void c_incomingMessageTypingAndPingShowInTheChat() throws Exception {
		// Three packets from bob: a kind-4 packet, the text "hi alice" with id b1, and a kind-5
		// packet with id b2. The chat shows the last of these as a ping, and typing is then
		// active.
		bob.send(0x40, 64, 1, null, (byte) 4, new Packet(new byte[] { 0, 1 }, new Object[] { new byte[] { 1 },
				IoUtil.encodeInt(0) }));
		bob.send(0x40, 64, 1, "b1", (byte) 0, FriendPeer.event("hi alice"));
		bob.send(0x40, 64, 1, "b2", (byte) 5, FriendPeer.event("\1"));
		waitFor(new Check() {
			public boolean ok() {
				Avatar x = FriendManager.getInstance().getFriend(2).getAvatar();
				return x != null && x.chat.lastAdded != null && "b2".equals(x.chat.lastAdded.messageId) && x.chat.lastAdded.isPing();
			}
		});
		Avatar x = FriendManager.getInstance().getFriend(2).getAvatar();
		assertTrue(x.chat.isTypingActive());
		assertTrue(x.selected);
		// While the chat is unseen, b1 is acknowledged as DELIVERED. afterShow() then sends READ
		// and clears selected.
		Vector v = bob.body(0x40, 65).values;
		assertEquals("b1", v.elementAt(1));
		assertEquals(TransferEvents.DELIVERED[0], ((Byte) v.elementAt(2)).byteValue());
		x.chat.afterShow();
		flush();
		v = bob.body(0x40, 65).values;
		assertEquals(TransferEvents.READ[0], ((Byte) v.elementAt(2)).byteValue());
		assertFalse(x.selected);
	}

	@Test
	public void e_blockUnblockAndDeleteFollowOnTheServer() throws Exception {
		final Friend b = FriendManager.getInstance().getFriend(2);
		// Level 1 adds a block row on the server and sets flag 1 on bob's item. Level 2 then
		// empties the block table.
		AppState.changeBlocking(b.item, (byte) 1);
		flush();
		waitFor(new Check() {
			public boolean ok() {
				return server.data.rows("block").size() == 1;
			}
		});
		assertTrue(b.item.hasFlag((byte) 1));
		AppState.changeBlocking(b.item, (byte) 2);
		waitFor(new Check() {
			public boolean ok() {
				return server.data.rows("block").isEmpty();
			}
		});
		// Deleting carol leaves one friend row on the server and removes her locally. Test i
		// re-adds her.
		FriendManager.removeTarget(FriendManager.getInstance().getFriend(3));
		waitFor(new Check() {
			public boolean ok() {
				return server.data.rows("friend").size() == 1;
			}
		});
		assertNull(FriendManager.getInstance().getFriend(3));
	}

	@Test
	public void d_groupMessageShowsItsSenderAndExitGroupLeavesIt() throws Exception {
		// The group is complete once its name (item string 1) has arrived from the server.
		waitFor(new Check() {
			public boolean ok() {
				return MessageQueue.getInstance().group(1, null).item.getString((byte) 1) != null;
			}
		});
		Contact g = MessageQueue.getInstance().group(1, null);
		assertEquals("Friends", g.getDisplayName());
		assertEquals(3, g.members.size());
		assertTrue(AppState.getInstance().items.contains(g.item));
		bob.send(0x43, 46, 1L, "g1", (byte) 0, FriendPeer.event("hello group"));
		waitFor(new Check() {
			public boolean ok() {
				Avatar a = MessageQueue.getInstance().group(1, null).item.avatar;
				return a != null && a.chat.lastAdded != null && "g1".equals(a.chat.lastAdded.messageId);
			}
		});
		// uid 2 is bob's friend id, so the group message is credited to bob.
		assertEquals(2, MessageQueue.getInstance().group(1, null).item.avatar.chat.lastAdded.uid);
		ChatCanvas chat = g.item.avatar.chat;
		// With the chat as the current screen, "Exit Group" puts its confirm dialog in the chat's
		// command panel. The loop walks a copy of the commands because the action can change the
		// dialog.
		SmartCanvas.manager.current = chat;
		menu(chat, "Exit Group");
		DialogMenu confirm = chat.getCommandPanel();
		for (Object c : new Vector(confirm.commands))
			if ("Yes".equals(((Command) c).getLabel()))
				confirm.listener.commandAction((Command) c, null);
		// Column 3 of the server's group row must no longer list alice, and the group leaves the
		// phone's list.
		waitFor(() -> !server.data.rows("group").get(0)[3].contains("alice"));
		assertFalse(AppState.getInstance().items.contains(g.item));
	}

	/**
	 * A message can have several rows in the chat, so each Callback is counted once.
	 */
	private static Vector messages(Avatar a) {
		Vector v = new Vector();
		for (int i = 0; i < a.chat.items.size(); i++) {
			Object o = ((Asset) a.chat.items.elementAt(i)).getPayload();
			if (o instanceof Callback && !v.contains(o))
				v.addElement(o);
		}
		return v;
	}

	@Test
	public void f_messagesStayInArrivalOrderAndOldestGoPastTheCap() throws Exception {
		Avatar a = chatWith(2);
		// Incoming and outgoing messages interleave in the order they were added.
		Callback first = a.addIncoming("one", -1, 0L, "c1", (byte) 0x14);
		Callback own = a.addOutgoing("two", -1, "c2", 0L);
		Callback third = a.addIncoming("three", -1, 0L, "c3", (byte) 0x14);
		Vector v = messages(a);
		assertEquals(v.indexOf(first) + 1, v.indexOf(own));
		assertEquals(v.indexOf(own) + 1, v.indexOf(third));
		// After 123 messages in all, the chat holds at most 300 items, the first message is gone
		// and m119 is last.
		for (int i = 0; i < 120; i++)
			a.addIncoming("m" + i, -1, 0L, "x" + i, (byte) 0x14);
		assertTrue(a.chat.items.size() <= 300);
		v = messages(a);
		assertFalse(v.contains(first));
		assertEquals("m119", ((Callback) v.lastElement()).text);
	}

	private static InputStream next(FriendPeer p, int service, int type) throws Exception {
		// Reads bob's packets on the service until one begins with the wanted type, and returns
		// the stream just past that byte.
		while (true) {
			InputStream in = p.next(service).stream;
			if (in.read() == type)
				return in;
		}
	}

	private static String tlv(InputStream in) throws Exception {
		// Skips two bytes, then reads a length-prefixed string.
		in.read();
		in.read();
		return StringUtil.fromBytes(IoUtil.readBytes(in));
	}

	@Test
	public void g_gatewayContactTalksThroughCpPackets() throws Exception {
		waitFor(new Check() {
			public boolean ok() {
				return AppState.getInstance().items.lastElement() instanceof ListItem
						&& "bob@im".equals(((ListItem) AppState.getInstance().items.lastElement()).getString((byte) 0));
			}
		});
		// The gateway contact is the last item in the list, not a Friend, so the Avatar is built
		// on its ListItem.
		ListItem im = (ListItem) AppState.getInstance().items.lastElement();
		final Avatar a = new Avatar(im);
		// The text, the status and the ping reach bob as 0x41 packets of types 1, 21 and 28. The
		// text packet holds the recipient, the sender and then the text.
		a.sendText("hi over im");
		a.sendStatus((byte) 1);
		a.sendPing();
		flush();
		InputStream m = next(bob, 0x41, 1);
		assertEquals("bob@im", tlv(m));
		assertEquals("alice@im", tlv(m));
		assertEquals("hi over im", StringUtil.fromBytes(IoUtil.readBytes(m)));
		m = next(bob, 0x41, 21);
		tlv(m);
		assertEquals(1, m.read());
		next(bob, 0x41, 28);
		// bob's reply mirrors the sent layout: a 1, then each id after the bytes 1 and 1, then the
		// text.
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		b.write(1);
		for (String id : new String[] { "bob@im", "alice@im" }) {
			b.write(1);
			b.write(1);
			IoUtil.writeBytes(b, StringUtil.toBytes(id));
		}
		IoUtil.writeBytes(b, StringUtil.toBytes("hello alice"));
		bob.send(0x41, b.toByteArray());
		waitFor(new Check() {
			public boolean ok() {
				return "hello alice".equals(a.chat.lastAdded.text);
			}
		});
	}

	@Test
	public void h_chatroomSendsCommandsAndRelaysThroughPacketMessages() throws Exception {
		final Chatroom room = ChatManager.getInstance().room(1, null);
		assertTrue(AppState.getInstance().items.contains(room.item));
		// Entering the room is complete once one command and one member have arrived.
		ChatManager.getInstance().enter(room);
		waitFor(new Check() {
			public boolean ok() {
				return room.commands.size() == 1 && room.members.size() == 1;
			}
		});
		assertEquals("Send a Picture", ((Command) room.commands.elementAt(0)).getLabel());
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		b.write(9);
		b.write(0);
		IoUtil.writeInt(b, 1);
		IoUtil.writeBytes(b, StringUtil.toBytes("Lobby"));
		// The phone answers bob's Lobby packet with type 0x2F, and only then is the room message
		// sent.
		bob.send(0x42, b.toByteArray());
		next(bob, 0x42, 0x2F);
		room.item.avatar.sendText("hello room");
		flush();
		// The room message, type 17, holds a byte, room id 1, a skipped string, the sender alice,
		// two bytes and then the text read with readData.
		InputStream m = next(bob, 0x42, 17);
		m.read();
		assertEquals(1, IoUtil.readInt(m));
		IoUtil.readBytes(m);
		assertEquals("alice", StringUtil.fromBytes(IoUtil.readBytes(m)));
		m.read();
		m.read();
		assertEquals("hello room", StringUtil.fromBytes(IoUtil.readData(m)));
	}

	private static void menu(BaseScreen screen, String label) {
		// Collects the screen's commands and fires each one whose label matches.
		Vector v = new Vector();
		screen.addCommands(v);
		for (Object c : v)
			if (label.equals(((Command) c).getLabel()))
				screen.handleCommand((Command) c, null);
	}

	@Test
	public void k_aFriendGoneFromTheServersListLeavesTheCount() throws Exception {
		FriendManager fm = FriendManager.getInstance();
		fm.addFriend(new Friend(4343, "gone"));
		// Every friend left out of the seen list is removed, not only the one added here. The
		// shown count must then equal the visible friends.
		Vector seen = new Vector();
		seen.addElement(fm.getFriend(2));
		fm.removeMissing(seen);
		assertNull(fm.getFriend(4343));
		assertEquals(fm.getVisibleFriends().size(), AppState.getInstance().friendCount);
	}

	@Test
	public void i_friendRequestsAreAcceptedOrRefused() throws Exception {
		server.data.add("request", "carol", "alice");
		server.data.add("request", "mallory", "alice");
		menu(AppState.getInstance(), "Friend Requests");
		HttpClient browser = AppState.getInstance().controller;
		waitFor(() -> browser.page != null && VmPhone.item(browser.page, "carol") != null);
		// The first Accept is carol's, added first, which makes her friend 3 again. The Refuse
		// that follows is mallory's, which leaves no requests.
		browser.page.activate(VmPhone.item(browser.page, "Accept"));
		waitFor(() -> FriendManager.getInstance().getFriend(3) != null && VmPhone.item(browser.page, "carol") == null);
		browser.page.activate(VmPhone.item(browser.page, "Refuse"));
		waitFor(() -> VmPhone.item(browser.page, "No friend requests.") != null);
	}

	@Test
	public void j_addFriendAnswersEachCase() throws Exception {
		// Pairs of an entry and the panel text it must produce, hence the step of 2.
		String[] cases = { "mallory", "Request has been sent to mallory", "5551234", "This friend is already in your list.",
				"alice", "It's yourself!", "nobody", "No friend found. Invite by SMS?" };
		for (int i = 0; i < cases.length; i += 2) {
			menu(AppState.getInstance(), "Add Friend");
			TextEntryBox box = (TextEntryBox) PhoneBoot.waitFor(TextEntryBox.class);
			box.setString(cases[i]);
			// OK is fired directly on the shown box, whose text has already been set.
			box.commandAction(box.okCommand, box);
			String panel = cases[i + 1];
			waitFor(() -> panel.equals(SmartCanvas.manager.shownCanvas.getCommandPanel().text));
		}
	}
}
