/*
 * Plain record of an event's type, amount and time, all zero until set.
 */
package com.rendavan.dungeons;

class Event {
	int type;
	float amount;
	int time;

	Event() {
	}
}
