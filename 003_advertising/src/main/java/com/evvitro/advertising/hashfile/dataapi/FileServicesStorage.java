/*
 * Service storage over the services hash file, keyed by name. Reads, counts, lists and updates use
 * the shared helpers. Deleting by name opens four files and moves the service record, and each
 * banner with its service id, into the deleted-services and deleted-banners files. Deleting or
 * getting by int id does nothing or returns null.
 */
package com.evvitro.advertising.hashfile.dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.IHashFile;
import com.evvitro.advertising.hashfile.dataobjects.BannerHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.ServiceHashRecord;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class FileServicesStorage extends	FileObjectStorage {
	
	@Override
	public IDataObject addObject(IDataObject object) {
		if(object instanceof Service) return (IDataObject) doFileObjectInsert( AdvFileBase.hfSERVICES, new ServiceHashRecord( ( Service )object ) );
		return null;
	}

    @Override
	public IDataObject deleteObject(IDataObject object)
	{
		if(object instanceof Service){
			// Deletion goes by name, so only the object's name selects the record.
			this.deleteObject(((Service)object).getName());
		}
		return object;
	}

	@Override
	public void deleteObject(int objectId)
	{
		
	}
	
	@Override
    public void deleteObject(String name)
	{
		Service service = new Service();
		ServiceHashRecord serviceRecord = new ServiceHashRecord(service);
		
		Banner banner = null;
		BannerHashRecord bHashRecord = null;
		IHashFile servicesFile = null;
		IHashFile delServicesFile = null;
		IHashFile bannersFile = null;
		IHashFile delBannersFile = null;


		servicesFile = base.getNewFileInstance(AdvFileBase.hfSERVICES);
		delServicesFile = base.getNewFileInstance(AdvFileBase.hfDELSERVICES);
		bannersFile = base.getNewFileInstance(AdvFileBase.hfBANNERS);
		delBannersFile = base.getNewFileInstance(AdvFileBase.hfDELBANNERS);
		
		service.setName(name);
		serviceRecord = new ServiceHashRecord(service);

		// moves the service and its banners, marked with state 3, into the state files
		try {
			// The service record is inserted into the deleted-services file before it is deleted
			// from the services file.
			if(servicesFile.lookup(serviceRecord,false) > -1L) {
				service.setState(IDataObject.STATE_DELETED);
				delServicesFile.insert(serviceRecord);
				servicesFile.delete(serviceRecord);
			}
				
			// Each file closed here is set to null, so the finally block receives null instead of
			// a closed file. After an exception, the finally block closes whichever files are
			// still open.
			servicesFile.closeFile();
			servicesFile = null;
			delServicesFile.closeFile();
			delServicesFile = null;
				
			Iterator iter = bannersFile.getIterator();
			while(iter.hasNext())
			{
				bHashRecord = (BannerHashRecord) iter.next();
				banner = bHashRecord.getBanner();
				// Banners are matched on the service id that service holds after the lookup above.
				if(banner.getServiceId() != service.getServiceId())
					continue;
					banner.setState(IDataObject.STATE_DELETED);
					// Each matching banner is written to the deleted-banners file before
					// iter.remove is called on it.
					delBannersFile.insert(bHashRecord);
					iter.remove();
			}
			bannersFile.closeFile();
			bannersFile = null;
			delBannersFile.closeFile();
			delBannersFile = null;
				
		} catch(HashFileException e){
			logger.error(e);
		} catch(IOException e){
			logger.error(e);
		} finally {
			base.closeHashFile(servicesFile);
			base.closeHashFile(delServicesFile);
			base.closeHashFile(bannersFile);
			base.closeHashFile(delBannersFile);
		}

		return;
	}


	@Override
	public IDataObject getObject(int objectId) {
		return null;
	}

	@Override
	public IDataObject getObject(String name) {
		ServiceHashRecord serviceHashRecord = new ServiceHashRecord();
		// The lookup is by name, with the id set to 0.
		serviceHashRecord.getService().setServiceId(0);
		serviceHashRecord.getService().setName(name);
		
		return (IDataObject)getFileObject ( AdvFileBase.hfSERVICES, serviceHashRecord ); 
	}

	@Override
	public int getObjectCount()	{
		return getFileRecordCount(AdvFileBase.hfSERVICES);
	}

	
	@Override
	public List getObjectList(int start, int max) {
		return getFileObjectList ( AdvFileBase.hfSERVICES, start, max );
	}
		
	@Override
	public IDataObject updateObject(IDataObject object)	{
		// The cast to Service throws ClassCastException for other types. The argument is returned
		// even when the update fails.
		doFileObjectUpdate( AdvFileBase.hfSERVICES, new ServiceHashRecord( ( Service )object ) );
		return object;
	}
	
}
