/*
 * Holds a small ordered collection that is a list and a string-keyed map at once, for the script
 * VM. It also converts itself to and from a bracketed text form. The parser walks the text with a
 * one-element int array as a shared cursor, so parseInto and parseValue can recurse into nested
 * arrays and advance the same position. Accessors either act on this instance by index or key, or
 * are static helpers that read an entry returned by get or getByKey.
 */
package morange.smartui.smartview.VM;

import java.util.Vector;

/**
 * The script VM's ordered list/map. Every entry is an Object[2] {key String or null, value String,
 * Integer or MoArray}. Text form: [entry,entry,...] where an entry is value or "key":value, a value
 * is "text" (\" \\ \n escaped), an integer or a nested [...]; '{' '}' are read as '[' ']'.
 */
public class MoArray {

	/**
	 * Entries stay in insertion order. Parsing appends without checking keys, so parsed text can
	 * hold duplicate keys; key lookups then see only the first one.
	 */
	private Vector entries = new Vector();

	public MoArray() {
	}

	/**
	 * Leading whitespace is skipped. If the text does not then start with '[' or '{', the array
	 * stays empty, and text after the closing bracket is ignored.
	 */
	public MoArray(String text) {
		if (text != null) {
			int[] pos = new int[1];
			skip(text, pos);
			if (pos[0] < text.length() && (text.charAt(pos[0]) == '[' || text.charAt(pos[0]) == '{'))
				parseInto(this, text, pos);
		}
	}

	public int size() {
		return entries.size();
	}

	public Object[] get(int index) {
		if (index < 0 || index >= entries.size())
			return null;
		return (Object[]) entries.elementAt(index);
	}

	/**
	 * Linear search for the first match. Unkeyed entries never match, so a null key always gives
	 * -1.
	 */
	private int indexOf(String key) {
		for (int i = 0; i < entries.size(); i++) {
			Object k = ((Object[]) entries.elementAt(i))[0];
			if (k != null && k.equals(key))
				return i;
		}
		return -1;
	}

	public Object[] getByKey(String key) {
		int i = indexOf(key);
		return i < 0 ? null : (Object[]) entries.elementAt(i);
	}

	public boolean containsKey(String key) {
		return indexOf(key) >= 0;
	}

	/**
	 * Because indexOf(null) is -1, put(null, v) always appends a new unkeyed entry.
	 */
	public void put(String key, Object value) {
		int i = indexOf(key);
		if (i >= 0)
			((Object[]) entries.elementAt(i))[1] = value;
		else
			entries.addElement(new Object[] { key, value });
	}

	public void set(int index, Object value) {
		if (index >= 0 && index < entries.size())
			((Object[]) entries.elementAt(index))[1] = value;
	}

	public void removeAt(int index) {
		if (index >= 0 && index < entries.size())
			entries.removeElementAt(index);
	}

	public void removeKey(String key) {
		int i = indexOf(key);
		if (i >= 0)
			entries.removeElementAt(i);
	}

	public void add(Object value) {
		entries.addElement(new Object[] { null, value });
	}

	/**
	 * An index above size is clamped to the end. A negative index reaches insertElementAt, which
	 * throws.
	 */
	public void insert(int index, Object value) {
		if (index > entries.size())
			index = entries.size();
		entries.insertElementAt(new Object[] { null, value }, index);
	}

	/** 0 no entry, 1 String, 2 Integer, 3 MoArray. */
	public static int typeOf(Object entry) {
		if (entry == null)
			return 0;
		Object v = ((Object[]) entry)[1];
		if (v instanceof Integer)
			return 2;
		if (v instanceof MoArray)
			return 3;
		return 1;
	}

	public static String keyOf(Object entry) {
		return entry == null ? null : (String) ((Object[]) entry)[0];
	}

	public static String textOf(Object entry) {
		if (entry == null)
			return null;
		Object v = ((Object[]) entry)[1];
		return v == null ? null : v.toString();
	}

	/**
	 * A String value is trimmed and parsed. A non-numeric string, a null value or a MoArray value
	 * all end in a caught exception and give 0.
	 */
	public static int intOf(Object entry) {
		if (entry == null)
			return 0;
		Object v = ((Object[]) entry)[1];
		if (v instanceof Integer)
			return ((Integer) v).intValue();
		try {
			return Integer.parseInt(((String) v).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A String value is parsed anew on every call, so changes to the returned array are not stored
	 * back into the entry.
	 */
	public static MoArray arrayOf(Object entry) {
		if (entry == null)
			return null;
		Object v = ((Object[]) entry)[1];
		if (v instanceof MoArray)
			return (MoArray) v;
		return v instanceof String ? new MoArray((String) v) : null;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		write(sb);
		return sb.toString();
	}

	/**
	 * An Integer is written bare and a String quoted, so each keeps its type when the text is
	 * parsed again. For example, Integer 12 becomes 12 and String "12" becomes "12" with quotes. A
	 * null value is written as "" and comes back as an empty String.
	 */
	private void write(StringBuffer sb) {
		sb.append('[');
		for (int i = 0; i < entries.size(); i++) {
			Object[] e = (Object[]) entries.elementAt(i);
			if (i > 0)
				sb.append(',');
			if (e[0] != null) {
				quote(sb, (String) e[0]);
				sb.append(':');
			}
			if (e[1] instanceof MoArray)
				((MoArray) e[1]).write(sb);
			else if (e[1] instanceof Integer)
				sb.append(e[1]);
			else
				quote(sb, e[1] == null ? "" : e[1].toString());
		}
		sb.append(']');
	}

	/**
	 * Only quote, backslash and newline are escaped; other control characters are written as they
	 * are.
	 */
	private static void quote(StringBuffer sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else
				sb.append(c);
		}
		sb.append('"');
	}

	/**
	 * Treats every char up to and including space as whitespace, so tabs and line breaks are
	 * skipped too.
	 */
	private static void skip(String s, int[] pos) {
		while (pos[0] < s.length() && s.charAt(pos[0]) <= ' ')
			pos[0]++;
	}

	// pos is at '[' or '{'; reads up to and including the closing bracket.
	private static void parseInto(MoArray array, String s, int[] pos) {
		// Steps past the opening bracket. If the closing bracket is missing, parsing stops at the
		// end of the text and keeps the entries already read.
		pos[0]++;
		while (true) {
			skip(s, pos);
			if (pos[0] >= s.length())
				return;
			char c = s.charAt(pos[0]);
			if (c == ']' || c == '}') {
				pos[0]++;
				return;
			}
			if (c == ',') {
				pos[0]++;
				continue;
			}
			// Recorded before parseValue moves the cursor, so a key can be told apart from a bare
			// word.
			boolean quoted = c == '"';
			Object value = parseValue(s, pos);
			skip(s, pos);
			String key = null;
			if (pos[0] < s.length() && s.charAt(pos[0]) == ':') {
				pos[0]++;
				// Any value followed by ':' becomes the key; e.g. [5:"x"] gives key "5" with value
				// "x".
				key = quoted || value instanceof String ? value.toString() : String.valueOf(value);
				skip(s, pos);
				value = parseValue(s, pos);
			}
			array.entries.addElement(new Object[] { key, value });
		}
	}

	private static Object parseValue(String s, int[] pos) {
		char c = s.charAt(pos[0]);
		if (c == '[' || c == '{') {
			MoArray a = new MoArray();
			parseInto(a, s, pos);
			return a;
		}
		StringBuffer sb = new StringBuffer();
		if (c == '"') {
			pos[0]++;
			// Backslash-n becomes a newline and any other escaped char is kept literally, which
			// undoes quote(). An unterminated string runs to the end of the text.
			while (pos[0] < s.length() && (c = s.charAt(pos[0]++)) != '"') {
				if (c == '\\' && pos[0] < s.length()) {
					c = s.charAt(pos[0]++);
					if (c == 'n')
						c = '\n';
				}
				sb.append(c);
			}
			return sb.toString();
		}
		// A bare word runs up to , : ] or } and is trimmed. " 42 " becomes Integer 42, while "a b"
		// stays the String "a b".
		while (pos[0] < s.length() && ",:]}".indexOf(c = s.charAt(pos[0])) < 0) {
			sb.append(c);
			pos[0]++;
		}
		String word = sb.toString().trim();
		try {
			return new Integer(Integer.parseInt(word));
		} catch (Exception e) {
			return word;
		}
	}
}
