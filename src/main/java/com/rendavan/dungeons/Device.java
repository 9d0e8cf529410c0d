package com.rendavan.dungeons;

/**
 * A device record of the level format (Game.readDevice): flags, then state, target, delay and
 * duration, one unsigned byte each. The device kinds that extend it finish the load.
 */
abstract class Device extends Collider {
	int flags;
	int state;
	int target;
	int delay;
	int duration;

	abstract void onLoaded();
}
