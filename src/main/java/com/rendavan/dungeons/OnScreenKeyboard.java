/*
 * Draws a touch keyboard panel along the bottom of the screen and turns touches on it into codes
 * passed to Game.handleKey. load builds the atlas regions and empty bounds, then calls layoutKeys
 * to position everything from the screen size. hitTest and draw both read those bounds, so load
 * must run before either. hitTest maps a touch to an element id and calls pressKey, which records
 * a fading highlight, updates the shift and page state and forwards a code. draw renders the panel
 * and also advances the highlight timers and the delete auto-repeat that hitTest arms.
 */
package com.rendavan.dungeons;

class OnScreenKeyboard {
    /**
     * Four more 27-entry tables indexed like keyRects. pressKey and draw only read the four layout
     * fields below, which the constructor points at the other tables.
     */
    int[] azertyLower = {97, 122, 101, 114, 116, 121, 117, 105, 111, 112, 113, 115, 100, 102, 103, 104, 106, 107, 108, 109, 119, 120, 99, 118, 98, 110, 32};
    int[] azertyUpper = {65, 90, 69, 82, 84, 89, 85, 73, 79, 80, 81, 83, 68, 70, 71, 72, 74, 75, 76, 77, 87, 88, 67, 86, 66, 78, 32};
    int[] azertyNumbers = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 40, 41, 91, 93, 34, 39, 43, 45, 42, 47, 58, 44, 59, 33, 63, 46, 32};
    int[] azertySymbols = {126, 38, 95, 35, 64, 36, 37, 60, 62, 61, 123, 125, 94, 92, 124, 96, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
    /**
     * Filled by the constructor. qwertyLower is the same array object as lowerLayout, so changing
     * an entry in one changes the other.
     */
    int[] qwertyLower;
    int[] qwertyUpper;
    int[] numberRow;
    int[] symbolRow;
    /**
     * The four pages that pressKey, releaseShift and reset switch between. Each has 27 entries
     * indexed by the character key id 0-26, matching keyRects.
     */
    int[] lowerLayout;
    int[] upperLayout;
    int[] numberLayout;
    int[] symbolLayout;
    /**
     * Always one of the four layout arrays. pressKey reads it to pick the code for a character
     * key, and draw reads it for the key labels.
     */
    int[] activeLayout;
    /**
     * Highlight history of element ids, newest in slot 0, with -1 for an empty slot; pressKey
     * pushes entries and draw expires them.
     */
    int[] pressedKeys = {-1, -1, -1, -1};
    /**
     * Countdown per history slot; pressKey starts it at 200 and draw uses timer / 200 as the
     * highlight alpha.
     */
    int[] pressTimers = {0, 0, 0, 0};
    /**
     * 0 means no shift, 1 means a one-shot shift that releaseShift undoes after the next character
     * or delete, and 2 means latched, kept until shift is pressed again or reset runs.
     */
    int shiftState;
    /**
     * When true the keyboard shows the number page, and shift moves between the number and symbol
     * pages instead of the letter pages.
     */
    boolean capsLock;
    /**
     * Delete auto-repeat countdown; any negative value means no repeat is pending.
     */
    int repeatTimer;
    /**
     * Code that draw sends each time the repeat countdown expires.
     */
    int repeatCode;
    boolean dirty;
    Texture atlas;
    /**
     * Atlas regions set in load as fractions of a 256-unit texture; width and height are sizes,
     * not far edges.
     */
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
    /**
     * uvRight and uvBottom hold sizes in the atlas. For the key icons, left and top are offsets
     * inside the key they sit on, added to that key's bounds in draw.
     */
    Button shiftOffIcon;
    Button shiftOnIcon;
    Button shiftLockIcon;
    Button capsIcon;
    Button capsPressedIcon;
    Button deleteIcon;
    Button enterIcon;
    /**
     * Index 0-25 are single keys in three rows and 26 is the wide key. As in all the bounds here,
     * right and bottom hold width and height, and hit tests add them to left and top.
     */
    Bounds2[] keyRects;
    Bounds2 capsRect;
    Bounds2 shiftRect;
    Bounds2 deleteRect;
    Bounds2 enterRect;
    /**
     * Unlike the other icons, its left and top are absolute screen positions.
     */
    Button closeIcon;
    /**
     * One key width plus horizontal spacing; rowWidth is ten of these.
     */
    int keyUnit;
    int rowWidth;
    /**
     * Screen x of the first key in each row and the left edge of the hit-test grid.
     */
    int originX;
    int rowsTop;
    /**
     * Top of the whole panel; rowsTop lies a fixed strip below it.
     */
    int panelTop;
    int rowPitch;
    int panelHeight;
    int labelOffsetX;
    int labelOffsetY;
    /**
     * Widths of the two end pieces and the middle piece that draw uses for key 26.
     */
    int smallKeyWidth;
    int wideKeyWidth;

    OnScreenKeyboard() {
        // Builds the starting letter table directly and shares it as both qwertyLower and
        // lowerLayout.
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
        // Start on the letter page with shift off, the number page off, no pending repeat and an
        // empty highlight history.
        this.activeLayout = this.qwertyLower;
        this.shiftState = 0;
        this.capsLock = false;
        this.repeatTimer = -1;
        this.repeatCode = 0;
        this.dirty = false;
    }

    /**
     * Undoes only a one-shot shift (state 1); a latched shift (state 2) survives character and
     * delete presses.
     */
    private void releaseShift() {
        if (this.shiftState == 1) {
            // With capsLock a one-shot shift showed the symbol page, so releasing it returns to
            // the number page rather than the letters.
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
        // Touches above the panel return -1 before any key bounds are read.
        if (y < ((float) this.panelTop)) {
            return -1;
        }
        int top = this.rowsTop;
        // Only touches inside the three-row band and the ten-key-wide grid are tested against
        // keyRects; anything else falls through to the side keys and the close icon.
        if (y >= ((float) top) && y < ((float) (this.panelHeight + top))) {
            int left = this.originX;
            if (x >= ((float) left) && x < ((float) (left + this.rowWidth))) {
                int pitch = this.rowPitch;
                // The row comes from the y offset. With rowPitch 41, a touch at rowsTop + 50 lands
                // past the first pitch and before the second, so only keys 10-19 are tested.
                if (y < ((float) (top + pitch))) {
                    for (int key = 0; key < 10; key++) {
                        Bounds2 rect = this.keyRects[key];
                        int rectX = rect.left;
                        // right is the key width, so this tests the half-open span left to left +
                        // width.
                        if (x >= ((float) rectX) && x < ((float) (rectX + rect.right))) {
                            int rectY = rect.top;
                            if (y >= ((float) rectY) && y < ((float) (rectY + rect.bottom))) {
                                pressKey(key);
                                return 1;
                            }
                        }
                    }
                } else if (y < ((float) (top + (pitch * 2)))) {
                    for (int key = 10; key < 20; key++) {
                        Bounds2 rect = this.keyRects[key];
                        int rectX = rect.left;
                        if (x >= ((float) rectX) && x < ((float) (rectX + rect.right))) {
                            int rectY = rect.top;
                            if (y >= ((float) rectY) && y < ((float) (rectY + rect.bottom))) {
                                pressKey(key);
                                return 1;
                            }
                        }
                    }
                } else {
                    // The third row loop also covers key 26, the wide key at the end of that row.
                    for (int key = 20; key < 27; key++) {
                        Bounds2 rect = this.keyRects[key];
                        int rectX = rect.left;
                        if (x >= ((float) rectX) && x < ((float) (rectX + rect.right))) {
                            int rectY = rect.top;
                            if (y >= ((float) rectY) && y < ((float) (rectY + rect.bottom))) {
                                pressKey(key);
                                return 1;
                            }
                        }
                    }
                }
                // A touch in a gap between grid keys returns 0 without testing the side keys,
                // which lie outside the grid columns.
                return 0;
            }
        }
        // Delete sends one code at once through pressKey, then arms the repeat. draw sends code 8
        // again after 500 units of frameDelta and then about every 100, until cancelRepeat is
        // called.
        Bounds2 deleteBounds = this.deleteRect;
        int deleteX = deleteBounds.left;
        if (x >= ((float) deleteX) && x < ((float) (deleteX + deleteBounds.right))) {
            int deleteY = deleteBounds.top;
            if (y >= ((float) deleteY) && y < ((float) (deleteY + deleteBounds.bottom))) {
                pressKey(30);
                this.repeatTimer = 500;
                this.repeatCode = 8;
                return 3;
            }
        }
        Bounds2 enterBounds = this.enterRect;
        int enterX = enterBounds.left;
        if (x >= ((float) enterX) && x < ((float) (enterX + enterBounds.right))) {
            int enterY = enterBounds.top;
            if (y >= ((float) enterY) && y < ((float) (enterY + enterBounds.bottom))) {
                pressKey(31);
                return 1;
            }
        }
        Bounds2 shiftBounds = this.shiftRect;
        int shiftX = shiftBounds.left;
        if (x >= ((float) shiftX) && x < ((float) (shiftX + shiftBounds.right))) {
            int shiftY = shiftBounds.top;
            if (y >= ((float) shiftY) && y < ((float) (shiftY + shiftBounds.bottom))) {
                // pressKey has already toggled shiftState, so state 1 here means shift just went
                // from 0 to 1. Pressing it from 1 or 2 returns it to 0 and yields 1.
                pressKey(32);
                if (this.shiftState == 1) {
                    return 2;
                }
                return 1;
            }
        }
        Bounds2 capsBounds = this.capsRect;
        int capsX = capsBounds.left;
        if (x >= ((float) capsX) && x < ((float) (capsX + capsBounds.right))) {
            int capsY = capsBounds.top;
            if (y >= ((float) capsY) && y < ((float) (capsY + capsBounds.bottom))) {
                pressKey(33);
                return 1;
            }
        }
        Button close = this.closeIcon;
        int closeX = close.left;
        // Close uses absolute coordinates. A touch inside the panel that misses every element ends
        // here with 0.
        if (x < ((float) closeX) || x >= ((float) (closeX + close.right))) {
            return 0;
        }
        int closeY = close.top;
        if (y < ((float) closeY) || y >= ((float) (closeY + close.bottom))) {
            return 0;
        }
        // Clears all keyboard state before asking Game to hide it, so it reopens on the letter
        // page.
        reset();
        Game.instance.hideKeyboard();
        return 1;
    }

    void cancelRepeat() {
        // Only stops the countdown; repeatCode keeps its value and is overwritten on the next
        // delete press.
        this.repeatTimer = -1;
    }

    /**
     * Returns to the constructor's starting state and also drops the highlight history, so no key
     * stays lit afterwards.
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
     * Turns a one-shot shift into a latched one. hitTest returns 2 in the state where this has an
     * effect; from 0 or 2 it does nothing.
     */
    void latchShift() {
        if (this.shiftState == 1) {
            this.shiftState = 2;
        }
    }

    // Recently pressed keys are highlighted with an alpha that fades as their timers run down.
    void draw() {
        Game game = Game.instance;
        long elapsed = game.frameDelta;
        int repeatLeft = this.repeatTimer;
        // Repeat is processed before rendering, and at most one code is sent per call however
        // large elapsed is.
        if (repeatLeft >= 0) {
            // Both timers are advanced only here, so delete repeat and the highlight fade progress
            // only while draw is called. They count down in the units of Game.frameDelta.
            int remaining = (int) (((long) repeatLeft) - elapsed);
            this.repeatTimer = remaining;
            if (remaining <= 0) {
                // The overshoot carries into the next interval. With 500 armed and frames of 520,
                // remaining is -20, Java's remainder keeps the sign, so the timer becomes 80; an
                // exact 0 gives 100, and -250 gives 50.
                this.repeatTimer = (remaining % 100) + 100;
                // Goes straight to Game rather than through pressKey, so a repeated delete adds no
                // highlight and does not release a one-shot shift.
                game.handleKey(this.repeatCode);
            }
        }
        // Background and key frames are drawn at 0.7 alpha with the alpha program.
        GlRenderer.useProgram(GlRenderer.alphaProgram);
        GlRenderer.setupScreen();
        GlRenderer.setUniformAlpha(0.7f);
        Rect2F background = this.backgroundRegion;
        float backgroundU = background.left;
        float backgroundV = background.top;
        float backgroundW = background.width;
        float backgroundH = background.height;
        int top = this.panelTop;
        // The narrow atlas strip is stretched from panelTop to the bottom across the full screen
        // width.
        GlRenderer.drawSprite(backgroundU, backgroundV, backgroundW, backgroundH, 0, top, GlRenderer.screenWidth, GlRenderer.screenHeight - top, this.atlas);
        // Only keys 0-25 get the square frame; key 26 is drawn next as three pieces.
        for (int key = 0; key < 26; key++) {
            Rect2F keyRegion = this.keyBackground;
            float keyU = keyRegion.left;
            float keyV = keyRegion.top;
            float keyW = keyRegion.width;
            float keyH = keyRegion.height;
            Bounds2 rect = this.keyRects[key];
            GlRenderer.drawSprite(keyU, keyV, keyW, keyH, rect.left, rect.top, rect.right, rect.bottom, this.atlas);
        }
        Rect2F leftRegion = this.spaceBackground;
        float leftU = leftRegion.left;
        float leftV = leftRegion.top;
        float leftW = leftRegion.width;
        float leftH = leftRegion.height;
        Bounds2 leftKey = this.keyRects[26];
        // Left end piece, smallKeyWidth wide, at the key's own left edge.
        GlRenderer.drawSprite(leftU, leftV, leftW, leftH, leftKey.left, leftKey.top, this.smallKeyWidth, leftKey.bottom, this.atlas);
        Rect2F middleRegion = this.enterBackground;
        float middleU = middleRegion.left;
        float middleV = middleRegion.top;
        float middleW = middleRegion.width;
        float middleH = middleRegion.height;
        Bounds2 middleKey = this.keyRects[26];
        // Middle piece, wideKeyWidth wide, starting after the left end piece.
        GlRenderer.drawSprite(middleU, middleV, middleW, middleH, middleKey.left + this.smallKeyWidth, middleKey.top, this.wideKeyWidth, middleKey.bottom, this.atlas);
        Rect2F rightRegion = this.deleteBackground;
        float rightU = rightRegion.left;
        float rightV = rightRegion.top;
        float rightW = rightRegion.width;
        float rightH = rightRegion.height;
        Bounds2 rightKey = this.keyRects[26];
        // Right end piece; together the three pieces span exactly key 26's width (2 ×
        // smallKeyWidth + wideKeyWidth).
        GlRenderer.drawSprite(rightU, rightV, rightW, rightH, rightKey.left + this.smallKeyWidth + this.wideKeyWidth, rightKey.top, this.smallKeyWidth, rightKey.bottom, this.atlas);
        // The four side keys share one frame region; their icons go on top after the highlights.
        Rect2F capsFrame = this.specialKeyBackground;
        float capsFrameU = capsFrame.left;
        float capsFrameV = capsFrame.top;
        float capsFrameW = capsFrame.width;
        float capsFrameH = capsFrame.height;
        Bounds2 capsBounds = this.capsRect;
        GlRenderer.drawSprite(capsFrameU, capsFrameV, capsFrameW, capsFrameH, capsBounds.left, capsBounds.top, capsBounds.right, capsBounds.bottom, this.atlas);
        Rect2F shiftFrame = this.specialKeyBackground;
        float shiftFrameU = shiftFrame.left;
        float shiftFrameV = shiftFrame.top;
        float shiftFrameW = shiftFrame.width;
        float shiftFrameH = shiftFrame.height;
        Bounds2 shiftBounds = this.shiftRect;
        GlRenderer.drawSprite(shiftFrameU, shiftFrameV, shiftFrameW, shiftFrameH, shiftBounds.left, shiftBounds.top, shiftBounds.right, shiftBounds.bottom, this.atlas);
        Rect2F deleteFrame = this.specialKeyBackground;
        float deleteFrameU = deleteFrame.left;
        float deleteFrameV = deleteFrame.top;
        float deleteFrameW = deleteFrame.width;
        float deleteFrameH = deleteFrame.height;
        Bounds2 deleteBounds = this.deleteRect;
        GlRenderer.drawSprite(deleteFrameU, deleteFrameV, deleteFrameW, deleteFrameH, deleteBounds.left, deleteBounds.top, deleteBounds.right, deleteBounds.bottom, this.atlas);
        Rect2F enterFrame = this.specialKeyBackground;
        float enterFrameU = enterFrame.left;
        float enterFrameV = enterFrame.top;
        float enterFrameW = enterFrame.width;
        float enterFrameH = enterFrame.height;
        Bounds2 enterBounds = this.enterRect;
        GlRenderer.drawSprite(enterFrameU, enterFrameV, enterFrameW, enterFrameH, enterBounds.left, enterBounds.top, enterBounds.right, enterBounds.bottom, this.atlas);
        // Each live slot is counted down by this frame's delta, so a slot set to 200 at delta 16
        // expires on the 13th draw.
        for (int slot = 0; slot < 4; slot++) {
            int[] keys = this.pressedKeys;
            if (keys[slot] >= 0) {
                int[] timers = this.pressTimers;
                int timeLeft = (int) (((long) timers[slot]) - elapsed);
                timers[slot] = timeLeft;
                // An expired slot is cleared to -1 and draws nothing this frame.
                if (timeLeft <= 0) {
                    timers[slot] = 0;
                    keys[slot] = -1;
                } else {
                    // Alpha falls in a straight line from 1.0 at 200 to 0 at expiry; at 100
                    // remaining the highlight is half visible.
                    GlRenderer.setUniformAlpha(((float) timeLeft) / 200.0f);
                    int pressed = this.pressedKeys[slot];
                    // Ids above 26 are side keys; 27-29 match none of the branches and draw no
                    // highlight.
                    if (pressed > 26) {
                        if (pressed == 30) {
                            Rect2F pressedRegion = this.keyPressedBackground;
                            float pressedU = pressedRegion.left;
                            float pressedV = pressedRegion.top;
                            float pressedW = pressedRegion.width;
                            float pressedH = pressedRegion.height;
                            Bounds2 target = this.deleteRect;
                            GlRenderer.drawSprite(pressedU, pressedV, pressedW, pressedH, target.left, target.top, target.right, target.bottom, this.atlas);
                        } else if (pressed == 31) {
                            Rect2F pressedRegion = this.keyPressedBackground;
                            float pressedU = pressedRegion.left;
                            float pressedV = pressedRegion.top;
                            float pressedW = pressedRegion.width;
                            float pressedH = pressedRegion.height;
                            Bounds2 target = this.enterRect;
                            GlRenderer.drawSprite(pressedU, pressedV, pressedW, pressedH, target.left, target.top, target.right, target.bottom, this.atlas);
                        } else if (pressed == 32) {
                            Rect2F pressedRegion = this.keyPressedBackground;
                            float pressedU = pressedRegion.left;
                            float pressedV = pressedRegion.top;
                            float pressedW = pressedRegion.width;
                            float pressedH = pressedRegion.height;
                            Bounds2 target = this.shiftRect;
                            GlRenderer.drawSprite(pressedU, pressedV, pressedW, pressedH, target.left, target.top, target.right, target.bottom, this.atlas);
                        } else if (pressed == 33) {
                            Rect2F pressedRegion = this.keyPressedBackground;
                            float pressedU = pressedRegion.left;
                            float pressedV = pressedRegion.top;
                            float pressedW = pressedRegion.width;
                            float pressedH = pressedRegion.height;
                            Bounds2 target = this.capsRect;
                            GlRenderer.drawSprite(pressedU, pressedV, pressedW, pressedH, target.left, target.top, target.right, target.bottom, this.atlas);
                        }
                    } else if (pressed == 26) {
                        Rect2F leftPressed = this.shiftBackground;
                        float leftPressedU = leftPressed.left;
                        float leftPressedV = leftPressed.top;
                        float leftPressedW = leftPressed.width;
                        float leftPressedH = leftPressed.height;
                        Bounds2 leftPressedKey = this.keyRects[26];
                        GlRenderer.drawSprite(leftPressedU, leftPressedV, leftPressedW, leftPressedH, leftPressedKey.left, leftPressedKey.top, this.smallKeyWidth, leftPressedKey.bottom, this.atlas);
                        Rect2F middlePressed = this.shiftHeldBackground;
                        float middlePressedU = middlePressed.left;
                        float middlePressedV = middlePressed.top;
                        float middlePressedW = middlePressed.width;
                        float middlePressedH = middlePressed.height;
                        Bounds2 middlePressedKey = this.keyRects[26];
                        GlRenderer.drawSprite(middlePressedU, middlePressedV, middlePressedW, middlePressedH, middlePressedKey.left + this.smallKeyWidth, middlePressedKey.top, this.wideKeyWidth, middlePressedKey.bottom, this.atlas);
                        Rect2F rightPressed = this.shiftLockedBackground;
                        float rightPressedU = rightPressed.left;
                        float rightPressedV = rightPressed.top;
                        float rightPressedW = rightPressed.width;
                        float rightPressedH = rightPressed.height;
                        Bounds2 rightPressedKey = this.keyRects[26];
                        GlRenderer.drawSprite(rightPressedU, rightPressedV, rightPressedW, rightPressedH, rightPressedKey.left + this.smallKeyWidth + this.wideKeyWidth, rightPressedKey.top, this.smallKeyWidth, rightPressedKey.bottom, this.atlas);
                    } else {
                        Rect2F pressedRegion = this.keyPressedBackground;
                        float pressedU = pressedRegion.left;
                        float pressedV = pressedRegion.top;
                        float pressedW = pressedRegion.width;
                        float pressedH = pressedRegion.height;
                        // Any other id indexes keyRects directly, so ids pushed by pressKey must
                        // stay within 0-26 or 30-33.
                        Bounds2 target = this.keyRects[pressed];
                        GlRenderer.drawSprite(pressedU, pressedV, pressedW, pressedH, target.left, target.top, target.right, target.bottom, this.atlas);
                    }
                }
            }
        }
        // Icons and labels are drawn opaque, whatever the last highlight left the alpha at.
        GlRenderer.setUniformAlpha(1.0f);
        // The caps icon reflects capsLock, which pressKey toggles with element 33.
        if (this.capsLock) {
            Button icon = this.capsPressedIcon;
            float iconU = icon.uvLeft;
            float iconV = icon.uvTop;
            float iconW = icon.uvRight;
            float iconH = icon.uvBottom;
            Bounds2 iconBounds = this.capsRect;
            // The icon's left and top are offsets within the caps key, set in layoutKeys.
            GlRenderer.drawSprite(iconU, iconV, iconW, iconH, icon.left + iconBounds.left, icon.top + iconBounds.top, icon.right, icon.bottom, this.atlas);
        } else {
            Button icon = this.capsIcon;
            float iconU = icon.uvLeft;
            float iconV = icon.uvTop;
            float iconW = icon.uvRight;
            float iconH = icon.uvBottom;
            Bounds2 iconBounds = this.capsRect;
            GlRenderer.drawSprite(iconU, iconV, iconW, iconH, icon.left + iconBounds.left, icon.top + iconBounds.top, icon.right, icon.bottom, this.atlas);
        }
        // One of three shift icons according to shiftState 0, 1 or 2.
        int state = this.shiftState;
        if (state == 1) {
            Button icon = this.shiftOnIcon;
            float iconU = icon.uvLeft;
            float iconV = icon.uvTop;
            float iconW = icon.uvRight;
            float iconH = icon.uvBottom;
            Bounds2 iconBounds = this.shiftRect;
            GlRenderer.drawSprite(iconU, iconV, iconW, iconH, icon.left + iconBounds.left, icon.top + iconBounds.top, icon.right, icon.bottom, this.atlas);
        } else if (state == 2) {
            Button icon = this.shiftLockIcon;
            float iconU = icon.uvLeft;
            float iconV = icon.uvTop;
            float iconW = icon.uvRight;
            float iconH = icon.uvBottom;
            Bounds2 iconBounds = this.shiftRect;
            GlRenderer.drawSprite(iconU, iconV, iconW, iconH, icon.left + iconBounds.left, icon.top + iconBounds.top, icon.right, icon.bottom, this.atlas);
        } else {
            Button icon = this.shiftOffIcon;
            float iconU = icon.uvLeft;
            float iconV = icon.uvTop;
            float iconW = icon.uvRight;
            float iconH = icon.uvBottom;
            Bounds2 iconBounds = this.shiftRect;
            GlRenderer.drawSprite(iconU, iconV, iconW, iconH, icon.left + iconBounds.left, icon.top + iconBounds.top, icon.right, icon.bottom, this.atlas);
        }
        Button deleteGlyph = this.deleteIcon;
        float deleteGlyphU = deleteGlyph.uvLeft;
        float deleteGlyphV = deleteGlyph.uvTop;
        float deleteGlyphW = deleteGlyph.uvRight;
        float deleteGlyphH = deleteGlyph.uvBottom;
        Bounds2 deleteIconBounds = this.deleteRect;
        GlRenderer.drawSprite(deleteGlyphU, deleteGlyphV, deleteGlyphW, deleteGlyphH, deleteGlyph.left + deleteIconBounds.left, deleteGlyph.top + deleteIconBounds.top, deleteGlyph.right, deleteGlyph.bottom, this.atlas);
        Button enterGlyph = this.enterIcon;
        float enterGlyphU = enterGlyph.uvLeft;
        float enterGlyphV = enterGlyph.uvTop;
        float enterGlyphW = enterGlyph.uvRight;
        float enterGlyphH = enterGlyph.uvBottom;
        Bounds2 enterIconBounds = this.enterRect;
        GlRenderer.drawSprite(enterGlyphU, enterGlyphV, enterGlyphW, enterGlyphH, enterGlyph.left + enterIconBounds.left, enterGlyph.top + enterIconBounds.top, enterGlyph.right, enterGlyph.bottom, this.atlas);
        Button close = this.closeIcon;
        // Drawn at its absolute position, without adding any key bounds.
        GlRenderer.drawSprite(close.uvLeft, close.uvTop, close.uvRight, close.uvBottom, close.left, close.top, close.right, close.bottom, this.atlas);
        // Labels switch to the font program, so it needs its own screen setup.
        GlRenderer.useProgram(GlRenderer.fontProgram);
        GlRenderer.setupScreen();
        GlRenderer.setCurrentFont(2);
        GlRenderer.setTextColorRgb(0.0f, 0.0f, 0.0f);
        // Labels come from activeLayout, so a shift or page change shows on the next draw; key 26
        // gets no label.
        for (int key = 0; key < 26; key++) {
            Bounds2 label = this.keyRects[key];
            GlRenderer.drawChar(label.left + this.labelOffsetX, label.top + this.labelOffsetY, (char) this.activeLayout[key]);
        }
        // Leaves font 0 selected for whatever draws next.
        GlRenderer.setCurrentFont(0);
    }

    // Ids 0-26 are the character keys, 30 delete, 31 enter, 32 shift and 33 the layout toggle.
    void pressKey(int elementId) {
        // Pushes the new id onto the four-slot history, dropping the oldest; copying from slot 2
        // down to 0 keeps each entry from being overwritten before it moves.
        int[] keys = this.pressedKeys;
        keys[3] = keys[2];
        int[] timers = this.pressTimers;
        timers[3] = timers[2];
        keys[2] = keys[1];
        timers[2] = timers[1];
        keys[1] = keys[0];
        timers[1] = timers[0];
        keys[0] = elementId;
        // Full strength highlight; draw fades it out as this runs down.
        timers[0] = 200;
        if (elementId == 30) {
            Game.instance.handleKey(8);
            // A delete also ends a one-shot shift, just like a character.
            releaseShift();
        } else if (elementId == 31) {
            Game.instance.handleKey(10);
            // Enter resets all state after sending its code, which also wipes the highlight just
            // pushed above.
            reset();
        } else if (elementId == 32) {
            // Shift toggles within the pair of pages for the current mode: letters lower/upper, or
            // number/symbol when capsLock is set.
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
            // Element 33 flips between the letter page and the number page and always leaves shift
            // at 0.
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
            // Character ids index the 27-entry active table; entry 26 holds the same code in all
            // four active tables, so the wide key types the same character on every page.
            Game.instance.handleKey(this.activeLayout[elementId]);
            releaseShift();
        }
    }

    /**
     * Must run before hitTest, draw or layoutKeys, since they read the objects it creates. All
     * region values are atlas positions and sizes converted by toFraction over a 256-unit texture.
     */
    void load(Texture tex) {
        this.atlas = tex;
        Rect2F backgroundRegion = new Rect2F();
        this.backgroundRegion = backgroundRegion;
        // An 8-wide, 100-tall slice that draw stretches over the whole panel.
        backgroundRegion.left = GlRenderer.toFraction(244, 256);
        this.backgroundRegion.top = GlRenderer.toFraction(0, 256);
        this.backgroundRegion.width = GlRenderer.toFraction(8, 256);
        this.backgroundRegion.height = GlRenderer.toFraction(100, 256);
        Rect2F keyBackground = new Rect2F();
        this.keyBackground = keyBackground;
        keyBackground.left = GlRenderer.toFraction(0, 256);
        this.keyBackground.top = GlRenderer.toFraction(0, 256);
        this.keyBackground.width = GlRenderer.toFraction(80, 256);
        this.keyBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F keyPressedBackground = new Rect2F();
        this.keyPressedBackground = keyPressedBackground;
        // Same size as keyBackground but lower in the atlas; used for every pressed-key highlight
        // except the wide key.
        keyPressedBackground.left = GlRenderer.toFraction(0, 256);
        this.keyPressedBackground.top = GlRenderer.toFraction(92, 256);
        this.keyPressedBackground.width = GlRenderer.toFraction(80, 256);
        this.keyPressedBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F specialKeyBackground = new Rect2F();
        this.specialKeyBackground = specialKeyBackground;
        specialKeyBackground.left = GlRenderer.toFraction(100, 256);
        this.specialKeyBackground.top = GlRenderer.toFraction(0, 256);
        this.specialKeyBackground.width = GlRenderer.toFraction(80, 256);
        this.specialKeyBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F spaceBackground = new Rect2F();
        this.spaceBackground = spaceBackground;
        // These three regions hold the left end, right end and middle pieces of the wide key's
        // frame.
        spaceBackground.left = GlRenderer.toFraction(0, 256);
        this.spaceBackground.top = GlRenderer.toFraction(0, 256);
        this.spaceBackground.width = GlRenderer.toFraction(20, 256);
        this.spaceBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F deleteBackground = new Rect2F();
        this.deleteBackground = deleteBackground;
        deleteBackground.left = GlRenderer.toFraction(60, 256);
        this.deleteBackground.top = GlRenderer.toFraction(0, 256);
        this.deleteBackground.width = GlRenderer.toFraction(20, 256);
        this.deleteBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F enterBackground = new Rect2F();
        this.enterBackground = enterBackground;
        enterBackground.left = GlRenderer.toFraction(20, 256);
        this.enterBackground.top = GlRenderer.toFraction(0, 256);
        this.enterBackground.width = GlRenderer.toFraction(40, 256);
        this.enterBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F shiftBackground = new Rect2F();
        this.shiftBackground = shiftBackground;
        // The pressed pieces of the wide key, at the same x offsets as the three above but lower
        // in the atlas.
        shiftBackground.left = GlRenderer.toFraction(0, 256);
        this.shiftBackground.top = GlRenderer.toFraction(92, 256);
        this.shiftBackground.width = GlRenderer.toFraction(20, 256);
        this.shiftBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F shiftLockedBackground = new Rect2F();
        this.shiftLockedBackground = shiftLockedBackground;
        shiftLockedBackground.left = GlRenderer.toFraction(60, 256);
        this.shiftLockedBackground.top = GlRenderer.toFraction(92, 256);
        this.shiftLockedBackground.width = GlRenderer.toFraction(20, 256);
        this.shiftLockedBackground.height = GlRenderer.toFraction(80, 256);
        Rect2F shiftHeldBackground = new Rect2F();
        this.shiftHeldBackground = shiftHeldBackground;
        shiftHeldBackground.left = GlRenderer.toFraction(20, 256);
        this.shiftHeldBackground.top = GlRenderer.toFraction(92, 256);
        this.shiftHeldBackground.width = GlRenderer.toFraction(40, 256);
        this.shiftHeldBackground.height = GlRenderer.toFraction(80, 256);
        Button shiftOffIcon = new Button();
        this.shiftOffIcon = shiftOffIcon;
        // Button atlas sizes go in uvRight and uvBottom, so each shift icon is a 35 by 45 cell.
        shiftOffIcon.uvLeft = GlRenderer.toFraction(112, 256);
        this.shiftOffIcon.uvTop = GlRenderer.toFraction(192, 256);
        this.shiftOffIcon.uvRight = GlRenderer.toFraction(35, 256);
        this.shiftOffIcon.uvBottom = GlRenderer.toFraction(45, 256);
        Button shiftOnIcon = new Button();
        this.shiftOnIcon = shiftOnIcon;
        shiftOnIcon.uvLeft = GlRenderer.toFraction(147, 256);
        this.shiftOnIcon.uvTop = GlRenderer.toFraction(192, 256);
        this.shiftOnIcon.uvRight = GlRenderer.toFraction(35, 256);
        this.shiftOnIcon.uvBottom = GlRenderer.toFraction(45, 256);
        Button shiftLockIcon = new Button();
        this.shiftLockIcon = shiftLockIcon;
        shiftLockIcon.uvLeft = GlRenderer.toFraction(182, 256);
        this.shiftLockIcon.uvTop = GlRenderer.toFraction(192, 256);
        this.shiftLockIcon.uvRight = GlRenderer.toFraction(35, 256);
        this.shiftLockIcon.uvBottom = GlRenderer.toFraction(45, 256);
        Button capsIcon = new Button();
        this.capsIcon = capsIcon;
        capsIcon.uvLeft = GlRenderer.toFraction(159, 256);
        this.capsIcon.uvTop = GlRenderer.toFraction(104, 256);
        this.capsIcon.uvRight = GlRenderer.toFraction(40, 256);
        this.capsIcon.uvBottom = GlRenderer.toFraction(40, 256);
        Button capsPressedIcon = new Button();
        this.capsPressedIcon = capsPressedIcon;
        capsPressedIcon.uvLeft = GlRenderer.toFraction(159, 256);
        this.capsPressedIcon.uvTop = GlRenderer.toFraction(144, 256);
        this.capsPressedIcon.uvRight = GlRenderer.toFraction(40, 256);
        this.capsPressedIcon.uvBottom = GlRenderer.toFraction(40, 256);
        Button deleteIcon = new Button();
        this.deleteIcon = deleteIcon;
        deleteIcon.uvLeft = GlRenderer.toFraction(105, 256);
        this.deleteIcon.uvTop = GlRenderer.toFraction(104, 256);
        this.deleteIcon.uvRight = GlRenderer.toFraction(45, 256);
        this.deleteIcon.uvBottom = GlRenderer.toFraction(30, 256);
        Button enterIcon = new Button();
        this.enterIcon = enterIcon;
        enterIcon.uvLeft = GlRenderer.toFraction(105, 256);
        this.enterIcon.uvTop = GlRenderer.toFraction(134, 256);
        this.enterIcon.uvRight = GlRenderer.toFraction(45, 256);
        this.enterIcon.uvBottom = GlRenderer.toFraction(30, 256);
        // Bounds are created empty here; layoutKeys fills in every position and size.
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
        closeIcon.uvLeft = GlRenderer.toFraction(218, 256);
        this.closeIcon.uvTop = GlRenderer.toFraction(121, 256);
        this.closeIcon.uvRight = GlRenderer.toFraction(32, 256);
        this.closeIcon.uvBottom = GlRenderer.toFraction(32, 256);
        // Positions depend on the screen, so layout runs last; it can be called again to reflow
        // without new objects.
        layoutKeys();
    }

    /**
     * Positions everything from the screen size and GlRenderer.scaleToInt, and only changes objects
     * created by load. The panel is the bottom 160 scaled units: a 16-unit strip followed by three
     * rows at rowPitch.
     */
    void layoutKeys() {
        // Icon offsets and sizes inside their keys, in scaled units.
        this.shiftOffIcon.left = GlRenderer.scaleToInt(8);
        this.shiftOffIcon.top = GlRenderer.scaleToInt(4);
        this.shiftOffIcon.right = GlRenderer.scaleToInt(14);
        this.shiftOffIcon.bottom = GlRenderer.scaleToInt(18);
        this.shiftOnIcon.left = GlRenderer.scaleToInt(8);
        this.shiftOnIcon.top = GlRenderer.scaleToInt(4);
        this.shiftOnIcon.right = GlRenderer.scaleToInt(14);
        this.shiftOnIcon.bottom = GlRenderer.scaleToInt(18);
        this.shiftLockIcon.left = GlRenderer.scaleToInt(8);
        this.shiftLockIcon.top = GlRenderer.scaleToInt(4);
        this.shiftLockIcon.right = GlRenderer.scaleToInt(14);
        this.shiftLockIcon.bottom = GlRenderer.scaleToInt(18);
        this.capsIcon.left = GlRenderer.scaleToInt(6);
        this.capsIcon.top = GlRenderer.scaleToInt(4);
        this.capsIcon.right = GlRenderer.scaleToInt(16);
        this.capsIcon.bottom = GlRenderer.scaleToInt(16);
        this.capsPressedIcon.left = GlRenderer.scaleToInt(6);
        this.capsPressedIcon.top = GlRenderer.scaleToInt(4);
        this.capsPressedIcon.right = GlRenderer.scaleToInt(16);
        this.capsPressedIcon.bottom = GlRenderer.scaleToInt(16);
        this.deleteIcon.left = GlRenderer.scaleToInt(4);
        this.deleteIcon.top = GlRenderer.scaleToInt(4);
        this.deleteIcon.right = GlRenderer.scaleToInt(18);
        this.deleteIcon.bottom = GlRenderer.scaleToInt(12);
        this.enterIcon.left = GlRenderer.scaleToInt(4);
        this.enterIcon.top = GlRenderer.scaleToInt(8);
        this.enterIcon.right = GlRenderer.scaleToInt(18);
        this.enterIcon.bottom = GlRenderer.scaleToInt(12);
        // With scaleToInt as identity and screenHeight 320, panelTop is 160 and rowsTop 176; the
        // three 41-unit rows end at 299, leaving 21 units below.
        int top = GlRenderer.screenHeight - GlRenderer.scaleToInt(160);
        this.panelTop = top;
        int rowTop = top + GlRenderer.scaleToInt(16);
        this.rowsTop = rowTop;
        int keyWidth = GlRenderer.scaleToInt(40);
        int keyHeight = GlRenderer.scaleToInt(40);
        int spacingX = GlRenderer.scaleToInt(1);
        int spacingY = GlRenderer.scaleToInt(1);
        // keyUnit is the x step between neighbouring keys. The same keyWidth + spacingX is added
        // in each row loop below, so the grid and hit-test width stay in step.
        this.keyUnit = keyWidth + spacingX;
        this.rowWidth = keyUnit * 10;
        // Example at scale 1 with screenWidth 800: keyUnit 41, rowWidth 410, originX 195, leaving
        // room for the side columns at 154 and 605.
        this.originX = (GlRenderer.screenWidth - this.rowWidth) / 2;
        this.rowPitch = keyHeight + spacingY;
        this.panelHeight = this.rowPitch * 3;
        // Widen the spacing when the side keys would not fit on screen.
        if (this.originX - this.keyUnit < 0) {
            spacingX += Math.round(((float) (GlRenderer.screenWidth - (this.rowWidth + keyWidth + this.keyUnit))) / 11.0f);
            this.keyUnit = keyWidth + spacingX;
            this.rowWidth = this.keyUnit * 10;
            this.originX = Math.round(((float) (GlRenderer.screenWidth - this.rowWidth)) * 0.5f) - 1;
        }
        this.labelOffsetX = GlRenderer.scaleToInt(8);
        this.labelOffsetY = GlRenderer.scaleToInt(8);
        // Each row starts at originX; a key's right and bottom fields receive its width and
        // height.
        int layoutX = this.originX;
        int character = 0;
        while (character < 10) {
            Bounds2 rect = this.keyRects[character];
            rect.left = layoutX;
            rect.top = rowTop;
            rect.right = keyWidth;
            rect.bottom = keyHeight;
            layoutX += keyWidth + spacingX;
            character++;
        }
        int secondRowTop = rowTop + this.rowPitch;
        int secondRowX = this.originX;
        while (character < 20) {
            Bounds2 rect = this.keyRects[character];
            rect.left = secondRowX;
            rect.top = secondRowTop;
            rect.right = keyWidth;
            rect.bottom = keyHeight;
            secondRowX += keyWidth + spacingX;
            character++;
        }
        int thirdRowTop = secondRowTop + this.rowPitch;
        int thirdRowX = this.originX;
        // The third row holds only six single keys, ids 20-25, before the wide key.
        while (character < 26) {
            Bounds2 rect = this.keyRects[character];
            rect.left = thirdRowX;
            rect.top = thirdRowTop;
            rect.right = keyWidth;
            rect.bottom = keyHeight;
            thirdRowX += keyWidth + spacingX;
            character++;
        }
        // The last key spans four key widths and is drawn as left, middle and right parts.
        Bounds2 spaceKey = this.keyRects[character];
        spaceKey.left = thirdRowX;
        spaceKey.top = thirdRowTop;
        spaceKey.right = keyWidth * 4;
        spaceKey.bottom = keyHeight;
        // With keyWidth 40 the end pieces are 10 wide and the middle 160 - 20 = 140.
        int smallWidth = keyWidth / 4;
        this.smallKeyWidth = smallWidth;
        this.wideKeyWidth = spaceKey.right - (smallWidth * 2);
        // Caps and shift form a column one keyUnit left of the grid, on rows one and two.
        this.capsRect.left = this.originX - this.keyUnit;
        this.capsRect.top = this.rowsTop;
        Bounds2 capsBounds = this.capsRect;
        capsBounds.right = keyWidth;
        capsBounds.bottom = keyHeight;
        this.shiftRect.left = this.originX - this.keyUnit;
        this.shiftRect.top = this.rowsTop + this.rowPitch;
        Bounds2 shiftBounds = this.shiftRect;
        shiftBounds.right = keyWidth;
        shiftBounds.bottom = keyHeight;
        // Delete and enter form a column directly right of the grid, also on rows one and two.
        this.deleteRect.left = this.originX + this.rowWidth;
        this.deleteRect.top = this.rowsTop;
        Bounds2 deleteBounds = this.deleteRect;
        deleteBounds.right = keyWidth;
        deleteBounds.bottom = keyHeight;
        this.enterRect.left = this.deleteRect.left;
        this.enterRect.top = this.rowsTop + this.rowPitch;
        Bounds2 enterBounds = this.enterRect;
        enterBounds.right = keyWidth;
        enterBounds.bottom = keyHeight;
        // The close icon is 32 units square, with its top 38 scaled units above the screen bottom.
        this.closeIcon.top = GlRenderer.screenHeight - GlRenderer.scaleToInt(38);
        this.closeIcon.right = GlRenderer.scaleToInt(32);
        this.closeIcon.bottom = GlRenderer.scaleToInt(32);
        Button close = this.closeIcon;
        // Centred in the space left of the shift column: with shiftRect.left 154 this gives (154 -
        // 32) / 2 = 61. A negative result, when that column starts too close to the edge, is
        // clamped to 0.
        close.left = (this.shiftRect.left - close.right) / 2;
        if (this.closeIcon.left < 0) {
            this.closeIcon.left = 0;
        }
    }
}
