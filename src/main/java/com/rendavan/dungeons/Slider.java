package com.rendavan.dungeons;

class Slider extends Button {
	float minValue;
	float maxValue;
	float value;
	int touchX;
	int touchY;
	int touchWidth;
	int touchHeight;
	Button thumb;
	Button leftButton;
	Button rightButton;

	/**
	 * Hits use half-open touch bounds. value becomes the clamped offset divided by width, so it
	 * lies in [0,1], and the thumb is centred on it. Returns -1 when missed.
	 */
	int handleDrag(float f, float f2) {
		if (f >= (float) this.touchX && f < (float) (this.touchX + this.touchWidth) && f2 >= (float) this.touchY && f2 < (float) (this.touchY + this.touchHeight)) {
			float f3 = f - (float) this.x;
			if (f3 < 0.0f) {
				f3 = 0.0f;
			} else if (f3 > (float) this.width) {
				f3 = this.width;
			}
			this.value = f3 / (float) this.width;
			Button button = this.thumb;
			Button button2 = this.thumb;
			button.x = this.x + (int) f3 - button2.width / 2;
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
		this.thumb.x = this.x + (int) (this.value * (float) this.width) - this.thumb.width / 2;
	}
}
