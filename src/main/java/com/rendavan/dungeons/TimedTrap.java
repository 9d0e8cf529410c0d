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
            limit = 30;
        } else {
            limit = 45;
        }
    }

    //--------------------------------------------------------------------------
    // Select the appropriate frame variant for the given mode.
    //--------------------------------------------------------------------------
    @Override
    void onLevel(int level) {
        int savedCount = savedValue();
        if (level == 1) {
            image = Game.loadFrame(1, 1);
            // The saved count is reapplied against the limit that matches the level.
            restore(savedCount, 30);
        } else {
            image = Game.loadFrame(1, 0);
            restore(savedCount, 45);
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
