/*
 * Keeps a cached local-midnight instant so current_time can return milliseconds since the start of
 * the day; get_midnight both returns and refreshes that cache, and it is recomputed only when the
 * elapsed span leaves one day.
 */
package com.evvitro.advertising.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Times 
{
	public static final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	public static final SimpleDateFormat gmtdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ssZ");
	public static final SimpleDateFormat dayonlyformat = new SimpleDateFormat("dd.MM.yyyy");
	public static final SimpleDateFormat dfw = new SimpleDateFormat("yyyy-MM-dd'|'HH:mm:ss','SSS");

	
	// times
	private static long gmt_offset = Calendar.getInstance().getTimeZone().getOffset(0);
	private static long midnight = get_midnight();
	
	public static long current_time() 
	{
		long curTime = System.currentTimeMillis() - midnight;
		// If more than a day has passed, or the clock is before the cached midnight, midnight is
		// recomputed; the zone offset taken at the epoch is then subtracted, so in UTC+3 at 01:00
		// local the result is 3600000 - 10800000 = -7200000.
		if (curTime > 86400000 || curTime < 0)
		{
			midnight = get_midnight();
			curTime = System.currentTimeMillis() - midnight;
		}
		return curTime - gmt_offset;
	}

	public static long current_timestamp() 
	{
		return System.currentTimeMillis();
	}

	public static long get_midnight()
	{
	    Calendar calendar = Calendar.getInstance();
	    int year = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH);
	    int date = calendar.get(Calendar.DATE);
	    calendar.set(year, month, date, 0, 0, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	    midnight = calendar.getTimeInMillis();
	    return midnight;
	}

	public static void timezoneoffset_check_and_set()
	{
		get_midnight();
	}
}
