// Stand-in for JSR 135's VideoControl (MicroEmulator lacks it): the members the camera code calls.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

	int USE_DIRECT_VIDEO = 1;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
