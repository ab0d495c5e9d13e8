/*
 * Base for fixed-size records kept in a hash file. Subclasses give the byte length (getSize) and
 * the byte conversion (recordToBytes, recordFromBytes), and this class moves exactly that many
 * bytes at the current position of a RandomAccessFile or MappedByteBuffer. Helpers encode strings
 * into fixed-width fields in cp1251, UTF-16BE or one byte per char, padding or truncating to the
 * width, and decode them back.
 */
package com.evvitro.advertising.hashfile;

import com.evvitro.advertising.hashfile2.records.IFileRecord;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.log4j.Logger;

public abstract class HashRecord implements IFileRecord, Cloneable {

    protected static Logger logger = Logger.getLogger(HashRecord.class);

    private static final int INT_TRUE = 1;
    private static final int INT_FALSE = 0;
    public static final int INT_BYTE_SIZE = 4;
    public static final int LONG_BYTE_SIZE = 8;
    public static final int BYTE_SIZE = 1;
    public static final int FLOAT_BYTE_SIZE = 4;
    public static final long EVERTIME = 0x04D4C000L;
    private static Charset UTF16 = Charset.forName("UTF-16BE");
    private static Charset CP1251 = Charset.forName("cp1251");

    static {
        if (CP1251 == null) {
            logger.error("HASH RECORD: Can't find charset cp1251");
            CP1251 = Charset.forName("ASCII");
        }
    }

    public abstract int getSize();
    protected abstract int writeWithoutReadOnlyFields(RandomAccessFile raf);
    protected abstract int writeWithoutReadOnlyFields(MappedByteBuffer mbb);

    /**
     * Returns 1 on success and -1 when the write throws; it writes at the current file pointer, so
     * callers seek to the slot first.
     */
    public int writeToFile(RandomAccessFile raf) {
        try {
            raf.write(recordToBytes());
        } catch (IOException ioe) {
            logger.error(ioe);
            return -1;
        }
        return 1;
    }

    /**
     * readFully throws EOFException, an IOException, when fewer than getSize() bytes remain, so a
     * truncated file gives -1 and recordFromBytes is never called.
     */
    public int readFromFile(RandomAccessFile raf) {
        try {
            byte b[] = new byte [getSize()];
            raf.readFully(b);
            recordFromBytes(b);
            b = null;
        } catch (IOException ioe) {
            logger.error(ioe);
            return -1;
        }
        return 1;
    }

    /**
     * Unlike the file variant, too few remaining bytes make get throw BufferUnderflowException,
     * which is not caught here.
     */
    public int readFromFile(MappedByteBuffer mbb) {
            byte b[] = new byte [getSize()];
            mbb.get(b);
            recordFromBytes(b);
            b = null;
        return 1;
    }

    public int writeToFile(MappedByteBuffer mbb) {
        mbb.put(recordToBytes());
        return 1;
    }


    public abstract int getHashCode(int attempt);

    public abstract long getEndPeriod();
    public abstract void setEndPeriod(long periodEnd);

    public abstract Object getDataObject();

    protected abstract byte[] recordToBytes();
    protected abstract void recordFromBytes(byte[] b);
    
    public abstract int readFromBuffer(byte[] b);
    
    public abstract int updateFieldsFromBuffer(byte[] b);
   
    public abstract byte[] writeToBuffer();
    
    public byte[] getEmptyBuffer() {
        return new byte[getSize()];
    }
    
    public static int getBooleanInt(boolean val) { return val ? 1 : 0; };
    public static boolean setBooleanInt(int val) { return (val == 0) ? false : true; };       
    
    /**
     * The result always has maxlen bytes: a longer encoding is cut at maxlen, a shorter one leaves
     * trailing zero bytes, and null gives a buffer filled with byte 5.
     */
    protected byte[] getCP1251BytesToWrite(String ins, int maxlen) {
        byte b[] = new byte [maxlen];
        if (ins!= null) {
            ByteBuffer bb = CP1251.encode(ins);
            int len = bb.limit();
            if (len > maxlen) len = maxlen;
            System.arraycopy(bb.array(), 0, b, 0, len);
        } else Arrays.fill(b, (byte) 5);

        return b;
    }
    
    /**
     * Decodes the first maxlen bytes; zero padding turns into U+0000 characters in the result
     * instead of being trimmed.
     */
    protected String getCP1251String(byte[] buff, int maxlen) {
        ByteBuffer bb = ByteBuffer.wrap(buff, 0, maxlen);
        return CP1251.decode(bb).toString();
    }    

    /**
     * Here maxlen counts bytes, two per character; "abc" with maxlen 8 gives 6 encoded bytes plus
     * 2 zero bytes.
     */
    protected byte[] getUTFBytesToWrite(String ins, int maxlen) {
        byte b[] = new byte [maxlen];
        if (ins!= null) {
            ByteBuffer bb = UTF16.encode(ins);
            int len = bb.limit();
            if (len > maxlen) len = maxlen;
            System.arraycopy(bb.array(), 0, b, 0, len);
        } else Arrays.fill(b, (byte) 10);

        return b;
    }
    
    /**
     * Here maxlen counts characters and maxlen * 2 bytes are read, so a field written with
     * getUTFBytesToWrite(s, 20) is read back with getUTFString(buff, 10).
     */
    protected String getUTFString(byte[] buff, int maxlen) {
        ByteBuffer bb = ByteBuffer.wrap(buff, 0, maxlen * 2);
        return UTF16.decode(bb).toString();
    }

    /**
     * Only the low byte of each char is kept: 'é' (U+00E9) is stored as 0xE9, and characters above
     * U+00FF lose their high byte.
     */
    protected byte[] getASCIIBytesToWrite(String ins, int maxlen) {
        byte b[] = new byte [maxlen];
        if (ins!= null) {
            byte b2[] = new byte [ins.length()];
            for (int i = 0; i < b2.length; i++) b2[i] = (byte) ins.charAt(i);

            int len = b2.length;
            if (len > maxlen) len = maxlen;
            System.arraycopy(b2, 0, b, 0, len);
        } else Arrays.fill(b, (byte) 10);

        return b;
    }

    protected String getASCIIString(byte[] buff, int maxlen) {
        char cc[] = new char[maxlen];
        // Each byte is read as unsigned, so bytes above 0x7F become characters U+0080 to U+00FF.
        for (int idx=0; idx<maxlen; idx++) cc[idx] = (char) (buff[idx] & 0xFF);
        return new String(cc, 0, maxlen);
    }
    
    protected abstract boolean isKeyEquals(HashRecord ins);

    /**
     * Object.clone makes a field-by-field copy, which lets callers keep a record after the shared
     * template is overwritten by the next read.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {return null;}
    }

}
