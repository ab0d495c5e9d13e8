/*
 * Reflection helpers. One creates an object from a class name, preferring a public no-argument
 * getInstance method and falling back to the no-argument constructor. The other reads a bean
 * property by calling its getter, trying the "get" prefix before the "is" prefix.
 */
package com.evvitro.advertising.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BeanUtils {

	public static Object getClassInstanse(String className) throws Exception {

		Object result = null;
		Class<?> cl = null;
		cl = Class.forName(className);

		try {
			Method mt = cl.getMethod("getInstance");
			// The Class object is passed as the target; for a static getInstance, Java ignores the
			// target.
			result = mt.invoke(cl);
		} catch (NoSuchMethodException e) {
			result = cl.newInstance();
		}

		return result;
	}

	public static Object getFieldValue(String fldname, Object obj)
			throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {

		// Example: "active" yields getActive, then isActive. An empty name throws
		// StringIndexOutOfBoundsException here.
		String first = fldname.substring(0, 1).toUpperCase();
		String bufferName = fldname.substring(1);

		String methodName = "get" + first + bufferName;
		Method method = null;

		try {
			method = obj.getClass().getMethod(methodName);
		} catch (NoSuchMethodException e1) {
			;
		}

		if (method == null) {
			methodName = "is" + first + bufferName;
			// If neither getter exists, the NoSuchMethodException from this second lookup reaches
			// the caller.
			method = obj.getClass().getMethod(methodName);
		}

		Object res = null;
		if (method != null) {
			res = method.invoke(obj);
		}
		return res;
	}

}
