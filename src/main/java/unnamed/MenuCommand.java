package unnamed;

/** A menu entry: a DialogCommand that may carry a target object and a state. */
public class MenuCommand extends DialogCommand {
	/** The closing entry of a pop-up menu: Cancel. */
	public static final MenuCommand CANCEL_COMMAND = new MenuCommand(4, "Cancel", SCREEN, 1000, null);

	/** 2 once a confirmation was given. */
	public int state;
	public String description;

	public MenuCommand(String label, int commandType, int priority) {
		super(0, label, commandType, priority, null);
	}

	public MenuCommand(int kind, String label, int commandType, int priority, Object data) {
		super(kind, label, commandType, priority, data);
	}

	/** Shows the text verbatim, untranslated. */
	public MenuCommand withText(String text) {
		label = text;
		fixedText = true;
		return this;
	}

	public MenuCommand setTarget(Object payload) {
		target = data = target = payload;
		return this;
	}

	public MenuCommand setDescription(String text) {
		description = text;
		return this;
	}
}
