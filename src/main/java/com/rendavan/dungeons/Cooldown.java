package com.rendavan.dungeons;

class Cooldown extends SavedTimerEntity {

    Cooldown(int level) {
        if (level == 1) {
            energy = 60;
        } else {
            energy = 60;
        }
    }

    /**
     * The old limit is read before typeId changes; energy then keeps its share under the fixed 60.
     */
    @Override
    void onLevel(int level) {
        int elapsed = getDefaultLimit();
        if (level == 1) {
            typeId = Game.packId(2, 1);
        } else {
            typeId = Game.packId(2, 0);
        }
        scaleEnergyTo(elapsed, 60);
    }

    @Override
    protected int computeLimit(int level) {
        return 60;
    }

}
