/*
 * Carries the values of one request as a serializable bean: a subscriber string (abonent), banner,
 * operator and service ids, two long timing values, and transport type, maximum length and
 * character set codes. Each field has a plain getter and setter with no checks. Numeric fields
 * start at zero and abonent at null until set.
 */
package com.evvitro.advertising.dataobjects;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class Query implements Serializable, Cloneable
{
  protected static Logger logger = Logger.getLogger(Query.class);
  private static final long serialVersionUID = -4499267961902148234L;
  private String abonent = null;
  private int bannerId = 0;
  private int operatorId = 0;
  private int serviceId = 0;
  private long executed = 0;
  private long lifeTime = 0;
  private int transportType = 0;
  private int maxLen = 0;
  private int charSet = 0;
  public String getAbonent()
  {
    return abonent;
  }

  public void setAbonent(String abonent)
  {
    this.abonent = abonent;
  }

  public int getBannerId()
  {
    return bannerId;
  }

  public void setBannerId(int bannerId)
  {
    this.bannerId = bannerId;
  }

  public int getCharSet()
  {
    return charSet;
  }

  public void setCharSet(int charSet)
  {
    this.charSet = charSet;
  }

  public long getExecuted()
  {
    return executed;
  }

  public void setExecuted(long executed)
  {
    this.executed = executed;
  }

  public long getLifeTime()
  {
    return lifeTime;
  }

  public void setLifeTime(long lifeTime)
  {
    this.lifeTime = lifeTime;
  }

  public int getMaxLen()
  {
    return maxLen;
  }

  public void setMaxLen(int maxLen)
  {
    this.maxLen = maxLen;
  }

  public int getOperatorId()
  {
    return operatorId;
  }

  public void setOperatorId(int operatorId)
  {
    this.operatorId = operatorId;
  }

  public int getServiceId()
  {
    return serviceId;
  }

  public void setServiceId(int serviceId)
  {
    this.serviceId = serviceId;
  }

  public int getTransportType()
  {
    return transportType;
  }

  public void setTransportType(int transportType)
  {
    this.transportType = transportType;
  }

  /**
   * Returns a field-by-field copy of the query; if super.clone throws CloneNotSupportedException
   * it logs the error and returns null, so a caller that casts the result must be ready for null.
   */
  public Object clone()
  {
    Query q = null;
    try {
      q = (Query)super.clone();
      // abonent is copied into a new String only when it is set, so a null subscriber stays null
      // in the copy.
      if (getAbonent() != null)
        q.setAbonent(new String(abonent));
    }
    catch (CloneNotSupportedException e)
    {
      logger.error(e);
    }
    return q;
  }
  public Object getField(String fieldName) {
    return null;
  }
  public boolean setField(String fieldName, Object object) {
    return false;
  }
}
