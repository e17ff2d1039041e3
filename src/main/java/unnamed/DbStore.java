package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/** Page-script storage: persistent key/values in the "DB" record store, and RAM-only ones. */
public final class DbStore {

	private static final String STORE = "DB";
	private static Hashtable saved;
	private static final Hashtable memory = new Hashtable();

	private DbStore() {
	}

	/** Loads the saved values when the "DB" store is among storeNames. */
	public static synchronized void initStores(String[] storeNames) {
		saved = new Hashtable();
		for (int i = 0; storeNames != null && i < storeNames.length; i++) {
			if (STORE.equals(storeNames[i])) read();
		}
	}

	private static void read() {
		byte[] data = RecordStore2.read(STORE);
		if (data == null) return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int n = in.readInt(); n > 0; n--) {
				String k = in.readUTF();
				saved.put(k, in.readUTF());
			}
		} catch (Exception e) {
			Main.MORANGE.log("DB.R: " + e);
		}
	}

	private static void write() {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			out.writeInt(saved.size());
			for (Enumeration e = saved.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				out.writeUTF(k);
				out.writeUTF((String) saved.get(k));
			}
			RecordStore2.write(STORE, bo.toByteArray());
		} catch (Exception e) {
			Main.MORANGE.log("DB.W: " + e);
		}
	}

	private static Hashtable saved() {
		if (saved == null) {
			saved = new Hashtable();
			read();
		}
		return saved;
	}

	public static synchronized void save(String key, String value) {
		if (value == null) saved().remove(key);
		else saved().put(key, value);
		write();
	}

	public static synchronized String load(String key) {
		return (String) saved().get(key);
	}

	public static synchronized void clear(String key) {
		saved().remove(key);
		write();
	}

	public static void memSave(String key, String value) {
		if (value == null) memory.remove(key);
		else memory.put(key, value);
	}

	public static String memLoad(String key) {
		return (String) memory.get(key);
	}

	public static void memClear(String key) {
		memory.remove(key);
	}
}
