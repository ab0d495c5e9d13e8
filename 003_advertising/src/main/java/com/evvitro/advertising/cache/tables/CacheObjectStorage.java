/*
 * Base for the cache storages: init and release succeed without doing anything, every counter
 * method is a no-op, and one dependent storage can be attached. getSubList gives subclasses a
 * shared way to cut a page out of a snapshot array.
 */
package com.evvitro.advertising.cache.tables;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataapi.IDataObjectStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class CacheObjectStorage implements IDataObjectStorage {

    /**
     * Only stored and returned here; RMICache assigns the banner storage to the services storage.
     */
    IDataObjectStorage dependentStorage = null;
    public CacheObjectStorage () {
        super();
    }
    public boolean init      (Properties props){
        return true;
    }
    public boolean release (){
        return true;
    }

    public IDataObjectStorage getDependentStorage (){
        return dependentStorage;
    }

    public void setDependentStorage (IDataObjectStorage dependentStorage){
        this.dependentStorage = dependentStorage;
    }

    public void incObjectCounter (String storageName, int code){
    }


    public void incObjectCounter (String storageName, String name){
    }
    public void incObjectCounter (String storageName, IDataObject obj){
    }

    public void decObjectCounter (String storageName, int code){
    }


    public void decObjectCounter (String storageName, String name){
    }
    public void decObjectCounter (String storageName, IDataObject obj){
    }

    /**
     * Returns at most count items starting at startRow. Example with 5 objects: startRow 3 and
     * count 10 give items 3 and 4; startRow 5 or -1 gives an empty list, as does a count of 0 or
     * less. If startRow + count overflows int, the bound turns negative and nothing is added.
     */
    public List   getSubList (Object [] objects , int startRow, int count){
        ArrayList list = new ArrayList();
        if ((startRow>=objects.length)||(startRow<0)) return list;
        for (int i=startRow;(i<objects.length) && (i < startRow+count);i++)
            list.add(objects[i]);
        return list;
    }

}
