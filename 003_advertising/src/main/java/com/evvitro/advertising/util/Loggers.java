/*
 * Sets up log4j for the application from a properties file path or from a system class-path
 * resource. Both ways first give the root logger a console appender if it has none. configure
 * falls back to setDefaultConfiguration, which loads deflog4j.properties stored next to this
 * class. checkLoggerStatistic separately attaches a daily-rolling XML file appender to the
 * statistic logger. The public static fields are named loggers that other code writes through.
 */
package com.evvitro.advertising.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class Loggers {
  public static Logger loggerDataAPI = Logger.getLogger( "com.evvitro.advertising.dataapi" );
  public static Logger loggerSERVER = Logger.getLogger( "com.evvitro.advertising.server" );
  /**
   * This has the same name as loggerDataAPI, so log4j returns the same Logger instance for both
   * fields.
   */
  public static Logger loggerWebDataAPI = Logger.getLogger( "com.evvitro.advertising.dataapi" );
  public static Logger loggerTraffic = Logger.getLogger( "com.evvitro.advertising.traffic" );
  public static Logger loggerStatistic = Logger.getLogger( "com.evvitro.advertising.statistic" );

  public static void configure(String filename) {
    final String sErrDefaultP = "Use default configuration for LOGGING system.";
    final String sErrPropNotFound = "Can't find properties file:";
    final String sLogsysConf = "LOGGING system configuring from file: ";
    
    Logger rootLogger = Logger.getRootLogger();
    
    // Adding the console appender only when the root has none stops repeated calls from
    // duplicating console output. Messages still reach the console if the default resource turns
    // out to be missing.
    if (! rootLogger.getAllAppenders().hasMoreElements()) {
      rootLogger.addAppender(new ConsoleAppender(new PatternLayout(
            "%r [%t] %p %c %x - %m%n")));
    }
    
    if(filename == null) {
      System.out.println(sErrDefaultP);
      setDefaultConfiguration();
    }
    else
    if (new File(filename).exists()) {
      // The confirmation is logged only after the file has been applied, so it goes out through
      // the new settings.
      PropertyConfigurator.configure(filename);
      loggerSERVER.info(sLogsysConf + " " + filename + ".");
    } else {
      System.out.println(sErrPropNotFound + " " + filename + ".");
      System.out.println(sErrDefaultP);
      setDefaultConfiguration();
    }
  }
  
  public static boolean configureFromSysResource(String resourse) {
    boolean result = true;
    final String sLogsysConf = "LOGGING system configuring from resource: ";

    Logger rootLogger = Logger.getRootLogger();
    
    if (! rootLogger.getAllAppenders().hasMoreElements()) {
      rootLogger.addAppender(new ConsoleAppender(new PatternLayout(
            "%r [%t] %p %c %x - %m%n")));
    }
    
    // Returns false only when the name is null or the resource is not on the system class path. A
    // load or configure failure is printed to standard output, but the method still returns true
    // and still logs the info line.
    if(resourse == null)
      result = false;
    else {
      InputStream propertiesStream = ClassLoader.getSystemResourceAsStream(resourse);
      if(propertiesStream != null) {
        Properties props = new Properties();
        try {
          props.load(propertiesStream);
          PropertyConfigurator.configure(props);
        }
        catch (Exception e) {
          System.out.println("Can't load resource " + ClassLoader.getSystemResource(resourse) + ".");
          System.out.println(e.getMessage());
        }
        loggerSERVER.info(sLogsysConf + " " +
            ClassLoader.getSystemResource(resourse) + ".");
      }
      else
        result = false;
    }
    return result;
  }
  
  public static void checkLoggerStatistic(String statisticDir) {
    // The appender named STAT shows the logger is already set up, so later calls do nothing. If
    // creating the file fails, no appender is added and the next call tries again.
    if(loggerStatistic.getAppender("STAT") == null) {
      PatternLayout xmlLayout = new PatternLayout();
      xmlLayout.setConversionPattern("<RECORD time=\"%d{yyyy-MM-dd HH:mm:ss.SSSSSS}\"> %m </RECORD>%n");
      DailyRollingFileAppender xmlAppender = null;
      try {
        // Writes xmlStat.xml in statisticDir and renames it with a '.'yyyy-MM-dd suffix at each
        // daily rollover. Each message is wrapped in a RECORD element with a time attribute.
        xmlAppender = new DailyRollingFileAppender(xmlLayout,
            new File(statisticDir, "xmlStat.xml").getPath(), "'.'yyyy-MM-dd");
        xmlAppender.setName("STAT");
        // Turning additivity off keeps statistic records out of the root logger's appenders, such
        // as the console.
        loggerStatistic.setAdditivity(false);
        loggerStatistic.addAppender(xmlAppender);
      } catch (IOException e) {
        System.out.println("Can't configure STATISTIC logger!");
      }
    }
  }

  public static void setDefaultConfiguration() {
    Properties props = new Properties();
    // The name is relative, so it is looked up in this class's package. If the resource is
    // missing, nothing changes and the loggers keep whatever appenders they already had.
    InputStream propertiesStream = (Loggers.class).
    getResourceAsStream("deflog4j.properties");
    if(propertiesStream != null) {
      try {
        props.load(propertiesStream);
        PropertyConfigurator.configure(props);
      }
      catch (Exception e) {
        System.out.println("Can't load resource deflog4j.properties. Use basic LOGGING configuration.");
        System.out.println(e.getMessage());
      }
    }
  }
}
