package com.rendavan.dungeons;

/**
 * Two-phase countdown state: when the start timer runs out it enters
 * phase 4 with the next timer; when that runs out it finishes.
 */
abstract class TimedAction extends ChainedState {
    /** Time remaining in the current phase. */
    int phaseTimer;
    int currentPhase;

    @Override
    boolean accepts(int event) { return true; }

    @Override
    int advance(int delta, int arg0) {
        int rawDelta = delta;
        this.phaseTimer -= rawDelta;
        int result = 0;
        // Leftover negative time is dropped: the next timer replaces it rather than absorbing the
        // overshoot.
        if (this.phaseTimer <= 0) {
            if (this.currentPhase == 3) {
                this.currentPhase = 4;
                this.start();
                this.phaseTimer = this.getNextTimer();
                return 4;
            }
            // Any phase other than 3 finishes, including 4. With delta ≥ 0, every later tick calls
            // beginFade() again until resetState() restarts the countdown.
            this.currentPhase = 0;
            this.phaseTimer = 0;
            this.beginFade();
            result = 1;
        }
        return result;
    }

    /** Starts the countdown with the start-phase timer. */
    @Override
    void resetState() {
        this.phaseTimer = this.getStartTimer();
        this.currentPhase = 3;
        super.resetState();
    }

    @Override
    int enter() {
        // Always returns 0, whatever super.enter() returns.
        super.enter();
        return 0;
    }

    /** Subclass-supplied start-phase delay. */
    abstract int getStartTimer();

    /** Subclass-supplied next-phase delay. */
    abstract int getNextTimer();
}
