/*
 * Piece that carries a text label and an integer count.
 */
package com.rendavan.dungeons;

class LabeledCount2 extends Piece {
	String label;
	int count;
}
