/*
 * Draws a box as two stacked sprites from one texture: the top region covers the first topHeight
 * of the box and the bottom region covers the rest.
 */
package com.rendavan.dungeons;

class Label extends Bounds2 {
	float topHeight;
	TexRegion topRegion;
	TexRegion bottomRegion;

	Label() {
		this.topRegion = new TexRegion();
		this.bottomRegion = new TexRegion();
	}

	void draw(Texture texture) {
		GlRenderer.drawSprite(this.topRegion.u, this.topRegion.v, this.topRegion.uSize, this.topRegion.vSize, this.left, this.top, this.right, this.topHeight, texture);
		// The bottom sprite begins topHeight below top, and its last argument shrinks by topHeight
		// to match.
		GlRenderer.drawSprite(this.bottomRegion.u, this.bottomRegion.v, this.bottomRegion.uSize, this.bottomRegion.vSize, this.left, this.top + this.topHeight, this.right, this.bottom - this.topHeight, texture);
	}
}
