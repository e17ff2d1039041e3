package unnamed;

/** The post that owns a post action (ContactRecord): its flag bits (field 12) decide the action's label. */
public interface ItemState {
	boolean isSet(byte flag);
}
