/*
 * Routes requests that name an object class, such as "BANNERS", to the storage a subclass returns
 * from nametoStorage. Request Properties become a lookup key or start row through the shared
 * PropertyValues field. getObject, deleteObject and getObjectsList parse the properties first,
 * then call the storage with the integer key, the string key or the start row. Every call reuses
 * the one props field, so its values hold only until the next call parses new properties.
 */
package com.evvitro.advertising.dataapi;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class AbstractWebDataAPI implements IWebDataAPI {
  /** Logger */
  public static Logger logger = Logger.getLogger(AbstractWebDataAPI.class);
  
  /**
   * initValues resets this on each parse, except useIntKey, which changes only when a key or a
   * useIntKey property is present.
   */
  PropertyValues props = new PropertyValues();
  
  /**
   * Recognize storage from <code>name<code>, that returns static class
   * variable.
   * @param name 
   * @return storage constant, or -1 if the name is unknown
   */
  protected static final int objtoint(String name) {
    // Unknown names, and null, fail every test and leave -1.
    int result = -1;
    
    if ("BANNERS".equals(name)) result = BANNERS;
    else if ("SERVICES".equals(name)) result = SERVICES;
    else if ("SERVICE".equals(name)) result = SERVICE;
    else if ("DELSERVICES".equals(name)) result = DELSERVICES;
    else if ("DELBANNERS".equals(name)) result = DELBANNERS;
    else if ("OPERATORS".equals(name)) result = OPERATORS;
    else if ("REGIONS".equals(name)) result = REGIONS;
    
    return result;
  }
  
  /**
   * Return a storage for name of object
   * 
   * @param name name of the object class
   * @return IDataObjectStorage interface of found storage
   */
  protected abstract IDataObjectStorage nametoStorage(String name);

  public boolean deInit() throws Exception {
    return false;
  }
  
  public Object addObject(String name, Object dobj) throws Exception {
    IDataObjectStorage storage =  nametoStorage(name);
    // The object must implement IDataObject, or this cast throws ClassCastException.
    return storage.addObject((IDataObject) dobj);
  }

  public Object deleteObject(String name, Properties props) throws Exception {
    this.props.initValues(props, 0);
    IDataObjectStorage DataObjectStorage = nametoStorage(name);

    if (this.props.useIntKey) DataObjectStorage.deleteObject(this.props.intKey);
    else DataObjectStorage.deleteObject(this.props.strKey);

    return null;
  }

  public Object getObject(String name, Properties props) throws Exception {
    // Writing objectClass into the caller's Properties lets initValues drop serviceId for the
    // SERVICES and SERVICE classes. The caller's map keeps this entry afterwards.
    props.put("objectClass", name);
    this.props.initValues(props, 0);
    IDataObjectStorage DataObjectStorage = nametoStorage(name);
    
    if (this.props.useIntKey) return DataObjectStorage.getObject(this.props.intKey);
    else return DataObjectStorage.getObject(this.props.strKey);
  }

  public Integer getObjectsCount(String name, Properties props)  throws Exception {
    // The properties are not read, so the count covers the whole storage.
    IDataObjectStorage DataObjectStorage = nametoStorage(name);
    
    return new Integer(DataObjectStorage.getObjectCount());
  }

  public List getObjectsList(String name, Properties props, int retcount)  throws Exception {
    this.props.initValues(props, 0);
    IDataObjectStorage DataObjectStorage = nametoStorage(name);
    
    // startRow is 0 when neither _startRow nor cid is given.
    return DataObjectStorage.getObjectList(this.props.startRow, retcount);
  }
 
  public Object updateObject(String name, Object dobj)  throws Exception {
    return nametoStorage(name).updateObject((IDataObject) dobj);
  }

}
