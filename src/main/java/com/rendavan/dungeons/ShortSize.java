/*
 * OnFrameBase carrying a width and height stored as shorts.
 */
package com.rendavan.dungeons;

class ShortSize extends OnFrameBase {
	short width;
	short height;
}
