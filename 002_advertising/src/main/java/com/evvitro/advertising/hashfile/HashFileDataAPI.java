/*
 * Implements the advertising data API on top of hash files from the singleton AdvFileBase: init
 * binds nine files by fixed index to the fields, and each later file access runs inside a
 * synchronized block on a file handle. Keyed reads use lookup(record, false), which fills the
 * probe record on a hit. Updates change the data object in memory and store it with lookup(record,
 * true). Searches on fields other than the key scan the whole file through its iterator.
 * Per-abonent click counters for banners, services and operators live in their own files and are
 * created on first lookup, and a banner whose restriction count reaches its maximum is moved into
 * an archive file.
 */
package com.evvitro.advertising.hashfile;

import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataobjects.Abonent;
import com.evvitro.advertising.dataobjects.AdvDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;
import com.evvitro.advertising.hashfile.dataobjects.AbonentHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.BannerHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.ClickCounterHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.OperatorHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.ServiceHashRecord;
import com.evvitro.advertising.util.Loggers;
import com.evvitro.advertising.util.Times;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HashFileDataAPI implements IDataAPI {

    public static Logger logger = Loggers.loggerDataAPI;
    public static Logger traffic = Loggers.loggerTraffic; // traffic statistics log

    /**
     * Singleton base set by init; closed by freeResources, renewResources and deInit.
     */
    private AdvFileBase base = null;

    /**
     * Main record files, indices 0 to 3 of the base, assigned by init. They stay null until init
     * succeeds, and methods lock on them, so init must come first.
     */
    IHashFile hfBanners = null;
    IHashFile hfAbonents = null;
    IHashFile hfServices = null;
    IHashFile hfOperators = null;

    /**
     * Click-counter files for operators, banners and services (indices 4 to 6) and archive files
     * for services and banners (7 and 8).
     */
    IHashFile hfClickOperators = null;
    IHashFile hfClickBanners = null;
    IHashFile hfClickServices = null;
    IHashFile hfDelServices = null;
    IHashFile hfDelBanners = null;

    /**
     * Writes one multi-line SEND entry to the traffic log and never touches the hash files.
     * Operator, service and abonent sections appear only when non-null, but banner is read
     * unconditionally and must not be null. Always returns 1.
     */
    public int addToLog(String abonentNumberString, Service service, Banner banner, int callStatus, int timeToShow, long repeatPeriod, Operator operator, long execTime, int rawCallStatus) {
        StringBuffer logItem = new StringBuffer(2 * 1024);
        logItem.append("\n============ SEND");

        if (operator != null) {
            logItem.append("\nOPERATOR:");
            logItem.append(operator.getOperatorName());
        }

        if (service != null) {
            logItem.append("\nSERVICE:");
            logItem.append(service.getName());
        }

        if (abonentNumberString != null) {
            logItem.append("\nABONENT:");
            logItem.append(abonentNumberString);
        }

        logItem.append("\nBANNER:");
        logItem.append("shortName=");
        logItem.append(banner.getShortName());
        logItem.append(" bannerId=");
        logItem.append(banner.getObjectId());
        logItem.append(" perClickCost=");
        logItem.append(banner.getPerClickCost());

        logItem.append(" charSet=");
        logItem.append(timeToShow); // timeToShow here represent character set
        traffic.info(logItem.toString());
        return 1;
    }

    /* Logs error information */
    public int addToLog2(TransactionInfo tInfo) {
        StringBuffer logItem = new StringBuffer(2 * 1024);
        logItem.append("\n============ ERRINFO");

        // With a null tInfo only the header line is logged.
        if (tInfo != null) {
            logItem.append("\nABONENT:");
            logItem.append(tInfo.getAbonentNumberString());
            logItem.append(" bannerId=");
            logItem.append(tInfo.getBannerId());
            logItem.append(" bannerSn=");
            logItem.append(tInfo.getBannerShortName());
            logItem.append(" service=");
            logItem.append(tInfo.getServiceNameString());
        }
        traffic.info(logItem.toString());
        return 1;
    }

    /**
     * Inserts the abonent as a new record under the abonents lock; returns 1, or -1 after logging
     * either error type.
     */
    public int addAbonent(Abonent abonent) {
        AbonentHashRecord hashRecord = new AbonentHashRecord(abonent);
        synchronized (hfAbonents) {
            try {
                hfAbonents.insert(hashRecord);
            }
            catch (HashFileException e) {
                logger.error("Error when creating/opening HashFile", e);
                return -1;
            }
            catch (IOException e1) {
                logger.error("Error when reading/writing to HashFile", e1);
                return -1;
            }
        }
        return 1;
    }

    public int addQuery(String abonentNumberString, Service service, Banner banner, int status, int queryState, long queryDate, Operator operator, long amount, int decodeState) {
        // not implemented
        return 0;
    }

    /**
     * Finds the abonent by number or creates it, so callers get null only on a file error. A new
     * abonent takes its id from getAutoIncrement and is stored through addAbonent, which locks
     * hfAbonents again; Java monitors are reentrant, so this works, and find-or-create stays one
     * atomic step for threads sharing the lock.
     */
    public Abonent getAbonent(String abonentNumber) {
        Abonent abonent = new Abonent();
        abonent.setAbonentNumber(abonentNumber);
        AbonentHashRecord hashRecord = new AbonentHashRecord(abonent);
        synchronized (hfAbonents) {
            try {
                long reccount = hfAbonents.lookup(hashRecord, false);
                // lookup returns a value above -1 on a hit and has then filled hashRecord with the
                // stored abonent.
                if (reccount > -1) {
                    return hashRecord.getAbonent();
                }
                // Create the abonent if not found.
                else {
                    abonent.setAbonentNumber(abonentNumber);
                    abonent.setObjectId(hfAbonents.getAutoIncrement());
                    if (addAbonent(abonent) == -1) {
                        return null;
                    }
                    return abonent;
                }
            }
            catch (HashFileException e) {
                logger.error("Error when creating/opening HashFile", e);
                return null;
            }
            catch (IOException e1) {
                logger.error("Error when reading/writing to HashFile", e1);
                return null;
            }
        }
    }

    /**
     * Scans the whole banner file and keeps banners whose serviceId matches. Returns null when the
     * file is closed and an empty list when nothing matches; null iterator entries are skipped.
     */
    public List getBanners(int serviceId) {
        Banner banner;
        BannerHashRecord hashRecord;
        List<Banner> bannerList = new ArrayList<Banner>(25);
        synchronized (hfBanners) {
            if (!hfBanners.isFileOpen()) {
                return null;
            }
            Iterator it = hfBanners.getIterator();
            while (it.hasNext()) {
                hashRecord = (BannerHashRecord) it.next();
                if (hashRecord != null) {
                    banner = hashRecord.getBanner();
                    if (banner.getServiceId() == serviceId) {
                        bannerList.add(banner);
                    }
                }
            }
        }
        return bannerList;
    }

    /**
     * Resolves the name to an id through getService and then runs the same scan as
     * getBanners(int). Returns null when the service is unknown or either file fails. The services
     * lock is released before the banners lock is taken.
     */
    public List getBanners(String serviceName) {
        Service service = getService(serviceName, 0L);
        if (service == null) {
            return null;
        }

        int serviceId = service.getObjectId();

        Banner banner;
        BannerHashRecord hashRecord;
        List<Banner> bannerList = new ArrayList<Banner>(25);

        synchronized (hfBanners) {
            if (!hfBanners.isFileOpen()) {
                return null;
            }
            Iterator it = hfBanners.getIterator();
            while (it.hasNext()) {
                hashRecord = (BannerHashRecord) it.next();
                if (hashRecord != null) {
                    banner = hashRecord.getBanner();
                    if (banner.getServiceId() == serviceId) {
                        bannerList.add(banner);
                    }
                }
            }
        }
        return bannerList;
    }

    /**
     * Keyed lookup by name: the probe service carries only the name, and on a hit lookup fills the
     * record with the stored service. Returns null when absent or on a logged error.
     */
    public Service getService(String serviceName, long dateTime) {
        Service service = new Service();
        service.setName(serviceName);

        ServiceHashRecord hashRecord = new ServiceHashRecord(service);
        synchronized (hfServices) {
            try {
                long reccount = hfServices.lookup(hashRecord, false);
                if (reccount <= -1) {
                    return null;
                }
                else {
                    return hashRecord.getService();
                }
            }
            catch (HashFileException e) {
                logger.error("Error when creating/opening HashFile", e);
                return null;
            }
            catch (IOException e1) {
                logger.error("Error when reading/writing to HashFile", e1);
                return null;
            }
        }
    }

    /**
     * Scans every record and returns the first operator whose prefix matches. Returns null if the
     * file is closed or nothing matches.
     */
    public Operator getOperator(String abonentNumberString) {
        synchronized (hfOperators) {
            if (!hfOperators.isFileOpen()) {
                return null;
            }
            Iterator it = hfOperators.getIterator();
            OperatorHashRecord hashRecord;
            while (it.hasNext()) {
                hashRecord = (OperatorHashRecord) it.next();
                // A null abonentNumberString throws NullPointerException at the first non-null
                // record.
                if (hashRecord != null && abonentNumberString.equals(hashRecord.getOperator().getPrefix()))
                    return hashRecord.getOperator();
            }
        }
        return null;
    }

    /**
     * Finds a service by id with a full scan rather than a keyed lookup. Returns null when the
     * file is closed or no record matches.
     */
    public Service getService(int serviceId, long dateTime) {
        synchronized (hfServices) {
            if (!hfServices.isFileOpen()) {
                return null;
            }
            Iterator it = hfServices.getIterator();
            ServiceHashRecord hashRecord;
            Service service;
            while (it.hasNext()) {
                hashRecord = (ServiceHashRecord) it.next();
                if (hashRecord == null) {
                    continue;
                }
                service = hashRecord.getService();
                if (service.getObjectId() == serviceId)
                    return service;
            }
        }
        return null;
    }

    /**
     * Records one click on a banner, service or other AdvDataObject. The restriction's period
     * count, current count and last click time are changed in memory first, and the whole object
     * is then written back to its main file. Those changes remain even when the write fails.
     * Returns 1, or -1 after a logged file error.
     */
    public int incrementObjectCounter(Object advDataObject, long lastClickTime) {
        int result = 1;
        Restriction rest = ((AdvDataObject) advDataObject).getRestriction();

        rest.increaseCountForPeriod();
        rest.setLastClickTime(lastClickTime);
        rest.increaseCurrentCount();

        IHashFile hf = getHashFile(advDataObject, 7);
        synchronized (hf) {
            try {
                HashRecord hashRecord = getHashRecord(advDataObject);
                hf.lookup(hashRecord, true);
            }
            catch (HashFileException e) {
                result = -1;
                logger.error("Error when creating/opening HashFile", e);
            }
            catch (IOException e1) {
                result = -1;
                logger.error("Error when reading/writing to HashFile", e1);
            }
        }
        // The banner is archived once currentCount reaches maxCount, even when the write above
        // returned -1; a negative maxCount means unlimited.
        if (advDataObject instanceof Banner && rest.getMaxCount() >= 0 && rest.getCurrentCount() >= rest.getMaxCount()) {
            // Example: maxCount 100 and currentCount 100 after the increase archive the banner on
            // this click; with maxCount -1 it is never archived.
            moveBannerToArchive((Banner) advDataObject);
        }

        return result;
    }

    /**
     * Returns this abonent's click counter for a banner, service or operator, picking the counter
     * file by the owner's type. When none is stored, it creates one with count 0 and a new period
     * end, inserts it and returns it. Returns null after a logged error, and abonent must not be
     * null.
     */
    public ClickCounter getClickCounter(AdvDataObject abonentAdvObject, Abonent abonent) {
        ClickCounter clickCounter = new ClickCounter(0, 0L, abonentAdvObject, abonent.getAbonentNumber());
        ClickCounterHashRecord hashRecord = new ClickCounterHashRecord(clickCounter);
        IHashFile hf = getHashFile(abonentAdvObject, 5);

        synchronized (hf) {
            try {
                long reccount = hf.lookup(hashRecord, false);
                if (reccount > -1) {
                    return hashRecord.getClickCounter();
                }
                else {
                    // Treats the restriction period as hours: it is multiplied by 3,600,000
                    // milliseconds and added to the current timestamp, so a period of 24 gives now
                    // plus 86,400,000.
                    long period = ((AdvDataObject) abonentAdvObject).getRestriction().getPeriod() * 1000 * 60 * 60 + Times.current_timestamp();
                    clickCounter.setClickCounter(0);
                    clickCounter.setEndPeriod(period);
                    clickCounter.setOwnerId(abonentAdvObject.getObjectId());
                    hf.insert(hashRecord);
                    return clickCounter;
                }
            }
            catch (HashFileException e) {
                logger.error("Error when creating/opening HashFile", e);
                return null;
            }
            catch (IOException e1) {
                logger.error("Error when reading/writing to HashFile", e1);
                return null;
            }
        }
    }

    /**
     * Adds one click to the counter and writes it back to its owner's click file. A counter of -1
     * is set to 0 instead of going through incCounter. A null counter counts as success and
     * returns 1; a file error returns -1.
     */
    public int increaseClickCounter(ClickCounter clickCounter) {
        if (clickCounter == null) {
            return 1;
        }

        ClickCounterHashRecord hashRecord = new ClickCounterHashRecord(clickCounter);

        if (clickCounter.getClickCounter() == -1) {
            clickCounter.setClickCounter(0);
        }
        else clickCounter.incCounter();

        // The record was built before the change, so it is given the updated counter before the
        // write.
        hashRecord.setClickCounter(clickCounter);
        IHashFile hf = getHashFile(clickCounter.getOwner(), 5);
        synchronized (hf) {
            try {
                hf.lookup(hashRecord, true);
            }
            catch (HashFileException e) {
                logger.error("Error when creating/opening HashFile", e);
                return -1;
            }
            catch (IOException e1) {
                logger.error("Error when reading/writing to HashFile", e1);
                return -1;
            }
        }
        return 1;
    }

    /**
     * Initializes the singleton base from the properties, opens it, then binds the nine handles by
     * fixed index. On any failure it returns false and leaves the handles as they were, so other
     * file methods cannot be used.
     */
    public boolean init(Properties properties) {
        boolean result = false;

        base = AdvFileBase.getInstance();
        if (base.initBase(properties)) result = base.openBase();

        if (result) {
            hfBanners = base.getFile(0);
            hfAbonents = base.getFile(1);
            hfServices = base.getFile(2);
            hfOperators = base.getFile(3);
            hfClickOperators = base.getFile(4);
            hfClickBanners = base.getFile(5);
            hfClickServices = base.getFile(6);
            hfDelServices = base.getFile(7);
            hfDelBanners = base.getFile(8);
        }

        return result;
    }

    /**
     * Closes the base but, unlike deInit, keeps the handles. Always returns 1.
     */
    public int freeResources() {
        int result = 1;
        if (base != null) {
            base.closeBase();
        }
        System.gc();
        return result;
    }

    /**
     * Closes and reopens the file base.
     *
     * @return always 1
     */
    public int renewResources() {
        int result = 1;
        base.closeBase();
        base.openBase();
        return result;
    }

    public Logger getLoger() {
        return logger;
    }

    public boolean isSimple() {
        return true;
    }

    public boolean isSmart() {
        return false;
    }

    public int supportSmartAlgorithm(String serviceName) {
        return 0;
    }

    /**
     * Finds or creates the abonent, then attaches its click counters for the given service and
     * operator. Each counter is created and stored the first time it is requested.
     */
    public Abonent getAbonent(String abonentNumberString, Service service, Operator operator) {
        Abonent abonent = getAbonent(abonentNumberString);
        if (abonent != null) {
            abonent.setServiceClickCounter(getClickCounter(service, abonent));
            abonent.setOperatorClickCounter(getClickCounter(operator, abonent));
        }
        return abonent;
    }

    /**
     * Loads the service's banners and gives each one this abonent's click counter. A first call
     * for a banner and abonent therefore also inserts a zeroed counter. Returns null when the
     * service or banner file is unavailable.
     */
    public List getBannersWithClicks(String serviceName, Abonent abonent) {
        List bannerList = getBanners(serviceName);
        if (bannerList == null) {
            return null;
        }
        Banner banner;
        for (Iterator it = bannerList.iterator(); it.hasNext();) {
            banner = (Banner) it.next();
            banner.setClick(getClickCounter(banner, abonent));
        }

        return bannerList;
    }

    /**
     * Undoes one click on the object's restriction counts. Unlike incrementObjectCounter, it first
     * reads the stored record into the probe, decrements the counts found there and writes them
     * back. Returns 0 when done or when no record exists, and -1 after a logged error.
     */
    public int decrementObjectCounter(Object abonentAdvObject) {
        int result = 0;
        HashRecord hashRecord = getHashRecord(abonentAdvObject);
        IHashFile hf = getHashFile(abonentAdvObject, 7);
        synchronized (hf) {
            try {
                long reccount = hf.lookup(hashRecord, false);
                if (reccount > -1) {
                    Restriction rest = ((AdvDataObject) hashRecord.getDataObject()).getRestriction();
                    rest.decreaseCountForPeriod();
                    rest.decreaseCurrentCount();
                    hf.lookup(hashRecord, true);
                }
            }
            catch (HashFileException e) {
                result = -1;
                logger.error("Error when decrement banners counters HashFile", e);
            }
            catch (IOException e) {
                result = -1;
                logger.error("Error when decrement banners counters  HashFile", e);
            }
        }
        return result;
    }

    /**
     * Reads the stored counter into the record, applies decCounter and writes it back. Returns 0,
     * or -1 after a logged error.
     */
    public int decrementClickCounter(ClickCounter clickCounter) {
        ClickCounterHashRecord hashRecord = new ClickCounterHashRecord(clickCounter);
        IHashFile hf = getHashFile(clickCounter.getOwner(), 5);
        synchronized (hf) {
            try {
                hf.lookup(hashRecord, false);
                hashRecord.getClickCounter().decCounter();
                hf.lookup(hashRecord, true);
            }
            catch (HashFileException e) {
                logger.error("Error when decrement clickcounters HashFile", e);
                return -1;
            }
            catch (IOException e1) {
                logger.error("Error when decrement clickcounters  HashFile", e1);
                return -1;
            }
            return 0;
        }
    }

    /**
     * Closes the base and nulls every handle, so init must run again before further use. Always
     * returns true.
     */
    public boolean deInit() {
        if (base != null) {
            base.closeBase();
        }
        hfBanners = null;
        hfAbonents = null;
        hfServices = null;
        hfOperators = null;

        hfClickOperators = null;
        hfClickBanners = null;
        hfClickServices = null;
        hfDelServices = null;
        hfDelBanners = null;

        return true;
    }

    /**
     * Wraps the object in the record class matching its type; returns null for any other class.
     */
    private HashRecord getHashRecord(Object advDataObject) {
        if (advDataObject instanceof Banner) {
            return new BannerHashRecord((Banner) advDataObject);
        }
        if (advDataObject instanceof Service) {
            return new ServiceHashRecord((Service) advDataObject);
        }
        if (advDataObject instanceof Abonent) {
            return new AbonentHashRecord((Abonent) advDataObject);
        }
        if (advDataObject instanceof Operator) {
            return new OperatorHashRecord((Operator) advDataObject);
        }
        if (advDataObject instanceof ClickCounter) {
            return new ClickCounterHashRecord((ClickCounter) advDataObject);
        }
        return null;
    }

    // hashFileIndex: 5 = click counters, 6 = deleted records, 7 = main records
    private IHashFile getHashFile(Object advDataObject, int hashFileIndex) {

        // Operators have no archive file and abonents only a main file, so those pairs and any
        // other class return null. Callers synchronize on the result.
        if (advDataObject instanceof Banner) {
            switch (hashFileIndex) {
                case 5:
                    return hfClickBanners;
                case 6:
                    return hfDelBanners;
                case 7:
                    return hfBanners;
                default:
                    return null;
            }
        }
        if (advDataObject instanceof Operator) {
            switch (hashFileIndex) {
                case 5:
                    return hfClickOperators;
                case 7:
                    return hfOperators;
                default:
                    return null;
            }
        }
        if (advDataObject instanceof Service) {
            switch (hashFileIndex) {
                case 5:
                    return hfClickServices;
                case 6:
                    return hfDelServices;
                case 7:
                    return hfServices;
                default:
                    return null;
            }
        }
        if (advDataObject instanceof Abonent) {
            switch (hashFileIndex) {
                case 7:
                    return hfAbonents;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Deletes the banner from the main file and, only when a record was removed, sets its state to
     * 3 and inserts it into the archive. Both steps hold the banners lock, so a later call whose
     * delete removes nothing skips the insert. Errors are logged and not reported to the caller.
     */
    private void moveBannerToArchive(Banner banner) {
        int nRecs = 0;
        try {
            synchronized (hfBanners) {
                BannerHashRecord hashRecord = new BannerHashRecord(banner);

                nRecs = hfBanners.delete(hashRecord);

                if (nRecs > 0) {
                    banner.setState(3);
                    hfDelBanners.insert(hashRecord);
                }
            }
        }
        catch (HashFileException e) {
            logger.error("Can't move Banner to archive.", e);
        }
        catch (IOException e) {
            logger.error("Can't move Banner to archive.", e);
        }
    }
}
