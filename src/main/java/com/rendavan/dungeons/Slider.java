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

	/**
	 * Hits use half-open touch bounds. value becomes the clamped offset divided by width, so it
	 * lies in [0,1], and the thumb is centred on it. Returns -1 when missed.
	 */
	int handleDrag(float f, float f2) {
		if (f >= (float) this.touchX && f < (float) (this.touchX + this.touchWidth) && f2 >= (float) this.touchY && f2 < (float) (this.touchY + this.touchHeight)) {
			float f3 = f - (float) this.left;
			if (f3 < 0.0f) {
				f3 = 0.0f;
			} else if (f3 > (float) this.right) {
				f3 = this.right;
			}
			this.value = f3 / (float) this.right;
			Button button = this.thumb;
			Button button2 = this.thumb;
			button.left = this.left + (int) f3 - button2.right / 2;
			return 1;
		}
		return -1;
	}

	/**
	 * Logarithmic mapping: f=0→0, f=1→1, f=0.5→log10(5.5)≈0.74. Only the upper bound is clamped.
	 */
	void setValue(float f) {
		this.value = (float) Math.log10(1.0f + 9.0f * f);
		if (this.value > 1.0f) {
			this.value = 1.0f;
		}
		this.thumb.left = this.left + (int) (this.value * (float) this.right) - this.thumb.right / 2;
	}
}
