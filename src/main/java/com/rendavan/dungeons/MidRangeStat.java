/*
 * Fixes energy at 75 and returns 75 as the limit for every level.
 */
package com.rendavan.dungeons;

class MidRangeStat extends CombatEntity {

    MidRangeStat() {
        this.energy = 75;
    }

    @Override
    protected int computeLimit(int level) {
        return 75;
    }
}
