/*
 * Holds the file-level header stored at offset 0 of a hash file: an identifying magic value, a
 * version, the live record count, the slot capacity, an auto-increment counter and two further
 * ints. Commands reread it, change count or autoinc in memory and write it back. readFromBuffer
 * and writeToBuffer must keep the same field order.
 */
package com.evvitro.advertising.hashfile2.headers;

import com.evvitro.advertising.hashfile2.records.IFileRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

public class HashFileHeader implements IFileRecord {
	protected volatile int magic = 0x48415348;
	protected volatile int ver = 0x0;
	protected volatile int count = 0x0;
	protected volatile int capacity = 0x0;
	protected volatile int autoinc = 0x0;
	protected volatile int flags = 0x33;
	protected volatile int hdrcrc32 = 0x34;

	public HashFileHeader(int magic, int ver, int capacity) {
		super();
		this.magic = magic;
		this.ver = ver;
		this.capacity = capacity;
	}
    
	/**
	 * 28 bytes, room for the seven ints written by writeToBuffer.
	 */
	public final static int recsize = 0x1c;
	
	@Override
	public int getSize() {
		return recsize;
	}

	@Override
	public boolean checkFromBuffer(byte[] buffer) {
		// Always false, so this header never counts as matching a stored record key.
		return false;
	}

	@Override
	public int readFromBuffer(byte[] buffer) {
		int result = -1;
		DataInBuffer dib = new DataInBuffer(buffer);
		// Fields are loaded only when the first int equals the magic given at construction;
		// otherwise -1 is returned and the in-memory values stay as they were.
		if (magic == dib.readInt()) {
			result = 1;
			ver = dib.readInt();
			count = dib.readInt();
			capacity = dib.readInt();
			// The stored order is flags, the crc field, then autoinc, which differs from the
			// declaration order; writeToBuffer uses the same sequence.
			flags = dib.readInt();
			hdrcrc32 = dib.readInt();
			autoinc = dib.readInt();
		}
		return result;
	}

	@Override
	public byte[] writeToBuffer() {
		DataOutBuffer dob = new DataOutBuffer(recsize);
		dob.writeInt(magic);
		dob.writeInt(ver);
		dob.writeInt(count);
		dob.writeInt(capacity);
		dob.writeInt(flags);
		dob.writeInt(hdrcrc32);
		dob.writeInt(autoinc);
		return dob.getBuffer();
	}

	@Override
	public byte[] getEmptyBuffer() {
		return new byte[recsize];
	}
	
	public int getAutoinc() {
		return autoinc;
	}

	public int getCount() {
		return count;
	}

	public void incAutoinc() {
		autoinc++;
	}

	public void incCount() {
		count++;
	}

	public void decCount() {
		count--;
	}

	public int getFileCapacity() {
		return capacity;
	}
	
}
