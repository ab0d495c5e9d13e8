/*
 * Tracks each banner, operator and service that was served as a timed entry, which expires one
 * restriction period after it was recorded. A low-priority background thread sweeps out expired
 * entries over and over. Callers record a hit through addQuery with the current time. The thread's
 * collectQueries handles the three lists in turn: for each, getQueriesToDelete picks a bounded
 * batch of expired entries, and each one is passed to decreaseCountForPeriod on the injected
 * cacheDataApi and then removed. Every list is guarded by its own lock.
 */
package com.evvitro.advertising.cache.tables;

import com.evvitro.advertising.cache.ICacheStorageExchange;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.util.Times;

import java.util.ArrayList;

/**
 * In memory Queries storage class
 */
public class InMemoryQueries implements Runnable {

 /**
  * Each list holds InMemoryQuery entries for one kind of object, appended in call order; entries
  * are later removed by identity, since InMemoryQuery does not override equals.
  */
 private ArrayList queryBanners = null;
 private ArrayList queryServices = null;
 private ArrayList queryOperators = null;
 /**
  * Reassigned to a new thread every time startCollector runs.
  */
 private Thread collector = null;
 private ICacheStorageExchange  cacheDataApi = null;


 /**
  * Free all objects, kill thread
  */
 public void freeResources()
 {
   // The thread is interrupted before the lists are cleared; any pending entries are discarded
   // without calling decreaseCountForPeriod for them.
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
   // Starts a new sweeping thread; the lists emptied by freeResources stay usable.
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
 public InMemoryQueries(ICacheStorageExchange cacheDataApi)
 {
     this.cacheDataApi = cacheDataApi;
     this.queryBanners = new ArrayList();
     this.queryServices = new ArrayList();
     this.queryOperators = new ArrayList();
     // The sweeping thread starts inside the constructor, so cacheDataApi and the lists are
     // assigned first.
     startCollector();
 }

 public void addQuery(Service serv,long timeMillis)
 {
     if(queryServices == null) queryServices = new ArrayList();
     InMemoryQuery invs = new InMemoryQuery(serv);
     // The drop time is the call time plus the restriction period: with a time of 1000 and a
     // period of 60000 the drop time is 61000, and the entry counts as expired once a sweep time
     // exceeds 61000.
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
          // The batch cap is a twenty-fifth of the list size. With 100 entries, up to 4 expired
          // ones are taken per pass. With fewer than 25 the cap is 0, but the check below still
          // stops after the first expired entry, so at most one is taken.
          collectPart = size/25;///drop 4%
          for(int i=0;i<size;i++)
          {
             iq = (InMemoryQuery)source.get(i);
             // Live entries are skipped rather than ending the scan, so expired entries further
             // along the list are still reached.
             if (!iq.chekActual(timeMillis))
             {
                 collectCount++;
                 array.add(iq);
                 if(collectCount < collectPart)  continue;
                 else break;
             }
             else {continue;}
          }
        }
        if(collectCount > 0) System.out.println("objects from collected:"+collectCount);
        return array;
  }


  public void addQuery(Operator op,Service serv,Banner ban,long timeMillis)
  {
      // All three arguments must be non-null, since each overload reads getRestriction() from its
      // argument.
      this.addQuery(ban,timeMillis);
      this.addQuery(op,timeMillis);
      this.addQuery(serv,timeMillis);
  }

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
        // The batch is chosen under the list lock, which is then released and taken again for
        // removal; entries appended in between are untouched, because removal matches by identity.
        ArrayList arrayTDel = getQueriesToDelete(queryBanners,timeMillis);
        int size = arrayTDel.size();
        synchronized(queryBanners)
        {
              for(int i=0;i<size;i++)
              {
                    invb = (InMemoryQuery)arrayTDel.get(i);
                    ban = (Banner)invb.getObj();
                    // The banner is passed as the second argument with the others null; removing
                    // the entry right after means its count is lowered only once.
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
                 // The operator goes in the fourth argument.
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
               // The service goes in the third argument.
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
        collector.setPriority(Thread.MIN_PRIORITY);
        collector.start();
  }

  public void run()
  {
    System.out.println("collector started");
    // Loops with no pause until the thread is interrupted, reading a fresh time from
    // Times.current_time() for every pass.
    while(!Thread.currentThread().isInterrupted())
    {
   		      this.collectQueries(Times.current_time());
    }

  }

  public ArrayList getQueryBanners()
  {
     // Returns the live list itself, which the methods here read and change only while holding its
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
