/*
 * Base class for banner-selection algorithms. It holds the data API set by init and supplies the
 * restriction checks and comparisons that subclasses use when getLikelyBanner picks a banner. The
 * checks compare a Restriction's counts, time bounds and periods with the current request, and a
 * negative limit means no limit. analyzeErrInfo reverses the counting for a failed delivery by
 * decrementing the banner, service and click counters and logging the transaction. init must
 * succeed before any method that calls dataAPI, since the field starts as null.
 */
package com.evvitro.advertising.algorithm;

import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;

import org.apache.log4j.Logger;


public abstract class Algorithm implements IAlgorithm
{
	protected static Logger logger = org.apache.log4j.Logger.getLogger (Algorithm.class);
	protected IDataAPI dataAPI = null;
	
	/**
	 * Widens each byte to one char in U+0000..U+00FF.
	 */
	public String decodeASCII(byte[] source)
	{
		int len = source.length;
		char []cbs = new char [len];
		for (int i=0; i<len; i++)
		{
			cbs[i] = (char)(source[i] & 0xff);
		}
		return new String (cbs, 0, len);
	}
	
	public abstract byte[] getLikelyBanner(byte[] abonentNumber, int abonentLength, byte[] serviceName, int transportType, int banerLen , int charsetAvail, TransactionInfo ti);
	
	/**
	 * Returns true when the banner's text length for the requested charset fits in banerLen.
	 * UTF16BE uses the UTF-16 length and both GSM charsets use the GSM7 length. Any other charset
	 * value returns false.
	 */
	public boolean chekMaxLen(Banner ban, int charsetAvail , int banerLen)
	{
		switch (charsetAvail)
		{
		case Banner.UTF16BE:	if (banerLen>=ban.getUTF16_LEN())	return true; else return false;
		case Banner.GSMSMS:	if (banerLen>=ban.getGSM7_LEN())	return true; else return false;
		case Banner.GSMUSSD:	if (banerLen>=ban.getGSM7_LEN())	return true; else return false;
		}
		return false;
	}
	
	public int checkPrices(Banner ban1, Banner ban2)
	{
		// The weight is per-click cost times total cost. The method returns -1, 1 or 0 like a
		// comparator, so the smaller product sorts first.
		float val1 = ban1.getPerClickCost()*ban1.getTotalCost();
		float val2 = ban2.getPerClickCost()*ban2.getTotalCost();
		if(val1<val2)
			return -1;
		if(val1>val2)
			return 1;
		return 0;
	}
	
	public int choiceForShow(Restriction rest1,Restriction rest2)
	{
		// Ratio of shown count to maximum: 3/10 = 0.3 ranks before 5/10 = 0.5. The division is in
		// float, so a zero maximum gives Infinity or NaN instead of an exception, and NaN compares
		// as 0.
		float val1 = (float)rest1.getCurrentCount()/rest1.getMaxCount();
		float val2 = (float)rest2.getCurrentCount()/rest2.getMaxCount();
		if(val1<val2)
			return -1;
		if(val1>val2)
			return 1;
		return 0;
	}
	
	public boolean checkCount(Restriction res)
	{
		// A negative maximum means unlimited. Otherwise the result is true only while the period
		// count is strictly below the maximum, so a maximum of 0 refuses every request.
		if ( res.getMaxCountForPeriod() < 0 ) return true;
		if ( res.getMaxCountForPeriod() > res.getCountForPeriod() )
			return true;
			else return false;
	}
	
	public boolean checkCurrentCount(Restriction res)
	{
		if ( res.getMaxCount() < 0 ) return true;
		if ( res.getMaxCount() > res.getCurrentCount() )
			return true;
			else return false;
	}
	
	public boolean checkPeriod(Restriction res, long time)
	{
		// If the clock is more than 5 seconds behind the stored last click time, that time is
		// cleared to 0, so the period check passes instead of blocking until the clock catches up.
		if(time<res.getLastClickTime()-5*1000)
			res.setLastClickTime(0);
		if( time >= res.getLastClickTime()+res.getPeriodBetween() )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public boolean checkTime(Restriction res, long time)
	{
		// Both bounds are inclusive.
		if( (time>=res.getBeginTime())&&(time<=res.getEndTime()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public boolean checkClickCounter(ClickCounter counter, Restriction res, long time)
	{
		// When the counter's period has ended, a new period starts that lasts getPeriod hours from
		// time, with the counter set to -1, and the request is allowed. Period 2 gives time +
		// 7,200,000 ms. Inside a period, the request is refused once the counter reaches a
		// non-negative period maximum.
		if(counter.getEndPeriod()<time)
		{
			counter.setClickCounter(-1);
			counter.setEndPeriod(time+res.getPeriod()*1000*3600);
		}
		else
		{
			if(res.getMaxCountForPeriod()>=0 && counter.getClickCounter()>=res.getMaxCountForPeriod())
				return false;
		}
		return true;
	}
	public boolean checkClickCounterMaxCount(ClickCounter counter, Restriction res)
	{
		// A negative getMaxCount skips the check. The counter is otherwise compared with
		// getMaxCount.
		if(res.getMaxCount()<0)
			return true;
		if(counter.getClickCounter()<res.getMaxCount())
			return true;
		return false;
	}
	
	public IDataAPI getDataAPI() {
		return dataAPI;
	}

	public boolean init(IDataAPI dataAPIinst)
	{
		// A null argument is rejected and any previously set API is kept.
		if (dataAPIinst == null)
			return false;
		dataAPI = dataAPIinst;
		return true;
	}
	
	public int analyzeErrInfo(TransactionInfo info)
	{
			// The banner and service are built from the ids in info, with fresh Restriction
			// objects, instead of being loaded through the data API.
			Banner banner=new Banner();
			
			banner.setObjectId(info.getBannerId());
			banner.setRestriction(new Restriction());
			
			Service service=new Service();
			
			service.setName(info.getServiceNameString());
			service.setObjectId(info.getServiceId());
			service.setRestriction(new Restriction());

			dataAPI.decrementObjectCounter(banner);
			dataAPI.decrementObjectCounter(service);
			
			ClickCounter clickCounter = new ClickCounter(0,0L,service,info.getAbonentNumberString(),info.getAbonentId());
			int sc=dataAPI.decrementClickCounter(clickCounter);
			dataAPI.addToLog2(info);
			
			// The built banner is stored back on info. The return value is whatever
			// decrementClickCounter reports.
			info.ban=banner;
			
			return sc;
	}
}
