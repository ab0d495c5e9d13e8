/*
 * Declares what the cache synchronizer needs from the storage side. It loads each table from
 * storage and hands out the cached tables. It also returns lists of changed records for each kind,
 * syncs queries, decrements per-period counts and supplies the logger.
 */
package com.evvitro.advertising.cache;

import com.evvitro.advertising.cache.tables.InMemoryBanners;
import com.evvitro.advertising.cache.tables.InMemoryOperators;
import com.evvitro.advertising.cache.tables.InMemoryQueriesCollector;
import com.evvitro.advertising.cache.tables.InMemoryServices;
import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataobjects.Abonent;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Service;

import java.util.List;

import org.apache.log4j.Logger;

public interface ICacheStorageExchange {

	public InMemoryBanners loadBannersFromStorage();
	public InMemoryOperators loadOperatorsFromStorage();
	public InMemoryQueriesCollector loadQueriesFromStorage();
	public InMemoryServices loadServicesFromStorage();
	public IDataAPI getDataAPI();
	public InMemoryBanners getCachedBanners();
	public InMemoryOperators getCachedOperators();
	public InMemoryQueriesCollector getCachedQueries();
	public InMemoryServices getCachedServices();
	/**
	 * CacheSynchronization expects each element to be an InMemoryModified and treats a null list
	 * as no changes.
	 */
	public List synchronizeBannersWithStorage();
	public List synchronizeOperatorsWithStorage();
	public List synchronizeServicesWithStorage();
	public List synchronizePrefixesWithStorage();
	public void synchronizeQueriesWithStorage(long start);
	public void decreaseCountForPeriod(Abonent abonent,Banner banner, Service service, Operator operator);
	public Logger getLoger();
}
