package unnamed;

import javax.microedition.lcdui.Image;

/** A decoded animation: its frames and the delay between them in ms. */
public final class AnimationData {
	public final Image[] frames;
	public final int delay;

	public AnimationData(Image[] frames, int delay) {
		this.frames = frames;
		this.delay = delay;
	}
}
