// Stand-in for JSR 75 PIM (MicroEmulator lacks it): the contact fields the program uses.
package javax.microedition.pim;

public interface Contact extends PIMItem {

	int EMAIL = 103;
	int FORMATTED_NAME = 105;
	int TEL = 115;

	int ATTR_HOME = 8;
	int ATTR_MOBILE = 16;
	int ATTR_WORK = 512;
}
