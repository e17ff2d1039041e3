// Stand-in for JSR 211 (MicroEmulator lacks it): a phone with no other application installed, so
// every invocation is refused.
package javax.microedition.content;

import java.io.IOException;

public class Registry {

	private Registry() {
	}

	public static Registry getRegistry(String classname) {
		return new Registry();
	}

	/** @return true when the calling MIDlet must exit first; never, as nothing is invoked */
	public boolean invoke(Invocation invocation) throws IOException {
		throw new ContentHandlerException("no content handler to " + invocation.getAction() + " " + invocation.getURL());
	}
}
