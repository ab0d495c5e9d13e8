/*
 * Keeps fixed-size records in an open-addressed hash table stored in a memory-mapped file. The
 * file holds a DiskHashHeader at offset 0, followed by `size` slots of recsize bytes, each a
 * RecFlag followed by the record body. createFile or openFile must run first, because insert,
 * lookup, delete, toList and the iterator all move the one shared filebuffer position. insert
 * probes the record's successive hash codes and grows the table through rehash, which rebuilds it
 * in a temporary file. delete marks slots with flag 3 so later probes pass over them, and header
 * counts are written back under a file lock.
 */
package com.evvitro.advertising.hashfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class MappedHashFile implements IHashFile{


	/**
	 * In-memory copy of the on-disk header: insert and delete store count and autoinc into it and
	 * write it at offset 0, while reReadHeader refreshes it from the file.
	 */
	protected DiskHashHeader hPermanentHeader = new DiskHashHeader();


	protected java.io.RandomAccessFile file = null;
	protected java.lang.String filename = null;

	protected final static int FileOpen = 1;
	protected final static int Cashed = 2;
	protected final static int ReadOnly = 4;

	protected static String fileext = ".dat";

	/**
	 * Bytes per slot, set by setTemplate as the RecFlag size plus the template's size; it stays 0
	 * until a template is given.
	 */
	public int recsize = 0;

	/**
	 * New capacity as a percentage of the old one on rehash: with 200, a 1000-slot table becomes
	 * 2000 slots.
	 */
	public int reallocPercent = 200;

	protected volatile int count;
	public int size;
	protected int autoincrement;
	public boolean isFileOpen = false;

	/**
	 * When true, insert and delete reread the header before they work and write it after each
	 * change. When false, only closeFile writes count and autoinc back.
	 */
	public boolean isHeaderSyncMode = true;


	/**
	 * Template record that is reused as the scratch buffer for every slot read, which is why
	 * toList and the iterator hand out clones.
	 */
	public HashRecord tmprec = null;

	MappedByteBuffer filebuffer = null;

	/**
	 * Set to 1 while rehash runs; insert waits on this object until the finally block in rehash
	 * clears it and calls notifyAll.
	 */
	protected volatile  int inrehash=0;

	org.apache.log4j.Logger dlogger = org.apache.log4j.Logger.getLogger(MappedHashFile.class);

	/**
	 * Magic and version are written into every new header and checked by openFile, so a subclass
	 * overriding them only opens its own files.
	 */
	protected int getMagic() {
		return 1212240712;
	}
	protected int getVersion() {
		return 196608;
	}

	// reads the int as an unsigned 32-bit value
	protected long extendInt(int i)
	{
		byte b[] = new byte[4];
		b[0] = (byte) i;
		b[1] = (byte) (i >>> 8);
		b[2] = (byte) (i >>> 16);
		b[3] = (byte) (i >>> 24);
		long l = 0L;
		l += (b[0] & 255L) << 0;
		l += (b[1] & 255L) << 8;
		l += (b[2] & 255L) << 16;
		l += (b[3] & 255L) << 24;
		return l;
	}


	/**
	 * Both values are treated as unsigned 32-bit numbers, so a negative hash code still gives an
	 * index in [0, size): hash -1 becomes 4294967295, and 4294967295 % 10 = 5.
	 */
	public int calcHashPos(int hashcode,int size)
	{
		return (int)(extendInt(hashcode) % extendInt(size));
	}

	public String getFilePath()
	{
		return this.filename;
	}

	public String getFilename()
	{
		return this.filename + this.fileext;
	}


	protected void setTemplate(HashRecord newtemplate)
	{
		// Each slot is laid out as the flag, then the record body.
		this.recsize = RecFlag.getSize() + newtemplate.getSize();
		this.tmprec = newtemplate;
	}



	public MappedHashFile()
	{
	}


	public MappedHashFile(HashRecord newtemplate)
	{
		setTemplate(newtemplate);
	}


	/**
	 * Tries to create the file; if createFile throws HashFileException (for example because the
	 * file exists), it opens the existing file instead. An IOException from createFile itself
	 * propagates unchanged.
	 */
	public MappedHashFile(String filename, int capacity, HashRecord template) throws IOException
	{
		this(template);

		int retcode=0;

		try
		{
			retcode = this.createFile(filename, capacity);
		}
		catch (HashFileException e) {
			retcode = -1;
		}

		if (retcode < 0)
			try
			{
				retcode = this.openFile(filename);
			}
			catch (HashFileException e) {
				retcode = -1;
			};

		if (retcode < 0)
		{
			throw new IOException("Can't create Hashfile.");
		}

	}

	/**
	 * Refuses an existing file, closes any open one, then sizes the new file to the header plus
	 * capacity slots. For example, recsize 20 and capacity 100 give 2000 bytes plus the header. It
	 * maps the whole length and formats it.
	 */
	public int createFile(String newfilename, int capacity) throws HashFileException,IOException
	{
		File desc = new File(newfilename + this.fileext);

		if (desc.exists())
			throw new HashFileException("File " + newfilename + this.fileext + " exists.");

		if (isFileOpen())
			closeFile();

		desc.createNewFile();

		this.filename = newfilename;
		file = new RandomAccessFile(newfilename + this.fileext,"rw");

		long newfilesize = this.recsize * capacity + DiskHashHeader.getSize();

		file.setLength(newfilesize);

		filebuffer = file.getChannel().map(FileChannel.MapMode.READ_WRITE,0,file.length());

		formatFile(capacity);

		isFileOpen = true;



		return 0;
	}

	/**
	 * Writes a fresh header from position 0, then zero-fills every slot so that all flags read 0
	 * (empty). It fills in 25600-byte chunks: 60000 bytes take two whole chunks plus 8800.
	 */
	public void formatFile(int capacity) throws IOException
	{
		DiskHashHeader newheader = new DiskHashHeader();

		filebuffer.position(0);

		newheader.magic = getMagic();
		newheader.ver = getVersion();
		newheader.count = 0;
		newheader.size = capacity;
		newheader.autoinc = 0;

		newheader.writeToFile(filebuffer);

		byte[] buffer = new byte[25600];
		java.util.Arrays.fill(buffer,(byte)0);

		int filesize = recsize * capacity;

		int wholesteps = filesize / buffer.length;

		for(int i=0;i < wholesteps;++i)
		{
			filebuffer.put(buffer);
		}

		int lastsize = filesize % buffer.length;

		filebuffer.put(buffer,0,lastsize);

		this.count = newheader.count;
		this.size = newheader.size;
		this.autoincrement = newheader.autoinc;

		this.isFileOpen = true;

		this.hPermanentHeader = newheader;


	}


	/**
	 * If a file is already open, this returns 0 without mapping the named file. The version is
	 * checked before the magic, and both mismatches give the same message.
	 */
	public int openFile(String filename) throws HashFileException
	{

		File desc = new java.io.File(filename + this.fileext);


		if (!desc.exists())
			throw new HashFileException("File " + filename + this.fileext + " not find.");

		if (isFileOpen())
			return 0;

		try {
			this.file = new RandomAccessFile(filename + this.fileext , "rw");

			this.filebuffer = this.file.getChannel().map(FileChannel.MapMode.READ_WRITE,0,this.file.length());


			this.filename = filename;

			DiskHashHeader newheader = new DiskHashHeader();
			newheader.readFromFile(filebuffer);

			if (newheader.ver != getVersion())
			{
				file.close();
				throw new HashFileException("invalid file magic");
			}

			if (newheader.magic != getMagic())
			{
				file.close();
				throw new HashFileException("invalid file magic");
			}

			this.count = newheader.count;
			this.size = newheader.size;
			this.autoincrement = newheader.autoinc;

			this.isFileOpen = true;

			this.hPermanentHeader = newheader;


			return 0;

		} catch (IOException e) {
			throw new HashFileException(e.getMessage());
		}
	}


	/**
	 * Does nothing when no file is held.
	 */
	public void closeFile() throws HashFileException
	{
		try {

		if (this.file == null)
		{
			return;
		}

		// header is not kept in sync on every change, so write it out now
		if (!isHeaderSyncMode)
		{
			// Reads the current header first so magic, version and size are kept, then overwrites
			// only count and autoinc.
			filebuffer.position(0);
			DiskHashHeader newheader = new DiskHashHeader();
			newheader.readFromFile(this.filebuffer);
			newheader.count = this.count;
			newheader.autoinc = this.autoincrement;
			filebuffer.position(0);
			newheader.writeToFile(this.filebuffer);
		}


			this.file.close();
			this.file = null;
			// rehash deletes and renames the data file right after closing, so no reference to the
			// mapping may remain.
			this.filebuffer = null;

			// give the mapped buffer a chance to be released
			System.gc();
			try
			{
				Thread.sleep(200);
			}
			catch(InterruptedException e)
			{
			}


			// Cleared only after the close succeeded; rehash relies on this so that its later
			// openFile actually reopens the file.
			isFileOpen = false;


		} catch (IOException e) {


			throw new HashFileException(e.getMessage());
		}
	}

	/**
	 * Errors from closing are ignored; the file named by the last create or open is removed.
	 */
	public void deleteFile()
	{


		try {
			closeFile();
		} catch (HashFileException e) {
		}

		File desc = new File(this.filename + this.fileext);
		desc.delete();

	}


	/**
	 * Builds a table of size * reallocPercent / 100 slots in filename.tmp, copies every occupied
	 * slot into it, replaces the data file with it and reopens it.
	 */
	public synchronized void rehash() throws HashFileException, IOException
	{

		synchronized(this)
		{
			// Only one rebuild runs at a time. rehash, insert, lookup and delete hold this
			// object's lock, so other threads wait until the rebuild has finished.
			if(this.inrehash > 0)
				return;
			this.inrehash = 1;
		}


		java.io.File newdesc = new java.io.File(this.filename + ".tmp");
		java.io.File olddesc = new java.io.File(this.filename + this.fileext);
		java.io.RandomAccessFile newtable = null;

		try
		{
		// A leftover temporary file stops the rebuild before anything is changed.
		if (newdesc.exists())
			throw new HashFileException("Can't crete temp file. File " + this.filename + ".tmp" + " exists.");

		newdesc.createNewFile();

		newtable = new RandomAccessFile(this.filename + ".tmp" , "rw");

		DiskHashHeader newheader = new DiskHashHeader();

		newheader.magic = getMagic();
		newheader.ver = getVersion();
		newheader.count = this.count;
		newheader.autoinc = this.autoincrement;
		// For example, 100 slots at 200 percent become 200.
		newheader.size = this.size * this.reallocPercent / 100;

		newheader.writeToFile(newtable);

		byte[] zerobuffer = new byte[25600];
		java.util.Arrays.fill(zerobuffer,(byte)0);

		int filesize = this.recsize * newheader.size;

		int wholesteps = filesize / zerobuffer.length;

		for(int i=0;i < wholesteps;++i)
		{
			newtable.write(zerobuffer);
		}

		int lastsize = filesize % zerobuffer.length;

		newtable.write(zerobuffer,0,lastsize);

		zerobuffer = null;

		// Reads the old table through the mapping, starting at slot 0 just past the header.
		filebuffer.position(DiskHashHeader.getSize());

		RecFlag alocflag = new RecFlag();
		RecFlag newflag = new RecFlag();

		int newpos, k;

		int hashindex;


		for(int i=0;i<this.size;++i)
		{
			alocflag.readFromFile(this.filebuffer);

			// Only flag 1 slots are copied, so deleted (flag 3) slots disappear and count stays
			// valid for the new header.
			if (alocflag.flag == 1)
			{
				this.tmprec.readFromFile(this.filebuffer);
				k = 0;
				//copy the record into the first free slot of the new table
					{
						while(true)
						{
							// Uses the same probe sequence as insert, so lookup and delete later
							// find the record where it was placed.
							hashindex = tmprec.getHashCode(k);

							newpos = this.calcHashPos(hashindex,newheader.size) * recsize;

							newtable.seek(DiskHashHeader.getSize() + newpos);

							newflag.readFromFile(newtable);

							if (!(newflag.flag == 1))
							{

								newtable.seek(DiskHashHeader.getSize() + newpos);

								newflag.flag = 1;
								newflag.idrec = hashindex;

								newflag.writeToFile(newtable);

								tmprec.writeToFile(newtable);


								break;
							}
							++k;
						}

					}
			}
			else
			{
					// Skips the body of an empty or deleted slot to reach the next flag.
					filebuffer.position(filebuffer.position() + (this.recsize - RecFlag.getSize()) );
			}
		}

		newtable.close();
		newtable = null;

		// closeFile writes the header when sync mode is off, and releases the mapping before the
		// old file is deleted and the temporary one is renamed over it.
		this.closeFile();


		olddesc.delete();

		this.size = newheader.size;


		newdesc.renameTo(olddesc);
		newdesc.delete();

		this.openFile(this.filename);
		}
		finally
		{
			// Always clears the rebuild marker and wakes waiting inserts. If the rebuild failed,
			// it also closes and deletes the partial temporary file.
			synchronized(this)
			{
				this.inrehash = 0;
				this.notifyAll();
			}
			if (newtable != null)
			{
				newtable.close();
				newdesc.delete();
			}
		}
	}

	/**
	 * Places the record in the first probed slot whose flag is not 1, so empty and deleted slots
	 * are both reused. Existing entries with the same key are not checked.
	 */
	public synchronized void insert(HashRecord record) throws HashFileException, IOException
	{

		if (!isFileOpen())
			throw new HashFileException("hash file not opened!");

		// Refreshes count and size from the file so the load check sees changes written by others.
		if (isHeaderSyncMode)
			reReadHeader();


		RecFlag newflag = new RecFlag();

		// Grows at three-quarters load: with 100 slots, the 75th stored record triggers a rehash
		// to 200 before inserting.
		if (this.count >= this.size * 3 / 4)
		{
			if(this.inrehash < 1)
			rehash();
		}

		if(this.inrehash>0)
		{

			synchronized(this)
			{
				if(this.inrehash>0)
				try
				{
					this.wait();
				}
				catch(InterruptedException e)
				{

				}
			}
		}




		// p allows one growth per call; after that rehash, more than 40 further probes throw
		// instead.
		boolean p = true;
		int hashindex,k = 0;
		int setval;
		while (true)
		{
			// too many probes: grow the table once and start over
			if (k > 40 && p)
			{

				rehash();
				if(this.inrehash>0)
				{
					synchronized(this)
					{
						if(this.inrehash>0)
						try
						{
							this.wait();
						}
						catch(InterruptedException e)
						{

						}
					}

				}

				k = 0;
				p =false;

			}

			// Probe k uses the record's k-th hash code, so the sequence depends entirely on
			// getHashCode.
			hashindex = record.getHashCode(k);

			setval = DiskHashHeader.getSize() + this.calcHashPos(hashindex,this.size) * this.recsize;

			filebuffer.position(setval);

			newflag.readFromFile(filebuffer);

			if (newflag.flag != 1)
			{
				break;
			}

			if (k > 40 && !p)
			{
				throw new HashFileException("Duplicate hash!! Can't insert!");
			}

			++k;

		}

		// add key to hash
		filebuffer.position(DiskHashHeader.getSize() + this.calcHashPos(hashindex,this.size) * this.recsize);

		// idrec keeps the hash code that found this slot, which is what lookup and delete compare
		// against.
		newflag.flag = 1;
		newflag.idrec = hashindex;
		newflag.writeToFile(filebuffer);

		record.writeToFile(filebuffer);

		// autoincrement only ever grows; delete leaves it unchanged.
		++this.count;
		++this.autoincrement;




		this.hPermanentHeader.count = this.count;
		this.hPermanentHeader.autoinc = this.autoincrement;

		// The exclusive file lock keeps the header write from interleaving with another process
		// reading or writing the header.
		FileLock lock = this.file.getChannel().lock();

		try
		{
			if (isHeaderSyncMode)
			{
				filebuffer.position(0);
				this.hPermanentHeader.writeToFile(filebuffer);
			}
		}
		finally
		{
			lock.release();
		}

	}






	/**
	 * Walks every slot in file order and returns clones of the occupied ones. The method is not
	 * synchronized and moves the shared buffer position.
	 */
	public java.util.List toList() throws HashFileException, IOException
	{

		if (!isFileOpen())
			throw new HashFileException("hash file not opened!");


		filebuffer.position(DiskHashHeader.getSize()) ;

		RecFlag flag = new RecFlag();

		java.util.ArrayList alist = new java.util.ArrayList();
		for(int i=0;i<this.size;++i)
		{
		flag.readFromFile(filebuffer);

		if(!(flag.flag == 1))
		{
			filebuffer.position(filebuffer.position() + (this.recsize - RecFlag.getSize()) );
		}
		else
		{

			tmprec.readFromFile(filebuffer);

			alist.add (tmprec.clone());
		}
	}
	return alist;

}




	/**
	 * Probes at most 42 hash codes, stops at an empty slot and passes over deleted ones. A slot
	 * matches when its idrec equals the probe's hash code; the record contents are not compared.
	 */
	public synchronized long lookup(HashRecord record,boolean forupdate) throws HashFileException, IOException
	{
		if (!isFileOpen())
			throw new HashFileException("hash file not opened!");


		RecFlag newflag = new RecFlag();

		int setval;
		int hashindex,k=0;

		while (true)
		{
				if (k == 42) return -1;

				hashindex = record.getHashCode(k);

				setval = DiskHashHeader.getSize() + this.calcHashPos(hashindex,this.size) * this.recsize;


				filebuffer.position(setval);

				newflag.readFromFile(filebuffer);

				if (newflag.flag == 0) return -1;  // id is not exists


				if (newflag.flag != 3)
				{
					if (newflag.idrec == hashindex) break;  // id is exists
				}


				++k;
		}


		// After reading or writing the body, the position sits one recsize past the slot start, so
		// the return value is the slot's file offset: slot 3 gives header size + 3 * recsize.
		if (!forupdate)
			record.readFromFile(filebuffer);
		else
			record.writeToFile(filebuffer);

		return filebuffer.position() - this.recsize;
	}

	/**
	 * Returns 1 after marking the matching slot deleted, or -1 if it meets an empty slot or runs
	 * out of probes.
	 */
	public synchronized int delete(HashRecord record) throws HashFileException, IOException
	{
		if (!isFileOpen())
			throw new HashFileException("hash file not opened!");

		if (isHeaderSyncMode)
			reReadHeader();


		int setval;

		RecFlag newflag = new RecFlag();

		int hashindex,k=0;
		while (true)
			{
				// Delete allows up to size probes, unlike lookup's limit of 42.
				if (k == this.size) return -1;

				hashindex = record.getHashCode(k);

				setval = DiskHashHeader.getSize() + this.calcHashPos(hashindex,this.size) * this.recsize;

				filebuffer.position(setval);

				newflag.readFromFile(filebuffer);


				if (newflag.flag == 0) return -1;  // id is not exists


				if (newflag.flag == 1 && newflag.idrec == hashindex) break;  // id is exists

				++k;



		}


		// Only the flag is rewritten. The old body bytes stay, but every reader skips slots whose
		// flag is 3.
		newflag.flag = 3;
		filebuffer.position(DiskHashHeader.getSize() + this.calcHashPos(hashindex,this.size) * this.recsize);

		newflag.writeToFile(filebuffer);

		--this.count;

		this.hPermanentHeader.count = this.count;
		this.hPermanentHeader.autoinc = this.autoincrement;

		FileLock lock = this.file.getChannel().lock();

		try
		{
			if (isHeaderSyncMode)
			{

				filebuffer.position(0);
				this.hPermanentHeader.writeToFile(filebuffer);
			}
		}
		finally
		{
			lock.release();
		}


		return 1;

	}

	/**
	 * Reads the header under an exclusive file lock, then replaces the cached count, size and
	 * autoincrement with the file's values.
	 */
	protected void reReadHeader() throws IOException
	{
		FileLock lock = this.file.getChannel().lock();

		try
		{
			filebuffer.position(0);
			this.hPermanentHeader.readFromFile(filebuffer);
		}
		finally
		{
			lock.release();
		}

		this.count = this.hPermanentHeader.count;
		this.size = this.hPermanentHeader.size;
		this.autoincrement = this.hPermanentHeader.autoinc;


	}

	public java.util.Iterator getIterator() {

		return new HashFileIterator();
	}

	/**
	 * Scans slots in file order, sharing the outer object's buffer and template without taking its
	 * lock.
	 */
	private class HashFileIterator implements java.util.Iterator
	{
		int expectedModCount;

		int notemptycount;
		int fileindex;
		int currentpos;


		public HashFileIterator()
		{
			currentpos = 0;
			notemptycount = 0;

		}

		public boolean hasNext()
		{
			// Stops once as many occupied slots have been returned as count, or the scan passes
			// the last slot.
			return (isFileOpen && (notemptycount < count) && (currentpos < size));

		}

		public Object next() {

			while(true)
			{
				if (currentpos >= size) break;

				// Byte offset of the slot at currentpos; currentpos is advanced before reading, so
				// it always points just past the returned slot.
				fileindex =  + DiskHashHeader.getSize() + recsize * (currentpos);
				++currentpos;

				if (isFileOpen)
				{

					filebuffer.position(fileindex);

					RecFlag newflag = new RecFlag();
					newflag.readFromFile(filebuffer);
					if (newflag.flag == 1)
					{
						tmprec.readFromFile(filebuffer);
						++notemptycount;
						// Cloned because tmprec is overwritten by the next read.
						return tmprec.clone();
					}
					continue;

				}
				else
				{
					return null;
				}

			}
			// At the end of the table it returns null rather than throwing.
			return null;
		}

		/**
		 * Acts on the slot returned by the last next() call (currentpos - 1) and marks it deleted
		 * only if it is still occupied. Lowering notemptycount together with count keeps hasNext's
		 * comparison aligned, and an IOException silently skips the removal.
		 */
		public void remove()
		{
			fileindex = DiskHashHeader.getSize() + recsize * (currentpos - 1);
			if (isFileOpen)
			{

				filebuffer.position(fileindex);

				RecFlag newflag = new RecFlag();
				newflag.readFromFile(filebuffer);

				if (newflag.flag == 1)
				{
					try
					{
						filebuffer.position(fileindex);

						newflag.flag = 3;

						FileLock lock = file.getChannel().lock();



						try
						{
							newflag.writeToFile(filebuffer);

								--count;
								--notemptycount;
								hPermanentHeader.count = count;



							if (isHeaderSyncMode)
							{

								filebuffer.position(0);
								hPermanentHeader.writeToFile(filebuffer);
							}
						}
						finally
						{
							lock.release();
						}

					}
					catch (IOException e)
					{
						return;
					}
				}
		}
		}

	}



	public boolean isFileOpen()
	{
		return this.isFileOpen;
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
}
