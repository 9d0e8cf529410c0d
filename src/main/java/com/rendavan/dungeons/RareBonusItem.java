/*
 * Bonus item whose energy starts at 125, with a limit fixed at 125 at every level.
 */
package com.rendavan.dungeons;

class RareBonusItem extends ExtendedStateEntity {

    //--------------------------------------------------------------------------
    // Construct with a fixed limit.
    //--------------------------------------------------------------------------
    RareBonusItem() {
        energy = 125;
    }

    @Override
    protected int computeLimit(int level) {
        return 125;
    }
}
