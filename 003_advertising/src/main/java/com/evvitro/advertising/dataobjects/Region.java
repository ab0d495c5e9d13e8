/*
 * Describes a named region of subscriber numbers by masks and tests numbers against them. addRule
 * turns each mask into a regex and stores it under the original mask. Each addRule or removeRule
 * rebuilds two combined patterns, one from the inclusion rules and one from the exclusion rules,
 * and inRange checks a number against both. Conversion to and from hash maps and XML goes through
 * the inherited AdvDataObject helpers with regionfields and no translator.
 */
package com.evvitro.advertising.dataobjects;

import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class Region extends AdvDataObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private static final AdvFieldDescriptor[] regionfields = { new AdvFieldDescriptor("regionID", false), new AdvFieldDescriptor("regionName", true),
			new AdvFieldDescriptor("regionMask", true), new AdvFieldDescriptor("regularExpresion", false) };

	protected int regionID = -1;
	/**
	 * Keyed by the mask exactly as given to addRule, so adding the same mask again replaces its
	 * rule, including its inclusion flag.
	 */
	private HashMap rules = new HashMap();
	protected String regionName = null;
	protected java.util.regex.Pattern regularInclusionExp = null;
	protected java.util.regex.Pattern regularExclusionExp = null;

	public Region() {
	}

	public Region(int regionID, String regionName) {
		this.regionName = regionName;
		this.regionID = regionID;
	}

	protected AdvFieldDescriptor[] getDescriptor() {
		return regionfields;
	}

	protected AbstractTranslator getTranslator() {
		return null;
	}

	public int getObjectId() {
		return regionID;
	}

	public Restriction getRestriction() {
		return null;
	}

	/**
	 * Works on a clone rather than on this object, so fields the map does not set keep this
	 * object's values; controlReadOnly is raised only for the getFromHashMap call and cleared
	 * before the clone is returned.
	 */
	public Object setFromHashMap(Map fieldsMap) throws ParseException {
		Region region = (Region) this.clone();
		region.controlReadOnly = true;
		region.getFromHashMap(fieldsMap);
		region.controlReadOnly = false;

		return region;
	}

	public Object clone() {
		Region region = null;
		try {
			region = (Region) super.clone();
		} catch (CloneNotSupportedException e) {
			logger.error(e);
		}
		return region;
	}

	/**
	 * Unlike setFromHashMap, this starts from a new Region, so nothing carries over from this
	 * object.
	 */
	public Object setFromXML(Node domNode) {
		Region region = new Region();
		region.getFromXML(domNode);
		return region;
	}

	public void setObjectId(int id) {
		regionID = id;
	}

	public HashMap toHashMap() {
		HashMap res = new HashMap();
		putToHashMap(res);
		return res;
	}

	public String toXML() {
		StringBuffer res = new StringBuffer();
		res.append("<REGION ").append(toXMLattributes());

		res.append(" ></REGION>");

		return res.toString();
	}

	public int getRegionID() {
		return regionID;
	}

	public void setRegionID(int regionID) {
		this.regionID = regionID;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {

		this.regionName = regionName;
	}

	/**
	 * Exclusion wins: a number matching an exclusion mask is rejected before the inclusion pattern
	 * is tried. Both checks use matches(), so the whole number must fit a mask; for example "12*"
	 * accepts "123" but not "1234".
	 */
	public boolean inRange(String msisdn) {
		if (regularExclusionExp.matcher(msisdn).matches()) {
			return false;
		}

		return regularInclusionExp.matcher(msisdn).matches();
	}

	public class RangeRule implements Serializable {
		private static final long serialVersionUID = 1L;

		public String mask = null;
		public boolean inclusion = true;

		public RangeRule(String mask, boolean inclusion) {
			this.mask = mask;
			this.inclusion = inclusion;
		}
	}

	/**
	 * @param mask
	 *            String
	 * @param inclusion
	 *            boolean
	 */
	public void addRule(String mask, boolean inclusion) {
		// each '*' in the mask stands for a single digit
		String regex = mask.replaceAll("[*]", "\\\\d");
		// For example, the mask "12**" becomes the regex "12\d\d"; other regex characters in the
		// mask are kept as they are.
		rules.put(mask, new RangeRule(regex, inclusion));
		makeExpression();
	}

	/**
	 * Rebuilds both patterns from scratch, so it has to run after every change to rules. Each
	 * buffer starts as "(", and a length above 1 means a rule is already in it and needs a "|"
	 * before the next one; for example, inclusion rules "1*" and "2*" give "((1\d)|(2\d))", in
	 * hash-map order.
	 */
	private void makeExpression() {
		StringBuffer incl_buf = new StringBuffer(512);
		incl_buf.append("(");
		StringBuffer excl_buf = new StringBuffer(512);
		excl_buf.append("(");

		for (Iterator it = rules.values().iterator(); it.hasNext();) {
			RangeRule rr = (RangeRule) it.next();
			if (rr.inclusion) {
				if (incl_buf.length() > 1) {
					incl_buf.append("|");
				}
				incl_buf.append("(");
				incl_buf.append(rr.mask);
				incl_buf.append(")");

			} else {
				if (excl_buf.length() > 1) {
					excl_buf.append("|");
				}
				excl_buf.append("(");
				excl_buf.append(rr.mask);
				excl_buf.append(")");
			}
		}
		incl_buf.append(")");
		excl_buf.append(")");
		// After the closing parenthesis each buffer holds at least "()", so both patterns are
		// recompiled on every call; a side with no rules becomes "()", which matches only the
		// empty string.
		if (excl_buf.length() > 1) {
			regularExclusionExp = Pattern.compile(excl_buf.toString());
		}
		if (incl_buf.length() > 1) {
			regularInclusionExp = Pattern.compile(incl_buf.toString());
		}
	}

	/**
	 * @param mask
	 *            String
	 */
	public void removeRule(String mask) {
		rules.remove(mask);
		makeExpression();
	}

	/**
	 * @return HashMap
	 */
	public HashMap getRules() {
		// Returns the live map: changes made through it do not reach the patterns until the next
		// addRule or removeRule.
		return rules;
	}

	public String toString() {
		StringBuffer res = new StringBuffer(1024);
		res.append("Region :");
		res.append(regionName);
		res.append(" id=");
		res.append(regionID);
		return res.toString();
	}

}
