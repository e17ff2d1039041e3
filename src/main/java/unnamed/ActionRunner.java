package unnamed;

/**
 * Runnable that activates the targeted item on its screen.
 */
public final class ActionRunner implements Runnable {
	
	private BaseScreen screen;
	private QueueEntry item;
	
	/**
	 * Call this before run; the runner may be retargeted and reused.
	 */
	public void setTarget(BaseScreen screen, QueueEntry item) {
		this.screen = screen;
		this.item = item;
	}

	public void run() {
		// With no item set, run does nothing; a set item needs a non-null screen.
		if(item != null) {
			screen.activate(item);
		}
	}

} // end of class ActionRunner
