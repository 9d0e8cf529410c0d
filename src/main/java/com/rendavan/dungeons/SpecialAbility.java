/*
 * HUD panel usable only in slot 7 with sound on, with timers of 250 and 20000; enter always
 * returns 5, and a hit during phase 4 fades it and returns 99.
 */
package com.rendavan.dungeons;

class SpecialAbility extends HudPanel {
	@Override
	int hitTest(float x, float y)
	{
		if(this.currentPhase == 4)
		{
			this.beginFade();
			return 99;
		}
		return -1;
	}

	@Override
	boolean accepts(int slot)
	{
		return slot == 7 && Game.instance.isSoundEnabled();
	}

	@Override
	int enter()
	{
		super.enter();
		return 5;
	}

	@Override
	int getStartTimer()
	{
		return 250;
	}

	@Override
	int getNextTimer()
	{
		return 20000;
	}
}
