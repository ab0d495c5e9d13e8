/*
 * Contract for a fixed-size record that writes itself to a byte array, reads itself back and
 * checks whether a stored buffer holds its key.
 */
package com.evvitro.advertising.hashfile2.records;

public interface IFileRecord {

  public int getSize();

  public byte[] writeToBuffer();

  public int readFromBuffer(byte[] buffer);

  public byte[] getEmptyBuffer();

  public boolean checkFromBuffer(byte[] buffer);

}
