package unnamed;

/** Watches the input of the canvas manager; loaded by name by MORANGE. */
public interface InputListener {
	void attach(TaskHandler handler);
}
