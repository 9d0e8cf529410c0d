/*
 * Adds an integer width and height to Record's fields.
 */
package com.rendavan.dungeons;

class Bounds extends Record
{
	int width;
	int height;
}
