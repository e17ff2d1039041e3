/*
 * Hashes a string's bytes with MD5. hash turns the 16-byte digest into 32 hex digits. md5 pads the
 * message, then runs the four 16-step rounds over each 64-byte block and adds each block's result
 * into the four state words.
 */
package unnamed;

/** MD5 (RFC 1321) of a string's UTF-8 bytes; CLDC has no MessageDigest. */
public final class PasswordHasher {

	private static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	private static final int[] K = new int[64];

	static {
		// K[i] = floor(abs(sin(i + 1)) * 2^32)
		for (int i = 0; i < 64; i++) K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
	}

	/** Lower-case hex MD5 of s. */
	public String hash(String s) {
		byte[] d = digest(s);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < d.length; i++) {
			// The & 15 masks off the sign bits that >> 4 copies in from a negative byte, so the
			// index stays in 0..15.
			sb.append("0123456789abcdef".charAt((d[i] >> 4) & 15)).append("0123456789abcdef".charAt(d[i] & 15));
		}
		return sb.toString();
	}

	public byte[] digest(String s) {
		return md5(StringUtil.toBytes(s));
	}

	public static byte[] md5(byte[] msg) {
		// The padded length leaves room for the 0x80 byte and the 8-byte bit count. For example,
		// 55 bytes pad to 64, while 56 bytes need 128.
		int n = ((msg.length + 8) / 64 + 1) * 64;
		byte[] b = new byte[n];
		System.arraycopy(msg, 0, b, 0, msg.length);
		b[msg.length] = (byte) 0x80;
		long bits = (long) msg.length * 8;
		// The bit count is stored little-endian in the last 8 bytes.
		for (int i = 0; i < 8; i++) b[n - 8 + i] = (byte) (bits >>> (8 * i));
		int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
		int[] m = new int[16];
		for (int off = 0; off < n; off += 64) {
			for (int i = 0; i < 16; i++) {
				int p = off + 4 * i;
				m[i] = (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8) | ((b[p + 2] & 0xff) << 16) | ((b[p + 3] & 0xff) << 24);
			}
			int a = a0, bb = b0, c = c0, d = d0;
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (bb & c) | (~bb & d);
					g = i;
				} else if (i < 32) {
					f = (d & bb) | (~d & c);
					g = (5 * i + 1) & 15;
				} else if (i < 48) {
					f = bb ^ c ^ d;
					g = (3 * i + 5) & 15;
				} else {
					f = c ^ (bb | ~d);
					g = (7 * i) & 15;
				}
				int t = d;
				d = c;
				c = bb;
				int x = a + f + K[i] + m[g];
				// The shift depends on the round (i >> 4) and on i mod 4. For example, i = 17 uses
				// S[5], which is 9.
				int r = S[(i >> 4) * 4 + (i & 3)];
				bb = bb + ((x << r) | (x >>> (32 - r)));
				a = t;
			}
			a0 += a;
			b0 += bb;
			c0 += c;
			d0 += d;
		}
		byte[] out = new byte[16];
		int[] h = { a0, b0, c0, d0 };
		// Each state word is written out low byte first.
		for (int i = 0; i < 16; i++) out[i] = (byte) (h[i >> 2] >>> (8 * (i & 3)));
		return out;
	}
}
