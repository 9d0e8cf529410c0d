/*
 * TexRegion carrying an integer minimum and maximum value.
 */
package com.rendavan.dungeons;

class RangeState extends TexRegion
{
	int minValue;
	int maxValue;
}
