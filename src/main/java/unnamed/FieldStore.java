package unnamed;

/**
 * Typed value slots addressed by a byte index: the string, long, int, byte and object slots that
 * share an index are separate values. Unset slots read as null or 0.
 */
public final class FieldStore {
	private static final int SLOTS = 8;

	public final Object owner;
	private final String[] strings = new String[SLOTS];
	private final long[] longs = new long[SLOTS];
	private final int[] ints = new int[SLOTS];
	private final boolean[] intSet = new boolean[SLOTS];
	private final byte[] bytes = new byte[SLOTS];
	private final Object[] objects = new Object[SLOTS];

	public FieldStore(Object owner) {
		this.owner = owner;
	}

	public void set(byte i, String v) {
		strings[i] = v;
	}

	public void set(byte i, long v) {
		longs[i] = v;
	}

	public void set(byte i, int v) {
		ints[i] = v;
		intSet[i] = true;
	}

	public void set(byte i, byte v) {
		bytes[i] = v;
	}

	public void set(byte i, Object v) {
		objects[i] = v;
	}

	public String getString(byte i) {
		return strings[i];
	}

	public long getLong(byte i) {
		return longs[i];
	}

	public int getInt(byte i) {
		return ints[i];
	}

	public byte getByte(byte i) {
		return bytes[i];
	}

	public Object getObject(byte i) {
		return objects[i];
	}

	/** True once the int slot was set. */
	public boolean isSet(byte i) {
		return intSet[i];
	}
}
