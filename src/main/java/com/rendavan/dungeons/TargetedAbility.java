/*
 * Chained state for slot 1 that lasts 20 and needs a held card whose data type is 16 or 24.
 */
package com.rendavan.dungeons;

class TargetedAbility extends ChainedState
{
	@Override
	boolean accepts(int slot)
	{
		return slot == 1 && this.hasCompatibleTarget();
	}

	@Override
	int duration()
	{
		return 20;
	}

	@Override
	int advance(int slot, int confirmed)
	{
		if(!this.hasCompatibleTarget())
		{
			this.beginFade();
			return 3;
		}
		if(confirmed != 1)
		{
			if(confirmed == 2)
			{
				this.beginFade();
				return 3;
			}
			this.beginFade();
			return this.bump();
		}
		return 0;
	}

	@Override
	int poll()
	{
		return 1;
	}

	boolean hasCompatibleTarget()
	{
		DungeonCard e = Game.instance.entityList.held;
		if(e != null)
		{
			int t = e.data.type;
			return t == 16 || t == 24;
		}
		return false;
	}
}
