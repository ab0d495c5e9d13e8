/*
 * Abstract base for fixed-size records stored in hash files. Subclasses define the byte layout
 * through recordToBytes, recordFromBytes and getSize, and the key through getHashCode. The base
 * class moves whole records to and from a RandomAccessFile or MappedByteBuffer at the current
 * position. It also encodes and decodes fixed-width text fields in cp1251, UTF-16BE or one byte
 * per character.
 */
package com.evvitro.advertising.hashfile;

import com.evvitro.advertising.util.Loggers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.log4j.Logger;

public abstract class HashRecord implements Cloneable {

    protected static Logger logger = Loggers.loggerDataAPI;

    private static final int INT_TRUE = 1;
    private static final int INT_FALSE = 0;

    public static final int INT_BYTE_SIZE = 4;
    public static final int LONG_BYTE_SIZE = 8;
    public static final int BYTE_SIZE = 1;
    public static final int FLOAT_BYTE_SIZE = 4;
    public static final long EVERTIME = 81051648l;

    private static Charset UTF16 = Charset.forName("UTF-16BE");
    private static Charset CP1251 = Charset.forName("cp1251");

    static {
        if (CP1251 == null) {
            logger.error("HASH RECORD: Can't find charset cp1251");
            CP1251 = Charset.forName("ASCII");
        }
    }

    protected abstract void recordFromBytes(byte[] bytes);

    protected abstract byte[] recordToBytes();

    public abstract long getEndPeriod();

    public abstract void setEndPeriod(long period);

    public abstract int getHashCode(int modulo);

    public abstract int getSize();

    public abstract Object getDataObject();

    protected abstract int writeWithoutReadOnlyFields(RandomAccessFile file);

    protected abstract int writeWithoutReadOnlyFields(MappedByteBuffer mappedFile);

    public static int getBooleanInt(boolean val) {
        return (val) ? INT_TRUE : INT_FALSE;
    }

    /**
     * Any nonzero value decodes to true; only 0 gives false.
     */
    public static boolean setBooleanInt(int val) {
        return (val == INT_FALSE) ? false : true;
    }

    /**
     * Encodes into exactly sz bytes of cp1251: longer output is cut at sz and shorter output is
     * zero-padded, so "abc" with sz 5 gives 61 62 63 00 00. A null string fills the field with
     * byte 5.
     */
    protected byte[] getCP1251BytesToWrite(String str, int sz) {
        byte[] tmp = new byte[sz];
        if (str != null) {
            ByteBuffer bb = CP1251.encode(str);
            int newlen = bb.limit();
            if (newlen > sz) newlen = sz;
            System.arraycopy(bb.array(), 0, tmp, 0, newlen);
        }
        else Arrays.fill(tmp, (byte) 5);
        return tmp;
    }

    /**
     * Decodes the first sz bytes; zero padding comes back as NUL characters and is not trimmed.
     */
    protected String getCP1251String(byte[] bytes, int sz) {
        ByteBuffer bbuf = ByteBuffer.wrap(bytes, 0, sz);
        return CP1251.decode(bbuf).toString();
    }

    /**
     * Same layout in UTF-16BE, two bytes per character and no byte-order mark, so "ab" with sz 6
     * gives 00 61 00 62 00 00. sz counts bytes, not characters.
     */
    protected byte[] getUTFBytesToWrite(String str, int sz) {
        byte[] tmp = new byte[sz];
        if (str != null) {
            ByteBuffer bb = UTF16.encode(str);
            int newlen = bb.limit();
            if (newlen > sz) newlen = sz;
            System.arraycopy(bb.array(), 0, tmp, 0, newlen);
        }
        else Arrays.fill(tmp, (byte) 10);
        return tmp;
    }

    /**
     * maxLen counts characters, so bytes must hold at least maxLen * 2 bytes.
     */
    protected String getUTFString(byte[] bytes, int maxLen) {
        ByteBuffer bbuf = ByteBuffer.wrap(bytes, 0, maxLen * 2);
        return UTF16.decode(bbuf).toString();
    }

    /**
     * Keeps only the low 8 bits of each char, so characters above U+00FF are not preserved.
     */
    protected byte[] getASCIIBytesToWrite(String str, int sz) {
        byte[] tmp = new byte[sz];
        if (str != null) {
            byte[] asciiName = new byte[str.length()];
            for (int i = 0; i < asciiName.length; i++) {
                asciiName[i] = (byte) str.charAt(i);
            }
            int newlen = asciiName.length;
            if (newlen > sz) newlen = sz;

            System.arraycopy(asciiName, 0, tmp, 0, newlen);
        }
        else Arrays.fill(tmp, (byte) 10);
        return tmp;
    }

    /**
     * Masking with 0xFF maps bytes above 127 to chars 128 to 255 instead of sign-extending. The
     * result always has maxLen characters, padding included.
     */
    protected String getASCIIString(byte[] bytes, int maxLen) {
        char[] cbuf = new char[maxLen];
        for (int i = 0; i < maxLen; i++) {
            cbuf[i] = (char) (bytes[i] & 0xFF);
        }
        return new String(cbuf, 0, maxLen);
    }

    /**
     * Writes at the file's current pointer, so the caller positions it first. Returns 1, or -1
     * after logging.
     */
    public int writeToFile(RandomAccessFile file) {
        try {
            file.write(recordToBytes());
            return 1;
        }
        catch (IOException ex) {
            logger.error(ex);
            return -1;
        }
    }

    public int writeToFile(MappedByteBuffer mbb) {
        mbb.put(recordToBytes());
        return 1;
    }

    /**
     * Reads exactly getSize() bytes; a file too short raises EOFException, which is reported as
     * -1.
     */
    public int readFromFile(RandomAccessFile file) {
        try {
            byte[] bytes = new byte[getSize()];
            file.readFully(bytes);
            recordFromBytes(bytes);
            bytes = null;
            return 1;
        }
        catch (IOException ex) {
            logger.error(ex);
            return -1;
        }
    }

    /**
     * Advances the buffer position by getSize(); unlike the file variant, buffer errors propagate
     * as unchecked exceptions.
     */
    public int readFromFile(MappedByteBuffer mbb) {
        byte[] bytes = new byte[getSize()];
        mbb.get(bytes);
        recordFromBytes(bytes);
        bytes = null;
        return 1;
    }

    /**
     * Shallow copy: objects referenced by fields are shared with the original.
     */
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        }
        catch (CloneNotSupportedException ex) {
            return null;
        }
        return obj;
    }
}
