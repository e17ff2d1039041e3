package unnamed;

/** Per-start housekeeping: trims the image cache registered from its saved index. */
public final class Bootstrap {

	public Bootstrap() {
		RecordCache.evictAll();
	}
}
