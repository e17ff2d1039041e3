package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The first row of a chat: the contact's photo and name. Clicking it opens the profile. */
public final class ContactHeader extends QueueEntry {

	private final ListItem item;

	public ContactHeader(PageView page, ListItem item) {
		super(page);
		this.item=item;
		focusable=true;
	}

	public final int layout(int w) {
		Image photo=item.getPhoto();
		height=Math.max(photo==null? 0 : photo.getHeight(), getFont().getHeight())+4;
		return height;
	}

	public final void paint(Graphics g, int x, int y, int w, boolean focused) {
		int h=getHeight();
		if(focused) {
			g.setColor(Colors.selectedFill);
			g.fillRect(x, y, w, h);
		}
		int textX=x+2;
		Image photo=item.getPhoto();
		if(photo!=null) {
			g.drawImage(photo, x+2, y+2, Graphics.TOP|Graphics.LEFT);
			textX+=photo.getWidth()+4;
		}
		Font font=getFont();
		g.setFont(font);
		g.setColor(Colors.text);
		String name=item.getDisplayName();
		if(name!=null) {
			g.drawString(name, textX, y+(h-font.getHeight())/2, Graphics.TOP|Graphics.LEFT);
		}
	}
}
