/*
 * Extent with a duration and a flag marking whether it loops.
 */
package com.rendavan.dungeons;

class TimedTrigger extends Extent {
	int duration;
	boolean looping;
}
