package unnamed;

import java.util.Vector;

/** The records an address-book read gives: MessageBuilder elements, null until it is done. */
public final class ContactResult {

	public Vector records;
}
