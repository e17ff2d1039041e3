/*
 * Reads and writes a system-information message whose first byte is a type code that decides which
 * fields follow. readFrom rebuilds the values vector from the stream according to that code.
 * writeTo emits the type byte, then fields taken from payload or from the midlet's user agent
 * string. A caller must therefore set type, and payload for codes 7, 12, 13 and 17, before
 * writing.
 */
package monet.data;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import unnamed.IoUtil;
import unnamed.Packet;
import unnamed.StringUtil;

public class SysInfoPacket extends Packet
{

	public SysInfoPacket()
	{
	}

	public final Packet readFrom(InputStream inputstream)
		throws IOException
	{
		// If the stream is at its end, read() returns -1, which casts to byte -1 and reaches the
		// default branch, leaving values empty.
		type = (byte)inputstream.read();
		// values is replaced on every call, so results from an earlier read are discarded.
		values = new Vector();
		switch(type)
		{
		case 7: // '\007'
			values.addElement(StringUtil.fromBytes(IoUtil.readBytes(inputstream)));
			break;

		case 11: // '\013'
			values.addElement(new Byte((byte)inputstream.read()));
			break;

		case 13: // '\r'
			values.addElement(new Byte((byte)inputstream.read()));
			values.addElement(new Integer(IoUtil.readInt(inputstream)));
			break;

		case 14: // '\016'
			values.addElement(new Byte((byte)inputstream.read()));
			break;

		case 18: // '\022'
			values.addElement(new Integer(IoUtil.readInt(inputstream)));
			break;

		case 8: // '\b'
		case 9: // '\t'
		case 10: // '\n'
		case 12: // '\f'
		case 15: // '\017'
		case 16: // '\020'
		case 17: // '\021'
		// Listed and unknown codes carry no body, so only the type byte is consumed.
		default:
			return this;
		}
		return this;
	}

	public final void writeTo(OutputStream outputstream)
		throws IOException
	{
		outputstream.write(type);
		switch(type)
		{
		case 11: // '\013'
			// For code 11 the body is the midlet's user agent string, not anything from payload.
			IoUtil.writeBytes(outputstream, StringUtil.toBytes(MORANGE.midlet.USER_AGENT));
			break;

		case 19: // '\023'
			IoUtil.writeBytes(outputstream, StringUtil.toBytes(MORANGE.midlet.USER_AGENT));
			IoUtil.writeBytes(outputstream, StringUtil.toBytes("1"));
			outputstream.write( 0);
			outputstream.write(0);
			IoUtil.writeBytes(outputstream, StringUtil.toBytes("Didn't properly shutdown"));
			outputstream.write(0);
			break;

		case 7: // '\007'
			// Code 7 expects payload element 0 to be a String and element 1 a byte array; other
			// element types throw ClassCastException.
			IoUtil.writeBytes(outputstream, StringUtil.toBytes((String)payload.elementAt(0)));
			IoUtil.writeBytes(outputstream, (byte[])payload.elementAt(1));
			break;

		case 17: // '\021'
			IoUtil.writeBytes(outputstream, StringUtil.toBytes((String)payload.elementAt(0)));
			break;

		case 12: // '\f'
			IoUtil.writeInt(outputstream, ((Integer)payload.elementAt(0)).intValue());
			break;

		case 13: // '\r'
			outputstream.write(((Byte)payload.elementAt(0)).byteValue());
			outputstream.write(((Byte)payload.elementAt(1)).byteValue());
			break;

		case 18: // '\022'
		case 8: // '\b'
		case 9: // '\t'
		case 10: // '\n'
		case 14: // '\016'
		case 15: // '\017'
		case 16: // '\020'
		default:
			break;
		}
	}
}
