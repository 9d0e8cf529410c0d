package com.rendavan.dungeons;

/**
 * One page of a BookView. Its labels and buttons are laid out relative to the book; addPage and
 * relayout move them to screen coordinates. The title is shown at the top while the page is open.
 */
class Page {
	String title;
	Descriptor[] labels;
	Button[] buttons;
	/** The atlas the buttons' uv edges are cut from. */
	Texture texture;

	/**
	 * Draws the buttons. BookView calls this with the alpha program set up, over the book art.
	 */
	void draw() {
		if (buttons != null) {
			for (Button button : buttons) {
				GlRenderer.drawSprite(button.uvLeft, button.uvTop, button.uvRight, button.uvBottom,
						button.left, button.top, button.right, button.bottom, texture);
			}
		}
	}

	/**
	 * Draws the labels, each in its own font. BookView calls this with the font program and the
	 * text colour set, and puts font 0 back afterwards.
	 */
	void drawDetails() {
		if (labels != null) {
			for (Descriptor text : labels) {
				GlRenderer.setCurrentFont(text.index);
				GlRenderer.drawString(text.x, text.y, text.label);
			}
		}
	}
}
