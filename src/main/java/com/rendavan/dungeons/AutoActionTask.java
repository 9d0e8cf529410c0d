package com.rendavan.dungeons;

class AutoActionTask extends MovingEntity
{
	@Override
	int getPhase()
	{
		return 1;
	}

	/**
	 * A type 11 card below 3 stacks is topped up to 3 at 300 gold per missing stack, so 1 stack
	 * pays 600. A type 12 card pays computeAmount. Either way the next action is scheduled; every
	 * other case, including an empty board, ends the turn.
	 */
	@Override
	void reset()
	{
		int value;
		DungeonCard card = Game.instance.board.topCard();
		if (card != null)
		{
			value = card.data.type;
			if (value == 11)
			{
				value = card.stacks;
				if (value < 3)
				{
					Game.instance.board.addGold((3 - value) * 300);
					card.stacks = 3;
					Game game = Game.instance;
					game.scheduleAction(game.nextAction);
				}
				else
				{
					Game.instance.endTurn();
				}
			}
			else if (value == 12)
			{
				value = Game.instance.computeAmount(card, 0);
				Game.instance.board.addGold(value);
				Game game = Game.instance;
				game.scheduleAction(game.nextAction);
			}
			else
			{
				Game.instance.endTurn();
			}
		}
		else
		{
			Game.instance.endTurn();
		}

	}

	protected void update() { throw new AbstractMethodError(); }
}
