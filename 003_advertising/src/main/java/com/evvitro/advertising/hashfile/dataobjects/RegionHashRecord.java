/*
 * Stores a Region as a fixed 32268-byte hash-file record. The layout is the region id, the name
 * length, a 256-byte ASCII name field and a rule count, then each range rule as a one-byte mask
 * length, a 30-byte ASCII mask and an inclusion flag. HashRecord calls recordToBytes and
 * recordFromBytes, which route to writeToBuffer and readFromBuffer. getHashCode, isKeyEquals and
 * checkFromBuffer identify a record solely by its integer region id.
 */
package com.evvitro.advertising.hashfile.dataobjects;

import com.evvitro.advertising.dataobjects.Region;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.util.Collection;
import java.util.HashMap;

public class RegionHashRecord extends HashRecord implements Cloneable {

  Region region = null;

  /**
   * 268 header bytes (4 + 4 + 256 + 4) plus 32000 bytes for rules; with a one-byte boolean each
   * rule takes 32 bytes, which leaves room for 1000 rules.
   */
  public final static int HASH_RECORD_SIZE = 32268;

  // =======================================================
  public RegionHashRecord() {
    region = new Region();
  }

  public RegionHashRecord(Region reg) {
    region = reg;
  }
  // =======================================================
  public  int  getSize ()  {
    return HASH_RECORD_SIZE;
  }

  // =======================================================
  protected void recordFromBytes  (byte[]  buffer)   {
    readFromBuffer (buffer);
  }

  // =======================================================
  protected byte[]  recordToBytes ()  {
    return writeToBuffer ();
  }

  // =======================================================
  public  int  getHashCode (int attempt)  {
    // Multiplies the id by 10 and adds the attempt, so region 7 gives 70 on attempt 0 and 72 on
    // attempt 2; attempts 0 to 9 stay below region 8's base of 80.
    return attempt + region.getRegionID() * 10;
  }

  // =======================================================
  public Object clone() {
    Region reg = (Region) region.clone();
    return new RegionHashRecord(reg);
  }

  // =======================================================
  public Region  getRegion ()  {
    return region;
  }

  public void setRegion (Region reg) {
    region = reg;
  }

  protected int writeWithoutReadOnlyFields(RandomAccessFile file) {
    return writeToFile(file);
  }

  public Object getDataObject() {
    return region;
  }

  public long getEndPeriod() {
    return 81051648;
  }

  public void setEndPeriod(long endPeriod) {
  }

  protected int writeWithoutReadOnlyFields(MappedByteBuffer mapBuffer) {
    return writeToFile(mapBuffer);
  }


  /**
   * Two region records have equal keys when their region ids match; name and rules are not
   * compared.
   */
  protected boolean  isKeyEquals(HashRecord  rec)   {
    boolean  value = false;
    if (rec != null
        &&  rec instanceof  RegionHashRecord
        &&  region != null)   {
      Region  regrec = (Region)((RegionHashRecord) rec).getDataObject();
      if (regrec != null)
        value = regrec.getRegionID() == region.getRegionID();
    }
    return value;
  }


  // ==========================================================
  public boolean  checkFromBuffer(byte[] buffer)  {
    boolean value = false;

    if (buffer.length != getSize()
        ||  region == null)     return  value;

    DataInBuffer  data = new DataInBuffer (buffer);
    // The region id is the first int of the layout, so no bytes need skipping before the
    // comparison.
    value = ( data.readInt() == region.getRegionID() );

    return value;
  }


  // ============================================================================
  public int readFromBuffer(byte[] buffer) {
    DataInBuffer data = new DataInBuffer(buffer);

    region.setRegionID(data.readInt());
    // The stored length goes to getASCIIString together with the whole 256-byte field. The full
    // field is always read so the rule count that follows is found at its fixed offset.
    int length = data.readInt();
    byte[] b = new byte[256];
    data.readFully(b, 0, 256);
    String regionName = getASCIIString(b, length);
    region.setRegionName(regionName);

    // rules
    int count = data.readInt();
    byte[] mask_bytes = new byte[30];
    boolean inclusion;
    int mask_length = 0;
    for (int cnt = 0; cnt < count; cnt++) {
      // Every rule occupies the same 32 bytes, so the full 30-byte mask is read even when
      // mask_length is shorter. Rules are added to whatever the Region already holds.
      mask_length = data.readByte();
      data.readFully(mask_bytes, 0, 30);
      inclusion = data.readBoolean();
      region.addRule(getASCIIString(mask_bytes, mask_length), inclusion);
    }

    return 0;
  }

  // ==========================================================
  public byte[] writeToBuffer() {
    DataOutBuffer data = new DataOutBuffer(HASH_RECORD_SIZE);

    data.writeInt(region.getRegionID());
    // Writes the name length before the padded 256-byte field so readFromBuffer can recover the
    // real name length.
    data.writeInt(region.getRegionName().length());
    data.write(getASCIIBytesToWrite(region.getRegionName(), 256));

    HashMap  rules = region.getRules();
    data.writeInt (rules.size());
    // Rules are written in HashMap iteration order, which is not necessarily the order they were
    // added.
    for (Region.RangeRule rr : (Collection<Region.RangeRule>) rules.values())  {
      data.writeByte (rr.mask.length());
      data.write(getASCIIBytesToWrite(rr.mask, 30));
      data.writeBoolean(rr.inclusion);
    }
     
    return data.getBuffer();    
  }

  public int updateFieldsFromBuffer(byte[] buffer) {
    return 0;
  }
}
