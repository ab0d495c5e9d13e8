/*
 * Shared base for banner-selection algorithms: it holds the data API passed to init and supplies
 * the checks that subclasses run before picking a banner. These checks cover text-length fit,
 * inclusive time windows, per-period and lifetime counters, plus comparisons on price and usage
 * ratio. Subclasses implement getLikelyBanner and apply these checks to the restrictions they
 * load. init must succeed before getLikelyBanner or analyzeErrInfo, because both use dataAPI.
 * analyzeErrInfo reverses the counting recorded for a transaction.
 */
package com.evvitro.advertising.algorithm;

import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;
import com.evvitro.advertising.util.Loggers;

import org.apache.log4j.Logger;

public abstract class Algorithm implements IAlgorithm    {
	protected static Logger logger = Loggers.loggerSERVER;
	protected IDataAPI              dataAPI     =   null;

    /**
     * Casts each byte straight to a char with no charset, so bytes 0 to 127 keep their ASCII value
     * and negative bytes become chars above 0xFF7F.
     */
    public String decodeASCII( byte b [] )   {
       String aa = null;
       char c [] = new char[ b.length ];
       for( int i=0; i < b.length; i++) {
      	 c[i] = (char) b[i];
       }
       aa = new String(c,0,c.length);
       return aa;
 	}

	// encoding: 1 - UTF-16, 2 and 3 - GSM 7-bit
	public boolean chekMaxLen( Banner ban, int encoding,int textLen) {

		// True when textLen is at least the banner's capacity for the encoding. Encodings 2 and 3
		// share the GSM 7-bit capacity, and any other value gives false. Example: UTF-16 capacity
		// 70 with textLen 70 returns true.
		switch (encoding)   {
			case 1:
				if(textLen >= ban.getUTF16_LEN() ) {
					return true;
				} else {
					return false;
				}

			case 2:
				if(textLen >= ban.getGSM7_LEN() ) {
					return true;
				} else {
					return false;
				}

			case 3:
				if(textLen >= ban.getGSM7_LEN() ) {
					return true;
				} else {
					return false;
				}

			default: return false;
		}

	}

	public int checkPrices( Banner ban1, Banner ban2 ) {
		float price1, price2;

		price1 = ban1.getPerClickCost() * ban1.getTotalCost();
		price2 = ban2.getPerClickCost() * ban2.getTotalCost();

		if( price1 < price2 ) return -1;
		else if( price1 > price2 ) return 1;
			else return 0;
	}

	public int choiceForShow( Restriction res1, Restriction res2 ) {

	float r1, r2;
		// Float division, so a zero max count yields Infinity, or NaN for 0/0; NaN makes both
		// comparisons false and the method returns 0.
		r1 = ( (float)res1.getCurrentCount() / res1.getMaxCount() );
		r2 = ( (float)res2.getCurrentCount() / res2.getMaxCount() );
	if( r1 < r2 ) return -1;
	else
		if( r1 > r2 ) return 1;
			else return 0;

	}

	public boolean checkCount( Restriction res ) {

		// A negative period cap means unlimited; otherwise the count must stay strictly below it,
		// so cap 5 with count 5 fails.
		if( res.getMaxCountForPeriod() < 0 ) {
			return true;
		}

		if( res.getMaxCountForPeriod() > res.getCountForPeriod() ) {
			return true;
		}

		return false;
	}

	public boolean checkCurrentCount( Restriction res ) {

		if( res.getMaxCount() < 0 ) {
			return true;
		}

		if( res.getMaxCount() > res.getCurrentCount() ) {
			return true;
		}

		return false;
	}

	/**
	 * Mutates res: a last click time more than 5000 ahead of timeNow is reset to 0 before the gap
	 * test. Example: last click 10000 and now 4000 trigger the reset, then the check passes when
	 * periodBetween is at most 4000.
	 */
	public boolean checkPeriod(  Restriction res, long timeNow ) {

		if( timeNow < ( res.getLastClickTime() - 5* 1000 ) )  {
			res.setLastClickTime( 0 );
		}

		if( ( timeNow ) >= ( res.getPeriodBetween() +  res.getLastClickTime() ) ) {
				return true;
		}

		return false;

	}

	public boolean checkTime(  Restriction res, long timeNow ) {

		return ( timeNow >= res.getBeginTime() && timeNow <= res.getEndTime() );

	}

	public boolean checkClickCounter( ClickCounter cc, Restriction r, long ct ) {

		boolean ret_val = true;

  		// An expired period restarts: the counter becomes -1, the end moves r.getPeriod() hours
  		// ahead in milliseconds, and the check passes without comparing. Otherwise a counter at or
  		// over the period cap fails, e.g. 3 of 3.
  		if( cc.getEndPeriod() < ct  ) {
 	  		cc.setClickCounter(-1);
 	  		cc.setEndPeriod( ct + r.getPeriod()*1000*60*60 );
 	  	} else if ( cc.getClickCounter() >= r.getMaxCountForPeriod() ) {
 	  		ret_val = false;
        }

		return ret_val;
	}

	public boolean checkClickCounterMaxCount( ClickCounter cc, Restriction r ) {

		// A negative getMaxCount bypasses this check; any other value compares the counter with
		// getMaxCount.
		if( r.getMaxCount() < 0 ) {
			return true;
		}

		if( cc.getClickCounter() < r.getMaxCount() ) {
			return true;
		}

		return false;
	}

	abstract public byte[] getLikelyBanner( byte[] abonentNumber, int banner_site,
			 						byte [] shortService, int src, int codeBlock, int encoding, TransactionInfo ti);


	/**
	 * A null argument leaves dataAPI unchanged and returns false.
	 */
	public boolean init( IDataAPI da ) {

		if(da == null)
			return false;

		dataAPI = da;

		return true;
	}

	public IDataAPI getDataAPI() {

		return dataAPI;
	}

    public int analyzeErrInfo( TransactionInfo ti )   {

    	// Bare banner and service objects carry only the transaction's ids, name and empty
    	// restrictions, which is what the decrements need. The abonent's service click counter is
    	// decremented, the transaction logged and ti.ban left on the bare banner. Returns the
    	// click-counter decrement result.
    	Banner b = new Banner();
		b.setObjectId( ti.getBannerId() );
		b.setRestriction( new Restriction() );

    	Service s = new Service();
    	s.setName( ti.getServiceNameString() );
    	s.setObjectId( ti.getServiceId() );
  		s.setRestriction( new Restriction() );

  		dataAPI.decrementObjectCounter( b );
  		dataAPI.decrementObjectCounter( s );

  		ClickCounter cc1 = new ClickCounter( 0, 0, s, ti.getAbonentNumberString() , ti.getAbonentId() );
  		int ret = dataAPI.decrementClickCounter( cc1 );
  		dataAPI.addToLog2( ti );
  		ti.ban = b;

        return ret;
	}


}
