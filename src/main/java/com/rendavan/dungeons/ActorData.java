/*
 * Groups a kind, a speed, an owner Texture and a 128-entry Matrix3 array with a count.
 */
package com.rendavan.dungeons;

class ActorData {
	int kind;
	float speed;
	Matrix3[] items = new Matrix3[128];
	int count;
	Texture owner;
}
