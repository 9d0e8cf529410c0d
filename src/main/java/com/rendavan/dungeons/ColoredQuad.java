package com.rendavan.dungeons;

class ColoredQuad extends TextButton {
	float red;
	float green;
	float blue;
	int blendMode = 1;
	
	/**
	 * Always resets to font 0 afterwards, so callers never inherit blendMode as the font.
	 */
	@Override
	void draw() {
		Renderer.setTextColorRgb(red, green, blue);
		Renderer.setCurrentFont(blendMode);
		Renderer.drawString(labelX, labelY, label);
		Renderer.setCurrentFont(0);
	}
	
	void setColor(float r, float g, float b) {
		red = r;
		green = g;
		blue = b;
	}
	
	/**
	 * Same as draw, but with an explicit alpha instead of the RGB-only colour.
	 */
	void drawAlpha(float alpha) {
		Renderer.setTextColor(red, green, blue, alpha);
		Renderer.setCurrentFont(blendMode);
		Renderer.drawString(labelX, labelY, label);
		Renderer.setCurrentFont(0);
	}
}
