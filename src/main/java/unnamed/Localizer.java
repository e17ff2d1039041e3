package unnamed;

/** Translation of UI texts (the same tables as Strings). */
public final class Localizer {
	private Localizer() {
	}

	public static String get(String s) {
		return Strings.translate(s);
	}
}
