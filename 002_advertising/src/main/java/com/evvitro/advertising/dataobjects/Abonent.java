/*
 * Holds a subscriber's number and numeric id together with a Restriction and three optional click
 * counters. Conversion to and from maps and XML goes through the descriptor-driven helpers of
 * AdvDataObject. Only number and abonentId are listed there, so the click counters never appear in
 * either form. The restriction is converted separately and written into the same map or XML
 * element.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.util.Loggers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class Abonent extends AdvDataObject implements IDataObject, Serializable, Cloneable {
  protected static Logger logger = Loggers.loggerDataAPI;
 
  private static final long serialVersionUID = 2149382682971300842L;

  /**
   * Deep-copied by clone, and read from the same map or node as the abonent's own fields.
   */
  private Restriction restriction = null;

  /**
   * -1 marks an abonent whose id has not been set; getObjectId and getAbonentId both return this
   * field.
   */
  protected int abonentId = -1;

  /**
   * Both entries are read-only, so while controlReadOnly is on, setField refuses to write either
   * of them.
   */
  private static final AdvFieldDescriptor abonentflds[] = { new AdvFieldDescriptor("number", true),
      new AdvFieldDescriptor("abonentId", true) };

  private ClickCounter operatorClickCounter = null;

  private ClickCounter serviceClickCounter = null;

  private ClickCounter bannerClickCounter = null;

  protected String number = null;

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

  public void setRestriction(Restriction rstr) {
    restriction = rstr;
  }

  /**
   * The number string and the restriction are copied so the clone can be changed without touching
   * this object; super.clone leaves the click counters shared between the two.
   */
  public Object clone() {
    Abonent x = null;
    try {
      x = (Abonent) super.clone();
      if (number != null)
        x.number = new String(number);
      if (getRestriction() != null)
        x.setRestriction((Restriction) getRestriction().clone());
    } catch (CloneNotSupportedException e) {
      logger.error(e);
    }
    return x;
  }

  public String toXML() {
    String x = "<ABONENT" + " " + toXMLattributes();
    Restriction rstr = getRestriction();
    x += (" " + rstr.toXMLattributes());
    x += "></ABONENT>";
    return x;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(512);
    sb.append(" number=");
    sb.append(getAbonentNumber());
    Restriction rstr = getRestriction();
    if (rstr != null)
      sb.append(rstr.toString());
    return sb.toString();
  }

  /**
   * Builds a new Abonent rather than changing this one. With read-only control on and both
   * descriptor entries read-only, getFromHashMap writes nothing, so number stays null and
   * abonentId stays -1; only the restriction comes from the map.
   */
  public Object setFromHashMap(Map m) {
    Abonent res = new Abonent();
    res.setControlReadOnly(true);
    res.getFromHashMap(m);
    res.setControlReadOnly(false);
    Restriction restriction = (Restriction) new Restriction().setFromHashMap(m);
    res.setRestriction(restriction);
    return res;
  }

  /**
   * Attributes named number and abonentId on the node set the fields through setField; missing
   * ones leave the defaults.
   */
  public Object setFromXML(Node node) {
    Abonent res = new Abonent();
    res.getFromXML(node);
    Restriction restriction = (Restriction) new Restriction().setFromXML(node);
    res.setRestriction(restriction);
    return res;
  }

  public HashMap toHashMap() {
    HashMap h = new HashMap();
    putToHashMap(h);
    return h;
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
   * With no translator, setField and getField pass values through unchanged, so XML and map values
   * are plain toString forms.
   */
  protected AbstractTranslator getTranslator() {
    return null;
  }

  public int getAbonentId() {
    return abonentId;
  }

  public void setAbonentId(int abonentId) {
    this.abonentId = abonentId;
  }
}
