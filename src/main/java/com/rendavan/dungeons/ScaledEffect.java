/*
 * Derives progress from state (1 - timer/duration() in state 1, timer/fullTime() in state 2, else
 * 1) and passes it to progressTarget and the effect's button draw.
 */
package com.rendavan.dungeons;

abstract class ScaledEffect extends Step {
	TooltipPlacer effect;
	WobbleController progressTarget;

	@Override
	void draw(int strength) {
		float progress;
		switch(state) {
			case 1:
				progress = 1.0f - (float)timer / duration();
				break;
			case 2:
				progress = (float)timer / fullTime();
				break;
			default:
				progress = 1.0f;
				break;
		}
		if(progressTarget != null) {
			progressTarget.update(strength, progress);
		}
		if(effect != null) {
			// Progress 0.8 gives 1.2, clamped to 1.
			float alpha = progress * 1.5f;
			if(alpha > 1.0f) { alpha = 1; }
			Game.instance.renderer.drawButton(effect.text,effect.x,effect.y,effect.size[0],effect.size[1],progress,effect.align,alpha);
		}
	}
}
