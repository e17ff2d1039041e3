package unnamed;

import java.util.TimerTask;

import Main.MORANGE;

/** The 30-second tick: refreshes the clock text and the free-memory figure. */
public final class TickTask extends TimerTask {

	public void run() {
		MORANGE.midlet.updateTime();
		MORANGE.midlet.updateFreeMemory();
	}
}
