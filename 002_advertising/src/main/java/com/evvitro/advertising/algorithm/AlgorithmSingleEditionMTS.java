/*
 * Picks a banner for a service request without any operator or stored abonent record. The static
 * in-progress map rejects a concurrent request for the same number and is cleared in finally. The
 * service state, time window and optional per-period counter are checked first. Banners are then
 * ranked by priority, cost and usage, and the first with state 1, a fitting length and room under
 * its lifetime max count is chosen. Success increments the service counter and the banner and
 * service object counters, records query and log with a null operator, and fills the transaction
 * info.
 */
package com.evvitro.advertising.algorithm;

import com.evvitro.advertising.dataobjects.Abonent;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;
import com.evvitro.advertising.util.Times;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AlgorithmSingleEditionMTS extends Algorithm    {
	private static Map abonents = new HashMap( 50 );
	private Comparator bannerSort  = new BannerSortBySRCPriority();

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
		ArrayList banners                   =   null;
		ClickCounter ca_serviceForAbo       = null;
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

		String serviceName = decodeASCII( shortService );

        ser = dataAPI.getService( serviceName, currentTime );
        if(ser == null) {
            return retval;
        }

        if( ser.getState() != 1 ) {
          return retval;
        }

        restr = ser.getRestriction();
        if( restr.isPeriodRestriction() ) {
          if( !checkTime( restr, currentTime ) ) {
           return retval;
          }
        }

        // Only the number is set; the service click counter is then fetched for this bare object.
        abo = new Abonent();
        abo.setAbonentNumber(abonentNumberS);

        if( restr.isCountersRestriction() )   {
             ca_serviceForAbo = dataAPI.getClickCounter( ser, abo );
                 // A reached service cap leaves banners null, so nothing is served.
                 if( checkClickCounter( ca_serviceForAbo, restr, current_time_sec ) ) {
                      banners = (ArrayList) dataAPI.getBanners( ser.getName() );
              }
        } else {
             banners = (ArrayList) dataAPI.getBanners( ser.getName() );
        }


        if( banners != null ) {
                size = banners.size();
                Banner b;
                Collections.sort( banners, bannerSort );

            for(int t = 0; t < size ; t++ ) {
                b = (Banner) banners.get(t);
                if( b.getState() != 1 ) {
                    continue;
                }
                if( !chekMaxLen( b, encoding, codeBlock ) ) {
                    continue;
                }

                // Uses the banner's overall max count rather than a per-abonent counter; a
                // negative max means unlimited.
                if( !checkCurrentCount( b.getRestriction() ) ) {
                    continue;
                }

                ban = b;
                break;
            }
          }

         if( ban != null )   {
          if( restr.isCountersRestriction() ) {
                dataAPI.increaseClickCounter( ca_serviceForAbo );
          }

          dataAPI.incrementObjectCounter( ban, current_time_sec );
          dataAPI.incrementObjectCounter( ser, current_time_sec );
          // The operator argument is null because none is loaded.
          dataAPI.addQuery( abonentNumberS, ser, ban, codeBlock, encoding, 10000000L,
                            null, currentTime, src );

          retval = ban.getText( encoding );

          dataAPI.addToLog( abonentNumberS, ser, ban, codeBlock, encoding, 10000000L,
                            null, currentTime, src );

          ti.ban = ban;
          ti.setAbonentNumber(abonentNumber);
          ti.setAbonentId( abo.getAbonentId() );
          ti.setBannerId( ban.getBannerId() );
          ti.setServiceName( shortService );
          ti.setServiceId( ser.getServiceId() );
          ti.setBannerShortName( ban.getShortName() );
          }
	} finally   {
    synchronized ( abonents )   {
        abonents.remove( abonentNumberS );
    }
	}

	return retval;
	}


	class BannerSortBySRCPriority implements Comparator {

		public int compare(Object ban1, Object ban2) {

			float r1,r2;
			Restriction restr1 = ((Banner)ban1).getRestriction();
            int prior = ((Banner)ban1).getPriority() + 1;
            float prise = ((Banner)ban1).getTotalCost() + 1;
			Restriction restr2 = ((Banner)ban2).getRestriction();
            int prior2 = ((Banner)ban2).getPriority() + 1;
            float prise2 = ((Banner)ban2).getTotalCost() + 1;


           // Score is 10*(priority+1)*((totalCost+1)/(currentCount+1)), higher first. Example:
           // priority 2, cost 4, count 4 scores 30, while priority 0, cost 9, count 0 scores 100
           // and sorts ahead. The +1 terms stop a zero priority or cost from zeroing the score and
           // a zero count from dividing by zero.
           r1 = 10 * prior * ( prise / ( restr1.getCurrentCount() + 1 ));
           r2 = 10 * prior2 * ( prise2 / ( restr2.getCurrentCount() + 1 ));


           if(r1 < r2) return 1;
		   else
               if(r1 > r2) return -1;
               else return 0;
		}
	}
}
