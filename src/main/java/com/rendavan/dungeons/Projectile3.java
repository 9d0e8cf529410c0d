/*
 * Holds a projectile's origin, speed, speed cap, damage and homing flag.
 */
package com.rendavan.dungeons;

class Projectile3 {
	int originX;
	int originY;
	float speed;
	float maxSpeed;
	int damage;
	boolean homing;

	Projectile3(int x, int y, float startSpeed, float ceiling, int dmg, boolean track) {
		originX = x;
		originY = y;
		speed = startSpeed;
		maxSpeed = ceiling;
		damage = dmg;
		homing = track;
	}

	/**
	 * Fixed-speed form: speed and cap are equal, and homing is off.
	 */
	Projectile3(int x, int y, float fixedSpeed, int dmg) {
		originX = x;
		originY = y;
		speed = fixedSpeed;
		maxSpeed = fixedSpeed;
		damage = dmg;
		homing = false;
	}
}
