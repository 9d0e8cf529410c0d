/*
 * Unit that switches between a charge mode and a normal mode through sizeClass and the charging
 * flag. While sizeClass is 0, chooseAction starts a charge and later ends it once findAttackPath
 * returns 0 to 3, and takeDamage ends it when hp drops below 340 in state 0. Both exits set
 * sizeClass to 1, so from then on the parent class drives idle and chooseAction. Charging sets
 * defense to 220 and level to 250, and ending sets them to 25 and 35.
 */
package com.rendavan.dungeons;

class DashState extends TargetingUnit
{
    final int idleStateId = 10, chargeStateId = 11;

    /**
     * The thresholds resetState compares actionTimer against before it returns state 10 or 11 to
     * 0.
     */
    final int idleTimeout = 700, chargeTimeout = 700;

    /**
     * The Z values go to defense and the A values go to level.
     */
    final int idleValueZ = 25, idleValueA = 35, chargeValueZ = 220, chargeValueA = 250;

    boolean charging = false;

    {
        maxHp = 400; hp = 400; attackScale = 15; attackBase = 35; defense = 25;
        level = 35; range = 100; speed = 0.7f; animations = Game.instance.ledger.dashAnimation;

        resistPhysical = 20; resistMagic = 20; resistFire = 20; resistIce = 20;
        moveDuration = 1000f;
    }

    @Override
    void playIdle()
    {
        // chargeStateId is reused here as an animation id.
        if (charging)
            playAnimation(chargeStateId);
        else
            playAnimation(0);
    }

    @Override
    int getAttackRange()
    {
        return 26;
    }

    void startCharge()
    {
        // actionTimer is zeroed so that the 700 of chargeTimeout counts from this call.
        state = chargeStateId;
        playAnimation(13);
        actionTimer = 0L;
        charging = true;
        defense = chargeValueZ;
        level = chargeValueA;
        Game.instance.updateAim(this, Game.instance.ledger.chargeAnimation);
    }

    void endCharge()
    {
        state = idleStateId;
        playAnimation(12);
        actionTimer = 0L;
        charging = false;
        defense = idleValueZ;
        level = idleValueA;
        Game.instance.updateAim(this, Game.instance.ledger.chargeAnimation);
    }

    @Override
    void idle()
    {
        // With sizeClass 0 this sets the charge stats but not state or actionTimer, unlike
        // startCharge.
        if (sizeClass == 0)
        {
            playAnimation(chargeStateId);
            charging = true;
            defense = chargeValueZ;
            level = chargeValueA;
        }
        else
        {
            super.idle();
            charging = false;
            defense = idleValueZ;
            level = idleValueA;
        }
    }

    @Override
    void chooseAction()
    {
        if (sizeClass == 0)
        {
            // Not charging yet: start charging.

            if (!charging)
                startCharge();

            // Otherwise end the charge once findAttackPath() is in [0, 4).

            else
            {
                int attackPath = findAttackPath();

                if (attackPath >= 0 && attackPath < 4)
                {
                    sizeClass = 1;
                    actionTimer = 0L;
                    endCharge();
                }
            }
        }
        else
            super.chooseAction();
    }

    @Override
    int takeDamage(SpawnRecord spawnRecord, int amount)
    {
        int totalRealDamage = super.takeDamage(spawnRecord, amount);

        // hp is read after the parent has applied the damage, so from 400 a hit down to 330 ends
        // the charge and one down to 345 does not. state is 0 only after resetState has cleared
        // state 11.
        if (charging && (state == 0) && hp < 340)
        {
            sizeClass = 1;
            actionTimer = 0L;
            endCharge();
        }

        return totalRealDamage;
    }

    @Override
    void resetState()
    {
        if (state == idleStateId)
        {
            if (actionTimer >= idleTimeout)
            {
                actionTimer = 0L;
                state = 0;
            }
        }
        else if (state == chargeStateId)
        {
            if (actionTimer >= chargeTimeout)
            {
                actionTimer = 0L;
                state = 0;
            }
        }
        else
            super.resetState();
    }

    protected void update()
    {
        throw new AbstractMethodError();
    }
}
