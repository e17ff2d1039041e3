package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * The base item of a PageView/BaseScreen.
 *
 * Page stream (read by read()):  u8 item code, then one record (IoUtil.readRecord: u8 field
 * count, then u8 tag + u16-length block per field).
 *   item codes  1 PromptItem  2 ActionItem (container when field 40 is 1)  3 ImageSprite
 *               4 Card  5 FrameItem  6 PayloadReader (the script data)  7 FormItem
 *               8 MenuItem2  9 ToggleItem  10 Spacer  11 Separator  12 DeferredResultReceiver
 *               (a text input; its label is the prompt)
 *   common tags (strings UTF-8, ints big-endian of any width up to 8 bytes)
 *               21 id  22 text  23 url  24 flags  25 layout  26 color  27 target  28 src
 *               29 label  30 method  31 height  32 width  33 inline (1)  34 visible (0 hides)
 *               35 focusable (1)  36 align  37 background colour
 *   subclasses use tags 40 and up (see each); tags 1..20 are free for PayloadReader's chunks.
 */
public class QueueEntry extends Asset implements Record {
	public static int DEFAULT_FLAGS = 0;

	public PageView page;
	public String id;
	public String text;
	public String url;
	public String label;
	public String method;
	public String tag;
	/** A value shown at the right end of the row, e.g. a setting's. */
	public String hint;
	public Object payload;
	public int flags;
	public int layout;
	public int align;
	public int color = -1;
	public int backgroundColor = -1;
	public int target = -1;
	public boolean inline;
	public boolean visible = true;
	public boolean focusable;
	/** Marked by FeedScreen on a new post: PageView draws a mark at the row's right end. */
	public boolean active;
	public int width = -1;
	public int height = -1;
	public int margin;
	/** The sort key of rows placed with BaseScreen.insertItem (ascending). */
	public long timestamp;
	public boolean added;
	private Hashtable props;

	public QueueEntry(PageView page, int flags) {
		this.page = page;
		this.flags = flags;
	}

	public QueueEntry(PageView page) {
		this(page, DEFAULT_FLAGS);
	}

	/** Reads one item of a page stream; an unknown code gives null. */
	public static QueueEntry read(PageView page, InputStream in) throws IOException {
		int code = in.read();
		QueueEntry item;
		switch (code) {
		case 1: item = new PromptItem(page, ""); break;
		case 2: item = new ActionItem(page); break;
		case 3: item = new ImageSprite(page, 0, 0); break;
		case 4: item = new Card(page); break;
		case 5: item = new FrameItem(page); break;
		case 6: return new PayloadReader(page, in);
		case 7: item = new FormItem(page); break;
		case 8: item = new MenuItem2(page); break;
		case 9: item = new ToggleItem(page, "", -1, true, (byte) 0); break;
		case 10: item = new Spacer(page); break;
		case 11: item = new Separator(page, 1); break;
		case 12: item = new DeferredResultReceiver(page, null, null, null, 1000, 0, false, -1); break;
		default:
			if (code < 0)
				throw new IOException("eof");
			IoUtil.readRecord(in, new QueueEntry(page));
			return null;
		}
		IoUtil.readRecord(in, item);
		return item;
	}

	/** Bumped by reload(): items lay out again after a language or font change. */
	public static int generation;

	public static void reload() {
		generation++;
	}

	public void readField(byte tag, byte[] data) throws IOException {
		switch (tag) {
		case 21: id = StringUtil.fromBytes(data); break;
		case 22: setText(StringUtil.fromBytes(data)); break;
		case 23: url = StringUtil.fromBytes(data); break;
		case 24: flags = IoUtil.decodeInt(data); break;
		case 25: layout = IoUtil.decodeInt(data); break;
		case 26: color = IoUtil.decodeInt(data); break;
		case 27: target = IoUtil.decodeInt(data); break;
		case 28: setProperty("src", StringUtil.fromBytes(data)); break;
		case 29: label = StringUtil.fromBytes(data); break;
		case 30: method = StringUtil.fromBytes(data); break;
		case 31: height = IoUtil.decodeInt(data); break;
		case 32: width = IoUtil.decodeInt(data); break;
		case 33: inline = IoUtil.decodeInt(data) != 0; break;
		case 34: visible = IoUtil.decodeInt(data) != 0; break;
		case 35: focusable = IoUtil.decodeInt(data) != 0; break;
		case 36: align = IoUtil.decodeInt(data); break;
		case 37: backgroundColor = IoUtil.decodeInt(data); break;
		}
	}

	/** Form serialisation: the item's name and value as two strings. */
	public void write(OutputStream out) throws IOException {
		IoUtil.writeBytes(out, StringUtil.toBytes(id));
		IoUtil.writeBytes(out, StringUtil.toBytes(getText()));
	}

	// ---- layout and painting ----

	public Font getFont() {
		return Resources.font;
	}

	/** Works out the height for the given width; returns it. */
	public int layout(int w) {
		return height >= 0 ? height : Resources.lineHeight;
	}

	public void paint(Graphics g, int x, int y, int w, boolean focused) {
		paintFocus(g, x, y, w, focused);
		String s = getText();
		if (s == null || s.length() == 0)
			s = label;
		if (s != null) {
			g.setFont(getFont());
			g.setColor(color >= 0 ? color : Colors.text);
			g.drawString(s, x + margin, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** An item that has the focus and takes it is filled like a selected link. */
	protected void paintFocus(Graphics g, int x, int y, int w, boolean focused) {
		if (focused && isFocusable()) {
			g.setColor(Colors.selectedFill);
			g.fillRect(x, y, w, getHeight());
		}
	}

	public boolean isFocusable() {
		return focusable || !StringUtil.isEmpty(url);
	}

	public void refreshLayout() {
		if (page != null)
			page.relayout();
	}

	public void setPosition(short x, short y) {
		left = x;
		top = y;
	}

	public void setTop(int y) {
		top = (short) y;
	}

	public void setBounds(int x, int y, int w, int h) {
		left = (short) x;
		top = (short) y;
		width = w;
		height = h;
	}

	public int getHeight() {
		return height < 0 ? layout(PageView.contentWidth()) : height;
	}

	/** The natural width of the item in a row, at most avail. */
	public int getWidthIn(int avail) {
		String s = getText();
		return s == null ? avail : Math.min(avail, getFont().stringWidth(s) + 2 * margin + 4);
	}

	public int getWidth() {
		return width < 0 ? PageView.contentWidth() : width;
	}

	// ---- state ----

	public String getUrl() {
		return url;
	}

	public QueueEntry setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getText() {
		return text;
	}

	public void setText(String s) {
		text = s;
		if (page != null)
			page.relayout();
	}

	public QueueEntry setLabel(String s) {
		label = s;
		return this;
	}

	public String getMethod() {
		return method;
	}

	public void setTimestamp(long t) {
		timestamp = t;
	}

	public void setFlags(int f) {
		flags = f;
	}

	public void setLayout(int l) {
		layout = l;
	}

	public QueueEntry setAlign(int a) {
		align = a;
		return this;
	}

	public void setVisible(boolean v) {
		visible = v;
		if (page != null)
			page.relayout();
	}

	public void setActive(boolean v) {
		active = v;
		if (page != null)
			page.redraw();
	}

	public void setMargin(int m) {
		margin = m;
	}

	public Object getPayload() {
		return payload;
	}

	public void markAdded() {
		added = true;
	}

	/** Default activation: opens the item's link. */
	public void activate() {
		if (url != null)
			PageView.openLink(url);
	}

	public void open() {
		if (page instanceof BaseScreen)
			((BaseScreen) page).activate(this);
		else
			activate();
	}

	public QueueEntry copy(String newId) {
		QueueEntry q = new QueueEntry(page, flags);
		copyInto(q);
		q.id = newId;
		return q;
	}

	protected void copyInto(QueueEntry q) {
		q.text = text;
		q.url = url;
		q.label = label;
		q.method = method;
		q.tag = tag;
		q.payload = payload;
		q.layout = layout;
		q.align = align;
		q.color = color;
		q.backgroundColor = backgroundColor;
		q.target = target;
		q.inline = inline;
		q.visible = visible;
		q.focusable = focusable;
		q.width = width;
		q.height = height;
		q.margin = margin;
		if (props != null)
			for (java.util.Enumeration e = props.keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				q.setProperty((String) k, props.get(k));
			}
	}

	// ---- named properties (page scripts and styles) ----

	private void setProperty(String key, Object value) {
		if (props == null)
			props = new Hashtable();
		if (value == null)
			props.remove(key);
		else
			props.put(key, value);
	}

	public void setProperty(String key, String value) {
		setProperty(key, (Object) value);
	}

	public void setProperty(String key, int value) {
		setInt(key, value);
	}

	public String getString(String key) {
		if ("text".equals(key))
			return StringUtil.nonNull(getText());
		if ("url".equals(key))
			return StringUtil.nonNull(url);
		if ("id".equals(key))
			return StringUtil.nonNull(id);
		if ("label".equals(key))
			return StringUtil.nonNull(label);
		Object o = props == null ? null : props.get(key);
		return o == null ? "" : o.toString();
	}

	public void setString(String key, String value) {
		if ("text".equals(key))
			setText(value);
		else if ("url".equals(key))
			url = value;
		else if ("label".equals(key))
			label = value;
		else
			setProperty(key, (Object) value);
		if (page != null)
			page.redraw();
	}

	public int getInt(String key) {
		if ("visible".equals(key))
			return visible ? 1 : 0;
		if ("color".equals(key))
			return color;
		if ("x".equals(key))
			return left;
		if ("y".equals(key))
			return top;
		if ("width".equals(key))
			return getWidth();
		if ("height".equals(key))
			return getHeight();
		if ("flags".equals(key))
			return flags;
		Object o = props == null ? null : props.get(key);
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		return o == null ? 0 : StringUtil.parseInt(o.toString(), 10, 0);
	}

	public void setInt(String key, int value) {
		if ("visible".equals(key))
			setVisible(value != 0);
		else if ("color".equals(key))
			color = value;
		else if ("x".equals(key))
			left = (short) value;
		else if ("y".equals(key))
			top = (short) value;
		else if ("width".equals(key))
			width = value;
		else if ("height".equals(key))
			height = value;
		else if ("flags".equals(key))
			flags = value;
		else
			setProperty(key, new Integer(value));
		if (page != null)
			page.redraw();
	}

	// ---- the short names ----

	public QueueEntry setPayload(Object o) {
		payload = o;
		return this;
	}

	public QueueEntry setId(String key) {
		id = key;
		return this;
	}

	public String getId() {
		return id;
	}

	public QueueEntry setTag(String t) {
		tag = t;
		return this;
	}

	public int getOuterWidth() {
		return getWidth() + 2 * margin;
	}
}
