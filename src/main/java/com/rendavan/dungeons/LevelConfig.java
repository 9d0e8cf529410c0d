/*
 * Sets up an AI-controlled enemy with one of two stat sets and performs its melee hit once
 * charging completes.
 */
package com.rendavan.dungeons;

class LevelConfig extends TimedAiController
{
    int variant;

    LevelConfig(int i)
    {
        // Argument 1 picks 70 hp, attack 4/8, minimum delay 500 and dodgeChance 50; any other
        // value picks 90 hp, attack 5/10 and delay 350, and leaves dodgeChance unchanged.
        if (i == 1)
        {
            maxHp = 70;
            attackScale = 4;
            attackBase = 8;
            minDelay = 500;
            dodgeChance = 50;
            variant = 1;
        }
        else
        {
            maxHp = 90;
            attackScale = 5;
            attackBase = 10;
            minDelay = 350;
            variant = 0;
        }
        hp = maxHp;
        defense = 1;
        level = 4;
        range = 15;
        speed = 0.4F;
        animations = Game.instance.ledger.levelConfigAnimations;
        resistIce = 50;
        resistPhysical = -20;
        maxDelay = 800;
        cooldown = 800;
    }

    @Override
    int getBaseRange()
    {
        // Returns the variant set in the constructor, 1 or 0.
        return variant;
    }

    @Override
    int getAttackRange()
    {
        return 6;
    }

    @Override
    void attackBasic()
    {
        Game game = Game.instance;
        if(actionTimer >= chargeTime)
        {
            // The target cell's offset from this unit's cell is passed as the direction; a
            // negative index means no party member was found and no hit is sent.
            int i = game.findTargetAt(positionX + tile.originX, positionY + tile.originY, target.originX - tile.originX, target.originY - tile.originY);
            if(i >= 0)
            {
                SpawnRecord spawnrecord = BattleUnit.scratchAttack;
                spawnrecord.type = 1;
                spawnrecord.x = attackScale;
                spawnrecord.y = attackBase;
                spawnrecord.subtype = 0;
                // Half of the hits carry count 256. The other half carry none.
                if(MathUtil.randomPercent() < 50)
                {
                    spawnrecord.count = 256;
                    spawnrecord.value = 0;
                } else
                {
                    spawnrecord.count = 0;
                }
                game.hitParty(spawnrecord, i, 1, getFlagBits());
            }
            // Target, state and timer reset whether or not a hit landed, so the next attack starts
            // from a fresh charge.
            target = null;
            state = 0;
            actionTimer = 0;
        }
    }

    protected void update()
    {
        throw new AbstractMethodError();
    }
}
