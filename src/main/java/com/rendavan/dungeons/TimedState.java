package com.rendavan.dungeons;

class TimedState extends AnimationPlayer {

    /** Rewinds to the first clip when the animation has any tracks. */
    void resetIfAnimated() {
        // Any other animator type, or one with no tracks, is left untouched.
        if (transform instanceof SkeletonAnimator) {
            SkeletonAnimator anim = (SkeletonAnimator) transform;
            if (anim.tracks.length > 0) {
                clipIndex = 0;
                frameTime = 0.0f;
            }
        }
    }

    /**
     * Throws AbstractMethodError unless a subclass overrides it.
     */
    protected void onStop() {
        throw new AbstractMethodError();
    }
}
