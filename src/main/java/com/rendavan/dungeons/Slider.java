/*
 * Horizontal slider whose thumb tracks a value from 0 to 1. handleDrag maps a touch inside the
 * touch rectangle linearly onto the value, while setValue maps a fraction logarithmically; both
 * then move the thumb to match.
 */
package com.rendavan.dungeons;

class Slider extends Button {
	float originX;
	float originY;
	float value;
	int touchX;
	int touchY;
	int touchWidth;
	int touchHeight;
	Button thumb;
	Button leftCap;
	Button rightCap;

	int handleDrag(float x, float y) {
		if (x >= this.touchX && x < this.touchX + this.touchWidth && y >= this.touchY && y < this.touchY + this.touchHeight) {
			// Example: left 10, right 200, x 110 gives offset 100 and value 0.5, and thumb.left
			// becomes 110 minus half of thumb.right.
			float offset = x - this.left;
			if (offset < 0.0f) {
				offset = 0.0f;
			} else if (offset > this.right) {
				offset = this.right;
			}
			this.value = offset / this.right;
			this.thumb.left = this.left + (int) offset - this.thumb.right / 2;
			return 1;
		}
		// -1 tells the caller the touch fell outside the touch rectangle.
		return -1;
	}

	/**
	 * Logarithmic mapping: 0→0, 1→1, 0.5→log10(5.5)≈0.74. Only the upper bound is clamped.
	 */
	void setValue(float fraction) {
		this.value = (float) Math.log10(1.0f + 9.0f * fraction);
		if (this.value > 1.0f) {
			this.value = 1.0f;
		}
		this.thumb.left = this.left + (int) (this.value * (float) this.right) - this.thumb.right / 2;
	}
}
