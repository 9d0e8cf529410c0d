/*
 * Fixes energy at 50 and returns 50 as the limit for every level.
 */
package com.rendavan.dungeons;

class ShortRangeStat extends ExtendedStateEntity {

    ShortRangeStat() {
        this.energy = 50;
    }

    @Override
    protected int computeLimit(int level) {
        return 50;
    }
}
