/*
 * Holds 31 int, String and MoArray slots plus a count; the constructor copies another bank or,
 * given null, starts with empty strings.
 */
package unnamed;

import morange.smartui.smartview.VM.MoArray;

public final class SlotBank {

	public int count = 0;
	public int[] intSlots;
	public String[] stringSlots;
	public MoArray[] arraySlots;

	public SlotBank(SlotBank slots) {
		this.intSlots = new int[31];
		this.stringSlots = new String[31];
		this.arraySlots = new MoArray[31];

		if (slots == null) {
			StringUtil.fillEmpty(stringSlots);
			return;
		}

		for (int i = 0; i < intSlots.length; i++) {
			intSlots[i] = slots.intSlots[i];
		}

		for (int i = 0; i < stringSlots.length; i++) {
			stringSlots[i] = slots.stringSlots[i];
		}

		// Array slots copy references, so both banks share the same MoArray objects.
		for (int i = 0; i < arraySlots.length; i++) {
			arraySlots[i] = slots.arraySlots[i];
		}

		count = slots.count;
	}
}
