package unnamed;

/** The item type ChatCanvas and FriendManager name; QueueEntry is the item every screen lists. */
public abstract class Asset {
	/** Right-to-left layout. */
	public static boolean rightToLeft = false;
	/** Position in the page or row; left == -0x8000 parks the item. */
	public short left;
	public short top;

	public abstract Object getPayload();

	public abstract Asset setPayload(Object payload);

	public abstract Asset setId(String name);

	public abstract String getId();

	public abstract Asset setTag(String tag);

	public abstract void setLayout(int layoutFlags);

	public abstract void setPosition(short x, short y);

	public abstract int getHeight();

	public abstract int getWidth();

	public abstract int getOuterWidth();

	public abstract void activate();
}
