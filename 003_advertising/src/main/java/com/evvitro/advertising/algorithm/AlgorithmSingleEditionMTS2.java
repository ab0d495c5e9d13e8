/*
 * Uses the same request flow as the sorted-list variant, but getBannerFromList spreads shows among
 * banners in proportion to priority_K1 and favours banners whose deliveries failed. analyzeErrInfo
 * records each failure in pendingRepeats, and the next selection that finds that banner eligible
 * returns it at once and uses up one repeat. Otherwise each candidate gets a cycle length from its
 * priority. A per-service flag in servicFlag then alternates between taking the banner furthest
 * from finishing its cycle and the one closest to finishing it. servicFlag and pendingRepeats
 * belong to each instance, while abonents is static and shared.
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
import java.util.HashMap;
import java.util.Map;

public class AlgorithmSingleEditionMTS2 extends Algorithm
{
	/**
	 * Maps a service name to its mode: FALSE selects the largest remaining cycle and TRUE the
	 * smallest. Entries are created on first use.
	 */
	private HashMap servicFlag = new HashMap(50);
	// banner id -> number of failed deliveries still to be repeated
	private HashMap pendingRepeats = new HashMap();
	private static Map abonents = new HashMap(50);
	
	
	@Override
	public int analyzeErrInfo(TransactionInfo info) {
		
		// The superclass reverses the counters first, and the repeat is queued whatever it
		// returns.
		int ret=super.analyzeErrInfo(info);
		addPendingRepeat(info.getBannerId());
		return ret;
	}

	/**
	 * Raises the banner's pending count, starting at 1. Integer is immutable, so a new value is
	 * stored each time.
	 */
	private void addPendingRepeat(int bannerID)
	{
		Integer bid = new Integer(bannerID);
		synchronized(pendingRepeats)
		{
		Integer count=(Integer)pendingRepeats.get(bid);
		if(count!=null)
		{
			count=new Integer(count.intValue()+1);
			pendingRepeats.put(bid,count);
		}
		else
		{
			pendingRepeats.put(bid,new Integer(1));
		}
		}
	}
	
	/**
	 * When a repeat is pending, it decrements the count and returns true, removing the entry at
	 * zero. Otherwise it returns false and changes nothing.
	 */
	private boolean takePendingRepeat(int bannerId)
	{
		Integer bid = new Integer(bannerId);
		
		synchronized(pendingRepeats)
		{
		Integer count=(Integer)pendingRepeats.get(bid);
		if(count!=null)
		{
			count=new Integer(count.intValue()-1);
			if(count.intValue()==0)
				pendingRepeats.remove(bid);
			else
				pendingRepeats.put(bid,count);
			return true;
		}
		}
		
		return false;
	}
	
	private Banner getBannerFromList(ArrayList banners, Service service,int charsetAvail, int banerLen)
	{
		Banner banner=null;
		Banner currentBanner=null;
		// Float.MAX_VALUE stays unchanged only when no banner qualifies, and the method then
		// returns null.
		float priorityUnit=Float.MAX_VALUE;
		
		int count = banners.size();
		ArrayList candidates=new ArrayList(count);
		for (int i=0;i<count;i++)
		{
			currentBanner = (Banner)banners.get(i);
			if ((currentBanner.getState() == IDataObject.STATE_ACTIVATED) && (chekMaxLen(currentBanner, charsetAvail , banerLen)))
			{
				if (checkCurrentCount(currentBanner.getRestriction()))
				{
					// A pending repeat wins at once, before later banners are examined, so list
					// order decides between several banners that have repeats.
					if(takePendingRepeat(currentBanner.getBannerId()))
							return currentBanner;
					
					float prio=currentBanner.getPriority_K1();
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
		// priorityUnit becomes half the smallest priority_K1, so the lowest-priority candidate gets a
		// cycle of 2; priorities 4 and 8 give cycles 2 and 4.
		priorityUnit /=2;

		count=candidates.size();
		
		int maxRest=Integer.MIN_VALUE;
		int maxDiv=Integer.MAX_VALUE;
		Banner bmaxRest=null;
		
		int minRest=Integer.MAX_VALUE;
		int minDiv=Integer.MIN_VALUE;
		Banner bminRest=null;
		
		int countOne=0;
		
		// each banner gets a cycle length proportional to its priority; pick the banners with the largest and smallest remainder of the cycle
		for(int i=0;i<count;i++)
		{
			{
				// rediness is the cycle length, at least 1. rest is the number of shows left in
				// the current cycle, counting down from rediness to 1. A cycle of 4 with 9 shows
				// gives rest 4 - 1 = 3.
				int rediness=(int)Math.round(((Banner)candidates.get(i)).getPriority_K1()/priorityUnit);
				if(rediness<1) rediness=1;
				int rest=rediness-(((Banner)candidates.get(i)).getRestriction().getCurrentCount()%rediness);
				// countOne counts the candidates that have one show left, meaning they are at the
				// end of their cycle.
				if(rest==1) countOne++;
				
				if(rest>maxRest)
				{
					maxRest=rest;
					bmaxRest=(Banner)candidates.get(i);
				}
				else if(rest==maxRest)
				{
					// On a tie for the largest rest, this banner is taken when its cycle is
					// shorter than maxDiv. maxDiv is updated only here.
					if(maxDiv>rediness)
					{
						maxDiv=rediness;
						bmaxRest=(Banner)candidates.get(i);
					}
				}
				
				if(rest<minRest)
				{
					minRest=rest;
					bminRest=(Banner)candidates.get(i);
				}
				else if(rest==minRest)
				{
					// On a tie for the smallest rest, this banner is taken when its cycle is
					// longer than minDiv. minDiv is updated only here.
					if(minDiv<rediness)
					{
						minDiv=rediness;
						bminRest=(Banner)candidates.get(i);
					}
				}
			}
		}
		Boolean flag=null;
		synchronized (servicFlag)
		{
		 flag=(Boolean)servicFlag.get(service.getName());
		 if(flag==null)
		 {
			 flag=Boolean.FALSE;
			 servicFlag.put(service.getName(), flag);
		 }
		}
		// In FALSE mode it returns bmaxRest, unless every candidate is at rest 1; then it switches
		// to TRUE and returns bminRest.
		if(flag.booleanValue()==Boolean.FALSE.booleanValue())
		{
				
				if(candidates.size()==countOne)
				{
			synchronized(servicFlag)
			{
					servicFlag.put(service.getName(), Boolean.TRUE);
					return bminRest;
			}
				}
			return bmaxRest;
		}
		else
		{
			// In TRUE mode it returns bminRest, and it switches back to FALSE when exactly one
			// candidate is at rest 1.
			if(countOne==1)
			{
				synchronized(servicFlag)
				{
					servicFlag.put(service.getName(), Boolean.FALSE);
				}
			}
			return bminRest;
		}
	}
	/**
	 * Same flow as the sorted variant, except that the banner choice is delegated to
	 * getBannerFromList.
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
		// The check and the insert share one lock, so concurrent requests for the same number
		// cannot both proceed.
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
					// This may return a banner with a pending repeat, which uses up that repeat.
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
				// The banner id set on ti is the one analyzeErrInfo later queues as a repeat.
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
			// Runs on every exit, including the early null returns, so the abonent is never left
			// blocked.
			synchronized (abonents)
			{
				abonents.remove(s);
			}
	    }
			return resultbytes;
	}
}
