package com.rendavan.dungeons;

class Texture {
	int width;
	int height;
	int format;
	/**
	 * Slot of this texture in the asset table it was loaded from; the loaders set it and releases
	 * and saves refer to the texture by it.
	 */
	int index;
	/**
	 * Defaults to -1, not 0, so a fresh Texture differs from one holding handle 0.
	 */
	int handle = -1;

	Texture() {
	}
}
