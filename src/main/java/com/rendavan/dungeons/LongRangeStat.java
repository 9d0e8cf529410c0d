/*
 * Fixes energy at 250 and returns 250 as the limit for every level.
 */
package com.rendavan.dungeons;

class LongRangeStat extends ExtendedStateEntity {

    LongRangeStat() {
        this.energy = 250;
    }

    @Override
    protected int computeLimit(int level) {
        return 250;
    }
}
