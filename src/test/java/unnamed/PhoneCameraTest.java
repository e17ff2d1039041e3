/*
 * Exercises the camera paths of the MIDlet running headless: the resolution setting, a snapshot
 * delivered to a chat listener, and a page script that takes a picture for its form. The MIDlet is
 * started once for the class. The snapshot tests wait for the viewfinder screen, press its Capture
 * command, and then either wait on a callback or poll the page.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;
import morange.smartui.SmartCanvas;
import server.PageWriter;
import server.ScriptAssembler;

public class PhoneCameraTest {

	@BeforeClass
	public static void boot() throws Exception {
		PhoneBoot.start();
	}

	/** Settings, Camera Resolution: the menu lists the sizes and the one picked is kept. */
	@Test
	public void resolutionMenuKeepsTheChoice() throws Exception {
		assertNotNull("the stand-in camera makes settings", CameraManager.getSettings());
		MORANGE.midlet.openUrl(MORANGE.S_CAMERA_RESOLUTION);
		DialogMenu menu = SmartCanvas.manager.shownCanvas.getCommandPanel();
		Vector items = menu.commands;
		Command pick = null;
		for (int i = 0; i < items.size(); i++) {
			if (((Command) items.elementAt(i)).getLabel().startsWith("640x480")) pick = (Command) items.elementAt(i);
		}
		assertNotNull("640x480 is offered", pick);
		// The menu's listener is called directly with a null displayable, as the panel does not
		// need one here.
		menu.listener.commandAction(pick, null);
		// Preferences are reloaded so that the check reads the stored choice, not only the value
		// in memory.
		Preferences.load();
		assertEquals("640x480", MORANGE.midlet.getSettingString(MORANGE.S_CAMERA_RESOLUTION));
	}

	/** Chat, Send a Picture: the camera's snapshot reaches the chat at the chosen size. */
	@Test
	public void snapshotReachesTheChat() throws Exception {
		// Holds the image bytes, the preview and the file name, and serves as the monitor for the
		// wait below.
		final Object[] got = new Object[3];
		Dispatcher2.openCamera(new CameraListener() {
			public void sendPhoto(byte[] image, Image preview, String name) {
				synchronized (got) {
					got[0] = image;
					got[1] = preview;
					got[2] = name;
					got.notifyAll();
				}
			}
		});
		CameraHelper viewfinder = (CameraHelper) PhoneBoot.waitFor(CameraHelper.class);
		// Holding the lock across the press and the wait means a callback on another thread cannot
		// notify before the wait starts. The wait gives up after 10 s.
		synchronized (got) {
			PhoneBoot.press(viewfinder, PhoneBoot.command(viewfinder, "Capture"));
			got.wait(10000);
		}
		assertTrue(((byte[]) got[0]).length > 0);
		Image preview = (Image) got[1];
		// The preview's size, written as width x height, must equal the current resolution text.
		assertEquals(CameraManager.getSettings().getResolutionText(), preview.getWidth() + "x" + preview.getHeight());
		assertTrue(((String) got[2]).endsWith(".jpg"));
		assertFalse("the viewfinder is closed", PhoneBoot.current() instanceof CameraHelper);
	}

	/** phone.uploadImage: the snapshot becomes the binary the page's next form sends. */
	@Test
	public void scriptTakesAPictureForItsForm() throws Exception {
		// The script calls phone.uploadImage with "320" and the address of the label taken. The
		// code at that label writes S0 into the text of the item "out".
		String script = String.join("\n",
				"  lds S1, \"320\"",
				"  ldi I1, taken",
				"  lds S9, \"phone.uploadImage\"",
				"  api S9, I1, S1",
				"  end",
				"taken:",
				"  lds S1, \"out\"",
				"  lds S2, \"text\"",
				"  isets S1, S2, S0",
				"  end");
		BrowserPage page = new BrowserPage(new HttpRequest());
		// The page holds one prompt item named "out", whose text starts as "-" so that a change
		// shows the callback ran.
		page.loadBytes(new PageWriter("http://127.0.0.1/t", "t", false).item(PageWriter.PROMPT, 21, "out", 22, "-").bytes(), true);
		new ScriptRunner(page, new ByteArrayInputStream(ScriptAssembler.assemble(script))).run();
		CameraHelper viewfinder = (CameraHelper) PhoneBoot.waitFor(CameraHelper.class);
		PhoneBoot.press(viewfinder, PhoneBoot.command(viewfinder, "Capture"));
		// Polls for up to 200 × 25 ms until the script replaces "-".
		for (int i = 0; i < 200 && "-".equals(page.findItem("out").getString("text")); i++) Thread.sleep(25);
		assertNotNull(page.binaryBody);
		assertTrue(page.binaryName.endsWith(".jpg"));
		assertEquals("[\"name\":\"" + page.binaryName + "\",\"size\":" + page.binaryBody.length + ",\"status\":0]",
				page.findItem("out").getString("text"));
	}
}
