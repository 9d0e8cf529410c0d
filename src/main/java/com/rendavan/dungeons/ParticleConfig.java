/*
 * Settings record for a particle effect, tagged with kind 10; only bounds is allocated up front.
 */
package com.rendavan.dungeons;

class ParticleConfig extends Node2 {
	int maxCount;
	Texture texture;
	float scaleX;
	float scaleY;
	float jitter;
	int colorStop;
	RectBounds bounds;
	int spawnStep;
	float driftX;
	float driftY;
	float driftZ;
	int warmupTime;
	ColorRamp colorRamp;
	int flags;

	ParticleConfig() {
		this.bounds = new RectBounds();
	}

	@Override
	int getKind() {
		return 10;
	}
}
