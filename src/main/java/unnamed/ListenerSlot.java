package unnamed;

import java.util.Hashtable;

/** One item event of a page script: item id ("" = any item) to callback index, run on runner. */
public final class ListenerSlot {

	public ScriptRunner runner;
	public Hashtable map = new Hashtable();
}
