package com.rendavan.dungeons;

class Label extends Bounds2 {
	float topHeight;
	TexRegion topRegion;
	TexRegion bottomRegion;

	Label() {
		this.topRegion = new TexRegion();
		this.bottomRegion = new TexRegion();
	}

	/**
	 * The top region gets topHeight and the bottom gets the rest. topHeight above height makes the
	 * bottom height negative.
	 */
	void draw(Texture texture) {
		float f = this.left;
		float f2 = this.top;
		float f3 = this.topHeight;
		float f4 = this.right;
		float f5 = this.bottom - f3;
		GlRenderer.drawSprite(this.topRegion.u, this.topRegion.v, this.topRegion.uSize, this.topRegion.vSize, f, f2, f4, f3, texture);
		GlRenderer.drawSprite(this.bottomRegion.u, this.bottomRegion.v, this.bottomRegion.uSize, this.bottomRegion.vSize, f, f2 + f3, f4, f5, texture);
	}
}
