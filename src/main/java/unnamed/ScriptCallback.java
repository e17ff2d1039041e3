package unnamed;

/** Runs a script callback with I0 = value and I1 = 1 on the last call. */
public final class ScriptCallback {

	private final ScriptRunner runner;
	private final int callbackId;

	public ScriptCallback(ScriptRunner runner, int callbackId) {
		this.runner = runner;
		this.callbackId = callbackId;
	}

	public final void call(int value, boolean last) {
		runner.endScript();
		runner.frame.count = callbackId;
		runner.frame.intSlots[0] = value;
		runner.frame.intSlots[1] = last ? 1 : 0;
		runner.run();
	}
}
