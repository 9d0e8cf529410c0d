package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Scanner2 extends ScriptedTrigger
{
	int delay;
	
	/**
	 * Snaps each shot's scale, then rebuilds its matrix from quaternion, scale and rotation. An
	 * empty shots list leaves everything unchanged.
	 */
	void normalizeCards()
	{
		int num = script.shots.size();
		int i;
		if (num > 0)
		{
			// normalize and apply transforms
			for (i=0; i<num; i++)
			{
				DungeonCard shot = (DungeonCard)script.shots.get(i);
				normalizeCard(shot);
				// The matrix must be rebuilt after normalizeCard, because the snap may have
				// changed scaleX and scaleY.
				MathUtil.setRotationTranslation(shot.quatX, shot.quatY,
					shot.quatZ, shot.quatW, shot.scaleX, shot.scaleY, shot.rotation, shot.matrix);
			}
		}
	}
	
	void normalizeCard(DungeonCard card)
	{
		float angle = card.rotation;
		// Snaps only when rotation is within -0.001..0.01 and both scales are within 0.5..1.5. For
		// example, a scale of 1.2 at rotation 0 becomes 1.
		if ((angle >= -0.001) && (angle <= 0.01f) &&
			(card.scaleX >= 0.5f) && (card.scaleX <= 1.5f) &&
			(card.scaleY >= 0.5f) && (card.scaleY <= 1.5f))
		{	// snap to unit scale
			card.scaleX = 1;
			card.scaleY = 1;
		}
	}
	
	/**
	 * A negative delay turns off the timed auto-switch. Its sign also decides whether delay is
	 * saved in readState and writeState.
	 */
	Scanner2(int timeDelay)
	{
		delay = timeDelay;
	}
	
	protected void update() { throw new AbstractMethodError(); }
	
	@Override
	int getPriority() { return delay >= 0 ? (2 | (1 << 16)) : 2; }
	
	/**
	 * States 1 and 3 are transitions and run updateTimed. In states 2 and 0, a delay of 0 means
	 * the countdown is not armed: the first call loads it, and later calls subtract elapsed and
	 * force the switch at zero. The countdown is clamped to 0, so a non-negative delay never turns
	 * negative.
	 */
	@Override
	int advance(long elapsed)
	{
		int move;
		
		move = getState();
		if ((move == 1) || (move == 3))
			return updateTimed(elapsed,move);
		else if (delay >= 0)
		{
			if (move == 2)
			{
				if (delay == 0) delay = group();
				else
				{
					delay -= elapsed;
					if (delay <= 0)
					{	delay = 0;
						tryStart();	// force start
					}
				}
			}
			else if (move == 0)
			{
				// State 0 waits a quarter of group(), so 400 gives 100.
				if (delay == 0) delay = group()/4;
				else 
				{
					delay -= elapsed;
					if (delay <= 0)
					{	delay = 0;
						tryEnd();	// force end
					}
				}
			}
		}
		
		return 0;
	}
	
	@Override
	void advanceScript()
	{
		if (getState() == 0)
			script.setFlag20();
	}

	@Override
    void finishState()
	{
		int state = getState();
		if ((state == 0) || (state == 1))
			script.setFlag20();
		else script.clearFlag20();
	}
	
	/**
	 * Flags 1024 and 512 hold a start or end that was asked for mid-transition while delay < 0.
	 * Each flag is replayed once here and then cleared.
	 */
	@Override
	void switchState(int state)
	{
		if (state == 1)
		{
			setState(2);
			script.clearFlag20();
			if ((delay < 0) && ((flags & 1024) != 0))
			{
				flags = flags & ~1024;
				tryStart();	// force start
			}
		}
		else
		{
			setState(0);
			script.setFlag20();
			if ((delay < 0) && ((flags & 512) != 0))
			{
				flags = flags & ~512;
				tryEnd();	// force end
			}
		}
	}
	
	@Override
	int tryStart()
	{
		// Flag 256 blocks both tryStart and tryEnd.
		if ((flags & 256) != 0) return -1;
		int state = getState();
		if (state == 2)
		{
			setState(3);
			// If the switch is refused, the state drops back to 0 with index and timer cleared.
			if (canSwitch(1) < 0)
			{	// revert state
				index = -1;
				timer = 0;
				setState(0);
				script.setFlag20();
			}
			// bind sector
			Game.clock.linkTrigger(this,Game.clock.triggerSlot);
			// check occupants
			if (Game.clock.hasOccupant(script))
			{
				if (Game.clock.canAffect(script.originX + 1.0f,
					script.originY + 1.0f, 0.75f))
					Game.clock.spawnBurst(20,8,4,2);
			}
			else if (script.units.size() > 0)
			{
				int i;
				BattleUnit unit;
				for (i=0; i<script.units.size(); i++)
				{	// damage units in box
					unit = (BattleUnit)script.units.get(i);
					Game.clock.damageUnit(unit,10);
				}
			}
			return 1;
		}
		// A start asked for during state 1 is queued and replayed by switchState.
		if ((delay < 0) && (state == 1))
			flags |= 1024;

		return -1;
	}

	@Override
	int tryEnd()
	{
		if ((flags & 256) != 0) return -1;
		int state = getState();
		if (state == 0)
		{
			setState(1);
			if (canSwitch(0) < 0)
			{	// revert state
				index = -1;
				timer = 0;
				setState(2);
				script.clearFlag20();
			}
			return 1;
		}
		else if ((delay < 0) && (state == 3))
			flags |= 512;

		return -1;
	}
	
	@Override
	void readState(DataInputStream s) throws IOException
	{
		// The delay field is only present when delay >= 0. Because delay keeps its sign, the write
		// and read layouts match.
		super.readState(s);
		// read state
		if (delay >= 0)
			delay = s.readInt();
	}

	@Override
	void writeState(DataOutputStream s) throws IOException
	{
		super.writeState(s);
		// write state
		if (delay >= 0)
			s.writeInt(delay);
	}
}
