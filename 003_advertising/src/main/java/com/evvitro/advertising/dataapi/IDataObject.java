package com.evvitro.advertising.dataapi;

import com.evvitro.advertising.dataobjects.Restriction;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * <code>IDataObject</code> - interface for all data objects used by the
 * system.
 * 
 */
public interface IDataObject {
  
  /**
   * Object state codes, 1 to 4.
   */
  public static final int STATE_ACTIVATED = 1;
  public static final int STATE_DEACTIVATED = 2;
  public static final int STATE_DELETED = 3;
  public static final int STATE_WORKFINISH = 4;
  
  /**
   * These share numbers with the state codes: MF_UPDATE equals STATE_ACTIVATED (1), and
   * MF_SOFT_DELETED equals STATE_DELETED (3).
   */
  public static final int MF_UPDATE = 1;
  public static final int MF_SOFT_DELETED = 3;
  
  /**
   * Convert object to <code>HashMap</code> containing data from object
   * @return HashMap
   */
  public HashMap toHashMap();
  
  /**
   * XML represtation of the object
   * @return XML document ready for sending into HTML
   */
  public String toXML();
  
  /**
   * Used to create object from XML structure
   * @param xmlNode XML node containing object attributes
   * @return object
   */
  public Object setFromXML(Node xmlNode);
  
  /**
   * Used to create object form request stored in HashMap
   * @param map HashMap structure filled by form attributes
   * @return object
   */
  public Object setFromHashMap(Map map) throws ParseException ;
  
  /**
   * Return the restriction of the object
   * @return restriction
   */
  public Restriction getRestriction();
  
  /**
   * Return object id
   * @return object id
   */
  public int getObjectId();
  
  /**
   * Set the object's ID
   * @param id
   */
  public void setObjectId(int id);

}
