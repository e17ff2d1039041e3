package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts, metrics and the images of the screens. The font size is the preference FONT_SIZE
 * (0 small, 1 medium, 2 large). Images are /img/<name>.png; a missing one is a blank placeholder.
 */
public final class Resources {
	public static final int CAMERA_ICON = 0, DEFAULT_BG = 1, STATUS_ICON = 2, PHOTO_ICON = 3, CLOUD_ICON = 4,
			LINK_ICON = 5;
	private static final String[] NAMES = { "camera", "feed_bg", "status", "photo", "cloud", "link" };
	public static final int STYLE_DEFAULT = 0;

	public static int sizeOffset;
	public static int fontSizeIdx = 1;
	public static Font defaultFont, font, titleFont, bodyFont, loadingFont;
	public static int lineHeight, baselineOffset, fontBaseY, fontYOffset, barHeight;
	public static Image scrollTrack, barImage, bar, placeholder, defaultIcon;
	private static final Hashtable images = new Hashtable();

	private Resources() {
	}

	public static void init() {
		fontSizeIdx = StringUtil.parseInt(Preferences.get("FONT_SIZE"), 10, 1);
		if (fontSizeIdx < 0 || fontSizeIdx > 2)
			fontSizeIdx = 1;
		int size = fontSizeIdx == 0 ? Font.SIZE_SMALL : fontSizeIdx == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
		defaultFont = font = bodyFont = loadingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
		lineHeight = font.getHeight() + 2 + sizeOffset;
		baselineOffset = (lineHeight - sizeOffset - font.getHeight()) / 2;
		fontBaseY = font.getBaselinePosition();
		fontYOffset = 0;
		barHeight = font.getHeight();
		scrollTrack = fill(3, 1, Colors.focusEnd);
		barImage = fill(480, 1, 0x444444);
		bar = fill(1, barHeight, Colors.focusStart);
		placeholder = fill(16, 16, 0xDDDDDD);
		defaultIcon = placeholder;
		Theme.init();
	}

	/** A solid image of the colour; with alpha when the colour has it. */
	static Image fill(int w, int h, int argb) {
		int[] rgb = new int[w * h];
		if ((argb & 0xFF000000) == 0)
			argb |= 0xFF000000;
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = argb;
		return Image.createRGBImage(rgb, w, h, true);
	}

	/** The image /img/<name>.png, or the placeholder; loaded once. */
	public static Image load(String name) {
		Image img = (Image) images.get(name);
		if (img == null) {
			try {
				img = Image.createImage("/img/" + name + ".png");
			} catch (Exception e) {
				img = placeholder;
			}
			if (img != null)
				images.put(name, img);
		}
		return img;
	}

	public static Image getImage(int id) {
		return load(NAMES[id]);
	}

	public static Image getResource(int id) {
		return getImage(id);
	}
}
