/*
 * Keeps fixed-size hash records in a file: a header at offset 0, then slots that each hold a
 * record header and a record, found by open addressing. Lookup, insert and delete all go through
 * runCommand, which tries attempt j = 0, 1, 2 and so on with the key's j-th hash code, under this
 * object's monitor, until the command returns something other than 1. Rehash makes a temporary
 * file with three times the capacity in the same directory. A background thread fills it through
 * the rehash command, deletes the original, renames the temporary file in its place and reopens
 * it. The volatile inRehash flag is the shared state: probing restarts when it flips, and
 * closeFile waits until it clears.
 */
package com.evvitro.advertising.hashfile2;

import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.hashfile.IHashFile;
import com.evvitro.advertising.hashfile2.commands.DeleteHashCommand;
import com.evvitro.advertising.hashfile2.commands.HashCommand;
import com.evvitro.advertising.hashfile2.commands.InsertHashCommand;
import com.evvitro.advertising.hashfile2.commands.LookupHashCommand;
import com.evvitro.advertising.hashfile2.commands.RehashCommand;
import com.evvitro.advertising.hashfile2.headers.HashFileHeader;
import com.evvitro.advertising.hashfile2.headers.IHashRecordHeader;
import com.evvitro.advertising.hashfile2.records.IFileRecord;
import com.evvitro.advertising.hashfile2.storage.IHashFileStorage;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class HashFile2 implements IHashFile
		{
		public static Logger				logger					= Logger.getLogger(	HashFile2.class );
		/**
		 * Created for each rehash and started only after the temporary file exists.
		 */
		RehashThread						rehashThread		= null;
		HashCommand							lookup				= new LookupHashCommand( this );
		HashCommand							insert				= new InsertHashCommand( this );
		HashCommand							delete				= new DeleteHashCommand( this );
		HashCommand							rehash				= new RehashCommand( this );
		public int							maxattempt			= 20;
		/**
		 * Bytes per slot: the prototype record header size plus the record size.
		 */
		public int							fullRecordSize		= 0;
		/**
		 * Three quarters of the capacity, rounded; for example a capacity of 1000 gives 750.
		 */
		protected int						rehashFactor		= 0;
		private HashRecord					prototypeRecord;
		private IHashRecordHeader			prototypeRecordHeader;
		protected IHashFileStorage			storage;
		protected HashFileHeader			header;
		/**
		 * The larger file being filled during a rehash; set back to null once the files have been
		 * swapped.
		 */
		protected HashFile2					tmpRehashFile		= null;
		/**
		 * Volatile so that runCommand can read it outside the lock to spot a rehash starting or
		 * ending.
		 */
		private volatile boolean			inRehash			= false;
		private boolean						isRehashabe			= true;
		protected File								hfile				= null;

		public HashFile2(IHashFileStorage storage, String hfilename, HashRecord prototype, IHashRecordHeader headPrototype, int recCount, boolean rehashable)
			{
			isRehashabe = rehashable;
			prototypeRecord = prototype;
			prototypeRecordHeader = headPrototype;
			// The capacity here is only the requested one: when the file already exists, openFile
			// replaces this header with the one stored on disk.
			header = new HashFileHeader( 0x48415348, 0x30000, recCount );
			fullRecordSize = prototypeRecordHeader.getSize() + prototypeRecord.getSize();
			rehashFactor = (int) Math.round( header.getFileCapacity() * 0.75 );
			try
				{
				this.storage = storage;
				File file = new File( hfilename );
				if( file.exists() )
					{
					openFile( hfilename );
					}
				else
					{
					createFile( hfilename );
					}
				// Checked and I/O errors are rethrown unchecked, so a failed open or create fails
				// the constructor.
				this.hfile = this.storage.getFile();
				}
			catch( IOException e )
				{
				throw new RuntimeException( e );
				}
			catch( HashFileException e )
				{
				throw new RuntimeException( e );
				}
			}

		public synchronized void closeFile() throws HashFileException
			{
			// wait releases the monitor, so the synchronized rename can run, clear the flag and
			// call notifyAll. The one-second timeout also rechecks the flag if no notification
			// comes. An interrupt is printed and the wait goes on.
			while( inRehash )
				try
					{
					wait( 1000 );
					}
				catch( InterruptedException ex )
					{
					ex.printStackTrace();
					}
			if( storage != null )
				try
					{
					storage.close();
					}
				catch( IOException ioe )
					{
					throw new HashFileException( ioe.getMessage() );
					}
			}

		public int openFile(String fname) throws HashFileException
			{
			// With no storage nothing is read, and the capacity and rehash factor stay as the
			// constructor set them.
			if( storage != null )
				try
					{
					storage.open( fname );
					readFileHeader();
					}
				catch( java.io.IOException ioe )
					{
					throw new HashFileException( ioe.getMessage() );
					}
			// Recomputed from the capacity read from disk, which may differ from the recCount
			// given to the constructor.
			rehashFactor = (int) Math.round( header.getFileCapacity() * 0.75 );
			hfile = new File( fname );
			return 0;
			}

		public List toList() throws HashFileException, IOException
			{
			return null;
			}

		/**
		 * Creates the storage file sized for the header capacity and writes the
		 * file header.
		 */
		public int createFile(String fname) throws HashFileException, IOException
			{
			if( storage != null )
				{
				// Room for every slot plus the header. For example, capacity 1000 with 40-byte
				// slots gives 40000 bytes plus the header size.
				storage.create( fname, fullRecordSize * header.getFileCapacity() + header.getSize() );
				writeFileHeader();
				hfile = new File( fname );
				}
			return 0;
			}

		public void writeFileHeader() throws IOException
			{
			writeRecord( header, 0 );
			}

		public void readFileHeader() throws IOException, HashFileException
			{
			readRecord( header, 0 );
			}

		public HashRecord getPrototypeRecord()
			{
			return prototypeRecord;
			}

		public void writeRecord(IFileRecord record, long position) throws IOException
			{
			storage.writeWithLock( record.writeToBuffer(), position );
			}

		/**
		 * Fills the record from the bytes at the position and throws if the record rejects them
		 * with a negative result.
		 */
		public void readRecord(IFileRecord record, long position) throws IOException, HashFileException
			{
			byte[] res = record.getEmptyBuffer();
			storage.readWithLock( res, position );
			if( record.readFromBuffer( res ) < 0 )
				throw new HashFileException( "Can't read record" );
			}

		/**
		 * Returns the raw bytes without parsing them, so no format check is made.
		 */
		public byte[] readRecordBuffer(IFileRecord record, long position) throws IOException
			{
			byte[] res = record.getEmptyBuffer();
			storage.readWithLock( res, position );
			return res;
			}

		/**
		 * Treats the int as unsigned: -1 becomes 4294967295, so a negative hash code still maps to
		 * a valid slot.
		 */
		protected static long extendInt(int x)
			{
			return 0xFFFFFFFFL & x;
			}

		public synchronized void rehash() throws HashFileException, IOException
			{
			// Rehashing again while one is running, or rehashing a temporary file (created with
			// rehashable false), does nothing.
			if( inRehash || !isRehashabe )
				{
				return;
				}
			logger.info( "Rehash started" );
			rehashThread = new RehashThread( this );
			String ntmpFname = hfile.getParent() + File.separator + "N" + System.currentTimeMillis() + ".tmp";
			int curcap = header.getFileCapacity();
			int ntmpCapacity = curcap * 3;
			try
				{
				// A new storage instance and a cloned prototype keep the temporary file's buffers
				// apart from this file's.
				tmpRehashFile = new HashFile2( storage.getInstance(), ntmpFname, (HashRecord) prototypeRecord.clone(), prototypeRecordHeader, ntmpCapacity, false );
				}
			catch( Exception e )
				{
				throw new HashFileException( "Can't create rehash file: " + e.getMessage() );
				}
			// The flag flips only after the temp file exists. runCommand() sees the change and
			// restarts its probing.
			inRehash = true;
			rehashThread.start();
			}

		public long lookup(HashRecord hkey, boolean update) throws HashFileException
			{
			return runCommand( lookup, hkey, update );
			}

		public int delete(HashRecord hkey) throws HashFileException
			{
			return runCommand( delete, hkey, false );
			}

		public void insert(HashRecord hkey) throws HashFileException
			{
			runCommand( insert, hkey, false );
			}

		private int runCommand(HashCommand command, HashRecord hkey, boolean update) throws HashFileException
			{
			for( int j = 0; ; j++ )
				{
				// The flag is read before taking the lock. A change seen inside the lock means a
				// rehash started or finished between the two reads.
				boolean lk = inRehash;
				int rc;
				synchronized( this )
					{
					// rehash state changed meanwhile: start probing again from the first attempt
					if( lk != inRehash )
						{
						// Set to -1 so that j++ makes the next attempt 0.
						j = -1;
						continue;
						}
					// A nonzero result, such as the attempt limit being reached, ends the
					// operation with that code.
					rc = command.checkAttempt( j );
					if( rc != 0 )
						return rc;
					rc = command.execute( hkey, update, hkey.getHashCode( j ), j );
					}
				// 1 means this slot did not settle the operation. The lock is released before the
				// next attempt, so other threads can take turns between probes.
				if( rc != 1 )
					return rc;
				}
			}

		public long calcPosition(int code) throws IOException, HashFileException
			{
			// Slot index is the unsigned code modulo the capacity. For example, code -1 with
			// capacity 100 gives 4294967295 % 100 = 95, so the offset is the header size plus 95
			// slots.
			return header.getSize() + extendInt( code ) % header.getFileCapacity() * fullRecordSize;
			}

		public boolean isInRehash()
			{
			return inRehash;
			}

		public boolean isRehashabe()
			{
			return isRehashabe;
			}

		public void setInRehash(boolean b)
			{
			inRehash = b;
			}

		public HashFile2 getTmpRehashFile()
			{
			return tmpRehashFile;
			}

		public IHashRecordHeader getPrototypeRecordHeader()
			{
			return prototypeRecordHeader;
			}

		/**
		 * Both storages are closed before the delete and rename so that neither file is held open.
		 * The file is then reopened under the original name, which reads the new header and
		 * capacity.
		 */
		private synchronized void rename() throws IOException, HashFileException
			{
			File tmpFile = tmpRehashFile.storage.getFile();
			logger.info( "Hash files exchange started. " + hfile + " are changing with " + tmpFile );
			storage.close();
			tmpRehashFile.storage.close();
			boolean was_del = hfile.delete();
			logger.info( "Was " + hfile + "  deleted? - " + was_del );
			boolean was_ren = tmpFile.renameTo( hfile );
			logger.info( "Was " + tmpFile + "  renamed to " + hfile + " ? " + was_ren );

			if( was_del && was_ren )
				{
				tmpFile = null;
				openFile( hfile.getCanonicalPath() );
				tmpRehashFile = null;
				// Cleared only after the reopen, so callers that restart probing see the larger
				// file.
				inRehash = false; 
				synchronized (this) { notifyAll(); }
				System.gc();
				return;
				}
			// If the delete or the rename fails, the rehash state stays set and the exception
			// reaches RehashThread.
			throw new HashFileException( "Can't chanage files" );
			}

		public HashFileHeader getHeader()
			{
			return header;
			}

		public int getRehashFactor()
			{
			return rehashFactor;
			}

		public int getAutoIncrement()
			{
			return header.getAutoinc();
			}

		public int getCapacity()
			{
			return header.getFileCapacity();
			}

		public String getFilename()
			{
			return storage.getFile().getName();
			}

		public Iterator getIterator()
			{
			// As insert and delete do: other handles of the file may have changed the count since.
			try { synchronized( this ) { readFileHeader(); } } catch( Exception e ) { logger.error( e ); }
			// The header is read again under the lock first, so the iterator starts from the count
			// stored on disk.
			return new HashFileIterator( this );
			}

		public int getRecCount()
			{
			return header.getCount();
			}

		public boolean isFileOpen()
			{
			// Depends only on a storage object having been given; closeFile does not reset it.
			return storage != null;
			}

		static class RehashThread extends Thread
			{
			private final HashFile2	owner;

			RehashThread(HashFile2 owner)
				{
				this.owner = owner;
				}

			public void run()
				{
				try
					{
					// A clone of the prototype serves as scratch space, and runCommand drives the
					// copy loop. Any failure is logged and the JVM exits with status 1.
					owner.runCommand( owner.rehash, (HashRecord) owner.prototypeRecord.clone(), false );
					owner.rename();
					}
				catch( HashFileException e )
					{
					logger.error( "Rehash was broken ", e );
					System.exit( 1 );
					}
				catch( IOException e )
					{
					logger.error( "Rehash was broken ", e );
					System.exit( 1 );
					}
				}
			}

		}
