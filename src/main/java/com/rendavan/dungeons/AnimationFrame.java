package com.rendavan.dungeons;

/**
 * One entry of Animated.frames. The mesh data that fills it comes from the GL mesh loader, and no
 * code in the tree reads an entry, so it declares nothing yet.
 */
class AnimationFrame {
}
