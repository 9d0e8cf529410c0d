/*
 * Enemy unit built with a fixed stat block of 500 hit points and equal resistances of 30, using
 * the ledger's default animations. When a cell of the same kind as its own cell changes, it
 * records that cell as its pending target. When activated it draws an overlay on its tile. When
 * attacking it picks a facing at random and aims with the animation that matches that facing.
 */
package com.rendavan.dungeons;

class ShooterEnemy2 extends TargetingUnit {

    //--------------------------------------------------------------------------
    // Construct with the fixed stat block.
    //--------------------------------------------------------------------------
    ShooterEnemy2() {
        maxHp         = 500;
        hp            = 500;
        attackScale        = 25;
        attackBase         = 40;
        defense       = 20;
        level         = 30;
        range         = 600;
        cooldown       = 1000;
        speed      = 0.6F;
        animations          = Game.instance.ledger.defaultAnimations;
        resistPhysical    = 30;
        resistMagic       = 30;
        resistFire       = 30;
        resistIce        = 30;
        dodgeChance = 25;
    }

    @Override
    int getAttackRange() {
        // Returns 30 no matter what the range field holds; the constructor sets that field to 600.
        return 30;
    }

    @Override
    void onActivate() {
        Game.instance.drawOverlay(tile);
    }

    //--------------------------------------------------------------------------
    // When a cell of the same kind as this unit's cell changes, remember it as
    // the pending target.
    //--------------------------------------------------------------------------
    @Override
    void onTileChange(Cell adjacent) {
        // While the unit has no tile, changes are ignored.
        if (tile != null && tile.kind == adjacent.kind) {
            sizeClass = 1;
            pendingTarget  = adjacent;
        }
    }

    //--------------------------------------------------------------------------
    // Pick a facing at random, then play the animation that matches it.
    //--------------------------------------------------------------------------
    @Override
    void attackNearest() {
        // The reverse facing is used only when randomPercent exceeds 90, so the normal facing is
        // the usual case.
        boolean facingReverse = MathUtil.randomPercent() > 90;
        faceTarget(facingReverse);
        if (animations != null) {
            if (facingReverse)
                Game.instance.updateAim(this, animations[2]);
            else
                Game.instance.updateAim(this, animations[0]);
        }
    }

    protected void update() {
        throw new AbstractMethodError();
    }
}
