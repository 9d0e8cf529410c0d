/*
 * Runs a centred settings dialog with difficulty and display-mode choosers, a sound toggle, a
 * reset action and a close icon. The constructor sets fonts, labels and texture regions, but every
 * screen position stays zero until `layout` runs, so `layout` must come before `draw` or
 * `handleTouch`. `handleTouch` sends a tap to the matching setting on `Game.instance`; when the
 * game accepts a change, it swaps and recentres that option's label. `draw` paints sprites with
 * the alpha program, then text shadows and text with the font program.
 */
package com.rendavan.dungeons;

class OptionsScreen extends BaseMenu {
  Pickup background;
  Descriptor title;
  Bounds2 box;
  Descriptor labelA;
  /**
   * Each option `Viewport` is used as a tap box. `x` and `y` are its origin and
   * `sourceX`/`sourceY` its width and height. `sourceWidth` and `sourceHeight` are the text's
   * inset inside the box.
   */
  Viewport difficultyOption;
  Descriptor labelB;
  Viewport modeOption;
  Descriptor labelC;
  /**
   * The panel has two texture regions: `uv*` for the normal look and `min*`/`max*` for high
   * contrast, which `draw` picks between.
   */
  HitBox2 panel;
  Viewport resetOption;
  Button closeButton;

  OptionsScreen() {
    this.background = new Pickup();
    Pickup pickup = this.background;
    pickup.uvLeft = 0;
    pickup.uvTop = 0;
    pickup.uvRight = GlRenderer.toFraction(256, 256);
    this.background.uvBottom = GlRenderer.toFraction(186, 256);
    title = new Descriptor();
    this.title.index = 1;
    this.title.label = StringTable2.TITLE;
    this.box = new Bounds2();
    this.labelA = new Descriptor();
    this.labelA.index = 1;
    this.labelA.label = StringTable2.SECTION_LABEL_A;
    this.difficultyOption = new Viewport();
    this.difficultyOption.index = 2;
    // The label reflects the current setting when the screen opens, but its centring inset is only
    // computed in `layout`.
    this.difficultyOption.label = this.difficultyLabel(Game.instance.getDifficulty());
    this.labelB = new Descriptor();
    this.labelB.index = 1;
    this.labelB.label = StringTable2.SECTION_LABEL_B;
    this.modeOption = new Viewport();
    this.modeOption.index = 2;
    this.modeOption.label = this.modeLabel(Game.instance.getDisplayMode());
    this.labelC = new Descriptor();
    this.labelC.index = 1;
    this.labelC.label = StringTable2.SECTION_LABEL_C;
    this.panel = new HitBox2();
    this.panel.uvLeft = GlRenderer.toFraction(130, 256);
    this.panel.uvTop = GlRenderer.toFraction(93, 128);
    this.panel.uvRight = GlRenderer.toFraction(24, 256);
    this.panel.uvBottom = GlRenderer.toFraction(22, 128);
    this.panel.minX = GlRenderer.toFraction(157, 256);
    this.panel.minY = GlRenderer.toFraction(93, 128);
    this.panel.maxX = GlRenderer.toFraction(24, 256);
    this.panel.maxY = GlRenderer.toFraction(22, 128);
    this.resetOption = new Viewport();
    this.resetOption.index = 1;
    this.resetOption.label = StringTable2.RESET;
    this.closeButton = new Button();
    this.closeButton.uvLeft = GlRenderer.toFraction(17, 256);
    this.closeButton.uvTop = GlRenderer.toFraction(103, 128);
    this.closeButton.uvRight = GlRenderer.toFraction(24, 256);
    this.closeButton.uvBottom = GlRenderer.toFraction(24, 128);
  }

  /**
   * Only modes 0 to 2 have labels, and any other value shows "...".
   */
  private String modeLabel(int displayMode) {
    String label;
    if (displayMode != 0) {
      if (displayMode != 1) {
        if (displayMode != 2) {
          label = "...";
        } else {
          label = StringTable2.MODE_2;
        }
      } else {
        label = StringTable2.MODE_1;
      }
    } else {
      label = StringTable2.MODE_0;
    }

    return label;
  }

  /**
   * Only levels 0 to 4 have labels, and any other value shows "...".
   */
  private String difficultyLabel(int difficultyLevel) {
    String label;
    if (difficultyLevel != 0) {
      if (difficultyLevel != 1) {
        if (difficultyLevel != 2) {
          if (difficultyLevel != 3) {
            if (difficultyLevel != 4) {
              label = "...";
            } else {
              label = StringTable2.DIFFICULTY_4;
            }
          } else {
            label = StringTable2.DIFFICULTY_3;
          }
        } else {
          label = StringTable2.DIFFICULTY_2;
        }
      } else {
        label = StringTable2.DIFFICULTY_1;
      }
    } else {
      label = StringTable2.DIFFICULTY_0;
    }

    return label;
  }

  /**
   * Returns -1 outside the frame or inside the corner box. Returns 1 when a setting changed or the
   * panel was toggled, and 0 otherwise.
   */
  int handleTouch(float x, float y) {
    Bounds2 frame = this.background;
    int result = -1;

    // `right` and `bottom` hold the width and height, not far edges, as `layout` sets them. The
    // frame test excludes its borders.
    int left = frame.left;
    if (x > left) {
      if (x < left + frame.right) {
        int top = frame.top;
        if (y > top) {
          if (y < top + frame.bottom) {
            // The corner box is tested before any option, so a tap there never reaches the
            // controls beneath it.
            Bounds2 box = this.box;
            int boxLeft = box.left;
            if (x >= boxLeft && x < boxLeft + box.right) {
              int boxTop = box.top;
              if (y >= boxTop && y < boxTop + box.bottom) {
                return result;
              }
            }

            Viewport option = this.difficultyOption;
            int edge = option.x;
            int space;
            // From here on, a tap inside the frame that misses every control gives 0 rather than
            // -1.
            result = 0;
            // The option hit test includes both borders and uses `sourceX` and `sourceY` as the
            // box size.
            if (x >= edge && x <= edge + option.sourceX) {
              edge = option.y;
              if (y >= edge && y <= edge + option.sourceY) {
                // Difficulty cycles 0 to 4 and wraps, so 4 goes to 0. If the game refuses the new
                // value, the label stays and the result is 0.
                int next = Game.instance.getDifficulty() + 1;
                if (next > 4) {
                  next = 0;
                }

                if (Game.instance.canSetDifficulty(next)) {
                  this.difficultyOption.label = this.difficultyLabel(next);
                  Viewport updated = this.difficultyOption;
                  // Recentring puts half the spare width on the left. For example, a box of 110
                  // with text 60 wide gives an inset of 25.
                  space = updated.sourceX - Math.round(GlRenderer.getTextWidth(updated.index, updated.label));
                  updated.sourceWidth = space / 2;
                  result = 1;
                }

                return result;
              }
            }

            option = this.modeOption;
            edge = option.x;
            if (x >= edge && x <= edge + option.sourceX) {
              edge = option.y;
              if (y >= edge && y <= edge + option.sourceY) {
                // Display mode cycles 0 to 2 and wraps back to 0.
                int next = Game.instance.getDisplayMode() + 1;
                if (next > 2) {
                  next = 0;
                }

                if (Game.instance.canSetDisplayMode(next)) {
                  this.modeOption.label = this.modeLabel(next);
                  Viewport updated = this.modeOption;
                  space = updated.sourceX - Math.round(GlRenderer.getTextWidth(updated.index, updated.label));
                  updated.sourceWidth = space / 2;
                  result = 1;
                }

                return result;
              }
            }

            option = this.resetOption;
            edge = option.x;
            if (x >= edge && x <= edge + option.sourceX) {
              edge = option.y;
              if (y >= edge && y <= edge + option.sourceY) {
                // Reset restores the defaults. When that changed anything, both labels are reread
                // and recentred; otherwise 0 is returned and they stay unchanged.
                if (Game.instance.checkActivityState()) {
                  this.difficultyOption.label = this.difficultyLabel(Game.instance.getDifficulty());
                  Viewport difficulty = this.difficultyOption;
                  space = difficulty.sourceX - Math.round(GlRenderer.getTextWidth(difficulty.index, difficulty.label));
                  difficulty.sourceWidth = space / 2;
                  this.modeOption.label = this.modeLabel(Game.instance.getDisplayMode());
                  Viewport mode = this.modeOption;
                  space = mode.sourceX - Math.round(GlRenderer.getTextWidth(mode.index, mode.label));
                  mode.sourceWidth = space / 2;
                  result = 1;
                } else {
                  result = 0;
                }

                return result;
              }
            }

            // Outside the panel the result is 0. A panel hit flips the setting and gives 1.
            if (!this.panel.contains(x, y)) {
              return result;
            }

            // If `toggleSound` returns false, control falls through with `result` still 0.
            if (Game.instance.toggleSound()) {
              result = 1;
              return result;
            }
          }
        }
      }
    }

    return result;
  }

  void draw(Texture backgroundTexture, Texture panelTexture, Texture closeTexture) {
    GlRenderer.useProgram(GlRenderer.alphaProgram);
    GlRenderer.setupScreen();
    GlRenderer.setUniformAlpha(1.0F);
    Pickup bg = this.background;
    // The background is drawn at full alpha. The close icon later drops to 0.75 and alpha is set
    // back to 1 before the text.
    GlRenderer.drawSprite(bg.uvLeft, bg.uvTop, bg.uvRight, bg.uvBottom, bg.left, bg.top, bg.right, bg.bottom, backgroundTexture);
    boolean highContrast = Game.instance.isHighContrast();
    if (highContrast) {
      HitBox2 panel = this.panel;
      GlRenderer.drawSprite(panel.minX, panel.minY, panel.maxX, panel.maxY, panel.left, panel.top, panel.right, panel.bottom, panelTexture);
    } else {
      HitBox2 panel = this.panel;
      GlRenderer.drawSprite(panel.uvLeft, panel.uvTop, panel.uvRight, panel.uvBottom, panel.left, panel.top, panel.right, panel.bottom, panelTexture);
    }

    GlRenderer.setUniformAlpha(0.75F);
    Button close = this.closeButton;
    GlRenderer.drawSprite(close.uvLeft, close.uvTop, close.uvRight, close.uvBottom, close.left, close.top, close.right, close.bottom, closeTexture);
    GlRenderer.setUniformAlpha(1.0F);
    GlRenderer.useProgram(GlRenderer.fontProgram);
    GlRenderer.setupScreen();
    GlRenderer.setCurrentFont(this.title.index);
    // The title is drawn twice at the same spot, first as a faint bold pass and then solid on top.
    GlRenderer.setTextColor(0.2F, 0.2F, 0.2F, 0.1F);
    Descriptor text = this.title;
    GlRenderer.drawBoldText(text.x, text.y, text.label);
    GlRenderer.setTextColorRgb(0.2F, 0.2F, 0.2F);
    text = this.title;
    GlRenderer.drawString(text.x, text.y, text.label);
    GlRenderer.setCurrentFont(this.labelA.index);
    GlRenderer.setTextColorRgb(0.0F, 0.0F, 0.0F);
    text = this.labelA;
    GlRenderer.drawString(text.x, text.y, text.label);
    text = this.labelB;
    GlRenderer.drawString(text.x, text.y, text.label);
    GlRenderer.setCurrentFont(this.labelC.index);
    text = this.labelC;
    GlRenderer.drawString(text.x, text.y, text.label);
    GlRenderer.setCurrentFont(this.difficultyOption.index);
    GlRenderer.setTextColor(0.1F, 0.1F, 0.1F, 0.2F);
    // All shadows are offset by a scaled half unit and drawn before any option text, so the solid
    // text always overlays them.
    float shadow = GlRenderer.getFontScale(0.5F);
    Viewport option = this.difficultyOption;
    GlRenderer.drawBoldText(option.x + option.sourceWidth + shadow, option.y + option.sourceHeight + shadow, option.label);
    option = this.modeOption;
    GlRenderer.drawBoldText(option.x + option.sourceWidth + shadow, option.y + option.sourceHeight + shadow, option.label);
    GlRenderer.setCurrentFont(this.resetOption.index);
    option = this.resetOption;
    GlRenderer.drawBoldText(option.x + option.sourceWidth + shadow, option.y + option.sourceHeight + shadow, option.label);
    // The font is switched back to the options' font because the reset option's font may differ.
    // The method ends on font 0.
    GlRenderer.setCurrentFont(this.difficultyOption.index);
    GlRenderer.setTextColorRgb(0.0F, 0.3F, 0.0F);
    option = this.difficultyOption;
    GlRenderer.drawString(option.x + option.sourceWidth, option.y + option.sourceHeight, option.label);
    option = this.modeOption;
    GlRenderer.drawString(option.x + option.sourceWidth, option.y + option.sourceHeight, option.label);
    GlRenderer.setCurrentFont(this.resetOption.index);
    GlRenderer.setTextColorRgb(0.1F, 0.1F, 0.1F);
    option = this.resetOption;
    GlRenderer.drawString(option.x + option.sourceWidth, option.y + option.sourceHeight, option.label);
    GlRenderer.setCurrentFont(0);
  }

  /**
   * Sizes the frame at 384 by 279 scaled units and centres it on the screen; every other element
   * is placed relative to it. For example, a screen 1000 wide with a scale of 1 puts `frame.left`
   * at 308.
   */
  void layout() {
    this.background.right = GlRenderer.scaleToInt(384);
    this.background.bottom = GlRenderer.scaleToInt(279);
    Bounds2 frame = this.background;
    int left = (GlRenderer.screenWidth - frame.right) / 2;
    frame.left = left;
    int top = (GlRenderer.screenHeight - frame.bottom) / 2;
    frame.top = top;
    Descriptor title = this.title;

    // 192 is half the 384 frame width, so the title is centred on the frame.
    int center = left + GlRenderer.scaleToInt(192);
    int font = title.index;
    title.x = center - (int)(0.5F * GlRenderer.getTextWidth(font, title.label));
    title.y = top + GlRenderer.scaleToInt(17);
    // The corner box spans 340 to 382 of the frame's 384 width.
    this.box.left = frame.left + GlRenderer.scaleToInt(340);
    this.box.top = frame.top + GlRenderer.scaleToInt(2);
    this.box.right = GlRenderer.scaleToInt(42);
    this.box.bottom = GlRenderer.scaleToInt(40);
    this.labelA.x = frame.left + GlRenderer.scaleToInt(40);
    this.labelA.y = frame.top + GlRenderer.scaleToInt(66);
    Viewport option = this.difficultyOption;
    option.sourceHeight = GlRenderer.scaleToInt(8);
    option.sourceX = GlRenderer.scaleToInt(110);
    int lineHeight = GlRenderer.getFontLineHeight(option.index);
    // The tap box height is the line height plus four insets. For example, a line height of 20 and
    // an inset of 8 give 52.
    option.sourceY = lineHeight + option.sourceHeight * 4;
    option.x = frame.left + GlRenderer.scaleToInt(96);
    // aligns the option baseline with its label when their fonts differ
    int glyphShift = Math.round(GlRenderer.getGlyphOffset(option.index, 'A') - GlRenderer.getGlyphOffset(this.labelA.index, 'A'));
    option.y = frame.top + GlRenderer.scaleToInt(58) - glyphShift;
    int space = option.sourceX - Math.round(GlRenderer.getTextWidth(option.index, option.label));
    option.sourceWidth = space / 2;
    this.labelB.x = frame.left + GlRenderer.scaleToInt(40);
    this.labelB.y = frame.top + GlRenderer.scaleToInt(104);
    option = this.modeOption;
    option.sourceHeight = GlRenderer.scaleToInt(8);
    option.sourceX = GlRenderer.scaleToInt(110);
    lineHeight = GlRenderer.getFontLineHeight(option.index);
    option.sourceY = lineHeight + option.sourceHeight * 4;
    option.x = frame.left + GlRenderer.scaleToInt(96);
    option.y = frame.top + GlRenderer.scaleToInt(96) - glyphShift;
    space = option.sourceX - Math.round(GlRenderer.getTextWidth(option.index, option.label));
    option.sourceWidth = space / 2;
    this.labelC.x = frame.left + GlRenderer.scaleToInt(40);
    this.labelC.y = frame.top + GlRenderer.scaleToInt(142);
    this.panel.right = GlRenderer.scaleToInt(24);
    this.panel.bottom = GlRenderer.scaleToInt(22);
    this.panel.left = this.labelC.x + GlRenderer.scaleToInt(100);
    this.panel.top = this.labelC.y - GlRenderer.scaleToInt(2);
    this.panel.left2 = this.panel.left - GlRenderer.scaleToInt(4);
    this.panel.top2 = this.panel.top - GlRenderer.scaleToInt(4);
    this.panel.width = this.panel.right + GlRenderer.scaleToInt(8);
    this.panel.height = this.panel.bottom + GlRenderer.scaleToInt(8);
    Viewport reset = this.resetOption;
    // The reset text uses a fixed left inset instead of being centred, so the close icon can
    // follow the text directly.
    reset.sourceWidth = GlRenderer.scaleToInt(24);
    reset.sourceHeight = GlRenderer.scaleToInt(8);
    reset.sourceX = GlRenderer.scaleToInt(110);
    lineHeight = GlRenderer.getFontLineHeight(reset.index);
    font = reset.index;
    float glyphOffset = GlRenderer.getGlyphOffset(font, 'R');
    reset.sourceY = reset.sourceHeight * 4 + lineHeight;
    reset.x = frame.left + GlRenderer.scaleToInt(272);
    reset.y = frame.top + GlRenderer.scaleToInt(216);
    this.closeButton.right = GlRenderer.scaleToInt(12);
    this.closeButton.bottom = GlRenderer.scaleToInt(12);
    Bounds2 close = this.closeButton;
    close.left = reset.x + reset.sourceWidth + Math.round(GlRenderer.getTextWidth(reset.index, reset.label)) + GlRenderer.scaleToInt(1);
    // The icon is centred vertically against the reset text, using the line height less the 'R'
    // glyph offset.
    close.top = reset.y + reset.sourceHeight + Math.round((lineHeight + lineHeight - glyphOffset - close.bottom) * 0.5F);
    this.resetOption.sourceX += this.closeButton.right;
  }
}
