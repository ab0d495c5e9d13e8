/*
 * Models one service with an id, state, name, short name and an attached Restriction, and moves it
 * between a JDBC row, a map, XML and a string. setFromResultSet, setFromHashMap and setFromXML
 * each build a new Service and read its restriction from the same source, so a service and its
 * restriction travel together. toHashMap, toXML and toString write both of them back out. The
 * fields listed in servicefields are what getDescriptor hands to the base class.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.db2dataapi.AServiceSqlIndexInfo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
  Service - data class, wich meant information about services

 */
public class Service extends AdvDataObject implements IDataObject, Serializable, Cloneable
{
  
  private static final long serialVersionUID = 7930957392532646948L;

  protected int state  = 0;
  /**
   * Stays -1 until an id is read or set; getObjectId and setObjectId read and write this same
   * field.
   */
  protected int serviceId = -1;

  /**
   * Defaults to "", and setFromResultSet also turns a SQL NULL into "", so a service read from a
   * row never has a null name or short name.
   */
  protected String name = "";
  protected String shortName = "";

  protected Restriction restriction = null;
  protected boolean controlReadOnly = false;

  public boolean isControlReadOnly()
  {
    return controlReadOnly;
  }

  public void setControlReadOnly(boolean isReadOnly)
  {
    this.controlReadOnly = isReadOnly;
  }

  public Service()
  {
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }


  public Restriction getRestriction()
  {
    return restriction;
  }

  public void setRestriction(Restriction restriction)
  {
    this.restriction = restriction;
  }

  public int getServiceId()
  {
    return serviceId;
  }

  public void setServiceId(int serviceId)
  {
    this.serviceId = serviceId;
  }

  /**
   * Reads each column at the 1-based position held in info. With ASqlIndexBase.serviceSchema1, for
   * example, the id comes from column 1, state from 3, name from 6, short name from 7 and the
   * restriction from 9 to 21. Any SQLException, including one caused by a position still at -1, is
   * logged and null is returned, so callers must check for null.
   */
  public static Service setFromResultSet(ResultSet rs,AServiceSqlIndexInfo info)
  {
    Service serv = new Service();
    Restriction rest = null;
    try
    {
      serv.setServiceId(rs.getInt(info.serviceId));

      serv.state = rs.getInt(info.state);

      serv.setName(rs.getString(info.name));
      if(serv.name == null)
        serv.name = "";

      serv.setShortName(rs.getString(info.shortName));
      if(serv.getShortName() == null)
        serv.setShortName("");
      rest = Restriction.setFromResultSet(rs, info.restrictionInfo);

    }
    catch(SQLException sql)
    {
      logger.error(sql);
      return null;
    }
    serv.setRestriction(rest);
    return serv;
  }

  /**
   * The restriction's entries go into the same map as the service's, so a restriction must be set
   * before this is called.
   */
  public HashMap toHashMap()
  {
    HashMap hmap = new HashMap();
    putToHashMap(hmap);
    getRestriction().putToHashMap(hmap);
    return hmap;
  }

  /**
   * Emits one empty element whose attributes are the service's followed by the restriction's, in
   * the form <SERVICE serviceAttributes restrictionAttributes></SERVICE>. setFromXML reads both
   * sets back from that one node. A restriction must be set first.
   */
  public String toXML()
  {
    StringBuffer str = new StringBuffer("<SERVICE");
    str = str.append(" ").append(toXMLattributes());
    Restriction rest = getRestriction();
    str = str.append(" ").append(rest.toXMLattributes());
    str = str.append("></SERVICE>");
    return str.toString();
  }

  /**
   * Leaves this object untouched and returns a new Service, with its restriction built from the
   * same map.
   */
  public Object setFromHashMap(Map hmap) throws ParseException
  {
    Service serv = new Service();
    serv.getFromHashMap(hmap);
    serv.setRestriction((Restriction)new Restriction().setFromHashMap(hmap));
    return serv;
  }

  /**
   * Like setFromHashMap, returns a new Service and reads the restriction from the attributes of
   * the same node.
   */
  public Object setFromXML(Node node)
  {
    Service serv = new Service();
    serv.getFromXML(node);

    Restriction rest = new Restriction();

    rest.getFromXML(node);

    serv.setRestriction(rest);
    return serv;
  }

  /**
   * Needs a non-null restriction, whose text is appended after the service fields.
   */
  public String toString()
  {
      StringBuffer buf = new StringBuffer(1024);
      buf.append(" serviceId=");
      buf.append(String.valueOf(getServiceId()));
      buf.append(" name=");
      buf.append(String.valueOf(getName()));
      buf.append(" shortname=");
      buf.append(String.valueOf(getShortName()));
      Restriction rest = getRestriction();
      buf.append(" ");
      buf.append(rest.toString());
      return buf.toString();
  }

  /**
   * super.clone copies fields shallowly, so the restriction is cloned too and the copy does not
   * share it with this object. If cloning is refused, the error is logged and null is returned.
   */
  public Object clone()
  {
    Object serv =null;
    try
    {
      serv = super.clone();
      if(getRestriction() != null)
        ((Service)serv).setRestriction((Restriction)getRestriction().clone());
      if(getName() != null)
        ((Service)serv).setName(new String(getName()));
      if(getShortName() != null)
        ((Service)serv).setShortName(new String(getShortName()));
    }
    catch(java.lang.CloneNotSupportedException clone)
    {
      logger.error(clone);
    }
    return serv;
  }

  public int getState() {
    return state;
  }

  public Integer getStateInteger() {
    return new Integer(state);
  }

  public void setState(int state) {
    this.state = state;
  }

  public String getShortName() {
    return shortName;
  }

  public void setShortName(String name) {
    shortName = name;
  }

  protected AdvFieldDescriptor[] getDescriptor() {
    return servicefields;
  }

  protected AbstractTranslator getTranslator() {
    return null;
  }

  public int getObjectId() {
    return serviceId;
  }

  public void setObjectId(int objectId) {
    serviceId = objectId;
  }


  /**
   * Lists the service fields handed to the base class through getDescriptor; restriction and
   * controlReadOnly are not among them.
   */
  private static final AdvFieldDescriptor [] servicefields = {
    new AdvFieldDescriptor("serviceId", false),
    new AdvFieldDescriptor("name", false),
    new AdvFieldDescriptor("shortName", false),
    new AdvFieldDescriptor("state", false),
    };
}
