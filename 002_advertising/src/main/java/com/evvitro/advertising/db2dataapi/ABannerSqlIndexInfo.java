/*
 * Holds the 1-based ResultSet column position of each banner field, with -1 meaning not set.
 * restrictionInfo holds the positions of the banner's restriction columns in the same row, and
 * SQLFlds names the banner columns.
 */
package com.evvitro.advertising.db2dataapi;

/**
 * This class includes SQL indexes and restriction SQL indexes for a banner
 */
public class ABannerSqlIndexInfo extends ASqlIndexInfo
{
  public int bannerId=-1;
  public int priority = -1;
  public int totalCost = -1;
  public int perClickCost = -1;
  public int serviceId = -1;
  public int companyId = -1;
  public int text = -1;
  public int state = -1;
  public int activationDateTime = -1;
  public int shortName = -1;

  public ARestrictionSqlIndexInfo restrictionInfo = new ARestrictionSqlIndexInfo();

  public static final String []SQLFlds = {
    "BANNER_ID",
    "PRIORITY",
    "TOTAL_COST",
    "PER_CLICK_COST",
    "SERVICE_ID",
    "COMPANY_ID",
    "TEXT",
    "STATE",
    "ACTIVATION_TIME",
    "SHORT_NAME"
  };

}
