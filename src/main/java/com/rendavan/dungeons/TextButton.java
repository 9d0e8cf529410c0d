package com.rendavan.dungeons;

/**
 * Hit-rect with a 9-slice backdrop and a centered label.
 */
class TextButton extends Bounds2 {
    SpriteRef skin = new SpriteRef();
    String label;
    /** Pre-computed label X position. */
    int labelX;
    /** Pre-computed label Y position. */
    int labelY;

    TextButton() {}

    /**
     * Hit-test against {@code [left, left + right) × [top, top + bottom)};
     * 1 inside, -1 outside.
     */
    int hitTest(float x, float y) {
        // right and bottom hold the width and height, not edge coordinates. The near edges are
        // inclusive, the far edges exclusive.
        if (x >= this.left && x < this.left + this.right) {
            if (y >= this.top && y < this.top + this.bottom) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Sets the 9-slice insets, the bounds ({@code right} holds the width)
     * and recomputes the label position.
     */
    void setBounds(int left, int top, int right) {
        this.skin.leftWidth = GlRenderer.scaleToInt(8);
        this.skin.topHeight = GlRenderer.scaleToInt(8);
        this.skin.rightWidth = GlRenderer.scaleToInt(8);
        this.skin.bottomHeight = GlRenderer.scaleToInt(8);
        this.right = right;
        // The height is always 32 scaled pixels; only the width comes from the caller.
        this.bottom = GlRenderer.scaleToInt(32);
        this.left = left;
        this.top = top;
        this.layoutLabel();
    }

    /** Sets the label and recomputes its centered position. */
    void setLabel(String text) {
        this.label = text;
        this.layoutLabel();
    }

    /** Paints the button backdrop. */
    void draw() { this.skin.draw(this.left, this.top, this.right, this.bottom); }

    /** Draws the label at its pre-computed position. */
    void drawLabel() {
        GlRenderer.setTextColorRgb(0.4f, 0.4f, 0.4f);
        GlRenderer.setCurrentFont(1);
        GlRenderer.drawString(this.labelX, this.labelY, this.label);
        GlRenderer.setCurrentFont(0);
    }

    /** Stores the label without recomputing its position. */
    void setLabelOnly(String text) {
        // The label position stays stale until layoutLabel() runs.
        this.label = text;
    }

    /** Measures the label and centers it within the bounds. */
    void layoutLabel() {
        // Measured in font 1 because drawLabel() draws in it; font 0 is restored afterwards.
        // Integer division truncates: left 100, width 200 and text width 61 give labelX 169.
        GlRenderer.setCurrentFont(1);
        int width = GlRenderer.getTextWidthPx(this.label);
        int height = GlRenderer.getLineHeight() + GlRenderer.scaleToInt(2);
        GlRenderer.setCurrentFont(0);
        this.labelX = this.left + (this.right - width) / 2;
        this.labelY = this.top + (this.bottom - height) / 2;
    }
}
