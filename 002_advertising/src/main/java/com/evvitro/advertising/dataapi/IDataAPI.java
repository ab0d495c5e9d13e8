package com.evvitro.advertising.dataapi;

import com.evvitro.advertising.dataobjects.Abonent;
import com.evvitro.advertising.dataobjects.AdvDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;

import java.util.List;
import java.util.Properties;

/**
 * Interface that must be implemented in DataAPI
 */
public interface IDataAPI {
    /**
     * objects that represent Click Counters id
     */
    public final static int    CHARACTER_CLICK_COUNTERS = 5;
    /**
     * objects that represent Del Objects id
     */
    public final static int    CHARACTER_DEL_OBJECTS    = 6;
    /**
     * objects that represent Adv objects
     */
    public final static int    CHARACTER_ADV_OBJECT     = 7;

    /**
     * Method requests resources used by DataAPI
     *
     * @return status of the request
     */
    public int freeResources();

    /**
     * Method releases resources used by DataAPI
     *
     * @return status of the release
     */
    public int renewResources();

    /**
     * Method check possibility to insert, update, delete Banner or click counters
     *
     * @return <i>true</i> - updates possible
     */
    public boolean isSmart();
    public boolean isSimple();

    public int supportSmartAlgorithm(String string);

    /**
     * Method initialize initial parameters of DataAPI
     *
     * @param params
     *                        some parameters needed for data API initialisation
     */
    public boolean init(Properties params);

    /**
     * Method deinitialize <B>all</B> resources that was used before
     */
    public boolean deInit();

    /**
     * Method return List of Banner objects from input String sectionName that
     * represent objects. (super set of banner parameters list)
     *
     * @param sectionName
     *                        super set of parameters list
     * @return List of Banner objects that match to input parameters
     */
    public List getBanners(String sectionName);

    /**
     * Method return List of Banner objects that match to input banner type
     *
     * @param bannerType
     *                        type of banners
     * @return List of Banner objects that match to input criterias
     */
    public List getBanners(int bannerType);

    /**
     * Method return List of Banner objects of the service, each with its click counter for
     * the abonent
     */
    public List getBannersWithClicks(String serviceName, Abonent abonent);

    /**
     * Method return unique Service object with input scriptID and operator
     *
     * @param scriptid
     * @param operatorId
     * @return Service object that match to input criterias
     */
    abstract public Service getService(int scriptid, long operatorId);

    /**
     * Method return unique Service object with input scriptTextID and operator
     *
     * @param scriptTextId
     * @param operatorid
     * @return Service object that match to input criterias
     */
    public Service getService(String scriptTextId, long operatorid);

    /**
     * Method returns operator object by identifier.
     *
     * @param fromPrefix
     *                        algorithm depend
     * @return operator object
     */
    abstract public Operator getOperator(String fromPrefix);

    /**
     * Method return Abonent that was identified by msisdn input parameter
     *
     * @param msisdn
     *                        unique identifier of Abonent
     * @return instance of Abonent object from DataAPI
     */
    abstract public Abonent getAbonent(String msisdn);

    /**
     * Method create in DataAPI and set initial parameters for Abonent object
     * identified by msisdn
     *
     * @param msisdn
     *                        unique identifier of Abonent
     * @param service
     *                        instance of Service object from DataAPI
     * @param operator -
     *                        instance of Operator
     */
    abstract public Abonent getAbonent(String msisdn, Service service, Operator operator);

    /**
     * Method add in data base instantiated Abonent object
     *
     * @param abonent
     *                        instance of the object for inserting into DataBase
     * @return status of the insert
     */
    abstract public int addAbonent(Abonent abonent);

    /**
     * Method add query to the operation log
     *
     * @param msisdn
     * @param service
     * @param banner
     * @param firstCode
     * @param secondCode
     * @param extraId
     * @param operator
     * @param transactId
     * @param thirdCode
     * @return status
     */
    public int addQuery(String msisdn, Service service, Banner banner, int firstCode, int secondCode, long extraId, Operator operator, long transactId, int thirdCode);

    /**
     * Method add record to the operation log
     *
     * @param msisdn
     * @param service
     * @param banner
     * @param firstCode
     * @param secondCode
     * @param extraId
     * @param operator
     * @param transactId
     * @param thirdCode
     * @return status
     */
    int addToLog(String msisdn, Service service, Banner banner, int firstCode, int secondCode, long extraId, Operator operator, long transactId, int thirdCode);

    /**
     * Method add record to the operation log from transaction info
     *
     * @param transaction
     * @return status
     */
    int addToLog2(TransactionInfo transaction);

    /**
     * return ClickCounter object
     *
     * @param dataObject
     * @param abonent
     * @return counter ClickCounter
     */
    public ClickCounter getClickCounter(AdvDataObject dataObject, Abonent abonent);

    /**
     * increase click number of ClickCounter
     *
     * @param counter
     * @return Status
     */
    int increaseClickCounter(ClickCounter counter);

    /**
     *
     * @param obj
     * @param newClicks
     * @return Status
     */
    int incrementObjectCounter(Object obj, long newClicks);

    /**
     *
     * @param obj
     * @return Status
     */
    int decrementObjectCounter(Object obj);

    /**
     *
     * @param counter
     * @return Status
     */
    int decrementClickCounter(ClickCounter counter);

}
