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
import java.util.HashMap;
import java.util.Map;

public class AlgorithmSingleEditionMTS3 extends Algorithm
{

	private static Map abonents = new HashMap(50);
	
	
	/**
	 * Candidates are banners in state 1 that fit the length and are under their total limit, and
	 * null is returned when none qualify. Each gets rediness slots in list order; priorities 4 and
	 * 8 give priorityUnit 2, div 6 and slots [0,2) and [2,6).
	 */
	private Banner getBannerFromList(ArrayList banners, Service service,int charsetAvail, int banerLen)
	{
		Banner banner=null;
		Banner currentBanner=null;
		float priorityUnit=Float.MAX_VALUE;
		float sum=0;
		
		int count = banners.size();
		ArrayList candidates=new ArrayList(count);
		
		
		for (int i=0;i<count;i++)
		{
			currentBanner = (Banner)banners.get(i);
			if ((currentBanner.getState() == IDataObject.STATE_ACTIVATED) && (chekMaxLen(currentBanner, charsetAvail , banerLen)))
			{
				if (checkCurrentCount(currentBanner.getRestriction()))
				{
					
					float prio=currentBanner.getPriority_K1();
					sum+=prio;
					candidates.add(currentBanner);
					if(prio<priorityUnit)
						priorityUnit=prio;
				}					
			}					
		}
		if(priorityUnit==Float.MAX_VALUE)
		{
			return banner;
		}
		if(sum==0)
		{
			return (Banner)candidates.get(service.getRestriction().getCurrentCount()%candidates.size());
		}
		priorityUnit/=2;
		
		// div is the sum of priorities measured in units of priorityUnit.
		int div=Math.round(sum/priorityUnit);
		
		// the service's request counter selects a slot; each banner owns a range of slots proportional to its priority
		int serviceCount=service.getRestriction().getCurrentCount();
		// slot runs 0..div-1 as the service's count grows; count 7 with div 6 gives 1, which lands
		// in the first banner's slots.
		int slot=serviceCount%div;
		int iter=0;
		
		count=candidates.size();
		
		for(int i=0;i<count;i++)
		{
			int rediness=(int)Math.round(((Banner)candidates.get(i)).getPriority_K1()/priorityUnit);
			
			int prev=iter;
			iter+=rediness;
			if(slot>=prev && slot<iter)
			{
				banner=(Banner)candidates.get(i);
				serviceCount++;
				break;
			}
		}
		
		return banner;
	}
	/**
	 * Same request flow as AlgorithmSingleEditionMTS; only the banner choice differs.
	 */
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
		// The check and the insert share one lock, so concurrent requests from one abonent cannot
		// both pass.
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
		
		try
		{
			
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
				if (serviceRest.isPeriodRestriction() == false || checkTime(serviceRest, currentTime))
				{
					abonent = new Abonent();
					abonent.setAbonentNumber(s);
					if (serviceRest.isCountersRestriction())
					{
						counter = dataAPI.getClickCounter(service, abonent);
						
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
					banner=getBannerFromList(banners, service,charsetAvail , banerLen);
				}	
			if(banner!=null)
			{
				if(service.getRestriction().isCountersRestriction())
				{
					dataAPI.increaseClickCounter(counter);
				}
				
				dataAPI.incrementObjectCounter(banner, dateStart);
				dataAPI.incrementObjectCounter(service, dateStart);
				
				dataAPI.addQuery(s, service, banner, banerLen, charsetAvail, 10000000L, null, currentTime, transportType);
				
				resultbytes = banner.getText(charsetAvail);
				dataAPI.addToLog(s, service, banner, banerLen, charsetAvail, 10000000L, null, currentTime, transportType);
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
			// Frees the abonent slot on every exit, including early returns and exceptions.
			synchronized (abonents)
			{
				abonents.remove(s);
			}
	    }
			return resultbytes;
	}
}
