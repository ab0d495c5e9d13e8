/*
 * Holds a subscriber's number and id, together with a Restriction and three click counters, and
 * converts itself to and from maps and XML. The field descriptor lists only number and abonentId,
 * so AdvDataObject's reflective helpers move just those two. The restriction is handled separately
 * through its own setFromHashMap, setFromXML and toXMLattributes. Both set methods build and
 * return a new Abonent and leave this one unchanged.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.dataapi.IDataObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class Abonent extends AdvDataObject implements IDataObject, Serializable, Cloneable {

  /** Logger */
  protected static Logger logger = Logger.getLogger(Abonent.class);
  
  private static final long serialVersionUID = 2149382682971300842L;
  
  private Restriction restriction = null;
  
  /**
   * Stays -1 until an id is assigned. getObjectId, setObjectId, getAbonentId and setAbonentId all
   * read or write this one field.
   */
  protected int abonentId = -1;
  
  /**
   * Names here must match fields declared in this class, since AdvDataObject finds them with
   * getDeclaredField on the runtime class.
   */
  private static final AdvFieldDescriptor[] abonentflds = { new AdvFieldDescriptor("number", true),
      new AdvFieldDescriptor("abonentId", true) };

  private ClickCounter operatorClickCounter = null;

  private ClickCounter serviceClickCounter = null;
  
  private ClickCounter bannerClickCounter = null;
  
  protected String number = null;
  
  public Abonent() {
  }

  /**
   * Object unique ID in the system
   */
  public int getObjectId() {
    return abonentId;
  }
  
  public void setObjectId(int id) {
    abonentId = id;
  }

  
  public String getAbonentNumber() {
    return number;
  }
  
  public void setAbonentNumber(String number) {
    this.number = number;
  }
  
  public Restriction getRestriction() {
    return restriction;
  }
  
  public void setRestriction(Restriction restriction) {
    this.restriction = restriction;
  }

  public Object clone() {
    Abonent result = null;
    
    try {
      // super.clone copies fields shallowly, so the three click counters stay shared with the
      // original. number and the restriction are given their own copies.
      result = (Abonent) super.clone();
      if (number != null) result.number = new String(number);
      if (getRestriction()!=null) result.setRestriction((Restriction)getRestriction().clone());
    } catch (CloneNotSupportedException e) {
      // If cloning fails, the error is logged and null is returned.
      logger.error(e);
    } 
    
    return result;
  }

  public String toXML() {
    String result = "<ABONENT" + " " + toXMLattributes();
    Restriction r = this.getRestriction();

    // The restriction must be set beforehand, since its attributes are appended without a null
    // check. The element is written with an empty body.
    result += " " + r.toXMLattributes();
    result += "></ABONENT>";

    return result;
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer(512);
    
    buf.append(" number=");
    buf.append(getAbonentNumber());
    if (this.getRestriction() != null) buf.append(this.getRestriction().toString());
    
    return buf.toString();
  }

  public Object setFromHashMap(Map map) {
    Abonent result = new Abonent();
    // With controlReadOnly on, setField skips fields whose descriptor is read-only, so a form map
    // cannot overwrite them. The flag is turned off again before the restriction is read.
    result.controlReadOnly = true;
    
    result.getFromHashMap(map);

    result.controlReadOnly = false;
    result.setRestriction((Restriction) new Restriction().setFromHashMap(map));
    return result;
  }

  public Object setFromXML(Node node) {
    Abonent result = new Abonent();
    
    // No read-only check applies here: every descriptor field present as an attribute is set.
    result.getFromXML(node);
    result.setRestriction((Restriction) new Restriction().setFromXML(node));
    
    return result;
  }

  public HashMap toHashMap() {
    HashMap map = new HashMap();
    // Only number and abonentId go into the map, both as strings. The restriction and counters are
    // left out.
    putToHashMap(map);
    return map;
  }
  
  public ClickCounter getBannerClickCounter() {
    return bannerClickCounter;
  }


  
  public void setBannerClickCounter(ClickCounter bannerClickCounter) {
    this.bannerClickCounter = bannerClickCounter;
  }


  
  public ClickCounter getOperatorClickCounter() {
    return operatorClickCounter;
  }


  
  public void setOperatorClickCounter(ClickCounter operatorClickCounter) {
    this.operatorClickCounter = operatorClickCounter;
  }


  
  public ClickCounter getServiceClickCounter() {
    return serviceClickCounter;
  }


  
  public void setServiceClickCounter(ClickCounter serviceClickCounter) {
    this.serviceClickCounter = serviceClickCounter;
  }

  protected AdvFieldDescriptor[] getDescriptor() {
    return abonentflds;
  }

  /**
   * With no translator, field values pass through setField and getField with only string
   * conversion.
   */
  protected AbstractTranslator getTranslator() { return null; }

  public int getAbonentId() {
    return abonentId;
  }

  public void setAbonentId(int abonentId) {
    this.abonentId = abonentId;
  }

}
