/*
 * Declares the persistence operations one storage offers for one kind of data object. These are
 * add, update, delete and fetch by an integer or string key, counting, paged listing and
 * per-object counters, with init and release around its use. AbstractWebDataAPI picks an
 * implementation by class name and calls these methods with keys parsed from request properties.
 */
package com.evvitro.advertising.dataapi;

import java.util.List;
import java.util.Properties;

/**
 * <code>IDataObjectStorage</code> - implement this interface to add new persistance
 * managers for each data object at the system
 * 
 * 
 */
public interface IDataObjectStorage {

  public IDataObject updateObject(IDataObject dobj);

  public IDataObject addObject(IDataObject dobj);

  public IDataObject deleteObject(IDataObject dobj);

  public void deleteObject(int key);

  public void deleteObject(String key);

  public IDataObject getObject(int key);

  public IDataObject getObject(String key);

  public int getObjectCount();

  public abstract List getObjectList(int startframe, int endframe);
  
  public void incObjectCounter(String recobjname,int id);
  public void incObjectCounter(String recobjname,String id);
  public void incObjectCounter(String recobjname,IDataObject dobj);

  public void decObjectCounter(String recobjname,int id);
  public void decObjectCounter(String recobjname,String id);
  public void decObjectCounter(String recobjname,IDataObject dobj);

  public boolean init(Properties initProps);

  public boolean release();
}
