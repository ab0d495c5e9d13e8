/*
 * Gives read-only access to deleted services through the delservices* statements, mapping rows
 * with Service.setFromResultSet and IDX_SERVICE_SCHEMA1. The write methods are empty and return
 * null wherever a result is expected.
 */
package com.evvitro.advertising.db2dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Service;

import java.sql.ResultSet;
import java.util.List;

public class DBDelServices extends DBObjectStorage {
	  
	private String[] sqlnames =  new String[]{"delservicesGetObject",
			  "delservicesGetObjectsCount", "delservicesGetObjectsList"};


	public IDataObject getFromResultSet(ResultSet rs) {
		return Service.setFromResultSet(rs, ASqlIndexBase.IDX_SERVICE_SCHEMA1);
	}

	public String[] getSQLNames() {
		return sqlnames;
	}	
	
	/**
	 * Add, delete and update do no database work, so a null return from them does not signal an
	 * error.
	 */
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
	public IDataObject getObject(int id) {
	    return super.getObject((String)sqlbase.get("delservicesGetObject"), id, null, false);
	}
	/**
	 * The id is parsed with Integer.parseInt, so a non-numeric string throws
	 * NumberFormatException.
	 */
	public IDataObject getObject(String id) {
	    return getObject(Integer.parseInt(id));
	}
	  public int getObjectCount(){
		  return super.getObjectCount((String)sqlbase.get("delservicesGetObjectsCount"));
	  }
	  
	  public List getObjectList(int from, int count){
		  return super.getObjectList((String)sqlbase.get("delservicesGetObjectsList"), from, count);
	  }
	

	public IDataObject updateObject(IDataObject obj) {
		return null;
	}

}
