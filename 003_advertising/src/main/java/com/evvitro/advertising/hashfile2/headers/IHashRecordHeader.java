/*
 * Declares the slot-header contract the hash file commands rely on: a flag, a hash code,
 * per-command checks and a factory for fresh instances.
 */
package com.evvitro.advertising.hashfile2.headers;

import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.hashfile2.records.IFileRecord;

public interface IHashRecordHeader extends IFileRecord {
	/**
	 * Empty ends a probe chain, used holds a record, and deleted (255) marks a removed record that
	 * probes step over.
	 */
	static final int FLAGEMPTY = 0;
	static final int FLAGUSED = 1;
	static final int FLAGDELETED = 255;

	public abstract int getFlag();

	public abstract void setFlag(int flag);

	public abstract void setHashCode(int hashCode);

	public abstract boolean checkInsert();

	public abstract boolean checkRehash();

	public abstract int checkDelete();

	public abstract int checkLookup(int hashCode);

	public abstract boolean getInfoFromKey(HashRecord record);

	public abstract IHashRecordHeader getInstance();
}
