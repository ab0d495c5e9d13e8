/*
 * Builds shared, fixed sets of 1-based JDBC column positions for rows whose column order is known
 * in advance, so readers such as Service.setFromResultSet can fetch columns by position without
 * looking up names. Every set is created once, in the static initializer, when the class loads.
 * The sets are public and mutable, so a change made by one caller is seen by all others. Any
 * position not assigned here keeps the default from its index class.
 */
package com.evvitro.advertising.db2dataapi;

/**
 * This class consists some static objects of classes, witch helps to define
 * SQL indexes of data objects in the cases, when there are no label objects
 * with that indexes (as, for example, result of query "select *" from database)
 *
 */
public class ASqlIndexBase
{

public static AAbonentSqlIndexInfo abonentSchema1;
public static ARestrictionSqlIndexInfo restrictionSchema1;
public static ARestrictionSqlIndexInfo restrictionSchema2;

public static ABannerSqlIndexInfo bannerSchema1;
public static AServiceSqlIndexInfo serviceSchema1;
public static AOperatorSqlIndexInfo operatorSchema1;
public static AClickCounterSqlIndexInfo clickCounterSchema1;
public static AClickCounterSqlIndexInfo clickCounterSchema2;

static {
  // Banner columns sit at positions 1 to 17, and the banner's restriction follows at 18 to 30;
  // positions 6, 9 to 14 and 27 get no field.
  bannerSchema1 = new ABannerSqlIndexInfo();
  bannerSchema1.bannerId = 1;
  bannerSchema1.priority = 2;
  bannerSchema1.totalCost = 3;
  bannerSchema1.perClickCost = 4;
  bannerSchema1.serviceId = 5;
  bannerSchema1.companyId = 7;
  bannerSchema1.text = 8;

  bannerSchema1.state = 15;
  bannerSchema1.activationDateTime = 16;
  bannerSchema1.shortName = 17;

  bannerSchema1.restrictionInfo.restrictionId = 18;
  bannerSchema1.restrictionInfo.beginTime = 19;
  bannerSchema1.restrictionInfo.endTime = 20;
  bannerSchema1.restrictionInfo.maxCountForPeriod = 21;
  bannerSchema1.restrictionInfo.periodBetween = 22;
  bannerSchema1.restrictionInfo.maxCount = 23;
  bannerSchema1.restrictionInfo.currentCount = 24;
  bannerSchema1.restrictionInfo.lastClickTime = 25;
  bannerSchema1.restrictionInfo.countForPeriod = 26;
  bannerSchema1.restrictionInfo.period = 28;
  bannerSchema1.restrictionInfo.periodRestriction = 29;
  bannerSchema1.restrictionInfo.countersRestriction = 30;

  // The service id, state, name and short name sit at 1, 3, 6 and 7, and the restriction at 9 to
  // 21 with 18 skipped. For a row in this layout, Service.setFromResultSet(rs, serviceSchema1)
  // reads the name from column 6.
  serviceSchema1 = new AServiceSqlIndexInfo();
  serviceSchema1.serviceId = 1;
  serviceSchema1.state = 3;
  serviceSchema1.name = 6;
  serviceSchema1.shortName = 7;

  serviceSchema1.restrictionInfo.restrictionId = 9;
  serviceSchema1.restrictionInfo.beginTime = 10;
  serviceSchema1.restrictionInfo.endTime = 11;
  serviceSchema1.restrictionInfo.maxCountForPeriod = 12;
  serviceSchema1.restrictionInfo.periodBetween = 13;
  serviceSchema1.restrictionInfo.maxCount = 14;
  serviceSchema1.restrictionInfo.currentCount = 15;
  serviceSchema1.restrictionInfo.lastClickTime = 16;
  serviceSchema1.restrictionInfo.countForPeriod = 17;
  serviceSchema1.restrictionInfo.period = 19;
  serviceSchema1.restrictionInfo.periodRestriction = 20;
  serviceSchema1.restrictionInfo.countersRestriction = 21;

  // prefix is not assigned here and stays -1.
  operatorSchema1 = new AOperatorSqlIndexInfo();
  operatorSchema1.operatorId = 1;
  operatorSchema1.operatorName = 2;

  // The operator's restriction occupies 5 to 17 with 14 skipped, the same positions
  // restrictionSchema1 uses.
  operatorSchema1.restrictionInfo.restrictionId = 5;
  operatorSchema1.restrictionInfo.beginTime = 6;
  operatorSchema1.restrictionInfo.endTime = 7;
  operatorSchema1.restrictionInfo.maxCountForPeriod = 8;
  operatorSchema1.restrictionInfo.periodBetween = 9;
  operatorSchema1.restrictionInfo.maxCount = 10;
  operatorSchema1.restrictionInfo.currentCount = 11;
  operatorSchema1.restrictionInfo.lastClickTime = 12;
  operatorSchema1.restrictionInfo.countForPeriod = 13;
  operatorSchema1.restrictionInfo.period = 15;
  operatorSchema1.restrictionInfo.periodRestriction = 16;
  operatorSchema1.restrictionInfo.countersRestriction = 17;

  // ownerId is not assigned in this set and stays -1.
  clickCounterSchema1 = new AClickCounterSqlIndexInfo();
  clickCounterSchema1.clickCounter = 1;
  clickCounterSchema1.endPeriod = 2;
  
  // Positions 31 to 33 lie above bannerSchema1's highest position, 30, so this set and
  // bannerSchema1 can read one row without overlapping.
  clickCounterSchema2 = new AClickCounterSqlIndexInfo();
  clickCounterSchema2.clickCounter = 31;
  clickCounterSchema2.endPeriod = 32;
  clickCounterSchema2.ownerId = 33;


  // The abonent id and number are read from columns 1 and 2.
  abonentSchema1 = new AAbonentSqlIndexInfo();
  abonentSchema1.abonentId = 1;
  abonentSchema1.abonentNumber = 2;
  
  restrictionSchema1 = new ARestrictionSqlIndexInfo();
  
  restrictionSchema1.restrictionId = 5;
  restrictionSchema1.beginTime = 6;
  restrictionSchema1.endTime = 7;
  restrictionSchema1.maxCountForPeriod = 8;
  restrictionSchema1.periodBetween = 9;
  restrictionSchema1.maxCount = 10;
  restrictionSchema1.currentCount = 11;
  restrictionSchema1.lastClickTime = 12;
  restrictionSchema1.countForPeriod = 13;
  restrictionSchema1.period = 15;
  restrictionSchema1.periodRestriction = 16;
  restrictionSchema1.countersRestriction = 17;
  
  // Uses the restrictionSchema1 layout shifted down by one, so it starts at column 4 and skips 13.
  restrictionSchema2 = new ARestrictionSqlIndexInfo();
  
  restrictionSchema2.restrictionId = 4;
  restrictionSchema2.beginTime = 5;
  restrictionSchema2.endTime = 6;
  restrictionSchema2.maxCountForPeriod = 7;
  restrictionSchema2.periodBetween = 8;
  restrictionSchema2.maxCount = 9;
  restrictionSchema2.currentCount = 10;
  restrictionSchema2.lastClickTime = 11;
  restrictionSchema2.countForPeriod = 12;
  restrictionSchema2.period = 14;
  restrictionSchema2.periodRestriction = 15;
  restrictionSchema2.countersRestriction = 16;

}

}
