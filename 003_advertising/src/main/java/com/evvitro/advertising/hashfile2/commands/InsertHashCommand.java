/*
 * Inserts a record into a HashFile2 one probed slot at a time, writing the slot header and record
 * body into the first reusable slot and bumping the file header's autoinc and count. Before
 * probing further, it triggers a rehash when the count reaches the rehash factor or attempts run
 * out. During a rehash, new records go to the temporary rehash file instead.
 */
package com.evvitro.advertising.hashfile2.commands;

import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.hashfile2.HashFile2;
import com.evvitro.advertising.hashfile2.headers.IHashRecordHeader;

import java.io.IOException;

public class InsertHashCommand extends HashCommand {

	public InsertHashCommand(HashFile2 owner) {
		super(owner);
	}

	@Override
	public int checkAttempt(int attempt) {
		int result = OK;
		// Either limit triggers a rehash, after which OK is returned so the insert can go on; a
		// file that cannot rehash, or a failing rehash, logs the error and gives WRONG.
		if ((owner.getHeader().getCount() >= owner.getRehashFactor()) || (attempt >= owner.maxattempt)) {
			try {
				if (!owner.isRehashabe())
					throw new HashFileException("owner is not rehashabe");
				owner.rehash();
			} catch (HashFileException e) {
				HashFile2.logger.error(e);
				result = WRONG;
			} catch (IOException e) {
				HashFile2.logger.error(e);
				result = WRONG;
			}
		}
		return result;
	}

	@Override
	public int execute(HashRecord record, boolean makeupdate, int hashcode, int attempt) throws HashFileException {
		int result = OK;
		long pos = 0;
		IHashRecordHeader rh = owner.getPrototypeRecordHeader().getInstance();
		// The main file is written only outside a rehash; otherwise the duplicate check goes
		// through lookup and the record goes to the temporary rehash file.
		if (!owner.isRehashabe() || !owner.isInRehash()) {
			try {
				pos = owner.calcPosition(hashcode);
				owner.readRecord(rh, pos);
				pos += rh.getSize();

				// checkInsert accepts any slot that is not in use, and for lifetime headers also a
				// used slot whose time has passed.
				if (rh.checkInsert()) {
					// A deleted slot may precede the same key further along the chain.
					if (owner.lookup(record, false) == OK)
						throw new HashFileException("Duplicate record");
					// Steps back to the slot start so the header lands in front of the record
					// body, which is written right after it.
					pos -= rh.getSize();
					rh.setFlag(IHashRecordHeader.FLAGUSED);
					rh.setHashCode(hashcode);
					// Copies any header data taken from the record, such as an end-of-life time.
					rh.getInfoFromKey(record);
					owner.writeRecord(rh, pos);

					pos += rh.getSize();
					owner.writeRecord(record, pos);

					// The header is reread from offset 0 so both counters grow from their stored
					// values before being written back.
					owner.readRecord(owner.getHeader(), 0L);
					owner.getHeader().incAutoinc();
					owner.getHeader().incCount();
					owner.writeRecord(owner.getHeader(), 0L);
				} else {
					// An occupied slot holding the same key is a duplicate; a different key sends
					// the caller on to the next probe.
					if (record.checkFromBuffer(owner.readRecordBuffer(record, pos)))
						throw new HashFileException("Duplicate record");
					result = NEXT_STEP;
				}
			} catch (IOException e) {
				result = WRONG;
			}
		} else if (owner.lookup(record, false) == OK)
			throw new HashFileException("Duplicate record");
		else
			owner.getTmpRehashFile().insert(record);
		return result;
	}

}
