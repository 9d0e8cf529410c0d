package com.rendavan.dungeons;

/**
 * Same shape as ActiveEntry, but its view is a Texture.
 */
class ActiveSlot {
	int pointerId = -1;
	long interval = -1;
	int action = 0;
	Texture view = null;
	int flags = 0;

}
