/*
 * Holds an operator's id, name and prefix together with its Restriction, and moves them between a
 * flat map, an XML node, a JDBC row and a debug string. The operator's own fields go through the
 * inherited helpers described by its descriptor table. The restriction's fields are read from or
 * written to the same map, node or row, so the two objects share one key space. getObjectId and
 * setObjectId expose operatorId as the generic object id.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.db2dataapi.AOperatorSqlIndexInfo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Operator information
 * 
 */
public class Operator extends AdvDataObject implements 
		IDataObject, Serializable, Cloneable {
	
	private static final long serialVersionUID = 3463589556043496285L;

	/**
	 * operatorId field
	 */
	protected int operatorId = -1;
	/**
	 * operatorName field
	 */
	protected String operatorName = null;
	/**
	 * prefix field
	 */
	protected String prefix = null;
	/**
	 * Restriction field
	 */
	protected Restriction restriction = null;

	/**
	 * Lists only the operator's own fields; the restriction's fields are handled by its
	 * Restriction object.
	 */
	private static final AdvFieldDescriptor[] operatorfields = { 
			new AdvFieldDescriptor("operatorId", false),
			new AdvFieldDescriptor("operatorName", false), 
			new AdvFieldDescriptor("prefix", false) };

	public int getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public Restriction getRestriction() {
		return restriction;
	}

	public void setRestriction(Restriction restriction) {
		this.restriction = restriction;
	}

	/**
	 * Clones the restriction as well as the operator, so changing counters on the copy's
	 * restriction leaves the original's untouched. Returns null if cloning fails.
	 */
	public Object clone() {
		Operator o = null;
		try {
			o = (Operator) super.clone();
			if (null != getRestriction())
				o.setRestriction((Restriction) getRestriction().clone());
			if (null != operatorName)
				o.setOperatorName(new String(operatorName));
			if (null != prefix)
				o.setPrefix(new String(prefix));
		} catch (CloneNotSupportedException ex) {
			logger.error(ex);
		}
		return o;
	}

	/**
	 * Ignores this instance. The restriction is a copy of a default Restriction overlaid with the
	 * same map, so operator and restriction keys sit side by side in one map.
	 */
	public Object setFromHashMap(Map hash) throws ParseException {
		Operator op = new Operator();
		op.getFromHashMap(hash);
		op.setRestriction((Restriction) new Restriction().setFromHashMap(hash));
		return op;
	}

	/**
	 * Prefix is always null when read from a row. Any SQLException returns null. If only the
	 * restriction read fails, Restriction.setFromResultSet returns null and the operator comes
	 * back without a restriction.
	 */
	public static Operator setFromResultSet(ResultSet rs,
			AOperatorSqlIndexInfo i) {
		Operator operator = new Operator();
		Restriction r = null;
		try {

			operator.operatorId = rs.getInt(i.operatorId);
			operator.operatorName = rs.getString(i.operatorName);
			operator.prefix = null;
			r = Restriction.setFromResultSet(rs, i.restrictionInfo);
			
		} catch (SQLException e) {
			logger.error(e);
			operator = null;
			r = null;
		}
		if (null != r)
			operator.setRestriction(r);
		return operator;
	}

	public Object setFromXML(Node node) {
		Operator o = new Operator();
		o.getFromXML(node);
		Restriction r = new Restriction();
		r.getFromXML(node);
		o.setRestriction(r);
		return o;
	}

	/**
	 * Expects a restriction to be set, as toXML and toString also do. The restriction's entries
	 * are merged into the same map as the operator's.
	 */
	public HashMap toHashMap() {
		HashMap hash = new HashMap();
		putToHashMap(hash);
		getRestriction().putToHashMap(hash);
		return hash;
	}

	/**
	 * Puts both attribute sets on one OPERATOR element, matching setFromXML, which reads both from
	 * a single node.
	 */
	public String toXML() {
		String xmlStr = "<OPERATOR ";
		xmlStr += toXMLattributes();
		Restriction hier = getRestriction();
		xmlStr += " " + hier.toXMLattributes();
		xmlStr += " >" + "</OPERATOR>";
		return xmlStr;
	}

	/**
	 * Supply some sort of string representation for this Operator.Primarily for
	 * debug purposes.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(" operatorId=");
		sb.append(String.valueOf(operatorId));
		sb.append(" operatorName=");
		sb.append(operatorName);
		sb.append(" prefix=");
		sb.append(prefix);
		Restriction hier = getRestriction();
		sb.append(" ");
		sb.append(hier.toString());
		return sb.toString();
	}

	protected AdvFieldDescriptor[] getDescriptor() {
		return operatorfields;
	}

	protected AbstractTranslator getTranslator() {
		return null;
	}

	/**
	 * operatorId doubles as the object id, so setOwnerId on a ClickCounter owned by this operator
	 * rewrites it.
	 */
	@Override
	public int getObjectId() {
		return operatorId;
	}

	@Override
	public void setObjectId(int id) {
		operatorId = id;

	}

}
