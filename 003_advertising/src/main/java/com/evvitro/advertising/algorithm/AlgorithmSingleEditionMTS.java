/*
 * Chooses one banner for a request to a named service and returns its text in the requested
 * charset, or null. getLikelyBanner loads the service and checks its state, its time window and
 * the abonent's click counter. It then sorts the service's banners by weight and takes the first
 * activated one that fits the length and is under its total limit. On success it updates the
 * counters, records the query and the log entry, and fills the TransactionInfo. A static map keyed
 * by abonent number lets only one request per abonent run at a time across all instances.
 */
package com.evvitro.advertising.algorithm;

import com.evvitro.advertising.dataapi.IDataObject;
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

public class AlgorithmSingleEditionMTS extends Algorithm
{
	private Comparator bannerSort = new BannerSortBySRCPriority();
	/**
	 * Shared by every instance, it holds the abonent numbers whose requests are in progress. The
	 * values are unused.
	 */
	private static Map abonents = new HashMap(50);

	// orders banners by descending weight
	class BannerSortBySRCPriority implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			Banner b1 = (Banner)o1; 
			// Weight is (priority+1)*10*(1+totalCost)/(currentCount+1). Priority 1, cost 4 and 9
			// shows give 2*10*5/10 = 10, so banners shown more often move down the list.
			float b1p = (b1.getPriority()+1)*10*((1.0F+b1.getTotalCost())/(b1.getRestriction().getCurrentCount()+1));
			Banner b2 = (Banner)o2; 
			float b2p = (b2.getPriority()+1)*10*((1.0F+b2.getTotalCost())/(b2.getRestriction().getCurrentCount()+1));
			if(b1p<b2p)
				return 1;
			if(b1p>b2p)
				return -1;
			return 0;
		}
	}

	public byte[] getLikelyBanner(byte[] abonentNumber, int abonentLength, byte[] serviceName, int transportType, int banerLen , int charsetAvail, TransactionInfo ti)
	{
		ArrayList banners = null;
		byte[] resultbytes = null;
		Banner banner = null;
		Abonent abonent = null;
		
		ClickCounter counter = null;   

		String s = decodeASCII(abonentNumber);
		// rejects a request while another one from the same abonent is still being processed
		boolean wait=false;
		// The check and the insert share one lock, so two simultaneous requests for the same
		// number cannot both pass.
		synchronized (abonents)
		{
			if(abonents.containsKey(s))
				wait=true;
			else
				abonents.put(s, null);
		}
		if(wait)
		{
			logger.error("fast req:"+s);
			return null;
		}
		
		// Every exit after the number was registered goes through finally, which removes the
		// number again.
		try
		{
			
			// dateStart drives the click counter period and the object counters. currentTime
			// drives the service time window and the query and log records.
			long dateStart = Times.current_timestamp();
			long currentTime = Times.current_time();

			String serviceName_str = decodeASCII(serviceName);

			Service service = dataAPI.getService(serviceName_str, currentTime);
				
			if (service == null)
			{
				return resultbytes;
			}
			
			if (service.getState() != IDataObject.STATE_ACTIVATED)
				return resultbytes;
			
				Restriction serviceRest = service.getRestriction();
				// Without a period restriction the time window is skipped. Outside the window,
				// banners stays null and null is returned.
				if (serviceRest.isPeriodRestriction() == false || checkTime(serviceRest, currentTime))
				{
					abonent = new Abonent();
					abonent.setAbonentNumber(s);
					if (serviceRest.isCountersRestriction())
					{
						counter = dataAPI.getClickCounter(service, abonent);
						
						// A refused counter leaves banners null.
						if (checkClickCounter(counter, serviceRest, dateStart))
						{
							banners = (ArrayList)dataAPI.getBanners(service.getName());
						}
					}
					else
					{
						banners = (ArrayList)dataAPI.getBanners(service.getName());
					}

				}
				
				if (banners != null)
				{
					int count = banners.size();
					Banner currentBanner = null;
					
					// Sorts the list from getBanners in place, heaviest banner first.
					Collections.sort(banners, bannerSort);
					
					for (int i=0;i<count;i++)
					{
						currentBanner = (Banner)banners.get(i);
						if ((currentBanner.getState() == IDataObject.STATE_ACTIVATED) && (chekMaxLen(currentBanner, charsetAvail , banerLen)))
						{
							if (checkCurrentCount(currentBanner.getRestriction()))
							{
								banner = currentBanner;
								break;
							}
						}					
					}
				}	
			if(banner!=null)
			{
				// counter is non-null here because it was fetched under the same
				// isCountersRestriction condition.
				if(service.getRestriction().isCountersRestriction())
				{
					dataAPI.increaseClickCounter(counter);
				}
				
				dataAPI.incrementObjectCounter(banner, dateStart);
				dataAPI.incrementObjectCounter(service, dateStart);
				
				dataAPI.addQuery(s, service, banner, banerLen, charsetAvail, 10000000L, null, currentTime, transportType);
				
				resultbytes = banner.getText(charsetAvail);
				dataAPI.addToLog(s, service, banner, banerLen, charsetAvail, 10000000L, null, currentTime, transportType);
				// ti receives the banner, service and abonent ids that analyzeErrInfo reads to
				// reverse these counts.
				ti.ban=banner;
				ti.setAbonentNumber(abonentNumber);
				ti.setAbonentId(abonent.getAbonentId());
				ti.setBannerId(banner.getBannerId());
				ti.setServiceName(serviceName);
				ti.setServiceId(service.getServiceId());
				ti.setBannerShortName(banner.getShortName());
			}
			
		}
	    finally
	    {
			synchronized (abonents)
			{
				abonents.remove(s);
			}
	    }
			return resultbytes;
	}

}
