package unnamed;

/** The submit control of a page form: url = action (empty: the page), method GET or POST. */
public class FormItem extends QueueEntry {
	public FormItem(PageView page) {
		super(page);
		focusable = true;
	}

	public boolean isForm() {
		return true;
	}

	public String getMethodName() {
		return method;
	}
}
