package com.evvitro.advertising.core;

import com.evvitro.advertising.algorithm.IAlgorithm;
import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.server.ServSettings;

import org.apache.log4j.Logger;

/**
   This class creates algorithms. If this algorithm cannot
	  run in this dataAPI, getInstanse method returns null. 
*/

public class AlgorithmFactory {
    private static IAlgorithm getAlgorithm(String curName) {
		IAlgorithm algon = null;
	    Logger logger = Logger.getLogger( AlgorithmFactory.class );

		// curName is a simple class name inside the algorithm package. The class needs an
		// accessible no-argument constructor.
		String classalg = "com.evvitro.advertising.algorithm."+curName;

		logger.warn("...........wait - initialize Algorithm");
		Class algorithmClass = null;
    	try {
            algorithmClass = Class.forName ( classalg );
		} catch ( ClassNotFoundException e ) {
			logger.error ( "cannot find class ", e );
			return null;
		}
	
		try {
			// A class that does not implement IAlgorithm throws ClassCastException to the caller
			// rather than returning null.
			algon = (IAlgorithm) algorithmClass.newInstance();
		} catch ( InstantiationException e ) {
			logger.error ( "cannot instance webdataApi", e );
			return null;
		} catch ( IllegalAccessException e ) {
					logger.error ( "cannot instance webdataApi", e );
			return null;
		}
	    
		return algon;
    }
    
    
    /**
    This method static. It defines which IAlgorithm
    	 class in AdvServer app can run with given DataAPI.
    	 Returns null if the DataAPI is not smart or does not
    	 support the custom algorithm (for custom type), or is
    	 not simple (for other types).
    	  @param api         manipulator of DataAPI.
    	  @return            IAlgorithm, which supports this dataapi,
    	  or null.
    */
    public static IAlgorithm getInstanse( IDataAPI api ) {
		String curalgo = ServSettings.ALGORITHM_NAME;
		Logger logger = Logger.getLogger( AlgorithmFactory.class );

		// The custom type needs a smart API that returns a positive support value for
		// ALGORITHM_NAME. It then always loads CustomAlgorithm, whatever the name. Other types
		// load ALGORITHM_NAME itself and need a simple API.
		if(ServSettings.ALGORITHM_TYPE.equalsIgnoreCase("custom")) {
			if ( !api.isSmart() ) {
				logger.error( "This API is not smart" );
				return null;
			}

			if ( api.supportSmartAlgorithm( ServSettings.ALGORITHM_NAME ) <= 0 ) {
				logger.error( "This API is not supported with custom algorithm" );
				return null;
			}
			curalgo = "CustomAlgorithm";
		} else {
			if ( !api.isSimple() ) {
				logger.error( "This API is not simple" );
				return null;
			}
		}

		return getAlgorithm(curalgo);
	}
}
