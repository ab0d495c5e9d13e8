/*
 * Adds a blocking request for a banner's extended info; the implementation returns a
 * BannerInfoText or null.
 */
package com.evvitro.advertising.syncclient;

public interface IAdvertisingUSSDClient extends ISyncClient
{
	Object getBannerExtInfo(int clientid, int showid, int bannerId, int substid,
	                        int reqid, long extData);
}
