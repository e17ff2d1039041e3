package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import morange.smartui.SmartCanvas;

/**
 * Shows one picture on the whole screen, scaled down to fit. A picture that is still loading
 * arrives later through handle(). Any key or the Back soft key leaves.
 */
public final class PhotoViewer extends SmartCanvas implements MessageHandler {

	/** The picture's bytes and file name. */
	public byte[] imageData;
	public String fileName;

	private Image image;

	public final void show(String title, Image image) {
		setTitle(title);
		this.image=image;
		show();
	}

	/** Opens the viewer empty; the picture comes through handle(). */
	public final void show(String title, Theme theme) {
		show(title, (Image)null);
	}

	public final void handle(String source, byte[] data) {
		Image loaded=ImageCodec.decode(data);
		if(loaded!=null) {
			imageData=data;
			image=loaded;
			refresh();
		}
	}

	public final boolean isActive() {
		return isCurrent();
	}

	public final boolean onKey(int keyCode) {
		goBack();
		return true;
	}

	public final String getFooter() {
		return Strings.translate("Back");
	}

	public final boolean isBusy() {
		goBack();
		return true;
	}

	public final void paintContent(Graphics g) {
		if(image==null) {
			return;
		}
		int top=getTitleHeight();
		int width=screenWidth;
		int height=screenHeight-top;
		Image shown=image;
		if(shown.getWidth()>width || shown.getHeight()>height) {
			shown=Serializer.scaleToWidth(shown, Math.min(width, shown.getWidth()*height/shown.getHeight()));
		}
		g.drawImage(shown, (width-shown.getWidth())/2, top+(height-shown.getHeight())/2, 0);
	}
}
