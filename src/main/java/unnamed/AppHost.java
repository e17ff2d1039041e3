package unnamed;

import morange.smartui.SmartCanvas;

/** The host of the screens: the canvas shown now, whose background a new row takes. */
public final class AppHost {
	private static final AppHost instance = new AppHost();

	public final AppHost canvas = this;

	public static AppHost getInstance() {
		return instance;
	}

	/** The background colour of the screen shown now, as an Integer. */
	public Object getBackground() {
		SmartCanvas c = SmartCanvas.manager == null ? null : SmartCanvas.manager.current;
		return new Integer(c != null ? c.getBackgroundColor() : Colors.defaultBackground);
	}
}
