/*
 * Gives a unit a wander-and-rest cycle whenever no attack or step path is found, using sizeClass
 * as its phase: 1 active, 2 resting with cooldownTimer running, 0 after the rest ends.
 * chooseAction moves between phases, and advance counts the timer down. readFrom and writeTo store
 * the timer only in phase 2.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class WanderingUnit extends BattleUnit
{
    Cell previousTarget;
    int targetChance;
    int cooldownTimer;
    final int minDelay;
    final int maxDelay;

    WanderingUnit()
    {
        previousTarget = null;
        targetChance = 50;
        cooldownTimer = 0;
        minDelay = 60000;
        maxDelay = 300000;
    }

    /**
     * Returns the direction 0 to 3 that leads back to previousTarget, or -1 when there is none or
     * it is the current tile.
     */
    int findPreviousTargetIndex()
    {
        Cell cell = previousTarget;
        if(cell != null && tile != cell)
        {
            for(int i = 0; i < 4; i++)
                if(tile.neighbors[i] == previousTarget)
                    return i;

        }
        return -1;
    }

    void pickTarget()
    {
        // With targetChance percent (50 by default) the unit targets an open neighbour and records
        // the cell it leaves as previousTarget; otherwise that memory is cleared.
        if(MathUtil.randomPercent() < targetChance)
        {
            int i = findOpenEnemy(findPreviousTargetIndex());
            if(i >= 0)
            {
                Cell cell = tile;
                target = cell.neighbors[i];
                attackFrom = cell;
                previousTarget = cell;
                Game.instance.entityList3.add(this);
            }
        } else
        {
            previousTarget = null;
        }
    }

    @Override
    void readFrom(DataInputStream datainputstream, int i)
            throws IOException
    {
        super.readFrom(datainputstream, i);
        if(sizeClass == 2)
            cooldownTimer = datainputstream.readInt();
    }

    @Override
    void chooseAction()
    {
        int i = findAttackPath();
        if(i >= 0 && i < 4)
        {
            sizeClass = 1;
            cooldownTimer = 0;
            if(Game.instance.canAct())
                attackNearest();
        } else
        if(i >= 10)
        {
            sizeClass = 1;
            cooldownTimer = 0;
            targetTile(i - 10);
        } else
        {
            int j = sizeClass;
            if(j == 1)
            {
                sizeClass = 2;
                // A new rest of 60000 to 300000 starts; in phase 2, pickTarget may start a wander
                // instead.
                cooldownTimer = MathUtil.randomIntInRange(60000, 300000);
            } else
            if(j == 2)
                pickTarget();
        }
    }

    @Override
    int advance(long l)
    {
        int i = cooldownTimer;
        if(i > 0)
        {
            // The subtraction is done in long and then narrowed. Example: 500 minus 800 gives
            // -300, which clamps to 0 and returns the unit to phase 0.
            cooldownTimer = (int)((long)i - l);
            if(cooldownTimer <= 0)
            {
                cooldownTimer = 0;
                sizeClass = 0;
            }
        }
        return super.advance(l);
    }

    @Override
    void writeTo(DataOutputStream dataoutputstream)
            throws IOException
    {
        super.writeTo(dataoutputstream);
        if(sizeClass == 2)
            dataoutputstream.writeInt(cooldownTimer);
    }
}
