package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Translation tables: /lang/<key>.txt holds "English text=translation" lines (# comments).
 * English is the default; a text missing from a table is shown as it is.
 */
public final class Strings {

	public static final String version = "1.0.0";
	public static final String versionInfo = "1.0.0 build 1";
	public static final String clientVersion = version;
	public static final String tag = "1";
	/** Appended to usernames without '@' when there is no partner domain. */
	public static String defaultDomain = "";

	private static Hashtable table = new Hashtable();
	private static String language = "en";

	private Strings() {
	}

	public static synchronized void setLanguage(String key) {
		if (StringUtil.isEmpty(key)) key = "en";
		Hashtable t = new Hashtable();
		load(t, "en");
		if (!"en".equals(key)) load(t, key);
		table = t;
		language = key;
		StringUtil.language = key;
	}

	private static void load(Hashtable t, String key) {
		Vector lines = IoUtil.readLines("/lang/" + key + ".txt");
		for (int i = 0; i < lines.size(); i++) {
			String l = (String) lines.elementAt(i);
			int eq = l.indexOf('=');
			if (eq > 0 && !l.startsWith("#")) t.put(l.substring(0, eq), l.substring(eq + 1));
		}
	}

	public static String getLanguage() {
		return language;
	}

	public static String translate(String s) {
		if (s == null) return null;
		if (table.isEmpty() && language.equals("en")) setLanguage("en");
		String t = (String) table.get(s);
		return t == null ? s : t;
	}
}
