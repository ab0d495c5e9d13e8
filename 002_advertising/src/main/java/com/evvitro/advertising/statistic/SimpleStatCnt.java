/*
 * Base for named long counters whose public properties are written to and read from XML attributes
 * by reflection. Subclasses supply the property names through getFieldsName. toString reads each
 * property through its getter into a COUNTER element, and setFromXML feeds each attribute of a DOM
 * node to the matching setter. Values travel as strings, so a setter's parameter type needs a
 * constructor that takes a String; primitive types are first mapped to their wrapper classes. Only
 * increment and decrement are synchronized; reset and the setters write the volatile counter
 * directly.
 */
package com.evvitro.advertising.statistic;

import com.evvitro.advertising.util.Loggers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

abstract public class SimpleStatCnt implements IStatCount {

	protected static Logger logger = Loggers.loggerSERVER;

	/**
	 * volatile makes plain reads and writes visible across threads, but ++ and -- read and then
	 * write, so increment and decrement still take the lock.
	 */
	protected volatile long counter = 0;
	protected String name = null;
	protected String comment = null;

	public SimpleStatCnt(String name, String comment) {
		this.name = name;
		this.comment = comment;
	}

	public SimpleStatCnt(String name) {
		this.name = name;
	}

	public void reset() {
		counter = 0;
	}

	public void reset(long in) {
		counter = in;
	}

	public synchronized long increment() {
		return ++counter;
	}

	public synchronized long decrement() {
		return --counter;
	}

	public String getComment() {
		return comment;
	}

	public long getCounter() {
		return counter;
	}

	public String getName() {
		return name;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public void setName(String key) {
		name = key;
	}

	public String toString() {

		StringBuffer stroka = new StringBuffer(1024);
		stroka.append("<COUNTER ");

		String[] fieldsName = getFieldsName();
		try {
			for (int i = 0; i < fieldsName.length; i++) {
				stroka.append(fieldsName[i]);
				stroka.append("=\"");

				Object value = getField(fieldsName[i]);
				// A null property is written as an empty string, so reading the element back
				// through setFromXML gives an empty string rather than null.
				if (value == null)
					value = "";
				stroka.append(value.toString());
				stroka.append("\" ");
			}
		} catch (Exception ex) {
			logger.error("Reflection API", ex);
		}

		stroka.append("/>\n");

		return stroka.toString();
	}

	private Class getClassFromPrimitive(String caracterInPrimitive) throws ClassNotFoundException {
		/*
		 * Maps a primitive type name to its wrapper class, so that a
		 * String constructor can be looked up for it.
		 */
		switch (caracterInPrimitive.charAt(0)) {
		case 'i': {
			return Class.forName("java.lang.Integer");
		}

		// boolean and byte share their first letter, so the second letter tells them apart.
		case 'b': {
			if (caracterInPrimitive.charAt(1) == 'o')
				return Class.forName("java.lang.Boolean");
			else
				return Class.forName("java.lang.Byte");
		}

		case 's': {
			return Class.forName("java.lang.Short");
		}

		case 'c': {
			return Class.forName("java.lang.Character");
		}

		case 'l': {
			return Class.forName("java.lang.Long");
		}

		case 'f': {
			return Class.forName("java.lang.Float");
		}

		case 'd': {
			return Class.forName("java.lang.Double");
		}

		case 'v': {
			return Class.forName("java.lang.Void");
		}

		}

		// Any other name yields null, so the getConstructor call in setField fails and the failure
		// is only logged.
		return null;
	}

	/**
	 * Attribute names and values are trimmed. An attribute with no matching setter is ignored and
	 * a failed conversion is only logged, so a partly filled object can still be returned.
	 */
	public Object setFromXML(Node node) {
		Node curentNode = null;

		NamedNodeMap namedNodeMap = node.getAttributes();

		int size = namedNodeMap.getLength();

		for (int i = 0; i < size; i++) {
			curentNode = namedNodeMap.item(i);
			String value = curentNode.getNodeValue().trim();
			String name = curentNode.getNodeName().trim();
			setField(name, value);
		}

		return this;

	}

	abstract protected String[] getFieldsName();

	/**
	 * Reads the value of a property through its getter (getX or isX) by reflection.
	 * 
	 * @param fieldName
	 * @return the value, or null if there is no getter or the call fails
	 */
	public Object getField(String fieldName) {

		Method setter = null;
		Method[] declareMethods = getClass().getMethods();

		for (int i = 0; i < declareMethods.length; i++) {

			setter = declareMethods[i];

			// Matching ignores case and the loop stops at the first public method whose name fits,
			// so the field name counter finds getCounter.
			if (setter.getName().equalsIgnoreCase("get" + fieldName)
					|| setter.getName().equalsIgnoreCase("is" + fieldName)) {
				break;
			} else {
				setter = null;
			}
		}

		if (setter != null) {
			try {
				return setter.invoke(this, null);

			} catch (Exception ex) {
				logger.error("getGetter", ex);
				return null;
			}
		}

		return null;

	}

	/**
	 * Sets a property from its string form through the matching setter by reflection.
	 * 
	 * @param fieldName
	 * @param value
	 */
	public void setField(String fieldName, String value) {

		Method setter = null;
		Method[] declareMethods = getClass().getMethods();

		for (int i = 0; i < declareMethods.length; i++) {

			setter = declareMethods[i];

			if (setter.getName().equalsIgnoreCase("set" + fieldName)) {
				break;
			} else {
				setter = null;
			}
		}

		if (setter != null) {
			try {

				// Example: setField("counter", "42") finds setCounter(long); long maps to Long,
				// new Long("42") is built through the String constructor, and invoke unboxes it
				// back to long.
				Class paramType = setter.getParameterTypes()[0];

				if (paramType.isPrimitive())
					paramType = getClassFromPrimitive(paramType.toString());

				// The String class is looked up once and then cached in stringClass.
				Constructor constructor = paramType.getConstructor(new Class[] { stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass });

				Object[] valueList = { value };

				setter.invoke(this, new Object[] { constructor.newInstance(valueList) });

			} catch (Exception ex) {

				logger.error("setToSetter", ex);
			}
		}
	}

	static Class stringClass;
	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError, so callers need not declare it.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

}
