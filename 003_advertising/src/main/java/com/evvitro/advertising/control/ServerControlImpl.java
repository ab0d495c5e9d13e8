/*
 * Server side of the RMI control interface for the advertising server. The suspend and resume
 * calls toggle the working flag on the AdvCore singleton. getStatistic turns a Properties request
 * into a call on the StatisticManager singleton. getLoggers and setLoggers read and change log4j
 * logger levels at runtime.
 */
package com.evvitro.advertising.control;

import com.evvitro.advertising.core.AdvCore;
import com.evvitro.advertising.statistic.StatisticManager;
import com.evvitro.advertising.util.PropertiesUtil;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * RMI interface implementation for control advertising server.
 */

public class ServerControlImpl
    extends UnicastRemoteObject
    implements IServerControl {
  public static Logger logger = Logger.getLogger(ServerControlImpl.class);
	private static final long serialVersionUID = 8899547884110841897L;
	/**
	 * Captured once per instance; every getStatistic call reads from this manager.
	 */
	private StatisticManager statisticpool = StatisticManager.getInstance();
  public ServerControlImpl() throws RemoteException {
  } //end constructor

  public int resetServer() throws RemoteException {
    return 1;
  } //end resetServer

  public String stopServer() throws RemoteException {
    return null;
  } //end stopServer

  public int startServer() throws RemoteException {
    return 0;
  } //end startServer

  public int resumeServer() throws RemoteException {
    // The core's working flag is the only state these two calls change; both report 1
    // unconditionally.
    AdvCore.getInstance().setFlagWorking(true);
    return 1;
  } //end resumeServer

  public int suspendServer() throws RemoteException {
    AdvCore.getInstance().setFlagWorking(false);
    return 1;
  } //end suspendServer

  public int getServerStatus() throws RemoteException {
    // TODO get server status
    return UNKNOWN;
  } //end getServerStatus

  /**
   * Missing keys fall back to defaults: the statistic name defaults to SERVER, the range runs from
   * the epoch to now, 500 points, and id -1. Empty params therefore return the SERVER statistic.
   */
  public String getStatistic(Properties params) throws RemoteException {
    if(params == null) {
      throw new NullPointerException("Can't find parameters!");
    }

    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    String result = null;
    String statisticName = PropertiesUtil.getStringProperty(params,
        STATISTIC_NAME, SERVER);
    // The defaults are formatted and then parsed back with the same pattern, so they are truncated
    // to whole seconds in the local time zone.
    String defaultStart = formatter.format(new Date(0L));
    String defaultEnd = formatter.format(new Date(System.currentTimeMillis()));
    int defaultPoints = 500;
    int defaultId = -1;
    String startTime = PropertiesUtil.getStringProperty(params, BEGIN_TIME,
        defaultStart);
    String endTime = PropertiesUtil.getStringProperty(params, END_TIME, defaultEnd);
    int points = PropertiesUtil.getIntProperty(params, "points", defaultPoints);
    int id = PropertiesUtil.getIntProperty(params, "id", defaultId);
    long start;
    long end;
    try {
      // Parsing runs for every statistic name, so a malformed time fails the request even for
      // SERVER or CORE, which never use the range.
      start = formatter.parse(startTime).getTime();
      end = formatter.parse(endTime).getTime();
    }
    catch (ParseException ex) {
      throw new RemoteException("Wrong date\time format!");
    }
    // An unrecognised statistic name matches no branch and returns null.
    if (statisticName.equals(SERVER)) {
      result = statisticpool.getStatisticXML(statisticName);
    }
    else if (statisticName.equals(CORE)) {
      result = statisticpool.getStatisticXML(statisticName);
    }
    else if (statisticName.equals(BANNERS)) {
      result = statisticpool.getStatisticXML(statisticName, start, end);
    }
    else if (statisticName.equals(GRAPHIC)) {
      // the points are taken from the per-banner counters
      result = statisticpool.getStatisticPoints(BANNERS, start, end, points, id);
    }
    return result;
  } //end getStatistic

  public String getLoggers() throws RemoteException {
    // Lists the loggers log4j currently knows about. A logger with no explicitly set level prints
    // as level="null" because getLevel returns null.
    Enumeration loggers = LogManager.getCurrentLoggers();
    String result = "<?xml version='1.0' encoding='UTF-8'?>\n";
    result += "<LOGGERS>\n";
    while (loggers.hasMoreElements()) {
      Logger logger = (Logger) loggers.nextElement();
      // The statistics logger is matched case-insensitively and hidden from the list.
      if (!logger.getName().equalsIgnoreCase(
          "com.evvitro.advertising.Statistic")) {
        result += ("<LOGGER name=\"" + logger.getName() + '"' +
                   " level=" + '"' +
                   logger.getLevel() + '"' + "/>\n");
      }
    }
    result += "</LOGGERS>\n";
    return result;
  } //end getLoggers()

  /**
   * Each key must name a logger that already exists; LogManager.exists returns null otherwise, and
   * the key is skipped. Null params throw NullPointerException.
   */
  public void setLoggers(Properties params) throws RemoteException {
    Logger logger = null;
    String level = null;
    for (Iterator i = params.keySet().iterator(); i.hasNext(); ) {
      String key = (String) i.next();
      logger = LogManager.exists(key);
      level = params.getProperty(key);
      // The value "NULL" leaves the logger unchanged. Level.toLevel maps any other unrecognised
      // text to DEBUG.
      if (!"NULL".equals(level))
        if (logger != null) {
          logger.setLevel(Level.toLevel(level));
        }
    }
  } //end setLoggers()
}
