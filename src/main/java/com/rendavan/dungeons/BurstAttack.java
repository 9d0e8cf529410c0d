/*
 * A ranged actor with fixed stats that, once charged, fires along the direction from its tile to
 * its target's tile, hits the party at the index found, and may drop an item when it leaves its
 * tile.
 */
package com.rendavan.dungeons;

class BurstAttack extends DraggableActor {
    protected void update() {
        throw new AbstractMethodError();
    }

    BurstAttack() {
        maxHp = 100;
        hp = 100;
        attackScale = 5;
        attackBase = 15;
        defense = 0;
        level = 3;
        range = 30;
        speed = 0.8F;
        animations = Game.instance.ledger.burstAttack;
    }

    @Override
    int getAttackRange() {
        return 25;
    }

    @Override
    void attackBasic() {
        // Below chargeTime nothing happens; after each shot, hit or miss, the target, state and
        // timer are reset so charging starts over.
        if ((actionTimer) >= (chargeTime)) {
            float x0 = this.positionX;
            float y0 = this.positionY;
            float dx = this.target.originX - this.tile.originX;
            float dy = this.target.originY - this.tile.originY;
            Game g = Game.instance;

            int colIdx = g.findTargetAt(x0 + this.tile.originX, y0 + this.tile.originY, dx, dy);
            if (colIdx >= 0) {
                SpawnRecord rec = BattleUnit.scratchAttack;
                rec.type = 1;
                rec.x = attackScale;
                rec.y = attackBase;
                rec.subtype = 0;
                // A roll below 15 gives the hit count 1024 and a random value from 20000 to 45000;
                // otherwise count is 0.
                if (MathUtil.randomPercent() < 0xF) {
                    rec.count = 1024;
                    rec.value = MathUtil.randomIntInRange(20000, 45000);
                } else {
                    rec.count = 0;
                }
                g.hitParty(rec, colIdx, 1, this.getFlagBits());

            }
            this.target = null;
            this.state = 0;
            this.actionTimer = 0L;
        }
    }

    @Override
    void leaveTile() {
        super.leaveTile();
        // A roll below 40 creates a new item and launches it through the tile's launchCentered.
        if (MathUtil.randomIntInRange(0, 100) < 40) {
            DungeonCard d = Game.instance.createItem(0);
            this.tile.launchCentered(d);
        }
    }
}
