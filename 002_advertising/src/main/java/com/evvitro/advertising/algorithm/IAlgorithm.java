package com.evvitro.advertising.algorithm;

import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataobjects.TransactionInfo;

/**
 * Implementations return the chosen banner's text bytes, or null when none is picked or the number
 * is busy.
 */
public interface IAlgorithm {

   public byte[] getLikelyBanner( byte [] abonentNumber,int banner_site, byte [] shortService,
								 int codeBlock, int maxLen, int msgType,
								 TransactionInfo ti );

    public boolean init( IDataAPI dataAPI );

    public IDataAPI getDataAPI();

    public int  analyzeErrInfo( TransactionInfo ti );

   }
