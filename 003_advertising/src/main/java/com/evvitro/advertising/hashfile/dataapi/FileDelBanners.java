/*
 * Read-only view of the banners that FileBannersStorage.deleteObject moves into the
 * deleted-banners hash file. Lookups, listing and counting go to that file through the inherited
 * helpers. Add, update and delete do nothing, returning null where a value is expected.
 */
package com.evvitro.advertising.hashfile.dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.hashfile.dataobjects.BannerHashRecord;

import java.util.List;

public class FileDelBanners extends FileObjectStorage {

	public IDataObject addObject(IDataObject dataObject) {
		return null;
	}	

	public IDataObject deleteObject(IDataObject obj) {
		return null;
	}
	
	public void deleteObject(String id) {}
	
	public void deleteObject(int id) {}

	public IDataObject getObject(int id) {
		BannerHashRecord brec= new BannerHashRecord();
		brec.getBanner().setBannerId(id);
		// The lookup key carries only the banner id.
		return (IDataObject) getFileObject(AdvFileBase.hfDELBANNERS, brec);
	}

	public IDataObject getObject(String id) {
		int objectId= Integer.parseInt(id);
		return getObject(objectId);
	}


	public List getObjectList( int start, int count ) {
		return getFileObjectList(AdvFileBase.hfDELBANNERS, start, count);
	}

	public IDataObject updateObject(IDataObject obj) {
		return null; 
	}

	@Override
	public int getObjectCount() {
		return getFileRecordCount(AdvFileBase.hfDELBANNERS);
	}		
	
}
