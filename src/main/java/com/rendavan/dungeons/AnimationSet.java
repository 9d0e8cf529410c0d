package com.rendavan.dungeons;

/**
 * Field holder; every track array starts null until assigned.
 */
class AnimationSet {
	SpriteDefinition[] tracks;
	SpriteDefinition[] baseClips;

	SpriteDefinition[] overlayTracks;
	SpriteDefinition rootTrack;
}
