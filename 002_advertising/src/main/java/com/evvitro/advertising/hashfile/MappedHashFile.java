/*
 * Keeps an open-addressed hash table of fixed-size records in a memory-mapped file: a header
 * followed by `size` slots, each an 8-byte RecFlag and then the record bytes. createFile or
 * openFile maps the file and loads count, size and autoincrement from the header. insert, lookup
 * and delete probe slots with successive getHashCode(etry) values, and insert calls rehash once
 * the table is three quarters full or probing runs long. rehash builds a larger table in a .tmp
 * file, swaps it in and reopens it. In header-sync mode, insert and delete re-read and rewrite the
 * header under a file lock; otherwise closeFile writes the counts back.
 */
package com.evvitro.advertising.hashfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Rehash, Insert, Lookup, Delete... for disk table...
 */
public class MappedHashFile implements IHashFile {

	/**
	 * In-memory copy of the on-disk header; insert, delete and the iterator's remove update its
	 * count and autoinc and write it at offset 0, and reReadHeader refreshes it from the file.
	 */
	protected DiskHashHeader hPermanentHeader = new DiskHashHeader();
	// save header information for superfast write it to file.
	protected RandomAccessFile file = null;
	// hash file descriptor
	protected String filename = null;
	// hash file path and name
	protected static final int FileOpen = 0x0001;
	// file is opened
	protected static final int Cashed = 0x0002;
	// file data chashing
	protected static final int ReadOnly = 0x0004;
	// file opened only for read

	protected static String fileext = ".dat";
	// HashFile data file extension

	public int recsize = 0; // record size with ender flag

	/**
	 * With the default 200, a table of 100 slots becomes 200 slots on rehash.
	 */
	public int reallocPercent = 200;
	// realloc coefficient in percent, used when the table grows in rehash

	protected volatile int count; // count of not empty record
	public int size; // hash capacity (file size in records)
	/**
	 * Raised on each insert and never lowered by delete; persisted as the header's autoinc.
	 */
	protected int autoincrement;
	public boolean isFileOpen = false;
	/**
	 * When false, header counts are kept only in memory until closeFile writes count and autoinc
	 * back.
	 */
	public boolean isHeaderSyncMode = true;
	// sync in memory and on disk header
	public HashRecord tmprec = null;
	// temporary record it can be use in any methods

	MappedByteBuffer filebuffer = null;
	/**
	 * Nonzero while rehash runs; it blocks a second rehash, and insert waits on this object until
	 * rehash's finally block clears it and calls notifyAll.
	 */
	protected volatile int inrehash = 0;

	Logger dlogger = Logger.getLogger("com.evvitro.advertising.server");

	protected int getMagic() {
		return 0x48415348;
	}

	protected int getVersion() {
		return 0x00030000;
	}

	/**
	 * Reads the int as unsigned: its four bytes are reassembled into a long, so -1 becomes
	 * 4294967295 rather than a negative value.
	 */
	protected long extendInt(int i) {

		byte val[] = new byte[4];

		val[0] = (byte) (i);

		val[1] = (byte) (i >>> 8);

		val[2] = (byte) (i >>> 16);

		val[3] = (byte) (i >>> 24);

		long ret = 0;

		return (((long) (val[0] & 0xff)) << 0) + (((long) (val[1] & 0xff)) << 8)

		+ (((long) (val[2] & 0xff)) << 16) + (((long) (val[3] & 0xff)) << 24);

	}

	/**
	 * Unsigned modulo keeps the slot index in 0..hsize-1 even for negative hash codes; hashcode -1
	 * with hsize 10 gives 4294967295 % 10 = 5.
	 */
	public int calcHashPos(int hashcode, int hsize) {
		return (int) (extendInt(hashcode) % extendInt(hsize));
	}

	public String getFilePath() {
		return filename;
	}

	public String getFilename() {
		return filename + fileext;
	}

	/**
	 * A slot is the 8-byte flag plus the template's size; the template also serves as the scratch
	 * record that rehash, toList and the iterator read into.
	 */
	protected void setTemplate(HashRecord TemplRec) {
		recsize = RecFlag.getSize() + TemplRec.getSize();
		tmprec = TemplRec;
	}

	public MappedHashFile() {
	}

	public MappedHashFile(HashRecord TemplRec) {
		setTemplate(TemplRec);
	}

	/**
	 * Tries to create a new file first and falls back to opening an existing one; only when both
	 * fail does it throw IOException.
	 */
	public MappedHashFile(String filename, int initialcapacity,
			HashRecord TemplRec) throws IOException {

		this(TemplRec);

		int ret = -1;

		try {
			ret = this.createFile(filename, initialcapacity);
		} catch (HashFileException e) {
			ret = -1;
		}

		if (ret < 0)
			try {
				ret = this.openFile(filename);
			} catch (HashFileException e1) {
				ret = -1;
			}

		if (ret < 0)
			throw new IOException("Can't create Hashfile.");
	}

	/**
	 * Refuses to overwrite an existing file; sizes it to the header plus initialcapacity slots,
	 * maps it read-write and zero-fills the slots, leaving every one FLAGEMPTY.
	 */
	public int createFile(String filename, int initialcapacity)
			throws HashFileException, IOException {

		File dbf = new File(filename + fileext);

		if (dbf.exists())
			throw new HashFileException("File " + filename + fileext
					+ " exists.");

		if (isFileOpen)
			closeFile();

		dbf.createNewFile();

		this.filename = filename;
		file = new RandomAccessFile(filename + fileext, "rw");

		long fsize = recsize * initialcapacity
				+ DiskHashHeader.getSize();

		file.setLength(fsize);		
		filebuffer = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0,
				file.length());

		formatFile(initialcapacity);
		isFileOpen = true;

		return 0;
	}

	/**
	 * Writes a fresh header and zeroes the slot area in 25600-byte chunks plus a remainder;
	 * recsize 40 and capacity 1000 give 40000 bytes, one full chunk and then 14400 bytes.
	 */
	public void formatFile(int initialcapacity) throws IOException {

		DiskHashHeader dh = new DiskHashHeader();
		filebuffer.position(0);

		dh.magic = getMagic();
		dh.ver = getVersion();
		dh.count = 0;
		dh.size = initialcapacity;
		dh.autoinc = 0;

		dh.writeToFile(filebuffer);

		byte[] nulls = new byte[25600];

		Arrays.fill(nulls, (byte) (0));

		int tlen = recsize * initialcapacity;

		int sof = tlen / 25600;

		for (int ii = 0; ii < sof; ii++) {

			filebuffer.put(nulls);
		}

		filebuffer.put(nulls, 0, tlen % 25600);

		count = dh.count;
		size = dh.size;
		autoincrement = dh.autoinc;
		isFileOpen = true;
		hPermanentHeader = dh;
	}

	/**
	 * The existence check comes first, but if a file is already open this returns 0 without
	 * opening the named one. A version or magic mismatch closes the file and throws.
	 */
	public int openFile(String filename) throws HashFileException {

		File dbf = new File(filename + fileext);

		if (!dbf.exists())
			throw new HashFileException("File " + filename + fileext
					+ " not find.");

		if (isFileOpen)
			return 0;

		try {

			file = new RandomAccessFile(filename + fileext, "rw");
			 
			filebuffer = file.getChannel().map(FileChannel.MapMode.READ_WRITE,
					0, file.length());
			this.filename = filename;

			DiskHashHeader dh = new DiskHashHeader();
			dh.readFromFile(filebuffer);

			if (dh.ver != getVersion()) {
				file.close();
				throw new HashFileException("invalid file magic");
			}

			if (dh.magic != getMagic()) {
				file.close();
				throw new HashFileException("invalid file magic");
			}

			count = dh.count;
			size = dh.size;
			autoincrement = dh.autoinc;
			isFileOpen = true;
			hPermanentHeader = dh;

			return 0;

		} catch (IOException e) {
			throw new HashFileException(e.getMessage());
		}
	}

	/**
	 * A MappedByteBuffer is released only when it is garbage-collected. Dropping the reference,
	 * calling System.gc and sleeping 200 ms give the mapping a chance to go before rehash deletes
	 * and renames the file.
	 */
	public void closeFile() throws HashFileException {

		try {

			if (file == null)
				return;

			if (!isHeaderSyncMode) {
				filebuffer.position(0);
				DiskHashHeader dh = new DiskHashHeader();
				dh.readFromFile(filebuffer);

				dh.count = count;
				dh.autoinc = autoincrement;
				filebuffer.position(0);
				dh.writeToFile(filebuffer);
			}
	 
			file.close();
			file = null;
			filebuffer = null;
			System.gc();
			try{
				Thread.sleep(200);
			}
			catch(InterruptedException e)
			{				
			}
			isFileOpen = false;

		} catch (IOException e) {
			throw new HashFileException(e.getMessage());
		}
	}

	/**
	 * Close errors are ignored, so the delete is still attempted.
	 */
	public void deleteFile() {

		try {
			closeFile();
		} catch (HashFileException e) {

		}
		File hf;
		hf = new File(filename + fileext);
		hf.delete();
	}

	/**
	 * Only one rehash runs at a time; a concurrent caller returns at once. Each FLAGUSED slot is
	 * re-placed in a larger temp file, and deleted slots are dropped. The old file is then closed
	 * and deleted, and the temp file is renamed over it and reopened.
	 */
	public void rehash() throws HashFileException, IOException {

		synchronized (this) {
			if (inrehash > 0)
				return;

			inrehash = 1;
		}
		try {

		File tf = new File(filename + ".tmp");

		File hf;

		hf = new File(filename + fileext);

		if (tf.exists())
			throw new HashFileException("Can't crete temp file. File "
					+ filename + ".tmp exists.");

		tf.createNewFile();

		RandomAccessFile rehfr = new RandomAccessFile(filename + ".tmp", "rw");

		DiskHashHeader dh = new DiskHashHeader();

		dh.magic = getMagic();
		dh.ver = getVersion();
		dh.count = count;
		dh.autoinc = autoincrement;
		// Integer arithmetic: 100 slots at 200 percent give 200, and 7 slots at 150 percent give
		// 1050 / 100 = 10.
		dh.size = (size * reallocPercent) / 100;

		dh.writeToFile(rehfr);

		byte[] nulls = new byte[25600];

		Arrays.fill(nulls, (byte) (0));

		int tlen = recsize * dh.size;

		int sof = tlen / 25600;

		for (int ii = 0; ii < sof; ii++) {

			rehfr.write(nulls);

		}

		rehfr.write(nulls, 0, tlen % 25600);

		filebuffer.position(DiskHashHeader.getSize());
		RecFlag rf1 = new RecFlag();
		RecFlag rf2 = new RecFlag();

		int ii = 0;
		int rec = 0;

		for (ii = 0; ii < size; ii++) {

			rf1.readFromFile(filebuffer);

			if (rf1.flag == RecFlag.FLAGUSED) {

				tmprec.readFromFile(filebuffer);

				int hpos = 0;
				int pos = 0;
				int loop = 0;

				// Tries getHashCode(0), (1), ... against the new size until it reaches a slot that
				// is not FLAGUSED. The temp file holds no tombstones, so that slot is empty.
				do {
					rec = tmprec.getHashCode(loop);
					pos = calcHashPos(rec, dh.size) * recsize;
					rehfr.seek(DiskHashHeader.getSize() + pos);
					rf2.readFromFile(rehfr);

					if (rf2.flag != RecFlag.FLAGUSED) {
						rehfr.seek(DiskHashHeader.getSize() + pos);
						rf2.flag = RecFlag.FLAGUSED;
						rf2.idrec = rec;
						rf2.writeToFile(rehfr);
						tmprec.writeToFile(rehfr);
						rec++;
						break;
					}

					loop++;

				} while (true);

			} else {
				// Skips the record body of an unused slot so the next read lands on the next
				// slot's flag.
				filebuffer
						.position(filebuffer.position() + recsize
								- RecFlag.getSize());
			}
		}

		// The temp file and the mapping must both be closed before the old file is deleted and the
		// temp file renamed; openFile then reads the new size from the header.
		rehfr.close();
		closeFile();
		hf.delete();
		size = dh.size;
		tf.renameTo(hf);
		tf.delete();

		openFile(filename);

		} finally {
		synchronized (this) {
			inrehash = 0;
			notifyAll();
		}
		}
	}

	/**
	 * Grows the table first once count reaches three quarters of size, for example at 75 records
	 * in 100 slots.
	 */
	public synchronized void insert(HashRecord rec) throws HashFileException, IOException {

		int idpos = 0;
		int offset = 0;
		RecFlag rf = new RecFlag();
		int etry = 0;
		boolean trylast = false;
		int maxinsertetry = 40;

		if (!isFileOpen)
			throw new HashFileException("hash file not opened!");

		if (isHeaderSyncMode)
			reReadHeader();

		if (count >= (((size * 3) / 4))) {
			rehash();
		}

		if (inrehash > 0) {
			synchronized (this) {
				if (inrehash > 0)
					try {
						wait();
					} catch (InterruptedException e) {
					}
			}
		}

		// Probes 0 to 40; if all are used it rehashes once, restarts at 0, and throws if probe 41
		// is also used. Deleted slots count as free, so inserts reuse them.
		do {
			if ((etry > maxinsertetry) && !trylast) {
				rehash();
				if (inrehash > 0) {
					synchronized (this) {
						if (inrehash > 0)
							try {
								wait();
							} catch (InterruptedException e) {
							}
					}
				}
				etry = 0;
				trylast = true;
			}

			idpos = rec.getHashCode(etry);
			offset = calcHashPos(idpos, size) * recsize;

			filebuffer.position(DiskHashHeader.getSize() + offset);
			rf.readFromFile(filebuffer);

			if (rf.flag == RecFlag.FLAGUSED) {
				if ((etry > maxinsertetry) && trylast)
					throw new HashFileException(
							"Duplicate hash!! Can't insert!");
				etry++;
				continue;
			}

			break;

		} while (true);

		filebuffer.position(DiskHashHeader.getSize() + offset);

		rf.flag = RecFlag.FLAGUSED;
		// idrec keeps the hash code of the probe that found this slot; lookup and delete match a
		// record by comparing it with their own probe's code.
		rf.idrec = idpos;

		rf.writeToFile(filebuffer);

		rec.writeToFile(filebuffer);

		count++;
		autoincrement++;
		hPermanentHeader.count = count;
		hPermanentHeader.autoinc = autoincrement;

		// The header is written under an exclusive lock on the whole file channel, and the lock is
		// released even if the write fails.
		FileLock lock = file.getChannel().lock();
		try {
			if (isHeaderSyncMode) {
				filebuffer.position(0);
				hPermanentHeader.writeToFile(filebuffer);
			}
		} finally {
			lock.release();
		}
	}

	/**
	 * Scans every slot in order and adds a clone of each used record, because tmprec is
	 * overwritten on each read.
	 */
	public List toList() throws HashFileException, IOException {

		if (!isFileOpen)
			throw new HashFileException("hash file not opened!");

		filebuffer.position(DiskHashHeader.getSize());

		ArrayList vdata = new ArrayList();

		RecFlag rf1 = new RecFlag();

		for (int ii = 0; ii < size; ii++) {

			rf1.readFromFile(filebuffer);

			if (rf1.flag != RecFlag.FLAGUSED) {
				filebuffer
						.position(filebuffer.position() + recsize
								- RecFlag.getSize());
			} else {
				tmprec.readFromFile(filebuffer);
				vdata.add(tmprec.clone());
			}
		}
		return vdata;
	}

	/**
	 * Matches a slot only if it is used and its idrec equals the probe's hash code. wrback false
	 * fills rec from the file, while true overwrites the stored record with rec.
	 */
	public synchronized long lookup(HashRecord rec, boolean wrback)
			throws HashFileException, IOException {
		int idpos = 0;
		int apos = 0;
		int etry = 0;
		long ret = -1;

		RecFlag rf = new RecFlag();

		if (!isFileOpen)
			throw new HashFileException("hash file not opened!");

		int maxinsertetry = 40;

		// Gives up after 42 probes, as insert can place a record at probe 41.
		while (true) {
			if (etry == maxinsertetry + 2)
				return -1;

			idpos = rec.getHashCode(etry);
			apos = calcHashPos(idpos, size) * recsize;
			filebuffer.position(DiskHashHeader.getSize() + apos);

			rf.readFromFile(filebuffer);

			if (rf.flag == RecFlag.FLAGEMPTY)
				return -1;

			if ((rf.flag == RecFlag.FLAGDELETED) || (rf.idrec != idpos)) {
				etry++;
			} else
				break;
		}

		if (!wrback)
			rec.readFromFile(filebuffer);
		else
			rec.writeToFile(filebuffer);

		// After the record body, position minus recsize is the byte offset of the slot's flag,
		// which is the value returned.
		return filebuffer.position() - recsize;
	}

	/**
	 * Probes like lookup, but the limit is size rather than 42. The slot is marked FLAGDELETED,
	 * not emptied, so chains that probe past it stay intact. Returns 1 on success and -1 if no
	 * match is found.
	 */
	public synchronized int delete(HashRecord rec) throws HashFileException, IOException {
		int idpos = 0;
		int apos = 0;

		if (!isFileOpen)
			throw new HashFileException("hash file not opened!");

		if (isHeaderSyncMode)
			reReadHeader();

		RecFlag rf = new RecFlag();
		int etry = 0;

		while (true) {
			if (etry == size)
				return -1;

			idpos = rec.getHashCode(etry);
			apos = calcHashPos(idpos, size) * recsize;
			filebuffer.position(DiskHashHeader.getSize() + apos);
			rf.readFromFile(filebuffer);

			// As in lookup, an empty slot ends this search and a deleted slot is probed past.
			if (rf.flag == RecFlag.FLAGEMPTY)
				return -1;

			if ((rf.flag == RecFlag.FLAGUSED) && (rf.idrec == idpos))
				break;

			etry++;
		}

		rf.flag = RecFlag.FLAGDELETED;
		filebuffer.position(DiskHashHeader.getSize() + apos);
		rf.writeToFile(filebuffer);

		count--;
		hPermanentHeader.count = count;
		hPermanentHeader.autoinc = autoincrement;

		FileLock lock = file.getChannel().lock();
		try {
			if (isHeaderSyncMode) {
				filebuffer.position(0);
				hPermanentHeader.writeToFile(filebuffer);
			}
		} finally {
			lock.release();
		}

		return 1;
	}

	/**
	 * Reads the header under a file lock so that counts and a size written by another holder of
	 * the file are used before this object mutates the table.
	 */
	protected void reReadHeader() throws IOException {
		FileLock lock = file.getChannel().lock();
		try {
			filebuffer.position(0);
			hPermanentHeader.readFromFile(filebuffer);
		} finally {
			lock.release();
		}
		count = hPermanentHeader.count;
		size = hPermanentHeader.size;
		autoincrement = hPermanentHeader.autoinc;
	}

	public Iterator getIterator() {
		return new HashFileIterator();
	}

	public boolean isFileOpen() {
		return isFileOpen;
	}

	public int getAutoIncrement() {
		return autoincrement;
	}

	public int getRecCount() {
		return count;
	}

	public int getCapacity() {
		return size;
	}

	/**
	 * Walks slots from the first onward and returns clones of used records. hasNext is false once
	 * count records have been returned or every slot has been passed, and next returns null if the
	 * file is closed or no used slot remains.
	 */
	private class HashFileIterator implements Iterator {

		int expectedModCount;
		int fileindex;
		int notemptycount;
		int currentpos = 0;

		public HashFileIterator() {
			notemptycount = 0;
		}

		public boolean hasNext() {
			return isFileOpen && (notemptycount < count)
					&& (currentpos < size);
		}

		public Object next() {

			while (currentpos < size) {

				fileindex = DiskHashHeader.getSize() + recsize * (currentpos);
				currentpos++;

				if (!isFileOpen)
					return null;

				filebuffer.position(fileindex);
				RecFlag rf2 = new RecFlag();
				rf2.readFromFile(filebuffer);

				if (rf2.flag == RecFlag.FLAGUSED) {

					tmprec.readFromFile(filebuffer);
					notemptycount++;

					return tmprec.clone();
				}
			}
			return null;
		}

		/**
		 * Acts on the slot last returned by next. It lowers count and notemptycount together, so
		 * hasNext's comparison still covers the records that remain.
		 */
		public void remove() {

			fileindex = DiskHashHeader.getSize() + recsize
					* (currentpos - 1);

			if (!isFileOpen)
				return;

			filebuffer.position(fileindex);
			RecFlag rf2 = new RecFlag();
			rf2.readFromFile(filebuffer);

			if (rf2.flag == RecFlag.FLAGUSED) {

				try {
					filebuffer.position(fileindex);
					rf2.flag = RecFlag.FLAGDELETED;

					FileLock lock = file.getChannel().lock();
					try {
						rf2.writeToFile(filebuffer);
						--count;
						--notemptycount;
						hPermanentHeader.count = count;
						if (isHeaderSyncMode) {
							filebuffer.position(0);
							hPermanentHeader.writeToFile(filebuffer);
						}
					} finally {
						lock.release();
					}
				} catch (IOException e) {
				}
			}
		}
	}
}
