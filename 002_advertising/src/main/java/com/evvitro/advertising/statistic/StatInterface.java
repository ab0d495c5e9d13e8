package com.evvitro.advertising.statistic;

/**
 * Statistic interface.
 */
public interface StatInterface {
    /**
     * returns summary statistic data as string
     */
    public String getSumStat();
}
