/*
 * Keeps one shared set of ten hash files that hold the advertising data. Each file has an entry in
 * files and an open handle in hfBase at the same index as its hf constant. initBase reads the
 * directory, schema, click-counter size and memory-mapping flag. openBase then creates or opens
 * each file the schema uses, taking the HashFile2 path when the schema is exactly MTS2, and seeds
 * a system operator into a new operator file. openBase and closeBase keep an open count, and
 * getNewFileInstance hands out separate handles that callers must close themselves.
 */
package com.evvitro.advertising.hashfile.dataapi;

import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.hashfile.HashFile;
import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.hashfile.IHashFile;
import com.evvitro.advertising.hashfile.LifeTimeHashFile;
import com.evvitro.advertising.hashfile.MLifeTimeHashFile;
import com.evvitro.advertising.hashfile.MappedHashFile;
import com.evvitro.advertising.hashfile.dataobjects.AbonentHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.BannerHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.ClickCounterHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.OperatorHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.RegionHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.ServiceHashRecord;
import com.evvitro.advertising.hashfile2.HashFile2;
import com.evvitro.advertising.hashfile2.headers.HashRecordHeader;
import com.evvitro.advertising.hashfile2.headers.IHashRecordHeader;
import com.evvitro.advertising.hashfile2.headers.LifeTimeHashRecordHeader;
import com.evvitro.advertising.hashfile2.storage.HashFileStorage;
import com.evvitro.advertising.hashfile2.storage.IHashFileStorage;
import com.evvitro.advertising.hashfile2.storage.MappedHashFileStorage;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class AdvFileBase {
	public static Logger logger = Logger.getLogger(AdvFileBase.class);
	
	/**
	 * Set lazily by getInstance, and every caller shares this one object.
	 */
	public static AdvFileBase self=null;
	/**
	 * Set once every used file has been prepared; closeBase clears it when the open count falls
	 * back to zero.
	 */
	public boolean isOpen=false;
	
	/**
	 * Each constant indexes both files and hfBase, so it must match the position of its entry in
	 * the files table.
	 */
	public static final int  hfBANNERS=0;		/* баннера */
	public static final int hfABONENTS=1;		/* все абоненты */
	public static final int  hfSERVICES=2;		/* активные сервиса */
	public static final int  hfOPERATORS=3;		/* операторы */
	public static final int  hfCLICKOPERATORS=4;	/* счетчики оператов */
	public static final int  hfCLICKBANNERS=5;	/* счетчики банеров */
	public static final int  hfCLICKSEVICES=6; /* счетчики сервисов */
	public static final int  hfDELSERVICES=7;	/* удаленные сервиса */
	public static final int  hfDELBANNERS=8;	/* удаленные баннера */
	public static final int hfREGIONS=9;              /* регионы */
	
	
	/**
	 * getFullFilePath adds a slash after this, so the default gives paths such as ./Data//banners.
	 */
	public String baseDir = "./Data/";
	
	boolean memoryMapped = false;/* использовать файлы с отображенной в память */
	/**
	 * initBase copies this into the initalloc of the three click counter entries.
	 */
	int clickSize=1000000;		/* размер файла по умолчанию для счетчиков */	
	
	/**
	 * usedInSchema compares this ignoring case, but only the exact string MTS2 selects the
	 * HashFile2 path.
	 */
	String schema="MTS";		/* схема по умолчанию, для которой строится хранилище */
	/**
	 * Arguments are name, initial allocation, template record, header sync mode and life-time
	 * flag. Only the three click counters have life-time set, and the abonents and click entries
	 * run without header sync.
	 */
	public BaseFileRec[] files= {
			new BaseFileRec( "banners", 3000, new BannerHashRecord(),true,false),
			new BaseFileRec( "abonents", 1000000, new AbonentHashRecord(),false,false ),
			new BaseFileRec( "services", 1000, new ServiceHashRecord() ,true,false),
			new BaseFileRec( "operators", 1000, new OperatorHashRecord(),true,false ),
			new BaseFileRec( "operatorClick", 1000000, new ClickCounterHashRecord() ,false,true),
			new BaseFileRec( "bannerClick", 1000000, new ClickCounterHashRecord(),false,true ),
			new BaseFileRec( "serviceClick", 1000000, new ClickCounterHashRecord(),false,true),
			new BaseFileRec("delservices",1000,new ServiceHashRecord(),true,false),
			new BaseFileRec( "delbanners", 3000, new BannerHashRecord(),true,false),
			new BaseFileRec( "regions", 500, new RegionHashRecord(), true, false)
	};											/* все файлы */
	/**
	 * Loops run from 0 to this value, so it must equal the length of files.
	 */
	public static final int BASE_FILE_COUNT=10;	/* количество файлов в базе */
	public IHashFile[] hfBase=new IHashFile[BASE_FILE_COUNT];
	
	/**
	 * Counts successful openBase calls not yet matched by closeBase.
	 */
	private int openCount=0;
	
	/**
	 * Any value other than true (ignoring case and surrounding spaces) gives false; an absent key
	 * gives def.
	 */
	private boolean getBooleanProperty(Properties props,String pn,boolean def){
		boolean  out=def;
		String t=null;
		t = props.getProperty(pn);
		if (t!=null)
			out=t.trim().equalsIgnoreCase("true");
		return out;
	}
	
	/**
	 * A present but non-numeric value makes Integer.parseInt throw NumberFormatException instead
	 * of falling back to def.
	 */
	private int getIntProperty(Properties props,String pn,int def){
		int  out=def;
		String t=null;
		t = props.getProperty(pn);
		if (t!=null)
			out=Integer.parseInt(t.trim());
		return out;
	}
	
	private String getStringProperty(Properties props,String pn,String def){
		String  out=def;
		String t=null;
		t = props.getProperty(pn);
		if (t!=null)
			out=t.trim();
		return out;
	}
	
	private AdvFileBase() {		
	}

	/**
	 * Synchronized so that two first calls cannot both see null and build two instances.
	 */
	public static synchronized AdvFileBase getInstance(){
		if (self==null)
			self = new AdvFileBase();
		return self;
	}
	
	/**
	 * 
	 * сформировать путь к файлу 
	 * 
	 * @param fn номер файла
	 * @return полный путь к файлу (папка+название)
	 */
	
	public String getFullFilePath(int fn) {
		// Callers append .dat or .tmp to this path; a null baseDir falls back to the working
		// directory.
		String text=null;
		if (baseDir!=null)
			text=new StringBuffer().append(baseDir).append("/").append(files[fn].name).toString();
		else
			text =new StringBuffer().append("./").append(files[fn].name).toString();
		
		return text;
	}//getFullFilePath
	
	/**
	 * 
	 * проверить сущствует ли файл хранилища
	 * 
	 * @param fn полны путь к файлу хранилища
	 * @return 1, если файл существует, или -1, если нет
	 */
	
	public int checkFileToExists(String fn) {
		// Checks the name with .dat appended, the same name that formatFile deletes and
		// setWorkFile2 opens.
		File f = new File(new StringBuffer().append(fn).append(".dat").toString());
		if (!f.exists()) {
			logger.error(new StringBuffer().append("File ").append(fn).append(" don't fined!").toString());
			return -1;
		}
		return 1;
	}//checkFileToExists
	
	
	/**
	 * проверить верно ли задана папка для хранилещ
	 * @return 1, если папка создана или уже существует, -1 если не удалось создать и она не существовала 
	 */
	public int checkBaseDir(){
		// mkdir creates only the last directory level, so a missing parent directory ends in -1.
		if (baseDir==null) return -1;
		File baseDirFile = new File(baseDir);
		if (!baseDirFile.exists()){
			if (baseDirFile.isFile() || !baseDirFile.mkdir()){
				logger.error("Can't create base directory!");
				return -1;
			}
		}
		return 1;
	}
	
	/**
	 * 
	 *
	 * Вернуть открытый HashFile 
	 * @param fn с каким файлом работает
	 * @return
	 */
	
	public IHashFile getFile(int fn) {
		return hfBase[fn];
	}//getFile
	
	/**
	 * очистить от данных файл заданного класса
	 * @param fid номер файла с заданным классом в базе
	 */
	public void formatFile(int fid) {
		
		// Files the schema does not use are left untouched.
		if (!usedInSchema(fid)) return;
		
		File f = new File(new StringBuffer().append(getFullFilePath(fid)).append(".dat").toString());
		if (f.exists()) {
			// The open handle is closed and dropped before the file is deleted.
			closeHashFile(hfBase[fid]);
			hfBase[fid]=null;
			f.delete();
		}
		// Recreates the slot with the same set-up that openBase uses, leaving an empty but open
		// store.
		if (schema.equals("MTS2")) setWorkFile2(fid);
		else setWorkFile(fid);
		
	}//formatFile
	
	/**
	 * Инициализировать объект хранилища 
	 * @param props конфигурационные парметры
	 * @return 
	 */
	public boolean initBase(Properties props){
		// openBase, formatFile and getNewFileInstance read these fields when they are called, so
		// this must run before them to take effect.
		baseDir=getStringProperty(props, "fileBaseDir", "./Data/");
		schema=getStringProperty(props, "schema", "MTS");
		clickSize=getIntProperty(props, "clickSize", 1000000);
		memoryMapped=getBooleanProperty(props, "memoryMapped", false);
		
		// Only the three click counter entries take clickSize; every other size stays as given in
		// the table.
		files[hfCLICKBANNERS].initalloc=clickSize;
		files[hfCLICKOPERATORS].initalloc=clickSize;
		files[hfCLICKSEVICES].initalloc=clickSize;
		
		logger.info("CONFIG: HASHFILE BASE");
		logger.info(new StringBuffer().append("CONFIG: baseDid=").append(baseDir).toString());
		logger.info(new StringBuffer().append("CONFIG: schema=").append(schema).toString());
		logger.info(new StringBuffer().append("CONFIG: clickSize=").append(clickSize).toString());
		logger.info(new StringBuffer().append("CONFIG: memoryMapped=").append(memoryMapped).toString());
		
		// This also creates a missing base directory; false means it could not be made.
		return checkBaseDir()>0;
	}
	
	
	/**
	 * определить используется ли данный файл в схеме
	 * @param fid номер класса в базе
	 * @return флаг показывающий используется ли
	 */
	private boolean usedInSchema(int fid){
		// For schema mts or mts2 in any case, the banner click, operator click and abonent files
		// are skipped. Any other schema uses all ten. Example: schema mts with fid 4 gives false.
		boolean d=true;
		if (schema.equalsIgnoreCase("mts") ||
				schema.equalsIgnoreCase("mts2") )
			if (fid==hfCLICKBANNERS ||
					fid==hfCLICKOPERATORS ||
					fid==hfABONENTS) d=false;
		
		return d;
	}
	/**
	 * Подготовить объект ко работе с хранилищем,
	 * - создание
	 * - открытие
	 * 
	 * @param fid
	 */
	
	private int setWorkFile2(int fid) {
		BaseFileRec bf = files[fid];
		
		// The storage type follows memoryMapped and the header type follows the entry's lifeTime
		// flag, so only the click counters get life-time headers.
		IHashFileStorage storage = getStorage(memoryMapped);
		IHashRecordHeader header = getHeader(bf.lifeTime);
		
		HashFile2 hf = new HashFile2(storage,
									new StringBuffer().append(getFullFilePath(fid)).append(".dat").toString(),
									bf.tmprec,
									header,
									bf.initalloc,
									true);
		
		hfBase[fid]=hf;
		
		return 1;
	}

	/**
	 * Подготовить объект ко работе с хранилищем,
	 * - создание
	 * - открытие
	 * 
	 * @param fid
	 */
	
	private int setWorkFile(int fid) {
		BaseFileRec bf = files[fid];
		
		try {
			// The three click counters use the life-time classes and every other file uses the
			// plain classes, each in a file or memory-mapped variant.
			if (fid==hfCLICKOPERATORS ||
					fid==hfCLICKBANNERS ||
					fid==hfCLICKSEVICES) {
				if (!memoryMapped){
					LifeTimeHashFile hf = new LifeTimeHashFile(getFullFilePath(fid), bf.initalloc, bf.tmprec);
					hf.isHeaderSyncMode = bf.headerSyncMode;
					hfBase[fid]=hf;	
				}else{
					MLifeTimeHashFile mhf = new MLifeTimeHashFile(getFullFilePath(fid), bf.initalloc, bf.tmprec);
					mhf.isHeaderSyncMode = bf.headerSyncMode;
					hfBase[fid]=mhf;	
				}
			}else{
				if (!memoryMapped){
					HashFile hf = new HashFile(getFullFilePath(fid), bf.initalloc, bf.tmprec);
					hf.isHeaderSyncMode = bf.headerSyncMode;
					hfBase[fid]=hf;	
				}else {
					MappedHashFile mhf = new MappedHashFile(getFullFilePath(fid), bf.initalloc, bf.tmprec);
					mhf.isHeaderSyncMode = bf.headerSyncMode;
					hfBase[fid]=mhf;	
				}
			}
		} catch (IOException e) {
			// The error is logged, and -1 makes openBase treat the whole open as failed.
			logger.error("buildBase", e);
			return -1;
		}
		
		
		return 1;
	}//setWorkFile
	
	private void daleteTmpFile(int fileID){
		// Removes a leftover .tmp file beside the store; openBase calls this after preparing each
		// file.
		String fileName = getFullFilePath(fileID)+".tmp";
		File f = new File(fileName);
		if (f.exists())
			f.delete();
	}
	 
	
	public boolean openBase2(){
	
		boolean operatorFileCreated = false;
		
		/* Подготовить файлы*/
		for (int i=0; i<BASE_FILE_COUNT; i++) {
			
			if (!usedInSchema(i)) continue;
			
			if (checkFileToExists(getFullFilePath(i))<0) {
				logger.info(new StringBuffer().append("File ").append(getFullFilePath(i)).append(" just created!").toString());
				if (i==hfOPERATORS)
					operatorFileCreated = true;
			}


			// On this path each used file gets a HashFile2, with no capacity check or .tmp
			// cleanup.
			setWorkFile2(i);
		}

		/* у нас всегда есть обязательное оператор, который является системным
		 * и пока начинает свое существование в базе 
		*/ 
		if (operatorFileCreated) {
			fillOperatorFileWithSystemData(hfBase[AdvFileBase.hfOPERATORS]);
		}
		
		isOpen=true;
		
		// openBase returns straight after calling this method, so the count is raised here exactly
		// once.
		openCount++;
		return isOpen;
	}
	
	/**
	 * Открыть базу хранилища, подготовить файлы к работе
	 * @return открыт ли файл, или уже ранее был открыт
	 */
	
	public boolean openBase(){
		// The directory is checked on every call, even when the base is already open.
		if (checkBaseDir()<0) return false;
		
		if (!isOpen){
			
			// This match is exact and case-sensitive: with schema mts2, openBase takes the older
			// path below while usedInSchema still skips the MTS2 files.
			if (schema.equals("MTS2")) return openBase2();
			
			boolean operatorFileCreated = false;
			boolean failed = false;
			/* Подготовить файлы*/
			for (int i=0; i<BASE_FILE_COUNT; i++) {
				
				if (!usedInSchema(i)) continue;
				
				if (checkFileToExists(getFullFilePath(i))<0) {
					logger.info(new StringBuffer().append("File ").append(getFullFilePath(i)).append(" just created!").toString());
					if (i==hfOPERATORS)
						operatorFileCreated = true;
				}else {
					
					// An existing click counter file is checked against the configured size and
					// deleted if it differs, so setWorkFile rebuilds it at the new size.
					if (i==hfCLICKBANNERS ||
							i==hfCLICKOPERATORS ||
							i==hfCLICKSEVICES)
						checkCapacity(i);
					
				}
				
				if (setWorkFile(i)<0){
					failed=true;
				}
				daleteTmpFile(i);
				
			}
			
			/* у нас всегда есть обязательное оператор, который является системным
			 * и пока начинает свое существование в базе 
			*/ 
			if (operatorFileCreated && hfBase[AdvFileBase.hfOPERATORS]!=null) {
				fillOperatorFileWithSystemData(hfBase[AdvFileBase.hfOPERATORS]);
			}
			
			// On any failure every slot is closed and cleared, isOpen stays false and the count is
			// not raised, so a later openBase starts again from scratch.
			if (failed) {
				for (int j=0; j<BASE_FILE_COUNT; j++) {
					closeHashFile(hfBase[j]);
					hfBase[j]=null;
				}
				return false;
			}
			
			
			isOpen=true;
		}
		
		// The count is also raised on repeat calls while the base is open, so each call needs its
		// own closeBase.
		openCount++;
		
		return isOpen;
	}//openBase
	
	
	/**
	 * Opens the existing file with the configured initalloc only to compare its stored capacity.
	 * Example: with clickSize 2000000 and a file built for 1000000, the file is deleted; equal
	 * sizes just close it. An IOException leaves the file as it is.
	 */
	private void checkCapacity(int fileID){
		BaseFileRec bf = files[fileID];
		LifeTimeHashFile hf=null;
		try{
			hf = new LifeTimeHashFile(getFullFilePath(fileID), bf.initalloc, bf.tmprec);
			if (bf.initalloc != hf.getCapacity())
				hf.deleteFile();
			else closeHashFile(hf);
		}catch (IOException e){
			return;
		}
		hf=null;
	}
	
	/**
	 *  Закрыть базу хранилищаИ
	 *	Снизить счетчик открытий, если дошли до нуля, то закрываем файлы
	 */
	
	public void closeBase() {
		// The count never goes below zero, so extra calls leave it at zero.
		if (openCount>0)
			openCount--;
		
		// The files close only on the call that brings the count to zero.
		if (isOpen&openCount==0) {
			
			/* закрываем файлы */
			for (int i=0; i<BASE_FILE_COUNT; i++) {
				
				if (!usedInSchema(i)) continue;

				// The slots keep their closed handles until openBase replaces them.
				if (hfBase[i]==null) continue;
				
				// The close waits for any other code that holds this handle's monitor.
				synchronized (hfBase[i]) {
					closeHashFile(hfBase[i]);
				}
			}
			
			isOpen=false;
		}
	}//closeBase
	
	/**
	 * Закрыть HashFile2, 
	 * если файл не закрыт или не удалось закрыть - генерится обработанное исключение HashFileException
	 * 
	 * @param hf объект HashFile, который надо закрыть
	 */
	int closeHashFile(IHashFile hf){
		String strError = null;
		try {
			// A null or already closed handle counts as success and returns 1.
			if (hf!=null && hf.isFileOpen())
				hf.closeFile();
		} catch (HashFileException e) {
			// hf is non-null here, because closeFile is reached only for a non-null handle.
			strError = new StringBuffer().append("Error when creating/opening HashFile2 ").append(hf.getFilename()).toString();
			logger.error(strError, e);
			return -1;
		} 
		return 1;
	}
	
	
	/**
	 * Builds a separate HashFile2 on the same .dat path as the shared slot; the caller owns it and
	 * must close it.
	 */
	public IHashFile getNewFileInstance2(int fid){
		BaseFileRec bf = files[fid];
		
		IHashFileStorage storage = getStorage(memoryMapped);
		IHashRecordHeader header = getHeader(bf.lifeTime);
		
		return new HashFile2(storage,
				new StringBuffer().append(getFullFilePath(fid)).append(".dat").toString(),
				bf.tmprec,
				header,
				bf.initalloc,
				true);
		
	}
	
	/**
	 * Вернуть новый экземпляр hashfile по номеру файла
	 * 
	 * @param fid номер файла в базе
	 * @return новый экземпляр hashfile
	 */
	
	public IHashFile getNewFileInstance(int fid){
		
		IHashFile res=null;
		
		try {
			
			if (schema.equals("MTS2")) return getNewFileInstance2(fid);
			
			BaseFileRec bf = files[fid];
			// Chooses the class the same way as setWorkFile, but returns the handle instead of
			// storing it in hfBase.
			if (fid==hfCLICKOPERATORS ||
					fid==hfCLICKBANNERS ||
					fid == hfCLICKSEVICES){
				if (!memoryMapped){
					LifeTimeHashFile hf = new LifeTimeHashFile(getFullFilePath(fid), bf.initalloc, bf.tmprec);
					hf.isHeaderSyncMode = bf.headerSyncMode;
					res=hf;	
				}else{
					MLifeTimeHashFile mhf = new MLifeTimeHashFile(getFullFilePath(fid), bf.initalloc, bf.tmprec);
					mhf.isHeaderSyncMode = bf.headerSyncMode;
					res=mhf;	
				}
			}else{
				if (!memoryMapped){
					HashFile hf = new HashFile(getFullFilePath(fid), bf.initalloc, bf.tmprec);
					hf.isHeaderSyncMode = bf.headerSyncMode;
					res=hf;	
				}else{
					MappedHashFile mhf = new MappedHashFile(getFullFilePath(fid), bf.initalloc, bf.tmprec);
					mhf.isHeaderSyncMode = bf.headerSyncMode;
					res=mhf;
				}
					
			}
		} catch (IOException e) {
			// The error is logged and null is returned.
			logger.error("getNewFileInstance", e);
		}
		
		
		return res;
	}//getNewFileInstance
	
	private void fillOperatorFileWithSystemData(IHashFile operatorFile) {
		// getRawOffset leaves out daylight saving time.
		long tzOffset = TimeZone.getDefault().getRawOffset();
		
		Operator systemOperator = new Operator();
		systemOperator.setPrefix("75555");
		systemOperator.setOperatorName("system");
		systemOperator.setOperatorId(10);
		Restriction r = new Restriction();
		// Both ends of the window are shifted by the raw offset. With +3 hours (10800000 ms),
		// begin is -10800000 and end is 86399000-10800000 = 75599000, which covers 00:00:00 to
		// 23:59:59 moved by the offset.
		r.setBeginTime(0-tzOffset);
		// Counter and period limits are off and all counts start at zero.
		r.setCountersRestriction(false);
		r.setCountForPeriod(0);
		r.setCurrentCount(0);
		r.setEndTime((60*60*24-1)*1000-tzOffset);
		r.setLastClickTime(0);
		r.setMaxCount(0);
		r.setMaxCountForPeriod(0);
		r.setPeriod(0);
		r.setPeriodBetween(0);
		r.setPeriodRestriction(false);
		r.setRestrictionId(0);
		systemOperator.setRestriction(r);
		
		OperatorHashRecord fr = new OperatorHashRecord(systemOperator);
		
		try {
			operatorFile.insert(fr);
		} catch (HashFileException e) {
			// Insert failures are only logged, so openBase still reports success.
			logger.error("Error when creating/opening HashFile2, when fill system operator", e);
		} catch (IOException e) {
			logger.error("Error when reading/writing to HashFile2, when fill system operator", e);
		}
	}
	
	private IHashFileStorage getStorage(boolean memoryMapped) {
		if (!memoryMapped) return  new HashFileStorage();
		else return new MappedHashFileStorage();
	}
	
	private IHashRecordHeader getHeader(boolean lifeTime) {
		if (!lifeTime) return  new HashRecordHeader();
		else return new LifeTimeHashRecordHeader();
	}

	/**
	 * One row of the files table: the file name under baseDir, the initial allocation for the hash
	 * file constructor, a template record of the stored type, and the header sync and life-time
	 * flags.
	 */
	class BaseFileRec
	{
		String name;
		int initalloc;
		HashRecord tmprec;
		/**
		 * The three-argument constructor keeps these defaults: header sync on and plain headers.
		 */
		boolean headerSyncMode=true;
		boolean lifeTime=false;

		public BaseFileRec( String name, int initalloc, HashRecord tmprec )
		{
			this.name = name;
			this.initalloc = initalloc;
			this.tmprec = tmprec;
		}
		
		public BaseFileRec( String name, int initalloc, HashRecord tmprec,boolean hSyncMode, boolean lifeTime )
		{
			this.name = name;
			this.initalloc = initalloc;
			this.tmprec = tmprec;
			this.headerSyncMode=hSyncMode;
			this.lifeTime=lifeTime;
		}		
		
	}

   
}//AdvFileBase
