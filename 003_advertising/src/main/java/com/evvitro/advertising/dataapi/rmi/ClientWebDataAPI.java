/*
 * Implements the data API as a client that forwards each call to a remote IRMIWebDataAPI object
 * found through the RMI registry. init reads the registry URL and connects. Each forwarded call
 * first runs testConnect, which probes the held stub and looks it up again when it is missing or
 * the probe fails. A RemoteException from a call is logged and rethrown, except in
 * getObjectsCount, which returns -1. The static mustReconnect flag is raised on every failure and
 * cleared on a successful lookup.
 */
package com.evvitro.advertising.dataapi.rmi;

import com.evvitro.advertising.dataapi.IWebDataAPI;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * RMI client API for advertising system; delegates calls to the remote
 * data API server.
 * 
 */
public class ClientWebDataAPI implements IWebDataAPI {

  static boolean mustReconnect = true;

  /** Logger */
  public static Logger logger = Logger.getLogger(ClientWebDataAPI.class);

  private IRMIWebDataAPI server = null;

  /**
   * This is the default registry URL, and init replaces it when the serverInterfaceURL property is
   * present.
   */
  private String serverInterfaceURL = "//localhost/rmidataapi";

  public Object addObject(String name, Object newdobj) throws Exception {
    try {
      // A RemoteException from the call itself is logged and rethrown. A failed
      // connection check also reaches the caller as an exception.
      if (testConnect()) return server.addObject(name, newdobj);
      else throw (new Exception("Can't execute remote method"));

    } catch (RemoteException ex) {
      // Raising the flag does not drop the stub. The next testConnect probe decides whether to
      // look it up again.
      mustReconnect = true;
      logger.error("can't execute remote method", ex);
      throw ex;
    }
  }

  public Object deleteObject(String name, Properties props) throws Exception {
    try {
      if (testConnect()) return server.deleteObject(name, props);
      else throw (new Exception("Can't execute remote method"));
        
    } catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("can't execute remote method", ex);
      throw ex;
    }
  }

  public Object getObject(String name, Properties props) throws Exception {
    try {
      if (testConnect()) return server.getObject(name, props);
      else throw (new Exception("Can't execute remote method"));
      
    } catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("can't execute remote method", ex);
      throw ex;
    }
  }

  public Integer getObjectsCount(String name, Properties props) throws Exception {
    try {
      if (testConnect()) return server.getObjectsCount(name, props);
      else throw (new Exception("Can't execute remote method"));
       
    } catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("can't execute remote method", ex);
      // Unlike the other forwarded calls, a remote failure here yields -1 instead of an exception,
      // so callers must check for a negative count.
      return new Integer(-1);
    }
  }

  public List getObjectsList(String name, Properties props, int exceptioncount) throws Exception {
    try {
      if (testConnect()) return server.getObjectsList(name, props, exceptioncount);
      else throw (new Exception("Can't execute remote method"));
    
    } catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("can't execute remote method", ex);
      throw ex;
    }
  }
 
  /** 
   * Check connection with RMI API Server, reconnecting if needed
   * @return true if connected 
   */
  public boolean testConnect() {
    try {
      if (server != null) {
        // The probe's count is discarded; only whether it raises RemoteException matters.
        server.getObjectsCount("TESTOBJ", null);
        return true;
      } else return connect();
    } catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("cant execute remote method", ex);
      // This is a single retry. If the lookup fails it returns false, and the calling method
      // throws its generic exception.
      return connect();
    }
  }

  /**
   * Create connection with RMI API Server
   * @return true if connected
   */
  public boolean connect() {
    try {
      // Each failure below clears server, so the next testConnect does a fresh lookup instead of
      // probing a dead stub.
      server = (IRMIWebDataAPI)Naming.lookup(serverInterfaceURL);
    } catch (MalformedURLException ex) {
      logger.error("cant start work with RMI", ex);
      server = null;
      mustReconnect = true;
      return false;
    } catch (RemoteException ex) {
      logger.error("cant start work with RMI", ex);
      server = null;
      mustReconnect = true;
      return false;
    } catch (NotBoundException ex) {
      logger.error("cant start work with RMI", ex);
      server = null;
      mustReconnect = true;
      return false;
    }

    mustReconnect = false;
    return true;
  }

  public boolean init(Properties initProps) {
    Object oobj = null;

    oobj = initProps.getProperty("serverInterfaceURL");
    // Only the URL is read from initProps. init returns connect's result, so false means the first
    // lookup failed, but later calls still retry through testConnect.
    if (oobj != null) this.serverInterfaceURL = (String) oobj;

    return connect();
  }

  public Object updateObject(String name, Object newdobj) throws Exception {
    try {
      if (testConnect()) return server.updateObject(name, newdobj);
      else throw (new Exception("Can't execute remote method"));
    
    } catch (RemoteException ex) {
      mustReconnect = true;
      logger.error("can't execute remote method", ex);
      throw ex;
    }
  }

  public boolean deInit() throws Exception {
    // Does nothing: the stub is kept and no remote release is made.
    return false;
  }

}
