package com.calvinix.common;

/**
 * Mutable holder of three values with public fields, compared by identity; the three-field
 * analogue of {@link Pair}.
 */
public class Triple<O1, O2, O3> {

	public O1 o1;
	public O2 o2;
	public O3 o3;

	public Triple(O1 o1, O2 o2, O3 o3) {
		this.o1 = o1;
		this.o2 = o2;
		this.o3 = o3;
	}

}
