/*
 * Writes big-endian primitives into a fixed byte array at a cursor, and each write advances the
 * cursor by the bytes it stored, matching what DataInBuffer reads back. The array is either taken
 * by reference or allocated at the given size. It never grows, so a write past its end throws an
 * index exception. getOffset gives the count of bytes written, and getBuffer returns the whole
 * array, including the unused tail.
 */
package com.evvitro.advertising.util;

import java.io.DataOutput;

public class DataOutBuffer implements DataOutput{
	private byte[] buffer = null;
	private int offset = 0;
	
	public DataOutBuffer(byte[] buff) {
		this.buffer = buff;
		offset = 0;
	}	
	/**
	 * The new array starts zero-filled, so bytes beyond getOffset() stay 0.
	 */
	public DataOutBuffer(int size) {
		this.buffer = new byte[size];
		this.offset = 0;
	}
	public byte[] getBuffer() {
		return this.buffer;
	}
	public int getSize() {
		if (this.buffer != null) { 
			return this.buffer.length; 
		} else return 0;
	}	
	public int getOffset() {
		return this.offset; 
	}
	public void write(byte[] b) {
		System.arraycopy(b, 0, this.buffer, this.offset, b.length);
		this.offset += (b.length);
	}
	@Override
	public void writeBoolean(boolean val) {
		this.buffer[this.offset] = (byte)(val ? 1 : 0);
		this.offset+=1;
	}
	public void writeChar(char val) {
		// Only the low 16 bits are stored, with the high byte at the current offset.
		this.buffer[this.offset+1] = (byte) (val >>> 0);
		this.buffer[this.offset+0] = (byte) (val >>> 8);
		this.offset+=2;		
	}
	public void writeShort(short val) {
		this.buffer[this.offset+1] = (byte) (val >>> 0);
		this.buffer[this.offset+0] = (byte) (val >>> 8);
		this.offset+=2;		
	}
	@Override
	public void writeInt(int val) {
		this.buffer[this.offset+3] = (byte) (val >>> 0);
		this.buffer[this.offset+2] = (byte) (val >>> 8);
		this.buffer[this.offset+1] = (byte) (val >>> 16);
		this.buffer[this.offset+0] = (byte) (val >>> 24);
		this.offset+=4;
	}
	@Override
	public void writeFloat(float val) {
		int i = Float.floatToIntBits(val);
		this.buffer[this.offset+3] = (byte) (i >>> 0);
		this.buffer[this.offset+2] = (byte) (i >>> 8);
		this.buffer[this.offset+1] = (byte) (i >>> 16);
		this.buffer[this.offset+0] = (byte) (i >>> 24);
		this.offset+=4;
	}	
	@Override
	public void writeLong(long val) {
		this.buffer[this.offset+7] = (byte) (val >>> 0);
		this.buffer[this.offset+6] = (byte) (val >>> 8);
		this.buffer[this.offset+5] = (byte) (val >>> 16);
		this.buffer[this.offset+4] = (byte) (val >>> 24);
		this.buffer[this.offset+3] = (byte) (val >>> 32);
		this.buffer[this.offset+2] = (byte) (val >>> 40);
		this.buffer[this.offset+1] = (byte) (val >>> 48);
		this.buffer[this.offset+0] = (byte) (val >>> 56);
		this.offset+=8;	
	}	
	@Override
	public void writeDouble(double primarLong) {
		long j = Double.doubleToLongBits(primarLong);
		this.buffer[this.offset+7] = (byte) (j >>> 0);
		this.buffer[this.offset+6] = (byte) (j >>> 8);
		this.buffer[this.offset+5] = (byte) (j >>> 16);
		this.buffer[this.offset+4] = (byte) (j >>> 24);
		this.buffer[this.offset+3] = (byte) (j >>> 32);
		this.buffer[this.offset+2] = (byte) (j >>> 40);
		this.buffer[this.offset+1] = (byte) (j >>> 48);
		this.buffer[this.offset+0] = (byte) (j >>> 56);
		this.offset+=8;			
	}
	
	@Override
	public void write(int b) {
		// Delegates to writeInt, so v takes four bytes and the offset moves by 4. writeByte is the
		// one-byte write.
		writeInt(b);
	}
	@Override
	public void write(byte[] b, int off, int len) {
		System.arraycopy(b, off, this.buffer, this.offset, len);
		this.offset += (len);
	}
	@Override
	public void writeByte(int v) {
		this.buffer[this.offset] = (byte)(v);
		this.offset+=1;				
	}
	@Override
	public void writeBytes(String s){
		// getBytes uses the platform default charset, so the byte count can differ from s.length()
		// for non-ASCII text.
		byte[] b = s.getBytes();
		if (b != null) {
			System.arraycopy(b, 0, this.buffer, this.offset, b.length);
			this.offset += b.length;
		}
	}
	@Override
	public void writeChar(int v) {
		this.writeChar((char) v);
	}
	@Override
	public void writeChars(String s) {
		// Each char takes two bytes, high byte first: "AB" becomes 00 41 00 42.
		for (int i = 0; i < s.length(); i++) {
			this.writeChar(s.charAt(i));
		}
	}
	@Override
	public void writeShort(int v) {
		this.writeShort((short) v);
	}
	@Override
	public void writeUTF(String s) {
		// Stores the same bytes as writeBytes, with no length prefix in front of them.
		this.writeBytes(s);
	}

}
