package com.evvitro.advertising.control;

import java.io.File;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class WebServerControlImpl implements IWebServerControl {
  static boolean mustReconnect = true;
  protected static Logger logger =
      Logger.getLogger( "com.evvitro.advertising.server" );
  private String controlInterfaceURL = "//localhost/advertising";

  private IServerControl serverControl = null;

  static {
    if( new File( "./config/log4j.properties" ).exists() )
      PropertyConfigurator.configure( "./config/log4j.properties" );
    else
      BasicConfigurator.configure();
  }
  /**
   * returns counters Info
   * @return String null if operation fails
   */
  public String getCountersInfo() throws Exception{
    String result = null;
    try{
      if( testConnect() < 0 ){
        throw new Exception( "Can't execute remote method" );
      }
      Properties par = new Properties();
      par.setProperty( ServerControlImpl.STATISTIC_NAME, ServerControlImpl.SERVER );
      result = this.serverControl.getStatistic( par );
    }catch( RemoteException re ){
      mustReconnect = true;
      WebServerControlImpl.logger.error( "cant execute remote method", re );
    }
    return result;
  }

  /**
   * returns server status
   * @return int server status, -1 if operation fails
   */
  public int getServerStatus() throws Exception{
    int result = -1;
    try{
      if( testConnect() < 0 ){
        throw new Exception( "Can't execute remote method" );
      }
      result = this.serverControl.getServerStatus();
    }catch( RemoteException re ){
      mustReconnect = true;
      WebServerControlImpl.logger.error( "cant execute remote method", re );
    }
    return result;
  }
  /**
   * resets counters
   * @return int <ul> <li> 1 </li> <li> -1 </li> </ul>
   */
  public int resetServer()throws Exception{
    int result = -1;
    try{
      if( testConnect() < 0 ){
        throw new Exception( "Can't execute remote method" );
      }
      result = serverControl.resetServer();
    }catch( RemoteException re ){
      mustReconnect = true;
      WebServerControlImpl.logger.error( "cant execute remote method", re );
    }
    return result;
  }
  /**
   * resumes server
   * @return int <ul> <li> 1 </li> <li> -1 </li> </ul>
   */

  public int resumeServer()throws Exception{
    int result = -1;
    try{
      if( testConnect() < 0 ){
        throw new Exception( "Can't execute remote method" );
      }
      result = this.serverControl.resumeServer();
    }catch( RemoteException re ){
      mustReconnect = true;
      WebServerControlImpl.logger.error( "cant execute remote method", re );
    }
    return result;

  }
  /**
   * starts server
   * @return int server reply, -1 if operation fails
   */
  public int startServer()throws Exception{
    int result = -1;
    try{
      if( testConnect() < 0 ){
        throw new Exception( "Can't execute remote method" );
      }
      result = this.serverControl.startServer();
    }catch( RemoteException re ){
      mustReconnect = true;
      WebServerControlImpl.logger.error( "cant execute remote method", re );
    }
    return result;
  }
  /**
   * stops server
   * @return String  null if operation fails
   */
  public String stopServer()throws Exception{
    String result = null;
    try{
      if( testConnect() < 0 ){
        throw new Exception( "Can't execute remote method" );
      }
      result = this.serverControl.stopServer();
    }catch( RemoteException re ){
      mustReconnect = true;
      WebServerControlImpl.logger.error( "cant execute remote method", re );
    }
    return result;
  }
  /**
   * suspends server
   * @return int <ul> <li> 1 </li> <li> -1 </li> </ul>
   */

  public int suspendServer()throws Exception{
    int result = -1;
    try{
      if( testConnect() < 0 ){
        throw new Exception( "Can't execute remote method" );
      }
      result = this.serverControl.suspendServer();
    }catch( RemoteException re ){
      mustReconnect = true;
      WebServerControlImpl.logger.error( "cant execute remote method", re );
    }
    return result;
  }
  /**
   * checks the connection, reconnecting if needed
   * @return int negative if no connection
   */
  public int testConnect() {
    try{
      if( this.serverControl != null ){
        this.serverControl.getServerStatus();
        return 0;
      }
      return connect();
    }catch( RemoteException re ){
      mustReconnect = true;
      WebServerControlImpl.logger.error( "cant execute remote method", re );
      if( connect() < 0)
        return -1;
      return 0;
    }
  }
  /**
   * looks up the remote control object
   * @return int 1 on success, -1 on failure
   */

  public int connect() {
    try{
      this.serverControl = (IServerControl)Naming.lookup( this.controlInterfaceURL );
      return 1;
    }catch( MalformedURLException murle ){
      WebServerControlImpl.logger.error( "cant start work with RMI", murle );
      this.serverControl = null;
      return -1;
    }catch( RemoteException re ){
      WebServerControlImpl.logger.error( "cant start work with RMI", re );
      this.serverControl = null;
      return -1;
    }catch( NotBoundException nbe ){
      WebServerControlImpl.logger.error( "cant start work with RMI", nbe );
      this.serverControl = null;
      return -1;
    }
  }
  /**
   * inits object using properties taking from parameter
   * @param par Properties
   * @return int
   */
  public int init( Properties par ){
    String tmp = null;
    tmp = par.getProperty( "controlInterfaceURL" );
    if( tmp != null )
      this.controlInterfaceURL = tmp;
    return this.connect();
  }

  /**
   * returns statistic
   * @param par - Properties
   * @return String
   * @exception java.rmi.RemoteException
   */
  public String getStatistic( Properties par ) throws RemoteException{
    String result = null;
    try{
      if( testConnect() < 0 )
        throw new RemoteException( "Can't execute remote method" );
      else
        result = this.serverControl.getStatistic( par );
    }catch( RemoteException re ){
      mustReconnect = true;
      WebServerControlImpl.logger.error( "cant execute remote method", re );
      throw re;
    }
    return result;
  }

  /**
   * Returns the Loggers hierrachy in XML format
   * @return XML format text with hierarchy of loggers
   */
  public String getLoggers() throws RemoteException {
    String result = null;
    try{
      if( this.testConnect() < 0 ){
        throw new RemoteException( "Can't execute remote method" );
      }
      else
        result = this.serverControl.getLoggers();
    }catch( RemoteException re ){
      mustReconnect = true;
      WebServerControlImpl.logger.error( "cant execute remote method", re );
    }
    return result;
  }

  /**
   * Sets the levels of loggers
   * @param arg_loggers Properties key - the name of logger,
   * value the level (DEBUG|INFO|WARN|ERROR|FATAL)
   * @throws RemoteException
   */
  public void setLoggers( Properties arg_loggers ) throws RemoteException {
    try{
      if( this.testConnect() < 0 ){
        throw new RemoteException( "Can't execute remote method" );
      }
      else
        this.serverControl.setLoggers( arg_loggers );
    }catch( RemoteException re ){
      mustReconnect = true;
      WebServerControlImpl.logger.error( "cant execute remote method", re );
      throw re;
    }
  }
}
