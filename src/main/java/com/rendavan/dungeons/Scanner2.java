package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Scanner2 extends ScriptedTrigger
{
	int delay;
	
	/**
	 * Snaps each shot's position, then rebuilds its matrix from its rotation and position. An
	 * empty shots list leaves everything unchanged.
	 */
	void normalizeCards()
	{
		int num = owner.shots.size();
		int i;
		if (num > 0)
		{
			// normalize and apply transforms
			for (i=0; i<num; i++)
			{
				DungeonCard shot = (DungeonCard)owner.shots.get(i);
				normalizeCard(shot);
				// The matrix must be rebuilt after normalizeCard, because the snap may have
				// changed positionX and positionY.
				MathUtil.setRotationTranslation(shot.offsetX, shot.offsetY,
					shot.cosAngle, shot.sinAngle, shot.positionX, shot.positionY, shot.radius, shot.matrix);
			}
		}
	}
	
	void normalizeCard(DungeonCard card)
	{
		float height = card.radius;
		// Snaps only when the height is within -0.001..0.01 and x and y are both within 0.5..1.5.
		// For example, a shot lying at (1.2, 0.8) on the floor moves to the cell centre (1, 1).
		if ((height >= -0.001) && (height <= 0.01f) &&
			(card.positionX >= 0.5f) && (card.positionX <= 1.5f) &&
			(card.positionY >= 0.5f) && (card.positionY <= 1.5f))
		{	// snap to the cell centre
			card.positionX = 1;
			card.positionY = 1;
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
	 * States 1 and 3 are transitions and run advanceTimer. In states 2 and 0, a delay of 0 means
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
			return advanceTimer(elapsed,move);
		else if (delay >= 0)
		{
			if (move == 2)
			{
				if (delay == 0) delay = getGroup();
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
				// State 0 waits a quarter of getGroup(), so 400 gives 100.
				if (delay == 0) delay = getGroup()/4;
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
			owner.useGateShapes();
	}

	@Override
    void finishState()
	{
		int state = getState();
		if ((state == 0) || (state == 1))
			owner.useGateShapes();
		else owner.clearGateShapes();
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
			setStateBits(2);
			owner.clearGateShapes();
			if ((delay < 0) && ((flags & 1024) != 0))
			{
				flags = flags & ~1024;
				tryStart();	// force start
			}
		}
		else
		{
			setStateBits(0);
			owner.useGateShapes();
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
			setStateBits(3);
			// If the switch is refused, the state drops back to 0 with index and timer cleared.
			if (selectOption(1) < 0)
			{	// revert state
				clipIndex = -1;
				frameTime = 0;
				setStateBits(0);
				owner.useGateShapes();
			}
			// start sound
			Game.instance.applyAttraction(this,Game.instance.triggerSlot);
			// check occupants
			if (Game.instance.isCurrentRoom(owner))
			{
				if (Game.instance.isNearPlayer(owner.originX + 1.0f,
					owner.originY + 1.0f, 0.75f))
					Game.instance.setupDrawCommand(20,8,4,2);
			}
			else if (owner.units.size() > 0)
			{
				int i;
				BattleUnit unit;
				for (i=0; i<owner.units.size(); i++)
				{	// damage units in box
					unit = (BattleUnit)owner.units.get(i);
					Game.instance.damageUnit(unit,10);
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
			setStateBits(1);
			if (selectOption(0) < 0)
			{	// revert state
				clipIndex = -1;
				frameTime = 0;
				setStateBits(2);
				owner.clearGateShapes();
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
