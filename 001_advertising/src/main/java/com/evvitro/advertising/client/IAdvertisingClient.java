/*
 * Client contract: init with properties, then connect, send request contexts whose outcome arrives
 * asynchronously, query connection, load and counters, and finally close.
 */
package com.evvitro.advertising.client;

import java.util.Properties;

public interface IAdvertisingClient {
	
    
    public void init(Properties props)throws AdvertisingClientException;
    
    
    public boolean isConnected();
    
    public boolean isUploaded();
    
    public long getCount(int countindex);
    
    public void connect()throws AdvertisingClientException;
    
    public void close();
    
    public void sendRequest(RequestContext rc)throws AdvertisingClientException;
    

}
