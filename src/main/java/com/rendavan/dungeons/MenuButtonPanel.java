/*
 * Text field panel with a rectangular tap area and, once finished, a three-button row. hitTest
 * turns a tap into a result code, and drawBox draws the area through its sprite.
 */
package com.rendavan.dungeons;

class MenuButtonPanel extends TextField {
int top;
int width;
int height;
int left;
SpriteRef bounds = new SpriteRef();

MenuButtonPanel () {
textBox = new Rect4();
flashBoxA = new Rect4();
backspaceBox = new Rect4();
deleteBox = new Rect4();
moveBox = new Rect4();
}

int hitTest(float x, float y) {
	if (x >= left && x < left + width && y >= top && y < top + height) {
		// A tap on the panel that is already active moves the cursor. Otherwise the cursor moves
		// to the end and the panel becomes active, and both cases return 1.
		if (Game.instance.renderer.activePanel == this) {
			setCursorAt(x);
		} else {
			moveToEnd();
			Game.instance.setActiveScreen(this);
		}
		return 1;
	}
	if (finished) {
		// A tap must also fall within the top backspaceBox.height of the row. For example, with
		// width 90 and an x offset of 50, the button is 1 (50 * 3 / 90 = 1.67, truncated).
		if (x >= flashBoxA.x && x < flashBoxA.x + flashBoxA.width && y >= flashBoxA.y && y < flashBoxA.y + flashBoxA.height && y - flashBoxA.y < backspaceBox.height) {
			// The button row is split into three equal parts.
			int button = (int)((x - flashBoxA.x) * 3.0F / flashBoxA.width);
			if (button == 0) {
				backspaceWithFlash();
				return 2;
			} else if (button == 1) {
				moveRightWithFlash();
				return 3;
			} else if (button == 2) {
				resetWithFlash();
				return 4;
			}
		}
	}
	return -1;
}

void drawBox() {
bounds.draw(left, top, width, height);
}
}
