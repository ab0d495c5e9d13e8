/*
 * Keeps named Statistic objects in a shared map and, on a background thread, writes them to
 * statlogger at regular boundaries. It also answers XML queries by running StatAnalyserAdditive
 * over the live statistic and the statistics folder. getInstance creates or returns the single
 * instance. start launches run, which sleeps until the next period boundary and flushes all
 * statistics with EVENT_FLUSH_ALL_STATISTIC. stop interrupts that thread, which then writes a
 * final EVENT_SERVER_STOPED flush, and stop joins it. Map access is guarded by synchronizing on
 * the map.
 */
package com.evvitro.advertising.statistic;

import com.evvitro.advertising.util.Loggers;
import com.evvitro.advertising.util.Times;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class StatisticManager implements Runnable {

    /**
     * Sink for every statistics write done by writeStatisticToFile, which logs at info level.
     */
    public static Logger statlogger = Logger.getLogger("com.evvitro.advertising.statistic");
    /**
     * Event names written into the event attribute of each INFO header. EVENT_SERVER_STOPED and
     * EVENT_SERVER_START force a write even for an empty statistic.
     */
    public static final String EVENT_STATE_CHANGED = "STATE_CHANGED";
    public static final String EVENT_MAX_COUNT_DEPLETION = "MAX_COUNT_DEPLETION";
    public static final String EVENT_STATISTIC_DELETED = "STATISTIC_DELETED";
    public static final String EVENT_FLUSH_ALL_STATISTIC = "FLUSH_ALL_STATISTIC";
    public static final String EVENT_SERVER_STOPED = "SERVER_STOPED";
    public static final String EVENT_SERVER_START = "SERVER_START";
    public static final String EVENT_BANNER_ADDED = "BANNER_ADDED";
    /**
     * Statistics keyed by getStatName. All reads and writes lock this map.
     */
    private HashMap statistics = null;
    private Thread unloadThread = null;
    private String statisticDir = null;
    private boolean isWork  = false;         // Определяет, работает ли в данный момент поток
    private long period = 60*60*1000;      // Период сброса статистики звпросов
    private long waittime  = period;
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static StatisticManager self = null;

    /**
     * For an existing instance the new period replaces the old one and takes effect at the next
     * wait calculation.
     */
    public static StatisticManager getInstance(long period) {
        if (self!=null) {
          self.setPeriod(period);  
        }
        return (self!=null)?self:(self = new StatisticManager(period));
    }

    public static StatisticManager getInstance() {
        return (self!=null)?self:(self = new StatisticManager(60*60*1000));
    }

    public long getPeriod() {
        return this.period;
    }

    public String getStatisticDir() {
        return this.statisticDir;
    }

    public void setPeriod(long period) {
       this.period = period;
    }

    public void setStatisticDir(String statisticDir) {
       this.statisticDir = statisticDir;
       // Once the folder is known, the statistics appender can be attached.
       checkLoggerStatistic();
    }

    /**
     * Attaches the RECORD file appender to statlogger once the statistics folder is set.
     */
    public static void checkLoggerStatistic() {
        if (self != null && self.statisticDir != null)
            Loggers.checkLoggerStatistic(self.statisticDir);
    }

    private  StatisticManager(long period) {
        statistics = new HashMap();
        checkLoggerStatistic();
        setPeriod(period);
    }

    /**
     * isWork is set before the thread starts, so a repeated call does not create a second thread.
     */
    public synchronized void start() {
        if (!isWork) {
            unloadThread = new Thread(this);
            isWork = true;
            unloadThread.start();
        }
    }

    /**
     * The interrupt wakes run, which writes the last flush. join waits for it, and an interrupt
     * during the join is ignored.
     */
    public synchronized void stop() {
        if (isWork) {
            unloadThread.interrupt();
            isWork = false;
            // the server goes on stopping only after the last statistics are written
            try {
                unloadThread.join();
            }
            catch (InterruptedException ie) {
            }
        }
    }

    public void putStatistic(Statistic statistic) {
        synchronized (statistics) {
            // A statistic with the same name replaces the earlier one.
            statistics.put(statistic.getStatName(),statistic);
        }
    }

    public Statistic getStatistic(String statName) {
        Statistic statistic = null;
        synchronized (statistics) {
            statistic = (Statistic) statistics.get(statName);
        }
        return statistic;
    }

    public String getStatisticXML(String statName) {
        return getStatisticXML(getStatistic(statName));
    }

    /**
     * A null statistic, for example an unknown name, yields only the empty STAT_COUNTERS envelope.
     */
    public String getStatisticXML(Statistic statistic) {
        StringBuffer sb = new StringBuffer(2048);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        sb.append("<STAT_COUNTERS>\n");
        if (statistic!=null)
            sb.append(statistic.getPrintingCounters());
        sb.append("</STAT_COUNTERS>\n");
        return sb.toString();
    }

    public long getLongProperty(Properties props, String name, long defaultValue) {
        long value = defaultValue;
        String strValue = null;
        strValue = props.getProperty(name);
        if (strValue!=null) {
            // A missing property gives the default, and a value that is not a number throws
            // NumberFormatException.
            value = Long.parseLong(strValue.trim());
        }
        return value;
    }

    /**
     * Graph query for one counter id. The INFO start and end are shifted by the default zone's raw
     * offset, which is its standard offset without daylight saving.
     */
    public String getStatisticPoints(String statName, long start, long end, int steps, int id) {
        StatAnalyserAdditive statAnalyser = new StatAnalyserAdditive(statisticDir);
        Statistic currentStatistic = getStatistic(statName);
        Statistic requestedStatistic = statAnalyser.statisticForGraphic(currentStatistic, start, end, steps, id);

        StringBuffer sb = new StringBuffer(2048);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        sb.append("<STAT_COUNTERS>\n");
        sb.append("<INFO ");
        sb.append(" statName=\"").append(requestedStatistic!=null ? requestedStatistic.getStatName() : statName).append("\"");
        sb.append(" start=\"").append(start+TimeZone.getDefault().getRawOffset()).append("\"");
        sb.append(" end=\"").append(end+TimeZone.getDefault().getRawOffset()).append("\"");
        sb.append(" >").append("</INFO>\n");
        if (requestedStatistic!=null)
            sb.append(requestedStatistic.getPrintingCounters());
        sb.append("</STAT_COUNTERS>\n");
        return sb.toString();
    }

    /**
     * Period query: counters summed by name over the range, framed like getStatisticPoints.
     */
    public String getStatisticXML(String statName, long start, long end) {
        StatAnalyserAdditive statAnalyser = new StatAnalyserAdditive(statisticDir);
        Statistic currentStatistic = getStatistic(statName);
        Statistic requestedStatistic = statAnalyser.statisticForPeriod(currentStatistic, start, end);

        StringBuffer sb = new StringBuffer(2048);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        sb.append("<STAT_COUNTERS>\n");
        sb.append("<INFO ");
        sb.append(" statName=\"").append(requestedStatistic!=null ? requestedStatistic.getStatName() : statName).append("\"");
        sb.append(" start=\"").append(start+TimeZone.getDefault().getRawOffset()).append("\"");
        sb.append(" end=\"").append(end+TimeZone.getDefault().getRawOffset()).append("\"");
        sb.append(" >").append("</INFO>\n");
        if (requestedStatistic!=null)
            sb.append(requestedStatistic.getPrintingCounters());
        sb.append("</STAT_COUNTERS>\n");
        return sb.toString();
    }

    public void removeStatistic(String statisticName) {
        synchronized (statistics) {
            statistics.remove(statisticName);
        }
    }

    public void printStatistic(String statisticName, String event) {
        Statistic statistic = getStatistic(statisticName);
        // An unknown name gives null here and throws. Only cycle-unload statistics are written,
        // and empty ones are skipped except on server stop or start.
        if(statistic.isCycleUnload())
          if(statistic.size()>0 | EVENT_SERVER_STOPED.equals(event) | EVENT_SERVER_START.equals(event)) {
              writeStatisticToFile(statistic,event);
          }
    }

    public void printStatistics(String event) {
        Collection values;
        synchronized (statistics) {
            // Values are copied under the lock so the slow log writes run without blocking
            // putStatistic.
            values = new ArrayList(statistics.values());
        }
        for (Iterator it = values.iterator(); it.hasNext(); ) {
            Statistic statistic = (Statistic) it.next();
            if (statistic.isCycleUnload())
                if (statistic.size()>0 | EVENT_SERVER_STOPED.equals(event) | EVENT_SERVER_START.equals(event))
                    writeStatisticToFile(statistic,event);
        }
    }

    /**
     * Same rules as printStatistic, but logName and maxsize are passed to unloadCounters.
     */
    public void printStatistic(String statisticName, String event, String logName, int maxsize) {
        Statistic statistic = getStatistic(statisticName);
        if(statistic.isCycleUnload())
          if(statistic.size()>0 | EVENT_SERVER_STOPED.equals(event) | EVENT_SERVER_START.equals(event)) {
              writeStatisticToFile(statistic,event,logName,maxsize);
          }
    }

    // Время до следующей границы периода, отсчитываемого от начала текущего часа
    private long calculateWaitTime() {
      long currTime = System.currentTimeMillis();
      long hourStart = (currTime - (currTime%(60*60*1000)));
      // Requires period > 0. Example: period of 15 minutes at 20 minutes past the hour: 20/15 is
      // 1, plus 1 gives 2, so the boundary is at 30 minutes and the wait is 10 minutes. A one-hour
      // period always waits until the next full hour.
      return (hourStart+(((currTime-hourStart)/period)+1)*period) - currTime;
    }

    /**
     * An interrupt during sleep is handled in the catch. An interrupt flag set during a flush ends
     * the loop instead. Either path writes one EVENT_SERVER_STOPED flush and clears isWork.
     */
    public void run() {
        isWork = true;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(calculateWaitTime());
            }
            catch (InterruptedException ie) {
                printStatistics(EVENT_SERVER_STOPED);
                isWork = false;
                return;
            }
            printStatistics(EVENT_FLUSH_ALL_STATISTIC);
        }
        printStatistics(EVENT_SERVER_STOPED);
        isWork  = false;
    }

    public void writeStatisticToFile(Statistic statistic, String event) {
        statlogger.info(unloadStatisticToXML(statistic, event));
    }

    public void writeStatisticToFile(Statistic statistic, String event, String logName, int maxsize) {
        statlogger.info(unloadStatisticToXML(statistic, event, logName, maxsize));
    }

    /**
     * An INFO header with the event, the statistic name and the current time as a Timestamp
     * string, followed by the counters from unloadCounters.
     */
    public String unloadStatisticToXML(Statistic statistic, String event) {
        StringBuffer sb = new StringBuffer(5*1024);
        sb.append("<INFO");
        sb.append(" event=\"").append(event).append("\"");
        sb.append(" statName=\"").append(statistic.getStatName()).append("\"");
        sb.append(" time=\"").append(new Timestamp(Times.current_timestamp()).toString()).append("\"");
        sb.append(">").append("</INFO>\n");
        sb.append(statistic.unloadCounters());
        return sb.toString();
    }

    /**
     * Same header, with logName and maxsize passed to unloadCounters.
     */
    public String unloadStatisticToXML(Statistic statistic, String event, String logName, int maxsize) {
        StringBuffer sb = new StringBuffer(5*1024);
        sb.append("<INFO");
        sb.append(" event=\"").append(event).append("\"");
        sb.append(" statName=\"").append(statistic.getStatName()).append("\"");
        sb.append(" time=\"").append(new Timestamp(Times.current_timestamp()).toString()).append("\"");
        sb.append(">").append("</INFO>\n");
        sb.append(statistic.unloadCounters(logName,maxsize));
        return sb.toString();
    }

    public boolean isWork() {
        return isWork;
    }
}
