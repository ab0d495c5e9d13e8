/*
 * Builds Statistic objects for a time range by merging the live in-memory statistic (when the
 * range covers the current moment) with RECORD entries read from daily statistics files in
 * statisticDir. Each file accepted by StatFileFilter is copied to a temp file wrapped in a RECORDS
 * root so a DOM parser accepts it. Jaxen then selects every RECORD, and those whose time attribute
 * lies in [startPoint, endPoint] are summed into currStatistic. statisticForPeriod sums every
 * counter by name, while statisticForGraphic keeps only the counter named by id and buckets it
 * into numbered points. The entry methods set the shared fields startPoint, endPoint, timestep,
 * steps and id before scanning files, so one instance should serve one request at a time.
 */
package com.evvitro.advertising.statistic;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StatisticAnalyser {
    protected static Logger logger  = Logger.getLogger(StatisticAnalyser.class);
    /**
     * Default folder, kept when the constructor gets null.
     */
    String statisticDir = "./stat/";

    /**
     * Inclusive range bounds in epoch milliseconds. The entry methods assign them before the file
     * scan, and both inPeriod methods and the file filter read them.
     */
    long startPoint = 0;
    long endPoint = 0;
    /**
     * Width of one graph point in milliseconds. laststep holds the remainder of the range that
     * does not divide evenly by steps.
     */
    long timestep = 0;
    long laststep = 0;
    /**
     * Counter name, as a decimal string, that statisticForGraphic keeps. It is -1 until that
     * method sets it.
     */
    int id = -1;
    int steps = 600;

    /**
     * Accumulator that each entry method replaces and then returns.
     */
    private Statistic currStatistic = null;

    public StatisticAnalyser(String statisticDir) {
        if (statisticDir!=null)
            this.statisticDir = statisticDir;
        else
            this.statisticDir = "./stat/";
    }

    /**
     * Precondition: end-start must be at least steps, because with a smaller range timestep is 0
     * and the point-number divisions below divide by zero. Example: start=0, end=6005, steps=600
     * gives timestep=10 and laststep=5.
     */
    public Statistic statisticForGraphic(Statistic sourceStatistic, long start, long end, int steps, int id) {
        String statName = "POINTS " + new Date(start) + " to " + new Date(end);
        this.id = id;
        timestep = (end-start)/steps;
        laststep = (end-start)%steps;
        this.steps = steps;

        // Если интервал содержит текущий момент, учитывается и счётчик из памяти
        if (mustUseInMemoryStatistic(start, end) && sourceStatistic!=null ) {
            currStatistic = new Statistic(statName);
            // The live counter for the charted id is looked up under id as a string.
            IStatCount sCounterCopy = sourceStatistic.getStatCounter(Integer.toString(id));

            long now = System.currentTimeMillis();
            // A future end is pulled back to one second before now, and endPoint takes this
            // clipped value, so file records later than that are ignored.
            if (now<end) {
                end = now-1000;
            }

            long pointNumber = 0;
            // Now inside the trailing laststep milliseconds goes to the extra point numbered
            // steps; otherwise the point is the whole number of timesteps since start. Example:
            // start=0, timestep=10, now=3005 gives point 300.
            boolean lastPointItr =  now>=end-laststep & now<=end;
            if (lastPointItr)
                pointNumber = this.steps;
            else
                pointNumber = (now-start)/timestep;

            if (sCounterCopy!=null) {
                // The clone, not the live counter, is renamed to the point number and stored.
                IStatCount counterCopy = sCounterCopy.getClone();
                counterCopy.setName(Long.toString(pointNumber));
                currStatistic.putStatCounter(counterCopy);
            }
        }
        else {
            // Иначе статистика собирается только из файлов
            currStatistic = new Statistic(statName);
        }

        this.startPoint = start;
        this.endPoint = end;

        // Each temp copy is parsed and then deleted. deleteOnExit covers the case where delete
        // fails, and a source whose copy could not be created is skipped.
        Iterator it = getFilesForPeriod().iterator();
        while (it.hasNext()) {
            File fs = (File) it.next();
            File file = createCtempFile(fs);
            if (file == null)
                continue;
            file.deleteOnExit();
            analyzeFileForGrafic(file);
            file.delete();
        }
        return currStatistic;
    }

    /**
     * A parse or XPath failure is logged and leaves resultNodeList null, so the method returns
     * without adding anything. Every RECORD must carry a time attribute in Timestamp.valueOf form,
     * or the loop throws.
     */
    private void analyzeFileForGrafic(File file) {
        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;
        Document d = null;
        List resultNodeList = null;

        try {
            factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            builder = null;
            builder = factory.newDocumentBuilder();
            d = null;
            d = builder.parse(file);

            XPath xPath = new DOMXPath("/RECORDS/RECORD");
            resultNodeList = xPath.selectNodes(d);
            if (resultNodeList.size()==0)
                return ;
        }
        catch (Exception e) {
            logger.error("Can't analyze XML",e);
        }
        if (resultNodeList == null)
            return ;

        int size = resultNodeList.size();
        Node node = null;
        for (int i=0; i<size; i++) {
            node = (Node) resultNodeList.get(i);
            String timestampStr = node.getAttributes().getNamedItem("time").getNodeValue().trim();
            if (inPeriod(timestampStr))
                fillGraficStatistic(node, timestampStr);
        }
    }

    private  void fillGraficStatistic(Node node, String timestampStr) {
        long timestamp = Timestamp.valueOf(timestampStr).getTime();

        long pointNumber = 0;
        // Records in the trailing remainder past startPoint+timestep*steps go to point steps.
        // Example: startPoint=0, timestep=10, steps=600: timestamp 6003 goes to point 600, and
        // timestamp 25 goes to point 2.
        boolean lastPointItr =  timestamp>=startPoint+timestep*this.steps & timestamp<=endPoint;
        if (lastPointItr)
            pointNumber = this.steps;
        else
            pointNumber = (timestamp-startPoint)/timestep;

        String idOfBannerStr = Integer.toString(id);
        String pointNumberStr = Long.toString(pointNumber);

        for (Node counterNode = node.getFirstChild(); counterNode != null; counterNode = counterNode.getNextSibling()) {
            if (counterNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }           // Info пропускам
            if (counterNode.getNodeName().equalsIgnoreCase("INFO")) {
                continue;
            }
            IStatCount counter = getFromXML(counterNode);

            // Only the charted id's counter is kept. It is renamed to its point number and then
            // either added to that point's running total through reset(sum) or stored as the first
            // value for that point.
            if (idOfBannerStr.equals(counter.getName())) {
                counter.setName(pointNumberStr);
                if (currStatistic.containsStatCounter(counter.getName())) {
                    IStatCount existCounter = currStatistic.getStatCounter(counter.getName());
                    existCounter.reset(existCounter.getCounter()+counter.getCounter());
                }
                else {
                    currStatistic.putStatCounter(counter);
                }
            }
        }
    }

    /**
     * When the range covers now, the result starts from a copy of the live statistic and end is
     * clipped as in statisticForGraphic; otherwise it starts empty.
     */
    public Statistic statisticForPeriod(Statistic sourceStatistic, long start, long end) {
        String statName = "PERIOD " + new Date(start) + " to " + new Date(end);

        // Если интервал содержит текущий момент, берётся копия статистики из памяти
        if (mustUseInMemoryStatistic(start, end) && sourceStatistic!=null ) {
            currStatistic = sourceStatistic.getCopy();
            currStatistic.setStatName(statName);
            long now = System.currentTimeMillis();
            if (now<end)
                end = now-1000;
        } else
        // Иначе статистика собирается только из файлов
            currStatistic = new Statistic(statName);

        this.startPoint = start;
        this.endPoint = end;

        Iterator it = getFilesForPeriod().iterator();
        while (it.hasNext()) {
            File fs = (File) it.next();
            File file = createCtempFile(fs);
            if (file == null)
                continue;
            file.deleteOnExit();
            analyzeFile(file);
            file.delete();
        }
        return currStatistic;
    }

    private boolean mustUseInMemoryStatistic(long start, long end) {
        long cur = System.currentTimeMillis();
        // Both ends are inclusive.
        return (start<=cur & cur<=end);
    }

    /**
     * Statistics files hold bare RECORD fragments with no root element. This copy adds an XML
     * declaration and a RECORDS root, and the temp file is created beside the source with the
     * source name as prefix. The source is read in the platform charset and written as UTF-8 to
     * match the declaration. An I/O failure after the temp file exists is logged, and the partly
     * written file is still returned.
     */
    private File createCtempFile(File fs) {
        File file = null;
        try {
            file =  File.createTempFile(fs.getName(),".tmp",fs.getParentFile());
        }
        catch (IOException e) {
            logger.error("Can't create temp file",e);
            return null;
        }

        BufferedReader reader = null;
        OutputStreamWriter writer = null;
        try {
            BufferedOutputStream out = null;
            reader = new BufferedReader(new FileReader(fs));
            out = new BufferedOutputStream(new FileOutputStream(file));
            writer = new OutputStreamWriter(out, "UTF-8");

            StringBuffer sb = new StringBuffer(1024);
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            sb.append("<RECORDS>\n");
            writer.write(sb.toString());

            String line;
            while ((line=reader.readLine())!=null)
                writer.write(line+"\n");

            writer.write("</RECORDS>");
            writer.close();
            reader.close();
        }
        catch (FileNotFoundException e) {
            logger.error("Can't create temp file",e);
        }
        catch (IOException e) {
            logger.error("Can't create temp file",e);
        }
        finally {
            try {
                if (writer != null)
                    writer.close();
            }
            catch (IOException e) {
                logger.error("Can't create temp file",e);
            }
            try {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e) {
                logger.error("Can't create temp file",e);
            }
        }
        return file;
    }

    /**
     * Same parse as analyzeFileForGrafic, but matching records go to fillStatistic and are summed
     * by counter name instead of bucketed.
     */
    public void analyzeFile(File file) {
        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;
        Document d = null;
        List resultNodeList = null;

        try {
            factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            builder = null;
            builder = factory.newDocumentBuilder();
            d = null;
            d = builder.parse(file);

            XPath xPath = new DOMXPath("/RECORDS/RECORD");
            resultNodeList = xPath.selectNodes(d);
            if (resultNodeList.size()==0)
                return ;
        }
        catch (Exception e) {
            logger.error("Can't analyze XML",e);
        }
        if (resultNodeList == null)
            return ;

        int size = resultNodeList.size();
        Node node = null;
        for (int i=0; i<size; i++) {
            node = (Node) resultNodeList.get(i);
            String timestampStr = node.getAttributes().getNamedItem("time").getNodeValue().trim();
            if (inPeriod(timestampStr))
                fillStatistic(node);
        }
    }

    /**
     * Every element child except INFO becomes a counter. A name already present has its value
     * increased by the new count; a new name is stored as is.
     */
    private  void fillStatistic(Node node) {
        for (Node counterNode = node.getFirstChild(); counterNode != null; counterNode = counterNode.getNextSibling()) {
            if (counterNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }           // Info пропускам
            if (counterNode.getNodeName().equalsIgnoreCase("INFO")) {
                continue;
            }
            IStatCount counter = getFromXML(counterNode);

            if (currStatistic.containsStatCounter(counter.getName())) {
                IStatCount existCounter = currStatistic.getStatCounter(counter.getName());
                existCounter.reset(existCounter.getCounter()+counter.getCounter());
            }
            else {
                currStatistic.putStatCounter(counter);
            }
        }
    }

    public StatCount getFromXML(Node node) {
        // Relies on setFromXML returning the StatCount it filled.
        return (StatCount) new StatCount("").setFromXML(node);
    }

    public boolean inPeriod(String timestampStr) {
        // Timestamp.valueOf throws IllegalArgumentException on text not in its format.
        long timestamp = Timestamp.valueOf(timestampStr).getTime();
        return (timestamp>=startPoint & timestamp<=endPoint);
    }

    private List getFilesForPeriod() {
        StatFileFilter statFileFilter = new StatFileFilter();
        // listFiles returns null when the folder is missing, not a folder or unreadable, and that
        // case yields an empty list.
        File files[] = new File(statisticDir).listFiles(statFileFilter);
        if (files == null)
            return new ArrayList();
        int len = files.length;
        List fileList = new ArrayList();

        for (int i=0; i<len; i++)
            fileList.add(files[i]);
        return fileList;
    }

    /**
     * Reads the outer startPoint and endPoint, so files are listed only after an entry method has
     * set them.
     */
    class StatFileFilter implements FileFilter {
        final String filePrefix = "xmlStat.xml";
        /**
         * SimpleDateFormat keeps mutable state, and each filter gets its own instance.
         */
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * Formats the instant as a local date and parses it back, giving local midnight of that
         * day. On a parse failure it returns 0.
         */
        public long getDateMidnight(long timestamp) {
            String dateStr = df.format(new Date(timestamp));
            long res = 0;
            try {
                res = df.parse(dateStr).getTime();
            }
            catch (ParseException e) {
                res = 0;
            }
            return res;
        }

        public boolean isCurrentDate(String fileName) {
            // The file being written now, named exactly by the prefix, is accepted only when
            // today's local date lies within the requested range of dates.
            if (!fileName.equals(filePrefix)) {
                return false;
            }

            long cur = getDateMidnight(System.currentTimeMillis());
            return (cur>=getDateMidnight(startPoint) & cur<=getDateMidnight(endPoint));

        }

        public boolean isXML(String fileName) {
            // Rotated files carry a dot and a suffix after the prefix.
            return (fileName.indexOf(filePrefix+".")>-1);
        }

        public boolean inPeriod(String fileName) {
            // The last ten characters are parsed as yyyy-MM-dd. accept calls this only after isXML
            // has passed, so the name is long enough for the substring.
            fileName = fileName.substring(fileName.length()-10);
            Date fdate = null;
            try {
                fdate = df.parse(fileName);
            }
            catch (ParseException e) {
                return false;
            }
            long fileTimestamp = fdate.getTime();
            return (fileTimestamp>=getDateMidnight(startPoint) & fileTimestamp<=getDateMidnight(endPoint));
        }

        public boolean accept(File file) {
            String fileName = file.getName();
            // A rotated file is accepted if its date is within the range; otherwise it may still
            // pass as the current file.
            if (isXML(fileName) && inPeriod(fileName)) {
                return true;
            }
            return isCurrentDate(fileName);
        }
    }
}
