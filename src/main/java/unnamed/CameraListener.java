package unnamed;

import javax.microedition.lcdui.Image;

/** Receives a picture taken with the camera for a chat. */
public interface CameraListener {

	public void sendPhoto(byte[] image, Image preview, String name);
}
