/*
 * Holds one static message and draws it as a bar above the status-bar and soft-key areas. Setting
 * or clearing the message requests a repaint, and showMessage schedules a clear on the shared
 * timer after duration milliseconds.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import morange.smartui.SmartCanvas;

public final class MessageOverlay {

	private static String message;

	private MessageOverlay() {
	}

	public static void setMessage(String msg) {
		message = msg;
		SmartCanvas.manager.refresh();
	}

	public static void showMessage(String msg, long duration) {
		setMessage(msg);

		final TimerTask task = new TimerTask() {
			public final void run() {
				MessageOverlay.clearMessage();
			}
		};

		MORANGE.midlet.THE_TIMER.schedule(task, duration);
	}

	public static void clearMessage() {
		message = null;
		SmartCanvas.manager.refresh();
	}

	public static void drawMessage(Graphics g) {
		// read once, the timer may clear the message meanwhile
		String msg = message;
		if (msg == null) {
			message = null;
			return;
		}

		Image bar = Resources.barImage;
		final int msgHeight = Resources.barHeight * 2;
		SmartCanvas cl = SmartCanvas.manager.shownCanvas;

		int tlPad = (cl == null) ? 0 : cl.getPaddingTop();
		int sbHeight = StatusBarMetrics.getHeight();
		int softkeyHeight = SoftKeyMetrics.getHeight();
		// Example: screen 320, status bar 20, soft keys 30 and top padding 10 give slot 260; with
		// barHeight 16 the bar spans 32 rows from y 228, and the text sits at 236.
		int slot = SmartCanvas.screenHeight - sbHeight - softkeyHeight - tlPad;
		int y = slot - msgHeight;
		int textY = y + ((msgHeight - Resources.barHeight) / 2);

		for (int i = y; i < y + msgHeight; i++) {
			g.drawImage(bar, 0, i, 0);
		}

		g.setColor(0xffffff);
		g.setFont(Resources.font);
		int w = Resources.font.stringWidth(msg);
		int textX = (SmartCanvas.screenWidth - w) / 2;
		// Text wider than the screen gives a negative centre, so x is clamped to 0 and the text
		// runs off the right edge.
		g.drawString(msg, Math.max(textX, 0), textY + Resources.fontYOffset, 0);
	}
}
