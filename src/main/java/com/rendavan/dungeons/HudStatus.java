/*
 * SlidingActor subclass whose only change is reporting kind id 130.
 */
package com.rendavan.dungeons;

class HudStatus extends SlidingActor {
    @Override
    int getKind() { return 130; }
}
