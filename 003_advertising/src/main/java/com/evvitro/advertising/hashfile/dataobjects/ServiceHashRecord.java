/*
 * Stores a Service and its Restriction as a fixed 436-byte hash-file record, keyed by the service
 * name. writeToBuffer and readFromBuffer handle the whole layout. Each of the two
 * writeWithoutReadOnlyFields overloads writes the same layout in place at the current position of
 * a file or mapped buffer. They step over the current count, last click time and count-for-period
 * fields, and updateFieldsFromBuffer reads exactly those three back. This split works only while
 * every writer and reader keeps the same byte offsets.
 */
package com.evvitro.advertising.hashfile.dataobjects;

import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

public class ServiceHashRecord extends HashRecord implements Cloneable {
  Service  service = null;

  /**
   * 372 bytes cover id, state, both length prefixes and the 100- and 256-byte name fields; the
   * restriction adds 64 bytes as eight ints and four longs.
   */
  public final static int HASH_RECORD_SIZE = 436;

  // =======================================================
  public ServiceHashRecord()  {
    // Attaches an empty Restriction so writeToBuffer and the write methods find restriction fields
    // on a freshly built record.
    service = new Service();
    Restriction  restriction = new Restriction ();
    service.setRestriction (restriction);
  }

  public ServiceHashRecord(Service  serv)  {
    service = serv;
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
  public  int  getHashCode (int  currentCode)  {
    // Adds the name length to the incoming code, then mixes each character as (code + ((code << 5)
    // ^ (code >>> 27))) ^ char. For code 0 and name "A": 0 + 1 = 1, 1 << 5 = 32, 1 + 32 = 33, 33 ^
    // 65 = 96.
    String  s = service.getName();        
    int  len = s.length();
    currentCode += len;
    for (int i=0; i<len; i++)
      currentCode = currentCode + ((currentCode << 5) ^ (currentCode >>> 27)) ^ s.charAt(i);
    return currentCode;
  }

  // =======================================================
  public Object clone() {
    // Built with a null service and then given a clone of this one, so the copy holds the Service
    // returned by clone.
    ServiceHashRecord rec = new ServiceHashRecord(null);
    rec.setService ((Service)(service.clone()));
    return rec;
  }

  // =======================================================
  public Service  getService ()  {
    return service;
  }

  public void setService (Service  serv) {
    service = serv;
  }

  protected int writeWithoutReadOnlyFields(RandomAccessFile file) {
    try {
      file.writeInt(service.getServiceId());
      file.writeInt(service.getState());
      file.writeInt(service.getShortName().length());
      file.write(getCP1251BytesToWrite(service.getShortName(), 100));
      file.writeInt(service.getName().length());
      file.write(getCP1251BytesToWrite(service.getName(), 256));

      Restriction rest = service.getRestriction();
      file.writeInt(rest.getRestrictionId());
      file.writeInt(rest.getMaxCount());
      // read only fields are skipped
      file.skipBytes(4);
      file.skipBytes(8);

      file.writeInt(rest.getPeriod());
      file.writeLong(rest.getBeginTime());
      file.writeLong(rest.getEndTime());
      file.writeLong(rest.getPeriodBetween());
      // Skips the 4-byte count for period, the third counter that updateFieldsFromBuffer
      // refreshes.
      file.skipBytes(4);
      file.writeInt(rest.getMaxCountForPeriod());
      file.writeInt(getBooleanInt(rest.isCountersRestriction()));
      file.writeInt(getBooleanInt(rest.isPeriodRestriction()));
      return 1;
    }   catch (IOException e)   {
      logger.error (e);
      return -1;
    }
  }

  public Object getDataObject() {
    return service;
  }

  public long getEndPeriod() {
    return 81051648;
  }

  public void setEndPeriod(long endPeriod) {
  }

  protected int writeWithoutReadOnlyFields(MappedByteBuffer mapBuffer) {
      mapBuffer.putInt(service.getServiceId());
      mapBuffer.putInt(service.getState());
      mapBuffer.putInt(service.getShortName().length());
      mapBuffer.put(getCP1251BytesToWrite(service.getShortName(), 100));
      mapBuffer.putInt(service.getName().length());
      mapBuffer.put(getCP1251BytesToWrite(service.getName(), 256));

      Restriction rest = service.getRestriction();
      mapBuffer.putInt(rest.getRestrictionId());
      mapBuffer.putInt(rest.getMaxCount());
      // read only fields are skipped
      mapBuffer.position(mapBuffer.position() + 4);
      mapBuffer.position(mapBuffer.position() + 8);

      mapBuffer.putInt(rest.getPeriod());
      mapBuffer.putLong(rest.getBeginTime());
      mapBuffer.putLong(rest.getEndTime());
      mapBuffer.putLong(rest.getPeriodBetween());
      mapBuffer.position(mapBuffer.position() + 4);
      mapBuffer.putInt(rest.getMaxCountForPeriod());
      mapBuffer.putInt(getBooleanInt(rest.isCountersRestriction()));
      mapBuffer.putInt(getBooleanInt(rest.isPeriodRestriction()));
      return 1;
  }


  /**
   * Keys compare by service name only; id, state and restriction are ignored.
   */
  protected boolean  isKeyEquals(HashRecord  rec)   {
    boolean  value = false;
    if (rec != null
    &&  rec instanceof  ServiceHashRecord
    &&  service != null)   {
      Service  serv = (Service) rec.getDataObject();
      if (serv != null)
        value = serv.getName().equals (service.getName());
    }
    return value;
  }

  // ==========================================================
  public boolean  checkFromBuffer(byte[] buffer)  {
    boolean value = false;
    if (buffer.length != getSize()
    ||  service == null)     return  value;

    int  ind=0;
    DataInBuffer  data = new DataInBuffer (buffer);
    // Skips 112 bytes (service id, state, short-name length and the 100-byte short name), landing
    // on the name length.
    data.skipBytes (112);
    byte[]  bbytes = new byte [256];
    int  length = data.readInt();
    data.readFully (bbytes, 0, 256);
    String  name = getCP1251String (bbytes, length);
    value = ( name.equals (service.getName()) );

    return value;
  }


  // ============================================================================
  public int readFromBuffer(byte[] buffer) {
    DataInBuffer data = new DataInBuffer(buffer);

    service.setServiceId(data.readInt());
    service.setState(data.readInt());
    byte[] bbytes = new byte[256];
    int length = data.readInt();
    // Only 100 bytes are read for the short name, into the start of the 256-byte array that is
    // reused for the full name below.
    data.readFully(bbytes, 0, 100);
    String shortName = getCP1251String(bbytes, length);
    service.setShortName(shortName);
    length = data.readInt();
    data.readFully(bbytes, 0, 256);
    String name = getCP1251String(bbytes, length);
    service.setName(name);

    // restriction
    Restriction  rest = new Restriction();
    // A new Restriction replaces whatever the service held, and its counters are read as well, so
    // a full read overwrites in-memory counts.
    rest.setRestrictionId(data.readInt());
    rest.setMaxCount(data.readInt());
    rest.setCurrentCount(data.readInt());
    rest.setLastClickTime(data.readLong());
    rest.setPeriod(data.readInt());
    rest.setBeginTime(data.readLong());
    rest.setEndTime(data.readLong());
    rest.setPeriodBetween(data.readLong());
    rest.setCountForPeriod(data.readInt());
    rest.setMaxCountForPeriod(data.readInt());
    rest.setCountersRestriction(setBooleanInt(data.readInt()));
    rest.setPeriodRestriction(setBooleanInt(data.readInt()));
    service.setRestriction(rest);

    return 0;
  }
  
  // ==========================================================
  public byte[] writeToBuffer() {
    DataOutBuffer data = new DataOutBuffer (HASH_RECORD_SIZE);

    data.writeInt(service.getServiceId());
    data.writeInt(service.getState());
    data.writeInt(service.getShortName().length());
    data.write(getCP1251BytesToWrite(service.getShortName(), 100));
    data.writeInt(service.getName().length());
    data.write(getCP1251BytesToWrite(service.getName(), 256));

    Restriction rest = service.getRestriction();
    data.writeInt(rest.getRestrictionId());
    data.writeInt(rest.getMaxCount());
    data.writeInt(rest.getCurrentCount());
    data.writeLong(rest.getLastClickTime());
    data.writeInt(rest.getPeriod());
    data.writeLong(rest.getBeginTime());
    data.writeLong(rest.getEndTime());
    data.writeLong(rest.getPeriodBetween());
    data.writeInt(rest.getCountForPeriod());
    data.writeInt(rest.getMaxCountForPeriod());
    data.writeInt(getBooleanInt(rest.isCountersRestriction()));
    data.writeInt(getBooleanInt(rest.isPeriodRestriction()));

    return data.getBuffer();
  }

  public int updateFieldsFromBuffer(byte[] buffer) {
    // Counters are refreshed only when the service reports isControlReadOnly; otherwise the record
    // is left unchanged, and 0 is returned either way.
    if(service.isControlReadOnly()) {
      DataInBuffer data = new DataInBuffer(buffer);
      // skip to the current count of the restriction
      data.skipBytes(380);
      service.getRestriction().setCurrentCount(data.readInt());
      service.getRestriction().setLastClickTime(data.readLong());
      // skip period, begin time, end time and period between
      data.skipBytes(28);
      service.getRestriction().setCountForPeriod(data.readInt());
    }
    return 0;
  }
}
