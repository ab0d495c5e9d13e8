/*
 * Finds a record in a HashFile2 by key, one probed slot per execute. It either fills the caller's
 * record from the stored bytes or, with makeupdate, merges the stored bytes and writes the record
 * back. During a rehash the temporary rehash file is searched first.
 */
package com.evvitro.advertising.hashfile2.commands;

import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.hashfile2.HashFile2;
import com.evvitro.advertising.hashfile2.headers.IHashRecordHeader;

import java.io.IOException;

public class LookupHashCommand extends HashCommand {

	public LookupHashCommand(HashFile2 owner) {
		super(owner);
	}

	@Override
	public int checkAttempt(int attempt) {
		return (attempt < owner.maxattempt) ? OK : WRONG;
	}

	@Override
	public int execute(HashRecord record, boolean makeupdate, int hashcode, int attempt) throws HashFileException {
		int result = WRONG;
		long pos = 0;
		IHashRecordHeader rh = owner.getPrototypeRecordHeader().getInstance();
		// The temporary file is checked only on attempt 0, so later probes of the main file don't
		// repeat that search.
		if ((attempt == 0) && owner.isRehashabe() && owner.isInRehash() && (owner.getTmpRehashFile().lookup(record, makeupdate) == OK)) {
			result = OK;
		} else
			try {
				pos = owner.calcPosition(hashcode);
				owner.readRecord(rh, pos);
				pos += rh.getSize();

				// checkLookup gives WRONG for an empty slot, NEXT_STEP for a deleted slot or a
				// different hash, and OK when the hash matches, after which the full key is
				// compared.
				result = rh.checkLookup(hashcode);
				if (result == OK) {
					byte[] buffer = owner.readRecordBuffer(record, pos);
					if (record.checkFromBuffer(buffer)) {
						if (!makeupdate)
							record.readFromBuffer(buffer);
						else {
							// Refreshes header data from the record and rewrites the header only
							// when the header type keeps such data; the plain header returns false
							// here.
							if (rh.getInfoFromKey(record))
								owner.writeRecord(rh, pos - rh.getSize());
							// The stored bytes are merged into the record before it overwrites the
							// slot body at the same position.
							record.updateFieldsFromBuffer(buffer);
							owner.writeRecord(record, pos);
						}
					} else
						result = NEXT_STEP;
				}
			} catch (IOException e) {
				result = WRONG;
			}
		return result;
	}

}
