package com.rendavan.dungeons;

/**
 * Field holder; every frame array starts null until assigned.
 */
class AnimationSet {
	SearchState[] idleFrames;
	SearchState[] moveFrames;

	SearchState[] attackFrames;
	SearchState currentFrame;
}
