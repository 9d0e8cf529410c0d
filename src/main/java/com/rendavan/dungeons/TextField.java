/*
 * Single-line text input holding a string, a cursor index and a caret rectangle whose x follows
 * the cursor on screen. The field spans sourceX to sourceX + targetX, and wider text is shifted
 * left by overflowScroll. Each edit moves the caret and turns any overshoot past an edge into that
 * shift. After the text or shift changes, updateLayout recomputes the visible characters that
 * render and setCursorAt read.
 */
package com.rendavan.dungeons;

abstract class TextField extends Mover {
	/**
	 * Summed glyph advances, adjusted by each edit and only remeasured in reinitialize.
	 */
	float textWidth;
	int firstVisibleChar;
	int visibleCount;
	int visibleOffset;
	/**
	 * Pixels of text hidden left of sourceX.
	 */
	float overflowScroll;
	Texture caretTexture;
	/**
	 * Caret rectangle; edits keep its x inside the field by moving overflowScroll instead.
	 */
	Rect4 textBox;
	Texture edgeTexture;
	Rect4 flashBoxA;
	Rect4 backspaceBox;
	Rect4 deleteBox;
	Rect4 moveBox;
	private String text = "";
	private int cursor = 0;
	int blinkTimer = 700;
	int blinkPhase = 1;
	/**
	 * Highlight timers counting down from 700, faded out in renderEffects.
	 */
	int backspaceTimer = 0;
	int moveTimer = 0;
	int resetTimer = 0;

	/**
	 * Returns 0 for a handled edit, 1 for 0xa and -1 for other keys; 0x8 deletes before the cursor
	 * and 0x7f after it. Any key restarts the blink.
	 */
	@Override
	int computeStep(int key) {
		this.resetBlink();
		// printable ASCII characters are inserted at the cursor
		if (key >= 0x20 && key <= 0x7e) {
			this.insertChar((char) key);
			return 0;
		}
		if (key == 0x8) {
			this.deleteBefore();
			return 0;
		}
		if (key == 0x7f) {
			this.deleteAfter();
			return 0;
		}
		if (key == 0xa) {
			return 1;
		}
		return -1;
	}

	/**
	 * While scrolled, the scroll shrinks by the glyph so the text slides under a fixed caret, and
	 * any part the scroll cannot absorb moves the caret left. Example: scroll 3 and glyph 8 give
	 * -5, so the caret moves 5 left and the scroll becomes 0.
	 */
	void deleteBefore() {
		if (this.cursor > 0) {
			int length = this.text.length();
			float glyphAdvance = GlRenderer.getGlyphAdvance(1, this.text.charAt(this.cursor - 1));
			this.textWidth -= glyphAdvance;
			if (this.overflowScroll > 0.0f) {
				this.overflowScroll -= glyphAdvance;
				if (this.overflowScroll < 0.0f) {
					this.textBox.x += this.overflowScroll;
					this.overflowScroll = 0.0f;
				}
			} else {
				this.textBox.x -= glyphAdvance;
			}
			// For "abc" with cursor 2 the last case gives "a" + "c", and the cursor becomes 1.
			if (length == 1) {
				this.text = "";
			} else if (this.cursor == length) {
				this.text = this.text.substring(0, length - 1);
			} else if (this.cursor == 1) {
				this.text = this.text.substring(this.cursor);
			} else {
				this.text = this.text.substring(0, this.cursor - 1) + this.text.substring(this.cursor);
			}
			--this.cursor;
			this.updateLayout();
		}
	}

	void reset() {
		this.text = "";
		this.textWidth = 0.0f;
		this.cursor = 0;
		this.textBox.x = this.sourceX;
		this.firstVisibleChar = 0;
		this.visibleOffset = 0;
		this.visibleCount = 0;
		this.overflowScroll = 0.0f;
	}

	/**
	 * The caret stays put unless the text is scrolled and its end is already inside the field. In
	 * that case the scroll drops by the glyph and the caret moves right with its character.
	 */
	void deleteAfter() {
		final int length = this.text.length();
		if (this.cursor < length) {
			final float glyphAdvance = GlRenderer.getGlyphAdvance(1, this.text.charAt(this.cursor));
			if (this.overflowScroll > 0.0f && this.textWidth - this.overflowScroll <= this.targetX) {
				this.overflowScroll -= glyphAdvance;
				final Rect4 textBox = this.textBox;
				textBox.x += glyphAdvance;
				if (this.overflowScroll < 0.0f) {
					this.textBox.x += this.overflowScroll;
					this.overflowScroll = 0.0f;
				}
			}
			this.textWidth -= glyphAdvance;
			if (length == 1) {
				this.text = "";
			} else if (this.cursor == length - 1) {
				this.text = this.text.substring(0, this.cursor);
			} else if (this.cursor == 0) {
				this.text = this.text.substring(1);
			} else {
				this.text = this.text.substring(0, this.cursor) + this.text.substring(this.cursor + 1);
			}
			this.updateLayout();
		}
	}

	String getText() {
		return this.text;
	}

	/**
	 * Inserts only while the length is below speed. Overshoot past the right edge goes into
	 * overflowScroll and the caret stays at the edge.
	 */
	void insertChar(final char c) {
		final int length = this.text.length();
		if (length < this.speed) {
			if (this.cursor == length) {
				this.text += c;
			} else if (this.cursor == 0) {
				this.text = c + this.text;
			} else {
				this.text = this.text.substring(0, this.cursor) + c + this.text.substring(this.cursor);
			}
			final float glyphAdvance = GlRenderer.getGlyphAdvance(1, c);
			this.textWidth += glyphAdvance;
			final Rect4 textBox = this.textBox;
			textBox.x += glyphAdvance;
			++this.cursor;
			final int rightEdge = this.sourceX + this.targetX;
			if (this.textBox.x > rightEdge) {
				this.overflowScroll += this.textBox.x - rightEdge;
				this.textBox.x = rightEdge;
			}
			this.updateLayout();
		}
	}

	/**
	 * Crossing sourceX while scrolled adds the negative overshoot to the scroll and holds the
	 * caret at the left edge.
	 */
	void moveCursorLeft() {
		if (this.cursor > 0) {
			final Rect4 textBox = this.textBox;
			textBox.x -= GlRenderer.getGlyphAdvance(1, this.text.charAt(this.cursor - 1));
			--this.cursor;
			if (this.textBox.x < this.sourceX && this.overflowScroll > 0.0f) {
				this.overflowScroll += this.textBox.x - this.sourceX;
				this.textBox.x = this.sourceX;
			}
			this.updateLayout();
		}
	}

	void updateCaret() {
		// The phase flips every 700 units of frameDelta. Adding 700 instead of assigning it
		// carries any overshoot into the next period.
		this.blinkTimer = (int) (this.blinkTimer - Game.instance.frameDelta);
		if (this.blinkTimer < 0) {
			this.blinkTimer += 700;
			if (this.blinkPhase == 0) {
				this.blinkPhase = 1;
			} else {
				this.blinkPhase = 0;
			}
		}
		if (this.blinkPhase == 1) {
			GlRenderer.setUniformAlpha(0.7f);
			final Rect4 textBox = this.textBox;
			GlRenderer.drawSprite(textBox.u, textBox.v, textBox.uSize, textBox.vSize, textBox.x, textBox.y, textBox.width, textBox.height, this.caretTexture);
		}
	}

	/**
	 * Alpha is timer / 700, so 350 left draws at 0.5; clamping at 0 keeps it from going negative.
	 * backspaceTimer drives backspaceBox, moveTimer drives deleteBox and resetTimer drives
	 * moveBox.
	 */
	void renderEffects() {
		GlRenderer.setUniformAlpha(0.7f);
		final Rect4 flashBoxA = this.flashBoxA;
		GlRenderer.drawSprite(flashBoxA.u, flashBoxA.v, flashBoxA.uSize, flashBoxA.vSize, flashBoxA.x, flashBoxA.y, flashBoxA.width, flashBoxA.height, this.edgeTexture);
		if (this.backspaceTimer > 0) {
			this.backspaceTimer = (int) (this.backspaceTimer - Game.instance.frameDelta);
			if (this.backspaceTimer < 0) {
				this.backspaceTimer = 0;
			}
			GlRenderer.setUniformAlpha(this.backspaceTimer / 700.0f);
			final Rect4 backspaceBox = this.backspaceBox;
			GlRenderer.drawSprite(backspaceBox.u, backspaceBox.v, backspaceBox.uSize, backspaceBox.vSize, backspaceBox.x, backspaceBox.y, backspaceBox.width, backspaceBox.height, this.edgeTexture);
		}
		if (this.moveTimer > 0) {
			this.moveTimer = (int) (this.moveTimer - Game.instance.frameDelta);
			if (this.moveTimer < 0) {
				this.moveTimer = 0;
			}
			GlRenderer.setUniformAlpha(this.moveTimer / 700.0f);
			final Rect4 deleteBox = this.deleteBox;
			GlRenderer.drawSprite(deleteBox.u, deleteBox.v, deleteBox.uSize, deleteBox.vSize, deleteBox.x, deleteBox.y, deleteBox.width, deleteBox.height, this.edgeTexture);
		}
		if (this.resetTimer > 0) {
			this.resetTimer = (int) (this.resetTimer - Game.instance.frameDelta);
			if (this.resetTimer < 0) {
				this.resetTimer = 0;
			}
			GlRenderer.setUniformAlpha(this.resetTimer / 700.0f);
			final Rect4 moveBox = this.moveBox;
			GlRenderer.drawSprite(moveBox.u, moveBox.v, moveBox.uSize, moveBox.vSize, moveBox.x, moveBox.y, moveBox.width, moveBox.height, this.edgeTexture);
		}
	}

	/**
	 * Example: with sourceX 10, targetX 100, caret at 105 and glyph 8, the caret reaches 113, the
	 * scroll grows by 3 and the caret rests at 110.
	 */
	void moveCursorRight() {
		if (this.cursor < this.text.length()) {
			final Rect4 textBox = this.textBox;
			textBox.x += GlRenderer.getGlyphAdvance(1, this.text.charAt(this.cursor));
			++this.cursor;
			final int rightEdge = this.sourceX + this.targetX;
			if (this.textBox.x > rightEdge) {
				this.overflowScroll += this.textBox.x - rightEdge;
				this.textBox.x = rightEdge;
			}
			this.updateLayout();
		}
	}

	void setTextAndReset(final String text) {
		this.text = text;
		this.reinitialize();
	}

	/**
	 * Finds which characters fit in targetX when drawing starts at -overflowScroll, keeping the
	 * first index and its pixel offset.
	 */
	void updateLayout() {
		final int[] indices = {
			0,
			0,
		};
		final float[] offsets = {
			0.0f,
			0.0f,
		};
		this.visibleCount = GlRenderer.fitTextRange(1, -this.overflowScroll, this.targetX, this.text, indices, offsets);
		this.firstVisibleChar = indices[0];
		this.visibleOffset = (int) offsets[0];
	}

	/**
	 * Example: textWidth 150 and targetX 100 give scroll 50 with the caret at the right edge;
	 * textWidth 60 gives scroll 0 with the caret 60 past sourceX.
	 */
	void moveToEnd() {
		this.cursor = this.text.length();
		if (this.textWidth > this.targetX) {
			this.overflowScroll = this.textWidth - this.targetX;
		} else {
			this.overflowScroll = 0.0f;
		}
		this.updateLayout();
		this.textBox.x = this.sourceX + this.textWidth - this.overflowScroll;
	}

	/**
	 * A position before the first character gives cursor 0, and one at or past the text's end
	 * gives its length. Otherwise the visible glyphs are walked to find the one under position.
	 */
	void setCursorAt(final float position) {
		final float start = this.sourceX - this.overflowScroll;
		if (position < start) {
			this.textBox.x = start;
			this.cursor = 0;
			return;
		}
		if (position >= start + this.textWidth) {
			this.textBox.x = start + this.textWidth;
			this.cursor = this.text.length();
			return;
		}
		float charX = this.sourceX + this.visibleOffset;
		for (int i = this.firstVisibleChar, end = i + this.visibleCount; i < end; ++i) {
			final float glyphAdvance = GlRenderer.getGlyphAdvance(1, this.text.charAt(i));
			if (position >= charX && position < charX + glyphAdvance) {
				// snap to the nearer edge of the glyph
				this.textBox.x = charX;
				this.cursor = i;
				// A tie stays on the left edge. Example: charX 20, advance 10 and position 26
				// leave 4 to the right edge, so the cursor goes after the glyph, at 30.
				if (position - charX > charX + glyphAdvance - position) {
					this.textBox.x = charX + glyphAdvance;
					this.cursor = i + 1;
				}
				// An edge outside the field is pulled back in by the scroll, then the visible
				// range is recomputed.
				if (this.textBox.x < this.sourceX) {
					this.overflowScroll += this.textBox.x - this.sourceX;
					this.textBox.x = this.sourceX;
					this.updateLayout();
					break;
				}
				if (this.textBox.x > this.sourceX + this.targetX) {
					this.overflowScroll += this.textBox.x - (this.sourceX + this.targetX);
					this.textBox.x = this.sourceX + this.targetX;
					this.updateLayout();
					break;
				}
				break;
			}
			else {
				charX += glyphAdvance;
			}
		}
	}

	void resetWithFlash() {
		this.reset();
		this.resetBlink();
		this.resetTimer = 700;
	}

	void backspaceWithFlash() {
		this.moveCursorLeft();
		this.resetBlink();
		this.backspaceTimer = 700;
	}

	void moveRightWithFlash() {
		this.moveCursorRight();
		this.resetBlink();
		this.moveTimer = 700;
	}

	void renderIfVisible() {
		if (this.finished) {
			this.renderEffects();
			this.updateCaret();
		}
	}

	/**
	 * Draws only the visible range in gray, scissored to the field rectangle.
	 */
	void render() {
		GlRenderer.setTextColorRgb(0.4f, 0.4f, 0.4f);
		GlRenderer.setScissor(this.sourceX, this.sourceY, this.targetX, this.targetY);
		GlRenderer.drawTextRange(1, this.sourceX + this.visibleOffset, this.sourceY, this.firstVisibleChar, this.firstVisibleChar + this.visibleCount, this.text);
		GlRenderer.disableScissor();
	}

	void resetBlink() {
		this.blinkPhase = 1;
		this.blinkTimer = 700;
	}

	/**
	 * Unlike setTextAndReset, leaves textWidth, cursor and the visible range unchanged.
	 */
	void setText(final String text) {
		this.text = text;
	}

	void reinitialize() {
		this.textWidth = GlRenderer.getTextWidth(1, this.text);
		this.cursor = 0;
		this.overflowScroll = 0.0f;
		this.updateLayout();
		this.textBox.x = this.sourceX;
	}
}
