/*
 * Reads big-endian primitives from a byte array at a moving offset, implementing DataInput without
 * a stream. Each read advances the offset by the bytes consumed, with no bounds check beyond Java
 * array indexing. The readChars methods decode fixed-width string slots (length prefix, data,
 * padding), the layout DataOutBuffer.writeChars produces.
 */
package com.evvitro.advertising.util;

import java.io.DataInput;

public class DataInBuffer implements DataInput {

	private byte[] buffer;
	/**
	 * Next read position; setBuffer resets it to 0.
	 */
	private int offset;

	public DataInBuffer() {
		offset = 0;
	}

	public DataInBuffer(byte[] buffer) {
		// The caller's array is used directly, so later changes to it are visible to reads.
		this.buffer = buffer;
		this.offset = 0;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
		this.offset = 0;
	}

	public int getSize() {
		if (buffer != null) {
			return buffer.length;
		} else {
			return 0;
		}
	}

	public int getOffset() {
		return offset;
	}

	public byte[] readBytes(int len) {
		byte[] res = new byte[len];
		System.arraycopy(buffer, offset, res, 0, len);
		offset += len;
		return res;
	}

	public boolean readBoolean() {
		boolean res = buffer[offset] != 0;
		offset += 1;
		return res;
	}

	public char readChar() {
		// The first byte is the high byte. Example: 0x01 0x02 gives 0x0102, which is 258.
		char res = (char) (((buffer[offset + 1] & 0xFF) << 0) + ((buffer[offset + 0] & 0xFF) << 8));
		offset += 2;
		return res;
	}

	public short readShort() {
		short res = (short) (((buffer[offset + 1] & 0xFF) << 0) + ((buffer[offset + 0] & 0xFF) << 8));
		offset += 2;
		return res;
	}

	public int readInt() {
		// Example: bytes 00 00 01 00 give 256. The & 0xFF keeps negative bytes from sign-extending
		// into higher bits.
		int res = (((buffer[offset + 3] & 0xFF) << 0)
				+ ((buffer[offset + 2] & 0xFF) << 8)
				+ ((buffer[offset + 1] & 0xFF) << 16) + ((buffer[offset + 0] & 0xFF) << 24));
		offset += 4;
		return res;
	}

	public float readFloat() {
		int _int = (((buffer[offset + 3] & 0xFF) << 0)
				+ ((buffer[offset + 2] & 0xFF) << 8)
				+ ((buffer[offset + 1] & 0xFF) << 16) + ((buffer[offset + 0] & 0xFF) << 24));
		offset += 4;
		return Float.intBitsToFloat(_int);
	}

	public long readLong() {
		long res = (((buffer[offset + 7] & 0xFFL) << 0)
				+ ((buffer[offset + 6] & 0xFFL) << 8)
				+ ((buffer[offset + 5] & 0xFFL) << 16)
				+ ((buffer[offset + 4] & 0xFFL) << 24)
				+ ((buffer[offset + 3] & 0xFFL) << 32)
				+ ((buffer[offset + 2] & 0xFFL) << 40)
				+ ((buffer[offset + 1] & 0xFFL) << 48) + ((buffer[offset + 0] & 0xFFL) << 56));
		offset += 8;
		return res;
	}

	public double readDouble() {
		long _long = (((buffer[offset + 7] & 0xFFL) << 0)
				+ ((buffer[offset + 6] & 0xFFL) << 8)
				+ ((buffer[offset + 5] & 0xFFL) << 16)
				+ ((buffer[offset + 4] & 0xFFL) << 24)
				+ ((buffer[offset + 3] & 0xFFL) << 32)
				+ ((buffer[offset + 2] & 0xFFL) << 40)
				+ ((buffer[offset + 1] & 0xFFL) << 48) + ((buffer[offset + 0] & 0xFFL) << 56));
		offset += 8;
		return Double.longBitsToDouble(_long);
	}

	public byte readByte() {
		byte res = buffer[offset];
		offset += 1;
		return res;
	}

	public void readFully(byte[] b) {
		System.arraycopy(buffer, offset, b, 0, b.length);
		offset += b.length;
	}

	public void readFully(byte[] b, int off, int len) {
		System.arraycopy(buffer, offset, b, off, len);
		offset += len;
	}

	public String readLine() {
		return null;
	}

	public String readUTF() {
		return null;
	}

	public int readUnsignedByte() {
		int res = buffer[offset] & 0xFF;
		offset += 1;
		return res;
	}

	public int readUnsignedShort() {
		// Masks away sign extension. Bytes FF FF read as short -1 and are returned as 65535.
		return readShort() & 0xFFFF;
	}

	public String readChars(int charset, int maxbytelen) {
		// Slot layout is a 4-byte length, then maxbytelen bytes. Example: maxbytelen 10 and len 3
		// reads 3 bytes and skips 7, consuming 14 in total. A negative length (writeChars stores
		// -1 for null) or one above maxbytelen skips the whole slot and returns null.
		int len = readInt();
		if (len >= 0 && len <= maxbytelen) {
			byte[] buf = new byte[len];
			readFully(buf);
			offset += (maxbytelen - len);
			return FastEncoder.getString(buf, charset);
		} else {
			offset += maxbytelen;
			return null;
		}
	}

	public String readChars(int charset, byte maxbytelen) {
		// The length prefix is one signed byte, so a stored length above 127 reads as negative and
		// gives null. The slot always consumes 1 + maxbytelen bytes.
		int len = readByte();
		if (len >= 0 && len <= maxbytelen) {
			byte[] buf = new byte[len];
			readFully(buf);
			offset += (maxbytelen - len);
			return FastEncoder.getString(buf, charset);
		} else {
			offset += maxbytelen;
			return null;
		}
	}

	public int skipBytes(int n) {
		// Advances without checking the array size and always reports n as skipped.
		offset += n;
		return n;
	}
}
