/*
 * Holds up to four text descriptors and draws each label with its own font and gray tint. Built
 * with baseOnly, only base exists and draw takes a single lighter-gray path. Otherwise top,
 * middle, bottom and base are drawn in that order, getting darker, with bottom slightly blue.
 */
package com.rendavan.dungeons;

class BodyModel {
    Descriptor top;
    Descriptor middle;
    Descriptor bottom;
    Descriptor base;

    BodyModel(boolean baseOnly) {
        if (!baseOnly) {
            top = new Descriptor();
            middle = new Descriptor();
            bottom = new Descriptor();
        }
        base = new Descriptor();
    }

    void draw() {
        // A null top stands for the baseOnly layout; middle and bottom are expected whenever top
        // is set.
        if (top != null) {
            GlRenderer.setCurrentFont(top.index);
            GlRenderer.setTextColorRgb(0.6f, 0.6f, 0.6f);
            GlRenderer.drawString(top.x, top.y, top.label);
            GlRenderer.setCurrentFont(middle.index);
            GlRenderer.setTextColorRgb(0.5f, 0.5f, 0.5f);
            GlRenderer.drawString(middle.x, middle.y, middle.label);
            GlRenderer.setCurrentFont(bottom.index);
            GlRenderer.setTextColorRgb(0.25098038f, 0.25098038f, 0.28235295f);
            GlRenderer.drawString(bottom.x, bottom.y, bottom.label);
            GlRenderer.setCurrentFont(base.index);
            GlRenderer.setTextColorRgb(0.25f, 0.25f, 0.25f);
            GlRenderer.drawString(base.x, base.y, base.label);
        } else {
            GlRenderer.setCurrentFont(base.index);
            GlRenderer.setTextColorRgb(0.4f, 0.4f, 0.4f);
            GlRenderer.drawString(base.x, base.y, base.label);
        }
    }
}
