/*
 * Stores the hash file through a RandomAccessFile. create or open binds one file to the instance,
 * read and write move bytes at the file pointer set by position, and close releases the file so
 * the instance can be bound again. Calling create or open a second time before close throws
 * HashFileException. getInstance hands out a fresh, unbound storage of the same kind.
 */
package com.evvitro.advertising.hashfile2.storage;

import com.evvitro.advertising.hashfile.HashFileException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class HashFileStorage implements IHashFileStorage {

  protected RandomAccessFile raFile = null;
  protected FileChannel fileChannel = null;
  private File file = null;

  public long getLength() throws IOException {
    return raFile.length();
  }

  public void write(byte[] buf) throws IOException {
    raFile.write(buf, 0, buf.length);
  }

  public void read(byte[] buf) throws IOException {
    // readFully throws EOFException if the file ends before buf is full.
    raFile.readFully(buf, 0, buf.length);
  }

  public void position(long pos) throws IOException {
    raFile.seek(pos);
  }

  /**
   * setLength makes the file exactly size bytes, extending or truncating an existing one. On an
   * I/O failure the half-opened handles are closed and a new IOException carrying only the message
   * is thrown.
   */
  public boolean create(String fileName, long size) throws HashFileException, IOException {
    if (raFile != null) {
      throw new HashFileException("Storage already used");
    }
    file = new File(fileName);
    try {
      raFile = new RandomAccessFile(file, "rw");
      raFile.setLength(size);
      fileChannel = raFile.getChannel();
    } catch (IOException e) {
      close();
      throw new IOException(e.getMessage());
    }
    return true;
  }

  public boolean open(String fileName) throws HashFileException, IOException {
    if (raFile != null) {
      throw new HashFileException("Storage already used");
    }
    file = new File(fileName);
    if (!file.exists()) {
      throw new HashFileException("File " + fileName + " not find.");
    }

    try {
      raFile = new RandomAccessFile(file, "rw");
      fileChannel = raFile.getChannel();
    } catch (IOException e) {
      close();
      throw new IOException(e.getMessage());
    }
    return true;
  }

  /**
   * Each handle is nulled after closing, so close may be called twice or on an instance that never
   * opened.
   */
  public void close() throws IOException {
    if (fileChannel != null) {
      fileChannel.close();
      fileChannel = null;
    }
    if (raFile != null) {
      raFile.close();
      raFile = null;
    }
    file = null;
  }


  /**
   * Seeks, then writes, both through the one file pointer shared by every call on this instance.
   * The data lands at offset only if nothing moves the pointer between the two steps.
   */
  public final void writeWithLock(byte buf[], long offset) throws IOException {
    position(offset);
    write(buf);
  }

  public final void readWithLock(byte buf[], long offset) throws IOException {
    position(offset);
    read(buf);
  }


  public File getFile() {
    return file;
  }

  public IHashFileStorage getInstance() {
    return new HashFileStorage();
  }
}
