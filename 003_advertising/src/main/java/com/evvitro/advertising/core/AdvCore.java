package com.evvitro.advertising.core;

import com.evvitro.advertising.algorithm.IAlgorithm;
import com.evvitro.advertising.cache.ICache;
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
import java.rmi.registry.Registry;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
   This class is main in advertising system.
   It creates main class for all systems - singleton
*/
public class AdvCore {

    /**
     * Maps the Long from TransactionInfo.getKey() to the first TransactionInfo seen with that key.
     * It is created in init with capacity FIFO_MAP_SIZE (10,000) and is null until then.
     */
    private Map fifoMap = null;

	private IWebDataAPI webDataAPI = null;

	private IDataAPI dataAPI = null;

	private RMIWebDataAPI rmiDataAPI = null;

    private ServerControlImpl serverControl = null;

	final public int TRANS_TYPE_MIN = 1;

	final public int TRANS_TYPE_MAX = 4;

    public final int FIFO_MAP_SIZE = 10 * 1000;

    /**
     * Static, so every reader sees one flag. getLikelyBanner returns null while it is false, and
     * it becomes true only when the algorithm's init succeeds.
     */
    private static boolean flagActive = false;

	/**
	 * Indexed by transportType - 1, so it needs TRANS_TYPE_MAX entries. Type 1 allows 140, type
	 * 2 allows 160, and types 3 and 4 allow 1024.
	 */
	final public int[] TRANS_TYPE_MAXLEN = { 140, 160, 1024, 1024 };

	private IAlgorithm curAlgorithm = null;

    public static Statistic statistic = new Statistic("AdvCore");

	public static Statistic bannerstat = new Statistic("AdvBanners");

	private StatCount cntErrAfterAlgorithmEnd;

	private StatCount cntErrBeforeAlgorithmEnd;

	private StatCount cntTotalErr;

	private StatCount cntTotalTrunsactionInfoPut;

	private Logger logger = null;

	static {
        // Runs at class load, so both statistics are registered with the manager before any
        // instance exists. Only bannerstat is unloaded cyclically.
        statistic.setCycleUnload ( false );
        statistic.setAfterUnload ( 0 );
        StatisticManager.getInstance().putStatistic( statistic );
		// create statistic for bannerstat
		bannerstat.setCycleUnload ( true );
        bannerstat.setAfterUnload ( 1 );
		StatisticManager.getInstance().putStatistic( bannerstat );
    }

	private static AdvCore instance = null;


	/* Constructor */
	private AdvCore() {
        // ErrInfoAfterAlgorithmEnd
		cntErrAfterAlgorithmEnd = new StatCount("AdvCore cntErrAfterAlgorithmEnd",
					"AdvCore", "checkFIFO()",
					"when checkFIFO() inenvokes from analyzeErrInfo()" );
		// The constructor runs once through getInstance, so each counter is registered only once.
		statistic.putStatCounter( cntErrAfterAlgorithmEnd );

		// ErrInfoBeforeAlgorithmEnd
		cntErrBeforeAlgorithmEnd = new StatCount("AdvCore cntErrBeforeAlgorithmEnd",
					"AdvCore", "checkFIFO()",
					"when checkFIFO() ienvokes from getLikelyBanner()" );
		statistic.putStatCounter( cntErrBeforeAlgorithmEnd );

		// ErrInfo from exec
		cntTotalErr = new StatCount("AdvCore errInf from exec",
					"AdvCore", "AnalizeErrInfo()",
					"Increase when exec invokes metgod AnalizeErrInfo()" );
		statistic.putStatCounter( cntTotalErr );

		// cntTotalTrunsactionInfoPut - amount trunsactions, putted to fifoMap
		cntTotalTrunsactionInfoPut = new StatCount("AdvCore cntTotalTrunsactionInfoPut",
					"AdvCore", "checkFIFO()",
					"Increase when TransactionInfo puts to fifoMap" );
		statistic.putStatCounter( cntTotalTrunsactionInfoPut );
	};

    /**
    This method inits server. It loads algorithm,
    dataapi class and for each of them initializes.
	@return           status of operation.  <p><dl compact>
      <dt><code>-1</code></dt> <dd>init failure</dd>
      <dt><code> 0</code></dt> <dd>init success</dd>
      </dl>
    */
    public int init() {
        StatisticManager.getInstance().printStatistic("AdvBanners", "SERVER_START");
        // Settings are loaded from this fixed argument, not from the process command line.
        String[] args = { "-c" };

		// create logger
		this.logger = Logger.getLogger(AdvCore.class);

        // init serversettings
        if ( ServSettings.loadfromARGS(args) <0 ) {
            return -1;
        }

		// init statistic manager
        StatisticManager.getInstance().setStatisticDir(ServSettings.STATISTIC_PATH);
        StatisticManager.getInstance(ServSettings.STATISTIC_UNLOAD_PERIOD)
                                                .start();

		// fill fifoMap
        this.fifoMap = new FIFOMap(FIFO_MAP_SIZE);

        // The same properties configure both the web data API and the data API.
        Properties dataAPIProperties;
        try {
            dataAPIProperties = PropertiesUtil.getPropertiesFromXML(
                                            ServSettings.DATAAPI_CONFPATH);
        } catch (Exception e) {
            logger.error( "Can't parse " + ServSettings.DATAAPI_CONFPATH, e );
            return -1;
        }

        // init webDataAPI
		logger.warn("...........wait - initialize WEBDATAAPI");
        // If the factory returns null, the init call below throws NullPointerException. The catch
        // turns that into -1.
        this.webDataAPI = DataAPIFactory.getIWebDataAPIInstance( ServSettings.WEBDATAAPI );
		try {
            this.webDataAPI.init ( dataAPIProperties );
		} catch (Exception err) {
			logger.error("Can't init WebDataApi!", err);
			return -1;
		}

        //  init dataAPI
        this.dataAPI = DataAPIFactory.getIDataAPIInstance(
                                            ServSettings.DATAAPI );
		if(this.dataAPI == null) {
			return -1;
		}

		if(! this.dataAPI.init( dataAPIProperties ) ) {
            logger.error("Can't init DataAPI!");
            return -1;
        }

		// Any value other than "true", in any letter case, skips the cache.
		if (ServSettings.CASHE_FLAG.equalsIgnoreCase("true")) {
			ICache cache = DataAPIFactory.getRMICacheInstance( ServSettings.CACHE );
			if(cache != null) {
				cache.setDataAPI(this.dataAPI);
				cache.setWebDataAPI(this.webDataAPI);
				logger.info("starting initialize cache");
				// On success the cache replaces only the API fields whose interfaces it
				// implements. On failure its resources are freed and init goes on with the plain
				// APIs.
				if(cache.loadData()) {
					logger.info("cache initialize succeful");
					// the cache replaces the APIs it implements
					if(cache instanceof IDataAPI)
						this.dataAPI = (IDataAPI) cache;
					if(cache instanceof IWebDataAPI) {
						this.webDataAPI = (IWebDataAPI) cache;
					}
				} else {
					cache.freeResources();
					cache = null;
					logger.error("cannot initialize CACHE, begin working without cache");
				}
			}
		}

		// RMI is set up after the cache step, so rmiDataAPI receives the final webDataAPI, which
		// may be the cache.
		if (initRMI() == false) {
			logger.error("RMI can't be initalized");
			return -1;
		}
		rmiDataAPI.setWebDataAPI(webDataAPI);

		// The algorithm is built on the final dataAPI, which may be the cache.
		curAlgorithm = AlgorithmFactory.getInstanse( this.dataAPI );
		if(curAlgorithm == null) {
			flagActive = false;
			return -1;
		}
        if ( this.curAlgorithm.init( this.dataAPI ) ) {
			flagActive = true;
        	return 0;
        }
		else {
			logger.error("Can't init Algorithm!");
			return -1;
		}
    }


    /**
    This method called before destroing server.
	 * @return           status of operation.  <p><dl compact>
	   <dt><code>0</code></dt> <dd>always</dd>
	   </dl>
    */
    public int deInit() {
        // Errors from webDataAPI are logged and swallowed so dataAPI still gets deInit. Exceptions
        // from dataAPI.deInit reach the caller.
        try {                   
            webDataAPI.deInit();
        } catch (Exception e) {
            logger.error ( e );
        }
        dataAPI.deInit();
        return 0;
    }

    /**
		static method for implemented singleton
    */
    public synchronized static AdvCore getInstance() {
        // The synchronized lazy creation yields one instance even under concurrent first calls.
        if(instance == null)
            instance = new AdvCore();
        return instance;
    }

    /**
		Method executes current algorithm and registers
		the transaction in the FIFO.
		@param abonent     it is abonent number
		@param abonentLength  it is length of abonent number
		@param serviceName it is service name
		@param transportType it is type of transport (1..4)
		@param maxBannerLength it is maximal length of banner
		@param charSet     it is charset of banner
		@param clientId  it is clientId
		@param transactionId it is unick number of trunsaction
		@return            banner data returned by the algorithm,
		or null if the request was rejected, filtered or duplicated.
    */
	public byte[] getLikelyBanner (byte[] abonent,
							int abonentLength,
							byte[] serviceName,
							int transportType,
							int maxBannerLength,
							int charSet,
							int clientId,
							int transactionId) {
		TransactionInfo ti;

		if ( !flagActive ) {
			return null;
		}

		// test input
		if ( ( serviceName == null ) || ( serviceName.length == 0 ) )
			return null;

		// test len of text msg
		if ( ( transportType < TRANS_TYPE_MIN ) || ( transportType > TRANS_TYPE_MAX ) )
			return null;
		// Checks the declared maxBannerLength, not an array length; for example, type 1 with
		// maxBannerLength 141 returns null. The range check above keeps the index within 0..3.
		if ( TRANS_TYPE_MAXLEN[transportType-1] < maxBannerLength )
			return null;

        // create transaction info (command type 2 - banner request)
        ti = new TransactionInfo(clientId, transactionId, 2);

		byte[] banner = null;
		// run transaction
		banner = this.curAlgorithm.getLikelyBanner (abonent,
							abonentLength, 
							serviceName,
							transportType,
							maxBannerLength,
							charSet,
							ti);

		if (banner != null) { // if transaction were not filtered

			// The FIFO rejects the banner if the same request key was already seen, or if a
			// callback error for that key came first. In both cases null is returned.
			if ( checkFIFO(ti) ) { // if transacton was added to fifoMap
				// increment counter
				incrementBannerStatistic(ti);
			} else {
				banner = null;
			}
		}
		return banner;
	}

	/**
	 * Copies the restriction's current count into the banner's counter rather than adding to it.
	 * The counter is keyed by banner id and created on first use.
	 */
	private synchronized void incrementBannerStatistic(TransactionInfo ti) {
		String key = String.valueOf(ti.getBannerId());
		StatCount currentStater = (StatCount) bannerstat.getStatCounter(key);
		if(currentStater == null) {
			currentStater = new StatCount(key, ti.getBannerShortName(), "getLikelyBanner", "comment");
			bannerstat.putStatCounter(currentStater);
		}
		currentStater.setCounter( ti.ban.getRestriction().getCurrentCount() );
	}

	/**
	 * Same steps as incrementBannerStatistic: the counter takes the restriction's current count.
	 */
	private synchronized void decrementBannerStatistic(TransactionInfo ti) {
		String key = String.valueOf(ti.getBannerId());
		StatCount currentStater = (StatCount) bannerstat.getStatCounter(key);
		if(currentStater == null) {
			currentStater = new StatCount(key, ti.getBannerShortName(), "getLikelyBanner", "comment");
			bannerstat.putStatCounter(currentStater);
		}
		currentStater.setCounter( ti.ban.getRestriction().getCurrentCount() );
	}

    /**
		Method inserts transaction info, when it
		recieved by Callback. If the transaction is
		already in the FIFO, the algorithm analyzes the error.
		@param cbcode it is code of result from server (not used).
		@param transactionId it is unick number of transaction,
		received from server.
		@param clientId  it is clientId
    */

	public void analyzeErrInfo(int cbcode,
					    int transactionId,
					    int clientId) {

		// command type 256 - callback error
		TransactionInfo info = new TransactionInfo( clientId, transactionId, 256 );

		// Counts every callback error, including ones checkFIFO later treats as duplicates.
		this.cntTotalErr.increment();

		// The result is ignored; pairing and analysis happen inside checkFIFO.
		this.checkFIFO( info );
	}

	public boolean isFlagWorking() {
		return flagActive;
	}

	/**
	 * Resources are renewed or freed only when the state actually changes. This uses the
	 * algorithm's data API, so init must have created curAlgorithm.
	 */
	public void setFlagWorking(boolean newState) {
		if(newState != flagActive) {
			if ( newState ) {
				curAlgorithm.getDataAPI().renewResources();
			} else {
				curAlgorithm.getDataAPI().freeResources();
			}
		}
		flagActive = newState;
	}


	/**
	 * Synchronized so that lookup and put/remove happen as one step across threads. Returns true
	 * only when ti was newly stored.
	 */
	private synchronized boolean checkFIFO(TransactionInfo ti) {
		/* method finds info in FIFO.
		   If an info with the same key and command type is found,
		it is a duplicate. If one with another command type is found,
		the error is analyzed and the key is removed from the FIFO.
		If nothing is found, the info is stored.
		*/

		boolean b = true;

		// A request and its callback error meet only if getKey() gives them the same value.
		Long curKey = new Long( ti.getKey() );
		TransactionInfo prevInfo = (TransactionInfo) this.fifoMap.get( curKey );

		if ( prevInfo != null ) {
			if ( ti.getCommandType() == prevInfo.getCommandType() ) {
				// duplicate error!
				logger.error( "Duplicate command " + curKey + " "
								 + ti.getClientId() + " "
								 + ti.getTransactionId() + " "
								 + ti.getCommandType() + " "
								 + prevInfo.getClientId() + " "
								 + prevInfo.getTransactionId() + " "
								 + prevInfo.getCommandType() );
				// A duplicate leaves the stored entry in place.
				b = false;
			} else {
				// When the newcomer is the error, the stored entry is the request carrying the
				// algorithm's banner data, so that entry is analysed. Otherwise the newcomer is
				// the request and is analysed.
				if ( ti.getCommandType() == 256 ) {
					// callback error after the algorithm has finished
					decrementBannerStatistic(prevInfo);
					// analize of error
					curAlgorithm.analyzeErrInfo(prevInfo);
					this.cntErrAfterAlgorithmEnd.increment();
				} else {
					// callback error came before the algorithm finished
					decrementBannerStatistic(ti);
					// analize of error
					curAlgorithm.analyzeErrInfo(ti);
					this.cntErrBeforeAlgorithmEnd.increment();
				}
				// Removing the pair lets a later info with the same key be stored afresh.
				this.fifoMap.remove( curKey );
				b = false;
			}
		} else {
			// first time seen - remember it
			fifoMap.put( curKey, ti );
			// increment AdvCore trunsactionInfoPut
			this.cntTotalTrunsactionInfoPut.increment();
		}
		return b;
	}

	public IWebDataAPI getWebDataAPI() {
		return this.webDataAPI;
	}

	public IDataAPI getDataAPI() {
		return this.dataAPI;
	}

	private boolean initRMI() {
		try {
			// 1099 is the standard RMI registry port. The failure is ignored so an already running
			// registry is reused.
			LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
		} catch (RemoteException e) {
			// registry may already exist
		}
		// Set before the remote objects are created and exported.
		System.setProperty("java.rmi.server.codebase", ServSettings.CODEBASE);
		try {
			// Reused on a repeated init instead of being exported again.
			if (this.rmiDataAPI == null)
				this.rmiDataAPI = new RMIWebDataAPI();
			if (this.serverControl == null)
				this.serverControl = new ServerControlImpl();
		} catch (RemoteException e) {
			logger.error("Can't create new RMIWebDataAPI", e);
			return false;
		}

		try {
			// rebind replaces any existing binding under these names on the local registry.
			Naming.rebind("//localhost/rmidataapi", rmiDataAPI);
			Naming.rebind("//localhost/advertising", this.serverControl);
		} catch (MalformedURLException e) {
				logger.error("Incorrect URL", e);
				return false;
		} catch (RemoteException e) {
				logger.error("RemoteException", e);
				return false;
		}

		return true;
	}
}
