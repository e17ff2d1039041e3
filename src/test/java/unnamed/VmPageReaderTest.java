/*
 * Writes page bytes with the server's PageWriter and passes them to BrowserPage.loadBytes, on a
 * headless phone that is started once for the class. Each test then checks what the load produced:
 * the header fields, the items in order, frames, the card and the script runner. It also checks
 * that a bad script either runs nothing or makes the load throw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.PageWriter;
import server.ScriptAssembler;

/** BrowserPage.loadBytes: the page header, every item kind, a card, frames, the script item. */
public class VmPageReaderTest {

	/**
	 * VmPhone.start points the browser service URL at an in-process server, and done puts the
	 * earlier value back for other test classes.
	 */
	@BeforeClass
	public static void phone() throws Exception {
		VmPhone.start();
	}

	@AfterClass
	public static void done() {
		VmPhone.stop();
	}

	/**
	 * Each load gets a new HttpRequest, so pages share no browser state. fresh goes straight to
	 * loadBytes, and the header-only test shows that false keeps only the header.
	 */
	private static BrowserPage load(byte[] page, boolean fresh) throws Exception {
		BrowserPage p = new BrowserPage(new HttpRequest());
		p.loadBytes(page, fresh);
		return p;
	}

	@Test
	public void readsEveryItemKind() throws Exception {
		BrowserPage page = load(new PageWriter("moapp:t", "Title", true)
				.link("a link", "moapp:x")
				.item(PageWriter.ACTION, 21, "act", 29, "Act")
				.item(PageWriter.IMAGE, 21, "img", 28, "moapp:img/a.png")
				.item(PageWriter.FRAME, 21, "frame", 23, "moapp:f")
				.item(PageWriter.FORM, 21, "go", 23, "moapp:form", 30, "POST")
				.item(PageWriter.MENU, 21, "menu", 22, "Menu", 23, "moapp:m")
				.item(9, 21, "toggle", 29, "On")
				.item(10)
				.item(11)
				.item(PageWriter.INPUT, 21, "name", 22, "Ann")
				.item(99, 21, "unknown kind")
				.script(ScriptAssembler.assemble("  end"))
				.item(PageWriter.CARD, 40, PageWriter.slot(5, "Tab", 4, "moapp:tab"))
				.text("after the card")
				.bytes(), true);

		assertEquals("moapp:t", page.getPageUrl());
		assertEquals("Title", page.defaultTitle);
		assertTrue(page.isCacheable());
		// Fourteen things are written but twelve items are expected: the script and the text after
		// the card add no entry to page.items, so the card comes last.
		Class[] kinds = { PromptItem.class, ActionItem.class, ImageSprite.class, FrameItem.class, FormItem.class,
				MenuItem2.class, ToggleItem.class, Spacer.class, Separator.class, DeferredResultReceiver.class,
				PayloadReader.class, Card.class };
		assertEquals(kinds.length, page.items.size());
		for (int i = 0; i < kinds.length; i++)
			assertEquals(kinds[i], page.items.elementAt(i).getClass());

		FormItem form = (FormItem) VmPhone.item(page, "go");
		assertTrue(form.isForm());
		assertEquals("POST", form.getMethodName());
		// A frame item is loaded hidden and is also listed in page.frames.
		QueueEntry frame = VmPhone.item(page, "frame");
		assertFalse(frame.visible);
		assertTrue(page.frames.contains(frame));
		assertEquals("Ann", VmPhone.item(page, "name").getText());
		assertNotNull(page.scriptRunner);
		Card card = (Card) page.items.lastElement();
		assertEquals("moapp:tab", ((CardSlot) card.slots.elementAt(0)).url);
		// only a card that comes first is the page's card
		assertNull(page.getTopCard());
	}

	@Test
	public void aPageThatIsNotFreshKeepsOnlyItsHeader() throws Exception {
		// The page is written as not cacheable and loaded with fresh false, so the URL is still
		// read but the text item is not added.
		BrowserPage page = load(new PageWriter("moapp:h", "Header", false).text("an item").bytes(), false);
		assertEquals("moapp:h", page.getPageUrl());
		assertTrue(page.items.isEmpty());
	}

	@Test
	public void aScriptOfAnotherVersionRunsNothing() throws Exception {
		byte[] script = ScriptAssembler.assemble("  lds S1, \"x\"\n  end");
		// Overwriting byte 3 with 2 must not stop the page from loading: the text item is still
		// there.
		script[3] = 2;
		BrowserPage page = load(new PageWriter("moapp:v", "V", false).text("still here").script(script).bytes(), true);
		assertNotNull(VmPhone.item(page, "still here"));
		// run is called on the test thread, so any exception it throws fails the test.
		page.scriptRunner.run();
	}

	@Test(timeout = 5000)
	public void aScriptCutInsideAnOperandFailsTheLoad() throws Exception {
		byte[] script = ScriptAssembler.assemble("  lds S1, \"x\"\n  end");
		try {
			// Dropping the last three bytes ends the script data early, so loadBytes must throw
			// EOFException. The fail call throws AssertionError, which this catch lets through.
			// The timeout fails the test if the read blocks instead.
			load(new PageWriter("moapp:c", "C", false).script(java.util.Arrays.copyOf(script, script.length - 3)).bytes(), true);
			fail();
		} catch (java.io.EOFException e) {
		}
	}
}
