/*
 * Encodes and decodes message packets by their type byte. readFrom reads the type, then decodes
 * type-specific fields from the body stream into readValues in a fixed order. writeTo writes the
 * type and a zero byte, then the fields taken from writeValues. Types 9, 11 and 47 appear in both
 * methods but with different layouts. For an unlisted type, readFrom leaves readValues empty and
 * writeTo writes only the two header bytes.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class PacketMessage extends Packet {
	
	/**
	 * The property is parsed as hexadecimal, so "1F" gives 31.
	 */
	public static int crsiDefault = Integer.parseInt(MORANGE.midlet.getAppProperty("CRSI", "1F"), 16);
	
	public Packet readFrom(InputStream i) throws IOException {
		type = (byte) i.read();
		// the remaining fields are read from the packet body stream
		i = IoUtil.openBody(i);
		readValues = new Vector();
		switch(type) {
		case 17:
			readValues.addElement(new Integer(IoUtil.readInt(i)));
			readValues.addElement(StringUtil.fromBytes(IoUtil.readBytes(i)));
			readValues.addElement(StringUtil.fromBytes(IoUtil.readBytes(i)));
			readValues.addElement(new Byte((byte) i.read()));
			readValues.addElement(new Byte((byte) i.read()));
			readValues.addElement(IoUtil.readData(i));
			break;
		case 44:
			readValues.addElement(new Integer(IoUtil.readInt(i)));
			readValues.addElement(new Integer(IoUtil.readInt(i)));
			readValues.addElement(new Byte((byte) i.read()));
			readValues.addElement(IoUtil.readData(i));
			break;
		case 9:
			readValues.addElement(new Byte((byte) i.read()));
			readValues.addElement(new Integer(IoUtil.readInt(i)));
			break;
		case 0x13:
			readValues.addElement(new Integer(IoUtil.readInt(i)));
			readValues.addElement(StringUtil.fromBytes(IoUtil.readBytes(i)));
			break;
		case 0x2F:
			readValues.addElement(new Integer(IoUtil.readInt(i)));
			// The count is a single byte read from the stream. If the stream is exhausted, read
			// returns -1 and the loop is skipped.
			int noOfComs = i.read();
			for(int idx = 0; idx < noOfComs; idx++) {
				String comName = StringUtil.fromBytes(IoUtil.readBytes(i));
				String comAct = StringUtil.fromBytes(IoUtil.readData(i));
				// Priorities count up to just below lastCommand minus 2. For example, with
				// priority 10 and 3 commands, they get 5, 6 and 7.
				readValues.addElement(new MenuCommand(0, comName, Command.SCREEN, BaseScreen.lastCommand.getPriority() - 2 - noOfComs + idx, comAct).setDescription(comName));
			}
			break;
		case 0x12:
			readValues.addElement(new Integer(IoUtil.readInt(i)));
			RecordField f = new RecordField(StringUtil.fromBytes(IoUtil.readBytes(i)), StringUtil.fromBytes(IoUtil.readBytes(i)));
			readValues.addElement(f);
			// The field value is optional and is read only when body bytes remain.
			if(i.available() > 0) {
				f.readValue(i);
			}
			break;
		case 0x2D:
			readValues.addElement(StringUtil.fromBytes(IoUtil.readData(i)));
			break;
		// One byte is skipped, then the field descriptors are read. Their values follow only if a
		// second count matches the first; otherwise the fields are left without values.
		case 0x0B:
			{
				i.read();
				int fieldCnt = IoUtil.readShort(i);
				for(int ii = 0; ii < fieldCnt; ii++) {
					readValues.addElement(new RecordField(i));
				}
				if(IoUtil.readShort(i) == fieldCnt) {
					for(int ii = 0; ii < fieldCnt; ii++) {
						((RecordField) readValues.elementAt(ii)).readValue(i);
					}
				}
				break;
			}
		}
		return this;
	}
	
	// writes the packet type, a zero byte and the type specific fields
	public void writeTo(OutputStream o) throws IOException {
		o.write(type);
		o.write(0);
		switch(type) {
		case 1:
			// This type ignores writeValues and sends the user names, followed by fixed empty or
			// zero fields.
			IoUtil.writeBytes(o, StringUtil.toBytes(MORANGE.midlet.username));
			IoUtil.writeBytes(o, StringUtil.toBytes(MORANGE.midlet.getUsernameForDisplay()));
			o.write(0);
			IoUtil.writeShortBytes(o, StringUtil.toBytes(""));
			IoUtil.writeShort(o, 0);
			IoUtil.writeShort(o, 0);
			break;
		case 9: 
			// writeValues must hold an Integer, String, Byte or byte[] at each index this case
			// reads; any other type makes the cast throw ClassCastException.
			IoUtil.writeInt(o, ((Integer) writeValues.elementAt(0)).intValue());
			IoUtil.writeBytes(o, StringUtil.toBytes((String) writeValues.elementAt(1)));
			break;
		case 10:
			IoUtil.writeInt(o, ((Integer) writeValues.elementAt(0)).intValue());
			break;
		case 11:
			IoUtil.writeInt(o, ((Integer) writeValues.elementAt(0)).intValue());
			break;
		case 47:
			IoUtil.writeInt(o, ((Integer) writeValues.elementAt(0)).intValue());
			break;
		case 12:
			IoUtil.writeInt(o, ((Integer) writeValues.elementAt(0)).intValue());
			IoUtil.writeBytes(o, StringUtil.toBytes((String) writeValues.elementAt(1)));
			o.write(((Byte) writeValues.elementAt(2)).byteValue());
			o.write(((Byte) writeValues.elementAt(3)).byteValue());
			IoUtil.writeData(o, (byte[]) writeValues.elementAt(4));
			break;
		}
	}
	
} // end of class PacketMessage
