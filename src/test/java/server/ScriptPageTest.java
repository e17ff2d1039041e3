/*
 * Loads the server's script page into a headless browser page, drives its buttons, dialogs, keys
 * and taps, and checks what the script writes to the item "out". One server per class runs on a
 * temporary copy of the data file. The MIDlet's browser service URL points at that server, so the
 * page's requests reach it. Every test starts with open(), which loads a new page and waits for
 * the script's first output before acting on it.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;
import morange.smartui.smartview.VM.MoArray;
import unnamed.BrowserPage;
import unnamed.DialogMenu;
import unnamed.Friend;
import unnamed.FriendManager;
import unnamed.QueueEntry;

/** The script page of the stand-in server, run as the browser runs it: one test a job. */
public class ScriptPageTest {

	private static StandInServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		// Boots the headless phone and the MIDlet before anything reads MORANGE.midlet;
		// ScriptFixture.init returns at once if a MIDlet already exists.
		ScriptFixture.init();
		// The server gets its own temporary copy, so anything it writes never lands in
		// stubs/data.txt.
		Path data = Files.createTempFile("script", ".txt");
		Files.copy(Paths.get("stubs/data.txt"), data, StandardCopyOption.REPLACE_EXISTING);
		// Both ports are 0, the same call FriendPeer.server makes for a server on free ports.
		server = new StandInServer(new Data(data), 0, 0);
		server.start();
		// The trailing slash lets the page append its request paths straight onto the server's
		// HTTP base.
		MORANGE.midlet.BROWSER_SERVICE_URL = server.httpBase() + "/";
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * A fresh BrowserPage on each call, so no test sees another test's items, only what the page
	 * itself stores.
	 */
	private static BrowserPage open() throws Exception {
		BrowserPage p = ScriptFixture.load(WebPages.scriptPage());
		p.show();
		long end = System.currentTimeMillis() + 3000;
		// "Saved note" is the first line when a note was saved earlier (see
		// savedNoteIsThereOnTheNextLoad); after 3000 ms the loop gives up and the test's own
		// assertion reports what "out" holds.
		while (!out(p).startsWith("Ready") && !out(p).startsWith("Saved note") && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return p;
	}

	private static String out(BrowserPage p) {
		return ScriptFixture.text(p, "out");
	}

	private static void click(BrowserPage p, String id) {
		p.activate(p.findItem(id));
	}

	/** Presses the button of the open dialog that has this label. */
	private static void press(BrowserPage p, String label) {
		// The dialog's buttons are the soft-key menu's commands; the listener is called with a
		// null displayable, just as the page's own soft keys pass it.
		DialogMenu d = p.softKeys;
		for (int i = 0; i < d.commands.size(); i++) {
			Command c = (Command) d.commands.elementAt(i);
			if (label.equals(c.getLabel())) {
				d.listener.commandAction(c, null);
				return;
			}
		}
		// Listing the commands in the message shows which labels the dialog offered.
		throw new AssertionError("no button " + label + " in " + d.commands);
	}

	@Test
	public void startCountsVisitsInAPageVariable() throws Exception {
		BrowserPage p = open();
		assertEquals("Visits: 1", ScriptFixture.text(p, "visits"));
		assertEquals(1, p.getPageInt("visits"));
	}

	@Test
	public void messageBoxAndProgressBox() throws Exception {
		BrowserPage p = open();
		click(p, "msg");
		press(p, "No");
		assertEquals("You chose No", out(p));
		// The progress box is answered the same way as the message box, through its "Cancel"
		// button.
		click(p, "progress");
		press(p, "Cancel");
		assertEquals("Progress cancelled", out(p));
	}

	@Test
	public void requestAnswerIsShown() throws Exception {
		BrowserPage p = open();
		p.findItem("name").setString("text", "Ann");
		click(p, "ask");
		// The expected count comes from Accounts itself, so the test still holds when the data
		// file's user list changes.
		assertEquals("Hello Ann, the server has " + Accounts.names().size() + " users", out(p));
	}

	@Test
	public void keyAndTouchHooks() throws Exception {
		BrowserPage p = open();
		p.onKey(Canvas.KEY_NUM5);
		assertTrue(out(p), out(p).startsWith("Key "));
		// Reusing the key text the script printed keeps the touch check independent of how the
		// script renders a key code.
		String key = out(p).substring(4);
		p.onTap(10, 20);
		assertEquals("Touch 10,20 after key " + key, out(p));
	}

	@Test
	public void savedNoteIsThereOnTheNextLoad() throws Exception {
		BrowserPage p = open();
		p.findItem("name").setString("text", "milk");
		click(p, "save");
		assertEquals("Saved: milk", out(p));
		// The second open() is a new page, so "Saved note: milk" can only come from storage that
		// outlived the first page.
		p = open();
		assertEquals("Saved note: milk", out(p));
		click(p, "load");
		assertEquals("Loaded: milk", out(p));
	}

	@Test
	public void itemVisibilityAndFocus() throws Exception {
		BrowserPage p = open();
		QueueEntry secret = p.findItem("secret");
		click(p, "toggle");
		assertEquals(0, secret.getInt("visible"));
		click(p, "toggle");
		assertEquals(1, secret.getInt("visible"));
		click(p, "focus");
		assertEquals("Focused: name", out(p));
		assertEquals("name", p.getFocusedItem().id);
	}

	@Test
	public void countdownThread() throws Exception {
		BrowserPage p = open();
		click(p, "timer");
		// The two waits are 2500 and 4000 ms long, so the whole countdown has at most 6.5 s to
		// finish.
		assertEquals("Countdown 2", ScriptFixture.await(p, "out", "Countdown 2", 2500));
		assertEquals("Countdown over", ScriptFixture.await(p, "out", "Countdown over", 4000));
	}

	@Test
	public void openUrlLoadsThePortal() throws Exception {
		BrowserPage p = open();
		click(p, "open");
		long end = System.currentTimeMillis() + 5000;
		BrowserPage last = p;
		// The portal loads on another thread: the loop waits until the controller's newest page is
		// a different page and has items, for up to 5 s.
		while ((last == p || last.items.size() == 0) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			last = (BrowserPage) p.controller.pages.lastElement();
		}
		assertEquals("moapp:portal", last.getPageUrl());
		assertTrue(last.items.size() > 0);
	}

	@Test
	public void vibrateBeepAndPhoneInfo() throws Exception {
		BrowserPage p = open();
		click(p, "buzz");
		assertEquals("Buzz", out(p));
		click(p, "info");
		assertTrue(out(p), out(p).startsWith("Screen " + unnamed.DeviceScreen.width + "x"));
	}

	@Test
	public void friendList() throws Exception {
		// Adding uid 4242 makes sure the list has a first entry; the expected text is built from
		// the same visible-friends array the script reads.
		FriendManager.getInstance().addFriend(new Friend(4242, "Bob"));
		MoArray all = FriendManager.getInstance().getVisibleFriends();
		BrowserPage p = open();
		click(p, "friends");
		assertEquals(all.size() + " friends, first: " + MoArray.textOf(MoArray.arrayOf(all.get(0)).getByKey("name")), out(p));
	}

	@Test
	public void loginApi() throws Exception {
		BrowserPage p = open();
		p.findItem("name").setString("text", "Nobody");
		// An unknown name with an empty password is refused at once, with no wait.
		p.findItem("pass").setString("text", "");
		click(p, "login");
		assertEquals("Login refused", out(p));
		p.findItem("name").setString("text", "Alice");
		p.findItem("pass").setString("text", "secret");
		click(p, "login");
		assertEquals("Logging in as Alice", out(p));
		long end = System.currentTimeMillis() + 2000;
		// The login finishes on another thread, so defaultUser is polled for up to 2 s; the name
		// typed as "Alice" is expected back in lower case.
		while (!"alice".equals(MORANGE.midlet.defaultUser) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("alice", MORANGE.midlet.defaultUser);
	}
}
