/*
 * A LinkedHashMap in insertion order that evicts its oldest-inserted entry whenever a put grows it
 * past the construction size.
 */
package com.evvitro.advertising.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class FIFOMap extends LinkedHashMap {

	private static final long serialVersionUID = 3924127584137748454L;
	private int maxSize;

	public FIFOMap(int size){
		super(size);
		maxSize = size;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest){
		return size() > maxSize;
	}
}
