package unnamed;

import java.util.Vector;

import morange.smartui.SmartCanvas;

/**
 * contact.upload: posts the address book to url, one "name<TAB>number" line a contact (the number
 * of the kind attrId names, see MessageBuilder.getNumber). The server's answer is shown; a failure
 * only when ifError is not 0.
 */
public final class ContactUploader {

	public static void upload(final BrowserPage page, final String url, final int attrId, final int ifError) {
		new Thread() {
			public void run() {
				Vector all = ContactStore.readAll();
				StringBuffer body = new StringBuffer();
				for (int i = 0; i < all.size(); i++) {
					MessageBuilder c = (MessageBuilder) all.elementAt(i);
					body.append(c.name).append('\t').append(StringUtil.nonNull(c.getNumber(attrId))).append('\n');
				}
				byte[] reply = FileDialog.http(page.resolveUrl(url), StringUtil.toBytes(body.toString()));
				if (reply == null) {
					if (ifError != 0) SmartCanvas.manager.shownCanvas.openPanel(Strings.translate("Failed.") + " " + Strings.translate("Please try again later."), 1);
				} else if (reply.length > 0) {
					SmartCanvas.manager.shownCanvas.openPanel(StringUtil.fromBytes(reply), 1);
				}
			}
		}.start();
	}
}
