/*
 * Checks the contact functions that page scripts call, and an SMS invite started from a dialog.
 * The MIDlet is started once, and a server is started from a copy of the data file so that the
 * contact upload has somewhere to go. The script test runs in stages: the script itself, a pick on
 * the List it shows, and then a poll of the command panel for the upload result.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import morange.smartui.SmartCanvas;
import server.Data;
import server.PageWriter;
import server.ScriptAssembler;
import server.StandInServer;

public class PhoneContactTest {

	private static StandInServer server;

	@BeforeClass
	public static void boot() throws Exception {
		PhoneBoot.start();
		Path data = Files.createTempFile("phone", ".txt");
		Files.copy(Paths.get("stubs/data.txt"), data, StandardCopyOption.REPLACE_EXISTING);
		server = new StandInServer(new Data(data), 0, 0);
		server.start();
	}

	/** A page script adds a contact, lists the book, picks a contact and uploads the book. */
	@Test
	public void scriptPicksAContactAndUploadsTheBook() throws Exception {
		// The script adds Ann from JSON, writes the contact.getAll result into "all", and calls
		// contact.selectOne with the label picked. That label writes the choice into "out" and
		// uploads the book to the server.
		String script = String.join("\n",
				"  lds S1, \"{\\\"name\\\":\\\"Ann\\\",\\\"mobile\\\":\\\"5551\\\",\\\"home\\\":\\\"5552\\\"}\"",
				"  lds S9, \"contact.addOne\"",
				"  api S9, I1, S1",
				"  lds S9, \"contact.getAll\"",
				"  api S9, I1, S1",
				"  lds S1, \"all\"",
				"  lds S2, \"text\"",
				"  isets S1, S2, S0",
				"  ldi I1, 0",
				"  ldi I2, picked",
				"  lds S9, \"contact.selectOne\"",
				"  api S9, I1, S1",
				"  end",
				"picked:",
				"  lds S1, \"out\"",
				"  lds S2, \"text\"",
				"  isets S1, S2, S0",
				"  lds S1, \"" + server.httpBase() + "/phone/contacts\"",
				"  ldi I1, 1",
				"  ldi I2, 1",
				"  lds S9, \"contact.upload\"",
				"  api S9, I1, S1",
				"  end");
		byte[] bytes = new PageWriter("http://127.0.0.1/t", "t", false).item(PageWriter.PROMPT, 21, "all", 22, "-")
				.item(PageWriter.PROMPT, 21, "out", 22, "-").bytes();
		BrowserPage page = new BrowserPage(new HttpRequest());
		page.loadBytes(bytes, true);
		new ScriptRunner(page, new ByteArrayInputStream(ScriptAssembler.assemble(script))).run();
		// Ann's home number must appear in the listed book.
		assertTrue(page.findItem("all").getString("text").indexOf("\"5552\"") > 0);

		List list = (List) PhoneBoot.waitFor(List.class);
		int ann = -1;
		// Entries are shown as the name, a space and the mobile number.
		for (int i = 0; i < list.size(); i++) if (list.getString(i).equals("Ann 5551")) ann = i;
		assertTrue("Ann is listed with her mobile", ann >= 0);
		list.setSelectedIndex(ann, true);
		PhoneBoot.press(list, List.SELECT_COMMAND);
		// No wait comes before this check, so the pick writes "out" during the press itself.
		assertEquals("[\"name\":\"Ann\",\"email\":\"\",\"mobile\":\"5551\",\"home\":\"5552\",\"office\":\"\"]",
				page.findItem("out").getString("text"));

		DialogMenu panel = SmartCanvas.manager.shownCanvas.getCommandPanel();
		// The upload reports its result in the command panel, which is polled for up to 5 s.
		for (int i = 0; i < 200 && (panel.text == null || !panel.text.startsWith("Received ")); i++) Thread.sleep(25);
		assertTrue(panel.text, panel.text.startsWith("Received ") && panel.text.endsWith(" contacts."));
	}

	/** Yes on "Invite by SMS?" (a dialog's listener starts the invite) brings the SMS question. */
	@Test
	public void anInviteFromADialogAsksToSend() throws Exception {
		SmartCanvas c = SmartCanvas.manager.current;
		Vector yes = new Vector();
		yes.addElement(new MenuItem(0, "Yes", 1, 0, null));
		// The key press on the returned panel picks the single Yes item, which runs the listener
		// that starts the invite.
		c.showCommandsWithListener("Invite by SMS?", (command, d) -> FriendSearch.inviteBySms("5550100", "bob"), yes, 0).keyPressed(-5);
		assertEquals(Strings.translate("Send SMS to") + " 5550100?", c.softKeys == null ? null : c.softKeys.text);
	}
}
