package unnamed;

/** Splits a string at any of the separator characters; empty tokens are skipped. */
public final class Tokenizer {

	private final String s;
	private final String sep;
	private int pos;

	public Tokenizer(String s, String sep) {
		this.s = s == null ? "" : s;
		this.sep = sep;
	}

	/** The next token, or null when none is left. */
	public String nextToken() {
		int n = s.length();
		while (pos < n && sep.indexOf(s.charAt(pos)) >= 0) pos++;
		if (pos >= n) return null;
		int start = pos;
		while (pos < n && sep.indexOf(s.charAt(pos)) < 0) pos++;
		return s.substring(start, pos);
	}
}
