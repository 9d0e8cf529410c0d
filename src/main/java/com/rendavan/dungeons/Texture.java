package com.rendavan.dungeons;

class Texture {
	int width;
	int height;
	int format;
	/**
	 * Defaults to -1, not 0, so a fresh Texture differs from one holding handle 0.
	 */
	int handle = -1;

	Texture() {
	}
}
