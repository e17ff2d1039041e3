/*
 * Tests the screen framework against the running MIDlet. The test Screen records chosen commands
 * in the shared got vector and counts back presses, and recorder logs each command together with
 * its displayable. Most tests show a fresh Screen, drive it with emulated key codes and short
 * sleeps for the event thread, then check focus, panels and callbacks; the screen that was current
 * at start is shown again after all tests. Two tests lay out pages and parse the page stream
 * directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;
import org.microemu.MIDletBridge;
import morange.smartui.SmartCanvas;
import unnamed.*;

/** The rules of the screen framework: panels, soft keys, text entry, links and the page stream. */
public class UiFrameworkTest {

	static MORANGE m;
	static SmartCanvas before;
	static final Vector got = new Vector();

	/** A screen with one menu command, whose choice is recorded. */
	static class Screen extends BaseScreen {
		final Command cmd = new MenuCommand("Go", Command.SCREEN, 1);
		/**
		 * Counts handleBack calls; a negative value removes the left soft label, so the same key
		 * opens the menu instead.
		 */
		int busy;
		final Vector keys = new Vector();

		public void addCommands(Vector v) {
			addCommand(v, cmd);
			addCommand(v, MenuCommand.CANCEL_COMMAND);
			// A "-" command is a separator, which panels leave out.
			addCommand(v, new MenuCommand("-", Command.SCREEN, 2));
		}

		public boolean handleCommand(Command c, Displayable d) {
			got.addElement(c);
			return true;
		}

		public String getLeftSoftLabel() {
			return busy < 0 ? null : "Left";
		}

		public boolean handleBack() {
			busy++;
			return true;
		}

		/** Key 1 takes 1.5 s, as a slow action does. */
		public boolean onKeyAction(int keyCode) {
			keys.addElement(new Integer(keyCode));
			// Sleeping on key 1 lets a second key arrive while this one is still being handled.
			if (keyCode == javax.microedition.lcdui.Canvas.KEY_NUM1)
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			return super.onKeyAction(keyCode);
		}
	}

	static final CommandListener recorder = new CommandListener() {
		public void commandAction(Command c, Displayable d) {
			got.addElement(c);
			got.addElement(d);
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		m = AppHarness.start();
		// let the start settle (language menu or home) before a screen of ours goes on top
		for (int i = 0; i < 200 && SmartCanvas.manager.current == m.loadingScreen
				&& m.loadingScreen.softKeys == null; i++)
			Thread.sleep(25);
		before = SmartCanvas.manager.current;
	}

	@AfterClass
	public static void restore() throws Exception {
		before.show();
	}

	/** Sends a key and lets the phone's event thread handle it. */
	static void key(int k) throws Exception {
		AppHarness.key(k);
		Thread.sleep(150);
	}

	static Displayable current() throws Exception {
		Thread.sleep(150);
		return m.display.getCurrent();
	}

	static Screen show() throws Exception {
		got.removeAllElements();
		Screen s = new Screen();
		s.show();
		assertTrue(AppHarness.waitFor(s));
		return s;
	}

	@Test
	public void panelKeysSelectOrCancelAndModalIgnoresCancel() throws Exception {
		Screen s = show();
		Vector v = new Vector();
		v.addElement(new MenuCommand(0, "A", Command.SCREEN, 0, null));
		v.addElement(new MenuCommand(0, "B", Command.SCREEN, 1, null));
		// The last argument 0 gives a plain panel and 1 a modal one, as the two halves of this
		// test show.
		DialogMenu d = s.showCommandsWithListener("pick", recorder, v, 0);
		// A plain panel closes on -7 without calling the listener.
		key(-7);
		assertNull("cancel closes a plain panel", s.softKeys);
		assertTrue(got.isEmpty());

		d = s.showCommandsWithListener("pick", recorder, v, 1);
		key(-7);
		assertSame("cancel leaves a modal panel", d, s.softKeys);
		// -2 moves the selection to B and -6 chooses it; the listener gets the command and the
		// current displayable, then the panel closes.
		key(-2);
		key(-6);
		assertSame(v.elementAt(1), got.elementAt(0));
		assertSame(SmartCanvas.manager.displayable, got.elementAt(1));
		assertNull(s.softKeys);
	}

	@Test
	public void softKeysRunOnlyWhenPressedAndMenuGoesToHandleCommand() throws Exception {
		Screen s = show();
		long t = SmartCanvas.manager.lastInputTime;
		assertEquals("Left", s.getFooter());
		assertEquals(0, s.busy);
		// The 5 ms pause makes the next key's input time later than t.
		Thread.sleep(5);
		key(-6);
		assertEquals(1, s.busy);
		assertTrue("input time", SmartCanvas.manager.lastInputTime > t);

		s.busy = -1;
		assertEquals(Strings.translate("Options"), s.getFooter());
		// Without the left label, the same key opens the Options panel, which lists Go and Cancel.
		key(-6);
		DialogMenu d = AppHarness.panel(2);
		assertEquals("separators are left out", 2, d.commands.size());
		AppHarness.choose(d, 0);
		assertSame(s.cmd, got.elementAt(0));
	}

	@Test
	public void theLabelOfASelectedRowIsDrawnInTheSelectedTextColour() throws Exception {
		ActionItem button = new ActionItem(null);
		PromptItem label = new PromptItem(null, "Photo", 16);
		// The label's own colour must give way to the focused text colour when the button is
		// painted as focused.
		label.color = 0x576b95;
		Vector parts = new Vector();
		parts.addElement(label);
		button.setItems(parts);
		int h = button.layout(80);
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(80, h);
		button.paint(img.getGraphics(), 0, 0, 80, true);
		int[] px = new int[80 * h];
		img.getRGB(px, 0, 80, 0, 0, 80, h);
		boolean selected = false;
		// Any pixel in the focused text colour proves that the label was drawn in it.
		for (int i = 0; i < px.length; i++)
			selected |= (px[i] & 0xffffff) == Colors.focusedText;
		assertTrue(selected);
	}

	@Test
	public void textEntryDeliversOnOkOnlyAndRestoresTheScreen() throws Exception {
		Screen s = show();
		final Vector res = new Vector();
		ResultListener r = new ResultListener() {
			public void onSubmitText(String text, Object context) {
				res.addElement(text);
				res.addElement(context);
				res.addElement(SmartCanvas.manager.current);
			}
		};
		Object ctx = new Object();
		TextEntryBox box = new TextEntryBox("t", "abc", 10, 0, ctx);
		box.setResultReceiver(r);
		assertSame(box, current());
		box.setString("hello");
		// Back must not deliver the text, but it still returns to the test screen.
		box.commandAction(box.backCommand, box);
		assertTrue(res.isEmpty());
		assertSame(SmartCanvas.manager.displayable, current());

		box.setResultReceiver(r);
		box.commandAction(box.okCommand, box);
		assertEquals("hello", res.elementAt(0));
		assertSame(ctx, res.elementAt(1));
		// The receiver runs with the test screen already current again.
		assertSame("the screen is back before the result", s, res.elementAt(2));
	}

	@Test
	public void linksGoToTheHandlerOfTheirScheme() {
		final Vector urls = new Vector();
		BaseScreen.registerUrlHandler("uitest", new UrlHandler() {
			public boolean openUrl(String url) {
				urls.addElement(url);
				return true;
			}
		});
		assertTrue(BaseScreen.openLink("uitest:a/b"));
		assertEquals("uitest:a/b", urls.elementAt(0));
		// An unknown scheme and a string with no scheme both return false.
		assertFalse(BaseScreen.openLink("nosuch:x"));
		assertFalse(BaseScreen.openLink("plain"));
	}

	@Test
	public void aLoadedPageTakesClicksUnlessMadeNonInteractive() throws Exception {
		final Vector urls = new Vector();
		BaseScreen.registerUrlHandler("uiclick", new UrlHandler() {
			public boolean openUrl(String url) {
				urls.addElement(url);
				return true;
			}
		});
		BrowserPage page = new BrowserPage(new HttpRequest());
		QueueEntry link = page.addItem(new PromptItem(page, "go", 0, -1, -1, "uiclick:go"));
		// With empty resource tables the page is still updating, yet the link opens; after
		// setInteractive(false) it no longer does.
		page.applyResources(new Hashtable(), new Hashtable());
		assertTrue(page.isUpdating());
		page.activate(link);
		assertEquals(1, urls.size());
		page.setInteractive(false);
		page.activate(link);
		assertEquals(1, urls.size());
	}

	static QueueEntry item(PageView v, boolean inline, int w, int h) {
		QueueEntry q = new QueueEntry(v);
		q.inline = inline;
		q.width = w;
		q.height = h;
		return v.addItem(q);
	}

	@Test
	public void inlineItemsShareALineAndCellsGiveWidths() {
		PageView v = new PageView();
		// a spans 0 to 50, and b and c sit inline after it at 50 and 80. d starts a new line at
		// top 20 because b is 20 tall. e, content width minus 20, cannot fit after d's 60 pixels,
		// so it wraps to top 30, giving a height of 40.
		QueueEntry a = item(v, false, 50, 10), b = item(v, true, 30, 20), c = item(v, true, 40, 5);
		QueueEntry d = item(v, false, 60, 10), e = item(v, true, PageView.contentWidth() - 20, 10);
		assertEquals(0, a.left);
		assertEquals(50, b.left);
		assertEquals(80, c.left);
		assertEquals(0, b.top);
		assertEquals(0, c.top);
		assertEquals("the line is as tall as its tallest item", 20, d.top);
		assertEquals(0, d.left);
		assertEquals("what does not fit wraps", 30, e.top);
		assertEquals(40, v.contentHeight);

		v = new PageView();
		// The first cell carries a payload, so f fills the second cell: left 100, width 20, on the
		// same row.
		v.addItem(new LayoutCell(v).setWidth(100).setPayload(new Object()));
		v.addItem(new LayoutCell(v).setWidth(20));
		QueueEntry f = item(v, false, -1, 10);
		v.addItem(new LayoutCell(v).setRowEnd(true));
		v.relayout();
		assertEquals(100, f.left);
		assertEquals(20, f.width);
		assertEquals(0, f.top);
	}

	static void press(int k, boolean down) {
		if (down)
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k);
		else
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(k);
	}

	@Test
	public void aHeldDirectionKeyRepeatsAndQuickKeysRunOnce() throws Exception {
		Screen s = show();
		// Sixty link rows give the focus room to move while a key is held.
		for (int i = 0; i < 60; i++)
			s.addItem(new PromptItem(s, "row" + i, 0, -1, -1, "uitest:" + i));
		s.setFocus(0);
		int down = SmartCanvas.manager.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
		// Three quick press-and-release pairs move the focus exactly three rows.
		for (int i = 0; i < 3; i++) {
			press(down, true);
			press(down, false);
		}
		Thread.sleep(300);
		assertEquals(3, s.focusIndex);
		// Holding down for 800 ms must repeat past row 5, and the focus must stop moving once the
		// key is released.
		press(down, true);
		Thread.sleep(800);
		press(down, false);
		Thread.sleep(100);
		int held = s.focusIndex;
		assertTrue("repeated: " + held, held > 5);
		Thread.sleep(300);
		assertEquals("stops on release", held, s.focusIndex);
	}

	@Test
	public void aKeyPressedWhileTheLastKeyRunsIsNotLost() throws Exception {
		Screen s = show();
		// POUND is pressed while key 1 still sleeps in onKeyAction; two seconds later it must have
		// been handled as well.
		press(javax.microedition.lcdui.Canvas.KEY_NUM1, true);
		press(javax.microedition.lcdui.Canvas.KEY_POUND, true);
		Thread.sleep(2000);
		assertTrue(s.keys.contains(new Integer(javax.microedition.lcdui.Canvas.KEY_POUND)));
	}

	/**
	 * Writes one field: its tag byte, then the value as a length-prefixed block.
	 */
	static void field(ByteArrayOutputStream o, int tag, byte[] b) throws Exception {
		o.write(tag);
		IoUtil.writeBytes(o, b);
	}

	@Test
	public void pageStreamItemsAndHeader() throws Exception {
		BaseScreen page = new BaseScreen("", null, false);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Type 2 is the page header: tag 1 gives the page url and tag 5 the default target.
		o.write(2);
		field(o, 1, StringUtil.toBytes("p1"));
		field(o, 5, IoUtil.encodeInt(3));
		IoUtil.readInto(new ByteArrayInputStream(o.toByteArray()), page);
		assertEquals("p1", page.getPageUrl());
		assertEquals(3, page.defaultTarget);

		o.reset();
		// Each record is a type byte, a field count and the fields. Unknown type 99 is skipped and
		// read returns null; type 1 with three fields then yields a PromptItem.
		o.write(99);
		o.write(1);
		field(o, 22, StringUtil.toBytes("skipped"));
		o.write(1);
		o.write(3);
		field(o, 22, StringUtil.toBytes("Hi"));
		field(o, 23, StringUtil.toBytes("uitest:x"));
		field(o, 27, IoUtil.encodeInt(-1));
		ByteArrayInputStream in = new ByteArrayInputStream(o.toByteArray());
		assertNull(QueueEntry.read(page, in));
		QueueEntry q = QueueEntry.read(page, in);
		assertTrue(q instanceof PromptItem);
		assertEquals("Hi", q.getText());
		assertEquals("uitest:x", q.getUrl());
		assertEquals(-1, ((PromptItem) q).target);
		// Nothing is left over, so both records, the skipped one included, were read to their end.
		assertEquals(0, in.available());
	}
}
