/*
 * Pairs a prefix string with an operator id. clone gives the copy its own String. getField and
 * setField do nothing, returning null and false for every name.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.util.Loggers;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Prefix information
 * 
 */
public class Prefix implements Serializable, Cloneable {

	protected static Logger logger = Loggers.loggerDataAPI;

	private static final long serialVersionUID = -1542354575262219811L;
	/**
	 * prefix field
	 */
	private String prefix = null;
	/**
	 * operatorId field
	 */
	private int operatorId = 0;

	public int getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * On failure the caught exception is logged and null is returned instead of a copy.
	 */
	public Object clone() {
		Prefix p = null;
		try {
			p = (Prefix) super.clone();
			if (null != prefix)
				p.setPrefix(new String(prefix));
		} catch (CloneNotSupportedException ex) {
			logger.error(ex);
		}
		return p;
	}

	public Object getField(String fieldName) {
		return null;
	}

	public boolean setField(String fieldName, Object value) {
		return false;
	}

}
