package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An input row: activating it opens a TextEntryBox; the text entered is kept, passed to the
 * receiver set, and then the page's submitComposer and input-finished hook run.
 */
public class DeferredResultReceiver extends QueueEntry implements ResultListener {
	public String title;
	public int maxSize;
	public int constraints;
	public boolean extras;
	private ResultListener receiver;

	public DeferredResultReceiver(PageView page, String name, String title, String text, int maxSize,
			int constraints, boolean extras, int flags) {
		super(page, flags < 0 ? DEFAULT_FLAGS : flags);
		this.id = name;
		this.title = title;
		this.text = text;
		this.maxSize = maxSize;
		this.constraints = constraints;
		this.extras = extras;
		this.focusable = true;
	}

	public void setResultReceiver(ResultListener r) {
		receiver = r;
	}

	/** Opens the text box for this row. */
	public void openTextBox() {
		new TextEntryBox(StringUtil.orDefault(title, StringUtil.nonNull(label)), text, maxSize, constraints, this).setExtrasVisible(extras)
				.setResultReceiver(this);
	}

	public void activate() {
		openTextBox();
	}

	public void onSubmitText(String s, Object context) {
		text = s;
		if (receiver != null)
			receiver.onSubmitText(s, this);
	}

	public void onResultHandled() {
		if (page instanceof BaseScreen) {
			((BaseScreen) page).submitComposer(this);
			((BaseScreen) page).inputFinished(this);
		}
		refreshLayout();
	}

	public int layout(int w) {
		height = Resources.lineHeight + 6;
		return height;
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
		g.setColor(0xffffff);
		g.fillRect(x + 2, y + 1, w - 4, height - 2);
		g.setColor(focused ? Colors.focusStart : Colors.divider);
		g.drawRect(x + 2, y + 1, w - 5, height - 3);
		String t = text;
		boolean empty = StringUtil.isEmpty(t);
		if (empty)
			t = StringUtil.orDefault(getString("textOnEmpty"), StringUtil.nonNull(label));
		g.setFont(Resources.font);
		g.setColor(empty ? Colors.divider : Colors.text);
		g.drawString(t, x + 5, y + 3, Graphics.TOP | Graphics.LEFT);
	}
}
