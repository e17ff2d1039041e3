package unnamed;

import javax.microedition.lcdui.Image;

import morange.smartui.smartview.VM.MoArray;

/**
 * phone.uploadImage: a picture from the camera (or a picture file where there is none) becomes
 * the binary that the page's next form submit sends. The callback gets {"name", "size",
 * "status" 0/1}.
 */
public final class ImagePicker implements CaptureListener {

	private final ScriptRunner runner;
	private final int callback;
	private final int width;

	private ImagePicker(ScriptRunner runner, int callback, int width) {
		this.runner = runner;
		this.callback = callback;
		this.width = width;
	}

	public static void pick(HttpRequest controller, ScriptRunner runner, int callback, String width) {
		ImagePicker p = new ImagePicker(runner, callback, StringUtil.parseInt(width, 10, 640));
		if (CameraHelper.isAvailable()) CameraHelper.openCamera(p);
		else FileDialog.pickImage(p);
	}

	public void addPhotoPost(byte[] photoData, Image thumbnail, String caption) {
		FileEntry file = new FileEntry(caption, photoData);
		IoUtil.parseBody(file, 0xffff, width);
		BrowserPage page = (BrowserPage) runner.view;
		MoArray res = new MoArray();
		res.put("name", caption);
		res.put("size", new Integer(file.data == null ? 0 : file.data.length));
		res.put("status", new Integer(file.data == null ? 1 : 0));
		if (file.data != null) {
			page.binaryName = caption;
			page.binaryBody = file.data;
		}
		FileDialog.reply(runner, callback, res, false);
	}
}
