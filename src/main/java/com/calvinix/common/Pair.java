/*
 * Holds two public, mutable values of independent types.
 */
package com.calvinix.common;

public class Pair<O1, O2>{
	
	public O1 first;
	public O2 second;
	
	public Pair(O1 first, O2 second) {
		this.first = first;
		this.second = second;
	}
	
}
