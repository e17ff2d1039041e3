package unnamed;

/** Small helpers. */
public final class Utils {
	private static long lastId;

	private Utils() {
	}

	/** Whether the point is inside the rectangle. */
	public static boolean contains(int px, int py, int x, int y, int w, int h) {
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	/** An id not handed out before, also across runs (time based). */
	public static synchronized long nextId() {
		lastId = Math.max(lastId + 1, System.currentTimeMillis());
		return lastId;
	}
}
