package unnamed;

import javax.microedition.lcdui.Image;

/** A file's bytes with its name, type and a preview when it is a picture. */
public final class FileEntry {

	public byte[] data;
	public Image icon;
	public String name;
	public String mimeType;

	public FileEntry(byte[] data) {
		this.data = data;
	}

	public FileEntry(String name, byte[] data) {
		this.data = data;
		this.name = name;
		this.mimeType = mimeTypeOf(name);
	}

	private static String mimeTypeOf(String name) {
		String ext = name == null ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
		if (ext.equals("png") || ext.equals("gif") || ext.equals("bmp")) return "image/" + ext;
		return "application/octet-stream";
	}
}
