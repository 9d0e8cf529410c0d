/*
 * Builds, lays out, hit-tests and draws a settings panel with three cycling choices and a toggle.
 * The constructor fixes each sprite's atlas rectangle and reads three game settings into choice
 * labels. layout() computes every screen rectangle from scaled design units centred on the screen,
 * and must run before hitTest or draw, which both read those positions. hitTest moves one setting
 * to its next value through a Game setter and refreshes that label. draw paints sprites with the
 * colour program, then text with the font program, each label as a faint offset bold copy under a
 * plain one.
 */
package com.rendavan.dungeons;

class MenuScreen2 extends BaseMenu {
	/**
	 * In the Pickup, Button and Bounds2 rectangles here, right and bottom hold width and height,
	 * not far edges: hitTest checks left to left + right.
	 */
	Pickup background;
	Bounds2 panelRect;
	Button leftPanel;
	Button rightPanel;
	Button optionA;
	Button optionB;
	Button optionC;
	Button optionD;
	Button footer;
	/**
	 * For each Viewport, x, y, sourceX and sourceY form the hit box, x + sourceWidth and y +
	 * sourceHeight is where its label is drawn, and index is its font.
	 */
	Viewport choiceToggle;
	Descriptor title;
	Descriptor subtitle;
	Viewport choiceOne;
	Viewport choiceTwo;
	Viewport choiceThree;
	/**
	 * HUD anchor passed to Game.drawHud; leftPanel's far corner sits on it.
	 */
	int panelX;
	int panelY;

	MenuScreen2() {
		background = new Pickup();
		background.uvLeft = (float) 0x0;
		background.uvTop = (float) 0x0;
		// The atlas rectangles also hold a size in their second pair: leftPanel's uvBottom of
		// 16/128 is smaller than its uvTop of 85/128.
		background.uvRight = GlRenderer.toFraction(256, 256);
		background.uvBottom = GlRenderer.toFraction(186, 256);
		title = new Descriptor();
		title.index = 1;
		title.label = StringTable2.TITLE;
		panelRect = new Bounds2();
		leftPanel = new Button();
		// Buttons come from atlasB, with fractions of 256 across and 128 down; only the background
		// uses 256 both ways and atlasA.
		leftPanel.uvLeft = GlRenderer.toFraction(0, 256);
		leftPanel.uvTop = GlRenderer.toFraction(85, 128);
		leftPanel.uvRight = GlRenderer.toFraction(16, 256);
		leftPanel.uvBottom = GlRenderer.toFraction(16, 128);
		rightPanel = new Button();
		rightPanel.uvLeft = GlRenderer.toFraction(0, 256);
		rightPanel.uvTop = GlRenderer.toFraction(102, 128);
		rightPanel.uvRight = GlRenderer.toFraction(16, 256);
		rightPanel.uvBottom = GlRenderer.toFraction(16, 128);
		subtitle = new Descriptor();
		subtitle.index = 1;
		subtitle.label = StringTable2.SUBTITLE;
		optionA = new Button();
		optionA.uvLeft = GlRenderer.toFraction(192, 256);
		optionA.uvTop = GlRenderer.toFraction(31, 128);
		optionA.uvRight = GlRenderer.toFraction(14, 256);
		optionA.uvBottom = GlRenderer.toFraction(30, 128);
		optionB = new Button();
		optionB.uvLeft = GlRenderer.toFraction(215, 256);
		optionB.uvTop = GlRenderer.toFraction(46, 128);
		optionB.uvRight = GlRenderer.toFraction(38, 256);
		optionB.uvBottom = GlRenderer.toFraction(16, 128);
		optionC = new Button();
		optionC.uvLeft = GlRenderer.toFraction(156, 256);
		optionC.uvTop = GlRenderer.toFraction(30, 128);
		optionC.uvRight = GlRenderer.toFraction(24, 256);
		optionC.uvBottom = GlRenderer.toFraction(30, 128);
		optionD = new Button();
		optionD.uvLeft = GlRenderer.toFraction(42, 256);
		optionD.uvTop = GlRenderer.toFraction(111, 128);
		optionD.uvRight = GlRenderer.toFraction(16, 256);
		optionD.uvBottom = GlRenderer.toFraction(16, 128);
		choiceOne = new Viewport();
		choiceOne.index = 2;
		// The labels show the game's current indices at construction time; hitTest and the toggle
		// refresh them later. The three choices are the config's control, scale and touch modes,
		// in the order Game.cfg stores them and the toggle's reset compares them.
		choiceOne.label = labelForSize(Game.instance.getScore2());
		choiceTwo = new Viewport();
		choiceTwo.index = 2;
		choiceTwo.label = labelForMode(Game.instance.getCoins());
		choiceThree = new Viewport();
		choiceThree.index = 2;
		choiceThree.label = labelForSpeed(Game.instance.getSelectedSlot());
		choiceToggle = new Viewport();
		choiceToggle.index = 1;
		choiceToggle.label = StringTable2.TOGGLE;
		footer = new Button();
		footer.uvLeft = GlRenderer.toFraction(17, 256);
		footer.uvTop = GlRenderer.toFraction(103, 128);
		footer.uvRight = GlRenderer.toFraction(24, 256);
		footer.uvBottom = GlRenderer.toFraction(24, 128);
	}

	/**
	 * Maps 0, 1 or 2 to a table string; any other index shows "..." instead of failing.
	 */
	private String labelForMode(int index) {
		switch (index) {
		case 0:
			return StringTable2.MODE_0;
		case 1:
			return StringTable2.MODE_1;
		case 2:
			return StringTable2.MODE_2;
		default:
			return "...";
		}
	}

	/**
	 * Same mapping and fallback, for the first choice's values.
	 */
	private String labelForSize(int index) {
		switch (index) {
		case 0:
			return StringTable2.SIZE_0;
		case 1:
			return StringTable2.SIZE_1;
		case 2:
			return StringTable2.SIZE_2;
		default:
			return "...";
		}
	}

	/**
	 * Same mapping and fallback, for the third choice's values.
	 */
	private String labelForSpeed(int index) {
		switch (index) {
		// The string table has no label of its own for speed 0; it shares MODE_1's.
		case 0:
			return StringTable2.MODE_1;
		case 1:
			return StringTable2.SPEED_1;
		case 2:
			return StringTable2.SPEED_2;
		default:
			return "...";
		}
	}

	/** @return -1 = outside the menu or inside the corner box, 1 = a setting changed, 0 = otherwise */
	int hitTest(float x, float y) {
		// The outer test is strict on every edge, so a point exactly on the background border
		// returns -1 like one outside.
		boolean hit = x > background.left && x < background.left + background.right;

		if (!hit || y <= background.top || y >= background.top + background.bottom) {
			return -1;
		}

		// The corner box is half-open and tested before the choices, so it wins over any choice
		// box it overlaps.
		if (x >= panelRect.left && x < panelRect.left + panelRect.right && y >= panelRect.top
				&& y < panelRect.top + panelRect.bottom) {
			return -1;
		}

		// Choice boxes include all four edges and are tried in a fixed order; the first box
		// holding the point decides the result.
		if (x >= choiceOne.x && x <= choiceOne.x + choiceOne.sourceX && y >= choiceOne.y
				&& y <= choiceOne.y + choiceOne.sourceY) {
			// The value cycles 0 -> 1 -> 2 -> 0. When setCameraMode refuses, the label stays
			// unchanged and the result is 0.
			int next = Game.instance.getScore2() + 1;

			if (next > 2) {
				next = 0;
			}

			if (!Game.instance.setCameraMode(next)) {
				return 0;
			}

			choiceOne.label = labelForSize(next);
			return 1;
		}

		if (x >= choiceTwo.x && x <= choiceTwo.x + choiceTwo.sourceX && y >= choiceTwo.y
				&& y <= choiceTwo.y + choiceTwo.sourceY) {
			// Same cycle for the second choice with getCoins and setAudioMode; a refusal returns 0
			// and keeps the label.
			int next = Game.instance.getCoins() + 1;

			if (next > 2) {
				next = 0;
			}

			if (!Game.instance.setAudioMode(next)) {
				return 0;
			}

			choiceTwo.label = labelForMode(next);
			return 1;
		}

		if (x >= choiceThree.x && x <= choiceThree.x + choiceThree.sourceX && y >= choiceThree.y
				&& y <= choiceThree.y + choiceThree.sourceY) {
			// Same again for the third choice with getSelectedSlot and setMode.
			int next = Game.instance.getSelectedSlot() + 1;

			if (next > 2) {
				next = 0;
			}

			if (!Game.instance.setMode(next)) {
				return 0;
			}

			choiceThree.label = labelForSpeed(next);
			return 1;
		}

		// A toggle hit counts only when checkDisplayChanged() reports a change. It then rereads all
		// three labels from the game.
		if (x >= choiceToggle.x && x <= choiceToggle.x + choiceToggle.sourceX && y >= choiceToggle.y
				&& y <= choiceToggle.y + choiceToggle.sourceY && Game.instance.checkDisplayChanged()) {
			choiceOne.label = labelForSize(Game.instance.getScore2());
			choiceTwo.label = labelForMode(Game.instance.getCoins());
			choiceThree.label = labelForSpeed(Game.instance.getSelectedSlot());
			return 1;
		}

		// Also reached on a toggle hit when checkDisplayChanged() is false; && makes that call
		// only for points inside the toggle box.
		return 0;
	}

	void draw(Texture atlasA, Texture atlasB) {
		// Sprite pass: background from atlasA, then the two panels, the HUD, the options and the
		// footer from atlasB.
		GlRenderer.useProgram(GlRenderer.colorProgram);
		GlRenderer.setupScreen();
		GlRenderer.setColorUniform(1.0F, 1.0F, 1.0F, 1.0F);
		GlRenderer.drawSprite(background.uvLeft, background.uvTop, background.uvRight, background.uvBottom,
				background.left, background.top, background.right, background.bottom, atlasA);
		GlRenderer.drawSprite(leftPanel.uvLeft, leftPanel.uvTop, leftPanel.uvRight, leftPanel.uvBottom, leftPanel.left, leftPanel.top,
				leftPanel.right, leftPanel.bottom, atlasB);
		GlRenderer.drawSprite(rightPanel.uvLeft, rightPanel.uvTop, rightPanel.uvRight, rightPanel.uvBottom, rightPanel.left, rightPanel.top,
				rightPanel.right, rightPanel.bottom, atlasB);
		// The uniform is dark at half alpha only while drawHud runs and is set back to opaque
		// white before the option sprites.
		GlRenderer.setColorUniform(0.05F, 0.02F, 0.03F, 0.5F);
		Game.instance.drawHud(panelX, panelY);
		GlRenderer.setColorUniform(1.0F, 1.0F, 1.0F, 1.0F);
		GlRenderer.drawSprite(optionC.uvLeft, optionC.uvTop, optionC.uvRight, optionC.uvBottom, optionC.left, optionC.top, optionC.right,
				optionC.bottom, atlasB);
		GlRenderer.drawSprite(optionA.uvLeft, optionA.uvTop, optionA.uvRight, optionA.uvBottom, optionA.left, optionA.top, optionA.right,
				optionA.bottom, atlasB);
		GlRenderer.drawSprite(optionB.uvLeft, optionB.uvTop, optionB.uvRight, optionB.uvBottom, optionB.left, optionB.top, optionB.right,
				optionB.bottom, atlasB);
		GlRenderer.drawSprite(optionD.uvLeft, optionD.uvTop, optionD.uvRight, optionD.uvBottom, optionD.left, optionD.top, optionD.right,
				optionD.bottom, atlasB);
		// Only the footer gets 0.75 alpha; white is restored before the text pass.
		GlRenderer.setColorUniform(1.0F, 1.0F, 1.0F, 0.75F);
		GlRenderer.drawSprite(footer.uvLeft, footer.uvTop, footer.uvRight, footer.uvBottom, footer.left, footer.top, footer.right,
				footer.bottom, atlasB);
		GlRenderer.setColorUniform(1.0F, 1.0F, 1.0F, 1.0F);
		// setupScreen runs again after switching to the font program, as it did after the colour
		// program.
		GlRenderer.useProgram(GlRenderer.fontProgram);
		GlRenderer.setupScreen();
		GlRenderer.setCurrentFont(title.index);
		// The title is drawn twice at one spot: bold at alpha 0.1, then plain through the rgb-only
		// setter.
		GlRenderer.setTextColor(0.2F, 0.2F, 0.2F, 0.1F);
		GlRenderer.drawBoldText(title.x, title.y, title.label);
		GlRenderer.setTextColorRgb(0.2F, 0.2F, 0.2F);
		GlRenderer.drawString(title.x, title.y, title.label);
		GlRenderer.setCurrentFont(subtitle.index);
		GlRenderer.setTextColorRgb(0.0F, 0.0F, 0.0F);
		GlRenderer.drawString(subtitle.x, subtitle.y, subtitle.label);
		GlRenderer.setCurrentFont(choiceOne.index);
		GlRenderer.setTextColor(0.1F, 0.1F, 0.1F, 0.2F);

		// pad, from getFontScale(0.5F), shifts each label's bold copy right and down from where
		// its plain copy goes.
		float pad = GlRenderer.getFontScale(0.5F);

		GlRenderer.drawBoldText(choiceOne.x + choiceOne.sourceWidth + pad, choiceOne.y + choiceOne.sourceHeight + pad, choiceOne.label);
		GlRenderer.drawBoldText(choiceTwo.x + choiceTwo.sourceWidth + pad, choiceTwo.y + choiceTwo.sourceHeight + pad, choiceTwo.label);
		GlRenderer.drawBoldText(choiceThree.x + choiceThree.sourceWidth + pad, choiceThree.y + choiceThree.sourceHeight + pad, choiceThree.label);
		GlRenderer.setCurrentFont(choiceToggle.index);
		GlRenderer.drawBoldText(choiceToggle.x + choiceToggle.sourceWidth + pad, choiceToggle.y + choiceToggle.sourceHeight + pad,
				choiceToggle.label);
		// The choices use font 2 and the toggle font 1, so the font switches back before each
		// group of plain copies.
		GlRenderer.setCurrentFont(choiceOne.index);
		GlRenderer.setTextColorRgb(0.0F, 0.3F, 0.0F);
		GlRenderer.drawString(choiceOne.x + choiceOne.sourceWidth, choiceOne.y + choiceOne.sourceHeight, choiceOne.label);
		GlRenderer.drawString(choiceTwo.x + choiceTwo.sourceWidth, choiceTwo.y + choiceTwo.sourceHeight, choiceTwo.label);
		GlRenderer.drawString(choiceThree.x + choiceThree.sourceWidth, choiceThree.y + choiceThree.sourceHeight, choiceThree.label);
		GlRenderer.setCurrentFont(choiceToggle.index);
		GlRenderer.setTextColorRgb(0.1F, 0.1F, 0.1F);
		GlRenderer.drawString(choiceToggle.x + choiceToggle.sourceWidth, choiceToggle.y + choiceToggle.sourceHeight, choiceToggle.label);
		GlRenderer.setCurrentFont(0);
	}

	void layout() {
		// Design size is 384 x 279 units, centred with integer division; if scaleToInt(384) gives
		// 768 on a 1280-wide screen, left = (1280 - 768) / 2 = 256. Every later position is an
		// offset from background.left and top, so these are set first.
		background.right = GlRenderer.scaleToInt(384);
		background.bottom = GlRenderer.scaleToInt(279);
		background.left = (GlRenderer.screenWidth - background.right) / 2;
		background.top = (GlRenderer.screenHeight - background.bottom) / 2;
		// The title is centred on 192 of the 384 design units.
		title.x = background.left + GlRenderer.scaleToInt(192) - (int) (GlRenderer.getTextWidth(title.index, title.label) * 0.5F);
		title.y = background.top + GlRenderer.scaleToInt(17);
		// The corner box is 42 x 40 units at (340, 2), ending at 382 of the 384 units across.
		panelRect.left = background.left + GlRenderer.scaleToInt(340);
		panelRect.top = background.top + GlRenderer.scaleToInt(2);
		panelRect.right = GlRenderer.scaleToInt(42);
		panelRect.bottom = GlRenderer.scaleToInt(40);
		panelX = background.left + GlRenderer.scaleToInt(296);
		panelY = background.top + GlRenderer.scaleToInt(144);
		leftPanel.right = GlRenderer.scaleToInt(8);
		leftPanel.bottom = GlRenderer.scaleToInt(8);
		// leftPanel is 8 x 8 units with its far corner at (panelX, panelY).
		leftPanel.left = panelX - leftPanel.right;
		leftPanel.top = panelY - leftPanel.bottom;
		rightPanel.right = GlRenderer.scaleToInt(8);
		rightPanel.bottom = GlRenderer.scaleToInt(8);
		// rightPanel sits 144 units left of leftPanel, its top 92 units above panelY.
		rightPanel.left = leftPanel.left - GlRenderer.scaleToInt(144);
		rightPanel.top = panelY - GlRenderer.scaleToInt(92);
		subtitle.x = background.left + GlRenderer.scaleToInt(56);
		subtitle.y = background.top + GlRenderer.scaleToInt(104);

		// Row line at 168 units: optionA and optionC start 8 units above it, optionB 2 units
		// above.
		int top = background.top + GlRenderer.scaleToInt(168);

		optionA.right = GlRenderer.scaleToInt(14);
		optionA.bottom = GlRenderer.scaleToInt(30);
		optionA.left = background.left + GlRenderer.scaleToInt(72);
		optionA.top = top - GlRenderer.scaleToInt(8);
		optionB.right = GlRenderer.scaleToInt(38);
		optionB.bottom = GlRenderer.scaleToInt(16);
		// From background.left, optionA is at 72, optionB at 72 + 126 = 198 and optionC at 198 -
		// 36 = 162.
		optionB.left = optionA.left + GlRenderer.scaleToInt(126);
		optionB.top = top - GlRenderer.scaleToInt(2);
		optionC.right = GlRenderer.scaleToInt(24);
		optionC.bottom = GlRenderer.scaleToInt(30);
		optionC.left = optionB.left - GlRenderer.scaleToInt(36);
		optionC.top = top - GlRenderer.scaleToInt(8);
		optionD.right = GlRenderer.scaleToInt(16);
		optionD.bottom = GlRenderer.scaleToInt(16);
		optionD.left = optionA.left;
		// optionD starts 12 units below optionA's bottom: 160 + 30 + 12 = 202 units down.
		optionD.top = optionA.top + optionA.bottom + GlRenderer.scaleToInt(12);

		// Choice boxes are placed from the option sprites, which must therefore be set first. line
		// is the rounded gap between the 'A' glyph offsets of the two fonts; it is subtracted from
		// choiceOne.y, which choiceTwo copies.
		int line = Math.round(GlRenderer.getGlyphOffset(choiceOne.index, 'A') - GlRenderer.getGlyphOffset(subtitle.index, 'A'));
		choiceOne.sourceWidth = GlRenderer.scaleToInt(24);
		choiceOne.sourceHeight = GlRenderer.scaleToInt(8);
		choiceOne.sourceX = GlRenderer.scaleToInt(110);
		// Box height is one font line plus four sourceHeights; a line height of 20 with
		// scaleToInt(8) = 16 gives 20 + 64 = 84.
		choiceOne.sourceY = GlRenderer.getFontLineHeight(choiceOne.index) + 4 * choiceOne.sourceHeight;
		choiceOne.x = optionA.left + GlRenderer.scaleToInt(5);
		choiceOne.y = background.top + GlRenderer.scaleToInt(160) - line;
		choiceTwo.sourceWidth = GlRenderer.scaleToInt(24);
		choiceTwo.sourceHeight = GlRenderer.scaleToInt(8);
		choiceTwo.sourceX = GlRenderer.scaleToInt(110);
		choiceTwo.sourceY = GlRenderer.getFontLineHeight(choiceTwo.index) + 4 * choiceTwo.sourceHeight;
		choiceTwo.x = optionB.left + GlRenderer.scaleToInt(27);
		choiceTwo.y = choiceOne.y;
		choiceThree.sourceWidth = GlRenderer.scaleToInt(24);
		choiceThree.sourceHeight = GlRenderer.scaleToInt(8);
		choiceThree.sourceX = GlRenderer.scaleToInt(110);
		choiceThree.sourceY = GlRenderer.getFontLineHeight(choiceThree.index) + 4 * choiceThree.sourceHeight;
		// choiceThree is 8 units right of optionD and 10 units above its top.
		choiceThree.x = optionD.left + GlRenderer.scaleToInt(8);
		choiceThree.y = optionD.top - GlRenderer.scaleToInt(10);

		int lh = GlRenderer.getFontLineHeight(choiceToggle.index);
		float upper = GlRenderer.getGlyphOffset(choiceToggle.index, 'R');

		choiceToggle.sourceWidth = GlRenderer.scaleToInt(24);
		choiceToggle.sourceHeight = GlRenderer.scaleToInt(8);
		choiceToggle.sourceX = GlRenderer.scaleToInt(110);
		choiceToggle.sourceY = lh + 4 * choiceToggle.sourceHeight;
		choiceToggle.x = background.left + GlRenderer.scaleToInt(272);
		choiceToggle.y = background.top + GlRenderer.scaleToInt(216);
		footer.right = GlRenderer.scaleToInt(12);
		footer.bottom = GlRenderer.scaleToInt(12);
		// The footer starts 1 unit past the toggle label's measured width, so the label must be
		// set before layout, as the constructor does.
		footer.left = choiceToggle.x + choiceToggle.sourceWidth + Math.round(GlRenderer.getTextWidth(choiceToggle.index, choiceToggle.label))
				+ GlRenderer.scaleToInt(1);
		// Vertical centring: lh 20, upper 14 and a 24-pixel footer give 0.5 * (40 - 14 - 24) = 1,
		// so the top is 1 pixel below the label origin.
		footer.top = choiceToggle.y + choiceToggle.sourceHeight + Math.round(0.5F * (lh + lh - upper - footer.bottom));
		// Widens the toggle hit box by the footer's width so the footer counts as part of the
		// toggle; sourceX is reassigned earlier in layout, so repeated calls do not add it twice.
		choiceToggle.sourceX = choiceToggle.sourceX + footer.right;
	}
}
