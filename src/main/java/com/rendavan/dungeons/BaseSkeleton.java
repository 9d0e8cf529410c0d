/*
 * Collider subclass that adds an animation state, a hit count, a label, a layer timer and three
 * scale factors.
 */
package com.rendavan.dungeons;

class BaseSkeleton extends Collider {

	int animationState;
	int hitCount;
	String label;
	float layerTimer;
	float positionScale;
	float angleScale;
	float steeringScale;

	protected void missingImplementation() {
		throw new AbstractMethodError();
	}
}
