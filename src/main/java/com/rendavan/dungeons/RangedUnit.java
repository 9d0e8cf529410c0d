/*
 * Drives a long-range enemy that walks toward a tile, shoots at the focus cell or idles, with
 * pendingState recording the choice. chooseAction picks the branch from canAct, line of sight and
 * the path helpers, and sets cooldown to match. shootAt turns and aims the unit, and attackBasic
 * resolves the hit once the charge timer fills. The shared BattleUnit.scratchAttack record carries
 * the hit data to hitParty.
 */
package com.rendavan.dungeons;

class RangedUnit extends TargetingUnit
{
    int pendingState; // -1: idle, 1: moving toward the player, 2: attacking.

    RangedUnit()
    {
        pendingState = -1;
        maxHp = 1000;
        hp = 1000;
        attackScale = 30;
        attackBase = 50;
        defense = 20;
        level = 30;
        range = 1000;
        cooldown = 2000;
        speed = 0.4F;
        LevelLoader levelloader = Game.instance.ledger;
        animations = levelloader.rangedUnitAnimations;
        pendingAttack = levelloader.fifthSpawn;
        resistIce = 80;
        dodgeChance = 15;
        searchDepth = 4;
    }

    @Override
    int getAttackRange()
    {
        return 29;
    }

    void shootAt(float f, float f1)
    {
        // Facing is set first because the transform built next reads cosAngle and sinAngle.
        setFacing(f, f1);
        MathUtil.setRotationTranslation(offsetX, offsetY, cosAngle, sinAngle, positionX, positionY, radius, matrix);
        state = 7;
        playAnimation(3);
        Game.instance.updateAim(this, animations[0]);
    }

    @Override
    void attackBasic()
    {
        if(actionTimer >= chargeTime)
        {
            // About 80 percent of hits use 100 percent strength and the rest use 120, and a 120
            // hit skips the dodge roll. Example: attackScale 30 and attackBase 50 become 36 and 60
            // at 120.
            int i = MathUtil.randomPercent() <= 80 ? 100 : 120;
            // At 100 percent strength the hit goes ahead only if the roll beats this unit's
            // dodgeChance, which the constructor sets to 15.
            if(i > 100 || MathUtil.randomPercent() > dodgeChance)
            {
                int j = Game.instance.findTargetAt(positionX + tile.originX, positionY + tile.originY, target.originX - tile.originX, target.originY - tile.originY);
                if(j >= 0)
                {
                    SpawnRecord spawnrecord = BattleUnit.scratchAttack;
                    spawnrecord.type = 1;
                    spawnrecord.x = attackScale * i / 100;
                    spawnrecord.y = attackBase * i / 100;
                    spawnrecord.subtype = 0;
                    // One hit in five carries count 257; the rest carry count 0.
                    if(MathUtil.randomPercent() < 20)
                    {
                        spawnrecord.count = 257;
                        spawnrecord.value = 0;
                    } else
                    {
                        spawnrecord.count = 0;
                    }
                    Game.instance.hitParty(spawnrecord, j, 1, getFlagBits());
                }
            }
            // Cleared even on a miss, so the next attack waits for a full charge.
            target = null;
            state = 0;
            actionTimer = 0;
        }
    }

    @Override
    void chooseAction()
    {
        Game game = Game.instance;
        // A unit that was moving attacks if a target index is found; otherwise it goes idle and
        // cooldown becomes 2000 minus its current value, so 700 becomes 1300.
        if(pendingState == 1) {
            if(game.canAct() && findTargetIndex() >= 0)
            {
                sizeClass = 1;
                pendingTarget = Game.instance.focusCell;
                pendingState = 2;
                cooldown = 2000;
                attackNearest();
            } else
            {
                cooldown = 2000 - cooldown;
                pendingState = -1;
            }
        } else
        if(game.canAct())
        {
            if(Game.instance.hasLineOfSight())
            {
                // findAttackPath returns 0 to 3 for an attack and 10 or more for a step toward
                // tile i - 10; any other value leaves the unit idle.
                int i = findAttackPath();
                if(i >= 0 && i < 4)
                {
                    sizeClass = 1;
                    pendingTarget = Game.instance.focusCell;
                    pendingState = 2;
                    cooldown = 2000;
                    attackNearest();
                } else
                if(i >= 10)
                {
                    sizeClass = 1;
                    pendingTarget = Game.instance.focusCell;
                    pendingState = 1;
                    cooldown = 700 ;
                    targetTile(i - 10);
                } else
                {
                    pendingState = -1;
                    cooldown = 2000;
                    updateTarget();
                }
            } else
            {
                // Without line of sight a path search decides: more than zero steps walks the
                // first step, a positive bestCount shoots at the focus cell, and otherwise the
                // unit attacks the nearest target.
                BattleUnit.PathSearch pathsearch = findSkillPath(0.5F);
                if(pathsearch != null)
                {
                    sizeClass = 1;
                    pendingTarget = Game.instance.focusCell;
                    if(pathsearch.steps > 0)
                    {
                        pendingState = 1;
                        cooldown = 700;
                        targetTile(pathsearch.firstStep);
                    } else
                    if(pathsearch.bestCount > 0)
                    {
                        pendingState = 2;
                        cooldown = 2000;
                        target = Game.instance.focusCell;
                        shootAt(target.originX - tile.originX, target.originY - tile.originY);
                    } else
                    {
                        pendingState = 2;
                        cooldown = 2000;
                        attackNearest();
                    }
                } else
                {
                    pendingState = -1;
                    cooldown = 2000;
                    updateTarget();
                }
            }
        } else
        {
            // When the game does not allow acting, the unit idles for 2000.
            pendingState = -1;
            cooldown = 2000;
        }
    }

    @Override
    void leaveTile()
    {
        super.leaveTile();
        Game game = Game.instance;
        // The leave sound plays after the base class has handled leaving the tile.
        game.playSoundAt(this, game.ledger.rangedUnitLeaveSound);
    }

    @Override
    void onCast()
    {
        rangedAttack(8);
    }

    protected void update()
    {
        throw new AbstractMethodError();
    }
}
