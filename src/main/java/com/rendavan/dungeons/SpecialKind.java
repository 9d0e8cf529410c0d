/*
 * A SlidingActor whose getKind reports the fixed kind 129.
 */
package com.rendavan.dungeons;

class SpecialKind extends SlidingActor {
    @Override
    int getKind() {
        return 129;
    }
}
