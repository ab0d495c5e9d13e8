/*
 * Holds the fixed file header of seven ints and reads or writes it at the current position of
 * either a RandomAccessFile or a MappedByteBuffer. The on-disk order puts flags and hdrcrc32
 * before autoinc, unlike the field order, so every read and write method must keep this same
 * sequence.
 */
package com.evvitro.advertising.hashfile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

class DiskHashHeader
{
	
	public int magic;
	public int ver;
	public int count = 0;
	public int size = 0;
	public int autoinc = 0;
	public int flags;

	public int hdrcrc32;

	// File header record size, on disk
	public final static int recsize = 28;

	public static int getSize(){
		return DiskHashHeader.recsize;
	}
	
	/**
	 * Returns -1 on IOException; some fields may already have been written by then.
	 */
	public int writeToFile(RandomAccessFile f)
	{
		try
		{
			f.writeInt(magic);
			f.writeInt(ver);
			f.writeInt(count);
			f.writeInt(size);
			f.writeInt(flags);
			f.writeInt(hdrcrc32);
			f.writeInt(autoinc);
		} catch (IOException e)
		{
			return -1;
		}
		return 1;
	}
	
	/**
	 * Always returns 1; a buffer with fewer than 28 bytes remaining throws BufferOverflowException
	 * instead.
	 */
	public int writeToFile(MappedByteBuffer mbb)
	{
		mbb.putInt(magic);
		mbb.putInt(ver);
		mbb.putInt(count);
		mbb.putInt(size);
		mbb.putInt(flags);
		mbb.putInt(hdrcrc32);
		mbb.putInt(autoinc);
		return 1;
	}
	
	public int readFromFile(MappedByteBuffer mbb)
	{
		magic = mbb.getInt();
		ver = mbb.getInt() ;	
		count = mbb.getInt();
		size = mbb.getInt();
		flags = mbb.getInt();
		hdrcrc32 = mbb.getInt();
		autoinc = mbb.getInt();
		return 1;
	}
	
	public int readFromFile(RandomAccessFile f)
	{
		try {
			magic = f.readInt();
			ver = f.readInt();
			count = f.readInt();
			size = f.readInt();
			flags = f.readInt();
			hdrcrc32 = f.readInt();
			autoinc = f.readInt();
		} catch (IOException e) {
			return -1;
		}
		return 1;
	}
}
