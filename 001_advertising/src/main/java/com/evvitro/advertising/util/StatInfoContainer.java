/*
 * Serializable holder for the figures of one banner request: subscriber, service, banner text and
 * raw bytes, request time, an exception message and a millisecond timestamp, each set and read
 * through plain accessors.
 */
package com.evvitro.advertising.util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StatInfoContainer implements Serializable 
{
    private String abonent = null;
    private String service = null;
    private String bannerText = null;
    private byte [] bannerBuffer = null;
    private int requestTime;
    private String exception; 
    /**
     * Stays -1 until setTime is called, so getHumanTime before that formats one millisecond before
     * the epoch.
     */
    private long    time = -1l;
    static final long serialVersionUID = 1;
    
    public void setRequestTime(int time)
    {
    	this.requestTime = time;
    }

    public int getRequestTime()
    {
    	return this.requestTime;
    }
    
    public String getAbonent() 
    {
	    return abonent;
	}

	public void setAbonent(String abonent) 
	{
		this.abonent = abonent;
	}

	public String getBannerText() 
	{
		return bannerText;
	}

	public void setBannerText(String bannerText) 
	{
		this.bannerText = bannerText;
	}

	public byte[] getBannerBuffert() 
	{
		return bannerBuffer;
	}

	/**
	 * The array is stored by reference, so later changes by the caller show through
	 * getBannerBuffert and getBufferLen.
	 */
	public void setBannerBuffer(byte [] buf) 
	{
		this.bannerBuffer = buf;
	}

    public String getService() 
    {
	    return service;
	}

	public void setService(String service) 
	{
		this.service = service;
	}  

    public long getTime() 
    {
		return time;
	}
    
    public String getHumanTime()
    {
		// A new formatter per call means no SimpleDateFormat state is shared between callers of
		// this method.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		return df.format(new Date(time));
    }

	public void setTime(long time) 
	{
		this.time = time;
	}
    
    public int getBufferLen()
    {
    	return bannerBuffer == null ? 0 : bannerBuffer.length;
    }

	public String getException() 
	{
		return exception;
	}

	public void setException(String exception) 
	{
		this.exception = exception;
	}   
    
}
