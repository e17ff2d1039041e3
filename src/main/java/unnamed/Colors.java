package unnamed;

/** The colours of the screens (0xRRGGBB). */
public final class Colors {
	public static int defaultBackground = 0xFFFFFF;
	public static int defaultBarColor = 0x3B5998;
	public static int defaultTextColor = 0xFFFFFF;
	public static int foreground = 0x000000;
	public static int text = 0x222222;
	public static int link = 0x2240A0;
	public static int divider = 0xAAAAAA;
	public static int focusStart = 0x6D84B4;
	public static int focusEnd = 0x3B5998;
	public static int focusedText = 0xFFFFFF;
	public static int selectedFill = 0xD8DFEA;
	public static int dialogBackground = 0xF2F2F2;
	public static int dialogText = 0x000000;
	/** Text of a message that was not delivered. */
	public static int undeliveredText = 0x999999;
	/** Names of chat partners. */
	public static int peerName = 0x3B5998;
	/** Highlight (e.g. a ping). */
	public static int HIGHLIGHT = 0xFF6600;

	private Colors() {
	}
}
