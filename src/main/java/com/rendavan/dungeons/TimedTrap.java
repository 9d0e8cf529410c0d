package com.rendavan.dungeons;

/**
 * The limit is 30 in mode 1 and 45 otherwise. The constructor, onLevel and computeLimit must keep
 * agreeing on this.
 */
class TimedTrap extends SavedTimerEntity {

    //--------------------------------------------------------------------------
    // Construct with an explicit mode determining timer length.
    //--------------------------------------------------------------------------
    TimedTrap(int windowId) {
        if (windowId == 1) {
            energy = 30;
        } else {
            energy = 45;
        }
    }

    //--------------------------------------------------------------------------
    // Select the type variant for the given level and rescale energy to its limit.
    //--------------------------------------------------------------------------
    @Override
    void onLevel(int level) {
        int savedCount = getDefaultLimit();
        if (level == 1) {
            typeId = Game.packId(1, 1);
            // Energy keeps its share of the old limit under the limit that matches the level.
            scaleEnergyTo(savedCount, 30);
        } else {
            typeId = Game.packId(1, 0);
            scaleEnergyTo(savedCount, 45);
        }
    }

    @Override
    protected int computeLimit(int level) {
        return level == 1 ? 30 : 45;
    }

    /**
     * The default mode is 0, which gives limit 45.
     */
    TimedTrap() {
        this(0);
    }
}
