/*
 * Groups two item data sources, a Projectile2 mask and a bounds-record owner; no logic.
 */
package com.rendavan.dungeons;

class SlotPair
{
	ItemData sourceA;
	ItemData sourceB;
	Projectile2 mask;
	BoundsRecord owner;

	SlotPair() { }
}
