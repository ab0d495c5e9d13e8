/*
 * Manages a fixed set of nine hash files kept under one base directory, shared through a lazily
 * created singleton. initBase must run first: it reads the directory, schema, click-file capacity
 * and mapped mode from Properties. openBase then opens or creates each file the schema uses,
 * stores each handle in hfBase at its index constant, and seeds the operator file when that file
 * did not exist before. Opens are reference-counted, so the files are closed only when the last
 * caller calls closeBase.
 */
package com.evvitro.advertising.hashfile;

import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.hashfile.dataobjects.AbonentHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.BannerHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.ClickCounterHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.OperatorHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.ServiceHashRecord;
import com.evvitro.advertising.util.Loggers;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AdvFileBase
{
	public static Logger logger = Loggers.loggerDataAPI;
	/**
	 * Singleton instance, created on the first getInstance call.
	 */
	public static AdvFileBase self = null;
	
	/**
	 * Set by a successful openBase; cleared when closeBase brings openCount back to zero.
	 */
	public boolean isOpen = false;
	
	/**
	 * Index constants into both files and hfBase, so each value must match its entry's position in
	 * the files array.
	 */
	public final static int hfBANNERS = 0;
	public final static int hfABONENTS = 1;
	public final static int hfSERVICES = 2; 
	public final static int hfOPERATORS = 3;
	public final static int hfCLICKOPERATORS = 4;
	public final static int hfCLICKBANNERS = 5;
	public final static int hfCLICKSEVICES = 6;
	public final static int hfDELSERVICES = 7;
	public final static int hfDELBANNERS = 8;
	
	public String baseDir = "./Data/";
	boolean memoryMapped = false;
	/**
	 * initBase copies this into the initial allocation of the three click-counter files.
	 */
	int clickSize = 1000000;
	/**
	 * A schema of "MTS" (in any case) turns off the bannerClick, operatorClick and abonents files;
	 * see usedInSchema.
	 */
	String schema = "MTS";
	
	/**
	 * Each entry holds the base name, the initial allocation, a template record and the header
	 * sync mode; ".dat" or ".tmp" is appended to the name.
	 */
	public BaseFileRec[] files = new BaseFileRec[]
	{
			new BaseFileRec("banners", 3000, new BannerHashRecord(), true),
			new BaseFileRec("abonents", 1000000, new AbonentHashRecord(), false),
			new BaseFileRec("services", 1000, new ServiceHashRecord(), true),
			new BaseFileRec("operators", 1000, new OperatorHashRecord(), true),
			new BaseFileRec("operatorClick", 1000000, new ClickCounterHashRecord(), false),
			new BaseFileRec("bannerClick", 1000000, new ClickCounterHashRecord(), false),
			new BaseFileRec("serviceClick", 1000000, new ClickCounterHashRecord(), false),
			new BaseFileRec("delservices", 1000, new ServiceHashRecord(), true),
			new BaseFileRec("delbanners", 3000, new BannerHashRecord(), true)
	};
	
	/**
	 * Must equal files.length, because every loop over the files is bounded by this constant.
	 */
	public final static int BASE_FILE_COUNT = 9;
	public IHashFile[] hfBase = new IHashFile[BASE_FILE_COUNT];

	/**
	 * Counts successful openBase calls not yet matched by closeBase.
	 */
	private int openCount = 0;

	private boolean getBooleanProperty(Properties cfg, String propname,
			boolean defaultValue) {
		boolean rc = defaultValue;
		String prop = null;
		prop = cfg.getProperty(propname);
		if (prop != null) {
			// Any value other than a trimmed "true", in any case, gives false; for example "yes"
			// gives false.
			rc = (prop.trim().equalsIgnoreCase("true") ? true : false);
		}
		return rc;
	}

	private int getIntProperty(Properties cfg, String propname, int defaultValue) {
		int rc = defaultValue;
		String prop = null;
		prop = cfg.getProperty(propname);
		if (prop != null) {
			// A non-numeric value throws NumberFormatException to the caller.
			rc = Integer.parseInt(prop.trim());
		}
		return rc;
	}

	private String getStringProperty(Properties cfg, String propname,
			String defaultValue) {
		String rc = defaultValue;
		String prop = null;
		prop = cfg.getProperty(propname);
		if (prop != null) {
			rc = prop.trim();
		}
		return rc;
	}	
	
	private AdvFileBase()
	{
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AdvFileBase getInstance()
	{
        if (self == null)
        {
        	self = new AdvFileBase();
        }
        return self;
	}
	
	/**
	 * No extension is added here; for example, baseDir "./Data/" with index 0 gives
	 * "./Data//banners".
	 */
	public String getFullFilePath(int index)
	{
		String fullPath;
		
		if ( baseDir != null)
			fullPath = (new StringBuffer()).append(baseDir).append("/").append(files[index].name).toString();
		else
			fullPath =  (new StringBuffer()).append("./").append(files[index].name).toString();
		
		return fullPath;
	}
	
	/**
	 * Appends ".dat", then returns 1 if that file exists and -1 if it does not, logging the
	 * missing name.
	 */
	public int checkFileToExists(String fullName)
	{
		File file = new File(new StringBuffer().append(fullName).append(".dat").toString());
		if (!file.exists())
		{
			logger.error("File " +fullName + " don't fined!");
			return  -1;
		}
		return  1;
	}
	
	/**
	 * Returns -1 for a null directory or a failed mkdir; mkdir creates only the last path level,
	 * so the parent directory must already exist.
	 */
	public int checkBaseDir()
	{
		// check exists base dir
		if (baseDir == null)
			return -1;
		
		File baseDirectory = new File(baseDir);
		
		if (!baseDirectory.exists())
		{
			if (baseDirectory.isFile() || !baseDirectory.mkdir())
			{
				logger.error("Can't create base directory!");
				return  -1;
			}
		}
		return 1;
	}
	
	public IHashFile getFile(int index)
	{
		return hfBase[index];
	}
	
	/**
	 * Empties one file: closes and drops its handle, deletes the ".dat" file, then opens it again
	 * through setWorkFile. Files the schema does not use are skipped.
	 */
	public void formatFile(int fileIndex)
	{
		if (!usedInSchema(fileIndex)) return;
		
		String fullFileName = (new StringBuffer()).append(getFullFilePath(fileIndex)).append(".dat").toString();
		File hashFile = new File(fullFileName);
		
		if (hashFile.exists())
		{
			closeHashFile(hfBase[fileIndex]);
			hfBase[fileIndex] = null;
						
			hashFile.delete();
		}
		
		this.setWorkFile(fileIndex);
	}
	
	/**
	 * Must be called before openBase; returns false when the base directory cannot be found or
	 * created.
	 */
	public boolean initBase(Properties cfg) 
	{
		baseDir = getStringProperty(cfg, "fileBaseDir", "./Data/");
		schema = getStringProperty(cfg, "schema", "MTS");
		clickSize = getIntProperty(cfg, "clickSize", 1000000);
		memoryMapped = getBooleanProperty(cfg, "memoryMapped", false);
		
		// Only the click-counter files take their size from the configuration; the other files
		// keep the sizes set in the array.
		files[hfCLICKBANNERS].initalloc = clickSize;
		files[hfCLICKOPERATORS].initalloc = clickSize;
		files[hfCLICKSEVICES].initalloc = clickSize;

		logger.info("CONFIG: HASHFILE BASE");		
		logger.info("CONFIG: baseDid="+baseDir);
		logger.info("CONFIG: schema="+schema);
		logger.info("CONFIG: clickSize="+clickSize);
		logger.info("CONFIG: memoryMapped="+memoryMapped);
		
		//check base directory
		if (checkBaseDir() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only the MTS schema excludes files; any other schema uses all nine.
	 */
	private boolean usedInSchema(int fileIndex)
	{
		// if mts schema
		boolean result = true;
		
		if (schema.equalsIgnoreCase("mts"))
		{
			if (fileIndex == hfCLICKBANNERS || fileIndex == hfCLICKOPERATORS || fileIndex == hfABONENTS)
				result = false;
		}
		
		return result;
	}
	
	/**
	 * Click-counter indices get a lifetime variant and all others a plain one, and memoryMapped
	 * chooses the mapped version of either. On IOException it returns -1 and leaves the slot
	 * unchanged.
	 */
	private int setWorkFile(int fileIndex)
	{
		BaseFileRec rec = files[fileIndex];
		try {
			if (fileIndex == hfCLICKOPERATORS || fileIndex == hfCLICKBANNERS || fileIndex== hfCLICKSEVICES)
			{
				if (!memoryMapped)
				{
					LifeTimeHashFile hf = new LifeTimeHashFile(getFullFilePath(fileIndex), rec.initalloc, rec.tmprec);
					hf.isHeaderSyncMode = rec.headerSyncMode;
					hfBase[fileIndex] = hf;
				}
				else
				{
					MLifeTimeHashFile hf = new MLifeTimeHashFile(getFullFilePath(fileIndex), rec.initalloc, rec.tmprec);
					hf.isHeaderSyncMode = rec.headerSyncMode;
					hfBase[fileIndex] = hf;
				}				
			}
			else
			{
				if (!memoryMapped)
				{
					HashFile hf = new HashFile(getFullFilePath(fileIndex), rec.initalloc, rec.tmprec);
					hf.isHeaderSyncMode = rec.headerSyncMode;	
					hfBase[fileIndex] = hf;
				}
				else
				{
					MappedHashFile hf = new MappedHashFile(getFullFilePath(fileIndex), rec.initalloc, rec.tmprec);
					hf.isHeaderSyncMode = rec.headerSyncMode;	
					hfBase[fileIndex] = hf;
				}
			}
		}
		catch (IOException e)
		{
			logger.error("buildBase", e);
			return -1;
		}
		
		return 1;
	}
	
	/**
	 * Removes a ".tmp" file left beside this file, if there is one.
	 */
	private void daleteTmpFile(int fileIndex)
	{
		String fullTmpFileName = (new StringBuffer()).append(getFullFilePath(fileIndex)).append(".tmp").toString();
		File oldMapFile = new File(fullTmpFileName); 
		if (oldMapFile.exists())
			oldMapFile.delete();
	}

	/**
	 * The directory is checked on every call, but files are opened only while the base is not
	 * open. Later calls only raise openCount. A failed open returns false without counting.
	 */
	public boolean openBase()
	{
		int fileIndex = 0;
		if (checkBaseDir() < 0) return false;

		if (!isOpen)
		{
			boolean operatorFileCreated = false; 
			boolean openFailed = false;
			for(fileIndex = 0; fileIndex < BASE_FILE_COUNT; fileIndex++)
			{
				if (!usedInSchema(fileIndex)) continue;
				
				// A missing file is only logged. For the operators file, the flag records that
				// system data must be inserted after all files are open.
				if (checkFileToExists(getFullFilePath(fileIndex)) < 0)
				{
					logger.info("File " +getFullFilePath(fileIndex) + " just created!");
					if (fileIndex == hfOPERATORS)
						operatorFileCreated = true;
				}
				else
				{
					// Existing click files are checked first, so a file whose stored capacity
					// differs from the configured one is deleted before it is opened.
					if (fileIndex == hfCLICKBANNERS || fileIndex == hfCLICKOPERATORS || fileIndex == hfCLICKSEVICES)
					{
						checkCapacity(fileIndex);
					}
				}

				
				if (setWorkFile(fileIndex) < 0)
				{
					openFailed = true;
				}
				
				// remove old temporary file
				daleteTmpFile(fileIndex);
			}
			
			// A failure in any file closes and clears every handle, leaving isOpen false and
			// openCount unchanged.
			if (openFailed)
			{
				for (int i = 0; i < BASE_FILE_COUNT; i++)
				{
					closeHashFile(hfBase[i]);
					hfBase[i] = null;
				}
				return false;
			}
			if (operatorFileCreated) this.fillOperatorFileWithSystemData(hfBase[hfOPERATORS]);
			isOpen = true;
		}
		openCount++;
		
		return isOpen;
	}

	/**
	 * Always opens the file as a LifeTimeHashFile, whatever memoryMapped is, and calls deleteFile
	 * when its capacity differs from initalloc. An IOException is ignored and the handle is still
	 * closed.
	 */
	private void checkCapacity(int fileIndex)
	{
		BaseFileRec rec = files[fileIndex];
		LifeTimeHashFile hf = null;
		try
		{
			hf = new LifeTimeHashFile(getFullFilePath(fileIndex), rec.initalloc, rec.tmprec);
			if (rec.initalloc != hf.getCapacity())	hf.deleteFile();
		}
		catch (IOException e){}
		
		closeHashFile(hf);
		hf = null;
	}	
	
	/**
	 * Each call lowers openCount by one, never below zero. The files are closed only when the
	 * count reaches zero, and their handles stay in hfBase until the next openBase replaces them.
	 */
	public void closeBase()
	{
		if (openCount > 0) openCount--;
		
		if (isOpen&openCount == 0)
		{
			for(int fileIndex = 0; fileIndex < BASE_FILE_COUNT; fileIndex++)
			{
				if (! usedInSchema(fileIndex)) continue;
				else if (hfBase[fileIndex] != null)
				synchronized (hfBase[fileIndex])
				{
					closeHashFile(hfBase[fileIndex]);
				}
			}
			
			isOpen = false;
		}
	}
	
	/**
	 * Returns 1 for a null or already closed handle, and -1 with a log entry when closing throws
	 * HashFileException.
	 */
	int closeHashFile(IHashFile hashFile)
	{
		try
		{
			if (hashFile != null)
			{
				if (hashFile.isFileOpen())
				{
					hashFile.closeFile();
				}
			}
		}
		catch (HashFileException e)
		{
			String message = (new StringBuffer()).append("Error when creating/opening HashFile ").append(hashFile.getFilename()).toString();
			logger.error(message, e);
			return -1;
		}
		return 1;
	}
	
	/**
	 * Uses the same type choice as setWorkFile but returns a separate handle that is not stored in
	 * hfBase, so the caller must close it; returns null on IOException.
	 */
	public IHashFile getNewFileInstance(int fileIndex)
	{
		IHashFile hf = null;
		BaseFileRec rec = files[fileIndex];
		
		try
		{
			if (fileIndex == hfCLICKOPERATORS || fileIndex == hfCLICKBANNERS|| fileIndex== hfCLICKSEVICES)
			{
				if (!memoryMapped)
				{
					LifeTimeHashFile lhf = new LifeTimeHashFile(getFullFilePath(fileIndex), rec.initalloc, rec.tmprec);
					lhf.isHeaderSyncMode = rec.headerSyncMode;
					hf = lhf;
				}
				else
				{
					MLifeTimeHashFile mlhf = new MLifeTimeHashFile(getFullFilePath(fileIndex), rec.initalloc, rec.tmprec);
					mlhf.isHeaderSyncMode = rec.headerSyncMode;
					hf = mlhf;
				}
			}
			else
			{
				if (!memoryMapped)
				{
					HashFile plainHf = new HashFile(getFullFilePath(fileIndex), rec.initalloc, rec.tmprec);
					plainHf.isHeaderSyncMode = rec.headerSyncMode;
					hf = plainHf;
				}
				else
				{
					MappedHashFile mhf = new MappedHashFile(getFullFilePath(fileIndex), rec.initalloc, rec.tmprec);
					mhf.isHeaderSyncMode = rec.headerSyncMode;
					hf = mhf;
				}
			}
		}
		catch (IOException e)
		{
			logger.error("getNewFileInstance", e);
		}

		return hf; 
	}
	
	/**
	 * Inserts one system operator whose restriction covers the whole day, with counter and period
	 * limits turned off. Insert errors are logged, not thrown.
	 */
	private void fillOperatorFileWithSystemData(IHashFile operatorFile)
	{
		Operator operator = new Operator();
		operator.setPrefix("75555");
		operator.setOperatorName("system");
		operator.setOperatorId(10);
		
		Restriction r = new Restriction();
		r.setBeginTime(0);
		r.setCountersRestriction(false);
		r.setCountForPeriod(0);
		r.setCurrentCount(0);
		// 24*60*60*1000 - 1000 = 86,400,000 - 1,000 = 86,399,000 ms, one second before the end of
		// the day.
		r.setEndTime(24*60*60*1000L - 1000L);
		r.setLastClickTime(0);
		r.setMaxCount(0);
		r.setMaxCountForPeriod(0);
		r.setPeriod(0);
		r.setPeriodBetween(0);
		r.setPeriodRestriction(false);
		r.setRestrictionId(0);		
		
		operator.setRestriction(r);
		
		try
		{
			operatorFile.insert(new OperatorHashRecord(operator)); 
		}
		catch (HashFileException e)
		{
			String message = "Error when creating/opening HashFile, when fill system operator";
			logger.error(message,e);
		}
		catch (IOException e)
		{
			String message = "Error when reading/writing to HashFile, when fill system operator";
			logger.error(message,e);
		}
	}
	
/**
 * Static settings for one file. The three-argument constructor leaves headerSyncMode true.
 */
class BaseFileRec {
	String name;
	int initalloc;
	HashRecord tmprec;
	boolean headerSyncMode = true;
	
	public BaseFileRec(String name, int initalloc, HashRecord tmprec)
	{
		super();
		this.name = name;
		this.initalloc = initalloc;
		this.tmprec = tmprec;
	}
	
	public BaseFileRec(String name, int initalloc, HashRecord tmprec, boolean headerSyncMode)
	{
		super();
		this.name = name;
		this.initalloc = initalloc;
		this.tmprec = tmprec;
		this.headerSyncMode = headerSyncMode;
	}
}
}
