/*
 * Runs a fade that rises, holds and falls as elapsed grows, passing progress and elapsed to the
 * game's view offset while active. After the fall it waits 1000 time units and then calls
 * onFadeComplete. initialize sets the timing that start and advance rely on.
 */
package com.rendavan.dungeons;

class TimedFade extends TimedEffect3 {
	int state; // -1 = inactive, 1 = fading, 2 = waiting
	float progress;
	float scaledSpan;
	float elapsed;
	float step;
	float riseEnd;
	float holdEnd;
	int lifetimeMs;

	void initialize() {
		active = false;
		state = -1;
		progress = 0;
		// Both step and the thresholds scale by the same factor, so timing does not depend on
		// screen height. For example, with dt in milliseconds, the rise ends after 400 ms (0.2 /
		// 0.0005), the hold after 1800 ms, and the fall after 2000 ms.
		float scale = GlRenderer.screenHeight * 200.0f / 1080.0f;
		scaledSpan = scale;
		elapsed = 0;
		step = 0.0005f * scale;
		riseEnd = 0.2f * scale;
		holdEnd = scale * 0.9f;
		lifetimeMs = -1;
	}

	void draw() {
		if (active) {
			Game.instance.setViewOffset(progress, elapsed);
		}
	}

	void clear() {
		active = false;
		state = -1;
		progress = 0;
		scaledSpan = 0;
		elapsed = 0;
		step = 0;
		lifetimeMs = -1;
	}

	void start() {
		state = 1;
		active = true;
	}

	int advance(long dt) {
		if (state < 0)
			return 1;
		if (state == 1) {
			elapsed += step * dt;
			if (elapsed < riseEnd) {
				progress = elapsed / riseEnd;
			} else if (elapsed <= holdEnd) {
				progress = 1;
			} else if (elapsed < scaledSpan) {
				progress = (scaledSpan - elapsed) / (scaledSpan - holdEnd);
			} else {
				progress = 0;
				active = false;
				state = 2;
				lifetimeMs = 1000;
			}
		} else if (state == 2) {
			lifetimeMs -= dt;
			if (lifetimeMs <= 0) {
				lifetimeMs = -1;
				state = -1;
				Game.instance.onFadeComplete();
			}
		}
		return 1;
	}
}
