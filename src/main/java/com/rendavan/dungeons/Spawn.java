/*
 * Groups a texture, an integer position, a float velocity, health and an active flag.
 */
package com.rendavan.dungeons;

class Spawn {
	Texture type;
	int x, y;
	float speedX;
	float speedY;
	boolean active;
	int health;
}
