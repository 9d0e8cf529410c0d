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
            GlRenderer.setCurrentFont(top.font);
            GlRenderer.setTextColorRgb(0.6f, 0.6f, 0.6f);
            GlRenderer.drawString(top.x, top.y, top.text);
            GlRenderer.setCurrentFont(middle.font);
            GlRenderer.setTextColorRgb(0.5f, 0.5f, 0.5f);
            GlRenderer.drawString(middle.x, middle.y, middle.text);
            GlRenderer.setCurrentFont(bottom.font);
            GlRenderer.setTextColorRgb(0.25098038f, 0.25098038f, 0.28235295f);
            GlRenderer.drawString(bottom.x, bottom.y, bottom.text);
            GlRenderer.setCurrentFont(base.font);
            GlRenderer.setTextColorRgb(0.25f, 0.25f, 0.25f);
            GlRenderer.drawString(base.x, base.y, base.text);
        } else {
            GlRenderer.setCurrentFont(base.font);
            GlRenderer.setTextColorRgb(0.4f, 0.4f, 0.4f);
            GlRenderer.drawString(base.x, base.y, base.text);
        }
    }
}
