package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Popups for incoming messages, and the sent messages still waiting for their delivery report. */
public final class Notifier {
	/** A sent message that is still unreported after this long, while the phone is offline, is shown as failed. */
	public static long timeout = 60000L;
	private static final Hashtable pending = new Hashtable();
	private static Avatar shownFor;

	private Notifier() {
	}

	/** Keeps a sent event's callback until a status report (65) names its message id. */
	public static void onSent(byte type, Vector v, final String key, final Callback cb) {
		if (key == null)
			return;
		if (type == 65) {
			pending.remove(key);
			return;
		}
		if (cb == null)
			return;
		pending.put(key, cb);
		MORANGE.midlet.THE_TIMER.schedule(new TimerTask() {
			public void run() {
				if (pending.remove(key) != null && cb.status == 0 && !MORANGE.midlet.communicator.online) {
					cb.status = 4;
					if (cb.owner != null)
						cb.owner.updateChat();
				}
			}
		}, timeout);
	}

	/** A report came for this message. */
	public static void delivered(String key) {
		pending.remove(key);
	}

	public static void show(String text, Image icon, Avatar target) {
		shownFor = target;
		MessageOverlay.showMessage(text, 3000);
	}

	public static void dismiss(Avatar target) {
		if (shownFor == target) {
			shownFor = null;
			MessageOverlay.clearMessage();
		}
	}
}
