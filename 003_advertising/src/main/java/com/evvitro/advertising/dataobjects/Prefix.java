/*
 * Pairs a prefix string with the id of the operator it belongs to. There is no conversion logic
 * here: getField and setField accept any name but never read or change a field.
 */
package com.evvitro.advertising.dataobjects;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class Prefix implements Serializable, Cloneable {
    protected static Logger logger = Logger.getLogger(Prefix.class);
    private static final long serialVersionUID = -1542354575262219811L;
    private String prefix = null;
    private int operatorId = 0;

    /**
     * @return Returns the operatorId
     */
    public int getOperatorId() {
        return operatorId;
    }

    /**
     * @param operatorId
     *            The operatorId to set.
     */
    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    /**
     * @return Returns the prefix.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * @param prefix
     *            The prefix to set.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Copies the prefix string when present; a CloneNotSupportedException is logged and null is
     * returned.
     */
    public Object clone() {
        Prefix inst = null;
        try {
            inst = (Prefix) super.clone();
            if (prefix != null)
                inst.setPrefix(new String(prefix));
        } catch (CloneNotSupportedException e) {
            logger.error(e);
        }
        return inst;
    }

    public Object getField(String name) {
        return null;
    }

    public boolean setField(String name, Object val) {
        return false;
    }
}
