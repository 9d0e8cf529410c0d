package com.rendavan.dungeons;

class AutoActionTask extends MovingEntity
{
	@Override
	int getPhase()
	{
		return 1;
	}

	/**
	 * Acts on the card the party holds. A type 11 card below 3 stacks is topped up to 3, and the
	 * load rises by 300 per missing stack, so 1 stack adds 600. A type 12 card is swapped by
	 * rotateSprite and its value change is added to the load. Either way the fill sound plays;
	 * every other case, including an empty hand, plays the error sound.
	 */
	@Override
	void reset()
	{
		int value;
		DungeonCard card = Game.instance.entityList.getHeld();
		if (card != null)
		{
			value = card.data.type;
			if (value == 11)
			{
				value = card.stacks;
				if (value < 3)
				{
					Game.instance.entityList.addCharge((3 - value) * 300);
					card.stacks = 3;
					Game game = Game.instance;
					game.applyZoom(game.soundFill);
				}
				else
				{
					Game.instance.applyZoom(Game.instance.soundError);
				}
			}
			else if (value == 12)
			{
				value = Game.instance.rotateSprite(card, 0);
				Game.instance.entityList.addCharge(value);
				Game game = Game.instance;
				game.applyZoom(game.soundFill);
			}
			else
			{
				Game.instance.applyZoom(Game.instance.soundError);
			}
		}
		else
		{
			Game.instance.applyZoom(Game.instance.soundError);
		}

	}

	protected void update() { throw new AbstractMethodError(); }
}
