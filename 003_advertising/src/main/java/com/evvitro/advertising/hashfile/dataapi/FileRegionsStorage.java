/*
 * Region storage over the regions hash file. Inserts, reads, counts, lists and updates use the
 * shared helpers, while deletion opens the file itself and removes the record keyed by region id.
 * Objects that are not a Region are skipped: addObject returns null and deleteObject returns them
 * unchanged.
 */
package com.evvitro.advertising.hashfile.dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Region;
import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.IHashFile;
import com.evvitro.advertising.hashfile.dataobjects.RegionHashRecord;

import java.io.IOException;
import java.util.List;

public class FileRegionsStorage extends	FileObjectStorage {

	@Override
	public IDataObject addObject(IDataObject object) {
		// Null when the insert fails; otherwise the region comes back with its newly assigned
		// object id.
		if(object instanceof Region) return (IDataObject) doFileObjectInsert(AdvFileBase.hfREGIONS,	new RegionHashRecord( (Region)object ));
		return null;
	}

	@Override
	public IDataObject deleteObject(IDataObject object) {
		// Deletes by getObjectId, which is passed to deleteObject(int) and used there as the
		// region id.
		if(object instanceof Region) this.deleteObject(((Region)object).getObjectId());
		return object;
	}

	@Override
	public void deleteObject(int regionId)	{
		Region region = new Region();
		RegionHashRecord regionhashrecord = new RegionHashRecord(region);
		region.setRegionID(regionId);
		Object result = null;
		IHashFile hashFile	= base.getNewFileInstance(AdvFileBase.hfREGIONS);
		try {
			// Failures are logged and not rethrown, and the file is closed either way.
			hashFile.delete(regionhashrecord);
		} catch (HashFileException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		} finally {
			base.closeHashFile(hashFile);
		}
	}

	@Override
	public void deleteObject(String objectId) {
		// A non-numeric id makes Integer.parseInt throw NumberFormatException.
		deleteObject(Integer.parseInt(objectId));
	}

	@Override
	public IDataObject getObject(int regionId) {
		Region region = new Region();
		region.setRegionID(regionId);
		RegionHashRecord regionHashRecord = new RegionHashRecord(region);
		return (IDataObject) getFileObject(AdvFileBase.hfREGIONS, regionHashRecord);
	}

	@Override
	public IDataObject getObject(String regionId)	{
		// Same parsing rule as deleteObject(String).
		return getObject(Integer.parseInt(regionId));
	}

	@Override
	public int getObjectCount()	{
		return getFileRecordCount(AdvFileBase.hfREGIONS);
	}

	@Override
	public List getObjectList(int start, int max) {
		return getFileObjectList ( AdvFileBase.hfREGIONS, start, max );
	}

	@Override
	public IDataObject updateObject(IDataObject object)	{
		doFileObjectUpdate( AdvFileBase.hfREGIONS, new RegionHashRecord( (Region)object ) );
		return object;
	}
	
}
