/*
 * Stores one Service and its Restriction as a fixed 436-byte record, converting between the object
 * and the byte layout used by the HashRecord base. recordFromBytes and recordToBytes read and
 * write the full layout in the same field order. Both writeWithoutReadOnlyFields variants write
 * that layout in place but step over the counters that change at run time, so the stored values of
 * those counters are left untouched. getHashCode derives the key from the service name only. Every
 * method works on the one service field, so it must be non-null before any of them runs.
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

public class ServiceHashRecord extends HashRecord implements Cloneable
{
    // 4*4 + 100 + 256 = 372
    // restriction = 8*4 + 4*8 = 64
    public static final int HASH_RECORD_SIZE = 372 + 64;
    
    /**
     * Every method dereferences this field and its Restriction, so both must be set before the
     * record is used.
     */
    Service service = null;
    
    /**
     * Builds an empty Service with an attached Restriction, so a record made this way can be
     * written or filled without null checks.
     */
    public ServiceHashRecord()
    {
        this.service =  new Service();
        Restriction restriction = new Restriction();
        this.service.setRestriction(restriction);
    }
    
    public int getSize()
    {
        return HASH_RECORD_SIZE;
    }
    
    /**
     * Wraps the given Service without copying it. clone passes null here and sets the copy
     * afterwards.
     */
    public ServiceHashRecord(Service service)
    {
        this.service = service;
    }
    
    /**
     * Fields are decoded in the exact order and widths that recordToBytes writes them. A change to
     * the order must be made there and in both writeWithoutReadOnlyFields methods too.
     */
    protected void recordFromBytes(byte[] bytes)
    {
        DataInBuffer din = new DataInBuffer(bytes);
        
        service.setServiceId(din.readInt());
        service.setState(din.readInt());
        // one buffer is shared by both names
        byte[] temp = new byte[256];
        // Each name is a length prefix followed by a fixed slot: 100 bytes for the short name and
        // 256 for the full name. The whole slot is read even for shorter text, which keeps later
        // fields at fixed offsets, and the length is passed to getCP1251String with the buffer.
        int len_sn = din.readInt();
        din.readFully(temp, 0, 100);
        service.setShortName(getCP1251String(temp, len_sn));
        int len_nm = din.readInt();
        din.readFully(temp, 0, 256);
        service.setName(getCP1251String(temp, len_nm));
        // заполняем restriction для данного сервиса
        Restriction restriction = new Restriction();
        restriction.setRestrictionId(din.readInt());
        restriction.setMaxCount(din.readInt());
        restriction.setCurrentCount(din.readInt());
        restriction.setLastClickTime(din.readLong());
        restriction.setPeriod(din.readInt());
        restriction.setBeginTime(din.readLong());
        restriction.setEndTime(din.readLong());
        restriction.setPeriodBetween(din.readLong());
        restriction.setCountForPeriod(din.readInt());
        restriction.setMaxCountForPeriod(din.readInt());
        restriction.setCountersRestriction(setBooleanInt(din.readInt()));
        restriction.setPeriodRestriction(setBooleanInt(din.readInt()));
        service.setRestriction(restriction);
    }
    
    protected byte[] recordToBytes()
    {
        DataOutBuffer dout = new DataOutBuffer(HASH_RECORD_SIZE);
        
        dout.writeInt(service.getServiceId());
        dout.writeInt(service.getState());
        // The prefix is the char count of the String, and the text goes into a fixed 100-byte slot
        // through getCP1251BytesToWrite.
        dout.writeInt(service.getShortName().length());
        dout.write(getCP1251BytesToWrite(service.getShortName(), 100));
        dout.writeInt(service.getName().length());
        dout.write(getCP1251BytesToWrite(service.getName(), 256));
        // сохраняем данные restriction
        Restriction restriction = service.getRestriction();
        dout.writeInt(restriction.getRestrictionId());
        dout.writeInt(restriction.getMaxCount());
        dout.writeInt(restriction.getCurrentCount());
        dout.writeLong(restriction.getLastClickTime());
        dout.writeInt(restriction.getPeriod());
        dout.writeLong(restriction.getBeginTime());
        dout.writeLong(restriction.getEndTime());
        dout.writeLong(restriction.getPeriodBetween());
        dout.writeInt(restriction.getCountForPeriod());
        dout.writeInt(restriction.getMaxCountForPeriod());
        dout.writeInt(getBooleanInt(restriction.isCountersRestriction()));
        dout.writeInt(getBooleanInt(restriction.isPeriodRestriction()));
        
        return dout.getBuffer();
    }
    
    /**
     * The seed mixes table_size with the name's length. Each char is then XORed into the hash plus
     * its 5-bit left rotation. With table_size 1000 and name "a": seed 1002, rotation 32064, so
     * the result is (1002 + 32064) ^ 97 = 33099. The result is not reduced to the table size here
     * and can turn negative once the additions overflow.
     */
    public int getHashCode(int table_size)
    {
        int hash = 0;
        String str1 = service.getName();
        int len = str1.length();
        hash = table_size + len;
        for (int i = 0; i < len; i++) {
            hash = (hash + ((hash << 5) ^ (hash >>> 27))) ^ str1.charAt(i);
        }
        
        return hash;
       }
    
    /**
     * The copy holds a cloned Service, so changes to the copy's service do not reach this record.
     * How deep that copy goes depends on Service.clone.
     */
    public Object clone()
    {
       ServiceHashRecord sRecord = new ServiceHashRecord(null);
       sRecord.setService((Service) this.service.clone());
       return sRecord;
    }

    public Service getService()
    {
        return service;
    }
    
    public void setService(Service service)
    {
        this.service = service;
    }

    /**
     * Writes from the file's current position, so the pointer must already sit at the record
     * start. currentCount, lastClickTime and countForPeriod, at offsets 380, 384 and 420, are
     * skipped, so their stored values stay. Returns 1 on success, or -1 after logging an
     * IOException, which can leave the record partly written.
     */
    protected int writeWithoutReadOnlyFields(RandomAccessFile raf) {
        try
        {
            raf.writeInt(service.getServiceId());
            raf.writeInt(service.getState());
            raf.writeInt(service.getShortName().length());
            raf.write(getCP1251BytesToWrite(service.getShortName(), 100));
            raf.writeInt(service.getName().length());
            raf.write(getCP1251BytesToWrite(service.getName(), 256));
            // сохраняем данные restriction
            
            Restriction restriction = service.getRestriction();
            raf.writeInt(restriction.getRestrictionId());
            raf.writeInt(restriction.getMaxCount());
            // currentCount is read-only
            raf.skipBytes(4);
            // lastClickTime is read-only
            raf.skipBytes(8);
            raf.writeInt(restriction.getPeriod());
            raf.writeLong(restriction.getBeginTime());
            raf.writeLong(restriction.getEndTime());
            raf.writeLong(restriction.getPeriodBetween());
            // countForPeriod is read-only
            raf.skipBytes(4);
            raf.writeInt(restriction.getMaxCountForPeriod());
            raf.writeInt(getBooleanInt(restriction.isCountersRestriction()));
            raf.writeInt(getBooleanInt(restriction.isPeriodRestriction()));
        }
        catch(IOException ex)
        {
            logger.error(ex);
            return -1;
        }
        return 1;
    }

    public Object getDataObject() {
        return service;
    }

    /**
     * Returns a fixed value. setEndPeriod ignores its argument, so nothing set through it is kept.
     */
    public long getEndPeriod() {
        return 81051648L;
    }

    public void setEndPeriod(long curTime) {
    }

    /**
     * Uses the same layout and skipped fields as the file version, moving the position forward
     * instead. The buffer must be at the record start with 436 bytes remaining, and the method
     * always returns 1.
     */
    protected int writeWithoutReadOnlyFields(MappedByteBuffer mbb) {
        mbb.putInt(service.getServiceId());
        mbb.putInt(service.getState());
        mbb.putInt(service.getShortName().length());
        mbb.put(getCP1251BytesToWrite(service.getShortName(), 100));
        mbb.putInt(service.getName().length());
        mbb.put(getCP1251BytesToWrite(service.getName(), 256));
        // сохраняем данные restriction
            
        Restriction restriction = service.getRestriction();
        mbb.putInt(restriction.getRestrictionId());
        mbb.putInt(restriction.getMaxCount());
        // currentCount is read-only
        mbb.position(mbb.position() + 4);
        // lastClickTime is read-only
        mbb.position(mbb.position() + 8);
        mbb.putInt(restriction.getPeriod());
        mbb.putLong(restriction.getBeginTime());
        mbb.putLong(restriction.getEndTime());
        mbb.putLong(restriction.getPeriodBetween());
        // countForPeriod is read-only
        mbb.position(mbb.position() + 4);
        mbb.putInt(restriction.getMaxCountForPeriod());
        mbb.putInt(getBooleanInt(restriction.isCountersRestriction()));
        mbb.putInt(getBooleanInt(restriction.isPeriodRestriction()));
        return 1;
    }

}
