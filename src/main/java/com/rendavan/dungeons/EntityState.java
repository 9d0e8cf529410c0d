package com.rendavan.dungeons;

/**
 * A Record with flag bits and ids; bit 0 marks enabled and bit 1 visible, and each is tested on
 * its own.
 */
class EntityState extends Record {
	int flags;
	int cellId;
	int typeId;
	int variant;
	int count;

	boolean isEnabled() {
		return (flags & 0x1) != 0;
	}

	boolean isVisible() {
		return (flags & 0x2) != 0;
	}
}
