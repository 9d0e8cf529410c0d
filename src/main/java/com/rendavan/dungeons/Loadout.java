package com.rendavan.dungeons;

/**
 * Bounds2 subclass holding three Button references.
 */
class Loadout extends Bounds2 {
	Button limbInOne;
	Button limbInTwo;
	Button limbInThr;
}
