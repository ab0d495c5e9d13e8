/*
 * Holds the 1-based ResultSet column position of each restriction field, each -1 until assigned;
 * Service.setFromResultSet passes an instance of it on to Restriction.setFromResultSet. SQLFlds
 * lists column names in the same order as the fields, so periodRestriction and countersRestriction
 * pair with FLAG_PERIOD and FLAG_COUNTERS.
 */
package com.evvitro.advertising.db2dataapi;

/**
  * This class includes SQL indexes for a restriction
  */
public class ARestrictionSqlIndexInfo extends ASqlIndexInfo
{

  public int restrictionId = -1;
  public int beginTime = -1;
  public int endTime = -1;
  public int maxCountForPeriod = -1;
  public int periodBetween = -1;
  public int maxCount = -1;
  public int currentCount = -1;
  public int lastClickTime = -1;
  public int countForPeriod = -1;
  public int period = -1;
  public int periodRestriction = -1;
  public int countersRestriction = -1;

  public final static String []SQLFlds = {
    "RESTRICTION_ID",
    "BEGIN_TIME",
    "END_TIME",
    "MAX_COUNT_FOR_PERIOD",
    "PERIOD_BETWEEN",
    "MAX_COUNT",
    "CURRENT_COUNT",
    "LAST_CLICK_TIME",
    "CURRENT_COUNT_FOR_PERIOD",
    "PERIOD",
    "FLAG_PERIOD",
    "FLAG_COUNTERS"
  };

}
