package com.rendavan.dungeons;

/**
 * Every rectangle is zero until layout() runs, so hitTest returns -1 before then.
 */
class MenuScreen2 extends BaseMenu {
	Pickup background;
	Bounds2 panelRect;
	Button leftPanel;
	Button rightPanel;
	Button optionA;
	Button optionB;
	Button optionC;
	Button optionD;
	Button footer;
	Viewport choiceToggle;
	Descriptor title;
	Descriptor subtitle;
	Viewport choiceOne;
	Viewport choiceTwo;
	Viewport choiceThree;
	int panelX;
	int panelY;

	MenuScreen2() {
		background = new Pickup();
		background.sourceX = (float) 0x0;
		background.sourceY = (float) 0x0;
		// Source rectangles are given as pixel and atlas-size pairs: the background uses a 256x256
		// atlas, the buttons a 256x128 one.
		background.sourceWidth = GlRenderer.toFraction(256, 256);
		background.sourceHeight = GlRenderer.toFraction(186, 256);
		title = new Descriptor();
		title.index = 1;
		title.label = StringTable2.TITLE;
		panelRect = new Bounds2();
		leftPanel = new Button();
		leftPanel.sourceX = GlRenderer.toFraction(0, 256);
		leftPanel.sourceY = GlRenderer.toFraction(85, 128);
		leftPanel.sourceWidth = GlRenderer.toFraction(16, 256);
		leftPanel.sourceHeight = GlRenderer.toFraction(16, 128);
		rightPanel = new Button();
		rightPanel.sourceX = GlRenderer.toFraction(0, 256);
		rightPanel.sourceY = GlRenderer.toFraction(102, 128);
		rightPanel.sourceWidth = GlRenderer.toFraction(16, 256);
		rightPanel.sourceHeight = GlRenderer.toFraction(16, 128);
		subtitle = new Descriptor();
		subtitle.index = 1;
		subtitle.label = StringTable2.SUBTITLE;
		optionA = new Button();
		optionA.sourceX = GlRenderer.toFraction(192, 256);
		optionA.sourceY = GlRenderer.toFraction(31, 128);
		optionA.sourceWidth = GlRenderer.toFraction(14, 256);
		optionA.sourceHeight = GlRenderer.toFraction(30, 128);
		optionB = new Button();
		optionB.sourceX = GlRenderer.toFraction(215, 256);
		optionB.sourceY = GlRenderer.toFraction(46, 128);
		optionB.sourceWidth = GlRenderer.toFraction(38, 256);
		optionB.sourceHeight = GlRenderer.toFraction(16, 128);
		optionC = new Button();
		optionC.sourceX = GlRenderer.toFraction(156, 256);
		optionC.sourceY = GlRenderer.toFraction(30, 128);
		optionC.sourceWidth = GlRenderer.toFraction(24, 256);
		optionC.sourceHeight = GlRenderer.toFraction(30, 128);
		optionD = new Button();
		optionD.sourceX = GlRenderer.toFraction(42, 256);
		optionD.sourceY = GlRenderer.toFraction(111, 128);
		optionD.sourceWidth = GlRenderer.toFraction(16, 256);
		optionD.sourceHeight = GlRenderer.toFraction(16, 128);
		choiceOne = new Viewport();
		choiceOne.kind = 2;
		// The labels show the game's current indices at construction time; hitTest and the toggle
		// refresh them later.
		choiceOne.label = labelForSize(Game.data.getSizeIndex());
		choiceTwo = new Viewport();
		choiceTwo.kind = 2;
		choiceTwo.label = labelForMode(Game.data.getModeIndex());
		choiceThree = new Viewport();
		choiceThree.kind = 2;
		choiceThree.label = labelForSpeed(Game.data.getSpeedIndex());
		choiceToggle = new Viewport();
		choiceToggle.kind = 1;
		choiceToggle.label = StringTable2.TOGGLE;
		footer = new Button();
		footer.sourceX = GlRenderer.toFraction(17, 256);
		footer.sourceY = GlRenderer.toFraction(103, 128);
		footer.sourceWidth = GlRenderer.toFraction(24, 256);
		footer.sourceHeight = GlRenderer.toFraction(24, 128);
	}

	private String labelForMode(int index) {
		switch (index) {
		case 0:
			return StringTable2.MODE_0;
		case 1:
			return StringTable2.MODE_1;
		case 2:
			return StringTable2.MODE_2;
		// An index outside 0..2 shows "..." instead of failing.
		default:
			return "...";
		}
	}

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

	private String labelForSpeed(int index) {
		switch (index) {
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
		boolean hit = x > background.left && x < background.left + background.width;

		if (!hit || y <= background.top || y >= background.top + background.height) {
			return -1;
		}

		// The corner box is tested before the choices, so it wins over any choice that overlaps
		// it.
		if (x >= panelRect.left && x < panelRect.left + panelRect.width && y >= panelRect.top
				&& y < panelRect.top + panelRect.height) {
			return -1;
		}

		// For these Viewports, sourceX and sourceY hold the hit-box width and height, and
		// sourceWidth and sourceHeight hold the text inset. Edges are inclusive here.
		if (x >= choiceOne.x && x <= choiceOne.x + choiceOne.sourceX && y >= choiceOne.y
				&& y <= choiceOne.y + choiceOne.sourceY) {
			// The value cycles 0 -> 1 -> 2 -> 0. When canSetSize refuses, the label stays
			// unchanged and the result is 0.
			int next = Game.data.getSizeIndex() + 1;

			if (next > 2) {
				next = 0;
			}

			if (!Game.data.canSetSize(next)) {
				return 0;
			}

			choiceOne.label = labelForSize(next);
			return 1;
		}

		if (x >= choiceTwo.x && x <= choiceTwo.x + choiceTwo.sourceX && y >= choiceTwo.y
				&& y <= choiceTwo.y + choiceTwo.sourceY) {
			int next = Game.data.getModeIndex() + 1;

			if (next > 2) {
				next = 0;
			}

			if (!Game.data.canSetMode(next)) {
				return 0;
			}

			choiceTwo.label = labelForMode(next);
			return 1;
		}

		if (x >= choiceThree.x && x <= choiceThree.x + choiceThree.sourceX && y >= choiceThree.y
				&& y <= choiceThree.y + choiceThree.sourceY) {
			int next = Game.data.getSpeedIndex() + 1;

			if (next > 2) {
				next = 0;
			}

			if (!Game.data.canSetSpeed(next)) {
				return 0;
			}

			choiceThree.label = labelForSpeed(next);
			return 1;
		}

		// A toggle hit counts only while isSettingsSynced() is true. It then rereads all three
		// labels from the game.
		if (x >= choiceToggle.x && x <= choiceToggle.x + choiceToggle.sourceX && y >= choiceToggle.y
				&& y <= choiceToggle.y + choiceToggle.sourceY && Game.data.isSettingsSynced()) {
			choiceOne.label = labelForSize(Game.data.getSizeIndex());
			choiceTwo.label = labelForMode(Game.data.getModeIndex());
			choiceThree.label = labelForSpeed(Game.data.getSpeedIndex());
			return 1;
		}

		return 0;
	}

	void draw(Texture atlasA, Texture atlasB) {
		// Sprites use the colour program and text uses the font program. setupScreen follows each
		// useProgram.
		GlRenderer.useProgram(GlRenderer.colorProgram);
		GlRenderer.setupScreen();
		GlRenderer.setColorUniform(1.0F, 1.0F, 1.0F, 1.0F);
		GlRenderer.drawSprite(background.sourceX, background.sourceY, background.sourceWidth, background.sourceHeight,
				background.left, background.top, background.width, background.height, atlasA);
		GlRenderer.drawSprite(leftPanel.sourceX, leftPanel.sourceY, leftPanel.sourceWidth, leftPanel.sourceHeight, leftPanel.left, leftPanel.top,
				leftPanel.width, leftPanel.height, atlasB);
		GlRenderer.drawSprite(rightPanel.sourceX, rightPanel.sourceY, rightPanel.sourceWidth, rightPanel.sourceHeight, rightPanel.left, rightPanel.top,
				rightPanel.width, rightPanel.height, atlasB);
		// The HUD is drawn dim and half transparent between the side panels and the options, so
		// the options paint over it.
		GlRenderer.setColorUniform(0.05F, 0.02F, 0.03F, 0.5F);
		Game.data.drawHud(panelX, panelY);
		GlRenderer.setColorUniform(1.0F, 1.0F, 1.0F, 1.0F);
		GlRenderer.drawSprite(optionC.sourceX, optionC.sourceY, optionC.sourceWidth, optionC.sourceHeight, optionC.left, optionC.top, optionC.width,
				optionC.height, atlasB);
		GlRenderer.drawSprite(optionA.sourceX, optionA.sourceY, optionA.sourceWidth, optionA.sourceHeight, optionA.left, optionA.top, optionA.width,
				optionA.height, atlasB);
		GlRenderer.drawSprite(optionB.sourceX, optionB.sourceY, optionB.sourceWidth, optionB.sourceHeight, optionB.left, optionB.top, optionB.width,
				optionB.height, atlasB);
		GlRenderer.drawSprite(optionD.sourceX, optionD.sourceY, optionD.sourceWidth, optionD.sourceHeight, optionD.left, optionD.top, optionD.width,
				optionD.height, atlasB);
		// The footer is drawn at 0.75 alpha. The colour goes back to opaque white right after, so
		// later sprites are unaffected.
		GlRenderer.setColorUniform(1.0F, 1.0F, 1.0F, 0.75F);
		GlRenderer.drawSprite(footer.sourceX, footer.sourceY, footer.sourceWidth, footer.sourceHeight, footer.left, footer.top, footer.width,
				footer.height, atlasB);
		GlRenderer.setColorUniform(1.0F, 1.0F, 1.0F, 1.0F);
		GlRenderer.useProgram(GlRenderer.fontProgram);
		GlRenderer.setupScreen();
		GlRenderer.setCurrentFont(title.index);
		// The title shadow sits at the same spot as the title text; only its colour and alpha
		// differ.
		GlRenderer.setTextColor(0.2F, 0.2F, 0.2F, 0.1F);
		GlRenderer.drawBoldText(title.width, title.height, title.label);
		GlRenderer.setTextColorRgb(0.2F, 0.2F, 0.2F);
		GlRenderer.drawString(title.width, title.height, title.label);
		GlRenderer.setCurrentFont(subtitle.index);
		GlRenderer.setTextColorRgb(0.0F, 0.0F, 0.0F);
		GlRenderer.drawString(subtitle.width, subtitle.height, subtitle.label);
		GlRenderer.setCurrentFont(choiceOne.kind);
		GlRenderer.setTextColor(0.1F, 0.1F, 0.1F, 0.2F);

		// Each choice label is drawn twice: first bold and shifted by pad as a shadow, then plain
		// on top.
		float pad = GlRenderer.getFontScale(0.5F);

		GlRenderer.drawBoldText(choiceOne.x + choiceOne.sourceWidth + pad, choiceOne.y + choiceOne.sourceHeight + pad, choiceOne.label);
		GlRenderer.drawBoldText(choiceTwo.x + choiceTwo.sourceWidth + pad, choiceTwo.y + choiceTwo.sourceHeight + pad, choiceTwo.label);
		GlRenderer.drawBoldText(choiceThree.x + choiceThree.sourceWidth + pad, choiceThree.y + choiceThree.sourceHeight + pad, choiceThree.label);
		GlRenderer.setCurrentFont(choiceToggle.kind);
		GlRenderer.drawBoldText(choiceToggle.x + choiceToggle.sourceWidth + pad, choiceToggle.y + choiceToggle.sourceHeight + pad,
				choiceToggle.label);
		GlRenderer.setCurrentFont(choiceOne.kind);
		GlRenderer.setTextColorRgb(0.0F, 0.3F, 0.0F);
		GlRenderer.drawString(choiceOne.x + choiceOne.sourceWidth, choiceOne.y + choiceOne.sourceHeight, choiceOne.label);
		GlRenderer.drawString(choiceTwo.x + choiceTwo.sourceWidth, choiceTwo.y + choiceTwo.sourceHeight, choiceTwo.label);
		GlRenderer.drawString(choiceThree.x + choiceThree.sourceWidth, choiceThree.y + choiceThree.sourceHeight, choiceThree.label);
		GlRenderer.setCurrentFont(choiceToggle.kind);
		GlRenderer.setTextColorRgb(0.1F, 0.1F, 0.1F);
		GlRenderer.drawString(choiceToggle.x + choiceToggle.sourceWidth, choiceToggle.y + choiceToggle.sourceHeight, choiceToggle.label);
		// Font 0 is restored so drawing after this menu starts from the default font.
		GlRenderer.setCurrentFont(0);
	}

	void layout() {
		background.width = GlRenderer.scaleToInt(384);
		background.height = GlRenderer.scaleToInt(279);
		// The panel is centred on screen. For example, a 1280-wide screen with a 384-wide panel
		// gives left 448.
		background.left = (GlRenderer.screenWidth - background.width) / 2;
		background.top = (GlRenderer.screenHeight - background.height) / 2;
		// For Descriptors, width and height hold the text x and y. The title is centred on 192 of
		// the 384 design units.
		title.width = background.left + GlRenderer.scaleToInt(192) - (int) (GlRenderer.getTextWidth(title.index, title.label) * 0.5F);
		title.height = background.top + GlRenderer.scaleToInt(17);
		panelRect.left = background.left + GlRenderer.scaleToInt(340);
		panelRect.top = background.top + GlRenderer.scaleToInt(2);
		panelRect.width = GlRenderer.scaleToInt(42);
		panelRect.height = GlRenderer.scaleToInt(40);
		panelX = background.left + GlRenderer.scaleToInt(296);
		panelY = background.top + GlRenderer.scaleToInt(144);
		leftPanel.width = GlRenderer.scaleToInt(8);
		leftPanel.height = GlRenderer.scaleToInt(8);
		leftPanel.left = panelX - leftPanel.width;
		leftPanel.top = panelY - leftPanel.height;
		rightPanel.width = GlRenderer.scaleToInt(8);
		rightPanel.height = GlRenderer.scaleToInt(8);
		// The right panel is placed 144 units left of the left panel and 92 units above panelY.
		rightPanel.left = leftPanel.left - GlRenderer.scaleToInt(144);
		rightPanel.top = panelY - GlRenderer.scaleToInt(92);
		subtitle.width = background.left + GlRenderer.scaleToInt(56);
		subtitle.height = background.top + GlRenderer.scaleToInt(104);

		int top = background.top + GlRenderer.scaleToInt(168);

		optionA.width = GlRenderer.scaleToInt(14);
		optionA.height = GlRenderer.scaleToInt(30);
		optionA.left = background.left + GlRenderer.scaleToInt(72);
		optionA.top = top - GlRenderer.scaleToInt(8);
		optionB.width = GlRenderer.scaleToInt(38);
		optionB.height = GlRenderer.scaleToInt(16);
		optionB.left = optionA.left + GlRenderer.scaleToInt(126);
		optionB.top = top - GlRenderer.scaleToInt(2);
		optionC.width = GlRenderer.scaleToInt(24);
		optionC.height = GlRenderer.scaleToInt(30);
		optionC.left = optionB.left - GlRenderer.scaleToInt(36);
		optionC.top = top - GlRenderer.scaleToInt(8);
		optionD.width = GlRenderer.scaleToInt(16);
		optionD.height = GlRenderer.scaleToInt(16);
		optionD.left = optionA.left;
		optionD.top = optionA.top + optionA.height + GlRenderer.scaleToInt(12);

		// The choice row is moved by the difference in 'A' glyph offset between the choice font
		// and the subtitle font.
		int line = Math.round(GlRenderer.getGlyphOffset(choiceOne.kind, 'A') - GlRenderer.getGlyphOffset(subtitle.index, 'A'));
		choiceOne.sourceWidth = GlRenderer.scaleToInt(24);
		choiceOne.sourceHeight = GlRenderer.scaleToInt(8);
		choiceOne.sourceX = GlRenderer.scaleToInt(110);
		// Hit-box height is the font line height plus four insets; for example, a line height of
		// 20 and an inset of 8 give 52.
		choiceOne.sourceY = GlRenderer.getFontLineHeight(choiceOne.kind) + 4 * choiceOne.sourceHeight;
		choiceOne.x = optionA.left + GlRenderer.scaleToInt(5);
		choiceOne.y = background.top + GlRenderer.scaleToInt(160) - line;
		choiceTwo.sourceWidth = GlRenderer.scaleToInt(24);
		choiceTwo.sourceHeight = GlRenderer.scaleToInt(8);
		choiceTwo.sourceX = GlRenderer.scaleToInt(110);
		choiceTwo.sourceY = GlRenderer.getFontLineHeight(choiceTwo.kind) + 4 * choiceTwo.sourceHeight;
		choiceTwo.x = optionB.left + GlRenderer.scaleToInt(27);
		// choiceTwo shares choiceOne's row.
		choiceTwo.y = choiceOne.y;
		choiceThree.sourceWidth = GlRenderer.scaleToInt(24);
		choiceThree.sourceHeight = GlRenderer.scaleToInt(8);
		choiceThree.sourceX = GlRenderer.scaleToInt(110);
		choiceThree.sourceY = GlRenderer.getFontLineHeight(choiceThree.kind) + 4 * choiceThree.sourceHeight;
		choiceThree.x = optionD.left + GlRenderer.scaleToInt(8);
		choiceThree.y = optionD.top - GlRenderer.scaleToInt(10);

		int lh = GlRenderer.getFontLineHeight(choiceToggle.kind);
		float upper = GlRenderer.getGlyphOffset(choiceToggle.kind, 'R');

		choiceToggle.sourceWidth = GlRenderer.scaleToInt(24);
		choiceToggle.sourceHeight = GlRenderer.scaleToInt(8);
		choiceToggle.sourceX = GlRenderer.scaleToInt(110);
		choiceToggle.sourceY = lh + 4 * choiceToggle.sourceHeight;
		choiceToggle.x = background.left + GlRenderer.scaleToInt(272);
		choiceToggle.y = background.top + GlRenderer.scaleToInt(216);
		footer.width = GlRenderer.scaleToInt(12);
		footer.height = GlRenderer.scaleToInt(12);
		// The footer sits one unit past the end of the toggle label, so the label must be set
		// before layout() runs.
		footer.left = choiceToggle.x + choiceToggle.sourceWidth + Math.round(GlRenderer.getTextWidth(choiceToggle.kind, choiceToggle.label))
				+ GlRenderer.scaleToInt(1);
		// This centres the footer vertically: with lh 20, upper 14 and height 12, the offset is
		// round(0.5 * 14) = 7.
		footer.top = choiceToggle.y + choiceToggle.sourceHeight + Math.round(0.5F * (lh + lh - upper - footer.height));
		// The toggle hit box is widened by the footer width so a click on the footer counts.
		// sourceX is reset above on every call, so repeated layout() calls do not accumulate.
		choiceToggle.sourceX = choiceToggle.sourceX + footer.width;
	}
}
