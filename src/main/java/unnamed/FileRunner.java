package unnamed;

/** Opens a file with the phone's application for it (ContentOpener). */
public final class FileRunner {

	public static void run(String path) throws Exception {
		if (StringUtil.isEmpty(path)) throw new IllegalArgumentException("no file");
		ContentLauncher launcher = new ContentOpener();
		launcher.openFile(path);
	}
}
