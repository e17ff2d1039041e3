/*
 * Drives the browser end to end against the in-process server that VmPhone starts. Requests go
 * through HttpRequest with a VmPhone.Answer as listener, and await blocks until the next response
 * and gives back its BrowserPage. All tests share the MIDlet, the caches and the server's
 * accounts, so an account registered in one test stays for the tests after it. Tests that change
 * static settings, such as BROWSER_SERVICE_URL or the NetworkErrorScreen addresses, set them back
 * in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;
import morange.smartui.SmartCanvas;
import server.Accounts;

/** The browser's jobs, with pages from the stand-in server in-process. */
public class VmPageTest {

	@BeforeClass
	public static void phone() throws Exception {
		VmPhone.start();
	}

	@AfterClass
	public static void done() {
		VmPhone.stop();
	}

	/**
	 * The listener is set before send, so this request's response reaches answer. await throws
	 * AssertionError if no answer comes within ten seconds.
	 */
	private static BrowserPage open(HttpRequest browser, VmPhone.Answer answer, String url) throws Exception {
		browser.setListener(answer);
		browser.send(null, url, 0, null);
		return answer.await().page;
	}

	/**
	 * The input is found by id or text. answer must already be the listener of the page's browser,
	 * because activating the form sends the request through that browser.
	 */
	private static BrowserPage submit(BrowserPage page, String input, String text, String form, VmPhone.Answer answer)
			throws Exception {
		VmPhone.item(page, input).setText(text);
		page.activate(VmPhone.item(page, form));
		return answer.await().page;
	}

	@Test
	public void portalWithImagesLinkBackAndRefresh() throws Exception {
		HttpRequest browser = new HttpRequest();
		VmPhone.Answer answer = new VmPhone.Answer();
		BrowserPage portal = open(browser, answer, "moapp:home");
		assertNotNull(VmPhone.item(portal, "alice"));
		ImageSprite logo = (ImageSprite) VmPhone.item(portal, "logo");
		assertNotNull(logo.image);
		assertTrue(logo.image != Resources.placeholder);
		// The logo is cached under its URL resolved against the page, and the page itself is
		// stored in the record cache under its own URL.
		assertTrue(DataCache.contains(portal.resolveUrl(logo.getSrc())));
		assertTrue(RecordCache.contains("moapp:home"));

		portal.activate(VmPhone.item(portal, "A page with a script"));
		BrowserPage script = answer.await().page;
		assertEquals("moapp:script", script.getPageUrl());
		assertNotNull(script.scriptRunner);
		// browser.page can change after the answer arrives, so this polls up to 80 times 25 ms,
		// two seconds in all.
		for (int i = 0; i < 80 && browser.page != script; i++) Thread.sleep(25);
		assertSame(script, browser.page);
		// Going back returns the same portal object, not a rebuilt copy.
		browser.goBack(false);
		assertSame(portal, browser.page);

		// zed is added on the server, and the refresh must show zed in the same portal object,
		// with the result delivered on the same listener.
		Accounts.register("zed", "zed123");
		portal.handleCommand(BrowserPage.refreshCommand, null);
		answer.await();
		assertNotNull(VmPhone.item(portal, "zed"));

		portal.handleCommand(BrowserPage.homeCommand, null);
		assertSame(MORANGE.midlet.getMainScreen(), SmartCanvas.manager.current);
	}

	@Test
	public void aFetchedImageOutlivesTheStoresSweptAtExit() throws Exception {
		// The test relies on the home page showing an image at moapp:img/yan.png once yan is
		// registered.
		Accounts.register("yan", "yan123");
		open(new HttpRequest(), new VmPhone.Answer(), "moapp:home");
		String image = "moapp:img/yan.png";
		// The record store name is looked up by the cache key of the image URL. After
		// deleteStaleStores gets that name, load must still find the image.
		RecordCache.deleteStaleStores(new String[] { (String) RecordCache.storeNames.get(StringUtil.toCacheKey(image)) });
		assertNotNull(RecordCache.load(image));
	}

	@Test
	public void aTextThatGrowsMovesTheItemsBelow() throws Exception {
		BrowserPage page = open(new HttpRequest(), new VmPhone.Answer(), "moapp:script");
		QueueEntry secret = VmPhone.item(page, "secret"), name = VmPhone.item(page, "name");
		// Text wider than the screen must wrap onto more than one font line and move the name item
		// down, so setString has to lay the page out again.
		secret.setString("text", "A secret line that has grown past the width of the screen");
		assertTrue(secret.getHeight() > Resources.font.getHeight());
		assertTrue(name.top >= secret.top + secret.getHeight());
	}

	@Test
	public void backCancelsASlowLoad() throws Exception {
		// No accept is ever called: the connection waits in the backlog of one and gets no answer,
		// so the request stays busy until Back cancels it.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			HttpRequest browser = new HttpRequest();
			VmPhone.Answer answer = new VmPhone.Answer();
			browser.setListener(answer);
			browser.setCommands(null, null, true);
			browser.send(null, "http://127.0.0.1:" + silent.getLocalPort() + "/slow", 0, null);
			// Polls up to 50 times 20 ms, one second, for the request to start.
			for (int i = 0; i < 50 && !browser.isBusy(); i++)
				Thread.sleep(20);
			// Back must be handled while the load is busy. The listener then gets a null page, and
			// the browser is no longer busy.
			assertTrue(browser.page.handleBack());
			assertNull(answer.await().page);
			assertFalse(browser.isBusy());
		} finally {
			silent.close();
		}
	}

	@Test
	public void aCacheablePageOpensFromTheRecordStoreOffline() throws Exception {
		open(new HttpRequest(), new VmPhone.Answer(), "moapp:portal");
		String online = MORANGE.midlet.BROWSER_SERVICE_URL;
		// The portal was just loaded online, so it is in the record store. Pointing the service
		// URL at loopback port 1, where nothing is expected to listen, means the page can only
		// come from that store.
		MORANGE.midlet.BROWSER_SERVICE_URL = "http://127.0.0.1:1/";
		try {
			HttpRequest browser = new HttpRequest();
			VmPhone.Answer answer = new VmPhone.Answer();
			browser.setListener(answer);
			BrowserPage page = new BrowserPage(browser);
			// request fills the given page object, so answer must hand back that same instance.
			browser.request("moapp:portal", null, page, null, true, false);
			assertSame(page, answer.await().page);
			assertNotNull(VmPhone.item(page, "bob"));
			// reloading a cacheable page drops its record: it is stored back
			browser.request("moapp:portal", null, page, null, true, false);
			assertSame(page, answer.await().page);
			assertTrue(RecordCache.contains("moapp:portal"));
		} finally {
			MORANGE.midlet.BROWSER_SERVICE_URL = online;
		}
	}

	@Test
	public void aFormSendsWhatWasFilledIn() throws Exception {
		VmPhone.Answer answer = new VmPhone.Answer();
		BrowserPage portal = open(new HttpRequest(), answer, "moapp:home");
		// Down reaches the Send button, which looks focused.
		QueueEntry send = VmPhone.item(portal, "send");
		// Each step must be handled (true) until focus reaches the Send button.
		while (portal.getFocusedItem() != send)
			assertTrue(portal.onKeyAction(-2));
		// paints scrolls to the button, paints the page again and looks for Colors.selectedFill in
		// the button's row.
		assertTrue(VmPhone.paints(portal, send, Colors.selectedFill));
		BrowserPage result = submit(portal, "note", "hello there", "send", answer);
		// The server's reply echoes each field as "name = value".
		assertNotNull(VmPhone.item(result, "note = hello there"));
	}

	@Test
	public void aCardOpensItsSlotsInTheSamePage() throws Exception {
		HttpRequest browser = new HttpRequest();
		VmPhone.Answer answer = new VmPhone.Answer();
		BrowserPage page = open(browser, answer, "moapp:cards");
		Card card = browser.card;
		assertEquals(3, card.slots.size());
		// Waits up to two seconds for the page to become the current screen, so the touch goes to
		// the card that is shown.
		for (int i = 0; i < 80 && SmartCanvas.manager.current != page; i++) Thread.sleep(25);
		// the bar sits just above the soft keys
		assertTrue(card.handleTouch(0, SmartCanvas.screenHeight - SoftKeyMetrics.getHeight() - card.getHeight(), false));
		// RIGHT moves to another slot and FIRE opens it. The answer must be the same page, now at
		// moapp:script, with the same card still in place.
		assertTrue(card.handleKey(Canvas.RIGHT));
		assertTrue(card.handleKey(Canvas.FIRE));
		assertSame(page, answer.await().page);
		assertEquals("moapp:script", page.getPageUrl());
		assertSame(page, SmartCanvas.manager.current);
		assertSame(card, browser.card);
	}

	@Test
	public void aFrameIsLoadedByThePageScript() throws Exception {
		BrowserPage page = open(new HttpRequest(), new VmPhone.Answer(), "moapp:frames");
		QueueEntry frame = VmPhone.item(page, "frame1");
		// Polls up to 100 times 100 ms, ten seconds, for the page script to load frame1 and make
		// it visible.
		for (int i = 0; i < 100 && !frame.visible; i++)
			Thread.sleep(100);
		assertTrue(frame.visible);
		assertTrue(frame.getHeight() > 0);
	}

	@Test
	public void theRetryScreenShowsWhenTheServerIsDown() throws Exception {
		// With the primary address on an unreachable loopback port, showLoginForm must end on the
		// retry screen. The loop polls up to 100 times 50 ms.
		NetworkErrorScreen.primaryAddress = "127.0.0.1:1";
		NetworkErrorScreen.primaryWapUrl = "/wap/register";
		try {
			MORANGE.midlet.showLoginForm();
			for (int i = 0; i < 100 && !(SmartCanvas.manager.current instanceof NetworkErrorScreen); i++)
				Thread.sleep(50);
			assertTrue(SmartCanvas.manager.current instanceof NetworkErrorScreen);
		} finally {
			forgetRetryScreen(null, null);
		}
	}

	@Test
	public void theRetryScreenRegistersAnAccount() throws Exception {
		String address = NetworkErrorScreen.primaryAddress, wapUrl = NetworkErrorScreen.primaryWapUrl;
		// httpBase without its scheme gives the host:port form that primaryAddress holds.
		NetworkErrorScreen.primaryAddress = VmPhone.server.httpBase().substring("http://".length());
		NetworkErrorScreen.primaryWapUrl = "/wap/register";
		try {
			assertTrue(NetworkErrorScreen.ensureShown());
			NetworkErrorScreen.retry(true);
			BrowserPage page = null;
			// Polls up to ten seconds. A registry entry whose page has no items yet is not ready,
			// so it is treated as missing.
			for (int i = 0; i < 100 && page == null; i++) {
				Thread.sleep(100);
				PageEntry e = (PageEntry) PageRegistry.getInstance().pages.get("/wap/register");
				page = e == null || e.page.items.isEmpty() ? null : e.page;
			}
			assertNotNull(page);
			VmPhone.Answer answer = new VmPhone.Answer();
			// The page came from the retry screen's own request, so answer is attached to that
			// page's controller before the form is submitted.
			page.controller.setListener(answer);
			VmPhone.item(page, "user").setText("newbie");
			BrowserPage result = submit(page, "password", "secret", "register", answer);
			assertSame(SmartCanvas.manager.current, result);
			assertNotNull(VmPhone.item(result, "Account newbie is registered. You can log in now."));
			assertNotNull(Accounts.find("newbie"));
		} finally {
			forgetRetryScreen(address, wapUrl);
		}
	}

	/** The screen exists only with the JAD's RMA1/RMW1: other tests run without them. */
	private static void forgetRetryScreen(String address, String wapUrl) throws Exception {
		NetworkErrorScreen.primaryAddress = address;
		NetworkErrorScreen.primaryWapUrl = wapUrl;
		// The static field instance is cleared by reflection, so no screen built with these
		// addresses is left for later tests.
		Field instance = NetworkErrorScreen.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void theFriendSearchFindsMembers() throws Exception {
		VmPhone.Answer answer = new VmPhone.Answer();
		BrowserPage form = open(new HttpRequest(), answer, "moapp:mochat:SearchFriend");
		// "ca" occurs in carol but not in alice, so only carol may be listed.
		BrowserPage result = submit(form, "name", "ca", "search", answer);
		assertNotNull(VmPhone.item(result, "carol"));
		assertNull(VmPhone.item(result, "alice"));
	}
}
