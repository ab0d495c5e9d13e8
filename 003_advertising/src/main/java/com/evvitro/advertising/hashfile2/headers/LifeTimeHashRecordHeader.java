/*
 * Implements a slot header that adds an end-of-life time to the flag and hash code, giving a
 * 16-byte header. Inserts may reclaim a used slot once its time has passed, while lookups, deletes
 * and rehashing still treat such a slot as used.
 */
package com.evvitro.advertising.hashfile2.headers;

import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

public class LifeTimeHashRecordHeader implements IHashRecordHeader {
	protected volatile int flag;
	protected volatile int hashCode;
	protected volatile long endLifeTime;
	/**
	 * Two ints and one long: 4 + 4 + 8 = 16 bytes.
	 */
	public final static int recsize = 16;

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
		endLifeTime = dbd.readLong();
		return 1;
	}

	@Override
	public byte[] writeToBuffer() {
		DataOutBuffer dob = new DataOutBuffer(recsize);
		dob.writeInt(flag);
		dob.writeInt(hashCode);
		dob.writeLong(endLifeTime);
		return dob.getBuffer();
	}

	@Override
	public boolean checkInsert() {
		// A used slot is reusable once endLifeTime is below the current millisecond clock: with
		// endLifeTime 1000 and a clock of 2000 the insert may overwrite it, while with endLifeTime
		// 2500 it may not.
		return (flag != FLAGUSED) ? true : ((flag == FLAGUSED) & (endLifeTime < System.currentTimeMillis()));
	}

	@Override
	public int checkDelete() {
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
		// Expiry is not checked here, so an expired record is still found.
		int result = -1;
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
		return new LifeTimeHashRecordHeader();
	}

	@Override
	public boolean checkRehash() {
		return flag == FLAGUSED;
	}

	@Override
	public boolean getInfoFromKey(HashRecord record) {
		// Taken from the record's end period on every insert and on each lookup with update;
		// returning true tells the lookup to rewrite the header.
		endLifeTime = record.getEndPeriod();
		return true;
	}

}
