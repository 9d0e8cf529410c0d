/*
 * Bonus item whose energy starts at 100, with a limit fixed at 100 at every level.
 */
package com.rendavan.dungeons;

class BasicBonusItem extends ExtendedStateEntity {

    //--------------------------------------------------------------------------
    // Construct with a fixed limit.
    //--------------------------------------------------------------------------
    BasicBonusItem() {
        energy = 100;
    }

    @Override
    protected int computeLimit(int level) {
        return 100;
    }
}
