package com.rendavan.dungeons;

/**
 * States 0 and 2 are the resting ends. State 1 runs toward 2 and state 3 runs toward 0. The owner
 * cell is pinned in states 2 and 3.
 */
class CycleAnimator extends ScriptedTrigger {

    Command pendingAction      = null;

    protected void update() {
        throw new AbstractMethodError();
    }

    //--------------------------------------------------------------------------
    // From state 2, start the transition to state 3; if it ends at once, go to
    // state 0 and unpin the owner. From state 1, reverse the running
    // transition from the matching point of the track. Returns 1 when a
    // transition was started from state 2, else -1.
    //--------------------------------------------------------------------------
    @Override
    int tryStart() {
        int state = getState();

        if (state == 2) {
            setStateBits(3);
            // A negative selectOption means the transition has no time to run, so it is finished at
            // once.
            if (selectOption(1) < 0) {
                clipIndex = -1;
                frameTime = 0.0F;
                setStateBits(0);
                owner.unpin();
            }
            // Returns 1 even when the transition finished at once.
            return 1;
        }
        // State 1 means the opposite transition is still running.
        else if (state == 1) {
            int ti = clipIndex;
            if (ti >= 0 && transform instanceof SkeletonAnimator) {
                SkeletonAnimator skeleton = (SkeletonAnimator) transform;
                float duration = skeleton.tracks[ti].speedY;
                // For a zero-length track nothing happens and the state stays at 1.
                if (duration > 0F) {
                    // Reversing resumes at the mirrored point of the track. For example, 0.3 into
                    // a 1.0 s track becomes 0.7.
                    float elapsed = frameTime / duration;
                    if (selectOption(1) < 0) {
                        clipIndex = -1;
                        frameTime = 0.0F;
                        setStateBits(0);
                        owner.unpin();
                    } else {
                        frameTime = (1.0F - elapsed) * skeleton.tracks[clipIndex].speedY;
                        setStateBits(3);
                    }
                }
            }
        }

        return -1;
    }

    //--------------------------------------------------------------------------
    // In state 2, pin the owner.
    //--------------------------------------------------------------------------
    @Override
    void advanceScript() {
        if (getState() == 2)
            owner.pin();
    }

    @Override
    Command route() {
        // Only flags 2 exposes the action. Note that this tests the whole of flags, not getState.
        if (flags == 2)
            return pendingAction;
        return null;
    }

    //--------------------------------------------------------------------------
    // From state 0, start the transition to state 1; if it ends at once, go to
    // state 2, pin the owner and dispatch pendingAction. From state 3,
    // reverse the running transition from the matching point of the track.
    // Returns 1 when a transition was started from state 0, else -1.
    //--------------------------------------------------------------------------
    @Override
    int tryEnd() {
        int state = getState();

        if (state == 0) {
            setStateBits(1);
            if (selectOption(0) < 0) {
                clipIndex = -1;
                frameTime = 0.0F;
                setStateBits(2);
                // The flag is set before the action is dispatched.
                owner.pin();
                owner.dispatchRoute(pendingAction);
            }
            return 1;
        }
        // State 3 means the opposite transition is still running.
        else if (state == 3) {
            int ti = clipIndex;
            if (ti >= 0 && transform instanceof SkeletonAnimator) {
                SkeletonAnimator skeleton = (SkeletonAnimator) transform;
                float duration = skeleton.tracks[ti].speedY;
                if (duration > 0F) {
                    // Fraction of the track already played
                    float elapsed = frameTime / duration;
                    if (selectOption(0) < 0) {
                        clipIndex = -1;
                        frameTime = 0.0F;
                        setStateBits(2);
                        owner.pin();
                        owner.dispatchRoute(pendingAction);
                    } else {
                        frameTime = (1.0F - elapsed) * skeleton.tracks[clipIndex].speedY;
                        setStateBits(1);
                    }
                }
            }
        }

        return -1;
    }

    //--------------------------------------------------------------------------
    // Jump straight to one end: state 2 (pin the owner, dispatch action) when
    // given 1, otherwise state 0 (unpin the owner).
    //--------------------------------------------------------------------------
    @Override
    void switchState(int reverse) {
        // Any value other than 1 goes to state 0.
        if (reverse == 1) {
            setStateBits(2);
            owner.pin();
            owner.dispatchRoute(pendingAction);
        } else {
            setStateBits(0);
            owner.unpin();
        }
    }

    //--------------------------------------------------------------------------
    // Hold the owner's pin in sync with the state: pinned in states 2 and 3,
    // unpinned otherwise.
    //--------------------------------------------------------------------------
    @Override
    void finishState() {
        int state = getState();
        if (state == 2 || state == 3)
            owner.pin();
        else
            owner.unpin();
    }
}
