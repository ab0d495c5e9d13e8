package com.evvitro.advertising.core;

import com.evvitro.advertising.cache.RMICache;
import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataapi.IWebDataAPI;

import org.apache.log4j.Logger;

/**
 * Class get needed instance of IDataAPI or IWebDataAPI interface<BR>
 * Implementation classes are created by class name.
 */
public class DataAPIFactory {

    /**
     * Method create some of IDataAPI interface implementation
     *
     * @param dataApiClass
     *                        name of class that implement IDataAPI interface
     * @return created implementation of IDataAPI interface if success or null if error was occurred
     */
    public static IDataAPI getIDataAPIInstance(String dataApiClass) {
        Class iDataApi = null;

        Logger logger = Logger.getLogger("com.evvitro.advertising.server");

        Class c = null;
        logger.warn("...........wait - initialize DataAPI");
        try {
            c = Class.forName(dataApiClass);
        } catch (ClassNotFoundException e) {
            logger.error("cannot find class ", e);
            return null;
        }

        IDataAPI does = null;
        try {
            does = (IDataAPI) c.newInstance();
        } catch (InstantiationException e) {
            logger.error("cannot instance dataApi", e);
            return null;
        } catch (IllegalAccessException e) {
            logger.error("cannot instance dataApi", e);
            return null;
        }

        return does;
    }

    /**
     * Method create some of IWebDataAPI interface implementation
     *
     * @param webDataApiClass
     *                        name of class that implement IWebDataAPI interface
     * @return created implementation of IWebDataAPI interface or null if error was occurred
     */
    public static IWebDataAPI getIWebDataAPIInstance(String webDataApiClass) {
        Class iWebDataApi = null;

        Logger logger = Logger.getLogger("com.evvitro.advertising.server");

        Class c = null;
        try {
            c = Class.forName(webDataApiClass);
        } catch (ClassNotFoundException e) {
            logger.error("cannot find class ", e);
            return null;
        }

        IWebDataAPI does = null;
        try {
            does = (IWebDataAPI) c.newInstance();
        } catch (InstantiationException e) {
            logger.error("cannot instance webdataApi", e);
            return null;
        } catch (IllegalAccessException e) {
            logger.error("cannot instance webdataApi", e);
            return null;
        }
        return does;
    }

    /**
     * Method create some of RMICache implementation
     *
     * @param rmiCacheClass
     *                        name of class that implement RMICache
     * @return created implementation of RMICache or null if error was occurred
     */
    public static RMICache getRMICacheInstance(String rmiCacheClass) {
        Class rmiCache = null;

        Logger logger = Logger.getLogger("com.evvitro.advertising.server");

        Class c = null;
        try {
            c = Class.forName(rmiCacheClass);
        } catch (ClassNotFoundException e) {
            logger.error("cannot find class ", e);
            return null;
        }

        RMICache rc = null;
        try {
            rc = (RMICache) c.newInstance();
        } catch (InstantiationException e) {
            logger.error("cannot instance webdataApi", e);
            return null;
        } catch (IllegalAccessException e) {
            logger.error("cannot instance webdataApi", e);
            return null;
        }
        return rc;
    }
}
