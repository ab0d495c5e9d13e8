/*
 * Holds banners in two maps kept in step: servIndex maps a service id to the list of its banners,
 * and bannerIDIndex maps a banner id to the banner. updateObject, which also serves adds, places a
 * banner in both maps. It moves a banner between service lists when its service id changes and
 * carries runtime counters over from the banner it replaces. deleteObject removes a banner from
 * both maps and drops a service list once it is empty. Each map and each per-service list is
 * guarded by its own monitor, and additions, state changes and deletions are reported to the
 * AdvBanners statistic.
 */
package com.evvitro.advertising.cache.tables;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.statistic.StatCount;
import com.evvitro.advertising.statistic.Statistic;
import com.evvitro.advertising.statistic.StatisticManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CacheBannersStorage extends CacheObjectStorage {

    /**
     * Maps an Integer service id to an ArrayList of Banner; each list is shared with callers of
     * getBanners and is locked on itself whenever it is changed here.
     */
    private HashMap servIndex = null;
    /**
     * Maps an Integer banner id to the Banner currently cached under it.
     */
    private HashMap bannerIDIndex = null;

    public CacheBannersStorage () {
        super ();
        servIndex       = new HashMap();
        bannerIDIndex   = new HashMap();
    }
    public boolean release() {
        // Clearing the maps does not empty per-service lists already handed out by getBanners, so
        // callers holding one still see the old banners.
        if (bannerIDIndex!=null) bannerIDIndex.clear();
        if (servIndex!=null) servIndex.clear();
        System.gc();
        return true;
    }

    /**
     * Removes every banner of a service from the id index, recording a deletion event for each,
     * then drops the service's list. The list lock is held while the id-index lock is taken.
     * Nothing happens when the service has no list.
     */
    public void   deleteBannersWithService (Service serv){
        ArrayList bannerList = null;
        Banner b = null;
        int size;
        int i = 0;
        //ищем в серв индекс контейнер с баннерами
        bannerList = getBanners(serv.getServiceId());
        if (bannerList != null) {
            synchronized (bannerList) {
                size = bannerList.size();
                synchronized(bannerIDIndex) {
                    for (i=0; i<size; i++) {
                        b = (Banner) bannerList.get(i);
                        bannerIDIndex.remove(new Integer(b.getBannerId()));
                        setEventToStatistic(b,"STATISTIC_DELETED");
                    }
                }
            }
            synchronized(servIndex) {
                    servIndex.remove(new Integer(serv.getServiceId()));
            }
        }
    }

    /**
     * Keeps one StatCount per banner, keyed by the banner id as a string and created on first use,
     * sets it to the banner's current count and prints the event once. Example: banner 42 with
     * current count 7 sets counter "42" to 7.
     */
    private void setEventToStatistic(Banner banner, String event ){
        StatisticManager statManager = StatisticManager.getInstance();
        Statistic stat = statManager.getStatistic("AdvBanners");
        String key = Integer.toString(banner.getBannerId());
        StatCount count = (StatCount) stat.getStatCounter(key);
        if (count==null){
            count = new StatCount(key,
                                  banner.getShortName(),
                                  "getLikelyBanner",
                                  "comment");
            stat.putStatCounter(count);
        }
        count.setCounter(banner.getRestriction().getCurrentCount());
        statManager.printStatistic("AdvBanners",event,key,1);
    }

    /**
     * Returns the live list, not a copy, or null when the service has none; callers that iterate
     * it must lock on it.
     */
    public ArrayList getBanners (int servId){
        ArrayList bannerList = null;
        synchronized (servIndex){
        //ищем в серв индекс контейнер с баннерами
            bannerList = (ArrayList)servIndex.get(new Integer(servId));
        }
        return bannerList;
    }


    public IDataObject   addObject (IDataObject objectToAdd){
        // Adding and updating share one path, so adding a banner whose id is already cached
        // replaces it.
        return updateObject(objectToAdd);
    }


    public void deleteObject (int objectId){
        // The lookup reads only the banner id, so a new Banner carrying just that id is enough.
        Banner ban = new Banner ();
        ban.setBannerId(objectId);
        deleteObject(ban);
    } 
 
    public void deleteObject (String objectId){
        int id = 0;
        // Integer.parseInt throws NumberFormatException for a non-numeric id.
        id = Integer.parseInt(objectId);
        deleteObject(id);
    }


    public IDataObject deleteObject  (IDataObject  objectToDelete) {
        int size;
        ArrayList bannerList = null;
        Banner b = null;
        Banner toDelete = (Banner)objectToDelete;
        //получит по ид
        synchronized(bannerIDIndex) {
            // The argument is used only for its id; removal works on the cached instance b, so b's
            // service id, not the argument's, picks the list. When nothing is cached under the id,
            // the argument is returned unchanged and no event is recorded.
            b = (Banner)bannerIDIndex.get(new Integer(toDelete.getBannerId()));
            if (b == null ) return objectToDelete;
            bannerIDIndex.remove(new Integer(toDelete.getBannerId()));
        }
        //удаляем из серв индекса
        //ищем в серв индекс контейнер с баннерами
        bannerList = getBanners(b.getServiceId());
        if (bannerList != null) {
            synchronized (bannerList) {
                bannerList.remove(b);
                size = bannerList.size();
            }
            // An empty list is dropped from servIndex so getBanners returns null for that service.
            if (size<=0) {
                synchronized(servIndex) {
                    servIndex.remove(new Integer(b.getServiceId()));
                }
            }
        }
        setEventToStatistic(b,"STATISTIC_DELETED");
        // Returns the argument rather than the removed cached instance.
        return objectToDelete;
    }



    public IDataObject getObject(int objectId) {
        Banner b = null;
        synchronized(bannerIDIndex) {
            b = (Banner)bannerIDIndex.get(new Integer(objectId));
        }
        return b;
    }


    public IDataObject getObject(String objectId){
        int id = 0;
        id = Integer.parseInt(objectId);
        return getObject(id);
    }


    public int    getObjectCount(){
        // Read without the map's lock.
        return bannerIDIndex.size();
    }
    
    public List   getObjectList   ( int startRow, int count){
        Object [] objects = null;
        synchronized(bannerIDIndex) {
            // HashMap defines no order, so pages taken by separate calls may not line up if
            // banners were added or removed in between.
            objects = bannerIDIndex.values().toArray();
        }
        return getSubList(objects,startRow,count);
    }


    public IDataObject updateObject(IDataObject objectToUpdate){

        ArrayList bannerList  = null;
        Banner oldBan = null;
        Banner ban = (Banner)objectToUpdate;
        // The previously cached banner with the same id, or null for a new one; it is also the
        // return value.
        oldBan = (Banner)getObject(ban.getBannerId());


        // When the service id changed, the old banner is first removed from both maps. Example:
        // banner 5 moving from service 1 to service 2 leaves service 1's list, then joins service
        // 2's list as a new entry, while its counters are still copied from oldBan.
        if (oldBan!=null&&ban.getServiceId()!=oldBan.getServiceId()) {
            deleteObject(oldBan);
        }

        //ищем в серв индекс контейнер с баннерами
        bannerList = getBanners(ban.getServiceId());
        if (bannerList==null){
        //создаем новый контейнер с баннерами и кидаем в него объект
            bannerList = new ArrayList ();
            //кладем его в сервиндекс
            synchronized(servIndex) {
                // Another thread may have created the list since getBanners returned null, so the
                // map is checked again under its lock and an existing list is reused.
                ArrayList existing = (ArrayList)servIndex.get(new Integer(ban.getServiceId()));
                if (existing!=null) bannerList = existing;
                else servIndex.put(new Integer(ban.getServiceId()),bannerList);
            }
            synchronized(bannerList){
                if (oldBan!=null) {
                    // The read-only flag and the restriction's last click time, current count,
                    // count for period and restriction id come from the cached banner, so
                    // replacing a banner with fresh data keeps its running counters.
                    ban.setControlReadOnly(oldBan.isControlReadOnly());
                    ban.getRestriction().setLastClickTime(oldBan.getRestriction().getLastClickTime());
                    ban.getRestriction().setCurrentCount(oldBan.getRestriction().getCurrentCount());
                    ban.getRestriction().setCountForPeriod(oldBan.getRestriction().getCountForPeriod());
                    ban.getRestriction().setRestrictionId (oldBan.getRestriction().getRestrictionId());
                } else
                    ban.setControlReadOnly(false);
                // In this branch BANNER_ADDED is recorded even when oldBan exists, as after a
                // service change.
                setEventToStatistic(ban,"BANNER_ADDED");
                bannerList.add(ban);
            }
        } else {
            synchronized(bannerList){
                if (oldBan!=null) {
                    // A state change is reported against the old banner, before its counters are
                    // copied.
                    if (oldBan.getState()!=ban.getState())
                        setEventToStatistic(oldBan,"STATE_CHANGED");
                    ban.setControlReadOnly(oldBan.isControlReadOnly());
                    ban.getRestriction().setLastClickTime(oldBan.getRestriction().getLastClickTime());
                    ban.getRestriction().setCurrentCount(oldBan.getRestriction().getCurrentCount());
                    ban.getRestriction().setCountForPeriod(oldBan.getRestriction().getCountForPeriod());
                    ban.getRestriction().setRestrictionId (oldBan.getRestriction().getRestrictionId());

                    // indexOf relies on Banner's equals; if the old banner is not found in this
                    // list, the new one is appended instead.
                    int indexOf = bannerList.indexOf(oldBan);
                    if (indexOf>-1) {
                        bannerList.set (indexOf,ban);
                    } else
                        bannerList.add(ban);
                } else {
                    setEventToStatistic(ban,"BANNER_ADDED");
                    bannerList.add(ban);
                }
            }
        }

        //кладем баннер в индекс для баннеров по ид
        synchronized(bannerIDIndex){
            // The id index is updated last, after the banner is already in its service list.
            bannerIDIndex.put(new Integer(ban.getBannerId()),ban);
        }
        return oldBan;
    }
}
