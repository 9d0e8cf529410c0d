/*
 * Plain float rectangle given by its top-left corner plus width and height.
 */
package com.rendavan.dungeons;

class Rect2F {
	float left;
	float top;
	float width;
	float height;
}
