/*
 * Keeps records in a fixed-size open-addressing table on disk: a header, then size slots of
 * recsize bytes, each a WideRecFlag (state, stored hash, expiry) followed by a record. insert,
 * lookup and delete probe the slots given by getHashCode(attempt) for attempt 0, 1, 2 and so on,
 * mapped through calcHashPos. Deleted slots keep a probe chain going and free ones end it. When
 * insert fails 100 times it calls rehash, which copies busy records into a larger temporary file
 * and swaps it in.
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

import org.apache.log4j.Logger;

//file implements table hashed by the key
//      datarecords: WideRecFlag followed by any of HashRecord
//hash function uses call HashRecord.getHashCode(attempts)
//record flags: 0 - free, 1 - busy, 3 - deleted
public class LifeTimeHashFile extends HashFile  {

    Logger dlogger=Logger.getLogger(LifeTimeHashFile.class);

    protected int getMagic() {
        return 0x48415348;
    }

    protected int getVersion() {
        return 0x40004;
    }

    /**
     * Slot i starts at DiskHashHeader.getSize() + i * recsize; tmprec is the shared buffer that
     * rehash, toList and the iterator read into.
     */
    protected void setTemplate(HashRecord rec) {
        recsize=WideRecFlag.getSize()+rec.getSize();
        tmprec=rec;
    }

    public LifeTimeHashFile() {
    }

    public LifeTimeHashFile(HashRecord record) {
        super(record);
    }

    public LifeTimeHashFile(String name, int ext, HashRecord rec)  throws IOException {
        super(name, ext, rec);
    }

    /**
     * Only one rehash runs at a time: a second caller sees inrehash set and returns at once.
     */
    public void rehash() throws HashFileException, IOException {
        synchronized (this) {
            if (inrehash > 0) return;
            else inrehash = 1;
        }

        RandomAccessFile temp = null;
        try {
        DiskHashHeader th = new DiskHashHeader();
        WideRecFlag trf = new WideRecFlag();
        WideRecFlag twr = new WideRecFlag();
        File tmpFile = new File(filename + ".tmp");
        File realFile = new File(filename + fileext);

        dlogger.error("REHASH starting....");

        if (tmpFile.exists()) throw new HashFileException("Can't crete temp file. File " + filename + ".tmp exists.");
        tmpFile.createNewFile();
        temp = new RandomAccessFile(filename + ".tmp", "rw");

        th.magic = getMagic();
        th.ver = getVersion();
        th.count = count;
        th.autoinc = autoincrement;
        // The slot count scales by reallocPercent; size 1000 with reallocPercent 150 gives 1500
        // slots, and integer division truncates.
        th.size = size * reallocPercent / 100;

        th.writeToFile(temp);//write header
        // All-zero slots have flag 0, so every slot of the new table starts free.
        byte emptyrec[] = new byte[recsize];
        Arrays.fill(emptyrec, (byte) 0);
        for (int idx = 0; idx < th.size; idx++) temp.write(emptyrec);

        file.seek(DiskHashHeader.getSize());
        int ps = 0;
        int cc = 0;
        for (int idx = 0; idx < size; idx++) {
            trf.readFromFile(file);

            // Busy records are copied even when their endLifeTime has passed; deleted and free
            // slots are dropped.
            if (trf.flag == 1) {
                tmprec.readFromFile(file);

                //insert new rec to tempfile
                int attempt = 0;
                while (true) {
                    int hv = tmprec.getHashCode(attempt);
                    ps = calcHashPos(hv, th.size) * recsize;
                    temp.seek(DiskHashHeader.getSize() + ps);
                    twr.readFromFile(temp);
                    if (twr.flag != 1) {
                        temp.seek(DiskHashHeader.getSize() + ps);
                        twr.flag = 1;
                        // idrec is recomputed for the attempt that placed the record in the new
                        // table, because lookup and delete compare it with getHashCode for the
                        // same attempt.
                        twr.idrec = hv;
                        twr.endLifeTime = trf.endLifeTime;
                        twr.writeToFile(temp);
                        tmprec.writeToFile(temp);
                        cc++;
                        break;
                    }
                    attempt++;
                }
            } else file.seek(file.getFilePointer() + recsize - WideRecFlag.getSize());
        }
        temp.close();
        closeFile();
        realFile.delete();
        // size takes the new slot count before openFile reopens the renamed file.
        size = th.size;
        tmpFile.renameTo(realFile);
        tmpFile.delete();
        openFile(filename);

        dlogger.error("REHASH end");
        } finally {
            // Runs even when the copy throws, so inserts waiting on inrehash are always woken by
            // notifyAll.
            synchronized (this) {
                inrehash = 0;
                notifyAll();
            }
            if (temp != null) temp.close();
        }

    }

    /**
     * In header sync mode the header is re-read first so count matches the header on disk.
     */
    public synchronized void insert(HashRecord rec)  throws HashFileException, IOException {
         if (!isFileOpen) throw new HashFileException("hash file not opened!");
        if (isHeaderSyncMode) reReadHeader();
        boolean rehashMode=false;
        int idx=0;
        long time = System.currentTimeMillis();
        long life = rec.getEndPeriod();
        WideRecFlag twr = new WideRecFlag();

        int idhash = 0;
        long ps = 0;

        if (count >= size * 3 / 4) {};

        if (inrehash > 0) {
            synchronized (this) {
                while (inrehash > 0) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {}
                }
            }
        }

        // Probes attempts 0 to 100; at attempt 101 it rehashes once and restarts at 0 on the
        // larger table, then throws after 101 more failures. Because insert holds this object's
        // monitor, rehash runs in this thread and inrehash is already 0 when it returns.
        while (true) {
            if (idx > 100 && !rehashMode) {
                dlogger.error("Can't insert by 100 attempts! RecCount=" + count + " Size=" + size + " File=" + getFilename());
                rehash();
                if (inrehash > 0) {
                    synchronized (this) {
                        while (inrehash > 0) {try {this.wait();} catch (InterruptedException ex) {}}
                    }
                }
                rehashMode = true;
                idx = 0;
            }
            idhash = rec.getHashCode(idx);
            ps = calcHashPos(idhash, size) * recsize;
            file.seek(DiskHashHeader.getSize() + ps);
            twr.readFromFile(file);
            // A free or deleted slot is taken at once; a busy slot whose endLifeTime is at or
            // before now is overwritten too, and count drops so the later increment leaves it
            // unchanged.
            if (twr.flag != 1) break; //not busy record
            else if (twr.endLifeTime <= time) {
                //current record in cycle has time overtime
                count --; //for next increment
                break;
            }
            if (idx > 100 && rehashMode) throw new HashFileException("Duplicate hash!! Can't insert!");
            idx++;
        }
        // No search is made for an existing record with the same key, so inserting it twice fills
        // two slots.
        file.seek(DiskHashHeader.getSize() + ps);
        twr.flag = 1;
        twr.idrec = idhash;
        twr.endLifeTime = life;
        twr.writeToFile(file);
        rec.writeToFile(file);

        count++;
        autoincrement++;
        hPermanentHeader.count=count;
        hPermanentHeader.autoinc=autoincrement;

        // The channel lock is held while the header is written at offset 0, so the write is
        // serialized with other lock holders.
        FileLock lock = file.getChannel().lock();
        try {
            if (isHeaderSyncMode) {
                file.seek(0);
                hPermanentHeader.writeToFile(file);
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Scans every slot in file order and returns clones of busy records, expired ones included;
     * cloning is needed because tmprec is overwritten by each read.
     */
    public List toList() throws HashFileException, IOException {
        if (!isFileOpen) throw new HashFileException("hash file not opened!");
        HashRecord rec = null;

        file.seek(DiskHashHeader.getSize());
        WideRecFlag twr = new WideRecFlag();

        List list = new ArrayList();

        for (int idx = 0; idx < size; idx++) {
            twr.readFromFile(file);
            if (twr.flag != 1) file.seek(file.getFilePointer() + recsize - WideRecFlag.getSize()); //skip not busy record
            else {
                tmprec.readFromFile(file);
                list.add(tmprec.clone());
            }
        }
        return list;
    }

    //return -1 if record was not found
    //else pos value wrote to file
    public long lookup(HashRecord rec, boolean modify) throws HashFileException, IOException {
        if (!isFileOpen) throw new HashFileException("hash file not opened!");

        WideRecFlag twr = new WideRecFlag();

        int attempt = 0;
        long ps = -1;
        while (true) {
            // Gives up after attempts 0 to 101.
            if (attempt > 101) return -1;
            int hv = rec.getHashCode(attempt);
            ps = calcHashPos(hv, size) * recsize;
            file.seek(DiskHashHeader.getSize() + ps);
            twr.readFromFile(file);

            if (twr.flag == 0) return -1;
            if (twr.flag == 3) {
                attempt++;
                continue;
            }
            // A match means idrec equals the hash for this attempt; keys are never compared.
            if (twr.idrec == hv) break;
            attempt++;
        }

        // Without modify, the stored record and its endLifeTime are copied into rec; with modify,
        // the slot is rewritten from rec, keeping flag and idrec and taking rec's end period.
        if (!modify) {
            rec.readFromFile(file);
            rec.setEndPeriod(twr.endLifeTime);
         } else  {
            file.seek(DiskHashHeader.getSize() + ps);
            twr.endLifeTime = rec.getEndPeriod();

            twr.writeToFile(file);
            rec.writeToFile(file);
        }

        // The pointer now sits at the slot's end, so subtracting recsize gives its start; for slot
        // 5 that is DiskHashHeader.getSize() + 5 * recsize.
        return file.getFilePointer() - recsize;
    }

    //mark searched record in file as DELETED
    public synchronized int delete(HashRecord rec) throws HashFileException, IOException {
        if (!isFileOpen) throw new HashFileException("hash file not opened!");
        if (isHeaderSyncMode) reReadHeader();

        int hashPos = 0;
        WideRecFlag twr = new WideRecFlag();

        while (true) {
            // At most size attempts are probed before -1 is returned.
            if (hashPos == size) return -1;
            int hv = rec.getHashCode(hashPos);
            long ps = calcHashPos(hv, size) * recsize;
            file.seek(DiskHashHeader.getSize() + ps);

            twr.readFromFile(file);
            if (twr.flag == 0) return -1; //not found, free record ends the chain

            if (twr.flag == 3 || twr.idrec != hv) hashPos++;
            else {
                // Only the flag becomes 3 and the record bytes stay, so later probes pass over the
                // slot instead of stopping as at a free one.
                twr.flag = 3;
                file.seek(DiskHashHeader.getSize() + ps);
                twr.writeToFile(file);
                break;
            }
        }

        count--;
        hPermanentHeader.count = count;
        hPermanentHeader.autoinc = autoincrement;

        FileLock lock = file.getChannel().lock();
        try {
            if (isHeaderSyncMode) {
                file.seek(0);
                hPermanentHeader.writeToFile(file);
            }
        } finally {
            lock.release();
        }
        return 1;
    }

    public Iterator getIterator() {
        return new LHashFileIterator();
    }

    private class LHashFileIterator implements Iterator {

        int currentpos;
        int fileindex;
        int expectedModCount;
        int notemptycount;

        public LHashFileIterator() {
            currentpos = 0;
            notemptycount = 0;
        }

        /**
         * Stops once count busy records have been returned, without scanning the rest of the
         * table.
         */
        public boolean hasNext() {
            return isFileOpen && notemptycount < count && currentpos < size;
        }

        /**
         * Skips free and deleted slots until a busy one is found; returns null at the table's end,
         * when the file is closed or when a seek fails.
         */
        public Object next() {
            while (currentpos < size) {
                fileindex = DiskHashHeader.getSize() + recsize * currentpos;
                currentpos++;

                //check record descriptor, next search
                if (!isFileOpen) return null;

                try {
                    file.seek(fileindex);
                } catch (IOException ex) {return null;}
                WideRecFlag twr = new WideRecFlag();
                twr.readFromFile(file);
                if (twr.flag == 1) {
                    tmprec.readFromFile(file);
                    notemptycount++;
                    return tmprec.clone();
                }
            }
            return null;
        }

        public void remove() {
            // Targets slot currentpos - 1, the one next last returned; decrementing both count and
            // notemptycount keeps hasNext's comparison in step.
            fileindex = DiskHashHeader.getSize() + recsize * (currentpos - 1);
            if (isFileOpen) {

                try {
                    file.seek(fileindex);
                } catch (IOException ex) {return;}
                WideRecFlag twr = new WideRecFlag();
                twr.readFromFile(file);
                if (twr.flag == 1) {
                    try {
                        file.seek(fileindex);
                        twr.flag = 3;

                        FileLock lock = file.getChannel().lock();
                        try {
                            twr.writeToFile(file);
                            count--;
                            notemptycount--;
                            hPermanentHeader.count = count;
                            if (isHeaderSyncMode) {
                                file.seek(0);
                                hPermanentHeader.writeToFile(file);
                            }
                        } finally {
                            lock.release();
                        }

                    } catch (IOException ex) {return;}
                }
            }
        }

    }// LHashFileIterator class
}
