/*
 * Static helpers that read typed values from a Properties set with a fallback default, plus checks
 * that required keys exist. A null Properties or a missing key gives the default. Int and long
 * text is trimmed and parsed, and bad text throws NumberFormatException. The check methods throw
 * IllegalArgumentException naming the missing key, and unlike the getters they need a non-null
 * Properties.
 */
package com.evvitro.advertising.configs;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ConfigurationUtils {
	public static int getIntProperty(Properties prop, String name, int defval) {
		int res = defval;
		String buf = null;
		if (prop != null) {
			buf = prop.getProperty(name);

			if (buf != null) {
				buf = buf.trim();
				res = Integer.parseInt(buf);
			}
		}
		return res;
	}

	public static String getStringProperty(Properties prop, String name,
			String defval) {
		String res = defval;
		String buf = null;
		if (prop != null) {
			buf = prop.getProperty(name);
			if (buf != null) {
				res = buf.trim();
			}
		}
		return res;
	}

	public static long getLongProperty(Properties prop, String name,
			long defval) {
		long res = defval;
		String buf = null;
		if (prop != null) {
			buf = prop.getProperty(name);

			if (buf != null) {
				buf = buf.trim();
				res = Long.parseLong(buf);
			}
		}
		return res;
	}

	/**
	 * Only "true" in any case counts as true after trimming; "yes" or "1" give false, not the
	 * default.
	 */
	public static boolean getBooleanProperty(Properties prop, String name,
			boolean defval) {
		boolean res = defval;
		String buf = null;
		if (prop != null) {
			buf = prop.getProperty(name);
			if (buf != null) {
				buf = buf.trim();
				res = buf.equalsIgnoreCase("true");
			}
		}
		return res;
	}

	/**
	 * Uses get rather than getProperty, so non-String values such as String[] are returned as
	 * stored, with no ${} expansion.
	 */
	public static Object getObjectProperty(Properties prop, String name,
			Object defval) {
		Object res = defval;
		if (prop != null) {
			Object buf = prop.get(name);
			if (buf != null) {
				res = buf;
			}
		}
		return res;
	}

	public static String toString(Properties prop) {
		StringBuffer buf = new StringBuffer(1024);
		if (prop == null) {
			buf.append("NULL properties");
		} else {
			Iterator iter = prop.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry element = (Map.Entry) iter.next();
				buf.append(element.getKey() + "=" + element.getValue() + ",\n");
			}
		}

		return buf.toString();
	}

	public static String getPropertyWithChek(String propName, Properties props)
			throws IllegalArgumentException {
		String bufferString = props.getProperty(propName);
		if (bufferString == null) {
			throw new IllegalArgumentException(propName
					+ " must be in properties");
		}
		return bufferString;
	}

	/**
	 * Only adds the value when getProperty finds none, so an existing value is never overwritten.
	 */
	public static void setIfNotExist(String propName, String val,
			Properties props) {
		String bufferString = props.getProperty(propName);
		if (bufferString == null) {
			props.put(propName, val);
		}
	}

	public static void chekPropertyExist(String propName, Properties props)
			throws IllegalArgumentException {
		String bufferString = props.getProperty(propName);
		if (bufferString == null) {
			throw new IllegalArgumentException(propName
					+ " must be in properties");
		}
	}

	/**
	 * Stops at the first missing name and throws for it.
	 */
	public static void chekPropertyExist(String[] propNames, Properties props)
			throws IllegalArgumentException {
		for (int i = 0; i < propNames.length; i++)
			chekPropertyExist(propNames[i], props);
	}
}
