/*
 * Draws a popup panel with a title, a message, an optional extra line and one or two buttons, all
 * taken from one nine-slice atlas, and fades it in and out around a countdown. show stores the
 * texts and a layout mode, places the panel, buttons and text, and starts the timer. update is
 * then called once per frame to draw everything and run the timer down, and it returns false once
 * the timer expires. hitTest maps a point to the panel or to a button. layout sets border widths,
 * button sizes and positions from the stored mode, and it must run before show, because show reads
 * the button widths that layout sets; the constructor runs it. For skin and both buttons, right
 * and bottom hold width and height, so the far edges are at left + right and top + bottom.
 */
package com.rendavan.dungeons;

/**
 * Popup dialog with one or two buttons and a timed fade-out
 */
class MessageDialog extends BaseMenu {
	/**
	 * Set to 15000 by show and lowered by Game.instance.frameDelta on each update. Reaching 0 hides
	 * the dialog.
	 */
	int timeLeft;
	/**
	 * True from show until the timer runs out or dismiss is called; update returns it.
	 */
	boolean visible;
	/**
	 * Extra spacing passed to drawStringSpaced for the message only; layout sets it to the scaled
	 * value of 3.
	 */
	int messageSpacing;
	/**
	 * Either 1 (layout mode 3) or 2 (every other mode); when it is 1, the cancel button is neither
	 * drawn nor hit-tested, even though it keeps its old position.
	 */
	int buttonCount;
	int iconStyle;
	/**
	 * Panel bounds plus the nine-slice renderer that draws the panel background.
	 */
	ForwardingHolder skin;
	/**
	 * Title text, centred horizontally 8 scaled units below the panel top.
	 */
	Descriptor primaryText;
	Descriptor bodyText;
	/**
	 * Holds the okLabel argument of show, drawn unscaled-centred at a fixed offset of 32, 56 from
	 * the panel corner when it is not null.
	 */
	Descriptor countdownText;
	TextButton acceptButton;
	TextButton cancelButton;
	boolean dismissable;
	/**
	 * Selects among modes 1, 2 and 3; any other value, including the initial 0, takes the default
	 * layout branch.
	 */
	int layoutMode;

	MessageDialog(Texture buttonAtlas) {
		timeLeft = 0;
		visible = false;
		layoutMode = 0;
		dismissable = false;
		skin = new ForwardingHolder();
		// Panel slices come from a 3x3 grid in a 256-wide, 128-high atlas: 24-pixel corners at 2
		// and 54, 28-pixel edges and centre at 26, with 2-pixel gaps between cells.
		skin.renderer.midLeft.u = GlRenderer.toFraction(2, 256);
		skin.renderer.midLeft.v = GlRenderer.toFraction(26, 128);
		skin.renderer.midLeft.uSize = GlRenderer.toFraction(24, 256);
		skin.renderer.midLeft.vSize = GlRenderer.toFraction(28, 128);
		skin.renderer.midRight.u = GlRenderer.toFraction(54, 256);
		skin.renderer.midRight.v = GlRenderer.toFraction(26, 128);
		skin.renderer.midRight.uSize = GlRenderer.toFraction(24, 256);
		skin.renderer.midRight.vSize = GlRenderer.toFraction(28, 128);
		skin.renderer.topMid.u = GlRenderer.toFraction(26, 256);
		skin.renderer.topMid.v = GlRenderer.toFraction(2, 128);
		skin.renderer.topMid.uSize = GlRenderer.toFraction(28, 256);
		skin.renderer.topMid.vSize = GlRenderer.toFraction(24, 128);
		skin.renderer.bottomMid.u = GlRenderer.toFraction(26, 256);
		skin.renderer.bottomMid.v = GlRenderer.toFraction(54, 128);
		skin.renderer.bottomMid.uSize = GlRenderer.toFraction(28, 256);
		skin.renderer.bottomMid.vSize = GlRenderer.toFraction(24, 128);
		skin.renderer.topLeft.u = GlRenderer.toFraction(2, 256);
		skin.renderer.topLeft.v = GlRenderer.toFraction(2, 128);
		skin.renderer.topLeft.uSize = GlRenderer.toFraction(24, 256);
		skin.renderer.topLeft.vSize = GlRenderer.toFraction(24, 128);
		skin.renderer.topRight.u = GlRenderer.toFraction(54, 256);
		skin.renderer.topRight.v = GlRenderer.toFraction(2, 128);
		skin.renderer.topRight.uSize = GlRenderer.toFraction(24, 256);
		skin.renderer.topRight.vSize = GlRenderer.toFraction(24, 128);
		skin.renderer.bottomRight.u = GlRenderer.toFraction(54, 256);
		skin.renderer.bottomRight.v = GlRenderer.toFraction(54, 128);
		skin.renderer.bottomRight.uSize = GlRenderer.toFraction(24, 256);
		skin.renderer.bottomRight.vSize = GlRenderer.toFraction(24, 128);
		skin.renderer.bottomLeft.u = GlRenderer.toFraction(2, 256);
		skin.renderer.bottomLeft.v = GlRenderer.toFraction(54, 128);
		skin.renderer.bottomLeft.uSize = GlRenderer.toFraction(24, 256);
		skin.renderer.bottomLeft.vSize = GlRenderer.toFraction(24, 128);
		skin.renderer.center.u = GlRenderer.toFraction(26, 256);
		skin.renderer.center.v = GlRenderer.toFraction(26, 128);
		skin.renderer.center.uSize = GlRenderer.toFraction(28, 256);
		skin.renderer.center.vSize = GlRenderer.toFraction(28, 128);
		skin.renderer.texture = buttonAtlas;
		// All three texts start with font index 1 and a null label, so layout skips positioning
		// them until show assigns the labels.
		primaryText = new Descriptor();
		primaryText.index = 1;
		primaryText.label = null;
		bodyText = new Descriptor();
		bodyText.index = 1;
		bodyText.label = null;
		countdownText = new Descriptor();
		countdownText.index = 1;
		countdownText.label = null;
		// Button slices use 8-pixel borders around a 34 by 18 centre at 16, 90, so the whole
		// button spans atlas x 8 to 58 and y 82 to 116.
		acceptButton = new TextButton();
		acceptButton.skin.midLeft.u = GlRenderer.toFraction(8, 256);
		acceptButton.skin.midLeft.v = GlRenderer.toFraction(90, 128);
		acceptButton.skin.midLeft.uSize = GlRenderer.toFraction(8, 256);
		acceptButton.skin.midLeft.vSize = GlRenderer.toFraction(18, 128);
		acceptButton.skin.midRight.u = GlRenderer.toFraction(50, 256);
		acceptButton.skin.midRight.v = GlRenderer.toFraction(90, 128);
		acceptButton.skin.midRight.uSize = GlRenderer.toFraction(8, 256);
		acceptButton.skin.midRight.vSize = GlRenderer.toFraction(18, 128);
		acceptButton.skin.topMid.u = GlRenderer.toFraction(16, 256);
		acceptButton.skin.topMid.v = GlRenderer.toFraction(82, 128);
		acceptButton.skin.topMid.uSize = GlRenderer.toFraction(34, 256);
		acceptButton.skin.topMid.vSize = GlRenderer.toFraction(8, 128);
		acceptButton.skin.bottomMid.u = GlRenderer.toFraction(16, 256);
		acceptButton.skin.bottomMid.v = GlRenderer.toFraction(108, 128);
		acceptButton.skin.bottomMid.uSize = GlRenderer.toFraction(34, 256);
		acceptButton.skin.bottomMid.vSize = GlRenderer.toFraction(8, 128);
		acceptButton.skin.topLeft.u = GlRenderer.toFraction(8, 256);
		acceptButton.skin.topLeft.v = GlRenderer.toFraction(82, 128);
		acceptButton.skin.topLeft.uSize = GlRenderer.toFraction(8, 256);
		acceptButton.skin.topLeft.vSize = GlRenderer.toFraction(8, 128);
		acceptButton.skin.topRight.u = GlRenderer.toFraction(50, 256);
		acceptButton.skin.topRight.v = GlRenderer.toFraction(82, 128);
		acceptButton.skin.topRight.uSize = GlRenderer.toFraction(8, 256);
		acceptButton.skin.topRight.vSize = GlRenderer.toFraction(8, 128);
		acceptButton.skin.bottomRight.u = GlRenderer.toFraction(50, 256);
		acceptButton.skin.bottomRight.v = GlRenderer.toFraction(108, 128);
		acceptButton.skin.bottomRight.uSize = GlRenderer.toFraction(8, 256);
		acceptButton.skin.bottomRight.vSize = GlRenderer.toFraction(8, 128);
		acceptButton.skin.bottomLeft.u = GlRenderer.toFraction(8, 256);
		acceptButton.skin.bottomLeft.v = GlRenderer.toFraction(108, 128);
		acceptButton.skin.bottomLeft.uSize = GlRenderer.toFraction(8, 256);
		acceptButton.skin.bottomLeft.vSize = GlRenderer.toFraction(8, 128);
		acceptButton.skin.center.u = GlRenderer.toFraction(16, 256);
		acceptButton.skin.center.v = GlRenderer.toFraction(90, 128);
		acceptButton.skin.center.uSize = GlRenderer.toFraction(34, 256);
		acceptButton.skin.center.vSize = GlRenderer.toFraction(18, 128);
		acceptButton.skin.texture = buttonAtlas;
		// The cancel button uses the same atlas regions as the accept button; only its label and
		// position differ.
		cancelButton = new TextButton();
		cancelButton.skin.midLeft.u = GlRenderer.toFraction(8, 256);
		cancelButton.skin.midLeft.v = GlRenderer.toFraction(90, 128);
		cancelButton.skin.midLeft.uSize = GlRenderer.toFraction(8, 256);
		cancelButton.skin.midLeft.vSize = GlRenderer.toFraction(18, 128);
		cancelButton.skin.midRight.u = GlRenderer.toFraction(50, 256);
		cancelButton.skin.midRight.v = GlRenderer.toFraction(90, 128);
		cancelButton.skin.midRight.uSize = GlRenderer.toFraction(8, 256);
		cancelButton.skin.midRight.vSize = GlRenderer.toFraction(18, 128);
		cancelButton.skin.topMid.u = GlRenderer.toFraction(16, 256);
		cancelButton.skin.topMid.v = GlRenderer.toFraction(82, 128);
		cancelButton.skin.topMid.uSize = GlRenderer.toFraction(34, 256);
		cancelButton.skin.topMid.vSize = GlRenderer.toFraction(8, 128);
		cancelButton.skin.bottomMid.u = GlRenderer.toFraction(16, 256);
		cancelButton.skin.bottomMid.v = GlRenderer.toFraction(108, 128);
		cancelButton.skin.bottomMid.uSize = GlRenderer.toFraction(34, 256);
		cancelButton.skin.bottomMid.vSize = GlRenderer.toFraction(8, 128);
		cancelButton.skin.topLeft.u = GlRenderer.toFraction(8, 256);
		cancelButton.skin.topLeft.v = GlRenderer.toFraction(82, 128);
		cancelButton.skin.topLeft.uSize = GlRenderer.toFraction(8, 256);
		cancelButton.skin.topLeft.vSize = GlRenderer.toFraction(8, 128);
		cancelButton.skin.topRight.u = GlRenderer.toFraction(50, 256);
		cancelButton.skin.topRight.v = GlRenderer.toFraction(82, 128);
		cancelButton.skin.topRight.uSize = GlRenderer.toFraction(8, 256);
		cancelButton.skin.topRight.vSize = GlRenderer.toFraction(8, 128);
		cancelButton.skin.bottomRight.u = GlRenderer.toFraction(50, 256);
		cancelButton.skin.bottomRight.v = GlRenderer.toFraction(108, 128);
		cancelButton.skin.bottomRight.uSize = GlRenderer.toFraction(8, 256);
		cancelButton.skin.bottomRight.vSize = GlRenderer.toFraction(8, 128);
		cancelButton.skin.bottomLeft.u = GlRenderer.toFraction(8, 256);
		cancelButton.skin.bottomLeft.v = GlRenderer.toFraction(108, 128);
		cancelButton.skin.bottomLeft.uSize = GlRenderer.toFraction(8, 256);
		cancelButton.skin.bottomLeft.vSize = GlRenderer.toFraction(8, 128);
		cancelButton.skin.center.u = GlRenderer.toFraction(16, 256);
		cancelButton.skin.center.v = GlRenderer.toFraction(90, 128);
		cancelButton.skin.center.uSize = GlRenderer.toFraction(34, 256);
		cancelButton.skin.center.vSize = GlRenderer.toFraction(18, 128);
		cancelButton.skin.texture = buttonAtlas;
		// Runs here, with mode 0 and null labels, so border widths and the 64 by 32 button sizes
		// exist before show reads acceptButton.right.
		layout();
	}

	/**
	 * Returns -1 outside the dialog, 1 on the first button, 2 on the second
	 * button and 0 anywhere else inside.
	 */
	int hitTest(float hx, float hy) {
		// The comparisons are strict, so a point exactly on the panel edge counts as outside.
		if (!(hx > skin.left && hx < (skin.left + skin.right) && hy > skin.top
				&& hy < (skin.top + skin.bottom))) {
			return -1;
		} else {
			// A positive TextButton.hitTest result counts as a hit; accept is checked first, so it
			// wins if the two buttons ever overlap.
			if (acceptButton.hitTest(hx, hy) > 0)
				return 1;
			else {
				// When buttonCount is 1, the second button is skipped entirely, so its stale
				// position from an earlier two-button layout cannot return 2.
				return buttonCount <= 1 || cancelButton.hitTest(hx, hy) <= 0 ? 0 : 2;
			}
		}
	}

	/**
	 * With timeLeft at 0, the next update computes alpha 0 and returns false, so the dialog
	 * vanishes without the fade-out.
	 */
	void dismiss() {
		timeLeft = 0;
		visible = false;
	}

	/**
	 * Show dialog with title, message, and button(s) in the given layout mode.
	 */
	void show(int layout, boolean dismissible, String title, String message, String okLabel, int style) {
		iconStyle = style;
		layoutMode = layout;
		// 15000 is the full span: update fades in over the first 250 of it and out over the last
		// 500.
		timeLeft = 15000;
		visible = true;
		// Labels must be stored before the branches below, because they measure bodyText and then
		// primaryText to centre them.
		primaryText.label = title;
		bodyText.label = message;
		countdownText.label = okLabel;
		// Mode 1 puts a 320 by 140 panel near the top of the screen, centred horizontally, with
		// two buttons 80 units down.
		if (layout == 1) {
			skin.right = GlRenderer.scaleToInt(320);
			skin.bottom = GlRenderer.scaleToInt(140);
			Bounds2 r = skin;
			skin.left = (GlRenderer.screenWidth - skin.right) / 2;
			skin.top = GlRenderer.scaleToInt(4);
			// Centres the two 64-wide buttons and their 2-unit gap as one block; at scale 1, a
			// screen 800 wide gives a panel left of 240, then 240 + (320 - 64 - 64 - 2) / 2 = 335
			// for accept and 335 + 64 + 2 = 401 for cancel.
			acceptButton.left = skin.left
					+ (skin.right - acceptButton.right - acceptButton.right - GlRenderer.scaleToInt(2))
							/ 2;
			acceptButton.top = skin.top + GlRenderer.scaleToInt(80);
			acceptButton.setLabel(StringTable2.accept);
			TextButton left = acceptButton;
			cancelButton.left = left.left + left.right + GlRenderer.scaleToInt(2);
			cancelButton.top = skin.top + GlRenderer.scaleToInt(80);
			cancelButton.setLabel(StringTable2.cancel);
			buttonCount = 2;
			Descriptor r2 = bodyText;
			// r is the same object as skin, so r.left already holds the new centred value assigned
			// above.
			bodyText.x = r.left + (r.right - (int) GlRenderer.getTextWidth(r2.index, r2.label)) / 2;
			bodyText.y = skin.top + GlRenderer.scaleToInt(35);
		} else if (layout == 2) {
			// Mode 2 uses a 400 by 200 panel centred on both axes, with the buttons 140 units
			// down.
			skin.right = GlRenderer.scaleToInt(400);
			skin.bottom = GlRenderer.scaleToInt(200);
			Bounds2 r = skin;
			skin.left = (GlRenderer.screenWidth - skin.right) / 2;
			skin.top = (GlRenderer.screenHeight - skin.bottom) / 2;
			acceptButton.left = skin.left
					+ (skin.right - acceptButton.right - acceptButton.right - GlRenderer.scaleToInt(2))
							/ 2;
			acceptButton.top = skin.top + GlRenderer.scaleToInt(140);
			acceptButton.setLabel(StringTable2.accept);
			TextButton left = acceptButton;
			cancelButton.left = left.left + left.right + GlRenderer.scaleToInt(2);
			cancelButton.top = skin.top + GlRenderer.scaleToInt(140);
			cancelButton.setLabel(StringTable2.cancel);
			buttonCount = 2;
			Descriptor r2 = bodyText;
			bodyText.x = r.left + (r.right - (int) GlRenderer.getTextWidth(r2.index, r2.label)) / 2;
			bodyText.y = skin.top + GlRenderer.scaleToInt(35);
		} else if (layout == 3) {
			skin.right = GlRenderer.scaleToInt(320);
			// Mode 3 widens the panel when the message needs it; for example, text 300 wide with a
			// pad of 60 exceeds 320 - 60, so the width becomes 360 and the text starts 30 in from
			// the left.
			int w = (int) GlRenderer.getTextWidth(bodyText.index, bodyText.label);
			int pad = GlRenderer.scaleToInt(60);
			Bounds2 r = skin;
			if (w > skin.right - pad) {
				skin.right = w + pad;
			}

			skin.bottom = GlRenderer.scaleToInt(140);
			skin.left = (GlRenderer.screenWidth - skin.right) / 2;
			skin.top = GlRenderer.scaleToInt(4);
			// The single OK button is centred alone, with no gap term.
			acceptButton.left = skin.left + (skin.right - acceptButton.right) / 2;
			acceptButton.top = skin.top + GlRenderer.scaleToInt(80);
			acceptButton.setLabel(StringTable2.ok);
			buttonCount = 1;
			bodyText.x = r.left + (r.right - w) / 2;
			bodyText.y = skin.top + GlRenderer.scaleToInt(35);
		} else {
			// The default mode is a centred 320 by 200 panel whose message is left-aligned at 32,
			// 48 rather than centred.
			skin.right = GlRenderer.scaleToInt(320);
			skin.bottom = GlRenderer.scaleToInt(200);
			skin.left = (GlRenderer.screenWidth - skin.right) / 2;
			skin.top = (GlRenderer.screenHeight - skin.bottom) / 2;
			acceptButton.left = skin.left
					+ (skin.right - acceptButton.right - acceptButton.right - GlRenderer.scaleToInt(2))
							/ 2;
			acceptButton.top = skin.top + GlRenderer.scaleToInt(140);
			acceptButton.setLabel(StringTable2.accept);
			TextButton left = acceptButton;
			cancelButton.left = left.left + left.right + GlRenderer.scaleToInt(2);
			cancelButton.top = skin.top + GlRenderer.scaleToInt(140);
			cancelButton.setLabel(StringTable2.cancel);
			buttonCount = 2;
			bodyText.x = skin.left + GlRenderer.scaleToInt(32);
			bodyText.y = skin.top + GlRenderer.scaleToInt(48);
		}

		dismissable = dismissible;
		Descriptor r = primaryText;
		// Computed after the branches because it depends on the final panel left and width, which
		// mode 3 may have widened.
		primaryText.x = skin.left + (skin.right - (int) GlRenderer.getTextWidth(r.index, r.label)) / 2;
		primaryText.y = skin.top + GlRenderer.scaleToInt(8);
		// A null extra line keeps its previous position; update skips drawing it anyway.
		if (countdownText.label != null) {
			countdownText.x = skin.left + GlRenderer.scaleToInt(32);
			countdownText.y = skin.top + GlRenderer.scaleToInt(56);
		}
	}

	/**
	 * Draws the dialog and advances its fade timer; returns whether it is still visible.
	 */
	boolean update() {
		GlRenderer.useProgram(GlRenderer.alphaProgram);
		GlRenderer.setupScreen();
		float alpha;
		// Alpha is taken from timeLeft before this frame's decrement; for example, 250 left gives
		// 0.5 during the fade-out, and 14900 left gives 100 / 250 = 0.4 during the fade-in.
		if (timeLeft < 500) {
			alpha = timeLeft / 500.0F;
		} else if (15000 - timeLeft < 250) {
			alpha = (15000 - timeLeft) / 250.0F;
		} else {
			alpha = 1.0F;
		}

		// Clamping to 0 also hides the dialog, so a large frameDelta ends it at once and this
		// final frame still draws with the alpha computed above.
		timeLeft = (int) (timeLeft - Game.instance.frameDelta);
		if (timeLeft < 0) {
			timeLeft = 0;
			visible = false;
		}

		// One alpha applies to the panel, the buttons and all the text, so they fade together.
		GlRenderer.setUniformAlpha(alpha);
		skin.draw();
		acceptButton.draw();
		if (buttonCount > 1) {
			cancelButton.draw();
		}

		// Text is drawn after the panel and buttons under a separate program, so it lands on top
		// of them.
		GlRenderer.useProgram(GlRenderer.fontProgram);
		GlRenderer.setupScreen();
		Descriptor s;
		if (primaryText.label != null) {
			s = primaryText;
			GlRenderer.setCurrentFont(s.index);
			// Title is drawn in yellow; the message and the extra line use grey.
			GlRenderer.setTextColor(1.0F, 0.822F, 0.02F, alpha);
			GlRenderer.drawString(s.x, s.y, s.label);
		}

		if (bodyText.label != null) {
			s = bodyText;
			GlRenderer.setCurrentFont(s.index);
			GlRenderer.setTextColor(0.7F, 0.7F, 0.7F, alpha);
			GlRenderer.drawStringSpaced(s.x, s.y, s.label, messageSpacing);
		}

		if (countdownText.label != null) {
			s = countdownText;
			GlRenderer.setCurrentFont(s.index);
			GlRenderer.setTextColor(0.7F, 0.7F, 0.7F, alpha);
			GlRenderer.drawString(s.x, s.y, s.label);
		}

		// Button labels come last so they sit over the button skins drawn earlier.
		acceptButton.drawLabel();
		if (buttonCount > 1) {
			cancelButton.drawLabel();
		}

		return visible;
	}

	/**
	 * Recomputes sizes and positions for the current layout mode.
	 */
	void layout() {
		// Border thicknesses are rescaled on every call, so re-running layout picks up the current
		// scaleToInt results and screen size.
		skin.renderer.leftWidth = GlRenderer.scaleToInt(24);
		skin.renderer.rightWidth = GlRenderer.scaleToInt(24);
		skin.renderer.topHeight = GlRenderer.scaleToInt(24);
		skin.renderer.bottomHeight = GlRenderer.scaleToInt(24);
		if (layoutMode == 1) {
			skin.right = GlRenderer.scaleToInt(320);
			skin.bottom = GlRenderer.scaleToInt(140);
			skin.left = (GlRenderer.screenWidth - skin.right) / 2;
			skin.top = GlRenderer.scaleToInt(4);
		} else if (layoutMode == 2) {
			skin.right = GlRenderer.scaleToInt(400);
			skin.bottom = GlRenderer.scaleToInt(200);
			skin.left = (GlRenderer.screenWidth - skin.right) / 2;
			skin.top = (GlRenderer.screenHeight - skin.bottom) / 2;
		} else if (layoutMode == 3) {
			skin.right = GlRenderer.scaleToInt(320);
			// Unlike show, mode 3 here checks for a null message before measuring it, since the
			// constructor calls layout with null labels.
			if (bodyText.label != null) {
				int w = (int) GlRenderer.getTextWidth(bodyText.index, bodyText.label);
				int pad = GlRenderer.scaleToInt(60);
				if (w > skin.right - pad) {
					skin.right = w + pad;
				}
			}

			skin.bottom = GlRenderer.scaleToInt(140);
			skin.left = (GlRenderer.screenWidth - skin.right) / 2;
			skin.top = GlRenderer.scaleToInt(4);
		} else {
			skin.right = GlRenderer.scaleToInt(320);
			skin.bottom = GlRenderer.scaleToInt(200);
			skin.left = (GlRenderer.screenWidth - skin.right) / 2;
			skin.top = (GlRenderer.screenHeight - skin.bottom) / 2;
		}

		// The title is centred after the panel size is final, as in show.
		if (primaryText.label != null) {
			Bounds2 r = skin;
			primaryText.x = r.left + (r.right - (int) GlRenderer.getTextWidth(
							primaryText.index, primaryText.label)) / 2;
			primaryText.y = skin.top + GlRenderer.scaleToInt(8);
		}

		// Buttons get 8-unit borders and a 64 by 32 size; show and the centring formulas below
		// rely on these widths.
		acceptButton.skin.leftWidth = GlRenderer.scaleToInt(8);
		acceptButton.skin.rightWidth = GlRenderer.scaleToInt(8);
		acceptButton.skin.topHeight = GlRenderer.scaleToInt(8);
		acceptButton.skin.bottomHeight = GlRenderer.scaleToInt(8);
		acceptButton.right = GlRenderer.scaleToInt(64);
		acceptButton.bottom = GlRenderer.scaleToInt(32);
		cancelButton.skin.leftWidth = GlRenderer.scaleToInt(8);
		cancelButton.skin.rightWidth = GlRenderer.scaleToInt(8);
		cancelButton.skin.topHeight = GlRenderer.scaleToInt(8);
		cancelButton.skin.bottomHeight = GlRenderer.scaleToInt(8);
		cancelButton.right = GlRenderer.scaleToInt(64);
		cancelButton.bottom = GlRenderer.scaleToInt(32);
		// The extra line is placed after the panel position is known, at the same offset that show
		// uses.
		if (countdownText.label != null) {
			countdownText.x = skin.left + GlRenderer.scaleToInt(32);
			countdownText.y = skin.top + GlRenderer.scaleToInt(56);
		}

		if (layoutMode == 1) {
			if (bodyText.label != null) {
				Bounds2 r = skin;
				bodyText.x = r.left + (r.right - (int) GlRenderer.getTextWidth(
								bodyText.index, bodyText.label)) / 2;
				bodyText.y = skin.top + GlRenderer.scaleToInt(35);
			}

			// The button placement repeats show's per-mode rules, so a change to either method
			// must be mirrored in the other.
			acceptButton.left = skin.left
					+ (skin.right - acceptButton.right - acceptButton.right - GlRenderer.scaleToInt(2))
							/ 2;
			acceptButton.top = skin.top + GlRenderer.scaleToInt(80);
			acceptButton.setLabel(StringTable2.accept);
			TextButton left = acceptButton;
			cancelButton.left = left.left + left.right + GlRenderer.scaleToInt(2);
			cancelButton.top = skin.top + GlRenderer.scaleToInt(80);
			cancelButton.setLabel(StringTable2.cancel);
			buttonCount = 2;
		} else if (layoutMode == 2) {
			if (bodyText.label != null) {
				Bounds2 r = skin;
				bodyText.x = r.left + (r.right - (int) GlRenderer.getTextWidth(
								bodyText.index, bodyText.label)) / 2;
				bodyText.y = skin.top + GlRenderer.scaleToInt(35);
			}

			acceptButton.left = skin.left
					+ (skin.right - acceptButton.right - acceptButton.right - GlRenderer.scaleToInt(2))
							/ 2;
			acceptButton.top = skin.top + GlRenderer.scaleToInt(140);
			acceptButton.setLabel(StringTable2.accept);
			TextButton left = acceptButton;
			cancelButton.left = left.left + left.right + GlRenderer.scaleToInt(2);
			cancelButton.top = skin.top + GlRenderer.scaleToInt(140);
			cancelButton.setLabel(StringTable2.cancel);
			buttonCount = 2;
		} else if (layoutMode == 3) {
			if (bodyText.label != null) {
				Bounds2 r = skin;
				bodyText.x = r.left + (r.right - (int) GlRenderer.getTextWidth(
								bodyText.index, bodyText.label)) / 2;
				bodyText.y = skin.top + GlRenderer.scaleToInt(35);
			}

			// Mode 3 centres one button; buttonCount 1 tells update and hitTest to ignore cancel.
			acceptButton.left = skin.left + (skin.right - acceptButton.right) / 2;
			acceptButton.top = skin.top + GlRenderer.scaleToInt(80);
			acceptButton.setLabel(StringTable2.ok);
			buttonCount = 1;
		} else {
			if (bodyText.label != null) {
				bodyText.x = skin.left + GlRenderer.scaleToInt(32);
				bodyText.y = skin.top + GlRenderer.scaleToInt(48);
			}

			acceptButton.left = skin.left
					+ (skin.right - acceptButton.right - acceptButton.right - GlRenderer.scaleToInt(2))
							/ 2;
			acceptButton.top = skin.top + GlRenderer.scaleToInt(140);
			acceptButton.setLabel(StringTable2.accept);
			TextButton left = acceptButton;
			cancelButton.left = left.left + left.right + GlRenderer.scaleToInt(2);
			cancelButton.top = skin.top + GlRenderer.scaleToInt(140);
			cancelButton.setLabel(StringTable2.cancel);
			buttonCount = 2;
		}

		// Set last, and only here, so show relies on layout having run at least once for the
		// message spacing.
		messageSpacing = GlRenderer.scaleToInt(3);
	}
}
