package unnamed;

/** A link to open: mode 0 opens a new page, 1 loads into the same page, 2 hands it to the phone. */
public class OpenUrlRequest {
	public String url;
	public byte mode;
}
