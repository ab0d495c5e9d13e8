/*
 * Holds the click counter for one owner and one abonent as a 54-byte hash file record. The key is
 * the pair of abonent number and owner id: getHashCode mixes both, isKeyEquals compares both, and
 * checkFromBuffer checks both against stored bytes. The abonent number and abonent id live on the
 * record itself, beside the counter, and readFromBuffer sets both and also copies the number into
 * the counter. Unlike the other record types, the end period is carried by the counter and can be
 * set.
 */
package com.evvitro.advertising.hashfile.dataobjects;

import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

public class ClickCounterHashRecord extends HashRecord implements Cloneable
{
    /**
     * 4 for the abonent id, 4 for the number length, 30 for the padded number, 4 each for owner id
     * and count, and 8 for the end period: 54.
     */
    public final static int HASH_RECORD_SIZE  = 50 + 4;
    ClickCounter clickCounter = null;
    private int abonentId = 0;
    /**
     * Part of the key and null until set. While it is null, isKeyEquals and checkFromBuffer return
     * false, and writeToBuffer needs it to be non-null.
     */
    private String abonentNumber = null;

    public ClickCounterHashRecord()
    {
        clickCounter = new ClickCounter();
        // Starts with the same fixed end period that the other record types return.
        clickCounter.setEndPeriod(81051648L);
    }

    public ClickCounterHashRecord(ClickCounter counter)
    {
        clickCounter = counter;
        // Takes the key number from the counter itself; the two-argument constructor lets a caller
        // supply it separately.
        abonentNumber = counter.getAbonentNumber();
    }

    public ClickCounterHashRecord(ClickCounter counter, String curAbonentNumber)
    {
        clickCounter = counter;
        abonentNumber = curAbonentNumber;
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

    public void setAbonentNumber(String abonentNumber)
    {
        this.abonentNumber = abonentNumber;
    }

    public String getAbonentNumber()
    {
        return abonentNumber;
    }

    /**
     * Seeds with attempt + 2 and mixes in the owner id once, then each number char with the same
     * step as the abonent record. A null number hashes on the owner id alone. The result is not
     * reduced modulo the table size.
     */
    public int getHashCode(int attempt)
    {
        int hashCode = attempt + 2;
        // Example at attempt 0: seed 2 becomes 2 + (64 ^ 0) = 66, and with owner id 5 and a null
        // number the result is 66 ^ 5 = 71.
        hashCode += (hashCode << 5) ^ (hashCode >>> 27);
        hashCode ^=  clickCounter.getOwnerId();

        int length = 0;
        if (abonentNumber != null)
        {
        	length = abonentNumber.length();
        }

        for(int i=0; i<length;i++)
        {
            hashCode += (hashCode << 5) ^ (hashCode >>> 27);
            hashCode ^= abonentNumber.charAt(i);
        }

        return hashCode;
    }

    public Object clone()
    {
        ClickCounterHashRecord newCounterHashRec = null;

        ClickCounter counter = (ClickCounter)clickCounter.clone();
        // The copy takes its abonent number and abonent id from this record.
        newCounterHashRec = new ClickCounterHashRecord(counter, abonentNumber);
        newCounterHashRec.setAbonentId(abonentId);

        return newCounterHashRec;
    }

    public ClickCounter getClickCounter()
    {
        return clickCounter;
    }

    public void setClickCounter(ClickCounter clickCounter)
    {
        this.clickCounter = clickCounter;
    }

    public int getAbonentId() 
    {
		return abonentId;
	}

	public void setAbonentId(int abonentId) {
		this.abonentId = abonentId;
	}

	/**
	 * Nothing here is held back on write, so the read-only path is the plain writeToFile.
	 */
	protected int writeWithoutReadOnlyFields(RandomAccessFile file)
    {
       return writeToFile(file);
    }

    public Object getDataObject()
    {
        return clickCounter;
    }

    public long getEndPeriod()
    {
         return clickCounter.getEndPeriod();
    }

    public void setEndPeriod(long endPeriod)
    {
        clickCounter.setEndPeriod(endPeriod);
    }

    protected int writeWithoutReadOnlyFields(MappedByteBuffer buffer)
    {
        return writeToFile(buffer);
    }

    protected boolean isKeyEquals(HashRecord record)
    {
        boolean flagResult = false;

        // The abonent id is not part of the key, so two records with the same number and owner id
        // match whatever their ids are.
        if( record != null && record instanceof ClickCounterHashRecord && abonentNumber != null)
        {
            ClickCounterHashRecord curCounterHashRec = (ClickCounterHashRecord)record;
            String curAbonentNumber = ((ClickCounterHashRecord)record).getAbonentNumber();

            if(curAbonentNumber != null && curAbonentNumber.equals(abonentNumber))
            {
                ClickCounter curCounter1 = (ClickCounter)getDataObject();
                ClickCounter curCounter2 = (ClickCounter)curCounterHashRec.getDataObject();

                if(curCounter1 != null && curCounter2 != null)
                    flagResult = curCounter1.getOwnerId() == curCounter2.getOwnerId();
            }
        }

        return flagResult;
    }

    public boolean checkFromBuffer(byte[] recordBytes)
    {
        boolean flagResult = false;

        if(recordBytes.length == getSize() && abonentNumber != null)
        {
            DataInBuffer recordInBuffer = new DataInBuffer(recordBytes);

            // Skips the stored abonent id; after the 30-byte number, the next int is the owner id.
            recordInBuffer.skipBytes(4);

            int abonentNumberLength = recordInBuffer.readInt();
            byte[] abonentNumberBytes = new byte[30];
            recordInBuffer.readFully(abonentNumberBytes, 0, 30);

            String abonentNumberFromFile = getASCIIString(abonentNumberBytes, abonentNumberLength);
            int ownerIdFromFile = recordInBuffer.readInt();

            flagResult = (boolean) abonentNumberFromFile.equals(abonentNumber) &&
                                    ownerIdFromFile == clickCounter.getOwnerId();
        }

        return flagResult;
    }

    public int readFromBuffer(byte[] recordBytes)
    {
        DataInBuffer recordInBuffer = new DataInBuffer(recordBytes);

        // The abonent id is kept on this record, not on the counter.
        abonentId = recordInBuffer.readInt();
        int abonentNumberLength = recordInBuffer.readInt();
        byte[] abonentNumberBytes = new byte[30];

        recordInBuffer.readFully(abonentNumberBytes, 0, 30);
        abonentNumber = getASCIIString(abonentNumberBytes, abonentNumberLength);
        // The number is kept both here, where the key uses it, and on the counter.
        clickCounter.setAbonentNumber(abonentNumber);

        clickCounter.setOwnerId(recordInBuffer.readInt());
        clickCounter.setClickCounter(recordInBuffer.readInt());
        clickCounter.setEndPeriod(recordInBuffer.readLong());

        return 0;
    }

    public byte[] writeToBuffer()
    {
        DataOutBuffer recordOutBuffer = new DataOutBuffer(HASH_RECORD_SIZE);

        // Needs a non-null abonent number, and the length written is its character count.
        int abonentNumberLength = abonentNumber.length();

        recordOutBuffer.writeInt(abonentId);
        recordOutBuffer.writeInt(abonentNumberLength);
        recordOutBuffer.write(getASCIIBytesToWrite(abonentNumber, 30));
        recordOutBuffer.writeInt(clickCounter.getOwnerId());
        recordOutBuffer.writeInt(clickCounter.getClickCounter());
        recordOutBuffer.writeLong(clickCounter.getEndPeriod());

        return recordOutBuffer.getBuffer();
    }

    public int updateFieldsFromBuffer(byte[] recordBytes)
    {
        return 0;
    }


}
