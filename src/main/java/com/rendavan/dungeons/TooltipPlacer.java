/*
 * Positions a tooltip: place measures the text into size, then without an anchor centres it
 * horizontally a fifth down the free height. With an anchor it sits beside the anchor according to
 * its slot, with y raised to at least the layer's top margin.
 */
package com.rendavan.dungeons;

class TooltipPlacer {
    int x;
    int y;
    int[] size;
    String text;
    int align;
    SpriteRef icon;

    TooltipPlacer(String text, SpriteRef icon) {
        size = new int[]{0, 0};
        this.text = text;
        align = 1;
        this.icon = icon;
    }

    void place(WobbleController anchor) {
        GlRenderer.measureText(align, text, size);
        if (anchor == null) {
            x = (GlRenderer.screenWidth - size[0]) / 2;
            y = (GlRenderer.screenHeight - size[1]) / 5;
        } else {
            int slot = anchor.slot;
            if (slot == 0) {
                // Slot 0 sits left with a 16-unit gap; slot 2 sits right past wobble.y with a
                // 28-unit gap; other slots sit right past wobble.x.
                x = Math.round(anchor.posX - GlRenderer.scaleToInt(16) - size[0]);
                y = Math.round(anchor.posY + (anchor.wobble.y - size[1]) / 2f);
            } else if (slot == 2) {
                x = Math.round(anchor.posX + anchor.wobble.y + GlRenderer.scaleToInt(28));
                y = Math.round(anchor.posY + (anchor.wobble.x - size[1]) / 2f);
            } else {
                x = Math.round(anchor.posX + anchor.wobble.x + GlRenderer.scaleToInt(16));
                y = Math.round(anchor.posY + (anchor.wobble.y - size[1]) / 2f);
            }
            int minY = Game.instance.activeLayer.layout.topMargin;
            if (y < minY) {
                y = minY;
            }
        }
    }
}
