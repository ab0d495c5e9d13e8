/*
 * Stores one operator, with its restriction, as a fixed 333-byte hash file record keyed by
 * operator id. writeToBuffer lays out the id, the name as a length followed by 256 CP1251 bytes, a
 * 5-byte ASCII prefix and the restriction. readFromBuffer reads the same order back into the held
 * operator and replaces its restriction. There is no read-only variant: both
 * writeWithoutReadOnlyFields overloads hand off to writeToFile, and updateFieldsFromBuffer does
 * nothing.
 */
package com.evvitro.advertising.hashfile.dataobjects;

import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

public class OperatorHashRecord extends HashRecord implements Cloneable
{
    /**
     * 4 for the id, 4 for the name length, 256 for the name and 5 for the prefix, then 64 bytes of
     * restriction (eight ints and four longs): 333.
     */
    public final static int HASH_RECORD_SIZE  = 333;
    Operator operator = null;

    public OperatorHashRecord()
    {
        operator = new Operator();
        // writeToBuffer dereferences the restriction, so a fresh record needs one before it is
        // written.
        operator.setRestriction(new Restriction());    // need set restriction!!!
    }

    public OperatorHashRecord(Operator curOperator)
    {
        operator = curOperator;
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
     * Not reduced modulo the table size: id 3 gives 30 at attempt 0 and 31 at attempt 1.
     */
    public int getHashCode(int attempt)
    {
        // Probes for one id sit 10 apart, so id 3 reaches id 4's first probe of 40 only at attempt
        // 10.
        return operator.getOperatorId() * 10 + attempt;
    }

    public Object clone()
    {
        // Built with a null operator so that no throwaway Operator and Restriction are made; the
        // clone is set right after.
        OperatorHashRecord newOperatorHashRec = new OperatorHashRecord(null);

        Operator curOperator = (Operator)operator.clone();
        newOperatorHashRec.setOperator(curOperator);

        return newOperatorHashRec;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public void setOperator(Operator operator)
    {
        this.operator = operator;
    }

    protected int writeWithoutReadOnlyFields(RandomAccessFile file)
    {
       return writeToFile(file);
    }

    public Object getDataObject()
    {
        return operator;
    }

    /**
     * Fixed value, and setEndPeriod below ignores its argument.
     */
    public long getEndPeriod()
    {
        return 81051648L;
    }

    public void setEndPeriod(long endPeriod)
    {

    }

    protected int writeWithoutReadOnlyFields(MappedByteBuffer buffer)
    {
       return writeToFile(buffer);
    }

    protected boolean isKeyEquals(HashRecord record)
    {
        boolean flagResult = false;

        if( record != null && record instanceof OperatorHashRecord && operator != null)
        {
            // The key is the operator id alone; name and prefix are not compared.
            Operator curOperator = (Operator)record.getDataObject();

            if(curOperator != null)
                flagResult = curOperator.getOperatorId() == operator.getOperatorId();
        }

        return flagResult;
    }

    public boolean checkFromBuffer(byte[] recordBytes)
    {
        boolean flagResult = false;

        // Any length other than 333 fails, and only the first int, the stored id, is compared.
        if(recordBytes.length == getSize() && operator != null)
        {
            DataInBuffer recordInBuffer = new DataInBuffer(recordBytes);
            flagResult = recordInBuffer.readInt() == operator.getOperatorId();
        }

        return flagResult;
    }

    /**
     * Writes into the held operator and replaces its restriction with a new one built from the
     * stored bytes. Always returns 0.
     */
    public int readFromBuffer(byte[] recordBytes)
    {
        DataInBuffer recordInBuffer = new DataInBuffer(recordBytes);

        operator.setOperatorId(recordInBuffer.readInt());

        int operatorNameLength = recordInBuffer.readInt();
        byte nameBytes[] = new byte[256];
        recordInBuffer.readFully(nameBytes, 0, 256);
        operator.setOperatorName(getCP1251String(nameBytes, operatorNameLength));

        byte prefixBytes[] = new byte[5];
        recordInBuffer.readFully(prefixBytes, 0, 5);
        // The prefix has no stored length, so it is decoded at the full 5-byte width.
        operator.setPrefix(getASCIIString(prefixBytes, 5));

        Restriction restriction = new Restriction();

        restriction.setRestrictionId(recordInBuffer.readInt());
        restriction.setMaxCount(recordInBuffer.readInt());
        restriction.setCurrentCount(recordInBuffer.readInt());
        restriction.setLastClickTime(recordInBuffer.readLong());
        restriction.setPeriod(recordInBuffer.readInt());
        restriction.setBeginTime(recordInBuffer.readLong());
        restriction.setEndTime(recordInBuffer.readLong());
        restriction.setPeriodBetween(recordInBuffer.readLong());
        restriction.setCountForPeriod(recordInBuffer.readInt());
        restriction.setMaxCountForPeriod(recordInBuffer.readInt());
        restriction.setCountersRestriction(setBooleanInt(recordInBuffer.readInt()));
        restriction.setPeriodRestriction(setBooleanInt(recordInBuffer.readInt()));

        operator.setRestriction(restriction);

        return 0;
    }

    public byte[] writeToBuffer()
    {
        DataOutBuffer recordOutBuffer = new DataOutBuffer(HASH_RECORD_SIZE);

    	recordOutBuffer.writeInt(operator.getOperatorId());
        String operatorName = operator.getOperatorName();
        // A null name is written with length 0.
        int operatorNameLength = 0;
        if (operatorName != null)
        	operatorNameLength = operatorName.length();

        recordOutBuffer.writeInt(operatorNameLength);
        recordOutBuffer.write(getCP1251BytesToWrite(operatorName, 256));

        // The prefix fills exactly 5 bytes with no length before it, matching the fixed-width
        // read.
        recordOutBuffer.write(getASCIIBytesToWrite(operator.getPrefix(), 5));

        Restriction restriction = operator.getRestriction();

        recordOutBuffer.writeInt(restriction.getRestrictionId());
        recordOutBuffer.writeInt(restriction.getMaxCount());
        recordOutBuffer.writeInt(restriction.getCurrentCount());
        recordOutBuffer.writeLong(restriction.getLastClickTime());
        recordOutBuffer.writeInt(restriction.getPeriod());
        recordOutBuffer.writeLong(restriction.getBeginTime());
        recordOutBuffer.writeLong(restriction.getEndTime());
        recordOutBuffer.writeLong(restriction.getPeriodBetween());
        recordOutBuffer.writeInt(restriction.getCountForPeriod());
        recordOutBuffer.writeInt(restriction.getMaxCountForPeriod());
        recordOutBuffer.writeInt(getBooleanInt(restriction.isCountersRestriction()));
        recordOutBuffer.writeInt(getBooleanInt(restriction.isPeriodRestriction()));

        return recordOutBuffer.getBuffer();
    }

    /**
     * No operator field is refreshed from stored bytes, so this returns 0.
     */
    public int updateFieldsFromBuffer(byte[] recordBytes)
    {
        return 0;
    }

}
