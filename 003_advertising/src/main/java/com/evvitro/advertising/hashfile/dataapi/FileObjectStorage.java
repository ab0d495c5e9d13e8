/*
 * Shared base for the hash-file storages. Each helper gets a file for an object type from the
 * AdvFileBase set by init, does one insert, lookup, scan or count, and passes the file to
 * closeHashFile in a finally block. Subclasses build a HashRecord keyed by id or name and pass it
 * with a type constant. The record also carries the result, since found data is read back from it.
 * init must run before any helper, because every helper uses base. The counter methods do nothing
 * here.
 */
package com.evvitro.advertising.hashfile.dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataapi.IDataObjectStorage;
import com.evvitro.advertising.dataobjects.AdvDataObject;
import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.hashfile.IHashFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class FileObjectStorage implements	IDataObjectStorage {

	public static Logger logger =Logger.getLogger(FileObjectStorage.class); 

	protected AdvFileBase base = null;
	/**
	 * Expects the AdvFileBase under the key "base". If that entry is missing, base stays null, and
	 * true is still returned.
	 */
	public boolean init(Properties props)  {

		base = (AdvFileBase) props.get("base");
		return true;

	}

	public boolean release()  {return true;	}

	protected Object doFileObjectInsert(int objectType, HashRecord hashRecord) {

		IHashFile hashFile = null;
		Object result = null;

		hashFile = base.getNewFileInstance(objectType);
		AdvDataObject obj = (AdvDataObject) hashRecord.getDataObject();

		// The new id is the file's auto-increment plus one, read before the insert: with
		// auto-increment 41, both the object and its restriction get id 42. The record's data
		// object must be an AdvDataObject, or the cast throws.
		obj.setObjectId(hashFile.getAutoIncrement()+1);

		if(obj.getRestriction()!=null) {
			obj.getRestriction().setObjectId(hashFile.getAutoIncrement() +1);
		}

		// A failed insert is logged and gives null. A close error is only logged.
		try {
			hashFile.insert(hashRecord);
		} catch (HashFileException e) {
			logger.error(e);
			return null;
		} catch (IOException e) {
			logger.error(e);
			return null;
		} finally {
			base.closeHashFile(hashFile);
		}

		return hashRecord.getDataObject();

	}

	protected void doFileObjectUpdate(int objectType, HashRecord hashRecord) {

		Object result = null;
		IHashFile hashFile = null;

		try {
			hashFile = base.getNewFileInstance(objectType);
			// Passes true to lookup, where getFileObject passes false. Errors are only logged, so
			// the caller cannot tell whether the update took place.
			hashFile.lookup(hashRecord, true);
		} catch (HashFileException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		} finally {
			base.closeHashFile(hashFile);
		}

	}

	protected List getFileObjectList(int objectType, int start, int max) {

		IHashFile hashFile = null;
		List result = null;
		HashRecord hashRecord = null;

		try {
			hashFile = base.getNewFileInstance(objectType);
			result = new ArrayList();

			// A start past the record count returns an empty list without scanning. A start equal
			// to the count scans but adds nothing.
			if (start > hashFile.getRecCount()) {
				result = new ArrayList();
				return result;
			}

			Iterator<HashRecord> iter = hashFile.getIterator();
			// Skips the first start records, so start 10 and max 5 return records 10 to 14. With
			// max 0 or less no record is added.
			for(int i=0; iter.hasNext(); i++){
				// Breaks before reading, so at most start+max records are taken from the iterator.
				if (i>=(start+max)) break;
				hashRecord = iter.next();
				if (i>=start) {
					result.add(hashRecord.getDataObject());
				}
			}
		} finally {
			base.closeHashFile(hashFile);
		}
		return	result;

	}

	protected int getFileRecordCount(int objectType) {

		IHashFile hashFile = null;
		Object result = null;
		int reccount = -1;

		// With no catch, any exception from opening or counting still propagates, after the file
		// is closed.
		try {
			hashFile = base.getNewFileInstance(objectType);
			reccount = hashFile.getRecCount();
		} finally {
			base.closeHashFile(hashFile);
			hashFile = null;
		}
		return reccount;

	}

	protected Object getFileObject(int objectType, HashRecord hashRecord) {

		Object result = null;
		IHashFile hashFile = null;
		try {
			hashFile = base.getNewFileInstance(objectType);
			// A lookup result above -1 means the record was found, and the data is then read from
			// the same record that was passed in. Otherwise the result is null.
			if (hashFile.lookup(hashRecord, false) > -1L) {
				result = hashRecord.getDataObject();
			}
		} catch (HashFileException e) {
			logger.error(e);
			return null;
		} catch (IOException e) {
			logger.error(e);
			return null;
		} finally {
			base.closeHashFile(hashFile);
		}
		return result;

	}

	public void incObjectCounter(String objectName, int objectId) {
	}

	public void incObjectCounter(String objectName, String counterName) {
	}

	public void incObjectCounter(String objectName, IDataObject dataobject) {
	}

	public void decObjectCounter(String objectName, int objectId) {
	}

	public void decObjectCounter(String objectName, String counterName) {
	}

	public void decObjectCounter(String objectName, IDataObject dataobject) {
	}
		
}
