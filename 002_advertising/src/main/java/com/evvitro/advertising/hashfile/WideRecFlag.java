/*
 * Holds a fixed 16-byte entry of three fields (a flag, a record id and an end-of-life time) and
 * reads or writes it at the current position of a RandomAccessFile or a MappedByteBuffer.
 */
package com.evvitro.advertising.hashfile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

class WideRecFlag {
public int flag;
public int idrec;
public long endLifeTime;
public final static int FLAGEMPTY=0;
public final static int FLAGUSED=1;
public final static int FLAGDELETED=3;
public final static long EVERTIME=81051648;
/**
 * 4 + 4 + 8 = 16 bytes, matching the int, int, long order used by every read and write below.
 */
public final static int size=4+4+8;

public static int getSize()
  {
  return size;
  }

/**
 * The file variants return -1 on IOException. The buffer variants always return 1, and running out
 * of buffer throws an exception instead.
 */
public int writeToFile(RandomAccessFile file)
{
    try {
      file.writeInt(this.flag);
      file.writeInt(this.idrec);
      file.writeLong(this.endLifeTime);
      return 1;
  }
  catch (IOException e)
    {
    return -1;
    }
}

public int writeToFile(MappedByteBuffer buf)
  {
      buf.putInt(this.flag);
      buf.putInt(this.idrec);
      buf.putLong(this.endLifeTime);
      return 1;
  }

public int readFromFile(RandomAccessFile file)
{
  try {
    this.flag=file.readInt();
    this.idrec=file.readInt();
    this.endLifeTime=file.readLong();
    return 1;
  }
  catch (IOException e)
    {
    return -1;
    }
}
public int readFromFile(MappedByteBuffer buf)
  {
    this.flag=buf.getInt();
    this.idrec=buf.getInt();
    this.endLifeTime=buf.getLong();
    return 1;
  }
}
