/*
 * Lazily creates and caches one FileConnectionManager, choosing the implementation class by
 * whether bbMgr is set. A failed attempt leaves the cache null, so a later call tries again.
 */
package unnamed;

import Main.MORANGE;

import morange.smartui.SmartCanvas;

public final class FileConnectionFactory {

	private static FileConnectionManager cachedConnection;

	public static boolean hasFileConnectionSupport() {
		String version = MORANGE.getSysProperty("microedition.io.file.FileConnection.version");
		return !StringUtil.isEmpty(version);
	}

	public static FileConnectionManager getConnection() {
		return createFileConnection(false);
	}

	public static synchronized FileConnectionManager createFileConnection(boolean showError) {
		if (cachedConnection == null) {
			try {
				// Loading the optional API first makes devices without it throw here, and catching
				// Throwable also covers class-loading errors.
				Class.forName("javax.microedition.io.file.FileConnection");
				if (MORANGE.bbMgr != null) {
					cachedConnection = (FileConnectionManager)
							Class.forName("j.FCMgrImplBB").newInstance();

				} else {
					cachedConnection = (FileConnectionManager)
							Class.forName("bq").newInstance();
				}

			} catch (Throwable e) {
				cachedConnection = null;
				if (showError) {
					SmartCanvas.manager.shownCanvas.openPanel(Strings.translate("Your device does not support this function."), 1);
				}
			}
		}

		return cachedConnection;
	}
}
