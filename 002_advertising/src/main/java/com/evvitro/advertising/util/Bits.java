/*
 * Reads and writes Java primitives in big-endian order at a given offset of a caller's byte array,
 * the layout DataInputStream and DataOutputStream use, so each get method undoes the matching put
 * at the same offset. The class holds no state, and no method checks bounds: an offset too close
 * to the end throws ArrayIndexOutOfBoundsException.
 */
package com.evvitro.advertising.util;

public class Bits {
	public static boolean getBoolean(byte[] b, int off) {
		// Any nonzero byte counts as true, while putBoolean writes only 1 or 0.
		return (b[off] != 0);
	}

	public static char getChar(byte[] b, int off) {
		// Masking with 0xFF stops sign extension, which would otherwise turn byte 0xFF into -1 and
		// set the high bits. Example: bytes {0x01, 0x02} give 0x0102, which is 258.
		return (char) (((b[off + 1] & 0xFF) << 0) + ((b[off + 0] & 0xFF) << 8));
	}

	public static short getShort(byte[] b, int off) {
		// Same bytes as getChar, but the cast to short keeps the sign: {0xFF, 0xFE} gives -2 where
		// getChar gives 65534.
		return (short) (((b[off + 1] & 0xFF) << 0) + ((b[off + 0] & 0xFF) << 8));
	}

	public static int getInt(byte[] b, int off) {
		return ((b[off + 3] & 0xFF) << 0) + ((b[off + 2] & 0xFF) << 8)
				+ ((b[off + 1] & 0xFF) << 16) + ((b[off + 0] & 0xFF) << 24);
	}

	public static float getFloat(byte[] b, int off) {
		return Float.intBitsToFloat(((b[off + 3] & 0xFF) << 0)
				+ ((b[off + 2] & 0xFF) << 8) + ((b[off + 1] & 0xFF) << 16)
				+ ((b[off + 0] & 0xFF) << 24));
	}

	public static long getLong(byte[] b, int off) {
		// Each byte is widened to long before shifting, because an int shift uses only the low
		// five bits of its distance and would fold the upper bytes onto the lower ones.
		return (((long) (b[off + 7] & 0xFF)) << 0)
				+ (((long) (b[off + 6] & 0xFF)) << 8)
				+ (((long) (b[off + 5] & 0xFF)) << 16)
				+ (((long) (b[off + 4] & 0xFF)) << 24)
				+ (((long) (b[off + 3] & 0xFF)) << 32)
				+ (((long) (b[off + 2] & 0xFF)) << 40)
				+ (((long) (b[off + 1] & 0xFF)) << 48)
				+ (((long) (b[off + 0] & 0xFF)) << 56);
	}

	public static double getDouble(byte[] b, int off) {
		return Double.longBitsToDouble((((long) (b[off + 7] & 0xFF)) << 0)
				+ (((long) (b[off + 6] & 0xFF)) << 8)
				+ (((long) (b[off + 5] & 0xFF)) << 16)
				+ (((long) (b[off + 4] & 0xFF)) << 24)
				+ (((long) (b[off + 3] & 0xFF)) << 32)
				+ (((long) (b[off + 2] & 0xFF)) << 40)
				+ (((long) (b[off + 1] & 0xFF)) << 48)
				+ (((long) (b[off + 0] & 0xFF)) << 56));
	}

	public static void putBoolean(byte[] b, int off, boolean val) {
		b[off] = (byte) (val ? 1 : 0);
	}

	public static void putChar(byte[] b, int off, char val) {
		// The byte cast keeps only the low eight bits of each shifted value, so the high byte
		// lands at off and the low byte at off + 1.
		b[off + 1] = (byte) (val >>> 0);
		b[off + 0] = (byte) (val >>> 8);
	}

	public static void putShort(byte[] b, int off, short val) {
		b[off + 1] = (byte) (val >>> 0);
		b[off + 0] = (byte) (val >>> 8);
	}

	public static void putInt(byte[] b, int off, int val) {
		b[off + 3] = (byte) (val >>> 0);
		b[off + 2] = (byte) (val >>> 8);
		b[off + 1] = (byte) (val >>> 16);
		b[off + 0] = (byte) (val >>> 24);
	}

	public static void putFloat(byte[] b, int off, float val) {
		int i = Float.floatToIntBits(val);
		b[off + 3] = (byte) (i >>> 0);
		b[off + 2] = (byte) (i >>> 8);
		b[off + 1] = (byte) (i >>> 16);
		b[off + 0] = (byte) (i >>> 24);
	}

	public static void putLong(byte[] b, int off, long val) {
		b[off + 7] = (byte) (val >>> 0);
		b[off + 6] = (byte) (val >>> 8);
		b[off + 5] = (byte) (val >>> 16);
		b[off + 4] = (byte) (val >>> 24);
		b[off + 3] = (byte) (val >>> 32);
		b[off + 2] = (byte) (val >>> 40);
		b[off + 1] = (byte) (val >>> 48);
		b[off + 0] = (byte) (val >>> 56);
	}

	public static void putDouble(byte[] b, int off, double val) {
		long j = Double.doubleToLongBits(val);
		b[off + 7] = (byte) (j >>> 0);
		b[off + 6] = (byte) (j >>> 8);
		b[off + 5] = (byte) (j >>> 16);
		b[off + 4] = (byte) (j >>> 24);
		b[off + 3] = (byte) (j >>> 32);
		b[off + 2] = (byte) (j >>> 40);
		b[off + 1] = (byte) (j >>> 48);
		b[off + 0] = (byte) (j >>> 56);
	}
}
