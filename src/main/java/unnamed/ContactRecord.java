/*
 * ContactRecord holds one contact's stored fields: jid, alias, flags, avatar URL, note, timeout
 * and version. The fields are saved and loaded as a tagged record. writeTo emits tags 1 to 7, each
 * followed by an encoded field, and readField decodes the same tags back into fields. The
 * constructor loads from a stream and then calls updateLabel. That lets the owner's state override
 * the stored jid text.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ContactRecord implements Record {

    public ItemState owner;
    public String jid;
    public String alias;
    public String avatarUrl;
    public String note;
    public int version;
    private int timeoutMs;
    private int flags;


    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final int getTimeout() {
        // A stored timeout of zero or below means 4000 ms.
        return timeoutMs <= 0 ? 4000 : timeoutMs;
    }

    public final boolean hasMask() {
        // True when either bit 4 or bit 8 of flags is set.
        return (flags & 12) != 0;
    }

    public ContactRecord(ItemState owner, InputStream in) throws IOException {
        this.owner = owner;
        Serializer.readFields(in, this);
        updateLabel();
    }


    public final void writeTo(OutputStream _out) throws IOException {
        // Leads with 7, the number of tagged fields written below.
        _out.write(7);
        _out.write(1);
        Serializer.writeField(_out, StringUtil.toBytes(jid));
        _out.write(2);
        Serializer.writeField(_out, StringUtil.toBytes(alias));
        _out.write(3);
        Serializer.writeField(_out, Serializer.intBytes(flags));
        _out.write(4);
        Serializer.writeField(_out, StringUtil.toBytes(avatarUrl));
        _out.write(5);
        Serializer.writeField(_out, StringUtil.toBytes(note));
        _out.write(6);
        // The timeout is narrowed to a short, so values above 32767 do not survive a round trip.
        Serializer.writeField(_out, Serializer.shortBytes((short) timeoutMs));
        _out.write(7);
        Serializer.writeField(_out, Serializer.intBytes(version));
    }


    public final void readField(byte flag, byte data[]) throws IOException {
        switch (flag) {
        // Unknown tags are ignored, leaving their fields at defaults.
        default:
            break;

        case 1:
            jid = StringUtil.fromBytes(data);
            break;

        case 2:
            alias = StringUtil.fromBytes(data);
            break;

        case 3:
            flags = Serializer.readInt(data);
            break;

        case 4:
            avatarUrl = StringUtil.fromBytes(data);
            break;

        case 5:
            note = StringUtil.fromBytes(data);
            break;

        case 6:
            timeoutMs = Serializer.readShort(data);
            break;

        case 7:
            version = Serializer.readInt(data);
            break;
        }
    }


    /**
     * With flag 8 set and owner state 1 on, jid is replaced by a localized "Like", or "Unlike"
     * when owner state 2 is also on.
     */
    public final void updateLabel() {
        if (hasFlag(8) &&
                owner.isSet((byte) 1))
            jid = Localizer.get(owner.isSet((byte) 2) ? "Unlike" : "Like");
    }
}
