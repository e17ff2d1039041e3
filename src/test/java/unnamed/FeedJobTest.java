package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import Main.MORANGE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The news feed's jobs against the stand-in server in-process, as alice, friend of bob. */
public class FeedJobTest {

	private MORANGE m;
	private FeedScreen feed;

	@Before
	public void setUp() throws Exception {
		m = NetFixture.start();
		finishFirstStart();
		NetFixture.login("alice", "alice123");
		assertTrue(NetFixture.waitUntil(NetFixture::online, 8000));
	}

	@After
	public void tearDown() throws Exception {
		NetFixture.stop();
	}

	@Test
	public void openPostLikeCommentPushAndSave() throws Exception {
		// The home screen's Feed tab (AppState's tab bar) opens the feed through its link handler.
		AppState.getInstance().getTabBar().select(1);
		assertTrue(NetFixture.waitUntil(() -> morange.smartui.SmartCanvas.manager.current instanceof FeedScreen, 5000));
		feed = FeedScreen.getInstance();
		PostComposer bobs = waitPost("bob");
		assertNotNull("bob's post shown", bobs);
		assertTrue("the server's menu, then a separator", NetFixture.waitUntil(() -> feed.menuItems != null, 5000));
		assertEquals("Portal", ((Command) feed.menuItems.elementAt(0)).getLabel());
		assertTrue(feed.showMenu());
		assertEquals("Portal", ((Command) feed.softKeys.commands.elementAt(3)).getLabel());
		feed.dismissCommands();

		// A post row's parts wrap within the screen: the time on a further line, the row as tall as its lines.
		ActionItem row = (ActionItem) bobs.screen;
		final QueueEntry time = (QueueEntry) row.children.elementAt(row.children.size() - 3);
		assertTrue(NetFixture.waitUntil(() -> time.top > 0, 5000));
		for (int i = 0; i < row.children.size(); i++) {
			QueueEntry part = (QueueEntry) row.children.elementAt(i);
			assertTrue(!part.visible || part.left + part.getWidthIn(feed.screenWidth) <= feed.screenWidth);
		}
		assertTrue(row.getHeight() >= time.top + time.getHeight());

		// An empty status is not posted; a text becomes "Posting..." and then the server's post.
		DeferredResultReceiver input = input();
		input.text = "";
		feed.submitComposer(input);
		input.text = "hello feed";
		feed.submitComposer(input);
		assertTrue(NetFixture.logged("alice posts \"hello feed\""));
		assertEquals(1, NetFixture.log.toString().split("alice posts").length - 1);
		assertNotNull(waitPost("alice"));
		assertTrue(NetFixture.waitUntil(() -> posts(null) == 0, 5000));

		// A photo from the camera: the server's copy links to a page showing the picture.
		feed.addPhotoPost(new byte[] { 1, 2, 3 }, javax.microedition.lcdui.Image.createImage(4, 4), "cam.jpg");
		assertTrue(NetFixture.logged("alice posts a photo \"cam.jpg\""));
		assertTrue(NetFixture.waitUntil(() -> posts(null) == 0, 5000));
		String link = null;
		for (int i = 0; i < feed.items.size(); i++) {
			Object o = ((QueueEntry) feed.items.elementAt(i)).getPayload();
			Vector links = o instanceof PostComposer ? (Vector) ((PostComposer) o).state.getObject((byte) 1) : null;
			if (links != null && !links.isEmpty())
				link = ((QueueEntry) links.elementAt(0)).getUrl();
		}
		assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(link.substring(6)).openConnection()).getResponseCode());

		ContactRecord like = action(bobs, 8), comment = action(bobs, 4);
		assertEquals("Like", like.jid);
		feed.handleCommand(new MenuCommand(0, like.jid, Command.SCREEN, 0, like), null);
		assertTrue(NetFixture.logged("alice likes post 1"));
		assertTrue(NetFixture.waitUntil(() -> bobs.hasFlag((byte) 2), 5000));
		assertEquals("Unlike", like.jid);
		feed.onSubmitText("nice one", comment);
		assertTrue(NetFixture.logged("alice comments on post 1: nice one"));
		assertTrue(NetFixture.waitUntil(() -> bobs.state.getInt((byte) 0) == 1, 5000));

		// bob posts from another device: alice's feed is marked active (push 21), and so is the News feed
		// link of the portal in the Pages tab, until the feed is refreshed.
		m.BROWSER_SERVICE_URL = NetFixture.server.httpBase() + "/";
		AppState.getInstance().getTabBar().select(2);
		HttpRequest pages = AppState.getInstance().controller;
		assertTrue(NetFixture.waitUntil(() -> pages.page != null && pages.page.findItem("moapp:phone") != null, 8000));
		BrowserPage portal = pages.page;
		QueueEntry news = portal.findItem("moeventfeed:ShowMain"), phone = portal.findItem("moapp:phone");
		AppState.getInstance().getTabBar().select(1);
		assertTrue(NetFixture.waitUntil(() -> morange.smartui.SmartCanvas.manager.current == feed, 5000));
		Socket bob = NetFixture.secondDevice("bob", "bob123");
		assertTrue(NetFixture.waitUntil(() -> NetFixture.server.client("bob") != null, 5000));
		Vector args = new Vector();
		args.addElement("from bob's phone");
		IncomingPacket p = new IncomingPacket();
		p.putString((byte) 0, "k1");
		p.putInt((byte) 0, FeedPacket.FEED_PACKET);
		p.body = new FeedPacket().build((byte) 11, args);
		IoUtil.writePacket(bob.getOutputStream(), p.encode());
		assertTrue(NetFixture.waitUntil(() -> (feed.flags & 1) != 0, 5000));
		assertNull("the push opens no menu", feed.softKeys);
		bob.close();
		assertTrue(VmPhone.paints(portal, news, Colors.HIGHLIGHT));
		assertFalse(VmPhone.paints(portal, phone, Colors.HIGHLIGHT));
		assertTrue(feed.showMenu());
		Command refresh = (Command) feed.softKeys.commands.elementAt(0);
		assertEquals("Refresh", refresh.getLabel());
		feed.dismissCommands();
		feed.handleCommand(refresh, null);
		assertFalse(VmPhone.paints(portal, news, Colors.HIGHLIGHT));

		// The feed is saved under the user's name only.
		assertTrue(NetFixture.waitUntil(() -> RecordStore2.load("ES_alice", false) != null, 5000));
		assertNull(RecordStore2.load("ES_carol", false));
		InputStream in = new java.io.ByteArrayInputStream(RecordStore2.load("ES_alice", false));
		assertNotNull(new PostComposer(in).state.getObject((byte) 3));

		// View More, scrolled down past a long post, leaves a row in view selected.
		PostComposer.createTextPost(StringUtil.repeat('-', 40).replace("-", "a post longer than the screen; "));
		assertTrue(NetFixture.waitUntil(() -> posts(null) == 0 && feed.contentHeight > feed.getViewHeight(), 8000));
		feed.scrollTo(feed.contentHeight, false);
		feed.setFocus(-1);
		feed.openItem((QueueEntry) feed.items.lastElement());
		assertTrue(NetFixture.waitUntil(() -> feed.getFocusedItem() != null, 5000));
		assertTrue(feed.getFocusedItem().isFocusable() && feed.isInView(feed.getFocusedItem()));

		// A link in a post's text takes the focus from its row (Down) and opens as a page of the browser (Fire).
		ActionItem bobsRow = null;
		for (int i = 0; i < feed.items.size(); i++) {
			Object o = ((QueueEntry) feed.items.elementAt(i)).getPayload();
			Vector text = o instanceof PostComposer ? (Vector) ((PostComposer) o).state.getObject((byte) 0) : null;
			if (text != null && !text.isEmpty() && !StringUtil.isEmpty(((QueueEntry) text.lastElement()).getUrl()))
				bobsRow = (ActionItem) ((PostComposer) o).screen;
		}
		feed.setFocus(feed.items.indexOf(bobsRow));
		assertTrue(feed.onKeyAction(-2));
		assertTrue(bobsRow.focusedPart().getUrl().startsWith("moapp:http://"));
		assertTrue(feed.onKeyAction(-5));
		assertTrue(NetFixture.waitUntil(() -> morange.smartui.SmartCanvas.manager.current instanceof BrowserPage
				&& morange.smartui.SmartCanvas.manager.current != feed, 5000));
	}

	@Test
	public void aSecondUserOnThePhoneSeesOnlyItsOwnFeedAndFriends() throws Exception {
		AppState.getInstance().getTabBar().select(1);
		feed = FeedScreen.getInstance();
		assertNotNull(waitPost("bob"));
		assertTrue(NetFixture.waitUntil(() -> RecordStore2.load("ES_alice", false) != null, 5000));

		// carol, not bob's friend, logs in on the same phone: neither bob's post nor bob's row.
		m.logout();
		assertTrue(NetFixture.waitUntil(() -> m.communicator.thread == null, 15000));
		NetFixture.login("carol", "carol123");
		assertTrue(NetFixture.waitUntil(NetFixture::online, 8000));
		AppState.getInstance().getTabBar().select(0);
		AppState.getInstance().getTabBar().select(1);
		assertNull(find("bob"));
		assertNull(FriendManager.getInstance().getFriend(2));

		// Back as alice: her saved posts show again.
		m.logout();
		assertTrue(NetFixture.waitUntil(() -> m.communicator.thread == null, 15000));
		NetFixture.login("alice", "alice123");
		AppState.getInstance().getTabBar().select(0);
		AppState.getInstance().getTabBar().select(1);
		assertNotNull(waitPost("bob"));
	}

	/** On a first start the language menu holds back the rest of the start-up: English is chosen. */
	private static void finishFirstStart() throws Exception {
		for (int i = 0; i < 100 && StringUtil.isEmpty(Preferences.get("LANG_IDX")); i++) {
			DialogMenu d = morange.smartui.SmartCanvas.manager.current.softKeys;
			if (d != null && d.commands.size() > 1) {
				d.selectedIndex = 0;
				org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
				org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-5);
			}
			Thread.sleep(50);
		}
	}

	private PostComposer waitPost(final String author) throws Exception {
		final PostComposer[] found = new PostComposer[1];
		NetFixture.waitUntil(() -> (found[0] = find(author)) != null, 8000);
		return found[0];
	}

	private PostComposer find(String author) {
		Vector v = feed.items;
		for (int i = 0; i < v.size(); i++) {
			Object o = ((QueueEntry) v.elementAt(i)).getPayload();
			if (o instanceof PostComposer && ((PostComposer) o).state.getObject((byte) 3) != null
					&& author.equals(((PostComposer) o).state.getString((byte) 1)))
				return (PostComposer) o;
		}
		return null;
	}

	/** The posts shown without a key (local placeholders). */
	private int posts(Object key) {
		int n = 0;
		for (int i = 0; i < feed.items.size(); i++) {
			Object o = ((QueueEntry) feed.items.elementAt(i)).getPayload();
			if (o instanceof PostComposer && ((PostComposer) o).state.getObject((byte) 3) == key)
				n++;
		}
		return n;
	}

	private DeferredResultReceiver input() {
		for (int i = 0; i < feed.items.size(); i++)
			if (feed.items.elementAt(i) instanceof DeferredResultReceiver)
				return (DeferredResultReceiver) feed.items.elementAt(i);
		return null;
	}

	private static ContactRecord action(PostComposer post, int flag) {
		Vector v = (Vector) post.state.getObject((byte) 2);
		for (int i = 0; i < v.size(); i++)
			if (((ContactRecord) v.elementAt(i)).hasFlag(flag))
				return (ContactRecord) v.elementAt(i);
		return null;
	}
}
