/*
 * A low-level wandering enemy: the constructor sets 75 hp, level 2 and range 8 with shared
 * animations, and chooseAction turns the result of findAttackPath into an attack, a move to a
 * neighbor tile, or a one-second wait.
 */
package com.rendavan.dungeons;

/**
 * Wandering monster enemy
 */
class RoamingMonster extends BattleUnit {
    RoamingMonster() {
        this.maxHp = 75;
        this.hp = 75;
        this.attackScale = 3;
        this.attackBase = 8;
        this.defense = 0;
        this.level = 2;
        this.range = 8;
        this.speed = 0.6f;
        this.animations = Game.instance.ledger.roamingMonsterAnimations;
    }

    /** returns attack range 8 */
    @Override
    int getAttackRange() {
        return 8;
    }

    /** evaluates immediate or movement attack paths */
    @Override
    void chooseAction() {
        int pathIndex = findAttackPath();
        // Results 0 to 3 attack when Game.instance.canAct() allows it, with a random 1000 to 3000
        // ms cooldown; otherwise cooldown stays unchanged. Negative results and 4 to 9 just wait
        // 1000 ms; 12 moves toward neighbors[2].
        if (pathIndex < 0 || pathIndex >= 4) {
            if (pathIndex < 10) {
                this.cooldown = 1000;
            } else {
                // indices from 10 on select the neighbor tile to move to
                int dirIdx = pathIndex - 10;
                this.cooldown = 1000;
                this.target = this.tile.neighbors[dirIdx];
                this.attackFrom = this.tile;
                Game.instance.entityList3.add(this);
            }
        } else if (Game.instance.canAct()) {
            this.cooldown = MathUtil.randomIntInRange(1000, 3000);
            this.attackNearest();
        }
    }

    protected void update() {
        throw new AbstractMethodError();
    }
}
