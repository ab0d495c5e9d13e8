/*
 * Maps one abonent to a fixed 38-byte hash file slot and back. writeToBuffer writes the abonent
 * id, the number's length and the number padded to 30 ASCII bytes, and readFromBuffer decodes that
 * same layout into the Abonent held here. checkFromBuffer tests stored bytes against this abonent
 * without decoding the id. The abonent number is the only key: getHashCode uses it to pick a
 * probe, and isKeyEquals and checkFromBuffer use it to confirm a match. The end period is fixed,
 * and nothing is refreshed from stored bytes.
 */
package com.evvitro.advertising.hashfile.dataobjects;

import com.evvitro.advertising.dataobjects.Abonent;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

/**
 * Record for saving in hash file
 */
public class AbonentHashRecord extends HashRecord implements Cloneable
{
    /**
     * Byte width of the layout: 4 for the id, 4 for the length prefix and 30 for the padded
     * number, 38 in all.
     */
    public final static int HASH_RECORD_SIZE  = 34 + 4 ;
    /**
     * The number field is this plus 5 bytes wide, 30 in all, and getHashCode also seeds with this
     * value.
     */
    public final static int ABONENT_NUMBER_LENGTH  = 25;
    Abonent abonent = null;

    public AbonentHashRecord()
    {
        abonent = new Abonent();
    }

    public AbonentHashRecord(Abonent curAbonent)
    {
        abonent = curAbonent;
    }

    public int getSize()
    {
        return HASH_RECORD_SIZE;
    }

    protected byte[] recordToBytes()
    {
        return writeToBuffer();
    }

    protected void recordFromBytes(byte[] recordBytes)
    {
        readFromBuffer(recordBytes);
    }

    /**
     * The key is the abonent number alone. The result is not reduced modulo the table size and may be
     * negative once the shifts overflow. An empty number gives attempt + 25, and a null number
     * throws.
     */
    public int getHashCode(int attempt)
    {
        int hashCode = attempt + ABONENT_NUMBER_LENGTH;
        String abonentNumber = abonent.getAbonentNumber();
        int length = abonentNumber.length();

        for(int i=0; i<length;i++)
        {
            // Example at attempt 0 with number "1": 25 becomes 25 + ((25 << 5) ^ (25 >>> 27)) =
            // 825, then 825 ^ '1' (49) gives 776.
            hashCode += (hashCode << 5) ^ (hashCode >>> 27);
            hashCode ^= abonentNumber.charAt(i);
        }

        return hashCode;
    }

    public Object clone()
    {
        AbonentHashRecord newAbonentHashRec = new AbonentHashRecord();

        // The Abonent built by the no-arg constructor is discarded in favour of this clone.
        Abonent curAbonent = (Abonent)abonent.clone();
        newAbonentHashRec.setAbonent(curAbonent);

        return newAbonentHashRec;
    }

    public Abonent getAbonent()
    {
        return abonent;
    }

    public void setAbonent(Abonent abonent)
    {
        this.abonent = abonent;
    }

    /**
     * No field of this layout is held back on write, so the read-only path is the plain
     * writeToFile.
     */
    protected int writeWithoutReadOnlyFields(RandomAccessFile file)
    {
       return writeToFile(file);
    }

    public Object getDataObject()
    {
        return abonent;
    }

    /**
     * Fixed value, and setEndPeriod below ignores its argument, so the period cannot be changed
     * through this record.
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

        // Only another AbonentHashRecord can match, and only the numbers are compared; the ids
        // play no part.
        if( record != null && record instanceof AbonentHashRecord && abonent != null)
        {
            Abonent curAbonent = ((AbonentHashRecord)record).getAbonent();

            if(curAbonent != null)
                flagResult = abonent.getAbonentNumber().equals(curAbonent.getAbonentNumber());
        }

        return flagResult;
    }

    public boolean checkFromBuffer(byte[] recordBytes)
    {
        boolean flagResult = false;

        // Any length other than 38 is rejected before anything is read.
        if(recordBytes.length == getSize() && abonent != null)
        {
            DataInBuffer recordInBuffer = new DataInBuffer(recordBytes);

            // Skips the stored id, because only the number decides the match.
            recordInBuffer.skipBytes(4);

            int abonentNumberLength = recordInBuffer.readInt();
            byte[] abonentNumberBytes = new byte[ABONENT_NUMBER_LENGTH+5];
            recordInBuffer.readFully(abonentNumberBytes, 0, ABONENT_NUMBER_LENGTH+5);

            AbonentHashRecord abonentFromFile = null;
            // Decodes with the stored length rather than the 30-byte field width.
            String abonentNumberFromFile = getASCIIString(abonentNumberBytes, abonentNumberLength);

            flagResult = (boolean) abonentNumberFromFile.equals(abonent.getAbonentNumber());
        }

        return flagResult;
    }

    /**
     * Fills the Abonent already held instead of making a new one, so anyone holding that Abonent
     * sees the values read; it always returns 0.
     */
    public int readFromBuffer(byte[] recordBytes)
    {
        DataInBuffer recordInBuffer = new DataInBuffer(recordBytes);

        abonent.setAbonentId(recordInBuffer.readInt());

        int abonentNumberLength = recordInBuffer.readInt();
        byte[] abonentNumberBytes = new byte[ABONENT_NUMBER_LENGTH+5];
        recordInBuffer.readFully(abonentNumberBytes, 0, ABONENT_NUMBER_LENGTH+5);

        AbonentHashRecord abonentFromFile = null;
        String abonentNumberFromFile = getASCIIString(abonentNumberBytes, abonentNumberLength);

        abonent.setAbonentNumber(abonentNumberFromFile);

        return 0;
    }

    public byte[] writeToBuffer()
    {
        // Fields go out in the order readFromBuffer reads them: id, length, padded number.
        DataOutBuffer recordOutBuffer = new DataOutBuffer(HASH_RECORD_SIZE);

        recordOutBuffer.writeInt(abonent.getAbonentId());

        String abonentNumberStr = abonent.getAbonentNumber();
        recordOutBuffer.writeInt(abonentNumberStr.length());

        recordOutBuffer.write(getASCIIBytesToWrite(abonentNumberStr, ABONENT_NUMBER_LENGTH+5));

        return recordOutBuffer.getBuffer();
    }



    /**
     * Nothing in this layout is refreshed from stored bytes, so the record stays as it is and 0 is
     * returned.
     */
    public int updateFieldsFromBuffer(byte[] recordBytes)
    {
        return 0;
    }

}
