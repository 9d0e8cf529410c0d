/*
 * Plain record of an index, an x, y point and a text label.
 */
package com.rendavan.dungeons;

class Descriptor {
	int index;
	int x;
	int y;
	String label;
}
