package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/** Dialog fonts and images, and the icons by key (see Resources.load). */
public final class Theme {
	public static final String CHAT_ICON = "chat";
	public static final String PICTURE_PLACEHOLDER = "picture";
	public static final Theme defaultTheme = new Theme();

	public static Font normalFont, smallFont;
	/** Name font of the chat (its messages use normalFont). */
	public static Font nameFont;
	public static int textOffsetY;
	/** Height of the status bar drawn by screens. */
	public static int statusBarHeight;
	/** Size of the status icon of a group message. */
	public static int statusIconSize = 12;
	public static Image emptyImage, backgroundImage, buttonImage;
	/** Status icon of a group message. */
	public static Image groupStatusIcon;

	static void init() {
		normalFont = Resources.font;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		nameFont = Resources.titleFont;
		emptyImage = Resources.fill(1, 1, 0x01000000);
		backgroundImage = Resources.fill(480, 1, 0x80000000);
		buttonImage = Resources.fill(1, normalFont.getHeight(), 0xFFFFFF);
		groupStatusIcon = image("group");
	}

	public static Image image(Object key) {
		return Resources.load(String.valueOf(key));
	}

	public static Image selectedImage(Object key) {
		return Resources.load(key + "_sel");
	}

	public static Image dimmedImage(Object key) {
		return Resources.load(key + "_off");
	}
}
