/*
 * Holds shared log4j loggers and configures log4j once, when the class loads. It uses
 * ./config/log4j.properties relative to the working directory if that file exists, otherwise
 * BasicConfigurator's console setup.
 */
package com.evvitro.advertising.util;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Loggers {

	public static Logger loggerDataAPI = Logger.getLogger("com.evvitro.advertising.dataapi");
	public static Logger loggerSERVER = Logger.getLogger("com.evvitro.advertising.server");
	/**
	 * Same name as loggerDataAPI, so log4j returns one Logger instance for both.
	 */
	public static Logger loggerWebDataAPI = Logger.getLogger("com.evvitro.advertising.dataapi");
	public static Logger loggerTraffic = Logger.getLogger("com.evvitro.advertising.traffic");
	
	static {
		/* инициализируем логгирование, куда писать логи и как форматировать */
		if (new File("./config/log4j.properties").exists())
			PropertyConfigurator.configure("./config/log4j.properties");
		else
			BasicConfigurator.configure();
	}
}
