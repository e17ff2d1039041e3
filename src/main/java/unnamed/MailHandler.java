package unnamed;

import morange.component.Component;

/** Holds the image-quality choice that uploads and form submissions send (PREFIX_BYTES). */
public final class MailHandler implements Component {

	/** JPEG quality sent for each image-quality index (low, medium, high). */
	public static final byte[] PREFIX_BYTES = { 40, 70, 90 };
	public static int imageQualityIndex = 1;

	private static MailHandler instance;
	private String user;

	public static synchronized MailHandler getInstance() {
		if (instance == null) {
			instance = new MailHandler();
			imageQualityIndex = StringUtil.parseInt(Preferences.get("IMAGE_QUALITY"), 10, 1) % PREFIX_BYTES.length;
		}
		return instance;
	}

	public void setText(String s) {
		user = s;
	}

	public void activate() {
	}

	public void buildOfflineContents() {
	}

	public void deactivate() {
	}

	public String toString() {
		return "MH:" + user;
	}
}
