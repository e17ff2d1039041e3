package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A button of a DialogMenu. kind: 0 plain, 1 OK, 2 Yes, 3 No, 4 Cancel, 6 Hide. The label is an
 * English key, translated when shown, unless a text was set.
 */
public class DialogCommand extends Command {
	public int kind;
	public int type;
	public int priority;
	public int sortPriority;
	public Object target;
	public Object data;
	public Object owner;
	public String label;
	public Image icon;
	protected boolean fixedText;

	public DialogCommand(int kind, String label, int commandType, int priority, Object owner) {
		super(StringUtil.nonNull(label), commandType, priority);
		this.kind = this.type = kind;
		this.priority = this.sortPriority = priority;
		this.owner = owner;
		this.target = this.data = owner;
		this.label = label;
	}

	public String getLabel() {
		return fixedText ? label : Strings.translate(label);
	}

	/** sortPriority, which callers may change to re-sort a command. */
	public int getPriority() {
		return sortPriority;
	}

	public Image getIcon() {
		return icon;
	}
}
