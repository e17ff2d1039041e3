// Stand-in for JSR 75 PIM (MicroEmulator lacks it): the members the program calls.
package javax.microedition.pim;

public interface ContactList extends PIMList {

	Contact createContact();
}
