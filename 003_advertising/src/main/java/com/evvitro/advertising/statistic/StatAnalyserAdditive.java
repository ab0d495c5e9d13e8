/*
 * Rebuilds counter statistics for a time window from XML record files in a directory, reporting
 * how much each counter changed rather than its absolute value. A public entry point sets the mode
 * and the window. A prepare step creates the result Statistic and clears the buffer. scanDataFiles
 * then picks files with StatFileFilter, wraps each into a well-formed temporary document and feeds
 * every in-window RECORD into statBuffer, and a final pass turns each buffered earliest/latest
 * pair into a delta counter. Period mode groups counters by name, while graphic mode follows one
 * counter id across time steps, and since all of this runs through instance fields, calls on one
 * instance must not overlap.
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
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StatAnalyserAdditive {
//******************************************************************************
//*** Variables
//******************************************************************************    
    protected static Logger logger = 
                                   Logger.getLogger(StatAnalyserAdditive.class);    
    
    /**
     * Chooses how scanDataFile routes records: by counter name for PERIOD, by time step for
     * GRAPHIC.
     */
    protected static final int PERIOD  = 0;
    protected static final int GRAPHIC = 1;
    
    protected int mode = PERIOD;
                                   
    /**
     * Directory searched for record files; the relative default resolves against the working
     * directory.
     */
    String statisticDir  = "./stat/";
    /**
     * Window bounds in epoch milliseconds, both inclusive, set by the prepare methods.
     */
    long startPoint      = 0;
    long endPoint        = 0;  
    /**
     * Bucket width in milliseconds and the milliseconds left over at the end of the window, both
     * set by statisticForGraphic.
     */
    long timestep        = 0;
    long laststep        = 0;
    /**
     * Name of the single counter followed in graphic mode.
     */
    int  id              = -1;
    /**
     * Number of full buckets; records in the leftover tail get the index steps itself.
     */
    int  steps           = 600;        
    
    /**
     * Keyed by counter name in period mode or by step index string in graphic mode, each value a
     * StatData; recreated on every call.
     */
    LinkedHashMap statBuffer   = null;
    
    /**
     * Statistic built and returned by the current call.
     */
    private Statistic currStatistic  = null;
    
//******************************************************************************    
//*** Constructors
//******************************************************************************     
    public StatAnalyserAdditive(String statisticDir) {
        
        // A null directory falls back to the same default as the field.
        if (statisticDir != null)
            this.statisticDir = statisticDir;
        else
            this.statisticDir = "./stat/";    
    }

//******************************************************************************    
//*** Methods
//******************************************************************************       
    
    /**
     * 
     * @param in
     * @param start
     * @param end
     */
    private void preparePeriodData(Statistic     in, 
                                   long      start, 
                                   long      end) {
        
        String nameStat = "Period: " + 
                          new Date(start) + " to " + new Date(end); 
        
        // Only when now lies inside the window do the in-memory counters belong to it; results
        // then go into a copy rather than into in.
        if (mustUseInMemoryStatistic(start, end) && in != null ) {        
            
            // make a copy of in memory statistic
            currStatistic = in.getCopy();
            currStatistic.setStatName(nameStat);
            
            long cur = System.currentTimeMillis();
            // be sure that end point is in past
            if (cur < end) {
                // File records are then read only up to one second before now, and
                // prepareForReturn takes the newest values from the in-memory counters instead.
                end = cur - 1000;
            }
        }
        else {                  
            currStatistic = new Statistic(nameStat);
        }            

        startPoint = start;
        endPoint   = end;
        // Capacity 1000 only presizes the map.
        statBuffer = new LinkedHashMap(1000);        
    }
    
    /**
     * 
     * @param in
     * @param start
     * @param end
     */
    private void prepareGraphicData(Statistic     in, 
                                    long      start, 
                                    long      end) {
        
        String nameStat = "POINTS " + 
                          new Date(start) + " to " + new Date(end); 
        
        if (mustUseInMemoryStatistic(start, end) && in != null) {            
            
            // Unlike period mode, the result starts empty and receives only the in-memory counter
            // named by id.
            currStatistic = new Statistic(nameStat);
            
            IStatCount inMemoryCount = in.getStatCounter(Integer.toString(id));            
            
            long step = 0;
            
            long cur = System.currentTimeMillis();
            if (cur < end) {
                end = cur - 1000;
            }
            
            // Picks the bucket for now: the tail index steps if now lies in the last laststep
            // milliseconds up to end, otherwise the full-bucket index, e.g. start 0, timestep 100,
            // now 350 gives step 3.
            if (cur >= (end - laststep) & cur <= end) {
                step = steps;
            }
            else step = (cur - start) / timestep;
                    
            if (inMemoryCount != null) {
                IStatCount partOfStat = inMemoryCount.getClone();          
                
                // !!! set step index as name
                partOfStat.setName(Long.toString(step));
                // Naming the clone by step index puts it in the same name space as the counters
                // prepareGraphicForReturn writes.
                currStatistic.putStatCounter(partOfStat);
            }
        }
        else {
            currStatistic = new Statistic(nameStat);
        }            

        startPoint  = start;
        endPoint    = end;
        statBuffer  = new LinkedHashMap(1000);                
    }
    
    /**
     * 
     * @param in
     * @param start
     * @param end
     * @param steps
     * @param id
     * @return
     */
    public Statistic statisticForGraphic(Statistic in, 
                                         long    start, 
                                         long    end,                                                 
                                         int     steps, 
                                         int     id) {
        // steps must be positive and end - start at least steps, otherwise these divisions or the
        // one in fillGraficStatistic divide by zero.
        mode = GRAPHIC;
        this.id       = id;
        // E.g. a 6005 ms window with 600 steps gives timestep 10 and laststep 5.
        this.timestep = (end - start) / steps;
        this.laststep = (end - start) % steps;
        this.steps      = steps;
        
        // Order matters: prepare sets the window and clears the buffer, the scan fills the buffer,
        // and the final pass turns it into deltas.
        prepareGraphicData(in, start, end);
        
        scanDataFiles();                 
        
        prepareGraphicForReturn(currStatistic);
        return currStatistic;
    }    
    
    /**
     * 
     * @param in
     * @param start
     * @param end
     */
    public Statistic statisticForPeriod(Statistic in, 
                                        long    start, 
                                        long    end) {                                                        
        mode = PERIOD;
        preparePeriodData(in, start, end);
                
        scanDataFiles();        
                
        prepareForReturn(currStatistic);
        return currStatistic;
    }

    /**
     * 
     * @param root
     * @param stamp
     */
    private void fillGraficStatistic(Node root, String stamp) {
        
        // Timestamp.valueOf expects the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
        // IllegalArgumentException for anything else.
        long inTime = Timestamp.valueOf(stamp).getTime();                
        
        long step = 0;
        // Records past the last full bucket go to index steps; e.g. startPoint 0, timestep 10,
        // steps 600: time 6003 gives 600 and time 57 gives 5.
        if (inTime >= (startPoint + timestep*steps) & inTime <= endPoint) {
            step = steps;
        }
        else step = (inTime - startPoint) / timestep;
        
        
        String sid   = Integer.toString(id);                                    
        String sstep = Long.toString(step);

        
        // scan statistical counters 
        for (Node ch = root.getFirstChild(); ch != null; 
                  ch = ch.getNextSibling()) {
            
            // skip other nodes
            if (ch.getNodeType() != Node.ELEMENT_NODE) continue;
            if (ch.getNodeName().equalsIgnoreCase("INFO")) continue;

            IStatCount count  = getFromXML(ch);
            
            // Only the counter whose name equals id is kept; every other counter in the record is
            // skipped.
            if (sid.equals(count.getName())) {                        
                // !!! set step index as name
                count.setName(sstep);

                StatData data = (StatData) statBuffer.get(count.getName());                    

                // The first record for a step fixes both ends, and later records move the latest
                // end forward or the earliest end back, so maxValue and minValue are the values at
                // the latest and earliest times, not numeric extremes.
                if (data == null) {               

                    StatData exS = new StatData();
                    exS.maxValue    = count.getCounter();                             
                    exS.minValue    = count.getCounter();                             
                    exS.name        = count.getName();                           
                    exS.count       = count;
                    exS.findCount   = 1;
                    exS.maxTime     = inTime;
                    exS.minTime     = inTime;
                        
                    statBuffer.put(exS.name, exS);                                
                }
                else {                        
                    // findCount lets prepareGraphicForReturn spot steps holding a single record.
                    data.findCount++;
                    if (inTime > data.maxTime) {
                        data.maxValue  = count.getCounter();
                        data.maxTime   = inTime;                        
                    }
                    else              {
                        if (inTime < data.minTime) {
                            data.minValue  = count.getCounter();
                            data.minTime   = inTime;
                        }
                    }
                }
            }      
        }
    }
    
    /**
     * 
     * @param root
     * @param inTime
     */
    private void fillStatistic(Node root, long inTime) {
          
        // scan statistical counters 
        for (Node ch = root.getFirstChild(); ch != null; 
                  ch = ch.getNextSibling()) {
            
            // skip other nodes
            if (ch.getNodeType() != Node.ELEMENT_NODE) continue;
            if (ch.getNodeName().equalsIgnoreCase("INFO")) continue;

            IStatCount count  = getFromXML(ch);              
            
            // Same earliest/latest tracking as graphic mode, keyed by counter name and with no
            // record count.
            StatData data = (StatData) statBuffer.get(count.getName());                    
            
            if (data == null) {               
                
                StatData exS = new StatData();
                exS.maxValue    = count.getCounter();
                exS.maxTime     = inTime;
                exS.minValue    = count.getCounter();
                exS.minTime     = inTime;
                exS.name        = count.getName();                           
                exS.count       = count;
                        
                statBuffer.put(exS.name, exS);                                
            }
            else {                        
                
                if (inTime > data.maxTime) {
                    data.maxValue  = count.getCounter();
                    data.maxTime   = inTime;
                }
                else {
                    if (inTime < data.minTime) {
                        data.minValue  = count.getCounter();
                        data.minTime   = inTime;
                    }
                }
            }
                      
        }
    }
    
    /**
     * 
     * @param root
     * @return
     */
    public StatCount getFromXML(Node root) {
        
        // Builds an empty-named StatCount and fills it from the element's attributes; the cast
        // relies on setFromXML returning the same object.
        return (StatCount) (new StatCount("")).setFromXML(root);        
    }    
    
    /**
     * 
     * @param in
     */
    private void prepareForReturn(Statistic in) {
    
        Collection cln = statBuffer.values();
        Iterator   it  = cln.iterator();
        while (it.hasNext()) {
            
            StatData data  = (StatData) it.next();
            IStatCount cnt = data.count; 
            
            // When the window includes now, currStatistic is the in-memory copy, so its current
            // value replaces the latest file value and the delta runs up to now.
            IStatCount inMemory = currStatistic.getStatCounter(data.name);
            if (inMemory != null) {
                data.maxValue = inMemory.getCounter();
            }           
            
            // Delta between the latest and earliest observed values, e.g. 120 at the earliest
            // record and 150 at the latest gives 30.
            long mod = data.maxValue - data.minValue;            
            // set modificator
            if (mod != 0) {
                cnt.reset(mod);         
                currStatistic.putStatCounter(cnt);    
            }
            else {
                // A counter that did not change is dropped from the result.
                currStatistic.removeStatCounter(cnt);
            }
        }
    }
    
    /**
     * 
     * @param in
     */
    private void prepareGraphicForReturn(Statistic in) {        
                         
        // The tail bucket at index steps is only read as a neighbour of the last full steps and is
        // never reported itself.
        for (int i = 0; i < steps; i++) {
            StatData data = (StatData) statBuffer.get(Integer.toString(i));
            StatData dnxt = (StatData) statBuffer.get(Integer.toString(i+1));            
            StatData dnxx = (StatData) statBuffer.get(Integer.toString(i+2));            
                                             
            if (data != null) {                
                IStatCount cnt = data.count;                 
                long mod = 1;
                
                // a single record in this step: measure against the next filled step
                if (data.findCount == 1) {
                    // Looks at most two steps ahead, e.g. a lone 100 in step 3 and a latest 130 in
                    // step 4 give 30; with both neighbours empty the delta is 0, so the step is
                    // removed.
                    if (dnxt != null) {
                        mod = dnxt.maxValue - data.maxValue;
                    }
                    else
                    if (dnxx != null) {
                        mod = dnxx.maxValue - data.maxValue;
                    }                        
                    else {
                        mod = data.maxValue - data.minValue;
                    }
                }
                else {
                    // With several records the delta is the latest minus the earliest value within
                    // the step.
                    mod = data.maxValue - data.minValue;
                }
                
                // set modificator
                if (mod != 0) {
                    cnt.reset(mod);                    
                    currStatistic.putStatCounter(cnt);    
                }
                else {
                    currStatistic.removeStatCounter(cnt);
                }
            }
        }
    }    
    
    /**
     * 
     * @param start
     * @param end
     * @return true if the current time lies inside the period
     */
    private boolean mustUseInMemoryStatistic(long start, long end) {
        
        long cur = System.currentTimeMillis();
        
        // Both ends inclusive.
        return start <= cur && cur <= end;
    }
    
    private void scanDataFiles() {
        
        // for all files in period       
        List fLst = getFilesForPeriod();
        for (int i=0; i < fLst.size(); i++) {

            File cfile = (File) fLst.get(i);                    
            // correct xml file, we must wrap all records with root tag
            // and then delete the temp file
            
            File tmp = createCtempFile(cfile);                     
            // A file that could not be copied is skipped.
            if (tmp == null) continue;
            // Backstop so the temp file is still removed when the JVM exits if an exception
            // escapes before the delete below.
            tmp.deleteOnExit();            
            
            scanDataFile(tmp);
            
            tmp.delete();            
        }                        

    }  
    
    /**
     * 
     * @param aFile
     */
    private void scanDataFile(File aFile) {
        
        DocumentBuilderFactory factory 
                 = null;         
         
        DocumentBuilder builder  = null;
        Document        document = null;
        
        List records = null;
        
        // try to parse file as xml
        try {
            factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);            
            builder  = null;                        
            builder  = factory.newDocumentBuilder();            
            document = null;
            // Parse errors, including a file that is not well-formed XML, are logged and the file
            // is skipped.
            document = builder.parse(aFile);
            XPath xpath = new DOMXPath("/RECORDS/RECORD");
            records = xpath.selectNodes(document);
            // Returning early on no records leaves statBuffer unchanged.
            if (records.size() == 0) return;            
        }
        catch (Exception e) {
            logger.error("Can't analyze XML", e);
            return;
        }                    
        
        Node record   = null;        
        final int len = records.size();
                                
        for (int i=0; i<len; i++) {
                
            record = (Node) records.get(i);
            
            // Each RECORD must carry a time attribute in Timestamp text form.
            Node n = record.getAttributes().getNamedItem("time");            

            String time = n.getNodeValue().trim();
                            
            if (inPeriod(time)) {
                    // Graphic mode passes the string because fillGraficStatistic parses it itself.
                    if (mode == GRAPHIC)
                        fillGraficStatistic(record, time);   
                    else
                        fillStatistic(record, Timestamp.valueOf(time).getTime());
            }                                        
        }                                
    }
    
    /**
     * 
     * @param cfile
     * @return
     */
    private File createCtempFile(File cfile) {
        
        File tmp = null;        
        try {
            // Created beside the source file with its name as prefix, so it lands in the
            // statistics directory.
            tmp = File.createTempFile(cfile.getName(), ".tmp",                                       
                                      cfile.getParentFile());            
                    
        } catch (IOException e) {
            logger.error("Can't create temp file", e);
            return null;
        }        
                
        BufferedReader in   = null;
        OutputStreamWriter out = null;                
        
        try {
            in  = new BufferedReader(new FileReader(cfile));
            // Lines are read with the platform default charset and written as UTF-8, matching the
            // declared encoding; line endings become \n.
            BufferedOutputStream bos = new BufferedOutputStream(
                                    new FileOutputStream(tmp));                        
            out = new OutputStreamWriter(bos, "UTF-8");                        
            
            StringBuffer buff = new StringBuffer(1024);
            buff.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            // Wraps the file's RECORD lines in a RECORDS root, which lets the /RECORDS/RECORD path
            // in scanDataFile find them.
            buff.append("<RECORDS>\n");
            
            out.write(buff.toString());
                        
            String line = null;            
            while((line = in.readLine()) != null) {                
                out.write(line + "\n");
            }
            out.write("</RECORDS>");                                    
            out.close();
            in.close();
            
        } catch (FileNotFoundException e) {
            logger.error("Can't create temp file", e);
        }
        catch (IOException e) {
            logger.error("Can't create temp file", e);            
        }
        finally {
            // Repeats the close for the exception paths; closing a stream that is already closed
            // has no effect.
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                logger.error("Can't create temp file", e);
            }
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                logger.error("Can't create temp file", e);
            }
        }

        // After a read or write error the temp file is still returned, possibly incomplete;
        // parsing it then fails and is logged in scanDataFile.
        return tmp;
    }
    
    /**
     * 
     * @param aTime
     * @return
     */
    public boolean inPeriod(String aTime) {
                
        long inTime = Timestamp.valueOf(aTime).getTime();
        
        // Both bounds inclusive.
        return (inTime >= startPoint && inTime <= endPoint);
    }
    
    private List getFilesForPeriod() {
        
        File dir   = new File(statisticDir);
        File files[]  = dir.listFiles(new StatFileFilter());
        
        ArrayList list = new ArrayList();
        // listFiles gives null when the directory is missing or cannot be read, which yields an
        // empty list.
        if (files == null) {
            return list;
        }
        for (int i=0; i<files.length; i++) {
            list.add(files[i]);
        }                
                
        return list;
    }

    /**
     * Accepts dated files whose date falls between the start and end days, plus the undated file
     * when today lies in that range; days are compared at local midnight.
     */
    class StatFileFilter implements FileFilter {
        
        final String filePrefix = "xmlStat.xml";        
        
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        
        /**
         * Formatting to yyyy-MM-dd and parsing back drops the time of day; 0 is returned only if
         * that parse fails.
         */
        public long getDateMidnight(long date) {
            
            String dateStr = df.format(new Date(date));            
            long result = 0;            
            try {
                result = df.parse(dateStr).getTime();
            } catch (ParseException e) {}
            
            return result;            
        }
        
        public boolean isCurrentDate(String name) {
            
            // Only the exact undated name is treated as today's file.
            if (!name.equals(filePrefix)) {
                return false;
            }
            long current = getDateMidnight(System.currentTimeMillis());
            
            long start   = getDateMidnight(startPoint);
            long end     = getDateMidnight(endPoint);
            
            return current >= start & current <= end;
        }
        
        public boolean isXML(String name) {
            
            return name.indexOf(filePrefix + ".") > -1;
        }
        
        public boolean inPeriod(String name) {
            
            // The last ten characters must form a yyyy-MM-dd date; anything unparsable rejects the
            // file.
            String   dateStr = name.substring(name.length() - 10);         
            java.util.Date date  = null;            
            
            try {
                date = df.parse(dateStr);
            } catch (ParseException e) {                
                return false;
            }
            
            long chDate = date.getTime();
            
            long start   = getDateMidnight(startPoint);
            long end     = getDateMidnight(endPoint);
                        
            return chDate >= start & chDate <= end;
        }
                
        public boolean accept(File pathname) {
                    
            String name   = pathname.getName();
            
            // isXML runs first, and its dotted prefix ensures the name is long enough for
            // inPeriod's ten-character substring.
            boolean res = isXML(name) && inPeriod(name);
            if (!res)
                res = isCurrentDate(name);
            
            return res;         
        }
    }
    
    /**
     * One entry per counter name or step: the counter object from the first record seen, which is
     * later reset to the delta, the values and times at the earliest and latest records, and in
     * graphic mode the number of records seen.
     */
    class StatData {
        
        IStatCount        count       = null;
        String            name        = null;
        long              maxValue    = 0L;
        long              maxTime     = 0L;
        long              minValue    = 0L;
        long              minTime     = 0L;
        int               findCount   = 0;
    }
}
