/*
 * Common base for the slot-level operations on a HashFile2: each execute examines one slot and
 * returns OK, WRONG or NEXT_STEP, and checkAttempt decides whether a further attempt number may
 * still be tried.
 */
package com.evvitro.advertising.hashfile2.commands;

import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.hashfile2.HashFile2;

public abstract class HashCommand {
	public static final int OK = 0;
	public static final int WRONG = -1;
	
	public static final int NEXT_STEP = 1;
	static final int RESET_ATTEMPT = 2;

	protected HashFile2 owner = null;

	protected HashCommand(HashFile2 owner) {
		this.owner = owner;
	}

	public abstract int checkAttempt(int attempt);

	public abstract int execute(HashRecord record, boolean makeupdate, int hashcode, int attempt) throws HashFileException;
}
