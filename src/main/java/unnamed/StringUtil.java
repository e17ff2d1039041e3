/*
 * Small helpers for comparing, splitting, joining, trimming and converting strings, with UTF-8
 * byte conversion, URL encoding, hex parsing and cache-key building. Each method decides on its
 * own what a null string gives, as its code shows. language holds the current translation key,
 * which Strings.setLanguage writes.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/** Null-safe string helpers; text is UTF-8 on the wire and in stores. */
public final class StringUtil {
	public static String language = "en";

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean areEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean sameName(String a, String b) {
		return areEqual(a, b);
	}

	public static boolean textEquals(String a, String b, boolean ignoreCase) {
		if (a == null || b == null) return a == b;
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	public static boolean startsWith(String s, String prefix) {
		return s != null && prefix != null && s.startsWith(prefix);
	}

	public static int indexOf(String s, String sub, int from) {
		return s == null || sub == null ? -1 : s.indexOf(sub, from);
	}

	/** Case-insensitive indexOf. */
	public static int indexOfIgnoreCase(String s, String sub, int from) {
		// Both strings are lowercased, so from and the returned index refer to the lowercased copy
		// of s.
		return s == null || sub == null ? -1 : s.toLowerCase().indexOf(sub.toLowerCase(), from);
	}

	public static int parseInt(String s, int radix, int def) {
		if (s == null) return def;
		try {
			// Surrounding spaces are trimmed, and bad digits or overflow return def; for example,
			// parseInt(" 1f", 16, 0) gives 31.
			return Integer.parseInt(s.trim(), radix);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static String parseFlag(String s) {
		// Only exactly "1" counts; "true" or " 1" give "".
		return "1".equals(s) ? "1" : "";
	}

	public static String[] split(String s, String sep) {
		if (s == null) return new String[0];
		if (isEmpty(sep)) return new String[] { s };
		Vector v = new Vector();
		int start = 0, i;
		while ((i = s.indexOf(sep, start)) >= 0) {
			v.addElement(s.substring(start, i));
			start = i + sep.length();
		}
		// The part after the last separator is always added, so "a,,b" gives a, "", b; "a," gives
		// a, ""; and "" gives one empty element.
		v.addElement(s.substring(start));
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	public static String join(Vector v, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; v != null && i < v.size(); i++) {
			if (i > 0) sb.append(sep);
			// Each element is appended through its string form; a null vector gives "".
			sb.append(v.elementAt(i));
		}
		return sb.toString();
	}

	public static String orDefault(String s, String def) {
		return isEmpty(s) ? def : s;
	}

	public static String firstNonEmpty(String[] v) {
		for (int i = 0; i < v.length; i++)
			if (!isEmpty(v[i])) return v[i];
		// v itself must not be null; null comes back when every entry is null or empty.
		return null;
	}

	public static String clean(String s) {
		return s == null ? null : s.trim();
	}

	public static String nonNull(String s) {
		return s == null ? "" : s;
	}

	public static String lowerCase(String s) {
		return s == null ? "" : s.toLowerCase();
	}

	public static String truncate(String s, int max) {
		// A max at or beyond the length returns s unchanged; a negative max throws.
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	public static String shorten(String s) {
		s = nonNull(s);
		// A string longer than 40 becomes its first 37 characters plus "...", exactly 40 in all.
		return s.length() > 40 ? s.substring(0, 37) + "..." : s;
	}

	public static String concat(String a, String b) {
		return nonNull(a) + nonNull(b);
	}

	public static String scoped(String key, String base) {
		// For example, scoped("k", "b") gives "b#k"; a null side becomes empty.
		return nonNull(base) + "#" + nonNull(key);
	}

	public static String repeat(char c, int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) sb.append(c);
		return sb.toString();
	}

	public static String removeSuffix(String s, String suffix) {
		return s != null && suffix != null && suffix.length() > 0 && s.endsWith(suffix)
				? s.substring(0, s.length() - suffix.length()) : s;
	}

	public static String replace(String s, String from, String to) {
		// An empty from returns s, since indexOf("") would match at every position and never
		// advance; a null to deletes the matches.
		if (s == null || isEmpty(from)) return s;
		StringBuffer sb = new StringBuffer();
		int start = 0, i;
		while ((i = s.indexOf(from, start)) >= 0) {
			sb.append(s.substring(start, i)).append(nonNull(to));
			start = i + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	public static void fillEmpty(String[] v) {
		for (int i = 0; v != null && i < v.length; i++) v[i] = "";
	}

	public static byte[] toBytes(String s) {
		if (s == null) return new byte[0];
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform's default encoding when UTF-8 is unsupported.
			return s.getBytes();
		}
	}

	public static String fromBytes(byte[] b) {
		if (b == null) return null;
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	/** The stored password form (32 hex digits of MD5) as its 16 raw bytes. */
	public static byte[] passwordToBytes(String hex) {
		hex = nonNull(hex);
		// With an odd length the last digit is dropped; each pair is read in base 16, and a pair
		// that is not hex becomes 0, so "ff" gives the byte -1.
		byte[] r = new byte[hex.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) parseInt(hex.substring(2 * i, 2 * i + 2), 16, 0);
		return r;
	}

	/** URL-encodes s (UTF-8, %XX). */
	public static String urlEncode(String s) {
		byte[] b = toBytes(s);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// The mask gives 0 to 255, because Java bytes are signed.
			int ch = b[i] & 0xff;
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| ch == '-' || ch == '_' || ch == '.' || ch == '*') {
				sb.append((char) ch);
			} else {
				// Writes the high nibble, then the low one, so a space (32) becomes "%20" and each
				// UTF-8 byte of a non-ASCII character is escaped separately.
				sb.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
			}
		}
		return sb.toString();
	}

	/** A key safe for record-store and file names (at most 32 chars). */
	public static String toCacheKey(String url) {
		if (url == null) return null;
		// A short key with no '/' or ':' is used as it is; any other goes through PasswordHasher.
		if (url.length() <= 32 && url.indexOf('/') < 0 && url.indexOf(':') < 0) return url;
		return new PasswordHasher().hash(url);
	}
}
