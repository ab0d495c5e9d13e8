/*
 * Deletes one record from a HashFile2 by examining the single slot that calcPosition gives for the
 * supplied hashcode. When the stored key matches, it leaves a deleted-flag tombstone and
 * decrements the file header's count. A NEXT_STEP result asks for the next probe, and while a
 * rehash is running the record is also removed from the temporary rehash file.
 */
package com.evvitro.advertising.hashfile2.commands;

import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.hashfile2.HashFile2;
import com.evvitro.advertising.hashfile2.headers.IHashRecordHeader;

import java.io.IOException;

public class DeleteHashCommand extends HashCommand {

	public DeleteHashCommand(HashFile2 owner) {
		super(owner);
	}

	@Override
	public int checkAttempt(int attempt) {
		// Probing may continue while attempt is below owner.maxattempt; with maxattempt 10,
		// attempts 0 through 9 pass.
		return (attempt < owner.maxattempt) ? OK : WRONG;
	}

	@Override
	public int execute(HashRecord record, boolean makeupdate, int hashcode, int attempt) throws HashFileException {
		int result = WRONG;
		long pos = 0;
		IHashRecordHeader rh = owner.getPrototypeRecordHeader().getInstance();
		try {
			pos = owner.calcPosition(hashcode);
			owner.readRecord(rh, pos);
			pos += rh.getSize();

			// checkDelete maps the slot flag straight onto the command codes: an empty slot gives
			// WRONG (-1, the chain ends with no record), a deleted slot gives NEXT_STEP (1), and a
			// used slot gives OK (0) so the key is compared.
			result = rh.checkDelete();
			if (result == OK) {
				byte[] buffer = owner.readRecordBuffer(record, pos);

				if (record.checkFromBuffer(buffer)) {
					result = OK;
					pos -= rh.getSize();
					// The slot is marked deleted rather than empty because lookups step past
					// deleted slots but stop at empty ones, so later keys in the same chain stay
					// reachable.
					rh.setFlag(IHashRecordHeader.FLAGDELETED);
					owner.writeRecord(rh, pos);

					// The file header is reloaded from offset 0 before decrementing, so the count
					// written back starts from the stored value.
					owner.readRecord(owner.getHeader(), 0L);
					owner.getHeader().decCount();
					owner.writeRecord(owner.getHeader(), 0L);
				} else
					result = NEXT_STEP;
			}
		} catch (IOException e) {
			result = WRONG;
		}
		// during a rehash the record may also be held in the temporary rehash file
		if (owner.isRehashabe() && owner.isInRehash()) {
			// While more probes are allowed, a NEXT_STEP returns early so the caller keeps
			// searching the main file; the temporary file is consulted only once probing ends,
			// fails or succeeds.
			if (result == NEXT_STEP) {
				if (checkAttempt(++attempt) != WRONG)
					return result;
			}
			// A success in the temporary file turns any main-file result into OK; a failure there
			// leaves an earlier OK unchanged.
			if (owner.getTmpRehashFile().delete(record) == HashCommand.OK)
				result = HashCommand.OK;
		}
		return result;
	}

}
