/*
 * Serves the RMI control object through which a client reads statistics and adjusts logging on a
 * running core. Suspend and resume toggle the working flag of the AdvCore singleton; getStatistic
 * reads request parameters, parses a time window and delegates to the shared StatisticManager;
 * getLoggers and setLoggers read and change log4j levels. Start, stop, reset and status return
 * fixed values without touching server state.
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

public class ServerControlImpl extends UnicastRemoteObject
implements IServerControl {
  public static Logger logger = Logger.getLogger( "com.evvitro.advertising.server" );
  private static final long serialVersionUID = 8899547884110841897L;
  /**
   * Shared statistics registry fetched once in the constructor; every getStatistic report is read
   * from it.
   */
  private StatisticManager statisticpool;
  /**
   * creates the remote control object and
   * intialises statisticpool
   * @exception java.rmi.RemoteException
   */
  public ServerControlImpl() throws RemoteException{
    // UnicastRemoteObject's constructor exports this object for remote calls, which is why
    // construction can throw RemoteException.
    super();
    statisticpool = StatisticManager.getInstance();
  }

  /**
   * resets counters
   * @return 1
   * @exception java.rmi.RemoteException
   */
  @Override
public int resetServer()throws RemoteException{
    return 1;
  }
  /**
   * stops server
   * @return String
   * @exception java.rmi.RemoteException
   */
  @Override
public String stopServer()throws RemoteException{
    return null;
  }
  /**
   * starts server
   * @return int
   * @exception java.rmi.RemoteException
   */
  @Override
public int startServer()throws RemoteException{
    return 0;
  }

  /**
   * resumes server
   * @return int
   * @exception java.rmi.RemoteException
   */

  @Override
public int resumeServer()throws RemoteException{
    // With the flag true, AdvCore.getLikelyBanner serves again, and if the flag really changed the
    // algorithm's data API renews its resources.
    AdvCore.getInstance().setFlagWorking(true);
    return 1;
  }
  /**
   * suspends server
   * @return int
   * @exception java.rmi.RemoteException
   */
  @Override
public int suspendServer()throws RemoteException{
    // With the flag false, getLikelyBanner returns null for every request, and if the flag really
    // changed the data API frees its resources.
    AdvCore.getInstance().setFlagWorking(false);
    return 1;
  }
  /**
   * returns server status
   * @return UNKNOWN
   * @exception java.rmi.RemoteException
   */

  @Override
public int getServerStatus()throws RemoteException{
    return UNKNOWN;
  }
  /**
   * returns statistic
   * @param par - Properties
   * @return String
   * @exception java.rmi.RemoteException
   */
  @Override
public String getStatistic( Properties par ) throws RemoteException{
    // Checked first because every later step reads from par.
    if( par == null ) throw new NullPointerException( "Can't find parameters!" );
    SimpleDateFormat f = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
    String result = null;
    /**
     * first choose StatisticName
     */
    String statName = PropertiesUtil.getStringProperty( par, STATISTIC_NAME, SERVER );
    /**
     * set default values for time begin and end
     */
    String dflBeginDate = f.format( new Date( 0 ));
    // The defaults span from the epoch, Date(0), up to now and are formatted with the same pattern
    // f, so they parse back below exactly like caller-supplied times.
    String dflEndDate = f.format( new Date( System.currentTimeMillis() ));
    // points and id only reach the GRAPHIC branch; the other statistic names ignore them.
    int defaultPoints = 500;
    int defaultID = -1;
    String beginTime = PropertiesUtil.getStringProperty( par, BEGIN_TIME, dflBeginDate );
    String endTime = PropertiesUtil.getStringProperty( par, END_TIME, dflEndDate );
    int iPoints = PropertiesUtil.getIntProperty( par, "points", defaultPoints );
    int id = PropertiesUtil.getIntProperty( par, "id", defaultID );

    long lBeginDate, lEndDate;
    // Both times are parsed for every statistic name, so a time that does not match the dd.MM.yyyy
    // HH:mm:ss pattern fails the call even for SERVER or CORE, which never use the window.
    try{
      lBeginDate = f.parse( beginTime ).getTime();
      lEndDate = f.parse( endTime ).getTime();
    }catch( ParseException pe ){
      // Rethrown as RemoteException so the parse failure travels back to the RMI caller.
      throw new RemoteException( "Wrong date\time format!" );
    }

    // SERVER and CORE return their whole statistic, BANNERS is limited to the time window, GRAPHIC
    // asks for iPoints points of the given id inside the window; any other name leaves result
    // null.
    if( statName.equals( SERVER ) ){
      result = statisticpool.getStatisticXML( statName );
    }
    else if( statName.equals( CORE )){
      result = statisticpool.getStatisticXML( statName );
    }
    else if( statName.equals( BANNERS ) ){
      result = statisticpool.getStatisticXML( statName, lBeginDate, lEndDate );
    }
    else if( statName.equals( GRAPHIC )){
      result = statisticpool.getStatisticPoints( statName, lBeginDate, lEndDate, iPoints, id );
    }
    return result;
  }

  /* (non-Javadoc)
   * @see com.evvitro.advertising.control.IServerControl#getLoggers()
   */
  @Override
public String getLoggers() throws RemoteException {
    // Only loggers already present in the log4j repository are listed; a logger with no level of
    // its own prints as null, because appending a null object writes "null".
    Enumeration loggers = LogManager.getCurrentLoggers();
    String xmlResponse = "<?xml version='1.0' encoding='UTF-8'?>\n<LOGGERS>\n";
    while( loggers.hasMoreElements() ){
      Logger curLogger = (Logger) loggers.nextElement();
      // Each logger adds one self-closing LOGGER element carrying name and level attributes,
      // copied onto the text built so far.
      xmlResponse = new StringBuffer().append(xmlResponse).append("<LOGGER name=\"").append(curLogger.getName()).
  				append('"').
  				append(" level=").append('"').append(curLogger.getLevel()).
  				append("\"").append("/>\n").toString();

    }
    return new StringBuffer().append( xmlResponse ).append( "</LOGGERS>\n" ).toString();
  }

  /* (non-Javadoc)
   * @see com.evvitro.advertising.control.IServerControl#setLoggers(java.util.Properties)
   */
  @Override
public void setLoggers( Properties arg_loggers ) throws RemoteException {
    Logger curLogger = null;
    String curLoggerName = null;
    String curLevel = null;

    for( Iterator i = arg_loggers.keySet().iterator(); i.hasNext(); ){
      curLoggerName = (String) i.next();
      // exists returns null rather than creating a logger, so names the repository does not yet
      // know are skipped.
      curLogger = LogManager.exists( curLoggerName );
      // Level.toLevel turns a string it does not recognise into DEBUG.
      curLevel = arg_loggers.getProperty( curLoggerName );
      // "NULL" level leaves the logger unchanged
      if( !"NULL".equals( curLevel ) && curLogger != null )
        curLogger.setLevel( Level.toLevel( curLevel ) );
    }
  }
}
