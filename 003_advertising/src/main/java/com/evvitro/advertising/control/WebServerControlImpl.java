/*
 * Web-side proxy that forwards control and statistic requests to the advertising server's
 * IServerControl object, looked up by RMI name. init sets the lookup URL and connects. Every later
 * call goes through testConnect first, which either performs the first lookup or pings the
 * existing stub with getServerStatus and looks it up again if the ping fails. The stub is shared
 * by all methods of an instance and is reset to null whenever a lookup fails.
 */
package com.evvitro.advertising.control;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Client side of IServerControl over RMI. Every call first runs testConnect. A RemoteException is
 * logged and turned into the default result (-1 or null) instead of reaching the caller, except in
 * getStatistic and setLoggers, which rethrow it.
 */
public class WebServerControlImpl implements IWebServerControl {

  static boolean mustReconnect = true;
  protected static Logger logger = Logger.getLogger(WebServerControlImpl.class);

  /**
   * Default RMI name; init replaces it when props contain "controlInterfaceURL".
   */
  private String controlInterfaceURL = "//localhost/advertising";
  /**
   * Null until connect succeeds, and set back to null when a lookup fails, so the next testConnect
   * starts again with a fresh lookup.
   */
  private IServerControl serverControl = null;

  public WebServerControlImpl() {
  } //end contructor

  /*
   * Web specific methods
   * iterface implementation
   */
  public String getCountersInfo() throws Exception {
    String statisticXMLString = null;
    try {
      if (testConnect() < 0) {
        // A plain Exception is not caught by the RemoteException handler below. A failed
        // connection therefore reaches the caller, here and in the other int or String control
        // methods. Only a failure during the remote call itself produces the default result.
        throw new Exception("Can't execute remote method");
      }
      Properties props = new Properties();
      // Only the statistic name is sent, so the server applies its own defaults for range, points
      // and id.
      props.setProperty(IServerControl.STATISTIC_NAME, IServerControl.SERVER);
      statisticXMLString = serverControl.getStatistic(props);
    }
    catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
    }
    return statisticXMLString;
  } //end getCountersInfo

  public int getServerStatus() throws Exception {
    int serverStatus = -1;
    try {
      if (testConnect() < 0) {
        throw new Exception("Can't execute remote method");
      }
      serverStatus = serverControl.getServerStatus();
    }
    catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
    }
    return serverStatus;
  } //end getServerStatus

  public int resetServer() throws Exception {
    int status = -1;
    try {
      if (testConnect() < 0) {
        throw new Exception("Can't execute remote method");
      }
      status = serverControl.resetServer();
    }
    catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
    }
    return status;
  } //end resetServer

  public int resumeServer() throws Exception {
    int status = -1;
    try {
      if (testConnect() < 0) {
        throw new Exception("Can't execute remote method");
      }
      status = serverControl.resumeServer();
    }
    catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
    }
    return status;
  } //end resumeServer

  public int startServer() throws Exception {
    int status = -1;
    try {
      if (testConnect() < 0) {
        throw new Exception("Can't execute remote method");
      }
      status = serverControl.startServer();
    }
    catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
    }
    return status;
  } //end startServer

  public String stopServer() throws Exception {
    String status = null;
    try {
      if (testConnect() < 0) {
        throw new Exception("Can't execute remote method");
      }
      status = serverControl.stopServer();
    }
    catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
    }
    return status;
  } //end stopServer

  public int suspendServer() throws Exception {
    int status = -1;
    try {
      if (testConnect() < 0) {
        throw new Exception("Can't execute remote method");
      }
      status = serverControl.suspendServer();
    }
    catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
    }
    return status;
  } //end suspendServer

  /**
   * Pings the remote server, reconnecting when the call fails.
   *
   * @return int
   */
  public int testConnect() {
    int status = 0;
    try {
      if (serverControl == null) {
        status = connect();
      }
      else {
        serverControl.getServerStatus();
        status = 0;
      }
    }
    catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
      // A failed ping triggers exactly one new lookup; there is no retry loop.
      status = connect();
      if (status < 0) {
        status = -1;
      }
      else {
        status = 0;
      }
    }
    return status;
  } //end testConnect

  /**
   *
   * @return int
   */
  public int connect() {
    int status = 1;
    try {
      serverControl = (IServerControl) Naming.lookup(controlInterfaceURL);
    }
    catch (MalformedURLException ex) {
      logger.error("cant start work with RMI", ex);
      serverControl = null;
      status = -1;
    }
    catch (RemoteException ex) {
      logger.error("cant start work with RMI", ex);
      serverControl = null;
      status = -1;
    }
    catch (NotBoundException ex) {
      logger.error("cant start work with RMI", ex);
      serverControl = null;
      status = -1;
    }
    return status;
  } //end connect

  /*
   * initialization method
   */
  /**
   *
   * @param props Properties
   * @return int
   */

  public int init(Properties props) {
    int status = 1;
    String tmpStr = null;
    tmpStr = props.getProperty("controlInterfaceURL");
    if (tmpStr != null) {
      controlInterfaceURL = tmpStr;
    }
    status = connect();
    return status;
  } //end init

  /*
   * implemention of IServerControl
   *
   */
  /**
   *
   * @param params Properties
   * @return String
   * @throws RemoteException
   */
  public String getStatistic(Properties params) throws RemoteException {
    String result = null;
    try {
      // The RemoteException thrown here is logged by this method's own catch and rethrown.
      if (testConnect() < 0) {
        throw new RemoteException("Can't execute remote method");
      }
      // params are forwarded unchanged to the remote call.
      result = serverControl.getStatistic(params);
    }
    catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
      throw ex;
    }
    return result;
  }

  /**
   *
   * @return String
   * @throws RemoteException
   */
  public String getLoggers() throws RemoteException {
    String result = null;
    try {
      // Failure to connect is only logged and gives null.
      if (testConnect() < 0) {
        throw new RemoteException("Can't execute remote method");
      }
      result = serverControl.getLoggers();
    }
    catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
    }
    return result;
  }

  /**
   *
   * @param params Properties
   * @throws RemoteException
   */
  public void setLoggers(Properties params) throws RemoteException {
    try {
      if (testConnect() < 0) {
        throw new RemoteException("Can't execute remote method");
      }
      // As in getStatistic, both a failed connection and a remote failure are logged and then
      // rethrown to the caller.
      serverControl.setLoggers(params);
    }
    catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
      throw ex;
    }
  }
} //end class WebServerControlImpl
