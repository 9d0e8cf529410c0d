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
		float f = this.x;
		float f2 = this.y;
		float f3 = this.topHeight;
		float f4 = this.width;
		float f5 = this.height - f3;
		GlRenderer.drawSprite(this.topRegion.u0, this.topRegion.v0, this.topRegion.u1, this.topRegion.v1, f, f2, f4, f3, texture);
		GlRenderer.drawSprite(this.bottomRegion.u0, this.bottomRegion.v0, this.bottomRegion.u1, this.bottomRegion.v1, f, f2 + f3, f4, f5, texture);
	}
}
