package com.evvitro.advertising.cache.tables;

import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Prefix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class for  in  memory storing specific operators data  structures for fast  access
 */
public class InMemoryOperators {

    /**
     * getOrganization scans this list linearly on every lookup by operator id.
     */
    private ArrayList  operators  = null;

    /**
     * Map used for storing prefix to organization
     */
    private HashMap  orgprfixIndex = null;

    /**
     * Relieve resources
     */
    public void close()
    {
      if(this.operators  != null) this.operators.clear();
      if(this.orgprfixIndex  != null) this.orgprfixIndex.clear();
      System.gc();
    }




    public InMemoryOperators()
    {
        operators = new ArrayList();
        orgprfixIndex  = new HashMap();
    }
    /**
     * Get all operators stored in memory
     * @return array of operators
     */
    public ArrayList getAllOperators()
    {
        // The live list is returned. After initOperators it is the very list passed in by the
        // caller.
        return this.operators;
    }
    /**
     * Delete passed operators from memory
     * @param opr operator to delete
     */
    public void deleteOperator(Operator opr)
    {

       // Every prefix whose value is the stored operator is removed too, whatever its key. An
       // unknown id changes nothing.
       Operator orgFromMap = this.getOrganization(opr.getOperatorId());
       if (orgFromMap == null) return;

      synchronized(this.operators) { this.operators.remove(orgFromMap); }

      synchronized(orgprfixIndex)
      {
         Iterator it = this.orgprfixIndex.values().iterator();

         while (it.hasNext())
         {
            if (orgFromMap.equals((Operator)it.next()))
            {
               it.remove();
            }
         }
      }
    }
    /**
     * Update operators passed
     * @param opr operator for update
     */
    public void updateOperator(Operator opr)
    {
      synchronized(this.operators)
      {
       Operator  orgFromMap = this.getOrganization(opr.getOperatorId());

       if(orgFromMap != null)
       {
         // The stored instance is updated in place so that prefix index entries referring to it
         // see the new name and restriction.
         synchronized(orgFromMap)
         {
            //update object
            orgFromMap.setOperatorName(opr.getOperatorName());
            orgFromMap.setOperatorId(opr.getOperatorId());
            orgFromMap.setRestriction(opr.getRestriction());
         }
        }
       else
       {
          synchronized(this.operators)
          {
             // A newly added operator has no prefixes until addPrefix or updatePrefix maps some to
             // it.
             this.operators.add(opr);
          }
       }
      }
    }

    /**
     * Add operator to memory storage
     * @param opr operator for adding
     */
    public void  addOperator(Operator opr)
    {
       this.updateOperator(opr);
    }
    /**
     * Delete prefix  from memory
     * @param  pref prefix for removing
     */
    public void  deletePrefix(Prefix pref)
    {
      synchronized(this.orgprfixIndex)
      {
         orgprfixIndex.remove(pref.getPrefix());
      }
    }
    /**
     * Add prefix to memory  storage
     * @param pref prefix for adding
     */
    public void addPrefix(Prefix pref)
    {
       this.updatePrefix(pref);
    }
    /**
     * Update prefix
     * @param pref prefix for update
     */
    public void updatePrefix(Prefix pref)
    {
      synchronized(this.orgprfixIndex)
      {
         if (orgprfixIndex.containsKey(pref.getPrefix()))
         {
           orgprfixIndex.remove(pref.getPrefix());
           // If the operator id is unknown, the prefix is mapped to null, and getOperator then
           // returns null for it.
           orgprfixIndex.put(pref.getPrefix(),this.getOrganization(pref.getOperatorId()));
         }
         else
         {
           orgprfixIndex.put(pref.getPrefix(),this.getOrganization(pref.getOperatorId()));
         }
      }
    }

    /**
    * Get  operator  identified by its Id
    * @param oprId operator Id  to look for
    * @return  operator found or null if no such operator found
    */
    public Operator getOrganization(int oprId)
    {
         Operator opr = null;

         synchronized(this.operators)
         {
          for(int i=0;i<this.operators.size();i++)
           {
             Operator ope = (Operator) operators.get(i);
             if (ope.getOperatorId() == oprId)
             {
              opr = ope;break;
             }
           }
         }
         return opr;
    }

    /**
    * Initialize of prefixes and operators
    * @param  pref array  of prefixes
    * @param  opr array  of operators
    */
    public void initOperators(ArrayList pref,ArrayList opr)
    {
        System.out.println("starting pumping operators");
        // The caller's list is adopted as it is, and it must be assigned before the loop because
        // getOrganization reads this.operators. Unlike updatePrefix, prefixes with an unknown
        // operator are skipped here.
        this.operators = opr;
        int size = pref.size();
        Prefix pre = null;
        Operator org = null;
        for(int i=0;i<size;i++)
        {
           pre = (Prefix)pref.get(i);
           org = this.getOrganization(pre.getOperatorId());
           if(org != null)
           {
              this.orgprfixIndex.put(pre.getPrefix(),org);
           }
        }
    }




    /**
    * Get operator object for specified prefix
    * @param prefix prefix to look for
    * @return organization object
    */
    public Operator getOperator(String prefix)
    {
        Operator  org = null;
        synchronized(orgprfixIndex)
        {
           org  = (Operator)orgprfixIndex.get(prefix);
        }
        return org;
    }


    public Operator getLicklyOrgId(String prefixId, long phone)
    {
     return null;
    }


}
