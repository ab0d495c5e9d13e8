/*
 * Implements the data API on hash files taken from AdvFileBase: init opens the base and caches one
 * IHashFile for each kind of object (banners, abonents, services, operators), for each
 * click-counter kind and for each archive, and the data methods read or write through those cached
 * files. Data methods lock the file object they work on, so callers on different threads are
 * serialized per file, not globally. A lookup with false reads a record, and a lookup with true is
 * used to write an object back after its counters change. getHashFile and getHashRecord pick the
 * file and the record wrapper from the object's runtime type. addToLog and addToLog2 only format
 * text for the traffic logger.
 */
package com.evvitro.advertising.hashfile.dataapi;

import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Abonent;
import com.evvitro.advertising.dataobjects.AdvDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;
import com.evvitro.advertising.hashfile.HashFileException;
import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.hashfile.IHashFile;
import com.evvitro.advertising.hashfile.dataobjects.AbonentHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.BannerHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.ClickCounterHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.OperatorHashRecord;
import com.evvitro.advertising.hashfile.dataobjects.ServiceHashRecord;
import com.evvitro.advertising.util.Times;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

//separated files
public class HashFileDataAPI implements IDataAPI 
{
	

	/**
	 * Static, so all instances share it; getLoger hands it out.
	 */
	public static Logger logger = Logger.getLogger(HashFileDataAPI.class);
	/**
	 * Separate category for the SEND and ERRINFO entries built by addToLog and addToLog2, which
	 * log4j can route apart from the class logger.
	 */
	public static Logger traffic = Logger.getLogger("com.evvitro.advertising.traffic");
	/**
	 * Set by init and closed by freeResources, renewResources and deInit.
	 */
	private AdvFileBase base = null;
	/**
	 * Kept by init so renewResources can reinitialize the base with the same settings.
	 */
	private Properties initProps = null;
	//hashfiles
	IHashFile hfBanners = null;
	IHashFile hfAbonents = null;
	IHashFile hfServices = null;
	IHashFile hfOperators = null;
	//clickcounters-hashfiles
	IHashFile hfClickOperators = null;
	IHashFile hfClickBanners = null;
	IHashFile hfClickServices = null;
	//archive files
	IHashFile hfDelServices = null;
	IHashFile hfDelBanners = null;

	//IDataAPI methods
	public int	addAbonent( Abonent abonent )
	{
                // 1 on success, -1 when the insert throws; the error is logged, not rethrown.
                int result = 1;
		  	HashRecord HRAbonent = new AbonentHashRecord( abonent );

			// Inserts are serialized on the abonents file object, which init must have set:
			// synchronizing on a null field throws NullPointerException.
			synchronized( hfAbonents )
			{
				try
				{
                    hfAbonents.insert( HRAbonent );
                }
                catch (HashFileException e)
                {
                   		logger.error( "Error when creating/opening HashFile2", e );
                   		result = -1;
                }
                catch (IOException e)
                {
                   		logger.error( "Error when reading/writing to HashFile2", e );
                   		result = -1;		
                }	
			}

			return result;
	}
	//not supported => use addToLog
	public int addQuery( String abonentNumber,Service service,Banner banner,
		                 int charging_status,int charsValue,long charging_server_id,
		                 Operator operator,long history_id, int billingtype )
	{
		return 0;
	}
	public Abonent getAbonent( String abonentNumber )
	{
		// The probe carries only the number into the lookup; on a miss, this same object becomes
		// the new abonent.
		Abonent abo = new Abonent();
		abo.setAbonentNumber( abonentNumber );

		HashRecord HRAbonent = new AbonentHashRecord( abo );

			synchronized( hfAbonents )
			{
				try
				{			
		         	// A result above -1 means found, and the abonent is then taken from the record
		         	// that was passed to the lookup.
		         	if( hfAbonents.lookup( HRAbonent,false ) > -1 )
	                	return ((AbonentHashRecord)HRAbonent).getAbonent();
                    
	                abo.setAbonentNumber(abonentNumber);
					// A new abonent gets its id from the file's auto-increment counter before it
					// is inserted, so if the counter yields 42 the stored abonent has object id
					// 42.
					abo.setObjectId( hfAbonents.getAutoIncrement() );
                    // addAbonent locks hfAbonents again. Java monitors are reentrant, so this
                    // nested lock cannot deadlock. If its insert fails, null is returned.
                    if( addAbonent( abo ) == -1 )
                        return null;

	                return  abo;
				}
                   catch (HashFileException e)
                   {
                   		logger.error( "Error when creating/opening HashFile2", e );
                   		return null;
                   }
                   catch (IOException e)
                   {
                   		logger.error( "Error when reading/writing to HashFile2", e );
                   		return null;		
                   }	
			}

	}


	public List getBanners( int id_service )
	{

        List vbtemp = new ArrayList( 25 );

		synchronized( hfBanners )
		{
			// Returns null, not an empty list, when the banners file is closed; an open file with
			// no matching banner gives an empty list.
			boolean fo = hfBanners.isFileOpen();
			if( fo == false )
				return null;

			// Full scan of the banners file, linear in the number of banners; null records are
			// skipped.
			Iterator b_iter = hfBanners.getIterator();

			while( b_iter.hasNext() == true )
			{
				BannerHashRecord bhr = (BannerHashRecord)b_iter.next();
				if( bhr == null )
					continue;

				Banner b = bhr.getBanner();

				//find banners of the service
				if( b.getServiceId() == id_service )
				{vbtemp.add(b);}

			} /* while banners*/
		} /*synch*/

		return vbtemp;
	}


	public List getBanners( String serviceName )
	{
		// Resolves the name to a service id first; an unknown name gives null, the same result as
		// a closed banners file.
		Service s = getService( serviceName,0L );
		if( s == null )
			return null;

		int s_id = s.getObjectId();

        List vbtemp = new ArrayList( 25 );

		synchronized( hfBanners )
		{
			boolean fo = hfBanners.isFileOpen();
			if( fo == false )
				return null;

			Iterator b_iter = hfBanners.getIterator();

			while( b_iter.hasNext() == true )
			{
				BannerHashRecord bhr = (BannerHashRecord)b_iter.next();
				if( bhr == null )
					continue;

				Banner b = bhr.getBanner();

				//find banners of the service
				if( b.getServiceId() == s_id )
				{vbtemp.add(b);}

			} /* while banners*/
		} /*synch*/

		return vbtemp;
	}





	public Service getService( String serviceName, long serviceNumber )
	{
		// Only the name goes into the probe record; a hit returns the stored service, while a miss
		// or an I/O error gives null.
		Service s = new Service();
		s.setName( serviceName );
		HashRecord HRService = new ServiceHashRecord( s );

			synchronized( hfServices )
			{
				try
				{			
			    	if( hfServices.lookup( HRService,false ) > -1 )
				    {
				 	   return ((ServiceHashRecord)HRService).getService();
	    			}
	    			else
	    				return null;
				}
                   catch (HashFileException e)
                   {
                   		logger.error( "Error when creating/opening HashFile2", e );
                   		return null;
                   }
                   catch (IOException e)
                   {
                   		logger.error( "Error when reading/writing to HashFile2", e );
                   		return null;		
                   }	
			}

	}
	public Operator getOperator( String operatorPrefix )
	{
			synchronized( hfOperators )
			{
				boolean fo = hfOperators.isFileOpen();
				if( fo == false )
					return null;

				// Linear scan that returns the first operator whose prefix matches.
				Iterator o_iter = hfOperators.getIterator();

				while( o_iter.hasNext() == true )
				{
					OperatorHashRecord ohr = (OperatorHashRecord)o_iter.next();
					// operatorPrefix must be non-null because equals is called on it; an operator
					// with a null prefix simply doesn't match.
					if( ohr != null && operatorPrefix.equals( ohr.getOperator().getPrefix() ) )
						return ohr.getOperator();
				}
			}

			return null;

	}
	public Service getService( int id, long hashid )
	{
		// Finds a service by object id with a full scan of the services file; null when the file
		// is closed or no id matches.
		synchronized( hfServices )
		{
			boolean fo = hfServices.isFileOpen();
			if( fo == false )
				return null;

			Iterator s_iter = hfServices.getIterator();

			while( s_iter.hasNext() == true )
			{
				ServiceHashRecord shr = (ServiceHashRecord)s_iter.next();
				if( shr == null )
					continue;

				Service s = shr.getService();

				//find service by id
				if( s.getObjectId() == id )
					return s;

			} /* while services*/
		} /*synch*/


		return null;
	}

	public int   incrementObjectCounter(Object obj,long timestamp)
	{

		int result = 1;
		// obj must be an AdvDataObject or the cast throws ClassCastException; the restriction is
		// changed in memory before the file write, so it stays changed even if that write fails.
		Restriction restr = ((AdvDataObject)obj).getRestriction();
        restr.increaseCountForPeriod();
		restr.setLastClickTime(  timestamp );
        restr.increaseCurrentCount();
        // Example: with a max count of 5 and a current count of 4 before the call, the count
        // becomes 5 and the banner is marked finished.
        if( obj instanceof Banner )
        {
            // A banner that reaches its maximum count gets state 4; a negative maximum means
            // unlimited.
            if( restr.getMaxCount() >= 0 && restr.getCurrentCount() >= restr.getMaxCount() )
                            ((Banner)obj).setState( IDataObject.STATE_WORKFINISH );
        }

		// Code 7 selects the live objects file for the object's type, e.g. hfBanners for a Banner;
		// the lookup with true stores the updated counts and state.
		IHashFile hf = getHashFile(obj,7);
        // getHashFile returns null for types it doesn't map, and synchronizing on null throws
        // NullPointerException.
        synchronized( hf )
        {
            try
            {
                hf.lookup(getHashRecord(obj),true);
            }
            catch (HashFileException e)
            {
                result = -1;
                logger.error( "Error when creating/opening HashFile2", e );
            }
            catch (IOException e)
            {
                result = -1;
                logger.error( "Error when reading/writing to HashFile2", e );
            }
        }

        return result;

	}
    public ClickCounter getClickCounter( AdvDataObject obj ,Abonent abo)
    {
        // The probe counter starts at 0 and holds the owner object and the abonent number, so abo
        // must be non-null.
        ClickCounter hfcc = new ClickCounter( 0,0L,obj,abo.getAbonentNumber());

        ClickCounterHashRecord hfccr = null;

        // Code 5 picks the click-counter file for the owner's type: banners, services or
        // operators.
        IHashFile hf = getHashFile(obj,5);

        synchronized( hf )
        {
             try
             {
                          hfccr =  new ClickCounterHashRecord( hfcc );
                          // On a hit the stored counter is returned; on a miss a new counter is
                          // filled in and inserted.
                          if( hf.lookup( hfccr,false ) > -1 )
                          {
                              return hfccr.getClickCounter();

                          }
                          else
                          { //create
                              Restriction restr = obj.getRestriction();

                              // End of the counting period is the period times 3,600,000 added to
                              // the current timestamp, so a period of 24 gives current +
                              // 86,400,000.
                              long ll = restr.getPeriod()*1000*3600 + Times.current_timestamp();

                              hfcc.setClickCounter( 0 );
                              hfcc.setEndPeriod( ll );
                              hfcc.setOwnerId( obj.getObjectId() );
                              hf.insert( hfccr );
                              return hfcc;
                          }
             }
             catch (HashFileException e)
             {
                   logger.error( "Error when creating/opening HashFile2", e );
             }
             catch (IOException e)
             {
                   logger.error( "Error when reading/writing to HashFile2", e );
             }
             // Reached only after an exception, which is logged; the caller gets null.
             return null;
        }

    }


    public int   increaseClickCounter(ClickCounter counter)
    {
                 // A null counter is ignored and still reports 1.
                 if( counter != null )
                 {
                       ClickCounterHashRecord hfccr = new ClickCounterHashRecord( counter );

                       // -1 marks a counter with no count yet, so it becomes 0 instead of being
                       // incremented: -1 goes to 0, while 3 goes to 4.
                       if( counter.getClickCounter() == -1 ){
                           counter.setClickCounter( 0 );
                       }
                       else
                       {    //inc counter
                            counter.incCounter();
                       }
                       hfccr.setClickCounter( counter );

                       // The owner's type selects the click-counter file; the lookup with true
                       // writes the changed counter back, giving 1 on success and -1 after a
                       // logged exception.
                       IHashFile hf = getHashFile( counter.getOwner(),5);

                      synchronized( hf )
                       {
                            try
                            {
                                 hf.lookup( hfccr,true );
                                 return 1;
                            }
                            catch (HashFileException e)
                            {
                                  logger.error( "Error when creating/opening HashFile2", e );
                            }
                            catch (IOException e)
                            {
                                  logger.error( "Error when reading/writing to HashFile2", e );
                            }
                            return -1;
                       }
                 }

            return 1;
    }


 public int freeResources()
 {
     int res =1;
     if(base !=null)
        base.closeBase();
     // Only a request to the JVM to collect garbage; the method reports 1 in every case.
     System.gc();

     return res;
 }
 public int renewResources()
 {
     int res =1;
     base.closeBase();
     // init opens the base again and takes its new file objects
     init( initProps );
     // Reports 1 whatever init returns.
     return res;
 }
 public boolean init( Properties prop )
 {
     initProps = prop;
     base = AdvFileBase.getInstance();
     // && skips openBase when initBase fails; the file fields are assigned only when both succeed
     // and otherwise keep their earlier values.
     boolean b1 = base.initBase( prop );

     boolean b = b1 && base.openBase();
     //init files
     if( b == true)
     {
              hfBanners = base.getFile(AdvFileBase.hfBANNERS);
              hfAbonents = base.getFile(AdvFileBase.hfABONENTS);
              hfServices = base.getFile(AdvFileBase.hfSERVICES);
              hfOperators = base.getFile(AdvFileBase.hfOPERATORS);
              hfClickOperators = base.getFile(AdvFileBase.hfCLICKOPERATORS);
	              hfClickBanners = base.getFile(AdvFileBase.hfCLICKBANNERS);
	              hfClickServices = base.getFile(AdvFileBase.hfCLICKSEVICES);
	              hfDelServices = base.getFile(AdvFileBase.hfDELSERVICES);
	              hfDelBanners = base.getFile(AdvFileBase.hfDELBANNERS);
     }


     return b;
 }
 public Logger getLoger()
 {
    return logger;
 }
    /**
     * Fixed capability answers: this API reports itself simple, not smart, and supports no smart
     * algorithm (0).
     */
    public boolean isSimple()
    {
        return true;
    }
    public boolean isSmart()
    {
        return false;
    }
    public int supportSmartAlgorithm( String s )
    {
        return 0;
    }
    public Abonent getAbonent( String abonentNumber, Service s, Operator o )
    {
        // Click counters for the service and operator are attached only when the abonent was found
        // or created; either one can be null if its file access failed, and s and o must be types
        // getHashFile maps for code 5.
        Abonent abo = getAbonent( abonentNumber );

        if( abo!=null )
        {
            abo.setServiceClickCounter( getClickCounter(s,abo) );
            abo.setOperatorClickCounter( getClickCounter(o,abo) );
        }
        return abo;
    }
    public List getBannersWithClicks( String serviceName,Abonent abonent )
    {
        List vb = getBanners( serviceName );
        if( vb == null )
            return null;

        // One click-counter lookup, or insert on a miss, per banner; the banners in the returned
        // list are changed in place.
        for( Iterator i = vb.iterator(); i.hasNext();)
        {
             Banner b = (Banner)i.next();
            b.setClick( getClickCounter( b,abonent ) );
        }
        return vb;
    }
    public int decrementObjectCounter(Object obj)
{
         //  -1 if error, 0 ok

        HashRecord hr = getHashRecord( obj );

        IHashFile hf = getHashFile(obj,7);
        synchronized( hf )
        {
            try
            {
	            // 0 is also returned when the object has no record; only a thrown exception gives
	            // -1.
	            if( hf.lookup((hr),false) > -1 )
				{
					// The counts are taken from the record's data object after the read, not from
					// obj; both are lowered and then written back by the lookup with true.
					Restriction restr =  (( AdvDataObject )(hr.getDataObject())).getRestriction();
					restr.decreaseCountForPeriod();
					restr.decreaseCurrentCount();
					hf.lookup((hr),true);
				}
                return 0;
	        }
            catch (HashFileException e)
            {
                logger.error( "Error when decrement banners counters HashFile2", e );
                return -1;
            }
            catch (IOException e)
            {
                logger.error( "Error when decrement banners counters  HashFile2", e );
                return -1;
            }
        }

}
    public int decrementClickCounter( ClickCounter cc )
{
        ClickCounterHashRecord hfccr =  new ClickCounterHashRecord( cc );
	    // cc must be non-null; its owner's type selects the click-counter file.
	    IHashFile hf = getHashFile( cc.getOwner(),5);

            //  -1 if error, 0 ok
	            synchronized( hf )
	            {
	                 try
	                 {
	                     // Read, decrement and write-back all run under one lock on the file, so
	                     // no other synchronized caller can change the counter in between.
	                     hf.lookup( hfccr,false );
	                     hfccr.getClickCounter().decCounter();
	                     hf.lookup( hfccr,true );
	                     return 0;
	                  }
	                 catch (HashFileException e)
	                 {
	                     logger.error( "Error when decrement clickcounters HashFile2", e );
	                     return -1;
	                 }
	                 catch (IOException e)
	                 {
	                     logger.error( "Error when decrement clickcounters  HashFile2", e );
	                     return -1;
	                 }
	            }
    }
    public boolean deInit()
    {
              if( base != null )
                  base.closeBase();
              // After this, the methods that lock one of these fields can't run again until init
              // succeeds.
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
 public int addToLog( String abonentNumber,Service service,Banner banner,
	                  int charging_status,int charsValue,long charging_server_id,
	                  Operator operator,long history_id,int billingtype )
 {
        // operator, service and abonentNumber are optional and skipped when null, but banner is
        // always read, so it must be non-null.
        StringBuffer sb = new StringBuffer( 2048 );
        sb.append( "\n============ SEND" );
        if( operator !=null )
        {    sb.append( "\nOPERATOR:" );
         	 sb.append(  operator.getOperatorName() );
     	}
        if( service !=null )
        {    sb.append( "\nSERVICE:" );
        	 sb.append( service.getName() );
		}
        if( abonentNumber !=null )
        {    sb.append( "\nABONENT:" );
        	 sb.append( abonentNumber );
		}
		sb.append( "\nBANNER:" );
    	sb.append( "shortName=" );
     	sb.append( banner.getShortName() );
     	sb.append( " bannerId=" );
    	sb.append( banner.getObjectId() );
    	sb.append( " perClickCost=" );
    	sb.append( banner.getPerClickCost() );
    	sb.append( " charSet=" );
    	sb.append( charsValue );


     // Always reports 1; the entry goes only to the traffic logger.
     traffic.info( sb.toString() );
     return 1;

 }
    public int addToLog2( TransactionInfo tr )
    {
        StringBuffer sb = new StringBuffer( 2048 );
          sb.append( "\n============ ERRINFO" );
          // A null tr still logs the ERRINFO header line.
          if( tr !=null )
          {    sb.append( "\nABONENT:" );
               sb.append( tr.getAbonentNumberString() );
               sb.append( " bannerId=" );
        	   sb.append( tr.getBannerId() );
               sb.append( " bannerSn=" );
               sb.append( tr.getBannerShortName() );
               sb.append( " service=" );
               sb.append( tr.getServiceNameString() );

		}
          traffic.info( sb.toString() );
          return 1;
    }

    private HashRecord getHashRecord( Object obj )
    {
       // Wraps obj in the record class for its runtime type; any other type, including null, gives
       // null.
       if( obj instanceof Banner )
		   return (HashRecord)new BannerHashRecord( (Banner)obj );
       else if( obj instanceof Service )
           return (HashRecord)new ServiceHashRecord( (Service)obj );
       else if( obj instanceof Abonent )
           return (HashRecord)new AbonentHashRecord( (Abonent)obj );
       else if( obj instanceof Operator )
           return (HashRecord)new OperatorHashRecord( (Operator)obj );
       else if( obj instanceof ClickCounter )
           return (HashRecord)new ClickCounterHashRecord( (ClickCounter)obj );
       else return null;
    }
    // oper_type: 5 - click counters file, 6 - archive file, 7 - objects file
    private IHashFile getHashFile( Object obj,int oper_type)
    {
        // Only the combinations listed return a file; for example an Operator with 6, or an
        // Abonent with 5 or 6, falls through to null.
        if( obj instanceof Banner )
        {
            switch( oper_type )
            {
                case 5: return hfClickBanners;
                case 6: return hfDelBanners;
				case 7: return hfBanners;
            }

        }
        else if( obj instanceof Operator )
        {
             switch( oper_type )
             {
                case 5: return hfClickOperators;
				case 7: return hfOperators;
            }
        }
        else if( obj instanceof Service )
        {
               switch( oper_type )
               {
					case 5: return hfClickServices;
   	                case 6: return hfDelServices;
					case 7: return hfServices;
            	}
        }
        else if( obj instanceof Abonent )
                switch( oper_type )
                {
					case 7: return hfAbonents;
                }

        return null;
    }

    private void moveBannerToArchive( Banner b )
    {
        int res = 0;

        try
        {
                  synchronized( hfBanners )
            	   {
                        BannerHashRecord hr = new BannerHashRecord( b );
						// The banner is marked deleted and put into the archive file only when the
						// delete reports more than 0; the archive insert runs under the banners
						// lock.
						if( hfBanners.delete(hr) > 0 )
							{
								b.setState( IDataObject.STATE_DELETED );
                    			hfDelBanners.insert(hr);
							}

      			}
    	} catch ( HashFileException e )
    	{
            logger.error( "Can't move Banner to archive.",e );
    	} catch ( IOException e )
    	{
            logger.error( "Can't move Banner to archive.",e );
    	}
    }



}
