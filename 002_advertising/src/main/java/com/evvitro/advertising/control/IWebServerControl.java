/*
 * Declares the client-side control calls that mirror IServerControl's remote methods, plus
 * getCountersInfo and init; most may throw any Exception, while the statistic and logger calls
 * throw only RemoteException.
 */
package com.evvitro.advertising.control;

import java.rmi.RemoteException;
import java.util.Properties;

public interface IWebServerControl {
  public int getServerStatus() throws Exception;
  public String stopServer() throws Exception;
  public int startServer() throws Exception;
  public int resetServer() throws Exception;
  public int suspendServer() throws Exception;
  public int resumeServer() throws Exception;
  public String getCountersInfo() throws Exception;
  public int init( Properties par ) throws Exception;
  public String getStatistic( Properties par ) throws RemoteException;
  public String getLoggers() throws RemoteException;
  public void setLoggers( Properties loggers ) throws RemoteException;
}
