package com.rendavan.dungeons;

class ParticleConfig extends Node2 {
	int count;
	Texture texture;
	float startSize;
	float endSize;
	float speed;
	int lifetime;
	RectBounds bounds;
	int emitRate;
	float velocityX;
	float velocityY;
	float velocityZ;
	int blendMode;
	ColorRamp colorRamp;
	int flags;

	ParticleConfig() {
		// bounds is allocated here, so it is never null after construction.
		this.bounds = new RectBounds();
	}

	@Override
	int getType() {
		return 10;
	}
}
