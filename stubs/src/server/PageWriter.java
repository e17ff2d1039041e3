// Stand-in server: writes browser pages in the format BrowserPage.loadPage reads (see /PAGEFORMAT).
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.IoUtil;
import unnamed.StringUtil;

/**
 * A page: the header record (tags 1 url, 2 base url, 3 title, 9 cacheable ...) and then items, each
 * a u8 item code (QueueEntry.read) and one record. Values are Strings (UTF-8), Integers (i32) or
 * byte[]; a record is u8 field count, then u8 tag + u16-length block per field.
 */
public final class PageWriter {

	public static final int PROMPT = 1, ACTION = 2, IMAGE = 3, CARD = 4, FRAME = 5, SCRIPT = 6, FORM = 7, MENU = 8,
			INPUT = 12;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** The http address of the page being served (its base url). */
	static final ThreadLocal<String> base = new ThreadLocal<String>();

	public PageWriter(String url, String title, boolean cacheable) {
		record(-1, 1, url, 2, base.get() != null ? base.get() : url, 3, title, 9, cacheable ? 1 : 0);
	}

	/** An item: code, then tag, value pairs (a null value leaves the field out). */
	public PageWriter item(int code, Object... fields) {
		record(code, fields);
		return this;
	}

	public PageWriter text(String text) {
		return item(PROMPT, 22, text);
	}

	public PageWriter link(String text, String url) {
		return item(PROMPT, 22, text, 23, url);
	}

	/** The script item: the bytes go in chunks as fields 1..20. */
	public PageWriter script(byte[] code) {
		List<Object> fields = new ArrayList<Object>();
		for (int off = 0, tag = 1; off < code.length; off += 0xffff, tag++) {
			byte[] chunk = new byte[Math.min(0xffff, code.length - off)];
			System.arraycopy(code, off, chunk, 0, chunk.length);
			fields.add(tag);
			fields.add(chunk);
		}
		return item(SCRIPT, fields.toArray());
	}

	public byte[] bytes() {
		return out.toByteArray();
	}

	private void record(int code, Object... fields) {
		try {
			if (code >= 0)
				out.write(code);
			out.write(fields.length / 2 - nulls(fields));
			for (int i = 0; i < fields.length; i += 2)
				if (fields[i + 1] != null) {
					out.write((Integer) fields[i]);
					IoUtil.writeBytes(out, value(fields[i + 1]));
				}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int nulls(Object[] fields) {
		int n = 0;
		for (int i = 1; i < fields.length; i += 2)
			if (fields[i] == null)
				n++;
		return n;
	}

	static byte[] value(Object v) {
		if (v instanceof byte[])
			return (byte[]) v;
		if (v instanceof Integer)
			return IoUtil.encodeInt((Integer) v);
		return StringUtil.toBytes(String.valueOf(v));
	}

	/** One record on its own (a Card slot). */
	public static byte[] slot(Object... fields) {
		PageWriter w = new PageWriter();
		w.record(-1, fields);
		return w.bytes();
	}

	private PageWriter() {
	}

	/**
	 * Reads a form post (BrowserPage.submitForm): field action url, bytes method, u8 count + (u8 tag +
	 * field) each, then the items as (string id, string text) pairs; returns [action, method, id,
	 * text, id, text, ...].
	 */
	static List<String> readForm(byte[] body) throws IOException {
		InputStream in = new ByteArrayInputStream(body);
		List<String> r = new ArrayList<String>();
		r.add(StringUtil.fromBytes(IoUtil.readBytes(in)));
		r.add(StringUtil.fromBytes(IoUtil.readBytes(in)));
		for (int n = in.read(); n > 0; n--) {
			in.read();
			IoUtil.readBytes(in);
		}
		while (in.available() > 0) {
			r.add(StringUtil.fromBytes(IoUtil.readBytes(in)));
			r.add(in.available() > 0 ? StringUtil.fromBytes(IoUtil.readBytes(in)) : "");
		}
		return r;
	}
}
