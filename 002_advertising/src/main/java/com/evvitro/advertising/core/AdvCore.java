/*
 * Runs the banner-serving core as a lazily created singleton: init loads settings, builds the data
 * APIs (possibly replaced by a loaded cache), exports the RMI objects and picks the algorithm, and
 * must succeed before getLikelyBanner serves. Each served banner and each error report is recorded
 * in a FIFO map keyed by transaction, where checkFIFO pairs a banner with an error for the same
 * key and hands it to the algorithm's error analysis. Two static Statistic objects, registered
 * when the class loads, hold the core counters and the per-banner counters. A static flag gates
 * serving and is switched by the remote suspend and resume.
 */
package com.evvitro.advertising.core;

import com.evvitro.advertising.algorithm.IAlgorithm;
import com.evvitro.advertising.cache.RMICache;
import com.evvitro.advertising.control.ServerControlImpl;
import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataapi.IWebDataAPI;
import com.evvitro.advertising.dataapi.rmi.RMIWebDataAPI;
import com.evvitro.advertising.dataobjects.TransactionInfo;
import com.evvitro.advertising.server.ServSettings;
import com.evvitro.advertising.statistic.StatCount;
import com.evvitro.advertising.statistic.Statistic;
import com.evvitro.advertising.statistic.StatisticManager;
import com.evvitro.advertising.util.FIFOMap;
import com.evvitro.advertising.util.PropertiesUtil;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AdvCore {

  /**
   * Created in init with capacity FIFO_MAP_SIZE, so checkFIFO and everything that calls it need a
   * finished init.
   */
  private Map fifoMap;
  private IWebDataAPI webDataAPI;
  private IDataAPI dataAPI;

  private RMIWebDataAPI rmiDataAPI = null;
  private com.evvitro.advertising.control.ServerControlImpl rc;

  /**
   * Valid transaction types run from 1 to 4; TRANS_TYPE_MAXLEN is indexed by type minus one, so
   * type 1 allows 140, type 2 allows 160, types 3 and 4 allow 1024.
   */
  public final int TRANS_TYPE_MIN = 1;
  public final int TRANS_TYPE_MAX = 4;
  public final int FIFO_MAP_SIZE = 10000;
  /**
   * Static and false until init completes; setFlagWorking flips it later.
   */
  private static boolean flagActive = false ;
  public final int[] TRANS_TYPE_MAXLEN = {140, 160, 1024, 1024};
  private IAlgorithm curAlgorithm;
  public static Statistic statistic;
  public static Statistic bannerstat;

  static {
    // Both statistics are registered before any instance exists so the constructor can attach
    // counters; the core one is set not to unload cyclically, the banner one to unload cyclically.
    statistic = new Statistic(ServerControlImpl.CORE);
    statistic.setCycleUnload(false);
    statistic.setAfterUnload(0);
    StatisticManager.getInstance().putStatistic(statistic);
    bannerstat = new Statistic(ServerControlImpl.BANNERS);
    bannerstat.setCycleUnload(true);
    bannerstat.setAfterUnload(1);
    StatisticManager.getInstance().putStatistic(bannerstat);
  }

  private StatCount cntErrAfterAlgorithmEnd;
  private StatCount cntErrBeforeAlgorithmEnd;
  private StatCount cntTotalErr;
  private StatCount cntTotalTrunsactionInfoPut;

  private Logger logger = null;

  private static AdvCore self;

  /**
   * Private so instances come only from getInstance; the four counters it registers go into the
   * core statistic.
   */
  private AdvCore() {
    cntErrAfterAlgorithmEnd = new StatCount(
        "AdvCore cntErrAfterAlgorithmEnd",
        "AdvCore", "checkFIFO()",
        "when checkFIFO() inenvokes from analyzeErrInfo()");
    statistic.putStatCounter(cntErrAfterAlgorithmEnd);
    cntErrBeforeAlgorithmEnd = new StatCount(
        "AdvCore cntErrBeforeAlgorithmEnd",
        "AdvCore", "checkFIFO()",
        "when checkFIFO() ienvokes from getLikelyBanner()");
    statistic.putStatCounter(cntErrBeforeAlgorithmEnd);
    cntTotalErr = new StatCount(
        "AdvCore errInf from exec",
        "AdvCore", "AnalizeErrInfo()",
        "Increase when exec invokes metgod AnalizeErrInfo()");
    statistic.putStatCounter(cntTotalErr);
    cntTotalTrunsactionInfoPut = new StatCount(
        "AdvCore cntTotalTrunsactionInfoPut",
        "AdvCore", "checkFIFO()",
        "Increase when TransactionInfo puts to fifoMap");
    statistic.putStatCounter(cntTotalTrunsactionInfoPut);
  }

  public int init() {
    StatisticManager.getInstance().printStatistic("AdvBanners",
        "SERVER_START");
    // ServSettings must be loaded before anything below reads its fields.
    String[] args = {
        "-c"};

    logger = Logger.getLogger("com.evvitro.advertising.server");
    //Create config for server instance
    ServSettings.loadfromARGS(args);

    // Статистика - запускаем процесс выгрузки данных через заданное время
    StatisticManager.getInstance(ServSettings.STATISTIC_UNLOAD_PERIOD).start();


    Properties props = null;
    fifoMap = new FIFOMap(FIFO_MAP_SIZE);
    try {
      // A config that cannot be parsed aborts with -1 before either data API is built.
      props = PropertiesUtil.getPropertiesFromXML(ServSettings.DATAAPI_CONFPATH);
    }
    catch (Exception e) {
			logger.error(new StringBuffer().append("Can't parse ").append(ServSettings.DATAAPI_CONFPATH).toString(), e);
      return -1;
    }
    logger.warn("...........wait - initialize WEBDATAAPI");
    webDataAPI = DataAPIFactory.getIWebDataAPIInstance(ServSettings.WEBDATAAPI);
    // API для данных - статичное получение
    try {
      webDataAPI.init(props);
    }
    catch (Exception e) {
      logger.error("Can't init WebDataApi!", e);
      return -1;
    }
    dataAPI = DataAPIFactory.getIDataAPIInstance(ServSettings.DATAAPI);

    //check if Data API created correctly
    if( dataAPI == null )
			return -1;

    //initialize Data API
    if (!dataAPI.init(props)) {
      logger.error("Can't init DataAPI!");
      return -1;
    }
    // The cache is used only when CASHE_FLAG is "true" in any case; a successful load makes it
    // stand in for both APIs, wrapping the originals, while a failed load frees it and keeps the
    // originals.
    if (ServSettings.CASHE_FLAG.equalsIgnoreCase("true")) {
      RMICache originalCache = DataAPIFactory.
          getRMICacheInstance(ServSettings.CACHE);
      if (originalCache != null) {
        originalCache.setDataAPI(dataAPI);
        originalCache.setWebDataAPI(webDataAPI);

        logger.info("starting initialize cache");
        if (originalCache.loadData()) {
          logger.info("cache initialize succeful");
          dataAPI = originalCache;
          webDataAPI = originalCache;
        }
        else {
          originalCache.freeResources();
          originalCache = null;
          logger.error("cannot initialize CACHE, begin working without cache");
        }
      }
    }
    // RMI comes after the cache decision so the exported rmiDataAPI receives the final webDataAPI.
    if( !initRMI() ){
      logger.error( "RMI can't be initalized" );
      return -1;
    }else{
      rmiDataAPI.setWebDataAPI( webDataAPI );
    }

    // The algorithm is chosen for the final dataAPI, which may be the cache.
    curAlgorithm = AlgorithmFactory.getInstanse(dataAPI);
    if( curAlgorithm == null ){
      flagActive = false;
      return -1;
    }
    if( !curAlgorithm.init(dataAPI) ){
			logger.error("Can't init Algorithm!");
      return -1;
    }

    // Serving is switched on only once every earlier step has succeeded.
    flagActive = true;
    return 0;
  }

  /**
   * A failure in the web API's deInit is logged so the data API is still shut down.
   */
  public int deInit() {
    try {
      webDataAPI.deInit();
    }
    catch (Exception e) {
      logger.error(e);
    }
    dataAPI.deInit();
    return 0;
  }

  /**
   * Synchronized so concurrent first calls create exactly one instance.
   */
  public static synchronized AdvCore getInstance() {
    return self == null ? (self = new AdvCore()) : self;
  }

  public byte[] getLikelyBanner(
      byte[] host,
      int pubBannerId,
      byte[] serviceName,
      int transactionType,
      int messageLength,
      int dataCoding,
      int timestamp,
      int clientId) {
    // проверить перегрузку\SUSPEND/STOP
    if (!flagActive)
      return null;

    // servicename == null | ""
    if (serviceName == null || serviceName.length == 0)
      return null;
    // check if this transaction type is correct
    if (transactionType < TRANS_TYPE_MIN || transactionType > TRANS_TYPE_MAX)
      return null;
    // проверить длину - если не проходим return null;
    if (TRANS_TYPE_MAXLEN[transactionType - 1] < messageLength)
      return null;
    // Command type 2 marks a banner request; analyzeErrInfo builds its records with type 256.
    TransactionInfo trInf = new TransactionInfo(timestamp,clientId,2);
    byte[] banner = curAlgorithm.getLikelyBanner(
        host,
        pubBannerId,
        serviceName,
        transactionType,
        messageLength,
        dataCoding,
        trInf);
    // A chosen banner is kept only if checkFIFO stores its transaction; a duplicate key or an
    // earlier error for the same key makes the result null.
    if (banner != null) {
      if (!checkFIFO(trInf))
        banner = null;
      else
        incrementBannerStatistic(trInf);
    }
    return banner;
  }

  /**
   * Copies the banner restriction's current count into the per-banner counter, creating the
   * counter on first sight, so the counter shows that count rather than how often this method ran.
   */
  private synchronized void incrementBannerStatistic(TransactionInfo trInf) {
    String strBannerId = String.valueOf(trInf.getBannerId());
    StatCount sc = (StatCount) bannerstat.getStatCounter(strBannerId);
    if (sc == null) {
      sc = new StatCount(strBannerId, trInf.getBannerShortName(),
                         "getLikelyBanner", "comment");
      bannerstat.putStatCounter(sc);
    }
    sc.setCounter( trInf.ban.getRestriction().getCurrentCount());
  }

  /**
   * Identical to incrementBannerStatistic: it also copies the restriction's current count, which
   * checkFIFO relies on after an error.
   */
  private synchronized void decrementBannerStatistic(TransactionInfo trInf) {
    String strBannerId = String.valueOf(trInf.getBannerId());
    StatCount sc = (StatCount)bannerstat.getStatCounter(strBannerId);
    if (sc == null){
      sc = new StatCount(strBannerId, trInf.getBannerShortName(),
                         "getLikelyBanner", "comment");
      bannerstat.putStatCounter(sc);
    }
    sc.setCounter(trInf.ban.getRestriction().getCurrentCount());
  }

  /**
   * The error is stored as a type 256 record and matched through checkFIFO; exec is not read and
   * checkFIFO's result is ignored.
   */
  public void analyzeErrInfo(int exec, int clientID, int time) {
    TransactionInfo trInf = new TransactionInfo(time, clientID, 256);
    cntTotalErr.increment();
    checkFIFO(trInf);
  }

  public boolean isFlagWorking() {
    return flagActive;
  }

  /**
   * Resources are renewed or freed only when the value actually changes; curAlgorithm must exist,
   * so init must have succeeded first.
   */
  public void setFlagWorking(boolean flagWorking) {
    if (this.flagActive != flagWorking) {
      if (flagWorking == true)
        curAlgorithm.getDataAPI().renewResources();
      else
        curAlgorithm.getDataAPI().freeResources();
    }
    this.flagActive = flagWorking;
  }

  /**
   * Проверка на перекрытие TransactionInfo
   * @param trInf TransactionInfo
   * @return true if the transaction was put to fifoMap, false otherwise
   */
  private synchronized boolean checkFIFO(TransactionInfo trInf) {
    // Trace: a banner request (type 2) under key K is stored and returns true; an error (type 256)
    // for K then finds it, analyses the stored request, counts cntErrAfterAlgorithmEnd, removes K
    // and returns false. If the error arrives first, the later request is analysed itself and
    // counted in cntErrBeforeAlgorithmEnd. Two records of the same type under one key are logged
    // as a duplicate, the stored one is kept, and false is returned.
    boolean result = true;
    Long key = new Long(trInf.getKey());
    TransactionInfo trSrc = (TransactionInfo) fifoMap.get(key);
    if (trSrc != null) {
      if (trInf.getCommandType() == trSrc.getCommandType()) {
        logger.error(new StringBuffer().append("Duplicate command ")
            .append(key).append(" ").append(trInf.getClientId())
            .append(" ").append(trInf.getTransactionId())
            .append(" ").append(trInf.getCommandType())
            .append(" ").append(trSrc.getClientId())
            .append(" ").append(trSrc.getTransactionId())
            .append(" ").append(trSrc.getCommandType()).toString());
        result = false;
      } else {
        if (trInf.getCommandType() == 256) {
          decrementBannerStatistic(trSrc);
          curAlgorithm.analyzeErrInfo(trSrc);
          cntErrAfterAlgorithmEnd.increment();
        } else {
          decrementBannerStatistic(trInf);
          curAlgorithm.analyzeErrInfo(trInf);
          cntErrBeforeAlgorithmEnd.increment();
        }
        fifoMap.remove(key);
        result = false;
      }
    } else {
      fifoMap.put(key, trInf);
      cntTotalTrunsactionInfoPut.increment();
    }
    return result;
  }

  public IWebDataAPI getWebDataAPI() {
    return this.webDataAPI;
  }
  public IDataAPI getDataAPI(){
    return this.dataAPI;
  }
  /**
   * Exports the two RMI objects under the names clients look up; "//localhost/advertising" matches
   * WebServerControlImpl's default URL.
   */
  private boolean initRMI(){
    try{
      // A RemoteException here, such as when port 1099 is already in use, is ignored and the code
      // goes on to bind.
      LocateRegistry.createRegistry(1099);
    }catch( RemoteException exc ){

    }
    // The codebase property is set before the objects are exported and bound.
    System.setProperty( "java.rmi.server.codebase", ServSettings.CODEBASE );

    try{
      // Existing objects are reused, so calling init again does not create new remote objects.
      if( rmiDataAPI == null )
        rmiDataAPI = new RMIWebDataAPI();
      if( rc == null )
        rc = new ServerControlImpl();
    }catch( RemoteException re ){
      logger.error( "Can't create new RMIWebDataAPI", re );
      return false;
    }
    try{
      // rebind replaces any earlier binding under the same name.
      Naming.rebind( "//localhost/rmidataapi", rmiDataAPI );
     Naming.rebind( "//localhost/advertising", rc );
      return true;
    }catch( MalformedURLException murle ){
      logger.error( "Incorrect URL", murle );
      return false;
    } catch (RemoteException re) {
      logger.error( "RemoteException", re );
      return false;
    }
  }
}
