/*
 * Builds the data-access and cache objects by reflection from a class name taken from settings.
 * Each method loads the class with Class.forName and calls its no-argument constructor through
 * newInstance. Any lookup or construction failure is logged and turned into a null return, so
 * callers must check for null.
 */
package com.evvitro.advertising.core;

import com.evvitro.advertising.cache.ICache;
import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataapi.IWebDataAPI;

import org.apache.log4j.Logger;

/**
   This class creates WEBDATAAPI, DATAAPI and cache.
   If receive unknown class, returned null.
*/
public class DataAPIFactory {
    
	/**
	 * curNAME must be a fully qualified class name, since no package prefix is added here. The
	 * class needs an accessible no-argument constructor.
	 */
	public static IDataAPI getIDataAPIInstance(String curNAME) {
		IDataAPI dataApi = null;
	    Logger logger = Logger.getLogger( DataAPIFactory.class );

		Class dataapiClass = null;
		logger.warn("...........wait - initialize DataAPI");
		try {
            dataapiClass = Class.forName ( curNAME );
		} catch ( ClassNotFoundException e ) {
			logger.error ( "cannot find class ", e );
			return null;
		}
	
		try {
			// A class that loads but does not implement IDataAPI throws ClassCastException, which
			// is not caught and reaches the caller.
			dataApi = (IDataAPI) dataapiClass.newInstance();
		} catch ( InstantiationException e ) {
			logger.error ( "cannot instance dataApi", e );
			return null;
		} catch ( IllegalAccessException e ) {
					logger.error ( "cannot instance dataApi", e );
			return null;
		}        
        
        
		return dataApi;
	}

	public static IWebDataAPI getIWebDataAPIInstance(String curNAME) {
		IWebDataAPI webDataApi = null;
	    Logger logger = Logger.getLogger( DataAPIFactory.class );
		Class webDataApiClass = null;
		try {
            webDataApiClass = Class.forName ( curNAME );
		} catch ( ClassNotFoundException e ) {
			logger.error ( "cannot find class ", e );
			return null;
		}

		try {
			webDataApi = (IWebDataAPI) webDataApiClass.newInstance();
		} catch ( InstantiationException e ) {
			logger.error ( "cannot instance webdataApi", e );
			return null;
		} catch ( IllegalAccessException e ) {
					logger.error ( "cannot instance webdataApi", e );
			return null;
		}

		return webDataApi;
	}    
    
    
	/**
	 * The cache comes back empty. AdvCore gives it both data APIs and calls loadData before using
	 * it.
	 */
	public static ICache getRMICacheInstance(String curNAME) {
		ICache cache = null;
	    Logger logger = Logger.getLogger( DataAPIFactory.class );

		Class cacheClass = null;
		try {
            cacheClass = Class.forName ( curNAME );
		} catch ( ClassNotFoundException e ) {
			logger.error ( "cannot find class ", e );
			return null;
		}
	
		try {
			cache = (ICache) cacheClass.newInstance();
		} catch ( InstantiationException e ) {
			logger.error ( "cannot instance webdataApi", e );
			return null;
		} catch ( IllegalAccessException e ) {
					logger.error ( "cannot instance webdataApi", e );
			return null;
		}        
        
		return cache;
	}     
}
