/*
 * Avatar binds one list entry (a ListItem) to its chat screen and stands in for that entry in the
 * conversation list. Incoming messages, pings and pictures go into the ChatCanvas through the add*
 * methods. Flag bits passed with them decide whether the avatar is marked selected (unread) and
 * whether a popup or vibration follows. Outgoing text, pings, pictures and files first get a
 * bubble in the chat, then go out through FriendManager when the item has a contact, or as a Core
 * request or a SysInfoPacket otherwise. release() unlinks everything; after it, getItem() returns
 * the shared EMPTY entry.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import monet.data.SysInfoPacket;

import morange.smartui.SmartCanvas;

public final class Avatar extends ListItem implements SysInfoListener, Refreshable, IconSource {


    /**
     * Shared placeholder returned by getItem() once release() has cleared item. Calls made on a
     * released avatar then act on this entry instead of failing on null.
     */
    private static final ListItem EMPTY = new ListItem();


    static {
        // Gives the placeholder an envelope that wraps its own ListItem, so getOwnItem() and
        // getOwnIcon() find a non-null envelope.item on a released avatar.
        EMPTY.setEnvelope(new PacketEnvelope(new ListItem()));
    }


    private ListItem item;
    public ChatCanvas chat;

    public boolean selected = false;


    /**
     * Creates the chat screen bound to this avatar and starts from the current session's icon. It
     * links the item back to this avatar. Only non-service items are registered with AppState.
     */
    public Avatar(ListItem _item) {
        item = _item;
        chat = new ChatCanvas(this);
        image = Session.current.icon;
        _item.setAvatar(this);
        if (!_item.isService()) {
            AppState.getInstance().addAvatar(this);
        }
    }


    /**
     * For non-service items, AppState.updateItem runs only when the flag actually changes, and it
     * runs before the new value is stored. The list refresh and the active mark/unmark run on
     * every call. Service items just store the flag and touch no UI.
     */
    public final void setSelected(boolean _selected) {
        if (!item.isService()) {
            if (selected != _selected)
                AppState.getInstance().updateItem(getItem());
            selected = _selected;
            AppState.getInstance().refreshList();
            if (_selected)
                AppState.getInstance().markActive(this);
            else
                AppState.getInstance().unmarkActive(this);
            return;
        }
        selected = _selected;
        return;
    }


    /**
     * Requests profile details only for a Friend contact whose info is not yet loaded. Repeated
     * calls after loading therefore send nothing.
     */
    public final void refreshFriend() {
        Object friend;
        if ((friend = getItem().getContact()) instanceof Friend
                && !((Friend) friend).isInfoLoaded()) {
            Friend.requestInfo(this, ((Friend) friend).getUid());
        }
    }


    /**
     * Teardown order matters. AppState forgets the avatar and the chat is disposed before the item
     * is unlinked. Because item is nulled, the final updateItem must use the saved reference:
     * getItem() would already return EMPTY.
     */
    public final void release() {
        AppState.getInstance().removeAvatar(this);
        AppState.getInstance().unmarkActive(this);
        AppState.getInstance().forgetAvatar(this);
        chat.dispose();
        if (getItem().isService())
            ScreenHelper.getInstance().remove(getItem().getContact());
        getItem().setAvatar((Avatar) null);
        if (getItem().getContact() != null)
            FriendManager.clear(getItem().getContact());
        ListItem _item = item;
        item = null;
        AppState.getInstance().updateItem(_item);
    }


    /**
     * Service items use the service icon and others the chat icon. Selected wins over online
     * state. For example, an offline but selected entry still gets the selected variant, and only
     * unselected offline entries are dimmed.
     */
    private Image currentIcon() {
        Object icon = getItem().isService() ? ServiceIcons.DEFAULT
                : Theme.CHAT_ICON;
        if (selected) return Theme.selectedImage(icon);
        if (getItem().isOnline()) return Theme.image(icon);
        return Theme.dimmedImage(icon);
    }


    /**
     * Friend contacts show the account's own userpic. Other items use the photo of the item inside
     * their envelope. The result is null when there is no envelope.
     */
    public final Image getOwnIcon() {
        Object contact;
        if ((contact = getItem().getContact()) instanceof Friend) {
            return Dispatcher.getInstance().account.getUserpic();
        }
        PacketEnvelope envelope;
        if ((envelope = getItem().getEnvelope()) != null) {
            return envelope.item.getPhoto();
        }
        return null;
    }


    /**
     * Same choice as getOwnIcon, but returns the sender entry: for a Friend, the main session's
     * item; otherwise the envelope's item.
     */
    public final ListItem getOwnItem() {
        Object contact;
        if ((contact = getItem().getContact()) instanceof Friend) {
            return ((PacketEnvelope) Session.main).item;
        }
        PacketEnvelope envelope;
        if ((envelope = getItem().getEnvelope()) != null) {
            return envelope.item;
        }
        return null;
    }


    public final void updateChat() {
        chat.redraw();
    }


    /**
     * Mark 1 is set only when the item has a contact. Attach and detach are each guarded by the
     * chat's attached state, so repeated calls with the same value do nothing.
     */
    public final void setActive(boolean _enable) {
        ListItem li;
        if ((li = getItem()) != null && li.getContact() != null) getItem().setMark((byte) 1, _enable ? (byte) 1 : 0);
        if (_enable && !chat.attached)
            chat.attach();
        else if (!_enable && chat.attached)
            chat.detach();
    }


    /**
     * Never returns null: after release() it returns EMPTY.
     */
    public final ListItem getItem() {
        return item == null ? EMPTY : item;
    }


    /**
     * Returns the sender joined to the text and then shortened. It returns "" when nothing has
     * been added yet.
     */
    public final String getLastMessageText() {
        Callback callback;
        return (callback = chat.lastAdded) != null ? StringUtil.shorten(StringUtil.concat(callback.sender, callback.text)) : "";
    }


    public final void setLastMessage(Callback _cb) {
        chat.lastAdded = _cb;
        AppState.getInstance().refreshHeader();
    }


    /**
     * Adds a highlighted PING!!! bubble whose icon is the selected item's avatar, if any. It
     * passes copts 0, so the selection and notification rules in addMessage apply in full. It then
     * vibrates with the configured alert options regardless of screen state.
     */
    public final Callback addPing(String id, String sender,
                                 ListItem _selected, int _flags) {
        Callback cb = addMessage(sender, Localizer.get("PING!!!"),
                _selected == null ? null : _selected.getAvatar(),
                _selected, -1L, id, (byte) 0, Colors.HIGHLIGHT, _flags);
        cb.markPing();
        MORANGE.midlet.vibrate(Core.alertPattern,
                MORANGE.cfgBringToForeground,
                MORANGE.cfgEnableVibration,
                MORANGE.cfgFlashBacklight,
                MORANGE.cfgEnableAudioAlert
                        ? Core.alertSound : null);
        return cb;
    }


    /**
     * copts bits: 0x10 stops the automatic selection, 4 stops notifyIncoming, and 8 stops only the
     * popup. Selection happens when the chat is not on top, or a BBMgr exists but is inactive. For
     * example, copts 0x0C selects the entry but shows and plays nothing.
     */
    public final Callback addMessage(String sender, String text, Image icon,
                                 ListItem source, long time, String id, byte copts, int bgcol, int _flags) {
        Callback cb = chat.addMessageFrom(sender, text, icon, source, time, id, bgcol, _flags);

        if ((!chat.isOnTop() || (MORANGE.bbMgr != null && !MORANGE.bbMgr.isActive()))
                && (copts & 0x10) == 0)
            setSelected(true);

        if ((copts & 4) == 0) {
            notifyIncoming(sender, text, false, (copts & 8) == 0);
        }

        return cb;
    }


    /**
     * Posts the text as a system-marked line in the chat rather than as a message from a sender.
     */
    public final void addStatus(String poke, int _flags) {
        chat.sendMessage(ChatCanvas.SYSTEM_MARKER,
                poke, _flags, null,
                null, null, 0L, (byte) -1,
                true, -1);
    }


    public final void addNotice(String o) {
        chat.showTypingNotice(o);
    }


    /**
     * Service items never notify. The popup (sender joined to the text, reusing the sender
     * variable) needs beep set and none of these on top: the chat, the AppState screen, or a
     * browser page with a loaded page. Vibration is separate: it fires for files, for an inactive
     * or unavailable BBMgr, or whenever the chat is not on top.
     */
    public final void notifyIncoming(String sender, String text,
                               boolean file, boolean beep) {
        if (getItem().isService())
            return;

        boolean bbb = MORANGE.bbMgr != null &&
                      !MORANGE.bbMgr.isActive();
        boolean bnb = MORANGE.bbMgr != null &&
                      !MORANGE.bbMgr.isAvailable();
        boolean tab = chat.isOnTop();
        boolean menu = AppState.getInstance().isOnTop();
        boolean webpage = false;

        Object scr;
        if ((scr = SmartCanvas.manager.current) instanceof BrowserPage
            && ((BrowserPage) scr).controller.page != null)
            webpage = ((SmartCanvas) scr).isCurrent();

        if (!tab && !menu && !webpage && beep) {
            sender = (new StringBuffer()).append(sender).append(": ").append(text).toString();
            Notifier.show(sender, Theme.selectedImage(Theme.CHAT_ICON), this);
        }

        // Vibration can fire even when the popup was suppressed, for example for a beepless
        // message while the chat is hidden.
        if (file || bbb || bnb || !tab) {
            MORANGE.midlet.vibrate(Core.alertPattern,
                    MORANGE.cfgBringToForeground,
                    MORANGE.cfgEnableVibration,
                    MORANGE.cfgFlashBacklight,
                    MORANGE.cfgEnableAudioAlert
                            ? Core.alertSound : null);
        }
    }


    public final void openFromNotification() {
        Notifier.dismiss(this);
        openChat();
    }


    /**
     * Delegates to the chat to test whether a message matching this recipient and text is already
     * in it.
     */
    public final boolean checkReply(String to, String p) {
        return chat.hasMatchingMessage(to, p);
    }


    /**
     * A negative offset is clamped to 0. The sender name, photo and source all come from this
     * avatar's own item. The _flags bits follow the same selection and notification rules as
     * addMessage's copts.
     */
    public final Callback addIncoming(String msg, int offset,
                                 long time, String id, byte _flags) {
        if (offset < 0) offset = 0;
        Callback cb = chat.sendMessage(getItem().getDisplayName(),
                msg, offset,
                getItem().getPhoto(),
                getItem(),
                id, time, (byte) -1,
                true, -1);

        if ((!chat.isOnTop() || (MORANGE.bbMgr != null && !MORANGE.bbMgr.isActive()))
                && (_flags & 0x10) == 0)
            setSelected(true);

        if ((_flags & 4) == 0)
            notifyIncoming(getItem().getDisplayName(),
                    msg, false, (_flags & 8) == 0);

        return cb;
    }


    /**
     * Outgoing bubbles have an empty sender name and use this side's icon and item. A negative
     * offset becomes 0.
     */
    public final Callback addOutgoing(String msg, int offset,
                                 String id, long time) {
        return chat.sendMessage("", msg, offset < 0 ? 0 : offset,
                getOwnIcon(), getOwnItem(), id, time, (byte) -1,
                true, -1);
    }


    public final Callback addPingSent(long time) {
        Callback cb = addOutgoing(Localizer.get("PING!!!"),
                Colors.HIGHLIGHT, null, time);
        cb.markPing();
        return cb;
    }


    /**
     * Passes the display name as msg. When that name is non-empty, addPicture takes its selection
     * and notification branch with the "Picture" label as nick. The picture is treated as not
     * incoming, and a null source falls back to this item.
     */
    public final Callback addIncomingPicture(Image icon, byte[] data, String id,
                                 Image bgSrc, int bgol, ListItem source, byte copts) {
        if (source == null)
            source = getItem();
        return addPicture(getItem().getDisplayName(),
                Localizer.get("Picture"),
                "", icon, null, id, bgol, source,
                copts, 0L, data, bgSrc, false);
    }


    /**
     * Raw picture bytes are stored in RecordStore2 under "CI_" plus a fresh id, and that key is
     * written to cb.imageKey (null when data is null). A non-empty msg shows the picture as from
     * source and applies the copts rules. An empty msg shows it as this side's own picture, with
     * no selection or notification. incoming chooses whether nick/message or msg/nick fill the
     * first two text slots.
     */
    public final Callback addPicture(String msg, String nick, String message, Image icon,
                                 String info, String id, int bgol, ListItem source,
                                 byte copts, long time, byte[] data, Image bgSrc, boolean incoming) {
        if (source == null)
            source = getItem();
        String cid = null;
        if (data != null)
            RecordStore2.save(cid = (new StringBuffer()).append("CI_").append(Serializer.nextId()).toString(), data);
        // Without a BBMgr, any supplied icon is replaced by the generic picture placeholder.
        if (MORANGE.bbMgr == null && icon != null)
            icon = Theme.image(Theme.PICTURE_PLACEHOLDER);

        Callback cb;
        if (!StringUtil.isEmpty(msg)) {
            if (bgSrc == null)
                bgSrc = source.getPhoto();
            cb = incoming ?
                    chat.sendMessage(nick, message, icon,
                            info,
                            bgSrc,
                            id, bgol,
                            source,
                            time, (byte) -1,
                            cid, incoming) :
                    chat.sendMessage(msg, nick, icon,
                            info,
                            bgSrc,
                            id, bgol,
                            source,
                            time, (byte) -1,
                            cid, incoming);

            if ((!chat.isOnTop() ||
                     (MORANGE.bbMgr != null &&
                      !MORANGE.bbMgr.isActive()))
                    && (copts & 0x10) == 0)
                setSelected(true);

            // The popup text here is nick, not the message body.
            if ((copts & 4) == 0)
                notifyIncoming(source.getDisplayName(),
                        nick,
                        false, (copts & 8) == 0);
        } else {
            if (bgSrc == null)
                bgSrc = getOwnIcon();

            cb = incoming ?
                    chat.sendMessage(nick, message, icon,
                            info,
                            bgSrc,
                            id, bgol, getOwnItem(),
                            time, (byte) -1, cid, incoming) :
                    chat.sendMessage(msg, nick, icon,
                            info,
                            bgSrc,
                            id, bgol, getOwnItem(),
                            time, (byte) -1, cid, incoming);
        }
        cb.imageKey = cid;
        return cb;
    }


    /**
     * The bubble is added first so its messageId can travel with the send and be tied back to the
     * callback.
     */
    public final void sendText(String rec) {
        Callback cb = addOutgoing(rec, -1, null, 0L);
        sendMessage(rec, cb.messageId, cb);
    }


    /**
     * A contact with groupId 0 or authState 0 gets a panel opened for its login instead of the
     * chat. Otherwise the unread selection is cleared before the chat is shown.
     */
    public final void openChat() {
        Contact c;
        if (getItem().isContact() &&
                ((c = (Contact) getItem().getContact()).groupId == 0L ||
                 c.authState == 0)) {
            SmartCanvas.manager.shownCanvas.openPanel(c.login, 1);
            return;
        }
        setSelected(false);
        chat.show();
    }


    /**
     * With a contact, the status byte goes through FriendManager. Otherwise Core request 21
     * carries the envelope, the byte and the item, in that order.
     */
    public final void sendStatus(byte sub) {
        if (getItem().getContact() != null) {
            FriendManager.getInstance().sendFlag(getItem().getContact(), sub);
        } else {
            Vector data = new Vector();
            data.addElement(getItem().getEnvelope());
            data.addElement(new Byte(sub));
            data.addElement(getItem());
            Core.getInstance().request((byte) 21, data, null, 0, null);
        }
    }


    public final void setComposing(byte _switch) {
        chat.setTypingState(_switch == 1);
    }

    /**
     * Goes through addIncoming, so the flags bits decide selection and popup. It vibrates
     * afterwards in every case.
     */
    public final Callback addAlertPing(String email, byte flags, long time) {
        Callback cb = addIncoming(Localizer.get("PING!!!"),
                Colors.HIGHLIGHT, time, email, flags);
        cb.markPing();
        MORANGE.midlet.vibrate(Core.alertPattern,
                MORANGE.cfgBringToForeground,
                MORANGE.cfgEnableVibration,
                MORANGE.cfgFlashBacklight,
                MORANGE.cfgEnableAudioAlert
                        ? Core.alertSound : null);
        return cb;
    }


    public final void setMessageStatus(String s, byte flags) {
        chat.updateTransferState(s, flags);
    }


    /**
     * A trailing NUL character in the text sets the last FriendManager argument. Without a
     * contact, Core request 1 carries the envelope's item, this item and the text, keyed by id.
     */
    public final void sendMessage(String from, String id, Callback cb) {
        if (getItem().getContact() != null) {
            FriendManager.getInstance().sendMessage(getItem().getContact(), from, id, cb, from.endsWith("\0"));
        } else {
            Vector data = new Vector();
            data.addElement(getItem().getEnvelope().item);
            data.addElement(getItem());
            data.addElement(from);
            Core.getInstance().request((byte) 1, data, id, 2, null);
        }
    }


    /**
     * With a contact, the bubble comes first so its messageId goes with the signal. Otherwise
     * request 28 is sent first and the bubble is added afterwards, without an id.
     */
    public final void sendPing() {
        Callback cb;
        if (getItem().getContact() != null) {
            cb = addOutgoing(Localizer.get("PING!!!"), Colors.HIGHLIGHT, null, 0L);
            cb.markPing();
            FriendManager.getInstance().sendSignal(
                    getItem().getContact(), cb.messageId, cb);
        } else {
            Vector data = new Vector();
            data.addElement(getItem().getEnvelope());
            data.addElement(getItem());
            Core.getInstance().request((byte) 28, data, null, 2, null);
            cb = addOutgoing(Localizer.get("PING!!!"),
                    Colors.HIGHLIGHT, null, 0L);
            cb.markPing();
        }
    }


    /**
     * With a contact, addPicture runs with an empty msg, taking the own-picture branch, and the
     * bytes go out with the bubble's messageId. Otherwise a type-7 SysInfoPacket with the profile
     * and the bytes goes out under a fresh id. This avatar is registered as that id's named
     * handler.
     */
    public final void sendPicture(byte[] ico, Image bg) {
        Callback cb;
        if (getItem().getContact() != null) {
            cb = addPicture("", Localizer.get("Picture"), "", bg, null, "", 0, getOwnItem(), (byte) 0, 0L, ico, null, false);
            FriendManager.getInstance().sendBytes(getItem().getContact(), ico, cb.messageId, cb);
        } else {
            Vector data = new Vector();
            data.addElement(Profile.current());
            data.addElement(ico);
            String id = Serializer.nextId();
            addPicture("", (new StringBuffer()).append(Localizer.get("Sending picture:")).append("...").toString(), "", bg, null, id, 0, getOwnItem(), (byte) 0, 0L, ico, null, false);
            MORANGE.midlet.communicator.heartbeat.addNamedHandler(id, this);
            MORANGE.midlet.communicator.sendRequest(id, 18, 2,
                    new SysInfoPacket().build((byte) 7, data),
                    null);
        }
    }


    /**
     * The text after the last dot is sent as the type: "photo.jpg" gives "jpg", "notes." gives "",
     * and a name without a dot also gives "". The request uses the same type-7 packet and
     * named-handler pattern as sendPicture.
     */
    public final void sendFile(byte[] data, String name) {
        String mime = "";
        addStatus(new StringBuffer().append(Localizer.get("Sending")).append(" ").append(name).append("...").toString(), -1);
        Vector vData = new Vector();
        int i;
        if (!StringUtil.isEmpty(name) && (i = name.lastIndexOf('.')) >= 0 && i < name.length())
            mime = name.substring(i + 1);
        vData.addElement(mime);
        vData.addElement(data);
        String id = Serializer.nextId();
        MORANGE.midlet.communicator.heartbeat.addNamedHandler(id, this);
        MORANGE.midlet.communicator.sendRequest(id, 18, 2, new SysInfoPacket().build((byte) 7, vData), null);
    }


    /**
     * A type-7 reply is handled by taking its first value as text. That text is posted as an
     * outgoing bubble and sent through sendMessage with the bubble's id. Other packet types are
     * ignored.
     */
    public final void processSysInfo(SysInfoPacket p) {
        if (p.type == 7) {
            String from = null;
            Callback cb = addOutgoing(from = ((String) p.values.
                    elementAt(0)),
                    -1, null, 0L);
            sendMessage(from, cb.messageId, cb);
        }
    }


    public final Image getIcon(boolean large) {
        return currentIcon();
    }

    /**
     * Equality and hash follow the item. Two released avatars both resolve to EMPTY and so compare
     * equal.
     */
    public final boolean equals(Object obj) {
        if(obj == this) return true;
        if (!(obj instanceof Avatar)) return false;
        return getItem().equals(((Avatar)obj).getItem());
    }

    public final int hashCode() {
        return getItem().hashCode();
    }

    public final String getName() {
        return getItem().getName();
    }
    public final boolean matches(Object obj) {return equals(obj);}
    public final boolean isConversation() {return true;}
    public final Image getAvatar() {return getItem().getAvatar();}
    public final Image getPresenceIcon() {return getItem().getPresenceIcon();}
    public final byte getType() {return 2;}
    /**
     * Text slot 1 is the shortened last chat message; every other slot comes from the item.
     */
    public final String getText(int var) {
        if (var == 1) return getLastMessageText();
        return getItem().getText(var);
    }
    /**
     * Returns the current session's envelope, not the item's own envelope.
     */
    public final PacketEnvelope getEnvelope() {return Session.current;}
    public final boolean hasAttachment() {
        return getItem().getAttachment() != null;
    }
    public final Image getLastMessageImage() {
        Callback cb = chat.lastAdded;
        return cb != null ?
            cb.getStatusIcon() : null;
    }
    public final Image getBadgeIcon() {return getItem().getBadgeIcon();}
    public final void updateItem() {AppState.getInstance().updateItem(getItem());}
}
