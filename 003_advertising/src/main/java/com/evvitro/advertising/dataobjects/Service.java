/*
 * Pairs a service's identity fields (id, state, name, short name) with a Restriction and converts
 * the two together. Reading from a result set, hash map or XML builds both the Service and its
 * Restriction from the same source. toHashMap, toXML and toString write the restriction's fields
 * after the service's own. Conversion uses the inherited AdvDataObject helpers with servicefields
 * and no translator.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.dataapi.IDataObject;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class Service extends AdvDataObject implements IDataObject, Serializable, Cloneable {
	private static final AdvFieldDescriptor[] servicefields = { new AdvFieldDescriptor("serviceId", false), new AdvFieldDescriptor("name", false),
			new AdvFieldDescriptor("shortName", false), new AdvFieldDescriptor("state", false) };
	private static final long serialVersionUID = 7930957392532646948L;

	protected int state = 0;

	protected int serviceId = -1;

	protected String name = "";

	protected String shortName = "";

	protected Restriction restriction = null;

	protected boolean controlReadOnly = false;

	public Service() {

	}

	public String getName() {
		return name;
	}

	public boolean isControlReadOnly() {
		return controlReadOnly;
	}

	public void setControlReadOnly(boolean controlReadOnly) {
		this.controlReadOnly = controlReadOnly;
	}

	public void setName(String name) {
		this.name = name;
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

	/**
	 * columns[0] gives the service's id, state, name and short-name columns; columns[1] is passed
	 * unchanged to Restriction.setFromResultSet as its twelve indices. A SQLException on the
	 * service columns returns null, but one inside Restriction is caught there and leaves the
	 * service with a null restriction.
	 */
	public static Service setFromResultSet(ResultSet rs, int[][] columns) {
		Restriction res = null;
		Service serv = new Service();
		try {
			serv.setServiceId(rs.getInt(columns[0][0]));

			serv.state = (rs.getInt(columns[0][1]));

			serv.setName(rs.getString(columns[0][2]));
			// NULL name and short-name columns become empty strings, matching the field defaults.
			if (serv.name == null) {
				serv.name = "";
			}

			serv.setShortName(rs.getString(columns[0][3]));
			if (serv.getShortName() == null) {
				serv.setShortName("");
			}

			res = Restriction.setFromResultSet(rs, columns[1]);
		} catch (SQLException e) {
			logger.error(e);
			return null;
		}
		serv.setRestriction(res);
		return serv;
	}

	/**
	 * Needs a non-null restriction; the restriction's fields go into the same map after the
	 * service's own.
	 */
	public HashMap toHashMap() {
		HashMap res = new HashMap();
		putToHashMap(res);
		getRestriction().putToHashMap(res);

		return res;
	}

	public String toXML() {
		StringBuffer res = new StringBuffer();

		res.append("<SERVICE");
		res.append(" ");
		res.append(toXMLattributes());

		com.evvitro.advertising.dataobjects.Restriction rest = getRestriction();
		res.append(" ");
		res.append(rest.toXMLattributes());

		res.append("></SERVICE>");
		return res.toString();
	}

	/**
	 * Builds a fresh Service rather than a clone, and reads the restriction from the same map
	 * through a new Restriction, so both objects take their fields from one flat map.
	 */
	public Object setFromHashMap(Map servicesHash) throws ParseException {
		Service sl = new Service();
		sl.getFromHashMap(servicesHash);
		sl.setRestriction((Restriction) new Restriction().setFromHashMap(servicesHash));
		return sl;
	}

	public Object setFromXML(Node domNode) {
		Service serv = new Service();
		serv.getFromXML(domNode);

		Restriction rest = new Restriction();
		rest.getFromXML(domNode);
		serv.setRestriction(rest);

		return serv;
	}

	public String toString() {
		StringBuffer res = new StringBuffer(1024);
		res.append(" serviceId=");
		res.append(this.getServiceId());
		res.append(" name=");
		res.append(this.getName());
		res.append(" shortname=");
		res.append(this.getShortName());

		Restriction rest = getRestriction();
		res.append(" ");
		res.append(rest.toString());
		return res.toString();
	}

	/**
	 * Clones the restriction and copies both strings, so the copy can be changed without touching
	 * this object; on CloneNotSupportedException it logs the error and returns null.
	 */
	public Object clone() {
		Service service = null;
		try {
			service = (Service) super.clone();
			if (getRestriction() != null) {
				service.setRestriction((Restriction) getRestriction().clone());
			}
			if (this.getName() != null) {
				service.setName(new String(this.getName()));
			}
			if (this.getShortName() != null) {
				service.setShortName(new String(this.getShortName()));
			}
		} catch (CloneNotSupportedException e) {
			logger.error(e);
		}
		return service;
	}

	public int getState() {
		return state;
	}

	public Integer getStateInteger() {
		return new Integer(getState());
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

	protected AdvFieldDescriptor[] getDescriptor() {
		return servicefields;
	}

	protected AbstractTranslator getTranslator() {
		return null;
	}

	public int getObjectId() {
		return serviceId;
	}

	public void setObjectId(int id) {
		serviceId = id;
	}
}
