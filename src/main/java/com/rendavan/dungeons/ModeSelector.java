package com.rendavan.dungeons;

class ModeSelector extends SavedTimerEntity {
    /**
     * Mode 1 starts at limit 70; any other mode starts at 90, matching computeLimit.
     */
    ModeSelector(int mode) {
        if (mode == 1) {
            this.energy = 70;
        } else {
            this.energy = 90;
        }
    }

    @Override
    void onLevel(int level) {
        // Read before the new limit is chosen so scaleEnergyTo gets both the old and the new value.
        int oldLimit = getDefaultLimit();
        int newLimit;
        if (level == 1) {
            this.typeId = Game.packId(6, 1);
            newLimit = 70;
        } else {
            this.typeId = Game.packId(6, 0);
            newLimit = 90;
        }
        scaleEnergyTo(oldLimit, newLimit);
    }

    @Override
    protected int computeLimit(int level) {
        // Keep these values in step with the constructor and onLevel.
        return level == 1 ? 70 : 90;
    }
}
