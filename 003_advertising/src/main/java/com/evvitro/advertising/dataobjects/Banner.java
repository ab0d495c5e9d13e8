/*
 * Models an advertising banner: its costs, priority, owning ids, state, activation time and text,
 * plus a Restriction and an optional ClickCounter. Setting the text also stores three encoded byte
 * forms and their lengths, which getText(int) hands out by selector constant. A banner is built
 * from a JDBC row, a map or an XML node, and written back to a map, XML or a string. Map and XML
 * use the inherited helpers driven by the descriptor list, while a row is read column by column.
 * In every case the Restriction is handled as a separate step on the same map, node or row.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.util.Encode;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class Banner extends AdvDataObject implements IDataObject, Serializable,
		Cloneable {
	// banner fields
	private static final AdvFieldDescriptor[] bannerfields = {
			new AdvFieldDescriptor("bannerId", false),
			new AdvFieldDescriptor("GSM7_LEN", true),
     		new AdvFieldDescriptor("regionID", true),
    		new AdvFieldDescriptor("perClickCost", false),
			new AdvFieldDescriptor("priority", false),
			new AdvFieldDescriptor("serviceId", false),
			new AdvFieldDescriptor("text", false),
			new AdvFieldDescriptor("totalCost", true),
			new AdvFieldDescriptor("UTF16_LEN", true),
			new AdvFieldDescriptor("companyId", false),
			new AdvFieldDescriptor("state", false),
			new AdvFieldDescriptor("activationDateTime", true),
			new AdvFieldDescriptor("shortName", false),
			};
	/**
	 * Static, so one translator instance serves every banner through getTranslator.
	 */
	private static final AbstractTranslator bannerTranslator = new TranslatorBanner();
	private static final long serialVersionUID = 4121909602824651116L;
	/**
	 * Selectors for getText(int); any other value makes it return null.
	 */
	public static final int UTF16BE = 1;
	public static final int GSMSMS = 2;
	public static final int GSMUSSD = 3;
	/**
	 * Defaults for a banner made with the no-argument constructor, as in setFromXML and
	 * setFromResultSet: state 2, activation time 0, regionID -1 and empty text.
	 */
	protected int state = 2;
	protected long activationDateTime = 0;
	protected String shortName = "";
	protected int regionID = -1;
	protected String text = "";
	/**
	 * Encoded copies of text; they stay null until setText is first called, and each later call
	 * replaces them with new arrays rather than changing the old ones.
	 */
	protected byte[] textGSM7SMS = null;
	protected byte[] textGSM7USSD = null;
	protected byte[] textUTF16 = null;
	// fields for banner table
	protected int bannerId = 0;
	protected int serviceId = 0;
	protected int priority = 0;
	protected float totalCost = 0;
	protected float perClickCost = 0;
	protected Restriction restriction = null;
	/**
	 * Byte lengths of the USSD and UTF-16 arrays; their setters are private, so within this class
	 * only setText changes them.
	 */
	protected int GSM7_LEN = 0;
	protected int UTF16_LEN = 0;
	protected int companyId = 0;
	/**
	 * Not in the descriptor list or the map and XML output, and clone copies only this reference.
	 */
	private ClickCounter click = null;
	/**
	 * Set to true by setFromHashMap only while the inherited getFromHashMap runs on the clone,
	 * then cleared again.
	 */
	protected boolean controlReadOnly = false;

	public boolean isControlReadOnly() {
		return controlReadOnly;
	}

	public void setControlReadOnly(boolean controlReadOnly) {
		this.controlReadOnly = controlReadOnly;
	}

	public int getBannerId() {
		return bannerId;
	}

	public void setBannerId(int bannerId) {
		this.bannerId = bannerId;
	}

	public int getGSM7_LEN() {
		return GSM7_LEN;
	}

	private void setGSM7_LEN(int GSM7_LEN) {
		this.GSM7_LEN = GSM7_LEN;
	}

	public float getPerClickCost() {
		return perClickCost;
	}

	public void setPerClickCost(float perClickCost) {
		this.perClickCost = perClickCost;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Product of totalCost and priority; for example, totalCost 2.5 and priority 4 give 10.0.
	 */
	public float getPriority_K1() {
		return totalCost * priority;
	}

	public Restriction getRestriction() {
		return restriction;
	}

	public void setRestriction(Restriction restriction) {
		this.restriction = restriction;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// Each call recomputes all three encodings from the new text. Both GSM forms are built
		// from the transliterated text, and GSM7_LEN takes the length of the USSD array, not the
		// SMS one.
		this.text = text;
		// updates encoded forms of the text
		textUTF16 = Encode.encodeUTF16(text);
		String textTranslit = Encode.toTranslit(text);
		textGSM7SMS = Encode.encodeGSM(textTranslit, false);
		textGSM7USSD = Encode.encodeGSM(textTranslit, true);
		setGSM7_LEN(textGSM7USSD.length);
		setUTF16_LEN(textUTF16.length);
	}

	public float getTotalCost() {
		return totalCost;
	}

	public void setTotalCost(float totalCost) {
		this.totalCost = totalCost;
	}

	public int getUTF16_LEN() {
		return UTF16_LEN;
	}

	private void setUTF16_LEN(int UTF16_LEN) {
		this.UTF16_LEN = UTF16_LEN;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	/**
	 * Returns the stored array itself, not a copy; for example, getText(GSMSMS) yields
	 * textGSM7SMS, and an unknown selector yields null.
	 */
	public byte[] getText(int encode) {

		byte[] value = null;
		switch (encode) {
		case UTF16BE:
			value = getTextUTF16();
			break;
		case GSMSMS:
			value = getTextGSM7SMS();
			break;
		case GSMUSSD:
			value = getTextGSM7USSD();
			break;

		}
		return value;
	}

	/**
	 * Banner fields and restriction fields end up in one map, so a restriction must be set before
	 * calling.
	 */
	public HashMap toHashMap() {
		HashMap h = new HashMap();
		this.putToHashMap(h);
		getRestriction().putToHashMap(h);
		return h;
	}

	/**
	 * Works on a clone of this banner, so fields the map lacks may keep this banner's values. The
	 * restriction is then rebuilt from the same map and replaces the cloned one.
	 */
	public Object setFromHashMap(Map m) throws ParseException {
		Banner instance = (Banner) this.clone();
		instance.controlReadOnly = true;
		instance.getFromHashMap(m);
		instance.controlReadOnly = false;
		Restriction restriction = new Restriction();
		restriction = (Restriction) (restriction.setFromHashMap(m));
		instance.setRestriction(restriction);
		return instance;
	}

	public String toXML() {
		String xml = "";
		xml += "<BANNER " + this.toXMLattributes();
		Restriction restriction = getRestriction();
		xml += " " + restriction.toXMLattributes();
		xml += " ></BANNER>";
		return xml;
	}

	/**
	 * Starts from a new Banner rather than a clone of this one, so anything the node lacks may
	 * keep the field defaults.
	 */
	public Object setFromXML(Node el) {
		Banner banner = new Banner();
		banner.getFromXML(el);
		Restriction restriction = new Restriction();
		restriction.getFromXML(el);
		banner.setRestriction(restriction);
		return banner;
	}

	/**
	 * fldsindex[0] holds ten column indexes in the order bannerId, priority, totalCost,
	 * perClickCost, serviceId, companyId, text, state, activation timestamp and shortName;
	 * fldsindex[1] is passed to Restriction.setFromResultSet. Any SQLException is logged, and null
	 * is returned instead of a partly filled banner.
	 */
	public static Banner setFromResultSet(ResultSet rs, int[][] fldsindex) {
		int index = 0;
		Banner prod = null;
		Restriction restriction = null;
		try {
			prod = new Banner();
			prod.bannerId = rs.getInt(fldsindex[index][0]);
			prod.priority = rs.getInt(fldsindex[index][1]);
			prod.totalCost = rs.getFloat(fldsindex[index][2]);
			prod.perClickCost = rs.getFloat(fldsindex[index][3]);
			prod.serviceId = rs.getInt(fldsindex[index][4]);
			prod.companyId = rs.getInt(fldsindex[index][5]);
			String s = rs.getString(fldsindex[index][6]);
			// Going through setText, rather than assigning the field, also fills the encoded
			// arrays and lengths; a null column becomes empty text.
			if (s != null)
				prod.setText(s);
			else
				prod.setText("");
			prod.state = rs.getInt(fldsindex[index][7]);
			java.sql.Timestamp t = rs.getTimestamp(fldsindex[index][8]);
			// A null timestamp becomes 0, the same value a new banner starts with.
			if (t != null)
				prod.activationDateTime = t.getTime();
			else
				prod.activationDateTime = 0;
			prod.shortName = rs.getString(fldsindex[index][9]);
			if (prod.shortName == null)
				prod.shortName = "";
			// First Index is 0
			index++;
			restriction = Restriction.setFromResultSet(rs, fldsindex[index]);
		} catch (SQLException e) {
			logger.error(e);
			return null;
		}
		prod.setRestriction(restriction);
		restriction = null;
		return prod;
	}

	public String toString() {
		StringBuffer s = new StringBuffer(2048);
		s.append(" bannerId=");
		s.append(bannerId);
		s.append(" GSM7_LEN=");
		s.append(GSM7_LEN);
		s.append(" perClickCost=");
		s.append(perClickCost);
		s.append(" priority=");
		s.append(priority);
		s.append(" serviceId=");
		s.append(serviceId);
		s.append(" regionID=");
		s.append(regionID);
		s.append(" shortname=");
		s.append(shortName);
		s.append(" text=");
		s.append(getText());
		s.append(" totalCost=");
		s.append(totalCost);
		s.append(" UTF16_LEN=");
		s.append(UTF16_LEN);
		s.append(" companyId=");
		s.append(companyId);
		s.append(" state=");
		s.append(state);
		s.append(" activationDateTime=");
		// An activationDateTime of 0 prints as the epoch instant in the JVM's default time zone.
		s.append(new java.sql.Timestamp(activationDateTime).toString());
		Restriction restriction = getRestriction();
		s.append(" ");
		s.append(restriction);
		return s.toString();
	}

	public byte[] getTextUTF16() {
		return textUTF16;
	}

	public byte[] getTextGSM7SMS() {
		return textGSM7SMS;
	}

	public byte[] getTextGSM7USSD() {
		return textGSM7USSD;
	}

	/**
	 * When a restriction is present, it is deep-copied and setText is called on the copy so the
	 * copy gets freshly computed encoded arrays. The click counter stays shared. A
	 * CloneNotSupportedException is logged and null is returned.
	 */
	public Object clone() {
		Banner inst = null;
		try {
			inst = (Banner) super.clone();
			if (getRestriction() != null) {
				inst.setRestriction((Restriction) getRestriction().clone());
				inst.setText(new String(this.getText()));
				inst.setShortName(new String(this.getShortName()));
			}
		} catch (CloneNotSupportedException e) {
			logger.error(e);
			return null;
		}
		return inst;
	}

	public long getActivationTime() {
		return activationDateTime;
	}

	public void setActivationTime(long activationTime) {
		this.activationDateTime = activationTime;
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

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public ClickCounter getClick() {
		return click;
	}

	public void setClick(ClickCounter click) {
		this.click = click;
	}

	protected AdvFieldDescriptor[] getDescriptor() {
		return bannerfields;
	}

	protected AbstractTranslator getTranslator() {
		return bannerTranslator;
	}

	/**
	 * The generic id accessors map onto bannerId, so setObjectId and setBannerId change the same
	 * field.
	 */
	public int getObjectId() {
		return bannerId;
	}

	public void setObjectId(int id) {
		bannerId = id;
	}

	public int getRegionID() {
		return regionID;
	}

	public void setRegionID(int regionID) {
		this.regionID = regionID;
	}
}
