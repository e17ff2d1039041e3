/*
 * Connects the chat to CameraHelper: availability passes straight through, and openCamera forwards
 * each captured photo's bytes, thumbnail and caption to the listener's sendPhoto.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** The chat's way to the camera (CameraHelper). */
public final class Dispatcher2 {

	public static boolean isCameraAvailable() {
		return CameraHelper.isAvailable();
	}

	public static void openCamera(final CameraListener listener) {
		CameraHelper.openCamera(new CaptureListener() {
			public void addPhotoPost(byte[] photoData, Image thumbnail, String caption) {
				listener.sendPhoto(photoData, thumbnail, caption);
			}
		});
	}
}
