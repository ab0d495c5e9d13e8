/*
 * Picks one banner text for an abonent's request to a service, requiring state 1 on both the
 * service and each banner. The same kind of static in-progress map rejects concurrent requests for
 * one number and is cleared in finally. The abonent record is looked up with the service and
 * operator and supplies the operator and service click counters. Counters are checked against
 * current_time_sec and increased only where a restriction has counters. On success the transaction
 * info receives the abonent, service and banner identifiers along with the banner.
 */
package com.evvitro.advertising.algorithm;

import com.evvitro.advertising.dataobjects.Abonent;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;
import com.evvitro.advertising.util.Times;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AlgorithmSingleEdition extends Algorithm    {
	private final String PREFIX ="75555";
	/**
	 * Separate from the other algorithms' maps but shared by every instance of this class; only
	 * keys matter.
	 */
	private static Map abonents = new HashMap( 50 );
	private BannerSort  bannerSort = new BannerSort();

	public byte[] getLikelyBanner(byte[] abonentNumber,
								  int banner_site,
								  byte [] shortService,
								  int src,
								  int codeBlock,
                                  int encoding,
                                  TransactionInfo ti)
	{

		byte   retval[]                     = null;
		int    size                         = 0;
		Service ser                         = null;
		Abonent abo                         = null;
		ArrayList serviceForAbonent         = null;
		ClickCounter ca_operator            = null;
		ClickCounter ca_serviceForAbo       = null;
		ClickCounter ca_bannerForAbo        = null;
		Restriction restrOperator           = null;
		Restriction restr                   = null;
		Banner ban                          = null;

		boolean inProgress = false;
		String abonentNumberS = decodeASCII( abonentNumber );

		synchronized ( abonents )   {
			if( abonents.containsKey( abonentNumberS ) ) {
				inProgress = true;
			}    else {
				abonents.put( abonentNumberS, null );
			}
		}

		if( inProgress ) {
			return retval;
		}

		try       {
			long currentTime = Times.current_time();
			long current_time_sec = Times.current_timestamp();

			Operator operator = dataAPI.getOperator( PREFIX );
			if( operator == null )    {
				return retval;
			}

			restrOperator = operator.getRestriction();
			if( restrOperator.isPeriodRestriction() ) {
				if( !checkTime( restrOperator, currentTime ) ) {
					return retval;
				}
			}

			String serviceName = decodeASCII( shortService );

			ser = dataAPI.getService( serviceName, currentTime );
			if(ser == null) {
				return retval;
			}

			if( ser.getState() != 1 ) {
				return retval;
			}

			restr = ser.getRestriction();
			if(restr.isPeriodRestriction() ) {
				if( !checkTime( restr, currentTime ) ) {
					return retval;
				}
			}

			// The lookup comes after the service because it needs both service and operator; a
			// missing abonent ends the request.
			abo = dataAPI.getAbonent( abonentNumberS, ser, operator );
			if(abo == null) {
				return retval;
  		    }

			// Operator counters are loaded and checked only when the operator restricts counters;
			// otherwise ca_operator stays null and is never increased.
			if( restrOperator.isCountersRestriction() )   {
				ca_operator = abo.getOperatorClickCounter();
				if( !checkClickCounter( ca_operator, restrOperator, current_time_sec ) ) {
					return retval;
				}
			}

			// If the service period cap is reached, serviceForAbonent stays null and no banner is
			// chosen.
			if( restr.isCountersRestriction() )   {
				  ca_serviceForAbo = abo.getServiceClickCounter();
				  if( checkClickCounter( ca_serviceForAbo, restr, current_time_sec ) ) {
					  serviceForAbonent =  (ArrayList) dataAPI.getBannersWithClicks( ser.getName(), abo );
			  }
			} else {
				 serviceForAbonent =  (ArrayList) dataAPI.getBannersWithClicks( ser.getName(), abo );
			}

			if( serviceForAbonent != null ) {
				size = serviceForAbonent.size();
				Banner b;
				Restriction rb;
				ClickCounter cc;
				// In place, least used share of max count first.
				Collections.sort( serviceForAbonent, bannerSort );

				for(int t = 0; t < size ; t++ ) {
				  b = (Banner) serviceForAbonent.get(t);
				  int state = b.getState( );

				if( state != 1 ) {
				   continue;
				 }

				 rb = b.getRestriction();
				 if( rb.isPeriodRestriction() ) {
				   if( !checkTime( rb, currentTime ) ) {
					 continue;
				   }
				 }

				 if( !chekMaxLen( b, encoding, codeBlock ) ) {
					 continue;
				 }

				 // The list comes from getBannersWithClicks, so the abonent's counter for this
				 // banner is read from the banner itself.
				 cc = b.getClick();

				 // No counter restriction: take the banner and leave ca_bannerForAbo null, which
				 // the update below skips.
				 if( !rb.isCountersRestriction() ) {
				   ban = b;
				   ca_bannerForAbo = null;
				   break;
				 }
				  if( checkClickCounter( cc, rb, current_time_sec ) ) {
					  ban = b;
					  ca_bannerForAbo = cc;
					  break;
			  }
			}
		  }
		  if( ban != null )   {
             Restriction rr = ban.getRestriction();
             if( rr.isCountersRestriction() ) {
			   dataAPI.increaseClickCounter( ca_bannerForAbo );
             }
             if( restr.isCountersRestriction() ) {
			   dataAPI.increaseClickCounter( ca_serviceForAbo );
             }
             if( restrOperator.isCountersRestriction() ) {
			   dataAPI.increaseClickCounter( ca_operator );
             }

			dataAPI.incrementObjectCounter( ban, current_time_sec );
			dataAPI.incrementObjectCounter( operator, current_time_sec );
			dataAPI.incrementObjectCounter( ser, current_time_sec );

			dataAPI.addQuery( abonentNumberS, ser, ban, codeBlock, encoding, 10000000L, operator, currentTime, src );
            dataAPI.addToLog( abonentNumberS, ser, ban, codeBlock, encoding, 10000000L, operator, currentTime, src );

			retval = ban.getText( encoding );

            // Filled only on success, so a null return leaves ti unchanged.
            ti.setAbonentNumber(abonentNumber);
            ti.setAbonentId( abo.getAbonentId() );
            ti.setBannerId( ban.getBannerId() );
            ti.setServiceName( shortService );
            ti.setServiceId( ser.getServiceId() );
            ti.setBannerShortName( ban.getShortName() );
            ti.ban = ban;

		}
	  }	finally   {
        synchronized ( abonents )   {
            abonents.remove( abonentNumberS );
        }
	  }

	return retval;
	}


	class BannerSort implements Comparator {

		public int compare(Object ban1, Object ban2) {

			float r1,r2;
			Restriction restr1 = ((Banner)ban1).getRestriction();
			Restriction restr2 = ((Banner)ban2).getRestriction();

		   // Ascending by currentCount/(maxCount+1); the +1 keeps a max count of 0 from dividing
		   // by zero. Example: 3/(9+1)=0.3 sorts before 6/(9+1)=0.6.
		   r1 = ( (float)restr1.getCurrentCount() / (float)( restr1.getMaxCount()+1 ) );
		   r2 = ( (float)restr2.getCurrentCount() / (restr2.getMaxCount()+1 ) );
		   if(r1 < r2) return -1;
		   else
			   if(r1 > r2) return 1;
			   else return 0;
		}

	}


}
