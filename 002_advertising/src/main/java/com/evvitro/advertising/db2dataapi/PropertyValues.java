/*
 * Turns lookup properties into a numeric key, a text key and a start row. Each call resets both
 * keys. When several id properties are present the later one read wins, so serviceId overrides
 * bannerId, which overrides operatorId, and abonent overrides name. Non-numeric values throw
 * NumberFormatException.
 */
package com.evvitro.advertising.db2dataapi;

import java.util.Properties;

class PropertyValues
{

  int startRow;
  int intKey = -1;
  String strKey = null;

  public PropertyValues()
  {
  }

  public void initValues(Properties _prop, int block)
  {
    String tmp = null;

    intKey = -1;
    strKey = null;

    tmp = _prop.getProperty("operatorId");
    if(tmp != null)
      intKey = Integer.parseInt(tmp);

    tmp = _prop.getProperty("bannerId");
    if(tmp != null)
      intKey = Integer.parseInt(tmp);

    tmp = _prop.getProperty("name");
    if(tmp != null)
      strKey = tmp;

    tmp = _prop.getProperty("serviceId");
    if(tmp != null)
      intKey = Integer.parseInt(tmp);


    tmp = _prop.getProperty("abonent");
    if(tmp != null)
      strKey = tmp;

    // startRow is taken from _startRow, or else from cid; if neither is present it keeps its
    // earlier value, unlike the two keys.
    if((tmp = _prop.getProperty("_startRow")) != null)
      startRow = Integer.parseInt(tmp);
    else if((tmp = _prop.getProperty("cid")) != null)
    {
      startRow = Integer.parseInt(tmp);
    }
  }

}
