/*
 * Rebuilds counter statistics for a time range from dated XML snapshot files, optionally merged
 * with a live in-memory Statistic. statisticForPeriod and statisticForGraphic set the mode and
 * range fields and create a fresh result and buffer. scanDataFiles then picks the files whose
 * names fall in the range, wraps each in a RECORDS root in a temporary copy, parses it, and passes
 * every RECORD stamped inside the range to fillStatistic or fillGraficStatistic. The buffered
 * StatData entries are finally turned into counters of the result. All of this runs through
 * instance fields, so one call must finish before another starts on the same instance.
 */
package com.evvitro.advertising.statistic;

import com.evvitro.advertising.util.Loggers;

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
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StatAnalyserAdditive {

protected static Logger logger = Loggers.loggerSERVER;

protected static final int PERIOD = 0;
protected static final int GRAPHIC = 1; //для построения графика
protected int mode = PERIOD;

String statisticDir = "./stat/";
long startPoint = 0;
long endPoint = 0;
/**
 * Set by statisticForGraphic: timestep is the bucket width in milliseconds, laststep the remainder
 * of the range, id the counter being charted and steps the bucket count.
 */
long timestep = 0;
long laststep = 0;
int id = -1;
int steps = 600;

/**
 * Maps a counter name, or a bucket number in graphic mode, to the StatData built from the files.
 */
LinkedHashMap statBuffer = null;

private Statistic currStatistic = null;

public StatAnalyserAdditive(String	sDir) {
	if (sDir != null) statisticDir = sDir;
	else statisticDir = "./stat/"; 

}

private void preparePeriodData(Statistic toBeEdited, long startPoint, long endPoint) {

	String statName = "Period: " + new Date(startPoint) + " to " + new Date(endPoint);

	// The live statistic is used only when the range contains the present moment; the result then
	// starts as a deep copy of it.
	if (mustUseInMemoryStatistic(startPoint, endPoint) && (toBeEdited != null)) {
		// Start from a copy of the in-memory statistic.
		currStatistic = toBeEdited.getCopy();
		currStatistic.setStatName(statName);
				
		
		long currentTime = System.currentTimeMillis();
		// Because the range contains now, endPoint is pulled back to one second ago, so file
		// records stamped in the last second fall outside inPeriod.
		if (currentTime < endPoint) endPoint = currentTime - 1000;
	} else {
		// Let's create ourselves.
		currStatistic = new Statistic(statName);
	}

	this.startPoint = startPoint;
	this.endPoint = endPoint;

	statBuffer = new LinkedHashMap(1000);
}

private void prepareGraphicData(Statistic toBeEdited, long startPoint, long endPoint) {

	String statName = "POINTS " + new Date(startPoint) + " to " + new Date(endPoint);


	if (mustUseInMemoryStatistic(startPoint, endPoint) && (toBeEdited != null)) {
		currStatistic = new Statistic(statName);
		IStatCount StatCnt = toBeEdited.getStatCounter(Integer.toString(id));
		
		
		long currentTime = System.currentTimeMillis();
		if (currentTime < endPoint) endPoint = currentTime - 1000;
		
		// The live counter is cloned and named after the bucket that the present moment falls in,
		// so prepareGraphicForReturn lets its value stand for that bucket.
		long step = (currentTime >= endPoint - laststep) & (currentTime <= endPoint) ? steps : (currentTime - startPoint) / timestep; 
		if (StatCnt != null){
			IStatCount Clone = StatCnt.getClone();
			Clone.setName(Long.toString(step));
			currStatistic.putStatCounter(Clone);
		}
	} else {
		// Let's create ourselves.
		currStatistic = new Statistic(statName);
	}

	this.startPoint = startPoint;
	this.endPoint = endPoint;

	statBuffer = new LinkedHashMap(1000);
}


public Statistic statisticForGraphic(Statistic memStat, long startTime, long endTime, int STEPS, int ID) {
	mode = GRAPHIC;
	id = ID;	
	// These fields must be set before prepareGraphicData, which reads them. A STEPS of zero throws
	// here, and a range shorter than STEPS milliseconds leaves timestep at 0, which the bucket
	// formula divides by.
	timestep = (endTime - startTime) / STEPS;
	laststep = (endTime - startTime) % STEPS;
	steps = STEPS;

	prepareGraphicData(memStat, startTime, endTime);

	scanDataFiles();

	prepareGraphicForReturn(currStatistic);

	return currStatistic;
}


public Statistic statisticForPeriod(Statistic memStat, long startTime, long endTime) {
	mode = PERIOD;
	preparePeriodData(memStat, startTime, endTime);

	scanDataFiles();
	prepareForReturn(currStatistic);

	return currStatistic;

}



private void fillGraficStatistic(Node currRecord, String timeStamp ) {

	long currentTime = Timestamp.valueOf(timeStamp).getTime();
	// Bucket index: a time within laststep milliseconds before endPoint gets bucket steps,
	// otherwise (time - start) / timestep. With start 0, end 1000 and 3 steps, timestep is 333 and
	// laststep 1, so time 500 gives bucket 1, 998 gives 2 and 999 gives 3.
	long step = (currentTime >= endPoint - laststep) & (currentTime <= endPoint) ? steps : (currentTime - startPoint) / timestep; 
	Node node = null;
	IStatCount nodeCount = null;
	StatData currData = null;
	String targetId = Integer.toString(id);
	String targetStep = Long.toString(step);

	for (Node ITER = currRecord.getFirstChild(); ITER != null; ITER = ITER.getNextSibling()) {
		// Non-element nodes, such as whitespace text, and INFO children are skipped; every other
		// child element is read as a StatCount.
		if ((ITER.getNodeType() != Node.ELEMENT_NODE) || (ITER.getNodeName().equalsIgnoreCase("INFO"))) continue;
		node = ITER;
		nodeCount = getFromXML(node);
		// Only the counter named by id is charted. It is renamed to its bucket number, so the
		// buffer is keyed by bucket.
		if (targetId.equals(nodeCount.getName()) ){
			nodeCount.setName(targetStep);
			currData = (StatData) statBuffer.get(nodeCount.getName());
			if (currData == null) {
				currData = new StatData();

				currData.maxValue = nodeCount.getCounter();
				currData.minValue = nodeCount.getCounter();
				currData.name = nodeCount.getName();
				currData.count = nodeCount;
				currData.findCount = 1;
				statBuffer.put(currData.name, currData);
			} else {
				++currData.findCount;
				// A later record in the same bucket overwrites maxValue, so each bucket ends with
				// the value of the last matching record in scan order.
				currData.maxValue = nodeCount.getCounter();
			}			
			
		}
	}
}

private void fillStatistic(Node currRecord, long currentTime ) {

	Node node = null;
	IStatCount nodeCount = null;
	StatData currData = null;
	String targetName = null;
	
	for (Node ITER = currRecord.getFirstChild(); ITER != null; ITER = ITER.getNextSibling()) {

		if ((ITER.getNodeType() != Node.ELEMENT_NODE) || (ITER.getNodeName().equalsIgnoreCase("INFO"))) continue;
		
		node = ITER;
		nodeCount = getFromXML(node);
		targetName = nodeCount.getName();
		currData = (StatData) statBuffer.get(targetName);
		
		if (currData == null) {
			currData = new StatData();
			currData.maxValue = nodeCount.getCounter();
			currData.maxTime = currentTime;
			currData.minValue = nodeCount.getCounter();
			currData.minTime = currentTime;
			currData.name = nodeCount.getName();
			currData.count = nodeCount;
			statBuffer.put(currData.name, currData);
		} else {

				// Keeps the values at the latest and earliest record times for each name. Example:
				// 5 at t=10, then 12 at t=20, then 3 at t=5 leave max 12 and min 3, so
				// prepareForReturn reports 9. A record whose time equals either end changes
				// nothing.
				if (currentTime > currData.maxTime) { 
					currData.maxValue = nodeCount.getCounter();
					currData.maxTime = currentTime;
				}

				else if (currentTime < currData.minTime) {
						currData.minValue = nodeCount.getCounter();
						currData.minTime = currentTime;
				}
		}
	}
}







/**
 * The name given here is replaced by the element's name attribute when that attribute is present.
 */
public StatCount getFromXML(Node node) {
	return (StatCount) new StatCount("").setFromXML(node);
}



private void prepareForReturn(Statistic acc) {
	IStatCount  TF, GF;
	long result;
	
	for (Object obj: statBuffer.values()) {

		StatData currData = (StatData) obj;
		TF = currData.count;

		// A live counter of the same name exists only when the range includes now, and it supplies
		// the end value instead of the files.
		GF = currStatistic.getStatCounter(currData.name);			
		
		if (GF != null) { // в себе нашли счетчик
			currData.maxValue = GF.getCounter();
		}

		// The output is the growth over the range. The first StatCount read from the files is
		// reset to that growth and replaces any copied live counter. A name with no growth is
		// removed, including its copied live counter.
		result = currData.maxValue - currData.minValue;
		if (result != 0) {
			TF.reset(result);
			currStatistic.putStatCounter(TF);
		} else currStatistic.removeStatCounter(TF);
	}
}

private void prepareGraphicForReturn(Statistic acc) {
	IStatCount  TF, GF;
	long result;
	for (Object obj: statBuffer.values()) {

		StatData currData = (StatData) obj;
		TF = currData.count;
		GF = currStatistic.getStatCounter(currData.name);			
		if (GF != null) { // в себе нашли счетчик
			currData.maxValue = GF.getCounter();  
		}
	}
	// Buckets 0 to steps-1 that have buffered data are put into the result in ascending order,
	// each holding its final value.
	for (int i = 0; i< steps ;i++) {
		String sI = Integer.toString(i);
		StatData currData = (StatData) statBuffer.get(sI);
		if (currData == null) continue;
		TF = currData.count;
		result = currData.maxValue ;
		TF.reset(result);
		currStatistic.putStatCounter(TF);
	}
}


private boolean mustUseInMemoryStatistic(long startPoint, long endPoint) {
	long current = System.currentTimeMillis();
	return (startPoint <= current) && (current <= endPoint);
}

private void scanDataFiles() {
	
	File mainFile;
	File tempFile;
	Iterator files = getFilesForPeriod().iterator();

	while (files.hasNext()) {
		mainFile = (File) files.next();
		tempFile = createCtempFile(mainFile);
		if (tempFile == null) continue;
		// The copy is deleted right after the scan; deleteOnExit covers the case where the scan
		// throws before that.
		tempFile.deleteOnExit();
		scanDataFile(tempFile);
		tempFile.delete();

	}
}

private void scanDataFile(File dataFile) {
	DOMXPath xpath = null;
	
	Document document = null;
	long maxTime = 0;
	
	List timeRows = null;

	try {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);

		DocumentBuilder parser1 = null;
		parser1 = factory.newDocumentBuilder();

		document = parser1.parse(dataFile);

		xpath = new DOMXPath("/RECORDS/RECORD");
		timeRows = xpath.selectNodes(document);
		// A parse failure or a file with no RECORD elements is logged or skipped and leaves the
		// buffer unchanged.
		if (timeRows.size() == 0) return;
	} catch (Exception e) {
		logger.error("Can't analyze XML", e);
		return;
	}

	int count = timeRows.size();
	Node currRecord = null;

	for (int i = 0; i < count; i++) {
		currRecord = (Node) timeRows.get(i);

		// Each RECORD needs a time attribute in java.sql.Timestamp form, yyyy-mm-dd hh:mm:ss with
		// an optional fraction. Timestamp.valueOf throws on anything else, and the exception ends
		// this scan.
		String timeStamp = currRecord.getAttributes().getNamedItem("time").getNodeValue().trim();
		if (inPeriod(timeStamp)) {
			if (mode == GRAPHIC) fillGraficStatistic(currRecord, timeStamp);
			else {
				maxTime = Timestamp.valueOf(timeStamp).getTime();
				fillStatistic(currRecord, maxTime);
			}
		}
	}

}

private File createCtempFile(File source) {
	File destination = null;
	try {
		// The copy sits next to the source and is named after it. The source lines are wrapped in
		// an XML declaration and a RECORDS root so that they parse as one document.
		destination = File.createTempFile(source.getName(), ".tmp", source.getParentFile());
	} catch (IOException ioe) {
		logger.error("Can't create temp file", ioe);
		return null;
	}

	BufferedReader sourceStream = null;
	OutputStreamWriter dest = null;

	try {
		sourceStream = new BufferedReader(new FileReader(source));
		dest = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(destination)), "UTF-8");

		StringBuffer strb = new StringBuffer(1024);
		strb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
		strb.append("<RECORDS>\n");
		dest.write(strb.toString());

		String line;
		while ((line = sourceStream.readLine()) != null) {
			dest.write(line + "\n");
		}
		dest.write("</RECORDS>");

		dest.close();
		sourceStream.close();
	} catch (FileNotFoundException e) {
		logger.error("Can't create temp file", e);
	} catch (IOException ioe) {
		logger.error("Can't create temp file", ioe);
	} finally {
		try {
			if (dest != null) dest.close();
		} catch (IOException ioe) {
			logger.error("Can't create temp file", ioe);
		}
		try {
			if (sourceStream != null) sourceStream.close();
		} catch (IOException ioe) {
			logger.error("Can't create temp file", ioe);
		}
	}

	// After a read or write error, the partly written copy is still returned.
	return destination;
}



public boolean inPeriod(String timestamp) {
	long current = Timestamp.valueOf(timestamp).getTime();
	return (current >= startPoint) && (current <= endPoint);
}

/**
 * Method getFilesForPeriod.
 * 
 * @return ArrayList
 */
private List getFilesForPeriod() {
	StatFileFilter periodFilter = new StatFileFilter();
	File rootDirectory = new File(statisticDir);
	File[] fileArray = rootDirectory.listFiles(periodFilter);

	ArrayList result = new ArrayList();
	if (fileArray == null) return result;

	for (int i = 0; i < fileArray.length; i++) {
		result.add(fileArray[i]);
	}

	return result;
}

/**
 * Accepts rolled files named xmlStat.xml. followed by a date whose day lies within the range, and
 * the current file xmlStat.xml when today lies within it. As an inner class it reads the outer
 * startPoint and endPoint.
 */
class StatFileFilter implements FileFilter {

	final String filePrefix = "xmlStat.xml";

	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Method getDateMidnight.
	 * 
	 * @param milliseconds
	 * @return long
	 */
	public long getDateMidnight(long milliseconds) {
		// Formatting to a day and parsing back drops the time of day, giving midnight in the
		// default time zone; a parse failure gives 0.
		String dateTime = df.format(new Date(milliseconds));
		try {

			return df.parse(dateTime).getTime();
		} catch (ParseException pe) {
			return 0;
		}
	}

	/**
	 * Method isCurrentDate.
	 * 
	 * @param fileName
	 * @return boolean
	 */
	public boolean isCurrentDate(String fileName) {
		boolean result = false;

		result = fileName.equals("xmlStat.xml");

		if (result) {
			long currentTime = getDateMidnight(System.currentTimeMillis());
			result = (currentTime >= getDateMidnight(startPoint)) & (currentTime <= getDateMidnight(endPoint));
		}

		return result;
	}

	/**
	 * Method isXML.
	 * 
	 * @param fileName
	 * @return boolean
	 */
	public boolean isXML(String fileName) {
		return fileName.indexOf("xmlStat.xml.") > -1;
	}

	/**
	 * Method inPeriod.
	 * 
	 * @param fileName
	 * @return boolean
	 */
	public boolean inPeriod(String fileName) {
		// The last ten characters must hold the yyyy-MM-dd date. accept checks isXML first, so the
		// name is long enough here.
		int l = fileName.length() - 10;
		String dateTime = fileName.substring(l);
		Date date = null;
		try {
			date = df.parse(dateTime);
		} catch (ParseException p) {
			return false;
		}

		long time = date.getTime();
		return ((time >= getDateMidnight(startPoint)) & (time <= getDateMidnight(endPoint)));

	}

	/* (non-Javadoc)
	 * @see java.io.FileFilter#accept(File)
	 */
	public boolean accept(File pathname) {
		boolean result = false;

		String fileName = pathname.getName();

		result = isXML(fileName) && inPeriod(fileName);
		if (result == false) {
			result = isCurrentDate(fileName);
		}

		return result;
	}

}

/**
 * Aggregate for one key. count is the first StatCount read and later becomes the output counter;
 * findCount is kept only in graphic mode.
 */
class StatData {

	IStatCount count = null;

	String name = null;

	long maxValue = 0;
	long maxTime = 0;
	long minValue = 0;
	long minTime = 0;

	int findCount = 0;
}

}
