// Stand-in for JSR 75 PIM (MicroEmulator lacks it): the members the program calls.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	Enumeration items() throws PIMException;

	void close() throws PIMException;
}
