/*
 * Holds one restriction record: time-of-day bounds, period settings, maximum counts, the running
 * counts and the last click time, plus two on/off flags stored as ints. Values come from a JDBC
 * row, a string map or an XML node, and go back out as a map, a RESTRICTION element or a debug
 * string. The map and XML paths run through inherited helpers driven by restfields and the shared
 * translator. The running counts are changed in place by the increase and decrease methods.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.db2dataapi.ARestrictionSqlIndexInfo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Restriction information
 * 
 */
public class Restriction extends AdvDataObject implements Serializable, Cloneable{

	private static final long serialVersionUID = 8203641860917519701L;

	/**
	 * A single translator instance is shared by every Restriction and returned by getTranslator.
	 */
	private static final AbstractTranslator restrictionTranslator = 
		new TranslatorRestriction ();
	
	protected int restrictionId = 0;
	protected long lastClickTime = 0;
	protected int period = 0;
	protected long beginTime = 0;
	/**
	 * The default window runs from beginTime 0 to endTime 86,400,000 ms (24 h × 60 min × 60 s ×
	 * 1000 ms), one full day.
	 */
	protected long endTime = 24*60*60*1000;
	protected long periodBetween = 0;
	protected int countForPeriod = 0;
	/**
	 * Both maximums start at -1 rather than 0 until a row, map or setter supplies a value.
	 */
	protected int maxCount = -1;
	protected int maxCountForPeriod = -1;
	protected int currentCount = 0;
	/**
	 * Stored as ints so the database value passes straight through. Any positive value, 2 for
	 * instance, reads as true in isPeriodRestriction, and the boolean setters write 1 or 0.
	 */
	protected int periodRestriction = 0;
	protected int countersRestriction = 0;
	/**
	 * Not listed in restfields, so it never travels through maps or XML. setFromHashMap raises it
	 * only while it fills its copy.
	 */
	protected boolean controlReadOnly = false;

    /**
     * Has twelve entries, covering every value field except controlReadOnly.
     */
    private static final AdvFieldDescriptor[] restfields = {
      new AdvFieldDescriptor ("restrictionId", false),
      new AdvFieldDescriptor ("lastClickTime", true),
      new AdvFieldDescriptor ("period", false),
      new AdvFieldDescriptor ("beginTime", false),
      new AdvFieldDescriptor ("endTime", false),
	  new AdvFieldDescriptor ("periodBetween", false),
	  new AdvFieldDescriptor ("countForPeriod", true),
	  new AdvFieldDescriptor ("maxCountForPeriod", false),
	  new AdvFieldDescriptor ("maxCount", false),
	  new AdvFieldDescriptor ("currentCount", true),
	  new AdvFieldDescriptor ("periodRestriction", false),
	  new AdvFieldDescriptor ("countersRestriction", false)
    };

	/**
	 * Has no lower bound, so repeated calls can take currentCount below zero;
	 * decreaseCountForPeriod behaves the same way.
	 */
	public void decreaseCurrentCount() {
		currentCount--;
	}
	
	public void decreaseCountForPeriod() {
		countForPeriod--;
	}
	
	public long getBeginTime() {
		return beginTime;
	}
	
	public int getCountForPeriod() {
		return countForPeriod;
	}
	
	public int getCurrentCount() {
		return currentCount;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public long getLastClickTime() {
		return lastClickTime;
	}
	
	public int getMaxCount() {
		return maxCount;
	}
	
	public int getMaxCountForPeriod() {
		return maxCountForPeriod;
	}
	
	public int getPeriod() {
		return period;
	}
	
	public long getPeriodBetween() {
		return periodBetween;
	}
	
	public int getRestrictionId() {
		return restrictionId;
	}
	
	public void increaseCountForPeriod() {
		countForPeriod++;
	}
	
	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}
	
	public void setCountForPeriod(int countForPeriod) {
		this.countForPeriod = countForPeriod;
	}
	
	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public void setLastClickTime(long lastClickTime) {
		this.lastClickTime = lastClickTime;
	}
	
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	
	public void setMaxCountForPeriod(int maxCountForPeriod) {
		this.maxCountForPeriod = maxCountForPeriod;
	}
	
	public void setPeriod(int period) {
		this.period = period;
	}
	
	public void setPeriodBetween(long periodBetween) {
		this.periodBetween = periodBetween;
	}
	
	public void setRestrictionId(int restrictionId) {
		this.restrictionId = restrictionId;
	}
	
	public void increaseCurrentCount() {
		currentCount++;
	}

	public Restriction (){
		super();
	}

	/**
	 * Static factory that reads one row by the column indexes in ri. TIME columns become
	 * milliseconds through java.sql.Time.getTime, and a null lastClickTime timestamp becomes 0.
	 * Any SQLException is logged and yields null, which Operator.setFromResultSet treats as no
	 * restriction.
	 */
	public static Restriction setFromResultSet (ResultSet rs, ARestrictionSqlIndexInfo ri){
		Restriction newRest = null;
		try {
			newRest = new Restriction ();
			newRest.restrictionId = rs.getInt(ri.restrictionId);
			newRest.beginTime = rs.getTime(ri.beginTime).getTime();
			newRest.endTime = rs.getTime(ri.endTime).getTime();
			newRest.maxCountForPeriod = rs.getInt(ri.maxCountForPeriod);
			newRest.periodBetween = rs.getTime(ri.periodBetween).getTime();
			newRest.maxCount = rs.getInt(ri.maxCount);
			newRest.currentCount = rs.getInt(ri.currentCount);
			Timestamp tmstmp = rs.getTimestamp(ri.lastClickTime);
			if (null == tmstmp)
				newRest.lastClickTime = 0;
			else
				newRest.lastClickTime = tmstmp.getTime();
			newRest.countForPeriod = rs.getInt(ri.countForPeriod);
			newRest.period = rs.getInt(ri.period);
			newRest.periodRestriction = rs.getInt(ri.periodRestriction);
			newRest.countersRestriction = rs.getInt(ri.countersRestriction);
		} catch (SQLException e) {
			logger.error(e);
			newRest = null;
		}
		return newRest;
	}

	public boolean isControlReadOnly() {
		return controlReadOnly;
	}

	public void setControlReadOnly(boolean newControlSet) {
		this.controlReadOnly = newControlSet;
	}

	/**
	 * Restriction as value object
	 */
	public Object setFromHashMap (Map hash){
	  // Starts from a copy of this restriction, so anything the map does not change keeps this
	  // object's values. The flag is lowered again before the copy is returned.
	  Restriction curRestriction = (Restriction)clone();
	  curRestriction.controlReadOnly = true;
	  curRestriction.getFromHashMap(hash);
	  curRestriction.controlReadOnly = false;
	  return curRestriction;
	}

	/**
	 * Unlike setFromHashMap, this starts from a new default Restriction rather than from this one.
	 */
	public Object setFromXML (Node node){
		Restriction curRestriction = new Restriction ();
		curRestriction.getFromXML(node);
		return curRestriction;
	}

	/**
	 * Supply some sort of string representation for this
	 * Restriction.Primarily for debug purposes.
	 */
	public String toString (){
		// Time values are formatted through java.sql.Time and Timestamp, so they print as clock
		// times in the JVM's default time zone. A lastClickTime of 0 prints as the epoch instant.
		StringBuffer sb = new StringBuffer(1024);
		sb.append(" restrictionId=");sb.append(restrictionId);
		sb.append(" lastClickTime=");sb.append(new Timestamp(lastClickTime).toString());
		sb.append(" period=");sb.append(new Time (period).toString());
		sb.append(" beginTime=");sb.append(new Time (beginTime).toString());
		sb.append(" endTime=");sb.append(new Time (endTime).toString());
		sb.append(" periodBetween=");sb.append(new Time (periodBetween).toString());
		sb.append(" countForPeriod="); sb.append(countForPeriod);
		sb.append(" maxCountForPeriod="); sb.append(maxCountForPeriod);
		sb.append(" maxCount="); sb.append(maxCount);
		sb.append(" currentCount="); sb.append(currentCount);
		sb.append(" periodRestriction="); sb.append(isPeriodRestriction());
		sb.append(" countersRestriction="); sb.append(isCountersRestriction());
		return sb.toString();
	}

	/**
	 * Makes a shallow copy. The fields declared here are all primitives, so the copy's counters
	 * change independently. Returns null if cloning fails.
	 */
	public Object clone (){
		Restriction rc = null;
		try {
			rc = (Restriction) super.clone();
		} catch (CloneNotSupportedException ex) {
			logger.error(ex);
		}
		return rc;
	}

	public boolean isCountersRestriction() {
		return countersRestriction > 0;
	}

	public void setCountersRestriction(boolean b) {
		if (b) countersRestriction = 1; else countersRestriction = 0; 
	}	

	public boolean isPeriodRestriction() {
		return periodRestriction > 0;
	}

	public void setPeriodRestriction(boolean b) {
		if (b) periodRestriction = 1; else periodRestriction = 0; 
	}

	public String toXML (){
		StringBuffer sb = new StringBuffer(1024);
		sb.append("<RESTRICTION ");
		sb.append(toXMLattributes());
		sb.append(" ></RESTRICTION>");
		return sb.toString();
	}

	public HashMap toHashMap (){
		HashMap hash = new HashMap();
		putToHashMap(hash);
		return hash;
	}

    protected AdvFieldDescriptor[] getDescriptor (){
     return restfields;
    }
    
	protected AbstractTranslator getTranslator (){
	     return restrictionTranslator;
	}
	
	/**
	 * restrictionId serves as the generic object id, and setObjectId writes it back.
	 */
	@Override
	public int getObjectId (){
	     return restrictionId;
	}

	/**
	 * A restriction holds no nested restriction, so this always returns null.
	 */
	@Override
	public Restriction getRestriction() {
		return null;
	}
	
	@Override
	public void setObjectId (int id){
		restrictionId = id;
	}
}
