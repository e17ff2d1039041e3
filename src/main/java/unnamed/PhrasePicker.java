package unnamed;

import java.util.Vector;

/**
 * The common phrases, read from /phrases.txt (one a line). A picked phrase comes back as a
 * SmileyPicker whose code is the phrase.
 */
public final class PhrasePicker {

	private static String[] phrases;

	public static boolean isAvailable() {
		return getPhrases().length>0;
	}

	public static void show(ScreenListener listener) {
		SmileyPicker.pick(Strings.translate("Common Phrases"), getPhrases(), null, listener);
	}

	private static synchronized String[] getPhrases() {
		if(phrases==null) {
			Vector lines=IoUtil.readLines("/phrases.txt");
			Vector kept=new Vector();
			for(int i=0; i<lines.size(); i++) {
				String line=((String)lines.elementAt(i)).trim();
				if(line.length()>0) {
					kept.addElement(Strings.translate(line));
				}
			}
			phrases=new String[kept.size()];
			kept.copyInto(phrases);
		}
		return phrases;
	}
}
