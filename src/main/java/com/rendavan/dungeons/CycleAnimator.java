package com.rendavan.dungeons;

/**
 * States 0 and 2 are the resting ends. State 1 runs toward 2 and state 3 runs toward 0. The script
 * flag is set in states 2 and 3.
 */
class CycleAnimator extends ScriptedTrigger {

    Route pendingAction      = null;

    protected void update() {
        throw new AbstractMethodError();
    }

    //--------------------------------------------------------------------------
    // From state 2, start the transition to state 3; if it ends at once, go to
    // state 0 and clear the script flag. From state 1, reverse the running
    // transition from the matching point of the track. Returns 1 when a
    // transition was started from state 2, else -1.
    //--------------------------------------------------------------------------
    @Override
    int tryStart() {
        int state = getState();

        if (state == 2) {
            setState(3);
            // A negative ticksLeft means the transition has no time to run, so it is finished at
            // once.
            if (ticksLeft(1) < 0) {
                pendingTransition = -1;
                loopState = 0.0F;
                setState(0);
                script.clearFlagBit24();
            }
            // Returns 1 even when the transition finished at once.
            return 1;
        }
        // State 1 means the opposite transition is still running.
        else if (state == 1) {
            int ti = pendingTransition;
            if (ti >= 0 && animated instanceof SkeletonAnimator) {
                SkeletonAnimator skeleton = (SkeletonAnimator) animated;
                float duration = skeleton.tracks[ti].duration;
                // For a zero-length track nothing happens and the state stays at 1.
                if (duration > 0F) {
                    // Reversing resumes at the mirrored point of the track. For example, 0.3 into
                    // a 1.0 s track becomes 0.7.
                    float elapsed = loopState / duration;
                    if (ticksLeft(1) < 0) {
                        pendingTransition = -1;
                        loopState = 0.0F;
                        setState(0);
                        script.clearFlagBit24();
                    } else {
                        loopState = (1.0F - elapsed) * skeleton.tracks[pendingTransition].duration;
                        setState(3);
                    }
                }
            }
        }

        return -1;
    }

    //--------------------------------------------------------------------------
    // In state 2, set the script flag.
    //--------------------------------------------------------------------------
    @Override
    void advanceScript() {
        if (getState() == 2)
            script.setFlag24();
    }

    @Override
    Route getAction() {
        // Only phase 2 exposes the action. Note that this tests phase, not getState.
        if (phase == 2)
            return pendingAction;
        return null;
    }

    //--------------------------------------------------------------------------
    // From state 0, start the transition to state 1; if it ends at once, go to
    // state 2, set the script flag and dispatch pendingAction. From state 3,
    // reverse the running transition from the matching point of the track.
    // Returns 1 when a transition was started from state 0, else -1.
    //--------------------------------------------------------------------------
    @Override
    int tryEnd() {
        int state = getState();

        if (state == 0) {
            setState(1);
            if (ticksLeft(0) < 0) {
                pendingTransition = -1;
                loopState = 0.0F;
                setState(2);
                // The flag is set before the action is dispatched.
                script.setFlag24();
                script.dispatchRoute(pendingAction);
            }
            return 1;
        }
        // State 3 means the opposite transition is still running.
        else if (state == 3) {
            int ti = pendingTransition;
            if (ti >= 0 && animated instanceof SkeletonAnimator) {
                SkeletonAnimator skeleton = (SkeletonAnimator) animated;
                float duration = skeleton.tracks[ti].duration;
                if (duration > 0F) {
                    // Fraction of the track already played
                    float elapsed = loopState / duration;
                    if (ticksLeft(0) < 0) {
                        pendingTransition = -1;
                        loopState = 0.0F;
                        setState(2);
                        script.setFlag24();
                        script.dispatchRoute(pendingAction);
                    } else {
                        loopState = (1.0F - elapsed) * skeleton.tracks[pendingTransition].duration;
                        setState(1);
                    }
                }
            }
        }

        return -1;
    }

    //--------------------------------------------------------------------------
    // Jump straight to one end: state 2 (set script flag, dispatch action) when
    // given 1, otherwise state 0 (clear script flag).
    //--------------------------------------------------------------------------
    @Override
    void switchState(int reverse) {
        // Any value other than 1 goes to state 0.
        if (reverse == 1) {
            setState(2);
            script.setFlag24();
            script.dispatchRoute(pendingAction);
        } else {
            setState(0);
            script.clearFlagBit24();
        }
    }

    //--------------------------------------------------------------------------
    // Hold the script flag in sync with the state: set in states 2 and 3,
    // clear otherwise.
    //--------------------------------------------------------------------------
    @Override
    void finishState() {
        int state = getState();
        if (state == 2 || state == 3)
            script.setFlag24();
        else
            script.clearFlagBit24();
    }
}
