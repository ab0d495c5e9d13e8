package com.evvitro.advertising.cache.tables;

import com.evvitro.advertising.dataobjects.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class for  in  memory storing specific services data  structures for fast  access
 */
public class InMemoryServices {
    /**
     * Structure for storing services after its Id
     */
    private HashMap serviceIdIndex = null;
    /**
     * Structure for storing services after its service name
     */
    private HashMap serviceNameIndex = null;


    public InMemoryServices()
    {
        serviceIdIndex = new HashMap();
        serviceNameIndex = new HashMap();
    }

    public List getList() {
        // This is a new list built from the name index, so changing it does not touch either
        // index.
        return new ArrayList(serviceNameIndex.values());
    }

    /**
     * Relieve resources
     */
    public void close()
    {
      if(this.serviceIdIndex != null)  this.serviceIdIndex.clear();
      if(this.serviceNameIndex != null)
      this.serviceNameIndex.clear();
    }

    /**
     * Delete service from memory storing. First tries to identify service  by its Id, then with name
     * @param serv service object for deleting
     */
    public void deleteService(Service serv)
    {
        // Lookup is by id first, then by name. Both removals below use the stored service's own id
        // and name.
        Service servFromMap = (Service)this.serviceIdIndex.get(new Integer(serv.getServiceId()));

        if (servFromMap == null)
          servFromMap = (Service)this.serviceNameIndex.get(serv.getName());

       if (servFromMap == null) return;

       synchronized(this.serviceIdIndex)
       {
           this.serviceIdIndex.remove(new Integer(servFromMap.getServiceId()));
       }

       synchronized(this.serviceNameIndex)
       {
           this.serviceNameIndex.remove(servFromMap.getName());
       }


    }
    /**
     * Update service from memory storing
     * @param serv service object for adding or updating
     */
    public void updateService(Service serv)
    {
      Service servFromMap = null;
      synchronized(this.serviceNameIndex)
      {
         // An existing service is matched by name, not by id. Both indexes are written under the
         // name index lock, and the id index also under its own lock.
         servFromMap = (Service)this.serviceNameIndex.get(serv.getName());
         if (servFromMap != null)
         {
             // Unlike banners, the read-only flag is cleared in both branches, while the runtime
             // restriction counters are still carried over.
             serv.setControlReadOnly(false);
             serv.getRestriction().setLastClickTime(servFromMap.getRestriction().getLastClickTime());
             serv.getRestriction().setCurrentCount(servFromMap.getRestriction().getCurrentCount());
             serv.getRestriction().setCountForPeriod(servFromMap.getRestriction().getCountForPeriod());
             serv.getRestriction().setRestrictionId(servFromMap.getRestriction().getRestrictionId());
         }
         else
         {
             serv.setControlReadOnly(false);
         }
         synchronized(this.serviceIdIndex)
         {
             Service oldById = (Service)serviceIdIndex.get(new Integer(serv.getServiceId()));
             if (oldById != null && serviceNameIndex.get(oldById.getName()) == oldById)
                 serviceNameIndex.remove(oldById.getName());
             if (servFromMap != null && serviceIdIndex.get(new Integer(servFromMap.getServiceId())) == servFromMap)
                 serviceIdIndex.remove(new Integer(servFromMap.getServiceId()));
             serviceIdIndex.put(new Integer(serv.getServiceId()),serv);
         }
         serviceNameIndex.put(serv.getName(),serv);
      }
    }
    /**
     * Add service to memory storing
     * @param serv service object for adding
     */
    public void addService(Service serv)
    {
        this.updateService(serv);
    }


    /**
     * Get service  using its ID
     * @param servId service id to look for
     * @return service object
     */
    public Service getServiceByID(int servId)
    {
        Service serv  = null;
        synchronized(serviceIdIndex)
        {
          serv = (Service)serviceIdIndex.get(new Integer(servId));
        }
        return  serv;
    }

    /**
     * Get service  using its service name
     * @param servName service name to look for
     * @return service object
     */
    public Service getServiceByName(String servName)
    {
        Service serv  = null;
        synchronized(serviceNameIndex)
        {
          serv = (Service)serviceNameIndex.get(servName);
        }
        return  serv;
    }


    public Service getLicklyServiceId(String servName, long phone)
    {
       return null;
    }

    public Service getLicklyServiceId(int servId, long phone)
    {
       return null;
    }
}
