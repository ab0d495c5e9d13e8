/*
 * Parses one request's Properties into a lookup key and a start row for AbstractWebDataAPI, which
 * calls initValues before each storage call and then reads the fields directly.
 */
package com.evvitro.advertising.dataapi;

import java.util.Properties;

class PropertyValues {
  int intKey = -1;
  String strKey = null;
  int startRow;
  boolean useIntKey = false;

  public void initValues(Properties props, int mode) {
    String key = null;

    // The two keys and startRow are reset. useIntKey keeps its previous value when its
    // property is absent.
    intKey = -1;
    strKey = null;
    startRow = 0;

    // Only the SERVICES and SERVICE classes drop serviceId, removing it from the caller's
    // Properties, so for them the other keys decide.
    String obj = props.getProperty("objectClass");

    // тут назначается значение полю intKey
    if (obj != null && (obj.equals("SERVICES") || obj.equals("SERVICE")))
      props.remove("serviceId");

    // Integer keys are read in a fixed order and each one found overwrites intKey, so serviceId
    // wins over regionId, bannerId and operatorId. A non-numeric value throws
    // NumberFormatException.
    key = props.getProperty("operatorId");
    if (key != null) {
      intKey = Integer.parseInt(key);
      useIntKey = true;
    }

    key = props.getProperty("bannerId");
    if (key != null) {
      intKey = Integer.parseInt(key);
      useIntKey = true;
    }

    key = props.getProperty("regionId");
    if (key != null) {
      intKey = Integer.parseInt(key);
      useIntKey = true;
    }

    key = props.getProperty("serviceId");
    if (key != null) {
      intKey = Integer.parseInt(key);
      useIntKey = true;
    }

    // A string key turns useIntKey back off. With bannerId=5 and name=x the lookup uses "x" unless
    // useIntKey=true is also given.
    key = props.getProperty("abonent");
    if (key != null) {
      strKey = key;
      useIntKey = false;
    }

    key = props.getProperty("name");
    if (key != null) {
      strKey = key;
      useIntKey = false;
    }

    // тут назначается значение полю startRow
    key = props.getProperty("_startRow");
    // _startRow wins over cid when both are present.
    if (key != null) startRow = Integer.parseInt(key);
    else {
      key = props.getProperty("cid");
      if (key != null) startRow = Integer.parseInt(key);
    }

    key = props.getProperty("useIntKey");

    // Any value other than "true", ignoring case, gives false.
    if (key != null) useIntKey = Boolean.valueOf(key).booleanValue();
  }
}
