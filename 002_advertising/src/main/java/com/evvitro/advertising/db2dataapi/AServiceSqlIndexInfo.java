/*
 * Holds ResultSet column positions for service fields, which Service.setFromResultSet reads.
 * restrictionInfo holds the positions of the service's restriction columns in the same row.
 */
package com.evvitro.advertising.db2dataapi;

/**
  * * This class includes SQL indexes for a service
  */

public class AServiceSqlIndexInfo extends ASqlIndexInfo
{

  public int state = 0; 
  public int serviceId = -1;
  public int name = -1; 
  public int shortName = -1;

  public ARestrictionSqlIndexInfo restrictionInfo = new ARestrictionSqlIndexInfo();

  public final static String[] SQLFlds = {
    "SERVICE_ID",
    "STATE",
    "SERVICE_NAME",
    "SHORT_NAME"
  };
}
