// Stand-in for JSR 75 PIM (MicroEmulator lacks it): the members the program calls.
package javax.microedition.pim;

public interface PIMItem {

	int countValues(int field);

	String getString(int field, int index);

	int getAttributes(int field, int index);

	void addString(int field, int attributes, String value);

	void commit() throws PIMException;
}
