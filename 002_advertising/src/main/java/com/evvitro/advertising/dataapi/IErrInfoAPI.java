/*
 * Declares two no-argument hooks for recording transaction and error information.
 */
package com.evvitro.advertising.dataapi;

public interface IErrInfoAPI {
    public void addTransactionInfo();
    
    public void registerErrInfo();
   
}
