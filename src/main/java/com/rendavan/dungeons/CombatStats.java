/*
 * PackedPair carrying attack, defense, and current and maximum health as ints.
 */
package com.rendavan.dungeons;

class CombatStats extends PackedPair {
	int attack;
	int defense;
	int health;
	int maxHealth;
}
