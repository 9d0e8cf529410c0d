package com.rendavan.dungeons;

class Animated
	extends Stats {
	/**
	 * The mesh's slot in the model table it was loaded from. Collider.copyTo acquires its own
	 * reference by this index.
	 */
	int index;
	int frameCount;
	AnimationFrame[] frames;
	int currentFrame;

	Animated() {
		// -1 keeps "no frame chosen yet" distinct from frame 0.
		this.currentFrame = -1;
	}
}
