/*
 * Contract for a named long counter that can be stepped, reset, cloned and rendered as a summary
 * string.
 */
package com.evvitro.advertising.statistic;

public interface IStatCount {

	
public void reset();	
public void reset( long in);

public long increment();
public long decrement();


public String getSumStat();
public String getName();



public void setName( String in);

public long getCounter();
public void setCounter( long in);

public IStatCount getClone();
}
