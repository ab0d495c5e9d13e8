/*
 * Stores a Prefix as a fixed 9-byte hash-file record: a 4-byte operator id followed by a 5-byte
 * ASCII prefix field. HashRecord calls recordToBytes and recordFromBytes, which route to
 * writeToBuffer and readFromBuffer. It uses getHashCode, isKeyEquals and checkFromBuffer to place
 * and find a record by its prefix string. The operator id travels with the record but plays no
 * part in hashing or key matching.
 */
package com.evvitro.advertising.hashfile.dataobjects;

import com.evvitro.advertising.dataobjects.Prefix;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

public class PrefixHashRecord extends HashRecord  implements Cloneable {

  /**
   * Holds the record's data. The no-arg constructor fills it with an empty Prefix so
   * readFromBuffer has an object to populate, while the other constructor and setPrefix store the
   * given instance itself.
   */
  Prefix prefix = null;

  public static final int PREFIX_NUMBER_LENGTH = 5;
  /**
   * 4 bytes of operator id plus PREFIX_NUMBER_LENGTH bytes of prefix text, the exact layout
   * writeToBuffer produces.
   */
  public final static int HASH_RECORD_SIZE = 9;

  // =======================================================
  public PrefixHashRecord() {
    prefix = new Prefix();
  }

  public PrefixHashRecord(Prefix pref) {
    prefix = pref;
  }

  // =======================================================
  public int getSize() {
    return HASH_RECORD_SIZE;
  }

  // =======================================================
  protected void recordFromBytes(byte[] buffer) {
    readFromBuffer(buffer);
  }

  // =======================================================
  protected byte[] recordToBytes() {
    return writeToBuffer();
  }

  // =======================================================
  public  int  getHashCode(int attempt) {
    // Starts from attempt + 5 and mixes in each character. Because + binds tighter than ^, each
    // step is (code + ((code << 5) ^ (code >>> 27))) ^ char. For attempt 0 and prefix "1": code 5,
    // 5 << 5 = 160, 5 + 160 = 165, 165 ^ 49 = 148.
    String s;
    int code = attempt;
    code += 5;

    s = prefix.getPrefix();
    int len = s.length();
    for (int i=0; i<len; i++)
      code = code + ((code << 5) ^ (code >>> 27)) ^ s.charAt(i);
    return code;
  }

  // =======================================================
  public Object clone() {
    Prefix pref = (Prefix) prefix.clone();
    return new PrefixHashRecord(pref);
  }

  // =======================================================
  public Prefix getPrefix() {
    return prefix;
  }

  // =======================================================
  public void setPrefix(Prefix pref) {
    prefix = pref;
  }

  protected int writeWithoutReadOnlyFields(RandomAccessFile file) {
    return writeToFile(file);
  }

  public Object getDataObject() {
    return prefix;
  }

  public long getEndPeriod() {
    // Returns a fixed value whatever the prefix, and setEndPeriod ignores its argument, so the
    // value never changes.
    return 81051648;
  }

  public void setEndPeriod(long endPeriod) {
  }

  protected int writeWithoutReadOnlyFields(MappedByteBuffer mapBuffer) {
    return writeToFile(mapBuffer);
  }


  /**
   * Keys match by prefix string alone, with operator id ignored; a null record, a record of
   * another class or a null Prefix on either side yields false.
   */
  protected boolean  isKeyEquals(HashRecord  rec)   {
    boolean  value = false;
    if (rec != null
        &&  rec instanceof  PrefixHashRecord
        &&  prefix != null)   {
      Prefix  pr = (Prefix)((PrefixHashRecord) rec).getDataObject();
      if (pr != null)
        value = pr.getPrefix().equals (prefix.getPrefix());
    }
    return value;
  }

  // ==========================================================
  public boolean  checkFromBuffer(byte[] buffer)  {
    boolean value = false;
        
    // A buffer of the wrong length or a record without a Prefix never matches.
    if (buffer.length != getSize()
        ||  prefix == null)     return  value;

    DataInBuffer  data = new DataInBuffer (buffer);
    // Skips the operator id so only the 5-byte prefix field is compared with this record's prefix
    // string.
    data.skipBytes (4);
    byte[]  bytes = new byte [PREFIX_NUMBER_LENGTH];
    data.readFully (bytes, 0, PREFIX_NUMBER_LENGTH);
    String  pref = getASCIIString (bytes, PREFIX_NUMBER_LENGTH);
    value = pref.equals (prefix.getPrefix());

    return value;
  }

  // ============================================================================
  public int readFromBuffer(byte[] buffer) {
    DataInBuffer data = new DataInBuffer(buffer);

    // Reads in the order writeToBuffer writes: the int operator id, then the fixed 5-byte field
    // decoded by getASCIIString.
    prefix.setOperatorId(data.readInt());
    byte[] b = new byte[PREFIX_NUMBER_LENGTH];
    data.readFully(b, 0, PREFIX_NUMBER_LENGTH);
    String pref = getASCIIString(b, PREFIX_NUMBER_LENGTH);
    prefix.setPrefix(pref);

    return 0;
  }

  // ==========================================================
  public byte[] writeToBuffer() {
    DataOutBuffer data = new DataOutBuffer(HASH_RECORD_SIZE);

    data.writeInt(prefix.getOperatorId());
    data.write(getASCIIBytesToWrite(prefix.getPrefix(), PREFIX_NUMBER_LENGTH));

    return data.getBuffer();
  }

  /**
   * No field of a prefix record is refreshed from a buffer; this returns 0 and leaves the record
   * unchanged.
   */
  public int updateFieldsFromBuffer(byte[] buffer) {
    return 0;
  }

}
