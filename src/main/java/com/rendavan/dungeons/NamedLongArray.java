/*
 * Pairs a name with a zero-filled long array of the given length.
 */
package com.rendavan.dungeons;

class NamedLongArray {

	String name;
	long[] values;
	
	NamedLongArray(String name, int count) {
		this.name = name;
		this.values = new long[count];
	}
}
