/*
 * Base for translators that AdvDataObject.setField calls with xOrb_to true, turning incoming text
 * into a form a field's String constructor accepts. getField calls them with false, turning a
 * field's string back into outward text, and the helpers cover timestamps, times and booleans.
 */
package com.evvitro.advertising.dataobjects;

import java.sql.Time;
import java.sql.Timestamp;

/**
 * This abstract class is the interface of translator
 */
public abstract class AbstractTranslator {
  public static final int ENABLED = 1;
  public static final int DISABLED = 0;

  public abstract Object translate(String fldName, Object value,
      boolean xOrb_to, Object obj);

  /**
   * True: a JDBC timestamp string becomes its epoch milliseconds as a string. False: milliseconds
   * become a timestamp string, with 0 or a negative count giving "".
   */
  protected Object reformTimestampToString(Object fld_value, boolean xOrb_to) {
    Object ret = null;
    if (xOrb_to) {
      ret = String.valueOf(Timestamp.valueOf(fld_value.toString()).getTime());
    } else {
      long tmp = Long.parseLong(fld_value.toString());
      if (tmp>0) {
       ret = (new Timestamp(tmp)).toString();
      } else {
        ret = "";
      }
    }
    return ret;
  }

  protected Object reformTimeWithString(Object fld_value, boolean xOrb_to) {
    Object ret = null;
    if (xOrb_to) {
      ret = String.valueOf(Time.valueOf(fld_value.toString()).getTime());
    } else {
      ret = (new Time(Long.parseLong(fld_value.toString()))).toString();
    }
    return ret;
  }

  /**
   * True: "true" in any case gives "1" and anything else "0"; false: "1" gives Boolean.TRUE and
   * any other integer Boolean.FALSE.
   */
  protected Object reformIntegerWithBoolean(Object fld_value, boolean xOrb_to) {
    Object ret = fld_value;
    if (xOrb_to) {
      if (fld_value.toString().equalsIgnoreCase("true")) {
        ret = String.valueOf(1);
      } else {
        ret = String.valueOf(0);
      }
    } else {
      if (Integer.parseInt(fld_value.toString())==1) {
        ret = Boolean.TRUE;
      } else {
        ret = Boolean.FALSE;
      }
    }
    return ret;
  }
}
