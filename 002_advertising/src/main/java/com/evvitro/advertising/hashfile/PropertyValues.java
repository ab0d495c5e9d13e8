package com.evvitro.advertising.hashfile;

import java.util.Properties;

class PropertyValues {

	int intKey = -1;
	String strKey = null;
	int startRow;

	/**
	 * Later keys win: serviceId over bannerId over operatorId, abonent over name. Unparsable
	 * numbers throw NumberFormatException; startRow is 0 when neither _startRow nor cid is set.
	 */
	public void initValues(Properties values, int maxRow) {
		String stmp = null;

		intKey = -1;
		strKey = null;
		startRow = 0;

		if ((stmp = values.getProperty("operatorId")) != null)
			intKey = Integer.parseInt(stmp);

		if ((stmp = values.getProperty("bannerId")) != null)
			intKey = Integer.parseInt(stmp);

		if ((stmp = values.getProperty("name")) != null)
			strKey = stmp;

		if ((stmp = values.getProperty("serviceId")) != null)
			intKey = Integer.parseInt(stmp);

		if ((stmp = values.getProperty("abonent")) != null)
			strKey = stmp;

		if ((stmp = values.getProperty("_startRow")) != null)
			startRow = Integer.parseInt(stmp);
		else if ((stmp = values.getProperty("cid")) != null)
			startRow = Integer.parseInt(stmp);

	}

}
