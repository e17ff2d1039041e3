/*
 * Builds post records and FeedPacket bodies byte by byte, then checks how PostComposer reads and
 * rewrites them and how FeedScreen applies replies. A post record is a field count followed by
 * fields. Each field is a tag byte and then its value as written by IoUtil.writeBytes. handle()
 * wraps values in a typed body, parses it with feed.parse and passes the result to feed.handle.
 * The FeedScreen singleton is booted once for the class, so rows added by one test are still in
 * its items when the next test runs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import Main.MORANGE;

import org.junit.BeforeClass;
import org.junit.Test;

/** The post record (every field tag) and the rules FeedScreen applies to the server's replies. */
public class FeedRecordTest {

	/**
	 * One FeedScreen for the whole class. Replies handled in one test leave their rows for later
	 * tests.
	 */
	static FeedScreen feed;

	@BeforeClass
	public static void boot() throws Exception {
		PhoneBoot.start();
		feed = FeedScreen.getInstance();
	}

	@Test
	public void postRecordRoundTripsEveryField() throws Exception {
		// The read-back values are compared with what post() wrote. After one write the bytes must
		// be stable: rewriting the reread copy gives the same bytes.
		PostComposer p = new PostComposer(new ByteArrayInputStream(post("K1", 1700000000, "a title", 7000000000L)));
		byte[] once = write(p);
		PostComposer q = new PostComposer(new ByteArrayInputStream(once));
		assertArrayEquals(once, write(q));
		// The id 7000000000 does not fit in an int, which is why post() writes tag 1 with
		// encodeLong.
		assertEquals(7000000000L, q.state.getLong((byte) 0));
		assertEquals("a title", q.state.getString((byte) 0));
		assertEquals("bob", q.state.getString((byte) 1));
		assertEquals(6, q.count);
		assertEquals(7, q.state.getInt((byte) 0));
		assertEquals(11, q.state.getInt((byte) 1));
		assertEquals(14, q.state.getInt((byte) 2));
		assertEquals(3, q.state.getByte((byte) 0));
		assertEquals(32, q.state.getByte((byte) 1));
		// The time is the tag-127 seconds times 1000 (1700000000 becomes 1700000000000), not the
		// 60 that tag 9 carries.
		assertEquals(1700000000000L, q.state.getLong((byte) 1));
		// Slot 3 holds the key bytes from tag 10. Slot 0 holds the two tag-3 entries and slot 4
		// the single tag-16 entry.
		assertArrayEquals("K1".getBytes(), (byte[]) q.state.getObject((byte) 3));
		assertEquals(2, ((Vector) q.state.getObject((byte) 0)).size());
		assertEquals(1, ((Vector) q.state.getObject((byte) 4)).size());
		// The action was written with the label "Like" but reads back as "Unlike", so the label is
		// not kept exactly as sent. The version 70000 comes from field 7 and the timeout 5000 from
		// the short in field 6.
		ContactRecord like = (ContactRecord) ((Vector) q.state.getObject((byte) 2)).elementAt(0);
		assertEquals("Unlike", like.jid);
		assertEquals("http://x/like", like.alias);
		assertEquals(70000, like.version);
		assertEquals(5000, like.getTimeout());
		ImageSprite link = (ImageSprite) ((Vector) q.state.getObject((byte) 1)).elementAt(0);
		assertEquals("Photo", link.label);
		assertEquals("moapp:http://x/photo", link.getUrl());
	}

	@Test
	public void aPostWithoutActionsIsSaved() throws Exception {
		// This record has a field count of 1 and only the key field (tag 10), so it has no action
		// list (tag 13). The key must still survive a write and reread.
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(1);
		field(r, 10, StringUtil.toBytes("N"));
		PostComposer p = new PostComposer(new ByteArrayInputStream(r.toByteArray()));
		assertArrayEquals("N".getBytes(), (byte[]) new PostComposer(new ByteArrayInputStream(write(p))).state.getObject((byte) 3));
	}

	@Test
	public void repliesDropReplaceAndSkipDuplicates() throws Exception {
		// A reply of type 5 that leads with Integer 0 adds both posts, A and B.
		handle(5, new Object[] { new Integer(0), post("A", 100, "", 1), post("B", 200, "", 2) });
		assertEquals(2, shown("A") + shown("B"));
		// This reply leads with Integer 1 and a bare key "A", which handle() sends as tag-4 data.
		// Afterwards A is gone, A2 is shown, and B, sent a second time, appears only once.
		handle(5, new Object[] { new Integer(1), "A".getBytes(), post("A2", 300, "", 1), post("B", 200, "", 2) });
		assertEquals(0, shown("A"));
		assertEquals(1, shown("A2"));
		assertEquals(1, shown("B"));
		// Newest first, between the header rows and "View More".
		assertTrue(index("A2") < index("B"));
		assertTrue(feed.items.lastElement() instanceof ActionItem && index("B") < feed.items.size() - 1);
	}

	@Test
	public void failedPostCanBeRemoved() throws Exception {
		// createTextPost puts its row into the feed straight away, before any server reply.
		PostComposer p = PostComposer.createTextPost("hello");
		assertTrue(feed.items.contains(p.screen));
		// Stores p under the key "k", so the reply handled with that key reaches p.
		MORANGE.midlet.communicator.storeCallback("k", p);
		handle("k", 11, new Object[] { new Byte((byte) 1) });
		assertTrue(p.failed);
		// The post travels as the command's payload, which is how Remove finds the row to drop.
		feed.handleCommand(new MenuCommand(0, "Remove", Command.SCREEN, 1, p), null);
		assertFalse(feed.items.contains(p.screen));
	}

	@Test
	public void postTimesRefreshOnTheTimer() throws Exception {
		// Records carry times in seconds. formatTimeAgo takes milliseconds, hence the
		// multiplications by 1000L.
		int now = (int) (System.currentTimeMillis() / 1000);
		handle(5, new Object[] { new Integer(0), post("T", now - 60, "", 3) });
		PostComposer p = (PostComposer) ((QueueEntry) feed.items.elementAt(index("T"))).getPayload();
		assertTrue(texts(p).contains(TimeFormat.formatTimeAgo((now - 60) * 1000L)));
		// Changes the time in the post's state only. syncPosts must then rebuild the row's text,
		// so the "ago" string moves from one minute to three hours.
		p.state.set((byte) 1, (now - 3 * 3600) * 1000L);
		FeedScreen.syncPosts(feed);
		assertTrue(texts(p).contains(TimeFormat.formatTimeAgo((now - 3 * 3600) * 1000L)));
	}

	private static Vector texts(PostComposer p) {
		Vector v = new Vector(), items = ((ActionItem) p.screen).children;
		for (int i = 0; i < items.size(); i++)
			v.addElement(((QueueEntry) items.elementAt(i)).getText());
		return v;
	}

	@Test
	public void menuRepliesSetOrClearTheMenu() throws Exception {
		// The single String value becomes one menu entry with the link "moapp:portal". The menu
		// then holds two items, and the second has priority 2.
		handle(3, new Object[] { "Portal" });
		assertEquals(2, feed.menuItems.size());
		assertEquals(2, ((MenuCommand) feed.menuItems.elementAt(1)).priority);
		// A reply with no values leaves menuItems null rather than an empty Vector.
		handle(3, new Object[0]);
		assertNull(feed.menuItems);
	}

	private static void handle(int type, Object[] v) throws IOException {
		handle(null, type, v);
	}

	/** Parses a FeedPacket body (byte[] = post record, String = menu entry) and hands it to the feed. */
	private static void handle(String key, int type, Object[] v) throws IOException {
		// The body is the reply type, a value count, and then one tagged value per element. Tag 1
		// is an int, 2 a byte, 6 a label plus a single link, 5 a raw post record, and 4 any other
		// byte array as data.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(type);
		IoUtil.writeCount(b, v.length);
		for (int i = 0; i < v.length; i++) {
			Object o = v[i];
			if (o instanceof Integer) {
				b.write(1);
				IoUtil.writeInt(b, ((Integer) o).intValue());
			} else if (o instanceof Byte) {
				b.write(2);
				b.write(((Byte) o).byteValue());
			} else if (o instanceof String) {
				b.write(6);
				IoUtil.writeBytes(b, StringUtil.toBytes((String) o));
				IoUtil.writeInt(b, 1);
				IoUtil.writeBytes(b, StringUtil.toBytes("moapp:portal"));
			} else if (((byte[]) o)[0] == 17) {
				b.write(5);
				b.write((byte[]) o);
			} else {
				b.write(4);
				IoUtil.writeData(b, (byte[]) o);
			}
		}
		// The key stays null for plain replies. A non-null key routes the packet to a callback
		// stored under that key.
		Packet p = feed.parse(FeedPacket.FEED_PACKET, new ByteArrayInputStream(b.toByteArray()));
		feed.handle(key, p, FeedPacket.FEED_PACKET);
	}

	private static int shown(String key) {
		// Returns 1 or 0, so adding two calls counts how many of the keys are shown.
		return index(key) >= 0 ? 1 : 0;
	}

	private static int index(String key) {
		for (int i = 0; i < feed.items.size(); i++) {
			Object o = ((QueueEntry) feed.items.elementAt(i)).getPayload();
			// Posts are matched on their key bytes in slot 3, decoded with the platform charset.
			if (o instanceof PostComposer && key.equals(new String((byte[]) ((PostComposer) o).state.getObject((byte) 3))))
				return i;
		}
		return -1;
	}

	private static byte[] write(PostComposer p) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		p.writeTo(b);
		return b.toByteArray();
	}

	/** A post record with every field PostComposer reads (17 fields, 9 and 127 both give the time). */
	static byte[] post(String key, int seconds, String title, long id) throws IOException {
		// The field count 17 covers tags 1 to 17 except 8, plus tag 127.
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(17);
		field(r, 1, IoUtil.encodeLong(id));
		field(r, 2, StringUtil.toBytes(title));
		field(r, 3, entries(new String[] { "bob", "" }, new String[] { "says hi", "portal" }));
		// The link list is a count written by writeInt, then one link: field count 4, label, URL
		// and two shorts.
		ByteArrayOutputStream links = new ByteArrayOutputStream();
		IoUtil.writeInt(links, 1);
		links.write(4);
		field(links, 1, StringUtil.toBytes("Photo"));
		field(links, 2, StringUtil.toBytes("http://x/photo"));
		field(links, 3, IoUtil.toBytes((short) 5000));
		field(links, 4, IoUtil.toBytes((short) 0));
		field(r, 4, links.toByteArray());
		field(r, 5, StringUtil.toBytes("bob"));
		field(r, 6, IoUtil.encodeInt(6));
		field(r, 7, IoUtil.encodeInt(7));
		field(r, 9, IoUtil.encodeInt(60));
		field(r, 11, IoUtil.encodeInt(11));
		ByteArrayOutputStream actions = new ByteArrayOutputStream();
		// The action count here is a single byte, whereas the link and entry lists write their
		// counts with writeInt.
		actions.write(1);
		actions.write(7);
		field(actions, 1, StringUtil.toBytes("Like"));
		field(actions, 2, StringUtil.toBytes("http://x/like"));
		field(actions, 3, IoUtil.encodeInt(8));
		field(actions, 4, new byte[0]);
		field(actions, 5, new byte[0]);
		field(actions, 6, IoUtil.toBytes((short) 5000));
		field(actions, 7, IoUtil.encodeInt(70000));
		field(r, 13, actions.toByteArray());
		field(r, 127, IoUtil.encodeInt(seconds));
		field(r, 10, StringUtil.toBytes(key));
		field(r, 12, new byte[] { 3 });
		field(r, 14, IoUtil.encodeInt(14));
		field(r, 15, new byte[0]);
		field(r, 16, entries(new String[] { "#tag", "tag" }));
		field(r, 17, new byte[] { 32 });
		return r.toByteArray();
	}

	/**
	 * Each entry has five fields: a zero byte, its 1-based position, -1, and its two strings.
	 */
	private static byte[] entries(String[]... e) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		IoUtil.writeInt(b, e.length);
		for (int i = 0; i < e.length; i++) {
			b.write(5);
			field(b, 1, new byte[] { 0 });
			field(b, 2, IoUtil.encodeInt(i + 1));
			field(b, 3, IoUtil.encodeInt(-1));
			field(b, 4, StringUtil.toBytes(e[i][0]));
			field(b, 5, StringUtil.toBytes(e[i][1]));
		}
		return b.toByteArray();
	}

	/**
	 * A tag byte followed by the value's bytes through IoUtil.writeBytes.
	 */
	private static void field(OutputStream o, int tag, byte[] v) throws IOException {
		o.write(tag);
		IoUtil.writeBytes(o, v);
	}
}
