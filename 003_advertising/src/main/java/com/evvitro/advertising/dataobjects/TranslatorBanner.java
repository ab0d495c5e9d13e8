/*
 * Converts Banner field values by field name: activationDateTime as a timestamp and both cost
 * fields as dot-separated decimals, while text is stored onto the banner. Any other name passes
 * through unchanged.
 */
package com.evvitro.advertising.dataobjects;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

class TranslatorBanner extends AbstractTranslator {
	NumberFormat nf = NumberFormat.getInstance();

	/**
	 * The separator is forced to '.', with 2 to 5 fraction digits: 1.5f gives "1.50", 0.123456f
	 * gives "0.12346". No grouping separators are used.
	 */
	public String formatFloat(float f) {
		nf.setMaximumFractionDigits(5);
		nf.setMinimumFractionDigits(2);
		nf.setGroupingUsed(false);
		// getDecimalFormatSymbols returns a copy, so the changed symbols have to be set back for
		// the '.' separator to take effect.
		if (nf instanceof DecimalFormat) {
			DecimalFormatSymbols sy = ((DecimalFormat) nf).getDecimalFormatSymbols();
			sy.setDecimalSeparator('.');
			((DecimalFormat) nf).setDecimalFormatSymbols(sy);
		}
		return nf.format(f);

	}

	public Object translate(String name, Object value, boolean sqlType, Object object) {
		Object res = (String) value;

		if (name.equalsIgnoreCase("activationDateTime")) {
			res = translateTimestamp((String) res, sqlType);
		} else if (name.equalsIgnoreCase("text")) {
			((Banner) object).setText((String) value);
		} else if (name.equalsIgnoreCase("perClickCost")) {
			// Without sqlType the banner's own float is formatted and value is ignored; with
			// sqlType the string value is parsed first, so "3.1" gives "3.10".
			if (!sqlType) {
				res = formatFloat(((Banner) object).perClickCost);
			} else
				res = formatFloat(Float.parseFloat((String) value));
		} else if (name.equalsIgnoreCase("totalCost")) {
			if (!sqlType) {
				res = formatFloat(((Banner) object).totalCost);
			} else
				res = formatFloat(Float.parseFloat((String) value));
		}
		return res;
	}

}
