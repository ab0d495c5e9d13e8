/*
 * Stores one banner, with its restriction, as a fixed 1232-byte hash file record keyed by banner
 * id. writeToBuffer and readFromBuffer share one field order: ids and costs, a 100-byte short name
 * and a 1024-byte text in CP1251 (each after its length), the activation time and state, and then
 * the restriction. When the banner's control is read-only, writes go through
 * writeWithoutReadOnlyFields, which leaves the stored currentCount, lastClickTime and
 * countForPeriod untouched. updateFieldsFromBuffer then copies exactly those three values from the
 * stored bytes into the held restriction. The read-only flag is what ties the write path and the
 * update path together.
 */
package com.evvitro.advertising.hashfile.dataobjects;

import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

public class BannerHashRecord extends HashRecord implements Cloneable
{
    /**
     * The first 1176 bytes run up to and including maxCount, then come 4 for currentCount and 52
     * for the rest of the restriction: 1232 in all, matching writeToBuffer.
     */
    public final static int HASH_RECORD_SIZE  = 1176 + 4 + 52;
    Banner banner = null;

    public BannerHashRecord()
    {
        banner = new Banner();
        banner.setRestriction(new Restriction());    // need set restriction, otherwise NullPointerException on
                                                     // updateFieldsFromBuffer and writeWithoutReadOnlyFields(RandomAccessFile file)
    }

    public BannerHashRecord(Banner curBanner)
    {
        banner = curBanner;
    }

    public int getSize()
    {
        return HASH_RECORD_SIZE;
    }

    protected void recordFromBytes(byte[] recordBytes)
    {
        readFromBuffer(recordBytes);
    }

    protected byte[] recordToBytes()
    {
        return writeToBuffer();
    }

    /**
     * Picks the write path by the banner's read-only flag; the same check appears in the
     * MappedByteBuffer overload and in updateFieldsFromBuffer.
     */
    public int writeToFile(RandomAccessFile file)
    {
        if(banner.isControlReadOnly())
           return writeWithoutReadOnlyFields(file);
        else
            return super.writeToFile(file);
    }

    /**
     * Not reduced modulo the table size: id 7 gives 70 at attempt 0 and 71 at attempt 1. Large ids wrap around int.
     */
    public int getHashCode(int attempt)
    {
        // Probes for one id sit 10 apart, so id 7 reaches id 8's first probe of 80 only at attempt
        // 10.
        return banner.getBannerId() * 10 + attempt;
    }

    public Object clone()
    {
        // Built with a null banner so that no throwaway Banner and Restriction are made; the clone
        // is set right after.
        BannerHashRecord newBannerHashRec = new BannerHashRecord(null);

        Banner curBanner = (Banner)banner.clone();
        newBannerHashRec.setBanner(curBanner);

        return newBannerHashRec;
    }

    public Banner getBanner()
    {
        return banner;
    }

    public void setBanner(Banner banner)
    {
        this.banner = banner;
    }

    /**
     * Writes at the file's current pointer, which must sit at the record start. The fields match
     * writeToBuffer except that the three counters are stepped over, so the values already stored
     * there stay. The record must already fill its bytes in the file, because
     * RandomAccessFile.skipBytes stops at end of file. Returns 1 on success and -1 after logging
     * an IOException.
     */
    protected int writeWithoutReadOnlyFields(RandomAccessFile file)
    {

        int flagResult = -1;

        try
        {
            file.writeInt(banner.getBannerId());
            file.writeInt(banner.getServiceId());
            file.writeInt(banner.getPriority());
            file.writeInt(banner.getCompanyId());
            file.writeFloat(banner.getPerClickCost());
            file.writeFloat(banner.getTotalCost());


            // The length written is the string's character count, and readFromBuffer decodes with
            // it.
            file.writeInt(banner.getShortName().length());
            file.write(getCP1251BytesToWrite(banner.getShortName(), 100));

            file.writeInt(banner.getText().length());
            file.write(getCP1251BytesToWrite(banner.getText(), 1024));

            file.writeLong(banner.getActivationTime());
            file.writeInt(banner.getState());

            Restriction rest = banner.getRestriction();
            file.writeInt(rest.getRestrictionId());
            file.writeInt(rest.getMaxCount());
            file.skipBytes(4); // currentCount
            file.skipBytes(8); // lastClickTime

            file.writeInt(rest.getPeriod());
            file.writeLong(rest.getBeginTime());
            file.writeLong(rest.getEndTime());
            file.writeLong(rest.getPeriodBetween());
            file.skipBytes(4); // countForPeriod
            file.writeInt(rest.getMaxCountForPeriod());
            file.writeInt(getBooleanInt(rest.isCountersRestriction()));
            file.writeInt(getBooleanInt(rest.isPeriodRestriction()));

            flagResult = 1;
        }
        catch (IOException errorWrite)
        {
            logger.error(errorWrite);
        }

        return flagResult;
    }

    public Object getDataObject()
    {
        return banner;
    }

    public long getEndPeriod()
    {
        return 81051648L;
    }

    public void setEndPeriod(long endPeriod)
    {

    }

    public int writeToFile(MappedByteBuffer buffer)
    {
        if(banner.isControlReadOnly())
           return writeWithoutReadOnlyFields(buffer);
        else
            return super.writeToFile(buffer);
    }

    /**
     * Same layout and same skips as the file version, done with position jumps; the buffer must be
     * positioned at the record start. No checked exception can occur here, so the result is always
     * 1.
     */
    protected int writeWithoutReadOnlyFields(MappedByteBuffer buffer)
    {
        int flagResult = 1;

        buffer.putInt(banner.getBannerId());
        buffer.putInt(banner.getServiceId());
        buffer.putInt(banner.getPriority());
        buffer.putInt(banner.getCompanyId());
        buffer.putFloat(banner.getPerClickCost());
        buffer.putFloat(banner.getTotalCost());

        buffer.putInt(banner.getShortName().length());
        buffer.put(getCP1251BytesToWrite(banner.getShortName(), 100));

        buffer.putInt(banner.getText().length());
        buffer.put(getCP1251BytesToWrite(banner.getText(), 1024));

        buffer.putLong(banner.getActivationTime());
        buffer.putInt(banner.getState());

        Restriction rest = banner.getRestriction();
        buffer.putInt(rest.getRestrictionId());
        buffer.putInt(rest.getMaxCount());
        buffer.position(buffer.position() + 4); // currentCount
        buffer.position(buffer.position() + 8); // lastClickTime

        buffer.putInt(rest.getPeriod());
        buffer.putLong(rest.getBeginTime());
        buffer.putLong(rest.getEndTime());
        buffer.putLong(rest.getPeriodBetween());
        buffer.position(buffer.position() + 4); // countForPeriod
        buffer.putInt(rest.getMaxCountForPeriod());
        buffer.putInt(getBooleanInt(rest.isCountersRestriction()));
        buffer.putInt(getBooleanInt(rest.isPeriodRestriction()));

        return flagResult;
    }

    protected boolean isKeyEquals(HashRecord record)
    {
        boolean flagResult = false;

        if( record != null && record instanceof BannerHashRecord && banner != null)
        {
            // Reads the other banner through getDataObject, which for a BannerHashRecord returns
            // its banner; the banner id alone is the key.
            Banner curBanner = (Banner)record.getDataObject();

            if(curBanner != null)
                flagResult = curBanner.getBannerId() == banner.getBannerId();
        }

        return flagResult;
    }

    public boolean checkFromBuffer(byte[] recordBytes)
    {
        boolean flagResult = false;

        // Any length other than 1232 fails, and only the first int, the stored banner id, is
        // compared.
        if(recordBytes.length == getSize() && banner != null)
        {
            DataInBuffer recordInBuffer = new DataInBuffer(recordBytes);
            flagResult = recordInBuffer.readInt() == banner.getBannerId();
        }

        return flagResult;
    }

    /**
     * Overwrites every field of the held banner and replaces its restriction with a new one, so a
     * Restriction taken from this banner earlier is no longer attached. Always returns 0.
     */
    public int readFromBuffer(byte[] recordBytes)
    {
        int flagResult = 0;

        DataInBuffer recordInBuffer = new DataInBuffer(recordBytes);

        banner.setBannerId(recordInBuffer.readInt());
        banner.setServiceId(recordInBuffer.readInt());
        banner.setPriority(recordInBuffer.readInt());
        banner.setCompanyId(recordInBuffer.readInt());
        banner.setPerClickCost(recordInBuffer.readFloat());
        banner.setTotalCost(recordInBuffer.readFloat());

        int shortNameLength = recordInBuffer.readInt();
        byte shortNameBytes[] = new byte[1024]; // shared by short name and text
        // Only 100 bytes belong to the short name. The text read below refills the whole 1024-byte
        // array, so the name must be decoded before that read.
        recordInBuffer.readFully(shortNameBytes, 0, 100);
        banner.setShortName(getCP1251String(shortNameBytes, shortNameLength));

        int textLength = recordInBuffer.readInt();
        recordInBuffer.readFully(shortNameBytes, 0, 1024);
        banner.setText(getCP1251String(shortNameBytes, textLength));

        banner.setActivationTime(recordInBuffer.readLong());
        banner.setState(recordInBuffer.readInt());

        // The counters come back from the stored bytes here, including the ones the read-only
        // writes skip.
        Restriction rest = new Restriction();
        rest.setRestrictionId(recordInBuffer.readInt());
        rest.setMaxCount(recordInBuffer.readInt());
        rest.setCurrentCount(recordInBuffer.readInt());
        rest.setLastClickTime(recordInBuffer.readLong());

        rest.setPeriod(recordInBuffer.readInt());
        rest.setBeginTime(recordInBuffer.readLong());
        rest.setEndTime(recordInBuffer.readLong());
        rest.setPeriodBetween(recordInBuffer.readLong());
        rest.setCountForPeriod(recordInBuffer.readInt());
        rest.setMaxCountForPeriod(recordInBuffer.readInt());
        rest.setCountersRestriction(setBooleanInt(recordInBuffer.readInt()));
        rest.setPeriodRestriction(setBooleanInt(recordInBuffer.readInt()));

        banner.setRestriction(rest);

        return 0;
    }

    public byte[] writeToBuffer()
    {
        // Unlike the read-only writers, this writes every restriction counter from memory.
        DataOutBuffer recordOutBuffer = new DataOutBuffer(HASH_RECORD_SIZE);

        recordOutBuffer.writeInt(banner.getBannerId());
        recordOutBuffer.writeInt(banner.getServiceId());
        recordOutBuffer.writeInt(banner.getPriority());
        recordOutBuffer.writeInt(banner.getCompanyId());
        recordOutBuffer.writeFloat(banner.getPerClickCost());
        recordOutBuffer.writeFloat(banner.getTotalCost());

        recordOutBuffer.writeInt(banner.getShortName().length());
        recordOutBuffer.write(getCP1251BytesToWrite(banner.getShortName(), 100));
        
        recordOutBuffer.writeInt(banner.getText().length());
        recordOutBuffer.write(getCP1251BytesToWrite(banner.getText(), 1024));

        recordOutBuffer.writeLong(banner.getActivationTime());
        recordOutBuffer.writeInt(banner.getState());

        Restriction rest = banner.getRestriction();
        recordOutBuffer.writeInt(rest.getRestrictionId());
        recordOutBuffer.writeInt(rest.getMaxCount());
        recordOutBuffer.writeInt(rest.getCurrentCount());
        recordOutBuffer.writeLong(rest.getLastClickTime());

        recordOutBuffer.writeInt(rest.getPeriod());
        recordOutBuffer.writeLong(rest.getBeginTime());
        recordOutBuffer.writeLong(rest.getEndTime());
        recordOutBuffer.writeLong(rest.getPeriodBetween());
        recordOutBuffer.writeInt(rest.getCountForPeriod());
        recordOutBuffer.writeInt(rest.getMaxCountForPeriod());
        recordOutBuffer.writeInt(getBooleanInt(rest.isCountersRestriction()));
        recordOutBuffer.writeInt(getBooleanInt(rest.isPeriodRestriction()));
        return recordOutBuffer.getBuffer();
    }

    public int updateFieldsFromBuffer(byte[] recordBytes)
    {

        int flagResult = 0;

        // Runs only for read-only banners: the counters skipped on write are reloaded here so the
        // in-memory restriction matches the stored record.
        if(banner.isControlReadOnly())
        {
            DataInBuffer recordInBuffer = new DataInBuffer(recordBytes);

            // Offset 1176 is currentCount: 24 bytes of ids and costs, 104 and 1028 for the two
            // length-prefixed strings, 8 for activation time, 4 for state and 8 for the
            // restriction id and maxCount.
            recordInBuffer.skipBytes(1176);

            Restriction rest = banner.getRestriction();

            rest.setCurrentCount(recordInBuffer.readInt());
            rest.setLastClickTime(recordInBuffer.readLong());
            // Steps over period (4) and beginTime, endTime and periodBetween (8 each), 28 bytes,
            // landing on countForPeriod at offset 1216.
            recordInBuffer.skipBytes(4*7);
            rest.setCountForPeriod(recordInBuffer.readInt());
        }

        return flagResult;
    }

}
