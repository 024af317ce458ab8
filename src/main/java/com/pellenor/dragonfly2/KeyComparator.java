/*
 * Orders map entries alphabetically by the string form of their keys, so SortedProperties can
 * return its entries sorted by key.
 */
package com.pellenor.dragonfly2;

import java.util.Comparator;
import java.util.Map;

/**
 * Used in SortedProperties.java
 * 
 *
 */
class KeyComparator implements Comparator<Object> {
	public int compareKeys(Map.Entry<Object, Object> me1, 
            	           Map.Entry<Object, Object> me2) { 
		// String comparison is case-sensitive, so a key "Zoom" sorts before "alpha".
		return me1.getKey().toString().compareTo(me2.getKey().toString());
	}
	
	@SuppressWarnings("unchecked")
	public int compare(Object o1, Object o2) {
		return compareKeys( ((Map.Entry<Object, Object>) o1),
								((Map.Entry<Object, Object>) o2));
	}
}
