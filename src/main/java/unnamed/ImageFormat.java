package unnamed;

/** The file type of pictures taken for a chat. */
public final class ImageFormat {
	public static String getFileExtension() {
		return "jpg";
	}
}
