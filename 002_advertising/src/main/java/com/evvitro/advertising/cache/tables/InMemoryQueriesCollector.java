/*
 * Keeps a timed entry for each banner, service or operator that was recorded, and expires it one
 * restriction period later. A low-priority thread, started in the constructor, calls
 * collectQueries in a loop until interrupted. Each pass takes the banner list, then the operator
 * list, then the service list. For each list, getQueriesToDelete picks a bounded batch of expired
 * entries; every picked entry is passed to decreaseCountForPeriod on cacheDataApi and then
 * removed. Each list is guarded by its own lock, and collectQueries also holds the object lock.
 */
package com.evvitro.advertising.cache.tables;

import com.evvitro.advertising.cache.ICacheStorageExchange;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.util.Times;

import java.util.ArrayList;

    public class InMemoryQueriesCollector implements Runnable {

     /**
      * The three lists hold InMemoryQuery entries in arrival order; removal matches entries by
      * identity, as InMemoryQuery has no equals of its own.
      */
     private ArrayList queryBanners = null;
     private ArrayList queryServices = null;
     private ArrayList queryOperators = null;
     /**
      * Set anew by each startCollector call; stopCollector interrupts only the thread held here.
      */
     private Thread collector = null;
     private ICacheStorageExchange  cacheDataApi = null;


     /**
      * Free all objects, kill thread
      */
     public void freeResources()
     {
       // Interrupting first and then clearing discards pending entries without decreasing their
       // counts.
       this.stopCollector();
       if (this.queryBanners != null)
       this.queryBanners.clear();
       if (this.queryServices != null)
       this.queryServices.clear();
       if (this.queryOperators != null)
       this.queryOperators.clear();
       System.gc();
     }

     public void renewResources()
     {
       // Begins a new sweeping thread; the lists stay in place and empty after freeResources.
       this.startCollector();
     }




     /**
      * Interrupts collector
      */
     public  void stopCollector()
     {
        if(this.collector != null)  this.collector.interrupt();
     }

/**
 * Class constructor
 */
     public InMemoryQueriesCollector(ICacheStorageExchange cacheDataApi)
     {
         this.cacheDataApi = cacheDataApi;
         this.queryBanners = new ArrayList();
         this.queryServices = new ArrayList();
         this.queryOperators = new ArrayList();
         // The collector thread begins running here, after every field it reads has been assigned.
         startCollector();
     }

     public void addQuery(Service serv,long timeMillis)
     {
         if(this.queryServices == null) this.queryServices = new ArrayList();
         InMemoryQuery invs = new InMemoryQuery(serv);
         // An entry recorded at 5000 with a period of 30000 gets drop time 35000 and is considered
         // expired at any sweep time above 35000.
         invs.setDropTime(((timeMillis + serv.getRestriction().getPeriod())));
         synchronized(queryServices)
         {
             queryServices.add(invs);
         }

     }

     public void addQuery(Banner ban,long timeMillis)
     {
          if(queryBanners == null) queryBanners = new ArrayList();
          InMemoryQuery invb = new InMemoryQuery(ban);
          invb.setDropTime(((timeMillis + ban.getRestriction().getPeriod())));
          synchronized(queryBanners)
          {
            queryBanners.add(invb);
          }
     }

      public void addQuery(Operator op, long timeMillis)
      {
          if(queryOperators == null) queryOperators = new ArrayList();
          InMemoryQuery invo = new InMemoryQuery(op);
          invo.setDropTime(((timeMillis + op.getRestriction().getPeriod())));
          synchronized(queryOperators)
          {
            queryOperators.add(invo);
          }
      }


      private ArrayList getQueriesToDelete(ArrayList source,long timeMillis)
      {
            InMemoryQuery iq = null;
            int collectPart = 0;
            int collectCount = 0;
            ArrayList array = new ArrayList();


            synchronized(source)
            {
              int size  = source.size();
              // The cap is the list size divided by 25: a list of 50 yields a cap of 2. Any list
              // under 25 entries yields 0, and since the count is at least 1 when first compared,
              // one expired entry ends the scan.
              collectPart = size/25;///drop 4%
              for(int i=0;i<size;i++)
              {
                 iq = (InMemoryQuery)source.get(i);
                 // Live entries are passed over, so the scan continues toward later expired ones
                 // until the cap is reached or the list ends.
                 if (!iq.chekActual(timeMillis))
                 {
                     collectCount++;
                     array.add(iq);
                     if(collectCount >= collectPart) break;
                 }
              }
            }
            return array;
      }


      public void addQuery(Operator op,Service serv,Banner ban,long timeMillis)
      {
          // Each argument may be null and is then skipped; the others are still recorded with the
          // same time.
          if(ban != null)   this.addQuery(ban,timeMillis);
          if(serv != null)  this.addQuery(serv,timeMillis);
          if(op   != null)  this.addQuery(op,timeMillis);
      }

      /**
       * Holding the object lock makes a whole three-list pass one unit with respect to other
       * synchronized methods on this object.
       */
      private synchronized void collectQueries(long timeMillis)
      {
        if (queryBanners != null) this.collectBanners(timeMillis);
        if (queryOperators != null) this.collectOperators(timeMillis);
        if (queryServices != null) this.collectServices(timeMillis);
      }

      public  void collectBanners(long timeMillis)
      {
            InMemoryQuery  invb = null;
            Banner ban = null;
            // Selection and removal take the list lock separately; entries added between them
            // stay, because only the selected objects are removed.
            ArrayList arrayTDel = getQueriesToDelete(queryBanners,timeMillis);
            int size = arrayTDel.size();
            synchronized(queryBanners)
            {
                  for(int i=0;i<size;i++)
                  {
                        invb = (InMemoryQuery)arrayTDel.get(i);
                        ban = (Banner)invb.getObj();
                        // The banner is given as the second argument with nulls elsewhere, and its
                        // entry is removed immediately so it is counted down once.
                        this.cacheDataApi.decreaseCountForPeriod(null,ban,null,null);
                        queryBanners.remove(invb);
                  }
            }
            arrayTDel.clear();
      }

      public  void collectOperators(long timeMillis)
      {
            Operator op  = null;
            InMemoryQuery  invo = null;
            ArrayList arrayTDel = getQueriesToDelete(queryOperators,timeMillis);
            int size = arrayTDel.size();
            synchronized(queryOperators)
            {
                  for(int i=0;i<size;i++)
                  {
                     invo = (InMemoryQuery)arrayTDel.get(i);
                     op = (Operator)invo.getObj();
                     // The operator is given as the fourth argument.
                     this.cacheDataApi.decreaseCountForPeriod(null,null,null,op);
                     queryOperators.remove(invo);

                  }
            }
            arrayTDel.clear();
      }



      public  void collectServices(long timeMillis)
      {
            InMemoryQuery inv  = null;
            Service serv = null;
            ArrayList arrayTDel = getQueriesToDelete(queryServices,timeMillis);
            int size = arrayTDel.size();
            synchronized(queryServices)
            {
                for(int i=0;i<size;i++)
                {
                   inv = (InMemoryQuery)arrayTDel.get(i);
                   serv = (Service)inv.getObj();
                   // The service is given as the third argument.
                   this.cacheDataApi.decreaseCountForPeriod(null,null,serv,null);
                   queryServices.remove(inv);
                }
            }
            arrayTDel.clear();
      }

      /**
      * Inits thread and banners collecting
      */
      public  void startCollector()
      {
            collector =  new Thread(this);
            // Minimum priority lets the unpaused sweep loop yield to request-handling threads
            // where the scheduler honours priorities.
            collector.setPriority(Thread.MIN_PRIORITY);
            collector.start();
      }

      public void run()
      {
        System.out.println("collector started");
        while(!Thread.currentThread().isInterrupted())
        {
           // Every pass reads a fresh current time, so entries expire as soon as the clock passes
           // their drop time.
           this.collectQueries(Times.current_time());
        }

      }

      public ArrayList getQueryBanners()
      {
         // Exposes the live list rather than a copy; the code here touches it only under its own
         // lock.
         return queryBanners;
      }
       public ArrayList getQueryOperators()
        {
           return queryOperators;
        }
       public ArrayList getQueryServices()
        {
           return queryServices;
        }

    }
