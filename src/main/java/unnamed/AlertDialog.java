package unnamed;

import morange.smartui.SmartCanvas;

/** A message with an OK button over the current screen. */
public final class AlertDialog {
	private AlertDialog() {
	}

	public static void show(String title, String text) {
		SmartCanvas c = SmartCanvas.manager.current;
		if (c != null)
			c.openPanel(StringUtil.isEmpty(title) ? StringUtil.nonNull(text) : title + "\n" + StringUtil.nonNull(text), 1);
	}
}
