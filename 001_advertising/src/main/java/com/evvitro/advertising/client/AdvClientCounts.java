/*
 * Keeps nine int counters addressed by index constants and prints each one with the name at the
 * same index in countNames.
 */
package com.evvitro.advertising.client;

public class AdvClientCounts {

    public static final int TOTAL_ERRINFO = 1;
    public static final int TOTAL_LOST = 6;
    public static final int TOTAL_RECONNECT = 5;
    public static final int TOTAL_READ = 4;
    public static final int TOTAL_WRITE = 0;
    public static final int TOTAL_WRITEPACK = 2;
    public static final int TOTAL_READPACK = 3;
    public static final int TOTAL_TIMEOUTED = 8;
    public static final int TOTAL_ROLLBACK = 7;

    /**
     * Order must match the index constants: TOTAL_RECONNECT is 5, so position 5 holds
     * "totalReconnect".
     */
    public static final String[] countNames = { "totalWrite", "totalErrInfo", "totalWritePack", "totalReadPack", "totalRead", "totalReconnect",
            "totalLost", "totalRollBack", "totalTimeOuted" };

    /**
     * Size must equal the number of names; an index of 9 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    int[] counts = new int[9];

    public void incCount(int countIndex) {
        counts[countIndex]++;
    }

    public void decCount(int countIndex) {
        counts[countIndex]--;
    }

    public int getCount(int countIndex) {
        return counts[countIndex];
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(1024);
        for (int i = 0; i < counts.length; i++) {
            buf.append(countNames[i] + ": " + counts[i] + "; ");
        }
        return buf.toString();
    }
}
