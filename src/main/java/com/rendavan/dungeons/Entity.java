/*
 * Base for entities whose flags pack an 8-bit type above a 24-bit value; touching a cell calls
 * update.
 */
package com.rendavan.dungeons;

abstract class Entity extends Animatable {
	Cell owner;
	int tileX;
	int flags;
	Entity parent;

	@Override
	void onTouch(final Cell cell) {
		this.update();
	}

	int getType() {
		return (this.flags & 0xFF000000) >>> 24;
	}

	int getValue() {
		return this.flags & 0xFFFFFF;
	}

	abstract boolean matches(final long p0);
}
