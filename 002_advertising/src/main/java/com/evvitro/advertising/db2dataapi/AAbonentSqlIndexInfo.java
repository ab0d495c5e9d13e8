package com.evvitro.advertising.db2dataapi;

/**
  * * This class includes SQL indexes for an abonent
  */
public class AAbonentSqlIndexInfo extends ASqlIndexInfo {

  /**
   * These hold 1-based column positions; -1 means the position is unknown.
   */
  public int abonentId = -1;
  public int abonentNumber = -1;

  /**
   * getIndexes returns positions in this order.
   */
  public final static String[] SQLFlds = {
    "ABONENT_ID",
    "MSISDN"
  };
}
