package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/** Dialog fonts and images, and the icons by key (see Resources.load). */
public final class Theme {
	public static final String CHAT_ICON = "chat";
	public static final String PICTURE_PLACEHOLDER = "picture";
	public static final String V = PICTURE_PLACEHOLDER;
	public static final Theme defaultTheme = new Theme();

	public static Font normalFont, smallFont;
	/** Message and name fonts of the chat. */
	public static Font a_4, b_3;
	public static int textOffsetY;
	/** Height of the status bar drawn by screens. */
	public static int c_4;
	/** Size of the status icon of a group message. */
	public static int b_4 = 12;
	public static Image emptyImage, backgroundImage, buttonImage;
	/** Status icon of a group message. */
	public static Image a;

	static void init() {
		normalFont = a_4 = Resources.font;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		b_3 = Resources.titleFont;
		emptyImage = Resources.fill(1, 1, 0x01000000);
		backgroundImage = Resources.fill(480, 1, 0x80000000);
		buttonImage = Resources.fill(1, normalFont.getHeight(), 0xFFFFFF);
		a = image("group");
	}

	public static Image image(Object key) {
		return Resources.load(String.valueOf(key));
	}

	public static Image a(Object key) {
		return image(key);
	}

	public static Image selectedImage(Object key) {
		return Resources.load(key + "_sel");
	}

	public static Image dimmedImage(Object key) {
		return Resources.load(key + "_off");
	}
}
