/*
 * Node2 of kind 6 holding ticks, level, owner and its own target list.
 */
package com.rendavan.dungeons;

class BuffEntry extends Node2 {
	int ticks;
	ColorRamp owner;
	int level;
	SpriteTransform targetList=new SpriteTransform();
	
	@Override
	int getKind() {
		return 6;
	}
}
