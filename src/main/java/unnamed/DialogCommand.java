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
	public int b_3;
	public Object target;
	public Object data;
	public Object a_3;
	public Object owner;
	public String a_2;
	public Image icon;
	protected boolean fixedText;

	public DialogCommand(int kind, String label, int commandType, int priority, Object owner) {
		super(StringUtil.nonNull(label), commandType, priority);
		this.kind = this.type = kind;
		this.priority = this.b_3 = priority;
		this.owner = owner;
		this.target = this.data = this.a_3 = owner;
		this.a_2 = label;
	}

	public String getLabel() {
		return fixedText ? a_2 : Strings.translate(a_2);
	}

	/** b_3, which callers may change to re-sort a command. */
	public int getPriority() {
		return b_3;
	}

	public Image getIcon() {
		return icon;
	}
}
