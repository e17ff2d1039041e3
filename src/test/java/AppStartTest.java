/*
 * Drives the real MIDlet in the emulator through one ordered run, so each test starts from the
 * state the one before left. The first picks Chinese, the second switches back to English, the
 * third logs in as bob, and later ones change settings, follow a native link, go idle, pause, try
 * the debug password and log out. NAME_ASCENDING makes the letter prefixes fix this order, and the
 * MIDlet is started once for the class.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;
import morange.smartui.SmartCanvas;
import unnamed.*;

/** The jobs of the MIDlet's start, home, login, settings, links, idle and debug screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {

	static MORANGE m;

	@BeforeClass
	public static void startMidlet() throws Exception {
		m = AppHarness.start();
	}

	@Test
	public void a_firstStartAsksLanguageThenShowsHome() throws Exception {
		assertEquals("Exit", m.loadingScreen.getFooter());
		DialogMenu menu = AppHarness.panel(3);
		assertNotNull("language menu", menu);
		assertEquals("中文", AppHarness.label(menu, 1));
		assertEquals("Español", AppHarness.label(menu, 2));
		// The right soft key (-7) must not close the language menu, so the same panel is still
		// there afterward.
		AppHarness.key(-7);
		assertSame(menu, AppHarness.panel(3));
		// Index 1 is the Chinese entry checked above; the home screen and the translations then
		// follow that choice.
		AppHarness.choose(menu, 1);
		assertTrue(AppHarness.waitFor(HomeScreen.getScreen()));
		assertEquals("登录", Strings.translate("Login"));
		assertTrue(m.USER_AGENT.indexOf(" Lang/zh ") > 0);
		assertTrue("no Source in the JAD", m.USER_AGENT.indexOf(" Source/") < 0);
		Preferences.load();
		// Reloading the preferences shows that the index was stored, not only held in memory.
		assertEquals("1", Preferences.get("LANG_IDX"));
	}

	@Test
	public void b_languageSettingAppliesAndTellsToRestart() throws Exception {
		SettingsMenu.open();
		BaseScreen s = (BaseScreen) SmartCanvas.manager.current;
		s.activate(AppHarness.row(s, MORANGE.S_LANG));
		DialogMenu menu = AppHarness.panel(4);
		AppHarness.choose(menu, 0);
		DialogMenu notice = AppHarness.panel(1);
		assertEquals("Changes will take effect after restarting.", notice.text);
		assertEquals("English", m.getSettingString(MORANGE.S_LANG));
		assertTrue(m.USER_AGENT.indexOf(" Lang/en ") > 0);
		Preferences.load();
		assertEquals("0", Preferences.get("LANG_IDX"));
	}

	@Test
	public void c_homeOffersLoginAndFormHashesPassword() throws Exception {
		// The stored hash for bob comes from secret, so an empty password must be refused with a
		// notice panel and secret accepted; the MIDlet then keeps the hash, not the plain text.
		String hash = new PasswordHasher().hash("secret");
		Preferences.set("PASSWORDMD5_bob", hash);
		HomeScreen.open();
		BaseScreen home = (BaseScreen) HomeScreen.getScreen();
		home.activate(AppHarness.row(home, "Login"));
		LoginForm form = (LoginForm) SmartCanvas.manager.current;
		form.username = "bob";
		form.password = "";
		form.submit();
		assertNotNull(AppHarness.panel(1));
		assertFalse(m.isAuthenticated);
		form.password = "secret";
		form.submit();
		for (int i = 0; i < 100 && !m.isAuthenticated; i++) Thread.sleep(25);
		assertTrue(m.isAuthenticated);
		assertEquals(hash, m.password);
		assertEquals("bob", Preferences.get("DEFAULT_USER"));
		// The Contacts row shows up only after login, so the test polls for it for up to 5 seconds
		// (200 × 25 ms).
		for (int i = 0; i < 200 && AppHarness.row(home, "Contacts") == null; i++) Thread.sleep(25);
		assertNotNull(AppHarness.row(home, "Contacts"));
	}

	@Test
	public void d_settingsShowValuesAndKeepChanges() throws Exception {
		SettingsMenu.open();
		BaseScreen s = (BaseScreen) SmartCanvas.manager.current;
		String[] keys = { MORANGE.S_VER, MORANGE.S_AUTO_LOGIN, MORANGE.S_PHONE_MODEL, MORANGE.S_CLOCK, MORANGE.S_VOLUME,
				MORANGE.S_VIBRATION, MORANGE.S_AUDIO_ALERT, MORANGE.S_FLASH_BACKLIGHT, MORANGE.S_BRING_TO_FOREGROUND,
				MORANGE.S_CAMERA_RESOLUTION, MORANGE.S_FONT_SIZE, MORANGE.S_IMAGE_QUALITY, MORANGE.S_LANG };
		for (int i = 0; i < keys.length; i++) {
			QueueEntry q = AppHarness.row(s, keys[i]);
			assertNotNull(keys[i], q);
			assertEquals(keys[i], m.getSettingString(keys[i]), q.hint);
		}
		boolean vib = MORANGE.cfgEnableVibration;
		// Activating the vibration row flips it, so both the check mark and the stored
		// ENABLE_VIBRATION invert what was there before.
		s.activate(AppHarness.row(s, MORANGE.S_VIBRATION));
		assertEquals(vib ? "" : "\u2713", AppHarness.row(s, MORANGE.S_VIBRATION).hint);
		s.activate(AppHarness.row(s, MORANGE.S_VOLUME));
		DialogMenu picker = AppHarness.panel(6);
		// Volume entry 1 shows as two plus signs out of five and is stored as 1.
		AppHarness.choose(picker, 1);
		assertEquals("++---", AppHarness.row(s, MORANGE.S_VOLUME).hint);
		// Turning auto login off clears its check and empties the stored DEFAULT_USER that the
		// login set to bob.
		s.activate(AppHarness.row(s, MORANGE.S_AUTO_LOGIN));
		assertEquals("", AppHarness.row(s, MORANGE.S_AUTO_LOGIN).hint);
		Preferences.load();
		assertEquals(vib ? "0" : "1", Preferences.get("ENABLE_VIBRATION"));
		assertEquals("1", Preferences.get("VOLUME"));
		assertEquals("", Preferences.getOrDefault("DEFAULT_USER", ""));
	}

	@Test
	public void e_nativeLinkAsksBeforeLeaving() throws Exception {
		m.openUrl("native:http://127.0.0.1:47180/x");
		DialogMenu d = AppHarness.panel(2);
		assertEquals("You are now leaving this application and Mobile Internet charges will be applied.", d.text);
		// Cancelling the warning keeps the application on screen instead of leaving it.
		d.listener.commandAction(BaseScreen.cancelCommand, null);
		assertNotNull(m.display.getCurrent());
	}

	@Test
	public void f_idleAfterTenMinutesAndBackOnInput() throws Exception {
		// Backdating the last input by ten minutes makes the MIDlet go idle; a key press (-1)
		// brings it back.
		SmartCanvas.manager.lastInputTime = System.currentTimeMillis() - 600000;
		for (int i = 0; i < 100 && !m.isIdle; i++) Thread.sleep(25);
		assertTrue(m.isIdle);
		AppHarness.key(-1);
		for (int i = 0; i < 100 && m.isIdle; i++) Thread.sleep(25);
		assertFalse(m.isIdle);
	}

	@Test
	public void g_pauseAndResume() throws Exception {
		m.pauseApp();
		assertTrue(m.isIdle);
		m.startApp();
		assertFalse(m.isIdle);
	}

	@Test
	public void h_debugScreenRefusesWrongPassword() throws Exception {
		m.out.show();
		m.out.onSubmitText("guess", null);
		// A wrong password must not leave the debug screen showing.
		assertNotSame(m.out, SmartCanvas.manager.current);
	}

	@Test
	public void i_logoutFromHomeMenu() throws Exception {
		HomeScreen.open();
		BaseScreen home = (BaseScreen) HomeScreen.getScreen();
		javax.microedition.lcdui.Command logout = null;
		for (int i = 0; i < home.commands.size(); i++) {
			javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) home.commands.elementAt(i);
			if ("Logout".equals(c.getLabel())) logout = c;
		}
		home.handleCommand(logout, null);
		assertFalse(m.isAuthenticated);
		assertNotNull(AppHarness.row(home, "Login"));
	}
}
