// Stand-in for JSR 75 PIM (MicroEmulator lacks it): the exception of the address book.
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException(String message) {
		super(message);
	}
}
