/*
 * Picks one banner text for an abonent's request to a service, applying operator, service and
 * banner restrictions, and records the impression. A static map marks abonent numbers with a
 * request running, so a concurrent request for the same number returns null at once; finally
 * clears the mark on every exit. The operator comes from the fixed PREFIX and the abonent must
 * already exist. The service's banners are sorted by usage ratio and scanned for the first that
 * passes time, length and counter checks. Counters, query and log change only when a banner is
 * chosen.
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

public class AlgorithmPrototype extends Algorithm
{
    private final String PREFIX ="75555";
    /**
     * Shared by every instance of this class and locked on itself; the values are always null and
     * only the keys matter.
     */
    private static Map abonents = new HashMap( 50 );
    private BannerSort bannerSort = new BannerSort();

    public byte[] getLikelyBanner( byte[] abonentNumber,
                                   int banner_site,
                                   byte [] shortService,
                                   int src,
                                   int codeBlock,
                                   int encoding,
                                   TransactionInfo ti )
    {
        byte retval[]                       = null;
        int size                            = 0;
        Service ser                         = null;
        Abonent abo                         = null;
        ArrayList serviceForAbonent         = null;
        ClickCounter ca_operator            = null;
        ClickCounter ca_serviceForAbo       = null;
        ClickCounter ca_bannerForAbo        = null;
        Restriction restr                   = null;
        Banner ban                          = null;

        boolean inProgress = false;
        String abonentNumberS = decodeASCII( abonentNumber );

        // Test and insert happen under one lock, so two threads cannot both claim the same number.
        synchronized ( abonents )   {
            if( abonents.containsKey( abonentNumberS ) ) {
                inProgress = true;
            }    else {
                abonents.put(abonentNumberS,null);
            }
        }

        if( inProgress ) {
            return retval;
        }

        try {
            // currentTime drives service lookup, time windows, click-counter periods and the query
            // record; current_time_sec feeds only the object counters.
            long currentTime = Times.current_time();
            long current_time_sec = Times.current_timestamp();

            Operator operator = dataAPI.getOperator(PREFIX);
            if(operator == null)    {
                return retval;
            }

            restr = operator.getRestriction();
            if(restr.isPeriodRestriction() ) {
                if( !checkTime( restr, currentTime ) ) {
                    return retval;
                }
            }

            abo = dataAPI.getAbonent( abonentNumberS );
            if(abo != null) {
                ca_operator = dataAPI.getClickCounter( operator, abo );
            } else {
                return retval;
            }

            // ca_operator is fetched for every existing abonent and is increased on success even
            // without a counter restriction; only the check is conditional.
            if( restr.isCountersRestriction() )  {
                if( !checkClickCounter( ca_operator, restr, currentTime ) ) {
                    return retval;
                }
            }

            String serviceName = decodeASCII( shortService );

            ser = dataAPI.getService( serviceName, currentTime );
            if(ser == null) {
                return retval;
            }



            restr = ser.getRestriction();
            if( restr.isPeriodRestriction() ) {
                if( !checkTime( restr, currentTime ) ) {
                    return retval;
                }
            }

            ca_serviceForAbo = dataAPI.getClickCounter( ser, abo );
            if( restr.isCountersRestriction() )  {
                if( !checkClickCounter( ca_serviceForAbo, restr, currentTime ) ) {
                    return retval;
                }
            }
            serviceForAbonent = (ArrayList) dataAPI.getBanners( ser.getName() );

            if( serviceForAbonent != null ) {
                size = serviceForAbonent.size();
                Banner b;
                Restriction rb;
                ClickCounter cc;
                // Sorted in place so that the banner with the smallest used share of its max count
                // is tried first.
                Collections.sort(serviceForAbonent,bannerSort);

                for(int t = 0; t < size ; t++ ) {
                    b = (Banner) serviceForAbonent.get(t);
                    rb = b.getRestriction();
                    if( rb.isPeriodRestriction() ) {
                        if( !checkTime( rb, currentTime ) ) {
                            continue;
                        }
                    }

                    // codeBlock serves as the text length, so a banner stays only when codeBlock
                    // reaches its capacity for the encoding.
                    if( !chekMaxLen(b, encoding, codeBlock) ) {
                        continue;
                    }


                    cc = dataAPI.getClickCounter( b, abo );

                    // Without a counter restriction the banner is taken at once; cc is still
                    // fetched and later increased.
                    if( !rb.isCountersRestriction() || checkClickCounter( cc, rb, currentTime ) ) {
                        ban = b;
                        ca_bannerForAbo = cc;
                        break;
                    }
                }
            }

            // With no banner list or no banner passing, retval stays null and no counter is
            // touched.
            if( ban != null )   {
                dataAPI.increaseClickCounter( ca_bannerForAbo );
                dataAPI.increaseClickCounter( ca_serviceForAbo );
                dataAPI.increaseClickCounter( ca_operator );

                dataAPI.incrementObjectCounter( ban, current_time_sec );
                dataAPI.incrementObjectCounter( operator, current_time_sec );
                dataAPI.incrementObjectCounter( ser, current_time_sec );

                dataAPI.addQuery( abonentNumberS, ser, ban, codeBlock, encoding, 10000000L, operator, currentTime, src );
                dataAPI.addToLog( abonentNumberS, ser, ban, codeBlock, encoding, 10000000L, operator, currentTime, src );

                retval = ban.getText( encoding );
                // Only ti.ban is set here; the other transaction fields keep whatever the caller
                // put in them.
                ti.ban = ban;
            }
        }    finally   {
            // Runs on every return, including early ones and exceptions, so the number can be
            // served again.
            synchronized ( abonents )   {
                abonents.remove( abonentNumberS );
            }
        }

        return retval;
    }

    class BannerSort implements Comparator {

        /**
         * Ascending by currentCount/maxCount: 2/10=0.2 sorts before 5/10=0.5. Float.compare places
         * NaN, from 0/0, after every other value.
         */
        public int compare(Object ban1, Object ban2) {

            float r1,r2;
            Restriction restr1 = ((Banner)ban1).getRestriction();
            Restriction restr2 = ((Banner)ban2).getRestriction();

            r1 = ( (float)restr1.getCurrentCount() / (float)restr1.getMaxCount() );
            r2 = ( (float)restr2.getCurrentCount() / (float)restr2.getMaxCount() );
            return Float.compare( r1, r2 );
        }

    }
}
