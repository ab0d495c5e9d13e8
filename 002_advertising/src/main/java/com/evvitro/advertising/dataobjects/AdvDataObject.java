/*
 * Base for data objects whose fields are read and written by name through reflection, driven by
 * the descriptor array each subclass returns. putToHashMap, toXMLattributes, getFromHashMap and
 * getFromXML walk that array and call getField or setField for each name. Those two consult the
 * subclass translator, if any, to convert between outward text and a value a field's String
 * constructor can parse. The controlReadOnly flag, switched on by callers around a bulk load,
 * makes setField skip fields whose descriptor is read-only.
 */
package com.evvitro.advertising.dataobjects;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.util.Loggers;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class AdvDataObject implements IDataObject {
    protected static Logger logger = Loggers.loggerDataAPI;

    public static final int ENABLED = 1;

    public static final int DISABLED = 0;

    protected boolean controlReadOnly = false;

    /* cached java.lang.String class, loaded lazily */
    static Class stringClass;

    /**
     * field with class primitive must return corresponding
     * complex class
     * <pre>
     * int -> java.lang.Integer
     * 
     * @param clsname
     *            is string description of primitive class types
     *            for Void it is comfortable to use class
     *            java.lang.Void,
     *            
     * @return Class which describe this primitive type
     *         correspondingly
     */
    private Class getClassFromPrimitive(String clsname)
	    throws ClassNotFoundException {
	Class res = null;
	// Keyed on the primitive name's first letter. "boolean" and "byte" share 'b' and are told
	// apart by the second letter, so "int" gives Integer and "byte" gives Byte; an unrecognised
	// name returns null.
	switch (clsname.charAt(0)) {
	case 'b':
	    if (clsname.charAt(1) == 'o')
		res = Class.forName("java.lang.Boolean");
	    else
		res = Class.forName("java.lang.Byte");
	    break;
	case 's':
	    res = Class.forName("java.lang.Short");
	    break;
	case 'i':
	    res = Class.forName("java.lang.Integer");
	    break;
	case 'l':
	    res = Class.forName("java.lang.Long");
	    break;
	case 'f':
	    res = Class.forName("java.lang.Float");
	    break;
	case 'd':
	    res = Class.forName("java.lang.Double");
	    break;
	case 'c':
	    res = Class.forName("java.lang.Character");
	    break;
	case 'v':
	    res = Class.forName("java.lang.Void");
	    break;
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
     * returns index of field for map this field
     * to correspondings descriptor
     * @param fldName name of field
     * @return index of field
     */
    protected int getFldIndex(String fldName) {
	// Linear search: the first matching entry wins, and -1 means the name is absent.
	AdvFieldDescriptor[] descData = getDescriptor();
	int descIndex = -1;
	for (int i = 0; i < descData.length; i++) {
	    if (descData[i].name.equals(fldName)) {
		descIndex = i;
		break;
	    }
	}
	return descIndex;
    }

    /**
     * fldName must be in the descriptor, since its index is used to look up the read-only flag.
     * Returns false when the field is read-only under control, when the value is null or has empty
     * text, or when conversion fails.
     */
    public boolean setField(String fldName, Object fld_value) {
	AdvFieldDescriptor[] descData = getDescriptor();
	int descIndex = getFldIndex(fldName);
	if (controlReadOnly && descData[descIndex].readonly)
	    return false;
	if (fld_value == null || fld_value.toString() == null
		|| fld_value.toString().length() == 0)
	    return false;
	/*
	 * first do for primitive types, which are described in java
	 * 
	 * <pre>
	 * Type of field Type of corresponding Class
	 * void java.lang.Void
	 * byte java.lang.Byte
	 * short java.lang.Short
	 * int java.lang.Integer
	 * long java.lang.Long
	 * float java.lang.Float
	 * double java.lang.Double
	 * char java.lang.Character
	 * boolean java.lang.Boolean
	 */
	AbstractTranslator trans = getTranslator();
	// Translation happens before reflection so the constructor below receives the translated text,
	// for example a boolean "true" turned into "1".
	if (trans != null)
	    fld_value = trans.translate(fldName, fld_value, true, this);
	Class clsimpl = this.getClass();
	try {
	    // Only fields declared on the runtime class itself are found, not those inherited from a
	    // superclass.
	    Field field = clsimpl.getDeclaredField(fldName);
	    Class fldcls = null;
	    /* primitive class types */
	    if (field.getType().isPrimitive()) {
		fldcls = getClassFromPrimitive(field.getType().toString());
	    } else
		fldcls = field.getType();
	    // The value is built by calling the wrapper or field type's String constructor, e.g. new
	    // Integer("5") for an int field. A value that is not a String, or cannot be parsed,
	    // throws; this is logged and reported as false.
	    field.set(
		    this,
		    fldcls.getConstructor(stringClass == null ? (stringClass = classForName("java.lang.String"))
			    : stringClass).newInstance(fld_value));
	} catch (Exception ee) {
	    logger.error(ee);
	    return false;
	}
	return true;
    }

    public Object getField(String fldName) {
	// A null field value or a reflection failure leaves ""; otherwise the value's toString is
	// handed to the translator with xOrb_to false.
	Object fld_value = "";
	Class clsimpl = this.getClass();
	try {
	    Field field = clsimpl.getDeclaredField(fldName);
	    fld_value = field.get(this);
	    if (fld_value == null) {
		fld_value = "";
	    } else
		fld_value = fld_value.toString();
	} catch (Exception ee) {
	    ee.printStackTrace();
	}
	AbstractTranslator trans = getTranslator();
	if (trans != null)
	    fld_value = trans.translate(fldName, fld_value, false, this);
	return fld_value;
    }

    protected void putToHashMap(Map h) {
	AdvFieldDescriptor[] descrdata = getDescriptor();
	for (int i = 0; i < descrdata.length; i++) {
	    h.put(descrdata[i].name, getField(descrdata[i].name));
	}
    }

    /**
     * Names absent from the map give null, which setField rejects, so those fields keep their
     * current values.
     */
    protected void getFromHashMap(Map h) {
	AdvFieldDescriptor[] descrdata = getDescriptor();
	for (int i = 0; i < descrdata.length; i++) {
	    Object o = h.get(descrdata[i].name);
	    setField(descrdata[i].name, o);
	}
    }

    public String[] getFldNames() {
	String[] fldnames = null;
	AdvFieldDescriptor[] descrdata = getDescriptor();
	if (descrdata != null) {
	    fldnames = new String[descrdata.length];
	    for (int i = 0; i < descrdata.length; i++) {
		fldnames[i] = descrdata[i].name;
	    }
	}
	return fldnames;
    }

    /**
     * Each entry adds a leading space and name="value"; an abonent with number 123 and id 5 gives
     * number="123" abonentId="5" in descriptor order.
     */
    public String toXMLattributes() {
	AdvFieldDescriptor[] descrdata = getDescriptor();
	String attr = "";
	Object fldval = null;
	for (int i = 0; i < descrdata.length; i++) {
	    fldval = getField(descrdata[i].name);
	    String fldvs = fldval.toString();
	    attr += " " + descrdata[i].name + "=" + "\"" + fldvs + "\"";
	}
	return attr;
    }

    /**
     * Attribute values are trimmed before setField, and missing attributes are skipped.
     */
    protected void getFromXML(Node node) {
	AdvFieldDescriptor[] descrData = getDescriptor();
	NamedNodeMap namedNodeMap = node.getAttributes();
	for (int i = 0; i < descrData.length; i++) {
	    Node fldNode = namedNodeMap.getNamedItem(descrData[i].name);
	    if (fldNode != null && fldNode.getNodeValue() != null) {
		String attr = fldNode.getNodeValue().trim();
		setField(descrData[i].name, attr);
	    }
	}
    }

    public abstract String toXML();

    protected abstract AbstractTranslator getTranslator();

    protected abstract AdvFieldDescriptor[] getDescriptor();

    public abstract Restriction getRestriction();

    public abstract int getObjectId();

    public abstract void setObjectId(int _id);

    /**
     * Loads a class by name, rethrowing a missing class as
     * NoClassDefFoundError.
     */
    static Class classForName(String code) {
	// Turns the checked ClassNotFoundException into an unchecked error, so setField's inline
	// String class lookup needs no extra handler.
	try {
	    return (Class.forName(code));
	} catch (ClassNotFoundException ze) {
	    throw new NoClassDefFoundError(ze.getMessage());
	}
    }
}
