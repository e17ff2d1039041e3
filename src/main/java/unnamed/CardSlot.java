package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/** One cell of a Card: tags 1 image, 2 focus image, 3 pressed image, 4 link, 5 label. */
public final class CardSlot implements Record {
	public String imageUrl;
	public String focusImageUrl;
	public String pressedImageUrl;
	public String url;
	public String label;
	/** 0 normal, 1 focus, 2 pressed. */
	public final Image[] images = new Image[3];

	public CardSlot(byte[] record) throws IOException {
		IoUtil.readRecord(new ByteArrayInputStream(record), this);
	}

	public void readField(byte tag, byte[] data) {
		String s = StringUtil.fromBytes(data);
		switch (tag) {
		case 1: imageUrl = s; break;
		case 2: focusImageUrl = s; break;
		case 3: pressedImageUrl = s; break;
		case 4: url = s; break;
		case 5: label = s; break;
		}
	}
}
