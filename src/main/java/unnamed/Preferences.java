/*
 * Keeps all settings in a static Hashtable mirrored to record 1 of the store. load replaces the
 * table, and each set rewrites the whole record unless a beginUpdate is still open. Errors are
 * swallowed, so a failed load leaves the table empty or partly filled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/** Persistent settings: key/value pairs kept in one record of the "PREFS" record store. */
public final class Preferences {

	private static final String STORE = "PREFS";
	private static Hashtable values = new Hashtable();
	private static int updating;

	private Preferences() {
	}

	public static synchronized void load() {
		values = new Hashtable();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				// The record holds an int count, then that many pairs of writeUTF key and value.
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					String k = in.readUTF();
					values.put(k, in.readUTF());
				}
			}
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	private static synchronized void save() {
		// While a beginUpdate is open, nothing is written; the matching endUpdate saves.
		if (updating > 0) return;
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			out.writeInt(values.size());
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				out.writeUTF(k);
				// A string too long for writeUTF throws here, and the whole save is dropped.
				out.writeUTF((String) values.get(k));
			}
			byte[] data = bo.toByteArray();
			rs = RecordStore.openRecordStore(STORE, true);
			// The first save adds the record, and later saves overwrite record 1.
			if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
			else rs.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static synchronized String get(String key) {
		return (String) values.get(key);
	}

	public static String getOrDefault(String key, String def) {
		String v = get(key);
		// The default is also returned when the stored value is one that StringUtil.isEmpty counts
		// as empty.
		return StringUtil.isEmpty(v) ? def : v;
	}

	public static synchronized void set(String key, String value) {
		if (value == null) values.remove(key);
		else values.put(key, value);
		// A null value removes the key, so get returns null afterwards.
		save();
	}

	public static synchronized void beginUpdate() {
		updating++;
	}

	public static synchronized void endUpdate() {
		// The count never goes below zero. Nested brackets write only when the outermost endUpdate
		// brings it back to zero.
		if (updating > 0) updating--;
		save();
	}
}
