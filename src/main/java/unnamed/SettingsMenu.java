/*
 * Builds and shows the one settings screen and saves what its pickers choose. open reuses a single
 * instance, but build clears and re-adds the rows each time, so rows that depend on the current
 * state appear or disappear to match it. Each row is an ActionItem that carries its setting key in
 * url. The picker factories seed a SelectItem with the current index. pickerHandler receives the
 * finished picker, branches on its tag to store the index as a string preference and apply it,
 * then asks the shown screen to redraw its values.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import Main.MORANGE;
import morange.smartui.SmartCanvas;

/**
 * The settings screen: one row per "$:" key, its value beside it (MORANGE.getSettingString);
 * choosing a row runs MORANGE.openUrl. Pickers report back to pickerHandler, which saves.
 */
public final class SettingsMenu extends BaseScreen {

	public static final String[] fontSizeNames = { "Small", "Medium", "Large" };
	public static final String[] clockNames = { "24-hour", "12-hour" };

	/** Applies and saves the choice of a settings picker (SelectItem). */
	public static final CommandListener pickerHandler = new CommandListener() {
		public void commandAction(Command c, Displayable d) {
			// The command's data must be a SelectItem, or the cast throws; selected is an index
			// into that picker's names.
			SelectItem item = (SelectItem) ((MenuCommand) c).data;
			int i = item.selected;
			if (MORANGE.S_VOLUME.equals(item.tag)) {
				MORANGE.midlet.volumeIdx = i;
				Preferences.set("VOLUME", String.valueOf(i));
			} else if (MORANGE.S_CLOCK.equals(item.tag)) {
				Preferences.set("CLOCK", String.valueOf(i));
				MORANGE.midlet.updateTime();
			} else if (MORANGE.S_FONT_SIZE.equals(item.tag)) {
				Preferences.set("FONT_SIZE", String.valueOf(i));
				// The new index is set before Resources.init and the reloads after it, so they all
				// work from the new size.
				Resources.fontSizeIdx = i;
				Resources.init();
				SmartCanvas.initResources();
				QueueEntry.reload();
				SmartCanvas.refreshManager();
			} else if (MORANGE.S_IMAGE_QUALITY.equals(item.tag)) {
				MailHandler.imageQualityIndex = i;
				Preferences.set("IMAGE_QUALITY", String.valueOf(i));
			}
			// This runs after every branch, even when the tag matches none; only a BaseScreen can
			// refresh, so other canvases are skipped.
			if (SmartCanvas.manager.shownCanvas instanceof BaseScreen) ((BaseScreen) SmartCanvas.manager.shownCanvas).refreshSettings();
		}
	};

	private static SettingsMenu instance;

	public static SelectItem clockPicker() {
		// Only a stored "1" selects 12-hour; a missing or other value selects index 0, 24-hour.
		return new SelectItem("Clock", clockNames, "1".equals(Preferences.get("CLOCK")) ? 1 : 0);
	}

	public static SelectItem volumePicker() {
		return new SelectItem("Volume", MORANGE.VOLUME_TEXTS, MORANGE.midlet.volumeIdx);
	}

	public static SelectItem fontSizePicker() {
		return new SelectItem("Font Size", fontSizeNames, Resources.fontSizeIdx);
	}

	/** Opens the settings screen, its rows built afresh. */
	public static void open() {
		if (instance == null) instance = new SettingsMenu();
		// Rebuilding on every open keeps conditional rows such as Auto Login and Auto Run in step
		// with the current state.
		instance.build();
		instance.show();
	}

	private SettingsMenu() {
		super("", null, false);
	}

	private void build() {
		MORANGE m = MORANGE.midlet;
		setTitleText(Strings.translate("Settings"));
		// Clearing first keeps a reopened screen from holding each row twice.
		clear();
		add("Version", MORANGE.S_VER);
		if (m.DISPLAY_AUTO_LOGIN && m.isAuthenticated) add("Auto Login", MORANGE.S_AUTO_LOGIN);
		add("Phone Model", MORANGE.S_PHONE_MODEL);
		add("Clock", MORANGE.S_CLOCK);
		if (!m.HIDE_AUDIO_SETTINGS) {
			add("Volume", MORANGE.S_VOLUME);
			add("Audio Alert", MORANGE.S_AUDIO_ALERT);
		}
		add("Vibration", MORANGE.S_VIBRATION);
		add("Flash Backlight", MORANGE.S_FLASH_BACKLIGHT);
		add("Bring to Foreground", MORANGE.S_BRING_TO_FOREGROUND);
		if (!m.HIDE_CAMERA_SETTINGS) add("Camera Resolution", MORANGE.S_CAMERA_RESOLUTION);
		add("Font Size", MORANGE.S_FONT_SIZE);
		add("Image Quality", MORANGE.S_IMAGE_QUALITY);
		if (MORANGE.bbMgr != null) add("Auto Run", MORANGE.S_AUTO_RUN);
		// The Language row appears only when the setting string differs from the key S_LANG
		// itself.
		if (!MORANGE.S_LANG.equals(m.getSettingString(MORANGE.S_LANG))) add("Language", MORANGE.S_LANG);
		refreshSettings();
	}

	private void add(String label, String key) {
		ActionItem item = new ActionItem(this);
		item.setLabel(Strings.translate(label));
		item.url = key;
		addItem(item);
	}
}
