/*
 * Puts an in-memory cache of banners, services, and operators with their prefixes in front of two
 * delegates. A web data API handles administrative reads and writes, and a data API handles
 * abonents, queries, logs and counters. loadData fills the tables from the web API. Add, update
 * and delete calls keep the tables in step by applying the same change to the matching table and
 * to the web API. Banner, service and operator lookups are served from the tables, and most other
 * calls pass straight to a delegate, so both delegates must be set through the setters first.
 */
package com.evvitro.advertising.cache;

import com.evvitro.advertising.cache.tables.InMemoryBanners;
import com.evvitro.advertising.cache.tables.InMemoryOperators;
import com.evvitro.advertising.cache.tables.InMemoryServices;
import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataapi.IWebDataAPI;
import com.evvitro.advertising.dataobjects.Abonent;
import com.evvitro.advertising.dataobjects.AdvDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Prefix;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;
import com.evvitro.advertising.util.Loggers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RMICache implements IWebDataAPI, IDataAPI {

	/**
	 * Shared log4j logger used for load and shutdown errors.
	 */
	public static Logger logger = Loggers.loggerDataAPI ;

	/**
	 * Maps an object name to its list index. BANNERS 0, SERVICES 2, OPERATORS 7 and PREFIXES 8 are
	 * the only indexes the switches act on. Other listed names and unknown names (index -1) reach
	 * only the web API.
	 */
	private static ArrayList objtoint = new ArrayList();
	static {
		objtoint.add("BANNERS"); 
		objtoint.add("BANNER");
		objtoint.add("SERVICES"); 
		objtoint.add("SERVICE");
		objtoint.add("DELSERVICES");
		objtoint.add("DELBANNERS");
		objtoint.add("CLICKSERVICES");
		objtoint.add("OPERATORS"); 
		objtoint.add("PREFIXES");
	};

	private IWebDataAPI webDataAPI = null;
	private IDataAPI dataAPI = null;
	
	private InMemoryBanners banners = null;
	private InMemoryServices services = null;
	private InMemoryOperators operators = null;

	public RMICache() {
		this.banners = new InMemoryBanners();
		this.services = new InMemoryServices();
		this.operators = new InMemoryOperators();
		// No web API has been set at this point, so the tables start empty and are filled later
		// through loadData or renewResources after setWebDataAPI.
		if (this.webDataAPI != null) this.loadData();
	}

	/**
	 * Loads banners, then services, then operators, and stops at the first failure; tables already
	 * filled stay filled. Rows are added to the existing tables without clearing them first.
	 */
	public boolean loadData() {
		
		// Load Banners
		if (!this.loadBanners()) return false;
		//Load Services
		if (!this.loadServices()) return false;
		//Load Operator
		return this.loadOperators();
		
	}
	
	private boolean loadServices() {
		Properties propsServices = new Properties();
		propsServices.put("_startRow", "0");
		int servicesSize = 0;
		
		try {
			// The count is read first and then used as the list size, starting from row 0, so the
			// whole table is fetched in one call. Any error is logged and the method returns
			// false.
			servicesSize = this.webDataAPI.getObjectsCount("SERVICES", null).intValue();
			List listServices = this.webDataAPI.getObjectsList("SERVICES", propsServices, servicesSize);
			Iterator i = listServices.iterator();
			while (i.hasNext()) {
				Service serv = (Service)i.next();
				this.services.addService(serv);
			}
			return true;
		} catch (Exception e) {logger.error(e);}

		return false;
	}

	private boolean loadOperators()  {
		Properties propsOperator = new Properties();
		propsOperator.put("_startRow", "0");
		int operatorsSize = 0;
		
		try {
			operatorsSize = this.webDataAPI.getObjectsCount("OPERATORS", null).intValue();
			List listOperators = this.webDataAPI.getObjectsList("OPERATORS", propsOperator, operatorsSize);
			Iterator i = listOperators.iterator();
			while (i.hasNext()) {
				Operator oper = (Operator)i.next();
				// Each operator also yields one prefix entry, built from its own id and prefix
				// string.
				Prefix pr = new Prefix();
				pr.setOperatorId(oper.getOperatorId());
				pr.setPrefix(oper.getPrefix());
				this.operators.addOperator(oper);
				this.operators.addPrefix(pr);
			}
			return true;
		} catch (Exception e) {logger.error(e);}

		return false;
	}

	private boolean loadBanners() {
		Properties propsBanner = new Properties();
		propsBanner.put("_startRow", "0");
		int bannersSize = 0;
		
		try {
			bannersSize = this.webDataAPI.getObjectsCount("BANNERS", null).intValue();
			List listBanners = this.webDataAPI.getObjectsList("BANNERS", propsBanner, bannersSize);
			Iterator i = listBanners.iterator();
			while (i.hasNext()) {
				Banner ban = (Banner)i.next();
				this.banners.addBanner(ban);
			}
			return true;
		} catch (Exception e) {logger.error(e);}

		return false;
	}

	/**
	 * 
	 * @return IDataAPI
	 */
	public IDataAPI getDataAPI() {return dataAPI;}
	
	/**
	 * 
	 * @return IWebDataAPI
	 */
	public IWebDataAPI getWebDataAPI() {return webDataAPI;}
	
	public void setDataAPI(IDataAPI dataapi) {dataAPI = dataapi;}
	
	/**
	 * Must be called before loadData or any IWebDataAPI method, since they all dereference
	 * webDataAPI.
	 */
	public void setWebDataAPI(IWebDataAPI webdataapi) {webDataAPI = webdataapi;}
		
	//***************************************************************************************************
	//** Methods for interface IWebDataAPI start
	//***************************************************************************************************	
	public Object addObject(String name, Object uobject) throws Exception {
		Object object = null;
		int objtoint = this.nametoInt(name);
		// The web API is called first, and the object it returns, not the argument, goes into the
		// cache. If that call throws, the cache is left untouched.
		object = this.webDataAPI.addObject(name, uobject);
		
		switch(objtoint) {
			//BANNERS
			case 0 : {
				this.banners.addBanner((Banner)object);
				break;
			}
			//SERVICES
			case 2 : {
				this.services.addService((Service)object);
				break;
			}
			//OPERATORS
			case 7 : {
				this.operators.addOperator((Operator)object);
				break;
			}
			//PREFIXES
			case 8 : {
				this.operators.addPrefix((Prefix)object);
				break;
			}
			default : {
				break;
			}
		}
		
		return object;
	}

	public Object deleteObject(String name, Properties props) throws Exception {
		int objtoint = this.nametoInt(name);
		// The cache entry is removed before the web API delete. Ids are parsed from the string
		// properties, so a missing or non-numeric id throws NumberFormatException before the web
		// API is reached.
		switch(objtoint) {
			//BANNERS
			case 0 : {
				Banner b = new Banner();
				b.setBannerId(Integer.parseInt((String)props.getProperty("bannerId")));
				this.banners.deleteBanner(b);
				break;
			}
			//SERVICES
			case 2 : {
				Service s = new Service();
				s.setServiceId(Integer.parseInt((String)props.getProperty("serviceId")));
				s.setName((String)props.getProperty("name"));
				this.services.deleteService(s);
				// Banners that belong to the deleted service are dropped from the cache as well.
				this.banners.deleteBannersWithService(s);
				break;
			}
			//OPERATORS
			case 7 : {
				Operator o = new Operator();
				o.setOperatorId(Integer.parseInt((String)props.getProperty("operatorId")));
				this.operators.deleteOperator(o);
				break;
			}
			//PREFIXES
			case 8 : {
				Prefix pr = new Prefix();
				pr.setPrefix((String)props.getProperty("prefix"));
				this.operators.deletePrefix(pr);
				break;
			}
			default : break;
		}
		return this.webDataAPI.deleteObject(name, props);
	}

	public Object getObject(String name, Properties props) throws Exception {
		return this.webDataAPI.getObject(name, props);
	}

	public Integer getObjectsCount(String name, Properties props) throws Exception {
		return this.webDataAPI.getObjectsCount(name, props);
	}

	public List getObjectsList(String name, Properties props, int count) throws Exception {
		return this.webDataAPI.getObjectsList(name, props, count);
	}

	public boolean init(Properties props){return false;}
	
	private int nametoInt(String name){
		return objtoint.indexOf(name);
	}
	
	public Object updateObject(String name, Object object) throws Exception {
		int objtoint = this.nametoInt(name);
		// The cache is changed before the web API call, so the cached change remains even if that
		// call throws.
		switch(objtoint) {
			//BANNERS
			case 0 : {
				this.banners.updateBanner((Banner)object);
				break;
			}
			//SERVICES
			case 2 : {
				this.services.updateService((Service)object);
				break;
			}
			//OPERATORS
			case 7 : {
				this.operators.updateOperator((Operator)object);
				break;
			}
			//PREFIXES
			case 8 : {
				this.operators.updatePrefix((Prefix)object);
				break;
			}
			default : {
				break;
			}
		}
		return this.webDataAPI.updateObject(name, object);
	}

	//***************************************************************************************************
	//** Methods for interface IWebDataAPI end
	//***************************************************************************************************	
	//***************************************************************************************************
	//** Methods for interface IDataAPI start
	//***************************************************************************************************
	public int addAbonent(Abonent abonent) {
		return this.dataAPI.addAbonent(abonent);
	}


	public int addQuery(String msisdn, Service service, Banner banner, int query_status, int query_banner_cli,
			long query_banner_act_query, Operator operator, long log_time, int modify_flag){
		return this.dataAPI.addQuery(msisdn, service, banner, query_status, query_banner_cli,
			query_banner_act_query, operator, log_time, modify_flag);
	}

	/**
	 * Closes the banner and service tables and requests a garbage collection before the data API
	 * frees its own resources.
	 */
	public int freeResources() {
		this.banners.close();
		this.services.close();
		System.gc();
		return this.dataAPI.freeResources();
	}


	public Abonent getAbonent(String msisdn) {
		return this.dataAPI.getAbonent(msisdn);
	}


	public Abonent getAbonent(String msisdn,Service service, Operator o){
		return this.dataAPI.getAbonent(msisdn, service, o);
	}

	public List getBanners(int serviceId) {
		ArrayList tmpList = null;
		ArrayList bannersList = (ArrayList) this.banners.getBanners(serviceId);
		if (bannersList != null) {
			// Cloning under the list's lock returns a snapshot, so later changes to the cached
			// list do not show in it; the elements themselves are shared. Null means there are no
			// banners for that service.
			synchronized (bannersList) {tmpList = (ArrayList)bannersList.clone();}
		}
		return tmpList;
	}


	public List getBanners(String serviceName) {
		// The name is resolved to an id through the services table; an unknown name gives null.
		Service service = this.services.getServiceByName(serviceName);
		if (service == null) return null;
		ArrayList tmpList = null;
		ArrayList bannersList = (ArrayList) this.banners.getBanners(service.getServiceId());
		if (bannersList != null) {
			synchronized (bannersList) {tmpList = (ArrayList)bannersList.clone();}
		}
		return tmpList;
	}


	public List getBannersWithClicks(String serviceName,Abonent abonent) {
		return this.dataAPI.getBannersWithClicks(serviceName,abonent);
	}


	public Operator getOperator(String msisdn) {
		return this.operators.getOperator(msisdn);
	}


	public Service getService(int serviceId, long serviceTariff) {
		return this.services.getServiceByID(serviceId);
	}


	public Service getService(String serviceName, long serviceTariff) {
		return this.services.getServiceByName(serviceName);
	}


	public boolean isSimple(){return true;}


	public boolean isSmart(){return false;}


	public int renewResources() {
		// Reloads the tables whatever loadData returns, then renews the data API.
		this.loadData();
		return this.dataAPI.renewResources();
	}


	public int supportSmartAlgorithm(String algorithmName) {
		return 0;
	}

	public int addToLog(String msisdn, Service service, Banner banner, int query_status, int query_banner_cli,
		long query_banner_act_query, Operator operator, long log_time, int modify_flag){
		return this.dataAPI.addToLog(msisdn, service, banner, query_status, query_banner_cli,
			query_banner_act_query, operator, log_time, modify_flag);
	}

	/**
	 * Closes all three tables, shuts down each delegate that is set and clears its reference.
	 * Errors from the web API shutdown are logged instead of thrown, and the method always returns
	 * false.
	 */
	public boolean deInit() {
		this.banners.close();
		this.services.close();
		this.operators.close();
		if(this.dataAPI != null) {
			this.dataAPI.deInit();
			this.dataAPI = null;
		}
		try {
			if(this.webDataAPI != null) {
				this.webDataAPI.deInit();
				this.webDataAPI = null;
			}
		} catch(Exception e) {logger.error(e);}
		return false;
	}
	

	public ClickCounter getClickCounter(AdvDataObject object, Abonent abonent){
		return this.dataAPI.getClickCounter(object, abonent);
	}

	public int decrementClickCounter(ClickCounter cc){
		return this.dataAPI.decrementClickCounter(cc);
	}

	public int decrementObjectCounter(Object object){
		// When a cached instance exists, it replaces the argument, so the data API works on the
		// object the cache holds.
		Object cacheObject = this.getCacheObject(object);
		if(cacheObject != null) object = cacheObject;
		return this.dataAPI.decrementObjectCounter(object);
	}

	public int increaseClickCounter(ClickCounter cc){
		return this.dataAPI.increaseClickCounter(cc);
	}
	
	/**
	 * Looks up the cached instance matching the given banner, service or operator.
	 */
	private Object getCacheObject(Object object){
		// Banners are matched by object id, services by name and operators by object id through
		// getOrganization; any other type gives null.
		Object cacheObject = null;
		if(object instanceof Banner) {
			cacheObject = this.banners.getBannerByID(((Banner)object).getObjectId());
		} else if (object instanceof Service){
			cacheObject = this.services.getServiceByName(((Service)object).getName());
		} else if (object instanceof Operator){
			cacheObject = this.operators.getOrganization(((Operator)object).getObjectId());
		}
		return cacheObject;
	}
	
	
	public int incrementObjectCounter(Object object, long current_time){
		// Stays -1 when no cached instance is found, in which case the data API is not called.
		int result = -1;
		Object cacheObject = getCacheObject(object);
		if(cacheObject != null) result = this.dataAPI.incrementObjectCounter(cacheObject, current_time);
		//drop the banner from the cache once its count reaches the max count
		if(object instanceof Banner) {
			// The cap is checked on the argument's own restriction, even when no cached instance
			// was found. For example, with a max of 100, a current count of 100 removes the banner
			// from the cache.
			Banner banner = (Banner)object;
			if(banner.getRestriction().getCurrentCount() >= banner.getRestriction().getMaxCount()) this.banners.deleteBanner(banner);
		}
		return result;
	}
	public int addToLog2(TransactionInfo ti) {
		return this.dataAPI.addToLog2(ti);
	}
	//***************************************************************************************************
	//** Methods for interface IDataAPI end
	//***************************************************************************************************
}
