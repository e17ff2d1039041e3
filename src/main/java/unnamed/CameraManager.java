package unnamed;

import Main.MORANGE;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The phone's camera (JSR 135 capture). Where capture://video gives no player, the host's
 * stand-in camera is used when there is one.
 */
public final class CameraManager {

	private static final String STAND_IN = "camera.StandInCamera";
	private static CameraSettings settings;

	public static boolean isAvailable() {
		if (!MORANGE.midlet.SUPPORT_CAMERA) return false;
		if ("true".equals(System.getProperty("supports.video.capture"))) return true;
		try {
			Class.forName(STAND_IN);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/** @return null where there is no camera */
	public static synchronized CameraSettings getSettings() {
		if (settings == null && isAvailable()) {
			settings = new CameraSettings(System.getProperty("video.snapshot.encodings"));
		}
		return settings;
	}

	/** A realized capture player; the caller closes it. */
	public static Player createPlayer() throws Exception {
		Player p = null;
		try {
			p = Manager.createPlayer("capture://video");
		} catch (Exception e) {
			MORANGE.log("CM.CP: " + e);
		}
		if (p == null) {
			p = (Player) Class.forName(STAND_IN).newInstance();
		}
		p.realize();
		return p;
	}
}
