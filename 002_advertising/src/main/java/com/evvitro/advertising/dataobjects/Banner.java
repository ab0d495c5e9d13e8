/*
 * Holds an advertising banner: ids, costs, priority, state, activation time, short name and text,
 * plus a Restriction and an optional click counter. Setting the text also stores its UTF-16 and
 * GSM-7 encodings and their lengths, which getText(int) hands out by sending mode. Banners are
 * built from a database row, from XML attributes, or from a map applied to a copy of an existing
 * banner. The banner fields go through AdvDataObject's descriptor and TranslatorBanner, while the
 * restriction is read and written alongside them in the same row, node or map.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.db2dataapi.ABannerSqlIndexInfo;
import com.evvitro.advertising.util.Encode;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class Banner extends AdvDataObject implements IDataObject, Serializable,
	Cloneable {
    /**
     * Entry order sets the order of attributes in toXML and of keys in toHashMap. GSM7_LEN,
     * totalCost, UTF16_LEN and activationDateTime are marked read-only.
     */
    private static final AdvFieldDescriptor bannerfields[] = { new AdvFieldDescriptor("bannerId", false),
	    new AdvFieldDescriptor("GSM7_LEN", true), new AdvFieldDescriptor("perClickCost", false),
	    new AdvFieldDescriptor("priority", false), new AdvFieldDescriptor("serviceId", false),
	    new AdvFieldDescriptor("text", false), new AdvFieldDescriptor("totalCost", true),
	    new AdvFieldDescriptor("UTF16_LEN", true), new AdvFieldDescriptor("companyId", false),
	    new AdvFieldDescriptor("state", false), new AdvFieldDescriptor("activationDateTime", true),
	    new AdvFieldDescriptor("shortName", false) };

    private static final AbstractTranslator bannerTranslator = new TranslatorBanner();

    private static final long serialVersionUID = 4121909602824651116L;

    /**
     * Mode codes accepted by getText(int); any other value returns null there.
     */
    public static final int UTF16BE = 1;

    public static final int GSMSMS = 2;

    public static final int GSMUSSD = 3;

    /**
     * State of banner
     */
    protected int state = 2;

    /**
     * Activation time
     */
    protected long activationDateTime = 0;

    /**
     * short name of banner
     */
    protected String shortName = "";

    /**
     * Banner text
     */
    protected String text = "";

    /**
     * Banner text which can be use in SMS sending
     */
    protected byte[] textGSM7SMS = null;

    /**
     * banner text which can be use in USSD sending
     */
    protected byte[] textGSM7USSD = null;

    /**
     * banner text which can be use in sending with datacoding BE-16
     */
    protected byte[] textUTF16 = null;

    /**
     * banner id
     */
    protected int bannerId = 0;

    /**
     * service id which is related
     */
    protected int serviceId = 0;

    /**
     * banner priority
     */
    protected int priority = 0;

    /**
     * total banner cost
     */
    protected float totalCost = 0;

    /**
     * perclick banner cost
     */
    protected float perClickCost = 0;

    /**
     * Replaced rather than merged by setFromHashMap and setFromXML, and cloned along with the
     * banner.
     */
    protected Restriction restriction = null;

    /*
     * lengths of texts calculated during writting and changing
     */
    protected int GSM7_LEN = 0;

    protected int UTF16_LEN = 0;

    protected int companyId = 0;

    /**
     * click counter, null by default
     */
    private ClickCounter click = null;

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

    private void setGSM7_LEN(int gsm7_len) {
        GSM7_LEN = gsm7_len;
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

    /**
     * Each call recomputes all three encodings from the new text, keeping the bytes and lengths in
     * step with it. The transliterated text is encoded twice, with the boolean argument choosing
     * the SMS or USSD variant. GSM7_LEN is taken from the USSD bytes.
     */
    public void setText(String text) {
	this.text = text;
	textUTF16 = Encode.encodeUTF16(text);
	String textTransl = Encode.toTranslit(text);
	textGSM7SMS = Encode.encodeGSM(textTransl, false);
	textGSM7USSD = Encode.encodeGSM(textTransl, true);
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

    private void setUTF16_LEN(int utf16_len) {
        UTF16_LEN = utf16_len;
    }

    public int getCompanyId() {
	return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public byte[] getText(int GSMmode) {
	switch (GSMmode) {
	case UTF16BE:
	    return getTextUTF16();
	case GSMSMS:
	    return getTextGSM7SMS();
	case GSMUSSD:
	    return getTextGSM7USSD();
	}
	return null;
    }

    /**
     * Banner fields are put first and the restriction's keys are then added to the same map, so
     * one flat map carries both.
     */
    public HashMap toHashMap() {
	HashMap h = new HashMap();
	putToHashMap(h);
	Restriction rstr = getRestriction();
	rstr.putToHashMap(h);
	return h;
    }

    /**
     * Starts from a clone of this banner, so fields whose key is missing or whose text is empty
     * keep this banner's values, since setField rejects them. The restriction is not kept but
     * rebuilt from the same map.
     */
    public Object setFromHashMap(Map h) throws ParseException {
	Banner res = (Banner) clone();
	res.setControlReadOnly(true);
	res.getFromHashMap(h);
	res.setControlReadOnly(false);
	Restriction restrictionL = (Restriction) new Restriction()
		.setFromHashMap(h);
	res.setRestriction(restrictionL);
	return res;
    }

    /**
     * The banner's attributes come first, then the restriction's, all inside one BANNER element.
     */
    public String toXML() {
	String x = "<BANNER " + toXMLattributes();
	Restriction rstr = getRestriction();
	x += (" " + rstr.toXMLattributes());
	x += " ></BANNER>";
	return x;
    }

    /**
     * Unlike setFromHashMap, this starts from a fresh Banner, so attributes absent from the node
     * leave the defaults, such as state 2 and empty text.
     */
    public Object setFromXML(Node node) {
	Banner res = new Banner();
	res.getFromXML(node);
	Restriction rest = new Restriction();
	rest.getFromXML(node);
	res.setRestriction(rest);
	return res;
    }

    /**
     * set method of filling banner
     * 
     * @param res -
     *            result set from database
     * @param clsm -
     *            necessary mapping between fields of class and columns of
     *            database
     * @return banner object if it have been was filled correctly
     * @see Restriction#setFromResultSet
     * @see ABannerSqlIndexInfo
     */
    public static Banner setFromResultSet(ResultSet res, ABannerSqlIndexInfo clsm) {
	String sbuff = null;
	Timestamp ts = null;
	Banner obj = new Banner();
	Restriction restrictionL = null;
	try {
	    // Column positions come from clsm, so the method serves any query whose layout that object
	    // describes.
	    obj.setBannerId(res.getInt(clsm.bannerId));
	    obj.setPriority(res.getInt(clsm.priority));
	    obj.setTotalCost(res.getFloat(clsm.totalCost));
	    obj.setPerClickCost(res.getFloat(clsm.perClickCost));
	    obj.setServiceId(res.getInt(clsm.serviceId));
	    obj.setCompanyId(res.getInt(clsm.companyId));
	    sbuff = res.getString(clsm.text);
	    // A null text column is stored as "" so that setText's encoders get a string.
	    if (sbuff != null)
		obj.setText(sbuff);
	    else
		obj.setText("");
	    obj.setState(res.getInt(clsm.state));
	    ts = res.getTimestamp(clsm.activationDateTime);
	    // A null activation timestamp becomes 0 milliseconds.
	    if (ts != null)
		obj.setActivationTime(ts.getTime());
	    else
		obj.setActivationTime(0);
	    obj.setShortName(res.getString(clsm.shortName));
	    if(obj.getShortName() == null)
		obj.setShortName("");
	    
	    // The restriction is read from the same row. Any SQLException along the way is logged and
	    // makes the whole method return null.
	    restrictionL = Restriction.setFromResultSet(res, clsm.restrictionInfo);
	} catch (SQLException e) {
	    logger.error(e);
	    return null;
	}
	obj.setRestriction(restrictionL);
	return obj;
    }

    public String toString() {
	StringBuffer sb = new StringBuffer(2048);
	sb.append(" bannerId=");
	sb.append(bannerId);

	sb.append(" GSM7_LEN=");
	sb.append(GSM7_LEN);

	sb.append(" perClickCost=");
	sb.append(perClickCost);

	sb.append(" priority=");
	sb.append(priority);

	sb.append(" serviceId=");
	sb.append(serviceId);

	sb.append(" shortname=");
	sb.append(shortName);

	sb.append(" text=");
	sb.append(getText());

	sb.append(" totalCost=");
	sb.append(totalCost);

	sb.append(" UTF16_LEN=");
	sb.append(UTF16_LEN);

	sb.append(" companyId=");
	sb.append(companyId);

	sb.append(" state=");
	sb.append(state);

	sb.append(" activationDateTime=");
	// activationDateTime is shown through Timestamp, so 0 prints as the epoch instant in the local
	// time zone.
	sb.append((new Timestamp(activationDateTime)).toString());

	Restriction rstr = getRestriction();
	sb.append(" ");
	sb.append(rstr.toString());
	return sb.toString();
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
     * super.clone copies primitives and shares references. When a restriction is present it is
     * cloned, and setText is rerun on a copy of the text so the clone gets its own encoded byte
     * arrays instead of sharing this banner's.
     */
    public Object clone() {
	Banner x = null;
	try {
	    x = (Banner) super.clone();
	    if (getRestriction() != null) {
		x.setRestriction((Restriction) getRestriction().clone());
		// in order that texts was copied
		x.setText(new String(getText()));
		x.setShortName(new String(getShortName()));
	    }
	} catch (CloneNotSupportedException e) {
	    logger.error(e);
	}
	return x;
    }

    public long getActivationTime() {
	return activationDateTime;
    }

    public void setActivationTime(long activationDateTime) {
	this.activationDateTime = activationDateTime;
    }

    public int getState() {
	return state;
    }

    /**
     * Boxes state for callers that need an object rather than an int.
     */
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

    public int getObjectId() {
	return bannerId;
    }

    public void setObjectId(int _id) {
	bannerId = _id;
    }
}
