package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Image;

/** The account a packet is sent for: its list item, which is also the CP header. */
public final class PacketEnvelope {

	private static int lastPortId;

	public final ListItem item;
	public final Tlv header;
	public Image icon;

	public PacketEnvelope(ListItem item) {
		this.item = item;
		this.header = item;
	}

	/** Online while the communicator is. */
	public final boolean isOnline() {
		return MORANGE.midlet.communicator.online;
	}

	public static synchronized int getPortId() {
		return ++lastPortId;
	}
}
