/*
 * Offers the same storage contract as HashFileStorage, but create and open map the whole file
 * read-write into a MappedByteBuffer. Every read and write then copies to or from that mapping at
 * its position. The mapped size is the file length at open time, so the storage cannot grow
 * afterward. close drops the mapping and asks the JVM to collect it.
 */
package com.evvitro.advertising.hashfile2.storage;

import com.evvitro.advertising.hashfile.HashFileException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MappedHashFileStorage implements IHashFileStorage {

  /**
   * Shared cursor: position sets it, and each read or write advances it by the array length.
   */
  public MappedByteBuffer fileBuffer = null;
  protected FileChannel fileChannel = null;
  protected RandomAccessFile raFile = null;
  private File file = null;

  public void write(byte buf[]) throws java.io.IOException {
    // put throws BufferOverflowException when fewer than buf.length bytes remain in the mapping.
    fileBuffer.put(buf);
  }

  public void read(byte buf[]) throws java.io.IOException {
    fileBuffer.get(buf);
  }

  public void position(long pos) throws java.io.IOException {
    // The long offset is cast to int because a mapped buffer addresses at most Integer.MAX_VALUE
    // bytes; FileChannel.map rejects larger regions.
    fileBuffer.position((int)pos);
  }

  public boolean create(String fileName, long size) throws HashFileException, IOException {
    if (raFile != null) {
      throw new HashFileException("Storage already used");
    }
    file = new File(fileName);
    try {
      raFile = new RandomAccessFile(file, "rw");
      raFile.setLength(size);
      fileChannel = raFile.getChannel();
      fileBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0l,
                                   raFile.length());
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
      fileBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0l,
                                   raFile.length());

    } catch (IOException e) {
      close();
      throw new IOException(e.getMessage());
    }
    return true;
  }

  public void close() throws IOException {
    // A mapping stays in effect until its buffer object is garbage-collected. So the reference is
    // cleared, a collection is requested and the thread pauses 200 ms; the collection request is
    // only a hint to the JVM.
    fileBuffer = null;
    if (fileChannel != null) {
      fileChannel.close();
      fileChannel = null;
    }
    if (raFile != null) {
      raFile.close();
      raFile = null;
    }
    System.gc();
    try
    { Thread.sleep(200); } catch (InterruptedException ex)
    {
      // Restores the interrupt flag that catching InterruptedException cleared.
      Thread.currentThread().interrupt();
    }
  }

  public long getLength() throws IOException {
    return raFile.length();
  }

  public void readWithLock(byte buf[], long offset) throws IOException {
    position(offset);
    read(buf);
  }

  public void writeWithLock(byte buf[], long offset) throws IOException {
    position(offset);
    write(buf);

  }

  /**
   * file is not cleared by close, so this still returns the last file after closing.
   */
  public File getFile() {
    return file;
  }

  public IHashFileStorage getInstance() {
    return new MappedHashFileStorage();
  }
}
