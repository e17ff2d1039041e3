package unnamed;

import morange.smartui.SmartCanvas;

/** The height of the soft-key bar that TaskHandler paints. */
public final class SoftKeyMetrics {
	private SoftKeyMetrics() {
	}

	public static int getHeight() {
		return SmartCanvas.manager.getFooterHeight();
	}
}
