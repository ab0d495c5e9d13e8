/*
 * Holds the 8-byte slot header stored before each record: a state flag and the hash code the
 * record was stored under. Both are written as big-endian ints through either a RandomAccessFile
 * or a mapped buffer.
 */
package com.evvitro.advertising.hashfile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

class RecFlag {

	public int flag;

	public int idrec;

	public static final int FLAGEMPTY = 0x00000000;

	public static final int FLAGUSED = 0x00000001;

	/**
	 * Marks a removed slot apart from FLAGEMPTY (zero), which every slot of a freshly zeroed file
	 * holds.
	 */
	public static final int FLAGDELETED = 0x00000003;

	public static final int recsize = 8;

	public static int getSize() {
		return recsize;
	}

	public int writeToFile(RandomAccessFile haf) {

		try {

			haf.writeInt(flag);

			haf.writeInt(idrec);

		} catch (IOException e) {
			return -1;
		}

		return 1;
	}

	public int writeToFile(MappedByteBuffer haf) {

		haf.putInt(flag);

		haf.putInt(idrec);

		return 1;
	}

	public int readFromFile(RandomAccessFile haf) {

		try {

			flag = haf.readInt();

			idrec = haf.readInt();

		} catch (IOException e) {
			return -1;
		}

		return 1;
	}

	public int readFromFile(MappedByteBuffer haf) {

		flag = haf.getInt();

		idrec = haf.getInt();

		return 1;
	}

}
