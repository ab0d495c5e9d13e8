/*
 * Counts clicks for one owner data object, together with a subscriber number and id and an
 * end-of-period value. Access by name goes through getFldIndex, which turns a name from clickflds
 * into the index that setField and getField switch on. The map and XML converters loop over
 * clickflds and call those two methods. The owner reference and its id are kept side by side: the
 * three- and four-argument constructors and setOwner copy the owner's object id into ownerId.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.dataapi.IDataObject;

import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ClickCounter implements Cloneable, IDataObject, Serializable {
	private static final long serialVersionUID = 1L;

	protected static Logger logger = Logger.getLogger(ClickCounter.class);

	/**
	 * Order matters: a name's position here is the index setField and getField switch on, so
	 * "endPeriod" is 2.
	 */
	public static final String clickflds[] = { "abonent", "clickCounter",
			"endPeriod" };
	private String abonentNumber = null;
	private AdvDataObject owner = null;
	private int clickCounter = 0;
	private int ownerId = 0;
	private long endPeriod = 0;
	private int abonentId;

	/**
	 * @return Returns the clickCounter.
	 */
	public int getClickCounter() {
		return clickCounter;
	}

	/**
	 * @param clickCounter
	 *            The clickCounter to set.
	 */
	public void setClickCounter(int clickCounter) {
		this.clickCounter = clickCounter;
	}

	/**
	 * @return Returns the endPeriod.
	 */
	public long getEndPeriod() {
		return endPeriod;
	}

	/**
	 * @param endPeriod
	 *            The endPeriod to set.
	 */
	public void setEndPeriod(long endPeriod) {
		this.endPeriod = endPeriod;
	}

	public ClickCounter() {
	}

	/**
	 * Linear search that returns -1 for a name not in clickflds; both switches treat -1 as
	 * unknown.
	 */
	private int getFldIndex(String name) {
		int code = -1;
		for (int i = 0; i < clickflds.length; i++) {
			if (clickflds[i].equals(name)) {
				code = i;
				break;
			}
		}
		return code;
	}

	/**
	 * A null or empty value leaves the field as it was but still counts as success, and false
	 * comes back only for an unknown name. Numeric fields are parsed, so a non-numeric string
	 * throws NumberFormatException.
	 */
	public boolean setField(String name, Object value) {
		boolean success = true;
		switch (getFldIndex(name)) {
		case 3:
			if (value != null && value.toString().length() > 0) {
				this.setOwnerId((Integer.parseInt(value.toString())));
			}
			break;
		case 0:
			if (value != null && value.toString().length() > 0) {
				abonentNumber = value.toString();
			}
			break;
		case 1:
			if (value != null && value.toString().length() > 0) {
				clickCounter = (Integer.parseInt(value.toString()));
			}
			break;
		case 2:
			if (value != null && value.toString().length() > 0) {
				endPeriod = (Long.parseLong(value.toString()));
			}
			break;

		default:
			success = false;
			break;
		}
		return success;
	}

	/**
	 * Numbers come back as strings, so a clickCounter of 7 gives "7". abonentNumber may be null,
	 * and an unknown name gives null.
	 */
	public Object getField(String name) {
		Object value = null;
		switch (getFldIndex(name)) {
		case 3:
			value = String.valueOf(getOwnerId());
			break;
		case 0:
			value = abonentNumber;
			break;
		case 1:
			value = String.valueOf(clickCounter);
			break;
		case 2:
			value = String.valueOf(endPeriod);
			break;
		}
		return value;
	}

	/**
	 * Rejects a null owner with NullPointerException; this is the only constructor that sets
	 * abonentId.
	 */
	public ClickCounter(int clickCounter, long endPeriod,
			AdvDataObject owner, String abonentNumber, int abonentId) {
		if (owner == null)
			throw new NullPointerException("Owner must be set");
		this.owner = owner;
		this.clickCounter = clickCounter;
		this.endPeriod = endPeriod;
		this.abonentNumber = abonentNumber;
		this.abonentId = abonentId;
	}

	public ClickCounter(int clickCounter, long endPeriod,
			AdvDataObject owner, String abonentNumber) {
		if (owner == null)
			throw new NullPointerException("Owner must be set");
		this.owner = owner;
		this.ownerId = owner.getObjectId();
		this.clickCounter = clickCounter;
		this.endPeriod = endPeriod;
		this.abonentNumber = abonentNumber;
	}

	public ClickCounter(int clickCounter, long endPeriod, AdvDataObject owner) {
		if (owner == null)
			throw new NullPointerException("Owner must be set");
		this.owner = owner;
		this.ownerId = owner.getObjectId();
		this.clickCounter = clickCounter;
		this.endPeriod = endPeriod;
	}

	/**
	 * Shallow copy, so the owner reference is shared; on failure the error is logged and null is
	 * returned.
	 */
	public Object clone() {
		Object clone = null;
		try {
			clone = super.clone();
		} catch (CloneNotSupportedException e) {
			logger.error(e);
		}

		return clone;
	}

	/**
	 * @return Returns the ownerId.
	 */
	public int getOwnerId() {
		return ownerId;
	}

	/**
	 * @param ownerId
	 *            The ownerId to set.
	 */
	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * Post-increment returns the value before the change: 5 is returned and the counter becomes 6.
	 * decCounter works the same way downward.
	 */
	public int incCounter() {
		return clickCounter++;
	}

	public int decCounter() {
		return clickCounter--;
	}

	public String getAbonentNumber() {
		return abonentNumber;
	}

	public void setAbonentNumber(String abonentNumber) {
		this.abonentNumber = abonentNumber;
	}

	/**
	 * Builds a new counter from the map whatever this one holds; a key absent from the map gives
	 * null, which setField ignores.
	 */
	public Object setFromHashMap(Map m) throws ParseException {
		ClickCounter clk = new ClickCounter();
		Object val = null;
		for (int i = 0; i < clickflds.length; i++) {
			val = m.get(clickflds[i]);
			clk.setField(clickflds[i], val);
		}
		return clk;
	}

	/**
	 * Only attributes named in clickflds are read, and their values are trimmed before being
	 * passed to setField.
	 */
	public Object setFromXML(Node el) {
		ClickCounter clk = new ClickCounter();
		String name = null;
		NamedNodeMap map = el.getAttributes();
		Node nd = null;
		for (int i = 0; i < clickflds.length; i++) {
			nd = map.getNamedItem(clickflds[i]);
			if (nd != null) {
				String nodevalue = nd.getNodeValue();
				if (nodevalue != null) {
					name = nodevalue.trim();
					clk.setField(clickflds[i], name);
				}
			}
		}
		return clk;
	}

	public HashMap toHashMap() {
		HashMap h = new HashMap();
		Object val;
		for (int i = 0; i < clickflds.length; i++) {
			val = getField(clickflds[i]);
			h.put(clickflds[i], val);
		}
		return h;
	}

	/**
	 * Every getField result is dereferenced, so abonentNumber must be set before calling.
	 */
	public String toXML() {
		String val = null;
		String xml = "<CLICK";
		for (int i = 0; i < clickflds.length; i++) {
			val = getField(clickflds[i]).toString();
			xml = xml + " " + clickflds[i] + "=" + "\"" + val + "\"";
		}
		xml = xml + "></CLICK>";
		return xml;
	}

	public String toString() {
		StringBuffer s = new StringBuffer(512);
		s.append(" number=");
		s.append(abonentNumber);
		s.append(" ownerId=");
		s.append(this.getOwnerId());
		s.append(" clickCounter=");
		s.append(clickCounter);
		s.append(" endPeriod=");
		s.append(endPeriod);
		return s.toString();
	}

	public AdvDataObject getOwner() {
		return owner;
	}

	/**
	 * Keeps ownerId in step with the owner; passing null clears the reference but keeps the old
	 * ownerId.
	 */
	public void setOwner(AdvDataObject owner) {
		this.owner = owner;
		if (owner != null)
			this.ownerId = owner.getObjectId();
	}

	public int getAbonentId() {
		return abonentId;
	}

	public void setAbonentId(int abonentId) {
		this.abonentId = abonentId;
	}

	/**
	 * A counter has no object id or restriction of its own: the id is always 0 and setObjectId
	 * ignores its argument.
	 */
	public int getObjectId() {
		return 0;
	}

	public Restriction getRestriction() {
		return null;
	}

	public void setObjectId(int id) {

	}
}
