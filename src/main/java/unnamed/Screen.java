package unnamed;

/** A screen whose held keys WorkerThread repeats. */
public interface Screen {

	int actionState(int keyCode);

	void performAction(int action);

	void afterAction();

	boolean isActive();

	boolean isBusy();

	boolean isReady();

	boolean isAnimating();
}
