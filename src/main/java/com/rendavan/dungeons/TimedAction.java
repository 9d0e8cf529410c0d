package com.rendavan.dungeons;

/**
 * Two-phase countdown state: when the start timer runs out it enters
 * phase 4 with the next timer; when that runs out it finishes.
 */
abstract class TimedAction extends ChainedState {
    /** Time remaining in the current phase. */
    int timer;
    int phase;

    @Override
    boolean isBlocking(int event) { return true; }

    @Override
    int tick(int delta, int arg0) {
        int rawDelta = delta;
        this.timer -= rawDelta;
        int result = 0;
        // Leftover negative time is dropped: the next timer replaces it rather than absorbing the
        // overshoot.
        if (this.timer <= 0) {
            if (this.phase == 3) {
                this.phase = 4;
                this.onDelayElapsed();
                this.timer = this.getNextTimer();
                return 4;
            }
            // Any phase other than 3 finishes, including 4. With delta ≥ 0, every later tick calls
            // finish() again until clearAll() restarts the countdown.
            this.phase = 0;
            this.timer = 0;
            this.finish();
            result = 1;
        }
        return result;
    }

    /** Starts the countdown with the start-phase timer. */
    @Override
    void clearAll() {
        this.timer = this.getStartTimer();
        this.phase = 3;
        super.clearAll();
    }

    @Override
    int cancel() {
        // Always returns 0, whatever super.cancel() returns.
        super.cancel();
        return 0;
    }

    /** Subclass-supplied start-phase delay. */
    abstract int getStartTimer();

    /** Subclass-supplied next-phase delay. */
    abstract int getNextTimer();
}
