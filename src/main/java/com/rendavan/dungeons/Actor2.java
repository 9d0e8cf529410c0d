package com.rendavan.dungeons;

// Mobile actor control — per-frame tick and pending/status transitions.
class Actor2 extends Command
{
	int flags = 0;
	ParticleEmitter sprites;
	int effect;
	// Counts down in ms while running; a value of 0 or less stops the countdown.
	int timer;
	
	// ActorSprite tick — forwards frame to its sprite emitter.
	@Override
	void onFrame()
	{
		sprites.update();
	}
	
	// Helper to mark actor as pending movement (flag value 2).
	void setPending()
	{
		// Only the low two bits change; higher flag bits are kept.
		flags = (flags & ~3) | 2;
	}
	
	// Helper to clear pending movement flag to idle state.
	void clearPending()
	{
		flags &= ~3;
	}
	
	// Helper to create the actor's sprite emitter.
	void createSprite(boolean animated)
	{
		sprites = (ParticleEmitter) Game.instance.prefs.createSpark(-1, 1f, 1f, 0.75f, animated);
	}
	
	Actor2()
	{
		createSprite(true);
	}
	
	Actor2(int value, int groupId, int y, int effect)
	{
		this.effect = effect;
		this.value = value;
		this.groupId = groupId;
		this.y = (short) y;
		// Placed actors get a non-animated sprite; the no-argument constructor uses an animated
		// one.
		createSprite(false);
	}
	
	// Helper to report whether the low state bits are 0 or 1.
	boolean isBusy()
	{
		// True for low-bit values 0 and 1, false for 2 and 3.
		return (flags & 3) < 2;
	}
	
	// Helper to check whether move completed (flags has no movement bits).
	boolean isIdle()
	{
		return (flags & 3) == 0;
	}
	
	// Helper to set actor status; returns true for status 0.
	boolean setStatus(int status)
	{
		// Overwrites every bit, including those setPending and clearPending leave alone.
		flags = status;
		return status == 0;
	}
}
