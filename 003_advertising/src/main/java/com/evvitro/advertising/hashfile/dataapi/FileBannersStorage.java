/*
 * Stores banners in the banners hash file through the helpers inherited from FileObjectStorage,
 * with AdvFileBase supplying the file numbers. Deleting a banner moves it: it is removed from the
 * banners file and inserted, marked deleted, into the deleted-banners file that FileDelBanners
 * reads. String ids are parsed and passed to the int overloads.
 */
package com.evvitro.advertising.hashfile.dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.IHashFile;
import com.evvitro.advertising.hashfile.dataobjects.BannerHashRecord;

import java.io.IOException;
import java.util.List;

/**
 * Хранилище баннеров на HashFile
 * 
 *
 */
public class FileBannersStorage extends FileObjectStorage {

	public IDataObject addObject ( IDataObject dataObject) {
		return (IDataObject) doFileObjectInsert(AdvFileBase.hfBANNERS,new BannerHashRecord((Banner)dataObject));
	}
	
	public IDataObject deleteObject(IDataObject dataObject) {
		deleteObject(dataObject.getObjectId());
		return dataObject;
	}
	
	/**
	 * Opens its own handles on both files instead of the shared ones, and closes both in finally
	 * whether or not the move worked.
	 */
	public void deleteObject(int id)  {
		Banner tmpBanner=new Banner();
		BannerHashRecord brec= new BannerHashRecord(tmpBanner);
		
		IHashFile hbanners=null;
		IHashFile hdelBanners=null;
		
		hbanners = base.getNewFileInstance(AdvFileBase.hfBANNERS);
		hdelBanners = base.getNewFileInstance(AdvFileBase.hfDELBANNERS);

		tmpBanner.setBannerId(id);
		brec = new BannerHashRecord(tmpBanner);
		try {
			// A lookup result above -1 is taken as found; an unknown id changes nothing.
			if (hbanners.lookup(brec, false)>-1) {
				hbanners.delete(brec);
				/* пометить баннер как удаленный */
				tmpBanner.setState(IDataObject.STATE_DELETED);
				hdelBanners.insert(brec);
			}
		} catch (HashFileException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}finally{
			try {
				hbanners.closeFile();
			} catch (HashFileException e1) {
				logger.error(e1);
			}
			try {
				hdelBanners.closeFile();
			} catch (HashFileException e1) {
				logger.error(e1);
			}
		} 
	}
	
	public void deleteObject(String id) {
		// A non-numeric id makes Integer.parseInt throw NumberFormatException.
		int objectId= Integer.parseInt(id);
		deleteObject(objectId);
	}

	public IDataObject getObject(int id) {
		// The key record carries only the banner id.
		BannerHashRecord brec= new BannerHashRecord();
		brec.getBanner().setBannerId(id);
		return (IDataObject) getFileObject(AdvFileBase.hfBANNERS, brec);
	}

	public IDataObject getObject(String id) {
		int objectId= Integer.parseInt(id);
		return getObject(objectId);
	}
	
	public int getObjectCount(){
		return getFileRecordCount(AdvFileBase.hfBANNERS);
	}
	
	public List getObjectList( int start, int count ) {
		return getFileObjectList(AdvFileBase.hfBANNERS, start, count);
	}

	public IDataObject updateObject(IDataObject dataObject) {
		doFileObjectUpdate(AdvFileBase.hfBANNERS, new BannerHashRecord((Banner)dataObject));
		return dataObject;
	}
}
