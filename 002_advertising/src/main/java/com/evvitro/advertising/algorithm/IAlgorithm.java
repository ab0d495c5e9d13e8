/*
 * Contract for banner selection: init supplies the data API, getLikelyBanner returns banner text
 * bytes for a request, and analyzeErrInfo reverses a transaction's counts.
 */
package com.evvitro.advertising.algorithm;

import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataobjects.TransactionInfo;

public interface IAlgorithm {

   public byte[] getLikelyBanner( byte [] abonentNumber,int abonentLength, byte [] shortService,
								 int transportType, int maxBannerLength, int charSet,
								 TransactionInfo ti );

    public boolean init( IDataAPI dataAPI );

    public IDataAPI getDataAPI();

    public int  analyzeErrInfo( TransactionInfo ti );

   }
