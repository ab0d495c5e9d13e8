package com.evvitro.advertising.util;

import com.evvitro.advertising.configs.ConfigurationUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads Properties from an XML file (java.util.Properties XML format); the typed getters are
 * those of ConfigurationUtils.
 */
public class PropertiesUtil extends ConfigurationUtils {

	public static Properties getPropertiesFromXML(String fileName) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(fileName);
		try {
			props.loadFromXML(in);
		} finally {
			in.close();
		}
		return props;
	}
}
