package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import Main.MORANGE;

/**
 * A smiley: its text code and its picture. The static part picks one from a list and turns text
 * into items, with each smiley code shown as its picture.
 */
public final class SmileyPicker {

	/** Codes in the order of the list; the picture of each is drawn from FACES. */
	private static final String[] CODES={":)", ":(", ";)", ":D", ":P", ":O", ":'(", "<3"};
	// 0 smile, 1 frown, 2 open mouth, 3 tongue, 5 heart; ":'(" also gets a tear
	private static final int[] FACES={0, 1, 0, 0, 3, 2, 1, 5};
	private static Image[] images;

	public String code;
	public Image image;

	SmileyPicker(String code, Image image) {
		this.code=code;
		this.image=image;
	}

	public static void show(ScreenListener listener) {
		Image[] pictures=getImages();
		pick(Strings.translate("Smileys"), CODES, pictures, listener);
	}

	/**
	 * Shows the entries in a list over the current screen. A choice goes back to that screen and
	 * hands the listener one SmileyPicker; Back hands it nothing.
	 */
	static void pick(String title, final String[] codes, final Image[] pictures, final ScreenListener listener) {
		final Display display=MORANGE.midlet.display;
		final Displayable previous=display.getCurrent();
		final List list=new List(title, List.IMPLICIT);
		for(int i=0; i<codes.length; i++) {
			list.append(codes[i], pictures==null? null : pictures[i]);
		}
		final Command back=new Command(Strings.translate("Back"), Command.BACK, 1);
		list.addCommand(back);
		list.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				int index=list.getSelectedIndex();
				display.setCurrent(previous);
				if(c==List.SELECT_COMMAND && index>=0) {
					Vector items=new Vector();
					items.addElement(new SmileyPicker(codes[index], pictures==null? null : pictures[index]));
					listener.onResultItems(items);
				}
			}
		});
		display.setCurrent(list);
	}

	/** Pixel width of the text with each smiley code counted as its picture. */
	public static int stringWidth(Font font, String text) {
		if(text==null) {
			return 0;
		}
		int width=0;
		int from=0;
		int[] found=new int[2];
		while(nextCode(text, from, text.length(), found)) {
			width+=font.substringWidth(text, from, found[0]-from)+getImages()[found[1]].getWidth();
			from=found[0]+CODES[found[1]].length();
		}
		return width+font.substringWidth(text, from, text.length()-from);
	}

	/**
	 * Adds text[start,end) to into as PromptItems and, with smileys on, each smiley code as an
	 * ImageSprite of its picture. A negative start or end means the whole text. Text items copy
	 * the template when there is one.
	 */
	public static void expand(PageView page, Vector into, String text, int start, int end, int flags,
			int color, int target, String url, boolean smileys, PromptItem template) {
		if(text==null) {
			return;
		}
		if(start<0) {
			start=0;
		}
		if(end<0 || end>text.length()) {
			end=text.length();
		}
		int[] found=new int[2];
		while(start<end) {
			boolean smiley=smileys && nextCode(text, start, end, found);
			int stop=smiley? found[0] : end;
			if(stop>start) {
				into.addElement(textItem(page, text.substring(start, stop), flags, color, target, url, template));
			}
			if(!smiley) {
				break;
			}
			into.addElement(new ImageSprite(page, getImages()[found[1]]));
			start=found[0]+CODES[found[1]].length();
		}
	}

	private static PromptItem textItem(PageView page, String text, int flags, int color, int target, String url,
			PromptItem template) {
		if(template==null) {
			return new PromptItem(page, text, flags, color, target, url);
		}
		PromptItem item=new PromptItem(page, text, template.style, template.color, template.target, template.url);
		item.flags=template.flags;
		item.bold=template.bold;
		item.inline=template.inline;
		return item;
	}

	/** Finds the first code in text[from,to): found[0] its position, found[1] its index. */
	private static boolean nextCode(String text, int from, int to, int[] found) {
		found[0]=-1;
		for(int i=0; i<CODES.length; i++) {
			int at=text.indexOf(CODES[i], from);
			if(at>=0 && at+CODES[i].length()<=to && (found[0]<0 || at<found[0])) {
				found[0]=at;
				found[1]=i;
			}
		}
		return found[0]>=0;
	}

	private static synchronized Image[] getImages() {
		if(images==null) {
			images=new Image[CODES.length];
			for(int i=0; i<CODES.length; i++) {
				images[i]=drawFace(FACES[i], i==6);
			}
		}
		return images;
	}

	/** A 14-pixel yellow face, or a red heart for face 5. */
	private static Image drawFace(int face, boolean tears) {
		Image image=Image.createImage(14, 14);
		Graphics g=image.getGraphics();
		g.setColor(16777215);
		g.fillRect(0, 0, 14, 14);
		if(face==5) {
			g.setColor(14680064);
			g.fillArc(1, 2, 7, 7, 0, 360);
			g.fillArc(6, 2, 7, 7, 0, 360);
			g.fillTriangle(1, 7, 13, 7, 7, 13);
			return image;
		}
		g.setColor(16763904);
		g.fillArc(0, 0, 13, 13, 0, 360);
		g.setColor(0);
		g.drawArc(0, 0, 13, 13, 0, 360);
		g.fillRect(4, 4, 2, 2);
		g.fillRect(8, 4, 2, 2);
		if(face==0) {
			g.drawArc(3, 5, 7, 5, 180, 180);
		} else if(face==1) {
			g.drawArc(3, 8, 7, 5, 0, 180);
		} else if(face==2) {
			g.drawArc(5, 7, 3, 3, 0, 360);
		} else if(face==3) {
			g.drawLine(4, 9, 9, 9);
			g.setColor(14680064);
			g.fillRect(6, 10, 2, 2);
		}
		if(tears) {
			g.setColor(3381759);
			g.fillRect(3, 7, 1, 3);
		}
		return image;
	}
}
