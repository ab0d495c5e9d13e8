/*
 * Holds the column layouts that this package's storages use to map JDBC result rows into data
 * objects. The idx_ constants are positions grouped by record kind, and each group restarts at 0,
 * so a value means something only within its own group. The int[][] tables list JDBC column
 * numbers. DBBannersStorage and DBDelBanners pass IDX_BANNER_SCHEMA1 to Banner.setFromResultSet,
 * and DBDelServices passes IDX_SERVICE_SCHEMA1 to Service.setFromResultSet.
 */
package com.evvitro.advertising.db2dataapi;

public class ASqlIndexBase 
{
    /**
     * The banner positions run from 0 to 9, which is ten values, matching the ten column numbers
     * in the first row of IDX_BANNER_SCHEMA1.
     */
    public static final int idx_bannerId = 0;
    public static final int idx_priority    = 1;
    public static final int idx_totalCost    = 2;
    public static final int idx_perClickCost    = 3;
    public static final int idx_serviceId    = 4;
    public static final int idx_companyId    = 5;
    public static final int idx_text    = 6;
    public static final int idx_state    = 7;
    public static final int idx_activationDateTime    = 8;
    public static final int idx_shortName    = 9;
    
    /**
     * The restriction positions run from 0 to 11, which is twelve values, matching the length of
     * the second row of IDX_BANNER_SCHEMA1 and of each restriction table.
     */
    public static final int idx_restrictionId = 0;
    public static final int idx_beginTime    = 1;
    public static final int idx_endTime    = 2;
    public static final int idx_maxCountForPeriod    = 3;
    public static final int idx_periodBetween    = 4;
    public static final int idx_maxCount    = 5;
    public static final int idx_currentCount    = 6;
    public static final int idx_lastClickTime    = 7;
    public static final int idx_countForPeriod    = 8;
    public static final int idx_period    = 9;
    public static final int idx_periodRestriction    = 10;
    public static final int idx_countersRestriction    = 11;
    /**
     * The abonent positions (0 to 1) match IDX_ABONENT_SCHEMA1, and the click-counter positions (0
     * to 2) match the three entries of each click-counter table.
     */
    public static final int idx_abonentId = 0;
    public static final int idx_abonentNumber= 1;
    public static final int idx_clickCounter    = 0;
    public static final int idx_endPeriod    = 1;
    public static final int idx_ownerId    = 2;
    public static final int idx_serviceServiceId    = 0;
    public static final int idx_serviceState    = 1;
    public static final int idx_serviceName    = 2;
    public static final int idx_serviceShortName    = 3;      
    public static final int idx_operatorId    = 0;
    public static final int idx_operatorName    = 1;    
    
	/**
	 * JDBC column numbers start at 1. Both rows of this table are handed to
	 * Banner.setFromResultSet together with a single result set.
	 */
	static final int[][] IDX_BANNER_SCHEMA1 = {
        {
            1,
            2,
            3,
            4,
            5,
            7,
            8,
            15,
            16,
            17
        },{
			18,
        	19,
        	20,
        	21,
        	22,
        	23,
        	24,
        	25,
        	26,
        	28,
        	29,
        	30
        }
    };

	static final int[][] IDX_SERVICE_SCHEMA1 = {
        {
        	1,
        	3,
        	6,
        	7
        },{
			9,
        	10,
        	11,
        	12,
        	13,
        	14,
        	15,
        	16,
        	17,
        	19,
        	20,
        	21
        }
    };

	static final int[][] IDX_OPERATOR_SCHEMA1 = {
        {1,2},
        {5,6,7,8,9,10,11,12,13,15,16,17} 
    };
	
	static final int[][] IDX_RESTRICTION_SCHEMA1 = {
        {
			5,
        	6,
        	7,
        	8,
        	9,
        	10,
        	11,
        	12,
        	13,
        	15,
        	16,
        	17
        }
    };	
	
	/**
	 * This table holds the same twelve restriction columns as IDX_RESTRICTION_SCHEMA1, each
	 * shifted down by one.
	 */
	static final int[][] IDX_RESTRICTION_SCHEMA2 = {
        {
			4,
        	5,
        	6,
        	7,
        	8,
        	9,
        	10,
        	11,
        	12,
        	14,
        	15,
        	16
        }
    };	
	
	static final int[][] IDX_CLICKCOUNTER_SCHEMA1 = {
        {1,2,-1}
    };
	
	static final int[][] IDX_CLICKCOUNTER_SCHEMA2 = {
        {
			31,
			32,
			33
        }
    };
	
	static final int[][] IDX_ABONENT_SCHEMA1 = {{1,2}};

}
