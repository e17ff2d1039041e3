package unnamed;

/** Splits a string at any of the separator characters; empty tokens are skipped. */
public final class Tokenizer {

	private final String text;
	private final String sep;
	private int pos;

	public Tokenizer(String s, String sep) {
		this.text = s == null ? "" : s;
		this.sep = sep;
	}

	/** The next token, or null when none is left. */
	public String nextToken() {
		int n = text.length();
		while (pos < n && sep.indexOf(text.charAt(pos)) >= 0) pos++;
		if (pos >= n) return null;
		int start = pos;
		while (pos < n && sep.indexOf(text.charAt(pos)) < 0) pos++;
		return text.substring(start, pos);
	}
}
