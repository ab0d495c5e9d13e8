/*
 * Implements the plain per-slot header, eight bytes holding a state flag and the stored hash code,
 * which commands read in front of every record body. Its check methods turn the flag into the
 * decision each command needs, returning -1, 0 and 1 where those line up with HashCommand's WRONG,
 * OK and NEXT_STEP.
 */
package com.evvitro.advertising.hashfile2.headers;

import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

public class HashRecordHeader implements IHashRecordHeader {

	protected volatile int flag;
	protected volatile int hashCode;
	public final static int recsize = 8;

	public HashRecordHeader() {
		super();
	}

	@Override
	public byte[] getEmptyBuffer() {
		return new byte[recsize];
	}

	@Override
	public int getSize() {
		return recsize;
	}

	@Override
	public boolean checkFromBuffer(byte[] buffer) {
		return false;
	}

	@Override
	public int readFromBuffer(byte[] buffer) {
		DataInBuffer dbd = new DataInBuffer(buffer);
		flag = dbd.readInt();
		hashCode = dbd.readInt();
		return 1;
	}

	@Override
	public byte[] writeToBuffer() {
		DataOutBuffer dob = new DataOutBuffer(recsize);
		dob.writeInt(flag);
		dob.writeInt(hashCode);
		return dob.getBuffer();
	}

	@Override
	public boolean checkInsert() {
		// Both empty and deleted slots can be reused by an insert.
		return flag != FLAGUSED;
	}

	@Override
	public int checkDelete() {
		// Empty slot: -1 ends the search; deleted: 1 moves on; used: 0 lets the caller compare the
		// key.
		int result = -1;
		if (flag == FLAGEMPTY);
		else if (flag != FLAGUSED)
			result = 1;
		else
			result = 0;
		return result;
	}

	@Override
	public int checkLookup(int hashCode) {
		int result = -1;
		// A used slot whose hash differs also returns 1, so the key bytes are read only when the
		// stored hash matches.
		if (flag == FLAGEMPTY);
		else if ((flag == FLAGDELETED) || (this.hashCode != hashCode))
			result = 1;
		else
			result = 0;
		return result;
	}

	@Override
	public int getFlag() {
		return flag;
	}

	public int getHashCode() {
		return hashCode;
	}

	@Override
	public void setFlag(int flag) {
		this.flag = flag;
	}

	@Override
	public void setHashCode(int hashCode) {
		this.hashCode = hashCode;
	}

	@Override
	public IHashRecordHeader getInstance() {
		// A fresh object on each call lets every command work on its own header copy taken from
		// the prototype.
		return new HashRecordHeader();
	}

	@Override
	public boolean checkRehash() {
		// Only used slots are carried over during a rehash.
		return flag == FLAGUSED;
	}

	@Override
	public boolean getInfoFromKey(HashRecord record) {
		// No extra data comes from the key, so a lookup with update leaves this header unwritten.
		return false;
	}

}
