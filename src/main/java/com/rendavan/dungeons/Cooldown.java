package com.rendavan.dungeons;

class Cooldown extends SavedTimerEntity {

    Cooldown(int level) {
        if (level == 1) {
            limit = 60;
        } else {
            limit = 60;
        }
    }

    /**
     * Elapsed time is taken before value changes, then rescheduled against the fixed limit of 60.
     */
    @Override
    void setLevel(int level) {
        int elapsed = getElapsed();
        if (level == 1) {
            value = Game.pickValue(2, 1);
        } else {
            value = Game.pickValue(2, 0);
        }
        rescheduleTimer(elapsed, 60);
    }

    @Override
    protected int computeLimit(int level) {
        return 60;
    }

}
