package unnamed;

/** The item type ChatCanvas and FriendManager name; QueueEntry is the item every screen lists. */
public abstract class Asset {
	/** Right-to-left layout. */
	public static boolean c = false;
	/** Position; b_2 == -0x8000 parks the item. */
	public short b_2;
	public short c_4;

	public abstract Object a();

	public abstract Asset a(Object payload);

	public abstract Asset a(String name);

	public abstract String e();

	public abstract Asset b(String tag);

	public abstract void a(int layoutFlags);

	public abstract void a(short x, short y);

	public abstract int c_5();

	public abstract int d_4();

	public abstract int e_5();

	public abstract void a_5();
}
