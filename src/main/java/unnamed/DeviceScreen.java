package unnamed;

import morange.smartui.SmartCanvas;

/** The size of the phone's screen. */
public final class DeviceScreen {
	public static int width = SmartCanvas.screenWidth;
	public static int height = SmartCanvas.screenHeight;

	private DeviceScreen() {
	}
}
