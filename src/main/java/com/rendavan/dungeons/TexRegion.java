package com.rendavan.dungeons;

/**
 * A rectangle of a texture in UV fractions: corner (u, v) and extent uSize by vSize, usually set
 * from GlRenderer.toFraction and handed to GlRenderer.drawSprite.
 */
class TexRegion
{
	float u;
	float v;
	float uSize;
	float vSize;
}
