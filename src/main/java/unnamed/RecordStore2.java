package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * One byte array per record store, kept in its record 1. The boolean of the three-argument forms
 * marks a cache store; RMS keeps both alike.
 */
public final class RecordStore2 {

	private RecordStore2() {
	}

	/** The stored bytes, or null when the store is absent or unreadable. */
	public static synchronized byte[] read(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	public static synchronized void write(String name, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (data == null) data = new byte[0];
			if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
			else rs.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			log("RS2.W: " + name + " " + e);
		} finally {
			close(rs);
		}
	}

	public static synchronized void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void log(String s) {
		Main.MORANGE.log(s);
	}

	public static void save(String name, byte[] data) {
		write(name, data);
	}

	public static byte[] load(String name, boolean cache) {
		return read(name);
	}

	public static void store(String name, byte[] data, boolean cache) {
		write(name, data);
	}

	public static void remove(String name, boolean cache) {
		delete(name);
	}

	public static byte[] read(String name, boolean cache) {
		return read(name);
	}

	public static void write(String name, byte[] data, boolean cache) {
		write(name, data);
	}

	public static void delete(String name, boolean cache) {
		delete(name);
	}
}
