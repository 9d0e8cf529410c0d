/*
 * Draws a centred menu panel and handles its touches. The panel holds a gauge, three buttons that
 * each open a sub-screen, and three buttons that report a choice to the caller. layout sizes
 * everything from design units through GlRenderer.scaleToInt. hitTest reads touches and records an
 * open sub-screen in dragMode, which draw then follows. release ends the gesture and opens level
 * select if a sub-screen or the gauge reported a change.
 */
package com.rendavan.dungeons;

class MenuScreen extends BaseMenu {
	Button    arrowBar;
	Pickup    background;
	Bounds2   closeButton;
	/**
	 * For these buttons, x/y is the hit box origin, sourceX/sourceY is its total size, and
	 * sourceWidth/sourceHeight is the text padding inside it.
	 */
	Viewport  buttonA;
	Viewport  buttonB;
	Viewport  buttonC;
	Viewport  buttonD;
	Viewport  buttonE;
	Viewport  buttonF;
	/**
	 * Three textures: background uses proj, most panel sprites use view, and OptionsScreen also
	 * receives world.
	 */
	Texture   projMatrix;
	Texture   viewMatrix;
	Texture   worldMatrix;
	Slider    gauge;
	Button    footerBar;
	Descriptor hintLabel;
	OptionsScreen sliderTwo;
	MenuScreen2   sliderOne;
	GameMenu      sliderThree;
	/**
	 * -1 means no sub-screen is open; 1, 2 and 3 mean sub-screen one, two or three is taking
	 * touches and drawing.
	 */
	int       dragMode = -1;
	/**
	 * Set when the gauge or a sub-screen reports a change; release clears it after calling
	 * openLevelSelect.
	 */
	boolean   changed = false;
	Button    titleBar;
	Descriptor titleLabel;

	MenuScreen(Texture proj, Texture view, Texture world) {
		projMatrix = proj;
		viewMatrix = view;
		worldMatrix = world;
		background = new Pickup();
		// The uv fields work as origin plus size, not two corners. The gauge fill scales uvRight
		// by value, so uvRight is a width.
		background.uvLeft = 0.0f;
		background.uvTop = 0.0f;
		background.uvRight = GlRenderer.toFraction(256, 256);
		background.uvBottom = GlRenderer.toFraction(186, 256);
		closeButton = new Bounds2();
		titleBar = new Button();
		titleBar.uvLeft = GlRenderer.toFraction(0, 256);
		titleBar.uvTop = GlRenderer.toFraction(26, 128);
		titleBar.uvRight = GlRenderer.toFraction(256, 256);
		titleBar.uvBottom = GlRenderer.toFraction(1, 128);
		titleLabel = new Descriptor();
		titleLabel.index = 1;
		titleLabel.label = StringTable2.TITLE;
		hintLabel = new Descriptor();
		hintLabel.index = 1;
		hintLabel.label = StringTable2.HINT;
		gauge = new Slider();
		gauge.uvLeft = 0.0f;
		gauge.uvTop = 0.0f;
		gauge.originX = 0.0f;
		gauge.originY = GlRenderer.toFraction(12, 128);
		gauge.uvRight = GlRenderer.toFraction(256, 256);
		gauge.uvBottom = GlRenderer.toFraction(12, 128);
		// The gauge starts full; thumb placement in layout reads this value.
		gauge.value = 1.0f;
		gauge.thumb = new Button();
		gauge.thumb.uvLeft = GlRenderer.toFraction(91, 256);
		gauge.thumb.uvTop = GlRenderer.toFraction(39, 128);
		gauge.thumb.uvRight = GlRenderer.toFraction(12, 256);
		gauge.thumb.uvBottom = GlRenderer.toFraction(16, 128);
		gauge.leftCap = new Button();
		gauge.leftCap.uvLeft = GlRenderer.toFraction(21, 256);
		gauge.leftCap.uvTop = GlRenderer.toFraction(38, 128);
		gauge.leftCap.uvRight = GlRenderer.toFraction(16, 256);
		gauge.leftCap.uvBottom = GlRenderer.toFraction(16, 128);
		gauge.rightCap = new Button();
		gauge.rightCap.uvLeft = GlRenderer.toFraction(50, 256);
		gauge.rightCap.uvTop = GlRenderer.toFraction(38, 128);
		gauge.rightCap.uvRight = GlRenderer.toFraction(28, 256);
		gauge.rightCap.uvBottom = GlRenderer.toFraction(16, 128);
		buttonA = new Viewport();
		buttonA.index = 2;
		buttonA.label = StringTable2.BUTTON_A;
		buttonB = new Viewport();
		buttonB.index = 2;
		buttonB.label = StringTable2.BUTTON_B;
		buttonC = new Viewport();
		buttonC.index = 2;
		buttonC.label = StringTable2.BUTTON_C;
		sliderOne = new MenuScreen2();
		sliderTwo = new OptionsScreen();
		sliderThree = new GameMenu();
		arrowBar = new Button();
		arrowBar.uvLeft = GlRenderer.toFraction(0, 256);
		arrowBar.uvTop = GlRenderer.toFraction(64, 128);
		arrowBar.uvRight = GlRenderer.toFraction(20, 256);
		arrowBar.uvBottom = GlRenderer.toFraction(20, 128);
		footerBar = new Button();
		footerBar.uvLeft = GlRenderer.toFraction(0, 256);
		footerBar.uvTop = GlRenderer.toFraction(26, 128);
		footerBar.uvRight = GlRenderer.toFraction(256, 256);
		footerBar.uvBottom = GlRenderer.toFraction(1, 128);
		buttonD = new Viewport();
		buttonD.index = 2;
		buttonD.label = StringTable2.BUTTON_D;
		buttonE = new Viewport();
		buttonE.index = 2;
		buttonE.label = StringTable2.BUTTON_E;
		buttonF = new Viewport();
		buttonF.index = 2;
		buttonF.label = StringTable2.BUTTON_F;
		// Done last because layout reads every label and sprite set above.
		layout();
	}

	/**
	 * Returns -1 for a touch outside the panel or on the close box, 1/2/3 for buttons E/D/F, and 0
	 * otherwise. Panel edges count as outside because the comparisons are inclusive.
	 */
	int hitTest(float x, float y) {
		// While a sub-screen is open, it alone takes touches. A positive result marks a change and
		// a negative one closes it, but the menu returns 0 either way.
		if (dragMode > 0) {
			int drag = 0;
			if (dragMode == 1) {
				drag = sliderOne.hitTest(x, y);
			} else if (dragMode == 2) {
				drag = sliderTwo.handleTouch(x, y);
			} else if (dragMode == 3) {
				drag = sliderThree.handleTouch(x, y);
			}
			if (drag > 0) {
				changed = true;
			} else if (drag < 0) {
				dragMode = -1;
			}
			return 0;
		} else if (x <= background.left || x >= background.left + background.right ||
				y <= background.top || y >= background.top + background.bottom) {
			return -1;
		} else {
			if (x >= closeButton.left && x < closeButton.left + closeButton.right &&
					y >= closeButton.top && y < closeButton.top + closeButton.bottom) {
				return -1;
			}
			// The gauge is tested before the buttons. A change counts only if tryConsume accepts
			// the new gauge value.
			if (gauge.handleDrag(x, y) > 0) {
				if (Game.instance.tryConsume(getGaugeScale())) {
					changed = true;
				}
			} else if (x >= buttonA.x && x <= buttonA.x + buttonA.sourceX &&
					y >= buttonA.y && y <= buttonA.y + buttonA.sourceY) {
				dragMode = 1;
			} else if (x >= buttonB.x && x <= buttonB.x + buttonB.sourceX &&
					y >= buttonB.y && y <= buttonB.y + buttonB.sourceY) {
				dragMode = 2;
			} else if (x >= buttonC.x && x <= buttonC.x + buttonC.sourceX &&
					y >= buttonC.y && y <= buttonC.y + buttonC.sourceY) {
				dragMode = 3;
				// Only the third sub-screen refreshes a label on opening.
				sliderThree.refreshDifficulty();
			} else if (x >= buttonE.x && x <= buttonE.x + buttonE.sourceX &&
					y >= buttonE.y && y <= buttonE.y + buttonE.sourceY) {
				return 1;
			} else if (x >= buttonD.x && x <= buttonD.x + buttonD.sourceX &&
					y >= buttonD.y && y <= buttonD.y + buttonD.sourceY) {
				return 2;
			} else if (x >= buttonF.x && x <= buttonF.x + buttonF.sourceX &&
					y >= buttonF.y && y <= buttonF.y + buttonF.sourceY) {
				return 3;
			}
			return 0;
		}
	}

	/**
	 * Always closes any open sub-screen, and opens level select at most once per change.
	 */
	void release() {
		if (changed) {
			Game.instance.openLevelSelect();
			changed = false;
		}
		dragMode = -1;
	}

	float getGaugeScale() {
		return gauge.value;
	}

	/**
	 * While a sub-screen is open, only it is drawn. Otherwise the sprite pass runs first, then the
	 * text pass with the font program.
	 */
	void draw() {
		if (dragMode > 0) {
			if (dragMode == 1) {
				sliderOne.draw(projMatrix, viewMatrix);
				return;
			} else if (dragMode == 2) {
				sliderTwo.draw(projMatrix, worldMatrix, viewMatrix);
				return;
			} else if (dragMode == 3) {
				sliderThree.draw(projMatrix);
			}
			return;
		}
		GlRenderer.useProgram(GlRenderer.alphaProgram);
		GlRenderer.setupScreen();
		GlRenderer.setUniformAlpha(1.0f);
		GlRenderer.drawSprite(background.uvLeft, background.uvTop, background.uvRight,
				background.uvBottom, background.left, background.top,
				background.right, background.bottom, projMatrix);
		GlRenderer.drawSprite(titleBar.uvLeft, titleBar.uvTop, titleBar.uvRight,
				titleBar.uvBottom, titleBar.left, titleBar.top,
				titleBar.right, titleBar.bottom, viewMatrix);
		// The footer divider is drawn at 35% alpha, then alpha goes back to full for the gauge.
		GlRenderer.setUniformAlpha(0.35f);
		GlRenderer.drawSprite(footerBar.uvLeft, footerBar.uvTop, footerBar.uvRight,
				footerBar.uvBottom, footerBar.left, footerBar.top,
				footerBar.right, footerBar.bottom, viewMatrix);
		GlRenderer.setUniformAlpha(1.0f);
		GlRenderer.drawSprite(gauge.uvLeft, gauge.uvTop, gauge.uvRight,
				gauge.uvBottom, gauge.left, gauge.top,
				gauge.right, gauge.bottom, viewMatrix);
		// The fill is drawn over the track from the second atlas row (originY). Its screen and uv
		// widths are both scaled by value, so at 0.5 a 192-unit track shows 96 units of fill.
		GlRenderer.drawSprite(gauge.originX, gauge.originY, gauge.uvRight * gauge.value,
				gauge.uvBottom, gauge.left, gauge.top,
				gauge.right * gauge.value, gauge.bottom, viewMatrix);
		GlRenderer.drawSprite(gauge.leftCap.uvLeft, gauge.leftCap.uvTop,
				gauge.leftCap.uvRight, gauge.leftCap.uvBottom,
				gauge.leftCap.left, gauge.leftCap.top,
				gauge.leftCap.right, gauge.leftCap.bottom, viewMatrix);
		GlRenderer.drawSprite(gauge.rightCap.uvLeft, gauge.rightCap.uvTop,
				gauge.rightCap.uvRight, gauge.rightCap.uvBottom,
				gauge.rightCap.left, gauge.rightCap.top,
				gauge.rightCap.right, gauge.rightCap.bottom, viewMatrix);
		GlRenderer.drawSprite(gauge.thumb.uvLeft, gauge.thumb.uvTop,
				gauge.thumb.uvRight, gauge.thumb.uvBottom,
				gauge.thumb.left, gauge.thumb.top,
				gauge.thumb.right, gauge.thumb.bottom, viewMatrix);
		// One arrow sits before each of buttons A–C. arrowBar.left is 0, so the x is the button's
		// own x, and arrowBar.top centres it against the label.
		GlRenderer.drawSprite(arrowBar.uvLeft, arrowBar.uvTop,
				arrowBar.uvRight, arrowBar.uvBottom,
				buttonA.x - arrowBar.left, buttonA.y + arrowBar.top,
				arrowBar.right, arrowBar.bottom, viewMatrix);
		GlRenderer.drawSprite(arrowBar.uvLeft, arrowBar.uvTop,
				arrowBar.uvRight, arrowBar.uvBottom,
				buttonB.x - arrowBar.left, buttonB.y + arrowBar.top,
				arrowBar.right, arrowBar.bottom, viewMatrix);
		GlRenderer.drawSprite(arrowBar.uvLeft, arrowBar.uvTop,
				arrowBar.uvRight, arrowBar.uvBottom,
				buttonC.x - arrowBar.left, buttonC.y + arrowBar.top,
				arrowBar.right, arrowBar.bottom, viewMatrix);
		GlRenderer.useProgram(GlRenderer.fontProgram);
		GlRenderer.setupScreen();
		GlRenderer.setCurrentFont(titleLabel.index);
		// The title is drawn twice: first a bold pass at low alpha, then the regular text on top
		// in the same grey.
		GlRenderer.setTextColor(0.2f, 0.2f, 0.2f, 0.1f);
		GlRenderer.drawBoldText(titleLabel.x, titleLabel.y, titleLabel.label);
		GlRenderer.setTextColorRgb(0.2f, 0.2f, 0.2f);
		GlRenderer.drawString(titleLabel.x, titleLabel.y, titleLabel.label);
		GlRenderer.setCurrentFont(hintLabel.index);
		GlRenderer.setTextColorRgb(0.0f, 0.0f, 0.0f);
		GlRenderer.drawString(hintLabel.x, hintLabel.y, hintLabel.label);
		GlRenderer.setCurrentFont(buttonA.index);
		// Labels are inset by the button padding, so the text sits inside the hit box that
		// sourceX/sourceY define.
		GlRenderer.drawString(buttonA.x + buttonA.sourceWidth, buttonA.y + buttonA.sourceHeight, buttonA.label);
		GlRenderer.setCurrentFont(buttonB.index);
		GlRenderer.drawString(buttonB.x + buttonB.sourceWidth, buttonB.y + buttonB.sourceHeight, buttonB.label);
		GlRenderer.setCurrentFont(buttonC.index);
		GlRenderer.drawString(buttonC.x + buttonC.sourceWidth, buttonC.y + buttonC.sourceHeight, buttonC.label);
		GlRenderer.setCurrentFont(buttonD.index);
		GlRenderer.drawString(buttonD.x + buttonD.sourceWidth, buttonD.y + buttonD.sourceHeight, buttonD.label);
		GlRenderer.setCurrentFont(buttonE.index);
		GlRenderer.drawString(buttonE.x + buttonE.sourceWidth, buttonE.y + buttonE.sourceHeight, buttonE.label);
		GlRenderer.setCurrentFont(buttonF.index);
		GlRenderer.drawString(buttonF.x + buttonF.sourceWidth, buttonF.y + buttonF.sourceHeight, buttonF.label);
		// Reset to font 0 so later text drawing does not inherit the button font.
		GlRenderer.setCurrentFont(0);
	}

	void advanceGauge(float value) {
		gauge.setValue(value);
	}

	/**
	 * Sub-screens are laid out first, then the panel is centred. For example, if scaleToInt(384)
	 * gives 768 on a 1080-wide screen, left is (1080-768)/2 = 156.
	 */
	void layout() {
		sliderOne.layout();
		sliderTwo.layout();
		sliderThree.layout();
		background.right = GlRenderer.scaleToInt(384);
		background.bottom = GlRenderer.scaleToInt(279);
		background.left = (GlRenderer.screenWidth - background.right) / 2;
		background.top = (GlRenderer.screenHeight - background.bottom) / 2;
		// The close box starts 340 units into the 384-unit panel and is 42 wide, so it reaches
		// x=382, near the right edge.
		closeButton.left = background.left + GlRenderer.scaleToInt(340);
		closeButton.top = background.top + GlRenderer.scaleToInt(2);
		closeButton.right = GlRenderer.scaleToInt(42);
		closeButton.bottom = GlRenderer.scaleToInt(40);
		titleBar.right = GlRenderer.scaleToInt(338);
		titleBar.bottom = GlRenderer.scaleToInt(1);
		titleBar.left = background.left + (background.right - titleBar.right) / 2;
		titleBar.top = background.top + GlRenderer.scaleToInt(52);
		// Centred on design x 192, half the panel width, by subtracting half of the measured title
		// width.
		titleLabel.x = background.left + GlRenderer.scaleToInt(192) - (int)(GlRenderer.getTextWidth(titleLabel.index, titleLabel.label) * 0.5f);
		titleLabel.y = background.top + GlRenderer.scaleToInt(17);
		hintLabel.x = background.left + GlRenderer.scaleToInt(32);
		hintLabel.y = background.top + GlRenderer.scaleToInt(66);
		gauge.right = GlRenderer.scaleToInt(192);
		gauge.bottom = GlRenderer.scaleToInt(9);
		gauge.left = background.left + GlRenderer.scaleToInt(136);
		gauge.top = background.top + GlRenderer.scaleToInt(70);
		// The gauge's touch area extends 24 units past each end and 16 above and below, so the
		// thin 9-unit track is easier to grab.
		gauge.touchX = gauge.left - GlRenderer.scaleToInt(24);
		gauge.touchY = gauge.top - GlRenderer.scaleToInt(16);
		gauge.touchWidth = gauge.right + GlRenderer.scaleToInt(48);
		gauge.touchHeight = gauge.bottom + GlRenderer.scaleToInt(32);
		gauge.thumb.right = GlRenderer.scaleToInt(9);
		gauge.thumb.bottom = GlRenderer.scaleToInt(12);
		// Centres the thumb on the value point. At value 1.0 it sits at the track's right end
		// minus half its 9-unit width.
		gauge.thumb.left = gauge.left + (int)(gauge.value * gauge.right) - gauge.thumb.right / 2;
		gauge.thumb.top = gauge.top + (gauge.bottom - gauge.thumb.bottom) / 2 - GlRenderer.scaleToInt(1);
		gauge.leftCap.right = GlRenderer.scaleToInt(12);
		gauge.leftCap.bottom = GlRenderer.scaleToInt(12);
		// The end caps sit 7 units outside each end of the track. Like the thumb, they are centred
		// vertically and raised 1 unit.
		gauge.leftCap.left = gauge.left - gauge.leftCap.right - GlRenderer.scaleToInt(7);
		gauge.leftCap.top = gauge.top + (gauge.bottom - gauge.leftCap.bottom) / 2 - GlRenderer.scaleToInt(1);
		gauge.rightCap.right = GlRenderer.scaleToInt(21);
		gauge.rightCap.bottom = GlRenderer.scaleToInt(12);
		gauge.rightCap.left = gauge.left + gauge.right + GlRenderer.scaleToInt(7);
		gauge.rightCap.top = gauge.top + (gauge.bottom - gauge.rightCap.bottom) / 2 - GlRenderer.scaleToInt(1);
		layoutButton(buttonA, 12, 62, 96);
		layoutButton(buttonB, 12, 162, 96);
		layoutButton(buttonC, 12, 262, 96);
		int[] arrowSize = new int[]{0, 0};
		// Measured once with buttonA's label; element 1, the height, is reused to place all three
		// arrows.
		GlRenderer.measureText(buttonA.index, buttonA.label, arrowSize);
		arrowBar.right = GlRenderer.scaleToInt(8);
		arrowBar.bottom = GlRenderer.scaleToInt(8);
		arrowBar.left = 0;
		arrowBar.top = buttonA.sourceHeight + (arrowSize[1] - arrowBar.bottom) / 2;
		footerBar.right = GlRenderer.scaleToInt(180);
		footerBar.bottom = GlRenderer.scaleToInt(1);
		footerBar.left = background.left + (background.right - footerBar.right) / 2;
		footerBar.top = background.top + GlRenderer.scaleToInt(184);
		layoutButton(buttonD, 8, 62, 207);
		// Same as layoutButton(buttonE, 8, 167, 207), except the height uses buttonD's vertical
		// padding. That padding equals buttonE's, since both are scaleToInt(8).
		buttonE.sourceWidth = GlRenderer.scaleToInt(8);
		buttonE.sourceHeight = GlRenderer.scaleToInt(8);
		buttonE.sourceX = (int)GlRenderer.getTextWidth(buttonE.index, buttonE.label) + buttonE.sourceWidth * 2;
		buttonE.sourceY = GlRenderer.getFontLineHeight(3) + buttonD.sourceHeight * 2;
		buttonE.x = background.left + GlRenderer.scaleToInt(167);
		buttonE.y = background.top + GlRenderer.scaleToInt(207);
		layoutButton(buttonF, 8, 262, 207);
	}

	// Computes sizes and position for a button with the given horizontal padding,
	// at the given offset from background origin.
	private void layoutButton(Viewport btn, int paddingX, int offsetX, int offsetY) {
		btn.sourceWidth  = GlRenderer.scaleToInt(paddingX);
		btn.sourceHeight = GlRenderer.scaleToInt(8);
		int textW = (int) GlRenderer.getTextWidth(btn.index, btn.label);
		int textH = GlRenderer.getFontLineHeight(3);
		// The hit box is the text plus padding on both sides: 100-pixel text with 12-pixel padding
		// gives a box 124 wide.
		btn.sourceX = textW + btn.sourceWidth  * 2;
		btn.sourceY = textH + btn.sourceHeight * 2;
		// The offsets are design units from the panel's top-left corner, scaled like every other
		// size.
		btn.x = background.left + GlRenderer.scaleToInt(offsetX);
		btn.y = background.top  + GlRenderer.scaleToInt(offsetY);
	}
}
