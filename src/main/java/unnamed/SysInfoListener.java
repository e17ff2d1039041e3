/*
 * Receives each SysInfoPacket handed to processSysInfo.
 */
package unnamed;

import monet.data.SysInfoPacket;

public interface SysInfoListener {

	void processSysInfo(SysInfoPacket packet);
}
