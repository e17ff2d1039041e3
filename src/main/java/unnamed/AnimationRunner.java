package unnamed;

/**
 * Steps a value from one end to the other over a duration on its own thread, handing every step to
 * a ScriptCallback. type 0 moves evenly, 1 speeds up, 2 slows down.
 */
public final class AnimationRunner implements Runnable {

	private static final int STEP_MS = 50;

	private final ScriptCallback callback;
	private final byte type;
	private final int duration;
	private int from, to;

	public AnimationRunner(ScriptCallback callback, byte type, int duration) {
		this.callback = callback;
		this.type = type;
		this.duration = duration < 0 ? 0 : duration;
	}

	public final void start(int from, int to) {
		this.from = from;
		this.to = to;
		new Thread(this).start();
	}

	public final void run() {
		long start = System.currentTimeMillis();
		while (true) {
			long t = System.currentTimeMillis() - start;
			if (t >= duration)
				break;
			// progress in 1/1024 steps
			int p = (int) (t * 1024 / duration);
			if (type == 1)
				p = p * p / 1024;
			else if (type == 2)
				p = 1024 - (1024 - p) * (1024 - p) / 1024;
			callback.call(from + (to - from) * p / 1024, false);
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
			}
		}
		callback.call(to, true);
	}
}
