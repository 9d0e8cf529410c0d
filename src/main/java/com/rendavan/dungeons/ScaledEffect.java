package com.rendavan.dungeons;

abstract class ScaledEffect extends TimedMove {
	TooltipPlacer effect;
	WobbleController progressTarget;

	@Override
	void update(int strength) {
		float progress;
		switch(mode) {
			case 1:
				// Mode 1 runs progress from 1 down to 0, mode 2 from 0 up to 1; other modes hold
				// 1.
				progress = 1.0f - (float)elapsed / reverseDuration();
				break;
			case 2:
				progress = (float)elapsed / forwardDuration();
				break;
			default:
				progress = 1.0f;
				break;
		}
		if(progressTarget != null) {
			progressTarget.update(strength, progress);
		}
		if(effect != null) {
			// Full opacity from two-thirds progress on; e.g. progress 0.4 gives alpha 0.6.
			float alpha = progress * 1.5f;
			if(alpha > 1.0f) { alpha = 1; }
			Game.clock.screen.drawButton(effect.label,effect.x,effect.y,effect.offsets[0],effect.offsets[1],progress,effect.style,alpha);
		}
	}
}
