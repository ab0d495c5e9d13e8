/*
 * Serves the IWebDataAPI calls by mapping entity names such as "BANNERS" or "SERVICES" to
 * operations on hash files supplied by AdvFileBase. Each public call turns the name into an index
 * and, where it needs keys or paging, fills the shared props field from the request Properties. It
 * then opens a fresh file instance for the matching file constant, runs one lookup, insert,
 * iteration or delete, and closes the file in a finally block. init must run first, because every
 * helper uses base.
 */
package com.evvitro.advertising.hashfile;

import com.evvitro.advertising.dataapi.IWebDataAPI;
import com.evvitro.advertising.dataobjects.AdvDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.hashfile.dataobjects.BannerHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.ClickCounterHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.OperatorHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.ServiceHashRecord;
import com.evvitro.advertising.util.Loggers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class WebFileDataAPI implements IWebDataAPI {
public static Logger logger=Loggers.loggerWebDataAPI;
/**
 * Reused by every call: deleteObject, getObject and getObjectsList refill it from their Properties
 * before reading intKey, strKey or startRow.
 */
PropertyValues props=new PropertyValues();
/**
 * The position of each name in this list is the case number used by every switch below, so the add
 * order in the static block fixes the meaning of those cases.
 */
private static ArrayList objtoint=new ArrayList();
private AdvFileBase base=null;

static {
	objtoint.add("BANNERS");
	objtoint.add("BANNER");
	objtoint.add("SERVICES");
	objtoint.add("SERVICE");
	objtoint.add("DELSERVICES");
	objtoint.add("DELBANNERS");
	objtoint.add("CLICKSERVICES");
	objtoint.add("OPERATORS");
}
private int nametoInt(String str)
  {
  // Exact, case-sensitive match through equals: "SERVICES" gives 2, and an unknown name gives -1.
  return objtoint.indexOf(str);
  }

	public Object addObject(String name, Object dobj) throws Exception {
		Object obj=null;
		// Only BANNERS and SERVICES insert anything; any other known name returns null.
		int val=nametoInt(name);
		if (val==-1) return null;
		switch(val) {
		case 0: obj=doFileObjectInsert(AdvFileBase.hfBANNERS,new BannerHashRecord((Banner)dobj));break ;
		case 1: break ;
		case 2: obj=doFileObjectInsert(AdvFileBase.hfSERVICES,new ServiceHashRecord((Service)dobj));break ;
		case 3: break ;
		}
	  return obj;
	}

	public Object deleteObject(String name, Properties values) throws Exception {
		props.initValues(values, 2);
		int val=nametoInt(name);
		if (val==-1) return null;
		Object obj=null;
		switch(val) {
		// Banners are deleted by intKey alone and services by intKey and strKey; the other names
		// leave obj null.
		case 0: obj=doBannerDelete(props.intKey);break ;
		case 1: break ;
		case 2: obj=doServiceDelete(props.intKey, props.strKey);break ;
		case 3: break ;
		case 4: break ;
		case 5: break ;
		case 6: break ;
		case 7: break ;
		}
	  return obj;
	}

	public Object getObject(String name, Properties values) throws Exception {
		props.initValues(values, 2);
		int val=nametoInt(name);
		if (val==-1) return null;
		
		switch(val) {
		case 0: 
			// A probe record that carries only the key fields goes to getFileObject, which returns
			// that record's data object on a hit.
			BannerHashRecord tmpbannerrec=new BannerHashRecord();
			tmpbannerrec.getBanner().setBannerId(props.intKey);
			return getFileObject(AdvFileBase.hfBANNERS,tmpbannerrec);
		case 1: break ;
		case 2: 
			ServiceHashRecord tmpservicerec=new ServiceHashRecord();
			tmpservicerec.getService().setServiceId(props.intKey);
			tmpservicerec.getService().setName(props.strKey);
			return getFileObject(AdvFileBase.hfSERVICES,tmpservicerec);
		case 3: break ;
		case 4: 
			ServiceHashRecord tmpdelservicerec=new ServiceHashRecord();
			tmpdelservicerec.getService().setServiceId(props.intKey);
			tmpdelservicerec.getService().setName(props.strKey);
			return getFileObject(AdvFileBase.hfDELSERVICES,tmpdelservicerec);
		case 5: 
			BannerHashRecord tmpdelbannerrec=new BannerHashRecord();
			tmpdelbannerrec.getBanner().setBannerId(props.intKey);
			return getFileObject(AdvFileBase.hfDELBANNERS,tmpdelbannerrec);
		case 6: 
			Service tmpclickservice=new Service();
			tmpclickservice.setServiceId(props.intKey);
			// Click counters are probed with a zero count and time, the service id inside a fresh
			// Service, and strKey as the fourth constructor argument.
			return getFileObject(AdvFileBase.hfCLICKSEVICES,new ClickCounterHashRecord(new ClickCounter(0,0L,tmpclickservice,props.strKey)));
		case 7: 
			OperatorHashRecord tmpoperatorrec=new OperatorHashRecord();
			tmpoperatorrec.getOperator().setOperatorId(props.intKey);
			return getFileObject(AdvFileBase.hfOPERATORS,tmpoperatorrec);
    	}
	  return null;
	}

	public Integer getObjectsCount(String name, Properties values) throws Exception {
		int val=nametoInt(name);
		// -1 marks an unknown name, and BANNER and SERVICE report 1 without opening a file.
		if (val==-1) return new Integer(-1);
		
		switch(val) {
		case 0: return getFileRecordCount(AdvFileBase.hfBANNERS);
		case 1: return new Integer(1);
		case 2: return getFileRecordCount(AdvFileBase.hfSERVICES);
		case 3: return new Integer(1);
		case 4: return getFileRecordCount(AdvFileBase.hfDELSERVICES);
		case 5: return getFileRecordCount(AdvFileBase.hfDELBANNERS);
		case 6: return getFileRecordCount(AdvFileBase.hfCLICKSEVICES);
		case 7: return getFileRecordCount(AdvFileBase.hfOPERATORS);
		}
	  return new Integer(-1);
	}

	public List getObjectsList(String name, Properties values, int retcount) throws Exception {
	props.initValues(values, 1);
	  List objarr=null;
		int val=nametoInt(name);
		if (val==-1) return null;
	  switch(val) {
		// Singular and plural names share a file here, so BANNER lists the same records as
		// BANNERS.
		case 0: return getFileObjectList(AdvFileBase.hfBANNERS,props.startRow,retcount);
		case 1: return getFileObjectList(AdvFileBase.hfBANNERS,props.startRow,retcount);
		case 2: return getFileObjectList(AdvFileBase.hfSERVICES,props.startRow,retcount);
		case 3: return getFileObjectList(AdvFileBase.hfSERVICES,props.startRow,retcount);
		case 4: return getFileObjectList(AdvFileBase.hfDELSERVICES,props.startRow,retcount);
		case 5: return getFileObjectList(AdvFileBase.hfDELBANNERS,props.startRow,retcount);
		case 6: return getFileObjectList(AdvFileBase.hfCLICKSEVICES,props.startRow,retcount);
		case 7: return getFileObjectList(AdvFileBase.hfOPERATORS,props.startRow,retcount);
		}
	  return objarr;
	}

	public boolean init(Properties initProps) {
		// Must run before any other call, because every helper uses base; the result is whatever
		// initBase returns.
		this.base=AdvFileBase.getInstance();
		return base.initBase(initProps);
	}

	public Object updateObject(String name, Object dobj) throws Exception {
		int val=nametoInt(name);
		if (val==-1) return null;
		// The caller's object is returned as given, even when the update fails, because helper
		// errors are only logged.
		Object obj=dobj;
		switch(val) {
		case 0: doFileObjectUpdate(AdvFileBase.hfBANNERS,new BannerHashRecord((Banner)dobj));break ;
		case 1: break ;
		case 2: doFileObjectUpdate(AdvFileBase.hfSERVICES,new ServiceHashRecord((Service)dobj));break ;
		case 3: break ;
		case 7: doFileObjectUpdate(AdvFileBase.hfOPERATORS,new OperatorHashRecord((Operator)dobj));break ;
		}
	  return obj;
	}

  private Integer getFileRecordCount(int reclassnum )
   {
   int rows;
   IHashFile advfile=null;
   Integer tmpint=null;
   try
     {
     // There is no catch here, so file errors reach the caller, but the file is still closed.
     advfile=base.getNewFileInstance(reclassnum);
     rows=advfile.getRecCount();
     tmpint=new Integer(rows);
     }
     finally
       {
       base.closeHashFile(advfile);
       }
   return tmpint;
   }

private Object getFileObject(int hashreccount,HashRecord rec)
  {
   Object val=null;
   IHashFile advfile=null;
   try
   {
      advfile=base.getNewFileInstance(hashreccount);
      // Any non-negative lookup result counts as found, and the probe record's data object is then
      // returned; file errors give null.
      if (advfile.lookup(rec,false)>-1) val=rec.getDataObject();
      return val;
    }
    catch (HashFileException e)
      {
      logger.error(e);
      return null;
      }
    catch(IOException e)
      {
      logger.error(e);
      return null;
      }
    finally
      {
      base.closeHashFile(advfile);
      }
 }

private void doFileObjectUpdate(int hashreccount,HashRecord rec)
  {
   IHashFile advfile=null;
   try
   {
      advfile=base.getNewFileInstance(hashreccount);
      // The write goes through lookup called with true; failures are logged and swallowed.
      advfile.lookup(rec,true);
    }
    catch (HashFileException e)
      {
      logger.error(e);
      }
    catch(IOException e)
      {
      logger.error(e);
      }
    finally
      {
      base.closeHashFile(advfile);
      }
  }

private List getFileObjectList(int hashreccount,int start, int count)
  {
   int counter=0;
   IHashFile advfile=null;
   List tmparr=null;
   try
   {
      advfile=base.getNewFileInstance(hashreccount);
      tmparr=new ArrayList();
      // A start beyond the record count returns an empty list straight away.
      if (start>advfile.getRecCount()) return tmparr;
      Iterator iter=advfile.getIterator();
      HashRecord element;
      while (iter.hasNext())
      	{
      	element=(HashRecord)iter.next();
				// counter is the position in the iteration. For start 2 and count 3, positions 2,
				// 3 and 4 are added and the loop breaks at 4. A count of 0 breaks at position
				// start without adding anything.
				if (counter>=start)
				 	{
					if (counter<start+count) tmparr.add(element.getDataObject());
					if (counter>=(start+count)-1) break;
          }
      	counter++;
      	}
      return tmparr;
    }
    finally
      {
      base.closeHashFile(advfile);
      }
  }

private Object doFileObjectInsert(int hashreccount,HashRecord rec)
  {
   IHashFile advfile=null;
   advfile=base.getNewFileInstance(hashreccount);
   AdvDataObject obj=(AdvDataObject )rec.getDataObject();
   // The new id is one past the file's auto-increment value, and it is also copied onto the
   // restriction, if there is one, before insert stores the record.
   obj.setObjectId(advfile.getAutoIncrement()+1);
   if (obj.getRestriction()!=null) obj.getRestriction().setObjectId(advfile.getAutoIncrement()+1);

   try
   {
      advfile.insert(rec);
    }
    catch (HashFileException e)
      {
      logger.error(e);
      return null;
      }
    catch(IOException e)
      {
      logger.error(e);
      return null;
      }
    finally
      {
      base.closeHashFile(advfile);
      }
  // Returns null when the insert failed and was logged.
  return rec.getDataObject();
  }

 // Moves the service and all of its banners into the deleted-records files
 private Object doServiceDelete(int serviceid,String servicename) {
 Object obj=null;	
 Service tmpservice=new Service();
 ServiceHashRecord tmpservicerec=new ServiceHashRecord(tmpservice);
 IHashFile service=null;
 IHashFile delservice=null;
 IHashFile banner=null;
 IHashFile delbanner=null;

 service=base.getNewFileInstance(AdvFileBase.hfSERVICES);
 delservice=base.getNewFileInstance(AdvFileBase.hfDELSERVICES);
 banner=base.getNewFileInstance(AdvFileBase.hfBANNERS);
 delbanner=base.getNewFileInstance(AdvFileBase.hfDELBANNERS);
 tmpservice.setServiceId(serviceid);
 tmpservice.setName(servicename);
 tmpservicerec=new ServiceHashRecord(tmpservice);
 try
   {
   // The service is inserted into the deleted file before it is removed from the live file. The
   // clone is taken after the state is set to 3, so the returned copy carries state 3.
   if (service.lookup(tmpservicerec,false)>-1)
     {
     tmpservice.setState(3);
     obj=tmpservice.clone();
     delservice.insert(tmpservicerec);
     service.delete(tmpservicerec);
     }
   // Nulling each handle after an explicit close means the finally block passes null to
   // closeHashFile for those files.
   service.closeFile();
   service=null;
   delservice.closeFile();   
   delservice=null;

   // The banner sweep runs whether or not the service was found, matching on the requested id.
   // Each matching banner gets state 3, goes into the deleted-banners file and is removed through
   // the iterator.
   Iterator iter=banner.getIterator();
   BannerHashRecord element=null;
   Banner bannerobj=null;
   while (iter.hasNext())
     {
     element=(BannerHashRecord)iter.next();
     bannerobj=(Banner) element.getBanner();
     if (bannerobj.getServiceId()==tmpservice.getServiceId())
       {
       bannerobj.setState(3);
       delbanner.insert(element);
       iter.remove();
       }
     }
   banner.closeFile();
   banner=null;
   delbanner.closeFile();
   delbanner=null;
   }
 catch (HashFileException e)
   {
   obj=null;
   logger.error(e);
   }
 catch(IOException e)
   {
   obj=null;
   logger.error(e);
   }
 finally
   {
   base.closeHashFile(service);
   base.closeHashFile(delservice);
   base.closeHashFile(banner);
   base.closeHashFile(delbanner);
   }

 return obj;
 }

 // Moves the banner into the deleted-banners file
 private Object doBannerDelete(int bannerid)
  {
  Object obj=null;
  Banner tmpbanner=new Banner();
  BannerHashRecord tmpbannerrec=new BannerHashRecord(tmpbanner);
  IHashFile banner=null;
  IHashFile delbanner=null;

  banner=base.getNewFileInstance(AdvFileBase.hfBANNERS);
  delbanner=base.getNewFileInstance(AdvFileBase.hfDELBANNERS);
  tmpbanner.setBannerId(bannerid);
  tmpbannerrec=new BannerHashRecord(tmpbanner);
  try
    {
	// Unlike the service path, the clone is taken before setState(3), so the returned copy keeps
	// the earlier state, while the record inserted into the deleted file has state 3.
	if (banner.lookup(tmpbannerrec,false)>-1)
	  {
	  banner.delete(tmpbannerrec);
	  obj=tmpbanner.clone();
	  tmpbanner.setState(3);
	  delbanner.insert(tmpbannerrec);
      }
    }
  catch (HashFileException e)
    {
    obj=null;
    logger.error(e);
    }
  catch(IOException e)
    {
    obj=null;
    logger.error(e);
    }
  finally {
  	// A failure while closing also sets the result to null.
  	try {
	   banner.closeFile();   
	   delbanner.closeFile();
  	} 
  	catch (HashFileException e)
    	{
    	obj=null;
      logger.error(e);
      }
  }
  return obj;
 }
 public boolean deInit() throws Exception {
 // Nothing is released here, because each helper already closes the files it opens.
 return true;
 }

}
