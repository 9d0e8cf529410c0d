package com.rendavan.dungeons;

// The low 24 bits of code hold the kind; bit 24 is a flag.
class ItemSlot {
	int code;
	Pose icon;
	
	int kind() {
		return code & 0xFFFFFF;
	}
	
	/**
	 * True only when the kind is 3 and bit 24 is also set.
	 */
	boolean isFlagged() {
		int kind = code;
		return (kind & 0xFFFFFF) == 3 && (kind & 0x1000000) != 0;
	}
}
