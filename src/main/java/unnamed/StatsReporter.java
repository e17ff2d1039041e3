/*
 * getInstance makes sure MailHandler's instance exists before creating this one; the static
 * helpers turn imageQualityIndex into a translated name or a picker.
 */
package unnamed;

/** The image-quality setting (MailHandler.imageQualityIndex). */
public final class StatsReporter {

	public static final String[] QUALITY_NAMES = { "Low", "Medium", "High" };
	private static StatsReporter instance;

	public static synchronized StatsReporter getInstance() {
		if (instance == null) {
			MailHandler.getInstance();
			instance = new StatsReporter();
		}
		return instance;
	}

	public static String getQualityText() {
		// imageQualityIndex must be 0 to 2, or the array lookup throws.
		return Strings.translate(QUALITY_NAMES[MailHandler.imageQualityIndex]);
	}

	public static SelectItem qualityPicker() {
		return new SelectItem("Image Quality", QUALITY_NAMES, MailHandler.imageQualityIndex);
	}
}
