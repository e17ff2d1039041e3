package unnamed;

import Main.MORANGE;

/** Device model and firmware from the system properties. */
public final class DeviceInfo {

	private DeviceInfo() {
	}

	public static String getName() {
		return StringUtil.firstNonEmpty(new String[] { MORANGE.getSysProperty("device.model"), MORANGE.getSysProperty("microedition.platform"), "" });
	}

	public static String getVersion() {
		return StringUtil.orDefault(MORANGE.getSysProperty("software.version"), "");
	}
}
