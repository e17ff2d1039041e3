/*
 * Shows the camera's live video on this canvas and turns one capture into JPEG bytes for a
 * CaptureListener. The constructor realizes a capture player, binds its video to this canvas full
 * screen, starts it and shows the canvas, remembering the screen it replaced. Capture or FIRE
 * starts a thread running run(), which takes the snapshot, closes the player, restores the earlier
 * screen and then passes the bytes and a decoded preview to the listener. Back only closes. If
 * setup throws, openCamera logs it and shows a not-supported panel instead.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import morange.smartui.SmartCanvas;

/** The camera's viewfinder: Capture (or fire) takes the picture for the listener, Back leaves. */
public final class CameraHelper extends Canvas implements CommandListener, Runnable {

	private final CaptureListener listener;
	private final Player player;
	private final VideoControl video;
	private final Displayable previous;
	private final Command capture = new Command(Strings.translate("Capture"), Command.OK, 1);
	private final Command back = new Command(Strings.translate("Back"), Command.BACK, 2);
	private boolean busy;

	/**
	 * CameraManager.getSettings returns null when there is no camera, so this checks for a camera
	 * without opening one.
	 */
	public static boolean isAvailable() {
		return CameraManager.getSettings() != null;
	}

	public static void openCamera(CaptureListener listener) {
		try {
			// The constructor puts itself on the display, so the new object need not be kept.
			new CameraHelper(listener);
		} catch (Throwable e) {
			MORANGE.log("CH.O: " + e);
			SmartCanvas.manager.shownCanvas.openPanel(Strings.translate("Your device does not support this function."), 1);
		}
	}

	private CameraHelper(CaptureListener listener) throws Exception {
		this.listener = listener;
		player = CameraManager.createPlayer();
		video = (VideoControl) player.getControl("VideoControl");
		// USE_DIRECT_VIDEO needs this Canvas as its target, so the video is painted over the
		// canvas.
		video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
		// Full screen is optional: a refusal is ignored and the default video size is kept.
		try {
			video.setDisplayFullScreen(true);
		} catch (Exception e) {
		}
		video.setVisible(true);
		player.start();
		addCommand(capture);
		addCommand(back);
		setCommandListener(this);
		// The current screen is read before setCurrent(this), so close() can return to it.
		previous = MORANGE.midlet.display.getCurrent();
		MORANGE.midlet.display.setCurrent(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.drawString(busy ? "..." : capture.getLabel(), getWidth() / 2, getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
	}

	protected void keyPressed(int keyCode) {
		if (getGameAction(keyCode) == FIRE) commandAction(capture, this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == capture) {
			// busy stops a second press from starting another snapshot thread while one is
			// running.
			if (busy) return;
			busy = true;
			repaint();
			// getSnapshot may block or ask the user, so not on the event thread.
			new Thread(this).start();
		} else {
			close();
		}
	}

	private void close() {
		player.close();
		MORANGE.midlet.display.setCurrent(previous);
	}

	public void run() {
		byte[] jpeg = null;
		try {
			try {
				jpeg = video.getSnapshot(CameraManager.getSettings().getEncoding());
			} catch (Exception e) {
				// A size the camera refuses: its own default.
				jpeg = video.getSnapshot(null);
			}
		} catch (Throwable e) {
			MORANGE.log("CH.S: " + e);
		}
		// The player is closed and the earlier screen restored before the listener runs, even when
		// the snapshot failed.
		close();
		if (jpeg != null) {
			// preview stays null if the bytes cannot be decoded; the listener still gets the raw
			// JPEG.
			Image preview = null;
			try {
				preview = Image.createImage(jpeg, 0, jpeg.length);
			} catch (Exception e) {
			}
			// The name is "IMG" plus the current milliseconds, e.g. IMG1234567.jpg.
			listener.addPhotoPost(jpeg, preview, "IMG" + System.currentTimeMillis() + ".jpg");
		}
	}
}
