/*
 * Keeps packets as records of one RecordStore. store opens and closes the store on each call.
 * getIds and load use the store field that open sets, so open must come first; before it they
 * return null. clear closes the store and deletes it.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/** Packets kept while offline, in the record store "SPOOL<name>", replayed in id order. */
public final class PacketSpool {

	private final String storeName;
	private RecordStore store;

	public PacketSpool(String name) {
		storeName = "SPOOL" + name;
	}

	public final int store(byte[] packet) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(storeName, true);
		try {
			return rs.addRecord(packet, 0, packet.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	public final boolean open() {
		try {
			store = RecordStore.openRecordStore(storeName, true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final int[] getIds() {
		try {
			int n = store.getNumRecords();
			// An empty spool gives null, not an empty array.
			if (n == 0)
				return null;
			int[] ids = new int[n];
			int found = 0;
			// Deleted records leave gaps in the ids, so each id from 1 up to getNextRecordID is
			// probed with getRecordSize and the missing ones are skipped. The loop stops once all
			// n have been found.
			for (int id = 1; id < store.getNextRecordID() && found < n; id++) {
				try {
					store.getRecordSize(id);
					ids[found++] = id;
				} catch (Exception notThere) {
				}
			}
			return ids;
		} catch (Exception e) {
			return null;
		}
	}

	public final byte[] load(int id) {
		try {
			return store.getRecord(id);
		} catch (Exception e) {
			return null;
		}
	}

	public final void clear() {
		close();
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
		}
	}

	public final void close() {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
		store = null;
	}
}
