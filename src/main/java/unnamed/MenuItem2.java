package unnamed;

/** A page item shown as a menu entry (view.addMenuItem); choosing it opens it like a link. */
public class MenuItem2 extends QueueEntry {
	public MenuItem2(PageView page) {
		super(page);
		visible = false;
	}
}
