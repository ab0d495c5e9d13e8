/*
 * Gives read-only access to deleted banners. Reads use the delbanners* statements and the banner
 * column layout, while the add, update and delete methods do no database work and return null or
 * nothing.
 */
package com.evvitro.advertising.db2dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Banner;

import java.sql.ResultSet;
import java.util.List;

public class DBDelBanners  extends DBObjectStorage {
	  /**
	   * Only the three read statements are named, matching the only methods here that touch the
	   * database.
	   */
	  private String[] sqlnames =  new String[]{"delbannersGetObject",
			  "delbannersGetObjectsCount", "delbannersGetObjectsList"};

	public IDataObject getFromResultSet(ResultSet rs) {
		return Banner.setFromResultSet(rs, ASqlIndexBase.IDX_BANNER_SCHEMA1);
	}

	public String[] getSQLNames() {
		return sqlnames;
	}
	
	public IDataObject addObject(IDataObject obj) {
		return null;
	}

	public IDataObject deleteObject(IDataObject obj) {
		return null;
	}

	public void deleteObject(int id) {
	}
	public void deleteObject(String id) {
	}
	/**
	 * Rows are mapped by getFromResultSet with IDX_BANNER_SCHEMA1, so a deleted banner comes back
	 * as an ordinary Banner.
	 */
	public IDataObject getObject(int id) {
	    return super.getObject((String)sqlbase.get("delbannersGetObject"), id, null, false);
	}
	public IDataObject getObject(String id) {
	    return getObject(Integer.parseInt(id));
	}
	  public int getObjectCount(){
		  return super.getObjectCount((String)sqlbase.get("delbannersGetObjectsCount"));
	  }
	  
	  public List getObjectList(int from, int count){
		  return super.getObjectList((String)sqlbase.get("delbannersGetObjectsList"), from, count);
	  }
	

	public IDataObject updateObject(IDataObject obj) {
		return null;
	}

}
