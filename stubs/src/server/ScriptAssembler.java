// Stand-in server: assembler for the page script format that unnamed.ScriptRunner.load reads.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.IoUtil;
import unnamed.StringUtil;

/**
 * One instruction a line: [label:] mnemonic operand, operand ...   (";" starts a comment)
 * Operands: I3 / S3 / A3 frame slots, GI3 / GS3 / GA3 globals, 12 or -1 immediates, "-" unused
 * slot (-1), "text" a constant string, a bare name a label (its instruction index).
 * ".array [..]" adds a global MoArray with that initial text; "op N a b .." emits opcode N as is.
 * Output: i32 version 1, i32 global ints, i32 global strings, i32 n + n strings, count + instructions
 * (u8 opcode, u8 operand count, LEB128 operands), then i32 n + n global array texts.
 */
public final class ScriptAssembler {

	private static final Map<String, int[]> OPS = new HashMap<String, int[]>();

	private static void op(String names, int code, int operands) {
		for (String n : names.split(" "))
			OPS.put(n, new int[] { code++, operands });
	}

	static {
		op("end push pop leave", 0, 0);
		op("add sub mul div rem shl shr and or xor", 4, 3);
		op("not ldi lds xchi xchs movi movs ldgi stgi ldgs stgs", 14, 2);
		op("igets iseti igeti isets xgets xseti xgeti xsets", 25, 3);
		op("jeq jne jlt jle jgt jge", 33, 3);
		op("jmp sleep call", 39, 1);
		op("ret", 42, 0);
		op("api", 43, 3);
		op("itos stoi len", 44, 2);
		op("cmp", 47, 3);
		op("substr", 48, 4);
		op("cat", 49, 3);
		op("replace", 50, 4);
		op("wait thread", 51, 1);
		op("conv ldga stga mova xcha", 54, 2);
		op("sama", 59, 3);
		op("size atos stoa", 60, 2);
		op("haskey", 63, 3);
		op("getkey put", 64, 5);
		op("getat", 66, 6);
		op("setat", 67, 5);
		op("delat delkey", 68, 2);
		op("append", 70, 4);
		op("insert", 71, 5);
		op("typekey typeat", 72, 3);
		op("waiton", 74, 2);
		op("notify", 75, 1);
		op("haskeyat", 76, 3);
		op("calli", 77, 1);
		op("region", 78, 7);
		op("find", 79, 5);
		op("case", 80, 3);
		op("apia", 81, 4);
		op("threads", 82, 2);
	}

	private ScriptAssembler() {
	}

	public static byte[] assemble(String source) {
		List<String> consts = new ArrayList<String>();
		List<String> arrays = new ArrayList<String>();
		Map<String, Integer> labels = new HashMap<String, Integer>();
		List<String[]> code = new ArrayList<String[]>();
		int lineNo = 0;
		for (String line : source.split("\n")) {
			lineNo++;
			List<String> t = tokens(line, lineNo);
			while (!t.isEmpty() && t.get(0).endsWith(":")) {
				String l = t.remove(0);
				labels.put(l.substring(0, l.length() - 1), code.size());
			}
			if (t.isEmpty())
				continue;
			if (t.get(0).equals(".array")) {
				arrays.add(line.substring(line.indexOf(".array") + 6).trim());
				continue;
			}
			t.add(0, String.valueOf(lineNo));
			code.add(t.toArray(new String[0]));
		}
		int[] globals = new int[2];
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String[] ins : code) {
			int line = Integer.parseInt(ins[0]);
			int opcode, count = ins.length - 2, first = 2;
			if (ins[1].equals("op")) {
				opcode = number(ins[2], line);
				count--;
				first++;
			} else {
				int[] def = OPS.get(ins[1]);
				if (def == null)
					throw new IllegalArgumentException("line " + line + ": unknown mnemonic " + ins[1]);
				if (def[1] != count)
					throw new IllegalArgumentException("line " + line + ": " + ins[1] + " takes " + def[1]);
				opcode = def[0];
			}
			body.write(opcode);
			body.write(count);
			for (int i = first; i < ins.length; i++)
				varint(body, operand(ins[i], line, consts, labels, globals));
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IoUtil.writeInt(out, 1);
			IoUtil.writeInt(out, globals[0]);
			IoUtil.writeInt(out, globals[1]);
			IoUtil.writeInt(out, consts.size());
			for (String c : consts)
				IoUtil.writeBytes(out, StringUtil.toBytes(c));
			IoUtil.writeCount(out, code.size());
			body.writeTo(out);
			if (!arrays.isEmpty()) {
				IoUtil.writeInt(out, arrays.size());
				for (String a : arrays)
					IoUtil.writeBytes(out, StringUtil.toBytes(a));
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int operand(String t, int line, List<String> consts, Map<String, Integer> labels, int[] globals) {
		if (t.startsWith("\"")) {
			String s = t.substring(1);
			int i = consts.indexOf(s);
			if (i < 0) {
				i = consts.size();
				consts.add(s);
			}
			return i;
		}
		if (t.equals("-"))
			return -1;
		if (t.startsWith("GI") || t.startsWith("GS")) {
			int g = number(t.substring(2), line);
			int k = t.charAt(1) == 'I' ? 0 : 1;
			globals[k] = Math.max(globals[k], g + 1);
			return g;
		}
		if (t.startsWith("GA"))
			return number(t.substring(2), line);
		if (t.length() > 1 && "ISA".indexOf(t.charAt(0)) >= 0 && Character.isDigit(t.charAt(1)))
			return number(t.substring(1), line);
		if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-')
			return number(t, line);
		Integer l = labels.get(t);
		if (l == null)
			throw new IllegalArgumentException("line " + line + ": unknown label " + t);
		return l;
	}

	private static int number(String t, int line) {
		try {
			return Integer.parseInt(t);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("line " + line + ": bad number " + t);
		}
	}

	private static void varint(ByteArrayOutputStream out, int v) {
		while ((v & ~0x7f) != 0) {
			out.write((v & 0x7f) | 0x80);
			v >>>= 7;
		}
		out.write(v);
	}

	// Splits on blanks and commas; a string token keeps its opening quote and loses the closing one.
	private static List<String> tokens(String line, int lineNo) {
		List<String> t = new ArrayList<String>();
		int i = 0, n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			if (c == ';')
				break;
			if (c <= ' ' || c == ',') {
				i++;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder("\"");
				for (i++; i < n && (c = line.charAt(i)) != '"'; i++) {
					if (c == '\\' && i + 1 < n) {
						c = line.charAt(++i);
						if (c == 'n')
							c = '\n';
					}
					sb.append(c);
				}
				if (i++ >= n)
					throw new IllegalArgumentException("line " + lineNo + ": open string");
				t.add(sb.toString());
			} else {
				int j = i;
				while (i < n && line.charAt(i) > ' ' && line.charAt(i) != ',' && line.charAt(i) != ';')
					i++;
				t.add(line.substring(j, i));
				if (t.size() == 1 && t.get(0).equals(".array"))
					break;
			}
		}
		return t;
	}
}
