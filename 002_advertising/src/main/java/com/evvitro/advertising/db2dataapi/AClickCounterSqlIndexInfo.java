package com.evvitro.advertising.db2dataapi;

/**
  * * This class includes SQL indexes for a ClickCounter
  */
public class AClickCounterSqlIndexInfo extends ASqlIndexInfo
{

  // SQL indexes
  public int clickCounter = -1;
  public int endPeriod = -1;
  public int ownerId = -1;

  /**
   * END_PERIOD comes before CLICK_COUNTER, unlike the field order. ownerId has no name here.
   */
  public final static String []SQLFlds = {
    "END_PERIOD",
    "CLICK_COUNTER"
  };

}
