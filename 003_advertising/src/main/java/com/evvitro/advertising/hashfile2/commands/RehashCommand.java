/*
 * Copies every used slot of a HashFile2 into the temporary rehash file, visiting slots in storage
 * order by attempt index rather than by hash. checkAttempt stops the walk at the file capacity.
 * Each execute returns NEXT_STEP unless reading fails.
 */
package com.evvitro.advertising.hashfile2.commands;

import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.hashfile2.HashFile2;
import com.evvitro.advertising.hashfile2.headers.IHashRecordHeader;

import java.io.IOException;

public class RehashCommand extends HashCommand {

	public RehashCommand(HashFile2 owner) {
		super(owner);
	}

	@Override
	public int checkAttempt(int attempt) {
		return (attempt < owner.getHeader().getFileCapacity()) ? OK : WRONG;
	}

	@Override
	public int execute(HashRecord record, boolean makeupdate, int hashcode, int attempt) throws HashFileException {
		IHashRecordHeader rh = owner.getPrototypeRecordHeader().getInstance();
		int result = NEXT_STEP;
		// Slots follow the file header back to back: with a 28-byte header and fullRecordSize 40,
		// attempt 3 starts at 28 + 3 * 40 = 148.
		int pos = owner.getHeader().getSize() + attempt * owner.fullRecordSize;
		try {
			owner.readRecord(rh, pos);
			// Only used slots are copied; empty and deleted slots are skipped.
			if (rh.checkRehash()) {
				pos += rh.getSize();
				owner.readRecord(record, pos);
				owner.getTmpRehashFile().insert(record);
			}
		} catch (IOException e) {
			result = WRONG;
		}
		return result;
	}

}
