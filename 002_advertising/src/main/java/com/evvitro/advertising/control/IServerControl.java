package com.evvitro.advertising.control;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface IServerControl extends Remote{
  /**
   * server states
   * unknown - 100
   * starting, started, stoping, stoped,
   * suspending, suspended, resuming, resumed
   */
  public static final int UNKNOWN   = 100;
  public static final int STARTING  = 1;
  public static final int STARTED   = 2;
  public static final int STOPING   = 3;
  public static final int STOPED    = 4;
  public static final int SUSPENDING= 5;
  public static final int SUSPENDED = 6;
  public static final int RESUMING  = 7;
  public static final int RESUMED   = 8;
  /**
   * possible statistic names in properties
   * BANNERS - all batners statistic
   * SERVER  - main server statistic
   */
  public static final String BANNERS = "AdvBanners";
  public static final String SERVER = "AdvServer";
  public static final String CORE = "AdvCore";
  public static final String GRAPHIC = "AdvGraphic";
  /**
   * values | null
   * in properties object
   */
  public static final String STATISTIC_NAME = "statisticName";
  /**
   * values null | 'begin date'
   * in properties object
   */
  public static final String BEGIN_TIME = "startTime";
  /**
   * values null | 'end date'
   * in properties object
   */
  public static final String END_TIME = "endTime";
  /**
   * returns server status
   * @return STARTING | STARTED | STOPING | STOPED | UNKNOWN
   * @exception java.rmi.RemoteException
   */
  public int getServerStatus() throws RemoteException;
  /**
   * stops server
   * @return String
   * @exception java.rmi.RemoteException
   */
  public String stopServer() throws RemoteException;
  /**
   * starts server
   * @return int
   * @exception java.rmi.RemoteException
   */
  public int startServer() throws RemoteException;
  /**
   * resets counters
   * @return int
   * @exception java.rmi.RemoteException
   */
  public int resetServer() throws RemoteException;
  /**
   * suspends server
   * @return int
   * @exception java.rmi.RemoteException
   */
  public int suspendServer() throws RemoteException;
  /**
   * resumes server
   * @return int
   * @exception java.rmi.RemoteException
   */
  public int resumeServer() throws RemoteException;
  /**
   * returns statistic
   * @param par Properties
   * @return String
   * @exception java.rmi.RemoteException
   */
  public String getStatistic( Properties par ) throws RemoteException;
  /**
   * Returns loggers hierarchy
   * @return String in XML format
   * @throws RemoteException
   */
  public String getLoggers() throws RemoteException;
  /**
   * Set the levels of logging
   * @param loggers Properties  - key - name of logger, value - level (DEBUG|INFO|WARN|ERROR|FATAL)
   * @throws RemoteException
   */
  public void setLoggers( Properties loggers ) throws RemoteException;
}
