package unnamed;

/** Translated texts by key; the same tables as Strings. */
public final class Lang {

	private Lang() {
	}

	public static String get(String key) {
		return Strings.translate(key);
	}
}
