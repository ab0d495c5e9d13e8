/*
 * Storage for the hash file: create or open a file, read and write byte arrays at the current
 * position or at a given offset, then close.
 */
package com.evvitro.advertising.hashfile2.storage;

import com.evvitro.advertising.hashfile.HashFileException;

import java.io.File;
import java.io.IOException;

public interface IHashFileStorage extends Cloneable {

  public void write(byte[] buf) throws IOException;
  public void read(byte[] buf) throws IOException;
  public void position(long pos) throws IOException;

  public boolean create(String fileName, long size) throws HashFileException, IOException;
  public boolean open(String fileName) throws HashFileException, IOException;
  public void close() throws IOException;

  public long getLength() throws IOException;

  public void writeWithLock(byte buf[], long offset) throws IOException;
  public void readWithLock(byte buf[], long offset) throws IOException;

  public File getFile();

  /**
   * Returns a new, unopened storage of the implementing class.
   */
  public IHashFileStorage getInstance();
}
