package unnamed;

/** State of the file-connection image cache (used where MORANGE.useFcCache is on). */
public final class CacheStatus {

	private static CacheStatus instance;
	private boolean flag;

	public static synchronized CacheStatus getInstance() {
		if (instance == null)
			instance = new CacheStatus();
		return instance;
	}

	public final boolean isFlagSet() {
		return flag;
	}
}
