/*
 * Decodes and encodes one protocol packet whose first byte selects the layout. readFrom reads the
 * type byte, then fills values with TLVs, bytes, strings or byte blocks in the order that type
 * sets, and returns this. writeTo writes the type byte, then serialises sendValues, whose elements
 * the caller must place at the indices each case casts. A type with no case reads or writes
 * nothing beyond its type byte.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class CpPacket extends Packet {

	/**
	 * Read once at class load from the application property, defaulting to 5, and parsed as
	 * hexadecimal; a non-hex value throws NumberFormatException during class initialisation.
	 */
	public static final int imsiRadix = Integer.parseInt(MORANGE.midlet.getAppProperty("IMSI", "5"), 16);

	public final Packet readFrom(InputStream in) throws IOException {
		// At end of stream read() returns -1, which casts to type -1 and falls to the default
		// case, leaving values empty.
		type = (byte) in.read();
		values = new Vector();

		MORANGE.log("CP.RFS: " + type);
		switch (type) {
			case 1: {
				values.addElement(new Tlv(in));
				values.addElement(new Tlv(in));
				String login = StringUtil.fromBytes(IoUtil.readBytes(in));
				values.addElement(login);
				break;
			}
			case 2:
			case 3:
			case 6:
			case 7:
			case 26:
				// These types carry TLVs up to the end of the packet, so the loop depends on
				// available() reporting the bytes left in this packet.
				while (in.available() > 0) {
					values.addElement(new Tlv(in));
				}
				break;
			case 4: {
				Tlv t1 = new Tlv(in);
				Byte nt1 = new Byte((byte)in.read());
				values.addElement(t1);
				values.addElement(nt1);
				break;
			}
			case 10: {
				Tlv t2 = new Tlv(in);
				byte b2 = (byte) in.read();
				values.addElement(t2);
				values.addElement(new Byte(b2));
				break;
			}
			case 13:
				// Discards whatever bytes remain available; values stays empty.
				in.skip(in.available());
				break;
			case 18: {
				Byte nresp = new Byte((byte) in.read());
				values.addElement(nresp);
				values.addElement(StringUtil.fromBytes(IoUtil.readBytes(in)));
				values.addElement(IoUtil.readBytes(in));
				break;
			}
			case 19:
			case 27: {
				values.addElement(new Tlv(in));
				// After the leading TLV, values alternates TLV and decoded byte block, so a count
				// of 2 gives five elements: TLV, TLV, bytes, TLV, bytes.
				int max = IoUtil.readCount(in);
				for (int i = 0; i < max; i++) {
					values.addElement(new Tlv(in));
					byte[] blk1 = IoUtil.readBytes(in);
					byte[] bits = BinaryCodec.decodeBytes(blk1);
					values.addElement(bits);
				}
				break;
			}
			case 21: {
				values.addElement(new Tlv(in));
				byte b3 = (byte) in.read();
				Byte nb3 = new Byte(b3);
				values.addElement(nb3);
				int max = IoUtil.readCount(in);
				for (int i = 0; i < max; i++) {
					values.addElement(new Tlv(in));
				}
				break;
			}
			case 28: {
				values.addElement(new Tlv(in));
				int max2 = IoUtil.readCount(in);
				for (int i = 0; i < max2; i++) {
					values.addElement(new Tlv(in));
				}
				break;
			}
			case 34: {
				// Here the count is a single raw byte rather than readCount; at end of stream
				// read() gives -1 and the loop adds nothing.
				int max3 = in.read();
				for (int i = 0; i < max3; i++) {
					Byte nc = new Byte((byte)in.read());
					values.addElement(nc);
				}
				break;
			}
			case 35: {
				Tlv t4 = new Tlv(in);
				values.addElement(t4);
				Tlv t5 = new Tlv(in);
				t5.setFlag((byte) 0, true);
				values.addElement(t5);
				break;
			}
			default:
				break;
		}

		return this;
	}

	public final void writeTo(OutputStream out) throws IOException {
		out.write(type);

		switch (type) {
			case 1: {
				Tlv t1 = (Tlv) sendValues.elementAt(0);
				t1.writeTo(out, 0);
				Tlv t2 = (Tlv) sendValues.elementAt(1);
				t2.writeTo(out, 0);
				byte[] block1 = StringUtil.toBytes((String) sendValues.elementAt(2));
				IoUtil.writeBytes(out, block1);
				break;
			}
			case 2:
			case 5:
			case 11: {
				PacketEnvelope env8 = (PacketEnvelope) sendValues.elementAt(0);
				env8.header.writeTo(out, 0);
				break;
			}
			case 4: {
				PacketEnvelope env4 = (PacketEnvelope) sendValues.elementAt(0);
				env4.header.writeRaw(out);
				break;
			}
			case 6:
				break;
			case 12:
			case 13:
			case 29:
			case 30: {
				PacketEnvelope env15 = (PacketEnvelope) sendValues.elementAt(0);
				env15.header.writeTo(out, 0);
				byte[] blk2 = StringUtil.toBytes((String) sendValues.elementAt(1));
				IoUtil.writeBytes(out, blk2);
				break;
			}
			case 18:
				out.write(((Byte) sendValues.elementAt(0)).byteValue());
				IoUtil.writeCount(out, 24);
				break;
			case 21: {
				PacketEnvelope env9 = (PacketEnvelope) sendValues.elementAt(0);
				env9.header.writeTo(out, 0);
				out.write(((Byte) sendValues.elementAt(1)).byteValue());
				// Everything after the header and the byte is a TLV; with five elements the count
				// written is 3.
				int cnt2 = sendValues.size() - 2;
				IoUtil.writeCount(out, cnt2);

				for (int i = 2; i < sendValues.size(); i++) {
					Tlv take = (Tlv) sendValues.elementAt(i);
					take.writeTo(out, 0);
				}
				break;
			}
			case 23: {
				PacketEnvelope env13 = (PacketEnvelope) sendValues.elementAt(0);
				env13.header.writeTo(out, 0);
				out.write(((Byte) sendValues.elementAt(1)).byteValue());
				break;
			}
			case 28: {
				PacketEnvelope env10 = (PacketEnvelope) sendValues.elementAt(0);
				env10.header.writeTo(out, 0);
				int cnt3 = sendValues.size() - 1;
				IoUtil.writeCount(out, cnt3);
				for (int i = 1; i < sendValues.size(); i++) {
					Tlv take = (Tlv) sendValues.elementAt(i);
					take.writeTo(out, 0);
				}
				break;
			}
			case 33: {
				PacketEnvelope env14 = (PacketEnvelope) sendValues.elementAt(0);
				env14.header.writeTo(out, 0);
				byte[] block6 = StringUtil.toBytes((String) sendValues.elementAt(1));
				IoUtil.writeBytes(out, block6);
				out.write(((Byte) sendValues.elementAt(2)).byteValue());
				break;
			}
			default:
				break;
		}
	}
}
