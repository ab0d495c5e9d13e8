package com.evvitro.advertising.dataapi;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Common interface for all dataobjects
 *
 */
public interface IDataObject {

    /**
     * id to possible state
     */
    public final static int STATE_ACTIVATED = 1;
    /**
     * id to possible state
     */
    public final static int STATE_DEACTIVATED = 2;
    /**
     * id to possible state
     */
    public final static int STATE_DELETED = 3;

    /**
     * id to indicates modification field type: update
     */
    public final static int MF_UPDATE = 1;
    /**
     * id to indicates modification field type: soft delete
     */
    public final static int MF_SOFT_DELETED = 3;

    /**
     * Method convert current object to map of field values
     */
    public HashMap toHashMap();

    /**
     * Method convert current object to it's XML representation
     *
     * @return object in XML representation
     */
    public String toXML();

    /**
     * Method fill the object from XML node
     */
    public Object setFromXML(Node node);

    /**
     * Method perform conversion from fields values representied as
     * <i>HashMap(key,value)<i/> to the instance of the object that implements that
     * interface
     */
    public Object setFromHashMap(Map map) throws ParseException;

}
