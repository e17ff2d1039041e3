import unnamed.InputListener;
import unnamed.TaskHandler;

/** The InputListener that MORANGE loads by name on plain MIDP: it watches nothing more. */
public class ey implements InputListener {
	public void attach(TaskHandler handler) {
	}
}
