/*
 * Keeps banners, services and operators in three in-memory storages and forwards everything else
 * to two back ends. The web data API handles generic add, delete, update, get, count and list
 * calls. The data API handles abonents, click counters, object counters and logging. loadData
 * fills the storages from the web data API. Writes call both the web data API and the inherited
 * method of the same name, while getObject, getObjectsCount and getObjectsList read only the web
 * data API. Banner, service and operator lookups are answered from the storages, and counter
 * updates swap in the cached instance so changes land on the objects the storages hold.
 */
package com.evvitro.advertising.cache;

import com.evvitro.advertising.cache.tables.CacheBannersStorage;
import com.evvitro.advertising.cache.tables.CacheOperatorsStorage;
import com.evvitro.advertising.cache.tables.CacheServicesStorage;
import com.evvitro.advertising.dataapi.AbstractWebDataAPI;
import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataapi.IDataObjectStorage;
import com.evvitro.advertising.dataapi.IWebDataAPI;
import com.evvitro.advertising.dataobjects.Abonent;
import com.evvitro.advertising.dataobjects.AdvDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Prefix;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Класс хранения данных в кэше
 */
public class RMICache extends AbstractWebDataAPI implements IDataAPI
        ,ICache{

    /**
     * Typed references to the first three entries of ObjectStorages, set in the constructor;
     * getBanners, getService, getOperator and getCacheObject read through them.
     */
    private CacheBannersStorage                banners = null;
    private CacheServicesStorage               services = null;
    private CacheOperatorsStorage              operators = null;

    /**
     * Source for loading the storages and for the add, delete, update, get, count and list calls;
     * while it is null, loadData returns false and those calls throw NullPointerException.
     */
    private IWebDataAPI                        webDataAPI = null;
    /**
     * Back end for abonents, click counters, logging and object counters; freeResources and deInit
     * skip it when null, but the forwarding methods call it unchecked.
     */
    private IDataAPI                           dataAPI = null;
    /**
     * nametoStorage fixes the index of each storage: 0 banners, 1 services, 2 operators.
     * Reordering this array breaks that mapping and the casts in the constructor.
     */
    private IDataObjectStorage ObjectStorages[] = {
            new CacheBannersStorage(),
            new CacheServicesStorage(),
            new CacheOperatorsStorage()
    };

    public RMICache () {
        super();
        banners = (CacheBannersStorage)nametoStorage("BANNERS");
        services  = (CacheServicesStorage)nametoStorage("SERVICES");
        operators = (CacheOperatorsStorage)nametoStorage("OPERATORS");
        // Stores the banner storage as the services storage's dependent storage.
        services.setDependentStorage(banners);

        if (webDataAPI != null) {
            loadData();
        }
    }


    /**
     * Загрузить данные из DataAPI
     * @return boolean     результат загрузки
     */
    public boolean loadData () {
        // Loading stops at the first storage that fails, so a failed banner load leaves services
        // and operators unloaded; storages already filled keep their objects.
        if (!loadObjects ("BANNERS"))  return false;
        if (!loadObjects ("SERVICES")) return false;
        return loadOperators ();
    }


    /**
     * Загрузить данные из DataAPI
     * @param storageName - имя хранилища, для которого надо загрузить данные
     * @return boolean     результат загрузки
     */
    private boolean loadObjects (String storageName) {
        Properties     prop = new Properties();
        List           items = null;
        int            i = 0;
        IDataObjectStorage  storage = null;

        prop.put("_startRow","0");
        i = 0;
        storage = nametoStorage(storageName);

        try {

            // The total count is fetched first and passed with _startRow 0 to getObjectsList; each
            // returned item is then added to the storage one at a time.
            i = webDataAPI.getObjectsCount(storageName, null).intValue();
            items = webDataAPI.getObjectsList(storageName, prop, i);

            for (i=0;i<items.size();i++) {
                storage.addObject((IDataObject)items.get(i));
            }
            return true;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * Fetches all operators and derives one Prefix per operator from its id and prefix string,
     * then hands both lists to the operator storage's init, which reads them under the keys
     * "prefixes" and "operators".
     */
    private boolean loadOperators () {
        Properties  prop = new Properties();
        int         i = 0;

        prop.put("_startRow","0");
        i = 0;

        try {
            i = webDataAPI.getObjectsCount("OPERATORS", null).intValue();
            ArrayList operatorsList = (ArrayList)webDataAPI.getObjectsList("OPERATORS", prop, i);
            ArrayList prefixesList = new ArrayList();
            for (int k=0; k<operatorsList.size();k++) {
                Operator oper = (Operator)operatorsList.get(k);
                Prefix pref = new Prefix();
                pref.setOperatorId(oper.getOperatorId());
                pref.setPrefix(oper.getPrefix());
                prefixesList.add(pref);
            }
            IDataObjectStorage storage = nametoStorage("OPERATORS");
            // Removes _startRow so the Properties passed to init holds only the two lists.
            prop.clear();
            prop.put("prefixes", prefixesList);
            prop.put("operators", operatorsList);

            // The result of init is ignored, so a false from it still ends in true here.
            storage.init(prop);
            return true;
        }
        catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    public IDataAPI getDataAPI() {
        return this.dataAPI;
    }

    public IWebDataAPI getWebDataAPI() {
        return this.webDataAPI;
    }


    public void setDataAPI(IDataAPI api) {
        this.dataAPI = api;
    }

    public void setWebDataAPI(IWebDataAPI api) {
        this.webDataAPI = api;
    }

    /**
     * Добавить новый объект
     * @param storageName    имя хранилища
     * @param objectToAdd    новый объект для дабавления в хранилище
     * @exception            Exception
     */
    public Object addObject(String storageName, Object objectToAdd)
                    throws Exception {

        // The web data API is called first, and its returned object, not the argument, is passed
        // to the inherited addObject; if the remote call throws, nothing is passed on.
        Object result = webDataAPI.addObject(storageName,objectToAdd);

        super.addObject(storageName,result);
        return result;
    }


    /**
     * Удалить объект
     * @param storageName    имя хранилища
     * @param param          параметры передаваемые на удаление
     * @exception            Exception
     * @see                  IDataObjectStorage@deleteObject (int)
     * @see                  IDataObjectStorage@deleteObject (String)
     */
    public Object deleteObject(String storageName, Properties  param)
                    throws Exception {

        // Here the inherited delete runs before the remote one, the reverse of addObject; a
        // failure in the remote delete propagates after the inherited one has already run.
        super.deleteObject(storageName,param);
        return webDataAPI.deleteObject(storageName,param);
    }


    /**
     * Получить объект
     * @param storageName    имя хранилища
     * @param param          параметры передаваемые на получение
     * @exception            Exception
     * @return               IDataObject
     * @see                  IDataObjectStorage@getObject (int)
     * @see                  IDataObjectStorage@getObject (String)
     */
    public Object getObject(String storageName, Properties  param)
                    throws Exception {
        // This read skips the local storages and goes straight to the web data API.
        return webDataAPI.getObject(storageName,param);
    }


   /**
    * Получить количество объектов
    * @param storageName    имя хранилища
    * @param param          параметры передаваемые на количество
    * @exception            Exception
    * @return               Integer
    * @see                  IDataObjectStorage@getObjectCount ()
    */ 
    public Integer getObjectsCount(String storageName, Properties  param)
                    throws Exception {

        return webDataAPI.getObjectsCount(storageName,param);
    }


    /**
     * Получить список объектов
     * @param storageName    имя хранилища
     * @param param          параметры передаваемые на список
     * @exception            Exception
     * @return               List
     * @see                  IDataObjectStorage@getObjectList (int,int)
     */
    public List getObjectsList(String storageName, Properties  param,int startRow)
                    throws Exception {
        return webDataAPI.getObjectsList(storageName,param, startRow);
    }


    /**
     * проинициализировать хранилище
     * @param args           параметры передаваемые на инициализацию
     * @return               boolean
     * @see                  IDataObjectStorage@init (Properties)
     */
    public boolean init (Properties args) {
        // Always reports failure; the storages are filled by loadData instead.
        return false;
    }


    /**
     * Обновить/добавить объект в хранилище
     * @param storageName    имя хранилища
     * @param objectToUpdate объект для добавления/обновления
     * @exception            Exception
     * @return               IDataObject добавленный объект. Может вернуть null
     * @see                  IDataObjectStorage@updateObject (IDataObject)
     */
    public Object updateObject(String storageName, Object objectToUpdate)
                    throws Exception {

        // As with delete, the inherited update runs first and the web data API's result is
        // returned.
        super.updateObject(storageName,objectToUpdate);

        return webDataAPI.updateObject(storageName,objectToUpdate);
    }


    /**
     * Включить в базу нового абонента
     * @param abonent            абонент
     * @return                   int
     */
    public int   addAbonent (Abonent abonent){
        return dataAPI.addAbonent(abonent);
    }


    /**
     * сохранить в log данные по событию <br>
     * Событием может быть обращение к ядру или нажатие на баннер<br>
     * @param msisdn             номер абонента которому отдавался баннер
     * @param servId             сервис для которого отдавался баннер
     * @param bannId             баннер, который отправлялся
     * @param resultOfdownload   0 - баннер отправлен
     * @param eventType          тип события 0- обращение к ядру 1 - нажатие на кнопку
     * @param timeOfEvent        время возникновения события
     * @param operator           оператор
     * @return                   -1 - в случае ошибки
     */
    public int   addQuery (String msisdn, Service servId, Banner bannId, int resultOfdownload, int eventType, long timeOfEvent,Operator operator,long revenue,int transactionStatus){
        return dataAPI.addQuery(msisdn,servId,bannId,resultOfdownload,eventType,timeOfEvent,operator,revenue,transactionStatus);
    }


    public int freeResources() {
        // Clears each storage's indexes; the storages stay in the array and loadData can refill
        // them.
        for(int i=0;i<ObjectStorages.length;i++)
            ObjectStorages[i].release();
        System.gc();
        int count = 0;
        // Returns 0 when no data API is set, otherwise whatever its freeResources reports.
        if (dataAPI!=null)
            count = dataAPI.freeResources();
        return count;
    }

    public Abonent   getAbonent (String msisdn) {
        return dataAPI.getAbonent(msisdn);
    }

    public Abonent   getAbonent (String msisdn, Service servId, Operator operator) {
        return dataAPI.getAbonent(msisdn,servId,operator);
    }

    public List getBanners (int branchId) {
        // banners.getBanners returns the live per-service list, which the banner storage changes
        // while holding that list's lock, so cloning under the same lock gives the caller a
        // snapshot. The clone is shallow, so the Banner objects are shared with the cache; null
        // means no banners are stored for that id.
        ArrayList buffer =  banners.getBanners(branchId);
        ArrayList a = null;
        if (buffer!=null) {
            synchronized(buffer) {
                a = (ArrayList) buffer.clone();
            }
        }
        return a;
    }

    public List getBanners (String servName) {
        // Resolves the service by name in the services storage, then looks up banners by its
        // service id; returns null if either lookup finds nothing.
        Service serv  = (Service) services.getObject(servName);
        if (serv == null)  return null;
        ArrayList buffer =  banners.getBanners(serv.getServiceId());
        ArrayList a = null;
        if (buffer!=null) {
            synchronized(buffer) {
                a = (ArrayList) buffer.clone();
            }
        }
        return a;
    }

    public List getBannersWithClicks(String servName, Abonent abonent) {
        return dataAPI.getBannersWithClicks(servName,abonent);
    }

    protected IDataObjectStorage nametoStorage(String storageName) {
        // objtoint is inherited. Singular and plural names map to the same storage, and PREFIXES
        // goes to the operator storage, which holds the prefix index. Any other name yields null.
        switch (objtoint(storageName)) {
            case IWebDataAPI.BANNERS: return ObjectStorages[0];
            case IWebDataAPI.BANNER: return ObjectStorages[0];
            case IWebDataAPI.SERVICES: return ObjectStorages[1];
            case IWebDataAPI.SERVICE: return ObjectStorages[1];
            case IWebDataAPI.OPERATORS: return ObjectStorages[2];
            case IWebDataAPI.PREFIXES: return ObjectStorages[2];
            default: return null;
        }
    }

    public Operator getOperator (String operName) {
        // The operator storage's String lookup goes through its prefix map, so operName is matched
        // as a prefix key.
        return (Operator) operators.getObject(operName);
    }

    /**
     * currentTime is ignored and branchId is used as the services key; timestamp is likewise ignored
     * below.
     */
    public Service   getService (int branchId, long currentTime) {
        return (Service)services.getObject(branchId);
    }

    public Service  getService  (String servName, long timestamp) {
        return (Service)services.getObject(servName);
    }


    public boolean isSimple  (){
        return true;
    }

    public boolean isSmart   () {
        return false;
    }

    public int renewResources (){
        // The loadData result is ignored, so data API renewal runs even if reloading failed;
        // without a data API this throws NullPointerException.
        loadData();
        return dataAPI.renewResources();
    }


    public int supportSmartAlgorithm (String servName){
        return 0;
    }

    public int addToLog (String msisdn, Service servId, Banner bannId, int resultOfdownload, int eventType,
                         long timeOfEvent,Operator operator,long revenue,int transactionStatus){
        return dataAPI.addToLog(msisdn,servId,bannId,resultOfdownload,eventType,timeOfEvent,operator,revenue,transactionStatus);
    }
    
    public boolean deInit() {
        // Releases the storages before shutting down the back ends; both references are then
        // nulled, so later forwarding calls throw NullPointerException.
        freeResources();
        if (dataAPI!=null) {
            dataAPI.deInit();
            dataAPI = null;
        }

        try {
            if (webDataAPI!=null) {
                webDataAPI.deInit();
                webDataAPI = null;
            }
        }
        catch (Exception e) {
            // A failure in the web data API shutdown is only logged; dataAPI has already been
            // nulled by then.
            logger.error(e);
        }
        // Always returns false, even when both back ends shut down.
        return false;

    }

    public ClickCounter getClickCounter( AdvDataObject obj, Abonent abonent) {
        return dataAPI.getClickCounter(obj, abonent);
    }


    public int decrementClickCounter ( ClickCounter counter) {
        return dataAPI.decrementClickCounter(counter);
    }

    public int decrementObjectCounter (Object obj) {
        // Replaces the caller's object with the cached instance of the same id or name when one
        // exists, so the data API decrements the object the storages hand out.
        Object a = getCacheObject(obj);
        if (a != null) obj = a;
        return dataAPI.decrementObjectCounter(obj);
    }

    public int   increaseClickCounter (ClickCounter counter){
        return dataAPI.increaseClickCounter(counter);
    }

    /**
     * Finds the cached counterpart: banners by object id, services by name, and operators by
     * object id through the operator storage's int lookup. Any other type or a miss yields null.
     */
    private Object getCacheObject(Object obj){
        IDataObject a = null;
        if (obj instanceof Banner) a = banners.getObject(((Banner)obj).getObjectId());
        else if (obj instanceof Service) a = services.getObject(((Service)obj).getName());
        else if (obj instanceof Operator) a = operators.getObject(((Operator)obj).getObjectId());
        return a;
    }

    public int   incrementObjectCounter(Object obj, long timestamp) {
        Banner ban = null;
        int code = -1;

        // The data API is called only when a cached counterpart exists; otherwise the result stays
        // -1.
        Object a = getCacheObject(obj);
        if (a != null) {
            code = dataAPI.incrementObjectCounter(a, timestamp);
            obj = a;
        }
        if (obj instanceof Banner){
            ban = (Banner)obj;
            // A negative maximum skips the check. Example: max 100 and current 100 sets
            // STATE_WORKFINISH, max 100 and current 99 does not. When no cached counterpart was
            // found, the check runs on the caller's own Banner.
            if (ban.getRestriction().getMaxCount()>=0 && ban.getRestriction().getCurrentCount()>=ban.getRestriction().getMaxCount())
                    ban.setState(IDataObject.STATE_WORKFINISH);

        }
        return code;
    }

    public int addToLog2(TransactionInfo transaction) {
        return dataAPI.addToLog2(transaction);
    }
}
