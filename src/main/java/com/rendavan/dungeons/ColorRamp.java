/*
 * Maps an integer to a four-channel color by blending linearly between slots whose counts are
 * assumed to ascend. Values below the first count or above the last clamp to the end slots.
 */
package com.rendavan.dungeons;

class ColorRamp {

	/**
	 * Shared buffer returned by sampleColor, so each call overwrites the last result and callers
	 * must copy it before sampling again.
	 */
	private static final int[] scratch = {0, 0, 0, 0};
	Slots[] slots;
	
	ColorRamp(int count) {
		this.slots = new Slots[count];
		for (int i = 0; i < count; i++) {
			this.slots[i] = new Slots();
		}
	}
	
	boolean isInRange(int value) {
		return this.slots.length > 0
				&& value >= this.slots[0].count
				&& value <= this.slots[this.slots.length - 1].count;
	}
	
	int[] sampleColor(int value) {
		if (this.slots.length == 0) {
			scratch[0] = 0xFF;
			scratch[1] = 0xFF;
			scratch[2] = 0xFF;
			scratch[3] = 0xFF;
			return scratch;
		}
		
		int index = 0;
		// Finds the first slot whose count exceeds value; e.g. counts 0, 10, 20 and value 15 stop
		// at index 2.
		while (index < this.slots.length && this.slots[index].count <= value) {
			index++;
		}
		
		if (index == 0) {
			// End cases return the slot's own array rather than scratch, so a caller that writes
			// into the result changes the ramp.
			return this.slots[0].slotValues;
		}
		if (index == this.slots.length) {
			return this.slots[this.slots.length - 1].slotValues;
		}
		
		Slots lower = this.slots[index - 1];
		int span = this.slots[index].count - lower.count;
		// In that example lower.count is 10 and span 10, so blend is 0.5 and each channel averages
		// slots 1 and 2.
		float blend = (float) (value - lower.count) / span;
		float inverse = 1.0f - blend;
		int[] lowValues = lower.slotValues;
		int[] highValues = this.slots[index].slotValues;
		
		scratch[0] = (int) ((lowValues[0] * inverse) + (highValues[0] * blend));
		scratch[1] = (int) ((lowValues[1] * inverse) + (highValues[1] * blend));
		scratch[2] = (int) ((lowValues[2] * inverse) + (highValues[2] * blend));
		scratch[3] = (int) ((lowValues[3] * inverse) + (highValues[3] * blend));
		return scratch;
	}
}
