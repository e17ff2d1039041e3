/*
 * Exposes six single-byte values, each read through its own getter.
 */
package unnamed;

public interface ByteFieldSource {

	byte getFirstByte();

	byte getSecondByte();

	byte getThirdByte();

	byte getFourthByte();

	byte getFifthByte();

	byte getSixthByte();
}
