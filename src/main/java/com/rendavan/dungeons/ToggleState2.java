/*
 * Adds a single boolean enabled flag to a Piece.
 */
package com.rendavan.dungeons;

class ToggleState2 extends Piece {
	boolean enabled;
}
