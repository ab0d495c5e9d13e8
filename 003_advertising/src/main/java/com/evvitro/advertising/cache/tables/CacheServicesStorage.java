/*
 * Keeps Service objects in two HashMaps, one keyed by boxed service id and one by name, so either
 * key finds the same cached instance. updateObject is the single write path: addObject delegates
 * to it, and it keeps both indexes pointing at one object per id and per name. It carries the
 * restriction counters over from any cached service with the same name. deleteObject locates the
 * cached service by id, falling back to name, removes it from both maps, and then removes the
 * banners that use it from the dependent banners storage. Each map is guarded by synchronizing on
 * the map itself.
 */
package com.evvitro.advertising.cache.tables;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Service;

import java.util.HashMap;
import java.util.List;

public class CacheServicesStorage extends CacheObjectStorage {

    /**
     * Id index: boxed service id to cached Service; getObjectCount and getObjectList read this
     * map.
     */
    private HashMap serviceIdIndex = null;
    /**
     * Name index: service name to the same Service instances held in the id index.
     */
    private HashMap serviceNameIndex = null;

    public CacheServicesStorage() {
        serviceIdIndex = new HashMap();
        serviceNameIndex = new HashMap();
    }

    /**
     * Empties both indexes but keeps the map objects, so the storage can still be used afterwards.
     */
    public boolean release(){
        if (serviceIdIndex != null)
            serviceIdIndex.clear();
        if (serviceNameIndex != null)
            serviceNameIndex.clear();
        System.gc();
        return true;
    }

    public IDataObject addObject(IDataObject dataObject) {
        updateObject(dataObject);
        return dataObject;
    }

    /**
     * Looks the service up by the argument's id first and by its name only if that misses. It then
     * removes entries using the cached instance's own id and name, so stale keys on the argument
     * do not matter.
     */
    public IDataObject deleteObject(IDataObject dataObject) {
        if (dataObject == null) return null;
        Service service = (Service)dataObject;
        Service cacheService = null;
        synchronized(serviceIdIndex){
            cacheService = (Service)serviceIdIndex.get(new Integer(service.getServiceId()));
        }
        if(cacheService == null)
            synchronized(serviceNameIndex){
                cacheService = (Service)serviceNameIndex.get(service.getName());
            }
        if(cacheService == null)
            return null;
        synchronized(serviceIdIndex){
            serviceIdIndex.remove(new Integer(cacheService.getServiceId()));
        }
        synchronized(serviceNameIndex){
            serviceNameIndex.remove(cacheService.getName());
        }

        ((CacheBannersStorage)dependentStorage).deleteBannersWithService(cacheService);
        // Returns the argument rather than the removed cached instance; null means nothing
        // matched.
        return dataObject;
    }

    /**
     * An unknown id gives a null service, and the overload then returns null without touching the
     * indexes.
     */
    public void deleteObject(int id) {
        Service service = (Service)getObject(id);
        deleteObject(service);
    }

    public void deleteObject(String name) {
        Service service = (Service)getObject(name);
        deleteObject(service);
    }

    public IDataObject getObject(int id) {
        synchronized(serviceIdIndex){
            return (Service)serviceIdIndex.get(new Integer(id));
        }
    }

    public IDataObject getObject(String name) {
        synchronized(serviceNameIndex){
            return (Service)serviceNameIndex.get(name);
        }
    }

    public int getObjectCount() {
        synchronized(serviceIdIndex){
            return serviceIdIndex.size();
        }
    }

    /**
     * Copies the values under the lock so the sub-list is built without holding it; element order
     * follows HashMap iteration, not id order.
     */
    public List getObjectList(int startFrom, int endTo) {
        Object serviceArray[] = null;
        synchronized(serviceIdIndex){
            serviceArray = serviceIdIndex.values().toArray();
        }
        return getSubList(serviceArray,startFrom, endTo);
    }

    /**
     * Locks the name index and then the id index; this is the only nested locking here, and the
     * other methods hold one lock at a time. The object passed in is itself what gets stored.
     */
    public IDataObject updateObject(IDataObject dataObject) {
        Service service = (Service)dataObject;
        synchronized (serviceNameIndex) {
            Service cacheService = (Service)serviceNameIndex.get(service.getName());
            if (cacheService != null)  {
                // keep the restriction counters of the cached instance
                service.setControlReadOnly(false);
                service.getRestriction().setLastClickTime(cacheService.getRestriction().getLastClickTime());
                service.getRestriction().setCurrentCount(cacheService.getRestriction().getCurrentCount());
                service.getRestriction().setCountForPeriod(cacheService.getRestriction().getCountForPeriod());
                service.getRestriction().setRestrictionId(cacheService.getRestriction().getRestrictionId());
            }
            else {
                service.setControlReadOnly(false);
            }
            synchronized (serviceIdIndex) {
                // Drops stale keys so each service stays under one id and one name. Example: cache
                // holds A(id 1, "x"). Updating with (id 1, "y") removes name "x" via idService.
                // Updating with (id 2, "x") instead removes id 1 via cacheService.
                Service idService = (Service)serviceIdIndex.get(new Integer(service.getServiceId()));
                if (idService != null)
                    serviceNameIndex.remove(idService.getName());
                if (cacheService != null)
                    serviceIdIndex.remove(new Integer(cacheService.getServiceId()));
                serviceIdIndex.put(new Integer(service.getServiceId()), service);
            }
            serviceNameIndex.put(service.getName(), service);
        }
        // The returned object is the one now held in both indexes.
        return dataObject;
    }

}
