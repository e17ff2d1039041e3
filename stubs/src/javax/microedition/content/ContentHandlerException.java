// Stand-in for JSR 211 (MicroEmulator lacks it): no application can take the request.
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {

	public ContentHandlerException(String message) {
		super(message);
	}
}
