/*
 * Chooses and reflectively creates the algorithm AdvCore serves banners with. getInstanse checks
 * that the data API fits the configured algorithm type: for "custom" the API must be smart and
 * accept the named algorithm, and the class loaded is CustomAlgorithm; otherwise the API must be
 * simple and ServSettings.ALGORITHM_NAME names the class. getAlgorithm loads that class from the
 * algorithm package through its no-argument constructor and returns null on any failure.
 */
package com.evvitro.advertising.core;

import com.evvitro.advertising.algorithm.IAlgorithm;
import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.server.ServSettings;

import org.apache.log4j.Logger;

public class AlgorithmFactory {

  private static IAlgorithm getAlgorithm( String algorithmName ){
    IAlgorithm dapi = null;
    Class cls = null;
    Logger logger = Logger.getLogger( "com.evvitro.advertising.server" );
    logger.warn( "...........wait - initialize Algorithm" );
    try{
      cls = Class.forName( "com.evvitro.advertising.algorithm." + algorithmName );
    }catch( ClassNotFoundException cnfe ){
      logger.error( "cannot find class ", cnfe );
      return null;
    }
    try{
      dapi = (IAlgorithm)cls.newInstance();
    }catch( InstantiationException ie ){
      logger.error( "cannot instance webdataApi", ie );
      return null;
    }catch( IllegalAccessException illAE ){
      logger.error( "cannot instance webdataApi", illAE );
      return null;
    }
    return dapi;
  }

  public static IAlgorithm getInstanse( IDataAPI dataApi ){
    String algName = ServSettings.ALGORITHM_NAME;
    Logger logger = Logger.getLogger( "com.evvitro.advertising.server" );
    if( ServSettings.ALGORITHM_TYPE.equalsIgnoreCase("custom") ){
      if( !dataApi.isSmart() ){
        logger.error( "This API is not smart" );
        return null;
      }else if( dataApi.supportSmartAlgorithm(ServSettings.ALGORITHM_NAME)<=0 ){
        logger.error(	"This API is not supported with custom algorithm" );
        return null;
      }
      else
        algName = "CustomAlgorithm";
    }
    else if( !dataApi.isSimple() ){
      logger.error( "This API is not simple" );
      return null;
    }
    return getAlgorithm(algName);
  }

}
