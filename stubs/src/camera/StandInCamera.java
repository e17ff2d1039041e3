// Stand-in camera: MicroEmulator gives no capture:// player, so this one hands back a generated
// JPEG picture (a gradient with the time on it) as the snapshot.
package camera;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class StandInCamera implements Player, VideoControl {

	private int state = UNREALIZED;

	/**
	 * Only width and height are read from the type string, 320 by 240 by default. The encoding it
	 * names is ignored, and a generated JPEG comes back, not a camera frame.
	 */
	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state == CLOSED || state == UNREALIZED) throw new IllegalStateException();
		int w = param(imageType, "width", 320);
		int h = param(imageType, "height", 240);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.ORANGE, w, h, Color.BLUE));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.drawString(new java.util.Date().toString(), 4, h / 2);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpeg", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
	}

	private static int param(String type, String name, int def) {
		if (type == null) return def;
		int i = type.indexOf(name + "=");
		if (i < 0) return def;
		String v = type.substring(i + name.length() + 1);
		int end = v.indexOf('&');
		return Integer.parseInt(end < 0 ? v : v.substring(0, end));
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayFullScreen(boolean fullScreenMode) {
	}

	public void setVisible(boolean visible) {
	}

	public void realize() {
		if (state == UNREALIZED) state = REALIZED;
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) state = PREFETCHED;
	}

	/**
	 * A JSR 135 Player throws IllegalStateException once it is closed; this stub moves even a
	 * closed player to STARTED.
	 */
	public void start() {
		prefetch();
		state = STARTED;
	}

	public void stop() {
		if (state == STARTED) state = PREFETCHED;
	}

	public void deallocate() {
		if (state == PREFETCHED) state = REALIZED;
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/x-capture";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener l) {
	}

	public void removePlayerListener(PlayerListener l) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return type.endsWith("VideoControl") ? this : null;
	}
}
