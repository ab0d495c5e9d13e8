/*
 * Named, insertion-ordered collection of counters keyed by their names and guarded by locking on
 * the map. Lookups and changes hold the lock only to reach the map; stepping a counter happens
 * outside it and relies on the counter's own locking. Unloading renders every counter as text and
 * then, by the afterUnload mode, keeps them, clears the map or resets them, printing the values
 * from before the reset. getCopy gives a deep copy, while getStatCounters shares the counter
 * objects.
 */
package com.evvitro.advertising.statistic;

import java.util.LinkedHashMap;
import java.util.Map;

public class Statistic {

	/**
	 * Values for afterUnload: keep the counters, drop them all, or reset them.
	 */
	public static final int MODE_NOTHING = 0;
	public static final int MODE_CLEAR = 1;
	public static final int MODE_RESET = 2;

	private LinkedHashMap	counters		= null;
	private String				name				= null;
	private boolean			isCycleUnload	= false;
	private int afterUnload	= MODE_NOTHING;

	// Constructor Statistic.

	public Statistic(String key) {
		name = key;
		counters = new LinkedHashMap();
	}

	public Statistic(String key, boolean isCycleUnloading, boolean needSynhronizsation) {
		isCycleUnload = isCycleUnloading;
		name = key;
		counters = new LinkedHashMap();
	}

	public boolean containsStatCounter(String counterName) {
		synchronized (counters) {
			return counters.containsKey(counterName);
		}
	}

	/**
	 * A counter whose name is already present replaces the old one. The key is read from the
	 * counter at insertion, so renaming the counter later leaves the old key in place.
	 */
	public void putStatCounter(IStatCount counter) {

		synchronized (counters) {
			counters.put(counter.getName(), counter);
		}

	}

	public Map getStatCounters() {

		LinkedHashMap result = null;

		synchronized (counters) {
			// The clone is a new map holding the same counter objects, so a caller can iterate
			// without the lock, but changes to a counter show in both maps.
			result = (LinkedHashMap) counters.clone();
		}

		return result;
	}

	/**
	 * Returns 0 when no counter has this name, which a caller cannot tell apart from a counter
	 * that has reached 0.
	 */
	public long incrementCounter(String name) {
		IStatCount counter = null;

		synchronized (counters) {
			counter = (IStatCount) counters.get(name);
		}

		if (counter != null) {
			return (counter.increment());
		}

		return 0;
	}

	public long decrementCounter(String name) {
		IStatCount counter = null;

		synchronized (counters) {
			counter = (IStatCount) counters.get(name);
		}

		if (counter != null) {
			return (counter.decrement());
		}

		return 0;
	}

	public void removeStatCounter(IStatCount counter) {
		synchronized (counters) {
			counters.remove(counter.getName());
		}
	}

	public void removeStatCounter(String name) {
		synchronized (counters) {
			counters.remove(name);
		}
	}

	public IStatCount getStatCounter(String name) {

		IStatCount result = null;

		synchronized (counters) {
			result = (IStatCount) counters.get(name);
		}

		return result;
	}

	public String toString() {

		StringBuffer strBuf = new StringBuffer(2048);
		strBuf.append("<STATISTIC_INFO ");
		strBuf.append(" statName=\"");
		strBuf.append(name);
		strBuf.append("\" isCycleUnload=\"");
		strBuf.append(isCycleUnload);
		strBuf.append("\" size=\"");
		strBuf.append(counters.size());
		strBuf.append("\" />");

		return strBuf.toString();

	}

	public String getPrintingCounters() {

		StringBuffer strBuf = new StringBuffer(2048);

		Object[] localCounters = null;

		synchronized (counters) {
			localCounters = counters.values().toArray();
		}

		if (localCounters != null) {

			for (int i = 0; i < localCounters.length; i++) {
				strBuf.append(((IStatCount) localCounters[i]).toString());
			}

		}

		return strBuf.toString();

	}

	// Accessor methods

	public boolean isCycleUnload() {
		return isCycleUnload;
	}

	public String getStatName() {
		return name;
	}

	public void setCycleUnload(boolean isCycleUnloading) {
		isCycleUnload = isCycleUnloading;
	}

	public void setStatName(String key) {
		name = key;
	}

	public void clear() {

		LinkedHashMap oldCounters = null;
		synchronized (counters) {
			oldCounters = counters;
			counters = new LinkedHashMap();
		}

		oldCounters.clear();
	}

	// Accessor methods

	/**
	 * Returns the afterUnload.
	 * 
	 * @return int
	 */
	public int getAfterUnload() {
		return afterUnload;
	}

	/**
	 * Sets the afterUnload.
	 * 
	 * @param afterUnload
	 *           The afterUnload to set
	 */
	public void setAfterUnload(int afterUnload) {
		this.afterUnload = afterUnload;
	}

	public void resetAllCounters() {
		Object[] localCounters = null;
		synchronized (counters) {
			localCounters = counters.values().toArray();
		}

		if (localCounters != null) {

			for (int i = 0; i < localCounters.length; i++) {
				((IStatCount) localCounters[i]).reset();
			}
		}

	}
	
	public void resetCounter(String toBeReset) {
		IStatCount targetCounter = null;
		synchronized (counters) {
			targetCounter = (IStatCount)counters.get(toBeReset);
		}
		
		if (targetCounter != null) {
			targetCounter.reset();
		}

	}
	
	/**
	 * Applies the stored mode on its own; MODE_NOTHING and unknown values do nothing.
	 */
	public void afterUnload() {

		switch (afterUnload) {
			case MODE_CLEAR :
				clear();
				break;

			case MODE_RESET :
				resetAllCounters();
				break;
		}
	}

	public String unloadCounters() {
		StringBuffer strBuf = new StringBuffer(2048);

		Object[] localCounters = null;
		synchronized (counters) {
			localCounters = counters.values().toArray();
			// With MODE_CLEAR the snapshot still holds the counters, so they are printed even
			// though the map is already empty.
			if (afterUnload == MODE_CLEAR) {
				counters.clear();
			} else if (afterUnload == MODE_RESET) {
				if (localCounters != null) {

					for (int i = 0; i < localCounters.length; i++) {
						IStatCount tmp = (IStatCount) localCounters[i];
						// Each counter is cloned before it is reset and the clone takes its place
						// in the snapshot, so the text shows the values from before the reset
						// while the live counters are reset.
						IStatCount tmpR = ((IStatCount) localCounters[i]).getClone();
						tmp.reset();
						localCounters[i] = tmpR;
					}

				}
			}
		}

		if (localCounters != null) {

			for (int i = 0; i < localCounters.length; i++) {
				strBuf.append(((IStatCount) localCounters[i]).toString());
			}

		}

		localCounters = null;

		return strBuf.toString();
	}
	
	/**
	 * Unloads one counter using the mode passed in, not the afterUnload field; returns the string
	 * null when the name is unknown.
	 */
	public String unloadCounters(String toBeUnloaded, int afterUnload) {
		
		IStatCount targetCounter = getStatCounter(toBeUnloaded);
		
		String result = "null";
		
		if (targetCounter != null) {
			result = targetCounter.toString();
			
			if (afterUnload == MODE_CLEAR) {
				removeStatCounter(targetCounter);
			} else if (afterUnload == MODE_RESET) {
				targetCounter.reset();
			}
		}
		
		return result;
	}

	public int size() {
		return counters.size();
	}
	
	/**
	 * Each counter is cloned, so changes to the copy do not reach this statistic's counters.
	 */
	protected Statistic getCopy() {
		Statistic result = new Statistic(name);
		
		Object[] localCounters = null;
		
		synchronized (counters) {
			localCounters = counters.values().toArray();
		}
		
			for (int i = 0; (localCounters != null) && (i < localCounters.length); i++) {
				result.putStatCounter(((IStatCount)localCounters[i]).getClone());
			}

		return result;

	}
}
