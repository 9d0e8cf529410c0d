/*
 * Counts a 30-minute timer down in tick, clamped at zero. On reset it restarts the timer when it
 * has run out, or else when an overlay flag chosen by the time left is set, then passes the
 * previous state to applyCharge.
 */
package com.rendavan.dungeons;

class Charger extends MovingEntity
{
	// handle of the charger's looping sound, 0 while none plays
	int level = 0;
	// charge timer (30 min)
	int timer = 0;
	int previousState = 0;
	
	@Override
	void reset()
	{
		int oldState;
		long uses;
		
		oldState = previousState;
		previousState = 1;
		if (timer == 0)
		{
			Game.instance.closeOverlayIfOpen();
			timer = 30*60*1000;
		}
		else
		{
			// Each started ten minutes left adds 2: with 25 minutes left, (2+1)*2 = 6.
			uses = (timer/(10*60*1000) + 1)
				* 2;
			if (Game.instance.hasOverlayFlag((int)uses))
				timer = 30*60*1000;
		}
		Game.instance.applyZoom(Game.instance.timerValue);
		Game.instance.applyCharge(oldState);
	}
	
	protected void update() { throw new AbstractMethodError(); }
	
	@Override
	void tick(long elapsed)
	{
		if (timer > 0)
		{	
			timer -= elapsed;
			if (timer < 0)
				timer = 0;
		}
	}
	
	@Override
	int getPhase() { return 2; }
	
	int slots[] = new int[] { -1 };
}
