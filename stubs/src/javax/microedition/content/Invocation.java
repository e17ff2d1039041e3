// Stand-in for JSR 211 (MicroEmulator lacks it): a request to open a URL with another application.
package javax.microedition.content;

public class Invocation {

	private String url;
	private String action;

	public Invocation(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}
}
