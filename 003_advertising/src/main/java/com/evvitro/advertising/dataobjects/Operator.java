/*
 * Holds an operator record made of an id, a name and a prefix, with an attached Restriction. Map
 * and XML conversion use the inherited helpers driven by operatorfields, and the Restriction is
 * read or written from the same map or node as a separate step. A JDBC row is read column by
 * column through an array of index arrays. clone copies the restriction and the strings, so the
 * copy can be changed apart from the source.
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

public class Operator extends AdvDataObject implements IDataObject,
        Serializable, Cloneable {
    private static final long serialVersionUID = 3463589556043496285L;

    protected int operatorId = -1;
    protected String operatorName = null;
    protected String prefix = null;
    protected Restriction restriction = null;
    // Operator fields
    private static final AdvFieldDescriptor[] operatorfields = {
            new AdvFieldDescriptor("operatorId", false),
            new AdvFieldDescriptor("operatorName", false),
            new AdvFieldDescriptor("prefix", false), };

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int id) {
        operatorId = id;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String name) {
        operatorName = name;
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
     * The restriction and the two strings are copied only when present; a
     * CloneNotSupportedException is logged and null is returned, since inst is still unset.
     */
    public Object clone() {
        Operator inst = null;
        try {
            inst = (Operator) super.clone();
            if (getRestriction() != null)
                inst.setRestriction((Restriction) getRestriction().clone());
            if (operatorName != null)
                inst.setOperatorName(new String(operatorName));
            if (prefix != null)
                inst.setPrefix(new String(prefix));
        } catch (CloneNotSupportedException e) {
            logger.error(e);
        }
        return inst;
    }

    /**
     * Unlike Banner, this starts from a new Operator rather than a clone, so nothing carries over
     * from this instance.
     */
    public Object setFromHashMap(Map m) throws ParseException {
        Operator inst = new Operator();
        inst.getFromHashMap(m);
        Restriction restriction = new Restriction();
        restriction = (Restriction) (restriction.setFromHashMap(m));
        inst.setRestriction(restriction);
        return inst;
    }

    /**
     * fldsindex[0] supplies two column indexes, for operatorId and operatorName; prefix is not
     * read and stays null. fldsindex[1] goes to Restriction.setFromResultSet, and an SQLException
     * is logged and turned into a null result.
     */
    public static Operator setFromResultSet(ResultSet rs, int[][] fldsindex) {
        int index = 0;
        Operator prod = null;
        Restriction restriction = null;
        try {
            prod = new Operator();
            prod.operatorId = rs.getInt(fldsindex[index][0]);
            prod.operatorName = rs.getString(fldsindex[index][1]);
            prod.prefix = null;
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

    public Object setFromXML(Node el) {
        Operator inst = new Operator();
        inst.getFromXML(el);
        Restriction restriction = new Restriction();
        restriction.getFromXML(el);
        inst.setRestriction(restriction);
        return inst;
    }

    /**
     * A restriction must be set before calling, here and in toXML, because its attributes are
     * merged into the same output.
     */
    public HashMap toHashMap() {
        HashMap h = new HashMap();
        putToHashMap(h);
        getRestriction().putToHashMap(h);
        return h;
    }

    public String toXML() {
        String xml = "";
        xml += "<OPERATOR " + toXMLattributes();
        Restriction restriction = getRestriction();
        xml += " " + restriction.toXMLattributes();

        xml += " ></OPERATOR>";
        return xml;
    }

    public String toString() {
        StringBuffer s = new StringBuffer(512);
        s.append(" operatorId=");
        s.append(String.valueOf(operatorId));
        s.append(" operatorName=");
        s.append(operatorName);
        s.append(" prefix=");
        s.append(prefix);
        Restriction restriction = getRestriction();
        s.append(" ");
        s.append(restriction);
        return s.toString();
    }

    protected AdvFieldDescriptor[] getDescriptor() {
        return operatorfields;
    }

    /**
     * Supplies no translator, unlike Banner.
     */
    protected AbstractTranslator getTranslator() {
        return null;
    }

    /**
     * operatorId doubles as the generic object id and is -1 until set.
     */
    public int getObjectId() {
        return operatorId;
    }

    public void setObjectId(int id) {
        operatorId = id;
    }

}
