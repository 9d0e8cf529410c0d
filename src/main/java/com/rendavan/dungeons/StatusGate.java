/*
 * A fading effect that accepts only context 0 and starts fading while animState is 1 to 4, or when
 * it is given a non-zero value.
 */
package com.rendavan.dungeons;

class StatusGate extends ScaledEffect {

    boolean isInPhase() {
        Game g = Game.instance;
        return g.animState == 1 || g.animState == 3 || g.animState == 2 || g.animState == 4;
    }

    @Override
    boolean accepts(int inContext) {
        return inContext == 0;
    }

    @Override
    int advance(int id, int value) {
        // Returns 1 for a fade caused by the phase, 2 for one caused by the value, and 0
        // otherwise.
        if (this.isInPhase()) {
            this.beginFade();
            return 1;
        }
        if (value != 0) {
            this.beginFade();
            return 2;
        }
        return 0;
    }

    @Override
    int duration() {
        return 1000;
    }

    @Override
    int fullTime() {
        return 500;
    }
}
