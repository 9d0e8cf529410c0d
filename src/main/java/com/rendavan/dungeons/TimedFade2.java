package com.rendavan.dungeons;

// Timed fade-in / hold / fade-out sequence driven by a per-frame update.
class TimedFade2 extends TimedEffect3
{
	float progress;
	int timer;
	int phase;
	int elapsed;
	
	// Helper to advance phase if in idle-ready state 3.
	void advancePhase()
	{
		// Only a finished hold (phase 3) can start the fade-out; calls in any other phase are
		// ignored.
		if (phase == 3) {
			phase = 4;
			timer = 1000;
		}
	}
	
	// Helper to reset fade status and overlay state.
	void reset()
	{
		active = false;
		phase = -1;
		timer = -1;
		progress = 0;
		elapsed = 0;
	}
	
	// Helper to apply progress advance to other overlays if active.
	void applyProgress()
	{
		if (active)
			Game.instance.setDisplayAlpha(progress, elapsed);
	}
	
	// Helper to fully re-init phase/timer/state.
	void clearState()
	{
		active = false;
		phase = -1;
		timer = -1;
		progress = 0;
		elapsed = 0;
	}
	
	// Helper to start animation phase 0 with a 1000 timer.
	void startCycle()
	{
		phase = 0;
		timer = 1000;
	}
	
	// Per-frame update advancing the fade-screen animation state machine by elapsed time.
	int update(long dt)
	{
		// Phase -1 is idle; the whole update is skipped and it still returns 1.
		if (phase >= 0)
		{
			if (phase == 0)
			{
				timer -= dt;
				if (timer <= 0) {
					timer = 3000;
					phase = 1;
					active = true;
				}
			}
			else
			{
				if (phase == 1)
				{
					// Fade-in ramps progress from 0 to 1, e.g. timer 1500 of 3000 gives 0.5.
					timer -= dt;
					if (timer <= 0) {
						// Snapping to 1 covers a frame whose dt overshoots the remaining timer.
						progress = 1f;
						timer = 2500;
						phase = 2;
						Game.instance.showMainMenu();
					} else
						progress = 1f - timer / 3000f;
				}
				else if (phase == 2)
				{
					timer -= dt;
					if (timer <= 0) {
						// Phase 3 holds with no timer until advancePhase moves it on.
						timer = -1;
						phase = 3;
					}
				}
				else if (phase == 4)
				{
					timer -= dt;
					if (timer <= 0) {
						timer = 2000;
						phase = 5;
					}
				}
				else if (phase == 5)
				{
					timer -= dt;
					if (timer <= 0) {
						// Fade-out ramps progress from 1 down to 0, e.g. timer 500 of 2000 gives
						// 0.25.
						progress = 0f;
						timer = -1;
						phase = -1;
						active = false;
						Game.instance.restartClock();
					} else
						progress = timer / 2000f;
				}
				// The cycle counter only runs once the initial delay phase is over.
				elapsed = (int) (elapsed + dt) % 5000;
			}
		}
		return 1;
	}
}
