package unnamed;

/** One wrapped line: a span of the original text. */
public final class TextLine {
	public static final TextLine EMPTY = new TextLine(0, 0);

	public short offset;
	public short count;

	public TextLine(int offset, int count) {
		this.offset = (short) offset;
		this.count = (short) count;
	}

	public int length() {
		return count;
	}
}
