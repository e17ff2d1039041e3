package unnamed;

/** Gives the handler for service ids 0x100..0x200; no service of this build uses them. */
public final class PacketFactory {

	public static PacketHandler create() {
		return null;
	}
}
