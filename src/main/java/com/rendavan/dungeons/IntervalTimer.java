/*
 * Repeating timer on savedCount: onUpdate subtracts elapsed milliseconds and, once below zero,
 * adds MathUtil.randomIntInRange(spareA, spareB) and passes randomIntInRange(spareC, spareD) to
 * lane.addPendingRegen. Both constructors copy the four bounds from a RetryPolicy tier.
 */
package com.rendavan.dungeons;

class IntervalTimer extends SaveRecord {
	IntervalTimer(int i) {
		// Only the low 8 bits of i pick the wave; code keeps all of i.
		SpawnRange wave=RetryPolicy.retryTiers[i & 0xff];
		code = i;
		spareA = wave.minX;
		spareB = wave.minY;
		spareC = wave.maxX;
		spareD = wave.maxY;
	}

	@Override
	void onAttach(GameState lane) {
		lane.buffEffectCount--;
	}

	@Override
	void onUpdate(GameState lane, long elapsedMs) {
		int lifetime = (int)(savedCount - elapsedMs);
		savedCount = lifetime;
		if (lifetime < 0) {
			// The overshoot is kept: 50 left and 80 ms elapsed give -30, to which the draw is
			// added.
			lifetime += MathUtil.randomIntInRange(spareA, spareB);
			savedCount = lifetime;
			int spawnCount = MathUtil.randomIntInRange(spareC, spareD);
			lane.addPendingRegen(spawnCount);
		}
	}

	IntervalTimer(int i, int limReported) {
		SpawnRange wave=RetryPolicy.retryTiers[i & 0xff];
		code = i;
		value = limReported;
		savedCount = 0;
		spareA = wave.minX;
		spareB = wave.minY;
		spareC = wave.maxX;
		spareD = wave.maxY;
	}
}
