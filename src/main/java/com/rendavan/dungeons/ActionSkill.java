/*
 * A chained state accepted only while Game.animState is 5 and a key item is held, with a duration
 * of 1000.
 */
package com.rendavan.dungeons;

class ActionSkill extends ChainedState
{
    ActionSkill()
    {
    }

    @Override
    boolean accepts(int i)
    {
        return Game.instance.animState == 5 && ItemChecks.hasKeyItem();
    }

    @Override
    int duration()
    {
        return 1000;
    }

    @Override
    int advance(int i, int j)
    {
        Game game = Game.instance;
        // Returns 3 with a fade if the held card has type 10, 0 to keep waiting, or 2 with a fade
        // once animState leaves 5.
        if(game.animState == 5)
        {
            DungeonCard dungeoncard = game.entityList.held;
            if(dungeoncard != null && dungeoncard.data.type == 10)
            {
                beginFade();
                return 3;
            } else
            {
                return 0;
            }
        } else
        {
            beginFade();
            return 2;
        }
    }
}
