/*
 * Shows a centred, paged book on screen. Pages are added with book-relative coordinates and
 * shifted into screen space. firstPage opens the book, nextPage and previousPage move within it,
 * hide closes it, and hitTest maps a touch to an action code. currentPage is -1 while the book is
 * closed, and draw then does nothing. Paging starts a fade timer that the button draw methods
 * count down, and relayout shifts every page when the screen size changes.
 */
package com.rendavan.dungeons;

class BookView extends Pickup {
	/**
	 * Texture from screen.getCursor(); the book background and both paging buttons are cut from
	 * it.
	 */
	Texture canvas;
	Descriptor cursor;
	Bounds2 closeButton;
	ClickRegion prevButton;
	ClickRegion nextButton;
	// Highlight timers (counting down from 150) that fade a paging button after it was used
	int prevTimer;
	int nextTimer;
	Page[] pages;
	int pageCount;
	int currentPage;
	
	/**
	 * init must run before layout, because layout writes into cursor and the buttons that init
	 * creates.
	 */
	BookView(DungeonScreen screen, int maxPages) {
		prevTimer = 0;
		nextTimer = 0;
		pages = new Page[maxPages];
		pageCount = 0;
		currentPage = -1;
		init(screen.getCursor());
		layout();
	}
	
	private void init(Texture cursorTex) {
		uvLeft = 0.0f;
		uvTop = 0.0f;
		// uvRight and uvBottom reach drawSprite as sizes, not edges, so the background spans 512
		// by 372 texels, each taken as a fraction of 512.
		uvRight = GlRenderer.toFraction(512, 512);
		uvBottom = GlRenderer.toFraction(372, 512);
		canvas = cursorTex;
		cursor = new Descriptor();
		cursor.index = 2;
		cursor.label = null;
		closeButton = new Bounds2();
		prevButton = new ClickRegion();
		prevButton.uvLeft = GlRenderer.toFraction(409, 512);
		prevButton.uvTop = GlRenderer.toFraction(476, 512);
		prevButton.uvRight = GlRenderer.toFraction(48, 512);
		prevButton.uvBottom = GlRenderer.toFraction(32, 512);
		prevButton.alpha = 0.9f;
		nextButton = new ClickRegion();
		nextButton.uvLeft = GlRenderer.toFraction(461, 512);
		nextButton.uvTop = GlRenderer.toFraction(476, 512);
		nextButton.uvRight = GlRenderer.toFraction(48, 512);
		nextButton.uvBottom = GlRenderer.toFraction(32, 512);
		nextButton.alpha = 0.9f;
	}
	
	private void layout() {
		// right and bottom hold the scaled width and height, not edges. The book is centred: for
		// example, a screen width of 1080 and a book width of 768 give left = 156.
		right = GlRenderer.scaleToInt(384);
		int drawH = GlRenderer.scaleToInt(279);
		bottom = drawH;
		left = (GlRenderer.screenWidth - right) / 2;
		top = (GlRenderer.screenHeight - drawH) / 2;
		cursor.x = left + GlRenderer.scaleToInt(24);
		cursor.y = top + GlRenderer.scaleToInt(16);
		closeButton.left = left + GlRenderer.scaleToInt(340);
		closeButton.top = top + GlRenderer.scaleToInt(2);
		closeButton.right = GlRenderer.scaleToInt(42);
		closeButton.bottom = GlRenderer.scaleToInt(40);
		// left4, top4, width and height describe a rectangle that grows the drawn button by pad on
		// every side, so 48 by 32 becomes 80 by 64 before scaling.
		int pad = GlRenderer.scaleToInt(16);
		prevButton.right = GlRenderer.scaleToInt(48);
		prevButton.bottom = GlRenderer.scaleToInt(32);
		prevButton.left = left + GlRenderer.scaleToInt(84);
		prevButton.top = top + GlRenderer.scaleToInt(210);
		ClickRegion prev = prevButton;
		prev.left4 = prev.left - pad;
		prev.top4 = prev.top - pad;
		prev.width = prev.right + pad * 2;
		prev.height = prev.bottom + pad * 2;
		nextButton.right = GlRenderer.scaleToInt(48);
		nextButton.bottom = GlRenderer.scaleToInt(32);
		nextButton.left = left + GlRenderer.scaleToInt(250);
		nextButton.top = top + GlRenderer.scaleToInt(210);
		ClickRegion next = nextButton;
		next.left4 = next.left - pad;
		next.top4 = next.top - pad;
		next.width = next.right + pad * 2;
		next.height = next.bottom + pad * 2;
	}
	
	void addPage(Page page) {
		// Pages beyond capacity are dropped without notice.
		if (pageCount < pages.length) {
			pageCount++;
			pages[pageCount - 1] = page;
			// Positions are shifted once by the current origin, so a page's labels and buttons
			// must be book-relative, and adding the same page twice shifts it twice.
			int dx = left;
			int dy = top;
			if (page.labels != null) {
				for (Descriptor text : page.labels) {
					text.x += dx;
					text.y += dy;
				}
			}
			if (page.buttons != null) {
				Button[] buttons = page.buttons;
				for (Bounds2 button : buttons) {
					button.left += dx;
					button.top += dy;
				}
			}
		}
	}

	// Returns 1 for the next button, 2 for the previous button, 0 elsewhere on the page,
	// and -1 when closed, outside the page or on the close button.
	int hitTest(float x, float y) {
		int page = currentPage;
		if (page >= 0) {
			int lastPage = pageCount - 1;
			int x2 = right;
			int y2 = bottom;
			if (x >= left && x < left + x2 && y >= top && y < top + y2) {
				Bounds2 btn = closeButton;
				// The close button is tested first, so a touch on it returns -1 even though it
				// lies inside the book.
				if (x >= btn.left && x < btn.left + btn.right && y >= btn.top && y < btn.top + btn.bottom) {
					return -1;
				}
				// Next only counts before the last page and previous only after the first, so in a
				// one-page book both buttons report 0.
				if (page != lastPage && nextButton.contains(x, y)) {
					return 1;
				}
				if (currentPage != 0 && prevButton.contains(x, y)) {
					return 2;
				}
				return 0;
			}
		}
		return -1;
	}
	
	boolean hide() {
		if (currentPage >= 0) {
			// Clearing the title and the timers means a reopened book starts without a stale title
			// or fade; the return value says whether the book was open.
			currentPage = -1;
			cursor.label = null;
			nextTimer = 0;
			prevTimer = 0;
			return true;
		}
		return false;
	}
	
	void nextPage() {
		currentPage++;
		int max = pageCount;
		// Clamps at the last page. At least one page is needed, because with none the index
		// becomes -1.
		if (currentPage >= max) {
			currentPage = max - 1;
		}
		cursor.label = pages[currentPage].title;
		nextTimer = 0x96;
	}
	
	void firstPage() {
		currentPage = 0;
		cursor.label = pages[0].title;
	}
	
	void previousPage() {
		currentPage--;
		int curr = currentPage;
		if (curr < 0) {
			currentPage = 0;
		}
		cursor.label = pages[currentPage].title;
		prevTimer = 0x96;
	}
	
	void draw() {
		if (currentPage >= 0) {
			int lastPage = pageCount - 1;
			GlRenderer.useProgram(GlRenderer.alphaProgram);
			GlRenderer.setupScreen();
			GlRenderer.setUniformAlpha(1.0f);
			float u0 = uvLeft;
			float v0 = uvTop;
			float uWidth = uvRight;
			float vHeight = uvBottom;
			int destX = left;
			int destY = top;
			int destW = right;
			int destH = bottom;
			Texture tex = canvas;
			GlRenderer.drawSprite(u0, v0, uWidth, vHeight, destX, destY, destW, destH, tex);
			pages[currentPage].draw();
			int current = currentPage;
			// On the first page the previous button is drawn only while its timer runs, so after
			// paging back it fades and then disappears. The last page does the same for the next
			// button.
			if (current == 0) {
				drawNextButton();
				if (prevTimer > 0) {
					drawPrevButton();
				}
			} else if (current == lastPage) {
				drawPrevButton();
				if (nextTimer > 0) {
					drawNextButton();
				}
			} else {
				drawNextButton();
				drawPrevButton();
			}
			GlRenderer.setUniformAlpha(1.0f);
			GlRenderer.useProgram(GlRenderer.fontProgram);
			GlRenderer.setupScreen();
			GlRenderer.setCurrentFont(cursor.index);
			// The title is drawn twice: first a faint copy offset by getFontScale(0.5) as a
			// shadow, then the dark text on top.
			GlRenderer.setTextColor(0.2f, 0.2f, 0.2f, 0.2f);
			float shadow = GlRenderer.getFontScale(0.5f);
			float textX = cursor.x;
			float textY = cursor.y;
			String text = cursor.label;
			GlRenderer.drawBoldText(textX + shadow, textY + shadow, text);
			GlRenderer.setTextColorRgb(0.1f, 0.1f, 0.1f);
			float textX2 = cursor.x;
			float textY2 = cursor.y;
			String text2 = cursor.label;
			GlRenderer.drawString(textX2, textY2, text2);
			pages[currentPage].drawDetails();
			// Restores the colour and font 0 so that text drawn afterwards is unaffected.
			GlRenderer.setTextColorRgb(0.0f, 0.0f, 0.0f);
			GlRenderer.setCurrentFont(0);
		}
	}
	
	void drawNextButton() {
		float alpha = nextButton.alpha;
		int timer = nextTimer;
		if (timer > 0) {
			timer = (int) (timer - Game.instance.frameDelta);
			nextTimer = timer;
			if (timer < 0) {
				nextTimer = 0;
			}
			// While the timer runs, alpha falls from 0.9 at 150 to 0.63 at 0; once the timer is 0
			// this branch is skipped and the base 0.9 applies again. The timer only counts down on
			// frames where this button is drawn.
			alpha *= (float) nextTimer * 0.3f / 150.0f + 0.7f;
		}
		GlRenderer.setUniformAlpha(alpha);
		float u0 = nextButton.uvLeft;
		float v0 = nextButton.uvTop;
		float uWidth = nextButton.uvRight;
		float vHeight = nextButton.uvBottom;
		int destX = nextButton.left;
		int destY = nextButton.top;
		int destW = nextButton.right;
		int destH = nextButton.bottom;
		Texture tex = canvas;
		GlRenderer.drawSprite(u0, v0, uWidth, vHeight, destX, destY, destW, destH, tex);
	}
	
	void drawPrevButton() {
		float alpha = prevButton.alpha;
		int timer = prevTimer;
		if (timer > 0) {
			timer = (int) (timer - Game.instance.frameDelta);
			prevTimer = timer;
			if (timer < 0) {
				prevTimer = 0;
			}
			// Same countdown and alpha curve as the next button, driven by prevTimer.
			alpha *= (float) prevTimer * 0.3f / 150.0f + 0.7f;
		}
		GlRenderer.setUniformAlpha(alpha);
		float u0 = prevButton.uvLeft;
		float v0 = prevButton.uvTop;
		float uWidth = prevButton.uvRight;
		float vHeight = prevButton.uvBottom;
		int destX = prevButton.left;
		int destY = prevButton.top;
		int destW = prevButton.right;
		int destH = prevButton.bottom;
		Texture tex = canvas;
		GlRenderer.drawSprite(u0, v0, uWidth, vHeight, destX, destY, destW, destH, tex);
	}
	
	/**
	 * Re-centres for the current screen size, then moves every added page's labels and buttons
	 * from the old origin to the new one.
	 */
	void relayout() {
		int oldLeft = left;
		int oldTop = top;
		// The old origin is saved first because layout overwrites left and top. For example, left
		// moving from 156 to 96 adds -60 to every label and button x.
		layout();
		int offsetX = left - oldLeft;
		int offsetY = top - oldTop;
		int count = pageCount;
		for (int i = 0; i < count; i++) {
			if (pages[i].labels != null) {
				Descriptor[] labels = pages[i].labels;
				for (Descriptor text : labels) {
					text.x += offsetX;
					text.y += offsetY;
				}
			}
			if (pages[i].buttons != null) {
				Button[] buttons = pages[i].buttons;
				for (Bounds2 button : buttons) {
					button.left += offsetX;
					button.top += offsetY;
				}
			}
		}
	}
}
