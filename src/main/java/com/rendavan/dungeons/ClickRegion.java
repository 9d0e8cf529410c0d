package com.rendavan.dungeons;

// A rectangular region with an inclusive bounds check
class ClickRegion extends ItemBase {
	int left4;
	int top4;
	int width;
	int height;

	/**
	 * Both edges count: left4 10 with width 5 accepts x from 10 through 15.
	 */
	boolean contains(float touchX, float touchY) {
		if (touchX >= left4 && touchX <= left4 + width) {
			if (touchY >= top4 && touchY <= top4 + height)
				return true;
		}
		return false;
	}
}
