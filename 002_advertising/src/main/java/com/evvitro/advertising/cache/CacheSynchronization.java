/*
 * Keeps the in-memory banner, operator/prefix and service tables in step with the storage layer on
 * a background thread. The constructor takes the logger and the three tables from the
 * ICacheStorageExchange. run then wakes every ten seconds, asks the exchange for the changed
 * records of each kind and applies each record to its table as an update or a delete.
 * stopSynchronizer interrupts and joins the thread, freeResources stops it before dropping the
 * tables, and renewResources fetches the tables again before starting a new thread.
 */
package com.evvitro.advertising.cache;

import com.evvitro.advertising.cache.tables.InMemoryBanners;
import com.evvitro.advertising.cache.tables.InMemoryModified;
import com.evvitro.advertising.cache.tables.InMemoryOperators;
import com.evvitro.advertising.cache.tables.InMemoryServices;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Prefix;
import com.evvitro.advertising.dataobjects.Service;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * RMI cache synchronization with DB.
 */
public class CacheSynchronization implements Runnable {

	/** flag update/add Object */
	private static final int UPDATE = 1;
	/** flag soft_delete Object */
	private static final int SOFT_DELETED = 3;
	/** instance for synchronizer thread */
	private Thread synchronizer = null;
	/**
	 * Tables shared with the exchange that the synchronize methods write into; prefix records also
	 * go into the operators table, since there is no separate prefix table.
	 */
	private InMemoryBanners banners = null;
	private InMemoryOperators operators = null;
	private InMemoryServices services = null;
	private ICacheStorageExchange dataApi = null;
	private Logger logger = null;
	
    /** time to wait between synchronizations */
    private final int SYNCHRONIZER_SLEEP_TIME = 10000;

	/**
	 * The thread is stopped and joined before the tables are cleared, so no pass that is still
	 * running can reach a null table.
	 */
	public void freeResources() {
		this.stopSynchronizer();
		this.banners = null;
		this.operators = null;
		this.services = null;
	}

	/**
	 * The tables are fetched again before the thread starts, because freeResources left them null
	 * and the first pass writes into them.
	 */
	public void renewResources() {
		this.banners = dataApi.getCachedBanners();
		this.operators = dataApi.getCachedOperators();
		this.services = dataApi.getCachedServices();
		this.startSynchronizer();
	}

	public void stopSynchronizer() {
		if (this.synchronizer != null) {
			this.synchronizer.interrupt();
			try {
				// wait until a pass that is in progress has finished
				this.synchronizer.join();
			} catch (InterruptedException ie) {
				// The InterruptedException cleared the interrupt flag, so it is set again here for
				// the calling thread to see.
				Thread.currentThread().interrupt();
			}
			// a stopped thread cannot be started again
			this.synchronizer = null;
		}
	}
	
	public void startSynchronizer() {
		// A new Thread is created only when none is held; it runs this object's run loop.
		if (this.synchronizer == null) this.synchronizer = new Thread(this);
		this.synchronizer.start();
	}
	
	/**
	 * Each element must be an InMemoryModified wrapping a Banner. Object flag UPDATE applies the
	 * banner only when its restriction flag is below SOFT_DELETED, so flags 1/2 update while 1/3
	 * do nothing. Flag SOFT_DELETED deletes the banner, and any other flag is skipped.
	 */
	private void synchronizeBanners(ArrayList uBanners) {
		InMemoryModified indb = null;
		Object object = null;
		InMemoryModified tmp = null;
		int size = uBanners.size();
		for (int x = 0; x < size; x++){
		indb = (InMemoryModified)uBanners.get(x);
		object = indb.getObject();
		System.out.println("updating banner with banner_ID=" + ((Banner)object).getBannerId());
		switch (indb.getMODIFY_FLAG_OBJECT()) {
			case UPDATE:
			if (indb.getMODIFY_FLAG_RESTRICTION() < SOFT_DELETED) banners.updateBanner((Banner)object);
			break;
			case SOFT_DELETED:
			banners.deleteBanner((Banner)object);
			break;
		} 
		}
		}
	
	/**
	 * Same flag rules as synchronizeBanners, applied to Operator records in the operators table.
	 */
	private void synchronizeOperators(ArrayList uOperators) {
		InMemoryModified indb = null;
		Object object = null;
		InMemoryModified tmp = null;
		int size = uOperators.size();
		for (int x = 0; x < size; x++){
		indb = (InMemoryModified)uOperators.get(x);
		object = indb.getObject();
		System.out.println("updating banner with banner_ID=" + ((Operator)object).getOperatorId());
		switch (indb.getMODIFY_FLAG_OBJECT()) {
			case UPDATE: 
			if (indb.getMODIFY_FLAG_RESTRICTION() < SOFT_DELETED) operators.updateOperator((Operator)object);
			break;
			case SOFT_DELETED:
			operators.deleteOperator((Operator)object);
			break;
		} 
		}
	}
	
	/**
	 * Prefix records use the same flag rules and are written into the operators table.
	 */
	private void synchronizePrefix(ArrayList uPrefixes) {
		InMemoryModified indb = null;
		Object object = null;
		InMemoryModified tmp = null;
		int size = uPrefixes.size();
		for (int x = 0; x < size; x++) {
		indb = (InMemoryModified)uPrefixes.get(x);
		object = indb.getObject();
		System.out.println("updating prefix=" + ((Prefix)object).getPrefix());
		switch (indb.getMODIFY_FLAG_OBJECT()) {
			case UPDATE:
			if (indb.getMODIFY_FLAG_RESTRICTION() < SOFT_DELETED) operators.updatePrefix((Prefix)object);
			break;
			case SOFT_DELETED:
			operators.deletePrefix((Prefix)object);
			break;
		} 
		}
	}
	
	/**
	 * Same flag rules, applied to Service records in the services table.
	 */
	private void synchronizeService(ArrayList uServices){
		InMemoryModified indb = null;
		Object object = null;
		InMemoryModified tmp = null;
		int size = uServices.size();
		for (int x = 0; x < size; x++){
			indb = (InMemoryModified)uServices.get(x);
			object = indb.getObject();
			System.out.println("updating service with serv_ID=" + ((Service)object).getServiceId());
			switch (indb.getMODIFY_FLAG_OBJECT()) {
				case UPDATE: 
				if (indb.getMODIFY_FLAG_RESTRICTION() < SOFT_DELETED)  services.updateService((Service)object);
				break;
				case SOFT_DELETED:
				services.deleteService((Service)object);
				break;
		} 
		}
	}
	
	/**
	 * Pulls the changed records for operators, prefixes, services and then banners, in that order.
	 * A null list means there is nothing to apply for that kind and is skipped.
	 */
	private void synchronizeWithDB() {
		ArrayList uOperators = (ArrayList)dataApi.synchronizeOperatorsWithStorage();
		if (uOperators != null) this.synchronizeOperators(uOperators);
		ArrayList uPrefixes = (ArrayList)dataApi.synchronizePrefixesWithStorage();
		if (uPrefixes != null) this.synchronizePrefix(uPrefixes);
		ArrayList uServices = (ArrayList)dataApi.synchronizeServicesWithStorage();
		if (uServices != null) this.synchronizeService(uServices);
		ArrayList uBanners = (ArrayList)dataApi.synchronizeBannersWithStorage();
		if (uBanners != null) this.synchronizeBanners(uBanners);
	}
	
	/**
	 * Only loads the logger and the tables; the thread does not start until startSynchronizer or
	 * renewResources is called.
	 */
	public CacheSynchronization(ICacheStorageExchange dataapi){
		this.dataApi = dataapi;
		this.logger = this.dataApi.getLoger();
		this.banners = this.dataApi.getCachedBanners();
		this.operators = this.dataApi.getCachedOperators();
		this.services = this.dataApi.getCachedServices();
	}

	
	/**
	 *  cache synchronizer thread method <br>
	 *  Synchronize each table 1 time on <b>SYNCHRONIZER_SLEEP_TIME</b>
	 */

	public void run() {
		System.out.println("synchronizer started");
		while(true){
			try {
				// An interrupt that arrives during a pass only sets the flag, so it is checked
				// here to leave the loop before sleeping again.
				if (Thread.currentThread().isInterrupted()) break;
				Thread.sleep(SYNCHRONIZER_SLEEP_TIME);
			} catch (InterruptedException ie) {
				this.logger.error("Error when Thread.sleep", ie);
				// interrupted by stopSynchronizer
				return;
			}
			// Runs after each full ten-second sleep, so the first pass comes ten seconds after the
			// thread starts.
			this.synchronizeWithDB();
		}
	}
}
