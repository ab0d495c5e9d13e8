package com.evvitro.advertising.dataapi;

import java.util.List;
import java.util.Properties;

/**
 * Interface that must be implemented in WebDataAPI objects<br/>
 *
 */
public interface IWebDataAPI {

    /**
     * Method return RemoteObject objects count<br/>
     *
     * @param name
     *             RemoteObject name
     * @param props
     *             filter properties
     * @return count of objects
     * @throws Exception
     */
    public Integer getObjectsCount(String name, Properties props) throws Exception;

    /**
     * This method return list<br/>
     *
     * @param name
     *             RemoteObject object
     * @param props
     *             filter properties
     * @param type
     *             list is it's record of type
     * @return object list<br/> records objects
     * @throws Exception
     */
    public List getObjectsList(String name, Properties props, int type) throws Exception;

    /**
     * Method insert record from input parameters<br/>
     *
     * @param name
     * @param obj
     * @return data object
     * @throws Exception
     */
    public Object addObject(String name, Object obj) throws Exception;

    /**
     * Method update record from input parameters
     *
     * @param name
     * @param obj
     * @return data object
     * @throws Exception
     */
    public Object updateObject(String name, Object obj) throws Exception;

    /**
     * Method return record identify by input parameters<br/>
     *
     * @param name
     * @param params
     * @return data object
     * @throws Exception
     */
    public Object getObject(String name, Properties params) throws Exception;

    /**
     * Method delete record from input parameters<br/>
     *
     * @param name
     * @param params
     * @return result of delete
     * @throws Exception
     */
    public Object deleteObject(String name, Properties params) throws Exception;

    /**
     * Method initialize primary parameters of Data Controller<br/>
     *
     * @param params
     * @throws Exception
     */
    public boolean init(Properties params) throws Exception;

    /**
     * Method deInitialize primary parameters of Data Controller<br/>
     *
     * @throws Exception
     */
    public boolean deInit() throws Exception;

    /**
     * TABLENAME - banners
     */
    public static final int BANNERS = 0;

    /**
     * TABLENAME - banner
     */
    public static final int BANNER = 1;

    /**
     * TABLENAME - services
     */
    public static final int SERVICES = 2;

    /**
     * TABLENAME - service
     */
    public static final int SERVICE = 3;

    /**
     * services (for delete)
     */
    public static final int DELSERVICES = 4;

    /**
     * TABLENAME - banners (for delete)
     */
    public static final int DELBANNERS = 5;

    /**
     * click services
     */
    public static final int CLICKSERVICES = 6;

    /**
     * operators
     */
    public static final int OPERATORS = 7;

    /**
     * prefixes
     */
    public static final int PREFIXES = 8;
}
