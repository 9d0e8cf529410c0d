package com.rendavan.dungeons;

/**
 * The bundle's table for the level script: the same per-type points as Renderer, applied to the
 * script rather than to each actor.
 */
class SlotMatcher extends Renderer
{
	SlotMatcher(int size)
	{
		super(size);
	}

	void register(SegmentedPath script)
	{
		applyEntry(script);
	}
}
