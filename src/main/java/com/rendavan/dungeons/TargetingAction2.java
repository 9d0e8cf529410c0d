/*
 * Scaled effect accepted while the focus cell holds a hostile target, which on entry moves its
 * progress label onto the first card in that cell. advance fades out and returns 1 once a card is
 * held, or fades and returns bump() when no hostile target is left.
 */
package com.rendavan.dungeons;

class TargetingAction2 extends ScaledEffect {
	@Override
	boolean accepts(int state)
	{
		return this.hasHostileTargets();
	}

	@Override
	int advance(int strength, int prevState)
	{
		if(Game.instance.entityList.held != null)
		{
			this.beginFade();
			return 1;
		}
		if(!this.hasHostileTargets())
		{
			this.beginFade();
			return this.bump();
		}
		return 0;
	}

	@Override
	int enter()
	{
		// The label sits at the card's offset plus the cell origin with the card's radius as
		// depth; with no cards it keeps its previous values.
		if(Game.instance.focusCell.shots.size() > 0)
		{
			DungeonCard card = (DungeonCard) Game.instance.focusCell.shots.get(0);
			this.progressTarget.posX = card.positionX + Game.instance.focusCell.originX;
			this.progressTarget.posY = card.positionY + Game.instance.focusCell.originY;
			((WorldLabel) this.progressTarget).depth = card.radius;
		}
		return super.enter();
	}

	/**
	 * A hostile target is any card whose data type is not 10, or any phase-3 trigger, which is
	 * cast to ShieldEffect, whose effect is set.
	 */
	boolean hasHostileTargets()
	{
		Cell cell = Game.instance.focusCell;
		int n1 = cell.shots.size();
		if(n1 > 0)
		{
			for(int i = 0; i < n1; i++)
			{
				DungeonCard p = (DungeonCard) cell.shots.get(i);
				if(p.data.type != 10)
				{
					return true;
				}
			}
		}
		int n2 = cell.triggers.size();
		if(n2 > 0)
		{
			for(int i = 0; i < n2; i++)
			{
				MovingEntity k = (MovingEntity) cell.triggers.get(i);
				if(k.getPhase() == 3)
				{
					if(((ShieldEffect) k).effect != null)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
}
