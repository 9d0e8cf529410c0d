package com.rendavan.dungeons;

/**
 * A streak particle of ParticleSystem: hue, saturation and brightness hold its velocity in units
 * per second, hsv the streak vector drawn behind it, and alpha its size factor.
 */
class ColorState extends ColorInfo {
	float hue;
	float saturation;
	float brightness;
	float alpha;
	float[] hsv = new float[3];
}
