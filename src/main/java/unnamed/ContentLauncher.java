package unnamed;

/** Hands a file to another application of the phone. */
public interface ContentLauncher {

	public void openFile(String fileName);
}
