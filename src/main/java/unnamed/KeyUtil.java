package unnamed;

/** Key codes shared by the screens. */
public final class KeyUtil {
	private KeyUtil() {
	}

	/** The right soft key (action 2), clear (-8) and back (-11) cancel. */
	public static boolean isCancelKey(int keyCode, int action) {
		return action == 2 || keyCode == -8 || keyCode == -11;
	}
}
