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
	 * stretches along both. Each source region comes from that piece's left, top, width and
	 * height.
	 */
	void draw(int left, int top, int width, int height)
	{
		int xLeft;
		int yTop;
		int xInner,yInner;
		int widthInner,heightInner;

		xInner = left + leftWidth;
		yInner = top + topHeight;
		// xLeft is the x of the right column and yTop is the y of the bottom row. With left 10,
		// width 100 and both side widths 8, inner x is 18, inner width 84 and the right column
		// starts at 102.
		xLeft = left + width - rightWidth;
		yTop = top + height - bottomHeight;
		// If width is less than leftWidth + rightWidth, the inner width goes negative.
		widthInner = width - leftWidth - rightWidth;
		heightInner = height - topHeight - bottomHeight;
		// draw background
		GlRenderer.drawSprite(topLeft.left,topLeft.top,
			topLeft.width,topLeft.height,left,top,
			leftWidth,topHeight,texture);
		GlRenderer.drawSprite(topMid.left,topMid.top,
			topMid.width,topMid.height,xInner,top,
			widthInner,topHeight,texture);
		GlRenderer.drawSprite(topRight.left,topRight.top,
			topRight.width,topRight.height,xLeft,top,
			rightWidth,topHeight,texture);
		GlRenderer.drawSprite(midLeft.left,midLeft.top,
			midLeft.width,midLeft.height,left,yInner,
			leftWidth,heightInner,texture);
		GlRenderer.drawSprite(midRight.left,midRight.top,
			midRight.width,midRight.height,xLeft,yInner,
			rightWidth,heightInner,texture);
		GlRenderer.drawSprite(bottomLeft.left,bottomLeft.top,
			bottomLeft.width,bottomLeft.height,left,yTop,
			leftWidth,bottomHeight,texture);
		GlRenderer.drawSprite(bottomMid.left,bottomMid.top,
			bottomMid.width,bottomMid.height,xInner,yTop,
			widthInner,bottomHeight,texture);
		GlRenderer.drawSprite(bottomRight.left,bottomRight.top,
			bottomRight.width,bottomRight.height,xLeft,yTop,
			rightWidth,bottomHeight,texture);
		GlRenderer.drawSprite(center.left,center.top,
			center.width,center.height,xInner,yInner,
			widthInner,heightInner,texture);
	}
}
