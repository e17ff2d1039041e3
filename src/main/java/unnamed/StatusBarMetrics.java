package unnamed;

/** The height of the phone's own status bar over the canvas: none in full-screen mode. */
public final class StatusBarMetrics {
	private StatusBarMetrics() {
	}

	public static int getHeight() {
		return 0;
	}
}
