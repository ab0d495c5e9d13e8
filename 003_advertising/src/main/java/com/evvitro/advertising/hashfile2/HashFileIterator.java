package com.evvitro.advertising.hashfile2;

import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.hashfile2.headers.IHashRecordHeader;

import java.io.IOException;
import java.util.Iterator;

/**
 * Visits slots in order and returns only used records. During a rehash it reads from the temp
 * file.
 */
public class HashFileIterator implements Iterator
		{
		long					position;
		int						expectedModCount;
		int						notemptycount	= 0;
		int						currentpos		= 0;
		HashFile2				hashFile;

		public HashFileIterator(HashFile2 v)
			{
			hashFile = v;
			}

		private HashFile2 getCurrentOwner()
			{
			return hashFile.isRehashabe() && hashFile.isInRehash() ? hashFile.tmpRehashFile : hashFile;
			}

		public boolean hasNext()
			{
			HashFile2 owner = getCurrentOwner();
			synchronized( owner )
				{
				// Iteration ends once as many records have been returned as the header counts, or
				// all slots have been scanned.
				return !( notemptycount >= owner.header.getCount() || currentpos >= owner.header.getFileCapacity() );
				}
			}

		public Object next()
			{
			HashFile2 owner = getCurrentOwner();
			synchronized( owner )
				{
				try
					{
					while( currentpos < owner.header.getFileCapacity() )
						{
						position = owner.header.getSize() + owner.fullRecordSize * currentpos;
						// Advanced before the read, so after next() currentpos points one past the
						// returned slot.
						currentpos++;
						if( !owner.isFileOpen() )
							return null;
						IHashRecordHeader tmp = owner.getPrototypeRecordHeader().getInstance();
						owner.readRecord( tmp, position );
						// flag 1 marks a used slot
						if( !( tmp.getFlag() != 1 ) )
							{
							HashRecord hr = (HashRecord) owner.getPrototypeRecord().clone();
							owner.readRecord( hr, position + tmp.getSize() );
							notemptycount++;
							return hr;
							}
						}
					}
				catch( java.io.IOException ioe )
					{
					}
				catch( HashFileException ioe )
					{
					}
				// Returned when no used slot remains, the storage is closed, or a read fails.
				return null;
				}
			}

		public void remove()
			{
			HashFile2 owner = getCurrentOwner();
			synchronized( owner )
				{
				try
					{
					// next() has already moved currentpos one past the slot it returned
					position = owner.header.getSize() + owner.fullRecordSize * ( currentpos - 1 );
					if( owner.isFileOpen() )
						{
						IHashRecordHeader tmp = owner.getPrototypeRecordHeader().getInstance();
						owner.readRecord( tmp, position );
						if( !( tmp.getFlag() != 1 ) )
							{
							notemptycount--;
							// flag 255 marks a freed slot
							tmp.setFlag( 255 );
							owner.writeRecord( tmp, position );
							// The header is re-read so the decrement applies to the count
							// currently on disk.
							owner.readFileHeader();
							owner.header.decCount();
							owner.writeFileHeader();
							}
						}
					}
				catch( java.io.IOException ioe )
					{
					ioe.printStackTrace();
					}
				catch( HashFileException ioe )
					{
					ioe.printStackTrace();
					}
				}
			}
		}
