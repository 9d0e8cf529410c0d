package com.rendavan.dungeons;

// Rectangular hit area of a button.
class HitBox4 extends Button
{
	int left5;
	int top5;
	int width;
	int height;
	
	// Helper to check if point (px,py) lies within the control's bounds.
	boolean contains(float px, float py)
	{
		// Edges are inclusive, so a point exactly on the right or bottom edge counts as inside.
		if (px >= left5 && px <= left5 + width && py >= top5 && py <= top5 + height)
			return true;
		return false;
	}
}
