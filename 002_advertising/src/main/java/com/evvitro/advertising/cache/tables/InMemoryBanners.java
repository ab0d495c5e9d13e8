package com.evvitro.advertising.cache.tables;

import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.statistic.StatCount;
import com.evvitro.advertising.statistic.Statistic;
import com.evvitro.advertising.statistic.StatisticManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for  in  memory storing specific banners data  structures for fast  access
 */
public class InMemoryBanners {
    /**
     * Storing banners for specific service.
     * Links stored banners linked to  their services
     */
    private HashMap servIndex = null;

    /**
     * Storing banner for specific banner's Id
     * Banner's Id ==> Banner
     */
    private HashMap bannerIDIndex = null;


    /**
     * Both indexes hold the same Banner instances. servIndex maps a service id (Integer) to an
     * ArrayList of banners, and bannerIDIndex maps a banner id (Integer) to its banner.
     */
    public InMemoryBanners()
    {
         servIndex = new HashMap();
         bannerIDIndex = new HashMap();

    }

    /**
     * Relieve resources
     */
    public void close(){
        if(bannerIDIndex != null)   bannerIDIndex.clear();
        if(servIndex != null) servIndex.clear();
        // After close both indexes are empty but still usable, so getSize returns 0 and getBanners
        // returns null.
        System.gc();
    }

    /**
     * Size of the bannerIDIndex, which is = number of banners
     * @return  size
     */
    public int getSize(){
        return bannerIDIndex.size();
    }

    /**
     * Delete banners  of the concrete service
     * @param serv service for which banners must be deleted
     */
    public void deleteBannersWithService(Service serv){

        int size = 0;
        ArrayList banList = null;
        Banner ban = null;

        // If the service has no list, nothing is removed and no statistic event is sent.
        banList = this.getBanners(serv.getServiceId());

        if(banList != null)
        {
            // Locks are taken in the order list, then bannerIDIndex. Each removed banner is
            // reported as STATISTIC_DELETED while both locks are held.
            synchronized(banList)
            {
               size = banList.size();
               synchronized(bannerIDIndex)
               {
                  for(int i=0;i<size;i++)
                  {
                     ban = (Banner)banList.get(i);
                     bannerIDIndex.remove(new Integer(ban.getBannerId()));
                     this.setEventToStatistic(ban,"STATISTIC_DELETED");
                  }
               }
            }

            synchronized(servIndex)
            {
               // The whole list is dropped only after every one of its banners has left the id
               // index.
               servIndex.remove(new Integer(serv.getServiceId()));
            }
        }




    }

    /**
     * Delete passed banner
     * @param ban banner for removing from memory
     */
    public void deleteBanner(Banner ban)
    {
        ArrayList banList = null;
        Banner banFromMap = null;
        int size;


        ///////////////////////////////////////////////////////////////////////////bannersIDIndex
        synchronized(bannerIDIndex)
        {
           // The stored instance is looked up by id and used from here on, so a caller may pass
           // any Banner carrying the right id. An unknown id returns with no statistic event.
           banFromMap = (Banner)bannerIDIndex.get(new Integer(ban.getBannerId()));
           if (banFromMap == null) return;
           bannerIDIndex.remove(new Integer(ban.getBannerId()));
        }
        ///////////////////////////////////////////////////////////////////////////bannersIDIndex

        //get banners list
        banList = this.getBanners(banFromMap.getServiceId());

        if(banList != null)
        {
            synchronized(banList)
            {
                // ArrayList.remove matches with equals on the stored instance taken from the id
                // index.
                banList.remove(banFromMap);
                size = banList.size();
            }

            ///////////////if there is no banners removing service from index
            if(size <= 0)
            {
                // An emptied list is dropped so that getBanners returns null, not an empty list,
                // for this service.
                synchronized(servIndex)
                {
                   servIndex.remove(new Integer(banFromMap.getServiceId()));
                }
            }

        }


        this.setEventToStatistic(banFromMap,"STATISTIC_DELETED");
    }


    /**
     * Update banner
     * @param ban banner for update in memory
     */
    public void updateBanner(Banner ban)
    {

        // Serves both add and update. If the stored banner's service id differs, it is first
        // deleted from the old service and reported as STATISTIC_DELETED. banFromMap still refers
        // to it afterwards, so an existing list under the new service takes its counters. A new
        // list does not: the banner goes in as BANNER_ADDED.
        ArrayList banList = null;
        Banner   banFromMap = null;
        int indexOf = 0;

        banFromMap = this.getBannerByID(ban.getBannerId());

        /////////////if service id changed
        if(banFromMap != null && (ban.getServiceId() != banFromMap.getServiceId()))
        {
            ///delete  banner from previous service
            this.deleteBanner(banFromMap);
            //push banner to the new service
        }
        ///////get list
        banList = this.getBanners(ban.getServiceId());

        ////////do we deal with new service
        if (banList == null)
        {
           /////////////////create new list
           synchronized(servIndex)
           {
              banList = (ArrayList)servIndex.get(new Integer(ban.getServiceId()));
              if (banList == null)
              {
                 banList = new ArrayList();
                 ///////////////push it to servIndex
                 servIndex.put(new Integer(ban.getServiceId()),banList);
              }
           }
           ////////////add added banner to statistic
           synchronized(banList)
           {
               // The new-list branch never copies counters from a previous instance and always
               // clears the read-only flag.
               ban.setControlReadOnly(false);
               this.setEventToStatistic(ban, "BANNER_ADDED");
               ///////////insert banner to list
               banList.add(ban);
           }
        }
        else
        {
           ///control access
           synchronized(banList)
           {
               if (banFromMap!= null)
               {
                   /////////////////////////state was changed
                   if (banFromMap.getState() != ban.getState())
                   {
                       // The event is reported against the stored instance, so its current count
                       // is the one printed.
                       this.setEventToStatistic(banFromMap, "STATE_CHANGED");
                   }

                   ////if the same
                   ban.setControlReadOnly(banFromMap.isControlReadOnly());
                   // Runtime restriction state (last click, counts, restriction id) comes from the
                   // stored instance, so reloading a banner keeps the counts it has built up.
                   ban.getRestriction().setLastClickTime(banFromMap.getRestriction().getLastClickTime());
                   //don't  replace counters
                   ban.getRestriction().setCurrentCount(banFromMap.getRestriction().getCurrentCount());
                   ban.getRestriction().setCountForPeriod(banFromMap.getRestriction().getCountForPeriod());
                   ban.getRestriction().setRestrictionId(banFromMap.getRestriction().getRestrictionId());
                   ///try to  find index in orelse still need to add
                   indexOf = banList.indexOf(banFromMap);
                   // The stored instance can be missing from this list when the banner moved from
                   // another service. In that case the new banner is appended.
                   if (indexOf > -1)
                   {
                       banList.set(indexOf,ban);
                   }
                   else banList.add(ban);
               }
               else
               {
                   //////////////////add added banner to statistic
                   this.setEventToStatistic(ban, "BANNER_ADDED");
                   banList.add(ban);
               }
           }
        }
        ///put banner to appropriate storage
        synchronized(bannerIDIndex)
        {
           // The id index is pointed at the new instance last, after the service list already
           // holds it.
           bannerIDIndex.put(new Integer(ban.getBannerId()),ban);
        }
    }
    /**
     * Print current banner's restriction information as a statistic event
     */
    private void setEventToStatistic(Banner ban, String event)
    {
        // A StatCount is created per banner id on its first event. The counter is set to the
        // banner's current count before the event is printed with value 1.
        StatisticManager statManager = StatisticManager.getInstance();
        Statistic stat = statManager.getStatistic("AdvBanners");
        String bannerId = Integer.toString(ban.getBannerId());
        StatCount count = (StatCount)stat.getStatCounter(bannerId);

        if (count == null)
        {
           count = new StatCount(bannerId,ban.getShortName(),"getLikelyBanner","comment");
           stat.putStatCounter(count);
        }
        count.setCounter(ban.getRestriction().getCurrentCount());

        statManager.printStatistic("AdvBanners",event,bannerId,1);
    }

     /**
     * Add banner to memory
     * @param ban banner for adding to memory
     */
    public void addBanner(Banner ban)
    {
        this.updateBanner(ban);
    }

    /**
     * Get list of banners for specific service id
     * @param servId service id for looking banners
     * @return if no banners is found for that service - null is returned and not empty array list object.
     */
    public ArrayList getBanners(int servId)
    {
        ArrayList banList = null;
        synchronized(servIndex)
        {
           // The live list is returned, and callers lock on it before changing or iterating it.
           banList = (ArrayList)servIndex.get(new Integer(servId));
        }

        return  banList;
    }

    /**
     * Get banner identified  by its ID
     * @param bannerId banner Id to look for
     * @return  null if no banners found
     */
    public Banner getBannerByID(int bannerId)
    {
        Banner ban = null;
        synchronized(bannerIDIndex)
        {
          ban  =(Banner) bannerIDIndex.get(new Integer(bannerId));
        }
        return  ban;
    }


    public Banner getLicklyBanner(int prefId, int bindsrv,  int orgID,long msisdn)
    {
        return null;
    }



}
