/*
 * Read-only view of the deleted-services hash file, where a service is looked up by name.
 * getObject(int) always returns null, while getObject(String) builds a key record with id 0 and
 * the given name. Add, update and delete do nothing.
 */
package com.evvitro.advertising.hashfile.dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.hashfile.dataobjects.ServiceHashRecord;

import java.util.List;

public class FileDelServices extends FileObjectStorage {

	public IDataObject addObject(IDataObject dataObject) {
		return null;
	}	

	public IDataObject deleteObject(IDataObject obj) {
		return null;
	}
	
	public void deleteObject(String id) {}
	
	public void deleteObject(int id) {}

	public IDataObject getObject(int id) {
		return null; 
	}

	public IDataObject getObject(String name) {
		ServiceHashRecord srec= new ServiceHashRecord();
		// The id is fixed at 0, so only the name changes between lookups.
		srec.getService().setServiceId(0);
		srec.getService().setName(name);
		return (IDataObject) getFileObject(AdvFileBase.hfDELSERVICES, srec);
	}

	public List getObjectList( int start, int count ) {
		return getFileObjectList(AdvFileBase.hfDELSERVICES, start, count);
	}

	public IDataObject updateObject(IDataObject obj) {
		return null;
	}	
	
	public int getObjectCount(){
		return getFileRecordCount(AdvFileBase.hfDELSERVICES);
	}
}
