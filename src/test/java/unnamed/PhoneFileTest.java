/*
 * Checks the file functions of page scripts, and what happens to a file the phone cannot open. The
 * MIDlet is started with its file system, and the first file-system root is taken as the place for
 * test files. A server is started for the upload and download. The script test picks a file
 * through the List the script shows, by choosing the root and then the file name in the same List.
 * It then polls "out" until the download reports success.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import morange.smartui.SmartCanvas;
import server.Data;
import server.PageWriter;
import server.ScriptAssembler;
import server.StandInServer;

public class PhoneFileTest {

	private static String root;
	private static StandInServer server;

	@BeforeClass
	public static void boot() throws Exception {
		PhoneBoot.start();
		root = (String) FileSystemRegistry.listRoots().nextElement();
		Path data = Files.createTempFile("phone", ".txt");
		Files.copy(Paths.get("stubs/data.txt"), data, StandardCopyOption.REPLACE_EXISTING);
		server = new StandInServer(new Data(data), 0, 0);
		server.start();
	}

	/**
	 * Selects the entry with exactly this name and presses SELECT. It fails the test if no entry
	 * matches.
	 */
	private static void choose(List list, String name) throws Exception {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(name)) {
				list.setSelectedIndex(i, true);
				PhoneBoot.press(list, List.SELECT_COMMAND);
				return;
			}
		}
		fail(name + " is not listed");
	}

	/** file.selectOne, file.uploadOne and file.downloadOne of a page script, with the server. */
	@Test
	public void scriptPicksUploadsAndDownloadsAFile() throws Exception {
		byte[] bytes = "hello phone".getBytes("UTF-8");
		FileConnectionManager files = FileConnectionFactory.getConnection();
		assertTrue(files.write("file:///" + root + "phone-test.txt", bytes));
		// An earlier run's copy is removed, so only this run's download can pass the byte
		// comparison.
		files.delete("file:///" + root + "phone-copy.txt");
		// The script filters the pick to "txt" files and takes the path of the picked file. It
		// uploads that file to /phone/files/t, downloads it back as phone-copy.txt, and writes the
		// result into "out".
		String script = String.join("\n",
				"  lds S1, \"txt\"",
				"  ldi I1, picked",
				"  ldi I2, 0",
				"  lds S9, \"file.selectOne\"",
				"  api S9, I1, S1",
				"  end",
				"picked:",
				"  stoa A1, S0",
				"  lds S2, \"path\"",
				"  getkey S2, -, -, A1, S2",
				"  lds S1, \"/phone/files/t\"",
				"  ldi I1, uploaded",
				"  lds S9, \"file.uploadOne\"",
				"  api S9, I1, S1",
				"  end",
				"uploaded:",
				"  lds S1, \"/phone/files/t\"",
				"  lds S2, \"file:///" + root + "phone-copy.txt\"",
				"  ldi I1, downloaded",
				"  lds S9, \"file.downloadOne\"",
				"  api S9, I1, S1",
				"  end",
				"downloaded:",
				"  lds S1, \"out\"",
				"  lds S2, \"text\"",
				"  isets S1, S2, S0",
				"  end");
		BrowserPage page = new BrowserPage(new HttpRequest());
		// The page's address is on the server, so the script's relative path /phone/files/t is
		// sent there.
		page.loadBytes(new PageWriter(server.httpBase() + "/t", "t", false).item(PageWriter.PROMPT, 21, "out", 22, "-").bytes(), true);
		new ScriptRunner(page, new ByteArrayInputStream(ScriptAssembler.assemble(script))).run();
		List list = (List) PhoneBoot.waitFor(List.class);
		// The List first shows the roots; choosing one refills the same List with that root's
		// files.
		choose(list, root);
		choose(list, "phone-test.txt");
		String done = "[\"path\":\"file:///" + root + "phone-copy.txt\",\"status\":0]";
		for (int i = 0; i < 200 && !done.equals(page.findItem("out").getString("text")); i++) Thread.sleep(25);
		assertEquals(done, page.findItem("out").getString("text"));
		// The downloaded copy must hold the same bytes that were written.
		assertArrayEquals(bytes, files.read("file:///" + root + "phone-copy.txt"));
	}

	/** A file that a page script opens goes to ContentOpener; this phone has nothing to open it. */
	@Test
	public void fileTheScriptRunsIsRefused() throws Exception {
		FileRunner.run("file:///" + root + "phone-test.txt");
		DialogMenu panel = SmartCanvas.manager.shownCanvas.getCommandPanel();
		// The refusal is shown in the command panel, which is polled for up to 5 s.
		for (int i = 0; i < 200 && !"The phone can not open this file".equals(panel.text); i++) Thread.sleep(25);
		assertEquals("The phone can not open this file", panel.text);
	}
}
