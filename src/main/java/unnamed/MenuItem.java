package unnamed;

/** A menu entry built like MenuCommand's five-argument form. */
public class MenuItem extends MenuCommand {
	public MenuItem(int kind, String label, int commandType, int priority, Object data) {
		super(kind, label, commandType, priority, data);
	}
}
