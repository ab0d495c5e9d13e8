/*
 * Holds ResultSet column positions for operator fields, each -1 until set. restrictionInfo holds
 * those of the operator's restriction in the same row.
 */
package com.evvitro.advertising.db2dataapi;

/**
  * * This class includes SQL indexes for an operator
  */
public class AOperatorSqlIndexInfo extends ASqlIndexInfo
{
  public int operatorId = -1;
  public int operatorName = -1;
  public int prefix = -1;

  public ARestrictionSqlIndexInfo restrictionInfo = new ARestrictionSqlIndexInfo();

  public static final String[] SQLFlds = {
    "ORG_ID",
    "ORG_NAME",
    "ORG_TYPE",
    "COMMENTS",
    "PREFIX"
  };
}
