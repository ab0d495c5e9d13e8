/*
 * Carries the parameters of one banner selection request: the subscriber, two time values, the
 * transport type, length and character-set limits, and the chosen banner, operator and service
 * ids. It is a plain holder with getters and setters and no logic between fields. getField and
 * setField are inert, so the generic name-based access used elsewhere gets nothing from it.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.util.Loggers;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Banner query for banner selection
 */
public class Query implements Serializable, Cloneable{

	protected static Logger logger = Loggers.loggerDataAPI;

	private static final long serialVersionUID = -4499267961902148234L;
	/**
	 * абонент
	 */
	private String abonent = null;
	/**
	 * executed время проверки на показ рекламы
	 */
	private long executed = 0;
	/**
	 * lifeTime время до которого рекламу показывать не будем
	 */
	private long lifeTime = 0;
	/**
	 * transportType тип транспорта (SMS, Push, WAP)
	 */
	private int transportType = 0;
	/**
	 * maxLen максимальная длина сообщения
	 */
	private int maxLen = 0;
	/**
	 * charSet тип кодировки (ansi/unicode, ascii)
	 */
	private int charSet = 0;
	/**
	 * bannerId id выбранной кампании/баннера
	 */
	private int bannerId = 0;

	/**
	 * Operator and service ids default to 0 like the other ints, so an unset id reads the same as
	 * an id of 0.
	 */
	private int operatorId = 0;
	private int serviceId = 0;
	
	public String getAbonent() {
		return abonent;
	}

	public void setAbonent(String abonent) {
		this.abonent = abonent;
	}

	public int getBannerId() {
		return bannerId;
	}

	public void setBannerId(int bannerId) {
		this.bannerId = bannerId;
	}

	public int getCharSet() {
		return charSet;
	}

	public void setCharSet(int charSet) {
		this.charSet = charSet;
	}

	public long getExecuted() {
		return executed;
	}

	public void setExecuted(long executed) {
		this.executed = executed;
	}

	public long getLifeTime() {
		return lifeTime;
	}

	public void setLifeTime(long lifeTime) {
		this.lifeTime = lifeTime;
	}

	public int getMaxLen() {
		return maxLen;
	}

	public void setMaxLen(int maxLen) {
		this.maxLen = maxLen;
	}

	public int getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public int getTransportType() {
		return transportType;
	}

	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}

	/**
	 * The copy shares no mutable state, because the only reference field, abonent, is duplicated
	 * and all other fields are primitives. Returns null if cloning fails.
	 */
	public Object clone (){
	    Query q = null;
	    try {
	      q = (Query) super.clone();
	      if (null != getAbonent())
	    	  q.setAbonent(new String(abonent));
	    } catch (CloneNotSupportedException ex) {
            logger.error(ex);
	    }
	    return q;
	  }
	  
	/**
	 * Always returns null, whatever the name. setField below likewise always returns false and
	 * changes nothing.
	 */
	public Object getField(String fieldName){
		String strValue = null;
		return strValue;
	}

	public boolean setField(String fieldName, Object value){
	    boolean rc = false;
	    return rc;
	}
}
