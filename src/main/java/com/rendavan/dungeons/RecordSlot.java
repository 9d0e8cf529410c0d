/*
 * A Piece carrying a single integer value, zero until set.
 */
package com.rendavan.dungeons;

class RecordSlot extends Piece {
	int value;

	RecordSlot() {
	}
}
