/*
 * Keeps border sizes in pixels and a texture region for each of nine pieces, which draw lays over
 * a target rectangle. The four width and height fields fix the on-screen corner sizes and the edge
 * thicknesses, and every piece samples the one shared texture.
 */
package com.rendavan.dungeons;

class SpriteRef
{
	int leftWidth;
	int rightWidth;
	int topHeight;
	int bottomHeight;
	Texture texture;
	
	PlaceholderEntity topLeft = new PlaceholderEntity();
	PlaceholderEntity topMid = new PlaceholderEntity();
	PlaceholderEntity topRight = new PlaceholderEntity();
	PlaceholderEntity midLeft = new PlaceholderEntity();
	PlaceholderEntity center = new PlaceholderEntity();
	PlaceholderEntity midRight = new PlaceholderEntity();
	PlaceholderEntity bottomLeft = new PlaceholderEntity();
	PlaceholderEntity bottomMid = new PlaceholderEntity();
	PlaceholderEntity bottomRight = new PlaceholderEntity();
	
	/**
	 * Nine-slice draw: corners keep their size, edges stretch along one axis, and the centre
	 * stretches along both. Each source region comes from that piece's u, v, uSize and vSize.
	 */
	void draw(int left, int top, int width, int height)
	{
		int xLeft;
		int yTop;
		int xInner,yInner;
		int widthInner,heightInner;

		// Inner corner, where the middle column and the middle row begin.
		xInner = left + leftWidth;
		yInner = top + topHeight;
		// xLeft is the x of the right column and yTop the y of the bottom row: left 10, width 100
		// and rightWidth 12 give xLeft 98.
		xLeft = left + width - rightWidth;
		yTop = top + height - bottomHeight;
		// Whatever the borders leave: width 100 with borders of 8 and 12 gives 80. A rectangle
		// narrower than its borders gives a negative size, which is passed on unchanged.
		widthInner = width - leftWidth - rightWidth;
		heightInner = height - topHeight - bottomHeight;
		// draw background
		GlRenderer.drawSprite(topLeft.u,topLeft.v,
			topLeft.uSize,topLeft.vSize,left,top,
			leftWidth,topHeight,texture);
		GlRenderer.drawSprite(topMid.u,topMid.v,
			topMid.uSize,topMid.vSize,xInner,top,
			widthInner,topHeight,texture);
		GlRenderer.drawSprite(topRight.u,topRight.v,
			topRight.uSize,topRight.vSize,xLeft,top,
			rightWidth,topHeight,texture);
		GlRenderer.drawSprite(midLeft.u,midLeft.v,
			midLeft.uSize,midLeft.vSize,left,yInner,
			leftWidth,heightInner,texture);
		GlRenderer.drawSprite(midRight.u,midRight.v,
			midRight.uSize,midRight.vSize,xLeft,yInner,
			rightWidth,heightInner,texture);
		GlRenderer.drawSprite(bottomLeft.u,bottomLeft.v,
			bottomLeft.uSize,bottomLeft.vSize,left,yTop,
			leftWidth,bottomHeight,texture);
		GlRenderer.drawSprite(bottomMid.u,bottomMid.v,
			bottomMid.uSize,bottomMid.vSize,xInner,yTop,
			widthInner,bottomHeight,texture);
		GlRenderer.drawSprite(bottomRight.u,bottomRight.v,
			bottomRight.uSize,bottomRight.vSize,xLeft,yTop,
			rightWidth,bottomHeight,texture);
		// The centre is drawn last, with the inner size on both axes.
		GlRenderer.drawSprite(center.u,center.v,
			center.uSize,center.vSize,xInner,yInner,
			widthInner,heightInner,texture);
	}
}
