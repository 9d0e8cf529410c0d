package com.rendavan.dungeons;

class SpecialAbility extends HudPanel {
	@Override
	int hitTest(float x, float y)
	{
		// In stage 4, any tap ends the chain with 99; in any other stage, nothing is hit.
		if(this.stage == 4)
		{
			this.resetChain();
			return 99;
		}
		return -1;
	}

	@Override
	boolean canUse(int slot)
	{
		return slot == 7 && Game.instance.ui.options.hintsEnabled;
	}

	@Override
	int getStatus()
	{
		// super runs for its side effects, but the status is always 5.
		super.getStatus();
		return 5;
	}

	@Override
	int getDistance()
	{
		return 250;
	}

	@Override
	int getCostLimit()
	{
		return 20000;
	}
}
