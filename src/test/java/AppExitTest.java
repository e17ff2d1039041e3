import static org.junit.Assert.*;

import org.junit.Test;

import Main.MORANGE;
import org.microemu.MIDletBridge;
import unnamed.Preferences;

/** Exit from the "Loading..." screen's soft key ends the MIDlet. */
public class AppExitTest {

	@Test
	public void loadingScreenExitQuits() throws Exception {
		MORANGE m = AppHarness.start();
		assertEquals("Exit", m.loadingScreen.getFooter());
		m.loadingScreen.isBusy();
		assertEquals("0", Preferences.get("IsRunning"));
		assertNotSame(m, MIDletBridge.getCurrentMIDlet());
	}
}
