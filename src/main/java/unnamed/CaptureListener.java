package unnamed;

import javax.microedition.lcdui.Image;

/** Receives a picture taken with the camera for a post. */
public interface CaptureListener {

	public void addPhotoPost(byte[] photoData, Image thumbnail, String caption);
}
