package com.rendavan.dungeons;

class BodyModel {
    Label top;
    Label middle;
    Label bottom;
    Label base;

    /**
     * With baseOnly set, top, middle and bottom stay null. draw treats a null top as the base-only
     * case.
     */
    BodyModel(boolean baseOnly) {
        if (!baseOnly) {
            top = new Label();
            middle = new Label();
            bottom = new Label();
        }
        base = new Label();
    }

    void draw() {
        if (top != null) {
            Gfx.setCurrentFont(top.font);
            Gfx.setTextColorRgb(0.6f, 0.6f, 0.6f);
            Gfx.drawString(top.x, top.y, top.text);
            Gfx.setCurrentFont(middle.font);
            Gfx.setTextColorRgb(0.5f, 0.5f, 0.5f);
            Gfx.drawString(middle.x, middle.y, middle.text);
            Gfx.setCurrentFont(bottom.font);
            Gfx.setTextColorRgb(0.25098038f, 0.25098038f, 0.28235295f);
            Gfx.drawString(bottom.x, bottom.y, bottom.text);
            Gfx.setCurrentFont(base.font);
            Gfx.setTextColorRgb(0.25f, 0.25f, 0.25f);
            Gfx.drawString(base.x, base.y, base.text);
        } else {
            Gfx.setCurrentFont(base.font);
            Gfx.setTextColorRgb(0.4f, 0.4f, 0.4f);
            Gfx.drawString(base.x, base.y, base.text);
        }
    }
}
