/*
 * Base for per-class value translators, which AdvDataObject calls on every field set and read to
 * convert between stored and display forms. The helpers cover timestamps, times and booleans.
 */
package com.evvitro.advertising.dataobjects;

import java.sql.Time;
import java.sql.Timestamp;

public abstract class AbstractTranslator {
  
  public static final int ENABLED = 1;
  public static final int DISABLED = 0;
  /**
   * 
   * @param fldname
   * @param obj
   * @param directionset is a direction of tranlation.
   *  TRUE  - value being set into the object
   *  FALSE - value being read from the object
   * @param container
   * @return translated value
   */
  public abstract Object translate(String fldname, Object obj, boolean directionset, Object container);
  
  protected Object translateTimestamp(Object obj, boolean directionset) {
    Object result = null;
    
    // Setting turns a JDBC timestamp string into epoch milliseconds as a string. Reading turns
    // milliseconds back, and 0 or a negative value becomes an empty string.
    if(directionset)
      result = String.valueOf(Timestamp.valueOf(obj.toString()).getTime());
    else {
    long ltime = Long.parseLong(obj.toString());

    if(ltime>0)
      result = ( new Timestamp(ltime) ).toString();
    else
      result = "";
    }
      
    return result;
  }
  
  protected Object translateTime(Object obj, boolean directionset) {
    Object result = null;
    
    if(directionset) {
      // Setting expects hh:mm:ss and returns milliseconds as a string; reading formats
      // milliseconds back to hh:mm:ss.
      result = String.valueOf(Time.valueOf(obj.toString()).getTime());
    }
    else
      result = ( new Time(Long.parseLong(obj.toString())) ).toString();
    return result;
  }
  
  protected Object translateBoolean(Object obj, boolean directionset) {
    Object result = obj;

    // Setting maps "true" in any case to "1" and anything else to "0". Reading expects an integer
    // string and gives TRUE only for 1, so "2" gives FALSE.
    if(directionset)
      if(obj.toString().equalsIgnoreCase("true")) result = String.valueOf(1);
      else result = String.valueOf(0);
    else
      if( (Integer.parseInt(obj.toString())) == 1 ) result = Boolean.TRUE;
      else result = Boolean.FALSE;
    return result;
  }

}
