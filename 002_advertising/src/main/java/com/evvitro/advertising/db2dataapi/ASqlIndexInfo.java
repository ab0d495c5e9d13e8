package com.evvitro.advertising.db2dataapi;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

/**
  * A base class for searching an object data model or its SQL indexes. It
  * is applied in the cases, when it is necessary to get SQL indexes
  * from a ResultSet object or some SQL query.
  *  
  */

public class ASqlIndexInfo
{
  public ASqlIndexInfo()
  {
  }

  /**
   * Maps each name in fldnames to its 1-based column in rs, keeping fldnames order, with -1 for
   * names not found. Matching is exact on getColumnName; with duplicate column names the last one
   * wins. Returns null if the metadata cannot be read.
   */
  public int[] getIndexes(ResultSet rs,String []fldnames)
  {
    // The result has one slot per name in fldnames.
    final int size = fldnames.length;
    Integer inttmp;
    int[] retindexes = new int[size];
    String name;
    ResultSetMetaData metadata;
    int count;
    HashMap<String,Integer> mp=null;
    mp = new HashMap<String,Integer>(size);

    try
    {
        metadata = rs.getMetaData();
        count = metadata.getColumnCount();
        for(int i=1; i<=count; i++)
        {
          name = metadata.getColumnName(i);
          mp.put(name, Integer.valueOf(i));
        }
    }
    catch(SQLException sql)
    {
      return null;
    }

    for(int i=0; i < fldnames.length; i++)
    {
      inttmp = mp.get(fldnames[i]);
      if(inttmp == null)
        retindexes[i] = -1;
      else
        retindexes[i] = inttmp.intValue();
    }

    return retindexes;
  }

}
