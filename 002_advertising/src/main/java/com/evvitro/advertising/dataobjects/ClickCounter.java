/*
 * Holds one subscriber's click count and the end of its counting period, bound to an owning
 * AdvDataObject whose object id is kept in step with ownerId. The values move between the object,
 * a string map and a CLICK XML element by name, using the clickflds table. setField and getField
 * dispatch on a name's position in that table, and the map, XML and string forms are all built on
 * top of them. The constructors that take an owner reject null with a NullPointerException.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.util.Loggers;

import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * ClickCounter information for sms-click period restriction
 */
public class ClickCounter implements Cloneable, IDataObject, Serializable {

  private static final long serialVersionUID = 1;

  protected static Logger logger = Loggers.loggerDataAPI;

  /**
   * These names are the map keys and XML attribute names. setField and getField dispatch on a
   * name's position here: 0 is abonent, 1 is clickCounter and 2 is endPeriod.
   */
  public static final String clickflds[] ={
     "abonent","clickCounter","endPeriod"};

  /**
   * clickCounter field
   */
  private int clickCounter;
  /**
   * endPeriod field
   */
  private long endPeriod;

  private String abonentNumber = null;

  private AdvDataObject owner = null;

  /**
   * Kept in step with the owner's object id by setOwner and setOwnerId. It stays 0 until one of
   * those, or the three- or four-argument constructor, sets it.
   */
  private int ownerId = 0;
  private int abonentId = 0;

  public int getClickCounter() {
    return clickCounter;
  }

  public void setClickCounter(int clickCounter) {
    this.clickCounter = clickCounter;
  }

  public long getEndPeriod() {
    return endPeriod;
  }

  public void setEndPeriod(long endPeriod) {
    this.endPeriod = endPeriod;
  }

  public ClickCounter() {
    clickCounter = 0;
    endPeriod = 0;
  }

  /**
   * Does a linear search of clickflds. Unknown names, and null (equals on null is false), return
   * -1, which falls into the default branch of setField and getField.
   */
  private int getFldIndex(String fldName){
     int res = -1;
     for (int i = 0; i < clickflds.length; i++)
        if (clickflds[i].equals(fldName)){
           res = i;
           break;
        }
     return res;
  }

  /**
   * A known name returns true even when the value is null or empty, and the field is then left
   * unchanged. Numeric fields are parsed from value.toString(), so text like "12a" throws
   * NumberFormatException. An unknown name returns false.
   */
  public boolean setField(String fieldName, Object value){
    boolean res = true;
    switch(getFldIndex(fieldName)){
     case 3:
       if ((value != null)&&(value.toString().length() > 0))
      	setOwnerId(Integer.parseInt(value.toString()));
       break;
     case 0:
       if ((value != null)&&(value.toString().length() > 0))
      	this.abonentNumber = value.toString();
       break;
     case 1:
       if ((value != null)&&(value.toString().length() > 0))
      	clickCounter = Integer.parseInt(value.toString());
       break;
     case 2:
       if ((value != null)&&(value.toString().length() > 0))
      	endPeriod = Long.parseLong(value.toString());
       break;
     default:
        res = false;
        break;
    }
    return res;
  }

  /**
   * Returns each value as a String, or null for unknown names; abonent itself may be null.
   * toHashMap and toXML are built on this string form.
   */
  public Object getField(String fieldName){
     String res = null;
	     switch(getFldIndex(fieldName)){
	     case 3:
	    		res = String.valueOf(getOwnerId());
	    		break;
	     case 0:
	    		res = this.abonentNumber;
        		break;
	     case 1:
	    		res = String.valueOf(clickCounter);
	    		break;
	     case 2:
	    		res = String.valueOf(endPeriod);
	    		break;
		 default:
	    		res = null;
	    	break;
	    }
     return res;
  }

  /**
   * This constructor leaves ownerId at 0 rather than reading it from the owner. setOwner or
   * setOwnerId must fill it in later.
   */
  public ClickCounter(int clickCounter, long endPeriod, AdvDataObject owner, String abonentNumber, int abonentId) {

     if (null == owner) {
        throw new NullPointerException("Owner must be set");
     }

     this.owner = owner;
     this.clickCounter = clickCounter;
     this.endPeriod = endPeriod;
     this.abonentNumber = abonentNumber;
     this.abonentId = abonentId;
  }
  
  public ClickCounter(int clickCounter, long endPeriod,
			AdvDataObject owner, String abonentNumber) {

		if (null == owner) {
			throw new NullPointerException("Owner must be set");
		}

		this.owner = owner;
		this.ownerId = owner.getObjectId();
		this.clickCounter = clickCounter;
		this.endPeriod = endPeriod;
		this.abonentNumber = abonentNumber;
	}
  
  public ClickCounter(int clickCounter, long endPeriod, AdvDataObject owner) {

		if (null == owner) {
			throw new NullPointerException("Owner must be set");
		}

		this.owner = owner;
		this.ownerId = owner.getObjectId();
		this.clickCounter = clickCounter;
		this.endPeriod = endPeriod;
	}

  /**
   * Makes a shallow copy, so the copy shares the same owner object and setOwnerId on either one
   * rewrites that single owner's id. Returns null if cloning fails.
   */
  public Object clone (){
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      logger.error(ex);
    }
    return null;
  }

  public int getOwnerId() {
    return ownerId;
  }

  /**
   * Also writes through to the owner's object id, so with an Operator as owner this changes its
   * operatorId.
   */
  public void setOwnerId(int ownerId) {
    this.ownerId = ownerId;
    if (null != owner)
       owner.setObjectId(ownerId);
  }

  /**
   * Uses post-increment: with clickCounter at 4 this returns 4 and leaves the field at 5.
   * decCounter mirrors this.
   */
  public int incCounter(){
      return clickCounter++;
  }

  public int decCounter(){
      return clickCounter--;
  }

  public String getAbonentNumber() {
    return abonentNumber;
  }

  public void setAbonentNumber(String abonentNumber) {
    this.abonentNumber = abonentNumber;
  }

  /**
   * Ignores this instance and returns a new ClickCounter with no owner. Keys that are missing or
   * mapped to null leave the defaults of 0 and null in place.
   */
  public Object setFromHashMap(Map hash)throws ParseException {
    ClickCounter click = new ClickCounter();
    Object fieldValue = null;

  	for(int i = 0; i < clickflds.length; i++){
  	  fieldValue = hash.get(clickflds[i]);
      click.setField(clickflds[i],fieldValue);
  	}
    return click;
	}

  /**
   * Reads only attributes named in clickflds and trims each before setField, so " 7 " is stored as
   * 7. Absent attributes keep their defaults.
   */
  public Object setFromXML(Node node) {
    ClickCounter click = new ClickCounter();
    String strValue = null;
    NamedNodeMap attrs = node.getAttributes();
    Node attr = null;
    for(int i = 0; i < clickflds.length; i++){
      if ((attr = attrs.getNamedItem(clickflds[i])) != null){
        strValue = attr.getNodeValue();
        if (strValue != null){
            strValue = strValue.trim();
            click.setField(clickflds[i],strValue);
        }
      }
    }
    return click;
  }

  public HashMap toHashMap (){
    HashMap hash = new HashMap();
    for(int i = 0; i < clickflds.length; i++){
      hash.put(clickflds[i],getField(clickflds[i]));
    }
    return hash;
  }


  /**
   * For example, abonent "123", clickCounter 2 and endPeriod 500 give <CLICK abonent="123"
   * clickCounter="2" endPeriod="500"></CLICK>. Attribute order follows clickflds.
   */
  public String toXML (){
      String strValue = null;
      String xmlStr = "<CLICK";
      for(int i = 0; i < clickflds.length; i++){
         strValue = getField(clickflds[i]).toString();
         xmlStr += " "+clickflds[i]+"=\""+strValue+"\"";
      }
      xmlStr += "></CLICK>";
      return xmlStr;
  }


  /**
   * Supply some sort of string representation for this
   * ClickCounter.Primarily for debug purposes.
   */
  public String toString (){
     StringBuffer sb = new StringBuffer(512);
     sb.append(" number="); sb.append(abonentNumber);
     sb.append(" ownerId="); sb.append(getOwnerId());
     sb.append(" clickCounter="); sb.append(clickCounter);
     sb.append(" endPeriod="); sb.append(endPeriod);
     return sb.toString();
  }

	public AdvDataObject getOwner() {
		return owner;
	}

  /**
   * Pulls ownerId from the new owner. Passing null clears the reference but keeps the old ownerId.
   */
  public void setOwner(AdvDataObject owner) {
		this.owner = owner;
		if (null != owner)
			ownerId = owner.getObjectId();
	}

	public int getAbonentId() {
		return abonentId;
	}

	public void setAbonentId(int abonentId) {
		this.abonentId = abonentId;
	}
}
