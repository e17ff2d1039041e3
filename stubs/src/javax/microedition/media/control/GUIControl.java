// Stand-in for JSR 135's GUIControl (MicroEmulator lacks it): the members the camera code calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

	Object initDisplayMode(int mode, Object arg);
}
