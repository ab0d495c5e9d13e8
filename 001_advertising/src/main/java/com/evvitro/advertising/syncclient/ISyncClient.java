/*
 * Blocking banner operations: each call waits for the server's answer or a timeout.
 */
package com.evvitro.advertising.syncclient;

import com.evvitro.advertising.commons.RequestResult;

public interface ISyncClient extends IAdvertisingClient
{
	byte[] getLikelyBanner(byte[] abonent, int abonentlenght, byte[] service, int clientid, int showid, int reqid, int substid, int clickprice);

	RequestResult getLikelyBannerWithId(byte[] abonent, int abonentlenght, byte[] service, int clientid, int showid, int reqid, int substid, int clickprice);

	/**
	 * Like getLikelyBannerWithId, but the result also carries advertiser id and click price.
	 */
	RequestResult getLikelyBannerWithPrice(byte[] abonent, int abonentlenght, byte[] service,
	                                       int clientid, int showid, int reqid, int substid, int clickprice);

	/**
	 * Sends a rollback command; a write failure closes the connection.
	 */
	void rollBackBanner(int id, int errcode);

	int close();
}
