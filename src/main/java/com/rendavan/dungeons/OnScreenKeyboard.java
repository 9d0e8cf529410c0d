package com.rendavan.dungeons;

class OnScreenKeyboard {
    int[] azertyLower = {97, 122, 101, 114, 116, 121, 117, 105, 111, 112, 113, 115, 100, 102, 103, 104, 106, 107, 108, 109, 119, 120, 99, 118, 98, 110, 32};
    int[] azertyUpper = {65, 90, 69, 82, 84, 89, 85, 73, 79, 80, 81, 83, 68, 70, 71, 72, 74, 75, 76, 77, 87, 88, 67, 86, 66, 78, 32};
    int[] azertyNumbers = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 40, 41, 91, 93, 34, 39, 43, 45, 42, 47, 58, 44, 59, 33, 63, 46, 32};
    int[] azertySymbols = {126, 38, 95, 35, 64, 36, 37, 60, 62, 61, 123, 125, 94, 92, 124, 96, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
    int[] qwertyLower;
    int[] qwertyUpper;
    int[] numberRow;
    int[] symbolRow;
    int[] lowerLayout;
    int[] upperLayout;
    int[] numberLayout;
    int[] symbolLayout;
    int[] activeLayout;
    /**
     * Slots hold element ids, with -1 meaning empty; pressTimers holds each slot's remaining
     * highlight time.
     */
    int[] pressedKeys = {-1, -1, -1, -1};
    int[] pressTimers = {0, 0, 0, 0};
    /**
     * 0 is off, 1 is armed for a single key and 2 is latched.
     */
    int shiftState;
    /**
     * When true, the number and symbol layouts are used in place of lower and upper.
     */
    boolean capsLock;
    int repeatTimer;
    int repeatCode;
    boolean dirty;
    Texture atlas;
    Rect2F backgroundRegion;
    Rect2F keyBackground;
    Rect2F keyPressedBackground;
    Rect2F specialKeyBackground;
    Rect2F spaceBackground;
    Rect2F deleteBackground;
    Rect2F enterBackground;
    Rect2F shiftBackground;
    Rect2F shiftLockedBackground;
    Rect2F shiftHeldBackground;
    Button shiftOffIcon;
    Button shiftOnIcon;
    Button shiftLockIcon;
    Button capsIcon;
    Button capsPressedIcon;
    Button deleteIcon;
    Button enterIcon;
    Bounds2[] keyRects;
    Bounds2 capsRect;
    Bounds2 shiftRect;
    Bounds2 deleteRect;
    Bounds2 enterRect;
    Button closeIcon;
    int keyUnit;
    int rowWidth;
    int originX;
    int rowsTop;
    int panelTop;
    int rowPitch;
    int panelHeight;
    int labelOffsetX;
    int labelOffsetY;
    int smallKeyWidth;
    int wideKeyWidth;

    OnScreenKeyboard() {
        // lowerLayout and upperLayout refer to these same arrays rather than copies, so writing to
        // one changes the other. Every assignment in this class points activeLayout at one of the
        // four layout arrays.
        int[] qwerty = new int[27];
        qwerty[0] = 113;
        qwerty[1] = 119;
        qwerty[2] = 101;
        qwerty[3] = 114;
        qwerty[4] = 116;
        qwerty[5] = 121;
        qwerty[6] = 117;
        qwerty[7] = 105;
        qwerty[8] = 111;
        qwerty[9] = 112;
        qwerty[10] = 97;
        qwerty[11] = 115;
        qwerty[12] = 100;
        qwerty[13] = 102;
        qwerty[14] = 103;
        qwerty[15] = 104;
        qwerty[16] = 106;
        qwerty[17] = 107;
        qwerty[18] = 108;
        qwerty[19] = 122;
        qwerty[20] = 120;
        qwerty[21] = 99;
        qwerty[22] = 118;
        qwerty[23] = 98;
        qwerty[24] = 110;
        qwerty[25] = 109;
        qwerty[26] = 32;
        this.qwertyLower = qwerty;
        this.qwertyUpper = new int[]{81, 87, 69, 82, 84, 89, 85, 73, 79, 80, 65, 83, 68, 70, 71, 72, 74, 75, 76, 90, 88, 67, 86, 66, 78, 77, 32};
        this.numberRow = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 40, 41, 91, 93, 34, 39, 43, 45, 42, 47, 58, 44, 59, 33, 63, 46, 32};
        this.symbolRow = new int[]{126, 38, 95, 35, 64, 36, 37, 60, 62, 61, 123, 125, 94, 92, 124, 96, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
        this.lowerLayout = qwerty;
        this.upperLayout = this.qwertyUpper;
        this.numberLayout = this.numberRow;
        this.symbolLayout = this.symbolRow;
        this.activeLayout = this.qwertyLower;
        this.shiftState = 0;
        this.capsLock = false;
        // -1 means no delete repeat is pending; draw counts down only values of 0 or more.
        this.repeatTimer = -1;
        this.repeatCode = 0;
        this.dirty = false;
    }

    private void releaseShift() {
        // Only the one-shot state 1 is cleared after a character or delete. The latched state 2
        // survives until shift is pressed again or reset runs. With the layout toggle on, the
        // fallback is numberLayout rather than lowerLayout.
        if (this.shiftState == 1) {
            if (this.capsLock) {
                this.activeLayout = this.numberLayout;
                this.shiftState = 0;
                return;
            }
            this.activeLayout = this.lowerLayout;
            this.shiftState = 0;
        }
    }

    // Returns -1 above the panel, 0 on a miss, 1 on a handled press, 2 when shift was just armed
    // and 3 when delete starts auto-repeating.
    int hitTest(float x, float y) {
        // Anything above the panel returns -1 before any key is tested. A touch inside the panel
        // that hits nothing returns 0.
        if (y < ((float) this.panelTop)) {
            return -1;
        }
        int top = this.rowsTop;
        // Inside the row band the result is decided here. The row is chosen from y alone, and a
        // gap between keys returns 0 without trying the side keys, which lie outside this x range
        // anyway. The strip between panelTop and rowsTop falls through to the side keys and the
        // close icon.
        if (y >= ((float) top) && y < ((float) (this.panelHeight + top))) {
            int left = this.originX;
            if (x >= ((float) left) && x < ((float) (left + this.rowWidth))) {
                int pitch = this.rowPitch;
                if (y < ((float) (top + pitch))) {
                    for (int key = 0; key < 10; key++) {
                        Bounds2 rect = this.keyRects[key];
                        int rectX = rect.x;
                        if (x >= ((float) rectX) && x < ((float) (rectX + rect.width))) {
                            int rectY = rect.y;
                            if (y >= ((float) rectY) && y < ((float) (rectY + rect.height))) {
                                pressKey(key);
                                return 1;
                            }
                        }
                    }
                } else if (y < ((float) (top + (pitch * 2)))) {
                    for (int key = 10; key < 20; key++) {
                        Bounds2 rect = this.keyRects[key];
                        int rectX = rect.x;
                        if (x >= ((float) rectX) && x < ((float) (rectX + rect.width))) {
                            int rectY = rect.y;
                            if (y >= ((float) rectY) && y < ((float) (rectY + rect.height))) {
                                pressKey(key);
                                return 1;
                            }
                        }
                    }
                } else {
                    // The third row covers ids 20-26, including the four-wide key 26.
                    for (int key = 20; key < 27; key++) {
                        Bounds2 rect = this.keyRects[key];
                        int rectX = rect.x;
                        if (x >= ((float) rectX) && x < ((float) (rectX + rect.width))) {
                            int rectY = rect.y;
                            if (y >= ((float) rectY) && y < ((float) (rectY + rect.height))) {
                                pressKey(key);
                                return 1;
                            }
                        }
                    }
                }
                return 0;
            }
        }
        Bounds2 deleteBounds = this.deleteRect;
        int deleteX = deleteBounds.x;
        if (x >= ((float) deleteX) && x < ((float) (deleteX + deleteBounds.width))) {
            int deleteY = deleteBounds.y;
            if (y >= ((float) deleteY) && y < ((float) (deleteY + deleteBounds.height))) {
                pressKey(30);
                // pressKey has already sent one delete. Repeats then come from draw until
                // cancelRepeat or reset sets the timer back to -1.
                this.repeatTimer = 500;
                this.repeatCode = 8;
                return 3;
            }
        }
        Bounds2 enterBounds = this.enterRect;
        int enterX = enterBounds.x;
        if (x >= ((float) enterX) && x < ((float) (enterX + enterBounds.width))) {
            int enterY = enterBounds.y;
            if (y >= ((float) enterY) && y < ((float) (enterY + enterBounds.height))) {
                pressKey(31);
                return 1;
            }
        }
        Bounds2 shiftBounds = this.shiftRect;
        int shiftX = shiftBounds.x;
        if (x >= ((float) shiftX) && x < ((float) (shiftX + shiftBounds.width))) {
            int shiftY = shiftBounds.y;
            if (y >= ((float) shiftY) && y < ((float) (shiftY + shiftBounds.height))) {
                pressKey(32);
                // pressKey has already toggled shiftState, so state 1 here means this press armed
                // shift.
                if (this.shiftState == 1) {
                    return 2;
                }
                return 1;
            }
        }
        Bounds2 capsBounds = this.capsRect;
        int capsX = capsBounds.x;
        if (x >= ((float) capsX) && x < ((float) (capsX + capsBounds.width))) {
            int capsY = capsBounds.y;
            if (y >= ((float) capsY) && y < ((float) (capsY + capsBounds.height))) {
                pressKey(33);
                return 1;
            }
        }
        // The close icon is tested last. Closing resets all state before the keyboard is hidden.
        Button close = this.closeIcon;
        int closeX = close.x;
        if (x < ((float) closeX) || x >= ((float) (closeX + close.width))) {
            return 0;
        }
        int closeY = close.y;
        if (y < ((float) closeY) || y >= ((float) (closeY + close.height))) {
            return 0;
        }
        reset();
        Game.instance.hideKeyboard();
        return 1;
    }

    /**
     * Stops delete auto-repeat without touching shift, the toggle or the highlights.
     */
    void cancelRepeat() {
        this.repeatTimer = -1;
    }

    /**
     * Returns to the lower layout with shift off, the toggle off, no repeat and no highlights.
     */
    void reset() {
        this.activeLayout = this.lowerLayout;
        this.shiftState = 0;
        this.capsLock = false;
        this.repeatTimer = -1;
        this.repeatCode = 0;
        for (int i = 0; i < 4; i++) {
            this.pressedKeys[i] = -1;
            this.pressTimers[i] = 0;
        }
        this.dirty = false;
    }

    /**
     * Only a freshly armed shift (state 1) becomes latched (2); in any other state this does
     * nothing.
     */
    void latchShift() {
        if (this.shiftState == 1) {
            this.shiftState = 2;
        }
    }

    // Recently pressed keys are highlighted with an alpha that fades as their timers run down.
    void draw() {
        Game game = Game.instance;
        long elapsed = game.elapsedTime;
        int repeatLeft = this.repeatTimer;
        if (repeatLeft >= 0) {
            // Both timers are advanced only here, so delete repeat and the highlight fade progress
            // only while draw is called. They count down in the units of Game.elapsedTime.
            int remaining = (int) (((long) repeatLeft) - elapsed);
            this.repeatTimer = remaining;
            if (remaining <= 0) {
                // The first repeat comes after 500 and each later one after 100. Adding the
                // overshoot back keeps that rhythm: a remaining of -30 becomes 70. Only one key is
                // sent per frame, so a frame gap longer than 100 drops repeats: -250 becomes 50
                // with a single send.
                this.repeatTimer = (remaining % 100) + 100;
                game.sendKey(this.repeatCode);
            }
        }
        // Everything before the font switch uses the alpha program, with the panel background at
        // 0.7.
        GlRenderer.useProgram(GlRenderer.alphaProgram);
        GlRenderer.setupScreen();
        GlRenderer.setUniformAlpha(0.7f);
        Rect2F background = this.backgroundRegion;
        float backgroundU = background.x;
        float backgroundV = background.y;
        float backgroundW = background.width;
        float backgroundH = background.height;
        int top = this.panelTop;
        GlRenderer.drawSprite(backgroundU, backgroundV, backgroundW, backgroundH, 0, top, GlRenderer.screenWidth, GlRenderer.screenHeight - top, this.atlas);
        // Only ids 0-25 get the plain key sprite; key 26 is assembled from three slices below.
        for (int key = 0; key < 26; key++) {
            Rect2F keyRegion = this.keyBackground;
            float keyU = keyRegion.x;
            float keyV = keyRegion.y;
            float keyW = keyRegion.width;
            float keyH = keyRegion.height;
            Bounds2 rect = this.keyRects[key];
            GlRenderer.drawSprite(keyU, keyV, keyW, keyH, rect.x, rect.y, rect.width, rect.height, this.atlas);
        }
        Rect2F leftRegion = this.spaceBackground;
        float leftU = leftRegion.x;
        float leftV = leftRegion.y;
        float leftW = leftRegion.width;
        float leftH = leftRegion.height;
        Bounds2 leftKey = this.keyRects[26];
        GlRenderer.drawSprite(leftU, leftV, leftW, leftH, leftKey.x, leftKey.y, this.smallKeyWidth, leftKey.height, this.atlas);
        Rect2F middleRegion = this.enterBackground;
        float middleU = middleRegion.x;
        float middleV = middleRegion.y;
        float middleW = middleRegion.width;
        float middleH = middleRegion.height;
        Bounds2 middleKey = this.keyRects[26];
        GlRenderer.drawSprite(middleU, middleV, middleW, middleH, middleKey.x + this.smallKeyWidth, middleKey.y, this.wideKeyWidth, middleKey.height, this.atlas);
        Rect2F rightRegion = this.deleteBackground;
        float rightU = rightRegion.x;
        float rightV = rightRegion.y;
        float rightW = rightRegion.width;
        float rightH = rightRegion.height;
        Bounds2 rightKey = this.keyRects[26];
        GlRenderer.drawSprite(rightU, rightV, rightW, rightH, rightKey.x + this.smallKeyWidth + this.wideKeyWidth, rightKey.y, this.smallKeyWidth, rightKey.height, this.atlas);
        Rect2F capsFrame = this.specialKeyBackground;
        float capsFrameU = capsFrame.x;
        float capsFrameV = capsFrame.y;
        float capsFrameW = capsFrame.width;
        float capsFrameH = capsFrame.height;
        Bounds2 capsBounds = this.capsRect;
        GlRenderer.drawSprite(capsFrameU, capsFrameV, capsFrameW, capsFrameH, capsBounds.x, capsBounds.y, capsBounds.width, capsBounds.height, this.atlas);
        Rect2F shiftFrame = this.specialKeyBackground;
        float shiftFrameU = shiftFrame.x;
        float shiftFrameV = shiftFrame.y;
        float shiftFrameW = shiftFrame.width;
        float shiftFrameH = shiftFrame.height;
        Bounds2 shiftBounds = this.shiftRect;
        GlRenderer.drawSprite(shiftFrameU, shiftFrameV, shiftFrameW, shiftFrameH, shiftBounds.x, shiftBounds.y, shiftBounds.width, shiftBounds.height, this.atlas);
        Rect2F deleteFrame = this.specialKeyBackground;
        float deleteFrameU = deleteFrame.x;
        float deleteFrameV = deleteFrame.y;
        float deleteFrameW = deleteFrame.width;
        float deleteFrameH = deleteFrame.height;
        Bounds2 deleteBounds = this.deleteRect;
        GlRenderer.drawSprite(deleteFrameU, deleteFrameV, deleteFrameW, deleteFrameH, deleteBounds.x, deleteBounds.y, deleteBounds.width, deleteBounds.height, this.atlas);
        Rect2F enterFrame = this.specialKeyBackground;
        float enterFrameU = enterFrame.x;
        float enterFrameV = enterFrame.y;
        float enterFrameW = enterFrame.width;
        float enterFrameH = enterFrame.height;
        Bounds2 enterBounds = this.enterRect;
        GlRenderer.drawSprite(enterFrameU, enterFrameV, enterFrameW, enterFrameH, enterBounds.x, enterBounds.y, enterBounds.width, enterBounds.height, this.atlas);
        for (int slot = 0; slot < 4; slot++) {
            int[] keys = this.pressedKeys;
            if (keys[slot] >= 0) {
                int[] timers = this.pressTimers;
                int timeLeft = (int) (((long) timers[slot]) - elapsed);
                timers[slot] = timeLeft;
                if (timeLeft <= 0) {
                    timers[slot] = 0;
                    keys[slot] = -1;
                } else {
                    // Alpha falls linearly from 1 at press time to 0; with 50 left it is 0.25.
                    GlRenderer.setUniformAlpha(((float) timeLeft) / 200.0f);
                    int pressed = this.pressedKeys[slot];
                    // Ids 27-29 draw no highlight. Key 26 is highlighted in the same three parts
                    // as its base sprite.
                    if (pressed > 26) {
                        if (pressed == 30) {
                            Rect2F pressedRegion = this.keyPressedBackground;
                            float pressedU = pressedRegion.x;
                            float pressedV = pressedRegion.y;
                            float pressedW = pressedRegion.width;
                            float pressedH = pressedRegion.height;
                            Bounds2 target = this.deleteRect;
                            GlRenderer.drawSprite(pressedU, pressedV, pressedW, pressedH, target.x, target.y, target.width, target.height, this.atlas);
                        } else if (pressed == 31) {
                            Rect2F pressedRegion = this.keyPressedBackground;
                            float pressedU = pressedRegion.x;
                            float pressedV = pressedRegion.y;
                            float pressedW = pressedRegion.width;
                            float pressedH = pressedRegion.height;
                            Bounds2 target = this.enterRect;
                            GlRenderer.drawSprite(pressedU, pressedV, pressedW, pressedH, target.x, target.y, target.width, target.height, this.atlas);
                        } else if (pressed == 32) {
                            Rect2F pressedRegion = this.keyPressedBackground;
                            float pressedU = pressedRegion.x;
                            float pressedV = pressedRegion.y;
                            float pressedW = pressedRegion.width;
                            float pressedH = pressedRegion.height;
                            Bounds2 target = this.shiftRect;
                            GlRenderer.drawSprite(pressedU, pressedV, pressedW, pressedH, target.x, target.y, target.width, target.height, this.atlas);
                        } else if (pressed == 33) {
                            Rect2F pressedRegion = this.keyPressedBackground;
                            float pressedU = pressedRegion.x;
                            float pressedV = pressedRegion.y;
                            float pressedW = pressedRegion.width;
                            float pressedH = pressedRegion.height;
                            Bounds2 target = this.capsRect;
                            GlRenderer.drawSprite(pressedU, pressedV, pressedW, pressedH, target.x, target.y, target.width, target.height, this.atlas);
                        }
                    } else if (pressed == 26) {
                        Rect2F leftPressed = this.shiftBackground;
                        float leftPressedU = leftPressed.x;
                        float leftPressedV = leftPressed.y;
                        float leftPressedW = leftPressed.width;
                        float leftPressedH = leftPressed.height;
                        Bounds2 leftPressedKey = this.keyRects[26];
                        GlRenderer.drawSprite(leftPressedU, leftPressedV, leftPressedW, leftPressedH, leftPressedKey.x, leftPressedKey.y, this.smallKeyWidth, leftPressedKey.height, this.atlas);
                        Rect2F middlePressed = this.shiftHeldBackground;
                        float middlePressedU = middlePressed.x;
                        float middlePressedV = middlePressed.y;
                        float middlePressedW = middlePressed.width;
                        float middlePressedH = middlePressed.height;
                        Bounds2 middlePressedKey = this.keyRects[26];
                        GlRenderer.drawSprite(middlePressedU, middlePressedV, middlePressedW, middlePressedH, middlePressedKey.x + this.smallKeyWidth, middlePressedKey.y, this.wideKeyWidth, middlePressedKey.height, this.atlas);
                        Rect2F rightPressed = this.shiftLockedBackground;
                        float rightPressedU = rightPressed.x;
                        float rightPressedV = rightPressed.y;
                        float rightPressedW = rightPressed.width;
                        float rightPressedH = rightPressed.height;
                        Bounds2 rightPressedKey = this.keyRects[26];
                        GlRenderer.drawSprite(rightPressedU, rightPressedV, rightPressedW, rightPressedH, rightPressedKey.x + this.smallKeyWidth + this.wideKeyWidth, rightPressedKey.y, this.smallKeyWidth, rightPressedKey.height, this.atlas);
                    } else {
                        Rect2F pressedRegion = this.keyPressedBackground;
                        float pressedU = pressedRegion.x;
                        float pressedV = pressedRegion.y;
                        float pressedW = pressedRegion.width;
                        float pressedH = pressedRegion.height;
                        Bounds2 target = this.keyRects[pressed];
                        GlRenderer.drawSprite(pressedU, pressedV, pressedW, pressedH, target.x, target.y, target.width, target.height, this.atlas);
                    }
                }
            }
        }
        // Alpha is restored first so the icons are not faded by the last highlight.
        GlRenderer.setUniformAlpha(1.0f);
        if (this.capsLock) {
            Button icon = this.capsPressedIcon;
            float iconU = icon.texX;
            float iconV = icon.texY;
            float iconW = icon.texWidth;
            float iconH = icon.texHeight;
            Bounds2 iconBounds = this.capsRect;
            GlRenderer.drawSprite(iconU, iconV, iconW, iconH, icon.x + iconBounds.x, icon.y + iconBounds.y, icon.width, icon.height, this.atlas);
        } else {
            Button icon = this.capsIcon;
            float iconU = icon.texX;
            float iconV = icon.texY;
            float iconW = icon.texWidth;
            float iconH = icon.texHeight;
            Bounds2 iconBounds = this.capsRect;
            GlRenderer.drawSprite(iconU, iconV, iconW, iconH, icon.x + iconBounds.x, icon.y + iconBounds.y, icon.width, icon.height, this.atlas);
        }
        int state = this.shiftState;
        if (state == 1) {
            Button icon = this.shiftOnIcon;
            float iconU = icon.texX;
            float iconV = icon.texY;
            float iconW = icon.texWidth;
            float iconH = icon.texHeight;
            Bounds2 iconBounds = this.shiftRect;
            GlRenderer.drawSprite(iconU, iconV, iconW, iconH, icon.x + iconBounds.x, icon.y + iconBounds.y, icon.width, icon.height, this.atlas);
        } else if (state == 2) {
            Button icon = this.shiftLockIcon;
            float iconU = icon.texX;
            float iconV = icon.texY;
            float iconW = icon.texWidth;
            float iconH = icon.texHeight;
            Bounds2 iconBounds = this.shiftRect;
            GlRenderer.drawSprite(iconU, iconV, iconW, iconH, icon.x + iconBounds.x, icon.y + iconBounds.y, icon.width, icon.height, this.atlas);
        } else {
            Button icon = this.shiftOffIcon;
            float iconU = icon.texX;
            float iconV = icon.texY;
            float iconW = icon.texWidth;
            float iconH = icon.texHeight;
            Bounds2 iconBounds = this.shiftRect;
            GlRenderer.drawSprite(iconU, iconV, iconW, iconH, icon.x + iconBounds.x, icon.y + iconBounds.y, icon.width, icon.height, this.atlas);
        }
        Button deleteGlyph = this.deleteIcon;
        float deleteGlyphU = deleteGlyph.texX;
        float deleteGlyphV = deleteGlyph.texY;
        float deleteGlyphW = deleteGlyph.texWidth;
        float deleteGlyphH = deleteGlyph.texHeight;
        Bounds2 deleteIconBounds = this.deleteRect;
        GlRenderer.drawSprite(deleteGlyphU, deleteGlyphV, deleteGlyphW, deleteGlyphH, deleteGlyph.x + deleteIconBounds.x, deleteGlyph.y + deleteIconBounds.y, deleteGlyph.width, deleteGlyph.height, this.atlas);
        Button enterGlyph = this.enterIcon;
        float enterGlyphU = enterGlyph.texX;
        float enterGlyphV = enterGlyph.texY;
        float enterGlyphW = enterGlyph.texWidth;
        float enterGlyphH = enterGlyph.texHeight;
        Bounds2 enterIconBounds = this.enterRect;
        GlRenderer.drawSprite(enterGlyphU, enterGlyphV, enterGlyphW, enterGlyphH, enterGlyph.x + enterIconBounds.x, enterGlyph.y + enterIconBounds.y, enterGlyph.width, enterGlyph.height, this.atlas);
        Button close = this.closeIcon;
        GlRenderer.drawSprite(close.texX, close.texY, close.texWidth, close.texHeight, close.x, close.y, close.width, close.height, this.atlas);
        GlRenderer.useProgram(GlRenderer.fontProgram);
        GlRenderer.setupScreen();
        GlRenderer.setCurrentFont(2);
        GlRenderer.setTextColorRgb(0.0f, 0.0f, 0.0f);
        // Labels are read from activeLayout, so a layout change relabels the keys on the next
        // frame. Key 26 gets no label.
        for (int key = 0; key < 26; key++) {
            Bounds2 label = this.keyRects[key];
            GlRenderer.drawChar(label.x + this.labelOffsetX, label.y + this.labelOffsetY, (char) this.activeLayout[key]);
        }
        // Leaves font 0 selected after the labels.
        GlRenderer.setCurrentFont(0);
    }

    // Ids 0-26 are the character keys, 30 delete, 31 enter, 32 shift and 33 the layout toggle.
    void pressKey(int elementId) {
        int[] keys = this.pressedKeys;
        // This is a four-slot highlight history with the newest press in slot 0. Each press shifts
        // the others down and drops slot 3, so at most four keys fade at once. The highlight is
        // recorded before the press is handled, so shift, toggle, delete and enter are highlighted
        // too.
        keys[3] = keys[2];
        int[] timers = this.pressTimers;
        timers[3] = timers[2];
        keys[2] = keys[1];
        timers[2] = timers[1];
        keys[1] = keys[0];
        timers[1] = timers[0];
        keys[0] = elementId;
        timers[0] = 200;
        if (elementId == 30) {
            Game.instance.sendKey(8);
            releaseShift();
        } else if (elementId == 31) {
            // Enter also clears shift, the toggle, the repeat and the highlight history through
            // reset.
            Game.instance.sendKey(10);
            reset();
        } else if (elementId == 32) {
            // With the toggle on, shift flips between the number and symbol layouts instead of
            // lower and upper. Any nonzero state, including latched 2, goes back to 0.
            if (this.capsLock) {
                if (this.shiftState == 0) {
                    this.activeLayout = this.symbolLayout;
                    this.shiftState = 1;
                } else {
                    this.activeLayout = this.numberLayout;
                    this.shiftState = 0;
                }
            } else if (this.shiftState == 0) {
                this.activeLayout = this.upperLayout;
                this.shiftState = 1;
            } else {
                this.activeLayout = this.lowerLayout;
                this.shiftState = 0;
            }
        } else if (elementId == 33) {
            // The toggle always clears shift, so a latched shift never carries over into the other
            // layout pair.
            if (this.capsLock) {
                this.capsLock = false;
                this.activeLayout = this.lowerLayout;
                this.shiftState = 0;
                return;
            }
            this.capsLock = true;
            this.activeLayout = this.numberLayout;
            this.shiftState = 0;
        } else {
            // Ids 0-26 index activeLayout directly, so every layout array needs at least 27
            // entries.
            Game.instance.sendKey(this.activeLayout[elementId]);
            releaseShift();
        }
    }

    /**
     * Creates every region, icon and bounds object, then lays them out. hitTest, draw and
     * layoutKeys dereference these objects, so load must run first. Texture regions are given as
     * fractions of a 256-pixel atlas.
     */
    void load(Texture tex) {
        this.atlas = tex;
        Rect2F backgroundRegion = new Rect2F();
        this.backgroundRegion = backgroundRegion;
        backgroundRegion.x = GlRenderer.toFraction(244, 256);
        this.backgroundRegion.y = GlRenderer.toFraction(0, 256);
        this.backgroundRegion.width = GlRenderer.toFraction(8, 256);
        this.backgroundRegion.height = GlRenderer.toFraction(100, 256);
        Rect2F keyBackground = new Rect2F();
        this.keyBackground = keyBackground;
        keyBackground.x = GlRenderer.toFraction(0, 256);
        this.keyBackground.y = GlRenderer.toFraction(0, 256);
        this.keyBackground.width = GlRenderer.toFraction(80, 256);
        this.keyBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F keyPressedBackground = new Rect2F();
        this.keyPressedBackground = keyPressedBackground;
        keyPressedBackground.x = GlRenderer.toFraction(0, 256);
        this.keyPressedBackground.y = GlRenderer.toFraction(92, 256);
        this.keyPressedBackground.width = GlRenderer.toFraction(80, 256);
        this.keyPressedBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F specialKeyBackground = new Rect2F();
        this.specialKeyBackground = specialKeyBackground;
        specialKeyBackground.x = GlRenderer.toFraction(100, 256);
        this.specialKeyBackground.y = GlRenderer.toFraction(0, 256);
        this.specialKeyBackground.width = GlRenderer.toFraction(80, 256);
        this.specialKeyBackground.height = GlRenderer.toFraction(80, 256);
        // The 20, 40 and 20 wide slices of one 80-wide key image form the left, middle and right
        // parts of key 26 (20 + 40 + 20 = 80).
        Rect2F spaceBackground = new Rect2F();
        this.spaceBackground = spaceBackground;
        spaceBackground.x = GlRenderer.toFraction(0, 256);
        this.spaceBackground.y = GlRenderer.toFraction(0, 256);
        this.spaceBackground.width = GlRenderer.toFraction(20, 256);
        this.spaceBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F deleteBackground = new Rect2F();
        this.deleteBackground = deleteBackground;
        deleteBackground.x = GlRenderer.toFraction(60, 256);
        this.deleteBackground.y = GlRenderer.toFraction(0, 256);
        this.deleteBackground.width = GlRenderer.toFraction(20, 256);
        this.deleteBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F enterBackground = new Rect2F();
        this.enterBackground = enterBackground;
        enterBackground.x = GlRenderer.toFraction(20, 256);
        this.enterBackground.y = GlRenderer.toFraction(0, 256);
        this.enterBackground.width = GlRenderer.toFraction(40, 256);
        this.enterBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F shiftBackground = new Rect2F();
        this.shiftBackground = shiftBackground;
        shiftBackground.x = GlRenderer.toFraction(0, 256);
        this.shiftBackground.y = GlRenderer.toFraction(92, 256);
        this.shiftBackground.width = GlRenderer.toFraction(20, 256);
        this.shiftBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F shiftLockedBackground = new Rect2F();
        this.shiftLockedBackground = shiftLockedBackground;
        shiftLockedBackground.x = GlRenderer.toFraction(60, 256);
        this.shiftLockedBackground.y = GlRenderer.toFraction(92, 256);
        this.shiftLockedBackground.width = GlRenderer.toFraction(20, 256);
        this.shiftLockedBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F shiftHeldBackground = new Rect2F();
        this.shiftHeldBackground = shiftHeldBackground;
        shiftHeldBackground.x = GlRenderer.toFraction(20, 256);
        this.shiftHeldBackground.y = GlRenderer.toFraction(92, 256);
        this.shiftHeldBackground.width = GlRenderer.toFraction(40, 256);
        this.shiftHeldBackground.height = GlRenderer.toFraction(80, 256);
        Button shiftOffIcon = new Button();
        this.shiftOffIcon = shiftOffIcon;
        shiftOffIcon.texX = GlRenderer.toFraction(112, 256);
        this.shiftOffIcon.texY = GlRenderer.toFraction(192, 256);
        this.shiftOffIcon.texWidth = GlRenderer.toFraction(35, 256);
        this.shiftOffIcon.texHeight = GlRenderer.toFraction(45, 256);
        Button shiftOnIcon = new Button();
        this.shiftOnIcon = shiftOnIcon;
        shiftOnIcon.texX = GlRenderer.toFraction(147, 256);
        this.shiftOnIcon.texY = GlRenderer.toFraction(192, 256);
        this.shiftOnIcon.texWidth = GlRenderer.toFraction(35, 256);
        this.shiftOnIcon.texHeight = GlRenderer.toFraction(45, 256);
        Button shiftLockIcon = new Button();
        this.shiftLockIcon = shiftLockIcon;
        shiftLockIcon.texX = GlRenderer.toFraction(182, 256);
        this.shiftLockIcon.texY = GlRenderer.toFraction(192, 256);
        this.shiftLockIcon.texWidth = GlRenderer.toFraction(35, 256);
        this.shiftLockIcon.texHeight = GlRenderer.toFraction(45, 256);
        Button capsIcon = new Button();
        this.capsIcon = capsIcon;
        capsIcon.texX = GlRenderer.toFraction(159, 256);
        this.capsIcon.texY = GlRenderer.toFraction(104, 256);
        this.capsIcon.texWidth = GlRenderer.toFraction(40, 256);
        this.capsIcon.texHeight = GlRenderer.toFraction(40, 256);
        Button capsPressedIcon = new Button();
        this.capsPressedIcon = capsPressedIcon;
        capsPressedIcon.texX = GlRenderer.toFraction(159, 256);
        this.capsPressedIcon.texY = GlRenderer.toFraction(144, 256);
        this.capsPressedIcon.texWidth = GlRenderer.toFraction(40, 256);
        this.capsPressedIcon.texHeight = GlRenderer.toFraction(40, 256);
        Button deleteIcon = new Button();
        this.deleteIcon = deleteIcon;
        deleteIcon.texX = GlRenderer.toFraction(105, 256);
        this.deleteIcon.texY = GlRenderer.toFraction(104, 256);
        this.deleteIcon.texWidth = GlRenderer.toFraction(45, 256);
        this.deleteIcon.texHeight = GlRenderer.toFraction(30, 256);
        Button enterIcon = new Button();
        this.enterIcon = enterIcon;
        enterIcon.texX = GlRenderer.toFraction(105, 256);
        this.enterIcon.texY = GlRenderer.toFraction(134, 256);
        this.enterIcon.texWidth = GlRenderer.toFraction(45, 256);
        this.enterIcon.texHeight = GlRenderer.toFraction(30, 256);
        this.keyRects = new Bounds2[27];
        for (int i = 0; i < 27; i++) {
            this.keyRects[i] = new Bounds2();
        }
        this.capsRect = new Bounds2();
        this.shiftRect = new Bounds2();
        this.deleteRect = new Bounds2();
        this.enterRect = new Bounds2();
        Button closeIcon = new Button();
        this.closeIcon = closeIcon;
        closeIcon.texX = GlRenderer.toFraction(218, 256);
        this.closeIcon.texY = GlRenderer.toFraction(121, 256);
        this.closeIcon.texWidth = GlRenderer.toFraction(32, 256);
        this.closeIcon.texHeight = GlRenderer.toFraction(32, 256);
        layoutKeys();
    }

    /**
     * Positions everything from the screen size and GlRenderer.scaleToInt, and only changes objects
     * created by load. The panel is the bottom 160 scaled units: a 16-unit strip followed by three
     * rows at rowPitch.
     */
    void layoutKeys() {
        // Icon x and y are offsets inside the owning key rect, and draw adds the rect position.
        // Only the close icon uses absolute coordinates.
        this.shiftOffIcon.x = GlRenderer.scaleToInt(8);
        this.shiftOffIcon.y = GlRenderer.scaleToInt(4);
        this.shiftOffIcon.width = GlRenderer.scaleToInt(14);
        this.shiftOffIcon.height = GlRenderer.scaleToInt(18);
        this.shiftOnIcon.x = GlRenderer.scaleToInt(8);
        this.shiftOnIcon.y = GlRenderer.scaleToInt(4);
        this.shiftOnIcon.width = GlRenderer.scaleToInt(14);
        this.shiftOnIcon.height = GlRenderer.scaleToInt(18);
        this.shiftLockIcon.x = GlRenderer.scaleToInt(8);
        this.shiftLockIcon.y = GlRenderer.scaleToInt(4);
        this.shiftLockIcon.width = GlRenderer.scaleToInt(14);
        this.shiftLockIcon.height = GlRenderer.scaleToInt(18);
        this.capsIcon.x = GlRenderer.scaleToInt(6);
        this.capsIcon.y = GlRenderer.scaleToInt(4);
        this.capsIcon.width = GlRenderer.scaleToInt(16);
        this.capsIcon.height = GlRenderer.scaleToInt(16);
        this.capsPressedIcon.x = GlRenderer.scaleToInt(6);
        this.capsPressedIcon.y = GlRenderer.scaleToInt(4);
        this.capsPressedIcon.width = GlRenderer.scaleToInt(16);
        this.capsPressedIcon.height = GlRenderer.scaleToInt(16);
        this.deleteIcon.x = GlRenderer.scaleToInt(4);
        this.deleteIcon.y = GlRenderer.scaleToInt(4);
        this.deleteIcon.width = GlRenderer.scaleToInt(18);
        this.deleteIcon.height = GlRenderer.scaleToInt(12);
        this.enterIcon.x = GlRenderer.scaleToInt(4);
        this.enterIcon.y = GlRenderer.scaleToInt(8);
        this.enterIcon.width = GlRenderer.scaleToInt(18);
        this.enterIcon.height = GlRenderer.scaleToInt(12);
        int top = GlRenderer.screenHeight - GlRenderer.scaleToInt(160);
        this.panelTop = top;
        int rowTop = top + GlRenderer.scaleToInt(16);
        this.rowsTop = rowTop;
        int keyWidth = GlRenderer.scaleToInt(40);
        int keyHeight = GlRenderer.scaleToInt(40);
        int spacingX = GlRenderer.scaleToInt(1);
        int spacingY = GlRenderer.scaleToInt(1);
        // keyUnit is one key plus one gap. rowWidth is ten units and includes a trailing gap, so
        // the right column at originX + rowWidth sits one gap after key 9.
        this.keyUnit = keyWidth + spacingX;
        this.rowWidth = keyUnit * 10;
        // Centers the ten units; on a 480-wide screen at unit scale, (480 - 410) / 2 = 35.
        this.originX = (GlRenderer.screenWidth - this.rowWidth) / 2;
        this.rowPitch = keyHeight + spacingY;
        this.panelHeight = this.rowPitch * 3;
        // Widen the spacing when the side keys would not fit on screen.
        if (this.originX - this.keyUnit < 0) {
            // Changing spacingX by d moves rowWidth plus the left column by 11d, because there are
            // ten gaps in the rows and one in keyUnit. That is why the shortfall is divided by 11.
            // When the screen is too narrow the correction is negative and the spacing shrinks.
            // With scaleToInt returning its argument on a 480-wide screen: keyUnit is 41, rowWidth
            // 410 and originX 35. The shortfall is 480 - 491 = -11, so spacingX becomes 0, keyUnit
            // 40, rowWidth 400 and originX 39. The result is not checked again, and in that
            // example the left column starts at -1.
            spacingX += Math.round(((float) (GlRenderer.screenWidth - (this.rowWidth + keyWidth + this.keyUnit))) / 11.0f);
            this.keyUnit = keyWidth + spacingX;
            this.rowWidth = this.keyUnit * 10;
            this.originX = Math.round(((float) (GlRenderer.screenWidth - this.rowWidth)) * 0.5f) - 1;
        }
        this.labelOffsetX = GlRenderer.scaleToInt(8);
        this.labelOffsetY = GlRenderer.scaleToInt(8);
        int layoutX = this.originX;
        int character = 0;
        while (character < 10) {
            Bounds2 rect = this.keyRects[character];
            rect.x = layoutX;
            rect.y = rowTop;
            rect.width = keyWidth;
            rect.height = keyHeight;
            layoutX += keyWidth + spacingX;
            character++;
        }
        int secondRowTop = rowTop + this.rowPitch;
        int secondRowX = this.originX;
        while (character < 20) {
            Bounds2 rect = this.keyRects[character];
            rect.x = secondRowX;
            rect.y = secondRowTop;
            rect.width = keyWidth;
            rect.height = keyHeight;
            secondRowX += keyWidth + spacingX;
            character++;
        }
        int thirdRowTop = secondRowTop + this.rowPitch;
        int thirdRowX = this.originX;
        // Row three has only six ordinary keys (20-25), and key 26 fills the rest. At unit scale
        // that is 6 * 41 + 160 = 406, against 410 for a full row.
        while (character < 26) {
            Bounds2 rect = this.keyRects[character];
            rect.x = thirdRowX;
            rect.y = thirdRowTop;
            rect.width = keyWidth;
            rect.height = keyHeight;
            thirdRowX += keyWidth + spacingX;
            character++;
        }
        // The last key spans four key widths and is drawn as left, middle and right parts.
        Bounds2 spaceKey = this.keyRects[character];
        spaceKey.x = thirdRowX;
        spaceKey.y = thirdRowTop;
        spaceKey.width = keyWidth * 4;
        spaceKey.height = keyHeight;
        // The three parts of key 26 are keyWidth/4, the remainder, and keyWidth/4 wide: 10, 140
        // and 10 for a keyWidth of 40. Integer division means a keyWidth of 42 gives 10, 148 and
        // 10.
        int smallWidth = keyWidth / 4;
        this.smallKeyWidth = smallWidth;
        this.wideKeyWidth = spaceKey.width - (smallWidth * 2);
        // Caps and shift sit one unit to the left of rows one and two; delete and enter sit just
        // right of them.
        this.capsRect.x = this.originX - this.keyUnit;
        this.capsRect.y = this.rowsTop;
        Bounds2 capsBounds = this.capsRect;
        capsBounds.width = keyWidth;
        capsBounds.height = keyHeight;
        this.shiftRect.x = this.originX - this.keyUnit;
        this.shiftRect.y = this.rowsTop + this.rowPitch;
        Bounds2 shiftBounds = this.shiftRect;
        shiftBounds.width = keyWidth;
        shiftBounds.height = keyHeight;
        this.deleteRect.x = this.originX + this.rowWidth;
        this.deleteRect.y = this.rowsTop;
        Bounds2 deleteBounds = this.deleteRect;
        deleteBounds.width = keyWidth;
        deleteBounds.height = keyHeight;
        this.enterRect.x = this.deleteRect.x;
        this.enterRect.y = this.rowsTop + this.rowPitch;
        Bounds2 enterBounds = this.enterRect;
        enterBounds.width = keyWidth;
        enterBounds.height = keyHeight;
        // This y is absolute and lies below panelTop (160 versus 38 scaled units from the bottom),
        // so hitTest reaches the icon.
        this.closeIcon.y = GlRenderer.screenHeight - GlRenderer.scaleToInt(38);
        this.closeIcon.width = GlRenderer.scaleToInt(32);
        this.closeIcon.height = GlRenderer.scaleToInt(32);
        Button close = this.closeIcon;
        // Centers the close icon in the margin left of the shift key, clamped to 0 when that
        // margin is narrower than the icon.
        close.x = (this.shiftRect.x - close.width) / 2;
        if (this.closeIcon.x < 0) {
            this.closeIcon.x = 0;
        }
    }
}
