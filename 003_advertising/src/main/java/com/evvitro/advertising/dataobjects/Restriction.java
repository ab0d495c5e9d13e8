/*
 * Holds click counters and time values loaded from a database row, a hash map or XML, with small
 * helpers that raise or lower the two counters. Conversion of its twelve fields goes through the
 * inherited AdvDataObject helpers, driven by restfields and by TranslatorRestriction, which
 * converts the timestamp, time and flag fields. The two restriction flags are stored as ints, as
 * read from the row, and exposed as booleans. Service embeds one Restriction and writes its fields
 * next to its own.
 */
package com.evvitro.advertising.dataobjects;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class Restriction extends AdvDataObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 8203641860917519701L;
	private static final AbstractTranslator restrictionTranslator = new TranslatorRestriction();
	/**
	 * lastClickTime, countForPeriod and currentCount are the only entries flagged true here.
	 */
	private static final AdvFieldDescriptor[] restfields = { new AdvFieldDescriptor("restrictionId", false),
			new AdvFieldDescriptor("lastClickTime", true), new AdvFieldDescriptor("period", false), new AdvFieldDescriptor("beginTime", false),
			new AdvFieldDescriptor("endTime", false), new AdvFieldDescriptor("periodBetween", false),
			new AdvFieldDescriptor("countForPeriod", true), new AdvFieldDescriptor("maxCountForPeriod", false), new AdvFieldDescriptor("maxCount", false),
			new AdvFieldDescriptor("currentCount", true), new AdvFieldDescriptor("periodRestriction", false), new AdvFieldDescriptor("countersRestriction", false)

	};
	/**
	 * ограничения по продолжительности
	 */
	protected int periodRestriction = 0;
	/**
	 * ограничения по счетчикам
	 */
	protected int countersRestriction = 0;
	protected int restrictionId = 0;
	protected long lastClickTime = 0;
	protected int period = 0;
	protected long beginTime = 0;
	/**
	 * Computed in int arithmetic: 1000*60*60*24 = 86,400,000 ms, well below Integer.MAX_VALUE,
	 * then widened to long.
	 */
	protected long endTime = 1000 * 60 * 60 * 24; // сутки
	protected long periodBetween = 0;
	// счетчик кликов
	protected int countForPeriod = 0;
	/**
	 * Both maxima stay at -1 unless a row, map or XML supplies a value.
	 */
	protected int maxCountForPeriod = -1;
	protected int maxCount = -1;
	protected int currentCount = 0;
	// флаг только для чтения
	protected boolean controlReadOnly = false;

	public Restriction() {
		super();
	}

	/**
	 * The counter helpers do no bounds checks, so decrements can take a counter below zero.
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

	/**
	 * columns holds twelve column indices in this fixed order: id, beginTime, endTime,
	 * maxCountForPeriod, periodBetween, maxCount, currentCount, lastClickTime, countForPeriod,
	 * period, periodRestriction, countersRestriction. Time columns are stored as their millisecond
	 * values. If any read throws SQLException, the error is logged and null is returned.
	 */
	public static Restriction setFromResultSet(ResultSet rs, int[] columns) {
		Restriction res = new Restriction();
		try {
			res.restrictionId = rs.getInt(columns[0]);
			res.beginTime = rs.getTime(columns[1]).getTime();

			res.endTime = rs.getTime(columns[2]).getTime();

			res.maxCountForPeriod = rs.getInt(columns[3]);

			res.periodBetween = (rs.getTime(columns[4]).getTime());

			res.maxCount = rs.getInt(columns[5]);

			res.currentCount = rs.getInt(columns[6]);

			Timestamp timestamp = rs.getTimestamp(columns[7]);
			// A NULL last-click timestamp is stored as 0.
			if (timestamp == null) {
				res.lastClickTime = 0;
			} else {
				res.lastClickTime = timestamp.getTime();
			}

			res.countForPeriod = rs.getInt(columns[8]);
			res.period = rs.getInt(columns[9]);

			// The flags keep the raw column value; isPeriodRestriction and isCountersRestriction
			// treat any positive value as set.
			res.periodRestriction = rs.getInt(columns[10]);

			res.countersRestriction = rs.getInt(columns[11]);
			return res;
		} catch (SQLException e) {
			logger.error(e);
			res = null;
		}
		return res;
	}

	public boolean isControlReadOnly() {
		return controlReadOnly;
	}

	public void setControlReadOnly(boolean controlReadOnly) {
		this.controlReadOnly = controlReadOnly;
	}

	/**
	 * Returns an updated clone and leaves this object unchanged; the read-only flag is raised only
	 * while getFromHashMap runs.
	 */
	public Object setFromHashMap(Map servicesHash) {
		Restriction sl = (Restriction) this.clone();
		sl.controlReadOnly = true;
		sl.getFromHashMap(servicesHash);
		sl.controlReadOnly = false;

		return sl;
	}

	/**
	 * Starts from a new Restriction with default values rather than from this object.
	 */
	public Object setFromXML(Node domNode) {
		Restriction res = new Restriction();
		res.getFromXML(domNode);
		return res;
	}

	public String toString() {
		StringBuffer res = new StringBuffer(1024);

		res.append(" restrictionId=");
		res.append(restrictionId);

		res.append(" lastClickTime=");
		res.append(new Timestamp(lastClickTime).toString());

		res.append(" period=");
		// One Time object is reused for the four duration fields. Each value is read as
		// milliseconds and printed as hh:mm:ss in the local time zone; period, an int, is widened
		// to long.
		Time time = new Time(period);
		res.append(time.toString());

		res.append(" beginTime=");
		time.setTime(beginTime);
		res.append(time.toString());

		res.append(" endTime=");
		time.setTime(endTime);
		res.append(time.toString());

		res.append(" periodBetween=");
		time.setTime(periodBetween);
		res.append(time.toString());

		res.append(" countForPeriod=");
		res.append(countForPeriod);

		res.append(" maxCountForPeriod=");
		res.append(maxCountForPeriod);

		res.append(" maxCount=");
		res.append(maxCount);

		res.append(" currentCount=");
		res.append(currentCount);

		res.append(" periodRestriction=");
		res.append(isPeriodRestriction());
		res.append(" countersRestriction=");
		res.append(isCountersRestriction());
		return res.toString();
	}

	public Object clone() {
		Restriction restriction = null;
		try {
			restriction = (Restriction) super.clone();
		} catch (CloneNotSupportedException e) {
			logger.error(e);

		}
		return restriction;
	}

	/**
	 * @return boolean
	 */
	public boolean isCountersRestriction() {
		// Any positive stored value counts as set, while the setter below only ever stores 1 or 0.
		return countersRestriction > 0;
	}

	/**
	 * @param b
	 *            boolean
	 */
	public void setCountersRestriction(boolean b) {
		if (b) {
			countersRestriction = 1;
		} else {
			countersRestriction = 0;
		}
	}

	/**
	 * @return boolean
	 */
	public boolean isPeriodRestriction() {
		return periodRestriction > 0;
	}

	/**
	 * @param restriction
	 *            boolean
	 */
	public void setPeriodRestriction(boolean restriction) {
		if (restriction) {
			periodRestriction = 1;
		} else {
			periodRestriction = 0;
		}

	}

	public String toXML() {
		StringBuffer res = new StringBuffer(1024);
		res.append("<RESTRICTION ");
		res.append(this.toXMLattributes());
		res.append(" ></RESTRICTION>");
		return res.toString();
	}

	public HashMap toHashMap() {
		HashMap res = new HashMap();
		putToHashMap(res);
		return res;
	}

	protected AdvFieldDescriptor[] getDescriptor() {
		return restfields;
	}

	protected AbstractTranslator getTranslator() {
		return restrictionTranslator;
	}

	public int getObjectId() {
		return restrictionId;
	}

	public Restriction getRestriction() {
		return null;
	}

	public void setObjectId(int id) {
		restrictionId = id;
	}

}
