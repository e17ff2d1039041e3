/*
 * Declares the BlackBerry-only device services: start mode, platform and identity strings,
 * foreground, battery and signal state, a network connection with transport switching, and a
 * background image. Callers reach these through an implementation loaded by name.
 */
package morange.smartui.bb;

import javax.microedition.lcdui.Image;

/**
 * BlackBerry services; an implementation is loaded by name only on BlackBerry (BBMgrFactory).
 */
public interface BBMgr
{
	public abstract boolean isAutoStarted();

	public abstract String getPlatform();

	public abstract int getPlatformFlags();

	public abstract String getImei();

	public abstract String getImsi();

	public abstract boolean isActive();

	public abstract boolean isAvailable();

	public abstract boolean isForeground();

	public abstract int batteryLevel();

	public abstract int getSignalLevel();

	public abstract Object openConnection() throws java.io.IOException;

	public abstract boolean switchTransport();

	public abstract Image getBackgroundImage();
}
