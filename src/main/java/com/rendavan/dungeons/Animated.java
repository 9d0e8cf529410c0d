package com.rendavan.dungeons;

class Animated
	extends Stats {
	int frameCount;
	AnimationFrame[] frames;
	int currentFrame;

	Animated() {
		// -1 keeps "no frame chosen yet" distinct from frame 0.
		this.currentFrame = -1;
	}
}
