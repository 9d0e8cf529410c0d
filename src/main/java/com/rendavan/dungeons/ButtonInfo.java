package com.rendavan.dungeons;

/**
 * Holds a label, a box position and size, and a target Texture.
 */
class ButtonInfo {
	String label;
	int boxX;
	int boxY;
	int boxW;
	int boxH;
	Texture target;
}
