/*
 * Builds and draws a centred input dialog from one texture atlas. loadStyle maps every nine-patch
 * piece of the background, the text frame and both buttons to atlas regions, sets the texts and
 * then calls layout, which sizes and places everything in scaled design pixels. render draws all
 * textured quads under the alpha shader first, then all text under the font shader. hitTest sends
 * a pointer position to the frame or a button and reports which button was hit. Positions are
 * cached in fields, so layout must run again after the screen size or the title text changes.
 */
package com.rendavan.dungeons;

/**
 * Screen-centered dialog with a text panel and OK/Cancel buttons
 */
class DialogMenu extends ForwardingHolder {
    /**
     * Title text, drawn in font 2; its position is recomputed only by layoutTitle, so a new title
     * stays at the old offset until layout runs.
     */
    String title;
    /**
     * Screen position of the title, set by layoutTitle from the dialog's left and top plus a
     * centring offset.
     */
    int titleX;
    int titleY;
    /**
     * Subtitle text, drawn left-aligned in font 0, so replacing it needs no relayout.
     */
    String subtitle;
    /**
     * Screen position of the subtitle: the dialog origin plus the offset passed to
     * setSubtitlePosition.
     */
    int subtitleX;
    int subtitleY;
    /**
     * Stored by setChoice together with the text it gives the frame.
     */
    int selectedIndex;
    /**
     * Text entry frame; its nine-patch, caret and the three small boxes above it are styled in
     * loadStyle and placed in layout.
     */
    MenuButtonPanel frame = new MenuButtonPanel();
    /**
     * Both buttons share one skin layout and differ only in label and horizontal position.
     */
    TextButton okButton = new TextButton();
    TextButton cancelButton = new TextButton();

    /** sets the title text */
    private void setTitle(String title) {
        // Does not move the title; layoutTitle must run afterwards to re-centre it for the new
        // text width.
        this.title = title;
    }

    /** centers title x in the dialog and places it below the top edge */
    private void layoutTitle(int offsetY) {
        // Measures in font 2 because render draws the title in that font; measuring in another
        // font would shift the centre.
        GlRenderer.setCurrentFont(2);
        // right holds the dialog width here, not an edge coordinate. Example: left 240, width 320
        // and a 100 px title give 240 + (320 - 100) / 2 = 350.
        this.titleX = this.left + ((this.right - GlRenderer.getTextWidthPx(this.title)) / 2);
        this.titleY = this.top + offsetY;
        // Restores font 0, which render also uses for the subtitle, so later measurements are not
        // made in the title font.
        GlRenderer.setCurrentFont(0);
    }

    /**
     * Hit tests: returns 1=OK, -1=Cancel, 0=panel or none
     */
    int hitTest(float x, float y) {
        // right and bottom act as width and height, so the dialog covers left up to left + right.
        // Points outside return 0, the same value as a panel hit.
        if (x >= this.left && x < this.left + this.right
                && y >= this.top && y < this.top + this.bottom) {
            // The frame is tested before the buttons, so a point claimed by both goes to the frame
            // and yields 0.
            if (this.frame.hitTest(x, y) > 0) {
                return 0;
            }
            if (this.okButton.hitTest(x, y) > 0) {
                // Both buttons release the frame's keyboard focus first, Cancel included.
                Game.instance.removeItem(this.frame);
                return 1;
            }
            if (this.cancelButton.hitTest(x, y) > 0) {
                Game.instance.removeItem(this.frame);
                return -1;
            }
        }
        return 0;
    }

    /** draws dialog background, panel, buttons, title and subtitle */
    void render() {
        // First pass draws every textured quad under the alpha shader, back to front: dialog
        // background, frame box, frame contents, then buttons.
        GlRenderer.useProgram(GlRenderer.alphaProgram);
        GlRenderer.setupScreen();
        GlRenderer.setUniformAlpha(1.0F);
        // Draws the dialog's own nine-patch background from renderer.
        this.draw();
        this.frame.drawBox();
        this.frame.renderIfVisible();
        // Alpha is set back to 1 before the buttons so they draw fully opaque whatever the frame
        // calls just set.
        GlRenderer.setUniformAlpha(1.0F);
        this.okButton.draw();
        this.cancelButton.draw();
        // Second pass switches shader once and draws all text over the quads; setupScreen is
        // called again for the new program.
        GlRenderer.useProgram(GlRenderer.fontProgram);
        GlRenderer.setupScreen();
        GlRenderer.setCurrentFont(2);
        // Title in mid grey; the subtitle below uses a slightly bluer grey.
        GlRenderer.setTextColorRgb(0.5F, 0.5F, 0.5F);
        GlRenderer.drawString(this.titleX, this.titleY, this.title);
        GlRenderer.setCurrentFont(0);
        GlRenderer.setTextColorRgb(0.5F, 0.5F, 0.55F);
        GlRenderer.drawString(this.subtitleX, this.subtitleY, this.subtitle);
        // Frame and button texts are drawn last in the font pass, after the title and subtitle.
        this.frame.render();
        this.okButton.drawLabel();
        this.cancelButton.drawLabel();
    }

    /** sets selectedIndex and updates frame display text */
    void setChoice(int index, String title) {
        // The title argument goes to the frame's text, not to this.title.
        this.selectedIndex = index;
        this.frame.setText(title);
    }

    /**
     * Assigns texture regions and texts, then lays out the dialog
     */
    void loadStyle(Texture texImage) {
        // Each region below is a pixel offset and size paired with the atlas extents 256 and 128.
        // The dialog pieces use 24 px corners at 2 and 54 and 28 px edges and centre at 26, so
        // this nine-patch spans atlas pixels 2 to 78 on both axes.
        PlaceholderEntity ext = this.renderer.midLeft;
        ext.u = GlRenderer.toFraction(2, 256);
        ext.v = GlRenderer.toFraction(26, 128);
        ext.uSize = GlRenderer.toFraction(24, 256);
        ext.vSize = GlRenderer.toFraction(28, 128);
        ext = this.renderer.midRight;
        ext.u = GlRenderer.toFraction(54, 256);
        ext.v = GlRenderer.toFraction(26, 128);
        ext.uSize = GlRenderer.toFraction(24, 256);
        ext.vSize = GlRenderer.toFraction(28, 128);
        ext = this.renderer.topMid;
        ext.u = GlRenderer.toFraction(26, 256);
        ext.v = GlRenderer.toFraction(2, 128);
        ext.uSize = GlRenderer.toFraction(28, 256);
        ext.vSize = GlRenderer.toFraction(24, 128);
        ext = this.renderer.bottomMid;
        ext.u = GlRenderer.toFraction(26, 256);
        ext.v = GlRenderer.toFraction(54, 128);
        ext.uSize = GlRenderer.toFraction(28, 256);
        ext.vSize = GlRenderer.toFraction(24, 128);
        ext = this.renderer.topLeft;
        ext.u = GlRenderer.toFraction(2, 256);
        ext.v = GlRenderer.toFraction(2, 128);
        ext.uSize = GlRenderer.toFraction(24, 256);
        ext.vSize = GlRenderer.toFraction(24, 128);
        ext = this.renderer.topRight;
        ext.u = GlRenderer.toFraction(54, 256);
        ext.v = GlRenderer.toFraction(2, 128);
        ext.uSize = GlRenderer.toFraction(24, 256);
        ext.vSize = GlRenderer.toFraction(24, 128);
        ext = this.renderer.bottomRight;
        ext.u = GlRenderer.toFraction(54, 256);
        ext.v = GlRenderer.toFraction(54, 128);
        ext.uSize = GlRenderer.toFraction(24, 256);
        ext.vSize = GlRenderer.toFraction(24, 128);
        ext = this.renderer.bottomLeft;
        ext.u = GlRenderer.toFraction(2, 256);
        ext.v = GlRenderer.toFraction(54, 128);
        ext.uSize = GlRenderer.toFraction(24, 256);
        ext.vSize = GlRenderer.toFraction(24, 128);
        ext = this.renderer.center;
        ext.u = GlRenderer.toFraction(26, 256);
        ext.v = GlRenderer.toFraction(26, 128);
        ext.uSize = GlRenderer.toFraction(28, 256);
        ext.vSize = GlRenderer.toFraction(28, 128);
        // All four nine-patches and the caret and edge images read from this same texture.
        this.renderer.texture = texImage;
        // Texts are set before layout because layoutTitle measures the title width.
        this.setTitle(StringTable2.inputTitle);
        this.setSubtitle(StringTable2.inputPrompt);
        // Frame nine-patch: 8 px corners at x 84 and 115, y 7 and 24, with a 23 by 9 centre; the
        // corner sizes match the 8 px borders set in layout.
        PlaceholderEntity frameBounds = this.frame.bounds.midLeft;
        frameBounds.u = GlRenderer.toFraction(84, 256);
        frameBounds.v = GlRenderer.toFraction(15, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(9, 128);
        frameBounds = this.frame.bounds.midRight;
        frameBounds.u = GlRenderer.toFraction(115, 256);
        frameBounds.v = GlRenderer.toFraction(15, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(9, 128);
        frameBounds = this.frame.bounds.topMid;
        frameBounds.u = GlRenderer.toFraction(92, 256);
        frameBounds.v = GlRenderer.toFraction(7, 128);
        frameBounds.uSize = GlRenderer.toFraction(23, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.frame.bounds.bottomMid;
        frameBounds.u = GlRenderer.toFraction(92, 256);
        frameBounds.v = GlRenderer.toFraction(24, 128);
        frameBounds.uSize = GlRenderer.toFraction(23, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.frame.bounds.topLeft;
        frameBounds.u = GlRenderer.toFraction(84, 256);
        frameBounds.v = GlRenderer.toFraction(7, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.frame.bounds.topRight;
        frameBounds.u = GlRenderer.toFraction(115, 256);
        frameBounds.v = GlRenderer.toFraction(7, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.frame.bounds.bottomRight;
        frameBounds.u = GlRenderer.toFraction(115, 256);
        frameBounds.v = GlRenderer.toFraction(24, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.frame.bounds.bottomLeft;
        frameBounds.u = GlRenderer.toFraction(84, 256);
        frameBounds.v = GlRenderer.toFraction(24, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.frame.bounds.center;
        frameBounds.u = GlRenderer.toFraction(92, 256);
        frameBounds.v = GlRenderer.toFraction(15, 128);
        frameBounds.uSize = GlRenderer.toFraction(23, 256);
        frameBounds.vSize = GlRenderer.toFraction(9, 128);
        this.frame.bounds.texture = texImage;
        this.frame.caretTexture = texImage;
        // A 1 by 15 region for textBox, which layout places at the text origin with the same 1 by
        // 15 size.
        this.frame.textBox.u = GlRenderer.toFraction(127, 256);
        this.frame.textBox.v = GlRenderer.toFraction(11, 128);
        this.frame.textBox.uSize = GlRenderer.toFraction(1, 256);
        this.frame.textBox.vSize = GlRenderer.toFraction(15, 128);
        this.frame.edgeTexture = texImage;
        // flashBoxA is 55 by 20 at (85, 37); the three boxes below sit side by side at y 58 with
        // widths 18, 18 and 19, which add up to the same 55.
        this.frame.flashBoxA.u = GlRenderer.toFraction(85, 256);
        this.frame.flashBoxA.v = GlRenderer.toFraction(37, 128);
        this.frame.flashBoxA.uSize = GlRenderer.toFraction(55, 256);
        this.frame.flashBoxA.vSize = GlRenderer.toFraction(20, 128);
        this.frame.backspaceBox.u = GlRenderer.toFraction(85, 256);
        this.frame.backspaceBox.v = GlRenderer.toFraction(58, 128);
        this.frame.backspaceBox.uSize = GlRenderer.toFraction(18, 256);
        this.frame.backspaceBox.vSize = GlRenderer.toFraction(17, 128);
        this.frame.deleteBox.u = GlRenderer.toFraction(103, 256);
        this.frame.deleteBox.v = GlRenderer.toFraction(58, 128);
        this.frame.deleteBox.uSize = GlRenderer.toFraction(18, 256);
        this.frame.deleteBox.vSize = GlRenderer.toFraction(17, 128);
        this.frame.moveBox.u = GlRenderer.toFraction(121, 256);
        this.frame.moveBox.v = GlRenderer.toFraction(58, 128);
        this.frame.moveBox.uSize = GlRenderer.toFraction(19, 256);
        this.frame.moveBox.vSize = GlRenderer.toFraction(17, 128);
        // OK and Cancel use identical regions: 8 px corners at x 8 and 50, y 82 and 108, around a
        // 34 by 18 centre, matching the 8 px borders set in layout.
        frameBounds = this.okButton.skin.midLeft;
        frameBounds.u = GlRenderer.toFraction(8, 256);
        frameBounds.v = GlRenderer.toFraction(90, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(18, 128);
        frameBounds = this.okButton.skin.midRight;
        frameBounds.u = GlRenderer.toFraction(50, 256);
        frameBounds.v = GlRenderer.toFraction(90, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(18, 128);
        frameBounds = this.okButton.skin.topMid;
        frameBounds.u = GlRenderer.toFraction(16, 256);
        frameBounds.v = GlRenderer.toFraction(82, 128);
        frameBounds.uSize = GlRenderer.toFraction(34, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.okButton.skin.bottomMid;
        frameBounds.u = GlRenderer.toFraction(16, 256);
        frameBounds.v = GlRenderer.toFraction(108, 128);
        frameBounds.uSize = GlRenderer.toFraction(34, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.okButton.skin.topLeft;
        frameBounds.u = GlRenderer.toFraction(8, 256);
        frameBounds.v = GlRenderer.toFraction(82, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.okButton.skin.topRight;
        frameBounds.u = GlRenderer.toFraction(50, 256);
        frameBounds.v = GlRenderer.toFraction(82, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.okButton.skin.bottomRight;
        frameBounds.u = GlRenderer.toFraction(50, 256);
        frameBounds.v = GlRenderer.toFraction(108, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.okButton.skin.bottomLeft;
        frameBounds.u = GlRenderer.toFraction(8, 256);
        frameBounds.v = GlRenderer.toFraction(108, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.okButton.skin.center;
        frameBounds.u = GlRenderer.toFraction(16, 256);
        frameBounds.v = GlRenderer.toFraction(90, 128);
        frameBounds.uSize = GlRenderer.toFraction(34, 256);
        frameBounds.vSize = GlRenderer.toFraction(18, 128);
        this.okButton.skin.texture = texImage;
        // Labels are set here so the layoutLabel calls in layout run after each button has its
        // text.
        this.okButton.setLabel(StringTable2.okText);
        frameBounds = this.cancelButton.skin.midLeft;
        frameBounds.u = GlRenderer.toFraction(8, 256);
        frameBounds.v = GlRenderer.toFraction(90, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(18, 128);
        frameBounds = this.cancelButton.skin.midRight;
        frameBounds.u = GlRenderer.toFraction(50, 256);
        frameBounds.v = GlRenderer.toFraction(90, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(18, 128);
        frameBounds = this.cancelButton.skin.topMid;
        frameBounds.u = GlRenderer.toFraction(16, 256);
        frameBounds.v = GlRenderer.toFraction(82, 128);
        frameBounds.uSize = GlRenderer.toFraction(34, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.cancelButton.skin.bottomMid;
        frameBounds.u = GlRenderer.toFraction(16, 256);
        frameBounds.v = GlRenderer.toFraction(108, 128);
        frameBounds.uSize = GlRenderer.toFraction(34, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.cancelButton.skin.topLeft;
        frameBounds.u = GlRenderer.toFraction(8, 256);
        frameBounds.v = GlRenderer.toFraction(82, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.cancelButton.skin.topRight;
        frameBounds.u = GlRenderer.toFraction(50, 256);
        frameBounds.v = GlRenderer.toFraction(82, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.cancelButton.skin.bottomRight;
        frameBounds.u = GlRenderer.toFraction(50, 256);
        frameBounds.v = GlRenderer.toFraction(108, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.cancelButton.skin.bottomLeft;
        frameBounds.u = GlRenderer.toFraction(8, 256);
        frameBounds.v = GlRenderer.toFraction(108, 128);
        frameBounds.uSize = GlRenderer.toFraction(8, 256);
        frameBounds.vSize = GlRenderer.toFraction(8, 128);
        frameBounds = this.cancelButton.skin.center;
        frameBounds.u = GlRenderer.toFraction(16, 256);
        frameBounds.v = GlRenderer.toFraction(90, 128);
        frameBounds.uSize = GlRenderer.toFraction(34, 256);
        frameBounds.vSize = GlRenderer.toFraction(18, 128);
        this.cancelButton.skin.texture = texImage;
        this.cancelButton.setLabel(StringTable2.cancelText);
        // Layout runs last, once texts and labels exist. Positions come from GlRenderer.screenWidth and
        // GlRenderer.screenHeight at call time.
        this.layout();
    }

    /** calculates frame size, position, hit bounds + child layouts. */
    void layout() {
        // Every size is in design pixels passed through GlRenderer.scaleToInt. 24 px borders match the 24
        // px texture corners.
        this.renderer.leftWidth = GlRenderer.scaleToInt(24);
        this.renderer.rightWidth = GlRenderer.scaleToInt(24);
        this.renderer.topHeight = GlRenderer.scaleToInt(24);
        this.renderer.bottomHeight = GlRenderer.scaleToInt(24);
        // The dialog is 320 by 200 design pixels, held in right and bottom as width and height.
        this.right = GlRenderer.scaleToInt(320);
        this.bottom = GlRenderer.scaleToInt(200);
        // Centres the dialog; if scaleToInt returned its input, an 800 by 600 screen gives left =
        // (800 - 320) / 2 = 240 and top = (600 - 200) / 2 = 200.
        this.left = (GlRenderer.screenWidth - this.right) / 2;
        this.top = (GlRenderer.screenHeight - this.bottom) / 2;
        // Title and subtitle depend on left and top, so they are placed only after the dialog
        // position is known.
        this.layoutTitle(GlRenderer.scaleToInt(8));
        this.setSubtitlePosition(GlRenderer.scaleToInt(21), GlRenderer.scaleToInt(48));
        this.frame.bounds.leftWidth = GlRenderer.scaleToInt(8);
        this.frame.bounds.rightWidth = GlRenderer.scaleToInt(8);
        this.frame.bounds.topHeight = GlRenderer.scaleToInt(8);
        this.frame.bounds.bottomHeight = GlRenderer.scaleToInt(8);
        // The frame sits 20 px in and 66 px down; at 280 wide it leaves 20 px on each side of the
        // 320 px dialog. Unlike the dialog, the frame keeps its size in width and height fields.
        this.frame.left = this.left + GlRenderer.scaleToInt(20);
        this.frame.top = this.top + GlRenderer.scaleToInt(66);
        this.frame.width = GlRenderer.scaleToInt(280);
        this.frame.height = GlRenderer.scaleToInt(20);
        // Text origin is inset 3 px from the left and 2 px from the top; targetX and targetY hold
        // the frame width less 6 and height less 2.
        this.frame.sourceX = this.frame.left + GlRenderer.scaleToInt(3);
        this.frame.sourceY = this.frame.top + GlRenderer.scaleToInt(2);
        this.frame.targetX = this.frame.width - GlRenderer.scaleToInt(6);
        this.frame.targetY = this.frame.height - GlRenderer.scaleToInt(2);
        // The caret starts at the text origin.
        this.frame.textBox.width = GlRenderer.scaleToInt(1);
        this.frame.textBox.height = GlRenderer.scaleToInt(15);
        this.frame.textBox.x = this.frame.sourceX;
        this.frame.textBox.y = this.frame.sourceY;
        this.frame.flashBoxA.width = GlRenderer.scaleToInt(55);
        this.frame.flashBoxA.height = GlRenderer.scaleToInt(20);
        // flashBoxA is right-aligned to the frame and sits directly above it, its bottom edge on
        // the frame's top.
        this.frame.flashBoxA.x = this.frame.left + this.frame.width - this.frame.flashBoxA.width;
        this.frame.flashBoxA.y = this.frame.top - this.frame.flashBoxA.height;
        this.frame.backspaceBox.width = GlRenderer.scaleToInt(18);
        this.frame.backspaceBox.height = GlRenderer.scaleToInt(17);
        // The three 17 px high boxes start at flashBoxA's corner and chain left to right, each x
        // being the previous box's x plus width; 18 + 18 + 19 = 55 fills flashBoxA's width.
        this.frame.backspaceBox.x = this.frame.flashBoxA.x;
        this.frame.backspaceBox.y = this.frame.flashBoxA.y;
        this.frame.deleteBox.width = GlRenderer.scaleToInt(18);
        this.frame.deleteBox.height = GlRenderer.scaleToInt(17);
        this.frame.deleteBox.x = this.frame.backspaceBox.x + this.frame.backspaceBox.width;
        this.frame.deleteBox.y = this.frame.backspaceBox.y;
        this.frame.moveBox.width = GlRenderer.scaleToInt(19);
        this.frame.moveBox.height = GlRenderer.scaleToInt(17);
        this.frame.moveBox.x = this.frame.deleteBox.x + this.frame.deleteBox.width;
        this.frame.moveBox.y = this.frame.backspaceBox.y;
        this.okButton.skin.leftWidth = GlRenderer.scaleToInt(8);
        this.okButton.skin.rightWidth = GlRenderer.scaleToInt(8);
        this.okButton.skin.topHeight = GlRenderer.scaleToInt(8);
        this.okButton.skin.bottomHeight = GlRenderer.scaleToInt(8);
        // Buttons are 64 by 32 at y 140 and x offsets 80 and 176: OK spans 80 to 144 and Cancel
        // 176 to 240, leaving 80 px margins on both sides and a 32 px gap.
        this.okButton.left = this.left + GlRenderer.scaleToInt(80);
        this.okButton.top = this.top + GlRenderer.scaleToInt(140);
        this.okButton.right = GlRenderer.scaleToInt(64);
        this.okButton.bottom = GlRenderer.scaleToInt(32);
        // layoutLabel runs after the button's position and size are set, so the label follows the
        // current geometry.
        this.okButton.layoutLabel();
        this.cancelButton.skin.leftWidth = GlRenderer.scaleToInt(8);
        this.cancelButton.skin.rightWidth = GlRenderer.scaleToInt(8);
        this.cancelButton.skin.topHeight = GlRenderer.scaleToInt(8);
        this.cancelButton.skin.bottomHeight = GlRenderer.scaleToInt(8);
        this.cancelButton.left = this.left + GlRenderer.scaleToInt(176);
        this.cancelButton.top = this.top + GlRenderer.scaleToInt(140);
        this.cancelButton.right = GlRenderer.scaleToInt(64);
        this.cancelButton.bottom = GlRenderer.scaleToInt(32);
        this.cancelButton.layoutLabel();
    }

    /** sets the subtitle text */
    void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /** offsets subtitle position from dialog top-left */
    void setSubtitlePosition(int x, int y) {
        // Offsets are relative to the current left and top, so this must run after the dialog is
        // placed, as layout does.
        this.subtitleX = this.left + x;
        this.subtitleY = this.top + y;
    }
}
