/*
 * Counterpart of DataInBuffer: writes big-endian primitives into a fixed array at a moving offset.
 * The array never grows, so it must have room for every write, or indexing throws. The writeChars
 * methods write fixed-width string slots (a length or -1 marker, the encoded bytes, then untouched
 * padding) that DataInBuffer.readChars reads back.
 */
package com.evvitro.advertising.util;

import java.io.DataOutput;

public class DataOutBuffer implements DataOutput {

	private byte[] buffer;
	/**
	 * Next write position; setBuffer resets it to 0.
	 */
	private int offset;

	public DataOutBuffer() {
		buffer = null;
		offset = 0;
	}

	public DataOutBuffer(byte[] buffer) {
		this.buffer = buffer;
		this.offset = 0;
	}

	public DataOutBuffer(int size) {
		buffer = new byte[size];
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

	public int skipBytes(int skip) {
		// Returns the new offset, not the count skipped, unlike DataInBuffer.skipBytes.
		return offset += skip;
	}

	public void write(byte[] val) {
		System.arraycopy(val, 0, buffer, offset, val.length);
		offset += val.length;
	}

	public void writeBoolean(boolean val) {
		buffer[offset] = (byte) (val ? 1 : 0);
		offset += 1;
	}

	public void writeChar(char val) {
		// High byte first. Example: 0x0102 is stored as 01 then 02.
		buffer[offset + 1] = (byte) ((val) >>> 0);
		buffer[offset + 0] = (byte) ((val) >>> 8);
		offset += 2;
	}

	public void writeShort(short val) {
		buffer[offset + 1] = (byte) ((val) >>> 0);
		buffer[offset + 0] = (byte) ((val) >>> 8);
		offset += 2;
	}

	public void writeInt(int val) {
		buffer[offset + 3] = (byte) ((val) >>> 0);
		buffer[offset + 2] = (byte) ((val) >>> 8);
		buffer[offset + 1] = (byte) ((val) >>> 16);
		buffer[offset + 0] = (byte) ((val) >>> 24);
		offset += 4;
	}

	public void writeFloat(float val) {
		int _int = Float.floatToIntBits(val);
		buffer[offset + 3] = (byte) ((_int) >>> 0);
		buffer[offset + 2] = (byte) ((_int) >>> 8);
		buffer[offset + 1] = (byte) ((_int) >>> 16);
		buffer[offset + 0] = (byte) ((_int) >>> 24);
		offset += 4;
	}

	public void writeLong(long val) {
		// The (byte) cast keeps only the low 8 bits of each shifted value.
		buffer[offset + 7] = (byte) (int) ((val) >>> 0);
		buffer[offset + 6] = (byte) (int) ((val) >>> 8);
		buffer[offset + 5] = (byte) (int) ((val) >>> 16);
		buffer[offset + 4] = (byte) (int) ((val) >>> 24);
		buffer[offset + 3] = (byte) (int) ((val) >>> 32);
		buffer[offset + 2] = (byte) (int) ((val) >>> 40);
		buffer[offset + 1] = (byte) (int) ((val) >>> 48);
		buffer[offset + 0] = (byte) (int) ((val) >>> 56);
		offset += 8;
	}

	public void writeDouble(double val) {
		long _long = Double.doubleToLongBits(val);
		buffer[offset + 7] = (byte) (int) ((_long) >>> 0);
		buffer[offset + 6] = (byte) (int) ((_long) >>> 8);
		buffer[offset + 5] = (byte) (int) ((_long) >>> 16);
		buffer[offset + 4] = (byte) (int) ((_long) >>> 24);
		buffer[offset + 3] = (byte) (int) ((_long) >>> 32);
		buffer[offset + 2] = (byte) (int) ((_long) >>> 40);
		buffer[offset + 1] = (byte) (int) ((_long) >>> 48);
		buffer[offset + 0] = (byte) (int) ((_long) >>> 56);
		offset += 8;
	}

	public void write(int b) {
		// Delegates to writeInt, so four bytes are written and the offset grows by 4.
		writeInt(b);
	}

	public void write(byte[] b, int off, int len) {
		System.arraycopy(b, off, buffer, offset, len);
		offset += len;
	}

	public void writeByte(int v) {
		buffer[offset] = (byte) v;
		offset += 1;
	}

	public void writeBytes(String s) {
		// Uses the platform default charset.
		byte[] b = s.getBytes();
		if (b != null) {
			write(b);
		}
	}

	public void writeChar(int v) {
		writeChar((char) v);
	}

	public void writeChars(String s) {
		for (int i = 0; i < s.length(); i++) {
			writeChar(s.charAt(i));
		}
	}

	public void writeShort(int v) {
		writeShort((short) v);
	}

	public void writeUTF(String str) {
		// The slot fills the rest of the array after the 4-byte prefix. Example: a 100-byte array
		// at offset 20 allows 76 bytes, and the offset ends at 100.
		writeChars(str, FastEncoder.CHARSET_UTF16, buffer.length - offset - 4);
	}

	public void writeChars(String s, int charset, int maxbytesize) {
		if (s != null) {
			byte[] buf = FastEncoder.getBytes(s, charset);
			int len = buf.length;
			int offsdelta = 0;
			// Example: maxbytesize 10 with 3 encoded bytes writes prefix 3 and 3 bytes, then skips
			// 7 bytes, leaving them as they were. With 12 encoded bytes, only the first 10 are
			// written. Either way the slot takes 4 + maxbytesize bytes.
			if (len < maxbytesize) {
				offsdelta = maxbytesize - len;
			} else {
				len = maxbytesize;
			}
			writeInt(len);
			write(buf, 0, len);
			offset += offsdelta;
		} else {
			// -1 marks null, and the data area is still skipped so the next field keeps its
			// position.
			writeInt(-1);
			offset += maxbytesize;
		}
	}

	public void writeChars(String s, int charset, byte maxbytesize) {
		if (s != null) {
			byte[] buf = FastEncoder.getBytes(s, charset);
			int len = buf.length;
			int offsdelta = 0;
			if (len < maxbytesize) {
				offsdelta = maxbytesize - len;
			} else {
				len = maxbytesize;
			}
			// One-byte length prefix, so the slot takes 1 + maxbytesize bytes.
			writeByte(len);
			write(buf, 0, len);
			offset += offsdelta;
		} else {
			writeByte(-1);
			offset += maxbytesize;
		}
	}

}
