/*
 * Caches operators in a list and indexes them in a map from prefix string to Operator. init fills
 * both from the lists RMICache.loadOperators builds. Afterwards, Prefix objects passed to add,
 * update or delete change only the prefix map, while Operator objects change the list. Deleting an
 * operator also drops every prefix that points to it. Lookups by int scan the list for a matching
 * operator id, and lookups by String go through the prefix map.
 */
package com.evvitro.advertising.cache.tables;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Prefix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class CacheOperatorsStorage extends CacheObjectStorage {

    /**
     * Replaced by the list passed to init, so the storage then works on that same list.
     */
    private ArrayList operators = null;
    /**
     * Maps a prefix string to its Operator; a prefix whose operator id is unknown when
     * updatePrefix runs maps to null.
     */
    private HashMap   orgprfixIndex   = null;

    public boolean release (){
        if (operators!=null) operators.clear();
        if (orgprfixIndex!=null) orgprfixIndex.clear();
        System.gc();
        return true;
    }

    public CacheOperatorsStorage () {
        super();
        operators  = new ArrayList();
        orgprfixIndex    = new HashMap();
    }

    public void deletePrefix (Prefix prefix){
        synchronized (orgprfixIndex){
            orgprfixIndex.remove(prefix.getPrefix());
        }
    }

    public void addPrefix (Prefix prefix){
        updatePrefix(prefix);
    }
     
    public void  updatePrefix(Prefix prefix){
        synchronized (orgprfixIndex){
            // Both branches put the same mapping, so an existing prefix is pointed at the operator
            // currently found by its id, or at null if none is cached.
            if (orgprfixIndex.containsKey(prefix.getPrefix())) {
                orgprfixIndex.remove(prefix.getPrefix());
                orgprfixIndex.put(prefix.getPrefix(),getObject(prefix.getOperatorId()));
            }
            else {
                orgprfixIndex.put(prefix.getPrefix(),getObject(prefix.getOperatorId()));
            }
        }
    }


    public boolean init (Properties props) {
       ArrayList prefixes  = (ArrayList)props.get("prefixes");
       ArrayList operators = (ArrayList)props.get("operators");
       // If either list is missing, the storage is left unchanged and false is returned.
       if ((operators==null)||(prefixes==null)) return false;

       System.out.println("starting pumping operators");
       // Existing prefix entries are not cleared; prefixes in the new list overwrite those with
       // the same key and the others remain.
       this.operators = operators;
       int size = prefixes.size();
       int i=0;
       Prefix prefix = null;
       Operator oper = null;


       for  (i =  0; i<size;i++) {
           prefix = (Prefix)prefixes.get(i);
           oper = (Operator)getObject(prefix.getOperatorId());
           // Prefixes whose operator id is not in the new list are skipped; a prefix for operator
           // 3 is indexed only if an operator with id 3 is present.
           if (oper!=null) orgprfixIndex.put(prefix.getPrefix(),oper);
       }
       return true;
    }

    public IDataObject   addObject (IDataObject objectToAdd){
        if (objectToAdd instanceof Prefix){
            this.addPrefix((Prefix)objectToAdd);
            return objectToAdd;
        }
        synchronized (operators) {
            // No duplicate check is made: adding an operator whose id is already cached appends a
            // second entry, and getObject(int) returns the first.
            operators.add((Operator)objectToAdd);
        }
        return objectToAdd;
    }

    public void deleteObject (int objectId){
        // Wraps the id in a new Operator and delegates to deleteObject(IDataObject), which looks
        // the operator up by getOperatorId.
        Operator oper = new Operator ();
        oper.setObjectId(objectId);
        deleteObject(oper);
    } 
 
    public void deleteObject (String objectId){
        // The string is treated as a prefix and resolved through the prefix map; unknown prefixes
        // are ignored.
        IDataObject oper = getObject(objectId);
        if (oper!=null) deleteObject(oper);
    }

    public IDataObject deleteObject  (IDataObject  objectToDelete) {
        Operator toDelete = null;
        Operator operator = null;

        if (objectToDelete instanceof Prefix){
            deletePrefix((Prefix)objectToDelete);
            return objectToDelete;
        }
        toDelete = (Operator)objectToDelete;
        // Works on the cached instance, not the argument; returns null when no operator has that
        // id.
        operator = (Operator)getObject(toDelete.getOperatorId());

        if (operator==null) return null;
        synchronized (operators) {
            operators.remove(operator);
        }
        synchronized (orgprfixIndex) {
            // Removing through the iterator lets entries be dropped during the walk without
            // ConcurrentModificationException, so every prefix mapped to this operator goes.
            Iterator it = orgprfixIndex.values().iterator ();

            while (it.hasNext()){
               if (operator.equals((Operator)it.next())) it.remove();
            }
        }
        return operator;
    }

    public IDataObject getObject   (int objectId) {
        Operator oper = null;
        synchronized (operators) {
            // Linear scan; the first operator with a matching id wins.
            for (int i=0; i<operators.size();i++) {
                oper = (Operator) operators.get(i);
                if (oper.getOperatorId()==objectId) return oper;
            }
        }
        return null;
    }


    public IDataObject getObject   (String objectId){
        Object obj = null;
        synchronized (orgprfixIndex){
            obj = orgprfixIndex.get(objectId);
        }
        // Returns null both for an unknown prefix and for a prefix mapped to null.
        return (Operator)(obj);
    }


    public int    getObjectCount (){
        synchronized (operators) {
            return operators.size();
        }
    }

    public List   getObjectList   ( int startRow, int count){
        Object [] objects = null;
        synchronized(operators) {
            objects = operators.toArray();
        }
        return getSubList(objects,startRow,count);
    }


    public IDataObject updateObject(IDataObject objectToUpdate){
        Operator toUpdate = null;
        Operator updated  = null;
        if (objectToUpdate instanceof Prefix){
            this.updatePrefix((Prefix)objectToUpdate);
            return objectToUpdate;
        }
        toUpdate = (Operator)objectToUpdate;
        synchronized (operators) {
        // The operators lock is held across lookup and add, so two updates for the same new id
        // cannot both add it; the nested lock on the same list is reentrant.
        updated = (Operator)getObject(toUpdate.getOperatorId());
        if (updated!=null) {
            // Fields are copied into the existing instance, so the prefix map, which holds that
            // same instance, sees the new name and restriction.
            synchronized (updated) {
                updated.setOperatorName(toUpdate.getOperatorName());
                updated.setOperatorId(toUpdate.getOperatorId());
                updated.setRestriction(toUpdate.getRestriction());
            }
        } else {
         synchronized (operators) {
                operators.add(toUpdate);
            }
        }
        }
        // Returns the updated cached operator, or null when the argument was added as new.
        return updated;
    }

}
