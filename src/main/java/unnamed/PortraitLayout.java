package unnamed;

import morange.smartui.SmartCanvas;

/** Width of the portrait column beside chat bubbles. */
public final class PortraitLayout {
	/** A tenth of the screen width, at least 24 and at most 48 pixels. */
	public static int getWidth() {
		return Math.max(24, Math.min(48, SmartCanvas.screenWidth/10));
	}
}
