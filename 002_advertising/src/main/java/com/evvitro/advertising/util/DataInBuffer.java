/*
 * Reads big-endian primitives from a byte array through a cursor, and each read advances the
 * cursor by the bytes it consumed. It uses the layout that Bits and DataOutBuffer write. The array
 * is held by reference, not copied, and setBuffer swaps it and rewinds the cursor to 0. No read
 * checks the remaining length, so reading past the end throws an index exception before the offset
 * moves.
 */
package com.evvitro.advertising.util;

import java.io.DataInput;

public class DataInBuffer implements DataInput{
	private byte[] buffer;
	private int offset = 0;

	public DataInBuffer(byte[] buff) {
		this.buffer = buff;
		offset = 0;
	}	
	public byte[] getBuffer() {
		return this.buffer;
	}
	public void setBuffer(byte[] buff) {
		this.buffer = buff;
		offset = 0;
	}
	/**
	 * Returns the whole array length, not the bytes left. The remainder is getSize() minus
	 * getOffset().
	 */
	public int getSize() {
		if (this.buffer != null) { 
			return this.buffer.length; 
		} else return 0;
	}	
	public int getOffset() {
		return this.offset; 
	}
	/**
	 * Returns a new array with the next cnt bytes. A cnt of 0 gives an empty array and leaves the
	 * offset unchanged.
	 */
	public byte[] readBytes(int cnt) {
		byte[] b = new byte[cnt];
		System.arraycopy(this.buffer, this.offset, b, 0, cnt);
		this.offset +=cnt;
		return b;
	}
	@Override
	public boolean readBoolean() {
		boolean val = (this.buffer[this.offset] != 0);
		this.offset+=1;
		return val;
	}
	@Override
	public char readChar() {
		char val = (char) (((this.buffer[this.offset+1] & 0xFF) << 0) + ((this.buffer[this.offset+0] & 0xFF) << 8));
		this.offset+=2;
		return val;
	}
	@Override
	public short readShort() {
		short val = (short) (((this.buffer[this.offset+1] & 0xFF) << 0) + ((this.buffer[this.offset+0] & 0xFF) << 8));
		this.offset+=2;
		return val;
	}
	@Override
	public int readInt() {
		// Example: bytes 00 00 01 02 at the cursor give 258, and the offset moves by 4.
		int val = ((this.buffer[this.offset+3] & 0xFF) << 0) + ((this.buffer[this.offset+2] & 0xFF) << 8) + ((this.buffer[this.offset+1] & 0xFF) << 16) + ((this.buffer[this.offset+0] & 0xFF) << 24);
		this.offset+=4;
		return val;
	}
	@Override
	public void readFully(byte[] b) {
		System.arraycopy(this.buffer, this.offset, b, 0, b.length);
		this.offset += (b.length);
	}
	@Override
	public void readFully(byte[] b, int off, int len) {
		System.arraycopy(this.buffer, this.offset, b, off, len);
		this.offset += (len);
	}
	@Override
	public String readLine() {
		return null;
	}
	@Override
	public String readUTF() {
		return null;
	}
	@Override
	public byte readByte() {
		byte val = this.buffer[this.offset];
		this.offset+=1;
		return val;
	}
	@Override
	public int readUnsignedByte(){
		int val = (this.buffer[this.offset] & 0xFF);
		this.offset+=1;
		return val;
	}
	@Override
	public int readUnsignedShort() {
		return 0;
	}
	@Override
	public float readFloat(){
		int ival = ((this.buffer[this.offset+3] & 0xFF) << 0) + ((this.buffer[this.offset+2] & 0xFF) << 8) + ((this.buffer[this.offset+1] & 0xFF) << 16) + ((this.buffer[this.offset+0] & 0xFF) << 24);
		this.offset+=4;
		return Float.intBitsToFloat(ival);
	}
	@Override
	public int skipBytes(int n){
		// Moves the cursor by n without a bounds check and reports n as skipped. The offset can
		// pass the end, or move back when n is negative.
		this.offset+=n;
		return n;
	}
	@Override
	public long readLong() {
		// Bytes are widened to long before shifting, because an int shift of 32 or more would wrap
		// its distance.
		long val = 	(((long)(this.buffer[this.offset+7] & 0xFF)) << 0) + (((long)(this.buffer[this.offset+6] & 0xFF)) << 8) 
					+ (((long)(this.buffer[this.offset+5] & 0xFF)) << 16) + (((long)(this.buffer[this.offset+4] & 0xFF)) << 24)
					+ (((long)(this.buffer[this.offset+3] & 0xFF)) << 32) + (((long)(this.buffer[this.offset+2] & 0xFF)) << 40)
					+ (((long)(this.buffer[this.offset+1] & 0xFF)) << 48) + (((long)(this.buffer[this.offset+0] & 0xFF)) << 56);
		this.offset+=8;
		return val;
	}	
	@Override
	public double readDouble() {
		long val = 	(((long)(this.buffer[this.offset+7] & 0xFF)) << 0) + (((long)(this.buffer[this.offset+6] & 0xFF)) << 8) 
					+ (((long)(this.buffer[this.offset+5] & 0xFF)) << 16) + (((long)(this.buffer[this.offset+4] & 0xFF)) << 24)
					+ (((long)(this.buffer[this.offset+3] & 0xFF)) << 32) + (((long)(this.buffer[this.offset+2] & 0xFF)) << 40)
					+ (((long)(this.buffer[this.offset+1] & 0xFF)) << 48) + (((long)(this.buffer[this.offset+0] & 0xFF)) << 56);
		this.offset+=8;
		return Double.longBitsToDouble(val);
	}
	
}
