/*
 * Keeps a hash table on disk in one RandomAccessFile: a header holding magic, version, count, size
 * and autoinc, then size fixed-length slots. Each slot is a RecFlag (flag and idrec) followed by a
 * record image whose length comes from a template HashRecord. Records are placed by probing the
 * hash codes r.getHashCode(j) for j = 0, 1, 2…, each reduced modulo the table size; flag 1 marks a
 * live slot, 3 a deleted one, and 0 a slot that was never written. insert grows the table through
 * rehash, which builds a .tmp copy and swaps it in, either at three-quarters load or after long
 * probing. The file must be opened by createFile, openFile or the three-argument constructor
 * before any other call, and in header sync mode mutating calls reread and rewrite the header
 * under a file lock.
 */
package com.evvitro.advertising.hashfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class HashFile implements IHashFile {

    /**
     * In-memory copy of the disk header; insert, delete and the iterator's remove copy count and
     * autoinc into it before writing it back at offset 0.
     */
    protected DiskHashHeader hPermanentHeader;


    protected RandomAccessFile file = null;
    protected String filename = null;
    protected static final int FileOpen = 0x01;
    protected static final int Cashed = 0x02;
    protected static final int ReadOnly = 0x04;

    /**
     * Appended to the base path held in filename to name the data file; rehash builds its
     * temporary copy under the same base with ".tmp".
     */
    protected static String fileext = ".dat";  //$NON-NLS-1$

    protected int getMagic() {
        return 0x48415348;
    }

    protected int getVersion() {
        return 0x00030000;
    }

    /**
     * Reads the int as an unsigned 32-bit value by splitting it into bytes and reassembling them
     * without sign extension, which equals i & 0xFFFFFFFFL; for example -1 becomes 4294967295.
     */
    protected long extendInt(int i) {
        byte b[] = new byte[4];
        b[0] = (byte) (i >>> 0);
        b[1] = (byte) (i >>> 8);
        b[2] = (byte) (i >>> 16);
        b[3] = (byte) (i >>> 24);
        long l = 0L;
        l |= ((0xffL & (long) b[0]) << 0);
        l |= ((0xffL & (long) b[1]) << 8);
        l |= ((0xffL & (long) b[2]) << 16);
        l |= ((0xffL & (long) b[3]) << 24);
        return l;
    }

    /**
     * Unsigned modulo, so negative hash codes still land in [0, hashsize): key -1 with hashsize 10
     * gives 4294967295 % 10 = 5. A hashsize of 0 raises ArithmeticException from the long
     * division.
     */
    public int calcHashPos(int key, int hashsize) {
        return (int) (extendInt(key) % extendInt(hashsize));
    }

    public String getFilePath() {
        return filename;
    }

    public String getFilename() {
        return filename + fileext;
    }

    /**
     * Bytes per slot, set by setTemplate to the flag size plus the template record size; every
     * slot offset is header size + index * recsize.
     */
    public int recsize = 0;
    /**
     * Growth factor used by rehash, as a percentage: with the default 200, a table of 1000 slots
     * becomes 2000.
     */
    public int reallocPercent = 200;
    protected volatile int count;
    public int size;
    /**
     * Incremented on every insert and never decremented by delete, so it counts insertions, not
     * live records.
     */
    protected int autoincrement;
    public boolean isFileOpen = false;
    /**
     * When true, insert and delete reread the header before working and write it after each
     * change; when false, count and autoinc reach the disk only in closeFile.
     */
    public boolean isHeaderSyncMode = true;

    /**
     * Shared scratch record reused by rehash, toList and the iterator; toList and the iterator
     * hand out clones, so callers do not see later reads overwrite it.
     */
    public HashRecord tmprec = null;

    protected void setTemplate(HashRecord r) {
        recsize = RecFlag.getSize() + r.getSize();
        tmprec = r;
    }

    public HashFile() {
        hPermanentHeader = new DiskHashHeader();
    }

    public HashFile(HashRecord r) {
        this();
        setTemplate(r);
    }

    /* tries to create a new file first and falls back to opening
     an existing one */
    public HashFile(String thisfilename, int newsize, HashRecord r) throws IOException {
        // createFile refuses an existing file, so for one that already exists this falls back to
        // openFile; the IOException is thrown only when both paths fail.
        this(r);
        int i = 0;
        try {
            i = createFile(thisfilename, newsize);
        } catch (HashFileException e) {
            i = -1;
        }
        if (i < 0) {
            try {
                i = openFile(thisfilename);
            } catch (HashFileException e) {
                i = -1;
            }
        }
        if (i < 0)
            throw new IOException("Can't create Hashfile.");  //$NON-NLS-1$
    }

    public int createFile(String thisfilename, int newsize)
            throws HashFileException, IOException {

        File ftmp = new File(thisfilename + fileext);
        if (ftmp.exists()) {
            throw new HashFileException("File " + thisfilename + fileext  //$NON-NLS-1$
                    + " exists.");  //$NON-NLS-1$
        }
        // Closes any handle this object already holds before the filename and file fields are
        // replaced.
        if (this.isFileOpen)
            this.closeFile();
        ftmp.createNewFile();
        this.filename = thisfilename;
        this.file = new RandomAccessFile(thisfilename + fileext, "rw"); //$NON-NLS-1$
        formatFile(newsize);
        this.isFileOpen = true;
        return 0;
    }

    /* use only for Empty or New file,
         create new binary file for Hash table ,
         create header and nClusters of binary 
         image of HashRecord.
    */

    public void formatFile(int newsize) throws IOException {
        // Writes zeros in 25 KB chunks plus a remainder: newsize 1000 with recsize 60 gives 60000
        // bytes, that is 2 full chunks (51200) and 8800 more bytes.
        System.gc();
        // A fresh local header shadows the field until the final assignment, so the field changes
        // only once the zeroed table has been written.
        DiskHashHeader hPermanentHeader = new DiskHashHeader();
        file.seek(0);
        hPermanentHeader.magic = getMagic();
        hPermanentHeader.ver = getVersion();
        hPermanentHeader.count = 0;
        hPermanentHeader.size = newsize;
        hPermanentHeader.autoinc = 0;
        hPermanentHeader.writeToFile(file);
        int maxclustersize = 25 * 1024;
        byte b[] = new byte[maxclustersize];
        Arrays.fill(b, (byte) 0);
        int i = newsize * recsize;
        int clusters = i / maxclustersize;
        for (int j = 0; j < clusters; j++)
            file.write(b);
        i %= maxclustersize;
        file.write(b, 0, i);
        count = hPermanentHeader.count;
        this.size = hPermanentHeader.size;
        this.autoincrement = hPermanentHeader.autoinc;
        isFileOpen = true;
        this.hPermanentHeader = hPermanentHeader;
    }

    /*
        if file opened return 0 or throw Exception.
        open file, read header
        check magic and version. If not correct, throw Exception.
    */
    public int openFile(String thisfilename) throws HashFileException {
        File ftmp = new File(thisfilename + fileext);
        if (!ftmp.exists()) {
            throw new HashFileException("File " + thisfilename + fileext  //$NON-NLS-1$
                    + " not find.");  //$NON-NLS-1$
        }
        // Returns 0 without touching the named file whenever any file is already open on this
        // object.
        if (this.isFileOpen)
            return 0;
        try {
            file = new RandomAccessFile(thisfilename + fileext, "rw"); //$NON-NLS-1$
            filename = thisfilename;
            DiskHashHeader hPermanentHeader = new DiskHashHeader();
            hPermanentHeader.readFromFile(file);
            // Version is checked before magic; both mismatches close the file and report the same
            // message.
            if (hPermanentHeader.ver != getVersion()) {
                file.close();
                throw new HashFileException("invalid file magic"); //$NON-NLS-1$
            }
            if (hPermanentHeader.magic != getMagic()) {
                file.close();
                throw new HashFileException("invalid file magic"); //$NON-NLS-1$
            }
            this.count = hPermanentHeader.count;
            this.size = hPermanentHeader.size;
            this.autoincrement = hPermanentHeader.autoinc;
            isFileOpen = true;
            this.hPermanentHeader = hPermanentHeader;
            return 0;
        } catch (IOException e) {
            throw new HashFileException(e.getMessage());
        }
    }

    /*
        close file
    */
    public void closeFile() throws HashFileException {
        try {
            if (file == null)
                return;
            // Only count and autoinc are taken from memory; the rest of the header is reread from
            // disk, so size on disk is preserved.
            if (!isHeaderSyncMode) {
                file.seek(0);
                DiskHashHeader hPermanentHeader = new DiskHashHeader();
                hPermanentHeader.readFromFile(file);
                hPermanentHeader.count = count;
                hPermanentHeader.autoinc = autoincrement;
                file.seek(0);
                hPermanentHeader.writeToFile(file);
            }
            file.close();
            file = null;
            isFileOpen = false;
        } catch (IOException e) {
            throw new HashFileException(e.getMessage());
        }
    }

    /**
     * Errors from closing are ignored, and the file is then deleted using the last stored
     * filename.
     */
    public void deleteFile() {
        try {
            closeFile();
        } catch (HashFileException e) {
            // ignored
        }
        File ftmp = new File(filename + fileext);
        ftmp.delete();
    }

    /**
     * Nonzero while a rehash runs; insert waits on this object's monitor until the finally block
     * of rehash clears it and calls notifyAll.
     */
    protected volatile int inrehash = 0;

    // rebuilds the table into a larger temporary file and replaces the current one
    public void rehash() throws HashFileException, IOException {
        // Only one rehash runs at a time; a second caller returns at once and relies on insert's
        // wait for the running one to finish.
        synchronized (this) {
            if (inrehash > 0)
                return;
            else
                inrehash = 1;
        }
        File ftmp;
        RandomAccessFile rtmp = null;
        try {

        ftmp = new File(filename + ".tmp"); //$NON-NLS-1$
        File freal = new File(filename + fileext);
        if (ftmp.exists())
            throw new HashFileException("Can't crete temp file. File " + filename  //$NON-NLS-1$
                    + ".tmp exists.");  //$NON-NLS-1$

        ftmp.createNewFile();
        rtmp = new RandomAccessFile(filename + ".tmp", "rw");  //$NON-NLS-1$//$NON-NLS-2$

        DiskHashHeader hPermanentHeader = new DiskHashHeader();
        hPermanentHeader.magic = getMagic();
        hPermanentHeader.ver = getVersion();
        hPermanentHeader.count = this.count;
        hPermanentHeader.autoinc = this.autoincrement;
        // With the default reallocPercent, size 100 becomes 200 slots; count and autoinc carry
        // over unchanged.
        hPermanentHeader.size = this.size * reallocPercent / 100;
        hPermanentHeader.writeToFile(rtmp);
        byte b[] = new byte[recsize];
        Arrays.fill(b, (byte) 0);
        for (int i = 0; i < hPermanentHeader.size; i++)
            rtmp.write(b);

        // Scans the old table slot by slot from the first record onward, reading each flag in
        // turn.
        file.seek(DiskHashHeader.getSize());
        RecFlag tmpflag = new RecFlag();
        RecFlag tmpflag2 = new RecFlag();
        int hp, offset, i, j;
        offset = 0;
        for (i = 0; i < this.size; i++) {
            tmpflag.readFromFile(file);
            // Only live slots are copied; deleted slots (flag 3) are dropped, so a rehash also
            // clears out tombstones.
            if (tmpflag.flag == 1) {
                tmprec.readFromFile(file);
                hp = offset = j = 0;
                while (true) {
                    hp = tmprec.getHashCode(j);
                    hp = calcHashPos(hp, hPermanentHeader.size);
                    hp *= recsize;
                    rtmp.seek(DiskHashHeader.getSize() + hp);
                    tmpflag2.readFromFile(rtmp);
                    if (tmpflag2.flag != 1) {
                        rtmp.seek(DiskHashHeader.getSize() + hp);
                        tmpflag2.flag = 1;
                        // idrec stores the hash code of the probe step that found the slot, which
                        // lookup and delete compare at that same step.
                        tmpflag2.idrec = tmprec.getHashCode(j);
                        tmpflag2.writeToFile(rtmp);
                        tmprec.writeToFile(rtmp);
                        offset++;
                        break;
                    }
                    j++;
                }

            } else {
                // Skips the record bytes of a non-live slot so the next read starts at the next
                // flag.
                file.seek(file.getFilePointer() + recsize - RecFlag.getSize());
            }
        }
        // Closes the temporary file, closes the current one (flushing counts in non-sync mode),
        // then replaces the data file with the temporary one and reopens it, so openFile reloads
        // count, size and autoinc from the new header.
        rtmp.close();
        closeFile();
        freal.delete();
        size = hPermanentHeader.size;
        ftmp.renameTo(freal);
        ftmp.delete();
        openFile(filename);

        } finally {
        // Runs even when the rebuild throws, so waiting inserts are always released and the
        // temporary handle is closed.
        synchronized (this) {
            inrehash = 0;
            notifyAll();
        }
            if (rtmp != null)
                rtmp.close();
        }
    }

    /* always insert elements to new place in table */
    public synchronized void insert(HashRecord r) throws HashFileException, IOException {
        int hp = 0, offset, j = 0;
        if (!isFileOpen)
            throw new HashFileException("hash file not opened!"); //$NON-NLS-1$
        if (isHeaderSyncMode)
            reReadHeader();
        RecFlag tmpflag = new RecFlag();
        // Load threshold of three quarters: with size 100, a rehash starts once count reaches 75.
        if (count >= size * 3 / 4)
            rehash();
        // Waits once on the monitor if another thread is rehashing; rehash's notifyAll ends the
        // wait.
        if (inrehash > 0)
            synchronized (this) {
                if (inrehash > 0) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new HashFileException("Interrupted while waiting for rehash."); //$NON-NLS-1$
                    }
                }
            }
        boolean rehashed = false;
        // maximum number of probes before rehashing
        final int MAX_REC_SEARCH = 40;
        for(;;) {

            // After more than 40 probes the table is rehashed once and probing restarts at j = 0
            // on the larger table; passing 40 probes again throws below.
            if (j > MAX_REC_SEARCH && !rehashed) {
                rehash();
                if (inrehash > 0) {
                    synchronized (this) {
                        if (inrehash > 0) {
                            try {
                                this.wait();
                            } catch (InterruptedException ex) {
                                Thread.currentThread().interrupt();
                                throw new HashFileException("Interrupted while waiting for rehash."); //$NON-NLS-1$
                            }
                        }
                    }
                }
                j = 0;
                rehashed = true;
            }
            hp = r.getHashCode(j);
            hp = calcHashPos(hp, size);
            offset = hp * recsize;
            file.seek(DiskHashHeader.getSize() + offset);
            /* deleted slots can be reused */
            tmpflag.readFromFile(file);
            // Both never-used (0) and deleted (3) slots are accepted as free.
            if (tmpflag.flag != 1)
                break;
            //naive way to avoid infinite cycle
            if (j > MAX_REC_SEARCH && rehashed) {
                throw new HashFileException("Duplicate hash!! Can't insert!");
            }
            j++;
        }
        file.seek(DiskHashHeader.getSize() + offset);
        tmpflag.flag = 1;
        tmpflag.idrec = r.getHashCode(j);
        tmpflag.writeToFile(file);
        r.writeToFile(file);
        count++;
        autoincrement++;

        /* if isHeaderSyncMode is false rec flushed only on exit from class */
        hPermanentHeader.count = count;
        hPermanentHeader.autoinc = autoincrement;
        // Locks the whole file channel while the header is written, so another handle's
        // reReadHeader does not read a half-written header.
        FileLock l = file.getChannel().lock();
        try {
            if (isHeaderSyncMode) {
                file.seek(0);
                hPermanentHeader.writeToFile(file);
            }
        } finally {
            l.release();
        }
    }

    /**
     * Walks every slot and collects a clone of each live record, in slot order.
     */
    public List toList() throws HashFileException, IOException {
        HashRecord r2 = null;
        if (!isFileOpen)
            throw new HashFileException("hash file not opened!"); //$NON-NLS-1$
        file.seek(DiskHashHeader.getSize());
        RecFlag tmpflag = new RecFlag();
        List l = new ArrayList();
        for (int i = 0; i < size; i++) {
            tmpflag.readFromFile(file);
            if (tmpflag.flag == 1) {
                tmprec.readFromFile(file);
                l.add(tmprec.clone());
            } else {
                file.seek(file.getFilePointer() + recsize - RecFlag.getSize());
            }
        }
        return l;
    }

    /**
     * Follows the same probe sequence as insert and returns the file offset of the matching slot's
     * flag, since the pointer sits at the end of the slot after the record is read or written. In
     * update mode the record bytes are overwritten in place and the flag is kept.
     */
    public long lookup(HashRecord r, boolean updatemode)
            throws HashFileException, IOException {
        int hp, offset;

        if (!isFileOpen)
            throw new HashFileException("hash file not opened!");  //$NON-NLS-1$
        int j = 0;
        RecFlag tmpflag = new RecFlag();
        while (true) {
            // Probing gives up after 42 steps and reports not found.
            if (j == 42) // magic constant
                break;
            hp = r.getHashCode(j);
            hp = calcHashPos(hp, size);
            offset = hp * recsize;
            file.seek(DiskHashHeader.getSize() + offset);
            tmpflag.readFromFile(file);
            // A never-used slot ends the chain, because insert always fills the first free slot of
            // a probe sequence.
            if (tmpflag.flag == 0) //not found!
                return -1;
            if (tmpflag.flag == 3
                    || // allready deleted
                    tmpflag.idrec != r.getHashCode(j)) {
                j++;
                continue;
            }
            if (updatemode == false) {
                r.readFromFile(file);
            } else {
                r.writeToFile(file);
            }
            return file.getFilePointer() - recsize;
        }
        return -1;
    }

    /**
     * Marks the match as deleted (flag 3) rather than clearing it, so probe chains passing through
     * the slot still reach records stored further along; returns 1 when a record was removed and
     * -1 otherwise.
     */
    public synchronized int delete(HashRecord r) throws HashFileException, IOException {
        if (!isFileOpen)
            throw new HashFileException("hash file not opened!"); //$NON-NLS-1$
        if (isHeaderSyncMode)
            reReadHeader();
        int hp, offset;
        int j = 0;
        RecFlag tmpflag = new RecFlag();
        while (true) {
            // Probes at most size steps.
            if (j == size)
                break;
            hp = r.getHashCode(j);
            hp = calcHashPos(hp, size);
            offset = hp * recsize;
            file.seek(DiskHashHeader.getSize() + offset);
            tmpflag.readFromFile(file);
            if (tmpflag.flag == 0)
                return -1;
            if (tmpflag.flag != 1 || tmpflag.idrec != r.getHashCode(j)) {
                j++;
                continue;
            }
            tmpflag.flag = 3;
            file.seek(DiskHashHeader.getSize() + offset);
            tmpflag.writeToFile(file);
            count--;
            hPermanentHeader.count = count;
            hPermanentHeader.autoinc = autoincrement;
            FileLock l = file.getChannel().lock();
            try {
                if (isHeaderSyncMode) {
                    file.seek(0);
                    hPermanentHeader.writeToFile(file);
                }
            } finally {
                l.release();
            }
            return 1;
        }
        return -1;

    }

    /**
     * Reads the header under a channel lock and refreshes count, size and autoincrement, so
     * changes made through another handle on the same file become visible.
     */
    protected void reReadHeader() throws IOException {
        FileLock l = file.getChannel().lock();
        try {
            file.seek(0);
            hPermanentHeader.readFromFile(file);
        } finally {
            l.release();
        }
        this.count = hPermanentHeader.count;
        this.size = hPermanentHeader.size;
        this.autoincrement = hPermanentHeader.autoinc;
    }

    public Iterator getIterator() {
        // As in insert and delete: another handle may have added or removed records since.
        if (isHeaderSyncMode && isFileOpen)
            try { reReadHeader(); } catch (Exception e) { }
        return new HashFileIterator();
    }

    /**
     * Walks slots in order and counts the live records it has returned, so hasNext turns false
     * once count records have been seen, even if empty slots follow.
     */
    private class HashFileIterator implements Iterator {

        int expectedModCount;
        int filePos;
        int currentpos = 0;
        int notemptycount = 0;

        public boolean hasNext() {
            return (isFileOpen && notemptycount < count && currentpos < size);
        }

        /**
         * Skips non-live slots and returns a clone of the next live record; it returns null when
         * the file is closed, a seek fails or no live slot remains.
         */
        public Object next() {
            while (currentpos < size) {
                filePos = DiskHashHeader.getSize() + recsize * currentpos;
                currentpos++;
                if (!isFileOpen)
                    return null;
                try {
                    file.seek(filePos);
                } catch (IOException e) {
                    return null;
                }
                RecFlag tmpflag = new RecFlag();
                tmpflag.readFromFile(file);
                if (tmpflag.flag == 1) {
                    tmprec.readFromFile(file);
                    notemptycount++;
                    return tmprec.clone();
                }

            }
            return null;
        }

        /**
         * Recomputes the slot that next last returned from currentpos - 1 and marks it deleted
         * only if it is still live. Both count and notemptycount go down, so hasNext stays
         * consistent with the scan.
         */
        public void remove() {

            filePos = DiskHashHeader.getSize() + recsize * (currentpos - 1);
            if (!isFileOpen)
                return;
            try {
                file.seek(filePos);
            } catch (IOException e) {
                return;
            }
            RecFlag tmpflag = new RecFlag();
            tmpflag.readFromFile(file);
            if (tmpflag.flag == 1) {
                try {
                    file.seek(filePos);
                    tmpflag.flag = 3;
                    FileLock l = file.getChannel().lock();
                    try {
                        tmpflag.writeToFile(file);
                        count--;
                        notemptycount--;
                        hPermanentHeader.count = count;
                        if (isHeaderSyncMode) {
                            file.seek(0);
                            hPermanentHeader.writeToFile(file);
                        }
                    } finally {
                        l.release();
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    public boolean isFileOpen() {
        return isFileOpen;
    }

    /**
     * Number of insertions made so far; delete and remove leave it unchanged.
     */
    public int getAutoIncrement() {
        return this.autoincrement;
    }

    public int getRecCount() {
        return count;
    }

    public int getCapacity() {
        return size;
    }

}
