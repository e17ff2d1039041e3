package unnamed;

/** Theme keys of the icons of service conversations. */
public final class ServiceIcons {
	public static final Object DEFAULT = "service";

	private ServiceIcons() {
	}
}
