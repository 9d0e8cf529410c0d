package com.rendavan.dungeons;

/**
 * Archer enemy unit
 */
class ArcherUnit extends TargetingUnit {
    ArcherUnit() {
        this.maxHp = 250;
        this.hp = 250;
        this.attackScale = 12;
        this.attackBase = 25;
        this.defense = 7;
        this.level = 15;
        this.range = 30;
        this.speed = 0.6F;
        this.animations = Game.instance.ledger.archerAnimations;
        this.resistPhysical = 10;
        this.resistIce = -10;
    }

    /** returns archer attack range */
    @Override
    int getAttackRange() {
        // The attack range is 17, not the range field of 30 set in the constructor.
        return 17;
    }

    /** enters state 9, plays animation 5 and shows the spawn marker on the unit's tile */
    @Override
    void onActivate() {
        state = 9;
        playAnimation(5);
        Game.instance.drawOverlay(tile);
        // The timer restarts at 0 when the spawning state begins.
        actionTimer = 0;
    }

    /** picks attack variant based on random roll */
    @Override
    void attackNearest() {
        // A roll above 80 faces with true and uses animation 2, else 0. A roll of 40..80 uses
        // animation 1 if present. Anything lower uses animation 0.
        int pct = MathUtil.randomPercent();
        if (pct > 80) {
            faceTarget(true);
            if (animations[2] != null) {
                Game.instance.updateAim(this, animations[2]);
            } else {
                Game.instance.updateAim(this, animations[0]);
            }
        }
        else {
            faceTarget(false);
            if (animations != null) {
                if (animations[1] != null && pct >= 40) {
                    Game.instance.updateAim(this, animations[1]);
                } else {
                    Game.instance.updateAim(this, animations[0]);
                }
            }
        }
    }

    /** resets state once the timer reaches 1250 ms */
    @Override
    void onSpawnDone() {
        // When 1250 ms pass, the timer is set to cooldown rather than to 0, and state returns to
        // 0.
        if (actionTimer >= 1250L) {
            actionTimer = cooldown;
            state = 0;
        }
    }

    protected void update() {
        throw new AbstractMethodError();
    }
}
