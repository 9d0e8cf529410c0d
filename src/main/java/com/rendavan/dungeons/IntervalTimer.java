package com.rendavan.dungeons;

class IntervalTimer extends SaveRecord {
	IntervalTimer(int i) {
		// Only the low 8 bits of i pick the wave; type keeps all of i.
		SpawnRange wave=RetryPolicy.waveSpawns[i & 0xff];
		type = i;
		spareA = wave.startMin;
		spareB = wave.startMax;
		spareC = wave.countMin;
		spareD = wave.countMax;
	}

	@Override
	void onAttach(Lane lane) {
		lane.allSpawns--;
	}

	@Override
	void onUpdate(Lane lane, long elapsedMs) {
		int lifetime = (int)(savedCount - elapsedMs);
		savedCount = lifetime;
		// Overshoot is kept: 50 left with 80 elapsed gives -30, plus a drawn 1000 gives 970. At
		// most one wave fires per update.
		if (lifetime < 0) {
			lifetime += MathUtil.randomIntInRange(spareA, spareB);
			savedCount = lifetime;
			int spawnCount = MathUtil.randomIntInRange(spareC, spareD);
			lane.spawn(spawnCount);
		}
	}

	IntervalTimer(int i, int limReported) {
		SpawnRange wave=RetryPolicy.waveSpawns[i & 0xff];
		type = i;
		slot = limReported;
		// Starting at 0 fires on the first update with nonzero elapsed time.
		savedCount = 0;
		spareA = wave.startMin;
		spareB = wave.startMax;
		spareC = wave.countMin;
		spareD = wave.countMax;
	}
}
