/*
 * Converts Restriction field values by case-insensitive name: lastClickTime as a timestamp,
 * beginTime, endTime and periodBetween as times, and the two flags as booleans; any other field
 * passes through unchanged.
 */
package com.evvitro.advertising.dataobjects;

class TranslatorRestriction extends AbstractTranslator {
	public Object translate(String name, Object value, boolean sqlType, Object object) {
		Object res = value;
		if (name.equalsIgnoreCase("lastClickTime")) {
			res = translateTimestamp(res, sqlType);
		} else if (name.equalsIgnoreCase("periodBetween") || name.equalsIgnoreCase("endTime") || name.equalsIgnoreCase("beginTime")) {
			res = translateTime(res, sqlType);
		} else if (name.equalsIgnoreCase("periodRestriction") || name.equalsIgnoreCase("countersRestriction")) {
			res = translateBoolean(res, sqlType);
		}
		return res;
	}
}
