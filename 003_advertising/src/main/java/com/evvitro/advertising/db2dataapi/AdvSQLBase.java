/*
 * Loads named SQL statements from an XML properties file and keeps only the ones listed in
 * sqlNames; construction fails if any of them is missing. getSQLbase hands the resulting
 * Properties to callers.
 */
package com.evvitro.advertising.db2dataapi;

import com.evvitro.advertising.util.PropertiesUtil;

import java.util.Properties;

import org.apache.log4j.Logger;

public class AdvSQLBase {
	public static Logger logger = Logger.getLogger(AdvSQLBase.class);
	private Properties sqls = null;

	/**
	 * sqlNames is an instance field initializer, so it is already set when this constructor calls
	 * LoadQueries, even though it is declared further down.
	 */
	public AdvSQLBase(String fileName) throws Exception {
		LoadQueries(fileName);
	}

	public Properties getSQLbase() {
		return this.sqls;
	}

	/**
	 * Keys in the file that are not in sqlNames are dropped. sqls is replaced before the loop, so
	 * a failure part way through leaves it holding only the keys copied up to that point.
	 */
	public void LoadQueries(String fileName) throws Exception {
		Properties tmpProperties = PropertiesUtil.getPropertiesFromXML(fileName);

		this.sqls = new Properties();

		for (int i = 0; i < this.sqlNames.length; i++) {
			String tmpSqlStatement = tmpProperties.getProperty(this.sqlNames[i]);
			if (tmpSqlStatement == null) {
				String errorLoadQueries = "Cant't find " + this.sqlNames[i]
						+ " query in QueriesDB2DataAPI.properties.";
				logger.error(errorLoadQueries);
				throw new Exception(errorLoadQueries);
			}
			this.sqls.put(this.sqlNames[i], tmpSqlStatement);
		}
	}

	/**
	 * Every key that DBBannersStorage, DBDelBanners and DBDelServices look up in their SQL
	 * properties appears in this list.
	 */
	String[] sqlNames = { "bannersGetObject", "servicesGetObject", "delbannersGetObject", "delservicesGetObject",
										"bannersGetObjectsCount", "servicesGetObjectsCount", "delservicesGetObjectsCount",
										"delbannersGetObjectsCount", "bannersGetObjectsList", "servicesGetObjectsList",
										"delservicesGetObjectsList", "delbannersGetObjectsList",
										"bannersDelRestriction","bannersDelBanner",
										"bannersMoveBannToARCH",
										"bannersMoveRestrToARCH",
										"bannersUpdBanner", "bannersUpdRestriction",
										"bannersInsRestriction", "bannersInsBanner",
										"servicesInsRestriction", "servicesInsService",
										"servicesDelRestriction", "servicesDelService",
										"servicesDelServBanner", "servicesDelServBannerRestriction",
										"servicesMoveServToARCH",
										"servicesMoveRestrToARCH",
										"servicesMoveBanRestrToARCH",
										"servicesMoveBanToARCH",
										"servicesUpdService", "servicesUpdRestriction",
										"servicesGetObjectByName",
										"operatorsGetObject","operatorsUpdOperator",
										"operatorsUpdRestriction",
										"operatorsGetObjectsCount","operatorsGetObjectsList"
										};
}
