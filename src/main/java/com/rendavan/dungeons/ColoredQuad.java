/*
 * Draws a TextButton's label in its own RGB colour with font blendMode (1 unless changed), then
 * resets to font 0; drawAlpha does the same with an added alpha.
 */
package com.rendavan.dungeons;

class ColoredQuad extends TextButton {
	float red;
	float green;
	float blue;
	int blendMode = 1;
	
	@Override
	void draw() {
		GlRenderer.setTextColorRgb(red, green, blue);
		GlRenderer.setCurrentFont(blendMode);
		GlRenderer.drawString(labelX, labelY, label);
		GlRenderer.setCurrentFont(0);
	}
	
	void setColor(float r, float g, float b) {
		red = r;
		green = g;
		blue = b;
	}
	
	void drawAlpha(float alpha) {
		GlRenderer.setTextColor(red, green, blue, alpha);
		GlRenderer.setCurrentFont(blendMode);
		GlRenderer.drawString(labelX, labelY, label);
		GlRenderer.setCurrentFont(0);
	}
}
