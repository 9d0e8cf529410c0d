/*
 * Plain holder for an animation's frame tables, size, delay and looping flag.
 */
package com.rendavan.dungeons;

class Animation {
	int[] frameIndices;
	int[] durations;
	int[] offsets;
	boolean looping;
	int width;
	int height;
	int frameDelay;
	int frameCount;
}
