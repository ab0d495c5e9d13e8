/*
 * Reads a property by reflection, calling the object's public no-argument getter named after the
 * field and trying the get form before the is form.
 */
package com.evvitro.advertising.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {
	public static Object getFieldValue(String field, Object object)
			throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		// Only the first character is uppercased, so "active" gives "getActive" and then
		// "isActive"; an empty field name throws StringIndexOutOfBoundsException.
		String c0 = field.substring(0, 1);
		String c1 = c0.toUpperCase();
		c0 = c1 + field.substring(1);
		String methodName = "get" + c0;
		Method getter = null;
		try {
			getter = object.getClass().getMethod(methodName);
		} catch (NoSuchMethodException noEx) {
		}
		// fall back to the boolean-style "is" getter
		if (getter == null) {
			// If this getter is also missing, NoSuchMethodException reaches the caller.
			getter = object.getClass().getMethod("is" + c0);
		}
		Object val = null;
		if (getter != null) {
			val = getter.invoke(object);
		}
		return val;
	}
}
