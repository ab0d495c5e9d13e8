/*
 * Defines the data API keyed by class name that both AbstractWebDataAPI and the RMI client
 * implement. Each call names an object class and passes request Properties or a data object, and
 * init and deInit bracket its use.
 */
package com.evvitro.advertising.dataapi;

import java.util.List;
import java.util.Properties;

public interface IWebDataAPI { 
  /**
   * Storage codes that AbstractWebDataAPI.objtoint returns for matching class names. All values
   * are distinct and non-negative, so -1 from it means no match.
   */
  public static final int BANNERS = 0;
  public static final int BANNER = 1;
  public static final int SERVICES = 2;
  public static final int SERVICE = 3;
  public static final int DELSERVICES = 4;
  public static final int DELBANNERS = 5;
  public static final int CLICKSERVICES = 6;
  public static final int OPERATORS = 7;
  public static final int PREFIXES = 8;
  public static final int REGIONS = 9;
  
  public Integer getObjectsCount(String name, Properties props) throws Exception;

  public List getObjectsList(String name, Properties props, int retcount)  throws Exception;

  public Object getObject(String name, Properties props)  throws Exception;

  public Object addObject(String name, Object newdobj)  throws Exception;
  
  public Object updateObject(String name, Object newdobj) throws Exception;

  public Object deleteObject(String name, Properties props) throws Exception;
  
  public boolean init(Properties initProps) throws Exception;

  public boolean deInit() throws Exception ;
}
